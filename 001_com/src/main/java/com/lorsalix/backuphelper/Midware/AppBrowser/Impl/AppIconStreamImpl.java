package com.lorsalix.backuphelper.Midware.AppBrowser.Impl;

import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

import java.io.RandomAccessFile;

/**
 * File-backed icon stream. Between create() and destroy(), it holds one open RandomAccessFile.
 */
public class AppIconStreamImpl implements AppIconStream   {
    public AppIconDesc          m_AppIconDesc;
    public RandomAccessFile     m_file;
    /**
     * Advanced by each successful read(), so getRemainSize() returns what is still unread.
     */
    public int                  m_nOffset;

    ///////////////////////////////////////////////////////////////////////////
    //	Name:		AppIconStreamImpl::AppIconStreamImpl
    //	Action:		构造函数
    //	Param:
    //		N/A
    //	Return:
    //		N/A
    ///////////////////////////////////////////////////////////////////////////
    public AppIconStreamImpl()
    {
        m_file = null;
        m_AppIconDesc = new AppIconDesc( );
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		AppIconStreamImpl::create
    //	Action:		创建stream
    //	Param:
    //		[IN] AppIconDesc iconDesc
    //	Return:
    //		bool
    ///////////////////////////////////////////////////////////////////////////
    public boolean create( AppIconDesc iconDesc )
    {
        boolean bResult = false;

        // A second create() without destroy() returns false and keeps the first file open.
        if( m_file == null )
        {
            try {
                // Passing a null iconDesc or a bad path ends up in the catch, and the method
                // returns false.
                m_file = new RandomAccessFile(iconDesc.strName, "r");
                if (m_file == null)
                    return bResult;
            }
            catch( Exception e )
            {
                return bResult;
            }

            // The descriptor is copied only once the file has opened successfully.
            m_AppIconDesc.assign( iconDesc );

            bResult = true;
        }

        return bResult;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		destroy
    //	Action:		销毁一个stream
    //	Param:
    //		N/A
    //	Return:
    //		bool					///< 是否成功
    ///////////////////////////////////////////////////////////////////////////
    public boolean destroy( )
    {
        boolean bResult = false;

        // Returns false if nothing was open, or if close() threw. In the second case m_file stays
        // set.
        if( m_file != null )
        {
            try {
                m_file.close();
            }
            catch( Exception e ) {
                return bResult;
            }

            m_file = null;
            bResult = true;
        }

        return bResult;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		read
    //	Action:		从stream中读数据
    //	Param：
    //		byte[] buf
    //		int nOffset
    //		int nSize
    //	Return:
    //		int
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int read( byte[] buf, int nOffset, int nSize )
    {
        int nResult = -1;

        // Bad arguments, or calling this before create(), return -1, which looks the same as end
        // of stream. I/O errors also return -1.
        if( buf != null && nOffset >= 0 && nOffset + nSize <= buf.length
                && m_file != null)
        {
            try {
                nResult = m_file.read(buf, nOffset, nSize);
                if (nResult > 0)
                    m_nOffset += nResult;
            }
            catch( Exception e )
            {

            }
        }

        return nResult;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		getRemainSize
    //	Action:		得到剩余长度
    //	Param:
    //		N/A
    //	Return:
    //		long
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public long getRemainSize()
    {
        return m_AppIconDesc.lSize - (long)m_nOffset;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		getTotalSize
    //	Action:		获取总stream大小
    //	Param:
    //		N/A
    //	Return:
    //		long					总stream大小
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public long getTotalSize()
    {
        return m_AppIconDesc.lSize;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		getWidth
    //	Action:		获取image的宽度
    //	Param:
    //		N/A
    //	Return:
    //		int						image宽度
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public  int getWidth( )
    {
        return m_AppIconDesc.nWidth;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		getHeight
    //	Action:		获取image的高度
    //	Param:
    //		N/A
    //	Return:
    //		int						image高度
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int getHeight( )
    {
        return m_AppIconDesc.nHeight;
    }
}
