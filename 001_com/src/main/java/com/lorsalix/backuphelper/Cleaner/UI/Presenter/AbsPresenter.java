/*
 * Base presenter that follows an Activity's lifecycle: each final create, pause, resume or destroy
 * call first records state in the activity reference or the flags, then runs the matching empty
 * hook that a subclass may override.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Presenter;

import android.app.Activity;
import android.content.Context;

/**
 * 生命周期
 *
 * #create
 * #pause
 * #resume
 * #destroy
 *
 * */

public class AbsPresenter {

    private Activity    activity;

    private boolean     destroyed;
    private boolean     paused;

    protected Activity getActivity() { return activity; }

    protected boolean isDestroyed() { return destroyed; }
    protected boolean isPaused() { return paused; }

    public final void create(Activity activity) {
        this.activity = activity;
        onCreate(activity);
    }

    public final void pause() {
        paused = true;
        onPause();
    }
    public final void resume() {
        paused = false;
        onResume();
    }
    public final void destroy() {
        destroyed = true;
        onDestroy();
        // The activity is cleared only after onDestroy returns, so subclasses can still call
        // getActivity() there, for example to destroy their loaders.
        activity = null;
    }

    protected void onCreate(Context context) { /* template */}
    protected void onPause() { /* template */}
    protected void onResume() { /* template */}
    protected void onDestroy() { /* template */ }
}
