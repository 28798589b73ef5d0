/*
 * Two callbacks, each taking the file and a size and returning a boolean.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public interface ASFileAsyncCallBack
{
// 异步读写回调：file为异步读写的文件对象，lSize为已完成的读取或写入大小

    boolean onReadSize(ASFile file,long lSize);
    boolean onWriteSize(ASFile file,long lSize);
}
