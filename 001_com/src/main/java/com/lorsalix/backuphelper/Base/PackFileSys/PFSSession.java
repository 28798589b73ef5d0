/*
 * Edits the file tree of one pack inside a PFS, then stores the changes as a chunk in the index
 * file. initialize checks a descriptor against the existing pack indices. begin merges the pack
 * and all its ancestors into two views: m_packold as the baseline and m_packnew as the editable
 * copy. The file and path methods read and change m_packnew's name trees. end closes open files
 * and flushes; on success it writes the delta between the two views to the index file and
 * publishes the pack into the global pack tree and list. Calls must run initialize, begin,
 * operations, end, release; outside begin/end every query and change returns its failure value.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextIndexFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileLocationInternalEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileMD5RecordInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSPackInfoInternal;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Base.Test.TestStat;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.Iterator;

public class PFSSession {
	/**
	 * Slot number given by the owner through setIndex; -1 until then.
	 */
	private int						m_nIndex;
	private boolean					m_bInitialized;
	/**
	 * Copy of the descriptor taken in initialize. nPackIndex of -1 means a new pack is being
	 * created; nParentPackIndex of -1 means no explicit parent.
	 */
	private PFSSessionDesc			m_desc;
	private boolean					m_bBegin;
	/**
	 * Holds the PFSFile objects opened in this session. It is created in begin and closed and
	 * dropped in end. Each file keeps the slot returned by push so that close can pop it.
	 */
	private ObjRecorder				m_files;
	private PFS						m_pfs;
	/**
	 * Merged baseline of the pack chain, set only between begin and end. saveIndexFile subtracts
	 * it from m_packnew to find what changed.
	 */
	private PFSPackInfoInternal		m_packold;
	/**
	 * Editable merged view that every lookup and change works on. It starts as a copy of m_packold
	 * and is set only between begin and end.
	 */
	private PFSPackInfoInternal		m_packnew;
	/**
	 * Total user file size recorded from the context when begin succeeds.
	 */
	private long					m_lLastAllUserFileSize;

	public PFSSession( PFS pfs ) {
		m_bInitialized	= false;
		m_pfs			= pfs;
		m_nIndex		= -1;
		m_desc			= null;
		m_bBegin		= false;
		m_files			= null;
	}

	public final PFS getPFS() { return m_pfs; }
	public final void setIndex( int nIndex ) { m_nIndex = nIndex; }
	public final int getIndex() { return m_nIndex; }

	/**
	 * Accepts three descriptor shapes. Both indices -1 means a new root pack, allowed only while
	 * the PFS has no root. Only nPackIndex -1 means a new child of an existing parent. Otherwise
	 * the pack must exist, and if a parent is given it must be that pack's recorded parent: pack 3
	 * with parent 1 passes only when pack 3's nParentPackIndex is 1. A second initialize without
	 * release fails.
	 */
	public boolean initialize( PFSSessionDesc desc )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::initialize()");

		boolean bResult = false;

		do {
			if( isInitialized() )
				break;
			if( desc == null || !desc.isValid() )
				break;

			if( desc.nPackIndex == -1 ) {
				if( desc.nParentPackIndex == -1 ) {
					if( m_pfs.getRootPack() != -1 )
						break;
				}
				else if( m_pfs.getPackInfo(desc.nParentPackIndex) == null )
					break;
			}
			else {
				Assert.AST( desc.nPackIndex >= 0 );

				PFSPackInfo pi = m_pfs.getPackInfo(desc.nPackIndex);
				if( pi == null )
					break;

				if( desc.nParentPackIndex != -1 ) {
					PFSPackInfo piparent = m_pfs.getPackInfo(desc.nParentPackIndex);
					if( piparent == null )
						break;
					if( pi.nParentPackIndex != piparent.nPackIndex )
						break;
				}
			}

			// The session stores a clone, not the caller's object.
			m_desc			= desc.clone();
			m_bInitialized	= true;
			bResult			= true;
		} while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::initialize()");
		return bResult;
	}

	public boolean release()
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::release()");

		boolean bResult = false;

		do {
			if( !isInitialized() )
				break;

			// An open session is ended as failed, so release never writes to the index file; end
			// clears both pack views, which the asserts check.
			if( isBegin() )
				end(false);
			Assert.AST( m_packold == null );
			Assert.AST( m_packnew == null );

			m_desc			= null;
			m_bInitialized	= false;
			bResult			= true;
		} while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::release()");
		return bResult;
	}

	public boolean isInitialized() { return m_bInitialized; }

	public PFSSessionDesc getDesc() { return m_desc; }

	public boolean begin()
	{
		TestStat.getInstance().execute("PFSSession:begin");
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::begin()");

		boolean bResult = false;

		do {
			if(!isInitialized())
				break;
			if(isBegin())
				break;
			// The underlying storage session must already be begun, because end and saveIndexFile
			// read and write through it.
			Assert.AST( m_pfs.getASSession().isBegin() );

			m_files = new ObjRecorder();

			// On failure m_files is already created but m_bBegin stays false, so the session can
			// be begun again.
			if( !generateCombinePackInfo() ) {
				break;
			}

			// A new pack has no stored name, so the descriptor's name is put on both views.
			if( m_desc.nPackIndex == -1 ) {
				m_packnew.pi.strPackName	= m_desc.strPackName;
				m_packold.pi.strPackName	= m_desc.strPackName;
			}

			m_lLastAllUserFileSize = m_pfs.getContextData().getAllUserFileSize();
			m_bBegin = true;
			bResult = true;
		} while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::begin()");
		return bResult;
	}

	public boolean end( boolean bSessionSuccess )
	{
		TestStat.getInstance().execute("PFSSession:end");
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::end()");

		boolean bResult = true;

		do {
			if(!isInitialized()) {
				bResult = false;
				Lg.e("PFSSession::end(): this.isInitialized() fail!");
				break;
			}
			if(!isBegin()) {
				bResult = false;
				Lg.e("PFSSession::end(): this.isBegin() fail!");
				break;
			}

			// Closes every file still open; slots freed by close return null and are skipped.
			for( int x = 0; x < m_files.size(); x++ ) {
				PFSFile file = (PFSFile)m_files.get(x);
				if(file != null )
					file.close();
			}
			m_files = null;

			// Flushing happens whether or not the session succeeded.
			if( !m_pfs.flushAll() ) {
				bResult = false;
				Lg.e("PFSSession::end(): m_pfs.flushAll() fail!");
				break;
			}

			// Only a successful session persists anything. The data info, then the index chunk,
			// then the global pack tree and list are updated; a failure stops the steps after it.
			if( bSessionSuccess ) {
				if( !m_pfs.updateDataInfoFile(
						m_pfs.getContextData().getLastDataFileIndex(),
						m_pfs.getContextData().getLastDataFileSize(),
						m_pfs.getContextData().getAllUserFileSize()))
				{
					bResult = false;
					Lg.e("PFSSession::end(): m_pfs.updateDataInfoFile() fail!");
					break;
				}

				if( !saveIndexFile() ) {
					bResult = false;
					Lg.e("PFSSession::end(): this.saveIndexFile() fail!");
					break;
				}

				updateGlobalPackTree( m_pfs, m_desc.nPackIndex, m_desc.nParentPackIndex, m_packnew );
				if( !updateGlobalPackList( m_pfs, m_packnew ) ) {
					bResult = false;
					Lg.e("PFSSession::end(): PFSSession.updateGlobalPackList() fail!");
					break;
				}
			}
		} while(false);

		// Cleared on every path, including failures, because generateCombinePackInfo asserts both
		// are null on the next begin.
		m_packold 	= null;
		m_packnew	= null;

		m_bBegin = false;
		if(bTPRet)tp.end(2, "PFS::PFSSession::end()");

		return bResult;
	}

	public boolean isBegin() { return m_bBegin; }

	public long getFileSize( String strFileName )
	{
		long lResult = -1;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			// Accepts a name valid as either a file or a path; a missing entry gives -1, a path
			// gives its own lSize field.
			if(!(AlgoPath.isValidFile(strFileName) || AlgoPath.isValidPath(strFileName)))
				break;

			PFSFileInfoInternal fi = getFileInfoInternal(strFileName);
			if(fi == null)
				break;

			lResult = fi.fi.lSize;
		}while(false);

		return lResult;
	}

	public PFSFileInfo getFileInfo( String strFileName )
	{
		PFSFileInfo result = null;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidFile(strFileName) || AlgoPath.isValidPath(strFileName)))
				break;

			PFSFileInfoInternal fi = getFileInfoInternal(strFileName);
			if(fi == null)
				break;

			result = fi.fi;
		}while(false);

		return result;
	}

	public AlgoMD5 getFileMD5( String strFileName )
	{
		AlgoMD5 result = null;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidFile(strFileName) || AlgoPath.isValidPath(strFileName)))
				break;

			PFSFileInfoInternal fi = getFileInfoInternal(strFileName);
			if(fi == null)
				break;

			PFSContextInfo ctxinfo = m_pfs.getContextInfo();
			if(ctxinfo == null)
				break;

			// The MD5 is not stored on the entry. A probe record carrying only the entry's data
			// location is looked up in the context-wide filesbylocation set, so the result is the
			// record kept for that location.
			PFSFileMD5RecordInternal finder = new PFSFileMD5RecordInternal(m_pfs);
			finder.reset();
			if(!finder.fli.copyFrom(fi.fli))
				break;

			PFSFileMD5RecordInternal finded = ctxinfo.filesbylocation.find(finder);
			if(finded == null)
				break;

			result = finded.md5;
		}while(false);

		return result;
	}

	public PFSFileLocation getLocation( String strFileName )
	{
		PFSFileLocation ret = null;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidFile(strFileName) || AlgoPath.isValidPath(strFileName)))
				break;

			PFSFileInfoInternal fi = getFileInfoInternal(strFileName);
			if(fi == null)
				break;

			// Returns a fresh object holding the two location fields, not the internal fli.
			ret = new PFSFileLocation();
			ret.nDataFileIndex	= fi.fli.nDataFileIndex;
			ret.lLocation		= fi.fli.lLocation;
		}while(false);

		return ret;
	}

	public boolean existFile( String strFileName )
	{
		boolean result = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidFile(strFileName)))
				break;

			// Path entries do not count as files.
			PFSFileInfo fi = getFileInfo(strFileName);
			if(fi == null || fi.bIsPath)
				break;

			result = true;
		}while(false);

		return result;
	}

	public boolean removeFile( String strFileName )
	{
		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidFile(strFileName)))
				break;

			// The removal only changes m_packnew; it reaches the index file only when end(true)
			// saves the delta.
			PFSFileInfoInternal fi = getFileInfoInternal(strFileName);
			if(fi == null || fi.fi.bIsPath)
				break;

			TreeSetEx<PFSFileInfoInternal> fitree = getParentTreeInternal(strFileName);
			Assert.AST(fitree != null);

			if( !fitree.remove(fi) )
				break;

			bResult = true;
		}while(false);

		return bResult;
	}

	public boolean moveFile( String strSrcFileName, String strDstFileName )
	{
		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;

			if(!AlgoPath.isValidFile(strSrcFileName))
				break;
			if(!AlgoPath.isValidFile(strDstFileName))
				break;

			PFSFileInfoInternal srcfi = getFileInfoInternal(strSrcFileName);
			if(srcfi == null || srcfi.fi.bIsPath)
				break;

			PFSFileInfoInternal dstfi = getFileInfoInternal(strDstFileName);
			// The destination name must not already exist.
			if(dstfi != null)
				break;

			TreeSetEx<PFSFileInfoInternal> srctree = getParentTreeInternal(strSrcFileName);
			TreeSetEx<PFSFileInfoInternal> dsttree = getParentTreeInternal(strDstFileName);
			// The destination's parent path must already exist; only the destination tree is
			// checked for null.
			if(dsttree == null)
				break;

			// The entry is taken out of the source tree before it is renamed and added to the
			// destination tree. It keeps its data location, so only the name changes.
			if( !srctree.remove(srcfi) )
				break;

			srcfi.fi.strFileName = AlgoPath.getRight(strDstFileName);
			if(!dsttree.add(srcfi))
				break;

			bResult = true;
		}while(false);

		return bResult;
	}

	public boolean createPath( String strPathName, boolean bOverlapped )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::createPath()");

		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!AlgoPath.isValidPath(strPathName))
				break;
			// Fails when the path already exists, so creating an existing path is not treated as
			// success.
			if(existPath(strPathName))
				break;
			if(existFile(strPathName))
				break;

			// Walks the name one leading component at a time, creating each missing level. For
			// components A, B, C, strCurrentPath grows A, A+B, A+B+C, and each new entry is named
			// by its single component in the parent tree for that prefix.
			if( bOverlapped ) {
				String strCurrentPath = "";
				boolean bAddFileFailed = false;
				do{
					String strLeft = AlgoPath.getLeft(strPathName);
					strCurrentPath += strLeft;

					// An inner do/while lets an existing level skip creation and continue with the
					// next component.
					do{
						if(existPath(strCurrentPath))
							break;

						TreeSetEx<PFSFileInfoInternal> fitree = getParentTreeInternal(strCurrentPath);
						if( fitree == null )
							return false;

						PFSFileInfoInternal newfi = new PFSFileInfoInternal(m_pfs);
						newfi.reset();

						newfi.nPackIndex		= m_desc.nPackIndex;
						newfi.fi.strFileName	= strLeft;
						newfi.fi.method			= PFSFileInfo.METHOD.NEW;
						newfi.fi.bIsPath		= true;

						if( !fitree.add(newfi) ) {
							bAddFileFailed = true;
							break;
						}
					}while(false);
					if(bAddFileFailed)
						break;
					strPathName = AlgoPath.dropLeft(strPathName);
				}while(!strPathName.isEmpty());
				if(bAddFileFailed)
					break;

				bResult = true;
			}
			else {
				// Without bOverlapped only the last level is created, so the parent path must
				// already exist.
				TreeSetEx<PFSFileInfoInternal> fitree = getParentTreeInternal(strPathName);
				if( fitree == null )
					break;

				PFSFileInfoInternal newfi = new PFSFileInfoInternal(m_pfs);
				newfi.reset();

				// New entries are tagged with the session's pack index, which is -1 when the
				// session creates a new pack.
				newfi.nPackIndex		= m_desc.nPackIndex;
				newfi.fi.strFileName	= AlgoPath.getRight(strPathName);
				newfi.fi.method			= PFSFileInfo.METHOD.NEW;
				newfi.fi.bIsPath		= true;

				if(!fitree.add(newfi))
					break;

				bResult = true;
			}
		}while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::createPath()");
		return bResult;
	}

	public boolean removePath( String strPathName, boolean bOverlapped )
	{
		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!AlgoPath.isValidPath(strPathName))
				break;

			PFSFileInfoInternal fi = getFileInfoInternal(strPathName);
			if(fi == null || !fi.fi.bIsPath )
				break;

			TreeSetEx<PFSFileInfoInternal> fitree = getParentTreeInternal(strPathName);
			Assert.AST(fitree != null);

			// A path with children is removed only when bOverlapped is set. Its whole subtree goes
			// with it, because children live in fi.filesbyname.
			if(!(fi.filesbyname.isEmpty() || bOverlapped))
				break;

			if(!fitree.remove(fi))
				break;

			bResult = true;
		}while(false);

		return bResult;
	}

	public boolean existPath( String strPathName )
	{
		boolean result = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(!(AlgoPath.isValidPath(strPathName)))
				break;

			PFSFileInfo fi = getFileInfo(strPathName);
			if(fi == null || !fi.bIsPath)
				break;

			result = true;
		}while(false);

		return result;
	}

	public boolean movePath( String strSrcPathName, String strDstPathName )
	{
		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;

			if(!AlgoPath.isValidPath(strSrcPathName))
				break;
			if(!AlgoPath.isValidPath(strDstPathName))
				break;

			// Children hang under the moved entry, so the whole subtree moves along with its
			// renamed root.
			PFSFileInfoInternal srcfi = getFileInfoInternal(strSrcPathName);
			if(srcfi == null || !srcfi.fi.bIsPath)
				break;

			PFSFileInfoInternal dstfi = getFileInfoInternal(strDstPathName);
			if(dstfi != null)
				break;

			TreeSetEx<PFSFileInfoInternal> srctree = getParentTreeInternal(strSrcPathName);
			TreeSetEx<PFSFileInfoInternal> dsttree = getParentTreeInternal(strDstPathName);
			if(dsttree == null)
				break;

			if( !srctree.remove(srcfi) )
				break;

			srcfi.fi.strFileName = AlgoPath.getRight(strDstPathName);
			if(!dsttree.add(srcfi))
				break;

			bResult = true;
		}while(false);

		return bResult;
	}

	public boolean enumFile( String strPathName, boolean bOverlapped, PFSEnumCallBack cb )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::enumFile()");

		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(strPathName == null)
				break;
			// An empty name stands for the root of the merged view.
			if(!(strPathName.isEmpty() || AlgoPath.isValidPath(strPathName)))
				break;
			if(cb == null)
				break;
			if(!(strPathName.isEmpty() || existPath(strPathName)))
				break;

			TreeSetEx<PFSFileInfoInternal> treefi;
			if(strPathName.isEmpty()) {
				treefi = m_packnew.filesbyname;
				// Enumeration always reads m_packnew, so changes made earlier in the session are
				// visible.
				bResult = enumFile(strPathName, treefi, bOverlapped, cb);
			}
			else {
				PFSFileInfoInternal fi = getFileInfoInternal(strPathName);
				if( fi != null ) {
					treefi = fi.filesbyname;
					bResult = enumFile(strPathName, treefi, bOverlapped, cb);
				}
			}
		}while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::enumFile()");
		return bResult;
	}

	public PFSFile open( PFSFileDesc descFile )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::open()");

		PFSFile ret = null;

		do{
			if(descFile == null || !descFile.isValid())
				break;
			if(!isInitialized())
				break;
			if(!isBegin())
				break;

			boolean bConflict = false;
			// A new file is refused if its descriptor conflicts with any file already open in this
			// session.
			for( int x = 0; x < m_files.size(); x++ ) {
				PFSFile temp = (PFSFile)m_files.get(x);
				if(temp == null )
					continue;
				if( descFile.conflictWith(temp.getDesc()) )
				{
					bConflict = true;
					break;
				}
			}
			if(bConflict)
				break;

			// Writing is refused inside an existing pack that has child packs; reading is still
			// allowed.
			if( m_desc.nPackIndex != -1 && descFile.fr.bWrite 	&& m_pfs.getChildPackCount(m_desc.nPackIndex) != 0 )
				break;

			ret = new PFSFile(this);
			if(!ret.initialize(descFile))
				ret = null;
			// The slot from push is stored on the file so that close can pop exactly that entry.
			if(ret != null)
				ret.setIndex(m_files.push(ret));
		}while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::open()");
		return ret;
	}

	public boolean close( PFSFile file )
	{
		TestPerf tp = TestPerf.getInstance();
		boolean bTPRet = tp.begin(2, "PFS::PFSSession::close()");

		boolean bResult = false;

		do{
			if(!isInitialized())
				break;
			if(!isBegin())
				break;
			if(file == null)
				break;
			if(file.getSession() == null || file.getSession() != this)
				break;
			Assert.AST(file.getIndex() != -1);
			// The slot is freed before release, so a file whose release fails is no longer tracked
			// by the session.
			m_files.pop(file.getIndex());

			if(!file.release())
				break;

			bResult = true;
		}while(false);

		if(bTPRet)tp.end(2, "PFS::PFSSession::close()");
		return bResult;
	}

	public long getLastAllUserFileSize() { return m_lLastAllUserFileSize; }

	/**
	 * Needs m_packnew, so it is valid only between begin and end.
	 */
	public PFSFileInfoInternal getFileInfoInternal( String strFileName )
	{
		return PFS.getFileInfoByFileNameInternal(m_pfs, m_packnew.filesbyname, strFileName);
	}

	/**
	 * The parent is found by dropping the last component; a single-component name has no parent
	 * entry and gives null.
	 */
	protected PFSFileInfoInternal getParentFileInfoInternal( String strFileName )
	{
		PFSFileInfoInternal result = null;

		do{
			if(strFileName == null || strFileName.isEmpty())
				break;

			String strParent = AlgoPath.dropRight(strFileName);
			if(strParent.isEmpty())
				break;

			result = getFileInfoInternal(strParent);
		}while(false);

		return result;
	}
	/**
	 * A name whose parent part is empty belongs to the root tree of m_packnew. Otherwise it
	 * belongs to the parent entry's children, and the result is null when that parent does not
	 * exist.
	 */
	protected TreeSetEx<PFSFileInfoInternal> getParentTreeInternal( String strFileName )
	{
		TreeSetEx<PFSFileInfoInternal> result = null;

		do{
			if(strFileName == null || strFileName.isEmpty())
				break;

			String strParent = AlgoPath.dropRight(strFileName);
			if(strParent.isEmpty()) {
				result = m_packnew.filesbyname;
			}
			else {
				PFSFileInfoInternal parentfi = getFileInfoInternal(strParent);
				if(parentfi == null)
					break;

				Assert.AST(parentfi.fi.bIsPath);

				result = parentfi.filesbyname;
			}
		}while(false);

		return result;
	}
	/**
	 * Attaches a new file entry under its parent, which must already exist. The add is asserted to
	 * succeed, so the caller must ensure the name is not taken.
	 */
	protected boolean registFI( String strFileName, PFSFileInfoInternal fi )
	{
		boolean bResult = false;

		do{
			Assert.AST( isInitialized() );
			Assert.AST( isBegin() );
			Assert.AST( fi != null );
			Assert.AST( !fi.fi.bIsPath );

			TreeSetEx<PFSFileInfoInternal> parenttree = getParentTreeInternal(strFileName);
			if( parenttree != null ) {
				boolean bAddRes = parenttree.add(fi);
				Assert.AST(bAddRes);
				bResult = true;
			}
		}while(false);

		return bResult;
	}

	/**
	 * Visits depth-first, calling back for a path before its children and passing the full name
	 * strPath plus the entry name. If any callback returns false, the whole walk stops and returns
	 * false.
	 */
	private boolean enumFile( String strPath, TreeSetEx<PFSFileInfoInternal> treefi, Boolean bOverlapped, PFSEnumCallBack cb )
	{
		boolean bResult = false;

		do{
			Assert.AST( treefi != null );
			Iterator<PFSFileInfoInternal> it = treefi.iterator();
			while( it.hasNext() ) {
				PFSFileInfoInternal fi = it.next();
				Assert.AST(fi != null);

				if( !cb.onEnum( this.m_pfs, this, strPath + fi.fi.strFileName,  fi ) )
					return false;

				if( bOverlapped && fi.fi.bIsPath ) {
					if( !enumFile( strPath + fi.fi.strFileName, fi.filesbyname, bOverlapped, cb ) )
						return false;
				}
			}

			bResult = true;

		}while(false);

		return bResult;
	}

	/**
	 * Builds the two views of the pack chain this session edits.
	 */
	private boolean generateCombinePackInfo() {

		do{
			Assert.AST( m_packold == null );
			Assert.AST( m_packnew == null );

			m_packold = new PFSPackInfoInternal( m_pfs );
			m_packold.reset();

			m_packnew = new PFSPackInfoInternal( m_pfs );
			m_packnew.reset();

			// An existing pack merges its own chain. A new child pack starts from its parent's
			// chain. A new root pack starts from empty views.
			int nCombinPackIndex = -1;
			if( m_desc.nPackIndex != -1 )
				nCombinPackIndex = m_desc.nPackIndex;
			else if( m_desc.nParentPackIndex != -1 )
				nCombinPackIndex = m_desc.nParentPackIndex;

			if( nCombinPackIndex == -1 ) {
				//新建的根目录拆记录，直接返回成功
				break;
			}

			PFSPackInfoInternal pi = m_pfs.getPackInfoInternalByIndex(nCombinPackIndex);
			Assert.AST(pi != null);

			ArrayListEx<PFSPackInfoInternal> listToRoot = new ArrayListEx<>();
			// Collects the chain from the chosen pack up to the root by following nParentPackIndex
			// until the lookup returns null.
			for( ; pi != null; pi = m_pfs.getPackInfoInternalByIndex( pi.pi.nParentPackIndex ) ) {
				listToRoot.add(pi);
			}

			// Merges from the root downward, so deeper packs are applied over their ancestors. For
			// a chain 5 to 2 to 0 the list is [5, 2, 0], merged in the order 0, 2, 5.
			for( int x = listToRoot.size() - 1; x >= 0; x-- ) {
				if( !m_packold.mergeFileInfoFrom(listToRoot.get(x)) ) {
					m_packold = null;
					m_packnew = null;
					return false;
				}
			}

			// The editable view starts identical to the baseline, so the later subtraction gives
			// only this session's changes.
			if( !m_packnew.copyFrom(m_packold) ) {
				m_packold = null;
				m_packnew = null;
				return false;
			}
		}while(false);

		return true;
	}

	/**
	 * Works on a copy of the context index, so new pack and operation indices take effect only
	 * after the file closes and the copy is written back.
	 */
	private boolean saveIndexFile()
	{
		boolean bResult = false;

		do{
			ASSession ass = m_pfs.getASSession();
			Assert.AST(ass != null);
			if( ass == null )
				break;

			Assert.AST( ass.isBegin() );
			ASFileDesc descFile = new ASFileDesc();
			descFile.reset();

			// Opened read/write with no sharing, since the header and the last chunk may be
			// rewritten in place.
			descFile.strFileName		= m_pfs.getDesc().strIndexFileName;
			descFile.fr.bRead			= true;
			descFile.fr.bWrite			= true;
			descFile.fr.bSharedRead		= false;
			descFile.fr.bSharedWrite	= false;

			ASFile file = ass.open(descFile);
			if( file == null ) {
				break;
			}

			PFSContextIndexFile ctxindex = new PFSContextIndexFile(m_pfs);
			if( !ctxindex.copyFrom(m_pfs.getContextIndex()) ) {
				file.close();
				break;
			}

			try {
				boolean bNewChunk = true;
				if( m_desc.nPackIndex >= 0 ) {

					// When the existing pack is also the last chunk in the file, its chunk is
					// rewritten in place rather than a new chunk being appended.
					if( ctxindex.getLastChunkPackIndex() == m_desc.nPackIndex )
						bNewChunk = false;
				}

				if(!file.seek(PFS.getFileHeaderValidSizeOffset(), ASFile.SEEK_TYPE.BEGIN)) {
					file.close();
					break;
				}

				// The header holds the valid size; bytes past it are not part of the index.
				long lValidFileSize = file.readLong();
				Assert.AST( lValidFileSize <= file.getSize() );

				// Reduces m_packnew to the differences from the baseline.
				if( !m_packnew.seperateFileInfoFrom(m_packold) ) {
					file.close();
					break;
				}

				// An existing pack with no changes writes nothing. m_packnew is replaced by the
				// stored pack, so end republishes that same object.
				if( m_packnew.filesbyname.isEmpty() && m_desc.nPackIndex != -1 ) {
					m_packnew = m_pfs.getPackInfoInternalByIndex(m_desc.nPackIndex);
					Assert.AST(m_packnew != null);
					file.close();
					bResult = true;
					break;
				}

				// Every entry in the delta, nested ones included, gets a fresh operation index
				// from the copied context.
				if( !allocOPIndex(m_packnew, m_packnew.filesbyname, ctxindex) ) {
					file.close();
					break;
				}

				ArrayListEx<PFSFileLocationInternalEx> listNewPackedLocation = new ArrayListEx<>();
				if( bNewChunk ) {
					if( m_desc.nPackIndex == -1 ) {
						// A new pack gets its index only now, once it is known to have content to
						// store.
						m_packnew.pi.nPackIndex = ctxindex.requestPackIndex();
					}
					// Without an explicit parent, an existing pack keeps its recorded parent; a
					// new pack with no parent keeps the parent it was reset with.
					if( m_desc.nParentPackIndex == -1 ) {
						if( m_desc.nPackIndex != -1 )
							m_packnew.pi.nParentPackIndex = m_pfs.getParentPack(m_desc.nPackIndex);
					}
					else {
						m_packnew.pi.nParentPackIndex = m_desc.nParentPackIndex;
					}

					// A new chunk is appended at the current valid end.
					if( !file.seek(lValidFileSize, ASFile.SEEK_TYPE.BEGIN) ) {
						file.close();
						break;
					}

					if( !saveIndexFilePackInfo(file, ctxindex, m_packnew, listNewPackedLocation) ) {
						file.close();
						break;
					}
					ctxindex.setLastChunkPackIndex(m_packnew.pi.nPackIndex);
					Assert.AST( m_packnew.childs.isEmpty() );
				}
				else {
					// Each chunk ends with its size as a long followed by the MD5 bytes, so the
					// last chunk's size sits just before the trailing MD5. With a valid size of
					// 1000, a 16-byte MD5 and a chunk size of 200, the size is read at 976 and the
					// chunk starts at 800.
					if( !file.seek( lValidFileSize - AlgoMD5.getLength() - 8, ASFile.SEEK_TYPE.BEGIN ) ) {
						file.close();
						break;
					}

					long lLastChunkSize = file.readLong();

					if( !file.seek( lValidFileSize - lLastChunkSize, ASFile.SEEK_TYPE.BEGIN ) ) {
						file.close();
						break;
					}

					// The rewritten chunk stores the pack's stored content with this session's
					// delta merged on top, not the delta alone.
					PFSPackInfoInternal pitemp = new PFSPackInfoInternal(m_pfs);
					pitemp.reset();

					Assert.AST( m_desc.nPackIndex != -1 );
					PFSPackInfoInternal picurrent = m_pfs.getPackInfoInternalByIndex(m_desc.nPackIndex);
					Assert.AST(picurrent != null);

					if( !pitemp.copyFrom(picurrent) ) {
						file.close();
						break;
					}

					if( !pitemp.mergeFileInfoFrom(m_packnew) ) {
						file.close();
						break;
					}

					if( !saveIndexFilePackInfo(file, ctxindex, pitemp, listNewPackedLocation) ) {
						file.close();
						break;
					}

					Assert.AST( pitemp.childs.isEmpty() );

					m_packnew = pitemp;
					Assert.AST( m_packnew.pi.nPackIndex != -1 );
				}

				// The new valid size is wherever writing stopped; any older bytes after it are
				// left in place but fall outside the valid range.
				long lNewValidFileSize = file.tell();
				if( !file.seek(PFS.getFileHeaderValidSizeOffset(), ASFile.SEEK_TYPE.BEGIN) ) {
					file.close();
					break;
				}

				if( !file.writeLong(lNewValidFileSize) ) {
					file.close();
					break;
				}

				Assert.AST( m_packnew.pi.nPackIndex >= 0 );
				// Publishes the locations of newly stored files for this pack index.
				m_pfs.updateWriteInfoPackedList(m_packnew.pi.nPackIndex, listNewPackedLocation);
			}
			catch( Exception e ) {
				file.close();
				break;
			}

			if( !file.close() )
				break;
			if( !m_pfs.getContextIndex().copyFrom(ctxindex) )
				break;

			bResult = true;
		}while(false);

		return bResult;
	}

	/**
	 * Chunk layout: chunk size, a short value 1, pack index, parent index, generate time, name,
	 * entry count, the entries recursively, the chunk size again, then the MD5. The MD5 covers the
	 * fields from pack index through the entries, but not the short or either size field.
	 */
	private static boolean saveIndexFilePackInfo(ASFile file, PFSContextIndexFile ctxindex, PFSPackInfoInternal pi, ArrayListEx<PFSFileLocationInternalEx> listNewPackedLocation)
	{
		boolean bResult = false;
		Assert.AST( file != null );
		Assert.AST( ctxindex != null );
		Assert.AST( pi != null );

		do{
			try {
				AlgoMD5 md5 = new AlgoMD5();
				md5.reset();

				// The generate time is set to now for each chunk written.
				pi.pi.tGenerateTime.fillBySystemTime();

				long lChunkFilePointerPos = file.tell();

				// A placeholder for the leading size, filled in once the chunk's length is known.
				if( !file.writeLong(0) )
					break;

				if( !file.writeShort( (short)1 ) )
					break;;
				if( !file.writeInt( pi.pi.nPackIndex ) )
					break;
				if( !file.writeInt( pi.pi.nParentPackIndex ) )
					break;
				if( !PFS.saveTime(file, pi.pi.tGenerateTime) )
					break;
				if( !file.writeStringUTF8( pi.pi.strPackName ) )
					break;

				md5.updateInt(pi.pi.nPackIndex);
				md5.updateInt(pi.pi.nParentPackIndex);
				PFS.updateMD5Time(md5, pi.pi.tGenerateTime);
				md5.updateStringUTF8(pi.pi.strPackName);

				if( !file.writeInt( pi.filesbyname.size() ) )
					break;
				md5.updateInt(pi.filesbyname.size());

				Iterator<PFSFileInfoInternal> it = pi.filesbyname.iterator();
				while( it.hasNext() ) {
					PFSFileInfoInternal fi = it.next();

					Assert.AST( fi != null );

					if( !saveIndexFileFileInfo("", file, ctxindex, md5, fi, listNewPackedLocation) )
						return false;
				}

				long lCurrentFilePointerPos = file.tell();
				if( !file.seek(lChunkFilePointerPos, ASFile.SEEK_TYPE.BEGIN) )
					break;

				// The size counts from the chunk's start through the trailing size and MD5.
				// Starting at 800 with entries ending at 976, it is 176 + 16 + 8 = 200. The same
				// value is written at both ends, so a reader can step back from the valid end.
				long lChunkSize = lCurrentFilePointerPos - lChunkFilePointerPos + AlgoMD5.getLength() + 8L;
				if( !file.writeLong(lChunkSize) ) {
					break;
				}

				if( !file.seek(lCurrentFilePointerPos, ASFile.SEEK_TYPE.BEGIN) )
					break;

				if( !file.writeLong(lChunkSize) )
					break;

				byte[] md5res = md5.getResult();
				Assert.AST(md5res != null);
				Assert.AST(md5res.length == 16);
				if( file.write(md5res, 0, md5res.length) != md5res.length )
					break;

				bResult = true;
			}
			catch( Exception e ) {
				break;
			}
		}while(false);


		return bResult;
	}
	/**
	 * Writes one entry and then its children depth-first into the same MD5, with the hashed fields
	 * in the same order as the written ones. The parent-prefixed name is passed down to children.
	 */
	private static boolean saveIndexFileFileInfo(String strPath, ASFile file, PFSContextIndexFile ctxindex, AlgoMD5 md5, PFSFileInfoInternal fi, ArrayListEx<PFSFileLocationInternalEx> listNewPackedLocation)
	{
		boolean bResult = false;
		Assert.AST( file != null );
		Assert.AST( ctxindex != null );
		Assert.AST( md5 != null );
		Assert.AST( fi != null );

		do{
			try
			{
				if( !file.writeLong(fi.lOPIndex) )
					break;
				if( !file.writeStringUTF8(fi.fi.strFileName) )
					break;
				if( !file.writeByte( (byte)fi.fi.method.getValue() ) )
					break;
				if( !file.writeLong( fi.fi.lSize ) )
					break;
				if( !file.writeByte( fi.fi.bIsPath ? (byte)1 : (byte)0 ) )
					break;
				if( !file.writeInt( fi.fli.nDataFileIndex ) )
					break;
				if( !file.writeLong( fi.fli.lLocation ) )
					break;

				md5.updateLong(fi.lOPIndex);
				md5.updateStringUTF8(fi.fi.strFileName);
				md5.updateByte((byte)fi.fi.method.getValue());
				md5.updateLong(fi.fi.lSize);
				md5.updateByte(fi.fi.bIsPath ? (byte)1 : (byte)0 );
				md5.updateInt(fi.fli.nDataFileIndex);
				md5.updateLong(fi.fli.lLocation);

				if( !file.writeInt( fi.filesbyname.size() ) )
					break;
				md5.updateInt( fi.filesbyname.size() );

				String s = strPath + fi.fi.strFileName;
				// Only new file entries, not paths, are listed with their full name and data
				// location for updateWriteInfoPackedList.
				if( fi.fi.method == PFSFileInfo.METHOD.NEW && !fi.fi.bIsPath ) {
					PFSFileLocationInternalEx newpackedloc = new PFSFileLocationInternalEx(null);
					Assert.AST( fi.fli.nDataFileIndex != -1 );
					Assert.AST( fi.fli.lLocation != -1 );
					newpackedloc.nDataFileIndex	= fi.fli.nDataFileIndex;
					newpackedloc.lLocation		= fi.fli.lLocation;
					newpackedloc.strFileName	= s;
					listNewPackedLocation.add(newpackedloc);
				}

				Iterator<PFSFileInfoInternal> it = fi.filesbyname.iterator();
				while( it.hasNext() ) {
					PFSFileInfoInternal childfi = it.next();
					Assert.AST( childfi != null );

					if( !saveIndexFileFileInfo(s, file, ctxindex, md5, childfi, listNewPackedLocation) )
						return false;
				}
			}
			catch( Exception e ) {
				break;
			}

			bResult = true;
		}while(false);

		return bResult;
	}
	/**
	 * An existing pack with no explicit parent uses its recorded parent; a pack with no parent
	 * becomes the root.
	 */
	private static void updateGlobalPackTree( PFS pfs, int nPackIndex, int nParentPackIndex, PFSPackInfoInternal pi ) {
		Assert.AST( pi != null );
		Assert.AST( pi.isValid() );

		if( nPackIndex != -1 && nParentPackIndex == -1 )
			nParentPackIndex = pfs.getParentPack(nPackIndex);

		if( nParentPackIndex == -1 ) {
			pfs.setRootPackInfoInternal(pi);
		}
		else {
			updateGlobalPackParentChildList( pfs, nPackIndex, nParentPackIndex, pi );
		}
	}
	/**
	 * Replaces the parent's child whose index matches nPackIndex; if none matches, the pack is
	 * appended as a new child.
	 */
	private static void updateGlobalPackParentChildList( PFS pfs, int nPackIndex, int nParentPackIndex, PFSPackInfoInternal pi ) {
		Assert.AST( nParentPackIndex >= 0 );
		Assert.AST( pi != null );

		PFSPackInfoInternal piparent = pfs.getPackInfoInternalByIndex(nParentPackIndex);
		Assert.AST( piparent != null );

		boolean bFinded = false;
		for( int x = 0; x < piparent.childs.size(); x++ ) {
			PFSPackInfoInternal parentchildpi = piparent.childs.get(x);
			if( parentchildpi == null )
				continue;

			if( parentchildpi.pi.nPackIndex == nPackIndex ) {
				piparent.childs.set(x, pi);
				bFinded = true;
				break;
			}
		}

		if( !bFinded ) {
			piparent.childs.add(pi);
		}
	}
	/**
	 * The global list is indexed by pack index. An index equal to the current size is appended, a
	 * smaller one replaces its entry, and a larger one fails. With size 4: 4 appends, 2 replaces,
	 * 6 fails.
	 */
	private static boolean updateGlobalPackList( PFS pfs, PFSPackInfoInternal pi )
	{
		boolean bResult = false;

		do{
			Assert.AST( pfs != null );
			Assert.AST( pi != null );
			Assert.AST( pi.pi.nPackIndex != -1 );

			PFSContextInfo info = pfs.getContextInfo();
			Assert.AST( info != null );

			if( pi.pi.nPackIndex > info.packsbyindex.size() ) {
				break;
			}

			if( pi.pi.nPackIndex == info.packsbyindex.size() ) {
				if( !pfs.addPackInfoInternal(pi) )
					break;
			}
			else {
				info.packsbyindex.set(pi.pi.nPackIndex, pi);
			}

			bResult = true;
		}while(false);

		return bResult;
	}
	/**
	 * Gives operation indices in depth-first order, each entry before its children. Every index
	 * comes from the same counter in the copied context.
	 */
	private static boolean allocOPIndex( PFSPackInfoInternal pi, TreeSetEx<PFSFileInfoInternal> fitree, PFSContextIndexFile ctxindex )
	{
		boolean bResult = false;

		do{
			Assert.AST( pi != null );
			Assert.AST( fitree != null );
			Assert.AST( ctxindex != null );

			Iterator<PFSFileInfoInternal> it = fitree.iterator();
			while( it.hasNext() ) {
				PFSFileInfoInternal fi = it.next();
				Assert.AST( fi != null );

				fi.lOPIndex = ctxindex.requestFileOPIndex();

				if( !allocOPIndex(pi, fi.filesbyname, ctxindex) )
					return false;
			}

			bResult = true;
		}while(false);

		return bResult;
	}
}
