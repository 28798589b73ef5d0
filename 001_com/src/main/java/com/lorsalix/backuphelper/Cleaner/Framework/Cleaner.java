package com.lorsalix.backuphelper.Cleaner.Framework;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LifecycleManager;

/*
 * 所有清理动作都通过本类完成，所有本类的动作都是异步的
 * 根据扫描的状态可以重复调用Clean方法，当前次的数据没有发生变化是将会忽略它
 */
public interface Cleaner extends LifecycleManager {
    /**
     * 暂时不用
     */
    int FLAG_NOT_CLEAR_LEGACY  = 0x1;

    /**
     * <pre>
     * 清理方法，调用异步执行,不允许连续执行
     * 清理的数据和扫描的未清理数据比较，传入的数据如果和扫描的存在的数据相同将会清理它
     * 之前的扫描数据将会通过<code>ClnDataQuerier#queryTypeMeta</code>查询到状态为真实数据
     * </pre>
     * <p>必须满足 <code>!LifecycleManager#isDestroyed() && !LifecycleManager#isDestorying() && !isCleaning()</code> 的情况调用</p>
     * @param flag 类型{@link #FLAG_NOT_CLEAR_LEGACY}
     * @param filterType 数据类型过滤{@link com.lorsalix.backuphelper.Cleaner.Framework.Junk.JunkTypeFilter}，0-不过滤
     */
    void clean(int flag, int filterType);

    /**
     * 是否正在清理
     * @return
     */
    boolean isCleaning();
    /**
     * 是否被允许清理
     * @return
     */
    boolean isCleanable();
}
