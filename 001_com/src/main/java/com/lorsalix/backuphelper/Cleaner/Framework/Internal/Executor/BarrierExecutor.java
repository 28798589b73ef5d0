/*
 * Wraps a BarrierBlockingThreadPool in an open-and-close barrier lifecycle and passes the pool's
 * drain signal to one OnExecutorListener, together with the type given to openBarrier. A round
 * runs openBarrier, then putMaybeWaitingIfNeed calls, then closeBarrier, after which the last
 * finished task triggers onBarrierExecuteCompleted. The open flag and the type are guarded by a
 * read-write lock, and the lifecycle flags are volatile.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LifecycleManager;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class BarrierExecutor implements LifecycleManager, BarrierBlockingThreadPool.OnBarrierListener
{
    private static final String TAG = BarrierExecutor.class.getSimpleName();

    private static final int CORE_POOL_SIZE = 2;

    private volatile boolean isRunning; // 是否正在运行
    private volatile boolean isCancelling; // 是否正在取消任务
    private volatile boolean isDestroyed; // 是否已经销毁对象

    private boolean isBarrierOpened; // 是否打开了栅栏
    private int barrierType; // 栅栏阻塞类型

    private final ReadWriteLock barrierLock = new ReentrantReadWriteLock();

    private BarrierBlockingThreadPool barrierPool; // 执行栅栏

    private OnExecutorListener listener; // 监听执行栅栏

    private SimThreadFactory factory;

    /**
     * Constructor of BarrierExecutor
     *
     * @param maxWorkThreadCount Maximum of work thread count
     */
    public BarrierExecutor(int maxWorkThreadCount)
    {
        this.factory = new SimThreadFactory();

        // The queue holds ten slots per worker: maxWorkThreadCount 4 gives 40. A maximum below 1
        // makes the queue constructor throw IllegalArgumentException.
        BarrierBlockingThreadPool.FullArrayBlockingQueue<Runnable> workArrayQueue =
                new BarrierBlockingThreadPool.FullArrayBlockingQueue<>(10 * maxWorkThreadCount);
        // The core size is the smaller of 2 and the maximum, so max 1 gives 1 and max 4 gives 2.
        // Extra threads start only when the queue is full, and they exit after 1000 ms idle.
        int coreMuxCount = CORE_POOL_SIZE > maxWorkThreadCount ? maxWorkThreadCount: CORE_POOL_SIZE;

        barrierPool = new BarrierBlockingThreadPool(coreMuxCount,
                maxWorkThreadCount,
                1000, TimeUnit.MILLISECONDS,
                workArrayQueue,
                factory);

        barrierPool.setOnBarrierListener(this);
    }

    public void setOnExecutorListener(OnExecutorListener listener)
    {
        this.listener = listener;
    }

    private void reset()
    {
        // Called at each open and after each completion, but the count only returns to 1 once it
        // has passed 0x6FFFFFFF.
        if(null != this.factory) this.factory.resetCount();
    }

    private int getBarrierType()
    {
        int blockType;

        final Lock barrierLock = this.barrierLock.readLock();
        barrierLock.lock();
        try { blockType = this.barrierType; }
        finally { barrierLock.unlock(); }

        return blockType;
    }

    public void putMaybeWaitingIfNeed(Runnable command)
    {
        // While the barrier is closed the command is silently dropped; while it is open the call
        // may block until the queue has room.
        if(isBarrierOpened()) barrierPool.putMaybeWaitingIfNeed(command);
    }

    /** 栅栏是否打开 **/
    public boolean isBarrierOpened()
    {
        boolean isBarrierOpened;

        final Lock barrierLock = this.barrierLock.readLock();
        barrierLock.lock();
        try { isBarrierOpened = this.isBarrierOpened; }
        finally { barrierLock.unlock(); }

        return isBarrierOpened;
    }

    /**
     * 打开栅栏
     * @param barrierType blocking type
     */
    public void openBarrier(int barrierType)
    {
        // Ignored after destroy or while already open. Otherwise the flag and type are set under
        // the write lock, then the thread count and the pool are reset; resetting the pool also
        // clears any earlier cancel.
        if(!isDestroyed && !isBarrierOpened())
        {
            final Lock barrierLock = this.barrierLock.writeLock();
            barrierLock.lock();
            try {
                isBarrierOpened = true;
                this.barrierType = barrierType;
            } finally { barrierLock.unlock(); }

            reset();

            isRunning = true;
            barrierPool.openBarrier();
        }
    }

    public void closeBarrier()
    {
        // Stops new submissions and lets the pool report once queued work drains; a second call
        // finds the flag false and does nothing.
        if(isBarrierOpened())
        {
            final Lock barrierLock = this.barrierLock.writeLock();
            barrierLock.lock();
            try { isBarrierOpened = false; }
            finally { barrierLock.unlock(); }

            barrierPool.closeBarrier();
        }
    }

    @Override
    public void pause()
    {
        // isRunning makes pause and resume alternate, so a repeated pause reaches the pool only
        // once.
        if(!isDestroyed && isRunning)
        {
            isRunning = false;
            barrierPool.pause();
        }
    }

    @Override
    public void resume()
    {
        if(!isDestroyed && !isRunning)
        {
            isRunning = true;
            barrierPool.resume();
        }
    }

    @Override
    public void cancel()
    {
        if(!isDestroyed || !isCancelling)
        {
            // Closing first makes later putMaybeWaitingIfNeed calls drop their commands before the
            // pool cancels what it holds.
            isCancelling = true;
            isRunning = false;

            closeBarrier();
            barrierPool.cancel();

            isCancelling = false;
        }
    }

    @Override
    public void onBarrierExecuteCompleted()
    {
        // Runs on the pool worker that finished the last task and reports the type from the latest
        // openBarrier.
        if(isDestroyed) return;

        isRunning = false;
        if(null != this.listener) this.listener.onBarrierExecuteCompleted(this, getBarrierType());
        reset();
    }

    /**
     * Marks the executor destroyed; opening, pausing, resuming and completion callbacks are ignored afterwards.
     */
    public void destroy()
    {
        this.isDestroyed = true;
    }

    public boolean isDestroyed()
    {
        return this.isDestroyed;
    }

    public interface OnExecutorListener
    {
        void onBarrierExecuteCompleted(BarrierExecutor executor, int barrierType);
    }

    private final static class SimThreadFactory implements ThreadFactory
    {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable task)
        {
            String name = String.format("Cleaner-Work #%1$d", count.getAndIncrement());

            return new ThreadEx(name, task);
        }

        public void resetCount()
        {
            if(0x6FFFFFFF < this.count.get()) this.count.set(1);
        }
    }
}
