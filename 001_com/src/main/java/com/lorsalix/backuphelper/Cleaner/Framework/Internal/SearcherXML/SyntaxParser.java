package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML;

/**
 * @Description : Syntax parser interface.
 */
public interface SyntaxParser<Result> {

    /**
     * Initialized call this method.
     *
     * @param cfg the xml framework's configuration information
     */
    void initialized(XmlSearcherConfig cfg);

    /**
     * Match file or cache path.
     *
     * @param xml original path
     * @return result
     */
    Result matches(String xml);

}
