/*
 * Runs the unit test suite on a background thread and shows its log lines in a grid. Either button
 * registers m_hLog with TestTool and TestPerf, sets a test scaler and starts UnitTestThread, which
 * calls UnitTest.main. Messages posted to that handler carry a text in obj and a color in arg1,
 * and are appended to LogGridViewAdapter on the main thread. onDestroy interrupts the worker and
 * unregisters the handler from both test tools.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.TestCase.UnitTest;

import java.lang.ref.WeakReference;

public class DebugTestCaseAct extends ActivityEx {

    /**
     * Worker running the suite; while it is non-null, a click on either button only shows the
     * executing notice instead of starting a second run.
     */
    private UnitTestThread		m_thd;
    /**
     * Handler given to the test tools; it is created in onCreate on the main thread, so log
     * messages posted from the worker are applied there.
     */
    private Handler				m_hLog;

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; once
     * the activity has been collected, incoming messages are simply dropped.
     */
    static class HandlerEx extends Handler {
        private WeakReference<DebugTestCaseAct> m_ActReference;

        public HandlerEx(DebugTestCaseAct activity) {
            m_ActReference = new WeakReference<DebugTestCaseAct>(activity);
        }

        @Override
        public void dispatchMessage(Message msg){
            // Base dispatch runs first, so any message callback or handleMessage logic happens
            // before the log line is added.
            super.dispatchMessage(msg);
            DebugTestCaseAct debugTestCaseAct = m_ActReference.get();
            if (debugTestCaseAct != null) {
                // Looks the grid up on every message; its adapter must be the LogGridViewAdapter
                // set at the end of onCreate, or the cast fails.
                GridView gv = (GridView)debugTestCaseAct.findViewById(R.id.loggridview);
                LogGridViewAdapter adap = (LogGridViewAdapter)gv.getAdapter();
                // obj must be a String and arg1 a color int; for example arg1 0xffff0000 shows the
                // line in opaque red.
                adap.addLog((String)msg.obj, msg.arg1);
            }
        }
    }

    class LogGridViewAdapter extends BaseAdapter {
        class Node {
            String strText;
            int    nColor;
        }

        /**
         * Log entries in arrival order; the list only grows while the activity lives.
         */
        private ArrayListEx<Node>    m_list = new ArrayListEx<Node>();

        @Override
        public int getCount() {
            return m_list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Node; row content is read from m_list in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when there is no recycled view; recycled rows are overwritten
                // below, so text and color must both be set on every call.
                convertView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_debug_logitem,parent,false);
            }

            Node n = m_list.get(position);
            TextView tv = (TextView)convertView.findViewById(R.id.textview);
            tv.setText(n.strText);
            tv.setTextColor(n.nColor);

            return convertView;
        }

        public void addLog(String strText, int nColor) {
            Node n = new Node();
            n.strText = strText;
            n.nColor = nColor;
            m_list.add(n);
            // Makes the grid redraw so the new row appears; this must run on the main thread,
            // which HandlerEx guarantees.
            notifyDataSetChanged();
        }
    }

    class UnitTestThread extends ThreadEx {

        public UnitTestThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            UnitTest.main(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_testcase);

        m_hLog = new HandlerEx(this);

        Button btn = (Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( m_thd != null ) {
                    UIDriver uidv = AppMain.GetApplication().getLCC().GetUIDv();
                    uidv.popSysNotify(DebugTestCaseAct.this, getResources().getString(R.string.sysnotify_cmn_executing));
                } else {
                    // Handles are registered before the thread starts so the suite's first log
                    // lines already reach the grid.
                    TestTool.getInstance().setHandle(m_hLog);
                    TestPerf.getInstance().setHandle(m_hLog);
                    // Scaler 1 here; the second button is identical except that it passes 20.
                    TestTool.getInstance().setTestScaler(1);
                    m_thd = new UnitTestThread("UnitTestThread");
                    m_thd.start();
                }
            }
        });

        Button btn1 = (Button)findViewById(R.id.buttonfast);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( m_thd != null ) {
                    UIDriver uidv = AppMain.GetApplication().getLCC().GetUIDv();
                    uidv.popSysNotify(DebugTestCaseAct.this, getResources().getString(R.string.sysnotify_cmn_executing));
                } else {
                    TestTool.getInstance().setHandle(m_hLog);
                    TestPerf.getInstance().setHandle(m_hLog);
                    // Only difference from the first button: scaler 20 instead of 1.
                    TestTool.getInstance().setTestScaler(20);
                    m_thd = new UnitTestThread("UnitTestThread");
                    m_thd.start();
                }
            }
        });

        GridView gv = (GridView)findViewById(R.id.loggridview);
        // HandlerEx reads this adapter back through the grid, so it must be set before any log
        // message arrives.
        gv.setAdapter(new LogGridViewAdapter());
    }

    @Override
    protected void onDestroy() {
        if( m_thd != null ) {
            m_thd.interrupt();
            m_thd = null;
        }
        // Clears both handles so the test singletons stop posting to this activity's handler once
        // it is gone.
        TestTool.getInstance().setHandle(null);
        TestPerf.getInstance().setHandle(null);
        super.onDestroy();
    }
}
