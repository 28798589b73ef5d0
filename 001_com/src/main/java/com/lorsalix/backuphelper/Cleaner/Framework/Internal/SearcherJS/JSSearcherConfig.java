/*
 * Holds the lookup tables that a searcher matches encoded paths against, built once through
 * Builder. The Builder's add methods merge several inputs into one list or table and its set
 * methods replace. build hands everything to the private constructor, which sorts the ad and
 * leftover arrays by path, splits cache directory entries into a sorted exact-match array and a
 * map of regex entries grouped by prefix, and merges the cache package codes into packageCodeSet.
 * Each sorted array's element type implements Comparable<String>, so callers pass a plain path
 * string to Arrays.binarySearch.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Base.Container.TreeMapEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 嵌入到 JS 引擎中待匹配的查询信息
 */
public class JSSearcherConfig {

    /**
     * COMPARATOR and compareTo both order by encodePath, so an array sorted with COMPARATOR can be
     * binary-searched with a String key; equals also looks only at encodePath.
     */
    public static class AdCacheInfo implements Comparable<String> {
        public static final Comparator<AdCacheInfo> COMPARATOR = new Comparator<AdCacheInfo>() {
            @Override
            public int compare(AdCacheInfo lhs, AdCacheInfo rhs) {
                return lhs.encodePath.compareTo(rhs.encodePath);
            }
        };

        public int id;
        public String encodePath;
        public String description;
        public int srsid;

        public AdCacheInfo(int id, String encodePath, String description, int srsid) {
            this.id = id;
            this.encodePath = encodePath;
            this.description = description;
            this.srsid = srsid;
        }

        /* 容器匹配时使用 */
        @Override
        public int compareTo(String another) {
            return encodePath.compareTo(another);
        }

        @Override
        public boolean equals(Object a) {
            boolean flag = false;
            if (a instanceof AdCacheInfo) {
                AdCacheInfo ad = (AdCacheInfo) a;
                flag = encodePath.equals(ad.encodePath);
            }
            return flag;
        }
    }

    /**
     * 残留文件查询信息
     */
    public static class ExtDataInfo implements Comparable<String> {
        public static final Comparator<ExtDataInfo> COMPARATOR = new Comparator<ExtDataInfo>() {
            @Override
            public int compare(ExtDataInfo lhs, ExtDataInfo rhs) {
                return lhs.dir.compareTo(rhs.dir);
            }
        };

        public int        pathId; // 实际数据指向路径id
        public String     dir; // 查询路径
        public int        queryType; // 查询路径的方式, 可取 2,3,4
        public String[]   childDirs;
        public int[]      pkgs; // 关联的包名信息
        /**
         * JSLightSearcher reads this only for queryType 4, where it must be 1 for the entry to
         * count.
         */
        public int        cleanType;
        // 多语言下的提示信息
        // key = 语言代码
        public final SparseArray<LangNameDescInfo> langNameAlerts;

        public ExtDataInfo() {
            langNameAlerts = new SparseArray<>(1);
        }

        @Override
        public int compareTo(String another) {
            return dir.compareTo(another);
        }

        @Override
        public boolean equals(Object a) {
            boolean flag = false;
            if (a instanceof ExtDataInfo) {
                ExtDataInfo ad = (ExtDataInfo) a;
                flag = dir.equals(ad.dir);
            }
            return flag;
        }


        /**
         * JSON-like summary of the scalar fields only; childDirs, pkgs and langNameAlerts are left
         * out, and dir is not escaped.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);

            sb.append("{");
            sb.append("\"pathId\":").append(pathId).append(", ");
            sb.append("\"dir\":\"").append(dir).append("\", ");
            sb.append("\"queryType\":").append(queryType).append(", ");
            sb.append("\"cleanType\":").append(cleanType);
            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * 缓存路径信息
     */
    public static class ExtCachePathInfo {
        public int pathId;
        public short pathType;
        public short cleanType;
        public short contentType;
        public final SparseArray<LangNameDescInfo> langNameDescs;

        public ExtCachePathInfo() {
            langNameDescs = new SparseArray<>(1);
        }
    }

    /**
     * 缓存包信息
     */
    public static class ExtCachePkgInfo {
        public int pkgId;
        public long pkgCode;
        public int isIntegrity;
        public int systemFlag;
        public int[] pathIds;
    }

    /**
     * 缓存数据的文件路径编码，用来做匹配。
     */
    public static class ExtCacheEncodeDirInfo extends StringSearch {
        public static final Comparator<ExtCacheEncodeDirInfo> COMPARATOR = new Comparator<ExtCacheEncodeDirInfo>() {
            @Override
            public int compare(ExtCacheEncodeDirInfo lhs, ExtCacheEncodeDirInfo rhs) {
                // Regex and exact entries have no shared order, so mixing them throws.
                if (lhs.isRegex != rhs.isRegex) {
                    String message = String.format("Different ExtCacheEncodeDirInfo " +
                                    "can not compare, lhs[isRegex:%s], rhs[isRegex:%s]"
                            , Boolean.toString(lhs.isRegex), Boolean.toString(rhs.isRegex));
                    throw new IllegalStateException(message);
                }
                int rs;
                if (lhs.isRegex) {
                    rs = lhs.prefix.compareTo(rhs.prefix);
                    if (rs == 0) {
                        // Pattern.toString gives the source expression, so entries with equal
                        // prefixes are ordered by expression text.
                        String lhsExp = lhs.pattern.toString();
                        String rhsExp = rhs.pattern.toString();
                        rs = lhsExp.compareTo(rhsExp);
                    }
                } else {
                    rs = lhs.encodePath.compareTo(rhs.encodePath);
                }
                return rs;
            }
        };

        public final int id;
        public final boolean isRegex; // true = 可以使用正则匹配， false = 只能精确文件名匹配。
        public final String encodePath; // 编码后的缓存目录
        public final SparseArray<ExtCachePathInfo> pathIds; // 对应的 ExtCachePathInfo 集合

        // for regex
        public String prefix;
        public Pattern pattern;

        public ExtCacheEncodeDirInfo(int id, String encodeDir) {
            this.id = id;
            this.encodePath = encodeDir;
            String[] transRegexInfo = JSUtils.transfCacheDirRegex(encodeDir);
            if (null != transRegexInfo) {
                this.isRegex = true;
                String prefix = transRegexInfo[0];
                String regexExp = transRegexInfo[1];
                this.prefix = prefix;
                this.pattern = Pattern.compile(regexExp);
            } else {
                this.isRegex = false;
            }
            pathIds = new SparseArray<>(1);
        }

        /**
         * Binary-search comparison uses encodePath even for regex entries; the exact array it is
         * used on holds only non-regex entries.
         */
        @Override
        protected int onSearchInString(String in) {
            return encodePath.compareTo(in);
        }
    }

    /**
     * nameId and descId are ids into name tables such as extNameQuery or cacheNameQuery, not the
     * text itself.
     */
    public static class LangNameDescInfo {
        public final int key;
        public final int nameId;
        public final int descId;

        public LangNameDescInfo(int key, int nameId, int descId) {
            this.key = key;
            this.nameId = nameId;
            this.descId = descId;
        }
    }


    public final AdCacheInfo[] adCacheQuery;
    public final ExtDataInfo[] extDataQuery;
    public final SparseArray<JSPkgInfo>         extPkgQuery;
    public final SparseArray<String>            extNameQuery;
    public final SparseArray<String>            extAlertQuery;
    public final Set<Long> packageCodeSet;
    public final Map<String, Integer> md5DirMap;

    /* encodePath 及可能的正则 prefix 都不能为空字符串或 null 值 */
    public final ExtCacheEncodeDirInfo[] cacheEncodeDirQuery; // 缓存路径不是正则语法数据
    public final Map<String, List<ExtCacheEncodeDirInfo>> cacheEncodeDirRegexMap; // 缓存路径是正则语法数据集合
    public final SparseArray<String>     cacheNameQuery;

    /**
     * Largest segment count among the distinct regex prefixes when split by
     * JSUtils.PATTERN_JS_DIR; 0 when there are no cache dirs or no regex entries.
     */
    public final int CACHE_REGEX_PREFIX_MAX_NUMBER;
    public final SparseArray<ExtCachePkgInfo> cachePkgQuery;

    /**
     * The three lists become new arrays, with a null or empty list giving an empty array; the
     * other tables are taken from the builder by reference.
     */
    private JSSearcherConfig(@NonNull Builder builder) {
        List<AdCacheInfo> adCacheList        = builder.adCacheList;
        List<ExtDataInfo> extDataList        = builder.extDataList;
        List<ExtCacheEncodeDirInfo> cacheDirList = builder.cacheDirList;

        int adCacheLength = (null == adCacheList) ? 0 : adCacheList.size();
        if (0 == adCacheLength) {
            adCacheQuery = new AdCacheInfo[0];
        } else {
            adCacheQuery = adCacheList.toArray(new AdCacheInfo[adCacheLength]);
            // Sorted on the same key that compareTo uses, which binary search needs.
            Arrays.sort(adCacheQuery, AdCacheInfo.COMPARATOR);
        }

        int extDataSize = (null == extDataList) ? 0 : extDataList.size();
        if (0 == extDataSize) {
            extDataQuery = new ExtDataInfo[0];
        } else {
            extDataQuery = extDataList.toArray(new ExtDataInfo[extDataSize]);
            Arrays.sort(extDataQuery, ExtDataInfo.COMPARATOR);
        }

        extPkgQuery = builder.extPkgQuery;
        extNameQuery = builder.extNameQuery;
        extAlertQuery = builder.extAlertQuery;

        this.packageCodeSet = builder.extPackageCodeSet;

        this.md5DirMap = builder.md5DirMap;

        this.cacheNameQuery = builder.cacheNameArray;

        this.cachePkgQuery = builder.cachePkgQuery;

        int cacheDirSize = (null == cacheDirList) ? 0 : cacheDirList.size();
        if (0 == cacheDirSize) {
            cacheEncodeDirQuery = new ExtCacheEncodeDirInfo[0];
            cacheEncodeDirRegexMap = new HashMap<>(0);
            CACHE_REGEX_PREFIX_MAX_NUMBER = 0;
        } else {
            List<ExtCacheEncodeDirInfo> normalCacheList = new ArrayList<>(cacheDirSize);
            Map<String, List<ExtCacheEncodeDirInfo>> regexCacheMap =
                    new TreeMapEx<String, List<ExtCacheEncodeDirInfo>>();

            // 进行集合划分
            int regexMaxPrefixSize = 0;
            for (ExtCacheEncodeDirInfo cd : cacheDirList) {
                if (cd.isRegex) {
                    String s = cd.prefix;
                    // Only the first entry seen for a prefix creates its list and counts its
                    // segments. Example: if one prefix splits into 3 parts and no other into more,
                    // CACHE_REGEX_PREFIX_MAX_NUMBER is 3.
                    List<ExtCacheEncodeDirInfo> regexCacheList = regexCacheMap.get(s);
                    if (null == regexCacheList) {
                        regexCacheList = new ArrayList<>(2);
                        regexCacheMap.put(s, regexCacheList);
                        String[] prefixDirs = JSUtils.PATTERN_JS_DIR.split(s);
                        int size = prefixDirs.length;
                        if (size > regexMaxPrefixSize) {
                            regexMaxPrefixSize = size;
                        }
                    }
                    regexCacheList.add(cd);
                } else {
                    normalCacheList.add(cd);
                }
            }
            CACHE_REGEX_PREFIX_MAX_NUMBER = regexMaxPrefixSize;


            // 处理分解后的数据
            int nCLen = normalCacheList.size();
            // Only exact entries reach this sort, so it cannot hit the mixed-flag exception in
            // COMPARATOR.
            cacheEncodeDirQuery = normalCacheList.toArray(new ExtCacheEncodeDirInfo[nCLen]);
            Arrays.sort(cacheEncodeDirQuery, ExtCacheEncodeDirInfo.COMPARATOR);

            this.cacheEncodeDirRegexMap = regexCacheMap;
        }

        // packageCodeSet is the builder's ext set itself, so this adds the cache codes into that
        // same set in place.
        packageCodeSet.addAll(builder.cachePackageCodeSet);
    }

    /**
     * Nulls the array slots and empties the ext tables and md5DirMap; the cache tables and
     * packageCodeSet are kept. Tables held by reference are emptied for every other holder as
     * well.
     */
    public void clear() {
        clearObjectArray(adCacheQuery);
        clearObjectArray(extDataQuery);
        extPkgQuery.clear();
        extNameQuery.clear();
        extAlertQuery.clear();
        md5DirMap.clear();
    }

    /**
     * Null or empty arrays are skipped; the length stays the same.
     */
    private static void clearObjectArray(final Object[] objects) {
        int len = (null == objects) ? 0 : objects.length;
        if (0 != len) {
            for (int i = 0; i < len; i++) {
                objects[i] = null;
            }
        }
    }

    /**
     * compareTo is final and forwards the String key to onSearchInString, so subclasses define
     * their order against a raw string.
     */
    private static abstract class StringSearch implements Comparable<String> {
        @Override
        public final int compareTo(String another) {
            return onSearchInString(another);
        }

        protected abstract int onSearchInString(String in);
    }

    /**
     * add methods keep the first list or table passed by reference and merge later ones into it,
     * so the caller's first object is changed; set methods overwrite whatever was set before.
     */
    public static final class Builder {
        private SparseArray<String> cacheNameArray;
        private Map<String, Integer> md5DirMap;
        private List<ExtCacheEncodeDirInfo> cacheDirList;
        private List<AdCacheInfo> adCacheList;
        private List<ExtDataInfo> extDataList;
        private SparseArray<JSPkgInfo> extPkgQuery;
        private SparseArray<String> extNameQuery;
        private SparseArray<String> extAlertQuery;
        private SparseArray<ExtCachePkgInfo> cachePkgQuery;

        private Set<Long> extPackageCodeSet;
        private Set<Long> cachePackageCodeSet;

        /**
         * Later arrays overwrite names whose ids are already present.
         */
        public void addCacheNameArray(SparseArray<String> nameArray) {
            if (null == this.cacheNameArray) {
                cacheNameArray = nameArray;
            } else {
                int realLen = nameArray.size();
                for (int i = 0; i < realLen; i++) {
                    int k = nameArray.keyAt(i);
                    String name = nameArray.valueAt(i);
                    this.cacheNameArray.put(k, name);
                }
            }

        }

        public void addMd5DirMap(Map<String, Integer> newMd5Map) {
            if (null == md5DirMap) {
                md5DirMap = newMd5Map;
            } else {
                md5DirMap.putAll(newMd5Map);
            }
        }

        public void addCacheDirList(List<ExtCacheEncodeDirInfo> cDirList) {
            if (null == cacheDirList) {
                cacheDirList = cDirList;
            } else {
                cacheDirList.addAll(cDirList);
            }
        }

        public void addAdCacheList(List<AdCacheInfo> adCacheList) {
            if (null == this.adCacheList) {
                this.adCacheList = adCacheList;
            } else {
                this.adCacheList.addAll(adCacheList);
            }
        }

        public void addExtDataList(List<ExtDataInfo> extDataList) {
            if (null == this.extDataList) {
                this.extDataList = extDataList;
            } else {
                this.extDataList.addAll(extDataList);
            }
        }

        /**
         * The code set becomes packageCodeSet in the built config and also receives the cache
         * package codes.
         */
        public void setExtPkgQuery(SparseArray<JSPkgInfo> extPkgQuery, Set<Long> packageNameSet) {
            this.extPkgQuery = extPkgQuery;
            this.extPackageCodeSet = packageNameSet;
        }

        public void setExtNameQuery(SparseArray<String> extNameQuery) {
            this.extNameQuery = extNameQuery;
        }

        public void setExtAlertQuery(SparseArray<String> extAlertQuery) {
            this.extAlertQuery = extAlertQuery;
        }

        public void setCachePkgQuery(SparseArray<ExtCachePkgInfo> cPkgQuery, Set<Long> packageNameSet) {
            this.cachePkgQuery = cPkgQuery;
            this.cachePackageCodeSet = packageNameSet;
        }

        public void copyFrom(JSSearcherConfig oldConfig) {
        }

        public void appendFrom(JSSearcherConfig oldConfig) {
        }

        /**
         * Sets and maps are shared with the built config rather than copied.
         */
        public JSSearcherConfig build() {
            return new JSSearcherConfig(this);
        }
    }

}
