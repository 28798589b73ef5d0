/*
 * Wraps an HTTP response stream so that every read is carried out on the shared
 * InterruptibleTaskExeThread while the calling thread waits for it. If that wait is interrupted,
 * the connection is disconnected and the read fails with an IOException. All other InputStream
 * calls go straight to the wrapped stream on the caller's thread.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class InterruptibleHttpInputStream extends InputStream
{
    private HttpURLConnection               m_conn;
    private InputStream                     m_stm;
    private InterruptibleTaskExeThread   m_itet;
    /**
     * Reused by every read on this stream: the worker thread writes the read's return value into
     * nResult, and the read methods return it once Operate has finished.
     */
    private InterruptibleTaskExeThread.ReadResult m_readResult;

    //--------------------------------------------------------
    // 函数说明：构造函数
    //--------------------------------------------------------
    public InterruptibleHttpInputStream(HttpURLConnection urlconn, InputStream is)
    {
        m_conn          = urlconn;
        m_stm           = is;
        // GetInstance starts the worker thread on first use, so constructing a stream is enough
        // for reads to be served.
        m_itet          = InterruptibleTaskExeThread.GetInstance();
        m_readResult    = new InterruptibleTaskExeThread.ReadResult();
    }

    @Override
    public int available() throws IOException
    {
        return m_stm.available();
    }

    @Override
    public void close() throws IOException
    {
        m_stm.close();
    }

    @Override
    public void mark(int readlimit)
    {
        m_stm.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return m_stm.markSupported();
    }

    @Override
    public int read() throws IOException
    {
        try {
            // Operate blocks until the worker has finished the read. An InterruptedException from
            // it is rethrown as an IOException that keeps only the message.
            m_itet.Operate(InterruptibleTaskExeThread.FUNC_TYPE.READ, m_conn, m_stm, null, 0, 0, m_readResult);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        return m_readResult.nResult;
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        try {
            // READ_BUF passes no offset or length; the worker calls read(buffer), which fills from
            // index 0 up to the array length.
            m_itet.Operate(InterruptibleTaskExeThread.FUNC_TYPE.READ_BUF, m_conn, m_stm, buffer, 0, 0, m_readResult);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        return m_readResult.nResult;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        try {
            m_itet.Operate(InterruptibleTaskExeThread.FUNC_TYPE.READ_BUF_OFFSET_LENGTH, m_conn, m_stm, buffer, byteOffset, byteCount, m_readResult);
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        return m_readResult.nResult;
    }

    @Override
    public void reset() throws IOException
    {
        m_stm.reset();
    }

    @Override
    public long skip(long n) throws IOException
    {
        // skip, like mark, reset and available, runs on the calling thread and cannot be abandoned
        // through the worker.
        return m_stm.skip(n);
    }
}
