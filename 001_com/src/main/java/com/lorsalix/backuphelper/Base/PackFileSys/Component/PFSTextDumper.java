/*
 * Writes a readable UTF-8 snapshot of a pack file system's in-memory state to a file. A dumper is
 * initialized once with a descriptor holding the storage session and five context objects. dump
 * then opens the target through that session and writes a byte order mark followed by four
 * sections: index file counters, MD5 file chunk state, last data file, and the pack/file tree plus
 * record lists. Every line goes through writeTextLine, writeDepth and writeText into one shared
 * character buffer. flushText encodes and writes that buffer only once it passes about a million
 * characters, or when dump forces it at the end.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.Component;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Constants;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileMD5RecordInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSPackInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

import java.util.Iterator;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

/**
 * Lifecycle: initialize must succeed before dump does anything, and release returns the object to
 * the uninitialized state so initialize can be called again.
 */
public class PFSTextDumper
{

	/**
	 * Only consulted by dump, which refuses to run unless this object reports initialized; the
	 * constructor asserts it is not null.
	 */
	private PFS                 m_pfs;              // Context
	/**
	 * Private copy of the descriptor taken by initialize; null while uninitialized.
	 */
	private PFSTextDumperDesc   m_desc;
	private boolean             m_bInitialized;

	/**
	 * Text waiting to be written. Every write helper appends here, and it is emptied only after
	 * flushText writes it, so content from several sections builds up between flushes.
	 */
	private StringBuffer        m_textcache;

	public PFSTextDumper(PFS pfs)
	{
		AST(pfs != null);

		m_pfs           =   pfs;
		m_desc          =   null;
		m_bInitialized	= 	false;

		m_textcache     =   new StringBuffer();
	}

	/**
	 * Returns false and changes nothing if already initialized, if desc is null, or if
	 * desc.isValid fails, so a second initialize needs a release first.
	 */
	public boolean initialize(PFSTextDumperDesc desc)
	{
		boolean bResult = false;

		do
		{

			if(isInitialized())
				break;

			if(desc == null)
				break;

			if(!desc.isValid())
				break;

			// Cloning means later reassignment of the caller's descriptor fields does not reach
			// this dumper; the copy is shallow, so session and contexts stay shared.
			m_desc = desc.clone();

			m_bInitialized = true;
			bResult = true;

		}while(false);

		return bResult;
	}

	/**
	 * Returns false when the dumper was not initialized.
	 */
	public boolean release()
	{
		boolean bResult = false;

		do
		{

			if(!isInitialized())
				break;

			m_desc = null;

			m_bInitialized = false;
			bResult = true;

		}while(false);

		return bResult;
	}

	public boolean isInitialized()
	{
        return m_bInitialized;
	}


	/**
	 * Returns true only when every section and the final forced flush succeeded and the file was
	 * closed; the descriptor's session must already be begun, as asserted below.
	 */
	public boolean dump(String strFileName)
	{
		boolean bResult = false;

		do
		{

			if(!isInitialized())
				break;

			if(!AlgoPath.isValidFile(strFileName))
				break;

			if(!m_pfs.isInitialized())
				break;

			AST(m_desc.as != null);
			AST(m_desc.assession != null);
			AST(m_desc.assession.isBegin() == true);

			// The target is removed through the session before it is opened for writing.
			m_desc.assession.removeFile(strFileName, true);

			ASFileDesc descFile = new ASFileDesc();
			descFile.reset();
			descFile.strFileName        = strFileName;
			// Write-only with no shared access; every write helper checks bWrite through
			// file.getDesc() and returns false without it.
			descFile.fr.bWrite          = true;
			descFile.fr.bRead           = false;
			descFile.fr.bSharedWrite    = false;
			descFile.fr.bSharedRead     = false;


            ASFile file = m_desc.assession.open(descFile);
            if(file == null)
                break;

            // EF BB BF is the UTF-8 byte order mark, matching the utf-8 encoding flushText uses
            // for all text after it.
            byte bom = (byte)0xEF;
            if(!file.writeByte(bom))
            {
                file.close();
                break;
            }

            bom = (byte)0xBB;
            if(!file.writeByte(bom))
            {
                file.close();
                break;
            }

            bom = (byte)0xBF;
            if(!file.writeByte(bom))
            {
                file.close();
                break;
            }

            // Sections go out in this fixed order, and each failure path closes the file before
            // leaving so the handle is not left open.
            if(!writeIndexFile(file))
            {
                file.close();
                break;
            }

            if(!writeMD5File(file))
            {
                file.close();
                break;
            }

            if(!writeLastDataFileInfo(file))
            {
                file.close();
                break;
            }

            if(!writeInfo(file))
            {
                file.close();
                break;
            }

            // Force flush
            if(!flushText(file, true))
            {
                file.close();
                break;
            }

            // Closing comes after the forced flush because anything below the flush threshold is
            // still only in m_textcache until then.
            file.close();
            bResult = true;

		}while(false);

		return bResult;
	}

	/**
	 * Writes the section header and three counters from the index file context, each on its own
	 * unindented line, then a blank line.
	 */
	private boolean writeIndexFile(ASFile file)
	{
        boolean bResult = false;

	    do
        {

            // The assert and the matching if both guard: with assertions disabled the if still
            // makes the method return false.
            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            writeTextLine(file, "[Index File]", 0);
            writeTextLine(file, "Current Pack Index = " + m_desc.ctx_indexfile.queryPackIndex(), 0);
            writeTextLine(file, "Current File OPIndex = " + m_desc.ctx_indexfile.queryFileOPIndex(), 0);
            writeTextLine(file, "Last Chunk Pack Index = " + m_desc.ctx_indexfile.getLastChunkPackIndex(), 0);
            writeTextEnd(file);

            bResult = true;

        }while(false);

        return bResult;
	}

	private boolean writeMD5File(ASFile file)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            String strMD5;
            // A missing last-chunk MD5 is printed as the literal text null instead of failing the
            // section.
            AlgoMD5 md5 = m_desc.ctx_md5file.getMD5FileLastChunkMD5();
            if(md5 != null)
                strMD5 = md5.toString();
            else
                strMD5 = "null";

            writeTextLine(file, "[MD5 File]", 0);
            writeTextLine(file, "LastChunkMD5 = " + strMD5, 0);
            writeTextLine(file, "LastChunkMD5RecordCount = " + m_desc.ctx_md5file.getMD5FileLastChunkRecordCount(), 0);
            writeTextEnd(file);

            bResult = true;

        }while(false);

        return bResult;
    }

    private boolean writeLastDataFileInfo(ASFile file)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            writeTextLine(file, "[Last Data File]", 0);
            writeTextLine(file, "Last Data File Index = " + m_desc.ctx_datafile.getLastDataFileIndex(), 0);
            writeTextLine(file, "Last Data File Size = " + m_desc.ctx_datafile.getLastDataFileSize(), 0);
            writeTextEnd(file);

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Writes the pack tree from the entry at 0 in packsbyindex, then one line per MD5 record in
     * filesbylocation order, then one line per write-info entry, each group followed by a blank
     * line.
     */
    private boolean writeInfo(ASFile file)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            writeTextLine(file, "[Info]", 0);

            // A null entry here makes writePI return false, which ends this section and the whole
            // dump with failure.
            PFSPackInfoInternal pi = m_desc.ctx_info.packsbyindex.get(0);
            AST(pi != null);

            if(!writePI(file, pi, 0))
                break;

            writeTextEnd(file);

            Iterator<PFSFileMD5RecordInternal> it = m_desc.ctx_info.filesbylocation.iterator();
            while(it.hasNext())
            {
                PFSFileMD5RecordInternal fmr = it.next();

                AST(fmr != null);

                String strMD5 = fmr.md5.toString();

                writeText(file, "MD5 = " + strMD5);
                // Each record becomes one unindented line built from two writeText calls and
                // closed by writeTextEnd.
                writeText(file, " DataFileIndex = " + fmr.fli.nDataFileIndex + " Location = " + fmr.fli.lLocation
                        + " Size = " + fmr.lSize);

                writeTextEnd(file);
            }

            writeTextEnd(file);

            for(int x = 0; x < m_desc.ctx_writeinfo.listWriteInfo.size(); x ++)
            {
                PFSFileWriteInfo fwi = m_desc.ctx_writeinfo.listWriteInfo.get(x);

                writeText(file, " Index = " + fwi.nIndex + " File = " + fwi.strFileName
                        + " DataFileIndex = " + fwi.nDataFileIndex + " Location = " + fwi.lLocation
                        + " PackIndex = " + fwi.nPackIndex + " Time = " + fwi.tWriteTime.toString()
                        + " Size = " + fwi.lSize + " MD5 = " + fwi.md5.toString());

                writeTextEnd(file);
            }

            writeTextEnd(file);

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Writes one pack's four fields at nDepth tabs, then its files and its child packs one level
     * deeper, recursing through the pack tree. Example: the pack at depth 0 has its files at one
     * tab, a child pack at one tab, and that child's files at two tabs.
     */
    private boolean writePI(ASFile file, PFSPackInfoInternal pi, int nDepth)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            AST(pi != null);
            if(pi == null)
                break;

            AST(nDepth >= 0);
            if(nDepth < 0)
                break;

            writeTextLine(file, "PackIndex = " + pi.pi.nPackIndex, nDepth);
            writeTextLine(file, "ParentPackIndex = " + pi.pi.nParentPackIndex, nDepth);
            writeTextLine(file, "GenerateTime = " + pi.pi.tGenerateTime.toString(), nDepth);
            writeTextLine(file, "PackName = " + pi.pi.strPackName, nDepth);

            Iterator<PFSFileInfoInternal> it = pi.filesbyname.iterator();
            while(it.hasNext())
            {
                PFSFileInfoInternal fi = it.next();
                AST(fi != null);

                // Returning false at once stops the traversal at the first failed entry, and the
                // failure propagates through every recursive caller up to writeInfo.
                if(!writeFI(file, fi, nDepth + 1))
                    return false;
            }

            for(int x = 0; x < pi.childs.size(); x ++)
            {
                PFSPackInfoInternal childpi;
                childpi = pi.childs.get(x);

                AST(childpi != null);

                if(!writePI(file, childpi, nDepth + 1))
                    return false;
            }

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Writes one file entry's eight fields at nDepth tabs and a blank line, then recurses into the
     * entries in its own filesbyname one level deeper, so nesting shows as deeper indentation.
     */
    private boolean writeFI(ASFile file, PFSFileInfoInternal fi, int nDepth)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            AST(fi != null);
            if(fi == null)
                break;

            AST(nDepth >= 0);
            if(nDepth < 0)
                break;

            writeTextLine(file, "OPIndex = " + fi.lOPIndex, nDepth);
            writeTextLine(file, "PackIndex = " + fi.nPackIndex, nDepth);
            writeTextLine(file, "DataFileIndex = " + fi.fli.nDataFileIndex, nDepth);
            writeTextLine(file, "Location = " + fi.fli.lLocation, nDepth);
            writeTextLine(file, "FileName = " + fi.fi.strFileName, nDepth);
            writeTextLine(file, "Method = " + fi.fi.method.toString(), nDepth);
            writeTextLine(file, "Size = " + fi.fi.lSize, nDepth);
            writeTextLine(file, "IsPath = " + fi.fi.bIsPath, nDepth);

            writeTextEnd(file);

            Iterator<PFSFileInfoInternal> it = fi.filesbyname.iterator();
            while(it.hasNext())
            {
                PFSFileInfoInternal childfi = it.next();
                AST(childfi != null);

                if(!writeFI(file, childfi, nDepth + 1))
                    return false;
            }

            bResult = true;

        }while(false);

        return bResult;
    }

	/**
	 * Empty text is rejected with false; otherwise the text is appended to the shared cache and
	 * flushText decides whether enough has built up to write.
	 */
	private boolean writeText(ASFile file, String strText)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            if(AlgoString.isEmpty(strText))
                break;

            m_textcache.append(strText);
            flushText(file, false);

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Ends the current line with Constants.LINE_BREAK; called right after a complete line it
     * produces a blank separator line.
     */
    private boolean writeTextEnd(ASFile file)
    {
        AST(file != null);
        if(file == null)
            return false;

        return writeText(file, Constants.LINE_BREAK);
    }

    /**
     * Builds an indented line as nDepth tabs, the text, then a line break, returning false at the
     * first step that fails.
     */
    private boolean writeTextLine(ASFile file, String strText, int nDepth)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            if(AlgoString.isEmpty(strText))
                break;

            if(!writeDepth(file, nDepth))
                break;

            if(!writeText(file, strText))
                break;

            if(!writeTextEnd(file))
                break;

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Depth 0 writes nothing and succeeds; depth 3 appends three tab characters through three
     * writeText calls; a negative depth fails.
     */
    private boolean writeDepth(ASFile file, int nDepth)
    {
        boolean bResult = false;

        do
        {

            AST(file != null);
            if(file == null)
                break;

            AST(file.getDesc().fr.bWrite == true);
            if(file.getDesc().fr.bWrite != true)
                break;

            AST(nDepth >= 0);
            if(nDepth < 0)
                break;

            if(nDepth == 0)
            {
                bResult = true;
                break;
            }

            for(int x = 0; x < nDepth; x ++)
            {
                if(!writeText(file, "\t"))
                    return false;
            }

            bResult = true;

        }while(false);

        return bResult;
    }

    /**
     * Writes only when the cache holds more than 1,048,576 characters or bForceFlush is set, and
     * otherwise returns true without touching the file. The limit counts chars, not encoded bytes,
     * so one flush can write more bytes than that.
     */
    private boolean flushText(ASFile file, boolean bForceFlush)
    {
        boolean bResult = false;

        do
        {

            try
            {
                if(m_textcache.length() > 1 * 1024 * 1024 || bForceFlush)
                {
                    // getBytes with a charset name can throw UnsupportedEncodingException, hence
                    // the try; any exception makes the method return false.
                    byte[] bytes = m_textcache.toString().getBytes("utf-8");
                    AST(bytes != null);

                    if(file.write(bytes, 0, bytes.length) != bytes.length)
                        break;

                    // Cleared only after the write reported every byte, so after a short write the
                    // text stays buffered and false is returned.
                    m_textcache.setLength(0);

                }

                bResult = true;
            }
            catch(Exception ex)
            {
            }

        }while(false);

        return bResult;
    }

}
