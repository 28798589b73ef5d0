/*
 * Wraps a local RAFileLocal behind the ASFile interface and keeps its own copies of the file size
 * and position, which size and position queries return. initialize opens the file under the
 * session's root path in "rw" or "r" mode and loads the size. read, write, seek and setSize call
 * the backend first, then update the cached values, then call the base method. Unlike a
 * permission-checked variant, CheckWorkAble here needs only an initialized, begun session and an
 * initialized file. close asks the session to close this handle before the base close.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

//======================================================
//    本地实现的文件存取接口
//------------------------------------------------------
public class ASFileLocal extends ASFile
{
    //=========================================
    //    构造/析构
    //-----------------------------------------
    public      ASFileLocal( ASSession session )
    {
        super( session );
    }

    //=========================================
    //    初始化与释放
    //-----------------------------------------
    //!===ASFile interface
    public boolean  initialize( ASFileDesc desc )
    {
        // end runs only when begin returned true, and the loop below leaves only by break, so the
        // check after it is always reached.
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::initialize()" );
        boolean        bResult  = false;

        do
        {
            // Fails on a null or invalid descriptor, on an already initialized file, or outside a
            // begun session, leaving bResult false.
            if( desc==null || !desc.isValid() || isInitialized() || !getSession().isInitialized() || !getSession().isBegin() )
                break;

            String      strMode = new String();
            // With both read and write granted, the mode is "rw"; desc.isValid() has already
            // ensured at least one of the two.
            if( desc.fr.bWrite )
                strMode     = "rw";
            else if( desc.fr.bRead )
                strMode     = "r";
            else
                Assert.AST( false );

            // Root path and file name are simply concatenated; no separator is added and a leading
            // "./" is kept as is.
            String      strPracFileName = new String( getSession().getDesc().strRootPath+desc.strFileName );

            // 连接后端
            m_file  = new RAFileLocal();

            // A failed open skips the base initialize and returns false.
            if( !m_file.open( strPracFileName, strMode ) )
                break;

            // The size is loaded whenever reading or writing is allowed, so an existing file keeps
            // its real size.
            if( desc.fr.bRead || desc.fr.bWrite )
                m_lSize = m_file.getSize();

            // Base initialization runs only after the backend opened and the size was read, and
            // its result is returned.
            bResult     = super.initialize( desc );
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::initialize()" );

        return bResult;
    }

    //!===ASFile interface
    public boolean  release()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::release()" );
        boolean        bResult  = false;

        do
        {
            // release requires the session still begun; the backend closes first, and if that
            // fails the base release is skipped and false is returned.
            if( !isInitialized() || !getSession().isInitialized() || !getSession().isBegin() )
                break;
            if( !m_file.close() )
                break;
            bResult     = super.release();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::release()" );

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
            // A failed backend resize returns false and leaves the cached values as they were.
            if( !m_file.setSize( lSize ) )
                break;

            // After a successful resize, the pointer is taken from the backend's tell() and the
            // cached size is set to lSize, whatever the base setSize returned.
            bResult     = super.setSize( lSize );
            m_lFilePointer  = m_file.tell();
            m_lSize     = lSize;
        } while( false );

        return bResult;
    }

    //!===ASFile interface
    public long     getSize()
    {
        // Returns the cached size rather than asking the backend; -1 means the file is not usable.
        if( !CheckWorkAble() )
            return -1;

        return m_lSize;
    }

    //!===ASFile interface
    public long     read( byte data[], long lOffset, long lSize )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::read()" );
        long           lRet     = -1;

        do
        {
            if( !CheckWorkAble() )
                break;
            // A non-positive length or a missing read right gives -1 before any backend call.
            if( lSize <= 0 || !getDesc().fr.bRead )
                break;

            // The offset and length are narrowed to int for the backend.
            long           lReaded  = m_file.read( data, (int)lOffset, (int)lSize );
            if( lReaded == -1 )
                break;

            // The base read gets the real count, and the pointer moves by it: pointer 0, request
            // 50, 30 read gives pointer 30. A count of 0 leaves it unchanged.
            lRet = super.read( data, (int)lOffset, (int)lReaded );
            if( lReaded > 0 )
                m_lFilePointer  += lReaded;
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::read()" );

        return lRet;
    }

    //!===ASFile interface
    public long     write( byte data[], long lOffset, long lSize )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::write()" );
        long           lRet     = -1;

        do
        {
            if( !CheckWorkAble() )
                break;
            // A non-positive length or a missing write right gives -1.
            if( lSize <= 0 || !getDesc().fr.bWrite )
                break;
            // Unless exactly lSize bytes were written, -1 is returned and the cached pointer and
            // size stay as they were.
            if( m_file.write( data, (int)lOffset, (int)lSize ) != lSize )
                break;

            lRet    = super.write( data, lOffset, lSize );
            // Size 100, pointer 95, write 10: pointer 105 and size 105. At pointer 0 the same
            // write leaves the size at 100.
            m_lFilePointer  += lSize;
            if( m_lFilePointer > m_lSize )
                m_lSize = m_lFilePointer;
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::write()" );

        return lRet;
    }

    //!===ASFile interface
    public boolean  seek( long lOffset, SEEK_TYPE st )
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::seek()" );
        // The timing pair wraps the single internalSeek call.
        boolean        bResult  = internalSeek( lOffset, st );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::seek()" );

        return bResult;
    }

    /**
     * Updates the backend position, then the cached pointer, then calls the base seek. A target
     * past the end resizes the backend and raises the cached size, so a seek can lengthen the
     * file. Returns inside the switch give false immediately and skip the base seek.
     */
    private boolean internalSeek( long lOffset, SEEK_TYPE st )
    {
        boolean     bResult  = false;

        do
        {
            if( !CheckWorkAble() )
                break;

            // A zero move from the current position goes straight to the base seek with no backend
            // call.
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

                    // Size 100, BEGIN 120: the backend is resized to 120 and the pointer and size
                    // become 120. BEGIN 60 only moves the pointer.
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
                        // Size 100 with offset -25 gives 75; offset -150 gives -50 and fails.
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
                        // Size 100 with offset 10 resizes to 110 and sets the pointer and size to
                        // 110.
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
                        // Pointer 50 with offset -20 gives 30; offset -60 gives -10 and is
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
                        // Pointer 90, size 100, offset 30: the file is resized to 120 before the
                        // seek, and the cached size keeps 120 even if that seek then fails.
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
                // An unexpected SEEK_TYPE trips the assert, then reaches the base seek without any
                // backend move.
                Assert.AST( false );
                break;
            }

            // The cached pointer has already moved by now, so a false result from the base seek
            // leaves it at the new position.
            bResult     = super.seek( lOffset, st );
        } while( false );

        return bResult;
    }

    //!===ASFile interface
    public long     tell()
    {
        // Returns the cached pointer, or -1 when not usable.
        if( !CheckWorkAble() )
            return -1;

        return m_lFilePointer;
    }

    //!===ASFile interface
    public boolean  flush()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::flush()" );
        boolean        bResult  = false;
        do
        {
            if( !CheckWorkAble() )
                break;
            // The backend flushes first; if it fails, the base flush is skipped and false is
            // returned.
            if( !m_file.flush() )
                break;
            bResult     = super.flush();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::flush()" );

        return bResult;
    }

    //!===ASFile interface
    public boolean  close()
    {
        TestPerf       tp       = TestPerf.getInstance();
        boolean        bTPRet   = tp.begin( 3,  "AS::ASFileLocal::close()" );
        boolean        bResult  = false;

        do
        {
            if( !CheckWorkAble() )
                break;
            // The session closes this handle first, and only on success does the base close run.
            if( !getSession().close( this ) )
                break;
            bResult     = super.close();
        } while( false );

        if( bTPRet )
            tp.end( 3,  "AS::ASFileLocal::close()" );

        return bResult;
    }

    //--内部方法-----------------------------------------
    private boolean     CheckWorkAble()
    {
        boolean        bResult  = false;
        do
        {
            // Only the session state and this file's own initialization are checked here; no
            // permission state is consulted.
            if( !getSession().isInitialized() || !getSession().isBegin() )
                break;

            if( !isInitialized() )
                break;

            return true;
        } while( false );

        return bResult;
    }

    //--成员变量-----------------------------------------
    private RAFileLocal                                 m_file          = null;
    /**
     * The cached length: read in initialize, raised by writes and seeks past the end, and replaced
     * by setSize.
     */
    private long                                        m_lSize         = 0;
    /**
     * The cached position: advanced by read and write, set by seek, and re-read from the backend
     * in setSize.
     */
    private long                                        m_lFilePointer  = 0;
}
