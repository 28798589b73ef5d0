/*
 * Worker loop bound to a single TaskExeContext. It sleeps in wait() and, once woken, runs the
 * context's operation. It then records WORK_DONE or EXCEPTION in eWorkDone and releases the
 * semaphore, so the caller blocked in InterruptibleTaskOperator.Operate continues. The three READ
 * variants store their return value in the TaskStreamReadResultTask passed as the context's
 * result.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt.TaskOperator;

import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TaskOperatorThread extends ThreadEx {

    private TaskExeContext      m_ctx;

    public TaskOperatorThread(String strName, TaskExeContext ctx) {
        super(strName);
        m_ctx = ctx;
    }

    @Override
    public void run()
    {
        super.run();

        while(true) {
            try {
                synchronized (this) {
                    // The wake-up arrives as an interrupt from AddTask, so the
                    // InterruptedException is deliberately swallowed.
                    this.wait();
                }
            } catch ( InterruptedException e ) {}

            try {
                // A continue inside this try still runs the finally block, so the permit is
                // released on every wake-up, including skipped ones.
                if(m_ctx.conn == null){
                    continue;
                }
                if(m_ctx.eWorkDone != InterruptibleTaskOperator.FUNC_EXE_RESULT.INVALID){
                    //如果任务已经分配但尚未执行，之后InterruptedException将通知主线程关闭流并更新InterruptibleTaskOperator.FUNC_EXE_RESULT(此时该值已不是INVALID)
                    //此时即使线程已经恢复执行，也无须再执行其中的任务
                    continue;
                }
                // INVALID and COUNT match no case and fall through to WORK_DONE without doing
                // anything.
                switch (m_ctx.eType) {
                    case CONNECT: {
                        m_ctx.conn.connect();
                    } break;
                    case WRITE: {
                        OutputStream    s = ((OutputStream)m_ctx.stream);
                        s.write(m_ctx.buffer, m_ctx.nOffset, m_ctx.nLength);
                    } break;
                    case READ: {
                        InputStream     s = ((InputStream)m_ctx.stream);
                        TaskStreamReadResultTask        rtr = (TaskStreamReadResultTask)m_ctx.result;
                        // Stores one byte as 0 to 255, or -1 at end of stream.
                        rtr.nResult = s.read();
                    } break;
                    case READ_BUF: {
                        InputStream     s = ((InputStream)m_ctx.stream);
                        TaskStreamReadResultTask        rtr = (TaskStreamReadResultTask)m_ctx.result;
                        rtr.nResult = s.read(m_ctx.buffer);
                    } break;
                    case READ_BUF_OFFSET_LENGTH: {
                        InputStream     s = ((InputStream)m_ctx.stream);
                        TaskStreamReadResultTask        rtr = (TaskStreamReadResultTask)m_ctx.result;
                        rtr.nResult = s.read(m_ctx.buffer, m_ctx.nOffset, m_ctx.nLength);
                    } break;
                }
                m_ctx.eWorkDone = InterruptibleTaskOperator.FUNC_EXE_RESULT.WORK_DONE;
            } catch (IOException e) {
                Lg.e(e);
                m_ctx.eWorkDone = InterruptibleTaskOperator.FUNC_EXE_RESULT.EXCEPTION;
            } finally {
                m_ctx.semaphore.release();
            }
        }
    }
}
