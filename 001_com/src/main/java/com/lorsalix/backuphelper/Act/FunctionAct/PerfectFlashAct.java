/*
 * Shows the connection screen and runs a PerfectFlashConnDriver session on a worker thread, using
 * the port passed as the "Port" extra. On the worker the driver is initialized, connected and then
 * released, in that order. It reports back through a handler that runs ActCmn.Notify callbacks on
 * the main thread.
 */
package com.lorsalix.backuphelper.Act.FunctionAct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver.PerfectFlashConnDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

public class PerfectFlashAct extends ActivityEx {

    /**
     * Empty override swallows the back key, so the user cannot leave this screen while the
     * connection runs.
     */
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        final Activity act = this;
        setContentView(R.layout.act_connect_with_perfectflash);

        // Hide the version text
        TextView text_version = (TextView) findViewById(R.id.text_version);
        text_version.setVisibility(View.GONE);

        Intent itt = getIntent();
        final String strForwardPort = itt.getStringExtra("Port");

        // Created on the main thread in onCreate, so dispatchMessage runs there; messages with a
        // null obj are ignored.
        final Handler handler = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                if (msg.obj != null) {
                    ActCmn.Notify n = (ActCmn.Notify) msg.obj;
                    n.onNotify();
                }
            }
        };
        ThreadEx threadEx = new ThreadEx("PerfectFlashConnDriver") {
            @Override
            public void run() {
                super.run();
                PerfectFlashConnDriver conndv = new PerfectFlashConnDriver(AppMain.GetApplication().getLCC());
                conndv.initialize();
                // parseInt throws NumberFormatException if the Port extra is missing or not
                // numeric, which ends the worker before release is reached.
                conndv.ConnStart(act, handler, Integer.parseInt(strForwardPort));
                conndv.release();
            }
        };
        threadEx.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
