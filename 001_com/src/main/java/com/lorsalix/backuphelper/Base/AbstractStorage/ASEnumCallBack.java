/*
 * Single-method callback interface that receives a session with each enumerated entry.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public interface ASEnumCallBack
{
// 枚举回调：strName为文件或文件夹的路径，bDirectory表示当前枚举的是否为目录

    boolean onEnum(ASSession session,String strName,boolean bDirectory);
}
