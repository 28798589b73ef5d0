/*
 * Shared flow for scan runs: a subclass-chosen PathScanner produces paths and reports them back to
 * this pipeline as its listener, while the context's BarrierExecutor runs the resulting work.
 * onExecute registers this pipeline as executor listener, opens the barrier for the run type and
 * starts the scanner. Once the scanner reports its path count the barrier is closed, and the
 * executor's completion callback detaches the listener and notifies the OnPipelineListener. Pause,
 * resume and cancel go straight to the executor.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline;

import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathScanner;

public abstract class ScanPipeline <P extends EncodePath> extends Pipeline
        implements PathScanner.OnPathScannerListener<P>, BarrierExecutor.OnExecutorListener {

    private static final String TAG = ScanPipeline.class.getSimpleName();

    private BarrierExecutor executor;

    private PathScanner<P> pathScanner;

    public ScanPipeline(CleanerContext cctx) {
        super(cctx);
        this.executor = cctx.getExecutor();
        // onCreatePathScanner is called from this constructor, so subclass overrides run before
        // the subclass's own fields are initialised and should rely only on their arguments.
        this.pathScanner = onCreatePathScanner(cctx, this);
    }

    public PathScanner<P> getPathScanner() {
        return pathScanner;
    }

    @Override
    protected void onExecute(int type, int flags) {
        BarrierExecutor executor = this.executor;
        executor.setOnExecutorListener(this);
        executor.openBarrier(type);
        this.pathScanner.start();
    }

    /**
     * 通知路径扫描完毕
     *
     * @param result 扫描得到的路径数量
     */
    @Override
    public void onPathScanCompleted(int result) {
        Log.d(TAG, String.format("#onPathScanCompleted, count:%d", result));
        // The count is only logged; the barrier is closed regardless of it, including when zero
        // paths were found.
        this.executor.closeBarrier();
    }

    protected abstract PathScanner<P> onCreatePathScanner(CleanerContext cctx, PathScanner.OnPathScannerListener<P> listener);

    @Override
    public void cancel() {
        this.executor.cancel();
        OnPipelineListener listener = getOnPipelineListener();
        if (listener != null) listener.onPipelineCancelCompleted(getType(), getFlags());
    }

    @Override
    public void resume() {
        this.executor.resume();
    }

    @Override
    public void pause() {
        this.executor.pause();
    }

    @Override
    public void onBarrierExecuteCompleted(BarrierExecutor executor, int type) {
        executor.setOnExecutorListener(null);
        OnPipelineListener listener = getOnPipelineListener();
        if (listener != null) listener.onPipelineExecuteCompleted(getType(), getFlags());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.executor = null;
        this.pathScanner = null;
    }
}
