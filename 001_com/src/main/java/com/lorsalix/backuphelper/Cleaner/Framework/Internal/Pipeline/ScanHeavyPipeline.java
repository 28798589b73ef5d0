/*
 * Scan pipeline that walks paths with a PathDepthScanner and turns every prepared path into a
 * parse task.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathDepthScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathScanner;

public class ScanHeavyPipeline extends ScanPipeline<PathDepthScanner.DepthPath> {

    public ScanHeavyPipeline(CleanerContext cctx) {
        super(cctx);
    }

    @Override
    protected PathScanner<PathDepthScanner.DepthPath> onCreatePathScanner(CleanerContext cctx, PathScanner.OnPathScannerListener<PathDepthScanner.DepthPath> listener) {
        return new PathDepthScanner(cctx, listener);
    }

    @Override
    public void onPathPrepared(PathDepthScanner.DepthPath path) {
        // Each path becomes a ClnFileInfo carrying the path's id and raw path; the task holds
        // both, since the parser reads task.file and task.path and post-processing recycles
        // task.path, before pending2Run is called.
        JobTask task = JobTask.obtain(getCleanerContext().getLightParser());
        ClnFileInfo file = new ClnFileInfo(path.getId(), path.getRawPath());
        task.file = file;
        task.path = path;
        task.pending2Run();
    }
}
