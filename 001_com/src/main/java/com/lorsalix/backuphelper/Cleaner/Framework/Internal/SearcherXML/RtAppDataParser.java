package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

/**
 * @Description : App data path syntax parser.
 */
public class RtAppDataParser implements SyntaxParser<XmlSearcherConfig.AppDataPathInfo> {

    /**
     * The application data regex path information.
     * There are empty data if couldn't find any path.
     */
    private XmlSearcherConfig.AppDataPathInfo[] appDataRegexPaths;

    @Override
    public void initialized(XmlSearcherConfig cfg) {
        // The array is shared with the config, not copied.
        appDataRegexPaths = cfg.appDataRegexPaths;
    }

    @Override
    public XmlSearcherConfig.AppDataPathInfo matches(String path) {
        // initialized must be called first, or the field is null and this throws.
        if(appDataRegexPaths.length != 0) {
            // The first pattern that matches the whole path wins, so array order sets priority.
            for(XmlSearcherConfig.AppDataPathInfo pathInfo : appDataRegexPaths) {
                if(pathInfo.getPattern().matcher(path).matches()) {
                    return pathInfo;
                }
            }
        }
        return null;
    }
}
