/*
 * Top-level scanner contract: start a scan in a chosen mode, ask whether one is running and in
 * which mode, plus the inherited pause, resume and cancel.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LifecycleManager;

/**
 * 遍历器是扫描器的顶级接口。具体实现可以自定义特殊类型的扫描方式，例如深度扫描，广度扫描等不同的遍历方式。
 */
public interface Scanner extends LifecycleManager {

    /**
     * 普通扫描：扫描效率高，但可能会遗漏文件
     * 深度扫描：以文件为单位进行扫描，可以找出所有文件，但时间很长，扫描效率底下
     *
     * 由于存在这两种扫描模式，所以在遍历器中的深度指的是文件夹遍历深度。
     * 扫描器的状态：准备/扫描中/扫描结束
     * */
    int SCAN_NORMAL = 1 << 16;    //扫描方式：普通扫描
    int SCAN_DEEP   = 1 << 17;    //扫描方式：深度扫描

    //扫描
    void scan(int scanType);

    //是否在扫描中
    boolean isScanning();

    int getScanType();


}
