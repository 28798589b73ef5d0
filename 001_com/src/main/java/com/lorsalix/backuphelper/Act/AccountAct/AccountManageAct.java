/*
 * Shows an account settings grid with rows for the signed-in account, phone binding, email
 * binding, password and cloud storage use, and routes taps on those rows to the matching bind,
 * unbind, change or password screens. onCreate loads the cached blurred phone and email from
 * UserSharedPrefs and starts GetUserInfoThread, which repeatedly fetches storage use, phone and
 * email from NetworkDriver until onDestroy stops and joins it. Worker threads store results in the
 * activity's fields and then send an ActCmn.Notify through sendNotify, so the GridView is only
 * refreshed from the handler. GridViewAdapter rebuilds each row's text from those fields each time
 * it is drawn.
 */
package com.lorsalix.backuphelper.Act.AccountAct;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

public class AccountManageAct extends ActivityEx {

    /**
     * Row kinds: BUTTON rows inflate widget_setting_button and NEXT rows inflate
     * widget_setting_next; INVALID is only the field default in MgrInfo and has no layout in
     * getView.
     */
    enum MGR_TYPE
    {
        INVALID,
        BUTTON,
        NEXT
    }

    /**
     * One grid row: its kind and the string resource id that is both its label and its identity
     * for click dispatch and view recycling.
     */
    class MgrInfo
    {
        public MgrInfo(MGR_TYPE type, int stringid) {
            this.type = type;
            this.stringid = stringid;
        }
        public MGR_TYPE type = MGR_TYPE.INVALID;
        public int stringid;
    }

    /**
     * Stored as each row view's tag; nIndex holds the row's string resource id, not its position,
     * which is what the click listener and the recycling check compare against.
     */
    class ItemTag
    {
        ItemTag(MGR_TYPE type, int nIndex) {
            this.type = type;
            this.nIndex = nIndex;
        }
        MGR_TYPE type;
        int nIndex;
    }

    /**
     * Handler that receives every Notify sent by this activity, including those from background
     * threads.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Wraps the Notify in a pooled Message for m_h; every view change made from a worker in this
     * class goes through here instead of touching the views directly.
     */
    final void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Adapter over m_infos; it holds no data of its own and reads the activity's phone, email and
     * storage fields on every getView.
     */
    class GridViewAdapter extends BaseAdapter {
        public int getCount() {
            return m_infos.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds or reuses a row view, attaches the click listener and fills the label and detail
         * text from the current field values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when its tag matches this row's kind and string id,
            // so a view built for another row is never filled with this row's content.
            if(convertView==null || ((ItemTag)convertView.getTag()).type != m_infos[position].type || ((ItemTag)convertView.getTag()).nIndex != m_infos[position].stringid) {
                TextView tv;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Every entry in m_infos is BUTTON or NEXT, so one of these cases always assigns
                // convertView.
                switch (m_infos[position].type) {
                    case BUTTON:
                        convertView = inflater.inflate(R.layout.widget_setting_button, parent, false);
                        convertView.setTag(new ItemTag(MGR_TYPE.BUTTON, m_infos[position].stringid));
                        break;
                    case NEXT:
                        convertView = inflater.inflate(R.layout.widget_setting_next, parent, false);
                        convertView.setTag(new ItemTag(MGR_TYPE.NEXT, m_infos[position].stringid));
                        // NEXT rows hide their image and show the detail text in blue, where the
                        // bind, unbind, change or modify prompt goes.
                        ImageView iv = (ImageView) convertView.findViewById(R.id.imageView);
                        iv.setVisibility(View.INVISIBLE);
                        tv = (TextView) convertView.findViewById(R.id.detail);
                        tv.setTextColor(getResources().getColor(R.color.blue_text_base));
                        break;
                }
            }

            // The listener is set again on every getView; it decides what to do from the view's
            // tag, so a reused view follows its current row.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemTag tag = (ItemTag) v.getTag();
                    switch (tag.nIndex) {
                        case R.string.widget_text_acc_label_phone:
                            // An empty phone value means it is not known yet, so it is fetched
                            // first; "NotExist" opens the bind screen; any other value opens the
                            // unbind screen. Both screens report back through onActivityResult
                            // with request code 0.
                            if (AlgoString.isEmpty(m_strPhoneNumber))
                                requestPhoneNumber();
                            else if (m_strPhoneNumber.equals("NotExist")) {
                                Intent it = new Intent(AccountManageAct.this, AccountBindPhoneAct.class);
                                startActivityForResult(it, 0);
                            } else {
                                Intent it = new Intent(AccountManageAct.this, AccountUnbindPhoneAct.class);
                                startActivityForResult(it, 0);
                            }
                            break;

                        case R.string.widget_text_acc_label_email:
                            // Same three-way choice as the phone row: fetch when unknown, bind on
                            // "NotExist", otherwise open the change-email screen.
                            if (AlgoString.isEmpty(m_strEmailAddress))
                                requestEmailAddress();
                            else if (m_strEmailAddress.equals("NotExist")) {
                                Intent it = new Intent(AccountManageAct.this, AccountBindEmailAct.class);
                                startActivityForResult(it, 0);
                            } else {
                                Intent it = new Intent(AccountManageAct.this, AccountChangeEmailAct.class);
                                startActivityForResult(it, 0);
                            }
                            break;

                        case R.string.widget_text_acc_label_password:
                            // Started without a result, so this screen is refreshed only by
                            // onResume when it returns.
                            Intent it = new Intent(AccountManageAct.this, AccountChangePasswordAct.class);
                            startActivity(it);
                            break;

                        default:
                            break;
                    }
                }
            });

            {
                TextView text = (TextView) convertView.findViewById(R.id.name);
                // The account row appends the blurred form of the stored account, or shows only
                // the label when no account is stored.
                if (m_infos[position].stringid == R.string.widget_text_acc_lable_account) {
                    AppMain app = (AppMain) getApplication();
                    LogicControlCenter lcc = app.getLCC();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();
                    String strAccount = usp.getAccount();
                    String name = getResources().getString(m_infos[position].stringid);
                    if (strAccount != null)
                        name += "    " + Util.getBlurEmailAddress(strAccount);
                    text.setText(name);
                } else if (m_infos[position].stringid == R.string.widget_text_acc_label_phone) {
                    String name = getResources().getString(m_infos[position].stringid);
                    // The number is appended only when a real blurred number is known; empty and
                    // "NotExist" leave the label alone.
                    if (!AlgoString.isEmpty(m_strPhoneNumber) && !m_strPhoneNumber.equals("NotExist"))
                        name += "    " + m_strPhoneNumber;
                    text.setText(name);
                    text = (TextView) convertView.findViewById(R.id.detail);
                    // Detail prompt follows the same three states as the click handler: unknown,
                    // bind, or unbind.
                    if (AlgoString.isEmpty(m_strPhoneNumber))
                        text.setText(R.string.widget_text_acc_mgr_unknown);
                    else if (m_strPhoneNumber.equals("NotExist"))
                        text.setText(R.string.widget_text_acc_mgr_bind);
                    else
                        text.setText(R.string.widget_text_acc_mgr_unbind);
                } else if (m_infos[position].stringid == R.string.widget_text_acc_label_email) {
                    String name = getResources().getString(m_infos[position].stringid);
                    // Email row works like the phone row, except that a known address offers
                    // change instead of unbind.
                    if (!AlgoString.isEmpty(m_strEmailAddress) && !m_strEmailAddress.equals("NotExist"))
                        name += "    " + m_strEmailAddress;
                    text.setText(name);
                    text = (TextView) convertView.findViewById(R.id.detail);
                    if (AlgoString.isEmpty(m_strEmailAddress))
                        text.setText(R.string.widget_text_acc_mgr_unknown);
                    else if (m_strEmailAddress.equals("NotExist"))
                        text.setText(R.string.widget_text_acc_mgr_bind);
                    else
                        text.setText(R.string.widget_text_acc_mgr_change);
                } else if (m_infos[position].stringid == R.string.widget_text_acc_label_cloud_storage) {
                    String name = getResources().getString(m_infos[position].stringid);
                    // m_lCapacity stays -1 until GetUserInfoThread gets a non-negative size, so
                    // the row first shows only its label; after that the label gets "    %s/%s"
                    // appended and filled with used size then capacity, both formatted by
                    // Util.getSizeDisplayString.
                    if (m_lCapacity >= 0) {
                        name += "    %s/%s";
                        text.setText(String.format(name, Util.getSizeDisplayString(m_lUserUsed), Util.getSizeDisplayString(m_lCapacity)));
                    } else {
                        text.setText(name);
                    }
                } else if (m_infos[position].stringid == R.string.widget_text_acc_label_password) {
                    // Password row always shows the fixed label with the modify prompt.
                    text.setText(m_infos[position].stringid);
                    text = (TextView) convertView.findViewById(R.id.detail);
                    text.setText(R.string.widget_text_acc_mgr_modify);
                }
            }

            return convertView;
        }
    }

    /**
     * Background poller that keeps storage use, phone and email current while the activity is
     * alive; started in onCreate and stopped and joined in onDestroy.
     */
    class GetUserInfoThread extends ThreadEx
    {
        public GetUserInfoThread(String strThreadName)
        {
            super(strThreadName);
        }

        private boolean m_bIsStop = false;

        public void run()
        {
            super.run();

            AppMain app = (AppMain) AccountManageAct.this.getApplication();
            LogicControlCenter lcc = app.getLCC();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();
            NetworkDriver nwdv = lcc.GetNetworkDv();

            // The account is read once; with no account the thread ends at once and nothing is
            // ever polled. The blurred lookups below keep using this captured value, while the
            // size query rereads account and password every pass.
            String strAccount = usp.getAccount();
            if( AlgoString.isEmpty(strAccount) )
                return;

            // Each pass fetches storage use, then phone, then email, then waits, checking the stop
            // flag between steps so a stop does not run another network call.
            while( true )
            {
                if(m_bIsStop || m_bIsStop)
                    return;

                long lUserSpace = nwdv.getUserDataSize(usp.getAccount(), usp.getPassword());
                // A negative size is treated as failure and leaves the previous used and capacity
                // values in place.
                if( lUserSpace >= 0 )
                {
                    m_lUserUsed = lUserSpace;
                    m_lCapacity = Common.GetMaxCapacity(Common.BAK_METHOD.CLOUD);

                    class NotifyImpl extends ActCmn.Notify
                    {
                        public void onNotify()
                        {
                            GridView gv = (GridView) findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Refresh is posted after both fields are written, so the row never shows a
                    // new used value with an old capacity in the same redraw.
                    sendNotify(new NotifyImpl());
                }

                if(m_bIsStop) return;
                    // Only OK and NOT_EXIST change the field; any other result keeps the last
                    // known number.
                    NetworkDriver.REQUEST_PHONE_NUMBER_RES res = nwdv.requestBlurPhoneNumber(strAccount);
                if( res == NetworkDriver.REQUEST_PHONE_NUMBER_RES.OK || res == NetworkDriver.REQUEST_PHONE_NUMBER_RES.NOT_EXIST )
                {
                    // The value is read back from UserSharedPrefs, not from the result enum, which
                    // only decides whether to refresh.
                    m_strPhoneNumber = usp.getBlurPhoneNumber();
                    class NotifyImpl extends ActCmn.Notify
                    {
                        public void onNotify()
                        {
                            GridView gv = (GridView) findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    sendNotify(new NotifyImpl());
                }

                if(m_bIsStop) return;
                    NetworkDriver.REQUEST_EMAIL_ADDRESS_RES emailRes = nwdv.requestBlurEmailAddress(strAccount);
                if( emailRes == NetworkDriver.REQUEST_EMAIL_ADDRESS_RES.OK || emailRes == NetworkDriver.REQUEST_EMAIL_ADDRESS_RES.NOT_EXIST )
                {
                    m_strEmailAddress = usp.getBlurEmailAddress();
                    class NotifyImpl extends ActCmn.Notify
                    {
                        public void onNotify()
                        {
                            GridView gv = (GridView) findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    sendNotify(new NotifyImpl());
                }

                // Waits as 300 Sleep(100) calls instead of one long sleep, so a stop request is
                // seen after at most one short sleep.
                for(int i = 0; i < 300 && !m_bIsStop; ++i)
                {
                    Sleep(100);
                }
            }
        }

        /**
         * The dialog is hidden through the handler before the flag is set. onDestroy then joins
         * this thread, so the stop has to end the loop promptly: the interrupt also ends a
         * network wait in progress.
         */
        public void stopThd()
        {
            class NotifyImpl extends ActCmn.Notify
            {
                public void onNotify()
                {
                    hideWorkingDlg();
                }
            }
            sendNotify(new NotifyImpl());
            m_bIsStop = true;
            interrupt();
        }
    }

    /**
     * Fetches the blurred phone number on demand when the phone row is tapped while it is unknown,
     * with a working dialog shown during the request.
     */
    private void requestPhoneNumber()
    {
        ThreadEx thd = new ThreadEx("RequestPhoneNumber")
        {
            public void run()
            {
                super.run();

                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                NetworkDriver nwdv = lcc.GetNetworkDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                String strAccount = usp.getAccount();
                // Returning here happens before the dialog is posted, so no dialog is left open
                // when there is no account.
                if( AlgoString.isEmpty(strAccount) )
                    return;

                sendNotify(new ActCmn.Notify() {
                    public void onNotify() {
                        showWorkingDlg(getResources().getString(R.string.workingdlg_acc_requesting_userinfo));
                    }
                });

                // Same result handling as in GetUserInfoThread: only OK and NOT_EXIST reload the
                // number from UserSharedPrefs.
                NetworkDriver.REQUEST_PHONE_NUMBER_RES res = nwdv.requestBlurPhoneNumber(strAccount);
                if( res == NetworkDriver.REQUEST_PHONE_NUMBER_RES.OK || res == NetworkDriver.REQUEST_PHONE_NUMBER_RES.NOT_EXIST )
                {
                    m_strPhoneNumber = usp.getBlurPhoneNumber();
                    sendNotify(new ActCmn.Notify()
                    {
                        public void onNotify()
                        {
                            GridView gv = (GridView) findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                // The dialog is hidden on every path after it was shown, whether or not the
                // request succeeded.
                sendNotify(new ActCmn.Notify() {
                    public void onNotify() {
                        hideWorkingDlg();
                    }
                });
            }
        };

        thd.start();
    }

    /**
     * Email counterpart of requestPhoneNumber, with the same dialog, result and refresh handling.
     */
    private void requestEmailAddress()
    {
        ThreadEx thd = new ThreadEx("RequestEmailAddress")
        {
            public void run()
            {
                super.run();

                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                NetworkDriver nwdv = lcc.GetNetworkDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                String strAccount = usp.getAccount();
                if( AlgoString.isEmpty(strAccount) )
                    return;

                sendNotify(new ActCmn.Notify() {
                    public void onNotify() {
                        showWorkingDlg(getResources().getString(R.string.workingdlg_acc_requesting_userinfo));
                    }
                });

                NetworkDriver.REQUEST_EMAIL_ADDRESS_RES res = nwdv.requestBlurEmailAddress(strAccount);
                if( res == NetworkDriver.REQUEST_EMAIL_ADDRESS_RES.OK || res == NetworkDriver.REQUEST_EMAIL_ADDRESS_RES.NOT_EXIST)
                {
                    m_strEmailAddress = usp.getBlurEmailAddress();
                    sendNotify(new ActCmn.Notify()
                    {
                        public void onNotify()
                        {
                            GridView gv = (GridView) findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                sendNotify(new ActCmn.Notify() {
                    public void onNotify() {
                        hideWorkingDlg();
                    }
                });
            }
        };
        thd.start();
    }

    /**
     * Row order in the grid follows this array; each string id must stay unique because it is the
     * key for clicks and view reuse.
     */
    private MgrInfo[] m_infos = {
            new MgrInfo(MGR_TYPE.BUTTON, R.string.widget_text_acc_lable_account),
            new MgrInfo(MGR_TYPE.NEXT, R.string.widget_text_acc_label_phone),
            new MgrInfo(MGR_TYPE.NEXT, R.string.widget_text_acc_label_email),
            new MgrInfo(MGR_TYPE.NEXT, R.string.widget_text_acc_label_password),
            new MgrInfo(MGR_TYPE.BUTTON, R.string.widget_text_acc_label_cloud_storage)
    };

    /**
     * Created with the activity and started once in onCreate, since a Java thread cannot be
     * restarted after it ends.
     */
    GetUserInfoThread m_userInfoThd = new GetUserInfoThread("GetUserInfo");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_account_manage);

        GridView gv = (GridView) findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());

        Button btn = (Button) findViewById(R.id.quit);
        // Sign-out runs between WorkPreStart and WorkEnd for SIGN_OUT, then closes this screen.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain app = (AppMain) AccountManageAct.this.getApplication();
                LogicControlCenter lcc = app.getLCC();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                lcc.WorkPreStart(Common.LOGIC_FUNCTION.SIGN_OUT, null);
                usp.doSignout();
                lcc.WorkEnd(Common.LOGIC_FUNCTION.SIGN_OUT, null);
                AccountManageAct.this.finish();
            }
        });

        {
            // Cached blurred values are loaded before the poller starts, so the grid first shows
            // what was stored and the thread only updates it.
            UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
            m_strPhoneNumber = usp.getBlurPhoneNumber();
            m_strEmailAddress = usp.getBlurEmailAddress();
        }

        m_userInfoThd.start();
    }

    protected void onDestroy()
    {
        // Stops the poller and then blocks on Join until its run returns; the reference is cleared
        // afterwards.
        m_userInfoThd.stopThd();
        m_userInfoThd.Join();
        m_userInfoThd = null;
        super.onDestroy();
    }

    /**
     * Blurred email and phone as shown in the grid: null or empty means not yet known, "NotExist"
     * means nothing is bound, anything else is displayed as is.
     */
    String  m_strEmailAddress = null;
    String  m_strPhoneNumber = null;
    /**
     * Both stay -1 until the first successful size query; getView checks only m_lCapacity to
     * decide whether to show the sizes.
     */
    private long m_lCapacity = -1;
    private long m_lUserUsed = -1;

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both values are reloaded from UserSharedPrefs for any result, so a bind, unbind or
        // change made on the other screen is picked up here.
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        m_strPhoneNumber = usp.getBlurPhoneNumber();
        m_strEmailAddress = usp.getBlurEmailAddress();

        // Only a successful result posts a refresh here; in other cases the reloaded values appear
        // through the refresh in onResume, which Android runs after onActivityResult.
        if(resultCode == RESULT_OK)
        {
            class NotifyImpl extends ActCmn.Notify
            {
                public void onNotify()
                {
                    GridView gv = (GridView) findViewById(R.id.gridview);
                    GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            }

            sendNotify(new NotifyImpl());
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Redraws the grid on each return to the foreground so that values changed while away are
        // shown.
        GridView gv = (GridView) findViewById(R.id.gridview);
        GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
        adapter.notifyDataSetChanged();
    }
}
