/*
 * Drains the file manager's junk files on the executor and turns each one into a deletion task.
 * start records whether legacy data should be cleared and submits this object. run walks the
 * poller, wraps each file in a JobTask bound to the deleter and removes it from the manager. It
 * then reports how many files it handed off.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;

/**
 * 文件扫描器。
 * 从文件管理器中逐个取出文件，交给删除器处理。
 */
public class FileScanner implements Runnable{

    private CleanerContext cctx;
    private OnFileScannerListener listener;

    private boolean isClearLegacy;

    public FileScanner(CleanerContext cctx) {
        this.cctx = cctx;
    }

    public void setOnFileScannerListener(OnFileScannerListener listener) {
        this.listener = listener;
    }

    public void start(boolean isClearLegacy) {
        this.isClearLegacy = isClearLegacy;
        cctx.getExecutor().putMaybeWaitingIfNeed(this);
    }

    @Override
    public final void run() {
        // If the thread is already interrupted, nothing is done and the listener is not called.
        if (!isCancelled()) {
            int count = 0;
            FileManager fileManager = cctx.getFileManager();
            FileManager.Poller poller = fileManager.getPoller();

            try {
                poller.begin();
                int index;
                while ((-1 != (index=poller.poll())) && !isCancelled()) {
                    ClnFileInfo file = poller.valueAt(index);
                    onFilePrepared(file);	//提交删除任务
                    poller.removeAt(index);	//从中移除文件
                    count++;
                }
            } finally {
                // commit runs even if the loop throws, as the Poller contract requires.
                poller.commit();
            }

            // Also reached after an interruption stops the loop early, so the listener gets the
            // partial count; for example, interrupted after 3 files, it receives 3.
            if (isClearLegacy)	//清除遗留数据
                fileManager.clearLegacy();

            if (listener != null)
                listener.onFileScanCompleted(count);
        }
    }

    /**
     * 为文件创建删除任务并提交到执行器
     * @param file  文件
     */
    protected void onFilePrepared(ClnFileInfo file) {
        JobTask jobTask = JobTask.obtain(cctx.getDeleter());
        jobTask.file = file;
        jobTask.pending2Run();
    }

    /**
     * 查询是否已经被取消。
     * @return 当前线程被中断时返回true
     */
    protected boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    public interface OnFileScannerListener {
        void onFileScanCompleted(int fileCount);
    }
}
