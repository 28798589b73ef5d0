/*
 * Shows the app's log entries in a scrolling list that the user can filter by log type and
 * keyword, page back into older entries, and follow live as new entries arrive. The filter lives
 * in a GlobalParam fetched from the application, so the chosen type and keyword are kept outside
 * this activity. Each filter change reloads the newest INIT_LOG_COUNT matching entries from LgMgr.
 * Scrolling to the top, or pressing the top button, prepends older entries from before the first
 * shown ID. New entries reach a registered callback and are posted through a Handler, then
 * filtered again, appended, and scrolled to unless the user has dragged upward.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.LgMgr;
import com.lorsalix.backuphelper.Extern.Log.LgMgr.AddLogCallBack;
import com.lorsalix.backuphelper.Extern.Log.LgMgr.LOG_TYPE;
import com.lorsalix.backuphelper.Extern.Log.LgMgr.LogItem;
import com.lorsalix.backuphelper.R;

import static com.lorsalix.backuphelper.Extern.Log.LgMgr.LOG_TYPE_COLOR;

public class DebugLogAct extends ActivityEx
{
    /**
     * Filter state for this screen; VERBOSE means every type here and in the live-log filter, and
     * a null or empty keyword turns keyword matching off.
     */
    public static class GlobalParam
    {
        private LOG_TYPE eType;

        private String  strKeyWord;

        public GlobalParam()
        {
            eType       = LOG_TYPE.VERBOSE;
            strKeyWord  = null;
        };
    };

    /**
     * Number of newest entries loaded on open or when the filter changes; PULL_LOG_COUNT is how
     * many older entries a single pull prepends.
     */
    private static int      INIT_LOG_COUNT  = 50;
    private static int      PULL_LOG_COUNT  = 30;

    /**
     * Set once the user scrolls back up, or toggled with the bottom button; while set, new entries
     * are appended without jumping to the end.
     */
    private boolean         m_bUpDrag;
    /**
     * True in any scroll state other than idle, so getView can tell rows drawn by a scroll from
     * rows drawn by a data refresh.
     */
    private boolean         m_bScrolling;
    /**
     * Limits pulling older entries to once per scroll gesture; cleared when scrolling goes idle.
     */
    private boolean         m_bPullLog;
    /**
     * Position of the row drawn last; a smaller position during a scroll means the user is moving
     * up.
     */
    private int             m_nPosition;

    private GlobalParam     m_gp;
    private ArrayListEx<LogItem> m_listLog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // m_gp comes from the application object rather than from this activity, and every filter
        // change below is written into it.
        m_gp        = AppMain.GetApplication().getLCC().GetUIDv().getDebugLogActGP();
        m_listLog   = null;
        m_bUpDrag   = false;
        m_bScrolling= false;
        m_bPullLog  = false;
        m_nPosition = 0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_log);

        // Labels in the same order as arrType, index for index; the two arrays must stay aligned
        // because the click handler finds the type in one and shows the label from the other.
        final String[] data = {
                LgMgr.LOG_TYPE_STRING[1],
                LgMgr.LOG_TYPE_STRING[2],
                LgMgr.LOG_TYPE_STRING[3],
                LgMgr.LOG_TYPE_STRING[4],
                LgMgr.LOG_TYPE_STRING[5],
                LgMgr.LOG_TYPE_STRING[6],
        };

        final LOG_TYPE[] arrType = {
                LgMgr.LOG_TYPE.VERBOSE,
                LgMgr.LOG_TYPE.ERROR,
                LgMgr.LOG_TYPE.WARNING,
                LgMgr.LOG_TYPE.DEV,
                LgMgr.LOG_TYPE.INFO,
                LgMgr.LOG_TYPE.TEST,
        };

        // -1 is passed as the starting ID here, the same value GetOldLog uses when the list is
        // empty.
        m_listLog   = LgMgr.GetInstance().GetOldLogList(-1, m_gp.eType, m_gp.strKeyWord, INIT_LOG_COUNT);

        Button btnType  = (Button)  findViewById(R.id.spinner_log_type);
        ListView list   = (ListView)findViewById(R.id.listview_log);
        TextView txtview= (TextView)findViewById(R.id.edit_key_word);
        Button btnApply = (Button)  findViewById(R.id.btn_apply);
        Button btnClear = (Button)  findViewById(R.id.btn_clear);
        Button btnBottom= (Button)  findViewById(R.id.btn_bottom);
        Button btnTop   = (Button)  findViewById(R.id.btn_top);

        // Cycles the type filter: each press moves to the next type and wraps, e.g. from index 5
        // (TEST) back to 0 (VERBOSE), then reloads the list for the new type.
        class BtnOnClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                int nIndex = GetIndex();

                nIndex++;
                nIndex %= data.length;

                m_gp.eType = arrType[nIndex];

                btnType.setText(data[nIndex]);
                // Colors use the same +1 offset as the labels, which are taken from
                // LOG_TYPE_STRING[1..6].
                btnType.setTextColor(LOG_TYPE_COLOR[nIndex+1]);

                // Replaces the list object instead of filtering it in place, so entries pulled
                // earlier are dropped; the adapter reads m_listLog on every call and so picks up
                // the new object.
                m_listLog = LgMgr.GetInstance().GetOldLogList(-1, m_gp.eType, m_gp.strKeyWord, INIT_LOG_COUNT);
                ((BaseAdapter)(list.getAdapter())).notifyDataSetChanged();
            }

            /**
             * Linear search for the current type in arrType; returns its index, or -1 if the type
             * is not there.
             */
            public int GetIndex()
            {
                int n;
                for(n = 0; n < arrType.length; n++)
                {
                    if(m_gp.eType == arrType[n])
                        return n;
                }
                return -1;
            }
        };

        BtnOnClickListener btnLis = new BtnOnClickListener();

        btnType.setText(data[btnLis.GetIndex()]);
        btnType.setOnClickListener(btnLis);
        btnType.setTextColor(LOG_TYPE_COLOR[m_gp.eType.GetValue()]);

        if(!AlgoString.isEmpty(m_gp.strKeyWord))
            txtview.setText(m_gp.strKeyWord);

        list.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return m_listLog.size();
            }

            @Override
            public Object getItem(int position)
            {
                if(position >= m_listLog.size())
                    return null;

                return m_listLog.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
               // Drawing rows also serves as scroll detection. Drawing row 0 during a scroll pulls
               // PULL_LOG_COUNT older entries, once per gesture. Drawing a row above the one drawn
               // before marks the user as having dragged up and greys the bottom button.
               if(m_bScrolling)
               {
                   if(!m_bPullLog && position == 0)
                   {
                       GetOldLog(list, PULL_LOG_COUNT);
                       m_bPullLog  = true;
                   }

                   if(!m_bUpDrag && position < m_nPosition)
                   {
                       m_bUpDrag    = true;
                       btnBottom.setTextColor(Color.GRAY);
                   }
                }

                m_nPosition = position;

                // A recycled row is reused; otherwise a bare TextView is created, so rows use no
                // layout file.
                if(convertView == null)
                {
                    convertView = new TextView(DebugLogAct.this);
                }

                // Row text is the entry ID, then hour:minute:second without zero padding (e.g.
                // 9:5:3), then the message; the color follows the entry's type.
                LogItem item = m_listLog.get(position);

                ((TextView)(convertView)).setText(String.format("[%d]\t\t%d:%d:%d %s", item.lID, item.time.hour, item.time.minute, item.time.second, item.strContent));
                ((TextView)(convertView)).setTextColor(LOG_TYPE_COLOR[item.eType.GetValue()]);

                return convertView;
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Scroll state 0 is idle and any other state counts as scrolling; going idle
                // re-arms the pull of older entries.
                m_bScrolling = scrollState != 0;

                if(scrollState == 0)
                    m_bPullLog  = false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });

        btnApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyword takes effect only when this button is pressed, not while typing; an
                // empty field stores an empty keyword, which AlgoString.isEmpty treats as no
                // keyword in the live filter.
                EditText edit = (EditText) findViewById(R.id.edit_key_word);

                Editable temp = edit.getText();

                if(temp != null)
                {
                    m_gp.strKeyWord = temp.toString();
                    m_listLog = LgMgr.GetInstance().GetOldLogList(-1, m_gp.eType, m_gp.strKeyWord, INIT_LOG_COUNT);
                    ((BaseAdapter)(list.getAdapter())).notifyDataSetChanged();
                }
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Empties only m_listLog and removes nothing from LgMgr, so the next reload or
                // pull fetches entries again; an empty list makes GetOldLog start from -1.
                m_listLog.clear();
                ((BaseAdapter)(list.getAdapter())).notifyDataSetChanged();
            }
        });

        btnBottom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles follow mode: leaving drag-up mode jumps to the last row and whitens the
                // button; entering it stops auto-scroll and greys the button.
                if(m_bUpDrag)
                {
                    m_bUpDrag   = false;
                    list.setSelection(m_listLog.size()-1);
                    btnBottom.setTextColor(Color.WHITE);
                }
                else
                {
                    m_bUpDrag   = true;
                    btnBottom.setTextColor(Color.GRAY);
                }
            }
        });

        btnTop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GetOldLog(list, PULL_LOG_COUNT);
            }
        });

        // A long press pulls ten times PULL_LOG_COUNT (300 entries) and jumps to row 0 so the
        // newly loaded entries are in view.
        btnTop.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                GetOldLog(list, PULL_LOG_COUNT * 10);
                list.setSelection(0);
                return true;
            }
        });

        // OnAddLog hands each entry to the Handler instead of touching the list. dispatchMessage
        // then applies the same type and keyword filter as the loaded list before it appends and
        // notifies the adapter.
        LgMgr.GetInstance().RegCallBackup(new AddLogCallBack()
        {
            Handler handler = new Handler()
            {
                @Override
                public void dispatchMessage(Message msg)
                {
                    LogItem item = (LogItem) msg.obj;

                    if(m_gp.eType == LOG_TYPE.VERBOSE || m_gp.eType == item.eType)
                    {
                        if(AlgoString.isEmpty(m_gp.strKeyWord) || item.strContent.contains(m_gp.strKeyWord))
                        {
                            m_listLog.add((LogItem) msg.obj);
                            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
                            // Auto-scrolls to the newest row only while the user has not dragged
                            // up.
                            if(!m_bUpDrag)
                                list.setSelection(m_listLog.size() - 1);
                        }
                    }
                }
            };

            @Override
            public void OnAddLog(LogItem item)
            {
                Message msg = Message.obtain();
                msg.obj = item;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Passing null unregisters the live-log callback, so entries logged after this screen
        // closes are no longer delivered to it.
        LgMgr.GetInstance().RegCallBackup(null);
        return;
    }

    /**
     * Prepends up to nItemCount older entries that match the current filter, asking LgMgr for
     * those before the first shown ID, or passing -1 when nothing is shown.
     */
    private void GetOldLog(ListView list, int nItemCount)
    {
        long                        l;
        ArrayListEx<LogItem>        listTemp;

        if(m_listLog.isEmpty())
            l   = -1;
        else
            l   = m_listLog.get(0).lID;

        // A first ID of 0 stops the pull, so repeated top presses on a list that starts at ID 0
        // make no request.
        if(l != 0)
        {
            listTemp    = LgMgr.GetInstance().GetOldLogList(l, m_gp.eType, m_gp.strKeyWord, nItemCount);
            // Inserted at the front, ahead of the current first entry, because live entries are
            // appended at the end.
            m_listLog.addAll(0, listTemp);
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        }
    }
}
