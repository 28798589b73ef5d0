package com.lorsalix.backuphelper.Act.FunctionAct.TrafficMgrAct;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficFlowQuery;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficUtils;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.TrafficService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

/**
 * The traffic manager's screens and the old and unreleased function
 * screens, opened by intent, each shows its content.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TrafficScreensTest {

    static void texts(View v, List<String> out) {
        if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static Activity open(String name) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName("com.lorsalix.backuphelper.Act.FunctionAct." + name);
        Activity act = Robolectric.buildActivity(c).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    @Test
    public void everyScreenOpensWithItsContent() throws Exception {
        String[][] screens = {{"TrafficMgrAct.TrafficMonitorAct", "Data usage"}, {"TrafficMgrAct.TrafficSetAct", "Monthly data plan"},
                {"TrafficMgrAct.TrafficCarriersAct", "Carrier"}, {"TrafficMgrAct.TrafficMonitorSettingAct", "Calibrate"},
                {"TrafficMgrAct.TrafficLeisureSetAct", "Off-peak data plan"}, {"TrafficMgrAct.TrafficMgrPrimaryAct", "Daily limit"},
                {"TrafficMgrAct.TrafficDailyQuotaAct", "Daily limit"}, {"TrafficMgrAct.TrafficHyperbaricAlertAct", "Usage alert"},
                {"TrafficMgrAct.TrafficMgrMainAct", null}, {"DefendAct.DefendAct", null}, {"BatteryManageAct.BatteryManageAct", null},
                {"AntiSpyAct.AntiSpyAct", null}, {"GPRSManageAct.GPRSManageAct", null}, {"BackupRestoreAct.FileBrowseAct", null},
                {"PerfectFlashAct", null}};
        for (String[] s : screens) {
            Activity act = open(s[0]);
            List<String> shown = new ArrayList<>();
            texts(act.getWindow().getDecorView(), shown);
            assertTrue(s[0] + " " + shown, s[1] == null ? act.getWindow().getDecorView().isShown() : shown.contains(s[1]));
            // A plan amount left empty, then OK: nothing is saved and the screen stays open.
            if (s[0].matches(".*(TrafficSet|DailyQuota|LeisureSet)Act")) {
                if (!act.findViewById(R.id.btn_confirm).isShown()) {
                    act.findViewById(R.id.button).performClick();
                }
                ((TextView) act.findViewById(R.id.row_edittxt)).setText("");
                act.findViewById(R.id.btn_confirm).performClick();
                assertFalse(s[0], act.isFinishing());
            }
        }
        assertTrue(open("ImmediateFinishAct").isFinishing());
    }

    /** With no backup machine chosen the file list ends at once, its working box gone. */
    @Test
    public void fileBrowseWithoutMachineEnds() throws Exception {
        AppMain.GetApplication().getLCC().GetShareDv().setBRSelectMachine(null);
        ActivityEx act = (ActivityEx) open("BackupRestoreAct.FileBrowseAct");
        assertTrue(HostServers.waitFor(() -> !act.isShowWorkingBox()));
    }

    /** The day changes (here by a time zone) while the query message goes out on its own: the new day is counted. */
    @Test
    public void trafficServiceCountsTheNewDayAfterSendingTheQuery() throws Exception {
        AppMain app = AppMain.GetApplication();
        TrafficFlowQuery.setAutoSendMessageEnabled(app, true);
        TrafficFlowQuery.setDataPlanSize(app, 1024);
        TrafficFlowQuery.setSmsQueryCode(app, "CXLL");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        ServiceController<TrafficService> service = Robolectric.buildService(TrafficService.class).create();
        try {
            HostServers.pass(1000);
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            assertTrue(HostServers.waitFor(() -> TrafficUtils.getInstance().getDayTrafficFlow(TrafficUtils.getMonth(), TrafficUtils.getDay()) != null));
        } finally {
            service.destroy();
            TimeZone.setDefault(zone);
        }
    }
}
