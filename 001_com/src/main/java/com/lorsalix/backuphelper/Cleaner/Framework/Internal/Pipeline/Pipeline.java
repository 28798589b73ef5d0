/*
 * Base lifecycle for a processing run that shares one CleanerContext. start records the type and
 * flags so subclasses and listeners can read them, then hands control to onExecute; completion and
 * cancellation are reported through an optional OnPipelineListener. destroy runs onDestroy once
 * and drops the context reference.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LifecycleManager;

/**
 * Pipeline是对通用处理流程的抽象
 * 一个流程可以是一个流程，也可以是多个流程的整合
 * */
public abstract class Pipeline implements LifecycleManager {

    private CleanerContext cctx;

    private OnPipelineListener listener;

    private int type;

    private int flags;

    /**
     * Volatile so a destroy on one thread is seen by isDestroyed on another.
     */
    private volatile boolean isDestroyed;

    public Pipeline(CleanerContext cctx) {
        this.cctx = cctx;
    }

    public void setOnPipelineListener(OnPipelineListener listener) {
        this.listener = listener;
    }

    public OnPipelineListener getOnPipelineListener() {
        return listener;
    }

    public CleanerContext getCleanerContext() {
        return cctx;
    }

    public int getType() {
        return type;
    }

    public int getFlags() {
        return flags;
    }

    public void start(int type, int flags) {
        this.type = type;
        this.flags = flags;
        this.onExecute(type, flags);
    }

    public void destroy() {
        if (this.isDestroyed) return;
        this.isDestroyed = true;
        this.onDestroy();
        // After this, getCleanerContext returns null, so subclasses must not use the context once
        // destroyed.
        this.cctx = null;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    protected void onDestroy() {

    }

    protected abstract void onExecute(int type, int flags);

    public interface OnPipelineListener {

        void onPipelineExecuteCompleted(int type, int flags);

        void onPipelineCancelCompleted(int type, int flags);
    }
}
