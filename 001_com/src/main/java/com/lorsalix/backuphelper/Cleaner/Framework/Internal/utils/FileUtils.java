/*
 * Recursive helpers that total the bytes under a file tree and delete a tree depth-first.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils;

import java.io.File;

public class FileUtils {

    /**
     * 计算目录的大小
     * @param dir 目录
     * @return 目录的大小
     */
    public static long sizeOfDirectory(File dir) {

        long size = 0;

        if (dir.isFile()) {
            size = dir.length();
        } else {

            // listFiles returns null for an unreadable directory or a missing path, which adds 0
            // to the total.
            File[] subList = dir.listFiles();

            if(subList != null) {

                for (File subFile : subList) {

                    if (subFile.isFile())
                        size += subFile.length();
                    else
                        size += sizeOfDirectory(subFile);

                }

            }

        }

        return size;

    }


    /**
     * 删除指定目录或文件
     *
     * @param file 要删除的目录或文件
     * @return 删除成功返回 true，否则返回 false
     */
    public static boolean delete(File file) {

        // A missing path counts as already deleted.
        if (!file.exists()) {
            return true;
        }

        if (file.isDirectory()) {
            File[] files;
            files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Children go first because File.delete removes only empty directories. The
                    // first failure stops the walk and returns false, leaving the remaining
                    // entries in place.
                    boolean isSuccess = delete(files[i]);
                    if (!isSuccess) {
                        return isSuccess;
                    }
                }
            }
        }

        return file.delete();

    }

}
