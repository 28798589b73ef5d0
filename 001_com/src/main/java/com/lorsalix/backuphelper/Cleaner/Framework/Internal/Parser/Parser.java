/*
 * Abstract base for jobs that check scan tasks: it passes the context's executor to Job, keeps the
 * CleanerContext for subclasses, and treats a thread interrupt as cancellation.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Parser;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.CleanerContext;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Job;

public abstract class Parser <T> extends Job<T> {

    private CleanerContext cctx;

    public Parser(CleanerContext cctx) {
        super(cctx.getExecutor());
        this.cctx = cctx;
    }

    public CleanerContext getCleanerContext() {
        return cctx;
    }

    protected boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }
}
