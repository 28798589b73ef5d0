/*
 * Walks directory trees under a set of roots, with several threads calling scan on one shared
 * instance. prepare resets the state and queues each root's direct children. scan takes idle paths
 * from doNext, locks each and hands it to the callback; if the callback asked to descend, the path
 * is marked and queued again. When doNext polls a marked path, it queues that directory's children
 * as new idle paths, and the walk completes once the queue is empty while no callback is running.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class PathScanner {

    private final String[] roots;
    private final AtomicInteger id = new AtomicInteger(0);
    private volatile boolean completed;
    private Callback callback;
    private final Waiter waiter = new Waiter(true);
    private final ConcurrentLinkedQueue<HierarchyPath> actionQueue = new ConcurrentLinkedQueue<HierarchyPath>();
    /**
     * Number of callbacks in progress across all threads; completion may only be declared at zero,
     * because a running callback can still queue more work.
     */
    private final AtomicInteger lockedCount = new AtomicInteger();

    interface Callback {

        /**
         * @param curr
         * @param goondeep set to true to descend into the children of {@code curr}
         * @return true will continue
         */
        public boolean onPathPrepared(File curr, AtomicBoolean goondeep);

    }

    /**
     * A path moves from IDLE to LOCKED through lock, then from LOCKED to one of the two FREE
     * states through release; compare-and-set lets each step succeed only from the expected state.
     */
    private static class HierarchyPath {

        public final int id;
        public final String path;
        public final File file;
        private final AtomicInteger status;

        /** Not yet handed to a callback. */
        public static final int STATUS_IDLE = 0;

        /** Currently being handled by a callback. */
        public static final int STATUS_LOCKED = 1;

        /** Handled, children need not be scanned. */
        public static final int STATUS_FREE_CONFIRMED = 2;

        /** Handled, children still have to be scanned. */
        public static final int STATUS_FREE_SCAN_CHILDREN = 3;

        public HierarchyPath(int id, String path, File f) {
            this.id = id;
            this.path = path;
            this.file = f;
            this.status = new AtomicInteger(STATUS_IDLE);
        }

        boolean lock() {
            return status.compareAndSet(STATUS_IDLE, STATUS_LOCKED);
        }

        boolean isLocked() {
            return (STATUS_LOCKED == status.get());
        }

        /**
         * good=true marks the path finished (FREE_CONFIRMED); false means its children still need
         * scanning (FREE_SCAN_CHILDREN).
         */
        boolean release(boolean good) {
            int set = (good) ? STATUS_FREE_CONFIRMED : STATUS_FREE_SCAN_CHILDREN;
            return status.compareAndSet(STATUS_LOCKED, set);
        }

        boolean isFree() {
            int status = this.status.get();
            return (STATUS_FREE_CONFIRMED == status || STATUS_FREE_SCAN_CHILDREN == status ? true : false);
        }

        int getStatus() {
            return status.get();
        }

    }

    public PathScanner(Callback callback, String[] roots) {
        this.roots = roots;
        this.callback = callback;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return completed;
    }

    public void scan() {
        if (completed) {
            return;
        }
        // One flag per thread, reset to false before every callback, so a callback that never sets
        // it causes no descent.
        final AtomicBoolean goondeep = new AtomicBoolean();
        final AtomicInteger locked = this.lockedCount;
        final ConcurrentLinkedQueue<HierarchyPath> actionQueue = this.actionQueue;
        for (;;) {
            HierarchyPath hPath = doNext();
            if (null != hPath) {
                try {
                    // Counted before the callback runs, so other threads that find the queue empty
                    // wait instead of finishing early.
                    locked.incrementAndGet();
                    goondeep.set(false);
                    hPath.lock();
                    // A false return ends only this thread's loop; the other workers keep going.
                    if (!callback.onPathPrepared(hPath.file, goondeep)) {
                        return;
                    }
                    final boolean goon = goondeep.get();
                    // Example: the callback sets goondeep to true, release(false) stores
                    // FREE_SCAN_CHILDREN, and the path is queued again for doNext to expand.
                    hPath.release(!goon);
                    if (goon) {
                        actionQueue.add(hPath);
                    }
                    if (waiter.isWaiting()) {
                        waiter.wakeupAllIfNeed();
                    }
                } finally {
                    if (0 == locked.decrementAndGet()) {
                        // The last callback has finished, so waiting threads must recheck for completion.
                        waiter.wakeupAllIfNeed();
                    }
                }
            } else if (isCompleted() || Thread.currentThread().isInterrupted()) {
                return;
            }
        }
    }

    /**
     * Takes the next idle path from the queue, expanding released paths into their children.
     *
     * @return the next idle path, or null when scanning is finished or interrupted
     */
    private HierarchyPath doNext() {
        final ConcurrentLinkedQueue<HierarchyPath> actionQueue = this.actionQueue;
        for (;;) {
            HierarchyPath hPath = actionQueue.poll();
            if (null == hPath) {
                // An empty queue with no callback running means no thread can add more work.
                if (0 == lockedCount.get()) {
                    completed = true;
                    // Threads that saw a callback in flight are woken, or skip their wait.
                    waiter.notifyWakeup();
                    waiter.wakeupAllIfNeed();
                    return null;
                }
                try {
                    waiter.waitingIfNeed();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                continue;
            }
            // IDLE paths go to the caller; FREE_SCAN_CHILDREN paths are expanded here and dropped;
            // any other status is dropped and the next entry is polled.
            final int status = hPath.getStatus();
            switch (status) {
                case HierarchyPath.STATUS_IDLE: {
                    return hPath;
                }
                case HierarchyPath.STATUS_FREE_SCAN_CHILDREN: {
                    File f = hPath.file;
                    // Only directories are expanded; a null from listFiles, as for an unreadable
                    // directory, counts as no children.
                    if (f.isDirectory()) {
                        File[] children = f.listFiles();
                        int size = (null == children ? 0 : children.length);
                        if (size > 0) {
                            for (File child : children) {
                                HierarchyPath node = new HierarchyPath(id.incrementAndGet(), child.getPath(), child);
                                actionQueue.add(node);
                            }
                        }
                    }
                    break;
                }
                default: {
                    continue;
                }
            }
        }
    }

    /**
     * Must run before any thread calls scan, which returns at once while completed is still set
     * and otherwise works only on what scanRoot queued.
     */
    public void prepare() {
        completed = false;
        id.set(0);
        lockedCount.set(0);
        actionQueue.clear();
        waiter.notifyWait();
        scanRoot();
    }

    private void scanRoot() {
        final ConcurrentLinkedQueue<HierarchyPath> actionQueue = this.actionQueue;
        // The roots themselves are never queued, so they are not passed to the callback; a root
        // that cannot be listed adds nothing.
        for (String rt : roots) {
            File f = new File(rt);
            File[] children = f.listFiles();
            int size = (null == children ? 0 : children.length);
            if (size > 0) {
                for (File child : children) {
                    Log.d(PathScanner.class.getSimpleName(), String.format("#scanRoot: %s", child.getPath()));
                    HierarchyPath node = new HierarchyPath(id.incrementAndGet(), child.getPath(), child);
                    actionQueue.add(node);
                }
            }
        }
    }

}
