/*
 * Contract for the slow, exhaustive searcher: it builds depth-scan path objects and decides
 * whether the file at a path is a big file.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.Path;

/**
 * 重量级查询器。
 * 速度慢。
 */
public interface HeavySearcher<P extends Path> extends Searcher {

    PathDepthScanner.DepthPath newDepthPath(int id, String path);		//构建DepthPath

    boolean findBigFile(ClnFileInfo fileInfo, P path);              //查询大文件
}
