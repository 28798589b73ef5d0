/*
 * Holds the int a stream read returned; -1 when unset or reset.
 */
package com.lorsalix.backuphelper.Extern.Utils.Interrupt.TaskOperator;

public class TaskStreamReadResultTask implements TaskResult {

    public int      nResult = -1;

    @Override
    public void reset() {
        nResult = -1;
    }
}
