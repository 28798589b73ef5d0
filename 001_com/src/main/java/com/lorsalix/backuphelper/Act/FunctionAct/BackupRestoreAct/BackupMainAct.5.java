package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserSMS;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.MusicCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.R;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupMainAct extends ActivityEx {

    /**
     * One entry in the slot 6 child list. infoSrc holds the count and records for one type and is
     * null for types that are not shown.
     */
    static class DataChildContent extends DataChildCommon {
        boolean bHasDetail;
        int nImageResource;
        int nType;
        int nTitleResource;

        Common.SingleInfo infoSrc;
        Common.SingleInfo infoSelectSummary;
    }

    //显示子数据
    static class BakData {
        int nImageResource = 0;
        Object objDisplay = null;
        ArrayListEx childs = new ArrayListEx();
    }

    private boolean m_bIsInterrupt = false;

    enum DeviceCopyRole {
        RECVER,
        SENDER
    }

    /**
     * Input for one refresh. act is read for interruption and as the context for local queries, so
     * it must be set before refreshData is called.
     */
    static class ConditionParam {
        BackupMainAct act = null;
        Common.BAK_METHOD method;
        Common.CORE_LOGIC_WORK_STATE state;
        String strMachineName; // 可能为空值
        DeviceCopyRole deviceCopyRole;

        ParamSnapshot paramSnapshot = new ParamSnapshot();
    }

    /**
     * Fills a BakData array for one control type, reports through the listener and returns whether
     * it succeeded.
     */
    static abstract class DataPrepareMrg {
        abstract boolean refreshData(BakData bakData[], ConditionParam param, NotifyListener notifyListener);
    }

    static interface NotifyListener {
        void OnError(int nStrId);

        void OnError(String strError);

        void onCommplete();
    }

    /**
     * nSnapshotIndex is -1 when no snapshot is chosen. bSelectUnpackedFileList switches browsing
     * to the unpacked file list.
     */
    static class ParamSnapshot {
        int nSnapshotIndex;
        boolean bSelectUnpackedFileList;
    }

    /**
     * getValue returns the number given to each constant, which here matches its ordinal.
     */
    enum TYPE_CONTRAL {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5);

        int m_nValue = -1;

        TYPE_CONTRAL(int nValue) {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }
    }

    /**
     * Prepares the slot 6 content for backup, device copy, browse and restore. It may create a UI
     * user backup manager and always removes it again before returning. It returns false if any
     * step failed.
     */
    static class DataPrepareMrgSnapshot extends DataPrepareMrg {

        @Override
        boolean refreshData(BakData[] arrBakData, ConditionParam param, NotifyListener notifyListener) {

            // slot 6 holds the browse content
            BakData arrBkData[] = new BakData[7];
            arrBkData[6] = new BakData();

            fillContentData(arrBkData);

            AppMain application = AppMain.GetApplication();
            LogicControlCenter lcc = application.getLCC();
            BackupDriver bkDriver = lcc.GetBackupDv();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();
            lcc.GetUIDv();

            Common.BAK_METHOD method = param.method;
            Common.CORE_LOGIC_WORK_STATE state = param.state;
            String strMachineName = param.strMachineName;
            ParamSnapshot paramSnapshot = param.paramSnapshot;
            boolean bException = false;
            boolean bIsCreateBKM = false; //需额外执行删除用户备份管理器操作

            /////////////////////////////////////////////////////////////////
            //外部调用操作
            BackupSnapshotInfo.BackupSingleTypeInfo arrBakTypeInfoSrc[] = null;

            // Browsing with the unpacked file list selected only re-registers the UI manager; it
            // needs no machine name or snapshot index, unlike the branch below.
            if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE && paramSnapshot.bSelectUnpackedFileList) {
                CLMEnumUserBakMgr.Core2Ex clm = bkDriver.enumUserBkMgr(Common.BAK_EXTERD.UI);
                if (null == clm) {
                    notifyListener.OnError(R.string.notify_enumbackupmgr_failed);
                    bException = true;
                } else {
                    String strAccount = "";
                    // Only cloud managers get an account; for other methods the account passed on
                    // is the empty string.
                    if (method == Common.BAK_METHOD.CLOUD) {
                        strAccount = usp.getAccount();
                    }

                    // arrExist is indexed by method.toInteger(), so it must have an entry for
                    // every BAK_METHOD value.
                    if (clm.arrExist[method.toInteger()]) {
                        bkDriver.setWorkState(Common.BAK_EXTERD.UI, method, strMachineName, Common.WORK_STATE.INTERRUPT);

                        boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, method);
                        if (!bSuccess) {

                            notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                            bException = true;
                        }
                    }

                    // no new manager is created once the old one could not be deleted
                    if (!bException) {
                        AtomicBoolean abSuccess = new AtomicBoolean();
                        int nStrID = bkDriver.createUserBkMgr(Common.BAK_EXTERD.UI, method, strAccount, null, abSuccess);
                        if (!abSuccess.get()) {
                            notifyListener.OnError(nStrID);
                            bException = true;
                        } else {
                            bIsCreateBKM = true;
                        }
                    }
                }

                // Marked for saving whether or not the manager steps above succeeded.
                SignatureMgr.getInstance().setNeedSave();

                Lg.d("===UITHD Enum summary End===");
            } else if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                Lg.d("===UITHD Enum summary Begin===");

                // Browse and restore need both a machine name and a snapshot index; -1 means no
                // snapshot was chosen and is rejected before any driver call.
                if (AlgoString.isEmpty(strMachineName)) {
                    notifyListener.OnError(R.string.notify_invalidmachine_failed);
                    bException = true;
                } else if (paramSnapshot.nSnapshotIndex == -1) {
                    notifyListener.OnError(R.string.notify_invalidsnapshot);
                    bException = true;
                } else {
                    //在UI模块注册一个用户备份管理器
                    CLMEnumUserBakMgr.Core2Ex clm = bkDriver.enumUserBkMgr(Common.BAK_EXTERD.UI);
                    if (null == clm) {
                        notifyListener.OnError(R.string.notify_enumbackupmgr_failed);
                        bException = true;
                    } else {
                        String strAccount = "";
                        if (method == Common.BAK_METHOD.CLOUD) {
                            strAccount = usp.getAccount();
                        }

                        // An existing UI manager for this method is set to INTERRUPT and deleted
                        // first, so that a fresh one can be created for the chosen account.
                        if (clm.arrExist[method.toInteger()]) {
                            bkDriver.setWorkState(Common.BAK_EXTERD.UI, method, strMachineName, Common.WORK_STATE.INTERRUPT);

                            boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, method);
                            if (!bSuccess) {
                                notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                                bException = true;
                            }
                        }

                        // no new manager is created once the old one could not be deleted
                        if (!bException) {
                            AtomicBoolean abSuccess = new AtomicBoolean();
                            int nStrID = bkDriver.createUserBkMgr(Common.BAK_EXTERD.UI, method, strAccount, null, abSuccess);
                            if (!abSuccess.get()) {
                                notifyListener.OnError(nStrID);
                                bException = true;
                            } else {
                                bIsCreateBKM = true;

                                // Order matters here: the machines are enumerated, then one is
                                // selected, then the snapshot detail is read for that machine and
                                // index; each step is skipped once an earlier one fails.
                                CLMEnumMachine.Core2Ex clmEnumMachie = bkDriver.enumMachine(Common.BAK_EXTERD.UI, method, null);
                                if (null == clmEnumMachie) {
                                    notifyListener.OnError(R.string.notify_enummachine_failed);
                                    bException = true;
                                } else {
                                    boolean bSuccess = bkDriver.selectMachine(Common.BAK_EXTERD.UI, method, strMachineName);
                                    if (!bSuccess) {
                                        notifyListener.OnError(R.string.notify_selectmachine_failed);
                                        bException = true;
                                    } else {
                                        CLMEnumSnapshotDetail.Core2Ex clmEnumSnapShotDetail = bkDriver.enumDetail(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex);
                                        if (null == clmEnumSnapShotDetail) {
                                            notifyListener.OnError(R.string.notify_enumsnapshotdetail_failed);
                                            bException = true;
                                        } else {
                                            BackupSnapshotInfo bakSnapShotInfo = clmEnumSnapShotDetail.info;
                                            arrBakTypeInfoSrc = bakSnapShotInfo.arrSingleTypeInfo;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                SignatureMgr.getInstance().setNeedSave();

                Lg.d("===UITHD Enum summary End===");
            }

            /////////////////////////////////////////////////////////////////
            //统计本地数据

            if (!bException) {

                // The callback reads m_bKeepWorking, which this code sets only to true, so the
                // driver is never told to stop from here.
                KeepWorkCallBack kwcb = new KeepWorkCallBack() {
                    public boolean CheckNeedKeepWorking() {
                        return m_bKeepWorking;
                    }
                };

                //本地操作
                if (state == Common.CORE_LOGIC_WORK_STATE.BACKUP || state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                    // Each of the 16 type slots in slot 6 is visited; a slot whose infoSrc is null
                    // is skipped, so fillContentData decides which types take part.
                    for (int nType = 0; nType < 16; nType++) {
                        Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSrc;
                        Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSelectSummary;
                        if (null == singleInfoSrc) {
                            continue;
                        }

                        switch (nType) {
                        case 14: {
                            ArrayListEx<AppDesc> listApp = AppCommon.GetLocalDescs(param.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listApp);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 11: {
                            ArrayListEx<ImageDesc> listDesc = PictureCommon.GetLocalInfos(param.act, 0, -1, "2eXp0OrT2/");
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 10: {
                            ArrayListEx<AVDesc> listDesc = MusicCommon.GetLocalInfos(param.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 12: {
                            ArrayListEx<AVDesc> listDesc = VideoCommon.GetLocalInfos(param.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        // Contacts, call history and SMS can come back null; the old list and
                        // count are then kept, not cleared.
                        case 1: {
                            ArrayListEx<ContactCommon.ContactInfo> listContact = ContactCommon.GetLocalInfos(param.act);
                            if (null != listContact) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listContact);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        case 2: {
                            ArrayListEx<HistoryCallCommon.HistoryCallInfo> listHistoryCall = HistoryCallCommon.GetLocalInfos(param.act);
                            if (null != listHistoryCall) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listHistoryCall);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        case 3: {
                            ArrayListEx<HistorySMSCommon.SmsInfo> listSMS = HistorySMSCommon.GetLocalInfos(param.act);
                            if (null != listSMS) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listSMS);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        // The ringtone count comes from the returned list itself, not from
                        // listInfo after the copy.
                        case 7: {
                            ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> listRington = RingtoneCommon.GetLocalInfos(param.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listRington);
                            singleInfoSrc.nCount = listRington.size();

                            break;
                        }
                        // Types with no local list are counted as 1, so they show as present
                        // without enumerating anything.
                        default:
                            singleInfoSrc.nCount = 1;
                            break;
                        }
                    }
                } else if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                    //有勾选展开
                    if (paramSnapshot.bSelectUnpackedFileList) {
                        // The result is not null-checked, and arrTypeFileCount is indexed by type
                        // number, so it needs at least 16 entries.
                        CLMGetUnpackedFileInfo.Core2Ex clm = bkDriver.getUnpackedFileInfo(Common.BAK_EXTERD.UI, method, strMachineName);
                        for (int nType = 0; nType < 16; nType++) {
                            Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSrc;
                            Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSelectSummary;
                            if (null == singleInfoSrc) {
                                continue;
                            }

                            switch (nType) {

                            case 2: {
                                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo res = bkDriver.getHistoryCallInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 1: {
                                CLMBrowserContact.Core2ExGetContactInfo res = bkDriver.getContactInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 3: {
                                CLMBrowserSMS.Core2ExGetSMSInfo res = bkDriver.getHistorySMSInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);

                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            // Types 5 and 13 show only whether any file exists: a count of 0 stays
                            // 0, any other count becomes 1.
                            case 5:
                            case 13:
                                singleInfoSrc.nCount = clm.arrTypeFileCount[nType] == 0 ? 0 : 1;
                                break;
                            default:
                                singleInfoSrc.nCount = clm.arrTypeFileCount[nType];
                                break;
                            }
                        }
                    }
                    //无勾选展开
                    else if (null != arrBakTypeInfoSrc) {
                        for (int nType = 0; nType < 16; nType++) {
                            Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSrc;
                            Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[6].childs.get(nType)).infoSelectSummary;
                            if (null == arrBakTypeInfoSrc[nType]) {
                                continue;
                            }

                            int nFileCount = 0;
                            BackupSnapshotInfo.BackupSingleTypeInfo bkinfo = arrBakTypeInfoSrc[nType];
                            if (bkinfo != null && bkinfo.listFileInfo != null) {
                                // Inherited files are counted only when inherit browsing is on or
                                // during restore. For example, with 5 files of which 2 are
                                // inherited, plain browse shows 3 and restore shows 5.
                                if (usp.getInheritBrowse() || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                    nFileCount = bkinfo.listFileInfo.size();
                                } else {
                                    for (int x = 0; x < bkinfo.listFileInfo.size(); x++) {
                                        if (!bkinfo.listFileInfo.get(x).bInherit) {
                                            nFileCount++;
                                        }
                                    }
                                }
                            }

                            switch (nType) {
                            case 2: {
                                // Types with no files in the snapshot are set to 0 without asking
                                // the driver for their records.
                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo res = bkDriver.getHistoryInfoInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 1: {
                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserContact.Core2ExGetContactInfo res = bkDriver.getContactInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 3: {

                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserSMS.Core2ExGetSMSInfo res = bkDriver.getHistorySMSInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);

                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            default:
                                singleInfoSrc.nCount = nFileCount;
                                break;
                            }
                        }
                    }
                }
            }

            // Deletes the UI user backup manager only if this call created it; a failure here
            // returns false before the result is published and before onCommplete fires.
            if (bIsCreateBKM) {
                boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, param.method);
                if (!bSuccess) {
                    notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                    return false;
                }
            }
            // The prepared slot 6 is copied into the caller's array only when the activity was not
            // interrupted, so a late refresh leaves the shown data alone; onCommplete still fires
            // either way.
            if (!param.act.m_bIsInterrupt) {
                arrBakData[6] = arrBkData[6];
            }
            notifyListener.onCommplete();

            return !bException;
        }

        private boolean m_bKeepWorking = true;
    }

    /**
     * The receiver role does nothing and reports success; every other role reuses the snapshot
     * preparer.
     */
    static class DataPrepareMrgDeviceCopy extends DataPrepareMrg {

        @Override
        boolean refreshData(BakData bakData[], ConditionParam param, NotifyListener notifyListener) {
            if (param.deviceCopyRole == DeviceCopyRole.RECVER) {

            } else {
                // The preparer is looked up through the activity on every call, so param.act must
                // not be null for a sender.
                DataPrepareMrg dataPrepare = param.act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_SNAPSHOT);
                return dataPrepare.refreshData(bakData, param, notifyListener);
            }

            return true;
        }

    }
}
