/*
 * Runs a background pass for the screen: it shows a working dialog, then on a worker thread
 * rebuilds the UI-side user backup manager for the selected backup method, selects the selected
 * machine in it, and deletes the manager again. The worker never touches views directly; each
 * outcome, success or failure, is wrapped in an ActCmn.Notify and sent as a Message to the
 * activity's handler m_h. The worker owns its own Looper only to run one posted Runnable, which
 * quits that looper when done so the thread ends. After the machine check passes, the run ends by
 * flagging SignatureMgr to save.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class FileBrowseAct extends ActivityEx {

    /**
     * Created with the activity; every Notify from the worker reaches the activity through this
     * handler as msg.obj.
     */
    private ActCmn.CmnHandler               m_h             = new ActCmn.CmnHandler();
    /**
     * Holds the worker most recently started by refreshContent; each call replaces it.
     */
    private UIFileBrowseThread              m_backupthd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bak_filebrowse);

        // The dialog stays up until a worker Notify calls hideWorkingDlg: the empty-machine one or
        // the final one after teardown.
        showWorkingDlg(getResources().getString(R.string.workingdlg_enumfile));
        refreshContent();
    }

    /**
     * Each call starts a fresh worker thread with its own looper, so repeated calls run repeated
     * passes.
     */
    public void refreshContent() {
        m_backupthd = new UIFileBrowseThread("UIFileBrowseThread");
        m_backupthd.start();
    }

    private void sendNotify(ActCmn.Notify n) {
        // Message.obtain takes a pooled Message; only obj is set, carrying the Notify for m_h to
        // act on.
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    private class UIFileBrowseThread extends ThreadEx {

        public UIFileBrowseThread(String strThreadName) {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            // A looper must be prepared on this thread before a Handler can be bound to it; post
            // queues m_r so it runs once loop starts, and loop blocks until m_r quits the looper.
            Looper.prepare();

            Handler h = new Handler(Looper.myLooper());
            h.post(m_r);

            Looper.loop();
        }

        private Runnable m_r = new Runnable() {
            @Override
            public void run() {
                AppMain               am        = (AppMain) getApplication();
                LogicControlCenter    lcc       = am.getLCC();
                ShareDriver           sharedv   = lcc.GetShareDv();
                BackupDriver          backupdv  = lcc.GetBackupDv();
                UIDriver              uidv      = lcc.GetUIDv();
                UserSharedPrefs       usp       = lcc.getUserSharedPerfs();

                // Read once; toInteger indexes clm.arrExist and the same value is passed to every
                // driver call below.
                Common.BAK_METHOD      bakmethod       = sharedv.getBRMethod();
                String                 strMachineName  = sharedv.getBRSelectMachine();

                // With no machine selected, nothing is created and the method returns early: the
                // dialog is hidden and the looper is quit, but the signature save flag is not
                // set.
                if (AlgoString.isEmpty(strMachineName)) {
                    class NotifyImpl extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_invalidmachine_failed));
                            hideWorkingDlg();
                        }
                    }
                    sendNotify(new NotifyImpl());
                    Looper.myLooper().quit();
                    return;
                }

                // Set only after createUserBkMgr reports success, so the teardown below deletes
                // only a manager this run created.
                boolean bCreateUserBkMgr = false;

                // A null result means the enumeration failed; nothing is created and control falls
                // through to the final notify.
                CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
                // Failures inside use break prepareMgr to skip straight to the teardown and final
                // notify.
                prepareMgr:
                if (clm == null) {
                    class NotifyImpl extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                } else {
                    String strAccount;
                    // Only the cloud method passes the stored account; other methods pass an empty
                    // account.
                    if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD) {
                        strAccount = usp.getAccount();
                    } else {
                        strAccount = "";
                    }

                    // If a manager already exists for this method, its work is interrupted and it
                    // is deleted before a new one is created; if that deletion fails, creation is
                    // skipped.
                    if(clm.arrExist[bakmethod.toInteger()]) {

                        // 首先把备份线程中断如果有后台线程正在运行
                        backupdv.setWorkState(Common.BAK_EXTERD.UI, bakmethod, sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);

                        // 删除备份管理器
                        if(!backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod)) {
                            class NotifyImpl extends ActCmn.Notify {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                                }
                            }
                            sendNotify(new NotifyImpl());
                            break prepareMgr;
                        }
                    }
                    // createUserBkMgr reports success through this out-parameter; its int return
                    // value is copied onto the failure notify.
                    AtomicBoolean abSuccess = new AtomicBoolean();
                    int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);
                    if(!abSuccess.get()) {
                        class NotifyImpl extends ActCmn.Notify {
                            int nStrID;

                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_createbackupmgr_failed));
                            }
                        }
                        NotifyImpl ntf = new NotifyImpl();
                        ntf.nStrID = nStrID;
                        sendNotify(ntf);
                        break prepareMgr;
                    }
                    bCreateUserBkMgr = true;

                    // Machine enumeration must succeed before selectMachine is tried with the name
                    // read at the start of the run.
                    CLMEnumMachine.Core2Ex clm1 = backupdv.enumMachine(Common.BAK_EXTERD.UI, bakmethod, null);
                    if (clm1 == null) {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_enummachine_failed));
                            }
                        }
                        sendNotify(new NotifyImpl());

                    } else {

                        if(!backupdv.selectMachine(Common.BAK_EXTERD.UI, bakmethod, strMachineName)) {
                            class NotifyImpl extends ActCmn.Notify {
                                @Override
                                public void onNotify() {
                                    uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_selectmachine_failed));
                                }
                            }
                            sendNotify(new NotifyImpl());
                        }
                    }
                }

                // Deletes the manager created above regardless of whether enumerating or selecting
                // the machine succeeded.
                if(bCreateUserBkMgr) {
                    if(!backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod)) {
                        class NotifyImpl extends ActCmn.Notify {
                            @Override
                            public void onNotify() {
                                uidv.popSysNotify(FileBrowseAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                            }
                        }
                        sendNotify(new NotifyImpl());
                    }
                }

                // Sent on every path past the machine check, so the working dialog is hidden even
                // after earlier failure notifies.
                class NotifyImpl extends ActCmn.Notify {
                    @Override
                    public void onNotify() {
                        hideWorkingDlg();
                    }
                }
                sendNotify(new NotifyImpl());

                // quitSafely, available from API 18, lets messages already due finish before the
                // loop ends; older versions fall back to quit. Either way this runnable still runs
                // to its end.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Looper.myLooper().quitSafely();
                } else {
                    Looper.myLooper().quit();
                }

                // Still on the worker thread, after the looper has been told to quit; the
                // empty-machine path returns before reaching this.
                SignatureMgr sm = SignatureMgr.getInstance();
                sm.setNeedSave();
            }
        };
    }
}
