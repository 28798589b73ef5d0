/*
 * Prepares three SQLite databases shipped in the app's assets and loads them into one
 * JSSearcherConfig. load() first sets a private data directory and copies the assets there when
 * the expected files are not all present. It then starts three AsyncTasks on the shared thread
 * pool, each opening one database and adding its rows to a single shared Builder. A CountDownLatch
 * of three makes load() block until every loader has finished, after which the builder is built.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Sqlite.SQLitePathOpenHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class JSConfigManager {
    private final static String TAG = JSConfigManager.class.getSimpleName();
    private final static String DATA_DIRECTORY = "clean";
    /**
     * Asset file names, read from the assets folder named by DATA_DIRECTORY; copyDatabase writes
     * each into the data directory under the same name, and isCopyDatabase expects exactly these
     * three files there.
     */
    private final static String ASSETS_DATA_NAME[] = new String[] {
        "clearpath_cache_5.9.6.db",
        "pkgcache_hf_cn_5.9.6.db",
        "pkgquery_hf_cn_5.9.6.db",
    };
    /**
     * Indexes into ASSETS_DATA_NAME, choosing which database each loader opens.
     */
    private final static int POSITION_CLEAR_PATH_CACHE  = 0;
    private final static int POSITION_PKG_CACHE         = 1;
    private final static int POSITION_PKG_QUERY         = 2;

    public interface OnConfigChangedListener {
        void onConfigChanged(JSSearcherConfig config);
    }

    /**
     * Returns a fresh manager on every call, so the data directory and listener are not shared
     * between callers.
     */
    public static JSConfigManager instance() {
        return new JSConfigManager();
    }

    private String dataDirectory;
    private OnConfigChangedListener listener;
    private JSConfigManager() {
    }

    public JSSearcherConfig load(Context context) {
        // For a package named a.b this yields /data/data/a.b/.clean/; it must be set first because
        // isCopyDatabase and copyDatabase both read this field.
        dataDirectory = String.format("/data/data/%1$s/.%2$s/", context.getPackageName(), JSConfigManager.DATA_DIRECTORY);

        JSSearcherConfig.Builder builder = new JSSearcherConfig.Builder();
        if (this.isCopyDatabase()) {
            this.copyDatabase(context);
        }

        // The count of three matches the three loaders started below; each counts down once in its
        // finally block, so a loader that throws still releases the wait.
        final CountDownLatch countDownLatch = new CountDownLatch(3);

        // PkgCache Data
        CacheDataLoader.load(this.dataDirectory, ASSETS_DATA_NAME[POSITION_PKG_CACHE], builder, countDownLatch);
        // PkgQuery Data, Find Ext Data.
        ExtDataLoader.load(this.dataDirectory, ASSETS_DATA_NAME[POSITION_PKG_QUERY], builder, countDownLatch);
        // Ad Cleaner Data.
        AdDataLoader.load(this.dataDirectory, ASSETS_DATA_NAME[POSITION_CLEAR_PATH_CACHE], builder, countDownLatch);

        try {
            // Blocks the calling thread until all loaders have counted down.
            countDownLatch.await();
        } catch (InterruptedException  ex) {
            // Restores the interrupt flag and returns null rather than a partly filled config.
            Thread.currentThread().interrupt();
            return null;
        }
        return builder.build();
    }

    /**
     * Whether the database files have to be copied from the assets again.
     */
    private boolean isCopyDatabase() {
        File file =new File(this.dataDirectory);
        if(!file.exists()) {
            return true;
        }
        String []array = file.list();
        int count = (array == null) ? 0 : array.length;
        // A missing, empty or unlistable directory, or one holding any number of entries other
        // than three, forces a copy.
        if(count <= 0 || JSConfigManager.ASSETS_DATA_NAME.length != count) {
            return true;
        }
        // Sorting is required for binarySearch; each asset name found adds one to finds. Example:
        // the two cache files plus some other file give count 3 and finds 2, so the method returns
        // true.
        Arrays.sort(array);
        int finds = 0;
        for(String name : JSConfigManager.ASSETS_DATA_NAME) {
            if(Arrays.binarySearch(array, name) >= 0) {
                ++finds;
            }
        }
        return finds != count;
    }

    /**
     * 拷贝数据库文件
     */
    private boolean copyDatabase(Context context) {
        //初始化
        AssetManager assetsManager = context.getAssets();
        // If the directory exists a delete is attempted; otherwise it is created with any missing
        // parents so the files below can be written.
        File dir = new File(this.dataDirectory);
        if (dir.exists()) {
            dir.delete();
        } else {
            //创建目标目录
            dir.mkdirs();
        }
        try {
            // One 100 KB buffer is reused for every file.
            byte[] buffer = new byte[1024 * 100];
            for (String name : JSConfigManager.ASSETS_DATA_NAME) {
                OutputStream os = null;
                InputStream is = null;
                try {
                    //拷贝文件完整路径
                    File file  = new File(this.dataDirectory, name);
                    // Any old copy is removed so the new file starts empty.
                    if(file.exists()) {
                        file.delete();
                    }

                    os = new BufferedOutputStream(new FileOutputStream(file));
                    is = assetsManager.open(String.format("%1$s/%2$s", JSConfigManager.DATA_DIRECTORY, name));
                    do {
                        int length = is.read(buffer);
                        // read returns -1 at the end of the asset; otherwise the count of bytes
                        // just read is written out.
                        if(-1 == length) {
                            break;
                        }
                        os.write(buffer, 0, length);
                    } while (true);
                    os.flush();
                } finally {
                    // Both streams are closed even when copying throws, and close failures are
                    // ignored so an IOException from the copy still reaches the outer catch.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
            // Reached only when all three assets were copied.
            return true;
        } catch(IOException ex) {
            Log.e(TAG, "Copy data failed:", ex);
            // On any copy failure every target file is deleted so a partial copy is not reused,
            // and isCopyDatabase will then ask for a fresh copy on the next load.
            for (String name : JSConfigManager.ASSETS_DATA_NAME) {
                new File(this.dataDirectory, name).delete();
            }
        }
        if(dir != null) {
            // After the files are removed the directory is deleted as well, and false is returned.
            if(dir.delete()) {
                dir.deleteOnExit();
            }
        }
        return false;
    }

    public void setOnConfigChangedListener(OnConfigChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the package-cache database on a pool thread; load passes directory, file name, builder
     * and latch as params in that order, and doInBackground casts them back by position.
     */
    private static class CacheDataLoader extends AsyncTask<Object, Object, Object> {
        public static void load(String dataDirectory, String name, JSSearcherConfig.Builder builder, CountDownLatch countDownLatch) {
            (new CacheDataLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataDirectory, name, builder, countDownLatch);
        }

        @Override
        protected Object doInBackground(Object... params) {
            String dataDirectory = (String)params[0];
            String name = (String)params[1];
            JSSearcherConfig.Builder builder = (JSSearcherConfig.Builder)params[2];
            CountDownLatch countDownLatch = (CountDownLatch)params[3];

            SQLitePathOpenHelper cacheDataHelper = null;
            try {
                // PkgCache Data
                Set<Long> cachePkgCodes = new TreeSetEx<>();
                cacheDataHelper = new SQLitePathOpenHelper(dataDirectory, name, null);
                SQLiteDatabase database = cacheDataHelper.getDatabase();
                builder.addCacheDirList(DPkgCache.loadPathQueryDir(database));
                builder.addMd5DirMap(DPkgCache.loadPathQueryDirMd5(database));
                builder.addCacheNameArray(DPkgCache.loadCacheName(database));
                // The same set instance is handed to loadCachePkg and then stored in the builder
                // beside its result.
                builder.setCachePkgQuery(DPkgCache.loadCachePkg(database, cachePkgCodes), cachePkgCodes);
            } catch(Throwable ex) {
                Log.e(JSConfigManager.TAG, "", ex);
                throw ex;
            } finally {
                if (cacheDataHelper != null) {
                    cacheDataHelper.close();
                }
                countDownLatch.countDown();
            }
            return null;
        }
    }

    /**
     * Same pattern as CacheDataLoader, for the package-query database: extended data, package info
     * with its code set, localized names and alerts.
     */
    private static class ExtDataLoader extends AsyncTask<Object, Object, Object> {
        public static void load(String dataDirectory, String name, JSSearcherConfig.Builder builder, CountDownLatch countDownLatch) {
            (new ExtDataLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataDirectory, name, builder, countDownLatch);
        }

        @Override
        protected Object doInBackground(Object... params) {
            String dataDirectory = (String)params[0];
            String name = (String)params[1];
            JSSearcherConfig.Builder builder = (JSSearcherConfig.Builder)params[2];
            CountDownLatch countDownLatch = (CountDownLatch)params[3];

            SQLitePathOpenHelper extDataHelper = null;
            try {
                // PkgQuery Data
                Set<Long> pkgCodes = new TreeSetEx<>();

                // 查询数据
                extDataHelper = new SQLitePathOpenHelper(dataDirectory, name, null);
                SQLiteDatabase database = extDataHelper.getDatabase();
                builder.addExtDataList(DPkgQuery.loadExtData(database));
                builder.setExtPkgQuery(DPkgQuery.loadPkgInfo(database, pkgCodes), pkgCodes);
                builder.setExtNameQuery(DPkgQuery.loadLangName(database));
                builder.setExtAlertQuery(DPkgQuery.loadLangAlert(database));
            } catch(Throwable ex) {
                Log.e(JSConfigManager.TAG, "", ex);
                throw ex;
            } finally {
                if (extDataHelper != null) {
                    extDataHelper.close();
                }
                countDownLatch.countDown();
            }
            return null;
        }
    }

    /**
     * Same pattern again for the clear-path database, which supplies only the ad-cache list.
     */
    private static class AdDataLoader extends AsyncTask<Object, Object, Object> {
        public static void load(String dataDirectory, String name, JSSearcherConfig.Builder builder, CountDownLatch countDownLatch) {
            (new AdDataLoader()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataDirectory, name, builder, countDownLatch);
        }

        @Override
        protected Object doInBackground(Object... params) {
            String dataDirectory = (String)params[0];
            String name = (String)params[1];
            JSSearcherConfig.Builder builder = (JSSearcherConfig.Builder)params[2];
            CountDownLatch countDownLatch = (CountDownLatch)params[3];

            SQLitePathOpenHelper adDataHelper = null;
            try {
                // Ad Cleaner Data.
                adDataHelper = new SQLitePathOpenHelper(dataDirectory, name, null);
                SQLiteDatabase database = adDataHelper.getDatabase();
                builder.addAdCacheList(DAdCache.loadAdCache(database));
            } catch(Throwable ex) {
                Log.e(JSConfigManager.TAG, "", ex);
                throw ex;
            } finally {
                if (adDataHelper != null) {
                    adDataHelper.close();
                }
                countDownLatch.countDown();
            }
            return null;
        }
    }
}
