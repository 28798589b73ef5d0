package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * JS method utilities class.
 */
public class JSUtils {

    /** The pattern that splits the group data */
    public static final Pattern PATTERN_GROUP = Pattern.compile("\\|");
    /** The pattern that splits the pair data */
    public static final Pattern PATTERN_PAIR = Pattern.compile(":");
    /** The pattern a comma splits the data */
    public static final Pattern PATTERN_COMMA = Pattern.compile(",");

    /** The pattern that splits the directory */
    public static final Pattern PATTERN_FILE = Pattern.compile(File.separator);

    /** The pattern that splits the JS encoded directories */
    public static final Pattern PATTERN_JS_DIR = Pattern.compile("\\+");

    private JSUtils() {
    }

    /**
     * Transfer java regex expression.
     *
     * @param extCacheDir external cache directory
     * @return first is a cache prefix, second is a transfer expression; null if there is no "//"
     */
    public static String[] transfCacheDirRegex(@NonNull final String extCacheDir) {
        // Everything before the first "//" is the literal prefix and everything after is the regex
        // part, so only the first occurrence counts.
        final int startAt = extCacheDir.indexOf("//");

        String regexExp;
        if (-1 == startAt) {
            regexExp = null;
        } else {
            // The extra 16 chars leave room for the backslashes added when the prefix and tail are
            // escaped.
            final StringBuilder builder = new StringBuilder(extCacheDir.length() + 16);
            String prefix = "";
            if (startAt > 0) {
                prefix = extCacheDir.substring(0, startAt);

                // Only the literal prefix is escaped; a "+" in it separates directories and must
                // match literally, e.g. "62+3106" becomes "62\+3106".
                builder.append(transfCharacter(prefix));
                // Joins the escaped prefix to the regex part with a literal "+", the separator
                // used in encoded directory paths.
                builder.append("\\+");
            }

            // The first path segment after "//" is copied raw so it stays a regex; from the next
            // "/" on, '.', '+' and '*' are escaped.
            int endAt = extCacheDir.indexOf("/", startAt + 2);
            if (-1 != endAt) {
                builder.append(extCacheDir.substring(startAt + 2, endAt));
                builder.append(transfCharacter(extCacheDir.substring(endAt)));
            } else {
                // With no "/" after "//", the whole tail stays an unescaped regex, e.g.
                // "1677+1486//.+\.apk$" gives "1677\+1486\+.+\.apk$".
                builder.append(extCacheDir.substring(startAt + 2));
            }

            regexExp = builder.toString();

            // The prefix is returned unescaped; it is empty when the input starts with "//", and
            // then no "\+" joiner is emitted.
            return new String[] { prefix, regexExp };
        }

        return null;
    }

    /**
     * Transfer the characters that need to be transferred
     * The following characters that need to be escape, include '.', '+', '*'
     *
     * @param text the need to transfer of the text
     * @return the transfer text
     */
    private static String transfCharacter(@NonNull final String text) {
        final int length = text.length();

        final StringBuilder sb = new StringBuilder(length + 16);

        char c;
        // Only '*', '+' and '.' are escaped; any other regex metacharacter passes through with its
        // regex meaning.
        for (int i = 0; i < length; ++i) {
            c = text.charAt(i);
            switch (c) {
                case '*':
                case '+':
                case '.':
                    sb.append("\\").append(c);
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * Calculate language-key value.
     * Example: If the definite language-key text is "zhcn", the expression is:
     * byte[0] = 'Z', byte[1] = 'H', byte[2] = 'C', byte[3] = 'N'.
     * int value = byte[3] << 24 | byte[2] << 16 | byte[1] << 8 | byte[0];
     * A key longer than four characters gives -1.
     *
     * @param strLanguage language key
     * @return language-key value
     */
    public static int calcLanguageCode(@NonNull final String strLanguage) {
        int code = -1;

        final int length = strLanguage.length();
        // An empty key passes this check and yields 0, not -1.
        if (4 >= length) {
            code = 0;

            // Upper-casing makes the code case-insensitive, so "zhcn" and "ZHCN" give the same
            // value.
            final char[] chars = strLanguage.toUpperCase().toCharArray();
            for (int i = length - 1; i >= 0; --i) {
                char c = chars[i];

                // Character i goes into byte i, so the first character lands in the lowest byte.
                // Each char is a full 16-bit value and is OR-ed in unmasked, so a non-ASCII char
                // can spill into the next byte.
                code |= c << i * 8;
            }
        }

        return code;
    }

    /**
     * Analysis language name and language description.
     *
     * @param strLangNameDesc language name and description
     * @return language name and language description id list
     */
    public static List<JSSearcherConfig.LangNameDescInfo> parseLangNameDesc(final String strLangNameDesc) {
        List<JSSearcherConfig.LangNameDescInfo> langNameDescList;
        // Null or empty input yields an empty mutable list, never null.
        if (null == strLangNameDesc || 0 == strLangNameDesc.length()) {
            langNameDescList = new ArrayList<>(0);
        } else {
            final String[] strGroups = PATTERN_GROUP.split(strLangNameDesc);
            langNameDescList = new ArrayList<>(strGroups.length);

            for (String strLangName : strGroups) {
                // Each group must be "langs:ids"; a group without exactly one ':' is skipped
                // silently.
                final String[] idTexts = PATTERN_PAIR.split(strLangName);
                if (2 == idTexts.length) {
                    int nameId, descId;
                    final String nameDescText = idTexts[1];
                    final String[] nameDesc = PATTERN_COMMA.split(nameDescText);
                    // String.split drops trailing empty strings, so "152," gives one element. A
                    // leading comma, as in ",152", keeps an empty first element and gives two, so
                    // the description id is taken from the last element.
                    if (1 == nameDesc.length || nameDescText.startsWith(",")) {
                        if (nameDescText.startsWith(",")) {
                            nameId = -1;
                            descId = Integer.parseInt(nameDesc[nameDesc.length - 1]);
                        } else {
                            nameId = Integer.parseInt(nameDesc[0]);
                            descId = -1;
                        }

                    } else {
                        // Anything after the second id is ignored; an id that is not a number
                        // throws NumberFormatException.
                        nameId = Integer.parseInt(nameDesc[0]);
                        descId = Integer.parseInt(nameDesc[1]);
                    }

                    // One entry is added per language listed before ':', all sharing the same name
                    // and description ids; languages longer than four characters are dropped.
                    final String[] strLanguages = PATTERN_COMMA.split(idTexts[0]);
                    for (String strLanguage : strLanguages) {
                        int code = calcLanguageCode(strLanguage);

                        if(-1 != code) {
                            langNameDescList.add(new JSSearcherConfig.LangNameDescInfo(code, nameId, descId));
                        }
                    }
                }
            }
        }

        return langNameDescList;
    }

    /**
     * Analysis package id collection.
     *
     * @param strPkgIds the original package id collection
     * @return package id collection
     */
    public static int[] parsePkgIds(final String strPkgIds) {
        int[] pkgIds;
        // Null or empty input gives a zero-length array; a non-numeric or blank id throws
        // NumberFormatException.
        if (null == strPkgIds || 0 == strPkgIds.length()) {
            pkgIds = new int[0];
        } else {
            final String[] strValues = PATTERN_COMMA.split(strPkgIds);
            pkgIds = new int[strValues.length];

            int i = 0;
            for (String strPkgId : strValues) {
                pkgIds[i++] = Integer.parseInt(strPkgId);
            }
        }

        return pkgIds;
    }

    /**
     * Analysis extend cache dir collection.
     *
     * @param strDirs the original extend cache dir collection
     * @return extend cache collection
     */
    public static String[] parseDirs(final String strDirs) {
        String[] dirs;
        if (null == strDirs || 0 == strDirs.length()) {
            dirs = new String[0];
        } else {
            // Splitting is on every comma, even one inside quotes, so a quoted directory cannot
            // contain a comma.
            final String[] strValues = PATTERN_COMMA.split(strDirs);
            dirs = new String[strValues.length];

            int i = 0;
            for (String strDir : strValues) {
                // Only a pair of surrounding double quotes is stripped; a lone quote is kept. A
                // single '"' both starts and ends with a quote, so it becomes an empty string.
                if (strDir.startsWith("\"") && strDir.endsWith("\"")) {
                    strDir = strDir.substring(1, strDir.length() - 1);
                }

                dirs[i++] = strDir;
            }
        }

        return dirs;
    }

    /**
     * Generate ad path from the encode path.
     *
     * @param encodePath the encode path
     * @return the ad path
     */
    public static String generateAdPath(@NonNull final JSEncodePath encodePath) {
        final String[] directories = encodePath.getDirectories();

        final int length = directories.length;
        // 33 per directory assumes about a 32-char encoded name plus the "+" separator.
        final StringBuilder sb = new StringBuilder(length * 33);
        for (String directory : directories) {
            directory = JSEncodeUtils.encodeDirInJS(directory);

            sb.append(directory).append("+");
        }

        // Drops the trailing "+". With no directories sb is empty and this throws
        // StringIndexOutOfBoundsException.
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Generate extern data path from the encode path.
     *
     * @param encodePath the encode path
     * @return the extern data path
     */
    public static String generateExtDataPath(@NonNull final JSEncodePath encodePath) {
        final String[] directories = encodePath.getDirectories();

        final int length = directories.length;
        final StringBuilder sb = new StringBuilder(length * 32);
        for (String directory : directories) {
            directory = JSEncodeUtils.encodeDirInJS(directory);

            sb.append(directory);
        }

        return sb.toString();
    }

    /**
     * Generate cache path from the encode path.
     *
     * @param encodePath the encode path
     * @param config the searcher configuration
     * @return the cache path
     */
    public static String generateCachePath(@NonNull final JSEncodePath encodePath,
                                           @NonNull final JSSearcherConfig config) {
        final String[] directories = encodePath.getDirectories();

        final int length = directories.length;
        final Map<String, Integer> md5DirMap = config.md5DirMap;

        final StringBuilder sb = new StringBuilder(length * 33);
        // Starts as true and is cleared when any directory has no entry in md5DirMap.
        encodePath.setCacheConvertAll(true);
        for (String directory : directories) {
            // A directory is looked up by its encoded form but, when not found, written in raw
            // form.
            final Integer value = md5DirMap.get(JSEncodeUtils.encodeDirInJS(directory));
            if (null != value) {
                // Mapped directories are joined with "+", unmapped ones with the file separator;
                // the final separator, whichever it is, is trimmed below.
                sb.append(value).append("+");
            } else {
                /* The directory doesn't converts. */
                sb.append(directory)
                        .append(File.separator);

                encodePath.setCacheConvertAll(false);
            }
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Decode match path.
     *
     * @param cacheInfo the cache encode dir information
     * @param encodePath the current cache path
     * @return match path
     */
    public static String decodeMatchPath(@NonNull final JSSearcherConfig.ExtCacheEncodeDirInfo cacheInfo,
                                                                       @NonNull final JSEncodePath encodePath) {
        String matchPath;
        if (cacheInfo.isRegex) {

            final String prefix = cacheInfo.prefix;
            // Each "+"-separated part of the prefix takes the place of one leading directory of
            // the current path. The path must have at least that many directories or the indexing
            // below throws.
            final String[] prefixAry = PATTERN_JS_DIR.split(prefix);

            if(null == prefixAry || 0 >= prefixAry.length || 0 == prefix.length()) {
                // Splitting an empty prefix gives one empty element, not zero, so an empty prefix
                // is checked for directly.
                matchPath = "//" + cacheInfo.pattern.pattern();
            } else {
                final String[] directories = encodePath.getDirectories();

                final StringBuilder sb = new StringBuilder(32);
                int i = 0;
                while (i < prefixAry.length) {
                    sb.append(directories[i++]).append(File.separator);
                }

                final String transPrefix = sb.substring(0, sb.length() - 1);
                sb.delete(0, sb.length());

                String pattern = cacheInfo.pattern.pattern();
                // Keeps only the regex after the last "\+", dropping the escaped prefix that
                // transfCacheDirRegex put in front of it.
                int index = pattern.lastIndexOf("\\+");

                if (-1 != index) {
                    pattern = pattern.substring(index + 2, pattern.length());
                }

                // The result has the form "<raw prefix dirs>//<regex tail>", matching the "//"
                // layout transfCacheDirRegex reads.
                matchPath = sb.append(transPrefix).append("//").append(pattern).toString();
            }
        } else {
            // A non-regex entry matches on the raw path unchanged.
            matchPath = encodePath.getRawPath();
        }

        return matchPath;
    }

    public static void main(String args[]) {

        String strPkgIds = "382305,406175,332805,421505,315192,315461";
        int[] pkgIds = JSUtils.parsePkgIds(strPkgIds);
        StringBuilder sb = new StringBuilder(strPkgIds.length());
        for (int id : pkgIds) {
            sb.append(id).append(",");
        }
        System.out.println(sb.toString());

        strPkgIds = "421505";
        pkgIds = JSUtils.parsePkgIds(strPkgIds);
        sb = new StringBuilder(strPkgIds.length());
        for (int id : pkgIds) {
            sb.append(id).append(",");
        }
        System.out.println(sb.toString());

        String strLangNames = "fr,ru,es,hr,ko,it,pt:152,|ar:6474,|ja:353,86|cn:353,9";
        List<JSSearcherConfig.LangNameDescInfo> langNameDescList = JSUtils.parseLangNameDesc(strLangNames);
        for (JSSearcherConfig.LangNameDescInfo info : langNameDescList) {
            System.out.println(String.format("key:%d, nameId:%d, descId:%d", info.key, info.nameId, info.descId));
        }

        final Pattern pattern = Pattern.compile("2641\\+2590\\+[0-9a-za-z]{32}/voice");
        final String path = "2641+2590+be308c15d9ee623cf9bdd25a8b71fbf2/voice";
        System.out.println(String.format("# cache regex, matches? %s", pattern.matcher(path).matches()));

        String[] dirs = new String[] {
                "2641+2590//[0-9a-za-z]{32}/voice",
                "62+3106+com.palringo.android//avatars.*",
                "1677+1486//.+\\.apk$" };

        String[] sources = new String[] {
                "2641+2590+be308c15d9ee623cf9bdd25a8b71fbf2/voice",
                "62+3106+com.palringo.android+avatars_0123",
                "1677+1486+202cleaner.apk" };

        int i = 0;
        String[] transfPairs;
        Pattern javaPattern;
        for (String cacheDirRegex : dirs) {

            transfPairs = JSUtils.transfCacheDirRegex(cacheDirRegex);

            final String source = sources[i];
            javaPattern = Pattern.compile(transfPairs[1]);
            System.out.println(String.format("# matches:%s, transfDir:%s, dir:%s",
                    javaPattern.matcher(source).matches(), transfPairs[1], transfPairs[0], cacheDirRegex));

            i += 1;
        }
    }
}
