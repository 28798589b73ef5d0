package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWLLayoutClick;

public class BackupMainAct extends ActivityEx
{
    /**
     * Trailing 6 selects the content grid (GridAdapterEx.obtain case 6); TYPE_CONTRAL stops at 5,
     * so the literal is kept outside the enum. Order of entries is the order the grids are walked
     * when hiding or showing.
     */
    static int[] ITEMS_BAK                  = new int[] { TYPE_CONTRAL.CONTRAL_TYPE.getValue(), TYPE_CONTRAL.CONTRAL_METHOD.getValue(), TYPE_CONTRAL.CONTRAL_MACHINE.getValue(), 6 };
    /**
     * Same as ITEMS_BAK with the snapshot grid (4) added before content, used for both RESTORE and
     * BROWSE states.
     */
    static int[] ITEMS_RESTORE_BROWSER      = new int[] { TYPE_CONTRAL.CONTRAL_TYPE.getValue(), TYPE_CONTRAL.CONTRAL_METHOD.getValue(), TYPE_CONTRAL.CONTRAL_MACHINE.getValue(), TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue(), 6 };
    /**
     * Receiver side shows only type and device-copy grids; it has no content grid, unlike
     * ITEMS_DEVICE_COPY_SERVER.
     */
    static int[] ITEMS_DEVICE_COPY_CLIENT   = new int[] { TYPE_CONTRAL.CONTRAL_TYPE.getValue(), TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue() };
    static int[] ITEMS_DEVICE_COPY_SERVER   = new int[] { TYPE_CONTRAL.CONTRAL_TYPE.getValue(), TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue(), 6 };


    /**
     * One implementation per TYPE_CONTRAL step, picked by dataPrepare.obtion; refreshData runs on
     * a worker thread and fills bakArr for the chosen condition.
     */
    static abstract class DataPrepareMrg
    {
        /**
         * Returns false on failure; callers treat false together with m_bIsInterrupt as a
         * cancelled load and restore the previous UI instead of advancing.
         */
        abstract boolean refreshData(BakData[] bakArr,ConditionParam condition,NotifyListener notifyListener);
    }

    DataPrepare dataPrepare;
    ThreadEx m_thdCurrent;


    /**
     * Back key on the loading dialog cancels the worker on key release only, so one press triggers
     * one exitDataThread call.
     */
    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            if( KeyEvent.KEYCODE_BACK != keyCode )
                return false;

            if( event.getAction() == KeyEvent.ACTION_UP )
                exitDataThread();

            // Returning false leaves the back event unconsumed so the dialog still handles it
            // normally.
            return false;   // continue this event
        }
    };

    NotifyListenerCommon notifyListenerCommon = new NotifyListenerCommon(this);
    /**
     * Indexed by TYPE_CONTRAL values and content index 6, so length 7 covers indices 0 through 6.
     */
    BakData[] m_arrBakData = new BakData[7];
    private boolean m_bIsInterrupt = false;


    /**
     * Snapshot of the selection made so far, read from ShareDriver at click time and handed to the
     * worker thread; act is set by the click handler before use.
     */
    static class ConditionParam
    {
        String                              strMachineName;
        Common.CORE_LOGIC_WORK_STATE        state;
        Common.BAK_METHOD                   method;
        ParamSnapshot                       paramSnapshot                   = new ParamSnapshot();
        DeviceCopyRole                      deviceCopyRole;
        BackupMainAct act;

        ConditionParam()
        {
            act = null;
        }
    }



    //-------------------------------------------------------------------
    //
    // GridAdapterEx
    //
    //-------------------------------------------------------------------
    static abstract class GridAdapterEx extends BaseAdapter
    {
        /**
         * nType matches TYPE_CONTRAL values plus 6 for content; any other value returns null.
         */
        public static GridAdapterEx obtain(BackupMainAct act,int nType,ArrayListEx listData)
        {
            GridAdapterEx dapater = null;

            switch( nType )
            {
                case 1 :    // type
                    dapater = new TypeGridAdaper(act,listData);
                    break;
                case 2 :    // method
                    dapater = new MethodGridAdaper(act,listData);
                    break;
                case 3 :    // machine
                    dapater = new MachineGridAdaper(act,listData);
                    break;
                case 4 :    // snapshot
                    dapater = new SnapshotGridAdaper(act,listData);
                    break;
                case 5 :    // device copy
                    dapater = new DeviceCopyRoleGridAdaper(act,listData);
                    break;
                case 6 :    // content
                    dapater = new ContentGridAdaper(act,listData);
                    break;
            }

            return dapater;
        }

        public GridAdapterEx(BackupMainAct act,ArrayListEx listData)
        {
        }
    }


    static enum DeviceCopyRole
    {
        RECVER,
        SENDER
    }

    enum TYPE_CONTRAL
    {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5);

        int m_nValue = -1;

        TYPE_CONTRAL(int nValue)
        {
            m_nValue = nValue;
        }

        public int getValue()
        {
            return m_nValue;
        }
    }




    //-------------------------------------------------------------------
    //
    // DeviceCopyRoleGridAdaper
    //
    //-------------------------------------------------------------------
    static class ItemViewChildDeviceCopy
    {
        View        viewParent;

        TextView    text_name;
        ImageView   image_header;
    }

    /**
     * Holds resource ids, not strings; nTitleResource also decides the role when the item is
     * clicked.
     */
    static class DataChildDeviceCopyRoles extends DataChildCommon
    {
        int         nTitleResource;     // title
        int         nImageResource;     // image
        boolean     bIsServer;          // server or clent
    }

    static class DeviceCopyRoleGridAdaper extends GridAdapterEx
    {
        BackupMainAct           act;
        ArrayListEx<DataChildDeviceCopyRoles> listEx;

        public DeviceCopyRoleGridAdaper(BackupMainAct act, ArrayListEx listData)
        {
            super(act,listData);
            listEx =                listData;
            this.act =              act;
        }

        @Override
        public int getCount()
        {
            return listEx.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listEx.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Id comes from the item's hashCode, so ids are only stable while items keep their
            // identity.
            return listEx.get(position).hashCode();
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            // Reuses the recycled row when given; the holder is cached in the view tag so
            // findViewById runs once per inflated row.
            if( null == convertView )
                convertView = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_devicecopy,parent,false);

            ItemViewChildDeviceCopy itemViewChildDeviceCopy = (ItemViewChildDeviceCopy)convertView.getTag();

            if( null == itemViewChildDeviceCopy )
            {
                itemViewChildDeviceCopy = new ItemViewChildDeviceCopy();

                itemViewChildDeviceCopy.text_name =     (TextView)convertView.findViewById(R.id.text_name);
                itemViewChildDeviceCopy.image_header =  (ImageView)convertView.findViewById(R.id.image_header);
                itemViewChildDeviceCopy.viewParent =    convertView.findViewById(R.id.root);

                convertView.setTag(itemViewChildDeviceCopy);
            }
            else
                itemViewChildDeviceCopy = (ItemViewChildDeviceCopy)convertView.getTag();

            final DataChildDeviceCopyRoles data = (DataChildDeviceCopyRoles)listEx.get(position);

            itemViewChildDeviceCopy.text_name.setText(data.nTitleResource);
            itemViewChildDeviceCopy.image_header.setImageResource(data.nImageResource);

            UIWLLayoutClick wlayout = (UIWLLayoutClick)itemViewChildDeviceCopy.viewParent;
            // Value has no alpha byte.
            wlayout.setNormalColor(0xf0f0f0);
            itemViewChildDeviceCopy.viewParent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    int[] typeUI = null;
                    ShareDriver shareDeiver = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = shareDeiver.getBRWorkState();
                    param.act = act;

                    // Role is chosen by title resource id; any other id leaves deviceCopyRole and
                    // typeUI null.
                    switch( data.nTitleResource )
                    {
                        case R.string.item_devicecopy_receiver :
                            param.deviceCopyRole = DeviceCopyRole.RECVER;
                            typeUI = ITEMS_DEVICE_COPY_CLIENT;
                            break;
                        case R.string.item_devicecopy_sender :
                            param.deviceCopyRole = DeviceCopyRole.SENDER;
                            typeUI = ITEMS_DEVICE_COPY_SERVER;
                            break;
                    }

                    // Final copy so the inner notify class can capture the chosen grid list.
                    final int[] typeuiTmp = typeUI;

                    // Grids after the device-copy step are hidden before loading starts so stale
                    // choices are not shown while data is fetched.
                    act.hideGrid(typeUI, TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue(), true);

                    // Each click replaces m_thdCurrent; the dialog key listener cancels whichever
                    // thread is stored here.
                    act.m_thdCurrent = new ThreadEx("GetDataByMethod")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            // The worker gets its own Looper so the load runs as a posted message;
                            // the finally block below quits it so Looper.loop returns and the
                            // thread ends.
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }

                        private Runnable m_r = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_DEVOCE_COPY);

                                    // Only a failed refresh after a cancel rolls the UI back; a
                                    // failure without a cancel still goes down the success branch.
                                    if( !dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt )
                                    {
                                        // Delay before notifying keeps the loading dialog visible
                                        // for at least about one second.
                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                    }
                                    else
                                    {
                                        // Records the chosen role item and its icon in the
                                        // device-copy slot so the grid shows the selection.
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue()].objDisplay = data;
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue()].nImageResource = data.nImageResource;

                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                // Runs on the UI side through sendNotify, since
                                                // views cannot be touched from this worker thread.
                                                act.displayGird(typeuiTmp, TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue(), true);
                                                act.hideWorkingDlg();
                                            }
                                        }

                                        act.sendNotify(new NotifyImp());
                                    }
                                }
                                finally
                                {
                                    // quitSafely needs API 18; older versions fall back to quit,
                                    // which drops pending messages.
                                    if( Build.VERSION.SDK_INT >= 18 )
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();

                                    // Marks signature data for saving after every load, cancelled
                                    // or not.
                                    SignatureMgr mgr = SignatureMgr.getInstance();
                                    mgr.setNeedSave();
                                }
                            }
                        };
                    };

                    // Dialog is shown before the thread starts so hideWorkingDlg from the worker
                    // always has a dialog to close.
                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

    static class ItemViewChildSnapShot
    {
        View        viewParent;
        TextView    textTitle;
        TextView    textInfo;
    }

    static class DataChildSnapshot extends DataChildCommon
    {
        /**
         * Either a CLMGetUnpackedFileInfo.Core2Ex or a BackupSimpleInfo; getView and the click
         * handler branch on the runtime type.
         */
        Object      object;                 // backup info or unpacked file info
        String      strName;
    }



    static class SnapshotGridAdaper extends GridAdapterEx
    {
        BackupMainAct       act;
        ArrayListEx<DataChildSnapshot>  listEx;

        public SnapshotGridAdaper(BackupMainAct act,ArrayListEx listData)
        {
            super(act,listData);
            listEx =                    listData;
            this.act =                  act;
        }

        /**
         * A null first entry is a placeholder; it is left out of the count only when other entries
         * exist, so a list holding just the null still shows one blank row.
         */
        @Override
        public int getCount()
        {
            int nSize = listEx.size();

            if(nSize > 1 && listEx.get(0) == null)
                nSize--;

            return nSize;
        }

        @Override
        public Object getItem(int position)
        {
            return listEx.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return listEx.get(position).hashCode();
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            if (null == convertView)
                convertView = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_snapshot,parent,false);

            ItemViewChildSnapShot itemChildCommon = (ItemViewChildSnapShot)convertView.getTag();

            if( null == itemChildCommon )
            {
                itemChildCommon = new ItemViewChildSnapShot();

                itemChildCommon.textTitle =     (TextView)convertView.findViewById(R.id.text_name);
                itemChildCommon.textInfo =      (TextView)convertView.findViewById(R.id.text_info);
                itemChildCommon.viewParent =    convertView.findViewById(R.id.root);

                convertView.setTag(itemChildCommon);
            }
            else
                itemChildCommon = (ItemViewChildSnapShot)convertView.getTag();

            UIWLLayoutClick wlayout = (UIWLLayoutClick)itemChildCommon.viewParent;
            wlayout.setNormalColor(0xf0f0f0);

            final DataChildSnapshot data = (DataChildSnapshot)listEx.get(position);

            // Null entries draw as an empty row with blank title and info.
            if(data == null)
            {
                itemChildCommon.textTitle.setText("");
                itemChildCommon.textInfo.setText("");
            }
            else if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
            {
                CLMGetUnpackedFileInfo.Core2Ex msgUnpackFileInfo = (CLMGetUnpackedFileInfo.Core2Ex)data.object;

                itemChildCommon.textTitle.setText(R.string.unpack_file_title);

                int nTotalCount = 0;

                // some file types count as one item when they have any files
                for( int n = 1; n < 16; ++n )
                {
                    if( n == 1 ||
                            n == 2 ||
                            n == 3 ||
                            n == 5 ||
                            n == 13)
                        nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n] > 0 ? 1 : 0;
                    else
                        nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n];
                }

                String strInfo = "(%s%s,%s)";
                // Produces text like "(8files,1.2MB)"; the unit string sits directly after the
                // number with no space.
                strInfo = String.format(strInfo,String.valueOf(nTotalCount),act.getResources().getString(R.string.combine_unit_files),Util.getSizeDisplayString(msgUnpackFileInfo.lFileTotalSize));
                itemChildCommon.textInfo.setText(strInfo);
            }
            else
            {
                BackupSimpleInfo si = (BackupSimpleInfo)data.object;

                // Keeps the first 19 characters of the time text; shorter text makes substring
                // throw.
                itemChildCommon.textTitle.setText(si.timeBackup.toString().substring(0,19));

                int nFileCount;
                long lFileSize;

                // Records with nVersionCode 2 or above show the files-in figures; older records
                // fall back to the modify counts.
                if(si.nVersionCode >= 2)
                {
                    nFileCount = si.nFileInCount;
                    lFileSize = si.lFileInSize;
                }
                else
                {
                    nFileCount = si.nFileCountModify;
                    lFileSize = si.lFileSizeModify;
                }
                String strInfo = "(%s%s,%s)";
                strInfo = String.format(strInfo, String.valueOf(nFileCount),act.getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(lFileSize));
                itemChildCommon.textInfo.setText(strInfo);
            }

            itemChildCommon.viewParent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam    param = new ConditionParam();
                    int[] itemUI = null;
                    ShareDriver shareDeiver = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = shareDeiver.getBRWorkState();
                    param.method = shareDeiver.getBRMethod();
                    param.strMachineName = shareDeiver.getBRSelectMachine();
                    param.act = act;

                    // States other than BACKUP, RESTORE and BROWSE leave itemUI null.
                    switch( param.state )
                    {
                        case BACKUP :
                            itemUI = ITEMS_BAK;
                            break;
                        case RESTORE :
                        case BROWSE :
                            itemUI = ITEMS_RESTORE_BROWSER;
                            break;
                    }

                    // Final copy for capture by the inner notify class.
                    final int[] itemUi = itemUI;

                    act.hideGrid(itemUI, TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue(), true);

                    act.m_thdCurrent = new ThreadEx("GetDataBysnapshot")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }

                        private Runnable m_r = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The unpacked-file entry is selected with snapshot index -1
                                    // and the unpacked flag set; a backup entry passes its own
                                    // snapshot index. Any other object type leaves paramSnapshot
                                    // at its defaults.
                                    if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
                                    {
                                        param.paramSnapshot.nSnapshotIndex = -1;
                                        param.paramSnapshot.bSelectUnpackedFileList = true;
                                    }
                                    else if(data.object instanceof BackupSimpleInfo)
                                    {
                                        param.paramSnapshot.nSnapshotIndex = ((BackupSimpleInfo)data.object).nSnapshotIndex;
                                        param.paramSnapshot.bSelectUnpackedFileList = false;
                                    }

                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_SNAPSHOT);

                                    // As in the device-copy handler, only a failed refresh after a
                                    // cancel rolls the UI back.
                                    if (!dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt)
                                    {
                                        ThreadEx.Sleep(1000);

                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                    } else
                                    {
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].objDisplay = data;

                                        // Unpacked files always use the normal icon; a backup with
                                        // bPartFail shows the broken-snapshot icon.
                                        if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
                                            act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot;
                                        else
                                        {
                                            BackupSimpleInfo si = (BackupSimpleInfo)data.object;

                                            if(si.bPartFail)
                                                act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot_broken;
                                            else
                                                act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot;
                                        }

                                        ThreadEx.Sleep(1000);

                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.displayGird(itemUi, TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue(), true);
                                                act.hideWorkingDlg();
                                            }
                                        }

                                        act.sendNotify(new NotifyImp());
                                    }
                                }
                                finally
                                {
                                    // Ends this thread's Looper on every path so Looper.loop
                                    // returns; quitSafely needs API 18.
                                    if( Build.VERSION.SDK_INT >= 18 )
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();

                                    SignatureMgr mgr = SignatureMgr.getInstance();
                                    mgr.setNeedSave();
                                }
                            }
                        };
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

}
