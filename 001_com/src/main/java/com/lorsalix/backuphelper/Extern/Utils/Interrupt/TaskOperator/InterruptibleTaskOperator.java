/*
 * Runs blocking HTTP connection and stream operations on pooled worker threads, so that a calling
 * thread can be interrupted while it waits. Operate passes its arguments to AddTask. AddTask
 * claims a pooled TaskExeContext whose conn is null, or creates one with a new worker thread. It
 * then takes the context's one-permit semaphore, fills in the task fields and interrupts the
 * worker to start it. Operate blocks on a second acquire until the worker releases the permit. If
 * the caller is interrupted first, Operate disconnects the connection instead. In both cases conn
 * is cleared, which returns the context to the pool, and an EXCEPTION or INTERRUPT outcome is
 * rethrown as an IOException.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt.TaskOperator;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.IOException;
import java.net.HttpURLConnection;

public class InterruptibleTaskOperator {

    public enum FUNC_TYPE {

        INVALID,

        CONNECT,
        READ,
        READ_BUF,
        READ_BUF_OFFSET_LENGTH,
        WRITE,


        COUNT
    }

    public enum FUNC_EXE_RESULT {
        INVALID,

        WORK_DONE,
        EXCEPTION,
        INTERRUPT,

        COUNT
    }

    /**
     * Created lazily by GetInstance on the first call.
     */
    private static  InterruptibleTaskOperator    s_operator    = null;

    public static InterruptibleTaskOperator GetInstance()
    {
        if(s_operator == null) {
            s_operator = new InterruptibleTaskOperator();
        }
        return s_operator;
    }

    private InterruptibleTaskOperator() {}


    /**
     * Contexts are only added, never removed, and each one owns its own worker thread; a context
     * counts as free while its conn is null.
     */
    private ArrayListEx<TaskExeContext>     m_listTaskExeContext = new ArrayListEx<TaskExeContext>();

    public void Operate(FUNC_TYPE eType, HttpURLConnection conn, Object stream, byte[] bufferData, int nOffset, int nLength, TaskResult result) throws IOException
    {
        TaskExeContext          ec =null;
        FUNC_EXE_RESULT         eResult;

        ec = AddTask(eType, conn, stream, bufferData, nOffset, nLength, result);
        if(ec != null) {
            boolean     bAcquired           = false;
            try {
                // AddTask already holds the permit, so this acquire waits until the worker's
                // finally block releases it after the task.
                ec.semaphore.acquire();
                bAcquired = true;
                eResult = ec.eWorkDone;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Marking INTERRUPT stops the worker from running a task it has not started yet.
                // The disconnect is meant to end an I/O call that is already blocked.
                ec.eWorkDone = FUNC_EXE_RESULT.INTERRUPT;
                ec.conn.disconnect();
                eResult = ec.eWorkDone;
            } finally {
                // Returning the permit lets the next AddTask on this context take it; clearing
                // conn frees the context for reuse.
                synchronized (ec) {
                    if(bAcquired) {
                        ec.semaphore.release();
                    }
                    ec.conn = null;
                }
            }
        } else {
            // AddTask returns null only when the caller was interrupted while waiting for the
            // permit.
            eResult = FUNC_EXE_RESULT.EXCEPTION;
        }

        if(eResult == FUNC_EXE_RESULT.EXCEPTION || eResult == FUNC_EXE_RESULT.INTERRUPT) {
            throw new IOException(String.format("InterruptibleTaskOperator::Operate(): Gen exception, reason: %s.", eResult.toString()) );
        }
    }

    private TaskExeContext AddTask(FUNC_TYPE eType, HttpURLConnection conn, Object stream, byte[] bufferData, int nOffset, int nLength, TaskResult result)
    {
        long                                nID     = Thread.currentThread().getId();
        TaskExeContext                      ec      = null;
        boolean                             bWake   = true;

        try {
            // Each context is claimed under its own lock, so two callers cannot both take the same
            // free slot. The reused worker is renamed after the calling thread's id.
            synchronized (m_listTaskExeContext) {
                for( int i=0; i<m_listTaskExeContext.size(); ++i ) {
                    TaskExeContext      temp = m_listTaskExeContext.get(i);
                    synchronized (temp) {
                        if(temp.conn == null) {
                            ec = temp;
                            ec.thdOperate.setName("TaskOperatorThread#" + nID);
                            ec.conn = conn;
                            break;
                        }
                    }
                }
            }
            // The worker starts before conn is set; a wake-up that finds conn null is skipped by
            // the worker loop.
            if(ec == null) {
                ec = new TaskExeContext();
                ec.thdOperate = new TaskOperatorThread("TaskOperatorThread#" + nID, ec);
                ec.thdOperate.start();
                ec.conn = conn;
                synchronized (m_listTaskExeContext) {
                    m_listTaskExeContext.add(ec);
                }
            }

            try {
                // Waits until the previous user of this context has given the permit back in
                // Operate.
                ec.semaphore.acquire();
            } catch (InterruptedException e) {
                Lg.e(e);
                Thread.currentThread().interrupt();
                bWake = false;
                // Drops the claim so the context can be taken again.
                synchronized (ec) {
                    ec.conn = null;
                }
                return null;
            }

            ec.stream       = stream;
            ec.buffer       = bufferData;
            ec.nOffset      = nOffset;
            ec.nLength      = nLength;
            ec.result       = result;
            ec.eType        = eType;
            // INVALID marks the task as pending; the worker runs a task only while eWorkDone is
            // INVALID.
            ec.eWorkDone    = FUNC_EXE_RESULT.INVALID;
        } finally {
            // Wake the worker thread so it picks up the task
            if(bWake) {
                // The worker sleeps in wait() on its own monitor; this interrupt makes that wait
                // throw, and the worker treats that as its wake-up.
                synchronized (ec.thdOperate) {
                    ec.thdOperate.interrupt();
                }
            }
        }

        return ec;
    }

}
