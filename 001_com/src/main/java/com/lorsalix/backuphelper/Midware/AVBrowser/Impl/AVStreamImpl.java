/*
 * Wraps a RandomAccessFile opened read-only as an AVStream and turns every I/O exception into a
 * sentinel return (false or -1) instead of throwing. open must succeed before seek, read, tell or
 * the size queries give real results; until then they return false or -1.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Impl;

import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.io.RandomAccessFile;

public class AVStreamImpl extends AVStream {

    private RandomAccessFile    m_file;

    public boolean open(String strFileName) {

        // Refuses a null or empty name, and refuses to open a second file while one is held.
        if(strFileName == null || strFileName.isEmpty() || m_file != null) {
            return false;
        }

        try{

            m_file = new RandomAccessFile(strFileName,"r");

        }catch(Exception e) {
            return false;
        }

        return true;
    }

    public boolean close() {

        if(m_file == null ) {
            return false;
        }

        try{
            m_file.close();
        }catch(Exception e) {

        }

        // Reports true once a close was attempted, even if close threw.
        return true;
    }

    @Override
    public boolean seek(long lOffset) {

        if(m_file == null ) {
            return false;
        }

        try{
            m_file.seek(lOffset);
        }catch(Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public long tell() {

        // Stays -1 when no file is open, because the resulting NullPointerException is caught.
        long lOffset = -1;
        try{

            lOffset = m_file.getFilePointer();
        }catch (Exception e) {

        }
        return lOffset;
    }

    @Override
    public int read(byte[] buf, int nOffset, int nSize) {

        if(buf == null ) {
            return -1;
        }

        if(nOffset < 0 || nSize <= 0) {
            return -1;
        }

        // Rejects ranges past the buffer: with a 10-byte buffer, offset 4 and size 8 end at 12, so
        // -1 is returned.
        if(nOffset + nSize > buf.length) {
            return -1;
        }

        int nReadSize = -1;
        try{

            // 缓冲区放满的时候，返回0表示读取了0个字节
            nReadSize = m_file.read(buf,nOffset,nSize);
            // As from RandomAccessFile, end of file gives -1.
            if(nReadSize == 0 ) {
                // 所以这里通过nRead == -1判断数据是否读取完毕
                nReadSize = -1;
            }

        }catch(Exception e) {

        }

        return nReadSize;
    }

    @Override
    public long getTotalSize() {

        long  lSize = -1;
        try{
            lSize = m_file.length();
        }catch(Exception e) {

        }

        return lSize;
    }

    @Override
    public long getRemainSize() {

        long  lRemainSize = -1;
        try{

            // Bytes left from the current position, e.g. a 100-byte file at position 40 gives 60.
            lRemainSize = m_file.length() - m_file.getFilePointer();

        }catch (Exception e) {

        }

        return lRemainSize;
    }
}
