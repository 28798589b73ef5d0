/*
 * Hands out searcher implementations through static methods on a class that cannot be
 * instantiated. Each light call builds a new JSLightSearcher and each heavy call a new
 * XmlSearcher, so callers never share one.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.HeavySearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.LightSearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSLightSearcher;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherXML.XmlSearcher;

public class SearcherFactory
{
    private SearcherFactory() {}

    public static LightSearcher newLightSearcher()
    {
        return new JSLightSearcher();
    }

    public static HeavySearcher newHeavySearcher()
    {
        return new XmlSearcher();
    }
}
