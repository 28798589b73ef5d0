package com.lorsalix.backuphelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.host.HostProcesses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: Robolectric is the host. It boots the app as Android would (AppMain, as HostApp, then
 * the launcher WelcomeAct), starts the activities and services the app asks for (HostContextImpl),
 * agrees when the app asks to be the default SMS app, and runs a short script of steps, separated by ';' (from -Dsteps=...,
 * or a file -Dsteps=@FILE, read a line at a time as it is written, so that a named pipe takes steps while the app runs):
 *   open CLASS [key=value ...]   start an activity (CLASS may begin with '.', for the app package)
 *   click ID|TEXT                click the view with that id name, or else with that text
 *   type ID TEXT                 set the text of an EditText
 *   drag ID x,y x,y ...          drag a finger over the view through these points (its own pixels); one point taps
 *   delete URI                   another app deletes the rows the URI names (e.g. content://sms/1)
 *   front PACKAGE                the user opens that installed app (it runs, and comes to the front)
 *   back                         press back
 *   wait MS                      let MS milliseconds pass (real threads and the main looper)
 *   print                        print what the screen shows
 *   shot FILE                    save a PNG of the screen
 * A view is looked up, printed and dragged in the windows the app puts over other apps first, then
 * in its dialog and screen. Once the app has left the screen, `open .Act.WelcomeAct` opens it again
 * as the launcher does; a step that needs a screen of the app while none is shown does nothing.
 * With no steps: wait for the launcher to go on, print, and save target/start.png.
 * Run through README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class AppStart {

    private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
    private int m_toasts;

    @Test
    public void start() throws Exception {
        String steps = System.getProperty("steps", "");
        if (steps.trim().isEmpty()) {
            steps = "wait 5000; print; shot target/start.png";
        }
        run("com.lorsalix.backuphelper.Act.WelcomeAct", new String[0]);
        // A file is read as it is written, a line at a time: through a named pipe, steps come while the app runs.
        BufferedReader in = new BufferedReader(steps.startsWith("@")
                ? new InputStreamReader(new FileInputStream(steps.substring(1)), StandardCharsets.UTF_8) : new StringReader(steps));
        for (String line; (line = in.readLine()) != null; ) {
            for (String step : line.split(";")) {
                if (!step.trim().isEmpty()) {
                    step(step.trim());
                }
            }
        }
    }

    void step(String step) throws Exception {
        System.out.println("> " + step);
        String[] w = step.split("\\s+", 3);
        if (m_stack.isEmpty() && (w[0].matches("back|shot") || w[0].matches("click|type|drag|print") && overlays().isEmpty())) {
            System.out.println("no screen of the app is shown");
            return;
        }
        switch (w[0]) {
            case "open":
                String[] extras = step.split("\\s+");
                run(w[1], java.util.Arrays.copyOfRange(extras, 2, extras.length));
                break;
            case "click":
                View v = find(step.substring(6).trim());
                if (v == null) {
                    System.out.println("no such view: " + step.substring(6).trim());
                } else if (!v.isEnabled() || !v.isShown()) {
                    // A finger cannot press a disabled or hidden view.
                    System.out.println("not enabled or not shown: " + step.substring(6).trim());
                } else {
                    v.performClick();
                }
                break;
            case "drag":
                View pad = find(w[1]);
                if (pad == null) {
                    System.out.println("no such view: " + w[1]);
                } else {
                    drag(pad, step.split("\\s+"));
                }
                break;
            case "delete":
                // Another app (e.g. the messaging app) deletes what the URI names.
                System.out.println("[deleted] " + app().getContentResolver().delete(android.net.Uri.parse(w[1]), null, null));
                break;
            case "front":
                // The user opens another installed app: its process runs and its screen comes to the front.
                if (!HostProcesses.running(w[1])) {
                    HostProcesses.start(w[1], true, 30 * 1024);
                }
                inFront(new ComponentName(w[1], w[1] + ".MainActivity"));
                break;
            case "type":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "back":
                current().onBackPressed();
                break;
            case "wait":
                pass(Long.parseLong(w[1]));
                break;
            case "print":
                print();
                break;
            case "shot":
                shot(w[1]);
                break;
            default:
                System.out.println("unknown step: " + w[0]);
        }
        pass(100);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    Activity current() {
        return m_stack.get(m_stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    void run(String cls, String[] extras) throws Exception {
        if (cls.startsWith(".")) {
            cls = app().getPackageName() + cls;
        }
        Intent intent = new Intent(app(), Class.forName(cls));
        for (String kv : extras) {
            int i = kv.indexOf('=');
            intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
        }
        launch(intent);
    }

    @SuppressWarnings("unchecked")
    void launch(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // As Android does: the screen below pauses, the new one starts, then the one below stops.
        ActivityController<? extends Activity> below = m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1).pause();
        System.out.println("[activity] " + c.getSimpleName());
        m_stack.add(Robolectric.buildActivity(c, intent).setup());
        if (below != null) {
            below.stop();
        }
        onTop();
    }

    /** Android's task list shows the current activity on top. */
    void onTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = current().getComponentName();
        task.baseActivity = m_stack.get(0).get().getComponentName();
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        inFront(task.topActivity);
    }

    /** Android records each screen that comes to the front in the usage events. */
    static void inFront(ComponentName cn) {
        shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(cn.getPackageName()).setClass(cn.getClassName())
                        .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    /** Lets ms pass: real time for the app's threads, looper time for its handlers. */
    void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Prints the app's toasts, starts the activities the app asked Android to start, and drops finished ones (services: HostContextImpl). */
    void follow() throws Exception {
        ShadowApplication sa = shadowOf(app());
        // A phone shows the app's short message on the screen; the latest of a pass is the one left showing.
        if (ShadowToast.shownToastCount() > m_toasts) {
            m_toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent i; (i = sa.getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                launch(i);
            } else {
                System.out.println("[intent] " + i.getAction() + " " + i.getData() + " " + i.getType());
                if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(i.getAction())) {
                    // The user agrees: that app becomes the default SMS app.
                    ShadowTelephony.ShadowSms.setDefaultSmsPackage(i.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                    System.out.println("[default SMS app] " + i.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                }
            }
        }
        while (!m_stack.isEmpty() && current().isFinishing()) {
            ActivityController<? extends Activity> done = m_stack.remove(m_stack.size() - 1).pause();
            if (m_stack.isEmpty()) {
                done.stop().destroy();
                System.out.println("[the app has left the screen]");
                return;
            }
            // The result goes back to the activity that started this one for a result.
            try {
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException e) {
                // started without a result
            }
            m_stack.get(m_stack.size() - 1).restart().start().resume();
            done.stop().destroy();
            onTop();
            System.out.println("[activity] " + current().getClass().getSimpleName());
        }
    }

    /** Touches the view at the first point, moves through the others as a finger does, and lifts. */
    void drag(View v, String[] w) throws Exception {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        // A device has drawn the window before a finger touches it.
        if (!m_stack.isEmpty() && root == current().getWindow().getDecorView()) {
            render();
        } else {
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        long down = SystemClock.uptimeMillis();
        float[] last = null;
        for (int i = 2; i < w.length; i++) {
            String[] xy = w[i].split(",");
            float[] p = {at[0] + Float.parseFloat(xy[0]), at[1] + Float.parseFloat(xy[1])};
            for (int s = last == null ? 10 : 1; s <= 10; s++) {
                float x = last == null ? p[0] : last[0] + (p[0] - last[0]) * s / 10;
                float y = last == null ? p[1] : last[1] + (p[1] - last[1]) * s / 10;
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        last == null ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
                pass(10);
            }
            last = p;
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last[0], last[1], 0));
    }

    View find(String key) {
        for (View overlay : overlays()) {
            View v = find(overlay, key);
            if (v != null) {
                return v;
            }
        }
        if (m_stack.isEmpty()) {
            return null;
        }
        if (dialog() != null) {
            View v = find(dialog().getWindow().getDecorView(), key);
            if (v != null) {
                return v;
            }
        }
        return find(current().getWindow().getDecorView(), key);
    }

    View find(View root, String key) {
        int id = app().getResources().getIdentifier(key, "id", app().getPackageName());
        if (id != 0 && root.findViewById(id) != null) {
            return root.findViewById(id);
        }
        return findText(root, key);
    }

    static View findText(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView
                && text.contentEquals(((TextView) v).getText())) {
            View p = v;
            while (p != null && !p.isClickable() && p.getParent() instanceof View) {
                p = (View) p.getParent();
            }
            return p != null && p.isClickable() ? p : v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    void print() {
        if (!m_stack.isEmpty()) {
            System.out.println("=== " + current().getClass().getName());
            print(current().getWindow().getDecorView(), "");
        }
        if (dialog() != null) {
            System.out.println("=== dialog");
            print(dialog().getWindow().getDecorView(), "");
        }
        for (View overlay : overlays()) {
            System.out.println("=== over other apps");
            print(overlay, "");
        }
    }

    /** The windows the app shows over other apps (system window types, e.g. the app lock's pattern), top first. */
    static List<View> overlays() {
        List<View> list = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                list.add(0, v);
            }
        }
        return list;
    }

    /** The dialog showing over the current screen, which takes the clicks first. */
    android.app.Dialog dialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || m_stack.isEmpty()) {
            return null;
        }
        Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c == current() ? d : null;
    }

    void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID && v.isClickable()) {
            try {
                id = "[" + app().getResources().getResourceEntryName(v.getId()) + "] ";
            } catch (RuntimeException e) {
                id = "";
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println(indent + id + (text != null ? text : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    /** Draws the screen: PixelCopy renders through HardwareRenderer, as a device does: each view draws on a canvas of its own size. */
    Bitmap render() {
        View root = current().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        int[] rc = {-1};
        PixelCopy.request(current().getWindow(), b, r -> rc[0] = r, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        if (rc[0] != PixelCopy.SUCCESS) {
            System.out.println("[screen] PixelCopy failed: " + rc[0]);
        }
        return b;
    }

    void shot(String file) throws Exception {
        Bitmap b = render();
        File f = new File(file).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + f);
    }
}
