/*
 * Declares one boolean method; with a single abstract method, a lambda can implement it.
 */
package com.lorsalix.backuphelper.Common.Interface;

/**
 * 提供给核心层获取是否继续做当前事务的回调接口，目前主要是提供给浏览器模块使用的
 */
public interface KeepWorkCallBack {

    public boolean CheckNeedKeepWorking();
}
