/*
 * Offers a one-time quick setup of auto-backup content on a grid of four content-type tiles with
 * one confirm button. The four LIST_ arrays are parallel and indexed by grid position; tapping a
 * tile flips its LIST_SELECT entry and posts a refresh through the activity's handler so the grid
 * redraws with the new colours. Confirming folds the selections into the stored auto-backup type
 * mask, changing only these four types' bits, shows a system notification and clears the
 * first-setting flag before closing. Pressing back also clears that flag and closes, but leaves
 * the mask unchanged.
 */
package com.lorsalix.backuphelper.Act.SettingAct;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchViewDataProcessing;

public class SettingAutoBackupQuickAct extends ActivityEx {
    // 备份类型索引：联系人、短信、图片、音乐
    private final int[] LIST_FILTER = {
            1,
            3,
            11,
            10,
    };


    /**
     * Parallel to LIST_FILTER: entry i names the tile whose mask index is LIST_FILTER[i], and
     * LIST_ICON supplies its icon at the same index.
     */
    private final int[]     LIST_NAME = {
            R.string.browse_contact,
            R.string.browse_sms,
            R.string.browse_picture,
            R.string.browse_music,
    };

    private final int[]     LIST_ICON = {
            R.mipmap.ic_filter_contact,
            R.mipmap.ic_filter_sms,
            R.mipmap.ic_filter_picture,
            R.mipmap.ic_filter_music,
    };

    /**
     * Current tile selection, mutated by tile clicks and read when confirming. The entries at
     * positions 0 and 2 start selected; the array is not loaded from the stored mask.
     */
    private	boolean[]	   LIST_SELECT = {
            true,
            false,
            true,
            false,
    };


    /**
     * Receives the Notify messages posted by sendNotify.
     */
    private ActCmn.CmnHandler   m_h = new ActCmn.CmnHandler();


    // 生命期管理函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting_autobackup_quick);

        GridView gridView = (GridView)findViewById(R.id.gridview);
        gridView.setAdapter(new GridViewAdapter());

        // The watch view shows this screen's title and subtitle; its flight instrument and scanner
        // background presents are looked up by class name and switched off so they are not drawn.
        UIWWatchViewDataProcessing wv = (UIWWatchViewDataProcessing)findViewById(R.id.watchview);
        wv.setTitle(getResources().getString(R.string.widget_text_setting_autobackupquick_title));
        wv.setSubTitle(getResources().getString(R.string.widget_text_setting_autobackupquick_subtitle));
        UIPBkgFlightInstrument pflight  = (UIPBkgFlightInstrument) wv.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
        UIPBkgScanner          pscanner = (UIPBkgScanner          ) wv.getCtn().getPresentByName(UIPBkgScanner.class.getName()          , 0);
        pflight.enableDraw(false);
        pscanner.enableDraw(false);

        Button btn = (Button)findViewById(R.id.button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取模块
                AppMain     main  = AppMain.GetApplication();
                LogicControlCenter  lcc   = main.getLCC();
                UIDriver            uidv  = lcc.GetUIDv();
                UserSharedPrefs     usp   = lcc.getUserSharedPerfs();

                // Starts from the stored mask so that bits of types outside LIST_FILTER are
                // preserved; each listed type is then set or cleared to match its tile. For
                // example, with selections true, false, true, false, the bits at MASK[1] and
                // MASK[11] are set and those at MASK[3] and MASK[10] are cleared.
                int nMask = usp.getAutoBackuTypeMask();

                for(int i=0; i<LIST_FILTER.length; i++) {
                    if( LIST_SELECT[i] ) {
                        nMask |= Common.BAK_TYPE.MASK[LIST_FILTER[i]];
                    }
                    else {
                        nMask &= ~(Common.BAK_TYPE.MASK[LIST_FILTER[i]]);
                    }
                }

                usp.setAutoBackuTypeMask(nMask);

                uidv.popSysNotify(SettingAutoBackupQuickAct.this, getResources().getString(R.string.sysnotify_setting_autobackupquick_finishsetting));

                // Clearing the first-setting flag happens only after the mask is saved and the
                // notification is shown; finish then closes the screen.
                usp.setFirstAutoBackupSetting(false);

                finish();
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back skips saving the selection but still clears the first-setting flag, so leaving this
        // way also counts as finishing the first setup.
        if( keyCode == KeyEvent.KEYCODE_BACK) {
            AppMain     main  = AppMain.GetApplication();
            LogicControlCenter  lcc   = main.getLCC();
            UserSharedPrefs     usp   = lcc.getUserSharedPerfs();
            usp.setFirstAutoBackupSetting(false);

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Tag set on each tile button, holding its grid position and mask index.
     */
    class ItemTag {
        public int      nIndex;

        public long     lFilter;
        public ItemTag(int nIndex, long lFilter) {
            this.nIndex = nIndex;
            this.lFilter = lFilter;
        }
    }


    // 框架部分
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return LIST_FILTER.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 生成Item视图
            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)SettingAutoBackupQuickAct.this.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                // A recycled cell is reused as is because all four tiles share one layout; every
                // field of the button is rebound below.
                convertView = inflater.inflate(R.layout.widget_bak_contentfilteritem_pbtn, parent, false);
            }


            UIWCircleImagePBtn btn = (UIWCircleImagePBtn)convertView.findViewById(R.id.typebutton);

            btn.setWaterMarkColor(getResources().getColor(R.color.app_base));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), LIST_ICON[position]));
            btn.setText(LIST_NAME[position]);
            // Selected tiles use a different normal colour from unselected ones; this is the only
            // visual sign of the selection.
            if(LIST_SELECT[position] ) {
                btn.setNormalColor(0xff80efa0);
            }
            else {
                btn.setNormalColor(0xffffffff);
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this bind's position, so the toggle always applies to
                    // the tile it was attached to.
                    LIST_SELECT[position] = !LIST_SELECT[position];

                    // The refresh finds the grid through the activity and calls
                    // notifyDataSetChanged, so getView runs again and recolours tiles from
                    // LIST_SELECT.
                    class NotifyImpl extends ActCmn.Notify {
                        public void onNotify() {
                            GridView gv = (GridView)findViewById(R.id.gridview);
                            GridViewAdapter adapter = (GridViewAdapter)gv.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // The refresh is queued as a handler message rather than run inside the click
                    // callback.
                    sendNotify(new NotifyImpl());
                }
            });

            ItemTag tag = new ItemTag(position, LIST_FILTER[position]);
            btn.setTag(tag);
            return convertView;
        }
    }


    /**
     * Wraps the notify object in a pooled Message and posts it to m_h, which handles it later from
     * its message queue.
     */
    private void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }


}
