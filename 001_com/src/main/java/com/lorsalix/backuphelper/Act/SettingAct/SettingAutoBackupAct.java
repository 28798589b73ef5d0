/*
 * Shows a grid of auto-backup content types and lets the user switch each one on or off in the
 * stored auto-backup type mask. The adapter builds each grid cell from the m_settings table:
 * entries with BAK_TYPE.INVALID become plain label rows, and all others become switch rows whose
 * checkbox reflects and toggles one bit of the mask. Each click reads the mask from
 * UserSharedPrefs, flips the bit for that row's type and writes it back at once, so no separate
 * save step exists. The checked state is recomputed from the stored mask every time a cell is
 * bound.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;

/******************************************************************************************************************************
 * 功能：设置自动备份的内容类型
 *****************************************************************************************************************************/
public class SettingAutoBackupAct extends ActivityEx {
    /**
     * Table that drives the grid, in display order; the adapter's count equals its length. The two
     * INVALID entries are section labels, not backup types, and they differ only by string id.
     */
    private SettingInfo[]   m_settings = {
        new SettingInfo(BAK_TYPE.INVALID,       R.string.setting_autobak_button_default),
        new SettingInfo(BAK_TYPE.CONTACT,       R.string.setting_autobak_button_contacts),
        new SettingInfo(BAK_TYPE.HISTORY_SMS,   R.string.setting_autobak_button_sms),
        new SettingInfo(BAK_TYPE.HISTORY_CALL,  R.string.setting_autobak_button_historycall),

        new SettingInfo(BAK_TYPE.PICTURE,       R.string.setting_autobak_button_picture),
        new SettingInfo(BAK_TYPE.INVALID,       R.string.setting_autobak_button_advanced),
        new SettingInfo(BAK_TYPE.VIDEO,         R.string.setting_autobak_button_video),
        new SettingInfo(BAK_TYPE.MUSIC,         R.string.setting_autobak_button_music),
        new SettingInfo(BAK_TYPE.APP,           R.string.setting_autobak_button_app),
    };


    // 生命期管理函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter(new GridViewAdapter());
    }


    // Controller部分
    class SettingInfo {
        /**
         * type selects the row kind (INVALID means label) and, for switch rows, the index into
         * Common.BAK_TYPE.MASK; stringid is the displayed name.
         */
        public  BAK_TYPE    type = BAK_TYPE.INVALID;
        public  int         stringid;

        public SettingInfo(BAK_TYPE type, int stringid) {
            this.type     = type;
            this.stringid = stringid;
        }
    }


    /**
     * Stored as the view tag of each inflated cell so getView can tell which layout and entry a
     * recycled view was built for, and so the click handler can find the row's type.
     */
    class ItemTag {
        public BAK_TYPE type;
        public int      nIndex;

        ItemTag(BAK_TYPE type, int nIndex) {
            this.type       = type;
            this.nIndex     = nIndex;
        }
    }


    // 框架部分
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_settings.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position, because all row data is read
            // straight from m_settings by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 生成Item视图
            if(convertView == null
            || ((ItemTag)convertView.getTag()).type != m_settings[position].type
            || ((ItemTag)convertView.getTag()).nIndex != m_settings[position].stringid)
            {
                // A recycled view is reused only when its tag matches this entry's type and string
                // id; otherwise a new cell is inflated, so a label layout is never rebound as a
                // switch or the reverse. The string id check is needed because both label rows
                // share type INVALID.
                LayoutInflater inflater = (LayoutInflater)SettingAutoBackupAct.this.getSystemService(
                                                           Context.LAYOUT_INFLATER_SERVICE);

                // Label rows use the label layout; every real backup type gets the switch layout,
                // which holds the R.id.button checkbox used below.
                if( m_settings[position].type == BAK_TYPE.INVALID ) {
                    convertView = inflater.inflate(R.layout.widget_setting_label, parent, false);
                    convertView.setTag(new ItemTag( m_settings[position].type, m_settings[position].stringid));
                } else {
                    convertView = inflater.inflate(R.layout.widget_setting_switch, parent, false);
                    convertView.setTag(new ItemTag(m_settings[position].type, m_settings[position].stringid));
                }
            }

            // 设置item按钮
            if( m_settings[position].type !=  BAK_TYPE.INVALID )
            {
                // A new listener is attached on every bind, replacing the one from the view's
                // previous use, so a recycled switch always acts on its current entry's tag.
                convertView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // 获取模块
                        AppMain getApp = (AppMain)SettingAutoBackupAct.this.getApplication();
                        LogicControlCenter lcc = getApp.getLCC();
                        UserSharedPrefs usp = lcc.getUserSharedPerfs();

                        // 获取Button对应的tag
                        View vParentParent = (View)v.getParent().getParent();
                        // The tag lives on the cell root, which the code reaches as the clicked
                        // button's grandparent; this relies on the switch layout nesting the
                        // button exactly two levels deep.
                        ItemTag item_tag = (ItemTag)vParentParent.getTag();

                        // Flips this type's bit: if it is set it is cleared, otherwise it is set.
                        // For example, mask 0b0101 with bit 0b0100 becomes 0b0001, and clicking
                        // again restores 0b0101.
                        int nMask = usp.getAutoBackuTypeMask();
                        if( (Common.BAK_TYPE.MASK[item_tag.type.toInteger()] & nMask) != 0 )
                            nMask &= (~Common.BAK_TYPE.MASK[item_tag.type.toInteger()]);
                        else
                            nMask |= Common.BAK_TYPE.MASK[item_tag.type.toInteger()];

                        // Writing the mask on each click keeps the preference as the single source
                        // of truth for the checkbox state.
                        usp.setAutoBackuTypeMask(nMask);
                    }
                });

                AppMain getApp = (AppMain)SettingAutoBackupAct.this.getApplication();
                LogicControlCenter lcc = getApp.getLCC();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();

                CheckBox cb = (CheckBox)convertView.findViewById(R.id.button);
                // Checked exactly when this type's bit is set in the stored mask, so bound cells
                // always reflect the saved preference rather than any earlier checkbox state.
                cb.setChecked((usp.getAutoBackuTypeMask() & Common.BAK_TYPE.MASK[m_settings[position].type.toInteger()]) != 0);
            }

            // 设置图标
            ImageView ivIcon = (ImageView)convertView.findViewById(R.id.icon);
            // The icon view is optional in the inflated layout; when present it gets the shared
            // option bitmap.
            if( ivIcon != null ) {
                Bitmap bmp = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_option);
                ivIcon.setImageBitmap(bmp);
            }

            // 设置名称
            TextView tv = (TextView)convertView.findViewById(R.id.name);
            // Both layouts must contain R.id.name, since the name is set without a null check.
            tv.setText(getResources().getString(m_settings[position].stringid));

            // 返回视图
            return convertView;
        }
    }


}
