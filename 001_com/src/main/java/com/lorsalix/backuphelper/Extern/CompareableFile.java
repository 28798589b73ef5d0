/*
 * Declares what a file exposes for comparison: last modification time, size, and MD5 digests of
 * its head, tail and whole content, the last taking a callback and a default flag.
 */
package com.lorsalix.backuphelper.Extern;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;

public interface CompareableFile
{
    final int HEAD_TAIL_BLOCK_SIZE = 64;

    public long     GetLastModifyTime();
    public long     GetSize();
    public AlgoMD5  GetHeadMD5();
    public AlgoMD5  GetTailMD5();
    AlgoMD5         GetWholeMD5(KeepWorkCallBack intf, boolean bDefault);
}
