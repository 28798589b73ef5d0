package com.lorsalix.backuphelper.Driver.TrafficDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.AndroidVm;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// libtraffic (stubs/native/src/main/c/traffic.c): the carrier screen's area list and query code.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficFlowQueryTest {

    @BeforeClass
    public static void presentAndroidVm() {
        AndroidVm.present();
    }

    @Test
    public void chosenPlanGivesAQueryCodeAndNoPlanNone() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, List<String>> areas = TrafficFlowQuery.queryAreaCode(context);
        String province = areas.keySet().iterator().next();
        String city = areas.get(province).get(0);

        TrafficFlowQuery.changeSmsQueryCode(context, TrafficFlowQuery.getDataPlanFlag(1, 2), province, city);
        assertFalse(TrafficFlowQuery.getSmsQueryCode(context).isEmpty());
        TrafficFlowQuery.sendQueryMessage(context);
        assertEquals(1, ShadowLog.getLogsForTag("traffic").size());

        TrafficFlowQuery.changeSmsQueryCode(context, TrafficFlowQuery.getDataPlanFlag(1, 3), province, city);
        assertTrue(TrafficFlowQuery.getSmsQueryCode(context).isEmpty());
    }
}
