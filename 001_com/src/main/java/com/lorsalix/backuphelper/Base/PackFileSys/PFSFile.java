/*
 * Provides one open file inside a pack file system, where each file's bytes live as a chunk inside
 * a shared data file. initialize resolves the file info. In write mode it either reuses existing
 * data whose md5 matches the descriptor or reserves a new chunk at the end of the last data file
 * and writes a provisional chunk head. read, write and seek move a logical pointer that
 * getASFilePointer maps onto the data file. release finishes a new chunk (head size, tail size and
 * md5, data file header size), updates the data-info, md5 and write-info records and registers the
 * file info with the session. Calls must follow the order initialize, then I/O, then release
 * (usually through close), since every I/O method fails or returns -1 until initialize has
 * succeeded.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions.CEDataConvertException;
import com.lorsalix.backuphelper.Base.Common.CustomExceptions.CEDataNotEnoughException;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextDataFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextFile;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSContextWriteInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileMD5RecordInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileWriteInfo;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

/**
 * One PFSFile serves one open at a time; m_ctxfile carries the per-open state and is reset by
 * release so the object can be initialized again.
 */
public class PFSFile
{
    /**
     * Origin for seek; getValue and getEnum map BEGIN, END and CURRENT to 1, 2 and 3, with INVALID
     * as 0.
     */
    public enum SEEK_TYPE
    {
        INVALID,
        BEGIN,      ///<从文件头开始
        END,        ///<从文件尾开始
        CURRENT,    ///<从当前位置开始

        ;
        /**
         * Matching is exact and case-sensitive, so "begin" or any unknown text yields INVALID
         * rather than an error.
         */
        public static SEEK_TYPE fromString(String str)
        {
            SEEK_TYPE m = SEEK_TYPE.INVALID;
            if( str.compareTo("BEGIN") == 0 )
                m = SEEK_TYPE.BEGIN;
            else if( str.compareTo("END") == 0 )
                m = SEEK_TYPE.END;
            else if( str.compareTo("CURRENT") == 0 )
                m = SEEK_TYPE.CURRENT;

            return m;
        }
        /**
         * INVALID has no case here, so it maps to null; toString() therefore returns null for
         * INVALID.
         */
        public static String toString(SEEK_TYPE m)
        {
            String ret = null;

            switch( m )
            {
            case BEGIN:
                ret = "BEGIN";
                break;
            case END:
                ret = "END";
                break;
            case CURRENT:
                ret = "CURRENT";
                break;

            default:
                break;
            }

            return ret;
        }
        public String toString()
        {
            return toString(this);
        }

        /**
         * Values outside 0..3 trip the assertion and still return INVALID, e.g. getEnum(7) gives
         * INVALID.
         */
        public static SEEK_TYPE getEnum(int nValue)
        {
            SEEK_TYPE ret = SEEK_TYPE.INVALID;
            switch( nValue )
            {
            case 0:
                ret = SEEK_TYPE.INVALID;
                break;
            case 1:
                ret = SEEK_TYPE.BEGIN;
                break;
            case 2:
                ret = SEEK_TYPE.END;
                break;
            case 3:
                ret = SEEK_TYPE.CURRENT;
                break;
            default:
                Assert.AST(false);
                break;
            }

            return ret;
        }
        public static int getValue(SEEK_TYPE m)
        {
            return m.getValue();
        }
        public int getValue()
        {
            int ret = -1;

            switch( this )
            {
            case INVALID:
                ret = 0;
                break;
            case BEGIN:
                ret = 1;
                break;
            case END:
                ret = 2;
                break;
            case CURRENT:
                ret = 3;
                break;
            default:
                Assert.AST(false);
                break;
            }

            return ret;
        }
    }

    /**
     * Set only by a successful initialize and cleared at the end of a successful release; every
     * I/O method checks it first.
     */
    private boolean         	m_bInitialized	= false;
    private PFSSession      	m_session       = null;
    private PFSFileDesc     	m_desc          = null;
    /**
     * Index assigned by the owner through setIndex; stays -1 until then.
     */
    private int             	m_nIndex        = -1;
    /**
     * Holds the data-file handle, the internal file info, the running md5, the logical file
     * pointer and whether the data already existed.
     */
    private PFSContextFile  	m_ctxfile       = null;
    /**
     * Once set through cancel, release returns true at once without writing chunk records or
     * registering the file.
     */
    private boolean         	m_bCancel       ;
    /**
     * Becomes true the first time write lands anywhere but the current end of the file; after that
     * the running md5 is no longer fed, so release must recompute it from disk.
     */
    private boolean         	m_bExistWriteCover;

    public PFSFile( PFSSession session )
    {
        m_session           = session;
        m_desc              = null;
        m_nIndex            = -1;
        // The context receives this object and is reset right away, so its pointer and handles
        // start empty before initialize fills them.
        m_ctxfile           = new PFSContextFile(this);
        m_ctxfile.reset();
        m_bExistWriteCover  = false;
    }

    public final PFSSession getSession()
    {
        return m_session;
    }

    public final void setIndex(int nIndex)
    {
        m_nIndex = nIndex;
    }

    public final int getIndex()
    {
        return m_nIndex;
    }

    /**
     * @brief   上下文开始
     *
     * - 打开文件的指定节点，检查重复打开的问题;
     *
     * - 检查并初始化该文件上下文;
     *
     * @param desc
     * @return  成功返回true
     */
    public boolean initialize( PFSFileDesc desc )
    {
        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin( 2, "PFS::PFSFile::initialize()" );
        boolean     bResult     = false;

        // do/while(false) lets each failed check break to the common exit that ends the perf timer
        // and returns false.
        do
        {
            // 1.1. 已经初始化过，出错
            if( isInitialized() )
                break;

            // 1.2. 重复读写打开文件，出错
            if( m_session.existPath(desc.strFileName) )
                break;

            PFSFileInfoInternal fi;

            // 1.3. 对写模式
            if( desc.fr.bWrite )
            {
                // 1.3.1. 如果文件已存在，删除文件
                if( m_session.existFile(desc.strFileName) )
                    m_session.removeFile(desc.strFileName);

                // 1.3.2. 新建PFSFileInfo
                fi = new PFSFileInfoInternal(m_session.getPFS());
                fi.reset();
                // Only the last path component is stored; release asserts that this still matches
                // the descriptor's path.
                fi.fi.strFileName = AlgoPath.getRight( desc.strFileName );
                fi.fi.method = PFSFileInfo.METHOD.NEW;
                fi.fi.lSize = 0;
                fi.fi.bIsPath = false;

                // A session pack index of -1 means none was chosen, so a pack index is queried
                // from the index context.
                if( m_session.getDesc().nPackIndex == -1 )
                    fi.nPackIndex = m_session.getPFS().getContextIndex().queryPackIndex();
                else
                    fi.nPackIndex = m_session.getDesc().nPackIndex;
            }
            // 1.4. 对只读模式
            else if( desc.fr.bRead )
            {
                // 1.4.1. 获取旧PFSFileInfo
                fi = m_session.getFileInfoInternal( desc.strFileName );
                // A missing entry or a directory entry cannot be opened for reading.
                if( fi == null || fi.fi.bIsPath )
                    break;
            }
            else
            {
                Assert.AST(false);
                break;
            }

            // bDataExist records that the content named by desc.md5 is already stored, which lets
            // write mode skip all physical writes.
            boolean     bDataExist      = false;
            {
                // 1.5. 获取文件对应的md5值
                PFSFileMD5RecordInternal    fmr = null;
                // An md5 is used only when present and valid; without one, read mode trusts the
                // stored info and write mode always allocates new space.
                if( desc.md5 != null && desc.md5.isValid() )
                {
                    fmr = m_session.getPFS().getFileMD5RecordInternal( desc.md5 );
                    if( fmr != null )
                    {
                        bDataExist      = true;

                        // 1.5.1. 只读模式下校验数据位置，不一致则出错返回
                        if( desc.fr.bRead && !desc.fr.bWrite )
                        {
                            // For a pure read, the stored info and the md5 record must point at
                            // the same data file index and offset; any difference aborts.
                            if( fi.fli.compareTo( fmr.fli ) != 0 )
                                break;
                        }
                        else
                        {
                            // A write whose md5 is already known reuses that chunk: the location
                            // and size come from the record and no bytes are copied.
                            fi.fli.copyFrom( fmr.fli );
                            fi.fi.lSize = fmr.lSize;
                        }
                    }
                    else if( desc.fr.bRead && !desc.fr.bWrite )
                        break;
                }
            }

            PFS                     pfs         = m_session.getPFS();

            // 1.6. 对写模式且文件不存在
            if( desc.fr.bWrite && !bDataExist )
            {
                // 1.6.1. 创建新的数据文件
                PFSDesc             descPFS     = pfs.getDesc();
                PFSContextDataFile  ctxdataPFS  = pfs.getContextData();
                Assert.AST( descPFS != null );
                Assert.AST( ctxdataPFS != null );
                {
                    // 1.6.1.1. 尚无数据文件，或数据文件大小达到阈值
                    if( ctxdataPFS.getLastDataFileIndex() == -1 ||
                        ctxdataPFS.getLastDataFileSize() >= descPFS.lMaxDataFileSize )
                    {
                        // 1.6.1.1.1. 创建新的空白数据文件，如果失败，出错返回
                        if( !pfs.createEmptyDataFile( ctxdataPFS.getLastDataFileIndex()+1 ) )
                            break;

                        // 1.6.1.1.2. 递增LastDataFileIndex
                        ctxdataPFS.setLastDataFileIndex( ctxdataPFS.getLastDataFileIndex()+1 );
                        // A new data file starts holding only its header, so the first chunk
                        // begins right after it.
                        ctxdataPFS.setLastDataFileSize( PFS.getFileHeaderSize() );
                    }

                    // The chunk starts at the recorded end of the last data file; the pointer is
                    // not moved forward here.
                    fi.fli.nDataFileIndex    = ctxdataPFS.getLastDataFileIndex();
                    fi.fli.lLocation         = ctxdataPFS.getLastDataFileSize();
                }
            }

            // The data file is opened for reading and writing with shared access in both
            // directions, since many PFSFile objects may use the same data file at once.
            ASFileDesc  descASFile      = new ASFileDesc();
            descASFile.reset();
            {
                // 1.6. 请求一个ASFile
                descASFile.strFileName      = pfs.getDataFileName( fi.fli.nDataFileIndex );
                descASFile.fr.bRead         = true;
                descASFile.fr.bWrite        = true;
                descASFile.fr.bSharedRead   = true;
                descASFile.fr.bSharedWrite  = true;
                m_ctxfile.asfile            = pfs.requestASFile( descASFile );
            }

            // If no ASFile is granted, the loop ends with bResult still false and nothing has been
            // written.
            if( m_ctxfile.asfile != null )
            {
                // 1.7. 对于写模式且数据文件不存在
                if( desc.fr.bWrite && !bDataExist )
                {
                    // The chunk head is written at lLocation, before any payload; read and write
                    // later add the chunk head size to reach the payload.
                    final long lASFilePointer = fi.fli.lLocation;

                    // 1.7.1. 定位，失败则释放上一步创建的ASFile，返回
                    if( m_ctxfile.asfile.tell() != lASFilePointer )
                    {
                        if( !m_ctxfile.asfile.seek( lASFilePointer, ASFile.SEEK_TYPE.BEGIN ) )
                        {
                            pfs.releaseASFile( descASFile );
                            m_ctxfile.asfile = null;
                            break;
                        }
                    }

                    // 1.7.2. 写入块大小，失败则释放上一步创建的ASFile，返回
                    if( !m_ctxfile.asfile.writeLong(PFS.getFileChunkHeadSize()+PFS.getFileChunkTailSize()) )
                    {
                        pfs.releaseASFile( descASFile );
                        m_ctxfile.asfile = null;
                        break;
                    }

                    // 1.7.3. 写入块类型1，失败则释放上一步创建的ASFile，返回
                    if( !m_ctxfile.asfile.writeShort((short)1) )
                    {
                        pfs.releaseASFile( descASFile );
                        m_ctxfile.asfile = null;
                        break;
                    }
                }

                // 1.8. 记录上下文
                {
                    m_ctxfile.fi           = fi;
                    m_ctxfile.bDataExist   = bDataExist;

                    // A running md5 exists only for new content; when the data exists it stays
                    // null and release falls back to the descriptor's md5.
                    if( desc.fr.bWrite && !bDataExist )
                    {
                        m_ctxfile.md5 = new AlgoMD5();
                        m_ctxfile.md5.reset();
                    }

                    // The descriptor is cloned so that later changes by the caller do not alter
                    // the mode or md5 that release checks.
                    m_desc          = desc.clone();
                    m_bInitialized  = true;
                    bResult         = true;
                }
            }
        }while(false);

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::initialize()" );
        return bResult;
    }

    /**
     * @brief   上下文释放
     *
     * - 写模式下写入块头、块尾与md5;
     *
     * - 注册FileInfo;
     *
     * @return  成功返回true
     */
    public boolean release()
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin( 2, "PFS::PFSFile::release()" );
        boolean     bResult = false;

        // 1. 如果用户要求取消，返回成功
        if( isCancel() )
            bResult = true;

        // 2. 上下文未初始化，返回失败
        else if( !isInitialized() )
            bResult = false;
        else
        {
            PFS         pfs         = m_session.getPFS();
            ASSession   assession   = pfs.getASSession();

            // 3. 处理：用户以写方式打开，PFS中不存在该文件数据，且写入了数据
            if( getDesc().fr.bWrite && !m_ctxfile.bDataExist && m_ctxfile.fi.fi.lSize > 0 )
            {
                // 3.1. 修复md5（如果数据进行了重写，写入数据的时候会提前置空MD5）
                {
                    Assert.AST( m_ctxfile.md5 != null );

                    // 3.1.1. 如果md5无效，重新计算
                    if( !m_ctxfile.md5.isValid() )
                    {
                        // a. 刷新asftile缓冲区
                        m_ctxfile.asfile.flush();

                        // b. 重新创建md5file进行读操作
                        ASFileDesc  descMD5File = new ASFileDesc();
                        descMD5File.reset();
                        descMD5File.strFileName         = pfs.getDataFileName( m_ctxfile.fi.fli.nDataFileIndex );
                        descMD5File.fr.bRead            = true;
                        descMD5File.fr.bWrite           = false;
                        descMD5File.fr.bSharedRead      = true;
                        descMD5File.fr.bSharedWrite     = false;
                        Assert.AST( assession != null );
                        Assert.AST( assession.isBegin() );
                        // A second, read-only handle opened straight from the AS session reads the
                        // payload without moving the write handle's position.
                        ASFile      fileMD5 = assession.open( descMD5File );
                        if( fileMD5 == null )
                        {
                            pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                            m_ctxfile.asfile = null;
                            return false;
                        }

                        // c. 定位
                        {
                            // Payload starts right after the chunk head, at lLocation plus the
                            // chunk head size.
                            if( !fileMD5.seek( m_ctxfile.fi.fli.lLocation + PFS.getFileChunkHeadSize(), ASFile.SEEK_TYPE.BEGIN ) )
                            {
                                fileMD5.close();
                                pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                                m_ctxfile.asfile = null;
                                return false;
                            }
                        }

                        // d. 计算md5
                        {
                            m_ctxfile.md5.reset();
                            byte[]  bytes = new byte[1048576];
                            // Reads lSize bytes in steps of at most 1 MiB; e.g. a 2.5 MiB payload
                            // takes reads of 1, 1 and 0.5 MiB. A read of zero or less aborts, so a
                            // short data file fails instead of looping.
                            for( long l = 0; l < m_ctxfile.fi.fi.lSize; )
                            {
                                long lRead = Math.min( m_ctxfile.fi.fi.lSize-l, bytes.length );
                                long lReaded = fileMD5.read( bytes, 0, lRead );
                                if( lReaded > 0 )
                                {
                                    m_ctxfile.md5.update( bytes, 0, (int)lReaded );
                                    l += lReaded;
                                }
                                else
                                {
                                    fileMD5.close();
                                    pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                                    m_ctxfile.asfile = null;
                                    return false;
                                }
                            }
                        }

                        // f. 关闭辅助文件
                        if( !fileMD5.close() )
                        {
                            pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                            m_ctxfile.asfile = null;
                            return false;
                        }
                    }

                    // 3.1.5. 检查MD5是否匹配
                    if( m_desc.md5 != null && m_desc.md5.isValid() )
                    {
                        AlgoMD5 md5 = m_ctxfile.md5;

                        if( md5.compareTo( m_desc.md5 ) != 0 )
                        {
                            pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                            m_ctxfile.asfile = null;
                            return false;
                        }
                    }
                }

                // 3.2. 定位ASFile指针到块头开始处
                final long lASFilePointer = m_ctxfile.fi.fli.lLocation;
                {
                    if( m_ctxfile.asfile.tell() != lASFilePointer )
                    {
                        if( !m_ctxfile.asfile.seek( lASFilePointer, ASFile.SEEK_TYPE.BEGIN ) )
                        {
                            pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                            m_ctxfile.asfile = null;
                            return false;
                        }
                    }
                }

                // 3.3. 写入后一个块头信息
                final long lChunkSize = PFS.getFileChunkHeadSize()+PFS.getFileChunkTailSize()+m_ctxfile.fi.fi.lSize;
                {
                    if( !m_ctxfile.asfile.writeLong( lChunkSize ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }
                }

                // 3.4. 写入md5
                {
                    // 3.4.1. 定位
                    long lOffset = m_ctxfile.fi.fli.lLocation + PFS.getFileChunkHeadSize() + m_ctxfile.fi.fi.lSize;
                    if( m_ctxfile.asfile.tell() != lOffset )
                    {
                        if( !m_ctxfile.asfile.seek( lOffset, ASFile.SEEK_TYPE.BEGIN ) )
                        {
                            pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                            m_ctxfile.asfile = null;
                            return false;
                        }
                    }

                    // 3.4.2. 写入块大小
                    if( !m_ctxfile.asfile.writeLong( lChunkSize ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }

                    // 3.4.3. 写入md5
                    if( m_ctxfile.asfile.write( m_ctxfile.md5.getResult(), 0, AlgoMD5.getLength() ) != AlgoMD5.getLength() )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }
                }

                // 3.5. 获取文件大小，并用该值更新文件头部的文件信息大小信息
                long    lASFileSize = m_ctxfile.asfile.getSize();
                {
                    if( !m_ctxfile.asfile.seek( 4, ASFile.SEEK_TYPE.BEGIN ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }

                    if( !m_ctxfile.asfile.writeLong( lASFileSize ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }

                    if( !m_ctxfile.asfile.flush() )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }
                }

                // 3.6. 更新DataInfoFile中数据文件的大小
                Assert.AST( lASFileSize != -1 );
                {
                    // Records the new data file size together with the session's last total of
                    // user file sizes.
                    if( !pfs.updateDataInfoFile( m_ctxfile.fi.fli.nDataFileIndex,
                                                 lASFileSize,
                                                 m_session.getLastAllUserFileSize() ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }
                }

                // 3.7. 将md5写入md5相关文件
                {
                    // The md5 record is written between updateMD5FileBegin and updateMD5FileEnd; a
                    // failure at any of the three steps fails the release.
                    if( !pfs.updateMD5FileBegin() )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }

                    if( !pfs.updateMD5File( m_ctxfile.fi, m_ctxfile.md5 ) )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }

                    if( !pfs.updateMD5FileEnd() )
                    {
                        pfs.releaseASFile( m_ctxfile.asfile.getDesc() );
                        m_ctxfile.asfile = null;
                        return false;
                    }
                }
            }

            // 4. 更新用户文件大小信息
            {
                long lAllUserFileSize = pfs.getContextData().getAllUserFileSize();
                lAllUserFileSize += m_ctxfile.fi.fi.lSize;
                pfs.getContextData().setAllUserFileSize(lAllUserFileSize);
            }

            // 5. 释放ASFile
            Assert.AST( m_ctxfile.asfile != null );
            Assert.AST( m_ctxfile.asfile.isInitialized() );
            // The data-file handle is handed back to the PFS pool, not closed directly; it is
            // nulled only when the pool accepts it.
            if( m_ctxfile.asfile.isInitialized() )
            {
                if( !pfs.releaseASFile( m_ctxfile.asfile.getDesc() ) )
                    return false;
                m_ctxfile.asfile = null;
            }

            // 6. 注册FileInfo
            if( getDesc().fr.bWrite )
            {
                Assert.AST( AlgoPath.getRight(m_desc.strFileName).compareTo(m_ctxfile.fi.fi.strFileName) == 0 );

                // An empty file owns no chunk, so its location is cleared before registration.
                if( m_ctxfile.fi.fi.lSize == 0 )
                    m_ctxfile.fi.fli.reset();

                // Registration under the full path is what makes a written file visible to later
                // reads in the session.
                if( !m_session.registFI( m_desc.strFileName, m_ctxfile.fi ) )
                    return false;
            }

            // 7. 将写信息更新到日志文件
            if( getDesc().fr.bWrite )
            {
                PFSContextWriteInfo ctxWriteInfo    = m_session.getPFS().getContextWriteInfo();
                PFSFileWriteInfo    finder          = new PFSFileWriteInfo();
                finder.strFileName      = m_desc.strFileName;
                finder.nDataFileIndex   = m_ctxfile.fi.fli.nDataFileIndex;
                finder.lLocation        = m_ctxfile.fi.fli.lLocation;
                // A write-info entry is added only when none exists yet for this data file index
                // and offset, and only for non-empty files, so a reused chunk already logged is
                // not logged again.
                if(    ctxWriteInfo.listWriteInfoByLoc.find(finder) == null
                    && m_ctxfile.fi.fi.lSize > 0 )
                {
                    PFSDesc desc = getSession().getPFS().getDesc();

                    Time time;

                    // 未设置取时器时，自动填入系统时间
                    if( desc.timeGetter == null )
                    {
                        time = new Time();
                        time.fillBySystemTime();
                    }
                    else
                    {
                        time = desc.timeGetter.getTime();
                    }

                    // Reused data has no running md5, so the descriptor's md5 that selected the
                    // reused chunk is recorded instead.
                    AlgoMD5 md5 = m_ctxfile.md5;
                    if( md5 == null )
                        md5 = m_desc.md5;
                    if( !m_session.getPFS().updateWriteInfo( m_desc.strFileName,
                                                                           m_ctxfile.fi,
                                                                           md5,
                                                                           time ) )
                        return false;
                }
            }

            // Clearing the context, descriptor and flag lets this object be initialized again for
            // another file.
            m_ctxfile.reset();
            m_desc = null;
            m_bInitialized = false;
            bResult = true;

            if( bTPRet )
                tp.end( 2, "PFS::PFSFile::release()" );
        }

        return bResult;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public PFSFileDesc getDesc()
    {
        return m_desc;
    }

    /**
     * @brief   获取正在操作的文件的信息
     * @return  返回文件信息
     */
    public PFSFileInfo getInfo()
    {
        // Returns the live info object, so its size follows later writes.
        return !isInitialized() ? null : m_ctxfile.fi.fi;
    }

    /**
     * @brief   获取文件位置
     * @return  返回文件位置
     */
    public PFSFileLocation getLocation()
    {
        // Returns a new location object each call, copying the data file index and offset; null
        // when not initialized.
        PFSFileLocation     ret     = null;

        if( !isInitialized() )
            ret = null;
        else
        {
            ret = new PFSFileLocation();
            ret.nDataFileIndex  = m_ctxfile.fi.fli.nDataFileIndex;
            ret.lLocation       = m_ctxfile.fi.fli.lLocation;
        }

        return ret;
    }

    /**
     * @brief   获取文件大小
     * @return  返回文件大小
     */
    public long getSize()
    {
        // Logical payload size, excluding chunk head and tail; -1 when not initialized.
        return !isInitialized() ? -1 : m_ctxfile.fi.fi.lSize;
    }

    /**
     * @brief   读
     * @param   buffer      - 结果缓冲区;
     * @param   lOffset     - buffer中的偏移量;
     * @param   lSize       - 内存中的长度
     * @return  返回实际读取到长度，返回-1表示有错误发生
     */
    public long read( byte[] buffer, long lOffset, long lSize )
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin( 2, "PFS::PFSFile::read()" );
        long        lRet    = -1;
        long        lASFilePointer;

        do
        {
            // 1. 上下文未初始化，错误返回
            if( !isInitialized() )
                break;

            // 2. 参数错误
            if( buffer == null )
                break;

            // 3. 权限检测
            if( !getDesc().fr.bRead )
                break;

            // 4. 计算实际可以读取的个数
            long nPracReadSize;
            {
                Assert.AST( m_ctxfile.lFilePointer >= 0 );
                Assert.AST( m_ctxfile.lFilePointer <= m_ctxfile.fi.fi.lSize );
                // Reads are clipped to what remains; e.g. size 100, pointer 90, request 50 gives
                // 10 bytes, and at pointer 100 the call returns 0.
                long lReadAbleSize = m_ctxfile.fi.fi.lSize-m_ctxfile.lFilePointer;
                nPracReadSize = Math.min(lReadAbleSize,lSize);
                Assert.AST( nPracReadSize >= 0 );
                if( nPracReadSize == 0 )
                {
                    lRet = 0;
                    break;
                }
            }

            // 5. 读
            Assert.AST( m_ctxfile.asfile != null );
            {
                // The data file handle is shared state whose position may have moved, so it is
                // repositioned to this file's payload offset before each read.
                lASFilePointer = getASFilePointer();
                if( m_ctxfile.asfile.tell() != lASFilePointer )
                    if( !m_ctxfile.asfile.seek( lASFilePointer, ASFile.SEEK_TYPE.BEGIN ) )
                        break;

            }
            // The logical pointer advances by the bytes actually read, not by the request, so
            // short reads stay consistent.
            lRet = m_ctxfile.asfile.read( buffer, lOffset, nPracReadSize );
            if( lRet != -1 )
                m_ctxfile.lFilePointer += lRet;
        }while(false);

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::read()" );
        return lRet;
    }

    /**
     * @brief   写
     * @param   buffer      - 需要写入的缓冲区
     * @param   lOffset     - buffer缓冲区中的偏移
     * @param   lSize       - 写入的大小
     * @return  返回实际写入长度，一般情况等于lSize，返回-1表示有错误发生
     */
    public long write( byte[] buffer, long lOffset, long lSize )
    {
        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin( 2, "PFS::PFSFile::write()" );
        long        lRet        = -1;

        do
        {
            // 1. 上下文未初始化，返回错误
            if( !isInitialized() )
                break;

            // 2. 参数错误
            if( buffer == null )
                break;

            // 3. 权限检测
            if( !getDesc().fr.bWrite )
                break;

            // 4. 如果数据已经存在，直接返回成功
            if( m_ctxfile.bDataExist )
            {
                m_ctxfile.lFilePointer += lSize;
                lRet = lSize;
                break;
            }

            // 5. 定位
            Assert.AST( m_ctxfile.asfile != null );
            {
                // Maps the logical pointer onto the data file before writing, as read does.
                long lASFilePointer = getASFilePointer();
                if( m_ctxfile.asfile.tell() != lASFilePointer )
                    if( !m_ctxfile.asfile.seek( lASFilePointer, ASFile.SEEK_TYPE.BEGIN ) )
                        break;
            }

            // 6. 写入
            {
                long ret = m_ctxfile.asfile.write( buffer, lOffset, lSize );
                if( ret == -1 )
                {
                    lRet = -1;
                }
                // 7. 更新当前文件读写指针和大小信息
                else
                {
                    // Any write not starting at the current end, whether over older bytes or after
                    // seeking past the end, makes the running md5 wrong, so it is reset and left
                    // for release to recompute.
                    if( m_ctxfile.lFilePointer != m_ctxfile.fi.fi.lSize )
                    {
                        m_bExistWriteCover  = true;
                        m_ctxfile.md5.reset();
                    }

                    // 7.2. 更新md5
                    if( !m_bExistWriteCover )
                    {
                        // The md5 is fed only while every write has been sequential; the casts
                        // assume offset and length fit in an int.
                        if( !m_ctxfile.md5.update( buffer, (int)lOffset, (int)ret ) )
                        {
                            Assert.AST(false);
                            lRet = -1;
                            break;
                        }
                    }

                    m_ctxfile.lFilePointer += ret;

                    // 7.3. 如果当前文件读写指针大于大小信息，更新大小信息
                    if(     m_desc.fr.bWrite
                        &&  !m_ctxfile.bDataExist
                        &&  m_ctxfile.fi.fi.lSize < m_ctxfile.lFilePointer )
                    {
                        m_ctxfile.fi.fi.lSize = m_ctxfile.lFilePointer;
                    }

                    // Reports the requested size, not the count returned by the AS file.
                    lRet = lSize;
                }
            }
        }while(false);

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::write()" );
        return lRet;
    }

    /**
     * Each typed reader reads a fixed number of bytes through read, throws when fewer arrive and
     * returns its default value if conversion fails.
     */
    public boolean readBoolean() throws CEDataNotEnoughException
    {
        boolean ret = true;
        byte[]  bytes = new byte[1];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2boolean(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public byte readByte() throws CEDataNotEnoughException
    {
        byte    ret = 0;
        byte[]  bytes = new byte[1];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2byte(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public short readShort() throws CEDataNotEnoughException
    {
        short   ret     = 0;
        byte[]  bytes   = new byte[2];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2short(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public int readInt() throws CEDataNotEnoughException
    {
        int     ret     = 0;
        byte[]  bytes   = new byte[4];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2int(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public long readLong() throws CEDataNotEnoughException
    {
        long    ret     = 0;
        byte[]  bytes   = new byte[8];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2long(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public float readFloat() throws CEDataNotEnoughException
    {
        float   ret     = 0.0f;
        byte[]  bytes   = new byte[4];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2float(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public double readDouble() throws CEDataNotEnoughException
    {
        double  ret     = 0.0;
        byte[]  bytes   = new byte[8];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2double(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    public char readChar() throws CEDataNotEnoughException
    {
        char    ret     = 0;
        byte[]  bytes   = new byte[2];

        if( read( bytes, 0, bytes.length ) != bytes.length )
            throw new CEDataNotEnoughException();
        try
        {
            ret = AlgoConv.bytes2char(bytes, 0, bytes.length);
        }
        catch(CEDataConvertException e)
        {
        }

        return ret;
    }

    /**
     * Format is a 2-byte length from readShort followed by that many UTF-8 bytes. A length that is
     * negative as a short makes the array allocation throw, and the generic catch then returns
     * null; only a short length prefix is rethrown.
     */
    public String readStringUTF8() throws CEDataNotEnoughException
    {
        String  ret     = null;

        try
        {
            short   sLen    = readShort();
            byte[]  bytes   = new byte[sLen];

            // The count returned here is not checked, so a short payload leaves zero bytes at the
            // end of the decoded text.
            read( bytes, 0, bytes.length );
            ret = new String( bytes, "utf-8" );
        }
        catch( CEDataNotEnoughException e )
        {
            throw e;
        }
        catch( Exception e )
        {
        }

        return ret;
    }

    /**
     * Each typed writer converts the value to a fixed-size byte array and succeeds only when write
     * reports the whole array written.
     */
    public boolean writeBoolean( boolean val )
    {
        byte[]  bytes = new byte[1];

        try
        {
            AlgoConv.boolean2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeByte( byte val )
    {
        byte[]  bytes = new byte[1];

        try
        {
            AlgoConv.byte2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeShort( short val )
    {
        byte[]  bytes = new byte[2];

        try
        {
            AlgoConv.short2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeInt( int val )
    {
        byte[]  bytes = new byte[4];

        try
        {
            AlgoConv.int2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeLong( long val )
    {
        byte[]  bytes = new byte[8];

        try
        {
            AlgoConv.long2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeFloat( float val )
    {
        byte[]  bytes = new byte[4];

        try
        {
            AlgoConv.float2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeDouble( double val )
    {
        byte[]  bytes = new byte[8];

        try
        {
            AlgoConv.double2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    public boolean writeChar( char val )
    {
        byte[]  bytes = new byte[2];

        try
        {
            AlgoConv.char2bytes( val, bytes, 0, bytes.length );
        }
        catch( CEDataConvertException e ){}

        return ( write( bytes, 0, bytes.length ) == bytes.length );
    }

    /**
     * Writes the UTF-8 byte length through writeShort, then the bytes; the result is true only
     * when every payload byte was written, and any encoding exception leaves it false.
     */
    public boolean writeStringUTF8( String str )
    {
        boolean ret = false;

        Assert.AST( str != null );
        if( str != null )
        {
            try
            {
                byte[] bytes = str.getBytes( "utf-8" );
                Assert.AST( bytes.length < 0xffff );
                writeShort( (short)bytes.length );
                if( write( bytes, 0, bytes.length ) == bytes.length )
                    ret = true;
            }
            catch( Exception e ){}
        }


        return ret;
    }

    /**
     * Moves only the logical pointer; the data file handle is repositioned lazily by the next read
     * or write.
     */
    public boolean seek( long lOffset, SEEK_TYPE pst )
    {
        TestPerf    tp              = TestPerf.getInstance();
        boolean     bTPRet          = tp.begin( 2, "PFS::PFSFile::seek()" );
        boolean     bResult         = false;

        do
        {
            // 1. 上下文未初始化，错误返回
            if( !isInitialized() )
                break;

            long    lPracOffset     = 0;
            boolean bError          = false;

            switch( pst )
            {
            case BEGIN:
                lPracOffset = lOffset;
                break;
            case END:
                // END and CURRENT add the offset to the size or the pointer; e.g. size 100 with
                // END and -10 gives 90.
                lPracOffset = m_ctxfile.fi.fi.lSize + lOffset;
                break;
            case CURRENT:
                lPracOffset = m_ctxfile.lFilePointer + lOffset;
                break;
            default:
                bError = true;
                break;
            }

            // 2. 参数错误返回
            if( bError )
                break;

            // 3. 偏移位置错误返回
            if( lPracOffset < 0 )
                break;

            // 4. 写模式可以拓展文件大小
            if( getDesc().fr.bWrite )
            {
                m_ctxfile.lFilePointer = lPracOffset;
                bResult = true;
            }
            // 5. 只读模式偏移位置不能超过文件大小
            else if( !getDesc().fr.bRead )
            {
                Assert.AST(false);
                break;
            }
            else if( lPracOffset <= m_ctxfile.fi.fi.lSize )
            {
                m_ctxfile.lFilePointer = lPracOffset;
                bResult = true;
            }
        }while(false);

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::seek()" );
        return bResult;
    }

    public long tell()
    {
        return !isInitialized() ? -1 : m_ctxfile.lFilePointer;
    }

    /**
     * @brief   刷新缓冲区到存储介质
     * @return  成功返回true
     */
    public boolean flush()
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin( 2, "PFS::PFSFile::flush()" );
        boolean     bResult = false;

        do
        {
            // 1. 上下文未初始化，错误返回
            if( !isInitialized() )
                break;

            // 2. 权限检测
            if( !getDesc().fr.bWrite )
                break;

            // 3.1. 如果目标数据文件已经存在，什么也不用做
            if( m_ctxfile.bDataExist )
                bResult = true;
            else
                bResult = m_ctxfile.asfile.flush();
        }while(false);

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::flush()" );
        return bResult;
    }

    /**
     * Works only on an initialized file and leaves the rest to the session's close, passing back
     * its result.
     */
    public boolean close()
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin( 2, "PFS::PFSFile::close()" );
        boolean     bResult = false;

        if(     isInitialized()
            &&  m_session.close( this ) )
            bResult = true;

        if( bTPRet )
            tp.end( 2, "PFS::PFSFile::close()" );
        return bResult;
    }

    /**
     * @brief   取消用户操作
     */
    public void cancel( boolean bCancel )
    {
        m_bCancel = bCancel;
    }

    private boolean isCancel()
    {
        return m_bCancel;
    }

    protected PFSContextFile getContextFile()
    {
        return m_ctxfile;
    }

    /**
     * Physical offset of the logical pointer: chunk start plus head size plus pointer; e.g.
     * lLocation 1000 and pointer 10 give 1010 plus the chunk head size.
     */
    private long getASFilePointer()
    {
        return m_ctxfile.fi.fli.lLocation
                + PFS.getFileChunkHeadSize()
                + m_ctxfile.lFilePointer;
    }
}
