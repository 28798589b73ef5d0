/*
 * Runs after each Parser execution to act on its result. On a match whose junk type is set, it
 * fills in the directory size, stores the file in the context's file manager and posts a clone of
 * it on message channel 2. When the subject is the last job for the task, it returns the task's
 * path to the PathScanner together with the result. The pre-process hook does nothing.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser;

import android.os.Bundle;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Job;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.MessageSender;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils.FileUtils;

import java.io.File;

public class SimParserProcess implements Job.Processor<Parser, JobTask> {

    private static final String TAG = SimParserProcess.class.getSimpleName();

    @Override
    public void onPreProcess(Parser subject, JobTask params) {}

    @Override
    public void onPostProcess(Parser subject, JobTask params, boolean result) {
        if (isCancelled()) return;
        CleanerContext cctx = subject.getCleanerContext();
        ClnFileInfo file = params.file;
        if (result) {
            try {
                // A junk type of Integer.MIN_VALUE skips storing and reporting, though the path is
                // still recycled below.
                if (Integer.MIN_VALUE != file.getJunkType()) {
                    // 计算文件总大小
                    if (file.isDirectory()) {
                        long size = FileUtils.sizeOfDirectory(new File(file.getPath()));
                        file.setSizeInByte(size);
                    }
                    // 保存获取的垃圾文件
                    cctx.getFileManager().put(file);
                    // 发送消息通知
                    MessageSender sender = cctx.getMessageSender();
                    // When channel 2 is closed no message is built, but the file has already been
                    // stored.
                    if (!sender.isClosed((short) 2)) {
                        Bundle data = new Bundle();
                        data.putParcelable("_file_info", file.clone());
                        data.putInt("_message_type", 2);
                        sender.sendMessage((short) 2, data);
                    }
                }
            } catch (Throwable e) {
                // On any failure the path is still recycled for the last job before the exception
                // is rethrown, so the recycle below runs at most once per call.
                if (subject.isLast()) {
                    PathScanner pathScanner = subject.getCleanerContext().getPathScanner();
                        pathScanner.recycle(params.path, result);
                }
                throw e;
            }
        }
        if (subject.isLast()) {
            PathScanner pathScanner = subject.getCleanerContext().getPathScanner();
            pathScanner.recycle(params.path, result);
        }
    }

    private boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }
}
