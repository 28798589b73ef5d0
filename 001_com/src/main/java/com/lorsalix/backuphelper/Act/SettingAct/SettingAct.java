/*
 * Shows the app's settings screen as a GridView of rows built from the fixed m_settings table, one
 * row per entry, styled by its SETTING_TYPE. GridViewAdapter inflates each row, tags it with an
 * ItemTag, and wires behaviour by the entry's string resource id. Tapping a row opens a child
 * activity, shows a confirm dialog, or starts an update check. Checkbox rows read and write
 * UserSharedPrefs or the TrackDriver. onResume redraws every row so values changed elsewhere show
 * up, and a non-cancelled result from any child activity is passed back to this screen's caller.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.AccountAct.AccountManageAct;
import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.DebugAct.DebugAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

public class SettingAct extends ActivityEx
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.title_activity_setting));
        setContentView(R.layout.act_setting);
        // The adapter is attached only here; onResume later casts the grid's adapter back to
        // GridViewAdapter, so the two must stay in step.
        GridView gv = (GridView) findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());
    }

    // A child activity that returns a non-cancel result closes this screen with the same result
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every child is started with request code 0, so only resultCode is checked here.
        // setResult must come before finish for the caller to receive it.
        if(resultCode != RESULT_CANCELED) {
            setResult(resultCode);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume()
    {
        super.onResume();
        // Refresh the items so they reflect settings changed in other screens
        GridView gv = (GridView) findViewById(R.id.gridview);
        // A fresh notifyDataSetChanged makes getView run again for visible rows, which re-reads
        // checkbox states and the signed-in account text.
        GridViewAdapter adapter = (GridViewAdapter) gv.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Array order is display order. The developer entry must stay last, because getCount hides the
     * final element when debugging is off.
     */
    private SettingInfo[] m_settings = new SettingInfo[] {
            new SettingInfo(SETTING_TYPE.LABEL, R.string.settings_base),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_accountmanage),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_security),
            new SettingInfo(SETTING_TYPE.BUTTON, R.string.setting_button_resetsetting),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_changelanguage),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_appupdate),
            new SettingInfo(SETTING_TYPE.BUTTON, R.string.setting_button_cleanupcache),
            new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_keepalivewhenworking),
            new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_mobiletracking),
            new SettingInfo(SETTING_TYPE.LABEL, R.string.settings_others),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_feedback),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_invitefriend),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_helper),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_about),
            new SettingInfo(SETTING_TYPE.NEXT, R.string.setting_button_develop)
    };

    /**
     * Positions map straight to m_settings indexes; getItem and getItemId both return the position
     * itself.
     */
    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The last entry (developer options) is shown only when debugging is enabled
            return Debug.bEnableDebug ? m_settings.length : m_settings.length - 1;
        }

        @Override
        public Object getItem(int position)
        {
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
            // Inflate a new row unless the recycled view already matches this item
            if(convertView == null || ((ItemTag) convertView.getTag()).type != m_settings[position].type || ((ItemTag) convertView.getTag()).nIndex != m_settings[position].stringid){
                //获取一个布局填充器
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Each branch tags the new view with the entry's type and string id; the click
                // handlers and the checkbox code later read that tag to decide what the row does.
                switch(m_settings[position].type){
                    case LABEL:
                        convertView = inflater.inflate(R.layout.widget_setting_label, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.LABEL, m_settings[position].stringid));
                        break;
                    case BUTTON:
                        convertView = inflater.inflate(R.layout.widget_setting_button, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.BUTTON, m_settings[position].stringid));
                        break;
                    case SWITCH:
                        convertView = inflater.inflate(R.layout.widget_setting_switch, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.SWITCH, m_settings[position].stringid));
                        break;
                    case NEXT:
                        convertView = inflater.inflate(R.layout.widget_setting_next, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.NEXT, m_settings[position].stringid));
                        break;
                    default:
                        // Only the INVALID type reaches here, and no table entry uses it.
                        return null;
                }
            }

            // Every non-switch row, including section labels, gets a whole-row click listener.
            // Label ids match no case below, so tapping them does nothing.
            if(m_settings[position].type != SETTING_TYPE.SWITCH) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent itt;
                        ItemTag item_tag = (ItemTag) v.getTag();
                        // Dispatch is on the string resource id stored in the clicked view's tag,
                        // not on the position. Ids with no row in m_settings never reach their
                        // cases.
                        switch (item_tag.nIndex){
                            case R.string.setting_button_about:
                                itt = new Intent(SettingAct.this, SettingAboutAct.class);
                                // Children started with startActivityForResult report back through
                                // onActivityResult, which can close this screen too.
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_autobackup:
                                itt = new Intent(SettingAct.this, SettingAutoBackupAct.class);
                                startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_accountmanage:
                                AppMain am = (AppMain) getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                // The signed-in flag picks the target: account management when
                                // signed in, the sign-in screen otherwise.
                                if(usp.getSignin()){
                                    itt = new Intent(SettingAct.this, AccountManageAct.class);
                                }else{
                                    itt = new Intent(SettingAct.this, AccountSigninAct.class);
                                }
                                startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_transfer:
                                itt = new Intent(SettingAct.this, SettingTransferAct.class);
                                startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_operationhistory:
                                itt = new Intent(SettingAct.this, SettingOperationHistoryAct.class);
                                startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_security:
                                AppMain am1 = (AppMain) getApplication();
                                LogicControlCenter lcc1 = am1.getLCC();
                                UserSharedPrefs usp1 = lcc1.getUserSharedPerfs();
                                itt = new Intent(SettingAct.this, SettingSecurityAct.class);
                                startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_develop:
                                itt = new Intent(SettingAct.this, DebugAct.class);
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_helper:
                                itt = new Intent(SettingAct.this, SettingHelperAct.class);
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_feedback:
                                itt = new Intent(SettingAct.this, SettingFeedBackAct.class);
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_changelanguage:
                                itt = new Intent(SettingAct.this, SettingSelectLanguageAct.class);
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_checkupdate:
                                AppMain am2 = (AppMain) getApplication();
                                LogicControlCenter lcc2 = am2.getLCC();
                                SelfUpdate su = lcc2.GetSelfUpdate();
                                // The update check is started through the static SelfUpdate method
                                // with true as its argument.
                                SelfUpdate.startCheckUpdate(true);
                                break;
                            case R.string.setting_button_appupdate:
                                itt = new Intent(SettingAct.this, SettingAppUpdateAct.class);
                                SettingAct.this.startActivityForResult(itt, 0);
                                break;
                            case R.string.setting_button_invitefriend:
                                // Logs a UI statistics record whose attribute string is built by
                                // String.format, with count fixed at 1.
                                AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "ui", String.format("result=\"%s\"" + " count=\"%d\"", "\\open_software\\set_up\\invite_friends", 1));
                                Bundle mBundle = new Bundle();
                                mBundle.putString("flag", "");
                                itt = new Intent(SettingAct.this, SettingInviteFriendAct.class);
                                //把Bundle存入到Intent中
                                itt.putExtras(mBundle);
                                // Started with startActivity rather than startActivityForResult,
                                // so this screen gets no result from the invite screen.
                                startActivity(itt);
                                break;
                            case R.string.setting_button_cleanupcache:
                                // The work runs only from OnOKClick; cancel does nothing.
                                Util.ShowOKCancelDialog(SettingAct.this, R.string.dlg_text_content_clearcache, new Util.OKCancelDialogOnClickListener() {
                                    @Override
                                    public void OnOKClick(DialogEx dlg, View view) {
                                        BackupDriver backupdv = AppMain.GetApplication().getLCC().GetBackupDv();
                                        // Deletes the backup driver's extra files of the UI
                                        // category, then shows a system notification confirming
                                        // it.
                                        backupdv.clearExterdFiles(Common.BAK_EXTERD.UI);
                                        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                        UIDriver uidv = lcc.GetUIDv();
                                        uidv.popSysNotify(SettingAct.this, getResources().getString(R.string.sysnotify_setting_clearcache_success));
                                    }

                                    @Override
                                    public void OnCancelClick(DialogEx dlg, View view) {
                                    }
                                });
                                break;
                            case R.string.setting_button_resetsetting:
                                Util.ShowOKCancelDialog(SettingAct.this, R.string.dlg_text_content_resetsetting, new Util.OKCancelDialogOnClickListener() {
                                    @Override
                                    public void OnOKClick(DialogEx dlg, View view) {
                                        AppMain am = AppMain.GetApplication();
                                        LogicControlCenter lcc = am.getLCC();
                                        // Preferences are reset first, so the notifyDataSetChanged
                                        // that follows redraws the checkboxes from the reset
                                        // values. Then AppLockUtil's exitReset is called.
                                        lcc.getUserSharedPerfs().reset();
                                        GridViewAdapter.this.notifyDataSetChanged();
                                        AppLockUtil.getInstance(SettingAct.this).exitReset();
                                    }
                                    @Override
                                    public void OnCancelClick(DialogEx dlg, View view) {
                                    }
                                });

                        }
                    }
                });
            }else{
                // Switch rows get no row click listener; only the checkbox inside reacts.
                CheckBox cbox = (CheckBox) convertView.findViewById(R.id.button);
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();
                final TrackDriver trv=lcc.getTrackDriver();

                // The checkbox's grandparent is taken to be the row view carrying the ItemTag.
                // This depends on the switch layout nesting the checkbox exactly two levels below
                // the row root.
                View vParentParent = (View)cbox.getParent().getParent();//行视图的标签用于判断是哪个开关
                // Sets the checkbox from stored state on every getView call, so a recycled row
                // never keeps a stale check.
                switch(((ItemTag)vParentParent.getTag()).nIndex){
                    case R.string.setting_button_autoupdate:
                        cbox.setChecked(usp.getAutoSelfUpdate());
                        break;
                    case R.string.setting_button_keepalivewhenworking:
                        cbox.setChecked(usp.getScreenOn());
                        break;
                    case R.string.setting_button_mobiletracking:
                        // The tracking box is drawn from the preference value.
                        cbox.setChecked(usp.isTrackEnabled());
                        break;
                    default:
                        break;
                }

                // A new listener replaces the old one on each bind. It reads the row tag at click
                // time rather than capturing the position.
                cbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cboxtemp = (CheckBox) v;
                        View vParentParent = (View)(v.getParent()).getParent();//行视图的标签用于判断是哪个开关
                        switch(((ItemTag)vParentParent.getTag()).nIndex){
                            case R.string.setting_button_autoupdate:
                                usp.setAutoSelfUpdate(cboxtemp.isChecked());
                                break;
                            case R.string.setting_button_keepalivewhenworking:
                                usp.setScreenOn(cboxtemp.isChecked());
                                break;
                            case R.string.setting_button_mobiletracking:
                                //cboxtemp.isChecked()是当前按钮的值，trv.isTrackEnabled()是保存的trackEnable的值
                                if(cboxtemp.isChecked() && !trv.isTrackEnabled()) {
                                    trv.setTrackEnabled(true);
                                }
                                else {
                                    trv.setTrackEnabled(false);
                                }
                                break;
                            default:
                                break;
                        }

                    }
                });

            }

            // Only some row layouts contain an icon view, so the lookup may return null.
            ImageView ivIcon = (ImageView)convertView.findViewById(R.id.icon);
            if(ivIcon != null){
                ivIcon.setImageResource(R.mipmap.ic_option);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.name);
            // Every layout is expected to contain a name TextView; the row title is the entry's
            // own string resource.
            tv.setText(getResources().getString(m_settings[position].stringid));

            TextView tv1 = (TextView)convertView.findViewById(R.id.detail);
            // The detail line is filled only for NEXT rows; other row types leave it as inflated.
            if(m_settings[position].type == SETTING_TYPE.NEXT){
                if(m_settings[position].stringid == R.string.setting_button_accountmanage) {
                    AppMain am = (AppMain) getApplication();
                    LogicControlCenter lcc = am.getLCC();
                    UserSharedPrefs usp = lcc.getUserSharedPerfs();
                    if(usp.getSignin()){
                        // Mask the middle of the account name before '@'
                        StringBuilder sb = new StringBuilder(usp.getAccount());
                        int nIndex = sb.indexOf("@");
                        // If '@' is missing (nIndex -1) or first (nIndex 0), the account is shown
                        // unmasked.
                        if(nIndex > 0) {
                            // Short names still get the mask. With nIndex 1, "a@x" becomes
                            // "a****@x"; with nIndex 2, "ab@x" becomes "ab****@x"; with nIndex 3,
                            // "abc@x" becomes "ab****c@x" (range 2 to 2 is an insert).
                            sb.replace(nIndex>1?2:1, nIndex-(nIndex>2?(nIndex>3?2:1):0), "****");
                        }
                        tv1.setText(sb.toString());
                    }
                    else{
                        // Clearing the text matters because an account row recycled after sign-out
                        // would otherwise keep the old masked name.
                        tv1.setText(null);
                    }
                }else if(m_settings[position].stringid == R.string.item_appmgr_notifications_access){
                    tv1.setText(getResources().getString(R.string.notifications_access_os_require));
                }else{
                    tv1.setText(null);
                }

            }

            return convertView;
        }
    }

    /**
     * Stored as each row view's tag. type and nIndex together let getView decide whether a
     * recycled row can be reused, and nIndex holds the string resource id the click and switch
     * handlers dispatch on.
     */
    class ItemTag
    {
        SETTING_TYPE    type;
        int             nIndex;
        ItemTag(SETTING_TYPE type, int nIndex)
        {
            this.type = type;
            this.nIndex = nIndex;
        }
    }

    /**
     * One table row: its display type and the string resource used as both its title and its
     * identity.
     */
    class SettingInfo
    {
        public SettingInfo(SETTING_TYPE type, int stringid)
        {
            this.type = type;
            this.stringid = stringid;
        }
        /**
         * The INVALID default is always overwritten by the constructor.
         */
        public SETTING_TYPE type  = SETTING_TYPE.INVALID;
        public int          stringid;
    }

    /**
     * LABEL rows are section headings, BUTTON rows act in place, SWITCH rows hold a checkbox, and
     * NEXT rows open another screen. INVALID has no layout, and getView returns null for it.
     */
    enum SETTING_TYPE
    {
        INVALID,
        LABEL,
        BUTTON,
        SWITCH,
        NEXT
    }
}
