/*
 * Carries one file or path through a Job on the executor and reuses instances from a shared pool.
 * obtain pops a pooled task or creates one, then binds it to the job and to that job's executor.
 * pending2Run submits the task, and run executes the job once. recycle then clears all fields and
 * pushes the task back onto the pool.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;

/**
 * 任务
 *
 * 任务被处理一次后即被回收到对象池中，需要再次处理时从对象池中取出，并重新加入到executor。
 * 在run中已经调用了recycle，所以不用额外recycle
 *
 */
public final class JobTask implements Runnable {

    private static final int MAX_POOL_SIZE = 128;
    /**
     * The pool is a singly linked stack threaded through next and guarded by the JobTask class
     * lock; poolSize never exceeds MAX_POOL_SIZE.
     */
    private static JobTask pool;
    private static int poolSize;

    /**
     * Volatile so a thread calling run or pending2Run sees a recycled state set by another thread;
     * once true, both calls do nothing until the task is obtained again.
     */
    private volatile boolean	isRecycled;
    private 	JobTask			next;
    private 	BarrierExecutor executor;
    private 	Job<JobTask>	job;

    public Object		    extras;
    public ClnFileInfo      file;
    public EncodePath		path;

    public static JobTask obtain(Job<JobTask> job) {
        synchronized (JobTask.class) {
            if (pool != null) {
                JobTask task = pool;
                task.reset(job);
                task.isRecycled = false;

                JobTask.pool = task.next;
                task.next = null;
                poolSize--;
                return task;
            }
        }
        return new JobTask(job);
    }

    public static synchronized void clearPool() {
        pool = null;
        poolSize = 0;
    }

    private JobTask(Job<JobTask> job) {
        reset(job);
    }

    /**
     * job must not be null, since its executor is read here.
     */
    public void reset(Job<JobTask> job) {
        this.isRecycled = false;
        this.job	= job;
        this.executor = job.getExecutor();
    }

    @Override
    public void run() {
        if (!this.isRecycled) {
            try {
                if (job != null) {
                    job.execute(this);
                }
            } finally {
                recycle();
            }
        }
    }

    public void pending2Run() {
        if (!this.isRecycled) {
            this.executor.putMaybeWaitingIfNeed(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(128);
        builder.append(getClass().getSimpleName()).append(", ");
        builder.append("file:").append(this.file == null ? "null" : this.file.toString()).append(", ");
        builder.append("path:").append(this.path == null ? "null" : this.path.toString()).append(", ");
        builder.append("extras:").append(this.extras == null ? "null" : this.extras.toString());
        return builder.toString();
    }

    private void recycle() {
        if (!this.isRecycled) {
            this.isRecycled = true;
            this.executor	= null;
            this.job		= null;
            this.file       = null;
            this.path       = null;
            this.extras     = null;
            //放回对象池以便复用
            synchronized (JobTask.class) {
                // When 128 tasks are already pooled, this one is not added and is left to the
                // garbage collector.
                if (poolSize < MAX_POOL_SIZE) {
                    this.next = pool;
                    pool = this;
                    poolSize++;
                }
            }
        }
    }
}
