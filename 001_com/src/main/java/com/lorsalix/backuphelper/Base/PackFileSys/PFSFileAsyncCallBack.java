package com.lorsalix.backuphelper.Base.PackFileSys;

/**
 * Progress callback for asynchronous PFSFile reads and writes. Returning false asks the operation
 * to stop.
 */
public interface PFSFileAsyncCallBack
{
    //-------------------------------------------------------------------------------------------
    //
    // onReadSize - 回调时机：成功读取文件以后
    //
    // 参数列表
    //   file      输入  PFSFile对象
    //   size      输入  已读取的数据量
    //
    // 返回值
    //   继续读取返回true，否则false
    //
    //-------------------------------------------------------------------------------------------
    boolean onReadSize(PFSFile file, long size);

    //-------------------------------------------------------------------------------------------
    //
    // onWriteSize - 回调时机：成功写入文件以后
    //
    // 参数列表
    //   file      输入  PFSFile对象
    //   size      输入  已写入的数据量
    //
    // 返回值
    //   继续写入返回true，否则false
    //
    //-------------------------------------------------------------------------------------------
    boolean onWriteSize(PFSFile file, long size);

}
