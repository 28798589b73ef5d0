/*
 * Builds parsers over a CleanerContext through static methods on a class that cannot be
 * instantiated. Every call returns a new parser, so no parser instance is shared between callers.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Common;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.Parser;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.SimHeavyParser;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.SimLightParser;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser.SimParserProcess;

public class ParserFactory
{
    private ParserFactory() {}

    public static Parser<JobTask> newLightParser(CleanerContext cctx)
    {
        Parser<JobTask> lightParser = new SimLightParser(cctx);
        // The light parser gets its SimParserProcess before it is returned, while the heavy parser
        // below is returned with no processor set here.
        lightParser.setProcessor(new SimParserProcess());

        return lightParser;
    }

    public static Parser<JobTask> newHeavyParser(CleanerContext cctx)
    {
        Parser<JobTask> heavyParser = new SimHeavyParser(cctx);

        return heavyParser;
    }
}
