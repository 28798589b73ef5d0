/*
 * Declares one method a worker can call to ask whether to continue.
 */
package com.lorsalix.backuphelper.Common.Interface;

public interface WorkingStepGetter
{
	boolean CheckNeedKeepWorking();
}
