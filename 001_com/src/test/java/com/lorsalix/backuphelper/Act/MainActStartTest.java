package com.lorsalix.backuphelper.Act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The start as a user sees it: the app boots (HostApp), the launcher WelcomeAct goes on to MainAct
 * by itself after its splash, and MainAct's grid shows the five features.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class MainActStartTest {

    @Test
    public void welcomeGoesOnToMainWithFiveItems() {
        Application app = RuntimeEnvironment.getApplication();
        WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        // Android's task list shows the launcher on top, so WelcomeAct sees the app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = welcome.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Intent main = null;
        for (int t = 0; t < 100 && main == null; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(MainAct.class.getName())) {
                    main = i;
                }
            }
        }
        assertNotNull("WelcomeAct did not start MainAct", main);

        GridView gv = (GridView) Robolectric.buildActivity(MainAct.class, main).setup().get().findViewById(R.id.content_abs_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < gv.getChildCount(); i++) {
            shown.add(((TextView) gv.getChildAt(i).findViewById(R.id.button)).getText().toString());
        }
        assertEquals(Arrays.asList(app.getString(R.string.item_main_backuprestore), app.getString(R.string.item_main_cleanup),
                app.getString(R.string.item_main_ramaccelerate), app.getString(R.string.item_main_appmgr),
                app.getString(R.string.item_main_searchphone)), shown);
    }
}
