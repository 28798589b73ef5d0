package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A waiter object.
 *
 * <br/><b>The threads will one-by-one wakeup that blocking on #lock to make sure atomic when call the #waitingIfNeed.</b>
 */
public final class Waiter
{
    private volatile boolean isNeedWait; // 是否需要阻塞

    /**
     * Waiters must hold this lock to await, so they leave the wait one at a time.
     */
    private final Lock lock;
    private final Condition unwait;

    private final AtomicInteger waitingThreadCount = new AtomicInteger(0);

    /**
     * Constructor of Waiter
     *
     * @param isFair The lock is or not fair, see {@link ReentrantLock#ReentrantLock(boolean)}
     */
    public Waiter(boolean isFair)
    {
        lock = new ReentrantLock(isFair);
        unwait = lock.newCondition();
    }

    /**
     * Constructor of Waiter
     *
     * <br/>The lock is unfair.
     */
    public Waiter()
    {
        this(false);
    }

    /** 通知将要等待的状态 **/
    public void notifyWait() { isNeedWait = true; }

    /** 通知取消等待的状态 **/
    public void notifyWakeup() { isNeedWait = false; }

    /**
     * It will block the current thread if the status of flag is <b>waiting</b>, normal otherwise.
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public void waitingIfNeed() throws InterruptedException
    {
        // The flag is read without the lock, so a notifyWait right after this check does not block
        // this caller.
        if(isNeedWait) waiting(true);
    }

    /**
     * Waiting always
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    public void waiting() throws InterruptedException
    {
        waiting(false);
    }

    private void waiting(boolean onlyIfNeed) throws InterruptedException
    {
        final Lock lock = this.lock;
        lock.lockInterruptibly();

        // The count goes up only after the lock is held, and a signal sent before that is lost,
        // so the flag is read again after the count goes up.
        waitingThreadCount.incrementAndGet();
        try { if(!onlyIfNeed || isNeedWait) unwait.await(); }
        finally {
            waitingThreadCount.decrementAndGet();
            lock.unlock();
        }
    }

    /**
     * Wakeup the threading that blocking on waitingIfNeed.
     */
    public void wakeupIfNeed()
    {
        // No signal is sent if no thread has registered as waiting yet.
        if(isWaiting())
        {
            final Lock lock = this.lock;
            lock.lock();
            try { unwait.signal(); }
            finally { lock.unlock(); }
        }
    }

    /**
     * Wakeup the all threading that blocking on waitingIfNeed.
     */
    public void wakeupAllIfNeed()
    {
        if(isWaiting())
        {
            final Lock lock = this.lock;
            lock.lock();
            try { unwait.signalAll(); }
            finally { lock.unlock(); }
        }
    }

    public boolean isWaiting()
    {
        return waitingThreadCount.get() > 0;
    }

    public int waitingCount()
    {
        return waitingThreadCount.get();
    }

}
