package com.lorsalix.backuphelper.Act.DebugAct;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Cleaner.Tools.FileScanAndComparator;
import com.lorsalix.backuphelper.R;

/**
 * Cleaner tool that lists which files a cleaner removes or adds: scan the sdcard once, let the
 * cleaner run, scan again, then compare the two scans.
 */
public class DebugCleanupCompareFileAct extends ActivityEx implements View.OnClickListener {
    private static final String TAG = DebugCleanupCompareFileAct.class.getSimpleName();

    public static final int REQUEST_CODE = DebugCleanupCompareFileAct.class.hashCode();

    private TextView tipsTextView;
    private FileScanAndComparator comparator = new FileScanAndComparator();
    private boolean hasTaskRunning;
    private boolean isDestroyed;

    public static void launch(Activity activity, int reqCode) {
        Intent intent = new Intent(activity.getApplicationContext(), DebugCleanupCompareFileAct.class);
        activity.startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_debug_cleanup_comparefile);

        findViewById(R.id.scan_first_btn).setOnClickListener(this);
        findViewById(R.id.scan_second_btn).setOnClickListener(this);
        findViewById(R.id.compare_btn).setOnClickListener(this);

        tipsTextView = (TextView)findViewById(R.id.tips_txtv);
        tipsTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_first_btn:
                doStep(FileScanAndComparator.MODE_SCAN_FIRST);
                break;
            case R.id.scan_second_btn:
                doStep(FileScanAndComparator.MODE_SCAN_SECOND);
                break;
            case R.id.compare_btn:
                doStep(FileScanAndComparator.MODE_COMPARE);
                break;
            default:break;
        }
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
        findViewById(R.id.scan_first_btn).setOnClickListener(null);
        findViewById(R.id.scan_second_btn).setOnClickListener(null);
        findViewById(R.id.compare_btn).setOnClickListener(null);
        tipsTextView = null;
    }

    /**
     * Runs one step of the comparator off the UI thread, one step at a time. A step out of order
     * (second scan before the first, compare before the second scan) is ignored by the comparator
     * and reported as such.
     */
    private void doStep(int mode) {
        if(!hasTaskRunning) {
            hasTaskRunning = true;
            tipsTextView.setText(R.string.widget_text_debug_cleanup_scanning);
            AsyncTask<Object, Object, Message> task = new AsyncTask<Object, Object, Message>() {
                @Override
                protected Message doInBackground(Object[] params) {
                    int mode = (int)params[0];
                    Message msg = Message.obtain();
                    try {
                        switch (mode) {
                            case FileScanAndComparator.MODE_SCAN_FIRST: {
                                comparator.scanFirst();
                                FileScanAndComparator.ComparedFileInfo[] paths = comparator.getFirstPaths();
                                msg.obj = null == paths ? "First scan not done." : String.format("First scan: %d paths.", paths.length);
                                break;
                            }
                            case FileScanAndComparator.MODE_SCAN_SECOND: {
                                comparator.scanSecond();
                                FileScanAndComparator.ComparedFileInfo[] paths = comparator.getSecondPaths();
                                msg.obj = null == paths ? "Second scan not done: scan first." : String.format("Second scan: %d paths.", paths.length);
                                break;
                            }
                            case FileScanAndComparator.MODE_COMPARE: {
                                comparator.compare();
                                // [0] holds the deleted paths and [1] the newly added ones; an
                                // empty side is null.
                                FileScanAndComparator.ComparedFileInfo[][] array = comparator.getComparedPaths();
                                if(null == array) {
                                    msg.obj = "Nothing compared: scan first and second.";
                                }
                                else {
                                    StringBuilder sb = new StringBuilder();
                                    appendPaths(sb, "Deleted", array[0]);
                                    appendPaths(sb, "Newly added", array[1]);
                                    msg.obj = sb.toString();
                                }
                                break;
                            }
                        }
                        msg.what = 1;
                    } catch (Throwable e) {
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    try {
                        if(isDestroyed) {
                            return;
                        }
                        String tips;
                        if(-1 == msg.what) {
                            Throwable throwable = (Throwable)msg.obj;
                            String error = getString(R.string.widget_text_debug_cleanup_error);
                            tips = String.format("%s: %s", error, throwable.getMessage());
                            Log.e(TAG, "", throwable);
                        }
                        else {
                            tips = (String)msg.obj;
                        }
                        tipsTextView.setText(tips);
                    } finally {
                        hasTaskRunning = false;
                        msg.recycle();
                    }
                }
            };
            task.execute(mode);
        }
    }

    private static void appendPaths(StringBuilder sb, String title, FileScanAndComparator.ComparedFileInfo[] paths) {
        int length = null == paths ? 0 : paths.length;
        sb.append(String.format("%s: %d\n", title, length));
        for (int i = 0; i < length; ++i) {
            sb.append(paths[i].path).append("\n");
        }
    }
}
