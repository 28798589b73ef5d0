/*
 * Generic contract for nodes that hold children added one at a time and fetched by index.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

/**
 * 对子节点进行管理，使用泛型以适用于各种模块。
 */
public interface ChildrenManager<C> {
    void  addChild(C child);                    //添加子类
    C     findChild(int index);                 //找到子类，没有则返回null
    int   getChildrenNum();                     //获得子类的个数
}
