/*
 * Shows a grid of the machines that hold backups for the current backup method and lets the user
 * pick one. onCreate starts UISelectMachineThread, which runs on its own looper thread: it opens a
 * user backup manager, reconciles machine show names with the enumerated machines (adding this
 * device if it is missing), fills m_machineShowNames and m_machines, releases the manager and
 * hands UI work back through sendNotify. GridViewAdapter reads the two lists under their locks.
 * Tapping a node records the machine, then either opens SelectSnapshotAct or, in backup state,
 * runs UIClickMachineThread, which selects the machine and opens ContentFilterAct. m_thdCurrent
 * tracks the running worker so the back key on a working dialog can interrupt and join it through
 * exitDataThread.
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
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.BAK_EXTERD;
import com.lorsalix.backuphelper.Common.Common.BAK_METHOD;
import com.lorsalix.backuphelper.Common.Common.CORE_LOGIC_WORK_STATE;
import com.lorsalix.backuphelper.Common.Common.WORK_STATE;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectMachineAct extends ActivityEx{

    /**
     * Worker that enumerates and reconciles machines; a new one is created by each refreshContent
     * call.
     */
    private UISelectMachineThread m_selectmachinethd;

    /**
     * Worker started from a grid tap in backup state to select the tapped machine before moving on
     * to content filtering.
     */
    private UIClickMachineThread m_threadClickMachine;
    /**
     * The most recently started worker, either the select or the click thread; exitDataThread acts
     * on it only while it is alive.
     */
    public ThreadEx m_thdCurrent;

    /**
     * Shared by both cancelable working dialogs. Releasing back stops and joins the running
     * worker. Returning false leaves the key unconsumed, so the dialog still gets its own back
     * handling.
     */
    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
                exitDataThread();
            }
            return false;
        }
    };

    /**
     * Full info per machine, rebuilt by the select worker while holding this list's lock; the
     * adapter looks entries up here by machine name to show backup times and counts.
     */
    ArrayList<MachineInfo> m_machines = new ArrayList<MachineInfo>();
    /**
     * Display entries, one per grid cell; grid positions and Tag.nIndex index into this list, and
     * the select worker replaces it with the freshly enumerated list.
     */
    ArrayList<MachineShowName> m_machineShowNames = new ArrayList<MachineShowName>();
    /**
     * True only while exitDataThread is stopping a worker. Workers check it to drop failure
     * notices, and the select worker checks it to queue finish().
     */
    boolean m_bIsInterrupt = false;

    ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bak_selectmachine);

        // The adapter is attached before any data exists; getCount reports zero until the worker
        // has filled m_machines.
        GridView gv = (GridView)findViewById(R.id.gridview);
        GridViewAdapter gva = new GridViewAdapter();
        gv.setAdapter(gva);

        // The destroy button in the title bar is offered only for the CLOUD and LOCAL methods.
        Common.BAK_METHOD eMethod = AppMain.GetApplication().getLCC().GetShareDv().getBRMethod();
        if (eMethod == Common.BAK_METHOD.CLOUD || eMethod == Common.BAK_METHOD.LOCAL) {
            // The layout is inflated with the container as parent for its layout params but not
            // attached (false), then added explicitly below.
            LayoutInflater m_inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup parent = (ViewGroup) findViewById(R.id.customLayRight);
            View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_destroy_right, parent, false);
            ViewGroup titleLayRight = (ViewGroup) findViewById(R.id.customLayRight);
            titleLayRight.addView(lay_titlebar_right);

            // Looked up across the whole activity, so this is whichever lay_title view the layouts
            // now contain, normally the one just inflated.
            View btn_destroy = findViewById(R.id.lay_title);
            btn_destroy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens until the user confirms; OK shows a blocking working dialog
                    // and runs the destroy off the UI thread.
                    Util.ShowOKCancelDialog(SelectMachineAct.this,
                            R.string.dlg_text_content_destroy,
                            new Util.OKCancelDialogOnClickListener() {
                                @Override
                                public void OnOKClick(DialogEx dlg, View view) {
                                    SelectMachineAct.this.showWorkingDlg(getResources().getString(R.string.workingdlg_cmn_destroy));

                                    // Calls destroyPFS for the current method and reports the
                                    // outcome through notices, because the result must be shown on
                                    // the UI thread.
                                    class ThreadDestroyPFS extends ThreadEx {
                                        public ThreadDestroyPFS() {
                                            super("ThreadDestroyPFS");
                                        }
                                        @Override
                                        public void run() {
                                            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                            BackupDriver backupdv = lcc.GetBackupDv();
                                            ShareDriver sharedv = lcc.GetShareDv();
                                            UIDriver uidv = lcc.GetUIDv();
                                            String strAccount = "";

                                            BAK_METHOD bakmethod = sharedv.getBRMethod();
                                            // Only the cloud method needs the account; for the
                                            // local method the empty account string is passed.
                                            if (sharedv.getBRMethod() == BAK_METHOD.CLOUD) {
                                                strAccount = lcc.getUserSharedPerfs().getAccount();
                                            }

                                            // On failure the user gets a failure notice and stays
                                            // here. On success the notice is followed by finish(),
                                            // since the listed machines no longer apply.
                                            if (backupdv.destroyPFS(BAK_EXTERD.UI, bakmethod, strAccount) == false) {
                                                class NotifyImpl extends ActCmn.Notify  {
                                                    public void onNotify() {
                                                        uidv.popSysNotify(SelectMachineAct.this,
                                                                getResources().getString(R.string.sysnotify_destroy_pfs_fail));
                                                    }
                                                };
                                                sendNotify(new NotifyImpl());
                                            }
                                            else {
                                                class NotifyImpl extends ActCmn.Notify  {
                                                    public void onNotify() {
                                                        uidv.popSysNotify(SelectMachineAct.this,
                                                                getResources().getString(R.string.sysnotify_destroy_pfs_success));
                                                        finish();
                                                    }
                                                };
                                                sendNotify(new NotifyImpl());
                                            }

                                            // Sent after the result notice on both paths. Notices
                                            // run in the order sent, so the dialog is hidden only
                                            // after the result has been shown.
                                            class NotifyImpl extends ActCmn.Notify  {
                                                public void onNotify() {
                                                    hideWorkingDlg();
                                                }
                                            };
                                            sendNotify(new NotifyImpl());
                                        }
                                    }

                                    new ThreadDestroyPFS().start();
                                }

                                @Override
                                public void OnCancelClick(DialogEx dlg, View view) {

                                }
                            });
                }
            });
        }

        // The dialog stays up until the worker's final notice hides it; the key listener lets back
        // cancel the enumeration.
        showCancelAbleWorkingDlg(getResources().getString(R.string.workingdlg_enummachine),m_dialogKeyListener);
        refreshContent();
    }

    /**
     * Any result other than RESULT_CANCELED from SelectSnapshotAct or ContentFilterAct is passed
     * up and closes this screen, so a finished flow unwinds through every level. A cancel simply
     * returns to the grid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode != RESULT_CANCELED ) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Starts a fresh select worker and makes it current. It does not stop a worker that is already
     * running.
     */
    public void refreshContent() {
        m_selectmachinethd = new UISelectMachineThread("UISelectMachineThread");
        m_selectmachinethd.start();
        
        m_thdCurrent = m_selectmachinethd;
    }


    /**
     * Carries the Notify objects that workers queue through sendNotify.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Wraps the notice in a pooled Message. Messages sent to one handler without delay are handled
     * first in, first out, so each worker's notices run in the order it sent them.
     */
    final void sendNotify(ActCmn.Notify n) {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Returns true only when a live worker was stopped. The join runs on the calling thread, the
     * UI thread when called from the key listener, so the UI waits until the worker returns. Any
     * notices the worker queued meanwhile run after this method has cleared m_bIsInterrupt and
     * removed the logic interrupt flag.
     */
    public boolean exitDataThread() {

        boolean exited = false;

        if(m_thdCurrent != null && m_thdCurrent.isAlive()) {
            m_bIsInterrupt = true;

            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            lcc.GetDataOperationLogic().interrupt();

            m_thdCurrent.Join();

            am.getLCC().GetBackupDv().removeDataOperationLogicInterruptFlag(BAK_EXTERD.UI);
            m_bIsInterrupt = false;

            exited = true;
        }

        return exited;
    }

    /**
     * Linear search of m_machines matching the machine name of the show entry. It returns null
     * when no machine has that name, and callers must handle that case.
     */
    public MachineInfo getMachineInfoByShowName(MachineShowName showName) {
        MachineInfo info;
        Iterator<MachineInfo> iterator = m_machines.iterator();
        while (iterator.hasNext()){
            info = iterator.next();
            if (AlgoString.isEqual(showName.strMachineName,info.strMachineName)) {
                return info;
            }
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////

    class GridViewAdapter extends BaseAdapter {
        private GridViewAdapter() {
        }

        /**
         * Reports zero while m_machines is empty even if show names exist, so no cell is built
         * without machine info. Example: 3 show names and 0 machines give 0 cells; 3 and 2 give 3
         * cells.
         */
        public int getCount() {

            synchronized (m_machines) {
                if (m_machines == null || m_machines.size() == 0) {
                    return 0;
                }
            }

            synchronized (m_machineShowNames) {
                return m_machineShowNames.size();
            }
        }

        /**
         * Cells are addressed only by position; no item object is exposed.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given and rebinds every field, because a recycled view still
         * holds the previous cell's text, tag and listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if ( convertView == null ) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_backuprestore_machinenode, parent, false );
            }

            synchronized (m_machineShowNames) {

                MachineShowName mshowName = m_machineShowNames.get(position);

                MachineInfo mi = getMachineInfoByShowName(mshowName);

                TextView tv = (TextView)convertView.findViewById(R.id.name);
                tv.setText(mshowName.strShowName);

                tv = (TextView)convertView.findViewById(R.id.timeinfo);

                // A show name with no matching machine, or a machine lacking either backup time,
                // triggers a dump of both lists to the log for diagnosis.
                if (mi == null || mi.timeFirstBackup == null || mi.timeLastBackup == null) {
                    Lg.e(String.format("SelectMachineAct::getView mi is null " +
                                    ",m_machineShowNames size is %d" +
                                    ",m_machines size is %d",
                            m_machineShowNames.size(),m_machines.size()));

                    for (int i = 0; i < m_machineShowNames.size(); i++) {
                        MachineShowName showName = m_machineShowNames.get(i);
                        Lg.e(String.format("SelectMachineAct::getView" +
                                        " showName index is %d" +
                                        ",showName.MechainName is %s" +
                                        ",showName.code is %s" +
                                        ",showName.showName is %s",
                                i,
                                showName.strMachineName,
                                showName.strMachineCode,
                                showName.strShowName));
                    }

                    for (int i = 0; i < m_machines.size(); i++) {
                        MachineInfo machineInfo = m_machines.get(i);
                        Lg.e(String.format("SelectMachineAct::getView index is %d" +
                                        ",machineInfo.machineName is %s",
                                i,
                                machineInfo.strMachineName));
                    }

                    // Without its info the machine is shown as one without backups.
                    mi = new MachineInfo();
                }

                // Keeps the first ten characters of each backup time's string form and joins the
                // first and last with the combine_mid_to text.
                tv.setText(mi.timeFirstBackup.toString().substring(0, 10) + getResources().getString(R.string.combine_mid_to) + mi.timeLastBackup.toString().substring(0, 10));

                tv = (TextView) convertView.findViewById(R.id.backupinfo);
                // Backup count followed by its unit text.
                tv.setText(String.valueOf(mi.nBackupCount) + getResources().getString(R.string.combine_backuptimes));

                tv = (TextView) convertView.findViewById(R.id.fileinfo);
                // File count with its unit, a separator, then the total size formatted by
                // Util.getSizeDisplayString.
                tv.setText(String.valueOf(mi.nFileCount) + getResources().getString(R.string.combine_unit_files) + getResources().getString(R.string.combine_mid_stick) + Util.getSizeDisplayString(mi.lFileSize));
            }
            ImageView iv = (ImageView)convertView.findViewById(R.id.icon);
            // The icon is decoded again on every bind, whether or not the view was reused.
            iv.setImageBitmap(BitmapFactoryEx.decodeResource(getResources(),R.mipmap.ic_machine));

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set at the end of getView, so a recycled
                    // view acts on the position it was bound to last.
                    Tag tag = (Tag)v.getTag();
                    synchronized (m_machineShowNames) {
                        AppMain am = (AppMain) getApplication();
                        LogicControlCenter lcc = am.getLCC();
                        ShareDriver sharedv = lcc.GetShareDv();
                        lcc.GetUIDv();

                        MachineShowName mshowName = m_machineShowNames.get(tag.nIndex);

                        // The chosen machine name is stored before branching; the click worker
                        // reads it back through getBRSelectMachine.
                        sharedv.setBRSelectMachine(mshowName.strMachineName);
                        // In backup state the machine must first be selected on a worker, which
                        // then opens ContentFilterAct. In any other state the snapshot list opens
                        // directly.
                        if(sharedv.getBRWorkState() == CORE_LOGIC_WORK_STATE.BACKUP){
                            showCancelAbleWorkingDlg(getResources().getString(R.string.pgr_tips_getdata),m_dialogKeyListener);
                            m_threadClickMachine = new UIClickMachineThread("clickMachineThread");
                            m_threadClickMachine.start();

                            m_thdCurrent = m_threadClickMachine;
                        }
                        else {
                            Intent itt = new Intent(SelectMachineAct.this, SelectSnapshotAct.class);
                            // Request code 0; the result is handled in onActivityResult.
                            startActivityForResult(itt, 0);
                        }
                    }
                }
            });
            convertView.setTag(new Tag(position));

            return convertView;
        }
    }
    ////////////////////////////////////////////////////////////////////////
    class UISelectMachineThread extends ThreadEx {

        /**
         * Runs as the only posted task on the worker's own looper. Each failure clears
         * bUserBkMgrOk so later steps are skipped, and failure notices are sent only when the run
         * was not interrupted.
         */
        private Runnable m_r = new Runnable() {
            public void run() {

                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                BackupDriver backupdv = lcc.GetBackupDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                UIDriver uidv = lcc.GetUIDv();

                // 枚举用户备份管理器并为其添加进程锁
                boolean bCreateUserBkMgr = false;
                // A null result means the managers could not be enumerated; the run skips straight
                // to the final grid refresh and dialog hide.
                CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(BAK_EXTERD.UI);
                String strAccount = "";
                final BAK_METHOD bakmethod = sharedv.getBRMethod();

                if ( clm == null ) {
                    if ( ! m_bIsInterrupt ) {
                        sendNotify(new ActCmn.Notify() {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                            }
                        });
                    }
                }
                else {

                    if (sharedv.getBRMethod() == BAK_METHOD.CLOUD) {
                        strAccount = usp.getAccount();
                    }

                    boolean bUserBkMgrOk = true;
                    // arrExist is indexed by the method's integer value. An existing manager for
                    // this method is first put into INTERRUPT state for the selected machine and
                    // deleted, so a new one can be created.
                    if (clm.arrExist[bakmethod.toInteger()]) {

                        backupdv.setWorkState(BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine(), WORK_STATE.INTERRUPT);

                        if ( backupdv.deleteUserBkMgr(BAK_EXTERD.UI,bakmethod) == false )
                        {
                            bUserBkMgrOk = false;
                            if ( ! m_bIsInterrupt ) {
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify() {
                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                    }
                                });
                            }
                        }
                    }

                    if ( bUserBkMgrOk ) {
                        AtomicBoolean abSuccess = new AtomicBoolean();
                        // The returned string id is the message shown on failure; success is
                        // reported only through abSuccess.
                        int nStrID = backupdv.createUserBkMgr(BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);
                        if ( ! abSuccess.get() ) {
                            bUserBkMgrOk = false;

                            if ( ! m_bIsInterrupt ) {
                                class NotifyImpl extends ActCmn.Notify {
                                    int nStrID;

                                    @Override
                                    public void onNotify() {
                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(nStrID));
                                    }
                                }
                                NotifyImpl ntf = new NotifyImpl();
                                ntf.nStrID = nStrID;
                                sendNotify(ntf);
                            }
                        }
                    }

                    if ( bUserBkMgrOk ) {

                        // Set once a manager exists, so the cleanup at the end deletes it even if
                        // a later step fails.
                        bCreateUserBkMgr = true;
                        AtomicBoolean bRet = new AtomicBoolean(false);
                        // First show-name pass. It only decides which enumerated machines still
                        // need a show entry, and a successful null result counts as an empty list.
                        ArrayList<MachineShowName> listShowName = backupdv.enumMachineShowName(BAK_EXTERD.UI,bakmethod,bRet);
                        if ( ! bRet.get() ) {
                            if (!m_bIsInterrupt) {
                                sendNotify(new ActCmn.Notify() {
                                    @Override
                                    public void onNotify() {
                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enummachinename_failed));
                                    }
                                });
                            }
                            bUserBkMgrOk = false;
                        }

                        if ( bUserBkMgrOk ) {

                            if ( listShowName == null ) {
                                listShowName = new ArrayList<MachineShowName>();
                            }

                            // Each machine without a show entry gets one only if it is the default
                            // machine (new UUID code, generic label) or the current device (its
                            // selected ID and display name); any other machine is skipped.
                            // Example: machines D (default), C (current) and X, with no entries,
                            // add entries for D and C only. A failed add ends the loop.
                            CLMEnumMachine.Core2Ex clm1 = backupdv.enumMachine(BAK_EXTERD.UI, bakmethod, null);
                            if ( clm1 == null ) {
                                if ( ! m_bIsInterrupt ) {
                                    sendNotify(new ActCmn.Notify() {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enummachine_failed));
                                        }
                                    });
                                }
                                bUserBkMgrOk = false;
                            }

                            if ( bUserBkMgrOk ) {

                                boolean bExistMachine = false;

                                if ( clm1.listInfo != null ) {

                                    Iterator<MachineInfo> it = clm1.listInfo.iterator();
                                    while (it.hasNext()) {
                                        MachineInfo temp = it.next();

                                        boolean bExistShowName = false;

                                        for (int i = 0; i < listShowName.size(); i++) {

                                            MachineShowName showName = listShowName.get(i);
                                            if ( showName.strMachineName.equals(temp.strMachineName) == true ) {
                                                bExistShowName = true;
                                                break;
                                            }
                                        }

                                        if ( bExistShowName)
                                            continue;

                                        MachineShowName showName = null;
                                        if (temp.strMachineName.equals(sharedv.getDefaultMachineName())) {
                                            showName = new MachineShowName();
                                            showName.strMachineName = temp.strMachineName;
                                            AlgoUUID uuid = new AlgoUUID();
                                            uuid.generate();
                                            showName.strMachineCode = uuid.toString();
                                            showName.strShowName = getResources().getString(R.string.widget_text_machine);
                                        } else if (temp.strMachineName.equals(sharedv.getCurrentMachineUniqueName())) {
                                            showName = new MachineShowName();
                                            showName.strMachineName = temp.strMachineName;
                                            showName.strMachineCode = sharedv.getBRSelectMachineID();
                                            showName.strShowName = sharedv.getBRMachineDisplayName();
                                        } else {
                                            continue;
                                        }

                                        if (false == backupdv.addMachineShowName(BAK_EXTERD.UI, bakmethod, showName, true)) {

                                            if (!m_bIsInterrupt) {
                                                sendNotify(new ActCmn.Notify() {

                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_alter_enummachinename_failed));
                                                    }
                                                });
                                            }

                                            break;
                                        } else {
                                            listShowName.add(showName);
                                        }
                                    }

                                    // Looks for an entry whose code equals the selected machine
                                    // ID. When listInfo is null this is not checked, bExistMachine
                                    // stays false, and the current device is created below.
                                    for (int j = 0; j < listShowName.size(); ++j) {

                                        MachineShowName showName = listShowName.get(j);

                                        if (AlgoString.isEqual(showName.strMachineCode,sharedv.getBRSelectMachineID())) {

                                            bExistMachine = true;
                                            break;
                                        }
                                    }
                                }

                                // Creates the current device as a machine, then registers its show
                                // entry with the selected ID and display name. Failing either step
                                // ends the run without filling the lists.
                                if (bExistMachine == false) {
                                    // 如果之中没有本机，则创建本机

                                    if (backupdv.createMachine(BAK_EXTERD.UI, bakmethod, sharedv.getCurrentMachineUniqueName()) == false) {
                                        if (!m_bIsInterrupt) {
                                            sendNotify(new ActCmn.Notify() {
                                                @Override
                                                public void onNotify() {
                                                    uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_createmachine_failed));
                                                }
                                            });
                                        }
                                        bUserBkMgrOk = false;
                                    } else {

                                        MachineShowName showName = new MachineShowName();
                                        showName.strMachineName = sharedv.getCurrentMachineUniqueName();
                                        showName.strMachineCode = sharedv.getBRSelectMachineID();
                                        showName.strShowName = sharedv.getBRMachineDisplayName();

                                        if (backupdv.addMachineShowName(BAK_EXTERD.UI, bakmethod, showName, true) == false) {
                                            if (!m_bIsInterrupt) {
                                                sendNotify(new ActCmn.Notify() {
                                                    @Override
                                                    public void onNotify() {
                                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_alter_enummachinename_failed));
                                                    }
                                                });
                                            }
                                            bUserBkMgrOk = false;
                                        }
                                    }
                                }

                                if (bUserBkMgrOk) {

                                    AtomicBoolean bRet1 = new AtomicBoolean(false);
                                    // Second show-name pass. Its result becomes the grid's list,
                                    // so it includes the entries added above.
                                    m_machineShowNames = backupdv.enumMachineShowName(BAK_EXTERD.UI, bakmethod, bRet1);
                                    if ( ! bRet1.get() ) {

                                        if ( ! m_bIsInterrupt ) {
                                            sendNotify(new ActCmn.Notify() {
                                                @Override
                                                public void onNotify() {
                                                    uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enummachinename_failed));
                                                }
                                            });
                                        }

                                        bUserBkMgrOk = false;
                                    }
                                    else {

                                        if ( m_machineShowNames == null ) {
                                            m_machineShowNames = new ArrayList<MachineShowName>();
                                        }
                                        else {
                                            for (int i = 0; i < m_machineShowNames.size(); i++) {

                                                MachineShowName showName = m_machineShowNames.get(i);
                                                // Default-machine entries always show the generic
                                                // widget label, whatever name is stored for them.
                                                if (AlgoString.isEqual(showName.strMachineName, sharedv.getDefaultMachineName())) {

                                                    showName.strShowName = getResources().getString(R.string.widget_text_machine);
                                                }
                                            }

                                            // Third machine enumeration, which fills m_machines
                                            // under its lock. A null element clears the show names
                                            // and stops, so the grid ends up empty rather than
                                            // showing a partial list.
                                            CLMEnumMachine.Core2Ex clm2 = backupdv.enumMachine(BAK_EXTERD.UI, bakmethod, null);
                                            if ( clm2 != null ) {

                                                synchronized (m_machines) {

                                                    m_machines.clear();

                                                    for (int j = 0; j < clm2.listInfo.size(); j++) {

                                                        MachineInfo mi = clm2.listInfo.get(j);
                                                        if (mi == null) {
                                                            Lg.e("SelectMachineAct::GetMachineInfo mi info is null");
                                                            m_machineShowNames.clear();
                                                            break;
                                                        }
                                                        m_machines.add(mi);
                                                    }
                                                }
                                            }
                                            else {

                                                if ( ! m_bIsInterrupt ) {
                                                    sendNotify(new ActCmn.Notify() {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enummachine_failed));
                                                        }
                                                    });
                                                }

                                                bUserBkMgrOk = false;
                                                // Without machine info no cell can be bound, so the
                                                // show names are dropped too.
                                                m_machineShowNames.clear();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // 解锁用户备份管理器的进程锁
                if ( bCreateUserBkMgr ) {

                    if ( backupdv.deleteUserBkMgr(BAK_EXTERD.UI,bakmethod) == false ) {

                        if ( ! m_bIsInterrupt) {
                            sendNotify(new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            });
                        }
                    }
                }

                // Rebinds the grid and sets the background text: the no-backup-machine message
                // when m_machines is empty, and blank otherwise.
                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {
                        GridView gv = (GridView)findViewById(R.id.gridview);
                        GridViewAdapter gva = (GridViewAdapter)gv.getAdapter();
                        gva.notifyDataSetChanged();

                        UIWRLayout rlo = (UIWRLayout)findViewById(R.id.bkg);
                        if(m_machines.isEmpty()){
                            rlo.setBackgroundText(getResources().getString(R.string.bkg_nobackupmachine));
                        }
                        else{
                            rlo.setBackgroundText("");
                        }
                    }
                });

                sendNotify(new ActCmn.Notify() {
                    @Override
                    public void onNotify() {

                        hideWorkingDlg();
                    }
                });

                // A run stopped by back closes the screen. The check reads the flag here on the
                // worker, while exitDataThread is still joining.
                if(m_bIsInterrupt){
                    sendNotify(new ActCmn.Notify() {
                        @Override
                        public void onNotify() {

                            finish();
                        }
                    });
                }

                // Quitting from inside the posted task lets Looper.loop in run return once this
                // task ends, so the thread finishes; quitSafely is used from API 18, where it
                // exists.
                if (Build.VERSION.SDK_INT >= 18) {
                    Looper.myLooper().quitSafely();
                }
                else {
                    Looper.myLooper().quit();
                }

                // Called on every path, including failure and interruption.
                SignatureMgr.getInstance().setNeedSave();
                return;
            }
        };

        public UISelectMachineThread(String strThreadName){
            super(strThreadName);
        }
        /**
         * Prepares a looper on this thread, posts m_r and loops until m_r quits it. m_r therefore
         * runs on this worker with a looper present.
         */
        public void run() {
            super.run();

            Looper.prepare();

            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);
            Looper.loop();
        }
    }
    ////////////////////////////////////////////////////////////////////////
    private class UIClickMachineThread extends ThreadEx{
        /**
         * Same manager handling as the select worker, then selectMachine for the machine stored at
         * tap time. bSucceed records whether any step failed, and only a full success leads on to
         * ContentFilterAct.
         */
        private Runnable m_r = new Runnable() {

            @Override
            public void run() {
                AppMain am = (AppMain)getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                BackupDriver backupdv = lcc.GetBackupDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                final BAK_METHOD bakmethod = sharedv.getBRMethod();

                final UIDriver uidv = lcc.GetUIDv();

                CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(BAK_EXTERD.UI);

                String strAccount = "";
                boolean bCreateUserBkMgr = false;

                boolean bSucceed = true;

                if ( clm == null ) {
                    bSucceed = false;

                    if ( ! m_bIsInterrupt ) {
                        sendNotify(new ActCmn.Notify() {

                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                            }
                        });
                    }
                }
                else {

                    if (sharedv.getBRMethod() == BAK_METHOD.CLOUD) {
                        strAccount = usp.getAccount();
                    }

                    boolean bUserBkMgrOk = true;

                    // As in the select worker, an existing manager for this method is interrupted
                    // and deleted before a new one is created.
                    if ( clm.arrExist[bakmethod.toInteger()] ) {
                        backupdv.setWorkState(BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine(), WORK_STATE.INTERRUPT);

                        if ( backupdv.deleteUserBkMgr(BAK_EXTERD.UI,bakmethod) == false ) {

                            bSucceed = false;
                            bUserBkMgrOk = false;
                            sendNotify(new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            });
                        }
                    }

                    if ( bUserBkMgrOk ) {
                        AtomicBoolean abSuccess = new AtomicBoolean();
                        int nStrID = backupdv.createUserBkMgr(BAK_EXTERD.UI, bakmethod, strAccount, null,abSuccess);
                        if ( ! abSuccess.get() ) {
                            bSucceed = false;
                            bUserBkMgrOk = false;

                            if ( ! m_bIsInterrupt ) {
                                class NotifyImpl extends ActCmn.Notify {
                                    int nStrID;

                                    @Override
                                    public void onNotify() {
                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(nStrID));
                                    }
                                }
                                NotifyImpl   ntf = new NotifyImpl();
                                ntf.nStrID = nStrID;
                                sendNotify(ntf);
                            }
                        }
                    }

                    if ( bUserBkMgrOk ) {
                        bCreateUserBkMgr = true;
                        // Applies the machine name stored by the grid tap to the new manager.
                        if ( backupdv.selectMachine(BAK_EXTERD.UI,sharedv.getBRMethod(),sharedv.getBRSelectMachine()) == false ) {
                            bSucceed = false;

                            if ( ! m_bIsInterrupt ) {
                                sendNotify(new ActCmn.Notify() {

                                    @Override
                                    public void onNotify() {
                                        uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_selectmachine_failed));
                                    }
                                });
                            }
                        }
                    }
                }

                // 解锁用户备份管理器的进程锁
                if ( bCreateUserBkMgr ) {

                    // 不论CreateUserBkMgr或者SelectMachine是否执行成果都应该删除UserBkMgr
                    // 以免留下其他代码没有处理的未删除过UserBkMgr
                    if ( backupdv.deleteUserBkMgr(BAK_EXTERD.UI,bakmethod) == false ) {
                        
                        // A failed cleanup also counts as failure, so ContentFilterAct is not
                        // opened.
                        bSucceed = false;

                        if ( ! m_bIsInterrupt) {
                            sendNotify(new ActCmn.Notify() {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(SelectMachineAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            });
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= 18) {
                    Looper.myLooper().quitSafely();
                }
                else {
                    Looper.myLooper().quit();
                }

                SignatureMgr.getInstance().setNeedSave();

                // The result is copied into a final local so the notice class can read it on the
                // UI thread. A run cancelled by back counts as failed here, because exitDataThread
                // clears m_bIsInterrupt before the notice runs.
                final boolean bFinalSucceed = bSucceed && ! m_bIsInterrupt;
                // Runs on the UI thread after the worker ends. It always hides the dialog, opens
                // ContentFilterAct only on success without interruption, and clears any interrupt
                // flag still set.
                class NotifyImpl extends ActCmn.Notify {

                    @Override
                    public void onNotify() {
                        hideWorkingDlg();

                        if ( ! m_bIsInterrupt && bFinalSucceed) {
                            Intent itt = new Intent(SelectMachineAct.this, ContentFilterAct.class);
                            startActivityForResult(itt, 0);
                        }

                        if(m_bIsInterrupt){
                            m_bIsInterrupt = false;
                        }
                    }
                };

                sendNotify(new NotifyImpl());
            }
        };

        public UIClickMachineThread(String strThreadName){
            super(strThreadName);
        }
        public void run() {
            super.run();

            Looper.prepare();

            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);
            Looper.loop();
        }
    }

    ////////////////////////////////////////////////////////////////////////

    private class Tag {
        /**
         * Grid position of the cell at bind time, read back by the click listener to pick the show
         * entry.
         */
        public int nIndex;
        public Tag(int nIndex) {
            this.nIndex = nIndex;
        }
    }
}
