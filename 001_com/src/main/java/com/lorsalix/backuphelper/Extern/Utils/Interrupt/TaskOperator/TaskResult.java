/*
 * Per-task output object that reset clears back to its default.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt.TaskOperator;

public interface TaskResult {
    public void reset();
}
