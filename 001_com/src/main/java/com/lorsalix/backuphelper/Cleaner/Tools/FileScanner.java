/*
 * Logs the path of every file passed to onPathPrepared by SdcardPathIterator, always sets
 * abKeepDeepIn to true and returns true.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 扫描指定目录的所有文件
 */
public class FileScanner extends SdcardPathIterator {
    private static final String TAG = FileScanner.class.getSimpleName();

    @Override
    public boolean onPathPrepared(File file, AtomicBoolean abKeepDeepIn) {
        Log.d(TAG, String.format("%s", file.getPath()));
        abKeepDeepIn.set(true);
        return true;
    }
}
