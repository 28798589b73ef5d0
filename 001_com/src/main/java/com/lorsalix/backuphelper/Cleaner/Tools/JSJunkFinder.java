/*
 * Matches encoded paths against a loaded searcher configuration and turns hits into JSJunkInfo
 * records tied to installed apps. initialize must run first: it loads the configuration, picks the
 * device language with English as fallback, and indexes installed apps by package code so that
 * codes in the configuration map back to apps. findAsAD, findAsCache and findAsExtData each
 * binary-search a different sorted table from the configuration and return null on a miss. On a
 * hit they fill path, matchPath, timestamps and a junkType of 1, 2 or 3 respectively. listAppOnJS
 * lists installed apps whose code appears in the configuration.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnAppInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSConfigManager;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodePath;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodeUtils;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSPkgInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSSearcherConfig;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSUtils;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.utils.AppUtils;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JSJunkFinder {
    private static final String TAG = JSJunkFinder.class.getSimpleName();

    /**
     * Set by initialize; every other method reads it, so calling them earlier fails on a null
     * field.
     */
    private JSSearcherConfig searcherConfig;
    private int envLanguageCode;
    private int defaultLanguageCode;
    private LongSparseArray<ClnAppInfo> installedAppArray;

    public void initialize(Context context) {
        JSConfigManager configManager = JSConfigManager.instance();
        searcherConfig = configManager.load(context);

        calcLanguageCode(context.getResources().getConfiguration());

        List<ClnAppInfo> installedApps = AppUtils.loadAllApps(context);
        int size = installedApps.size();
        // Keyed by the package code from calcPkgIdInJSAsLong so that codes stored in the
        // configuration can be looked up directly; if two packages share a code, put keeps only
        // the later one.
        installedAppArray = new LongSparseArray<ClnAppInfo>(size);
        if (size > 0) {
            long pkgCode;
            for (ClnAppInfo app : installedApps) {
                pkgCode = JSEncodeUtils.calcPkgIdInJSAsLong(app.packageName);
                installedAppArray.put(pkgCode, app);
            }
        }

        Log.d(TAG, "#initialize completed!");
    }

    private void calcLanguageCode(Configuration cfg) {
        String languageCode = cfg.locale.getLanguage();
        // The device language "zh" is looked up as "cn"; every other language code is used
        // unchanged.
        if ("zh".equals(languageCode)) { // compatible for chinese
            languageCode = "cn";
        }
        envLanguageCode = JSUtils.calcLanguageCode(languageCode);
        // English is the fallback that findAsCache uses when an entry has no description in the
        // device language.
        defaultLanguageCode = JSUtils.calcLanguageCode("en");
    }

    public List<JSAppInfo> listAppOnJS() {
        List<JSAppInfo> appList = new ArrayListEx<JSAppInfo>();
        int size = installedAppArray.size();
        Set<Long> packageCodeSet = searcherConfig.packageCodeSet;
        long pkgCode;
        ClnAppInfo clnAppInfo;
        JSAppInfo appInfo;
        for (int i = 0; i < size; ++i) {
            pkgCode = installedAppArray.keyAt(i);
            // Only apps whose code appears in packageCodeSet are listed; iteration follows
            // LongSparseArray key order, so the list is sorted by package code.
            if (packageCodeSet.contains(pkgCode)) {
                clnAppInfo = installedAppArray.valueAt(i);
                appInfo = new JSAppInfo();
                appInfo.packageName = clnAppInfo.packageName;
                appInfo.name = clnAppInfo.appName;
                appInfo.versionCode = clnAppInfo.versionCode;
                appInfo.versionName = clnAppInfo.versionName;

                // description carries the package code as a decimal string.
                appInfo.description = Long.toString(pkgCode);
                appList.add(appInfo);
            }
        }
        return appList;
    }

    public JSJunkInfo findAsAD(JSEncodePath path) {
        JSSearcherConfig.AdCacheInfo[] ads = searcherConfig.adCacheQuery;
        String adPath = JSUtils.generateAdPath(path); // hd file path
        // Arrays.binarySearch needs ads sorted in the order that the elements' compareTo gives
        // against the String key; a negative result means no match.
        int index = Arrays.binarySearch(ads, adPath);
        JSJunkInfo junk;
        if (index < 0) { // found nothing
            junk = null;
        } else {
            JSSearcherConfig.AdCacheInfo adInfo = ads[index];
            junk = new JSJunkInfo();

            junk.jsPath = adPath;
            junk.matchPath = path.getRawPath(); // hd file path as the match path, because gui will show it to enduser
            junk.path = path.getRawPath();
            junk.junkType = 1;
            junk.name = adInfo.description;
            junk.isValid = true;
            // createAt and updateAt share one timestamp, so a fresh record starts with equal
            // values.
            long createAt = System.currentTimeMillis();
            junk.createAt = createAt;
            junk.updateAt = createAt;

            // correctJunkType starts equal to junkType.
            junk.correctJunkType = junk.junkType;
        }
        return junk;
    }

    public JSJunkInfo findAsCache(JSEncodePath path) {
        boolean isRegex = false;
        String cachePath = JSUtils.generateCachePath(path, searcherConfig); // hd dir path
        JSSearcherConfig.ExtCacheEncodeDirInfo[] dirs = searcherConfig.cacheEncodeDirQuery;
        // Exact lookup comes first; only on a miss are the regular-expression entries tried.
        int index = Arrays.binarySearch(dirs, cachePath);
        JSSearcherConfig.ExtCacheEncodeDirInfo cacheInfo = null;
        if (index < 0) { // not found in cacheEncodeDirQuery, then find in cacheEncodeDirRegexMap
            // Paths for which isCacheConvertAll is true get no regex fallback.
            if (path.isCacheConvertAll()) {
                return null;
            }
            Map<String, List<JSSearcherConfig.ExtCacheEncodeDirInfo>> regexMap = searcherConfig.cacheEncodeDirRegexMap;
            // The text before the last "+" selects the candidate list: a cachePath of a+b+c uses
            // the key a+b. A path without "+" cannot be matched.
            int lastDirIndex = cachePath.lastIndexOf("+"); // cachePath's base path must have smae base manner as jsHdPath
            if (-1 == lastDirIndex) { // in-valid path
                return null;
            }
            String prefix = cachePath.substring(0, lastDirIndex);
            List<JSSearcherConfig.ExtCacheEncodeDirInfo> dirList = regexMap.get(prefix);
            int size = dirList == null ? 0 : dirList.size();
            if (size == 0) { // found nothing
                return null;
            }
            // The first pattern, in list order, that matches the whole cachePath wins; isRegex
            // records that the hit came from a pattern.
            for (JSSearcherConfig.ExtCacheEncodeDirInfo dirInfo : dirList) {
                if (dirInfo.pattern.matcher(cachePath).matches()) {
                    isRegex = true; // need to check regex expression when check directory in disk
                    cacheInfo = dirInfo;
                    break;
                }
            }
            if (cacheInfo == null) { // really found nothing
                return null;
            }
        } else { // found in cacheEncodeDirQuery
            cacheInfo = dirs[index];
        }
        String jsPath = cacheInfo.encodePath;
        String matchPath = JSUtils.decodeMatchPath(cacheInfo, path);
        JSJunkInfo junk = new JSJunkInfo();
        SparseArray<JSSearcherConfig.ExtCachePathInfo> paths = cacheInfo.pathIds;
        int size = paths == null ? 0 : paths.size();
        JSSearcherConfig.ExtCachePathInfo cachePathInfo;
        // name stays empty when the entry lists no path ids or none of them has a description in
        // either language.
        String name = "";
        if (size > 0) {
            SparseArray<JSSearcherConfig.ExtCachePkgInfo> cachePkgQuery = searcherConfig.cachePkgQuery;
            LongSparseArray<ClnAppInfo> installedAppArray = this.installedAppArray;
            List<JSAppInfo> jsAppInfoList = new ArrayList<JSAppInfo>(size);
            SparseArray<String> nameFilterArray = new SparseArray<String>(size);
            JSSearcherConfig.ExtCachePkgInfo cachePkgInfo;
            ClnAppInfo appInfo;
            JSAppInfo jsAppInfo;
            JSSearcherConfig.LangNameDescInfo langInfo;
            String nameLable;
            SparseArray<JSSearcherConfig.LangNameDescInfo> langs;
            StringBuilder builder;
            for (int i = 0; i < size; ++i) {
                cachePathInfo = paths.valueAt(i);
                langs = cachePathInfo.langNameDescs;
                // Device language first, English second; entries with neither contribute no name.
                langInfo = langs.get(envLanguageCode);
                if (langInfo == null) {
                    langInfo = langs.get(defaultLanguageCode);
                }
                if (langInfo != null) {
                    //在输出到APP列表以外, 我们还需要输出一个主要的名字描述, 该名字描述是从每个cache的名字中选择的.
                    //当使用某个语言的描述时, 如果其中没有该语言的描述, 则退而求其次, 使用英语描述.
                    //这个语言描述只是为了更加具体的描述一个cache文件可能用于什么地方.
                    if (nameFilterArray.indexOfKey(langInfo.nameId) < 0) {
                        // nameFilterArray is keyed by nameId, so each label is kept once even when
                        // several path ids share it.
                        nameLable = searcherConfig.cacheNameQuery.get(langInfo.nameId);
                        nameFilterArray.put(langInfo.nameId, nameLable);
                    }
                }
                // Names are collected before this check, so a cache entry whose app is not
                // installed still contributes its label while the app itself is skipped.
                cachePkgInfo = cachePkgQuery.get(cachePathInfo.pathId);
                if (cachePkgInfo == null) { // found nothing
                    continue;
                }
                appInfo = installedAppArray.get(cachePkgInfo.pkgCode);
                if (appInfo == null) { // app had not installed
                    continue;
                }
                jsAppInfo = new JSAppInfo();
                jsAppInfo.packageName = appInfo.packageName;
                jsAppInfo.name = appInfo.appName;
                jsAppInfo.versionCode = appInfo.versionCode;
                jsAppInfo.versionName = appInfo.versionName;
                jsAppInfo.description = Long.toString(cachePkgInfo.pkgCode);
                jsAppInfo.flags = 1;
                jsAppInfoList.add(jsAppInfo);
            }
            // apps is set, possibly empty, whenever the entry has path ids; otherwise it stays
            // unset.
            junk.apps = jsAppInfoList.toArray(new JSAppInfo[jsAppInfoList.size()]);
            int nameSize = nameFilterArray.size();
            if (nameSize > 0) {
                builder = new StringBuilder(nameSize * 32);
                for (int i = 0; i < nameSize; ++i) {
                    builder.append(nameFilterArray.valueAt(i)).append("|");
                }
                int builderSize = builder.length();
                // SparseArray keeps keys ascending, so labels are joined in nameId order: labels A
                // and B give A|B|, and cutting the last separator leaves A|B.
                name = builder.substring(0, builderSize - 1); // -1 for last char `|`
            }
        }
        junk.path = path.getRawPath();
        junk.jsPath = jsPath;
        junk.matchPath = matchPath;
        // junkType 2 marks results of this lookup.
        junk.junkType = 2;
        junk.isValid = true;
        junk.isRegex = isRegex;
        junk.name = name;
        long createAt = System.currentTimeMillis();
        junk.createAt = createAt;
        junk.updateAt = createAt;

        junk.correctJunkType = junk.junkType;

        return junk;
    }

    public JSJunkInfo findAsExtData(JSEncodePath path) {
        JSSearcherConfig.ExtDataInfo[] extDataQuery = searcherConfig.extDataQuery;
        String encodePath = JSUtils.generateExtDataPath(path);
        // Same sorted-table binary search as in findAsAD, over extDataQuery.
        int index = Arrays.binarySearch(extDataQuery, encodePath);
        JSJunkInfo junk;
        if (index < 0) { // found nothing
            junk = null;
        } else {
            JSSearcherConfig.ExtDataInfo extDataInfo = extDataQuery[index];
            junk = new JSJunkInfo();

            int[] pkgIds = extDataInfo.pkgs;
            // Each id in pkgs goes through extPkgQuery to a package code and then to an installed
            // app; ids with no entry or no installed app are skipped, and apps stays unset when
            // pkgs is null or empty.
            if (pkgIds != null && pkgIds.length > 0) {
                SparseArray<JSPkgInfo> pkgQuery = searcherConfig.extPkgQuery;
                LongSparseArray<ClnAppInfo> installedAppArray = this.installedAppArray;
                List<JSAppInfo> jsAppInfoList = new ArrayList<JSAppInfo>(pkgIds.length);
                JSPkgInfo pkgInfo;
                ClnAppInfo appInfo;
                JSAppInfo jsAppInfo;
                for (int pkgId : pkgIds) {
                    pkgInfo = pkgQuery.get(pkgId);
                    if (pkgInfo == null) {
                        continue;
                    }
                    appInfo = installedAppArray.get(pkgInfo.pkg);
                    if (appInfo == null) {
                        continue;
                    }
                    jsAppInfo = new JSAppInfo();
                    jsAppInfo.packageName = appInfo.packageName;
                    jsAppInfo.name = appInfo.appName;
                    jsAppInfo.versionCode = appInfo.versionCode;
                    jsAppInfo.versionName = appInfo.versionName;
                    jsAppInfo.description = Long.toString(pkgInfo.pkg);
                    jsAppInfo.flags = 1;
                    jsAppInfoList.add(jsAppInfo);
                }
                junk.apps = jsAppInfoList.toArray(new JSAppInfo[jsAppInfoList.size()]);
            }
            junk.path = path.getRawPath();
            junk.jsPath = encodePath;
            junk.matchPath = path.getRawPath(); // hd file path as the match path, because gui will show it to enduser
            // junkType 3 marks results of this lookup; unlike the cache lookup, this method does
            // not set name.
            junk.junkType = 3;
            junk.isValid = true;
            long createAt = System.currentTimeMillis();
            junk.createAt = createAt;
            junk.updateAt = createAt;

            junk.correctJunkType = junk.junkType;
        }
        return junk;
    }
}
