/*
 * Implements a pack file system over an AS storage session: four metadata files (index, MD5, data
 * info, write info) plus numbered data files, each a 12-byte header followed by chunks framed by a
 * size and type in front and a size copy and MD5 behind. initialize opens the session, creates any
 * missing or empty metadata file, and loads all four into the context objects; release closes and
 * resets them. Protected update methods append chunks, patch each header's valid size and keep the
 * in-memory trees in step. checkup and the static checkupFile and resetPFS re-read or delete the
 * files, and data-file handles are shared through a reference-counted cache.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASEnumCallBack;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.ObjRecorder;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.PackFileSys.Component.PFSTextDumper;
import com.lorsalix.backuphelper.Base.PackFileSys.Component.PFSTextDumperDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextDataFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextIndexFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextMD5File;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileLocationInternalEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileMD5RecordInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSPackInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSPackedLocation;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Base.Test.TestStat;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static com.lorsalix.backuphelper.Base.Common.Assert.AST;

//------------------------------------------------------------------------------------------
// 打包文件系统(Pack File System):
// [IndexFile] [FILEHEADER][chunk][chunk]...
// [ MD5File ] [FILEHEADER][chunk][chunk]...
// [DataInfo ] [FILEHEADER][chunk][chunk]...
// [WriteInfo] [FILEHEADER][chunk][chunk]...
// [   Data  ] [FILEHEADER][chunk][chunk]...
// FILEHEADER: flag(2) + version(2) + valid file size(8)
// chunk:      chunk size(8) + chunk type(2) + data + chunk size(8) + md5(16)
//-----------------------------------------------------------------------------------------
public class PFS
{
    /**
     * Written as the first short of a new index file; loadIndexFile fails when the stored first
     * short differs from this value.
     */
    static final short              INDEX_FILE_FLAG         = (short) 0xA1DC;           // 0xA1DC
    /**
     * loadIndexFile rejects a stored version greater than this one and accepts any equal or lower
     * value; the same rule holds for the other four file versions below.
     */
    static final short              INDEX_FILE_VERSION      = 1;

    /**
     * Header flag of the MD5 file, written by createEmptyMD5File and required by loadMD5File.
     */
    static final short              MD5_FILE_FLAG           = (short) 0xA1DD;           // 0xA1DD
    static final short              MD5_FILE_VERSION        = 1;

    /**
     * Header flag of each numbered data file, written by createEmptyDataFile; checkupFile skips
     * the flag and version without testing them.
     */
    static final short              DATA_FILE_FLAG          = (short) 0xA1DE;           // 0xA1DE
    static final short              DATA_FILE_VERSION       = 1;

    /**
     * Header flag of the data info file, written by createEmptyDataInfoFile and required by
     * loadDataInfoFile.
     */
    static final short              DATAINFO_FILE_FLAG      = (short) 0xA1DF;           // 0xA1DF
    /**
     * Version 2 adds the all-user-file-size long to each chunk: loadDataInfoFile reads that third
     * field only when the stored version is at least 2, and updateDataInfoFile rewrites the header
     * version to this value on every update.
     */
    static final short              DATAINFO_FILE_VERSION   = 2;

    /**
     * Header flag of the write info file, written by createEmptyWriteInfoFile and required by
     * loadWriteInfoFile.
     */
    static final short              WRITEINFO_FILE_FLAG     = (short) 0xA1E0;           // 0xA1E0
    static final short              WRITEINFO_FILE_VERSION  = 1;

    /**
     * Chunk types are compared only against chunks of their own file, so the value 1 is reused
     * across files; loadIndexFilePackInfo parses a chunk body only when its type equals this.
     */
    static final short              CHUNK_TYPE_PACKINFO     = 0x0001;

    static final short              CHUNK_TYPE_USERFILE     = 0x0001;
    /**
     * Type of the chunk that updateMD5FileBegin opens; loadMD5File decodes records only from
     * chunks of this type.
     */
    static final short              CHUNK_TYPE_MD5          = 0x0001;

    /**
     * Type of the fixed-size data info chunk holding the last data file index, its size and the
     * total user file size.
     */
    static final short              CHUNK_TYPE_LASTDATAFILEINFO = 0x0001;

    /**
     * The write info file mixes two chunk kinds, per-write records (1) and batches of packed
     * locations (2), and loadWriteInfoFile branches on this value.
     */
    static final short              CHUNK_TYPE_FILEWRITEINFO    = 0x0001;
    static final short              CHUNK_TYPE_FILEWRITEPACKED  = 0x0002;

    /**
     * Set only after the storage session has begun and the descriptor is stored; most public
     * accessors return -1, null or false while it is false.
     */
    private boolean                 m_bInitialized  = false;
    private PFSDesc                 m_desc          = null;

    /**
     * The slot returned by push is handed to each session through setIndex so releaseSession can
     * pop the same slot; null slots are skipped when iterating.
     */
    private ObjRecorder             m_sessions      = null;                             // PFSSession
    /**
     * Created in initialize and released in release; every file of this PFS is opened through
     * m_assession.
     */
    private AS                      m_as            = null;
    private ASSession               m_assession     = null;

    /**
     * Holds the pack list, root pack and the two MD5 record trees filesbymd5 and filesbylocation;
     * initialize replaces it with a fresh instance.
     */
    private PFSContextInfo          m_ctxinfo       = new PFSContextInfo(this);
    private PFSContextIndexFile     m_ctxindex      ;
    private PFSContextMD5File       m_ctxmd5        ;
    private PFSContextDataFile      m_ctxdata       ;
    private PFSContextWriteInfo     m_ctxwriteinfo  ;

    /**
     * Metadata files kept open after loading so the update methods can append; a failed write
     * closes and nulls the file, and updateMD5FileBegin and updateDataInfoFile reopen theirs when
     * it is null.
     */
    private ASFile                  m_md5file       ;
    private ASFile                  m_datainfofile  ;
    private ASFile                  m_writeinfofile ;

    /**
     * Open data-file handles with reference counts, ordered by their ASFileDesc; managed by
     * requestASFile and releaseASFile.
     */
    private TreeSetEx<ASFileCache>  m_CachedASFiles ;

    /**
     * Deletes a PFS from storage without loading it: builds its own AS and session from desc as
     * initialize does, lets ResetPFSEnumFile remove the four metadata files and every file with
     * the data extension, then ends the session and releases both. Returns enumFile's result, or
     * false if desc is null or the storage or session could not be started.
     */
    public static boolean resetPFS(PFSDesc desc)
    {
        boolean bRet = false;
        AST(null != desc);
        if(null != desc)
        {
            AS as = new AS();
            ASDesc descAS = new ASDesc();
            descAS.reset();
            descAS.userobj = desc.userobj;
            descAS.bMultiThread = desc.bMultiThread;

            if(!as.initialize(descAS))
            {
                // Do Nothing
            }
            else
            {
                ASSessionDesc descASSession = new ASSessionDesc();
                descASSession.reset();
                descASSession.userobj = desc.userobj;
                descASSession.strRootPath = desc.strRootPath;
                descASSession.bStrictMode = false;
                descASSession.strCachePath = desc.strCachePath;

                // Maps each PFSDesc method onto the matching ASSessionDesc method; any other value
                // keeps whatever reset() set.
                switch(desc.method)
                {
                case LOCAL:     descASSession.method = ASSessionDesc.METHOD.LOCAL;      break;
                case SERVER:    descASSession.method = ASSessionDesc.METHOD.SERVER;     break;
                case PC:        descASSession.method = ASSessionDesc.METHOD.PC;         break;
                case CLOUD:     descASSession.method = ASSessionDesc.METHOD.CLOUD;      break;
                }

                // Fresh ANAddress objects are filled field by field from the PFSDesc addresses.
                descASSession.selfaddr = new ANAddress();
                descASSession.selfaddr.m_ip = desc.selfaddr.ip;
                descASSession.selfaddr.m_port = desc.selfaddr.port;

                descASSession.serveraddr = new ANAddress();
                descASSession.serveraddr.m_ip = desc.serveraddr.ip;
                descASSession.serveraddr.m_port = desc.serveraddr.port;

                ASSession assession = as.createSession(descASSession);
                // When session creation or begin fails, the session and AS are released in reverse
                // order of creation before returning false.
                if(null == assession)
                {
                    as.release();
                }
                else if(!assession.begin())
                {
                    as.releaseSession(assession);
                    as.release();
                }
                else
                {
                    ResetPFSEnumFile reset_enum_file = new ResetPFSEnumFile(desc);

                    bRet = assession.enumFile("", false, reset_enum_file);

                    // end(true), then releaseSession, then release: the same teardown order that
                    // release() uses.
                    assession.end(true);
                    as.releaseSession(assession);
                    as.release();
                }
            }
        }
        return bRet;
    }

    // -----------------------------------------------------------
    // 公共接口
    // -----------------------------------------------------------

    public PFS()
    {
        // Contexts are built with a back reference to this PFS and reset here so release,
        // loadIndexFile's isReseted assertion and the accessors see empty state before initialize;
        // the file cache starts empty, which initialize asserts.
        m_ctxinfo.reset();
        m_ctxindex      = new PFSContextIndexFile(this);    m_ctxindex.reset();
        m_ctxmd5        = new PFSContextMD5File(this);      m_ctxmd5.reset              ();
        m_ctxdata       = new PFSContextDataFile(this);     m_ctxdata.reset             ();
        m_ctxwriteinfo  = new PFSContextWriteInfo(this);    m_ctxwriteinfo.reset        ();

        m_md5file       = null;
        m_datainfofile  = null;
        m_writeinfofile = null;
        m_CachedASFiles = new TreeSetEx<>();
    }

    public boolean initialize(PFSDesc desc)
    {
        // Returns false for a null or invalid desc or when already initialized. On success the
        // storage session is open, all four metadata files exist and their contents are in the
        // context objects; most failures after m_bInitialized is set call release() so the
        // instance can be initialized again.
        TestStat.getInstance().execute("PFS:initialize");

        if( null == desc ||
            !desc.isValid() ||
            isInitialized() )
        {
            return false;
        }

        boolean bTPRet;
        TestPerf tp = TestPerf.getInstance ();
        // TestPerf timing; the finally block ends it on every return path, including the early
        // returns inside the try.
        bTPRet = tp.begin (2, "PFS::PFS::initialize()");

        try
        {
        m_as = new AS();
        ASDesc descAS = new ASDesc();
        descAS.reset();
        descAS.userobj = desc.userobj;
        descAS.bMultiThread = desc.bMultiThread;

        if(!m_as.initialize(descAS))
        {
            return false;
        }

        ASSessionDesc descASSession = new ASSessionDesc();
        descASSession.reset();
        descASSession.userobj = desc.userobj;
        descASSession.strRootPath = desc.strRootPath;
        descASSession.bStrictMode = false;
        descASSession.strCachePath = desc.strCachePath;

        switch(desc.method)
        {
        case LOCAL:     descASSession.method = ASSessionDesc.METHOD.LOCAL;      break;
        case SERVER:    descASSession.method = ASSessionDesc.METHOD.SERVER;     break;
        case PC:        descASSession.method = ASSessionDesc.METHOD.PC;         break;
        case CLOUD:     descASSession.method = ASSessionDesc.METHOD.CLOUD;      break;
        }

        descASSession.selfaddr = new ANAddress();
        descASSession.selfaddr.m_ip = desc.selfaddr.ip;
        descASSession.selfaddr.m_port = desc.selfaddr.port;

        descASSession.serveraddr = new ANAddress();
        descASSession.serveraddr.m_ip = desc.serveraddr.ip;
        descASSession.serveraddr.m_port = desc.serveraddr.port;

        m_assession = m_as.createSession(descASSession);
        // Session creation failure releases the AS and clears m_as so a later initialize starts
        // from scratch.
        if(null == m_assession)
        {
            m_as.release();
            m_as = null;
            return false;
        }

        if(!m_assession.begin())
        {
            m_as.releaseSession(m_assession);
            m_assession = null;
            m_as.release();
            m_as = null;
            return false;
        }

        // A new context object is installed so records from an earlier initialize and release
        // cycle cannot carry over.
        m_ctxinfo = new PFSContextInfo(this);
        m_ctxinfo.reset();
        m_sessions = new ObjRecorder();
        AST(m_CachedASFiles.isEmpty ());

        // All later methods read file names, prefixes and limits from m_desc, not from the
        // caller's desc.
        m_desc = desc.clone();

        // Set before the file steps because release() does nothing unless initialized; this lets
        // each failure below call release() to end and free the session again.
        m_bInitialized = true;

        // Sleep(0) runs between steps; when it returns false, initialize returns false at once.
        if(!ThreadEx.Sleep(0))
            return false;

        // Out-parameter for the exist helpers: they return false only when the size query fails
        // and set it true only for a size above zero, so a zero-length file is rewritten with an
        // empty header.
        AtomicBoolean boolResult = new AtomicBoolean ();
        if(!isIndexFileExist(boolResult))
        {
            release();
            return false;
        }

        if(!boolResult.get ())
        {
            if(!createEmptyIndexFile())
            {
                release();
                return false;
            }
        }

        if(!ThreadEx.Sleep(0))
            return false;

        if(!isMD5FileExist(boolResult))
        {
            release();
            return false;
        }

        if(!boolResult.get ())
        {
            if(!createEmptyMD5File())
            {
                release();
                return false;
            }
        }

        if(!ThreadEx.Sleep(0))
            return false;

        if(!isDataInfoFileExist(boolResult))
        {
            release();
            return false;
        }

        if(!boolResult.get ())
        {
            if(!createEmptyDataInfoFile())
            {
                release();
                return false;
            }
        }

        if(!ThreadEx.Sleep(0))
            return false;

        if(!isWriteInfoFileExist(boolResult))
        {
            release();
            return false;
        }

        if(!boolResult.get ())
        {
            if(!createEmptyWriteInfoFile())
            {
                release();
                return false;
            }
        }

        if(!ThreadEx.Sleep(0))
            return false;

        // 按照流程依次加载
        {
            // Loading starts only after every file is known to exist with at least a header, so
            // each loader can read a header and fail on any mismatch.
            if(!loadIndexFile())
            {
                release();
                return false;
            }

            if(!ThreadEx.Sleep(0))
                return false;

            if(!loadMD5File())
            {
                release();
                return false;
            }

            if(!ThreadEx.Sleep(0))
                return false;

            if(!loadDataInfoFile())
            {
                release();
                return false;
            }

            if(!ThreadEx.Sleep(0))
                return false;

            if(!loadWriteInfoFile())
            {
                release();
                return false;
            }
        }

        if(!ThreadEx.Sleep(0))
            return false;

        return true;
        }
        finally
        {
            if(bTPRet) tp.end (2, "PFS::PFS::initialize()");
        }
    }

    public boolean release()
    {
        // Undoes initialize: closes cached data files, releases live sessions, closes the three
        // kept metadata files, resets all contexts and tears down the storage session. Returns
        // false without doing anything when not initialized.
        TestStat.getInstance().execute("PFS:release");

        if(!isInitialized())
            return false;

        boolean bTPRet;
        TestPerf tp = TestPerf.getInstance ();
        bTPRet = tp.begin (2, "PFS::PFS::release()");

        // Cached handles are closed whatever their reference counts, so a handle obtained from
        // requestASFile must not be used after release.
        for(ASFileCache file : m_CachedASFiles)
        {
            AST(null != file);
            file.file.close();
        }
        m_CachedASFiles.clear();

        // Sessions still registered are released here; sessions already passed to releaseSession
        // have left their slot.
        for(int nSession = 0; nSession < m_sessions.size(); nSession++)
        {
            PFSSession session = (PFSSession) m_sessions.get(nSession);
            if(null != session)
            {
                AST(session.isInitialized());
                session.release();
            }
        }
        m_sessions = null;

        if(null != m_writeinfofile)     { m_writeinfofile.close();  m_writeinfofile = null; }
        if(null != m_datainfofile)      { m_datainfofile.close();   m_datainfofile  = null; }
        if(null != m_md5file)           { m_md5file.close();        m_md5file       = null; }

        // Resetting the contexts lets the next initialize pass loadIndexFile's isReseted assertion
        // and start with empty write info lists and data context.
        m_ctxinfo.reset();
        m_ctxindex.reset();
        m_ctxmd5.reset();
        m_ctxdata.reset();
        m_ctxwriteinfo.reset();

        // The storage session is ended before it is released, and the AS is released last.
        AST(m_assession.isBegin());
        m_assession.end(true);
        AST(null != m_assession);
        m_as.releaseSession(m_assession);
        m_assession= null;

        AST(null != m_as);
        m_as.release();
        m_as = null;

        m_desc = null;

        m_bInitialized = false;

        if(bTPRet) tp.end (2, "PFS::PFS::release()");
        return true;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public PFSDesc getDesc()
    {
        return m_desc;
    }

    /**
     * All Pack Info (Only Info, Without File Info) Operation
     */

    public int getPackCount ()
    {
        // -1 when not initialized, otherwise the number of entries in packsbyindex.
        if(!isInitialized())
            return -1;

        AST(null != m_ctxinfo);

        return m_ctxinfo.packsbyindex.size();
    }

    /**
     *
     * @param nIndex : 0 <= nIndex < getPackCount()
     * @return -1 if failed, else PackIndex
     */
    public int getPackIndex (int nIndex)
    {
        // Returns the pack index stored in the entry at position nIndex of packsbyindex, which
        // loadIndexFilePackInfo sorts by pack index.
        if(!isInitialized())
            return -1;

        AST(null != m_ctxinfo);
        AST(nIndex>=0 && nIndex<m_ctxinfo.packsbyindex.size());
        if(nIndex >= m_ctxinfo.packsbyindex.size())
            return -1;

        PFSPackInfoInternal pi = m_ctxinfo.packsbyindex.get(nIndex);
        AST(null != pi);
        return pi.pi.nPackIndex;
    }

    /**
     *
     * @return -1 if no root pack, else RootPackIndex
     */
    public int getRootPack()
    {
        // The root is the pack with index 0 found by loadIndexFilePackInfo, or the one set once
        // through setRootPackInfoInternal.
        if(!isInitialized())
            return -1;

        AST(null != m_ctxinfo);

        return null == m_ctxinfo.rootpi ? -1 : m_ctxinfo.rootpi.pi.nPackIndex;
    }

    /***
     *
     * @param nPackIndex : getPackIndex(?) nIndex in getPackIndex(nIndex)
     * @return -1 if data not found, else ParentPackIndex
     */
    public int getParentPack (int nPackIndex)
    {
        // nPackIndex is used by getPackInfoInternalByIndex as a position in packsbyindex, not
        // searched for; -1 for negatives, out-of-range values or when not initialized.
        if(!isInitialized() || nPackIndex < 0)
            return -1;

        PFSPackInfoInternal pi = getPackInfoInternalByIndex(nPackIndex);
        if(null == pi)
            return -1;

        return pi.pi.nParentPackIndex;
    }

    /**
     *
     * @param nPackIndex : getPackIndex(?) nIndex in getPackIndex(nIndex)
     * @return -1 if data not found, else child pack count
     */
    public int getChildPackCount (int nPackIndex)
    {
        // Counts only direct children held in the pack's childs list, not grandchildren.
        if(!isInitialized())
            return -1;

        PFSPackInfoInternal pi = getPackInfoInternalByIndex(nPackIndex);
        if(null == pi)
            return -1;

        return pi.childs.size();
    }

    /**
     * nChildIndex is a position in the parent's childs list, in the order the children were
     * linked; -1 when it is at or past the end.
     */
    public int getChildPack (int nParentPackIndex, int nChildIndex)
    {
        if(!isInitialized())
            return -1;

        PFSPackInfoInternal pi = getPackInfoInternalByIndex(nParentPackIndex);
        if(null == pi)
            return -1;

        if(nChildIndex >= pi.childs.size())
            return -1;

        return pi.childs.get(nChildIndex).pi.nPackIndex;
    }

    /**
     * Returns the pack's own PFSPackInfo field, so changes made through the result show up in this
     * PFS's pack list.
     */
    public PFSPackInfo getPackInfo (int nPackIndex)
    {
        if(!isInitialized())
            return null;

        PFSPackInfoInternal pi = getPackInfoInternalByIndex(nPackIndex);
        if(null == pi)
            return null;

        return pi.pi;
    }

    /**
     * Get File Info of one pack
     */

    /**
     *
     * @param nPackIndex : getPackIndex(?) nIndex in getPackIndex(nIndex)
     * @param strFileName
     * @return null if pack not found or file not found, else the PFSFileInfo instance.
     */
    public PFSFileInfo getFileInfoByFileName (int nPackIndex, String strFileName)
    {
        // Accepts names valid either as files or as paths and resolves nested components through
        // getFileInfoByFileNameInternal, starting at the pack's top-level filesbyname tree; null
        // when not initialized, the name is invalid, the pack position is out of range or any
        // component is missing.
        TestPerf tp = TestPerf.getInstance ();
        boolean bTPRet;
        bTPRet = tp.begin (2, "PFS::PFS::getFileInfoByFileName()");

        PFSFileInfo fi = null;

        if( isInitialized() &&
            (AlgoPath.isValidFile(strFileName) || AlgoPath.isValidPath(strFileName)))
        {
            PFSPackInfoInternal pi = getPackInfoInternalByIndex(nPackIndex);
            if(pi != null)
            {
                PFSFileInfoInternal fii = getFileInfoByFileNameInternal(this, pi.filesbyname, strFileName);
                if(null == fii)
                    fi = null;
                else
                    fi = fii.fi;
            }
        }

        if(bTPRet) tp.end (2, "PFS::PFS::getFileInfoByFileName()");

        return fi;
    }

    /**
     *
     * @param md5
     * @return return true if has a file info with the same md5, else false.
     */
    public boolean existFileByMD5 (AlgoMD5 md5)
    {
        // false for an uninitialized PFS or a null or invalid MD5; otherwise true exactly when a
        // filesbymd5 lookup for that MD5 finds a record.
        boolean bResult = false;

        if( !isInitialized() ||
            null == md5 ||
            !md5.isValid())
        {
            return bResult;
        }

        PFSFileMD5RecordInternal fmr = getFileMD5RecordInternal (md5);
        if(null != fmr)
        {
            bResult = true;
        }

        return bResult;
    }

    /**
     *
     * @param nPackIndex : getPackIndex(?) nIndex in getPackIndex(nIndex)
     * @return an iterator : PFSFileInfoInternal type
     */
    public Object getFileNameIterator (int nPackIndex)
    {
        // Iterates only the pack's top-level entries; children of path entries live in their own
        // filesbyname trees and are not visited. The result is meant to be passed to
        // getNextFileInfo.
        if(!isInitialized())
            return null;

        PFSPackInfoInternal pi = getPackInfoInternalByIndex(nPackIndex);
        if(null == pi)
            return null;

        return (Object)pi.filesbyname.iterator ();
    }

    /**
     * Returns null at the end of iteration and also for any argument that is not such an iterator,
     * since a failed cast or any other exception is caught.
     */
    public PFSFileInfo getNextFileInfo (Object iterator)
    {
        if(null == iterator)
            return null;

        try
        {
            Iterator<PFSFileInfoInternal> it = (Iterator<PFSFileInfoInternal>)iterator;
            if(!it.hasNext())
                return null;

            PFSFileInfoInternal fii = it.next ();
            return fii.fi;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * PFSSession Operation
     */

    public PFSSession createSession(PFSSessionDesc desc)
    {
        // Refuses a new session when its desc conflictWith the desc of any session still
        // registered; a created session is stored in m_sessions and told its slot through
        // setIndex. Returns null on refusal, invalid input, uninitialized state or a failed
        // session initialize.
        TestStat.getInstance().execute("PFS:createSession");

        boolean bTPRet;
        TestPerf tp = TestPerf.getInstance ();
        bTPRet = tp.begin (2, "PFS::PFS::createSession()");

        PFSSession session = null;

        if(null != desc && desc.isValid() && isInitialized())
        {
            boolean bFailed = false;
            for(int nSession = 0; nSession < m_sessions.size(); nSession++)
            {
                PFSSession temp = (PFSSession)m_sessions.get(nSession);
                if(null != temp && desc.conflictWith(temp.getDesc()))
                {
                    bFailed = true;
                    break;
                }
            }

            if(!bFailed)
            {
                session = new PFSSession(this);
                if(!session.initialize(desc))
                {
                    session = null;
                }
                else if(null != session)
                {
                    session.setIndex(m_sessions.push(session));
                }
            }
        }

        if(bTPRet) tp.end (2, "PFS::PFS::createSession()");

        return session;
    }

    /**
     * Only sessions whose getPFS() is this instance are accepted; the slot is popped before
     * session.release(), so PFS.release() will not release it again, and the result is that of
     * session.release().
     */
    public boolean releaseSession(PFSSession session)
    {
        TestStat.getInstance().execute("PFS:releaseSession");

        boolean bTPRet;
        TestPerf tp = TestPerf.getInstance ();
        bTPRet = tp.begin (2, "PFS::PFS::releaseSession()");

        boolean bResult = false;

        if( null != session &&
            null != session.getPFS() &&
            session.getPFS() == this)
        {
            m_sessions.pop(session.getIndex());
            if(session.release())
                bResult = true;
        }

        if(bTPRet) tp.end (2, "PFS::PFS::releaseSession()");

        return bResult;
    }

    // -----------------------------------------------------------
    // 操作接口
    // -----------------------------------------------------------
    public boolean flushAll()
    {
        // Flushes each cached data-file handle first and returns false at the first failure, then
        // the write info, data info and MD5 files, skipping any that are null. The index file is
        // not flushed because it is open only while loading.
        TestStat.getInstance().execute("PFS:flushAll");

        boolean bResult = false;

        for(ASFileCache file : m_CachedASFiles)
        {
            AST(null != file);
            if(!file.file.flush())
            {
                return bResult;
            }
        }

        if( (null == m_writeinfofile || m_writeinfofile.flush()) &&
            (null == m_datainfofile  || m_datainfofile.flush()) &&
            (null == m_md5file       || m_md5file.flush()))
        {
            bResult = true;
        }

        return bResult;
    }

    // 步骤：
    // 首先pfsdatafile中文件块全部读取一遍，MD5之后与filesbymd5有序遍历的Equal逐一对应
    // filesbymd5与filesbylocation有序遍历的Equal逐一对应
    public boolean checkup ()
    {
        {
            // Phase one: each MD5 record's chunk is opened straight from storage and checked. The
            // head must give a size of at most 1 GiB, the user-file type and exactly the data size
            // plus 10 head bytes and 24 tail bytes, so a 1000-byte file needs a chunk size of
            // 1034. The data is rehashed and must equal both the record's MD5 and the MD5 stored
            // in the chunk tail.
            Iterator<PFSFileMD5RecordInternal> it = m_ctxinfo.filesbymd5.iterator();
            while(it.hasNext())
            {
                PFSFileMD5RecordInternal fmr = it.next();

                ASFileDesc descFile = new ASFileDesc();
                descFile.reset();

                descFile.fr.bRead = true;
                descFile.fr.bWrite = false;
                descFile.fr.bSharedRead = false;
                descFile.fr.bSharedWrite = false;

                descFile.strFileName = getDataFileName(fmr.fli.nDataFileIndex);
                ASFile file = m_assession.open(descFile);
                if(null == file)
                    return false;
                if(!file.seek(fmr.fli.lLocation, ASFile.SEEK_TYPE.BEGIN))
                {
                    file.close();
                    return false;
                }

                try
                {
                    // Chunk Size
                    long lChunkSize = file.readLong();
                    short sChunkType = file.readShort();

                    // 1024*1024*1024 is 1073741824 bytes, the largest chunk size this check
                    // accepts.
                    if(lChunkSize > 1024*1024*1024)
                        return false;

                    if( sChunkType != CHUNK_TYPE_USERFILE)
                        return false;

                    if(lChunkSize != fmr.lSize + getFileChunkHeadSize() + getFileChunkTailSize())
                        return false;

                    AlgoMD5 md5 = new AlgoMD5();
                    md5.reset();
                    // Reads in 1 MiB pieces: lRead is the smaller of the remaining bytes and the
                    // buffer length, so a 2.5 MiB file is read as 1 MiB, 1 MiB and 0.5 MiB.
                    byte[] buf = new byte[1024*1024];
                    long lTotal = 0;
                    while(lTotal < fmr.lSize)
                    {
                        long lRead = Math.min(fmr.lSize - lTotal, buf.length);

                        long lReaded = file.read(buf, 0, lRead);

                        // A read of zero or fewer bytes before lSize is reached means the data
                        // file ends inside the chunk.
                        if(lReaded <= 0)
                            return false;

                        lTotal += lReaded;
                        md5.update(buf, 0, (int)lReaded);
                    }

                    AlgoMD5 chunkmd5 = new AlgoMD5();
                    long lChunkSizeTail = file.readLong();
                    // The size copy in the tail must equal the head's size, which catches a chunk
                    // whose body length differs from its header.
                    if(lChunkSizeTail != lChunkSize)
                        return false;
                    byte[] chunkmd5bytes = new byte[16];
                    if(file.read(chunkmd5bytes, 0, chunkmd5bytes.length) != chunkmd5bytes.length)
                        return false;
                    chunkmd5.setResult(chunkmd5bytes, 0, chunkmd5bytes.length);

                    if(md5.compareTo(fmr.md5) != 0)
                        return false;
                    if(chunkmd5.compareTo(fmr.md5) != 0)
                        return false;
                }
                catch(Exception e)
                {
                    return false;
                }
                finally
                {
                    // The finally block closes the file on every path out of the try, including
                    // the early returns.
                    file.close();
                }

            }
        }

        // Pack File整体读进去，看看内部结构是否正确
        {
            // Phase two: each data file from index 0 to the last index recorded in data info must
            // pass a full chunk walk with cross-checks against this PFS; with no data file yet
            // (index -1) the loop is skipped.
            for(int nDataFile = 0; nDataFile <= m_ctxdata.getLastDataFileIndex(); nDataFile++)
            {
                String strFileName = getDataFileName(nDataFile);

                if(!checkupFile(m_assession, strFileName, this, true))
                {
                    return false;
                }
            }
        }

        {
            // Phases three and four: each record in filesbymd5 must be found in filesbylocation
            // with identical location, data file index, size and MD5, and then the reverse, so
            // neither tree holds a record the other lacks.
            Iterator<PFSFileMD5RecordInternal> itt = m_ctxinfo.filesbymd5.iterator();
            while(itt.hasNext())
            {
                PFSFileMD5RecordInternal finder = itt.next();

                PFSFileMD5RecordInternal finded = m_ctxinfo.filesbylocation.find(finder);
                if(null == finded)
                    return false;

                if(finder.fli.lLocation != finded.fli.lLocation)
                    return false;

                if(finder.fli.nDataFileIndex != finded.fli.nDataFileIndex)
                    return false;

                if(finder.lSize != finded.lSize)
                    return false;

                if(finder.md5.compareTo(finded.md5) != 0)
                    return false;
            }
        }

        {
            Iterator<PFSFileMD5RecordInternal> itt = m_ctxinfo.filesbylocation.iterator();
            while(itt.hasNext())
            {
                PFSFileMD5RecordInternal finder = itt.next();

                PFSFileMD5RecordInternal finded = m_ctxinfo.filesbymd5.find(finder);
                if(null == finded)
                    return false;

                if(finder.fli.lLocation != finded.fli.lLocation)
                    return false;

                if(finder.fli.nDataFileIndex != finded.fli.nDataFileIndex)
                    return false;

                if(finder.lSize != finded.lSize)
                    return false;

                if(finder.md5.compareTo(finded.md5) != 0)
                    return false;
            }
        }

        // 结构检查：Pack Tree检查
        if(null == m_ctxinfo.rootpi && !m_ctxinfo.packsbyindex.isEmpty())
            return false;
        // A root without packs, or packs without a root, is inconsistent; packs are then checked
        // only as they are reached from the root through childs.
        if(null != m_ctxinfo.rootpi && m_ctxinfo.packsbyindex.isEmpty())
            return false;
        if(null != m_ctxinfo.rootpi && !checkupPack(m_ctxinfo.rootpi))
            return false;

        // DataInfo检查：DataInfo文件对应的DataFile检查（文件是否存在，文件大小）
        if(m_ctxdata.getLastDataFileIndex() != -1)
        {
            String strLastDataFileName = getDataFileName(m_ctxdata.getLastDataFileIndex());
            ASFileDesc descASFile = new ASFileDesc();
            descASFile.reset();
            descASFile.strFileName = strLastDataFileName;

            descASFile.fr.bRead = true;
            descASFile.fr.bWrite = false;
            descASFile.fr.bSharedRead = false;
            descASFile.fr.bSharedWrite = false;

            ASFile file = requestASFile (descASFile);
            if(null == file)
            {
                return false;
            }

            try
            {
                file.seek(0, ASFile.SEEK_TYPE.BEGIN);

                // flag, version
                file.readShort();
                // The flag and version are read only to move to the valid-size field at offset 4.
                file.readShort();

                long lValidFileSize = file.readLong();
                if(lValidFileSize != m_ctxdata.getLastDataFileSize())
                {
                    releaseASFile (descASFile);
                    return false;
                }
            }
            catch (Exception e)
            {
                releaseASFile (descASFile);
                return false;
            }

            releaseASFile (descASFile);
        }

        // WriteInfo检查：WriteInfo中Pack过的文件应该能验证MD5，而且Pack信息正确
        {
            // Every write record marked as packed must point at a location known to
            // filesbylocation and carry an MD5 known to filesbymd5; unpacked records (nPackIndex
            // -1) are not checked. One finder record is reused for all lookups.
            PFSFileMD5RecordInternal fmr = new PFSFileMD5RecordInternal(this);

            Iterator<PFSFileWriteInfo> itwi = m_ctxwriteinfo.listWriteInfo.iterator();
            while(itwi.hasNext())
            {
                PFSFileWriteInfo fwi = itwi.next();
                if(null == fwi)
                    return false;

                if(fwi.nPackIndex != -1)
                {
                    fmr.fli.nDataFileIndex = fwi.nDataFileIndex;
                    fmr.fli.lLocation = fwi.lLocation;
                    if(null == m_ctxinfo.filesbylocation.find(fmr))
                        return false;

                    if(null == getFileMD5RecordInternal(fwi.md5))
                        return false;
                }
            }
        }

        return true;
    }


    /**
     * Depth-first: the pack's top-level files through checkFile, then each child pack recursively;
     * false at the first failure.
     */
    public boolean checkupPack(PFSPackInfoInternal pi)
    {
        Iterator<PFSFileInfoInternal> it = pi.filesbyname.iterator();
        while(it.hasNext())
        {
            PFSFileInfoInternal fi = it.next();

            if(!checkFile(fi))
                return false;
        }

        Iterator<PFSPackInfoInternal> it1 = pi.childs.iterator();
        while(it1.hasNext())
        {
            PFSPackInfoInternal childpi = it1.next();

            if(!checkupPack(childpi))
                return false;
        }

        return true;
    }

    public boolean checkFile(PFSFileInfoInternal fi)
    {
        // Path entries hold no data of their own; they pass when every child entry passes.
        if(fi.fi.bIsPath)
        {
            Iterator<PFSFileInfoInternal> it = fi.filesbyname.iterator();
            while(it.hasNext())
            {
                PFSFileInfoInternal childfi = it.next();

                if(!checkFile(childfi))
                    return false;
            }

            return true;
        }

        PFSFileWriteInfo fwi_finder = new PFSFileWriteInfo();

        // Zero-size files have no data chunk and pass without lookups. Otherwise the location must
        // exist in filesbylocation with the same size, that record must also be found in
        // filesbymd5, and when write info holds a record for the location it must be marked packed
        // and agree on size and MD5; a location with no write record still passes.
        if(fi.fi.lSize != 0)
        {
            PFSFileMD5RecordInternal finder = new PFSFileMD5RecordInternal(this);
            finder.fli.copyFrom(fi.fli);

            PFSFileMD5RecordInternal finded = m_ctxinfo.filesbylocation.find(finder);
            if(null == finded)
                return false;

            if(finded.lSize != fi.fi.lSize)
                return false;

            PFSFileMD5RecordInternal findedByMD5 = m_ctxinfo.filesbymd5.find(finded);
            if(null == findedByMD5)
                return false;

            fwi_finder.nDataFileIndex = finded.fli.nDataFileIndex;
            fwi_finder.lLocation = finded.fli.lLocation;
            PFSFileWriteInfo fwi_finded = m_ctxwriteinfo.listWriteInfoByLoc.find(fwi_finder);

            if(fwi_finded != null)
            {
                if( fwi_finded.nPackIndex == -1 ||
                    fwi_finded.lSize != fi.fi.lSize ||
                    fwi_finded.md5.compareTo(finded.md5) != 0)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 检查所有文件，并返回结果
     * @param desc
     * @return 是否成功
     */
    public static boolean checkupFile (PFSDesc desc)
    {
        // Checks every metadata file and every file with the data extension in the storage root
        // chunk by chunk, without loading the PFS and without cross-checks against MD5 records. It
        // uses its own AS and session built as in initialize; the outcome comes from the
        // callback's flag, not from enumFile's return value.
        boolean bResult = false;

        AST(null != desc);
        if(null == desc)
            return bResult;

        AS as = new AS();
        ASDesc descAS = new ASDesc();
        descAS.reset();
        descAS.userobj = desc.userobj;
        descAS.bMultiThread = desc.bMultiThread;

        if(!as.initialize(descAS))
        {
            return bResult;
        }

        ASSessionDesc descASSession = new ASSessionDesc();
        descASSession.reset();
        descASSession.userobj = desc.userobj;
        descASSession.strRootPath = desc.strRootPath;
        descASSession.bStrictMode = false;
        descASSession.strCachePath = desc.strCachePath;

        switch(desc.method)
        {
        case LOCAL:     descASSession.method = ASSessionDesc.METHOD.LOCAL;      break;
        case SERVER:    descASSession.method = ASSessionDesc.METHOD.SERVER;     break;
        case PC:        descASSession.method = ASSessionDesc.METHOD.PC;         break;
        case CLOUD:     descASSession.method = ASSessionDesc.METHOD.CLOUD;      break;
        }

        descASSession.selfaddr = new ANAddress();
        descASSession.selfaddr.m_ip = desc.selfaddr.ip;
        descASSession.selfaddr.m_port = desc.selfaddr.port;

        descASSession.serveraddr = new ANAddress();
        descASSession.serveraddr.m_ip = desc.serveraddr.ip;
        descASSession.serveraddr.m_port = desc.serveraddr.port;

        ASSession assession = as.createSession(descASSession);
        if(null == assession)
        {
            as.release();
            return false;
        }

        if(!assession.begin())
        {
            as.releaseSession(assession);
            as.release();
            return false;
        }

        CheckupPFSFileEnumFile checkupfile_enum_file = new CheckupPFSFileEnumFile(desc);

        assession.enumFile("", false, checkupfile_enum_file);

        assession.end(true);
        as.releaseSession(assession);
        as.release();

        if(checkupfile_enum_file.getCheckupResult())
        {
            bResult = true;
        }

        return bResult;
    }

    /**
     * 检查文件
     * @return 是否成功
     */
    public static boolean checkupFile (ASSession s, String strFileName, PFS pfs, boolean bIsDataFile)
    {
        // Walks the chunks of one file: skips the 4-byte flag and version, reads the header's
        // valid size, then for each chunk reads its size, skips the 2-byte type, hashes the body,
        // and compares the tail size copy and stored MD5. With a PFS and bIsDataFile set, each
        // chunk MD5 must also be in filesbymd5 with a data file index no higher than the last one
        // and a bounded location. Every exit closes the file.
        if(AlgoString.isEmpty(strFileName))
            return false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();

        descFile.strFileName = strFileName;

        descFile.fr.bRead = true;
        descFile.fr.bWrite = false;
        descFile.fr.bSharedRead = false;
        descFile.fr.bSharedWrite = false;

        ASFile file = s.open(descFile);
        if(null == file)
            return false;

        if(!file.seek(4, ASFile.SEEK_TYPE.BEGIN))
        {
            file.close();
            return false;
        }

        try
        {
            long lFileSize = file.readLong();

            // An empty file with valid size 12 ends here at once: after the seek to 4 and the
            // 8-byte read, tell() is already 12, so the result is true.
            while(file.tell() != lFileSize)
            {
                long lChunkSize = file.readLong();
                if(!file.seek(2, ASFile.SEEK_TYPE.CURRENT))
                {
                    file.close();
                    return false;
                }

                // Body length is the chunk size minus the 10 head and 24 tail bytes; a chunk size
                // of 1034 gives 1000 data bytes to hash.
                long lDataSize = lChunkSize - getFileChunkHeadSize() - getFileChunkTailSize();
                AlgoMD5 md5 = new AlgoMD5();
                md5.reset();
                byte[] buf = new byte[1024*1024];
                long lTotal = 0;
                while(lTotal < lDataSize)
                {
                    long lRead = Math.min(lDataSize - lTotal, buf.length);
                    long lReaded = file.read(buf, 0, lRead);

                    if(lReaded <= 0)
                    {
                        file.close();
                        return false;
                    }

                    lTotal += lReaded;
                    md5.update(buf, 0, (int) lReaded);
                }

                long lChunkSizeTail = file.readLong();
                if(lChunkSizeTail != lChunkSize)
                {
                    file.close();
                    return false;
                }

                byte[] chunkmd5bytes = new byte[16];
                if(file.read(chunkmd5bytes, 0, chunkmd5bytes.length) != chunkmd5bytes.length)
                {
                    file.close();
                    return false;
                }

                AlgoMD5 md5chunk = new AlgoMD5();
                md5chunk.setResult(chunkmd5bytes, 0, chunkmd5bytes.length);

                if(md5.compareTo(md5chunk) != 0)
                {
                    file.close();
                    return false;
                }

                if(null != pfs && bIsDataFile)
                {
                    PFSFileMD5RecordInternal finder = new PFSFileMD5RecordInternal(pfs);
                    finder.md5 = md5chunk.clone();

                    PFSFileMD5RecordInternal finded = pfs.m_ctxinfo.filesbymd5.find(finder);
                    if(null == finded)
                    {
                        file.close();
                        return false;
                    }

                    if(finded.fli.nDataFileIndex > pfs.m_ctxdata.getLastDataFileIndex())
                    {
                        file.close();
                        return false;
                    }

                    // A record's location must not exceed lMaxDataFileSize plus lMaxUserFileSize;
                    // with limits of 100 and 40, a location of 140 passes and 141 fails.
                    if(finded.fli.lLocation > pfs.getDesc().lMaxDataFileSize + pfs.getDesc().lMaxUserFileSize)
                    {
                        file.close();
                        return false;
                    }
                }

                if(file.tell() == lFileSize)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            file.close();
            return false;
        }

        file.close();
        return true;
    }

    /**
     * 导出文本信息
     * @param strFileName
     * @return 是否成功
     */
    public boolean dumpTextInfo (String strFileName)
    {
        // Hands the storage objects and all five context objects to a PFSTextDumper that writes
        // the text to strFileName. release() is called even when dump fails, and any failing step
        // makes the result false.
        if(!isInitialized())
            return false;

        if(!AlgoPath.isValidFile(strFileName))
            return false;

        boolean bResult = true;

        PFSTextDumper td = new PFSTextDumper(this);
        PFSTextDumperDesc desc = new PFSTextDumperDesc();
        desc.reset();
        desc.as = m_as;
        desc.assession = m_assession;
        desc.ctx_info           = m_ctxinfo;
        desc.ctx_indexfile      = m_ctxindex;
        desc.ctx_md5file        = m_ctxmd5;
        desc.ctx_datafile       = m_ctxdata;
        desc.ctx_writeinfo      = m_ctxwriteinfo;

        if(!td.initialize(desc))
        {
            bResult = false;
        }
        else
        {
            if(!td.dump(strFileName))
                bResult = false;

            if(!td.release())
                bResult = false;
        }

        return bResult;
    }

    /**
     * 获取用户数据文件大小
     */
    public long getAllUserDataFileSize()
    {
        // Total user file size kept by the data context; loadDataInfoFile sets it from each chunk
        // only for data info version 2 or later.
        return null == m_ctxdata ? 0 : m_ctxdata.getAllUserFileSize();
    }

    // -----------------------------------------------------------
    // 内部接口
    // -----------------------------------------------------------

    /**
     *
     * @param fileinfotree : 一般为pi.filesbyname
     * @param strFileName : 要操作的文件名
     * @return null if pack not found or file not found, else the PFSFileInfoInternal instance.
     */
    protected static PFSFileInfoInternal getFileInfoByFileNameInternal(   PFS pfs,
                                                                        TreeSetEx<PFSFileInfoInternal> fileinfotree,
                                                                        String strFileName)
    {
        // Resolves a possibly nested name one component at a time: AlgoPath.getLeft yields the
        // leading part, which is looked up with a finder carrying only that name. When the leading
        // part is the whole name the found entry is the result; otherwise the rest of the name is
        // resolved recursively in the found entry's own filesbyname tree. Null as soon as a
        // component is missing or the leading part is empty.
        AST(null != pfs);
        AST(null != fileinfotree);
        AST(null != strFileName);

        PFSFileInfoInternal finded = null;

        String strLeft = AlgoPath.getLeft(strFileName);
        if(strLeft.isEmpty())
            return finded;

        PFSFileInfoInternal finder = new PFSFileInfoInternal(pfs);
        finder.fi.strFileName = strLeft;
        finded = fileinfotree.find(finder);
        if(null == finded)
        {
            finded = null;
        }
        else if(strLeft.length() != strFileName.length())
        {
            String strNewFileName = strFileName.substring(strLeft.length());
            AST(!strNewFileName.isEmpty());

            PFSFileInfoInternal childfinded = getFileInfoByFileNameInternal(pfs, finded.filesbyname, strNewFileName);
            if(null != childfinded)
            {
                finded = childfinded;
            }
            else
            {
                finded = null;
            }
        }

        return finded;
    }

    /**
     *
     * @return 根据 strDataFilePrefix和strDataFileExt 获取dataFile名字
     */
    public String getDataFileName (int nDataFileIndex)
    {
        // The index is appended in plain decimal without padding: prefix "data" and extension
        // "bin" give "data3.bin" for 3 and "data10.bin" for 10.
        return m_desc.strDataFilePrefix + String.valueOf(nDataFileIndex) + "." + m_desc.strDataFileExt;
    }

    /**
     * Number of write records in the order they were appended; each record's nIndex equals its
     * position.
     */
    public int getWriteCount()
    {
        return m_ctxwriteinfo.listWriteInfo.size();
    }

    /**
     * Returns the live record at position nIndex, or null when the position is out of range.
     */
    public PFSFileWriteInfo getWriteInfo (int nIndex)
    {
        if(nIndex < 0 || nIndex >= m_ctxwriteinfo.listWriteInfo.size())
            return null;

        return m_ctxwriteinfo.listWriteInfo.get(nIndex);
    }

    /**
     * Layout sizes: the header is 12 bytes (flag 2, version 2, valid size 8) with the valid size
     * at offset 4; each chunk adds 10 head bytes (size 8, type 2) and 24 tail bytes (size 8, MD5
     * 16), so a chunk is its body plus 34; one MD5 record is 36 bytes (MD5 16, data file index 4,
     * location 8, size 8).
     */
    public static int getFileHeaderSize        ()    { return 2 + 2 + 8; }
    public static int getFileHeaderFlagOffset  ()    { return 0; }
    public static int getFileHeaderVersionOffset()   { return 2; }
    public static int getFileHeaderValidSizeOffset() { return 4; }
    public static int getFileChunkHeadSize     ()    { return 8 + 2; }
    public static int getFileChunkTailSize     ()    { return 8 + 16; }
    public static int getMD5FileSingleRecordSize() { return 16 + 4 + 8 + 8; }

    /**
     * Accessors for the storage objects and contexts, used by classes of the same package; each
     * returns the live object held by this PFS.
     */
    protected AS getAS()
    {
        return m_as;
    }

    protected ASSession getASSession()
    {
        return m_assession;
    }

    protected PFSContextInfo getContextInfo()
    {
        return m_ctxinfo;
    }

    protected PFSContextIndexFile getContextIndex()
    {
        return m_ctxindex;
    }

    protected PFSContextMD5File getContextMD5()
    {
        return m_ctxmd5;
    }

    protected PFSContextDataFile getContextData()
    {
        return m_ctxdata;
    }

    protected PFSContextWriteInfo getContextWriteInfo()
    {
        return m_ctxwriteinfo;
    }

    protected PFSPackInfoInternal getPackInfoInternalByIndex(int nPackIndex)
    {
        AST(isInitialized());
        // Treats nPackIndex as a position in packsbyindex; negative or out-of-range values yield
        // null.
        return  nPackIndex < m_ctxinfo.packsbyindex.size() &&
                nPackIndex >= 0
                ? m_ctxinfo.packsbyindex.get(nPackIndex)
                : null;
    }

    protected PFSFileMD5RecordInternal getFileMD5RecordInternal (AlgoMD5 md5)
    {
        AST(isInitialized());
        // Searches filesbymd5 with a finder whose only set field is the MD5 copied from md5.
        PFSFileMD5RecordInternal finder_fmr = new PFSFileMD5RecordInternal(this);
        finder_fmr.md5.copyFrom(md5);

        return m_ctxinfo.filesbymd5.find(finder_fmr);
    }

    protected boolean setRootPackInfoInternal(PFSPackInfoInternal pi)
    {
        AST(isInitialized());

        // The root can be set only once; a second call returns false and keeps the first root.
        if(null != m_ctxinfo.rootpi)
            return false;

        m_ctxinfo.rootpi = pi;
        return true;
    }

    protected PFSPackInfoInternal getRootPackInfoInternal()
    {
        AST(isInitialized());

        return m_ctxinfo.rootpi;
    }

    /**
     * packsbyIndex 增加一个PackInfoInternal
     * @param pi 一定得是全新传入，不能是已经增加到m_packsbyIndex中的
     * @return 成功返回true，否则false（一般都成功）
     */
    protected boolean addPackInfoInternal (PFSPackInfoInternal pi)
    {
        // Appends only when the pack index equals the current list size, so positions and pack
        // indices stay equal: with three packs stored, only pack index 3 is accepted.
        boolean bResult = false;

        AST(isInitialized());
        AST(null != pi);
        AST(pi.pi.nPackIndex >= 0);
        if(pi.pi.nPackIndex < 0)
            return bResult;

        AST(pi.pi.nPackIndex == m_ctxinfo.packsbyindex.size());
        if(pi.pi.nPackIndex == m_ctxinfo.packsbyindex.size())
        {
            m_ctxinfo.packsbyindex.add(pi);
            bResult = true;
        }

        return bResult;
    }

    /**
     * 准备更新m_md5file，MD5File一次性更新一大块数据，这个函数记录开始状态
     * @return 是否成功
     */
    protected boolean updateMD5FileBegin()
    {
        // Starts a batch of MD5 records: opens the MD5 file if it is not open, writes a
        // provisional chunk head (size 34, the head and tail alone, and the MD5 type) at the
        // current position, which after loadMD5File or updateMD5FileEnd is the end of file, and
        // installs a fresh running MD5. That non-null running MD5 is what isBeginUpdateMD5File
        // tests, so a second Begin before End returns false.
        boolean bResult = false;

        if(!isInitialized())
            return bResult;

        if(isBeginUpdateMD5File())
            return false;

        if(null == m_md5file)
        {
            ASFileDesc descFile = new ASFileDesc();
            descFile.reset();
            descFile.strFileName = m_desc.strMD5FileName;

            descFile.fr.bWrite = true;
            descFile.fr.bRead = true;
            descFile.fr.bSharedWrite = false;
            descFile.fr.bSharedRead = true;

            m_md5file = m_assession.open(descFile);
            if(null == m_md5file)
                return bResult;
        }

        try
        {
            if(!m_md5file.writeLong(getFileChunkHeadSize() + getFileChunkTailSize()))
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }

            if(!m_md5file.writeShort(CHUNK_TYPE_MD5))
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }
        }
        catch (Exception e)
        {
            m_md5file.close();
            m_md5file = null;
            return bResult;
        }

        // A new batch expects no running MD5 and a record count of zero, both cleared by the
        // previous updateMD5FileEnd.
        AST(null == m_ctxmd5.getMD5FileLastChunkMD5());
        if(0 == m_ctxmd5.getMD5FileLastChunkRecordCount())
        {
            bResult = true;
        }
        AST(bResult);

        AlgoMD5 md5 = new AlgoMD5();
        md5.reset();

        m_ctxmd5.setMD5FileLastChunkMD5(md5);

        bResult = true;
        return bResult;
    }

    protected boolean updateMD5FileEnd()
    {
        // Closes the current batch. With no records the provisional head is cut off again.
        // Otherwise it writes the tail (final chunk size and running MD5), seeks back over the
        // whole chunk to overwrite the provisional size, stores the new file length as the
        // header's valid size, moves back to the end, flushes and clears the batch state.
        boolean bResult = false;
        if(!isInitialized())
            return false;

        if(null == m_md5file)
            return false;

        if(!isBeginUpdateMD5File())
            return false;

        if(0 == m_ctxmd5.getMD5FileLastChunkRecordCount())
        {
            // Seeking 10 bytes back from the end lands on the provisional head, and setSize at
            // that position removes it, restoring the length before updateMD5FileBegin.
            if (!m_md5file.seek(-getFileChunkHeadSize(), ASFile.SEEK_TYPE.END))
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }

            if(!m_md5file.setSize(m_md5file.tell ()))
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }

            m_ctxmd5.setMD5FileLastChunkMD5(null);
            m_ctxmd5.setMD5FileLastChunkRecordCount(0);
            return true;
        }

        AST(null != m_ctxmd5.getMD5FileLastChunkMD5());
        // Three records give 10 + 24 + 3 * 36 = 142 bytes.
        long lChunkSize = PFS.getFileChunkHeadSize() + PFS.getFileChunkTailSize();
        lChunkSize += m_ctxmd5.getMD5FileLastChunkRecordCount() * PFS.getMD5FileSingleRecordSize();

        try
        {
            if(!m_md5file.writeLong(lChunkSize))
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }

            AlgoMD5 md5 = m_ctxmd5.getMD5FileLastChunkMD5();
            if(m_md5file.write(md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }
        }
        catch (Exception e)
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        // Taken after the tail is written, so the valid size covers the finished chunk.
        long lFileSize = m_md5file.tell();
        if(!m_md5file.seek(-lChunkSize, ASFile.SEEK_TYPE.END))
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        try
        {
            if(!m_md5file.writeLong(lChunkSize))
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }
        }
        catch (Exception e)
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        // The header is updated last; the loaders set a file's size to the header's valid size, so
        // a chunk whose header update never happened is cut off on the next load.
        if(!m_md5file.seek(PFS.getFileHeaderValidSizeOffset(), ASFile.SEEK_TYPE.BEGIN))
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        try
        {
            if(!m_md5file.writeLong(lFileSize))
            {
                m_md5file.close();
                m_md5file = null;
                return false;
            }
        }
        catch (Exception e)
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        if(!m_md5file.seek(0, ASFile.SEEK_TYPE.END))
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        if(!m_md5file.flush())
        {
            m_md5file.close();
            m_md5file = null;
            return false;
        }

        m_ctxmd5.setMD5FileLastChunkMD5(null);
        m_ctxmd5.setMD5FileLastChunkRecordCount(0);
        bResult = true;
        return bResult;
    }

    /**
     * 检测是否已经使用 updateMD5FileBegin() 开始更新
     * @return 是否开始更新
     */
    protected boolean isBeginUpdateMD5File()
    {
        // True between updateMD5FileBegin and updateMD5FileEnd, signalled by the running chunk MD5
        // being non-null.
        return isInitialized() && null != m_ctxmd5.getMD5FileLastChunkMD5();
    }

    /**
     * 更新MD5文件，一个小记录
     * @return 是否成功
     */
    protected boolean updateMD5File (PFSFileInfoInternal fi, AlgoMD5 md5)
    {
        // Appends one 36-byte record (MD5, data file index, location, size) to the open batch and
        // flushes it, feeds the same fields in the same order into the chunk's running MD5, bumps
        // the batch's record count and inserts one shared record object into both filesbymd5 and
        // filesbylocation. Requires an open MD5 file, a valid location and MD5, and a batch
        // started by updateMD5FileBegin; a failed write closes and nulls m_md5file.
        boolean bResult = false;
        if( !isInitialized() ||
            null == m_md5file ||
            null == fi.fli ||
            !fi.fli.isValid() ||
            null == md5 ||
            !md5.isValid())
        {
            return bResult;
        }

        AST(null != m_ctxmd5.getMD5FileLastChunkMD5());
        try
        {
            if(m_md5file.write(md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }

            if(!m_md5file.writeInt(fi.fli.nDataFileIndex))
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }

            if(!m_md5file.writeLong(fi.fli.lLocation))
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }

            if(!m_md5file.writeLong(fi.fi.lSize))
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }

            if(!m_md5file.flush())
            {
                m_md5file.close();
                m_md5file = null;
                return bResult;
            }
        }
        catch (Exception e)
        {
            m_md5file.close();
            m_md5file = null;
            return bResult;
        }

        AlgoMD5 chunkmd5 = m_ctxmd5.getMD5FileLastChunkMD5();
        AST(null != chunkmd5);

        chunkmd5.update(md5.getResult(), 0, AlgoMD5.getLength());
        chunkmd5.updateInt(fi.fli.nDataFileIndex);
        chunkmd5.updateLong(fi.fli.lLocation);
        chunkmd5.updateLong(fi.fi.lSize);

        m_ctxmd5.setMD5FileLastChunkRecordCount(m_ctxmd5.getMD5FileLastChunkRecordCount() + 1);

        PFSFileMD5RecordInternal fmr = new PFSFileMD5RecordInternal(this);
        fmr.reset();
        if(!fmr.fli.copyFrom(fi.fli))
            return bResult;
        if(!fmr.md5.copyFrom(md5))
            return bResult;
        fmr.lSize = fi.fi.lSize;
        // Both trees receive the same record object; an add that returns false in either tree
        // trips the assertion.
        boolean bAddRes = m_ctxinfo.filesbymd5.add(fmr);

        AST(bAddRes);
        AST(m_ctxinfo.filesbylocation.add(fmr));

        bResult = true;
        return bResult;
    }

    // 更新最后DataFile的位置信息文件
    protected boolean updateDataInfoFile (int nLastDataFileIndex, long lLastDataFileSize, long lAllUserFileSize)
    {
        // Records where the next data will go. Rejects an index below -1, negative sizes, a lower
        // index than the current one, or the same index with a smaller size: from (2, 500), the
        // values (2, 400) and (1, any) fail while (2, 600) and (3, 12) pass. The chunk is written
        // over the last chunk found by seekToLastChunkHead, or after a bare header, so after the
        // first update each one replaces the last chunk.
        boolean bResult = false;

        if(!isInitialized())
            return bResult;

        if(nLastDataFileIndex < -1)
            return bResult;

        if(lLastDataFileSize < 0)
            return bResult;

        if(lAllUserFileSize < 0)
            return bResult;

        // The data file index may never move backwards. Within the same index the size may not
        // shrink; this holds the recorded position monotonic.
        if( nLastDataFileIndex < m_ctxdata.getLastDataFileIndex() )
        {
            return bResult;
        }
        else if( nLastDataFileIndex == m_ctxdata.getLastDataFileIndex() &&
                 lLastDataFileSize < m_ctxdata.getLastDataFileSize () )
        {
            return bResult;
        }

        if(null == m_datainfofile)
        {
            ASFileDesc descFile = new ASFileDesc();
            descFile.reset();
            descFile.strFileName = m_desc.strDataInfoFileName;

            descFile.fr.bWrite = true;
            descFile.fr.bRead = true;
            descFile.fr.bSharedWrite = false;
            descFile.fr.bSharedRead = true;

            m_datainfofile = m_assession.open(descFile);
            if(null == m_datainfofile)
                return false;
        }

        // The tail MD5 covers the three body fields in the order they are written.
        AlgoMD5 md5 = new AlgoMD5();
        md5.reset();

        md5.updateInt(nLastDataFileIndex);
        md5.updateLong(lLastDataFileSize);
        md5.updateLong(lAllUserFileSize);

        byte[] md5result = md5.getResult();
        AST(null != md5result);

        if(!seekToLastChunkHead(m_datainfofile))
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return bResult;
        }

        try
        {
            // 10 head bytes + 24 tail bytes + 4 index + 8 size + 8 total size = 54 bytes.
            long lChunkSize = PFS.getFileChunkHeadSize() + PFS.getFileChunkTailSize() + 4 + 8 + 8;

            if(!m_datainfofile.writeLong(lChunkSize))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeShort(CHUNK_TYPE_LASTDATAFILEINFO))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeInt(nLastDataFileIndex))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeLong(lLastDataFileSize))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeLong(lAllUserFileSize))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeLong(lChunkSize))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(m_datainfofile.write(md5result, 0, md5result.length) != md5result.length)
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }
        }
        catch (Exception e)
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return false;
        }

        long lFileSize = m_datainfofile.tell();
        // tell() returning -1 is treated as a failed position query.
        if(lFileSize == -1)
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return bResult;
        }

        // Writing from offset 2 rewrites the version and then the valid size in one pass, so a
        // version 1 header becomes version 2 once a three-field chunk is in the file.
        if(!m_datainfofile.seek(PFS.getFileHeaderVersionOffset(), ASFile.SEEK_TYPE.BEGIN))
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return bResult;
        }

        try
        {
            if(!m_datainfofile.writeShort(DATAINFO_FILE_VERSION))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }

            if(!m_datainfofile.writeLong(lFileSize))
            {
                m_datainfofile.close();
                m_datainfofile = null;
                return false;
            }
        }
        catch (Exception e)
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return false;
        }

        if(!m_datainfofile.seek(0, ASFile.SEEK_TYPE.END))
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return bResult;
        }

        if(!m_datainfofile.flush())
        {
            m_datainfofile.close();
            m_datainfofile = null;
            return bResult;
        }

        // The context changes only after the file is written and flushed; on any failure it keeps
        // the previous position.
        m_ctxdata.setLastDataFileIndex(nLastDataFileIndex);
        m_ctxdata.setLastDataFileSize(lLastDataFileSize);

        bResult = true;

        return bResult;
    }

    // 记录一次写入，追加一个FILEWRITEINFO块到WriteInfo文件
    protected boolean updateWriteInfo (String strFileName, PFSFileInfoInternal fii, AlgoMD5 md5, Time t)
    {
        // Rejects a write time earlier than the last record's (an equal time passes), a location
        // already listed as packed, and a location already recorded. The new record takes the next
        // nIndex and is added to both in-memory lists before the chunk is written; the header's
        // valid size is updated after the chunk and the file flushed.
        AST(null != fii);
        AST(null != md5);
        AST(null != t);
        AST(null != m_writeinfofile);

        if(null == fii)
            return false;

        if(null == md5)
            return false;

        if(null == t)
            return false;

        if(null == m_writeinfofile)
            return false;

        // 写入时间必须递增
        if(!m_ctxwriteinfo.listWriteInfo.isEmpty())
        {
            PFSFileWriteInfo fwiLast = m_ctxwriteinfo.listWriteInfo.get(m_ctxwriteinfo.listWriteInfo.size() - 1);
            if(fwiLast.tWriteTime.compareTo(t) > 0)
            {
                AST(false);
                return false;
            }
        }

        PFSPackedLocation ploc = new PFSPackedLocation();
        ploc.loc.nDataFileIndex = fii.fli.nDataFileIndex;
        ploc.loc.lLocation = fii.fli.lLocation;
        if(null != m_ctxwriteinfo.listPackedLocation.find(ploc))
        {
            AST(false);
            return false;
        }

        PFSFileWriteInfo fwi = new PFSFileWriteInfo();
        fwi.nIndex          = m_ctxwriteinfo.listWriteInfo.size();
        fwi.strFileName     = strFileName;
        fwi.tWriteTime.copyFrom(t);
        fwi.md5.copyFrom(md5);
        fwi.nDataFileIndex  = fii.fli.nDataFileIndex;
        fwi.lLocation       = fii.fli.lLocation;
        fwi.lSize           = fii.fi.lSize;

        if(null != m_ctxwriteinfo.listWriteInfoByLoc.find(fwi))
        {
            AST(false);
            return false;
        }

        m_ctxwriteinfo.listWriteInfo.add(fwi);
        m_ctxwriteinfo.listWriteInfoByLoc.add(fwi);

        AlgoMD5 chunk_md5 = new AlgoMD5();

        int nFileNameLen = 0;
        try
        {
            // Byte length of the name in UTF-8, falling back to 0 if encoding throws.
            nFileNameLen = fwi.strFileName.getBytes("utf-8").length;
        }
        catch (Exception e)
        {
            nFileNameLen = 0;
        }

        // 文件名长度(2) + 文件名 + 时间(9) + MD5(16) + DataFileIndex(4) + Location(8) + Size(8)
        long lChunkSize = getFileChunkHeadSize() + 2 + nFileNameLen + 9 + 16 + 4 + 8 + 8 + getFileChunkTailSize();

        // For a 5-byte name the chunk is 10 + 2 + 5 + 9 + 16 + 4 + 8 + 8 + 24 = 86 bytes. The tail
        // MD5 is fed the body fields in the same order they are written.
        chunk_md5.updateStringUTF8(fwi.strFileName);
        updateMD5Time(chunk_md5, fwi.tWriteTime);
        chunk_md5.update(fwi.md5.getResult(), 0, AlgoMD5.getLength());
        chunk_md5.updateInt(fwi.nDataFileIndex);
        chunk_md5.updateLong(fwi.lLocation);
        chunk_md5.updateLong(fwi.lSize);

        try
        {
            if(!m_writeinfofile.writeLong(lChunkSize))
                return false;

            if(!m_writeinfofile.writeShort(CHUNK_TYPE_FILEWRITEINFO))
                return false;

            if(!m_writeinfofile.writeStringUTF8(fwi.strFileName))
                return false;

            if(!saveTime(m_writeinfofile, fwi.tWriteTime))
                return false;

            if(m_writeinfofile.write(fwi.md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                return false;

            if(!m_writeinfofile.writeInt(fwi.nDataFileIndex))
                return false;

            if(!m_writeinfofile.writeLong(fwi.lLocation))
                return false;

            if(!m_writeinfofile.writeLong(fwi.lSize))
                return false;

            if(!m_writeinfofile.writeLong(lChunkSize))
                return false;

            if(m_writeinfofile.write(chunk_md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                return false;

            // The header's valid size follows the chunk so loaders keep it; the position then
            // returns to the end for the next append.
            long lFileValidSize = m_writeinfofile.tell();

            if(!m_writeinfofile.seek(getFileHeaderValidSizeOffset(), ASFile.SEEK_TYPE.BEGIN))
                return false;

            if(!m_writeinfofile.writeLong(lFileValidSize))
                return false;

            if(!m_writeinfofile.seek(0, ASFile.SEEK_TYPE.END))
                return false;

            return m_writeinfofile.flush();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // 记录一批已打包的文件位置，追加一个FILEWRITEPACKED块到WriteInfo文件
    protected boolean updateWriteInfoPackedList (int nPackIndex, ArrayListEx<PFSFileLocationInternalEx> listPacked)
    {
        // Marks a batch of written files as belonging to pack nPackIndex. Each location must
        // already have a write record, found through listWriteInfoByLoc; each match becomes a
        // packed location added to listPackedLocation at once, and all are written as one
        // FILEWRITEPACKED chunk. An empty list succeeds without writing anything.
        AST(null != listPacked);
        AST(nPackIndex >= 0);

        if(null == listPacked)
            return false;

        if(nPackIndex < 0)
            return false;

        if(listPacked.isEmpty())
            return true;

        // One finder is reused for every lookup; its location and file name are set per entry.
        PFSFileWriteInfo finder = new PFSFileWriteInfo();
        ArrayListEx<PFSPackedLocation> listPackedLocation = new ArrayListEx<>();

        AlgoMD5 chunk_md5 = new AlgoMD5();
        chunk_md5.updateInt(listPacked.size());

        for(int nPacked = 0; nPacked < listPacked.size(); nPacked++)
        {
            PFSFileLocationInternalEx fli = listPacked.get(nPacked);
            finder.nDataFileIndex = fli.nDataFileIndex;
            finder.lLocation = fli.lLocation;
            finder.strFileName = fli.strFileName;

            PFSFileWriteInfo fwi = m_ctxwriteinfo.listWriteInfoByLoc.find(finder);
            if(null == fwi)
            {
                AST(false);
                return false;
            }

            PFSPackedLocation ploc = new PFSPackedLocation();
            ploc.nIndex = fwi.nIndex;
            ploc.loc.nDataFileIndex = fli.nDataFileIndex;
            ploc.loc.lLocation = fli.lLocation;
            ploc.nPackIndex = nPackIndex;

            m_ctxwriteinfo.listPackedLocation.add(ploc);
            listPackedLocation.add(ploc);

            chunk_md5.updateInt(ploc.nIndex);
            chunk_md5.updateInt(ploc.loc.nDataFileIndex);
            chunk_md5.updateLong(ploc.loc.lLocation);
            chunk_md5.updateInt(ploc.nPackIndex);
        }

        try
        {
            // 数量(4) + 每条记录 nIndex(4) + DataFileIndex(4) + Location(8) + PackIndex(4)
            long lChunkSize = getFileChunkHeadSize() + getFileChunkTailSize() + 4 + listPackedLocation.size() * 20;

            // Each entry takes 20 bytes (nIndex 4, data file index 4, location 8, pack index 4)
            // after a 4-byte count, so three entries make 10 + 24 + 4 + 60 = 98 bytes.
            if(!m_writeinfofile.writeLong(lChunkSize))
                return false;

            if(!m_writeinfofile.writeShort(CHUNK_TYPE_FILEWRITEPACKED))
                return false;

            if(!m_writeinfofile.writeInt(listPackedLocation.size()))
                return false;

            for(int nPacked = 0; nPacked < listPackedLocation.size(); nPacked++)
            {
                PFSPackedLocation ploc = listPackedLocation.get(nPacked);

                if(!m_writeinfofile.writeInt(ploc.nIndex))
                    return false;

                if(!m_writeinfofile.writeInt(ploc.loc.nDataFileIndex))
                    return false;

                if(!m_writeinfofile.writeLong(ploc.loc.lLocation))
                    return false;

                if(!m_writeinfofile.writeInt(ploc.nPackIndex))
                    return false;
            }

            if(!m_writeinfofile.writeLong(lChunkSize))
                return false;

            if(m_writeinfofile.write(chunk_md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                return false;

            // As in updateWriteInfo, the header's valid size is set after the chunk, then the
            // position returns to the end and the file is flushed.
            long lFileValidSize = m_writeinfofile.tell();

            if(!m_writeinfofile.seek(getFileHeaderValidSizeOffset(), ASFile.SEEK_TYPE.BEGIN))
                return false;

            if(!m_writeinfofile.writeLong(lFileValidSize))
                return false;

            if(!m_writeinfofile.seek(0, ASFile.SEEK_TYPE.END))
                return false;

            return m_writeinfofile.flush();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // -----------------------------------------------------------
    // 静态方法
    // -----------------------------------------------------------

    protected static boolean seekToLastChunkHead(ASFile file)
    {
        // Positions a readable file at the start of its last chunk; false if the file is null or
        // not opened for reading. A header-only file (12 bytes) is left at its end. Otherwise the
        // size copy 24 bytes before the end is read and the file is seeked back that far from the
        // end: a 66-byte file with one 54-byte chunk reads the size at 42 and lands on 12.
        boolean bResult = false;

        AST(null != file);
        if( null == file ||
            !file.getDesc().fr.bRead)
        {
            return bResult;
        }

        if(!file.seek(0, ASFile.SEEK_TYPE.END))
        {
            return bResult;
        }
        if(file.tell() == getFileHeaderSize())
        {
            bResult = true;
            return bResult;
        }

        if(!file.seek(-(AlgoMD5.getLength()+8), ASFile.SEEK_TYPE.END))
        {
            return bResult;
        }

        try
        {
            long lChunkSize = file.readLong();
            if(!file.seek(-lChunkSize, ASFile.SEEK_TYPE.END))
            {
                return bResult;
            }
        }
        catch (Exception e)
        {
            return bResult;
        }

        bResult = true;
        return bResult;
    }

    protected static Time loadTime(ASFile file)
    {
        // Reads the 9-byte time layout: year as a short, month to second as single bytes,
        // milliseconds as a short; null if any read throws.
        Time ret = new Time();

        try
        {
            ret.year    = file.readShort();
            ret.month   = file.readByte();
            ret.day     = file.readByte();
            ret.hour    = file.readByte();
            ret.minute  = file.readByte();
            ret.second  = file.readByte();
            ret.millisec= file.readShort();
        }
        catch (Exception e)
        {
            ret = null;
        }

        return ret;
    }

    protected static boolean saveTime(ASFile file, Time t)
    {
        // Writes the same 9-byte layout loadTime reads; false on null arguments, a failed write or
        // an exception.
        boolean bResult = false;

        AST(null != file);
        if(null == file)
            return bResult;

        AST(null != t);
        if(null == t)
            return bResult;

        try
        {
            if( file.writeShort(t.year) &&
                file.writeByte(t.month) &&
                file.writeByte(t.day) &&
                file.writeByte(t.hour) &&
                file.writeByte(t.minute) &&
                file.writeByte(t.second) &&
                file.writeShort(t.millisec))
            {
                bResult = true;
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return bResult;
    }

    protected static boolean updateMD5Time (AlgoMD5 md5, Time t)
    {
        // Feeds the time into an MD5 in the same field order saveTime writes, stopping at the
        // first update that returns false.
        return  md5.updateShort(t.year) &&
                md5.updateByte(t.month) &&
                md5.updateByte(t.day) &&
                md5.updateByte(t.hour) &&
                md5.updateByte(t.minute) &&
                md5.updateByte(t.second) &&
                md5.updateShort(t.millisec);
    }

    // -----------------------------------------------------------
    // IndexFile Relative Initialization Method
    // -----------------------------------------------------------

    private boolean isIndexFileExist (AtomicBoolean bExists)
    {
        // Returns false only when the size query fails; bExists becomes true only for a size above
        // zero, so a zero-length file counts as missing.
        boolean bResult = false;

        AtomicLong size = new AtomicLong();
        if(m_assession.getFileSize(m_desc.strIndexFileName, size))
        {
            if(size.get() > 0)
            {
                bResult = true;
            }
            bExists.set (bResult);

            bResult = true;
        }

        return bResult;
    }

    private boolean createEmptyIndexFile ()
    {
        // Writes only a header whose valid size is 12, the empty state that loadIndexFile accepts.
        boolean bResult = false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strIndexFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = false;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = false;

        ASFile asfile = m_assession.open(descFile);
        if(null != asfile &&
            asfile.writeShort(INDEX_FILE_FLAG) &&
            asfile.writeShort(INDEX_FILE_VERSION) &&
            asfile.writeLong(getFileHeaderSize()) &&
            asfile.flush())
        {
            asfile.close();
            bResult = true;
        }

        return bResult;
    }

    // 从索引文件加载所有包的信息，并构建Pack树
    private boolean loadIndexFile ()
    {
        // Checks the flag, a version no higher than 1 and a valid size of at least 12, sets the
        // file size to the valid size when they differ so bytes past it are dropped, then parses
        // the pack chunks. Opened for writing too, since setSize may change the file. The file is
        // closed before returning either way.
        boolean bRet = false;

        AST(m_ctxindex.isReseted());

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strIndexFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = true;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = true;

        ASFile file = m_assession.open(descFile);
        if(null == file)
            return bRet;

        try
        {
            bRet = true;

            short sFlag = file.readShort();
            if(sFlag != INDEX_FILE_FLAG)
                bRet = false;

            short sVersion = 0;
            if(bRet)
            {
                sVersion = file.readShort();
                if(sVersion > INDEX_FILE_VERSION)
                    bRet = false;
            }

            if(bRet)
            {
                long lValidFileSize = file.readLong();
                if(lValidFileSize < getFileHeaderSize())
                    bRet = false;
                else if(lValidFileSize != file.getSize())
                {
                    if(!file.setSize(lValidFileSize))
                        bRet = false;
                }
            }

            if(bRet)
            {
                if(!loadIndexFilePackInfo(file))
                    bRet = false;
            }
        }
        catch(Exception e)
        {
            bRet = false;
        }

        file.close();
        return bRet;
    }

    /**
     * Reads chunks until the position reaches the file size. A pack-info body holds pack index,
     * parent index, 9-byte time, UTF-8 name, file count and that many file records. Chunks
     * repeating a pack index are merged into the first one seen, so one pack's files may span
     * several chunks; the last pack chunk read is reported through setLastChunkPackIndex.
     */
    private boolean loadIndexFilePackInfo(ASFile file)
    {
        boolean bResult = false;

        // listPack
        // 1. 先读取所有包和其文件，相同PackIndex的包合并
        // 2. 建立包之间的父子关系
        // 3. 加到 m_ctxinfo.packsbyindex 并排序
        // 4. 设置根包
        ArrayListEx<PFSPackInfoInternal> listPack = new ArrayListEx<>();

        while(true)
        {
            PFSPackInfoInternal pi = new PFSPackInfoInternal(this);
            pi.reset ();

            try
            {
                // After the setSize in loadIndexFile the file size equals the header's valid size,
                // so reading stops exactly at the last complete chunk.
                if(file.tell() == file.getSize())
                    break;

                if(!ThreadEx.Sleep(0))
                    return false;

                long lChunkSize = file.readLong();
                short sChunkType = file.readShort();

                if(sChunkType == CHUNK_TYPE_PACKINFO)
                {
                    pi.pi.nPackIndex        = file.readInt();
                    pi.pi.nParentPackIndex  = file.readInt();
                    pi.pi.tGenerateTime     = loadTime(file);
                    pi.pi.strPackName       = file.readStringUTF8();

                    m_ctxindex.updatePackIndex (pi.pi.nPackIndex);

                    int nFileCount = file.readInt();
                    for( int nFileIndex = 0;
                         nFileIndex < nFileCount;
                         nFileIndex++ )
                    {
                        PFSFileInfoInternal fi = new PFSFileInfoInternal(this);
                        fi.reset();

                        if(!loadIndexFileFileInfo(pi, fi, file))
                            return false;

                        pi.filesbyname.add(fi);
                    }

                    m_ctxindex.setLastChunkPackIndex(pi.pi.nPackIndex);
                }

                // The size copy is asserted against the head and the 16 MD5 bytes are read to
                // reach the next chunk head.
                long lChunkSizeTail = file.readLong();
                AST(lChunkSizeTail == lChunkSize);

                AlgoMD5 md5 = new AlgoMD5();
                byte[] md5result = md5.getResult();
                long lReaded = file.read(md5result, 0, AlgoMD5.getLength());
                if(lReaded != AlgoMD5.getLength())
                {
                    return false;
                }

            }
            catch (Exception e)
            {
                return false;
            }

            // Linear search of the packs read so far; a repeated index merges its files into the
            // existing entry through mergeFileInfoFrom, and a merge failure fails the load.
            PFSPackInfoInternal piorigin = null;
            for(int nIndex = 0; nIndex < listPack.size(); nIndex++)
            {
                PFSPackInfoInternal temp = listPack.get(nIndex);
                AST(null != temp);
                if(temp.pi.nPackIndex == pi.pi.nPackIndex)
                {
                    piorigin = temp;
                    break;
                }
            }

            if(null == piorigin)
            {
                listPack.add(pi);
            }
            else
            {
                if(!piorigin.mergeFileInfoFrom(pi))
                    return false;
            }
        }

        // parent child
        for( int x = 0; x < listPack.size(); x++ )
        {
            // Each pack is added to the childs list of the first pack whose index equals its
            // parent index; a pack whose parent index matches none is linked to nothing.
            PFSPackInfoInternal child = listPack.get(x);
            for( int y = 0; y < listPack.size(); y++ )
            {
                PFSPackInfoInternal parent = listPack.get(y);
                if(child.pi.nParentPackIndex == parent.pi.nPackIndex)
                {
                    AST(child.pi.nPackIndex != parent.pi.nPackIndex);
                    parent.childs.add(child);
                    break;
                }
            }
        }

        // The list is rebuilt and sorted by pack index, so positions follow pack order.
        m_ctxinfo.packsbyindex.clear();
        for(int nIndex = 0; nIndex < listPack.size(); nIndex++)
        {
            PFSPackInfoInternal pi = listPack.get(nIndex);
            AST(null != pi);
            m_ctxinfo.packsbyindex.add(pi);
        }

        if(!m_ctxinfo.packsbyindex.isEmpty())
        {
            Collections.sort (m_ctxinfo.packsbyindex, PFSPackInfoInternal.cmpor_by_packindex);
        }

        // The root is the pack with index 0; with no such pack rootpi stays null and checkup then
        // fails whenever packs exist.
        if(!listPack.isEmpty())
        {
            AST(m_ctxinfo.rootpi == null);
            for(int nIndex = 0; nIndex < listPack.size(); nIndex++)
            {
                PFSPackInfoInternal pi = listPack.get(nIndex);
                AST(null != pi);
                if(pi.pi.nPackIndex == 0)
                {
                    m_ctxinfo.rootpi = pi;
                    break;
                }
            }
        }

        bResult = true;

        return bResult;
    }

    /**
     * One file record: operation index (long), UTF-8 name, method byte, size (long), path byte (1
     * means path), data file index (int), location (long) and child count, followed by that many
     * child records read depth-first. Every record, nested or not, is tagged with the enclosing
     * pack's index, and each operation index is passed to updateFileOPIndex.
     */
    private boolean loadIndexFileFileInfo(PFSPackInfoInternal pi, PFSFileInfoInternal fi, ASFile file)
    {
        boolean bResult = false;

        try
        {
            fi.nPackIndex = pi.pi.nPackIndex;

            fi.lOPIndex = file.readLong();
            fi.fi.strFileName  = file.readStringUTF8();
            fi.fi.method = PFSFileInfo.METHOD.getEnum(file.readByte());
            fi.fi.lSize = file.readLong();
            fi.fi.bIsPath = (file.readByte() == 1);
            fi.fli.nDataFileIndex = file.readInt();
            fi.fli.lLocation = file.readLong();
            m_ctxindex.updateFileOPIndex(fi.lOPIndex);

            int nChildFileCount = file.readInt();
            for( int nChildIndex = 0;
                 nChildIndex < nChildFileCount;
                 nChildIndex++ )
            {
                PFSFileInfoInternal childfi = new PFSFileInfoInternal(this);
                if(!loadIndexFileFileInfo(pi, childfi, file))
                    return bResult;

                fi.filesbyname.add(childfi);
            }

            bResult = true;
        }
        catch (Exception e)
        {
            bResult = false;
        }

        return bResult;
    }

    /////////////////////////////////////////////////////////////////////////
    /////
    ///// MD5 File Relative
    /////
    /////////////////////////////////////////////////////////////////////////

    private boolean isMD5FileExist (AtomicBoolean bExists)
    {
        // Same contract as isIndexFileExist, for the MD5 file.
        boolean bResult = false;

        AtomicLong  nSize = new AtomicLong();
        if(m_assession.getFileSize(m_desc.strMD5FileName, nSize))
        {
            if(nSize.get() > 0)
            {
                bResult = true;
            }
            bExists.set(bResult);

            bResult = true;
        }

        return bResult;
    }

    /**
     * Writes the MD5 file header with valid size 12 and nothing else.
     */
    private boolean createEmptyMD5File ()
    {
        boolean bResult = false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strMD5FileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = false;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = false;

        ASFile asfile = m_assession.open(descFile);
        if( null != asfile &&
            asfile.writeShort(MD5_FILE_FLAG) &&
            asfile.writeShort(MD5_FILE_VERSION) &&
            asfile.writeLong(getFileHeaderSize()) &&
            asfile.flush())
        {
            asfile.close();
            bResult = true;
        }

        return bResult;
    }

    // 加载MD5文件中的所有记录
    private boolean loadMD5File ()
    {
        // Opens the MD5 file and keeps it as m_md5file for later batches, validates the header as
        // loadIndexFile does, then reads every chunk. The position ends at the end of file, where
        // updateMD5FileBegin appends the next chunk.
        boolean bRet = false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strMD5FileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = true;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = true;

        m_md5file = m_assession.open(descFile);
        if(null == m_md5file)
            return bRet;

        try
        {
            bRet = true;

            short sFileFlag = m_md5file.readShort();
            if(sFileFlag != MD5_FILE_FLAG)
                bRet = false;

            if(bRet)
            {
                short sFileVersion = m_md5file.readShort();
                if(sFileVersion > MD5_FILE_VERSION)
                    bRet = false;
            }

            if(bRet)
            {
                long lValidFileSize = m_md5file.readLong();
                if(lValidFileSize < getFileHeaderSize())
                    bRet = false;
                else if(lValidFileSize != m_md5file.getSize())
                {
                    if(!m_md5file.setSize(lValidFileSize))
                        bRet = false;
                }
            }

            if(bRet)
            {
                while(true)
                {
                    try
                    {
                        if(m_md5file.tell() == m_md5file.getSize())
                            break;

                        long lChunkSize = m_md5file.readLong();
                        short sChunkType = m_md5file.readShort();
                        if(sChunkType == CHUNK_TYPE_MD5)
                        {
                            // The record count is the body length divided by 36: a 142-byte chunk
                            // has 142 - 34 = 108 body bytes, so 3 records.
                            long lRecordCount = lChunkSize - getFileChunkHeadSize() - getFileChunkTailSize();
                            long lSingleRecordSize = getMD5FileSingleRecordSize();
                            AST(lSingleRecordSize != 0);
                            AST(lRecordCount % lSingleRecordSize == 0);

                            lRecordCount = lRecordCount/lSingleRecordSize;

                            for( long lRecord = 0; lRecord < lRecordCount; lRecord++ )
                            {
                                PFSFileMD5RecordInternal fmr = new PFSFileMD5RecordInternal(this);

                                if(m_md5file.read(fmr.md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                                {
                                    m_md5file.close();
                                    return false;
                                }

                                fmr.fli.nDataFileIndex = m_md5file.readInt();
                                fmr.fli.lLocation = m_md5file.readLong();
                                fmr.lSize = m_md5file.readLong();

                                // Each record goes into both trees as the same object, as
                                // updateMD5File does.
                                boolean bAddRes = m_ctxinfo.filesbymd5.add(fmr);
                                AST(bAddRes);
                                AST(m_ctxinfo.filesbylocation.add(fmr));
                            }
                        }

                        long lChunkSizeTail = m_md5file.readLong();
                        AST(lChunkSizeTail == lChunkSize);

                        AlgoMD5 md5 = new AlgoMD5();
                        if(m_md5file.read(md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                        {
                            m_md5file.close();
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        m_md5file.close();
                        bRet = false;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            bRet = false;
        }

        return bRet;
    }

    /////////////////////////////////////////////////////////////////////////
    /////
    ///// Data Info File Relative
    /////
    /////////////////////////////////////////////////////////////////////////

    private boolean isDataInfoFileExist (AtomicBoolean bExists)
    {
        // Same contract as isIndexFileExist, for the data info file.
        boolean bResult = false;

        AtomicLong size = new AtomicLong();
        if(m_assession.getFileSize(m_desc.strDataInfoFileName, size))
        {
            if(size.get() > 0)
            {
                bResult = true;
            }
            bExists.set (bResult);

            bResult = true;
        }

        return bResult;
    }

    /**
     * Writes the data info header with the current version and valid size 12; the data context
     * keeps its reset values until a chunk exists.
     */
    private boolean createEmptyDataInfoFile ()
    {
        boolean bResult = false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strDataInfoFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = false;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = false;

        ASFile asfile = m_assession.open(descFile);
        if( null != asfile &&
            asfile.writeShort(DATAINFO_FILE_FLAG) &&
            asfile.writeShort(DATAINFO_FILE_VERSION) &&
            asfile.writeLong(getFileHeaderSize()) &&
            asfile.flush())
        {
            asfile.close();
            bResult = true;
        }

        return bResult;
    }

    /**
     * Opens data info as m_datainfofile, validates the header and reads every chunk; each chunk
     * overwrites the data context, so the last chunk's values stand. The all-user size is read
     * only for version 2 and later, since version 1 chunks lack that field.
     */
    private boolean loadDataInfoFile ()
    {
        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strDataInfoFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = true;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = true;

        m_datainfofile = m_assession.open(descFile);
        if(null == m_datainfofile)
            return false;

        boolean bRet = true;

        try
        {
            short sFileFlag = m_datainfofile.readShort();
            if(sFileFlag != DATAINFO_FILE_FLAG)
                bRet = false;

            short sFileVersion = 0;
            if(bRet)
            {
                sFileVersion = m_datainfofile.readShort();
                if(sFileVersion > DATAINFO_FILE_VERSION)
                    bRet = false;
            }

            if(bRet)
            {
                long lValidFileSize = m_datainfofile.readLong();
                if(lValidFileSize < getFileHeaderSize())
                    bRet = false;
                else if(lValidFileSize != m_datainfofile.getSize())
                {
                    if(!m_datainfofile.setSize(lValidFileSize))
                        bRet = false;
                }
            }

            if(bRet)
            {
                while(true)
                {
                    try
                    {
                        if(m_datainfofile.tell() == m_datainfofile.getSize())
                            break;

                        long lChunkSize = m_datainfofile.readLong();
                        short sChunkType = m_datainfofile.readShort();
                        if(sChunkType == CHUNK_TYPE_LASTDATAFILEINFO)
                        {
                            int nLastFileIndex = m_datainfofile.readInt();
                            long lLastFileSize = m_datainfofile.readLong();

                            m_ctxdata.setLastDataFileIndex(nLastFileIndex);
                            m_ctxdata.setLastDataFileSize(lLastFileSize);

                            if(sFileVersion >= 2)
                            {
                                long lAllUserFileSize = m_datainfofile.readLong();
                                m_ctxdata.setAllUserFileSize(lAllUserFileSize);
                            }
                        }
                        long lChunkSizeTail = m_datainfofile.readLong();
                        AST(lChunkSizeTail == lChunkSize);

                        AlgoMD5 md5 = new AlgoMD5();
                        long lRead = m_datainfofile.read(md5.getResult(), 0, AlgoMD5.getLength());
                        if(lRead != AlgoMD5.getLength())
                        {
                            m_datainfofile.close();
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        m_datainfofile.close();
                        bRet = false;
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Creates data file nDataFileIndex holding only a header with valid size 12. The index must be
     * above the last recorded data file index; data info is not updated here.
     */
    protected boolean createEmptyDataFile(int nDataFileIndex)
    {
        boolean bResult = false;

        AST(nDataFileIndex >= 0);
        if(nDataFileIndex >= 0)
        {
            AST(nDataFileIndex > m_ctxdata.getLastDataFileIndex());
            if(nDataFileIndex > m_ctxdata.getLastDataFileIndex())
            {
                ASFileDesc descFile = new ASFileDesc();
                descFile.reset();
                descFile.strFileName = getDataFileName (nDataFileIndex);

                descFile.fr.bWrite = true;
                descFile.fr.bRead = false;
                descFile.fr.bSharedWrite = false;
                descFile.fr.bSharedRead = false;

                ASFile asfile = m_assession.open(descFile);
                if( null != asfile &&
                    asfile.writeShort(DATA_FILE_FLAG) &&
                    asfile.writeShort(DATA_FILE_VERSION) &&
                    asfile.writeLong(getFileHeaderSize()) &&
                    asfile.flush())
                {
                    asfile.close();
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /////////////////////////////////////////////////////////////////////////
    /////
    ///// Write Info File Relative
    /////
    /////////////////////////////////////////////////////////////////////////

    private boolean isWriteInfoFileExist(AtomicBoolean bExists)
    {
        // Same contract as isIndexFileExist, for the write info file.
        boolean bResult = false;

        AtomicLong size = new AtomicLong();
        if(m_assession.getFileSize(m_desc.strWriteInfoFileName, size))
        {
            if(size.get() > 0)
            {
                bResult = true;
            }
            bExists.set (bResult);

            bResult = true;
        }

        return bResult;
    }

    /**
     * Writes the write info header with valid size 12 and no chunks.
     */
    private boolean createEmptyWriteInfoFile()
    {
        boolean bResult = false;

        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strWriteInfoFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = false;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = false;

        ASFile asfile = m_assession.open(descFile);
        if( null != asfile &&
            asfile.writeShort(WRITEINFO_FILE_FLAG) &&
            asfile.writeShort(WRITEINFO_FILE_VERSION) &&
            asfile.writeLong(getFileHeaderSize()) &&
            asfile.flush())
        {
            asfile.close();
            bResult = true;
        }

        return bResult;

    }

    /**
     * Opens write info as m_writeinfofile and reads its chunks. Write records start unpacked, and
     * packed-location chunks are collected and applied after the last chunk, each setting
     * nPackIndex on the record at position nIndex.
     */
    private boolean loadWriteInfoFile ()
    {
        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName = m_desc.strWriteInfoFileName;

        descFile.fr.bWrite = true;
        descFile.fr.bRead = true;
        descFile.fr.bSharedWrite = false;
        descFile.fr.bSharedRead = true;

        m_writeinfofile = m_assession.open(descFile);
        if(null == m_writeinfofile)
            return false;

        boolean bRet = true;

        try
        {
            short sFlag = m_writeinfofile.readShort();
            if(sFlag != WRITEINFO_FILE_FLAG)
                bRet = false;

            if(bRet)
            {
                short sVersion = m_writeinfofile.readShort();
                if(sVersion > WRITEINFO_FILE_VERSION)
                    bRet = false;
            }

            if(bRet)
            {
                long lValidFileSize = m_writeinfofile.readLong();
                if(lValidFileSize < getFileHeaderSize())
                    bRet = false;
                else if(lValidFileSize != m_writeinfofile.getSize())
                {
                    if(!m_writeinfofile.setSize(lValidFileSize))
                        bRet = false;
                }
            }

            if(bRet)
            {
                int nIndex = 0;
                while(true)
                {
                    try
                    {
                        if(m_writeinfofile.tell() == m_writeinfofile.getSize())
                            break;

                        long lChunkSize = m_writeinfofile.readLong();
                        short sChunkType = m_writeinfofile.readShort();
                        if(sChunkType == CHUNK_TYPE_FILEWRITEINFO)
                        {
                            PFSFileWriteInfo fwi = new PFSFileWriteInfo();

                            // nIndex counts only write-record chunks in file order, matching the
                            // list-size numbering updateWriteInfo uses for new records.
                            fwi.nIndex = nIndex;
                            nIndex++;

                            fwi.strFileName     = m_writeinfofile.readStringUTF8();
                            fwi.tWriteTime      = loadTime(m_writeinfofile);

                            if(m_writeinfofile.read(fwi.md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                                return false;

                            fwi.nDataFileIndex  = m_writeinfofile.readInt();
                            fwi.lLocation       = m_writeinfofile.readLong();
                            fwi.lSize           = m_writeinfofile.readLong();
                            // -1 marks a record as not packed until a packed-location entry names
                            // it.
                            fwi.nPackIndex      = -1;

                            m_ctxwriteinfo.listWriteInfo.add(fwi);
                            m_ctxwriteinfo.listWriteInfoByLoc.add(fwi);
                        }
                        else if(sChunkType == CHUNK_TYPE_FILEWRITEPACKED)
                        {
                            int nCount = m_writeinfofile.readInt();
                            for(int nPackedIndex = 0; nPackedIndex < nCount; nPackedIndex++)
                            {
                                PFSPackedLocation ploc = new PFSPackedLocation();
                                ploc.nIndex = m_writeinfofile.readInt();
                                ploc.loc.nDataFileIndex = m_writeinfofile.readInt();
                                ploc.loc.lLocation = m_writeinfofile.readLong();
                                ploc.nPackIndex = m_writeinfofile.readInt();

                                m_ctxwriteinfo.listPackedLocation.add(ploc);
                            }
                        }

                        long lChunkSizeTail = m_writeinfofile.readLong();
                        AST(lChunkSizeTail == lChunkSize);

                        AlgoMD5 md5 = new AlgoMD5();
                        if(m_writeinfofile.read(md5.getResult(), 0, AlgoMD5.getLength()) != AlgoMD5.getLength())
                            return false;
                    }
                    catch (Exception e)
                    {
                        m_writeinfofile.close();
                        return false;
                    }
                }

                // Applied after all chunks so that every record a packed location refers to is
                // already in listWriteInfo.
                Iterator<PFSPackedLocation> it = m_ctxwriteinfo.listPackedLocation.iterator();
                while(it.hasNext())
                {
                    PFSPackedLocation ploc = it.next();

                    m_ctxwriteinfo.listWriteInfo.get(ploc.nIndex).nPackIndex = ploc.nPackIndex;
                }
            }
        }
        catch (Exception e)
        {
            bRet = false;
        }

        return bRet;
    }

    /////////////////////////////////////////////////////////////////////////
    /////
    ///// Relative To m_CachedASFiles
    /////
    /////////////////////////////////////////////////////////////////////////

    protected ASFile requestASFile (ASFileDesc desc)
    {
        // Returns a shared handle for desc and counts one more user. On a miss, cached entries
        // whose desc conflicts with the request are closed and dropped when unused, and the
        // request fails with null while a conflicting entry is in use; the file is then opened,
        // and at capacity the first unused entry in order is evicted. If every slot is still in
        // use the new handle is closed and null returned. Pair each success with releaseASFile
        // using an equal desc.
        ASFileCache finder = new ASFileCache();
        finder.descFile = desc;

        ASFileCache finded = m_CachedASFiles.find(finder);
        if(null == finded)
        {
            Iterator<ASFileCache> it = m_CachedASFiles.iterator();
            while(it.hasNext())
            {
                ASFileCache cachefile = it.next();
                AST(null != cachefile);
                AST(cachefile.nRefCount >= 0);

                if(cachefile.descFile.conflictWith(desc))
                {
                    if(0 == cachefile.nRefCount)
                    {
                        cachefile.file.close ();
                        it.remove ();
                    }
                    else
                    {
                        return null;
                    }
                }
            }

            AST(m_assession.isInitialized());
            AST(m_assession.isBegin());

            finder.file = m_assession.open(desc);
            if(null == finder.file)
                return null;

            if(m_CachedASFiles.size() >= m_desc.nMaxCachedASFileCount)
            {
                it = m_CachedASFiles.iterator();
                while(it.hasNext())
                {
                    ASFileCache oldcache = it.next();
                    AST(null != oldcache);
                    AST(null != oldcache.file);
                    AST(oldcache.nRefCount >= 0);

                    if(0 == oldcache.nRefCount)
                    {
                        oldcache.file.close();
                        it.remove();
                        break;
                    }
                }
            }

            // Still full means every cached handle has users, so the new file is not cached.
            if(m_CachedASFiles.size() >= m_desc.nMaxCachedASFileCount)
            {
                finder.file.close ();
                return null;
            }

            // The entry stores desc.clone() rather than the caller's descriptor object.
            finder.descFile = desc.clone();
            finder.nRefCount = 1;

            m_CachedASFiles.add (finder);
            finded = finder;
        }
        else
        {
            finded.nRefCount++;
        }

        return finded.file;
    }

    /**
     * Only decrements the count; the handle stays open in the cache until requestASFile evicts it
     * or release() closes it. False when no entry matches or the count is already zero.
     */
    protected boolean releaseASFile(ASFileDesc desc)
    {
        boolean bResult = false;

        ASFileCache finder = new ASFileCache();
        finder.descFile = desc;

        ASFileCache finded = m_CachedASFiles.find(finder);
        if(null != finded && finded.nRefCount > 0)
        {
            finded.nRefCount--;
            bResult = true;
        }

        return bResult;
    }

    // -----------------------------------------------------------
    // 内部类
    // -----------------------------------------------------------
    private static class ASFileCache implements Comparable<ASFileCache>
    {
        /**
         * Entries are ordered and found by descFile.compareTo, so requests with equal descriptors
         * share one entry and one handle.
         */
        public static ContentComparator cmpor = new ContentComparator();

        public ASFile       file;
        public ASFileDesc   descFile;
        /**
         * Number of current users; zero makes the entry eligible for eviction or replacement by a
         * conflicting request.
         */
        public int          nRefCount;

        @Override
        public int compareTo(ASFileCache another)
        {
            return cmpor.compare(this, another);
        }

        public static class ContentComparator implements Comparator<ASFileCache>
        {

            @Override
            public int compare(ASFileCache o1, ASFileCache o2)
            {
                AST(null != o1);
                AST(null != o2);
                return o1.descFile.compareTo(o2.descFile);
            }
        }
    }

    /**
     * Enumeration callback for the static checkupFile: each non-directory entry whose standardized
     * name equals one of the four metadata names, or whose extension equals the data extension, is
     * walked by checkupFile without cross-checks. The first failure clears the flag and returns
     * false from onEnum; the flag starts true, so an enumeration with no matching files counts as
     * passing.
     */
    private static class CheckupPFSFileEnumFile implements ASEnumCallBack
    {
        private boolean m_bCheckupResult = true;
        private PFSDesc m_desc;

        public CheckupPFSFileEnumFile (PFSDesc desc)
        {
            AST(null != desc);
            m_desc = desc;
        }

        @Override
        public boolean onEnum(ASSession session, String strName, boolean bIsPath)
        {
            boolean bResult = false;
            AST(null != session);
            AST(null != strName);
            if(!bIsPath)
            {
                String s = AlgoPath.toStandard(strName);
                boolean bMatch = false;
                if( s.compareTo(m_desc.strIndexFileName) == 0 ||
                    s.compareTo(m_desc.strMD5FileName) == 0 ||
                    s.compareTo(m_desc.strDataInfoFileName) == 0 ||
                    s.compareTo(m_desc.strWriteInfoFileName) == 0)
                {
                    bMatch = true;
                }

                String strExt = AlgoPath.getExt(s);
                if(strExt.compareTo(m_desc.strDataFileExt) == 0)
                    bMatch = true;

                if(bMatch)
                {
                    if(!PFS.checkupFile(session, s, null, false))
                    {
                        m_bCheckupResult = false;
                        return bResult;
                    }
                }
            }

            return true;
        }

        public boolean getCheckupResult()
        {
            return m_bCheckupResult;
        }
    }

    /**
     * Enumeration callback for resetPFS: removes each non-directory entry whose standardized name
     * is a metadata file name or whose extension is the data extension, ignores removeFile's
     * result and returns true for every entry.
     */
    private static class ResetPFSEnumFile implements ASEnumCallBack
    {
        private PFSDesc m_desc;

        public ResetPFSEnumFile (PFSDesc desc)
        {
            AST(null != desc);
            m_desc = desc;
        }

        @Override
        public boolean onEnum(ASSession session, String strName, boolean bIsPath)
        {
            AST(null != session);
            AST(null != strName);
            if(!bIsPath)
            {
                String s = AlgoPath.toStandard(strName);
                if( s.compareTo(m_desc.strIndexFileName) == 0 ||
                        s.compareTo(m_desc.strMD5FileName) == 0 ||
                        s.compareTo(m_desc.strDataInfoFileName) == 0 ||
                        s.compareTo(m_desc.strWriteInfoFileName) == 0)
                {
                    session.removeFile(s, true);
                }

                String strExt = AlgoPath.getExt(s);
                if(strExt.compareTo(m_desc.strDataFileExt) == 0)
                    session.removeFile(s, true);
            }

            return true;
        }
    }

}
