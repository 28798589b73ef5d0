package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupMainAct extends ActivityEx {

    // Hides every grid item that follows nType; item 0 is never touched.
    public void hideGrid(int[] items, int nType, boolean bNeedAn)
    {
        for (int i = nType + 1; i < 7; ++i) {
            if (i == 0) {
                continue;
            }
            m_items[i].hideItem(bNeedAn);
        }
    }

    /**
     * Shows exactly the grid slots listed in items, for slots 1 to 6, and hides the rest. The slot
     * equal to nType is refreshed but not re-displayed or re-filled with grid content. For
     * example, with items {1,3} and nType 3, slot 1 is displayed and filled, slot 3 only gets its
     * item content and shared data, and slots 2, 4, 5 and 6 are hidden.
     */
    public void displayGird(int[] items, int nType, boolean bNeedAn)
    {
        for (int i = 0; i < 7; ++i) {
            if (i == 0) {
                continue;
            }
            boolean bneedDisplay = false;
            for (int j = 0; j < items.length; ++j) {
                if (i == items[j]) {
                    bneedDisplay = true;
                    break;
                }
            }
            if (bneedDisplay == false)
                m_items[i].hideItem(bNeedAn);
            else {
                if (i == nType) {
                    m_items[i].setItemContent(m_arrBakData[i]);
                    m_items[i].setItemDataToShared(m_arrBakData[i]);
                } else {
                    m_items[i].displayItem(bNeedAn);
                    m_items[i].setGridContent(m_arrBakData[i]);
                    m_items[i].setItemContent(m_arrBakData[i]);
                    m_items[i].setItemDataToShared(m_arrBakData[i]);
                }
            }
        }
        // The list is remembered so updateUI can redraw the same slot set.
        m_currentUI = items;
    }

    /**
     * Rebuilds the grid, the caption and the main button for the current work state and backup
     * method. It also installs a fresh click listener each time it is called.
     */
    public void updateUI()
    {
        refreshGird(m_currentUI);
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();
        TextView tv;
        Button btn = (Button)findViewById(R.id.button);

        switch (sharedv.getBRWorkState()) {
            case BACKUP:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_backuplocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_backupcloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_backuppc);
                        break;
                }
                btn.setText(R.string.widget_text_beginbackup);
            }
            break;
            case RESTORE:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_restorelocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_restorecloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_restorepc);
                        break;
                }
                btn.setText(R.string.widget_text_beginrestore);
            }
            break;
            case BROWSE:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                if (sharedv.getSelectUnpackedFileList())
                    tv.setText(R.string.title_act_contentfilter_unpackedfile);
                else {

                    switch (sharedv.getBRMethod()) {
                        case LOCAL:
                            tv.setText(R.string.title_act_contentfilter_browselocal);
                            break;
                        case CLOUD:
                            tv.setText(R.string.title_act_contentfilter_browsecloud);
                            break;
                        case PC:
                            tv.setText(R.string.title_act_contentfilter_browsepc);
                            break;
                    }
                }
                btn.setText(R.string.widget_text_exitbrowse);
            }
            break;
            case DEVICE_COPY:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                tv.setText(R.string.title_act_contentfilter_devicecopy);
                btn.setText(R.string.widget_text_begindevicecopy);
            }
            break;
        }
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                UIDriver uidv = lcc.GetUIDv();
                // A device copy in client mode skips the filter check entirely and opens the
                // display screen straight away.
                if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getBRDeviceCopyModeServer() == false) {
                    Intent intentDeviceCopy = new Intent(BackupMainAct.this, DeviceCopyDisplayAct.class);
                    int nRequestCode = 269549574;
                    intentDeviceCopy.putExtra("requestcode", nRequestCode);
                    startActivityForResult(intentDeviceCopy, 8);
                    return;
                }
                // Every state except BROWSE needs at least one filter bit selected before it can
                // continue.
                if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE && nCurrentFilter == 0) {
                    uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.sysnotify_contentfilter_selectnothing));
                    return;
                }
                SelectDetailInfo selectDetailInfo = new SelectDetailInfo();
                // Slot 6's child list must hold at least 16 entries. Each entry is recorded
                // against the current filter before the next screen reads the shared selection.
                for (int i = 0; i < 16; ++i) {
                    DataChildContent data = (DataChildContent)m_arrBakData[6].childs.get(i);
                    selectDetailInfo.FillInfo(i, nCurrentFilter, data.infoSelectSummary, data.infoSrc);
                }
                // The info is stored under ContentFilterAct's nested class name, which is the key
                // other screens use to find it.
                sharedv.putShareData(ContentFilterAct.SelectDetailInfo.class.getName(), selectDetailInfo);
                Intent intentBak = null;
                int nRequestCode = -1;
                switch (sharedv.getBRWorkState()) {
                    case BACKUP:
                        // The filter is saved both to the shared driver for the upcoming run and
                        // to per-method preferences, so the next session can restore the last
                        // choice.
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                            usp.setLastBackupLocalFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                            usp.setLastBackupCloudFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                            usp.setLastBackupPCFilter(nCurrentFilter);
                        nRequestCode = 269549569;
                        intentBak = new Intent(BackupMainAct.this, BackupRestoreDisplayAct.class);
                        break;
                    case RESTORE:
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                            usp.setLastRestoreLocalFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                            usp.setLastRestoreCloudFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                            usp.setLastRestorePCFilter(nCurrentFilter);
                        intentBak = new Intent(BackupMainAct.this, BackupRestoreDisplayAct.class);
                        nRequestCode = 269549570;
                        break;
                    case BROWSE:
                        break;
                    case DEVICE_COPY:
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRDeviceCopyModeServer())
                            usp.setLastDeviceCopyServerFilter(nCurrentFilter);
                        else
                            usp.setLastDeviceCopyClientFilter(nCurrentFilter);
                        intentBak = new Intent(BackupMainAct.this, DeviceCopyDisplayAct.class);
                        nRequestCode = 269549573;
                        break;
                }
                // BROWSE leaves intentBak null, and that branch only finishes the activity, so the
                // intent is never used there.
                if (intentBak != null)
                    intentBak.putExtra("requestcode", nRequestCode);
                // BACKUP and RESTORE start their screen with request code 7 and DEVICE_COPY with
                // 8. RESTORE first asks for a restore mode in a modal dialog.
                switch (sharedv.getBRWorkState()) {
                    case BROWSE:
                        finish();
                        break;
                    case RESTORE:
                    {
                        final DialogEx dlg = DialogEx.createModalDialog(BackupMainAct.this, R.layout.dialog_selectrestoremode, false);
                        final View dlgview = dlg.getContentView();
                        TextView tv = (TextView) dlgview.findViewById(R.id.text_caption);
                        tv.setText(R.string.dlg_text_content_restoremodetip);
                        TextView tvTips = (TextView)dlgview.findViewById(R.id.tips);
                        // The radio button and tip for the currently stored restore mode are
                        // preselected. Any other value leaves everything unchecked.
                        switch (sharedv.getBRRestoreMode()) {
                            case REPLACE:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.replace);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_replace);
                            }
                                break;
                            case MERGE_LOCALRESERVE:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.mergelocalreserve);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                            }
                                break;
                            case MERGE_LOCALDISCARD:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.mergelocaldiscard);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                            }
                                break;
                        }
                        final Intent inetntBakRestore = intentBak;
                        Button btn = (Button) dlgview.findViewById(R.id.btn_ok);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.replace);
                                // If no radio button is checked, INVALID is stored as the restore
                                // mode.
                                Common.RESTORE_MODE rm = Common.RESTORE_MODE.INVALID;
                                if (rbtn.isChecked())
                                    rm = Common.RESTORE_MODE.REPLACE;
                                RadioButton rbtn1 = (RadioButton) dlgview.findViewById(R.id.mergelocalreserve);
                                if (rbtn1.isChecked())
                                    rm = Common.RESTORE_MODE.MERGE_LOCALRESERVE;
                                RadioButton rbtn2 = (RadioButton) dlgview.findViewById(R.id.mergelocaldiscard);
                                if (rbtn2.isChecked())
                                    rm = Common.RESTORE_MODE.MERGE_LOCALDISCARD;
                                AppMain am = (AppMain) getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                BackupDriver backupdv = lcc.GetBackupDv();
                                ShareDriver sharedv = lcc.GetShareDv();
                                sharedv.setBRRestoreMode(rm);
                                // Any running work for this method and machine is interrupted
                                // before the restore screen starts.
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                                dlg.cancel();
                                startActivityForResult(inetntBakRestore, 7);
                            }
                        });
                        Button btn1 = (Button) dlgview.findViewById(R.id.btn_cancel);
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.cancel();
                            }
                        });
                        // These listeners only swap the tip text and its colour. The chosen mode
                        // is read from the radio buttons when OK is pressed.
                        Button btn2 = (Button) dlgview.findViewById(R.id.mergelocalreserve);
                        btn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                                tv.setTextColor(0xff10a020);
                            }
                        });
                        Button btn3 = (Button) dlgview.findViewById(R.id.mergelocaldiscard);
                        btn3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                                tv.setTextColor(0xffa08010);
                            }
                        });
                        Button btn4 = (Button) dlgview.findViewById(R.id.replace);
                        btn4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_replace);
                                tv.setTextColor(0xffa00000);
                            }
                        });
                        dlg.show();
                    }
                        break;
                    case BACKUP:
                        startActivityForResult(intentBak, 7);
                        break;
                    case DEVICE_COPY:
                        startActivityForResult(intentBak, 8);
                        break;
                }
            }
        });
    }

    /**
     * Notifies go through m_h, so each onNotify runs from the handler's message rather than on the
     * calling thread.
     */
    private void sendNotify(ActCmn.Notify n)
    {
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Prepares the user backup manager for the current method and stores the outcome in
     * m_bIsInitEnv. Failures never throw; they post a notify through the handler and leave
     * m_bIsInitEnv false.
     */
    private void createBkMgr()
    {
        AppMain am = AppMain.GetApplication();
        final LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        BackupDriver backupdv = lcc.GetBackupDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();
        final UIDriver uidv = lcc.GetUIDv();

        // A null result means enumeration failed, and no manager is touched in that case.
        CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
        if (clm == null) {
            class NotifyImpl extends ActCmn.Notify
            {
                public void onNotify()
                {
                    // While exitDataThread is interrupting the thread, failure popups are
                    // suppressed.
                    if (m_bIsInterrupt == false)
                        uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                }
            }
            sendNotify(new NotifyImpl());
            m_bIsInitEnv = false;
        } else {
            String strAccount;
            // 有些方法不用account
            if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                strAccount = usp.getAccount();
            else
                strAccount = "";
            // An existing manager for this method is stopped and deleted before a new one is
            // created. If the delete fails, creation is skipped entirely.
            if (clm.arrExist[sharedv.getBRMethod().toInteger()] == true) {
                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                if (backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                    class NotifyImpl extends ActCmn.Notify
                    {
                        public void onNotify()
                        {
                            if (m_bIsInterrupt == false)
                                uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                    m_bIsInitEnv = false;
                    return;
                }
            }
            AtomicBoolean abSuccess = new AtomicBoolean();
            // The result string ID is only meaningful on failure, where it becomes the notify
            // text. Success is read from abSuccess, not from this value.
            int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), strAccount, null, abSuccess);
            if (abSuccess.get() == false) {
                class NotifyImpl extends ActCmn.Notify {
                    int nStrID;

                    public void onNotify() {
                        if (m_bIsInterrupt == false)
                            uidv.popSysNotify(BackupMainAct.this, getResources().getString(nStrID));
                    }
                }
                NotifyImpl ntf = new NotifyImpl();
                ntf.nStrID = nStrID;
                sendNotify(ntf);
                m_bIsInitEnv = false;
                // m_bIsCreateBKM tracks whether this activity owns a manager, and releaseBkMgr
                // deletes only when it is true.
                m_bIsCreateBKM = false;
            } else {
                m_bIsCreateBKM = true;
                CLMEnumMachine.Core2Ex clmEnumMachine = backupdv.enumMachine(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), null);
                if (clmEnumMachine == null) {
                    class NotifyImpl extends ActCmn.Notify {
                        public void onNotify() {
                            if (m_bIsInterrupt == false)
                                uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_enummachine_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                    // Machine enumeration failed, so the manager just created is released again
                    // and m_bIsInitEnv keeps its earlier value.
                    releaseBkMgr();
                } else {
                    m_bIsInitEnv = true;
                }
            }
        }
    }

    /**
     * Deletes the manager only if this activity created it. On a failed delete the flag stays
     * true, so a later call retries.
     */
    private void releaseBkMgr()
    {
        if (m_bIsCreateBKM) {
            AppMain am = AppMain.GetApplication();
            final LogicControlCenter lcc = am.getLCC();
            ShareDriver sharedv = lcc.GetShareDv();
            BackupDriver backupdv = lcc.GetBackupDv();
            final UIDriver uidv = lcc.GetUIDv();

            class NotifyImpl extends ActCmn.Notify {
                public void onNotify() {
                    if (m_bIsInterrupt == false)
                        uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                }
            }
            if (backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                sendNotify(new NotifyImpl());
            } else
                m_bIsCreateBKM = false;
        }
    }

    /**
     * Stops the running data thread, if any, and waits for it. Returns true only when a live
     * thread was actually interrupted and joined; false when there was no thread or it had already
     * ended.
     */
    public boolean exitDataThread()
    {
        boolean bExit = false;
        if (m_thdCurrent == null || m_thdCurrent.isAlive() == false) {
        } else {
            // This is raised before the interrupt and join so that any notify the dying thread
            // posts meanwhile is suppressed rather than popped on screen.
            m_bIsInterrupt = true;
            AppMain.GetApplication().getLCC().GetDataOperationLogic().interrupt();
            m_thdCurrent.Join();
            // The backup driver's interrupt flag for the UI caller is cleared only after the join,
            // so the thread sees it for its whole shutdown and later work starts unflagged.
            AppMain.GetApplication().getLCC().GetBackupDv().removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
            bExit = true;
            // This is lowered only after the thread has ended, so later notifies are shown again.
            m_bIsInterrupt = false;
        }
        return bExit;
    }

    private boolean m_bIsInterrupt = false;

    /**
     * A grid child entry: its type, title and image resources, the source info, the selection
     * summary info, and whether it has a detail view.
     */
    static class DataChildContent extends DataChildCommon
    {
        int						nType;
        int						nTitleResource;
        int						nImageResource;
        Common.SingleInfo		infoSrc;
        Common.SingleInfo		infoSelectSummary;
        boolean					bHasDetail;
    }

    ThreadEx m_thdCurrent;

    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    boolean m_bIsInitEnv;
    boolean m_bIsCreateBKM;

    int nCurrentFilter;

    /**
     * The grid starts with the ITEMS_BAK slot set until displayGird replaces it.
     */
    private int[] m_currentUI = ITEMS_BAK;

    /**
     * Both arrays are indexed by grid slot 0 to 6, matching the loops in hideGrid and displayGird.
     */
    Item[] m_items = new Item[7];
    BakData[] m_arrBakData = new BakData[7];

    /**
     * Refills info from the loader that matches nType: 11 uses an image loader, 10 and 12 an AV
     * loader, and 14 an app loader. A null info returns true with nothing done. A matching type
     * with a null loader returns false and leaves info untouched. Any other type returns true
     * unchanged. On success, nCount equals the number of descriptions copied and info keeps a
     * reference to the loader.
     */
    public boolean initDetailData(int nType, Common.SingleInfo info, Object loader)
    {
        boolean bOK;
        bOK = true;
        if (info == null)
            return bOK;
        switch (nType) {
            case 11: {
                ImageLoader imageLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                imageLoader = (ImageLoader)loader;
                // info is cleared first, so entries are replaced rather than appended to an
                // earlier load.
                info.clear();
                for (int i = 0; i < imageLoader.getImageCount(); ++i)
                    info.listInfo.add(imageLoader.getImageDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
            case 10:
            case 12:
            {
                AVLoader avLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                avLoader = (AVLoader)loader;
                info.clear();
                for (int i = 0; i < avLoader.getAVCount(); ++i)
                    info.listInfo.add(avLoader.getAVDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
            case 14:
            {
                AppLoader appLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                appLoader = (AppLoader)loader;
                info.clear();
                for (int i = 0; i < appLoader.getAppCount(); ++i)
                    info.listInfo.add(appLoader.getAppDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
        }
        return bOK;
    }
}
