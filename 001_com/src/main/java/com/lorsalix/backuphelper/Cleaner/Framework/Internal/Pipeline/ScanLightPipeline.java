/*
 * Scan pipeline that uses a PathHierarchyScanner, whose paths carry a level, and sends each
 * prepared path to the context's light parser as a JobTask.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Pipeline;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathHierarchyScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathScanner;

public class ScanLightPipeline extends ScanPipeline<PathHierarchyScanner.HierarchyPath> {

    private static final String TAG = ScanLightPipeline.class.getSimpleName();

    public ScanLightPipeline(CleanerContext cctx) {
        super(cctx);
    }

    /**
     * 可以在Pipeline中使用不同的Scanner以提供不同的Path Factory来提供不同的扩展
     * */
    @Override
    protected PathScanner<PathHierarchyScanner.HierarchyPath> onCreatePathScanner(CleanerContext cctx, PathScanner.OnPathScannerListener<PathHierarchyScanner.HierarchyPath> listener) {
        return new PathHierarchyScanner(cctx, listener);
    }

    @Override
    public void onPathPrepared(PathHierarchyScanner.HierarchyPath path) {
        // The ClnFileInfo is built from the path's id and raw path, and both are set on the task
        // before pending2Run, because the parser reads task.file and task.path and the
        // post-processing step hands task.path back to the scanner.
        JobTask task = JobTask.obtain(getCleanerContext().getLightParser());
        ClnFileInfo file = new ClnFileInfo(path.getId(), path.getRawPath());
        task.file = file;
        task.path = path;
        task.pending2Run();
    }
}
