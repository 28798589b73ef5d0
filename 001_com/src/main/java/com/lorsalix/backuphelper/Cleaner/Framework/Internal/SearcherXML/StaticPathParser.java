/*
 * Expands ${...} variables in a configured path: ${SDCARD} becomes ClnMgr.SDCARD_PATH and
 * ${ROM-DATA} becomes /data/data. The configuration passed to initialized is not used. If the path
 * holds any other variable, the expansion is dropped and the path comes back exactly as given.
 * Null or empty input gives an empty string.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * @Description : Static path parser.
 */
public class StaticPathParser implements SyntaxParser<String> {

    /** Sd-card variable name */
    private static final String VAR_SDCARD = "${SDCARD}";

    /** Data directory variable name */
    private static final String VAR_ROM_DATA = "${ROM-DATA}";


    private static final String TAG = StaticPathParser.class.getSimpleName();

    private final String ROM_DATA = "/data/data";



    private final Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");

    @Override
    public void initialized(XmlSearcherConfig cfg) {

    }

    @Override
    public String matches(String path) {

        if(null == path || 0 == path.length()) {
            return "";
        }

        // Check variable path.
        final Matcher matcher = pattern.matcher(path);

        do {
            try {
                final StringBuffer sb = new StringBuffer();
                // The replacement strings go through appendReplacement, where '$' and '\' have
                // special meaning as group references and escapes.
                while (matcher.find()) {
                    final String group = matcher.group();
                    if (VAR_SDCARD.equals(group)) {
                        matcher.appendReplacement(sb, ClnMgr.SDCARD_PATH);
                    } else if (VAR_ROM_DATA.equals(group)) {
                        matcher.appendReplacement(sb, ROM_DATA);
                    } else {
                        // This is caught just below, so the result is the unexpanded input path.
                        throw new IllegalStateException(
                                String.format("The variable[%1$s] can not be parsed, it's not be defined in define"
                                        , group));
                    }
                }

                // sb stays empty when the path holds no variable, so such a path is returned
                // unchanged. Otherwise appendTail adds the text after the last variable, so
                // "${ROM-DATA}/x" becomes "/data/data/x".
                if (0 < sb.length()) {
                    matcher.appendTail(sb);
                    path = sb.toString();
                }

            } catch (final IllegalStateException e) {
                // An undefined variable leaves the path unchanged.
            }
            break;
        } while(false);

        return path;
    }
}
