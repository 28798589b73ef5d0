/*
 * Shows counters from the TestStat singleton in a grid, refreshed once a second. A CountDownTimer
 * ticks every second for 360 days. Each tick rebuilds m_nodes as a copy of TestStat's name, count
 * and time entries, then notifies the grid's adapter. The rebuild and the adapter's reads both
 * lock m_nodes, and the rebuild also locks the source map while iterating it. The timer is
 * cancelled in onDestroy.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestStat;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.Common.AVUtil;
import com.lorsalix.backuphelper.R;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class DebugStatAct extends ActivityEx
{
    /**
     * Snapshot of one TestStat entry, so the grid draws values that do not change while it draws.
     */
    private class UINode
    {
        public String   strName;
        public long     lCount;
        public long     lTime;
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Reads under the same lock as the timer's rebuild, so the size matches a complete
            // snapshot.
            synchronized (m_nodes)
            {
                int nRet = m_nodes.size();
                return nRet;
            }
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position, not the node; display goes only through getView.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View    view;
            // Inflates widget_debug_statitem only when no recycled view is passed in.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.widget_debug_statitem, parent, false);
            } else
            {
                view    = convertView;
            }

            synchronized (m_nodes)
            {
                // The list can shrink between getCount and getView; an out-of-range position then
                // leaves the row showing its previous contents.
                if (position < m_nodes.size())
                {
                    UINode n = m_nodes.get(position);
                    TextView tv = (TextView) view.findViewById(R.id.name);
                    tv.setText(n.strName);
                    TextView tv1 = (TextView) view.findViewById(R.id.count);
                    tv1.setText(Util.getCountDisplayString(n.lCount));
                    TextView tv2 = (TextView) view.findViewById(R.id.time);
                    tv2.setText(AVUtil.getTimeStringHMS(n.lTime));
                }

                return view;
            }
        }
    }

    private ArrayListEx<UINode>  m_nodes    = new ArrayListEx<UINode>();
    private CountDownTimer       m_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_stat);

        GridView    gv      = (GridView)findViewById(R.id.gridview);
        GridViewAdapter adap= new GridViewAdapter();
        gv.setAdapter(adap);

        // 360L keeps the product in long: 360*24*3600*1000 is 31,104,000,000 ms, which would
        // overflow int. With 1000 ms ticks, this acts as a refresh loop for the life of the
        // screen.
        CountDownTimer  timer   = new CountDownTimer(360L*24*3600*1000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                synchronized (m_nodes)
                {
                    // Rebuilt from scratch on each tick; TreeMap iterates in key order, so the
                    // nodes appear sorted by name.
                    m_nodes.clear();
                    TreeMap<String, TestStat.Node>  src     = TestStat.getInstance().getNodes();
                    // Locking src during iteration protects against changes only if the code that
                    // updates TestStat locks the same map.
                    synchronized (src)
                    {
                        Iterator<Map.Entry<String, TestStat.Node>>  it  = src.entrySet().iterator();
                        while (it.hasNext())
                        {
                            Map.Entry<String, TestStat.Node>    entrysrc    = it.next();
                            UINode  ndst    = new UINode();
                            ndst.strName    = entrysrc.getKey();
                            ndst.lCount     = entrysrc.getValue().lCount;
                            ndst.lTime      = entrysrc.getValue().lTime;

                            m_nodes.add(ndst);
                        }
                    }
                }
                // Notified outside the m_nodes lock; the adapter takes the lock itself when it
                // reads.
                GridView    gv  = (GridView)findViewById(R.id.gridview);
                GridViewAdapter adap= (GridViewAdapter)(gv.getAdapter());
                adap.notifyDataSetChanged();
            }

            @Override
            public void onFinish()
            {
            }
        };

        timer.start();
        m_timer = timer;
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops ticks that would otherwise keep rebuilding and refreshing the grid of a
        // destroyed screen.
        if (m_timer != null)
        {
            m_timer.cancel();
        }
        super.onDestroy();
    }
}
