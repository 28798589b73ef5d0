package com.lorsalix.backuphelper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stands for the user at the screen in the job tests (the same moves as AppStart): starts the
 * activities the app asks for, lets time pass for its threads and handlers, finds views by id
 * name or text and clicks them. Tests run it under LooperMode PAUSED.
 */
public class Screens {

    private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();

    public Activity current() {
        return m_stack.get(m_stack.size() - 1).get();
    }

    /** Starts that activity, its intent carrying the string extras given as key, value, ... */
    @SuppressWarnings("unchecked")
    public Activity open(Class<? extends Activity> cls, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        if (!m_stack.isEmpty()) {
            m_stack.get(m_stack.size() - 1).pause().stop();
        }
        m_stack.add(Robolectric.buildActivity(cls, intent).setup());
        onTop();
        return current();
    }

    /** Android's task list shows the current activity on top. */
    private void onTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = current().getComponentName();
        task.baseActivity = m_stack.get(0).get().getComponentName();
        shadowOf((ActivityManager) current().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Clicks the view with that id name, or else the one showing that text (once it shows, at most 5 s). */
    public void click(String key) throws Exception {
        View v = find(key);
        for (long t = 0; t < 5000 && v == null; t += 20) {
            pass(20);
            v = find(key);
        }
        if (v == null) {
            throw new AssertionError("no view " + key + " on " + current().getClass().getSimpleName());
        }
        v.performClick();
        pass(100);
    }

    /** Presses the device's Back key. */
    public void back() throws Exception {
        current().onBackPressed();
        pass(100);
    }

    /** Lets ms pass, or less if until (an activity class name) comes on top before. */
    public void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
        }
    }

    /** Lets time pass until an activity of that class is on top (at most ms). */
    public Activity waitFor(Class<? extends Activity> cls, long ms) throws Exception {
        for (long t = 0; t < ms && !cls.isInstance(current()); t += 20) {
            pass(20);
        }
        if (!cls.isInstance(current())) {
            throw new AssertionError("waited for " + cls.getSimpleName() + ", on " + current().getClass().getSimpleName());
        }
        return current();
    }

    /** Lets time pass until the screen shows that text (at most ms). */
    public void waitText(String text, long ms) throws Exception {
        for (long t = 0; t < ms && !text().contains(text); t += 20) {
            pass(20);
        }
        if (!text().contains(text)) {
            throw new AssertionError("waited for '" + text + "' on " + current().getClass().getSimpleName() + ":\n" + text());
        }
    }

    @SuppressWarnings("unchecked")
    private void follow() throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
                m_stack.get(m_stack.size() - 1).pause().stop();
                m_stack.add(Robolectric.buildActivity(c, i).setup());
                onTop();
            }
        }
        while (m_stack.size() > 1 && current().isFinishing()) {
            ActivityController<? extends Activity> done = m_stack.remove(m_stack.size() - 1);
            done.pause().stop().destroy();
            // The result goes back to the activity that started this one for a result.
            try {
                shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            } catch (RuntimeException e) {
                // started without a result
            }
            m_stack.get(m_stack.size() - 1).restart().start().resume();
            onTop();
        }
    }

    /** The view with that id name or text, on the dialog that shows, or else on the screen. */
    public View find(String key) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        if (dlg != null && dlg.isShowing()) {
            View v = find(dlg.getWindow().getDecorView(), key);
            if (v != null) {
                return v;
            }
        }
        return find(current().getWindow().getDecorView(), key);
    }

    private View find(View root, String key) {
        int id = current().getResources().getIdentifier(key, "id", current().getPackageName());
        if (id != 0 && root.findViewById(id) != null) {
            return root.findViewById(id);
        }
        return findText(root, key);
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            View p = v;
            while (!p.isClickable() && p.getParent() instanceof View) {
                p = (View) p.getParent();
            }
            return p.isClickable() ? p : v;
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

    /** Every text the screen shows, one a line. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        text(current().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void text(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
