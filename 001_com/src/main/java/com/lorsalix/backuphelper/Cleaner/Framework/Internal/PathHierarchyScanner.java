/*
 * Walks the directory tree under the configured scan roots breadth-first, one level at a time, and
 * reports each entry it finds to the listener as a HierarchyPath. Entries wait in per-level
 * buckets until the listener releases them through recycle. Released entries are then expanded
 * into the next level, and entries released as confirmed are dropped without being listed. onScan
 * lists the roots into level 1, then repeats doScanHierarchy passes of about 1024 new paths each,
 * and blocks on the waiter when a pass finds nothing new while entries are still locked. The scan
 * completes when a pass finds no new paths and no locked entries remain.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.Waiter;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PathHierarchyScanner extends PathScanner<PathHierarchyScanner.HierarchyPath> {

    private static final String         TAG             = PathHierarchyScanner.class.getSimpleName();
    private static final int            MIN_COUNT       = 1024;
    private static final short          FIRST_LEVEL     = (short)1;

    /**
     * Static, so the total is shared by every instance of this scanner; reset() zeroes it at the
     * start of each scan, and getCount reports it.
     */
    private static AtomicInteger        count           = new AtomicInteger(0);                         //扫描到的路径数量

    private final Waiter                        waiter;
    private final short                         lowestLevel;                //递归起始层级
    private volatile  short                     highestLevel;               //历史递归的最大层级
    /**
     * Maps a level number to that level's entries, keyed by path id. An entry stays here until it
     * is expanded or dropped, so an empty bucket means that level has nothing left to do.
     */
    private final SparseArray<SparseArray<HierarchyPath>> hierarchyBucket;

    public PathHierarchyScanner(CleanerContext cctx, PathScanner.OnPathScannerListener listener) {
        super(cctx, listener);
        this.lowestLevel = FIRST_LEVEL;
        this.hierarchyBucket = new SparseArray<>(8);
        this.waiter = new Waiter();
    }

    /**
     * The consumer calls this when it has finished with a path. Unlocking the path lets the next
     * doScanHierarchy pass expand or drop it, and waking the waiter restarts a scan thread that
     * had found nothing to do.
     */
    @Override
    public void recycle(HierarchyPath path, boolean isConfirmed) {
        //释放路径后唤醒等待线程
        path.release(isConfirmed);
        if (waiter.isWaiting()) {
            waiter.wakeupAllIfNeed();
        }
    }

    @Override
    protected void onScan() {
        reset();
        if (isCancelled()) {
            return ;
        }
        doScanRoots();
        if (isCancelled()) {
            reset();
            return ;
        }
        // Each pass is bounded by MIN_COUNT, so completion, cancellation and waiting are checked
        // between batches rather than only after the whole tree.
        while (true) {
            int count = doScanHierarchy(MIN_COUNT);
            if (isCompleted()) {
                break;
            }
            if (isCancelled()) {
                reset();
                return ;
            }
            // Nothing new was found, yet the scan is not complete, so some entries are still
            // locked. The thread blocks until recycle releases one instead of spinning.
            if (count == 0) {
                try {
                    waiter.waiting();
                } catch (InterruptedException e) {
                    //中断则退出扫描，并重置扫描状态
                    reset();
                    return ;
                }
            }
        }
    }

    /**
     * Must run before a new scan, because otherwise the bucket and the static counter would still
     * hold entries from the previous one.
     */
    protected void reset() {
        count.set(0);
        highestLevel = lowestLevel;
        hierarchyBucket.clear();

    }

    /**
     * The roots themselves are not reported, only their children, which are stored at lowestLevel;
     * level 1 therefore holds the first entries below each root.
     */
    private void doScanRoots() {
        String[] roots = getCleanerContext().getXmlConfiguration().scanRootPaths;
        SparseArray<HierarchyPath> childLevelBucket = hierarchyBucket.get(lowestLevel);
        if (childLevelBucket == null) {
            childLevelBucket = new SparseArray<>(32);
            hierarchyBucket.put(lowestLevel, childLevelBucket);
        }

        for (String root : roots) {
            doListChildren(root, lowestLevel, childLevelBucket);
        }
    }

    /**
     * 扫描就绪路径的子目录，并保存在子目录中。
     * 如果超过最小计数{@code minCount}，则返回; 如果全部扫描完成，则执行完成回调;
     * 每扫描到一个路径，都会回调{@link PathScanner.OnPathScannerListener#onPathPrepared} 接口;
     *
     * @return 本次扫描到的路径数量
     */
    private int doScanHierarchy(final int minCount) {
        int scanCount = 0;                      //本次扫描到的路径
        int lockedCount = 0;                //处于锁定状态中的结点数
        final ArrayList<Integer> delIndexList = new ArrayList<>(32);

        // Levels run upward from lowestLevel, so shallower entries are expanded before deeper
        // ones. minCount is checked per parent, so a pass can overshoot: with 1000 found and a
        // next parent holding 50 children, the pass ends at 1050.
        for (short le = lowestLevel; le <= highestLevel && scanCount < minCount; ++le) {
            if (isCancelled()) {
                return scanCount;
            }
            final SparseArray<HierarchyPath> parentHierarchyBucket = hierarchyBucket.get(le);
            final int parentSize = parentHierarchyBucket == null ? 0 : parentHierarchyBucket.size();
            if (parentSize == 0) {
                continue;
            }

            // Children of level le go to level le+1. A new child bucket is stored only once
            // something has been found, so a level is not added while nothing has been scanned.
            final short childLevel = (short)(le + 1);
            SparseArray<HierarchyPath> childLevelBucket = hierarchyBucket.get(childLevel);
            final boolean isNewChildLevelBucket;
            if (childLevelBucket == null) {
                isNewChildLevelBucket = true;
                childLevelBucket = new SparseArray<>(32);
            } else {
                isNewChildLevelBucket = false;
            }

            delIndexList.clear();
            for (int i = 0; i < parentSize && scanCount < minCount; ++i) {
                final HierarchyPath parent = parentHierarchyBucket.valueAt(i);
                // A locked entry stays in the bucket for a later pass. It is counted so that this
                // pass does not report completion while it waits for recycle.
                if (parent.isLocked()) {
                    ++lockedCount;
                    continue;
                }
                // A confirmed entry is removed without listing its children, so nothing below it
                // is reported.
                if (!parent.isConfirmed()) {
                    int childCount = doListChildren(parent.getRawPath(), childLevel, childLevelBucket);
                    scanCount += childCount;
                }
                // Indices are collected here and removed after the loop, so the entries read by
                // valueAt(i) stay in place while the loop runs.
                delIndexList.add(i);
            }
            for (int i = 0; i < delIndexList.size(); ++i) {
                parentHierarchyBucket.removeAt(delIndexList.get(i));
            }

            // highestLevel only grows here, which is how the outer loop reaches new depths on
            // later passes.
            if (isNewChildLevelBucket && scanCount > 0) {
                if (highestLevel < childLevel) {
                    highestLevel = childLevel;
                }
                hierarchyBucket.put(childLevel, childLevelBucket);
            }
        }

        // Completion needs a pass with no new paths and no locked entries. The cancellation check
        // keeps an interrupted scan from being reported complete.
        if (lockedCount == 0 && scanCount == 0 && !isCancelled()) {
            Log.d(TAG, String.format("#Path Scan Completed, count:%d", count.get()));
            notifyScanCompleted();
        }

        return scanCount;
    }

    private int doListChildren(String parentPath, short childLevel, SparseArray<HierarchyPath> childLevelBucket) {
        final File parentFile = new File(parentPath);
        // File.list returns null when the path is not a readable directory, so plain files and
        // unreadable folders count as zero children.
        String[] childNames = parentFile.list();
        final int childCount = childNames == null ? 0 : childNames.length;
        if (childCount > 0) {
            final String format = "%1$s%2$s%3$s";
            for (String childName : childNames) {
                final String childPath = String.format(format, parentPath, File.separator, childName);
                // Each child gets a fresh id from the context and is stored under that id. It is
                // then reported through add, which calls the listener's onPathPrepared.
                HierarchyPath child = getPathFactory().newHierarchyPath(generateId(), childPath, childLevel);
                childLevelBucket.append(child.getId(), child);
                add(child);
                count.incrementAndGet();
            }
        }

        return childCount;
    }

    @Override
    public int getCount() {
        return count.get();
    }

    /**
     * A scanned path whose lock starts closed, so the scanner will not expand it until release is
     * called. The read-write lock makes the flags written by release visible to the scanning
     * thread that reads them.
     */
    public static abstract class HierarchyPath implements EncodePath {

        private boolean                     isLocked        = true;
        private boolean                     isConfirmed     = false;

        private final String                rawPath;
        private final short                 level;
        private final int                   id;
        private final ReadWriteLock         rwlock;

        public HierarchyPath(int id, String rawPath, short level) {
            this.rwlock = new ReentrantReadWriteLock();
            this.id = id;
            this.rawPath = rawPath;
            this.level = level;
        }

        /**
         * Reads the fields in the order writeToParcel writes them. isConfirmed is not in the
         * parcel, so a restored path starts unconfirmed.
         */
        protected HierarchyPath(Parcel in) {
            this.rwlock = new ReentrantReadWriteLock();
            this.id = in.readInt();
            this.rawPath = in.readString();
            this.level = (short) in.readInt();
            this.isLocked = in.readByte() != 0;
        }

        boolean isConfirmed() {
            final Lock lock = this.rwlock.readLock();
            try {
                lock.lock();
                return isConfirmed;
            } finally {
                lock.unlock();
            }
        }

        boolean isLocked() {
            final Lock lock = this.rwlock.readLock();
            try {
                lock.lock();
                return this.isLocked;
            } finally {
                lock.unlock();
            }
        }

        /**
         * 释放路径的锁，并记录是否已确认
         */
        void release(boolean isConfirmed) {
            final Lock lock = this.rwlock.writeLock();
            try {
                lock.lock();
                this.isLocked = false;
                this.isConfirmed = isConfirmed;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public String getRawPath() {
            return rawPath;
        }

        @Override
        public int getId() {
            return id;
        }

        public short getLevel() {
            return level;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(rawPath);
            dest.writeInt(level);
            dest.writeByte(isLocked ? (byte)1 : (byte)0);
        }

    }

}
