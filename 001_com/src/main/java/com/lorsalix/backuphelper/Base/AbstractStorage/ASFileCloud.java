/*
 * Wraps a cloud-backed RAFile behind the ASFile interface and keeps the file's size and position
 * in its own fields, so it does not ask the backend each time. initialize opens the backend under
 * the session's root path and loads the size. read, write, seek and setSize first call the
 * backend, then update the cached size and pointer, then call the matching base method. Every
 * operation first passes CheckWorkAble, which also resolves the session's permission state, so
 * calls work only while this file is initialized and the session is initialized and begun. close
 * hands the file back to the session before the base close runs.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.RAFile.RAFile;
import com.lorsalix.backuphelper.Base.RAFile.RAFileCloud;
import com.lorsalix.backuphelper.Base.RAFile.RAFileCloudEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

//======================================================
//    云端实现的文件存取接口
//------------------------------------------------------
public class ASFileCloud extends ASFile
{
    //=========================================
    //    构造/析构
    //-----------------------------------------
    public      ASFileCloud( ASSession session )
    {
        super( session );
    }

    //=========================================
    //    初始化与释放
    //-----------------------------------------
    //!===ASFile interface
    public boolean  initialize( ASFileDesc desc )
    {
        // end is called only when begin returned true, and the do/while(false) block below leaves
        // by break, never by return, so that check is always reached.
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::initialize()" );
        boolean        bResult  = false;

        do
        {
            // Rejects a null or invalid descriptor, a second initialize on an already initialized
            // file, and any call outside a begun session; each of these leaves bResult false.
            if( desc==null || !desc.isValid() || isInitialized() || !getSession().isInitialized() || !getSession().isBegin() )
                break;

            String      strMode = new String();
            // Write right takes priority, so a descriptor with both read and write opens in "rw";
            // desc.isValid() has already required at least one of the two.
            if( desc.fr.bWrite )
                strMode     = "rw";
            else if( desc.fr.bRead )
                strMode     = "r";
            else
                Assert.AST( false );

            // The backend path is the session root joined to the file name by plain concatenation,
            // with no separator inserted.
            String      strPracFileName = new String( getSession().getDesc().strRootPath+desc.strFileName );
            // A leading "./" is dropped: root "./" with name "a/b.dat" gives "./a/b.dat" and then
            // "a/b.dat".
            if( strPracFileName.startsWith( "./" ) )
                strPracFileName = strPracFileName.substring(2);

            // 连接后端
            if( desc.bShare )
                m_file  = new RAFileCloud();
            else
                m_file  = new RAFileCloudEx();

            // When the backend cannot open the file, the base initialize is skipped and false is
            // returned.
            if( !m_file.open( strPracFileName, strMode ) )
                break;

            // The size is loaded whenever reading or writing is allowed, so an existing file keeps
            // its real size.
            if( desc.fr.bRead || desc.fr.bWrite )
                m_lSize = m_file.getSize();

            // Base initialization runs only after the backend opened and the size was loaded, and
            // its result becomes the return value.
            bResult     = super.initialize( desc );
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::initialize()" );

        return bResult;
    }

    //!===ASFile interface
    public boolean  release()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::release()" );
        boolean        bResult  = false;

        do
        {
            // release needs the session still begun; the backend is closed before the base
            // release, and a failed backend close returns false without calling the base.
            if( !isInitialized() || !getSession().isInitialized() || !getSession().isBegin() )
                break;
            if( !m_file.close() )
                break;
            bResult     = super.release();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::release()" );

        return bResult;
    }

    //=========================================
    //    文件操作
    //-----------------------------------------
    //!===ASFile interface
    public boolean  setSize( long lSize )
    {
        boolean        bResult  = false;

        do
        {
            if( !CheckWorkAble() )
                break;
            // The backend is resized first; a failure here leaves the cached size and pointer
            // unchanged.
            if( !m_file.setSize( lSize ) )
                break;

            // The cached pointer is re-read from the backend's tell() rather than kept, and the
            // cached size is set even when the base setSize returns false.
            bResult     = super.setSize( lSize );
            m_lFilePointer  = m_file.tell();
            m_lSize     = lSize;
        } while( false );

        return bResult;
    }

    //!===ASFile interface
    public long     getSize()
    {
        // Returns the cached size, not a backend query; -1 means the file is not usable and must
        // not be taken as a size.
        if( !CheckWorkAble() )
            return -1;

        return m_lSize;
    }

    //!===ASFile interface
    public long     read( byte data[], long lOffset, long lSize )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::read()" );
        long           lRet     = -1;

        do
        {
            if( !CheckWorkAble() )
                break;
            // A zero or negative length, or a descriptor without read right, gives -1 before the
            // backend is touched.
            if( lSize <= 0 || !getDesc().fr.bRead )
                break;

            // The offset and length are narrowed to int for the backend call.
            long           lReaded  = m_file.read( data, (int)lOffset, (int)lSize );
            if( lReaded == -1 )
                break;

            // The base read gets only the count actually read, and the pointer moves by that
            // count: at pointer 40, asking for 100 and getting 60 leaves the pointer at 100; a
            // count of 0 leaves it in place.
            lRet = super.read( data, (int)lOffset, (int)lReaded );
            if( lReaded > 0 )
                m_lFilePointer  += lReaded;
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::read()" );

        return lRet;
    }

    //!===ASFile interface
    public long     write( byte data[], long lOffset, long lSize )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::write()" );
        long           lRet     = -1;

        do
        {
            if( !CheckWorkAble() )
                break;
            // A zero or negative length, or a descriptor without write right, gives -1 with no
            // backend call.
            if( lSize <= 0 || !getDesc().fr.bWrite )
                break;
            // A short write counts as failure: unless the backend wrote exactly lSize bytes, -1 is
            // returned and neither pointer nor size changes.
            if( m_file.write( data, (int)lOffset, (int)lSize ) != lSize )
                break;

            lRet    = super.write( data, lOffset, lSize );
            // The pointer advances by the full length and the size grows only past the end: size
            // 100, pointer 90, 20 bytes give pointer 110 and size 110; at pointer 10 the size
            // stays 100.
            m_lFilePointer  += lSize;
            if( m_lFilePointer > m_lSize )
                m_lSize = m_lFilePointer;
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::write()" );

        return lRet;
    }

    //!===ASFile interface
    public boolean  seek( long lOffset, SEEK_TYPE st )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::seek()" );
        // All the seek logic sits in internalSeek, so the timing pair wraps one call.
        boolean        bResult  = internalSeek( lOffset, st );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::seek()" );

        return bResult;
    }

    /**
     * Moves the backend, then the cached pointer, then calls the base seek. Any target beyond the
     * end first resizes the backend and the cached size, so seeking can grow the file. The early
     * returns inside the switch give false and skip the base seek.
     */
    private boolean internalSeek( long lOffset, SEEK_TYPE st )
    {
        boolean     bResult  = false;

        do
        {
            if( !CheckWorkAble() )
                break;

            // A zero move from the current position needs no backend call and goes straight to the
            // base seek.
            if( lOffset==0 && st==SEEK_TYPE.CURRENT )
            {
                bResult     = super.seek( lOffset, st );
                break;
            }
            switch( st )
            {
            case BEGIN:
                do
                {
                    // A negative absolute position is refused.
                    if( lOffset < 0 )
                        return bResult;

                    // Size 100, seek BEGIN 150: the backend is resized to 150, and the pointer and
                    // size both become 150. Seek BEGIN 100 only moves the pointer.
                    if( lOffset > getSize() )
                    {
                        if( m_file.setSize( lOffset ) && m_file.seek( lOffset ) )
                        {
                            m_lFilePointer  = lOffset;
                            m_lSize         = m_lFilePointer;
                        }
                        else
                            return bResult;
                    }
                    else
                    {
                        if( m_file.seek( lOffset ) )
                            m_lFilePointer  = lOffset;
                        else
                            return bResult;
                    }
                } while( false );
                break;

            case END:
                do
                {
                    if( lOffset < 0 )
                    {
                        // The target is size plus offset: size 100 with offset -30 gives 70;
                        // offset -130 gives -30 and fails.
                        long        lOffsetBegin    = lOffset + getSize();
                        if( lOffsetBegin < 0 )
                            return bResult;
                        if( !m_file.seek( lOffsetBegin ) )
                            return bResult;
                        m_lFilePointer  = lOffsetBegin;
                    }
                    else if( lOffset == 0 )
                    {
                        if( !m_file.seek( getSize() ) )
                            return bResult;
                        m_lFilePointer  = getSize();
                    }
                    else
                    {
                        // A positive offset from the end grows the file: size 100 with offset 5
                        // resizes to 105 and leaves the pointer and size at 105.
                        long        lOffsetBegin    = lOffset + getSize();
                        if( !m_file.setSize( lOffsetBegin ) || !m_file.seek( lOffsetBegin ) )
                            return bResult;
                        m_lFilePointer  = lOffsetBegin;
                        m_lSize         = m_lFilePointer;
                    }
                } while( false );
                break;

            case CURRENT:
                do
                {
                    if( lOffset < 0 )
                    {
                        // Pointer 30 with offset -20 gives 10; offset -40 gives -10 and is
                        // refused.
                        long        lOffsetBegin    = tell() + lOffset;
                        if( lOffsetBegin < 0 )
                            return bResult;
                        if( !m_file.seek( lOffsetBegin ) )
                            return bResult;
                        m_lFilePointer  = lOffsetBegin;
                    }
                    else if( lOffset > 0 )
                    {
                        long        lOffsetBegin    = tell() + lOffset;
                        // Moving forward past the end resizes first: pointer 80, size 100, offset
                        // 50 give size 130 and then pointer 130. If that seek fails, the cached
                        // size already holds 130.
                        if( lOffsetBegin > getSize() )
                        {
                            if( !m_file.setSize( lOffsetBegin ) )
                                return bResult;
                            m_lSize     = lOffsetBegin;
                        }
                        if( m_file.seek( lOffsetBegin ) )
                            m_lFilePointer  = lOffsetBegin;
                        else
                            return bResult;
                    }
                } while( false );
                break;

            default:
                // Any other SEEK_TYPE trips the assert and then reaches the base seek with no
                // backend move.
                Assert.AST( false );
                break;
            }

            // The cached pointer is already updated here, so a false result from the base seek
            // leaves it at the new position.
            bResult     = super.seek( lOffset, st );
        } while( false );

        return bResult;
    }

    //!===ASFile interface
    public long     tell()
    {
        // Returns the cached pointer, or -1 when the file is not usable.
        if( !CheckWorkAble() )
            return -1;

        return m_lFilePointer;
    }

    //!===ASFile interface
    public boolean  flush()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::flush()" );
        boolean        bResult  = false;
        do
        {
            if( !CheckWorkAble() )
                break;
            // The backend is flushed before the base; a backend failure returns false without the
            // base flush.
            if( !m_file.flush() )
                break;
            bResult     = super.flush();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::flush()" );

        return bResult;
    }

    //!===ASFile interface
    public boolean  close()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileCloud::close()" );
        boolean        bResult  = false;

        do
        {
            if( !CheckWorkAble() )
                break;
            // The session closes this handle first, and the base close runs only if the session
            // reports success.
            if( !getSession().close( this ) )
                break;
            bResult     = super.close();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileCloud::close()" );

        return bResult;
    }

    //--内部方法-----------------------------------------
    private boolean     CheckWorkAble()
    {
        boolean        bResult  = false;
        do
        {
            // The checks run in this order: session initialized and begun, permission not refused,
            // then this file initialized. true comes only when all of them pass.
            if( !getSession().isInitialized() || !getSession().isBegin() )
                break;
            if( getSession().getPermissionState() == ASSession.STATE_PERMISSION.REFUSE )
                break;
            // An UNKNOW permission is settled by waitPermissionState, and only an ALLOW result
            // lets the operation go on.
            if( getSession().getPermissionState() == ASSession.STATE_PERMISSION.UNKNOW )
                if( getSession().waitPermissionState() != ASSession.STATE_PERMISSION.ALLOW )
                    break;
            if( !isInitialized() )
                break;

            return true;
        } while( false );

        return bResult;
    }

    //--成员变量-----------------------------------------
    private RAFile                                      m_file          = null;
    /**
     * The cached file length: loaded in initialize, raised by write and by seeks past the end, and
     * set by setSize. getSize returns it without asking the backend.
     */
    private long                                        m_lSize         = 0;
    /**
     * The cached position: moved by read, write and seek, and re-read from the backend in setSize.
     */
    private long                                        m_lFilePointer  = 0;
}
