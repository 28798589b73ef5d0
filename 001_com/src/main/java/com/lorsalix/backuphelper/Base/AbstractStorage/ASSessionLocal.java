/*
 * Carries out the ASSession file and path operations on the local disk. Each name is appended to
 * the descriptor's strRootPath, the work is done with java.io.File or RandomAccessFile, and the
 * superclass method of the same name runs only after the local step succeeds. File and path
 * operations return false unless begin() has succeeded and end() has not yet run. ASFile objects
 * from open are kept in m_files, and each stores its own slot index so that close can remove it
 * and end can close any that are left. Each public method is wrapped in a TestPerf begin/end pair
 * under a fixed label.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ASSessionLocal extends ASSession
{
	/**
	 * Holds the ASFile objects opened during the current begin/end span, one per slot returned by
	 * push. close pops a single slot, and end closes and then clears all of them.
	 */
	private ObjRecorder	m_files				= new ObjRecorder();					// 已经打开的文件

	public ASSessionLocal(AS pAS)
	{
		super(pAS);
	}

	/**
	 * Rejects a null or invalid descriptor and a second initialize while already initialized, then
	 * defers to the superclass. The while(true)/break loop runs once, so every exit still reaches
	 * the TestPerf end call.
	 */
	@Override
	public boolean initialize(ASSessionDesc ASSD)
	{
		TestPerf tp = TestPerf.getInstance();
		// tp.begin reports whether a timing section was opened. The matching end is called only
		// when it returned true, and with the same level and label.
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::initialize()");
		boolean bResult = false;
		while(true)
		{
			if(ASSD==null || !ASSD.isValid() || isInitialized())
				break;

			if(!super.initialize(ASSD))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::initialize()");
		return bResult;
	}

	/**
	 * If a session span is still open, it is ended with success = true before the superclass
	 * releases, so any files still open are closed first.
	 */
	@Override
	public boolean release()
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::release()");
		boolean bResult = false;
		while(true)
		{
			if(!isInitialized())
				break;

			if(isBegin())
			{
				end(true);
			}

			if(!super.release())
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::release()");
		return bResult;
	}

	/**
	 * Delegates with the permission flag set to false.
	 */
	@Override
	public boolean begin()
	{
		return begin(false);
	}

	/**
	 * The flag is not read here. A second begin while already begun returns false without calling
	 * the superclass again.
	 */
	@Override
	public boolean begin(boolean cheekPermission)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::begin()");
		boolean bResult = false;
		while(true)
		{
			if(isBegin())
				break;

			if(!super.begin())
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::begin()");
		return bResult;
	}

	/**
	 * Returns false if no span is open.
	 */
	@Override
	public boolean end(boolean bSessionSuccess)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::end()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin())
				break;

			// 检查是否有未关闭的ASFile
			for(int x = 0; x < m_files.size(); x++)
			{
				// Files are closed through ASFile.close rather than this.close, so m_files is not
				// changed while this loop walks it. Entries that come back null are skipped.
				ASFile t = (ASFile)m_files.get(x);
				if(t != null)
				{
					t.close();
				}
			}
			// The recorder is emptied before super.end, so it is cleared even when the superclass
			// then fails.
			m_files.clear();

			if(!super.end(bSessionSuccess))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::end()");
		return bResult;
	}

	/**
	 * Returns null for a null or invalid descriptor or when no span is open. Otherwise it builds
	 * an ASFileLocal bound to this session, and a failed initialize leaves pFile null.
	 */
	@Override
	public ASFile open(ASFileDesc AFD)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::open()");
		ASFile pFile = null;
		while(true)
		{
			if(AFD == null || !AFD.isValid() || !isBegin())
				break;

			pFile = new ASFileLocal(this);
			if(!pFile.initialize(AFD))
			{
				pFile = null;
			}

			if(pFile != null)
			{
				// push yields the slot number. It is stored on the file so that close can pop
				// exactly that slot.
				int nFileIndex = m_files.push(pFile);
				pFile.setIndex(nFileIndex);
			}

			// This runs even when local initialization failed. Whatever it returns, the loop ends
			// and pFile is returned.
			if(super.open(AFD) == null)
				break;

			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::open()");
		return pFile;
	}

	/**
	 * The handle must belong to this session. The superclass close runs first, and if it fails the
	 * file stays in m_files and is closed again at end. An index of -1 means the file was never
	 * registered.
	 */
	@Override
	public boolean close(ASFile Handle)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::close()");
		boolean bResult = false;
		while(true)
		{
			if(Handle == null || !isBegin() || Handle.getSession()==null || Handle.getSession()!=this)
				break;

			if(!super.close(Handle))
				break;

			int nFileIndex = Handle.getIndex();
			if(nFileIndex != -1)
			{
				m_files.pop(nFileIndex);
			}

			if(!Handle.release())
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::close()");
		return bResult;
	}

	/**
	 * Succeeds only when AFI is non-null. A missing file still counts as success, because
	 * File.length() gives 0 and isDirectory() gives false for it.
	 */
	@Override
	public boolean getFileInfo(String strFileName, ASFileInfo AFI)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::getFileInfo()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidFile(strFileName))
				break;

			// strRootPath and the name are joined with no separator added, e.g. root "/data/" and
			// name "a.txt" give "/data/a.txt".
			File f = new File(getDesc().strRootPath+strFileName);
			if(AFI != null)
			{
				AFI.lSize = f.length();
				AFI.bIsPath = f.isDirectory();
				bResult = true;
			}

			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::getFileInfo()");
		return bResult;
	}

	/**
	 * A missing file sets the size to -1 and returns true. A regular file sets its length and
	 * returns true. An existing directory returns false and leaves the value unchanged. Any
	 * exception, such as a null a_lFileSize, turns into false.
	 */
	@Override
	public boolean getFileSize(String strFileName, AtomicLong a_lFileSize)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::getFileSize()");
		boolean bRet = false;
		try
		{
			while(true)
			{

				if(!isBegin() || !AlgoPath.isValidFile(strFileName))
					break;

				File f = new File(getDesc().strRootPath+strFileName);
				if(!f.exists())
				{
					a_lFileSize.set(-1L);
					bRet = true;
					break;
				}

				if(f.isFile())
				{
					a_lFileSize.set(f.length());
					bRet = true;
					break;
				}

				break;
			}
		}
		catch(Exception ex)
		{
			bRet = false;
		}
		finally
		{
			if(bTPRet)
				tp.end(3, "AS::ASSessionLocal::getFileSize()");
		}
		return bRet;
	}

	/**
	 * exists() is also true for a directory with that name. A null a_bExist throws, and the
	 * exception is caught and turned into false.
	 */
	@Override
	public boolean existFile(String strFileName, AtomicBoolean a_bExist)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::existFile()");
		boolean bRet = false;
		try
		{
			while(true)
			{
				if(!isBegin() || !AlgoPath.isValidFile(strFileName))
				{
					break;
				}

				File f = new File(getDesc().strRootPath+strFileName);
				a_bExist.set(f.exists());

				bRet = true;
				break;
			}
		}
		catch(Exception ex)
		{
			bRet = false;
		}
		finally
		{
			if(bTPRet)
				tp.end(3, "AS::ASSessionLocal::existFile()");
		}
		return bRet;
	}

	/**
	 * Only a regular file is removed. The superclass is told only after the local delete succeeds.
	 */
	@Override
	public boolean removeFile(String strFileName, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::removeFile()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidFile(strFileName))
				break;

			File f = new File(getDesc().strRootPath+strFileName);
			if(!f.isFile() || !f.delete())
				break;

			if(!super.removeFile(strFileName, bCloudRecursion))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::removeFile()");
		return bResult;
	}

	/**
	 * Both names resolve under the same root. File.renameTo reports failure by returning false,
	 * and that stops the operation before the superclass is called.
	 */
	@Override
	public boolean moveFile(String strFileName, String strDstFileName, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::moveFile()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidFile(strFileName) || !AlgoPath.isValidFile(strDstFileName))
				break;

			File f		= new File(getDesc().strRootPath+strFileName);
			File fdst	= new File(getDesc().strRootPath+strDstFileName);
			if(!f.isFile() || !f.renameTo(fdst))
				break;

			if(!super.moveFile(strFileName, strDstFileName, bCloudRecursion))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::moveFile()");
		return bResult;
	}

	/**
	 * Copies locally through copyFileInternal, then notifies the superclass with the same relative
	 * names.
	 */
	@Override
	public boolean copyFile(String strFileName, String strDstFileName, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::copyFile()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidFile(strFileName) || !AlgoPath.isValidFile(strDstFileName))
				break;

			if(!copyFileInternal(getDesc().strRootPath+strFileName, getDesc().strRootPath+strDstFileName))
				break;

			if(!super.copyFile(strFileName, strDstFileName, bCloudRecursion))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::copyFile()");
		return bResult;
	}

	// 直接操作本地文件，不与云系统同步
	private boolean copyFileInternal(String strFileName, String strDstFileName)
	{
		// Returns true only if both files open and every read and write succeeds. Both handles are
		// closed in every case, and a partly written destination is left behind on failure.
		boolean bResult = false;

		Assert.AST(strFileName!=null);
		Assert.AST(strDstFileName!=null);

		RandomAccessFile		file = null;
		RandomAccessFile		filedst = null;

		while(true)
		{
			// 打开源文件
			try
			{
				file = new RandomAccessFile(strFileName, "r");
			}
			catch(Exception ex)
			{
				break;
			}

			// 打开目的文件
			try
			{
				filedst = new RandomAccessFile(strDstFileName, "rw");
				// Truncating means that copying over a longer old file leaves none of its trailing
				// bytes.
				filedst.setLength(0);
			}
			catch(Exception ex)
			{
				break;
			}

			// The buffer holds 64*1024*16 = 1,048,576 bytes, so a 3 MiB file takes three full
			// reads and then an end-of-file read.
			byte[]		buf = new byte[64*1024*16];
			int			nReaded = 0;
			boolean		bIOError = false;
			while(true)
			{
				try{nReaded = file.read(buf, 0, buf.length);}catch(Exception ex){bIOError = true; break;}
				// read returns -1 at end of file, and that ends the copy.
				if(nReaded <= 0)
					break;

				try{filedst.write(buf, 0, nReaded);}catch(Exception ex){bIOError = true; break;}
			}

			if(bIOError)
				break;

			bResult = true;
			break;
		}

		if(file != null)
		{
			try{file.close();}catch(Exception ex){}
			file = null;
		}

		if(filedst != null)
		{
			try{filedst.close();}catch(Exception ex){}
			filedst = null;
		}

		return bResult;
	}

	/**
	 * bOverlapped picks mkdirs, which also creates missing parents, or mkdir, which needs the
	 * parent to exist. Both return false for a directory that already exists, so createPath fails
	 * in that case.
	 */
	@Override
	public boolean createPath(String strPathName, boolean bOverlapped)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::createPath()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidPath(strPathName))
				break;

			File f = new File(getDesc().strRootPath+strPathName);
			if(bOverlapped?!f.mkdirs():!f.mkdir())
				break;

			if(!super.createPath(strPathName, bOverlapped))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::createPath()");
		return bResult;
	}

	/**
	 * The superclass always receives true as bCloudRecursion, whatever the caller passed.
	 */
	@Override
	public boolean removePath(String strPathName, boolean bOverlapped, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::removePath()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidPath(strPathName))
				break;

			if(!removePathInternal(getDesc().strRootPath+strPathName, bOverlapped))
				break;

			if(!super.removePath(strPathName, bOverlapped, true))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::removePath()");
		return bResult;
	}

	/**
	 * Without bOverlapped only an empty directory can be deleted. With it, the contents are
	 * removed depth-first, and the first failed delete returns false at once, leaving the rest in
	 * place. Entries that are neither file nor directory are skipped.
	 */
	private boolean removePathInternal(String strPathName, boolean bOverlapped)
	{
		boolean bResult = false;

		Assert.AST(strPathName!=null);

		File	f = new File(strPathName);
		while(true)
		{
			if(!f.isDirectory())
				break;

			if(bOverlapped)
			{
				File ftList[] = f.listFiles();
				if(ftList != null)
				{
					for(int x = 0; x < ftList.length; x++)
					{
						File ftSub = ftList[x];
						Assert.AST(ftSub!=null);

						if(ftSub.isDirectory())
						{
							if(!removePathInternal(ftSub.getPath(), true))
								return false;
						}
						else if(ftSub.isFile())
						{
							if(!ftSub.delete())
								return false;
						}
					}
				}
			}

			if(!f.delete())
				break;

			bResult = true;
			break;
		}

		return bResult;
	}

	/**
	 * Moves locally and then notifies the superclass, passing true as bCloudRecursion.
	 */
	@Override
	public boolean movePath(String strPathName, String strDstPathName, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::removePath()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidPath(strPathName) || !AlgoPath.isValidPath(strDstPathName))
				break;

			if(!movePathInternal(getDesc().strRootPath+strPathName, getDesc().strRootPath+strDstPathName))
				break;

			if(!super.movePath(strPathName, strDstPathName, true))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::removePath()");
		return bResult;
	}

	/**
	 * Creates the destination directory if it is missing and moves each entry: subdirectories by
	 * recursion, files by renameTo. It then deletes the source without recursion. A failed entry
	 * only stops the loop, so the failure shows up when the non-empty source cannot be deleted.
	 */
	private boolean movePathInternal(String strPathName, String strDstPathName)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::movePathInternal()");
		boolean bResult = false;

		Assert.AST(strPathName!=null);
		Assert.AST(strDstPathName!=null);

		File	f = new File(strPathName);
		while(true)
		{
			if(!f.isDirectory())
				break;

			File	fDst = new File(strDstPathName);
			if(fDst.isFile())
				break;
			if(!fDst.isDirectory())fDst.mkdir();

			File ftList[] = f.listFiles();
			if(ftList != null)
			{
				for(int x = 0; x < ftList.length; x++)
				{
					File ftSub = ftList[x];
					Assert.AST(ftSub!=null);

					String strOldName = ftSub.getPath();
					// The source prefix is replaced with the destination, e.g. source "/r/a",
					// destination "/r/b" and child "/r/a/x.txt" give "/r/b/x.txt".
					String strNewName = strDstPathName + strOldName.substring(strPathName.length());
					if(ftSub.isDirectory())
					{
						if(!movePathInternal(strOldName, strNewName))
							break;
					}
					else
					{
						File oldfile = new File(strOldName);
						File newfile = new File(strNewName);
						if(!oldfile.renameTo(newfile))
							break;
					}
				}
			}

			if(!removePathInternal(strPathName, false))
				break;

			bResult = true;
			break;
		}

		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::movePathInternal()");
		return bResult;
	}

	@Override
	public boolean copyPath(String strPathName, String strDstPathName, boolean bCloudRecursion)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::copyPath()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidPath(strPathName) || !AlgoPath.isValidPath(strDstPathName))
				break;

			if(!copyPathInternal(getDesc().strRootPath+strPathName, getDesc().strRootPath+strDstPathName))
				break;

			if(!super.copyPath(strPathName, strDstPathName, true))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::copyPath()");
		return bResult;
	}

	/**
	 * Mirrors movePathInternal but copies, and the source is untouched. The first failed entry
	 * sets bError and stops the walk, leaving a partial destination. A destination that is a
	 * regular file fails at once.
	 */
	private boolean copyPathInternal(String strPathName, String strDstPathName)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::copyPath()");
		boolean bResult = false;

		Assert.AST(strPathName!=null);
		Assert.AST(strDstPathName!=null);

		File	f = new File(strPathName);
		while(true)
		{
			if(!f.isDirectory())
				break;

			File	fDst = new File(strDstPathName);
			if(fDst.isFile())
				break;
			if(!fDst.isDirectory()){fDst.mkdir();}

			boolean bError = false;
			File ftList[] = f.listFiles();
			if(ftList != null)
			{
				for(int x = 0; x < ftList.length; x++)
				{
					File ftSub = ftList[x];
					Assert.AST(ftSub!=null);

					String strOldName = ftSub.getPath();
					String strNewName = strDstPathName + strOldName.substring(strPathName.length());
					if(ftSub.isDirectory())
					{
						if(!copyPathInternal(strOldName, strNewName))
						{
							bError = true;
							break;
						}
					}
					else
					{
						if(!copyFileInternal(strOldName, strNewName))
						{
							bError = true;
							break;
						}
					}
				}
			}

			// 如果有错误信息
			if(bError)
				break;

			bResult = true;
			break;
		}

		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::copyPath()");
		return bResult;
	}

	/**
	 * Returns true only when the path is a directory, and a_bExist is set to the same result.
	 * Unlike existFile, a missing path therefore returns false rather than true with a false flag.
	 */
	@Override
	public boolean existPath(String strPathName, AtomicBoolean a_bExist)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::existPath()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !AlgoPath.isValidPath(strPathName))
				break;

			File f = new File(getDesc().strRootPath+strPathName);
			if(f.isDirectory())
			{
				bResult = true;
			}

			a_bExist.set(f.isDirectory());
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::existPath()");
		return bResult;
	}

	/**
	 * An empty name is allowed and enumerates the root itself. The same absolute path is passed
	 * twice because the first copy is the prefix stripped from the reported names.
	 */
	@Override
	public boolean enumFile(String strPathName, boolean bOverlapped, ASEnumCallBack pCB)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::enumFile()");
		boolean bResult = false;
		while(true)
		{
			if(!isBegin() || !(AlgoString.isEmpty(strPathName)||AlgoPath.isValidPath(strPathName)) || pCB==null)
				break;

			if(!enumPathInternal(getDesc().strRootPath+strPathName, getDesc().strRootPath+strPathName, bOverlapped, pCB))
				break;

			bResult = true;
			break;
		}
		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::enumFile()");
		return bResult;
	}

	/**
	 * Reports each entry to pCB as a path relative to strEnumPath, e.g. strEnumPath "/r/a" and
	 * child "/r/a/x" give "/x". A directory is reported before it is descended into.
	 */
	public boolean enumPathInternal(String strEnumPath, String strPathName, boolean bOverlapped, ASEnumCallBack pCB)
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(3, "AS::ASSessionLocal::enumPathInternal()");
		boolean bResult = false;

		File	f = new File(strPathName);
		while(true)
		{
			if(!f.isDirectory())
				break;

			boolean bError = false;
			File ftList[] = f.listFiles();
			if(ftList != null)
			{
				for(int x = 0; x < ftList.length; x++)
				{
					File ftSub = ftList[x];
					Assert.AST(ftSub != null);

					String strPath = ftSub.getPath();
					boolean bIsPath = ftSub.isDirectory();
					String strCallBackPath = strPath.substring(strEnumPath.length());
					// When the callback returns false, only the rest of this directory is skipped.
					// This is not an error, so the call returns true and a parent level goes on
					// with its own remaining entries.
					if(!pCB.onEnum(this, strCallBackPath, bIsPath))
						break;

					// Descends only when bOverlapped is set. A failure in a subdirectory marks an
					// error and fails every level above it.
					if(bIsPath)
					{
						if(bOverlapped)
						{
							if(!enumPathInternal(strEnumPath, strPath, bOverlapped, pCB))
							{
								bError = true;
								break;
							}
						}
					}
				}
			}

			// 如果有错误信息
			if(bError)
				break;

			bResult = true;
			break;
		}

		if(bTPRet)TestPerf.getInstance().end(3, "AS::ASSessionLocal::enumPathInternal()");
		return bResult;
	}
}
