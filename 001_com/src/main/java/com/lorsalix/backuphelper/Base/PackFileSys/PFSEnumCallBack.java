package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;

/**
 * Called once per enumerated file. fi is valid only during the call and must be copied to keep it.
 */
public interface PFSEnumCallBack
{
    //-------------------------------------------------------------------------------------------
    //
    // onEnum - 回调时机：PFS在枚举完一个文件之后，会以文件信息作为参数调用本函数
    //
    // 参数列表
    //   self              输入  PFS对象
    //   session           输入  会话句柄
    //   fileName          输入  正在枚举的文件名
    //   fi                输入  文件信息（该结构体的生命周期仅限本回调函数）
    //
    // 返回值
    //   bool    是否继续枚举，遍历自身、其子文件及目录。false表示不再继续遍历
    //
    //-------------------------------------------------------------------------------------------
    boolean onEnum(
        PFS                     self,
        PFSSession              session,
        String                  fileName,
        PFSFileInfoInternal     fi );
}
