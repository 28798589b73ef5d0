/*
 * Lets worker threads pause at checkpoints until another thread releases them, using one lock and
 * one condition. A controller sets a volatile flag with notifyWait; waitingIfNeed blocks only
 * while the flag is set, and waiting always blocks. notifyWakeup clears the flag, and wakeupIfNeed
 * or wakeupAllIfNeed signal one or all blocked threads. Both signal only while the counter of
 * threads inside a wait is above zero, so releasing a pause takes clearing the flag and then
 * signalling.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Waiter {

    /**
     * volatile so a flag change made without the lock is seen by threads polling waitingIfNeed.
     */
    private volatile boolean isNeedWait;

    private final Lock lock;

    private final Condition unwait;

    private final AtomicInteger waitingThreadCount
            = new AtomicInteger(0);

    /**
     * A fair lock grants access to waiting threads roughly in arrival order, as ReentrantLock
     * defines fairness.
     */
    public Waiter(boolean fair) {

        lock = new ReentrantLock(fair);
        unwait = lock.newCondition();
    }

    public Waiter() {

        this(false);
    }

    public void notifyWait() { isNeedWait = true; }

    public void notifyWakeup() { isNeedWait = false; }

    public void waitingIfNeed() throws InterruptedException {

        if (isNeedWait) {

            final Lock lock = this.lock;
            lock.lockInterruptibly();

            // Counted before the flag is read again, so a waker that clears the flag and then
            // sees no waiters leaves this thread to skip the await.
            waitingThreadCount.incrementAndGet();

            try {

                // The flag is checked again under the lock, so a thread whose wakeup arrived
                // between the first check and locking does not block.
                if (isNeedWait)
                    unwait.await();
            } finally {

                waitingThreadCount.decrementAndGet();
                lock.unlock();
            }
        }
    }

    public void waiting() throws InterruptedException {

        final Lock lock = this.lock;
        lock.lockInterruptibly();

        waitingThreadCount.incrementAndGet();

        try {

            // There is no loop around await, so this returns on a signal, on an interrupt, or on
            // any spurious wakeup Condition allows.
            unwait.await();
        } finally {

            waitingThreadCount.decrementAndGet();
            lock.unlock();
        }
    }

    public void wakeupIfNeed() {

        if (isWaiting()) {

            final Lock lock = this.lock;
            lock.lock();
            try {

                unwait.signal();
            } finally {

                lock.unlock();
            }
        }
    }

    public void wakeupAllIfNeed() {

        if (isWaiting()) {

            final Lock lock = this.lock;
            lock.lock();
            try {

                unwait.signalAll();
            } finally {

                lock.unlock();
            }
        }
    }

    public boolean isWaiting() { return 0 < waitingThreadCount .get(); }

    public int waitingCount() { return waitingThreadCount.get(); }

}
