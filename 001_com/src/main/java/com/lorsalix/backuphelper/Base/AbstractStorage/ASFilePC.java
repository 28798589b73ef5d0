package com.lorsalix.backuphelper.Base.AbstractStorage;

//======================================================
//    本地实现的文件访问接口
//------------------------------------------------------
public class ASFilePC
{
}
