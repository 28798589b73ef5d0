/*
 * Base class for scanners that run on the context's executor. start submits the scanner, and run
 * calls the subclass's onScan. The subclass reports each path through add and signals its end
 * through notifyScanCompleted, which sets isCompleted before passing getCount to the listener.
 * Cancellation is read from the interrupt flag of the running thread.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.Path;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.PathFactory;

public abstract class PathScanner<P extends Path> implements Runnable {

    private CleanerContext cctx;
    private OnPathScannerListener listener;
    private PathFactory pathFactory;
    private volatile boolean isCompleted;

    /**
     * Both arguments are required. The path factory is taken from the context once, here, so
     * getPathFactory returns the same factory for the scanner's whole life.
     */
    public PathScanner(CleanerContext cctx, OnPathScannerListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The OnPathScannerListener can not be null.");
        }
        if (cctx == null) {
            throw new IllegalArgumentException("The CleanerContext can not be null.");
        }
        this.cctx = cctx;
        this.listener = listener;
        this.pathFactory = cctx.getPathFactory();
    }

    public CleanerContext getCleanerContext() {
        return this.cctx;
    }

    public PathFactory getPathFactory() {
        return pathFactory;
    }

    public abstract int getCount();

    public boolean isCompleted() {
        return this.isCompleted;
    }

    /**
     * 回收路径对象
     */
    public void recycle(P path, boolean isConfirmed) {

    }

    /**
     * 通知扫描完成，同时调用完成回调
     */
    protected void notifyScanCompleted() {
        // Set before the callback, so a listener that checks isCompleted during
        // onPathScanCompleted already sees true.
        isCompleted = true;
        listener.onPathScanCompleted(this.getCount());
    }

    protected void add(P path) {
        listener.onPathPrepared(path);
    }

    protected int generateId() {
        return cctx.generatePathId();
    }

    public void start() {
        cctx.getExecutor().putMaybeWaitingIfNeed(this);
    }

    @Override
    public final void run() {
        onScan();
    }

    protected abstract void onScan();

    /**
     * True once the worker thread has been interrupted. PathHierarchyScanner polls it between
     * steps and before each level.
     */
    protected boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(32);
        builder.append("@").append(hashCode())
                .append(", ").append(getClass().getSimpleName());
        return builder.toString();
    }


    public static interface OnPathScannerListener<P extends Path> {
        /**
         * 准备好指定的路径。
         */
        void onPathPrepared(P path);

        /**
         * 当前扫描器扫描完成。
         */
        void onPathScanCompleted(int count);

    }

}
