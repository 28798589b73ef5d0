/*
 * Holds the parsed rule set for an XML-driven junk-file search, built once through the nested
 * Builder and then read through public final fields. Callers feed the Builder scan paths, app data
 * paths, file name, content and meta rules, file defines and data types. build() checks that a
 * scan path exists, and the private constructor turns each list into an array, sorting some of
 * them. It also groups content rules into position-ordered FileChunkInfo blocks and indexes file
 * defines by suffix. Last, it hands the finished config to the three syntax parsers through
 * initialized(this).
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * XML搜索算法配置文件
 */
public class XmlSearcherConfig {

    /**
     * 按正则表达式文本排序的比较器
     */
    public static final Comparator<Pattern> patternComparator = new Comparator<Pattern>() {
        @Override
        public int compare(Pattern lhs, Pattern rhs) {
            // Pattern.toString gives the source expression, so patterns are ordered by their text
            // alone and compile flags play no part; "a+" sorts before "b".
            return lhs.toString().compareTo(rhs.toString());
        }
    };

    /**
     * 需要搜索的垃圾文件扫描路径集
     */
    public final ScanPathInfo[] scanPaths;

    /**
     * 系统缓存清理决策配置
     */
    public final boolean isCleanSystemCache;

    /**
     * 系统下载清理决策配置
     */
    public final boolean isCleanSystemDownload;

    /**
     * 系统缩略图清理决策配置
     */
    public final boolean isCleanSystemThumbnail;

    /**
     * 系统文件清理决策配置
     */
    public final boolean isCleanSystemFiles;

    /**
     * 空目录清理决策配置
     */
    public final boolean isCleanEmptyDirectory;

    /**
     * 空文件清理决策配置
     */
    public final boolean isCleanEmptyFile;

    /**
     * 配置文件的URL
     */
    public final Uri cfgUri;

    /**
     * 配置文件的版本号
     */
    public final int versionCode;

    /**
     * 配置文件的版本名字
     */
    public final String versionName;

    /**
     * 配置文件的APP数据搜索路径集的有序数组
     */
    public final AppDataPathInfo[] appDataPathsSorted;

    /**
     * 配置文件的APP数据搜索路径集（正则表达式类型）
     */
    public final AppDataPathInfo[] appDataRegexPaths;

    /**
     * 配置文件的文件名集的有序数组
     */
    public final XmlFileNameInfo[] fileNamesSorted;

    /**
     * 配置文件的文件名路径集（RegEx正则表达式）
     */
    public final XmlFileNameInfo[] fileNameRegex;

    /**
     * 配置文件的文件名路径集（SCRIPT{}脚本语法）
     */
    public final XmlFileNameInfo[] fileNameScripts;

    /**
     * 配置文件的文件元数据集合
     */
    public final XmlFileMetaInfo[] fileMetas;

    /**
     * 文件头值的最大长度
     */
    public final int maxFileContentValueLength;

    /**
     * 文件块集合信息数组
     */
    public final FileChunkInfo[] fileChunksSorted;

    /**
     * 大文件元数据信息集合
     */
    public final XmlFileMetaInfo[] bigFileMetas;

    /**
     * 文件定义后缀MAP
     */
    public final Map<String, FileDefineInfo> suffixMap;

    /**
     * 文件数据类型数组
     */
    public final FileDataTypeInfo[] fileDataTypes;

    /**
     * APP数据搜索路径集的语法校验器
     */
    public final SyntaxParser<AppDataPathInfo> appDataRegexPathParser;

    /**
     * 文件名（正则表达式）语法校验器
     */
    public final SyntaxParser<XmlFileNameInfo> fileNameRegexParser;

    /**
     * 文件名（Script脚本语法）语法校验器
     */
    public final SyntaxParser<XmlFileNameInfo> fileNameScriptParser;

    /**
     * Reached only from Builder.build, after verifyLegality has confirmed at least one scan path.
     * Every list becomes an array: an empty list gives a zero-length array, so no array field is
     * ever null. Otherwise toArray copies into a new array, so later Builder calls do not change
     * this config's arrays, though the info objects inside are shared.
     */
    private XmlSearcherConfig(@NonNull Builder builder) {

        this.cfgUri = builder.uri;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;

        // setConfigInfo must have been called before build; a null cfgInfo throws
        // NullPointerException on the first field read.
        ConfigInfo cfg = builder.cfgInfo;
        this.isCleanEmptyDirectory = cfg.isCleanEmptyDirectory;
        this.isCleanEmptyFile = cfg.isCleanEmptyFile;
        this.isCleanSystemCache = cfg.isCleanSystemCache;
        this.isCleanSystemDownload = cfg.isCleanSystemDownload;
        this.isCleanSystemFiles = cfg.isCleanSystemFiles;
        this.isCleanSystemThumbnail = cfg.isCleanSystemThumbnail;

        // Scan paths keep the order they were added in; unlike the app data and file name arrays,
        // they are not sorted.
        this.scanPaths = builder.scanPathList.toArray(new ScanPathInfo[builder.scanPathList.size()]);

        int size;

        ArrayList<AppDataPathInfo> appDataPathList = builder.appDataPathList;
        size = appDataPathList.size();
        if (size == 0) {
            this.appDataPathsSorted = new AppDataPathInfo[0];
        } else {
            AppDataPathInfo [] paths = appDataPathList.toArray(new AppDataPathInfo[size]);
            // Sorted ascending by path text through AppDataPathInfo.comparator, so "/sdcard/a"
            // lands before "/sdcard/b".
            Arrays.sort(paths, AppDataPathInfo.comparator);
            this.appDataPathsSorted = paths;
        }

        ArrayList<AppDataPathInfo> appDataRegexPathList = builder.appDataRegexPathList;
        size = appDataRegexPathList.size();
        if (size == 0) {
            this.appDataRegexPaths = new AppDataPathInfo[0];
        } else {
            AppDataPathInfo [] paths = appDataRegexPathList.toArray(new AppDataPathInfo[size]);
            // Regex app data paths keep their addition order and are not sorted.
            this.appDataRegexPaths = paths;
        }

        ArrayList<XmlFileNameInfo> fileNameList = builder.fileNameList;
        size = fileNameList.size();
        if (size == 0) {
            this.fileNamesSorted = new XmlFileNameInfo[0];
        } else {
            XmlFileNameInfo [] names = fileNameList.toArray(new XmlFileNameInfo[size]);
            Arrays.sort(names, XmlFileNameInfo.comparator);
            this.fileNamesSorted = names;
        }

        ArrayList<XmlFileNameInfo> fileNameRegexList = builder.fileNameRegexList;
        size = fileNameRegexList.size();
        if (size == 0) {
            this.fileNameRegex = new XmlFileNameInfo[0];
        } else {
            XmlFileNameInfo [] names = fileNameRegexList.toArray(new XmlFileNameInfo[size]);
            // Regex names are sorted by their raw expression text with the same comparator as
            // plain names.
            Arrays.sort(names, XmlFileNameInfo.comparator);
            this.fileNameRegex = names;
        }

        ArrayList<XmlFileNameInfo> fileNameScriptList = builder.fileNameScriptList;
        size = fileNameScriptList.size();
        if (size == 0) {
            this.fileNameScripts = new XmlFileNameInfo[0];
        } else {
            XmlFileNameInfo [] names = fileNameScriptList.toArray(new XmlFileNameInfo[size]);
            // Script names are likewise sorted by their full "SCRIPT{...}" text.
            Arrays.sort(names, XmlFileNameInfo.comparator);
            this.fileNameScripts = names;
        }

        ArrayList<XmlFileMetaInfo> fileMetaList = builder.fileMetaList;
        size = fileMetaList.size();
        if (size == 0) {
            this.fileMetas = new XmlFileMetaInfo[0];
        } else {
            XmlFileMetaInfo [] metats = fileMetaList.toArray(new XmlFileMetaInfo[size]);
            // File metas keep addition order; XmlFileMetaInfo.compareTo is not applied here.
            this.fileMetas = metats;
        }

        Map<Long, List<XmlFileContentDataInfo>> fileContentDataMap = builder.fileContentDataMap;
        int maxValueLength;
        FileChunkInfo [] chunks;
        // With no content rules, the maximum value length is 0 and there are no chunks.
        if (fileContentDataMap.isEmpty()) {
            maxValueLength = 0;
            chunks = new FileChunkInfo[0];
        } else {
            int maxLength = 0;

            ArrayList<FileChunkInfo> chunkList = new ArrayList<>();
            // The Builder's map is a TreeMap, so positions come out in ascending order.
            for (long position : fileContentDataMap.keySet()) {
                List<XmlFileContentDataInfo> dataList = fileContentDataMap.get(position);
                // Null or empty lists are skipped, so no chunk is ever made with no data.
                if (dataList == null || dataList.isEmpty()) continue;

                // 每个文件块的长度取该位置上最长的值
                int length = 0;
                for (XmlFileContentDataInfo data : dataList) {
                    int valLength = data.value.length;
                    if (length < valLength) length = valLength;
                }

                // Example: position 0 holds values of 4 and 8 bytes and position 512 holds one
                // 2-byte value. The chunks get lengths 8 and 2, and maxLength ends at 8.
                if (maxLength < length) maxLength = length;

                FileChunkInfo chunkInfo = new FileChunkInfo();
                chunkInfo.position = position;
                chunkInfo.length = length;
                // The chunk's datas array follows list order, which is the order each distinct
                // value first reached the Builder.
                chunkInfo.datas = dataList.toArray(new XmlFileContentDataInfo[dataList.size()]);
                chunkList.add(chunkInfo);
            }

            maxValueLength = maxLength;
            chunks = chunkList.toArray(new FileChunkInfo[chunkList.size()]);
            // Sorts by position through FileChunkInfo.compareTo, which keeps fileChunksSorted
            // ascending even though the keys already came out in order.
            Arrays.sort(chunks);
        }
        // Holds the longest single value across all positions; it is 8 in the example above.
        this.maxFileContentValueLength = maxValueLength;
        this.fileChunksSorted = chunks;

        ArrayList<XmlFileMetaInfo> bigFileMetaList = builder.bigFileMetaList;
        size = bigFileMetaList.size();
        if (size == 0) {
            this.bigFileMetas = new XmlFileMetaInfo[0];
        } else {
            XmlFileMetaInfo [] metats = bigFileMetaList.toArray(new XmlFileMetaInfo[size]);
            this.bigFileMetas = metats;
        }

        ArrayList<FileDefineInfo> fileDefineList = builder.fileDefineList;
        size = fileDefineList.size();
        // Keyed by suffix text in sorted order; the map is empty when there are no file defines.
        Map<String, FileDefineInfo> suffixMap = new TreeMap<>();
        if (size > 0) {
            for (FileDefineInfo define : fileDefineList) {
                for (String suffix : define.suffixSet) {
                    // When two defines share a suffix, the one later in the list replaces the
                    // earlier entry.
                    suffixMap.put(suffix, define);
                }
            }
        }
        this.suffixMap = suffixMap;

        ArrayList<FileDataTypeInfo> fileDataTypeList = builder.fileDataTypeList;
        size = fileDataTypeList.size();
        if (size == 0) {
            this.fileDataTypes = new FileDataTypeInfo[0];
        } else {
            FileDataTypeInfo [] fileDataTypes = fileDataTypeList.toArray(new FileDataTypeInfo[size]);
            // Sorted by typeName through FileDataTypeInfo.compareTo; the numeric dataType does not
            // affect the order.
            Arrays.sort(fileDataTypes);
            this.fileDataTypes = fileDataTypes;
        }

        // The parsers are assigned last so that every field above is already set when
        // initialized(this) receives the config. All three must have been set on the Builder,
        // since each is dereferenced here.
        this.appDataRegexPathParser = builder.appDataSyntaxParser;
        this.appDataRegexPathParser.initialized(this);
        this.fileNameRegexParser = builder.regexSyntaxParser;
        this.fileNameRegexParser.initialized(this);
        this.fileNameScriptParser = builder.scriptSyntaxParser;
        this.fileNameScriptParser.initialized(this);
    }

    /**
     * 删除动作开关
     */
    public static final int ACTION_TYPE_CLEAN = 0x00;

    /**
     * 白名单/保持/保留动作开关
     */
    public static final int ACTION_TYPE_KEEP = 0x01;

    // Mask of the action type bits
    public static final int ACTION_TYPE_MASK = 0x0000FFFF;

    /**
     * Gathers rules from any number of add calls. build can be called more than once, and each
     * call copies the lists as they stand at that moment.
     */
    public static class Builder {

        private Uri uri;

        private int versionCode;

        private String versionName;

        private ConfigInfo cfgInfo;

        private ArrayList<ScanPathInfo> scanPathList;

        private ArrayList<AppDataPathInfo> appDataPathList;

        private ArrayList<AppDataPathInfo> appDataRegexPathList;

        private ArrayList<XmlFileNameInfo> fileNameList;

        private ArrayList<XmlFileNameInfo> fileNameRegexList;

        private ArrayList<XmlFileNameInfo> fileNameScriptList;

        private ArrayList<XmlFileMetaInfo> fileMetaList;

        private Map<Long, List<XmlFileContentDataInfo>> fileContentDataMap;

        private ArrayList<XmlFileMetaInfo> bigFileMetaList;

        private ArrayList<FileDefineInfo> fileDefineList;

        private ArrayList<FileDataTypeInfo> fileDataTypeList;

        private SyntaxParser<AppDataPathInfo> appDataSyntaxParser;

        private SyntaxParser<XmlFileNameInfo> regexSyntaxParser;

        private SyntaxParser<XmlFileNameInfo> scriptSyntaxParser;

        private XmlSearcherConfig oldConfig;

        /**
         * The content map is a TreeMap so that the constructor walks positions in ascending order.
         */
        public Builder() {
            this.scanPathList = new ArrayList<>(5);
            this.appDataPathList = new ArrayList<>();
            this.appDataRegexPathList = new ArrayList<>();
            this.fileNameList = new ArrayList<>();
            this.fileNameRegexList = new ArrayList<>();
            this.fileNameScriptList = new ArrayList<>();
            this.fileMetaList = new ArrayList<>();
            this.fileContentDataMap = new TreeMap<>();
            this.bigFileMetaList = new ArrayList<>();
            this.fileDefineList = new ArrayList<>();
            this.fileDataTypeList = new ArrayList<>();
        }

        public void setUri(Uri uri) {this.uri = uri;}

        public void setVersion(int versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        public void setConfigInfo(ConfigInfo cfgInfo) {this.cfgInfo = cfgInfo;}

        public void addScanPath(ScanPathInfo pathInfo) {this.scanPathList.add(pathInfo);}

        public void addFileDefine(FileDefineInfo fileDefineInfo) {this.fileDefineList.add(fileDefineInfo);}

        public void addFileDataType(FileDataTypeInfo fileDataTypeInfo) {this.fileDataTypeList.add(fileDataTypeInfo);}

        /**
         * Each path goes into exactly one list, split by its regex flag. pathSet is a TreeSet
         * ordered by path, so paths are added in path order with duplicate path texts already
         * collapsed.
         */
        public void addAppDataInfo(AppDataInfo appDataInfo) {
            for (AppDataPathInfo path : appDataInfo.pathSet) {
                if (path.isRegex()) {
                    this.appDataRegexPathList.add(path);
                } else {
                    this.appDataPathList.add(path);
                }
            }
        }

        /**
         * Routes one file rule into three places: its name by kind, its content values merged by
         * position, and its meta. Null parts are skipped.
         */
        public void addFileInfo(XmlFileInfo fileInfo) {
            XmlFileNameInfo fileName = fileInfo.name;
            if (fileName != null) {
                // The script test comes first, so a script name goes to the script list even if
                // its regex flag is set.
                if (fileName.isScript) {
                    this.fileNameScriptList.add(fileName);
                } else if (fileName.isRegex()) {
                    this.fileNameRegexList.add(fileName);
                } else {
                    this.fileNameList.add(fileName);
                }
            }
            XmlFileContentInfo fileContent = fileInfo.content;
            if (fileContent != null) {
                for (XmlFileContentDataInfo contentDataInfo : fileContent.datas) {
                    long position = contentDataInfo.position;
                    // Content values are grouped by byte position; the first value at a new
                    // position creates that position's list.
                    List<XmlFileContentDataInfo> list = this.fileContentDataMap.get(position);
                    if (list == null) {
                        list = new ArrayList<>();
                        this.fileContentDataMap.put(position, list);
                    }
                    boolean addNew = true;
                    // Equality means the same position and identical bytes. On a match, the new
                    // value's parent contents are copied into the existing entry and the new
                    // object is dropped. Example: two file rules that each expect the same bytes
                    // at position 0 leave one entry whose parents hold both contents.
                    for (XmlFileContentDataInfo oldDataInfo : list) {
                        if (!oldDataInfo.equals(contentDataInfo)) continue;

                        SparseArray<XmlFileContentInfo> sparseArray = contentDataInfo.getFileContentArray();
                        int size = sparseArray.size();
                        for (int i = 0; i < size; i++) {
                            oldDataInfo.addFileContent(sparseArray.valueAt(i));
                        }
                        addNew = false;
                        break;
                    }
                    if (addNew) {
                        list.add(contentDataInfo);
                    }
                }
            }
            XmlFileMetaInfo fileMeta = fileInfo.meta;
            if (fileMeta != null) {
                this.fileMetaList.add(fileMeta);
            }
        }

        /**
         * Only the meta of a big-file rule is kept; its name and content are not read.
         */
        public void addBigFileInfo(XmlFileInfo bigFileInfo) {
            XmlFileMetaInfo fileMeta = bigFileInfo.meta;
            if (fileMeta != null) {
                this.bigFileMetaList.add(fileMeta);
            }
        }
        public void setAppDataSyntaxParser(SyntaxParser<AppDataPathInfo> parser) {
            this.appDataSyntaxParser = parser;
        }

        public void setRegexSyntaxParser(SyntaxParser<XmlFileNameInfo> parser) {
            this.regexSyntaxParser = parser;
        }

        public void setScriptSyntaxParser(SyntaxParser<XmlFileNameInfo> parser) {
            this.scriptSyntaxParser = parser;
        }

        public void copyFrom(XmlSearcherConfig config) {
            this.oldConfig = config;
        }

        /**
         * Requires at least one scan path and nothing more; other required settings fail later, in
         * the constructor.
         */
        private void verifyLegality() {
            if (scanPathList.size() == 0) {
                throw new IllegalStateException("There is no scan-path was found.");
            }
        }

        public XmlSearcherConfig build() {
            verifyLegality();
            return new XmlSearcherConfig(this);
        }
    }

    /**
     * Plain flag holder copied field by field into the config; every flag defaults to false.
     */
    public static class ConfigInfo {

        public boolean isCleanSystemCache;

        public boolean isCleanSystemDownload;

        public boolean isCleanSystemThumbnail;

        public boolean isCleanEmptyDirectory;

        public boolean isCleanEmptyFile;

        public boolean isCleanSystemFiles;
    }

    private static class BaseInfo {

        /**
         * 低16位为动作类型，高16位为垃圾类型
         */
        private int actionAndJunkType;

        public int getActionType() {
            // The low 16 bits hold the action, for example ACTION_TYPE_CLEAN (0) or
            // ACTION_TYPE_KEEP (1).
            return actionAndJunkType & ACTION_TYPE_MASK;
        }

        public void setActionType(int actionType) {
            // Clears the low half, then ORs in the new action. Example: 0x00020000 with
            // ACTION_TYPE_KEEP becomes 0x00020001.
            this.actionAndJunkType = (actionAndJunkType & ~ACTION_TYPE_MASK) | actionType;
        }

        public int getJunkType() {
            // The junk type is returned in place, not shifted down: 0x00020001 gives 0x00020000.
            return actionAndJunkType & ~ACTION_TYPE_MASK;
        }

        public void setJunkType(int junkType) {
            // Keeps the low action bits and ORs junkType over them, so junkType must already sit
            // in the upper 16 bits.
            this.actionAndJunkType = (actionAndJunkType & ACTION_TYPE_MASK) | junkType;
        }
    }

    /**
     * Keeps a regex flag and its compiled Pattern together; subclasses supply the expression text
     * through getRegex.
     */
    private static abstract class RegexInfo extends BaseInfo {

        private boolean isRegex;

        private Pattern pattern;

        protected abstract String getRegex();

        public boolean isRegex() {
            return isRegex;
        }

        public void setIsRegex(boolean isRegex) {
            this.isRegex = isRegex;
            if (isRegex) {
                // Pattern.compile throws PatternSyntaxException when the text is not a valid
                // expression.
                pattern = Pattern.compile(getRegex());
            } else {
                pattern = null;
            }
        }

        /**
         * These two setters change a single field without touching the other, so the caller must
         * keep the flag and the pattern consistent.
         */
        protected void setPureIsRegex(boolean isRegex) {this.isRegex = isRegex;}

        protected void setPurePattern(Pattern pattern) {this.pattern = pattern;}

        public Pattern getPattern() {
            return pattern;
        }
    }

    public static class StartPathInfo extends RegexInfo implements Comparable<String> {

        /**
         * Orders by compiled pattern text, so both paths must have the regex flag set; otherwise
         * getPattern returns null.
         */
        public final static Comparator<StartPathInfo> REGEX_PATH_COMPARATOR = new Comparator<StartPathInfo>() {
            @Override
            public int compare(StartPathInfo lhs, StartPathInfo rhs) {
                return lhs.getPattern().pattern().compareTo(rhs.getPattern().pattern());
            }
        };

        /**
         * 该起始路径
         */
        final public String path;

        public StartPathInfo(String path) {
            this.path = path;
        }

        @Override
        protected String getRegex() {
            return path;
        }

        @Override
        public int compareTo(String another) {
            // A string that starts with this path counts as equal. Example: path "/sdcard/Android"
            // returns 0 for "/sdcard/Android/data/x", and a negative value for "/sdcard/DCIM"
            // because 'A' sorts before 'D'.
            if (another.startsWith(path)) {
                return 0;
            }
            return this.path.compareTo(another);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StartPathInfo)) return false;

            StartPathInfo input = (StartPathInfo) obj;
            // Equality uses the path text only; the regex flag and the action bits are ignored.
            return this.path.equals(input.path);
        }
    }

    /**
     * A scan root. exclusiveSet is a sorted TreeSet, so repeated exclusions collapse into one
     * entry.
     */
    public static class ScanPathInfo extends StartPathInfo {

        public final static Comparator<ScanPathInfo> comparator = new Comparator<ScanPathInfo>() {
            @Override
            public int compare(ScanPathInfo lhs, ScanPathInfo rhs) {
                return lhs.path.compareTo(rhs.path);
            }
        };

        /**
         * 需要排除的路径集（绝对路径）
         */
        public final Set<String> exclusiveSet = new TreeSet<>();

        public ScanPathInfo(String path) {
            super(path);
        }
    }

    /**
     * An app data path. Its comparator orders by plain path text, which also decides duplicates in
     * AppDataInfo.pathSet.
     */
    public static class AppDataPathInfo extends StartPathInfo {

        public final static Comparator<AppDataPathInfo> comparator = new Comparator<AppDataPathInfo>() {
            @Override
            public int compare(AppDataPathInfo lhs, AppDataPathInfo rhs) {
                return lhs.path.compareTo(rhs.path);
            }
        };

        /**
         * APP信息
         */
        public AppDataInfo appInfo;

        public AppDataPathInfo(String path) {
            super(path);
        }
    }

    public static class AppDataInfo implements Comparable<AppDataInfo>{

        public final static Comparator<AppDataInfo> comparator = new Comparator<AppDataInfo>() {
            @Override
            public int compare(AppDataInfo lhs, AppDataInfo rhs) {
                // Orders by package name first, then by versionCode. The code uses comparisons
                // rather than subtraction, so large codes cannot overflow.
                int result = lhs.packageName.compareTo(rhs.packageName);
                if (result != 0) {

                } else if (lhs.versionCode < rhs.versionCode) {
                    result = -1;
                } else if (lhs.versionCode > rhs.versionCode) {
                    result = 1;
                }
                return result;
            }
        };

        /**
         * App存储路径集
         */
        public final Set<AppDataPathInfo> pathSet = new TreeSet<>(AppDataPathInfo.comparator);

        /**
         * The second key after packageName, both in ordering and in equality.
         */
        public int versionCode;

        /**
         * APP版本名称
         */
        public String versionName;

        /**
         * APP名称
         */
        public String name;

        /**
         * 包名称
         */
        public String packageName;

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof AppDataInfo) {
                AppDataInfo in = (AppDataInfo) o;
                // Uses the same two keys as compareTo, so equal objects compare as 0. packageName
                // must be non-null on the receiving side of the call.
                result = (in.packageName.equals(packageName) && in.versionCode == versionCode);
            }
            return result;
        }

        @Override
        public int compareTo(AppDataInfo another) {
            int result = this.packageName.compareTo(another.packageName);
            if (result != 0) {

            } else if (this.versionCode < another.versionCode) {
                result = -1;
            } else if (this.versionCode > another.versionCode) {
                result = 1;
            }
            return result;
        }
    }

    public static class XmlFileInfo extends BaseInfo {

        public XmlFileNameInfo name;

        public XmlFileMetaInfo meta;

        public XmlFileContentInfo content;
    }

    /**
     * A file name rule that is plain text, a regex, or a SCRIPT{} expression; the Builder sorts
     * each kind by name.
     */
    public static class XmlFileNameInfo extends RegexInfo implements Comparable<String> {

        public final static Comparator<XmlFileNameInfo> comparator = new Comparator<XmlFileNameInfo>() {
            @Override
            public int compare(XmlFileNameInfo lhs, XmlFileNameInfo rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        };

        /**
         * 需要搜索的垃圾文件名
         * 或者
         * 正则表达
         */
        public final String name;

        /**
         * 是否是脚本模式（名字为"SCRIPT{}"）
         */
        public boolean isScript;

        /**
         * 文件的父节点
         */
        public XmlFileInfo parent;

        public XmlFileNameInfo(String name) {
            this.name = name;
            // Example: "SCRIPT{x}" and "SCRIPT{}" are scripts, but "SCRIPT{x" is not, because it
            // lacks the closing brace.
            this.isScript = name.startsWith("SCRIPT{") && name.endsWith("}");
        }

        @Override
        protected String getRegex() {
            return name;
        }

        @Override
        public int compareTo(String another) {
            // A plain text comparison with no prefix rule, unlike StartPathInfo.compareTo.
            return this.name.compareTo(another);
        }
    }

    public static class XmlFileMetaInfo implements Comparable<XmlFileMetaInfo> {

        /**
         * The first key in compareTo.
         */
        public int dataType;

        /**
         * Each measured property has a value plus min and max fields, and compareTo checks them in
         * declaration order.
         */
        public long size;
        public long minSize;
        public long maxSize;

        public long duration;
        public long minDuration;
        public long maxDuration;

        public int width;
        public int minWidth;
        public int maxWidth;

        public int height;
        public int minHeight;
        public int maxHeight;

        public long lastModified;
        public long minLastModified;
        public long maxLastModified;

        public boolean isHidden;

        // Uncheck Options
        public int checksum;

        // Check Item Options
        public static final int CHECK_SIZE = 0x00000001;
        /**
         * Each flag is a distinct bit, so they can be combined: CHECK_SIZE | CHECK_WIDTH gives
         * 0x05.
         */
        public static final int CHECK_DURATION = 0x00000002;
        public static final int CHECK_WIDTH = 0x00000004;
        public static final int CHECK_HEIGHT = 0x00000008;
        public static final int CHECK_MODIFIED_TIME = 0x00000010;
        public static final int CHECK_HIDDEN = 0x00000020;

        /**
         * 文件的父节点
         */
        public XmlFileInfo parent;

        /**
         * Compares field by field, and the first field that differs decides. Example: with equal
         * dataType, sizes 10 and 20 give -1.
         */
        @Override
        public int compareTo(XmlFileMetaInfo another) {

            boolean comparable;

            comparable = this.dataType > another.dataType;
            if (comparable) return 1;

            comparable = this.dataType < another.dataType;
            if (comparable) return -1;

            comparable = this.size > another.size;
            if (comparable) return 1;

            comparable = this.size < another.size;
            if (comparable) return -1;

            comparable = this.minSize > another.minSize;
            if (comparable) return 1;

            comparable = this.minSize < another.minSize;
            if (comparable) return -1;

            comparable = this.maxSize > another.maxSize;
            if (comparable) return 1;

            comparable = this.maxSize < another.maxSize;
            if (comparable) return -1;

            comparable = this.duration > another.duration;
            if (comparable) return 1;

            comparable = this.duration < another.duration;
            if (comparable) return -1;

            comparable = this.minDuration > another.minDuration;
            if (comparable) return 1;

            comparable = this.minDuration < another.minDuration;
            if (comparable) return -1;

            comparable = this.maxDuration > another.maxDuration;
            if (comparable) return 1;

            comparable = this.maxDuration < another.maxDuration;
            if (comparable) return -1;

            comparable = this.width > another.width;
            if (comparable) return 1;

            comparable = this.width < another.width;
            if (comparable) return -1;

            comparable = this.minWidth > another.minWidth;
            if (comparable) return 1;

            comparable = this.minWidth < another.minWidth;
            if (comparable) return -1;

            comparable = this.maxWidth > another.maxWidth;
            if (comparable) return 1;

            comparable = this.maxWidth < another.maxWidth;
            if (comparable) return -1;

            comparable = this.height > another.height;
            if (comparable) return 1;

            comparable = this.height < another.height;
            if (comparable) return -1;

            comparable = this.minHeight > another.minHeight;
            if (comparable) return 1;

            comparable = this.minHeight < another.minHeight;
            if (comparable) return -1;

            comparable = this.maxHeight > another.maxHeight;
            if (comparable) return 1;

            comparable = this.maxHeight < another.maxHeight;
            if (comparable) return -1;

            comparable = this.lastModified > another.lastModified;
            if (comparable) return 1;

            comparable = this.lastModified < another.lastModified;
            if (comparable) return -1;

            comparable = this.minLastModified > another.minLastModified;
            if (comparable) return 1;

            comparable = this.minLastModified < another.minLastModified;
            if (comparable) return -1;

            comparable = this.maxLastModified > another.maxLastModified;
            if (comparable) return 1;

            comparable = this.maxLastModified < another.maxLastModified;
            if (comparable) return -1;

            // For isHidden the result is 1 whenever the two flags differ, whichever side is true.
            comparable = this.isHidden != another.isHidden;
            if (comparable) return 1;

            return 0;
        }
    }

    /**
     * One rule's set of expected byte values, linked back to its owning file rule.
     */
    public static class XmlFileContentInfo {

        public XmlFileContentDataInfo [] datas;

        public XmlFileInfo parent;
    }

    public static class XmlFileContentDataInfo {

        public final byte[] value;

        public final long position;

        /**
         * Holds every content rule that expects this value, keyed by the rule's hashCode; the
         * Builder fills it when it merges equal values.
         */
        private final SparseArray<XmlFileContentInfo> parents;

        public XmlFileContentDataInfo(byte[] value, long position) {
            this.value = value;
            this.position = position;
            this.parents = new SparseArray<>(1);
        }

        public void addFileContent(XmlFileContentInfo fileContent) {
            // Adding the same object twice leaves one entry. Two different objects with the same
            // hashCode keep only the later one.
            this.parents.put(fileContent.hashCode(), fileContent);
        }

        @Override
        public boolean equals(Object o) {
            // Checks position first, then length, then each byte; parents are ignored. Example:
            // {1,2} at 0 equals {1,2} at 0 but not {1,2} at 4 or {1,3} at 0.
            boolean result = o instanceof XmlFileContentDataInfo;
            if (!result) return result;

            XmlFileContentDataInfo inDataInfo = (XmlFileContentDataInfo) o;
            result = this.position == inDataInfo.position;
            if (!result) return result;

            result = this.value.length == inDataInfo.value.length;
            if (!result) return result;

            int length = this.value.length;
            for (int i = 0; i < length; i++) {
                if (this.value[i] != inDataInfo.value[i]) {
                    result = false;
                    break;
                }
            }

            return result;
        }

        public SparseArray<XmlFileContentInfo> getFileContentArray() {
            return parents;
        }
    }

    /**
     * One byte position with the longest expected value at it and every candidate value there.
     */
    public static class FileChunkInfo implements Comparable<FileChunkInfo> {

        public long position;

        public int length;

        public XmlFileContentDataInfo[] datas;

        @Override
        public int compareTo(FileChunkInfo another) {
            int handle = 0;
            // Uses comparisons rather than subtracting longs, so distant positions cannot overflow
            // an int result.
            if (this.position < another.position) {
                handle = -1;
            } else if (this.position > another.position) {
                handle = 1;
            }
            return handle;
        }
    }

    /**
     * A named file kind; each entry in suffixSet becomes a key in the config's suffixMap.
     */
    public static class FileDefineInfo {

        public String name;

        public String mimeType;

        public final Set<String> suffixSet = new TreeSet<>();

        public FileDataTypeInfo dataTypeInfo;

        public XmlFileContentDataInfo [] contentOfFileDefines;

    }

    public static class FileDataTypeInfo implements Comparable<FileDataTypeInfo>{

        public final int dataType;

        public final String typeName;

        /**
         * Sorted by define name; this class does not fill it.
         */
        public final Map<String, FileDefineInfo> nameOfFileDefineMap = new TreeMap<>();

        public FileDataTypeInfo(int dataType, String typeName) {
            this.dataType = dataType;
            this.typeName = typeName;
        }

        @Override
        public int compareTo(FileDataTypeInfo another) {
            // Orders by typeName only, so two types with the same name but different dataType
            // compare as 0.
            return this.typeName.compareTo(another.typeName);
        }
    }
}
