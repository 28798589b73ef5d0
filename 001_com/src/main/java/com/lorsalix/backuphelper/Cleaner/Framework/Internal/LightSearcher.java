/*
 * Contract for the fast but incomplete searcher. It builds hierarchy-scan paths with a scan depth.
 * It checks a file at a path against residual, app cache, ad folder and apk lookups, each
 * returning true on a match.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.Path;

/**
 * 轻量级查询器。
 * 速度块，有遗漏。
 */
public interface LightSearcher<P extends Path> extends Searcher {

    PathHierarchyScanner.HierarchyPath newHierarchyPath(int id, String path, short scanDepth);		//构建HierarchyPath

    boolean findUninstallResidual(ClnFileInfo fileInfo, P path);     //查询卸载残余
    boolean findAppCache(ClnFileInfo fileInfo, P path);              //查询App缓存
    boolean findAd(ClnFileInfo fileInfo, P path);                    //查询广告表的广告文件夹
    boolean findApk(ClnFileInfo fileInfo, P path);                   //查询apk文件

    /**
     * 查询是否安装了某个软件。
     * @param pkg   包名
     * @return      true->已安装
     */
    boolean isInstalledApp(String pkg);
}
