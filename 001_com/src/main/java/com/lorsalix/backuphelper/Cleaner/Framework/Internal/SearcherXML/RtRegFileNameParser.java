/*
 * Finds the file-name regex entry that matches a path. The entries are taken from the
 * configuration in initialized, and matches returns the first entry whose pattern fits the whole
 * path, or null when none does.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

/**
 * @Description : Filename regular syntax parser.
 */
public class RtRegFileNameParser implements SyntaxParser<XmlSearcherConfig.XmlFileNameInfo> {

    /**
     * Filename regex.
     * There are empty data if couldn't find any path.
     */
    private XmlSearcherConfig.XmlFileNameInfo[] fileNamesRegex;

    @Override
    public void initialized(XmlSearcherConfig cfg) {
        fileNamesRegex = cfg.fileNameRegex;
    }

    @Override
    public XmlSearcherConfig.XmlFileNameInfo matches(String filePath) {
        if(fileNamesRegex.length != 0) {
            for(XmlSearcherConfig.XmlFileNameInfo fileInfo : fileNamesRegex) {
                // matcher().matches() needs the entire path to fit the pattern, not just part of
                // it.
                if(fileInfo.getPattern().matcher(filePath).matches()) {
                    return fileInfo;
                }
            }
        }
        return null;
    }

}
