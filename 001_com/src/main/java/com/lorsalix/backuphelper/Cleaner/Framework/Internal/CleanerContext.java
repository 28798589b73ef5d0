/*
 * Bundles the cleaner's shared components behind abstract getters: the Android context,
 * configurations, executor, message sender, path factory, deleter, file manager, parsers,
 * searchers and path scanner. Internal modules reach each other through one object instead of
 * holding a reference to each. FileScanner and PathDepthScanner take a context in their
 * constructor and fetch their collaborators from it when they run. The concrete subclass decides
 * how these instances are created and shared.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.content.Context;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Executor.BarrierExecutor;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.Parser;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.PathFactory;

/**
 * 清理上下文，为了方便内部各模块之间的访问，将这些模块的实例都打包放到一起
 */
public abstract class CleanerContext {

    public abstract Context                                     getContext                  ( );      //返回上下文

    public abstract ClnMgr.InitializeConfiguration              getInitializeConfiguration  ( );      //获得初始化配置表
    public abstract ClnMgr.XmlConfiguration                     getXmlConfiguration         ( );      //获得XML配置

    /**
     * FileScanner submits itself to this executor when started.
     */
    public abstract BarrierExecutor                             getExecutor                 ( );      //阻塞式执行器
    public abstract MessageSender                               getMessageSender            ( );      //消息发送器
    public abstract PathFactory                                 getPathFactory              ( );      //路径工厂
    public abstract Deleter                                     getDeleter                  ( );      //删除器
    public abstract FileManager                                 getFileManager              ( );      //文件管理器
    public abstract Parser<JobTask>                             getLightParser              ( );      //轻量级文件解析器
    public abstract HeavySearcher                               getHeavySearcher            ( );      //重量级查询器
    public abstract LightSearcher                               getLightSearcher            ( );      //轻量级查询器
    public abstract Parser<JobTask>                             getHeavyParser              ( );      //重量级文件解析器
    public abstract PathScanner                                 getPathScanner              ( );      //路径遍历器

    /**
     * Supplies the int id used when creating a new path object.
     */
    public abstract int                                         generatePathId              ( );      //产生一个路径Id

}
