/*
 * Reads an image's bytes from a local file opened read-only at the descriptor's name. Sizes and
 * dimensions come from the descriptor, not from the file. create must succeed before read returns
 * data, and destroy closes the file; m_nOffset counts the bytes read since opening.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Impl;

import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

import java.io.RandomAccessFile;

public class ImageStreamImpl extends ImageStream
{
    public RandomAccessFile         m_file;
    /**
     * Bytes read so far; getRemainSize subtracts it from the descriptor size.
     */
    public int                      m_nOffset;

    public ImageDesc                m_ImageDesc             = new ImageDesc();
    public ImageStreamDesc          m_ImageStreamDesc       = new ImageStreamDesc();

    /**
     * Refuses a second create while a file is open. On an open failure it leaves m_file null and
     * returns false; otherwise it copies both descriptors.
     */
    public boolean create(ImageDesc descImage, ImageStreamDesc descImageStream)
    {
        boolean bSucceed = false;
        if (m_file != null)
            return bSucceed;

        do
        {
            try
            {
                m_file = new RandomAccessFile(descImage.strName, "r");
                if (m_file == null)
                    break;
            }
            catch(Exception e)
            {
                m_file = null;
                bSucceed = false;
                break;
            }

            m_ImageDesc.assign(descImage);
            m_ImageStreamDesc.assign(descImageStream);

            bSucceed = true;
        }
        while(false);

        return bSucceed;
    }

    /**
     * If close throws, m_file stays set and false is returned; on success m_file is cleared, so
     * create can be called again.
     */
    public boolean destroy()
    {
        boolean bSucceed = false;
        if (m_file == null)
            return bSucceed;

        try
        {
            m_file.close();
        }
        catch(Exception e)
        {
            return bSucceed;
        }

        m_file = null;
        bSucceed = true;

        return bSucceed;
    }

    // 读取数据，返回值：
    // @return:
    //      -1: 发生错误
    //      >0: 实际读取到的字节数
    @Override
    public int                  read(byte[] buf, int nOffset, int nSize)
    {
        int nResult = -1;

        // Fails with -1 for a null buffer, a negative offset, a range past the buffer end, or a
        // stream that was never opened.
        if (    buf == null
            ||  nOffset<0
            ||  nOffset + nSize > buf.length
            ||  m_file== null )
            return nResult;

        try
        {
            // RandomAccessFile returns -1 at end of file and 0 when nSize is 0; m_nOffset is
            // advanced by the bytes read.
            nResult = m_file.read(buf, nOffset, nSize);
            if (nResult > 0)
                m_nOffset += nResult;
        }
        catch (Exception e)
        {
            return nResult;
        }

        return nResult;
    }

    // 获得剩余可读字节数
    @Override
    public long                 getRemainSize()
    {
        // m_nOffset is advanced by each successful read.
        return m_ImageDesc.nSize - m_nOffset;
    }

    // 获得总共的字节数
    @Override
    public long                 getTotalSize()
    {
        return m_ImageDesc.nSize;
    }

    @Override
    public int                  getWidth()
    {
        // Reported from the descriptor; the file's contents are not inspected.
        return m_ImageDesc.nWidth;
    }

    @Override
    public int                  getHeight()
    {
        return m_ImageDesc.nHeight;
    }
}
