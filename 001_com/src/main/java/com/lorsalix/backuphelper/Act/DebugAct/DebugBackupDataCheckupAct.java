/*
 * Debug screen that shows one grid button per entry of ITEM_LIST and starts test uploads of the
 * local test.bin when a button is pressed. The adapter binds each button and tags its row view
 * with the row position. A click reads that tag back, picks the string id at that index and
 * switches on it. Both actions start background threads that target the same remote path under the
 * current account's cloud root, sharing one ASCloudStorage and one prefs object.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.io.File;

public class DebugBackupDataCheckupAct extends ActivityEx {

    /**
     * String resource ids that are both the button labels and the switch keys in the click
     * handler, so adding an action means adding an id here and a matching case; array order sets
     * grid order.
     */
    static int [] ITEM_LIST =
    {
            R.string.widget_text_share_storage_exist_check ,
            R.string.widget_text_share_storage_sync_upload ,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_backupdatacheckup);
        ((GridView)findViewById(R.id.gridview)).setAdapter(new GridViewAdapter());
    }

    /**
     * Row count comes straight from ITEM_LIST, and each row's position is its index into that
     * array.
     */
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position rather than data, since the click handler finds its item
            // through the Tag.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates only when there is no recycled view; a reused view keeps its old button,
            // which is why the label, listener and tag below are set again on every call.
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.widget_debug_mainitem, parent, false);
            }

            Button btn = (Button) convertView.findViewById(R.id.button);
            btn.setText(ITEM_LIST[position]);
            // A new listener is attached on each bind, replacing the one from the view's previous
            // position.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from the Tag on the button's parent, which lines up only
                    // while the button's parent is the convertView that receives setTag below.
                    Tag tag = (Tag)((View)v.getParent()).getTag();

                    switch (ITEM_LIST[tag.nIndex]) {
                        case R.string.widget_text_share_storage_exist_check: {
                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                            UserSharedPrefs usp = lcc.getUserSharedPerfs();
                            // One storage instance is captured by both threads in this case, so
                            // their putFile calls share it.
                            ASCloudStorage ascs = new ASCloudStorage();
                            new java.lang.Thread() {
                                public void run() {
                                    // Remote name is the account's cloud root with test.bin
                                    // appended; the local file is test.bin under Common.FILE_ROOT,
                                    // the same pair in every thread here.
                                    String strRemotePathFileName  = Util.getUserDataCloudRoot(usp.getAccount()) + "test.bin";
                                    String strLocalPathFileName   = Common.FILE_ROOT + "test.bin";
                                    Lg.e("Thread1 put file start");
                                    boolean bRet = ascs.putFile(strRemotePathFileName, new File(strLocalPathFileName));
                                    Lg.e("Thread1 put file " + bRet);
                                }
                            }.start();

                            // Pauses the click handler before starting the second upload thread,
                            // so the two uploads start staggered and the second may begin while
                            // the first is still running.
                            ThreadEx.Sleep(1000);
                            new java.lang.Thread() {
                                public void run() {
                                    String strRemotePathFileName = Util.getUserDataCloudRoot(usp.getAccount()) + "test.bin";
                                    String strLocalPathFileName  = Common.FILE_ROOT + "test.bin";
                                    Lg.e("Thread2 put file start");
                                    boolean bRet = ascs.putFile(strRemotePathFileName, new File(strLocalPathFileName));
                                    Lg.e("Thread2 put file " + bRet );
                                }
                            }.start();
                        }
                        break;
                        case R.string.widget_text_share_storage_sync_upload: {
                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                            UserSharedPrefs usp = lcc.getUserSharedPerfs();
                            ASCloudStorage ascs = new ASCloudStorage();
                            new java.lang.Thread() {
                                public void run() {
                                    String strRemotePathFileName  = Util.getUserDataCloudRoot(usp.getAccount()) + "test.bin";
                                    String strLocalPathFileName   = Common.FILE_ROOT + "test.bin";
                                    Lg.e("Thread1 put file start");
                                    boolean bRet = ascs.putFile(strRemotePathFileName, new File(strLocalPathFileName));
                                    Lg.e("Thread1 put file " + bRet);
                                }
                            }.start();

                            // Same staggering as the first case before the second thread starts.
                            ThreadEx.Sleep(1000);
                            new java.lang.Thread() {
                                public void run() {
                                    String strRemotePathFileName = Util.getUserDataCloudRoot(usp.getAccount()) + "test.bin";
                                    String strLocalPathFileName  = Common.FILE_ROOT + "test.bin";
                                    for ( int i = 0; i < 1000; i++ ) {
                                        Lg.e("Thread2 put file start");
                                        Lg.e("Thread2 put file false");
                                    }
                                }
                            }.start();
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
            // Stores the current position on the row view for the click handler to read back.
            convertView.setTag(new Tag(position));

            return convertView;
        }
    }

    /**
     * Holds the row position that the click handler uses as its index into ITEM_LIST.
     */
    private class Tag {
        public Tag(int nIndex) {
            this.nIndex = nIndex;
        }

        public int nIndex;
    }
}
