/*
 * Lists the backup snapshots of the machine chosen in ShareDriver as a grid, and opens
 * ContentFilterAct for the cell the user taps. onCreate shows a cancellable working dialog and
 * starts a worker thread. The worker makes a fresh user backup manager, finds and selects the
 * machine, copies its snapshots into m_snapshots, fetches the unpacked-file info and then deletes
 * the manager again. Results and errors reach the UI thread through sendNotify, and the last
 * notify refreshes the grid and hides the dialog. Pressing back on the dialog runs exitDataThread,
 * which interrupts and joins the worker before the screen closes.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectSnapshotAct extends ActivityEx {

    /**
     * Worker started by refreshContent; exitDataThread checks and joins this reference, so only
     * the most recently started thread can be stopped.
     */
    private UISelectSnapshotThread  m_selectsnapshotthd;
    /**
     * Written by the worker and read by the adapter on the UI thread without a lock; it stays null
     * until the snapshot listing succeeds.
     */
    CLMGetUnpackedFileInfo.Core2Ex m_msgUnpackFileInfo;

    /**
     * When back is released on the working dialog, the worker is interrupted and joined; returning
     * false leaves the dialog to handle the key as usual.
     */
    private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                exitDataThread();
            }
            return false;
        }
    };

    /**
     * Set only while exitDataThread runs, so error notices from the worker are skipped on cancel,
     * and the worker's last step knows to finish the screen.
     */
    boolean bIsInterrupted = false;


    /**
     * Shared between the worker, which rebuilds it, and the adapter, which reads it; every access
     * synchronizes on this list itself.
     */
    ArrayList<BackupSimpleInfo> m_snapshots = new ArrayList<>();
    /**
     * Attached to each grid cell so the click handler can recover which snapshot the cell shows;
     * the index already excludes the unpacked-files cell.
     */
    private class Tag
    {
        public int nIndex;

        public Tag(int nIndex)
        {
            this.nIndex = nIndex;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_bak_selectsnapshot);

        GridView gv = (GridView)findViewById(R.id.gridview);

        // m_snapshots is still empty here, so the grid starts blank until the worker's final
        // notify calls notifyDataSetChanged.
        gv.setAdapter(new GridViewAdapter());
        UIWRLayout rlo = (UIWRLayout)gv.getParent();
        rlo.setNormalColor(0xfff0f0f0);

        // Hidden again by the worker's last notify, which is posted on every path, including
        // failure and cancel.
        showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_enumsnapshot), dialogKeyListener);

        refreshContent();


    }

    /**
     * ContentFilterAct is started with request code 0; any non-zero result (RESULT_CANCELED is 0)
     * is passed back to this screen's caller and the screen closes, while a cancel keeps it open
     * so another snapshot can be picked.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode!=0) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Each call creates a new thread and overwrites m_selectsnapshotthd without stopping the one
     * before it.
     */
    public void refreshContent()
    {
        m_selectsnapshotthd = new UISelectSnapshotThread("UISelectSnapshotThread");
        m_selectsnapshotthd.start();
    }

    /**
     * run gives the thread its own Looper and posts m_r onto it; m_r quits that Looper at its end,
     * so the thread does one pass and then exits.
     */
    class UISelectSnapshotThread extends ThreadEx {

        public UISelectSnapshotThread(String strThreadName) {
            super(strThreadName);
        }

        /**
         * The body is a labelled block: any failure breaks out to the shared cleanup, and
         * bExistUserBk records whether a manager made here still has to be deleted.
         */
        private Runnable m_r = new Runnable() {
            @Override
            public void run() {
                AppMain am = (AppMain) getApplication();

                LogicControlCenter lcc = am.getLCC();
                final ShareDriver  sharedv = lcc.GetShareDv();
                final BackupDriver backupdv = lcc.GetBackupDv();
                final UserSharedPrefs usp = lcc.getUserSharedPerfs();
                final UIDriver uidv = lcc.GetUIDv();

                // 创建一个用户备份管理
                Common.BAK_METHOD eMethod = sharedv.getBRMethod();
                // An empty machine name skips all driver calls and only shows the invalid-machine
                // notice, leaving the grid empty.
                String strMachineName = sharedv.getBRSelectMachine();
                if(!AlgoString.isEmpty(strMachineName)) {
                    CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
                    if(clm==null) {
                        if(!bIsInterrupted)
                            sendNotify(new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_enumbackupmgr_failed));
                                }
                            });
                    }else {
                        // Only the cloud method passes the stored account to createUserBkMgr;
                        // other methods pass an empty string.
                        String strAccount = "";
                        if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                            strAccount = usp.getAccount();

                        boolean bExistUserBk = false;
                        userBk:
                        {
                            // A manager that already exists for this method is marked INTERRUPT
                            // and deleted before a new one is made. If that delete fails, the
                            // block is left with bExistUserBk still false, so the cleanup does not
                            // try a second delete.
                            if (clm.arrExist[eMethod.toInteger()]) {// 这段用户备份管理信息是存在的，那么删除它
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, eMethod, sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                                if (!backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, eMethod)) {
                                    if(!bIsInterrupted)
                                        sendNotify(new ActCmn.Notify() {
                                            @Override
                                            public void onNotify() {
                                                uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                            }
                                        });
                                    // 删除失败则不再创建
                                    break userBk;
                                }
                            }

                            // createUserBkMgr reports success through abSuccess and returns a
                            // string resource id used for the failure notice; the id is final so
                            // the anonymous Notify can capture it.
                            final int nStrID;
                            AtomicBoolean    abSuccess = new AtomicBoolean();
                            nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, eMethod, strAccount, null, abSuccess);
                            if (!abSuccess.get()) {
                                if(!bIsInterrupted)
                                    sendNotify(new ActCmn.Notify() {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(nStrID));
                                        }
                                    });
                            }
                            else {                                                               // 获得所有计算机信息以获得相关用户备份管理的信息
                                // Set as soon as creation succeeds, so the manager is deleted at
                                // the end even if the machine or snapshot steps fail afterwards.
                                bExistUserBk = true;
                                CLMEnumMachine.Core2Ex clm2 = backupdv.enumMachine(Common.BAK_EXTERD.UI, eMethod, null);
                                if (clm2 != null) {
                                    boolean bExistMachine = false;
                                    // Exact, case-sensitive name match against the listed
                                    // machines. If none matches, nothing more is enumerated and no
                                    // notice is shown, so the grid simply stays empty.
                                    for (int i = 0; i < clm2.listInfo.size(); i++) {
                                        if (clm2.listInfo.get(i).strMachineName.compareTo(strMachineName) == 0) {
                                            bExistMachine = true;
                                            break;
                                        }
                                    }
                                    if (bExistMachine) {
                                        if (!backupdv.selectMachine(Common.BAK_EXTERD.UI, eMethod, strMachineName)) {
                                            if(!bIsInterrupted)
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_selectmachine_failed));
                                                    }
                                                });
                                        } else {// 选择一个计算机
                                            CLMEnumSnapshot.Core2Ex clm3 = backupdv.enumSnapshot(Common.BAK_EXTERD.UI, eMethod, strMachineName);
                                            if (clm3 != null && clm3.listInfo != null) {
                                                // The list is cleared and refilled under its own
                                                // lock, so getCount and getView on the UI thread
                                                // never see it half-built.
                                                synchronized (m_snapshots) {
                                                    m_snapshots.clear();
                                                    for (int i = 0; i < clm3.listInfo.size(); i++) {
                                                        BackupSimpleInfo si = clm3.listInfo.get(i);
                                                        m_snapshots.add(si);
                                                    }
                                                }

                                                // Fetched only after a successful snapshot listing;
                                                // on every other path m_msgUnpackFileInfo keeps its
                                                // previous value, which is null on a first run.
                                                m_msgUnpackFileInfo = backupdv.getUnpackedFileInfo(Common.BAK_EXTERD.UI,eMethod,strMachineName);
                                            } else {
                                                if(!bIsInterrupted)
                                                    sendNotify(new ActCmn.Notify() {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_enumsnapshot_failed));
                                                        }
                                                    });
                                            }
                                        }
                                    }
                                } else {
                                    if(!bIsInterrupted)
                                        sendNotify(new ActCmn.Notify() {
                                            @Override
                                            public void onNotify() {
                                                uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_enummachine_failed));
                                            }
                                        });
                                }
                            }
                        }

                        // The manager is only needed for this listing, so it is removed once the
                        // snapshots have been copied out or a step has failed.
                        if (bExistUserBk) {
                            if(!backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, eMethod))
                                if(!bIsInterrupted)
                                    sendNotify(new ActCmn.Notify() {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                        }
                                    });
                        }



                    }
                }else
                {

                    if(!bIsInterrupted)
                        sendNotify(new ActCmn.Notify() {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(SelectSnapshotAct.this,getResources().getString(R.string.notify_invalidmachine_failed));
                            }
                        });
                }


                // Posted on every path, including cancel. It refreshes the grid, sets the
                // background text and closes the working dialog opened in onCreate.
                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        GridView gv = (GridView)findViewById(R.id.gridview);
                        GridViewAdapter gva = (GridViewAdapter)gv.getAdapter();
                        gva.notifyDataSetChanged();

                        UIWRLayout rlo = (UIWRLayout)findViewById(R.id.bkg);
                        // The "no snapshot" text shows when there are no snapshots and no usable
                        // unpacked info (null, or total size 0), or in RESTORE state with no
                        // snapshots. Otherwise the text is cleared.
                        if(m_snapshots.isEmpty() && (m_msgUnpackFileInfo == null || m_msgUnpackFileInfo.lFileTotalSize == 0 || sharedv.getBRWorkState()==Common.CORE_LOGIC_WORK_STATE.RESTORE)) {
                            rlo.setBackgroundText(getResources().getString(R.string.bkg_nobackupsnapshot));
                        }else{
                            rlo.setBackgroundText("");
                        }
                        hideWorkingDlg();

                    }
                });

                // Ends this thread's message loop once m_r returns, so Looper.loop in run returns
                // and the Join in exitDataThread can finish; quitSafely needs API 18 and up.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Looper.myLooper().quitSafely();
                } else {
                    Looper.myLooper().quit();
                }
                SignatureMgr.getInstance().setNeedSave();

                // After a cancel, the screen is closed through the UI thread and the flag is
                // reset. exitDataThread resets it again after its Join returns.
                if (bIsInterrupted) {
                    sendNotify(new ActCmn.Notify() {
                        @Override
                        public void onNotify() {
                            finish();
                        }
                    });
                    bIsInterrupted = false;
                }

            }
        };

        @Override
        public void run() {
            super.run();
            // A Looper is prepared because the Handler needs one on this thread; m_r therefore
            // runs on the worker and not on the UI thread.
            Looper.prepare();
            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);
            Looper.loop();
        }

    }

    /**
     * Wraps the notify in a pooled Message as obj and sends it to m_h, which is built with the
     * activity; the onNotify bodies that touch views and dialogs are run from there instead of
     * from the worker.
     */
    final void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Cells are the optional unpacked-files entry at position 0, followed by the snapshots in
     * reverse list order.
     */
    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            // Returns the snapshot count plus one when the unpacked entry shows: only in BROWSE
            // state with unpacked info whose total size is above 0. For example, BROWSE with 3
            // snapshots and a 10 MB unpacked size gives 4.
            synchronized (m_snapshots) {
                boolean bShowUnpackedFile = false;
                Common.CORE_LOGIC_WORK_STATE eState = AppMain.GetApplication().getLCC().GetShareDv().getBRWorkState();
                if(eState == Common.CORE_LOGIC_WORK_STATE.BROWSE)
                {
                    // 加载一个未打包项
                    if(m_msgUnpackFileInfo!=null && m_msgUnpackFileInfo.lFileTotalSize>0)
                        bShowUnpackedFile = true;
                    else
                        bShowUnpackedFile = false;
                }

                return (bShowUnpackedFile?1:0)+m_snapshots.size();
            }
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
            // Reuses the recycled cell when the grid supplies one; the click listener and tag are
            // always reset below, so stale ones do not carry over.
            if( convertView == null )
            {
                LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView=inflater.inflate(R.layout.widget_backuprestore_snapshotnode,parent,false);
            }


            // The same rule as getCount, worked out again so positions match the count the grid
            // was given.
            boolean bShowUnpackedFile = false;
            Common.CORE_LOGIC_WORK_STATE eState = AppMain.GetApplication().getLCC().GetShareDv().getBRWorkState();
            if(eState == Common.CORE_LOGIC_WORK_STATE.BROWSE)
            {
                // 加载一个未打包项
                if(m_msgUnpackFileInfo!=null && m_msgUnpackFileInfo.lFileTotalSize>0)
                    bShowUnpackedFile = true;
                else
                    bShowUnpackedFile = false;
            }

            if(bShowUnpackedFile)
            {
                if(position == 0)
                {
                    TextView tv;
                    tv = (TextView)convertView.findViewById(R.id.name);
                    tv.setText(R.string.unpack_file_title);
                    int nTotalCount = 0;
                    // Adds up type slots 1 to 15. Slots 1, 2, 3, 5 and 13 add at most 1 each, and
                    // the others add their full file count. For example, slot 1 = 40 and slot 4 =
                    // 3 gives 1 + 3 = 4.
                    for(int n=1;n<16;n++){
                        // 这几种类型只要存在就按一项计数
                        if(n!=1 && n!=2 && n!=3 && n!=5 && n!=13)
                            nTotalCount+=m_msgUnpackFileInfo.arrTypeFileCount[n];
                        else
                            nTotalCount+=m_msgUnpackFileInfo.arrTypeFileCount[n]>0?1:0;
                    }
                    tv = (TextView)convertView.findViewById(R.id.fileinfo);
                    tv.setText(String.valueOf(nTotalCount)+getResources().getString(R.string.combine_unit_files)+getResources().getString(R.string.combine_mid_stick)+ Util.getSizeDisplayString(m_msgUnpackFileInfo.lFileTotalSize));

                    ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
                    iv.setImageBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_snapshot));
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            synchronized (m_snapshots) {
                                AppMain am = (AppMain) SelectSnapshotAct.this.getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                final ShareDriver sharedv = lcc.GetShareDv();
                                // Records the choice as snapshot -1 with the unpacked-list flag
                                // set, then opens ContentFilterAct for a result, which
                                // onActivityResult handles.
                                sharedv.setBRSelectSnapshot(-1);
                                sharedv.setSelectUnpackedFileList(true);

                                Intent itt = new Intent(SelectSnapshotAct.this,ContentFilterAct.class);
                                SelectSnapshotAct.this.startActivityForResult(itt,0);
                            }
                        }
                    });
                }
                // Moves snapshot positions down by one so they start at 0; the unpacked cell
                // becomes -1 and skips the snapshot binding below.
                position--;
            }
            if(position>= 0) {
                synchronized (m_snapshots) {
                    TextView tv;

                    tv = (TextView) convertView.findViewById(R.id.name);
                    // Reverse mapping: position 0 reads the last element. For example, with 5
                    // snapshots, position 0 reads index 4 and position 4 reads index 0.
                    BackupSimpleInfo si = m_snapshots.get(m_snapshots.size() - position - 1);

                    // Shows the first 19 characters of the backup time's string form.
                    tv.setText(si.timeBackup.toString().substring(0, 19));

                    // 因为我们拆分了实际备的文件信息，所以这里我们需要显示出增量的文件数目和大小
                    // 但是为了兼容性我们还是需要检查一下文件的版本，以做下兼容
                    int nFileCount;
                    long lFileSize;
                    // Snapshots with version code 2 or higher show their nFileInCount and
                    // lFileInSize fields; older ones show the modify count and size instead.
                    if (si.nVersionCode >= 2) {
                        nFileCount = si.nFileInCount;
                        lFileSize = si.lFileInSize;
                    } else {
                        nFileCount = si.nFileCountModify;
                        lFileSize = si.lFileSizeModify;
                    }

                    tv = (TextView) convertView.findViewById(R.id.fileinfo);
                    tv.setText(String.valueOf(nFileCount) + getResources().getString(R.string.combine_unit_files) + getResources().getString(R.string.combine_mid_stick) + Util.getSizeDisplayString(lFileSize));

                    ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
                    // A snapshot flagged bPartFail gets the broken icon; all others get the normal
                    // one.
                    if (si.bPartFail)
                        iv.setImageBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_snapshot_broken));
                    else
                        iv.setImageBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_snapshot));
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index comes from the cell's Tag, not from a captured position,
                            // and goes through the same reverse mapping used to bind the cell.
                            Tag tag = (Tag) v.getTag();
                            synchronized (m_snapshots) {
                                AppMain am = (AppMain) SelectSnapshotAct.this.getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                final ShareDriver sharedv = lcc.GetShareDv();
                                sharedv.setBRSelectSnapshot(m_snapshots.get(m_snapshots.size() - tag.nIndex - 1).nSnapshotIndex);
                                sharedv.setSelectUnpackedFileList(false);

                                Intent itt = new Intent(SelectSnapshotAct.this,ContentFilterAct.class);
                                SelectSnapshotAct.this.startActivityForResult(itt,0);
                            }
                        }
                    });
                }

            // Set on every cell after binding; the unpacked cell is tagged -1, and its own click
            // handler never reads the tag.
            convertView.setTag(new Tag(position));

            return convertView;
        }
    }



    /**
     * Called on the UI thread, which blocks until the worker ends. It raises bIsInterrupted,
     * interrupts the data operation logic, joins the worker and then clears the backup driver's
     * interrupt flag. Returns true only when a live worker was stopped, and false when none was
     * running.
     */
    public boolean exitDataThread()
    {
        if (m_selectsnapshotthd != null && m_selectsnapshotthd.isAlive()) {
            bIsInterrupted =true;
            AppMain.GetApplication().getLCC().GetDataOperationLogic().interrupt();
            m_selectsnapshotthd.Join();
            AppMain.GetApplication().getLCC().GetBackupDv().removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
            bIsInterrupted =false;
            return true;
        }
        return false;
    }

}
