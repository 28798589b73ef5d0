/*
 * Pause, resume and cancel contract for long-running components such as Scanner.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

/**
 * 生命周期管理类
 */
public interface LifecycleManager {
    void    pause();
    void    resume();
    void    cancel();
}
