/*
 * Walks each configured scan root recursively and turns each regular file into a DepthPath with a
 * fresh id. Each path is added to the scanner and counted, and completion is reported once, after
 * all roots. Directories themselves get no path.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * DepthScanner扫描一切文件，速度很慢。
 *
 * DepthScanner：递归遍历扫描根路径下的所有文件，每个文件生成一个路径。
 */
public class PathDepthScanner extends PathScanner<PathDepthScanner.DepthPath> {

    /**
     * Static, so all instances share one count; onScan resets it to 0 at the start of each scan.
     */
    private static AtomicInteger count = new AtomicInteger(0);              // 遍历个数

    public PathDepthScanner(CleanerContext cctx, OnPathScannerListener listener) {
        super(cctx, listener);
    }

    @Override
    protected void onScan() {
        count.set(0);
        String[] scanRootPaths = getCleanerContext().getXmlConfiguration().scanRootPaths;
        for (String scanRootPath : scanRootPaths){
            File rootPath = new File(scanRootPath);
            doScan(rootPath);
        }
        notifyScanCompleted();
    }

    private void doScan(File root) {
        if (root.isFile()) {
            DepthPath depthPath = getPathFactory().newDepthPath(generateId(), root.getPath());
            add(depthPath);
            count.incrementAndGet();
        } else if(root.isDirectory()){
            File[] files = root.listFiles();
            int len = files == null ? 0 : files.length;
            if (len > 0) {
                for (File file : files) {
                    doScan(file);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return count.get();
    }


    public static abstract class DepthPath implements EncodePath {

        private final int    id;        // 文件ID
        private final String rawPath;   // 文件路径

        public DepthPath(int id, String rawPath) {
            this.id = id;
            this.rawPath = rawPath;
        }

        @Override
        public int		 getId()  	 { return id; }

        @Override
        public String getRawPath() { return rawPath; }

    }


}
