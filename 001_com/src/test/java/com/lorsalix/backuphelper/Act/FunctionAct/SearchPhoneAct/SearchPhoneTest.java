package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Find my phone: the lock steps.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchPhoneTest {

    /** Job 38 and the lock password steps: a mismatched repeat keeps Next off; then number and message lock this phone. */
    @Test
    public void lockStepsLockThisPhone() throws Exception {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        TrackDriver td = AppMain.GetApplication().getLCC().getTrackDriver();
        usp.setTrackEnable(true);

        Intent intent = new Intent().putExtra("markerId", td.getMachineId()).putExtra("command", "Lock");
        Activity step0 = Robolectric.buildActivity(SearchPhoneLockStep0Act.class, intent).setup().get();
        ((EditText) step0.findViewById(R.id.search_phone_password)).setText("123");
        assertFalse(step0.findViewById(R.id.search_btn_next).isEnabled());
        ((EditText) step0.findViewById(R.id.search_phone_password)).setText("1234");
        Activity step3 = next(step0);

        ((EditText) step3.findViewById(R.id.search_phone_password_confirm)).setText("1235");
        assertFalse(step3.findViewById(R.id.search_btn_next).isEnabled());
        assertEquals(View.VISIBLE, step3.findViewById(R.id.search_phone_input_result_tip).getVisibility());
        ((EditText) step3.findViewById(R.id.search_phone_password_confirm)).setText("1234");
        assertEquals(View.INVISIBLE, step3.findViewById(R.id.search_phone_input_result_tip).getVisibility());
        Activity step1 = next(step3);
        assertEquals(SearchPhoneLockStep1Act.class, step1.getClass());

        ((EditText) step1.findViewById(R.id.search_phone_number)).setText("13800000000");
        Activity step2 = next(step1);
        ((EditText) step2.findViewById(R.id.search_phone_lock_step2_edit)).setText("Please call me");
        step2.findViewById(R.id.search_btn_next).performClick();

        Intent shown = shadowOf(AppMain.GetApplication()).getNextStartedActivity();
        assertEquals(SearchPhoneLockScreenAct.class.getName(), shown.getComponent().getClassName());
        assertEquals("13800000000", usp.getLockScreenPhoneNumber());
        assertEquals("Please call me", usp.getLockScreenMessage());
    }

    static Activity next(Activity act) throws Exception {
        View next = act.findViewById(R.id.search_btn_next);
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(act.isFinishing());
        Intent intent = shadowOf(act).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
