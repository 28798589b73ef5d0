package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

/**
 * @Description : Filename script syntax parser.
 */
public class RtScriptFileNameParser implements SyntaxParser<XmlSearcherConfig.XmlFileNameInfo> {

    /**
     * Filename script data.
     * There are empty data if couldn't find any path.
     */
    private XmlSearcherConfig.XmlFileNameInfo[] fileNamesScript;

    @Override
    public void initialized(XmlSearcherConfig cfg) {
        // Stored but not read; matches always returns null.
        fileNamesScript = cfg.fileNameScripts;
    }

    @Override
    public XmlSearcherConfig.XmlFileNameInfo matches(String filePath) {
        // Script syntax matching is not supported yet.
        return null;
    }
}
