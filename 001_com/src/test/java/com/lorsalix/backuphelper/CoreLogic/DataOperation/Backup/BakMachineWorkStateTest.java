package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Common.Common.WORK_STATE;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// A backup or restore is paused, resumed and interrupted through BakMachine's work state; the data
// getters and setters ask CheckNeedKeepWorking between items.
@RunWith(RobolectricTestRunner.class)
public class BakMachineWorkStateTest {

    @Test
    public void onlyARunningTaskCanBeSuspendedResumedOrInterrupted() throws Exception {
        BakMachine bm = new BakMachine();
        assertFalse(bm.SetWorkState(WORK_STATE.WORK));
        assertFalse(bm.SetWorkState(WORK_STATE.INTERRUPT));
        assertFalse(bm.CheckNeedKeepWorking());

        // A task starts (as BeginBackup does).
        Method start = BakMachine.class.getDeclaredMethod("InternalSetWorkState", WORK_STATE.class);
        start.setAccessible(true);
        start.invoke(bm, WORK_STATE.WORK);
        assertTrue(bm.CheckNeedKeepWorking());

        assertTrue(bm.SetWorkState(WORK_STATE.SUSPEND));
        assertFalse(bm.SetWorkState(WORK_STATE.INVALID));
        assertTrue(bm.SetWorkState(WORK_STATE.WORK));
        assertTrue(bm.SetWorkState(WORK_STATE.INTERRUPT));
        assertFalse(bm.CheckNeedKeepWorking());
        assertFalse(bm.SetWorkState(WORK_STATE.WORK));
        assertEquals(WORK_STATE.INTERRUPT, bm.GetWorkState());
    }
}
