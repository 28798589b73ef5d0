/*
 * Security settings screen for the gesture password and app lock. Four fixed entries in m_settings
 * drive a grid whose row count depends on whether a gesture password is stored, on the SDK level
 * and on RunningTaskManager.isHaveUsageOption. Tapping the on/off switch or the change entry
 * starts GesturePwdAct for a result. onActivityResult then clears the password or starts
 * AppLockService and rebuilds the adapter. The app-lock entry needs a stored password and
 * usage-stats permission and can route the user to the system usage-access settings first.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Base.AppLock.RunningTaskManager;
import com.lorsalix.backuphelper.Base.PopSys.PopWindowUtils;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.AppLockService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

public class SettingSecurityAct extends ActivityEx
{
    /**
     * SWITCH rows use widget_setting_switch with a checkbox and NEXT rows use widget_setting_next
     * with a row click; INVALID is only SettingInfo's default.
     */
    enum SETTING_TYPE
    {
        INVALID,
        SWITCH,
        NEXT,
    }

    /**
     * Stored on each row view: getView compares it with the entry to decide whether a recycled
     * view fits, and click handlers switch on nIndex, which holds the entry's string resource id.
     */
    class ItemTag
    {
        SETTING_TYPE    type;
        int             nIndex;
        ItemTag( SETTING_TYPE _type, int _nIndex )
        {
            type    = _type;
            nIndex  = _nIndex;
        }
    }

    class SettingInfo
    {
        public SETTING_TYPE type = SETTING_TYPE.INVALID;
        public int          stringid;

        public SettingInfo(SETTING_TYPE _type, int _stringid ) {
            type = _type;
            stringid = _stringid;
        }
    }

    /**
     * Order matters because getCount returns a prefix length: 1 shows only the on/off switch, and
     * length - 2 shows only the switch and change entries. Example: password set, Lollipop or
     * later, no usage option gives 4 - 2 = 2 rows.
     */
    private SettingInfo[] m_settings = new SettingInfo[] {
            new SettingInfo( SETTING_TYPE.SWITCH, R.string.widget_text_gesturepwd_on_off ),
            new SettingInfo( SETTING_TYPE.NEXT, R.string.widget_text_gesturepwd_change ),
            new SettingInfo( SETTING_TYPE.NEXT, R.string.widget_text_gesturepwd_app_lock ),
            new SettingInfo( SETTING_TYPE.NEXT, R.string.widget_text_gesturepwd_app_lock_mode )
    };

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public final int ACTION_CODE_VERFY = 0;
    public final int ACTION_CODE_SET = 1;
    public final int ACTION_CODE_USAGE_ACCESS = 2;
    /**
     * Asks the user to open the system usage-access settings; the return comes back as
     * ACTION_CODE_USAGE_ACCESS, and Cancel does nothing.
     */
    public void popUsageAccessGrand()
    {
        Util.ShowOKCancelDialog(this, R.string.usage_access_grand_dialog, new Util.OKCancelDialogOnClickListener() {
            @Override
            public void OnOKClick(DialogEx dlg, View view) {
                Intent intent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SettingSecurityAct.this.startActivityForResult(intent, ACTION_CODE_USAGE_ACCESS);
            }

            @Override
            public void OnCancelClick(DialogEx dlg, View view) {

            }
        });
    }

    /**
     * A password counts as set when the stored gesture string is not empty by AlgoString.isEmpty.
     */
    private boolean isLockPswSet(){
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();
        return !AlgoString.isEmpty(usp.getGesturePwd());
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Reuses the act_setting_backuprestore layout with its own caption; the grid is filled in
        // onResume, not here.
        setContentView( R.layout.act_setting_backuprestore );
        ((TextView)findViewById( R.id.customcaptiontext ) ).setText( R.string.setting_button_security );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        if( resultCode == RESULT_OK )
        {
            // An OK from the verify flow turns the lock off: the stored password is cleared, the
            // remaining-tries count is reset to 5 and AppLockService is stopped if it is running.
            if( requestCode == ACTION_CODE_VERFY )
            {
                usp.setGesturePwd( "" );
                usp.setGesturePwdRemain( 5 );
                if( AppLockUtil.isWorking( this, "com.lorsalix.backuphelper.Service.AppLockService" ) )
                {
                    Intent intent = new Intent(this, AppLockService.class);
                    stopService( intent );
                }
            }
            // After a password is set, the service starts only if it is not yet running and the
            // lockable list has at least one app.
            if(requestCode == ACTION_CODE_SET)
            {
                if( !AppLockUtil.isWorking( this, "com.lorsalix.backuphelper.Service.AppLockService" ) &&
                    AppLockUtil.getInstance( this ).getLockableList().size() > 0 )
                {
                    Intent intent = new Intent(this, AppLockService.class);
                    startService(intent);
                }
            }
            // A new adapter makes getCount run again for the new password state; clearing the
            // password, for example, shrinks the grid to the single switch.
            GridView gv = (GridView) findViewById( R.id.gridview );
            GridViewAdapter adp = new GridViewAdapter();
            gv.setAdapter( adp );
        }
        // Handled whatever the resultCode; only the permission state from RunningTaskManager
        // decides whether SettingAppLockAct opens.
        if( requestCode == ACTION_CODE_USAGE_ACCESS)
        {
            if( RunningTaskManager.isStatAccessPermissionSet( this ) )
                startActivity(new Intent(this, SettingAppLockAct.class));

        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilt on every resume so the row count and checkbox follow changes made on other
        // screens.
        GridView gv = (GridView) findViewById( R.id.gridview );
        GridViewAdapter adp = new GridViewAdapter();
        gv.setAdapter( adp );
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Empty password gives 1; with a password, SDK Lollipop or later gives 4 with the
            // usage option and 2 without it; older SDKs give 4.
            AppMain am = (AppMain)getApplication();
            LogicControlCenter lcc = am.getLCC();
            return AlgoString.isEmpty( lcc.getUserSharedPerfs().getGesturePwd() ) ? 1 :
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    RunningTaskManager.isHaveUsageOption( SettingSecurityAct.this ) ? m_settings.length : m_settings.length - 2
                    : m_settings.length;
        }

        @Override
        public Object getItem( int position )
        {
            return position;
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // A recycled view is reused only when its tag's type and string id match this entry;
            // otherwise the matching layout is inflated and tagged. The default branch returns
            // null for a type not listed.
            if( convertView == null || ((ItemTag)convertView.getTag()).type != m_settings[ position ].type || ((ItemTag)convertView.getTag()).nIndex != m_settings[ position ].stringid )
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch( m_settings[ position ].type )
                {
                case SWITCH:
                    convertView = inflater.inflate( R.layout.widget_setting_switch, parent, false );
                    convertView.setTag( new ItemTag( SETTING_TYPE.SWITCH, m_settings[ position ].stringid ) );
                    break;
                case NEXT:
                    convertView = inflater.inflate( R.layout.widget_setting_next, parent, false );
                    convertView.setTag( new ItemTag( SETTING_TYPE.NEXT, m_settings[ position ].stringid ) );
                    break;
                default:
                    return null;
                }
            }

            // NEXT rows get a whole-row click listener that dispatches on the tag's string id.
            if( m_settings[ position ].type != SETTING_TYPE.SWITCH )
            {
                convertView.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        AppMain am = (AppMain)getApplication();
                        am.getLCC();

                        ItemTag item_tag = (ItemTag)v.getTag();
                        switch( item_tag.nIndex )
                        {
                        // Opens SettingAppLockAct only with a stored password and usage-stats
                        // permission; without the permission, on Lollipop or later with the usage
                        // option, it asks for the grant, and otherwise the tap does nothing.
                        case R.string.widget_text_gesturepwd_app_lock:
                            if( isLockPswSet() ){
                                if( RunningTaskManager.isStatAccessPermissionSet( SettingSecurityAct.this ) ){
                                    startActivity( new Intent( SettingSecurityAct.this, SettingAppLockAct.class ) );
                                }
                                else{
                                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                            RunningTaskManager.isHaveUsageOption( SettingSecurityAct.this ) )
                                        popUsageAccessGrand();
                                }
                            }
                            break;
                        case R.string.widget_text_gesturepwd_app_lock_mode:{
                            PopWindowUtils.showPop( PopWindowUtils.PopId.LOCK_MODE, SettingSecurityAct.this );
                            break;
                        }
                        // Change reuses the "SET" action and ACTION_CODE_SET, so a successful
                        // change goes through the same result path as a first set and may start
                        // the service.
                        case R.string.widget_text_gesturepwd_change:
                        {
                            Intent itt = null;

                            itt = new Intent( SettingSecurityAct.this, GesturePwdAct.class );
                            itt.putExtra( "action", "SET" );
                            startActivityForResult( itt, ACTION_CODE_SET );

                            break;
                        }
                        default:
                            break;
                        }
                    }
                } );
            }
            else
            {
                CheckBox cbox = (CheckBox) convertView.findViewById( R.id.button );
                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();

                // The code treats the checkbox's grandparent as the row view that carries the
                // ItemTag.
                View vParentParent = (View)cbox.getParent().getParent();

                ItemTag tag = (ItemTag) vParentParent.getTag();
                switch( tag.nIndex )
                {
                case R.string.widget_text_gesturepwd_on_off:
                    // Checked state mirrors whether a password is stored, not the last tap, and is
                    // rewritten on every bind.
                    cbox.setChecked( !AlgoString.isEmpty( usp.getGesturePwd() ) );
                    break;
                }

                cbox.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        CheckBox cbox = (CheckBox) v;

                        View vParentParent = (View)cbox.getParent().getParent();

                        ItemTag tag = (ItemTag) vParentParent.getTag();
                        switch( tag.nIndex )
                        {
                        // The tap does not change the setting itself: it starts GesturePwdAct to
                        // set a password when none is stored, or to verify the current one
                        // otherwise. The checkbox is brought back in line when the adapter is
                        // rebuilt in onActivityResult or onResume.
                        case R.string.widget_text_gesturepwd_on_off:
                        {
                            Intent itt = new Intent( SettingSecurityAct.this, GesturePwdAct.class );
                            if( AlgoString.isEmpty( usp.getGesturePwd() ) )
                            {
                                itt.putExtra( "action", "SET" );
                                startActivityForResult( itt, ACTION_CODE_SET );
                            }
                            else
                            {
                                itt.putExtra( "action", "VERFY" );
                                startActivityForResult( itt, ACTION_CODE_VERFY );
                            }

                            break;
                        }
                        }
                    }
                } );
            }

            // Every row type gets its label from the entry's string id.
            TextView tv = (TextView) convertView.findViewById( R.id.name );
            tv.setText( getResources().getString( m_settings[ position ].stringid ) );

            return convertView;
        }
    }


}
