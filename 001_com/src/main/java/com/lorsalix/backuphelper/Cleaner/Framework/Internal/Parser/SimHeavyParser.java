/*
 * Parser specialisation for JobTask items, built from a CleanerContext whose executor the Parser
 * base hands to Job.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.JobTask;

public class SimHeavyParser extends Parser<JobTask> {

    public SimHeavyParser(CleanerContext cctx) {
        super(cctx);
    }

    @Override
    protected boolean onExecute(JobTask params) {
        return false;
    }
}
