/*
 * Runs blocking HTTP operations (connect, single-byte and buffer reads, writes) on one background
 * thread, so the caller waiting for them can give up. Operate puts a request into a free slot of
 * the shared ExeInfo array and then repeatedly checks that slot's status. run scans the slots
 * every 5 ms, executes each slot that has a connection and an INVALID status, and marks it
 * WORK_DONE or EXCEPTION. When the caller's ThreadEx.Sleep(1) returns false, InterruptWork
 * disconnects the connection and marks the slot INTERRUPT. Operate then frees the slot by clearing
 * conn and turns any non-success status into an exception. A slot counts as in use exactly while
 * its conn is non-null.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt;

import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class InterruptibleTaskExeThread extends ThreadEx
{
    public interface OpResult
    {
        void reset();
    }

    /**
     * Starts at -1, the value that InputStream read methods return at end of stream.
     */
    public static class ReadResult implements OpResult
    {
        public int          nResult;

        public ReadResult()
        {
            nResult = -1;
        }

        @Override
        public void reset()
        {
            nResult = -1;
        }
    }

    /**
     * Selects which call run makes for a slot. INVALID and COUNT have no case in run's switch, so
     * a slot with either type is simply marked WORK_DONE.
     */
    public enum FUNC_TYPE {
        INVALID ,
        CONNECT ,
        READ ,
        READ_BUF ,
        READ_BUF_OFFSET_LENGTH ,
        WRITE ,
        COUNT
    }

    /**
     * INVALID means the request is still pending: Operate keeps waiting while the status is
     * INVALID, and any other value ends the wait.
     */
    public enum FUNC_EXE_RESULT
    {
        INVALID                 ,
        WORK_DONE               ,
        EXCEPTION               ,
        INTERRUPT               ,
        COUNT
    };

    /**
     * One request slot. AddHttpConnection sets conn after every other field, because a non-null
     * conn is what run and the other methods treat as an occupied slot.
     */
    private class ExeInfo
    {
        private HttpURLConnection conn;
        /**
         * Declared as Object because it holds an OutputStream for WRITE and an InputStream for the
         * read types; run casts it according to eType.
         */
        private Object stream;
        private byte[] buffer;
        private int nOffset;
        private int nLength;
        /**
         * Used only by the read types, where run casts it to ReadResult and stores the read's
         * return value in it.
         */
        private OpResult result;
        private FUNC_TYPE eType;
        private FUNC_EXE_RESULT eWorkDone;

        public ExeInfo()
        {
            conn = null;
            stream = null;
            buffer = null;
            nOffset = 0;
            nLength = 0;
            result = null;
            eType = FUNC_TYPE.INVALID;
            eWorkDone = FUNC_EXE_RESULT.INVALID;
        }
    };

    private static InterruptibleTaskExeThread  s_thd;

    private ExeInfo[]                       m_arrExeInfo;

    //--------------------------------------------------------
    // 函数说明：获取实例，首次调用时创建并启动线程
    //--------------------------------------------------------
    public static InterruptibleTaskExeThread GetInstance()
    {
        if( s_thd == null ) {
            s_thd = new InterruptibleTaskExeThread();
            s_thd.start();
        }
        return s_thd;
    }

    //--------------------------------------------------------
    // 函数说明：构造函数
    //--------------------------------------------------------
    private InterruptibleTaskExeThread()
    {
        super("InterruptibleTaskExeThread");
        // Starts with 6 slots. AddHttpConnection doubles the array when every slot is taken: for
        // example, a seventh concurrent request grows it to 12 slots and receives index 6.
        m_arrExeInfo = new ExeInfo[6];
        for( int i = 0; i < m_arrExeInfo.length; i++ )
            m_arrExeInfo[i] = new ExeInfo();
    }

    //--------------------------------------------------------
    // 函数说明：向线程中添加一个连接，返回该连接在传输线程中的索引号
    //--------------------------------------------------------
    public int AddHttpConnection(FUNC_TYPE eType, HttpURLConnection conn, Object stream, byte[] bufferData, int nOffset, int nLength, OpResult result)
    {
        synchronized( m_arrExeInfo ) {
            // Takes the first slot whose conn is null. The returned index identifies the slot in
            // the later GetFuncExeResult, InterruptWork and RemoveHttpConnection calls.
            for( int i = 0; i < m_arrExeInfo.length; i++ ) {
                if( m_arrExeInfo[i].conn != null )
                    continue;

                // Resetting the status to INVALID is what makes run execute a slot that has been
                // used before.
                m_arrExeInfo[i].eWorkDone = FUNC_EXE_RESULT.INVALID;
                m_arrExeInfo[i].stream = stream;
                m_arrExeInfo[i].buffer = bufferData;
                m_arrExeInfo[i].nOffset = nOffset;
                m_arrExeInfo[i].nLength = nLength;
                m_arrExeInfo[i].result = result;
                m_arrExeInfo[i].eType = eType;
                m_arrExeInfo[i].conn = conn;

                return i;
            }

            // When growing, the existing ExeInfo objects are carried over, so indexes already
            // handed out stay valid. The first new slot, at the old length, takes the request.
            ExeInfo[] arrNew = new ExeInfo[m_arrExeInfo.length*2];
            int i;
            for( i = 0; i < m_arrExeInfo.length; i++ )
                arrNew[i] = m_arrExeInfo[i];
            for( i = m_arrExeInfo.length; i < arrNew.length; i++ )
                arrNew[i] = new ExeInfo();

            int nStartIndex = m_arrExeInfo.length;
            m_arrExeInfo = arrNew;

            ExeInfo ei = m_arrExeInfo[nStartIndex];

            ei.eWorkDone = FUNC_EXE_RESULT.INVALID;
            ei.stream = stream;
            ei.buffer = bufferData;
            ei.nOffset = nOffset;
            ei.nLength = nLength;
            ei.result = result;
            ei.eType = eType;
            ei.conn = conn;

            return nStartIndex;
        }
    }

    //--------------------------------------------------------
    // 函数说明：从线程中删除一个连接
    //--------------------------------------------------------
    public boolean RemoveHttpConnection(int nIndex)
    {
        // Returns false for an index past the end or for a slot that is already free. Clearing
        // conn frees the slot; the other fields stay until the next AddHttpConnection overwrites
        // them.
        if( nIndex >= m_arrExeInfo.length || m_arrExeInfo[nIndex].conn == null )
            return false;

        // Taking the slot's lock waits until run has finished any operation it is currently
        // executing on that slot.
        synchronized ( m_arrExeInfo[nIndex] ) {
            m_arrExeInfo[nIndex].conn = null;
        }

        return true;
    }

    //--------------------------------------------------------
    // 函数说明：获取执行结果
    //--------------------------------------------------------
    public FUNC_EXE_RESULT GetFuncExeResult(int nIndex)
    {
        // Read without a lock; Operate calls this in a loop until the value leaves INVALID.
        return m_arrExeInfo[nIndex].eWorkDone;
    }

    //--------------------------------------------------------
    // 函数说明：终止任务，断开连接
    //--------------------------------------------------------
    public boolean InterruptWork(int nIndex)
    {
        if( nIndex >= m_arrExeInfo.length || m_arrExeInfo[nIndex].conn == null )
            return false;

        // The disconnect happens before the slot lock is taken, because run holds that lock for
        // the whole of a blocking connect or read on the slot. Disconnecting is the only way shown
        // here to end such a call.
        HttpURLConnection conn = m_arrExeInfo[nIndex].conn;
        if( conn != null )
            conn.disconnect();

        synchronized ( m_arrExeInfo[nIndex] ) {
            // Written under the slot lock, so INTERRUPT is stored only after run has left the
            // slot.
            m_arrExeInfo[nIndex].eWorkDone = FUNC_EXE_RESULT.INTERRUPT;
        }

        return true;
    }

    //--------------------------------------------------------
    // 函数说明：线程主函数，不断从结构体数组中取出任务并执行
    //--------------------------------------------------------
    @Override
    public void run()
    {
        super.run();

        int n = 0;
        while(true) {
            try {
                // Slots are served one at a time in index order, so an operation that blocks holds
                // up every later slot until it returns. The array length is read again on each
                // iteration, so slots added by growth are included in the same pass.
                for( n = 0; n < m_arrExeInfo.length; n++ ) {
                    synchronized ( m_arrExeInfo[n] ) {

                        if( m_arrExeInfo[n].conn == null )
                            continue;

                        // Skips slots that are finished or interrupted but not yet removed by
                        // their caller, so each AddHttpConnection leads to at most one execution.
                        if( m_arrExeInfo[n].eWorkDone != FUNC_EXE_RESULT.INVALID )
                            continue;

                        switch ( m_arrExeInfo[n].eType ) {
                            case CONNECT: {
                                m_arrExeInfo[n].conn.connect();
                            }
                            break;
                            case WRITE: {
                                OutputStream os = (OutputStream)m_arrExeInfo[n].stream;
                                os.write(m_arrExeInfo[n].buffer, m_arrExeInfo[n].nOffset, m_arrExeInfo[n].nLength);
                            }
                            break;

                            case READ: {
                                InputStream is = (InputStream)m_arrExeInfo[n].stream;
                                ((ReadResult)m_arrExeInfo[n].result).nResult = is.read();
                            }
                            break;

                            case READ_BUF: {
                                InputStream is = (InputStream)m_arrExeInfo[n].stream;
                                ((ReadResult)m_arrExeInfo[n].result).nResult = is.read(m_arrExeInfo[n].buffer);
                            }
                            break;

                            case READ_BUF_OFFSET_LENGTH: {
                                InputStream is = (InputStream)m_arrExeInfo[n].stream;
                                ((ReadResult)m_arrExeInfo[n].result).nResult = is.read(m_arrExeInfo[n].buffer, m_arrExeInfo[n].nOffset, m_arrExeInfo[n].nLength);
                            }
                            break;
                        }

                        // Also reached for the types that have no case (INVALID, COUNT), so such a
                        // request completes without doing anything.
                        m_arrExeInfo[n].eWorkDone = FUNC_EXE_RESULT.WORK_DONE;
                    }
                }
            } catch ( IOException e ){
                Lg.e(e);
                // An IOException ends the current pass. n still holds the index of the slot that
                // threw, and that slot is marked EXCEPTION; slots after it wait for the next pass,
                // 5 ms later.
                m_arrExeInfo[n].eWorkDone = FUNC_EXE_RESULT.EXCEPTION;
            }

            // An interrupt of the worker thread is only logged, and the loop carries on; run never
            // returns.
            try {
                sleep(5);  // 暂停 5 毫秒
            } catch (InterruptedException e) {
                Lg.e(e);
            }
        }

    }

    //--------------------------------------------------------
    // 函数说明：操作接口
    //--------------------------------------------------------
    public void Operate(FUNC_TYPE eType, HttpURLConnection conn, Object stream, byte[] bufferData, int nOffset, int nLength, OpResult result) throws InterruptedException, IOException
    {
        FUNC_EXE_RESULT result1 = FUNC_EXE_RESULT.INVALID;

        // Returns the slot index, which every later call in this method uses to find the request.
        int nConnIndex = AddHttpConnection(eType, conn, stream, bufferData, nOffset, nLength, result);

        FUNC_EXE_RESULT eResult;
        do{
            // When Sleep returns false the work is interrupted, but the loop still continues until
            // the status actually changes. InterruptWork makes that change once it can lock the
            // slot.
            if( !ThreadEx.Sleep(1) )
                InterruptWork(nConnIndex);
            eResult = GetFuncExeResult(nConnIndex);
        }while( eResult == FUNC_EXE_RESULT.INVALID );

        // The slot is freed before anything is thrown, so it can be reused whatever the outcome.
        RemoveHttpConnection(nConnIndex);

        // Both messages carry only the status name. The underlying IOException is logged by run
        // and is not passed on.
        if( eResult == FUNC_EXE_RESULT.EXCEPTION )
            throw new IOException(String.format("InterruptibleTaskExeThread::Operate(): Gen exception, reason: %s.", eResult.toString()));

        if( eResult == FUNC_EXE_RESULT.INTERRUPT )
            throw new InterruptedException(String.format("InterruptibleTaskExeThread::Operate(): Gen exception, reason: %s.", eResult.toString()));
    }
};
