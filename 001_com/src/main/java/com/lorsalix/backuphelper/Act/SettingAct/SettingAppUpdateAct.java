/*
 * Shows two update settings, an auto-update switch and a check-update button, as rows of a
 * GridView. Each row is described by an entry in m_settings, and GridViewAdapter builds the row
 * from that entry's type and string id, tagging it with an ItemTag that its click handlers read
 * back. The switch row reads and writes the auto-update flag in the user shared preferences; the
 * button row starts an update check through SelfUpdate. A fresh adapter is set on every resume and
 * after a result of RESULT_OK.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.app.Activity;
import android.content.Intent;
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
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;

public class SettingAppUpdateAct extends ActivityEx
{
    /**
     * Attached to each row's root view; nIndex holds the row's string resource id, which the click
     * handlers switch on to tell rows apart.
     */
    class ItemTag
    {
        ItemTag(SETTING_TYPE type, int nIndex)
        {
            this.type = type;
            this.nIndex = nIndex;
        }
        SETTING_TYPE type;
        int nIndex;
    }

    /**
     * INVALID is the default of SettingInfo.type; a row of that type is not rendered, because
     * getView returns null for it.
     */
    enum SETTING_TYPE
    {
        INVALID,
        BUTTON,
        SWITCH
    };

    class SettingInfo
    {
        public SettingInfo(SETTING_TYPE type, int stringid)
        {
            this.type = type;
            this.stringid = stringid;
        }

        public SETTING_TYPE         type = SETTING_TYPE.INVALID;
        public int                  stringid;
    }

    /**
     * Row order in the grid follows this array, and its length is the adapter's count.
     */
    private SettingInfo[] m_settings =
    {
        new SettingInfo(SETTING_TYPE.SWITCH, R.string.setting_button_autoupdate),
        new SettingInfo(SETTING_TYPE.BUTTON, R.string.setting_button_checkupdate)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_backuprestore);

        ((TextView)findViewById(R.id.customcaptiontext)).setText(R.string.setting_button_appupdate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grid is rebuilt only when the returned result is RESULT_OK.
        if (resultCode == Activity.RESULT_OK)
        {
            GridView        gv = (GridView)findViewById(R.id.gridview);
            gv.setAdapter(new GridViewAdapter());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A new adapter on each resume rebuilds every row, so the switch shows the stored flag as
        // it is now.
        GridView    gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());
    }

    class GridViewAdapter extends BaseAdapter
    {
        public GridViewAdapter()
        {
            super();
        }

        @Override
        public int getCount()
        {
            return m_settings.length;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position boxed, not the SettingInfo.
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
            //首次加载或复用的视图与当前项不符时重新填充
            if(convertView == null
                    || ((ItemTag)convertView.getTag()).type != m_settings[position].type
                    || ((ItemTag)convertView.getTag()).nIndex != m_settings[position].stringid)
            {
                // Rows are inflated against the parent without being attached, so the grid applies
                // its own layout parameters when it adds them.
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

                switch (m_settings[position].type)
                {
                    case SWITCH:
                        convertView = inflater.inflate(R.layout.widget_setting_switch, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.SWITCH, m_settings[position].stringid));
                        break;
                    case BUTTON:
                        convertView = inflater.inflate(R.layout.widget_setting_button, parent, false);
                        convertView.setTag(new ItemTag(SETTING_TYPE.BUTTON, m_settings[position].stringid));
                        break;
                    default:
                        // INVALID, or any type other than the two above, yields no row.
                        return null;
                }
            }

            // Rows that are not switches get a click handler on the whole row; it reads the row's
            // tag, and only the check-update string id acts, first calling GetSelfUpdate on the
            // control centre, then starting a check with true.
            if (m_settings[position].type != SETTING_TYPE.SWITCH)
            {
                convertView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppMain             am = (AppMain)getApplication();
                        LogicControlCenter  lcc = am.getLCC();
                        ItemTag             item_tag = (ItemTag)v.getTag();
                        switch (item_tag.nIndex)
                        {
                            case R.string.setting_button_checkupdate:
                            {
                                lcc.GetSelfUpdate();
                                SelfUpdate.startCheckUpdate(true);
                            }
                            break;
                        }
                    }
                });
            }
            else
            {
                // The checkbox's grandparent is taken to be the row root holding the ItemTag, so
                // this depends on the switch layout nesting the box two levels below it.
                CheckBox                    cbox = (CheckBox)convertView.findViewById(R.id.button);

                AppMain                     am = (AppMain)getApplication();
                LogicControlCenter          lcc = am.getLCC();
                final UserSharedPrefs       usp = lcc.getUserSharedPerfs();

                View                        vParentParent = (View)cbox.getParent().getParent();
                ItemTag                     tag = (ItemTag)vParentParent.getTag();
                // Only the auto-update row is handled; its box shows the stored flag.
                switch (tag.nIndex)
                {
                    case R.string.setting_button_autoupdate:
                        cbox.setChecked(usp.getAutoSelfUpdate());
                        break;
                }

                // The click handler finds the row again through the clicked box's grandparent and
                // saves the box's new checked state as the auto-update flag.
                cbox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        CheckBox            cboxtemp = (CheckBox)v;
                        View                vParentParent = (View)v.getParent().getParent();
                        ItemTag             tag = (ItemTag)vParentParent.getTag();

                        switch (tag.nIndex)
                        {
                            case R.string.setting_button_autoupdate:
                                usp.setAutoSelfUpdate(cboxtemp.isChecked());
                                break;
                        }
                    }
                });
            }

            // Every row, of either type, takes its label from its string id.
            TextView    tv = (TextView)convertView.findViewById(R.id.name);
            tv.setText(getResources().getString(m_settings[position].stringid));

            return convertView;
        }
    }
}
