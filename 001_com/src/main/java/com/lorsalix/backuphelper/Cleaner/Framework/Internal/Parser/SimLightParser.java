/*
 * Checks one scanned path against the context's LightSearcher to decide whether it is junk. It
 * first records on the ClnFileInfo whether the path is a directory or a regular file, then tries
 * uninstall residue, ads and app cache in that order, stopping at the first search that matches.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LightSearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;

import java.io.File;

public class SimLightParser extends Parser<JobTask> {

    private static final String TAG = SimLightParser.class.getSimpleName();

    public SimLightParser(CleanerContext cctx) {
        super(cctx);
    }

    @Override
    protected boolean onExecute(JobTask params) {
        if (this.isCancelled()) return false;

        // 寻找匹配文件
        LightSearcher searcher = getCleanerContext().getLightSearcher();
        ClnFileInfo file = params.file;
        EncodePath path = params.path;

        // 2 = directory, 1 = regular file
        File fileInfo = new File(params.path.getRawPath());
        // A path that is neither a directory nor a regular file, such as one that no longer
        // exists, leaves the file type unchanged.
        if (fileInfo.isDirectory()) file.setFileType(2);
        else if (fileInfo.isFile()) file.setFileType(1);

        // Cancellation is checked after each search, so an interrupt returns false even when that
        // search had matched.
        boolean matched = searcher.findUninstallResidual(file, path);
        if (this.isCancelled()) return false;
        if (!matched) {
            matched = searcher.findAd(file, path);
            if (this.isCancelled()) return false;
            if (!matched) {
                matched = searcher.findAppCache(file, path);
                if (this.isCancelled()) return false;
            }
        }
        return matched;
    }
}
