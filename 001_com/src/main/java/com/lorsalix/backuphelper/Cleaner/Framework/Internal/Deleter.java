package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils.FileUtils;

import java.io.File;

/**
 * 删除器
 *
 * FileScanner 为每个待清理的文件提交一个任务，删除器在工作线程中删除该文件（目录连同其内容）。
 */
public class Deleter extends Job<JobTask> {

    private CleanerContext cctx;

    public Deleter(CleanerContext cctx) {
        super(cctx.getExecutor());
        this.cctx = cctx;
    }

    public CleanerContext getCleanerContext() {
        return cctx;
    }

    /**
     * Returns true only when the file is gone afterwards; a cancelled run deletes nothing.
     */
    @Override
    protected boolean onExecute(JobTask task) {
        ClnFileInfo file = task.file;
        if (file == null || Thread.currentThread().isInterrupted()) {
            return false;
        }
        return FileUtils.delete(new File(file.getPath()));
    }
}
