/*
 * Starts a backup from a text command in one of two ways and relays its progress and outcome to
 * the sender as result lines. OnCommand builds a begin message for the core data-operation logic
 * and registers InternalHandler to receive the core's start, progress, speed and end messages.
 * OnCommandEx calls the backup driver directly and gets the same kinds of events through an
 * anonymous callback. Both paths share m_DataOperationLogic, m_CMDSender and m_InfoCollector. A
 * non-null m_DataOperationLogic makes OnCommand refuse a new backup, and only the end message or
 * OnCommandEx's end and error paths set it back to null.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Test.BackupInfoCollector;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDBackup extends Command {

    /**
     * Set up by buildMaps from the backup description. Each map is keyed by task UUID: this one
     * maps the single-item modules to their type, the next four map media tasks to their file
     * path, and the app map keeps the whole app entry.
     */
    private TreeMapEx<AlgoUUID, Common.BAK_TYPE>                    m_mapModule         = new TreeMapEx<AlgoUUID, Common.BAK_TYPE>();
    private TreeMapEx<AlgoUUID, String>                             m_mapRingtoneTask   = new TreeMapEx<AlgoUUID, String>();
    private TreeMapEx<AlgoUUID, String>                             m_mapMusicTask      = new TreeMapEx<AlgoUUID, String>();
    private TreeMapEx<AlgoUUID, String>                             m_mapVideoTask      = new TreeMapEx<AlgoUUID, String>();
    private TreeMapEx<AlgoUUID, String>                             m_mapPictureTask    = new TreeMapEx<AlgoUUID, String>();
    private TreeMapEx<AlgoUUID, BackupDescSet.BackupDescApp>        m_mapAppTask        = new TreeMapEx<AlgoUUID, BackupDescSet.BackupDescApp>();

    /**
     * Non-null means a backup is under way. OnCommand checks this first and reports "In process
     * already" instead of starting a second run.
     */
    private DataOperationLogic      m_DataOperationLogic    = null;
    private CommandSender           m_CMDSender             = null;

    /**
     * Exists only from an OnCommand start until its end message. The OnCommandEx callbacks check
     * whether it is null to decide whether they may clear m_DataOperationLogic.
     */
    private InternalHandler         m_BackupHandler         = null;
    /**
     * Created only when OnCommand gets a seventh parameter. On success its data is dumped to
     * FILE_ROOT + "Debug/" + a timestamp + m_InfoCollectorDumpFilePathFileName.
     */
    private BackupInfoCollector     m_InfoCollector         = null;
    private String                  m_InfoCollectorDumpFilePathFileName = null;


    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender)
    {
        // The guard rejects the call before any parameter is read, so a busy state is reported
        // even for bad input.
        if(m_DataOperationLogic != null) {
            sender.Result("Backup fail! In process already!");
            return false;
        }

        Context context = lcc.GetContext();

        // Parameters are read by position: 0 is the method, 1 the machine name, 2 the backup type
        // string, 3 the user description, 5 the skip-upload flag and 6 the dump file name. Index 4
        // is not read in this method.
        switch(listParam==null?0:listParam.size()) {
        case 4:
        case 5:
        case 6:
        case 7: {
            m_mapModule.clear();

            CLMBackup.Ex2CoreBegin clm = new CLMBackup.Ex2CoreBegin();
            clm.eMethod                 = Common.BAK_METHOD.fromString(listParam.get(0));
            clm.strMachineName          = listParam.get(1);
            clm.strUserDescription      = listParam.get(3);
            if(listParam.size() >= 6) {
                clm.bSkipUpload         =   Boolean.valueOf(listParam.get(5));
            }
            if(listParam.size() >= 7) {
                m_InfoCollectorDumpFilePathFileName = listParam.get(6);
                // The collector is also set as the message listener, so the core's reports for
                // this run reach it.
                clm.listener = m_InfoCollector      = new BackupInfoCollector();
            }

            clm.bSkipUpload = false;
            clm.bGenBackupParamFile = false;
            clm.bOnlyUploadData     = false;

            // The type string becomes a bit mask through BAK_TYPE.GetMask. With the context, it is
            // passed to Util.FillBackupBaseParam, which fills clm.
            int nBackupMask = Common.BAK_TYPE.GetMask(listParam.get(2));

            Util.FillBackupBaseParam(context, nBackupMask, clm, null, null, null, null, null, null, null, null);

            // buildMaps then indexes the task UUIDs in clm.desc as that fill call left it.
            buildMaps(clm.desc);

            // These fields are set before registering and pushing, so the handler already has a
            // sender and a logic object when the first core message arrives. Setting
            // m_DataOperationLogic here also turns on the busy guard.
            m_DataOperationLogic            = lcc.GetDataOperationLogic();
            m_CMDSender                     = sender;
            m_BackupHandler                 = new InternalHandler();

            // The handler is registered under CMD_BACKUP before the message is pushed, so replies
            // of that type have a receiver from the start. It is unregistered again on
            // CORE2EX_BACKUP_END.
            m_DataOperationLogic.RegisterExterdListener(m_BackupHandler, Common.BAK_EXTERD.CMD_BACKUP);
            CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage(Common.BAK_EXTERD.CMD_BACKUP);
            // request to begin the backup
            msg.nMessageID  = MessageID.EX2CORE_BACKUP;
            msg.objMsg      = clm;

            m_DataOperationLogic.PushMessage(msg);
        }break;
        default:
            sender.Result("CMDBackup::OnCommand(): UNCATCH PARAM");
            break;
        }
        // Returns false even after the request has been pushed. The real outcome reaches the
        // sender later through InternalHandler.
        return false;
    }

    @Override
    public boolean OnCommandEx(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        // The busy guard is set here without the check OnCommand makes. The end callback or the
        // default branch clears it, but only when no handler-based run is active.
        m_DataOperationLogic = lcc.GetDataOperationLogic();
        m_CMDSender = sender;
        final BackupDriver backupDriver = lcc.GetBackupDv();

        switch(listParam==null?0:listParam.size()) {
        // This path needs only the method, the machine name and the type string. Lists of four to
        // seven items are accepted, but the extra items are not read.
        case 3:
        case 4:
        case 5:
        case 6:
        case 7: {
            Common.BAK_METHOD eMethod = Common.BAK_METHOD.fromString(listParam.get(0));
            String strMachineName = listParam.get(1);
            int nBackupMask = Common.BAK_TYPE.GetMask(listParam.get(2));

            BackupBaseParam param = new BackupBaseParam();

            AppMain app = AppMain.GetApplication();
            // The context comes from the application's own LCC, not from the lcc argument, and a
            // fresh BackupBaseParam is filled instead of a begin message.
            Util.FillBackupBaseParam(app.getLCC().GetContext() , nBackupMask, param, null, null, null, null, null, null, null, null);

            // Events come back through this callback under the UI_THREAD_2 tag, and no Handler is
            // registered. The result texts match the ones InternalHandler sends, so the two paths
            // look alike to the sender.
            backupDriver.backup(Common.BAK_EXTERD.UI_THREAD_2, eMethod, strMachineName, param, new BackupDriver.BackupProgressCallBack() {
                @Override
                public void onBackupStart() {
                    if(m_CMDSender != null) {
                        m_CMDSender.Result("Backup start.");
                    }
                }

                @Override
                public void onBackupEnd(CLMBackup.Core2ExEnd clmCore2ExEnd, Common.BACKUP_RESTORE_RESULT eCBBRResult) {
                    // The guard is cleared only when no OnCommand run owns it. This way an
                    // OnCommandEx backup that ends does not unblock an OnCommand backup still in
                    // progress.
                    if(m_BackupHandler == null) {
                        m_DataOperationLogic = null;
                    }
                    if(m_CMDSender != null) {
                        switch (eCBBRResult) {
                        case FAIL:
                            m_CMDSender.Result("Backup end, work fail.");
                            break;
                        case FAIL_WORKING_BUSY:
                            m_CMDSender.Result("Backup end, work fail, working already.");
                            break;
                        case FAIL_INTERRUPT:
                            m_CMDSender.Result("Backup end, work fail, be interrupted.");
                            break;
                        case SUCCESS:
                        case SUCCESS_SKIP_UPLOAD: {
                            Time timeSystem = new Time();
                            timeSystem.fillBySystemTime();

                            // m_InfoCollector is only set by OnCommand with seven parameters, so
                            // here it and the dump name come from that earlier run, if there was
                            // one.
                            if(m_InfoCollector != null) {
                                m_InfoCollector.DumpFile(Common.FILE_ROOT + "Debug/" + Util.TimeToString(timeSystem) + m_InfoCollectorDumpFilePathFileName);
                            }

                            if(eCBBRResult == Common.BACKUP_RESTORE_RESULT.SUCCESS) {
                                m_CMDSender.Result("Backup end, work success.");
                            } else {
                                m_CMDSender.Result("Backup end, work success(skip upload).");
                            }
                        }break;
                        }
                    }
                }

                @Override
                public void onBackupSuspendResumeWhenWifiChange(boolean bIsWifiEnable) {
                    m_CMDSender.Result(String.format("[B]Wifi is enable %s.", String.valueOf(bIsWifiEnable)));
                }

                @Override
                public void onBackupSuspendResume(boolean bIsSuspend) {
                    m_CMDSender.Result(String.format("[B]Suspend is enable %s.", String.valueOf(bIsSuspend)));
                }

                @Override
                public void onNotifySpeed(long lSpeed) {
                    // Bytes are split into kilobytes and leftover bytes. For example, 2560 gives
                    // 2560/1024 = 2 and 2560%1024 = 512, which prints "2k512b".
                    m_CMDSender.Result(String.format("[B]Upload speed %dk%db.", lSpeed / 1024, lSpeed % 1024));
                }

                @Override
                public void onNotifyProgressInfo(CLMBackup.Core2ExProgress clmCore2ExBegin) {
                    // Each progress field that is null prints as the text "null", so a partial
                    // report still formats.
                    String strUserString = String.format("Step:%s BakType:%s File:%s State:%s",
                        clmCore2ExBegin.pp.eStep == null ? "null" :       clmCore2ExBegin.pp.eStep,
                        clmCore2ExBegin.pp.eBakType == null ? "null" :    clmCore2ExBegin.pp.eBakType,
                        clmCore2ExBegin.pp.strItemName == null ? "null" : clmCore2ExBegin.pp.strItemName,
                        clmCore2ExBegin.pp.eState == null ? "null" :      clmCore2ExBegin.pp.eState);

                    m_CMDSender.Result(String.format("\t[B]Progress: %d/%d, %s.", clmCore2ExBegin.pp.lCurrentProgress, clmCore2ExBegin.pp.lTotalProgress, strUserString));
                }
            });
        }break;
        default:
            sender.Result("CMDBackup::OnCommandEx(): UNCATCH PARAM");
            // A rejected parameter list clears the m_DataOperationLogic set above, unless an
            // OnCommand run holds it. This keeps the bad call from leaving OnCommand blocked.
            if(m_BackupHandler == null) {
                m_DataOperationLogic = null;
            }
            break;
        }
        // Always false. Results are reported only through the callback texts.
        return false;
    }


    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that ran OnCommand. Core messages are handled on that thread.
     */
    private class InternalHandler extends Handler{
        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first, so any Runnable or handleMessage logic still runs
            // before the message ID is switched on.
            super.dispatchMessage(msg);

            switch(msg.what) {
            // backup started
            case MessageID.CORE2EX_BACKUP_START:
                if(m_CMDSender != null) {
                    m_CMDSender.Result("Backup start.");
                }
                break;
            // backup finished, result code in arg2
            case MessageID.CORE2EX_BACKUP_END: {
                if(m_CMDSender != null) {
                    // Result codes in arg2: 1 is fail, 2 is interrupted, 3 is busy, 10 is success
                    // and 11 is success with upload skipped. Any other code prints nothing, but
                    // the cleanup below still runs.
                    switch(msg.arg2) {
                    case 1:
                        m_CMDSender.Result("Backup end, work fail.");
                        break;
                    case 2:
                        m_CMDSender.Result("Backup end, work fail, be interrupted.");
                        break;
                    case 3:
                        m_CMDSender.Result("Backup end, work fail, working already.");
                        break;
                    case 10:
                    case 11: {
                        Time timeSystem = new Time();
                        timeSystem.fillBySystemTime();

                        // The dump name is added after the timestamp. With a name of "a.txt", the
                        // file goes to FILE_ROOT + "Debug/" + the time string + "a.txt".
                        if(m_InfoCollector != null) {
                            m_InfoCollector.DumpFile(Common.FILE_ROOT + "Debug/" + Util.TimeToString(timeSystem) + m_InfoCollectorDumpFilePathFileName);
                        }

                        if(msg.arg2 == 10) {
                            m_CMDSender.Result("Backup end, work success.");
                        } else {
                            m_CMDSender.Result("Backup end, work success(skip upload).");
                        }
                    }break;
                    }
                }

                // The cleanup runs for every end code, even when m_CMDSender is null.
                // Unregistering and clearing these fields lets the next OnCommand pass the busy
                // guard. m_InfoCollectorDumpFilePathFileName is kept.
                m_DataOperationLogic.UnregisterExterdListenerByType(Common.BAK_EXTERD.CMD_BACKUP);
                m_DataOperationLogic    = null;
                m_BackupHandler         = null;
                m_InfoCollector         = null;
            }break;
            // progress report
            case MessageID.CORE2EX_BACKUP_PROGRESS: {
                // For this message ID the core puts a Core2ExProgress in msg.obj. Its pp fields
                // are formatted just as in the OnCommandEx callback.
                CLMBackup.Core2ExProgress clmProgress = (CLMBackup.Core2ExProgress) msg.obj;

                String strUserString = String.format("Step:%s BakType:%s File:%s State:%s",
                        clmProgress.pp.eStep == null ? "null" :       clmProgress.pp.eStep,
                        clmProgress.pp.eBakType == null ? "null" :    clmProgress.pp.eBakType,
                        clmProgress.pp.strItemName == null ? "null" : clmProgress.pp.strItemName,
                        clmProgress.pp.eState == null ? "null" :      clmProgress.pp.eState);

                m_CMDSender.Result(String.format("\t[B]Progress: %d/%d, %s.", clmProgress.pp.lCurrentProgress, clmProgress.pp.lTotalProgress, strUserString));
            }break;
            // upload speed, high half in arg1 and low half in arg2
            case MessageID.CORE2EX_BACKUP_UPLOAD_SPEED: {
                // arg1 is shifted into the upper 32 bits and ORed with arg2. For example, arg1 = 0
                // and arg2 = 1536 gives 1536, which prints as "1k512b".
                long lSpeed = ((long) msg.arg1 << 32 | msg.arg2);
                m_CMDSender.Result(String.format("[B]Upload speed %dk%db.", lSpeed / 1024, lSpeed % 1024));
            }break;
            }
        }
    }

    /**
     * Every map is replaced with a new empty one on each call, so no task from an earlier backup
     * stays behind. Parts of the description that are null are skipped. If two tasks share a UUID
     * in the same map, the later one overwrites the earlier.
     */
    private void buildMaps(BackupDescSet desc) {
        m_mapModule         = new TreeMapEx<AlgoUUID, Common.BAK_TYPE>();
        m_mapRingtoneTask   = new TreeMapEx<AlgoUUID, String>();
        m_mapMusicTask      = new TreeMapEx<AlgoUUID, String>();
        m_mapVideoTask      = new TreeMapEx<AlgoUUID, String>();
        m_mapPictureTask    = new TreeMapEx<AlgoUUID, String>();
        m_mapAppTask        = new TreeMapEx<AlgoUUID, BackupDescSet.BackupDescApp>();

        if(desc.contact         != null) {
            m_mapModule.put(desc.contact.uuidTask, Common.BAK_TYPE.CONTACT);
        }
        if(desc.historyCall     != null) {
            m_mapModule.put(desc.historyCall.uuidTask, Common.BAK_TYPE.HISTORY_CALL);
        }
        if(desc.historySMS      != null) {
            m_mapModule.put(desc.historySMS.uuidTask, Common.BAK_TYPE.HISTORY_SMS);
        }
        // Wifi, wallpaper and desktop are given as bare UUIDs in the description, not as entries
        // with a uuidTask field.
        if(desc.uuidWifi        != null) {
            m_mapModule.put(desc.uuidWifi, Common.BAK_TYPE.WIFI);
        }

        if(desc.listRingtone    != null) {
            for(BackupDescSet.BackupDescRingtone temp : desc.listRingtone) {
                m_mapRingtoneTask.put(temp.uuidTask, temp.strPathFileName);
            }
        }
        if(desc.listMusic       != null) {
            for(BackupDescSet.BackupDesc temp : desc.listMusic) {
                m_mapMusicTask.put(temp.uuidTask, temp.strPathFileName);
            }
        }
        if(desc.listPicture     != null) {
            for(BackupDescSet.BackupDesc temp : desc.listPicture) {
                m_mapPictureTask.put(temp.uuidTask, temp.strPathFileName);
            }
        }
        if(desc.listVideo       != null) {
            for(BackupDescSet.BackupDesc temp : desc.listVideo) {
                m_mapVideoTask.put(temp.uuidTask, temp.strPathFileName);
            }
        }

        if(desc.uuidWallPaper   != null) {
            m_mapModule.put(desc.uuidWallPaper, Common.BAK_TYPE.WALL_PAPER);
        }
        if(desc.listApp         != null) {
            for(BackupDescSet.BackupDescApp temp : desc.listApp) {
                m_mapAppTask.put(temp.uuidTask, temp);
            }
        }
        if(desc.uuidDesktop     != null) {
            m_mapModule.put(desc.uuidDesktop, Common.BAK_TYPE.DESKTOP);
        }
    }
}
