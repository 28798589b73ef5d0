package com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.View.UIMapView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Find my phone: the lock steps, and the remote commands as this phone runs them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchPhoneTest {

    /** Locking the phone and the lock password steps: a mismatched repeat keeps Next off; then number and message lock this phone. */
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

    /** Locking this phone with no number and no message stores both empty, so the lock screen shows no call button. */
    @Test
    public void lockWithoutNumberOrMessageShowsNoCallButton() {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        usp.setTrackEnable(true);
        Intent intent = new Intent().putExtra("markerId", AppMain.GetApplication().getLCC().getTrackDriver().getMachineId())
                .putExtra("command", "Lock").putExtra("password", "1234").putExtra("number", "");
        Robolectric.buildActivity(SearchPhoneLockStep2Act.class, intent).setup().get().findViewById(R.id.search_btn_next).performClick();
        assertEquals("", usp.getLockScreenPhoneNumber());
        assertEquals("", usp.getLockScreenMessage());
        Activity shown = Robolectric.buildActivity(SearchPhoneLockScreenAct.class).setup().get();
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.lock_call).getVisibility());
    }

    /**
     * Another phone of the account leaves alarm, lock and wipe for this one in
     * the account server's store; with tracking on, this phone registers itself, runs them (the
     * alarm plays, the lock screen shows, the device is wiped) and writes back their results. A
     * second lock with only a message keeps the password and clears the number.
     */
    @Test
    public void remoteCommandsRunOnThisPhone() throws Exception {
        AppMain app = AppMain.GetApplication();
        UserSharedPrefs usp = app.getLCC().getUserSharedPerfs();
        TrackDriver td = app.getLCC().getTrackDriver();
        NetworkDriver nd = app.getLCC().GetNetworkDv();
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        HostServers.startOnFreePorts(app);
        try {
            nd.signup("someone@example.com", "secret12");
            usp.setAccount("someone@example.com");
            usp.setPassword("secret12");
            usp.setSignIn(true);
            // The time server as the list server hands it out (the boot asked the usual port).
            TimeDriver.setAddr(usp.getTimeSvrAddr());
            String[][] cmds = {{"Alarm", null}, {"Lock", "1234|13800000000|Please call me"}, {"Lock", "null|null|Please call me"}, {"Destroy", null}};
            for (String[] c : cmds) {
                SearchPhoneSummaryAct.SendCommandThread t = new SearchPhoneSummaryAct.SendCommandThread("Send" + c[0]);
                t.send(td.getMachineId(), c[0], c[1]);
                assertTrue(HostServers.waitFor(() -> !t.isAlive()));
            }

            td.setTrackEnabled(true);
            String md5 = td.getLocalMachineIdMD5();
            assertTrue(HostServers.waitFor(() -> nd.enumControlCommandResult(md5) != null && nd.enumControlCommandResult(md5).size() == 4));
            for (TrackDriver.CommandResult r : nd.enumControlCommandResult(md5)) {
                assertEquals(r.mCmdType, TrackDriver.COMMAND_RESULT_SUCCESS, r.mResult);
            }
            assertEquals(td.getMachineId(), nd.enumCloudMachineDesc().get(0).mMachineId);
            assertTrue(nd.isMachineOnline(md5));
            // The alarm sound played (or, as the host's clock ran on, has played to its end).
            ShadowMediaPlayer.State played = shadowOf(players.get(players.size() - 1)).getState();
            assertTrue(played.toString(), played == ShadowMediaPlayer.State.STARTED || played == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            assertEquals(SearchPhoneLockScreenAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals("Please call me", usp.getLockScreenMessage());
            assertEquals("", usp.getLockScreenPhoneNumber());
            DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
            assertEquals("1234", shadowOf(dpm).getLastSetPassword());
            assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
        } finally {
            // Switching off joins the track thread, whose waits run on the host's clock, which
            // only the main looper moves on: so off the main thread.
            FutureTask<Object> off = new FutureTask<>(() -> {
                td.setTrackEnabled(false);
                return null;
            });
            new Thread(off).start();
            HostServers.waitFor(off::isDone);
            HostServers.stop();
        }
    }

    /** Tapping blank map on the operation page just as the phone list refreshes redraws the grid without a crash. */
    @Test
    public void operationGridRedrawsAfterTheSelectionIsCleared() {
        ActivityController<SearchPhoneSummaryAct> c = Robolectric.buildActivity(SearchPhoneSummaryAct.class).setup();
        UIMapView.MapClickedCallBack map = ReflectionHelpers.getField(c.get(), "mMarkerCallback");
        map.onClickMarker(new UIMapView.Marker("phone", "Phone", "116.4", "39.9"));
        shadowOf(Looper.getMainLooper()).idle();
        map.onClickBlank();
        // The refresh redraws the grid before the queued page switch hides it.
        GridView grid = c.get().findViewById(R.id.target_operation);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 300);
        assertEquals(3, grid.getChildCount());
        c.destroy();
    }

    /** A tap on another phone and then on blank map, both before the page switches, ends on the online page. */
    @Test
    public void phoneTappedThenBlankMapBeforeThePageSwitchesShowsTheOnlinePage() {
        ActivityController<SearchPhoneSummaryAct> c = Robolectric.buildActivity(SearchPhoneSummaryAct.class).setup();
        UIMapView.MapClickedCallBack map = ReflectionHelpers.getField(c.get(), "mMarkerCallback");
        map.onClickMarker(new UIMapView.Marker("phone", "Phone", "116.4", "39.9"));
        shadowOf(Looper.getMainLooper()).idle();
        map.onClickBlank();
        shadowOf(Looper.getMainLooper()).idle();
        map.onClickMarker(new UIMapView.Marker("phone", "Phone", "116.4", "39.9"));
        shadowOf(Looper.getMainLooper()).idle();
        map.onClickMarker(new UIMapView.Marker("other", "Other", "116.5", "39.8"));
        map.onClickBlank();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(c.get().getString(R.string.title_activity_search_phone), ((TextView) c.get().findViewById(R.id.search_caption_text)).getText().toString());
        c.destroy();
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
