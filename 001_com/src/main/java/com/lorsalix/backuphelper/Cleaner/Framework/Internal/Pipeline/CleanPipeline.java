/*
 * Drives a cleaning pass by pairing a FileScanner with the context's BarrierExecutor. Starting
 * opens the executor barrier for the pipeline type and starts a scan; when the scan reports
 * completion the barrier is closed, and when the executor then reports that its barrier work is
 * done, the pipeline detaches itself and tells its listener. Pause, resume and cancel are
 * forwarded to the executor, and cancel notifies the listener straight away without waiting for
 * the executor.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline;

import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.FileScanner;

public class CleanPipeline extends Pipeline
        implements FileScanner.OnFileScannerListener,
        BarrierExecutor.OnExecutorListener {

    public CleanPipeline(CleanerContext cctx) {
        super(cctx);
    }

    @Override
    protected void onExecute(int type, int flags) {
        CleanerContext cctx = getCleanerContext();
        BarrierExecutor executor = cctx.getExecutor();

        // Registered before the barrier opens and before scanning starts, so it is in place before
        // any work is queued.
        executor.setOnExecutorListener(this);
        executor.openBarrier(type);
        FileScanner fileScanner = new FileScanner(cctx);
        fileScanner.setOnFileScannerListener(this);
        // Legacy files are cleared unless flags carries FLAG_NOT_CLEAR_LEGACY.
        boolean isClearLegacy = (flags & Cleaner.FLAG_NOT_CLEAR_LEGACY) == 0;
        fileScanner.start(isClearLegacy);
    }

    @Override
    public void onFileScanCompleted(int result) {
        getCleanerContext().getExecutor().closeBarrier();
    }

    @Override
    public void onBarrierExecuteCompleted(BarrierExecutor executor, int type) {
        executor.setOnExecutorListener(null);
        OnPipelineListener listener = getOnPipelineListener();
        if (listener != null) listener.onPipelineExecuteCompleted(getType(), getFlags());
    }

    @Override
    public void pause() {
        getCleanerContext().getExecutor().pause();
    }

    @Override
    public void resume() {
        getCleanerContext().getExecutor().resume();
    }

    @Override
    public void cancel() {
        getCleanerContext().getExecutor().cancel();
        OnPipelineListener listener = getOnPipelineListener();
        if (listener != null) listener.onPipelineCancelCompleted(getType(), getFlags());
    }
}
