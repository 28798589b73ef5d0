/*
 * Wraps a RandomAccessFile with one byte buffer that serves either as a read-ahead cache or as a
 * write-behind cache, never both at once, and m_bIsReadCache says which. In read mode the physical
 * file pointer sits at the end of the buffered data; in write mode it sits at the buffer's start,
 * and tell() turns either state back into the logical position. Each change of direction, seek,
 * resize or close first flushes pending writes or drops unread buffered bytes, so the file and the
 * buffer agree. A cache size of 0 sends every call straight to the file.
 */
package com.lorsalix.backuphelper.Base.RAFile;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Common.Assert;

import java.io.RandomAccessFile;

public class RAFileLocal extends RAFile
{
    /**
     * Null whenever no file is open; every public method checks it first and fails without it.
     */
    private RandomAccessFile    m_file;

    /**
     * Allocated by open only when m_nCacheSize is nonzero; the null test chooses between the
     * cached and the direct path in each method.
     */
    private byte[]              m_cache;
    private int                 m_nCacheFilePointer;    // 缓存对应的文件指针的位置（理论指针位置，而不是通过seek生成的指针的位置）
    private int                 m_nCacheValidSize;      // 缓存有效数据大小
    private long                m_lCacheOffset;         // 缓存起始处对应的文件偏移量，-1表示缓存为空
    private int                 m_nCacheSize;           // 缓存大小
                                                        // 如果为0表示禁用缓存
    private boolean             m_bIsReadCache;         // 表示缓存中存在的是读缓存还是写缓存，当缓存中无内容时缺省为可读缓存

    /**
     * Defaults to a 65536-byte buffer; the buffer itself is created by open, not here.
     */
    public RAFileLocal()
    {
        m_nCacheSize = 65536;
        m_bIsReadCache = true;
        m_cache = null;
        resetCache();

        m_file = null;
    }

    /**
     * A size of 0 keeps m_cache null after open, so every read and write goes to the file
     * directly.
     */
    public RAFileLocal(int nCacheSize)
    {
        Assert.AST(nCacheSize>=0);

        m_nCacheSize = nCacheSize;
        m_bIsReadCache = true;
        m_cache = null;
        resetCache();

        m_file = null;
    }

    @Override
    public boolean open(String strFileName, String strRight)
    {
        boolean bResult = false;

        // Opening a second time fails instead of replacing the current handle.
        if(m_file != null)
            return bResult;

        try
        {
            m_file = new RandomAccessFile(strFileName, strRight);
            if(m_nCacheSize!=0)
                m_cache = new byte[m_nCacheSize];

            if(m_file != null)
                bResult = true;
        }
        catch(Exception error)
        {
            ;
        }

        return bResult;
    }

    @Override
    public boolean close()
    {
        boolean bResult = false;

        if(m_file == null)
            return bResult;

        try
        {
            if(m_cache != null)
            {
                // If pending writes cannot be written, close gives up and leaves the file open
                // with its buffer intact.
                if(!flush())
                    return bResult;
                if(m_bIsReadCache==true)
                    resetCache();
                m_cache = null;
            }
            m_file.close();
            m_file = null;

            bResult = true;
        }
        catch(Exception error)
        {
            ;
        }

        return bResult;
    }


    @Override
    public int read(byte[] bytes, int nOffset, int nSize)
    {
        int nReaded = -1;
        //--------------------------------
        // 参数合法性检查
        //--------------------------------
        if(m_file == null)
            return nReaded;

        if(bytes == null)
            return nReaded;

        if(nOffset < 0)
            return nReaded;

        if(nSize <= 0)
            return nReaded;

        if(nOffset + nSize > bytes.length)
            return nReaded;

        //--------------------------------
        // 从文件读取数据
        //--------------------------------
        try
        {
            if(m_cache != null)
            {
                if(m_bIsReadCache == false)
                {
                    flush();
                }

                // Requests of up to twice the buffer size go through the buffer; larger ones are
                // read directly.
                if(nSize <=m_nCacheSize*2)
                {
                    int nOffsetTemp = nOffset;
                    int nSizeTemp = nSize;
                    do
                    {
                        Assert.AST(nSizeTemp>=0);

                        // An empty buffer is refilled from the current physical position, which
                        // becomes m_lCacheOffset. Example with a 4-byte buffer over a 10-byte
                        // file, reading 6: the first fill takes bytes 0-3, all 4 are copied and
                        // the buffer is reset; the second fill takes bytes 4-7, 2 are copied, so
                        // the pointer is 2 and tell() gives 8-(4-2)=6.
                        if(m_lCacheOffset == -1)
                        {
                            Assert.AST(m_nCacheFilePointer==0);
                            m_lCacheOffset = m_file.getFilePointer();
                            m_nCacheValidSize = m_file.read(m_cache, 0, m_nCacheSize);
                            m_bIsReadCache = true;
                        }

                        // 如果读取的数据为-1则表示到达文件尾部没有数据可读，清除缓存后直接跳出
                        if(m_nCacheValidSize == -1)
                        {
                            resetCache();
                            break;
                        }

                        int nPracSize = Math.min(m_nCacheValidSize - m_nCacheFilePointer, nSizeTemp);
                        AlgoCopy.copyBytes(bytes,nOffsetTemp,m_cache,m_nCacheFilePointer,nPracSize);
                        m_nCacheFilePointer += nPracSize;
                        nOffsetTemp += nPracSize;
                        nSizeTemp -= nPracSize;

                        // Once every buffered byte is consumed, the buffer is marked empty so the
                        // next pass refills it.
                        if(m_nCacheFilePointer == m_nCacheValidSize)
                            resetCache();
                    }while(nSizeTemp!=0);

                    if(nSizeTemp==nSize)    // 什么数据都没有读到
                        nReaded = 0;
                    else
                        nReaded = nSize - nSizeTemp;
                }
                else
                {
                    // seek(tell()) moves the physical pointer back over the unread buffered bytes,
                    // so the direct read starts at the logical position.
                    seek(tell());
                    resetCache();
                    nReaded = m_file.read(bytes, nOffset, nSize);
                    // End of file is reported as 0, while -1 is kept for bad arguments and
                    // exceptions.
                    if(nReaded == -1)
                        nReaded = 0;
                }
            }
            else
            {
                nReaded = m_file.read(bytes, nOffset, nSize);
                if(nReaded == -1)
                    nReaded = 0;
            }
        }
        catch(Exception error)
        {
            nReaded = -1;
        }

        return nReaded;
    }

    @Override
    public int write(byte[] bytes, int nOffset, int nSize)
    {
        //--------------------------------
        // 参数合法性检查
        //--------------------------------
        if(m_file == null)
            return -1;
        if(bytes == null)
            return -1;
        if(nOffset < 0)
            return -1;
        // Unlike read, a size of zero is accepted and returns 0.
        if(nSize < 0)
            return -1;
        if(nOffset + nSize > bytes.length)
            return -1;
        //--------------------------------
        // 写入文件数据
        //--------------------------------
        try
        {
            if(m_cache != null)
            {
                if(m_bIsReadCache == true)
                {
                    // Leaving read mode: the physical pointer is ahead by the unread bytes, so it
                    // is moved back to the logical position before writes are buffered. Example:
                    // pointer 8, 4 bytes buffered, 2 consumed, so it seeks to 6.
                    m_file.seek(m_file.getFilePointer() - (m_nCacheValidSize - m_nCacheFilePointer));
                    resetCache();
                }
                // Data larger than the free space is written directly, after the pending bytes are
                // flushed, which keeps the order in the file. Example with 65536 bytes and 65000
                // pending: a 1000-byte write flushes the 65000 and then writes the 1000 itself.
                if(nSize > m_nCacheSize - m_nCacheValidSize)
                {
                    flush();
                    Assert.AST(m_lCacheOffset == -1);
                    m_file.write(bytes, nOffset, nSize);
                }
                else
                {
                    // Starting a write buffer records where its bytes belong; the physical pointer
                    // stays there until flush.
                    if (m_lCacheOffset == -1)
                    {
                        m_lCacheOffset = m_file.getFilePointer();
                        Assert.AST(m_nCacheValidSize == 0);
                        Assert.AST(m_nCacheFilePointer == 0);
                    }

                    Assert.AST(m_nCacheValidSize == m_nCacheFilePointer);
                    AlgoCopy.copyBytes(m_cache, m_nCacheFilePointer, bytes, nOffset, nSize);
                    m_nCacheFilePointer += nSize;
                    m_nCacheValidSize = m_nCacheFilePointer;
                    m_bIsReadCache = false;

                    // A full buffer is written at once, so the next write starts with an empty
                    // one.
                    if(m_nCacheValidSize == m_nCacheSize)
                    {
                        flush();
                        Assert.AST(m_lCacheOffset == -1);
                    }
                }
            }
            else
            {
                m_file.write(bytes, nOffset, nSize);
            }
        }
        catch(Exception error)
        {
            // On an exception -1 is returned; bytes already buffered or written stay as they are.
            nSize = -1;
        }
        return nSize;
    }

    @Override
    public boolean setSize(long lSize)
    {
        boolean bResult = false;

        if(m_file == null)
            return bResult;

        try
        {
            // The logical position is taken before flushing, and after the resize it is clamped to
            // the new length, so shrinking below it leaves the pointer at the new end.
            long lSeekOld = tell();
            flush();
            if(m_bIsReadCache==true)
                resetCache();
            m_file.setLength(lSize);
            if(lSeekOld>lSize)
                lSeekOld = lSize;

            seek(lSeekOld);

            bResult = true;
        }
        catch(Exception error)
        {
            ;
        }

        return bResult;
    }

    @Override
    public long getSize()
    {
        long lResult = -1;

        if(m_file == null)
            return lResult;

        try
        {
            // In write mode, pending bytes can reach past the file's end. Example: length 100 and
            // a buffer at offset 100 holding 20 bytes give 120.
            lResult = m_bIsReadCache?m_file.length():Math.max(m_file.length(),m_lCacheOffset+m_nCacheValidSize);
        }
        catch(Exception error)
        {
            ;
        }

        return lResult;
    }

    @Override
    public boolean seek(long lOffset)
    {
        boolean bResult = false;

        if(m_file == null)
            return bResult;

        try
        {
            // Pending writes go out first; in read mode the buffer is dropped because it holds
            // bytes read from the old position.
            if(!flush())
                return bResult;
            if(m_bIsReadCache==true)
                resetCache();
            m_file.seek(lOffset);
            bResult = true;
        }
        catch(Exception error)
        {
            ;
        }

        return bResult;
    }

    @Override
    public long tell()
    {
        long lResult = -1;

        if(m_file == null)
            return lResult;

        try
        {
            // In read mode the physical pointer is past the unread bytes, so they are subtracted;
            // in write mode it still sits at the buffer start, so the buffered bytes are added.
            if(m_bIsReadCache==true)
            {
                lResult = m_file.getFilePointer() - (m_nCacheValidSize-m_nCacheFilePointer);
            }
            else
            {
                Assert.AST(m_nCacheFilePointer==m_nCacheValidSize);
                lResult = m_file.getFilePointer() + m_nCacheFilePointer;
            }
        }
        catch(Exception error)
        {
            ;
        }

        return lResult;
    }

    @Override
    public boolean flush()
    {
        boolean bResult = false;

        if(m_file == null)
            return bResult;

        if(m_cache!=null)
        {
            // Only a write buffer that holds data is written; in read mode this returns true and
            // leaves it to callers to reset the buffer.
            if(m_bIsReadCache==false && m_lCacheOffset!=-1)
            {
                try
                {
                    // In write mode nothing moves the physical pointer before this point, so it
                    // must still equal the buffer start.
                    Assert.AST(m_file.getFilePointer()==m_lCacheOffset);
                    m_file.write(m_cache,0,m_nCacheValidSize);
                    resetCache();
                }
                catch(Exception error)
                {
                    return bResult;
                }
            }
        }

        bResult = true;

        return bResult;
    }

    /**
     * Marks the buffer empty without touching m_bIsReadCache, so after a flush the object can be
     * in write mode with no data.
     */
    private void resetCache()
    {
        m_lCacheOffset          =   -1;
        m_nCacheValidSize       =   0;
        m_nCacheFilePointer     =   0;
    }

}
