/*
 * Holds one pooled task slot shared by a caller of InterruptibleTaskOperator and one
 * TaskOperatorThread: the operation and its arguments, the outcome, and the connection, whose null
 * value marks the slot as free.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt.TaskOperator;

import java.net.HttpURLConnection;
import java.util.concurrent.Semaphore;

class TaskExeContext {
    public Object                                       stream              = null;
    public byte[]                                       buffer              = null;
    public int                                          nOffset             = 0;
    public int                                          nLength             = 0;
    public TaskResult                                   result              = null;
    public InterruptibleTaskOperator.FUNC_TYPE          eType               = InterruptibleTaskOperator.FUNC_TYPE.INVALID;
    /**
     * INVALID means pending; the worker sets WORK_DONE or EXCEPTION, and the caller sets
     * INTERRUPT.
     */
    public InterruptibleTaskOperator.FUNC_EXE_RESULT    eWorkDone           = InterruptibleTaskOperator.FUNC_EXE_RESULT.INVALID;
    public HttpURLConnection                                conn                = null;
    /**
     * One permit: the caller holds it from AddTask until the worker releases it after the task, so
     * Operate's second acquire waits for completion.
     */
    final public Semaphore                              semaphore           = new Semaphore(1);
    public TaskOperatorThread                           thdOperate          = null;
};
