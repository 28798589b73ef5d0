/*
 * Stores junk files found by scanning until they are deleted. Entries arrive through put, and
 * FileScanner drains them with the Poller. It calls begin, then poll until -1, then valueAt and
 * removeAt for each index, and commit in a finally block.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;

/**
 * 文件管理器：负责垃圾文件的保存、移除和访问的API。扫描线程扫描到垃圾文件时将其放入文件管理器，
 * 之后通过轮询器逐个取出并移除。
 */
public interface FileManager extends ClnMgr.Querier {

    interface Poller {
        //开始轮询
        void begin();

        /**
         * 取出下一个文件的索引。
         * @return 文件索引，没有则返回-1
         */
        int poll();

        //移除指定索引的文件
        void removeAt(int idx);

        //需要在使用后调用这个函数，即使调用过begin。
        void commit();

        ClnFileInfo valueAt(int index);
    }

    //获取轮询器，注意不能多头访问
    Poller getPoller( );

    void put(ClnFileInfo fileInfo);		//添加文件

    void reset();                       //重置。用于从新扫描

    void clearLegacy();                  //清除遗留

    void lock();                         //加锁

    void unlock();


    boolean isEmpty();                      //是否遍历空了
}
