/*
 * Answers, for one encoded file path, whether it is an ad cache, a leftover of an uninstalled app
 * or an app cache, by looking it up in the JSSearcherConfig loaded from JSConfigManager.
 * initialize must run first: it loads the config, works out the current and fallback language
 * codes and indexes installed apps by their encoded package name. Every find method calls
 * verifyInitialized before touching the config. Exact lookups binary-search the config's sorted
 * arrays, and a hit writes a display name into the ClnFileInfo, taken from the current language or
 * else from English. notifyEnvChanged recomputes the language codes, and destroy unregisters the
 * config listener.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnAppInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common.PathFactories;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LightSearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.PathHierarchyScanner;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Searcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig.AdCacheInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig.ExtCacheEncodeDirInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig.ExtCachePathInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig.ExtDataInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig.LangNameDescInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils.AppUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class JSLightSearcher implements LightSearcher<JSEncodePath>, JSConfigManager.OnConfigChangedListener {

    private static final String TAG = JSLightSearcher.class.getSimpleName();

    private Context                                      context;
    private JSConfigManager                              configManager;
    private JSSearcherConfig                             searcherConfig;

    private LongSparseArray<ClnAppInfo> installedAppArray; // 以包名编码为键的已安装应用

    private int defaultLanguageCode; // 默认的语言代码 (英文)
    private int envLanguageCode;

    /**
     * Volatile so flag changes made on one thread are seen on others; once either flag is set,
     * initialize returns at once, so its body runs at most once.
     */
    private volatile boolean isInitializing;
    private volatile boolean isInitialized;
    private volatile boolean isDestroyed;

    @Override
    public void initialize(Context context, Searcher.SearcherConfig config) {
        // 避免重入
        if (isInitialized || isInitializing) {
            return;
        }
        isInitializing = true;

        this.context = context;

        /* 初始化搜索器配置加载器 */
        configManager = JSConfigManager.instance();
        configManager.setOnConfigChangedListener(this);
        searcherConfig = configManager.load(context);

        calcLanguageCode(context.getResources().getConfiguration());

        /* 预处理已安装应用 */
        List<ClnAppInfo> installedApps = AppUtils.loadAllApps(context);
        int len = installedApps.size();
        // Keyed by encoded package name so isUninstallResidual can test a JSPkgInfo.pkg code with
        // indexOfKey; if two apps give the same code, the later put replaces the earlier.
        installedAppArray = new LongSparseArray<>(len);
        if (len > 0)
        {
            for (ClnAppInfo installedApp : installedApps)
            {
                long pkgCode = JSEncodeUtils.calcPkgIdInJSAsLong(installedApp.packageName);
                installedAppArray.put(pkgCode, installedApp);
            }
        }

        isInitialized = true;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Each find method calls this first, so a lookup before initialize fails with a clear message
     * instead of reading the still-null searcherConfig.
     */
    private void verifyInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("The JSLightSearcher should be initialized.");
        }
    }

    @Override
    public void notifyEnvChanged(Configuration newConfig) {
        // Calls before initialize or after destroy are ignored; only the language codes depend on
        // the configuration.
        if (isDestroyed || !isInitialized) {
            return;
        }

        calcLanguageCode(newConfig);
    }

    /**
     * A locale language of "zh" is mapped to "cn" before the code is computed. defaultLanguageCode
     * always comes from "en" and is the fallback when a name has no entry in the current language.
     */
    private void calcLanguageCode(Configuration cfg) {
        String lang = cfg.locale.getLanguage();
        if ("zh".equals(lang)) {
            lang = "cn";
        }
        envLanguageCode = JSUtils.calcLanguageCode(lang);
        lang = "en";
        defaultLanguageCode = JSUtils.calcLanguageCode(lang);
    }

    @Override
    public boolean isInstalledApp(String encodePkgName) {
        return false;
    }

    @Override
    public boolean findApk(ClnFileInfo fileInfo, JSEncodePath jsEncodePath) {
        return false;
    }

    @Override
    public boolean findAd(ClnFileInfo fileInfo, JSEncodePath encodePath) {
        verifyInitialized();

        // Arrays.binarySearch calls each element's compareTo(String), so this array must be sorted
        // by encodePath, which the JSSearcherConfig constructor does; a negative index means no
        // exact match.
        AdCacheInfo[] adCacheArray = searcherConfig.adCacheQuery;
        String encodeAdPath = JSUtils.generateAdPath(encodePath);
        int realIdx = Arrays.binarySearch(adCacheArray, encodeAdPath);
        if (realIdx < 0) {
            return false;
        }

        AdCacheInfo adCache = adCacheArray[realIdx];
        fileInfo.setName(adCache.description);
        return true;
    }

    @Override
    public boolean findUninstallResidual(ClnFileInfo fileInfo, JSEncodePath jsEncodePath) {
        verifyInitialized();

        ExtDataInfo[] uninstallDataArray = searcherConfig.extDataQuery;
        String extDataEncode = JSUtils.generateExtDataPath(jsEncodePath);
        int realIdx = Arrays.binarySearch(uninstallDataArray, extDataEncode);
        if (realIdx < 0) {
            return false;
        }

        ExtDataInfo uninstallData = uninstallDataArray[realIdx];
        // Type 4 returns false unless cleanType is 1 and then falls through into the check shared
        // with types 2 and 3; any other type ends in false.
        int qt = uninstallData.queryType;
        switch (qt) {
            case 4:
                if (1 != uninstallData.cleanType) {
                    return false;
                }
                // nobreak;
            case 2:
            case 3: {
                boolean isUninstallApp = isUninstallResidual(uninstallData.pkgs);
                if (isUninstallApp) {
                    SparseArray<LangNameDescInfo> langNameArray = uninstallData.langNameAlerts;
                    // Current language first, then English; if neither has an entry the name is
                    // left as it was, but the path still counts as a leftover.
                    LangNameDescInfo langKeyRef = langNameArray.get(this.envLanguageCode);
                    if (null == langKeyRef) {
                        langKeyRef = langNameArray.get(this.defaultLanguageCode);
                    }
                    if (null != langKeyRef) {
                        SparseArray<String> namePointerArray = searcherConfig.extNameQuery;
                        String alertPointer = namePointerArray.get(langKeyRef.nameId);
                        fileInfo.setName(alertPointer);
                    }
                    return true;
                }
            }
            break;
        }
        return false;
    }

    /**
     * True only when the array is non-empty, each id is defined in extPkgQuery and none of the
     * mapped package codes is installed. Example: ids {7, 9}, both defined and neither installed,
     * gives true; if 9 were missing from extPkgQuery or its app were installed, the result is
     * false.
     */
    private boolean isUninstallResidual(int[] pkgArray) {
        if (null == pkgArray || 0 == pkgArray.length) {
            return false;
        }

        SparseArray<JSPkgInfo> pkgArrayInfo = searcherConfig.extPkgQuery;
        LongSparseArray<ClnAppInfo> appInfoArray = installedAppArray;
        boolean isUnInstall = true;
        for (int p : pkgArray) {
            // 若此包在定义的包集合中不存在，则不判断为遗留文件
            int realIdx = pkgArrayInfo.indexOfKey(p);
            if (realIdx < 0) {
                return false;
            }

            JSPkgInfo jsPkg = pkgArrayInfo.valueAt(realIdx);
            long pkgCode = jsPkg.pkg;
            /* 直接对已安装的软件进行判断，使用二分查找 */
            if (appInfoArray.indexOfKey(pkgCode) >= 0) {
                return false;
            }
        }
        return isUnInstall;
    }

    @Override
    public boolean findAppCache(ClnFileInfo fileInfo, JSEncodePath encodePath) {
        verifyInitialized();

        String encodeCachePath = JSUtils.generateCachePath(encodePath, searcherConfig);

        ExtCacheEncodeDirInfo[] encodeDirArrayArray = searcherConfig.cacheEncodeDirQuery;
        // cacheEncodeDirQuery holds only exact, non-regex entries, sorted by encodePath, which is
        // also what their compareTo compares against.
        int realIdx = Arrays.binarySearch(encodeDirArrayArray, encodeCachePath);
        Log.d(TAG, String.format("#CACHE#, %s, %s, %d", encodePath.getRawPath(), encodeCachePath, realIdx));
        ExtCacheEncodeDirInfo cacheEncodeData;
        if (realIdx < 0) {
            /* 搜索正则定义集合，只可能是存在正则的情况 */
            Map<String, List<ExtCacheEncodeDirInfo>> regexCacheMap = searcherConfig.cacheEncodeDirRegexMap;
            // The regex lookup key is the text before the last "+"; for example "a+b+c" gives
            // "a+b". A path with no "+" cannot match a regex entry.
            int prefixIdx = encodeCachePath.lastIndexOf("+");
            if (-1 == prefixIdx) {
                return false;
            }
            String regexPrefix = encodeCachePath.substring(0, prefixIdx);
            List<ExtCacheEncodeDirInfo> regexCacheList = regexCacheMap.get(regexPrefix);
            int regexCacheSize = (null == regexCacheList) ? 0 : regexCacheList.size();
            if (0 == regexCacheSize) {
                return false;
            }

            /* 已获得可进一步进行正则查找集合信息 */
            cacheEncodeData = null;
            // Patterns are tried in list order, and the first whose matches() accepts the whole
            // encoded path is used.
            for (ExtCacheEncodeDirInfo regexCacheData : regexCacheList) {
                boolean isMatched = regexCacheData.pattern.matcher(encodeCachePath).matches();
                if (isMatched) {
                    cacheEncodeData = regexCacheData;
                    break;
                }
            }
            if (null == cacheEncodeData) {
                return false;
            }
        } else {
            /* 直接使用文件名查询的方式进行缓存的匹配 */
            cacheEncodeData = encodeDirArrayArray[realIdx];
        }

        // Only one path entry is used: valueAt(0), the one with the smallest key, so pathIds must
        // not be empty.
        ExtCachePathInfo cp = cacheEncodeData.pathIds.valueAt(0);
        // 单语言名称
        SparseArray<LangNameDescInfo> langNameArray = cp.langNameDescs;
        // Same fallback as for leftovers; true is returned even when neither language has a name.
        LangNameDescInfo lnk = langNameArray.get(this.envLanguageCode);
        if (null == lnk) {
            lnk = langNameArray.get(this.defaultLanguageCode);
        }
        if (null != lnk) {
            SparseArray<String> namePointerArray = searcherConfig.cacheNameQuery;
            String alertPointer = namePointerArray.get(lnk.nameId);
            fileInfo.setName(alertPointer);
        }
        return true;
    }

    @Override
    public void onConfigChanged(JSSearcherConfig cfg) {

    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    public PathHierarchyScanner.HierarchyPath newHierarchyPath(int rootId, String rootDir, short nodeLevel) {
        return PathFactories.newJSHierarchyPath(rootId, rootDir, nodeLevel);
    }

    /**
     * Repeated calls do nothing; removing the listener stops config changes from reaching this
     * instance, and the context reference is dropped.
     */
    @Override
    public void destroy() {
        if (isDestroyed) {
            return;
        }

        isDestroyed = true;

        if (null != configManager) {
            configManager.setOnConfigChangedListener(null);
        }

        this.context = null;
    }


}
