/*
 * Global static switches for debugging, performance, statistics, logging, crash dumps and related
 * features, read directly by other classes. Assert, for example, evaluates checks only when
 * bEnableDebug is true. Apart from the final constants at the top, the fields are plain mutable
 * statics, so any code can flip them at runtime.
 */
package com.lorsalix.backuphelper.Base.Common;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 控制全局调试选项
 *
 */
public class Debug {

public static final int DEVELOP_RELEASE_COUNT = 5;

/**
 * VERSION_CODE and VERSION_FOR_DEV are compile-time constants, so Java inlines them into code that
 * uses them; changing them means recompiling those users.
 */
public static final int VERSION_CODE    = 33555459;
public static final boolean VERSION_FOR_DEV = false     ; //开发版本标志

// =============================================================================
//                      Static
// =============================================================================
// 调试模式控制
public static boolean bEnableDebug                  = false ;
public static boolean bEnablePerf                   = false ;
public static boolean bEnableStat                   = false ;

public static boolean bEnableNetworkMonitor         = false ;
public static boolean bEnableRetryStrategyLogInfo   = false ;
public static boolean bEnableBreakNetworkManual     = false ;
public static boolean bEnablePFSCheck               = false ;
public static boolean bEnableLog                    = true  ;
public static boolean bEnableFileLogDev             = false ;
public static boolean bEnableFileLogInfo            = false ;
public static boolean bEnableFileLogWar             = false ;
public static boolean bEnableFileLogErr             = true  ;
public static boolean bEnableFileLogTest            = false ;
public static boolean bDebugShowSettingAct          = false ;
public static boolean bEnableLogicDebug             = false;    // 内部逻辑调试

public static boolean bRemoveExportFile             = true  ;
public static boolean bGenerateCrashDump            = true  ;
public static boolean bCollectCrashDump             = true  ;
public static boolean bCollectUserData              = true  ;
public static boolean bBackupDataFileDumpInBinMode  = true  ;
public static boolean bEnableCleaner                = false ;
public static boolean bAutoBackupDebugInfo          = false ;
public static boolean bIsPhone                      = true  ;

public static int nSelfCheckLevel                   = 1;

/**
 * Unlike the plain boolean flags, this is an AtomicBoolean: updates from one thread are visible to
 * others and can be made with compare-and-set.
 */
public static AtomicBoolean abPFSExist              = new AtomicBoolean(false);

}
