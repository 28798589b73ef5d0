/*
 * Shows performance output from the TestPerf singleton and lets the user dump it to a file, reset
 * it, or switch collection on and off. While this screen exists it installs a Handler on TestPerf.
 * Each message carries a line of text in obj and a color in arg1, which is appended to listLog and
 * shown in the list. The dump button clears the shown lines, writes a timestamped file under
 * Common.FILE_ROOT, and on success offers to open the file in a system HTML viewer.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

import java.io.File;

public class DebugPerfAct extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_perf);

        // Lines received through the Handler, held only by this activity's listeners and adapter;
        // nothing here keeps them across instances.
        final ArrayListEx<PerfLog>  listLog = new ArrayListEx<PerfLog>();

        Button  btnDumpInfo     = (Button) findViewById(R.id.btn_dump_info);
        Button  btnReset        = (Button) findViewById(R.id.btn_reset);
        Button  btnSwitcher     = (Button) findViewById(R.id.btn_perf_switcher);
        final ListView list     = (ListView)findViewById(R.id.listview_perflog);

        // Each button is wired only if the layout provides it, so a layout that lacks one still
        // opens.
        if(btnDumpInfo != null)
        {
            btnDumpInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clears the shown lines before dumping, so the list then shows only output
                    // that arrives after the dump.
                    listLog.clear();
                    ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();

                    Time time   = new Time();
                    time.fillBySystemTime();

                    // The file name is the current time as formatted by Util.TimeToString, then
                    // perf.txt, inside PerfDump/. strPath is the relative form shown to the user;
                    // strPathAll is the full path handed to dump.
                    final String    strPath     = "PerfDump/" + Util.TimeToString(time) + "perf.txt";
                    final String    strPathAll  = Common.FILE_ROOT + strPath;

                    // Builds the directory before dumping so the write has a folder to go into.
                    Util.BuildPath(Common.FILE_ROOT + "PerfDump/");

                    TestPerf    tp  = TestPerf.getInstance();

                    // dump reports success as a boolean; only on success does the dialog get a
                    // click listener that opens the file.
                    if(tp.dump(strPathAll))
                    {
                        Util.SystemDialog("Dump to " + strPath, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // Opens the plain-text file through an explicit component, the
                                // platform HTML viewer activity, using a file URI.
                                ComponentName cn = new ComponentName("com.android.htmlviewer", "com.android.htmlviewer.HTMLViewerActivity");
                                intent.setComponent(cn);
                                Uri uri = Uri.fromFile(new File(strPathAll));
                                intent.setDataAndType(uri, "text/plain");
                                startActivity(intent);
                            }
                        });
                    }
                    else
                    {
                        Util.SystemDialog("Dump failed.", null);
                    }

                }
            });
        }

        if(btnReset != null)
        {
            btnReset.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TestPerf    tp  = TestPerf.getInstance();
                    tp.reset();

                    Util.SystemDialog("Reset complete.", null);
                }
            });
        }

        if(btnSwitcher != null)
        {
            // The label shows the global Debug.bEnablePerf flag, and each press flips the flag and
            // relabels the button, so the setting applies app-wide and outlives this screen.
            btnSwitcher.setText(Debug.bEnablePerf ? "Enable" : "Disable");
            btnSwitcher.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Debug.bEnablePerf   = !Debug.bEnablePerf;
                    btnSwitcher.setText(Debug.bEnablePerf ? "Enable" : "Disable");
                }
            });
        }

        if(list != null)
        {
            list.setAdapter(new BaseAdapter()
            {
                @Override
                public int getCount()
                {
                    return listLog.size();
                }

                @Override
                public Object getItem(int position)
                {
                    if(position >= listLog.size())
                        return null;

                    return listLog.get(position);
                }

                @Override
                public long getItemId(int position)
                {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    if(convertView == null)
                    {
                        convertView = new TextView(DebugPerfAct.this);
                    }

                    PerfLog item    = listLog.get(position);

                    ((TextView)(convertView)).setText(item.strLog);
                    ((TextView)(convertView)).setTextColor(item.nLogColor);

                    return convertView;
                }
            });
        }

        TestPerf    tp  = TestPerf.getInstance();
        // Registering this Handler routes TestPerf output into the list; onDestroy clears it again
        // by passing null.
        tp.setHandle(new Handler()
        {
            @Override
            public void dispatchMessage(Message msg)
            {
                PerfLog     log = new PerfLog();
                String      strLog = (String)msg.obj;

                // Drops empty messages and bare CRLF line breaks, so blank rows never appear.
                if(strLog.isEmpty() || strLog.compareTo("\r\n") == 0)
                    return;

                log.strLog      = strLog;
                // arg1 is used directly as the text color of the row.
                log.nLogColor   = msg.arg1;

                listLog.add(log);

                ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unhooks the Handler so TestPerf stops posting into this activity's list once it is
        // destroyed.
        TestPerf.getInstance().setHandle(null);
    }
}
