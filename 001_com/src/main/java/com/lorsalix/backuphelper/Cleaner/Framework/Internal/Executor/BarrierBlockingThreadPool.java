/*
 * Runs tasks on a ThreadPoolExecutor that makes the submitter wait instead of rejecting when the
 * bounded queue is full. Each task enters through putMaybeWaitingIfNeed, which wraps it in an
 * id-tagged FutureTask kept in futureArray so cancel can reach it. Workers wake a waiting
 * submitter in beforeExecute and block there while paused. afterExecute drops the finished task
 * and reports to the listener once the barrier is closed, the queue is empty and no task is
 * running.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor;

import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LifecycleManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A barrier threadPool, the submitting thread blocks when the work queue is full, <b>the working barrier must closed before cancelling</b>
 * and resumes again when a work thread starts the next task.
 */
final class BarrierBlockingThreadPool extends ThreadPoolExecutor
                                      implements LifecycleManager, RejectedExecutionHandler
{
    private static final String TAG = BarrierBlockingThreadPool.class.getSimpleName();

    private volatile boolean isBarrierClosed; // 栅栏是否已经关闭
    private volatile boolean isCanceled;  // 是否已经取消操作

    /**
     * Counts tasks that have passed beforeExecute but not finished afterExecute, including ones
     * held by a pause; completion waits for this to reach zero.
     */
    private AtomicInteger taskCount = new AtomicInteger(0);
    private final AtomicInteger futureIdGenerator = new AtomicInteger(0);
    /**
     * SparseArray is not thread-safe, so every access goes through futureLock.
     */
    private final SparseArray<IdFutureTask> futureArray; // 已提交的任务

    private final Waiter pauseWaiter; // 暂停等待操作

    // 用于阻塞工作队列虽满时候的阻塞
    private final Lock futureLock = new ReentrantLock();
    /**
     * Submitters wait on workQueueNotFull in rejectedExecution; beforeExecute wakes one of them
     * and cancel wakes all.
     */
    private final Lock workQueueLock = new ReentrantLock();
    private final Condition workQueueNotFull = workQueueLock.newCondition();

    // 用于计数阻塞工作队列的阻塞数量
    private final AtomicInteger workWaitingCount = new AtomicInteger(0);

    private OnBarrierListener onBarrierListener;

    public BarrierBlockingThreadPool(int corePoolSize, int maximumPoolSize,
                                     long keepAliveTime, TimeUnit unit,
                                     FullArrayBlockingQueue<Runnable> workQueue, ThreadFactory threadFactory)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);

        this.futureArray = new SparseArray<>(workQueue.initializeCapacity());

        this.pauseWaiter = new Waiter();

        // As its own handler, the pool runs rejectedExecution on the submitting thread whenever
        // execute finds the queue full and cannot add a thread.
        this.setRejectedExecutionHandler(this);
    }

    public void setOnBarrierListener(OnBarrierListener onBarrierListener)
    {
        this.onBarrierListener = onBarrierListener;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
    {
        // A single isFull check is enough, because execute comes back here if the queue is still
        // full. On an interrupt the flag is restored and the task is not resubmitted.
        final Lock workQueueLock = this.workQueueLock;
        try { workQueueLock.lockInterruptibly(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        try {
            workWaitingCount.incrementAndGet();
            /** 栅栏阻塞等待工作队列 **/
            if(((FullArrayBlockingQueue) getQueue()).isFull()) workQueueNotFull.await();
        }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        finally {
            workWaitingCount.decrementAndGet();
            workQueueLock.unlock();
        }

        if(!isCanceled) this.execute(r);
    }

    /**
     * Executes the given task which waiting if the work queue is full.
     * @param command the task to work
     * @throws NullPointerException if command is null
     */
    public void putMaybeWaitingIfNeed(Runnable command)
    {
        // The future is registered before execute, so cancel can reach it even while its submitter
        // is blocked in rejectedExecution. After openBarrier the first id is 1.
        IdFutureTask future = new IdFutureTask(futureIdGenerator.incrementAndGet(), command, null);
        final Lock futureLock = this.futureLock;
        futureLock.lock();
        try { futureArray.append(future.id, future); }
        finally { futureLock.unlock(); }

        execute(future);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);

        // Taking a task frees a queue slot, so one waiting submitter is woken once the queue is no
        // longer full.
        if(workWaitingCount.get() > 0 && !((FullArrayBlockingQueue) getQueue()).isFull())
        {
            final Lock workQueueLock = this.workQueueLock;
            workQueueLock.lock();
            try { workQueueNotFull.signal(); }
            finally { workQueueLock.unlock(); }
        }

        // The task is counted before the pause wait, so a paused task keeps afterExecute from
        // reporting completion.
        taskCount.incrementAndGet();
        if(!isCanceled)
        {
            try { pauseWaiter.waitingIfNeed(); } // 阻塞以便允许暂停
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);

        int taskCount = this.taskCount.decrementAndGet();

        // Clears any interrupt left by cancel(true) so that it does not reach the next task this
        // thread runs.
        if(isCanceled) Thread.interrupted(); // return code of #interrupted can be ignored
        else
        {
            final Lock futureLock = this.futureLock;
            futureLock.lock();
            // The cast requires every task to have entered through putMaybeWaitingIfNeed.
            try { futureArray.remove(((IdFutureTask)r).id); }
            finally { futureLock.unlock(); }

            // Example: with the barrier closed, the queue empty and the count just gone from 1 to
            // 0, the listener is called on this worker thread. The check runs only here, so
            // closing after the last task has ended reports nothing.
            if(isBarrierClosed && getQueue().isEmpty() && taskCount == 0)
                onBarrierCompleted();
        }
    }

    private void onBarrierCompleted()
    {
        if(null != this.onBarrierListener) this.onBarrierListener.onBarrierExecuteCompleted();
    }

    /**
     * Sets open the barrier
     */
    public void openBarrier()
    {
        // Clearing isCanceled lets rejectedExecution resubmit tasks and lets cancel run again.
        isBarrierClosed = false;
        isCanceled = false;
        futureIdGenerator.set(0);

        // Clearing the flag first stops new tasks from pausing, and then the threads still blocked
        // by a pause before a cancel are released.
        pauseWaiter.notifyWakeup();
        pauseWaiter.wakeupAllIfNeed();
    }

    /**
     * Sets close the barrier
     */
    public void closeBarrier()
    {
        isBarrierClosed = true;
    }

    @Override
    public void pause()
    {
        // Only raises the flag: running tasks carry on, and each worker blocks in beforeExecute
        // before its next task.
        pauseWaiter.notifyWait();
    }

    @Override
    public void resume()
    {
        pauseWaiter.notifyWakeup();
        pauseWaiter.wakeupAllIfNeed();
    }

    @Override
    public void cancel()
    {
        // Runs once per opening, because only openBarrier clears isCanceled. Registered futures
        // are cancelled with interruption and purge drops the ones still queued. All blocked
        // submitters are then woken so they see isCanceled and drop their tasks.
        if(!isCanceled)
        {
            isCanceled = true;
            int size = 0;

            final Lock futureLock = this.futureLock;
            futureLock.lock();
            try {
                if((size = futureArray.size()) > 0) {
                    for (int i = 0; i < size; i++)
                        futureArray.valueAt(i).cancel(true);

                    for(int i = 0; i < size; i++)
                        futureArray.removeAt(i);
                }
            } finally { futureLock.unlock(); }

            if(size > 0) purge();

            final Lock workQueueLock = this.workQueueLock;
            workQueueLock.lock();
            try { workQueueNotFull.signalAll(); }
            finally { workQueueLock.unlock(); }
        }
    }

    public interface OnBarrierListener
    {
        void onBarrierExecuteCompleted();
    }

    /**
     * Carries the id that keys it in futureArray and prints as its wrapped runnable;
     * putMaybeWaitingIfNeed always passes a null result.
     */
    private static class IdFutureTask extends FutureTask
    {
        public final int id;
        private Runnable task;

        public IdFutureTask(int id, Runnable runnable, Object result)
        {
            super(runnable, result);
            this.id = id;
            this.task = runnable;
        }

        @Override
        public String toString()
        {
            return task.toString();
        }
    }

    /**
     * Remembers its starting capacity, which is used to size futureArray. isFull is only a
     * snapshot of remainingCapacity at the moment it is read.
     */
    public static class FullArrayBlockingQueue<E> extends ArrayBlockingQueue<E>
    {
        private int initializeCapacity;

        public FullArrayBlockingQueue(int capacity)
        {
            super(capacity);
            initializeCapacity = capacity;
        }

        public int initializeCapacity()
        {
            return initializeCapacity;
        }

        public boolean isFull()
        {
            return this.remainingCapacity() == 0;
        }
    }
}
