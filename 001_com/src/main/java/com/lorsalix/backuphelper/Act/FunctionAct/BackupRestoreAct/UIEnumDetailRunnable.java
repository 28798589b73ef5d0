/*
 * Fills the per-type item counts, and for contacts, call history and SMS the item lists, that the
 * ContentFilterAct screen shows, working on the worker thread owned by
 * ContentFilterAct.UIEnumDetailThread. Step one runs only in BROWSE or RESTORE state: it replaces
 * the UI account manager for the current backup method and, unless browsing unpacked files,
 * selects the machine and loads the snapshot detail into act.m_singleInfoSrc. Step two writes
 * counts into act.m_srcInfo, taken from the local device, from unpacked files or from that
 * snapshot detail, and mirrors each count into act.m_selectSummaryInfo when the type is in the
 * current filter. Step three releases the manager, posts notifications that refresh the counts,
 * close the wait dialog and, if interrupted, show the cancel dialog, then quits this thread's
 * looper and posts a join of the thread. Failures are reported as dialogs through sendNotify; most
 * are skipped once m_bIsInterrupt is set, but the no-machine and no-snapshot dialogs are not.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.os.Build;
import android.os.Looper;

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
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Body run by the enumeration thread; every piece of shared state it reads or writes lives on
 * thread.act, the owning ContentFilterAct.
 */
class UIEnumDetailRunnable implements Runnable
{
    /**
     * Owning thread; its act field supplies all screen state, and the thread itself is joined from
     * the last posted notification.
     */
    final ContentFilterAct.UIEnumDetailThread thread;

    /**
     * Only stores the owning thread; no work is done until run is called.
     */
    UIEnumDetailRunnable(ContentFilterAct.UIEnumDetailThread thread)
    {
        this.thread = thread;
    }

    /**
     * Runs the three steps in order, and steps two and three depend on what step one leaves
     * behind: bExistException gates step two, and step three runs in every case so the manager is
     * released and the wait dialog closed even after an error.
     */
    public void run()
    {
        // All drivers and preferences come from the LogicControlCenter held by the application
        // object, so this runnable keeps no references of its own beyond the thread.
        AppMain             am          = (AppMain)thread.act.getApplication();
        LogicControlCenter  lcc         = am.getLCC();
        ShareDriver         sharedv     = lcc.GetShareDv();
        BackupDriver        backupdv    = lcc.GetBackupDv();
        UserSharedPrefs     usp         = lcc.getUserSharedPerfs();
        UIDriver            uidv        = lcc.GetUIDv();
        // Set by any failure in step one; while true, step two is skipped entirely but step three
        // still runs.
        boolean             bExistException       = false;

        // The method, work state, machine name and snapshot index are read once here, so later
        // changes in ShareDriver do not affect this run; a snapshot index of -1 is treated below
        // as nothing backed up.
        Common.BAK_METHOD               bakmethod   = sharedv.getBRMethod();
        Common.CORE_LOGIC_WORK_STATE    eWorkState  = sharedv.getBRWorkState();
        String                          strMachineName  = sharedv.getBRSelectMachine();
        int                             nSnapshot   = sharedv.getBRSelectSnapshot();

        // 步骤一、初始化BackupDriver
        if( eWorkState == Common.CORE_LOGIC_WORK_STATE.BROWSE && sharedv.getSelectUnpackedFileList() )
        {
            // This branch is BROWSE with the unpacked-file list selected: it only rebuilds the
            // account manager, with no machine selection or detail request, because step two then
            // reads from unpacked files.
            Lg.d("===UITHD Enum summary Begin===");

            // 枚举账户管理器
            CLMEnumUserBakMgr.Core2Ex   clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);

            // 检查结果
            if( clm == null )
            {
                // Once the user has interrupted, the error dialog is suppressed, but the failure
                // still blocks step two.
                if( !thread.act.m_bIsInterrupt )
                {
                    // 错误：初始化错误
                    thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                    {
                        void DoRun(Act baseAct)
                        {
                            uidv.showDialog("ERROR_BR_ENUM_USER_BK_MGR");
                        }
                    });
                }

                bExistException = true;
            }
            else
            {
                // Only the CLOUD method passes the user's account to createUserBkMgr; every other
                // method passes an empty string.
                String strAccount;
                if( bakmethod == Common.BAK_METHOD.CLOUD )
                    strAccount = usp.getAccount();
                else
                    strAccount = "";

                // 删除已有的BackupManager
                if( clm.arrExist[bakmethod.toInteger()] )
                {
                    // 更改状态为中断
                    backupdv.setWorkState(Common.BAK_EXTERD.UI, bakmethod, strMachineName, Common.WORK_STATE.INTERRUPT);

                    // 删除账户管理器
                    if( !backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod) )
                    {
                        // A failed delete stops here; creating a new manager is attempted only
                        // when no error came before it.
                        if( !thread.act.m_bIsInterrupt )
                        {
                            // 删除账户管理器，错误
                            thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                            {
                                void DoRun(Act baseAct)
                                {
                                    uidv.showDialog("ERROR_BR_DELETE_USER_BK_MGR");
                                }
                            });
                        }

                        bExistException = true;
                    }
                }

                // Reached with bExistException false only when the existing manager was absent or
                // was deleted successfully.
                if( !bExistException )
                {
                    // 创建一个新的
                    AtomicBoolean   abSuccess = new AtomicBoolean();
                    // Success is reported through abSuccess, not the return value; the returned
                    // int is a string id used only to fill the error dialog.
                    int             nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);

                    // 检查结果
                    if( !abSuccess.get() )
                    {
                        if( !thread.act.m_bIsInterrupt )
                        {
                            // 创建账户管理器，错误
                            class CreateBkMgrNotify extends ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable
                            {
                                /**
                                 * Carries the string id returned by createUserBkMgr into DoRun,
                                 * where it is passed to showDialog with the error key.
                                 */
                                int nStrID;
                                void DoRun(Act baseAct)
                                {
                                    uidv.showDialog("ERROR_BR_CREATE_USER_BK_MGR", nStrID);
                                }
                            }
                            CreateBkMgrNotify  ntf;
                            ntf = new CreateBkMgrNotify();
                            ntf.nStrID  = nStrID;
                            thread.act.sendNotify(ntf);
                        }

                        // On success m_bIsCreateBKM is set instead, marking that a manager now
                        // exists for this screen.
                        bExistException = true;
                    }
                    else
                    {
                        // 设置标志
                        thread.act.m_bIsCreateBKM   = true;
                    }
                }
            }

            // 立即写入本次枚举的Sig
            SignatureMgr.getInstance().setNeedSave();

            // The signature save flag above is set whether or not the manager steps failed.
            Lg.d("===UITHD Enum summary End===");
        }
        else if( eWorkState == Common.CORE_LOGIC_WORK_STATE.BROWSE || eWorkState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
        {
            // BROWSE without the unpacked list, or RESTORE: this path also needs a machine and a
            // snapshot, so both are checked before any driver call.
            Lg.d("===UITHD Enum summary Begin===");

            // An empty or missing machine name fails at once; this dialog is posted even after an
            // interrupt.
            if( AlgoString.isEmpty(strMachineName) )
            {
                bExistException = true;

                // 错误，枚举未选择机器
                thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                {
                    void DoRun(Act baseAct)
                    {
                        uidv.showDialog("ERROR_BR_ENUM_NO_MACHINE_SELECT");
                    }
                });
            }
            else if( nSnapshot == -1 )
            {
                // A snapshot index of -1 means no backup exists to enumerate; as with the machine
                // check, no driver call is made and the dialog is posted regardless of interrupt.
                bExistException = true;

                // 错误，枚举未备份
                thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                {
                    void DoRun(Act baseAct)
                    {
                        uidv.showDialog("ERROR_BR_ENUM_NOTHING_BACKUP");
                    }
                });
            }
            else
            {
                // 枚举账户管理器
                CLMEnumUserBakMgr.Core2Ex   clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);

                // 检查结果
                if( clm == null )
                {
                    // Same manager rebuild as the first branch: enumerate, mark interrupted and
                    // delete any existing manager for this method, then create a new one.
                    if( !thread.act.m_bIsInterrupt )
                    {
                        // 错误：初始化错误
                        thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                        {
                            void DoRun(Act baseAct)
                            {
                                uidv.showDialog("ERROR_BR_ENUM_USER_BK_MGR");
                            }
                        });
                    }

                    bExistException = true;
                }
                else
                {
                    // Same account rule as above: only CLOUD uses the stored account.
                    String strAccount;
                    if( bakmethod == Common.BAK_METHOD.CLOUD )
                        strAccount = usp.getAccount();
                    else
                        strAccount = "";

                    // 删除已有的BackupManager
                    if( clm.arrExist[bakmethod.toInteger()] )
                    {
                        // 更改状态为中断
                        backupdv.setWorkState(Common.BAK_EXTERD.UI, bakmethod, strMachineName, Common.WORK_STATE.INTERRUPT);

                        // 删除账户管理器
                        if( !backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, bakmethod) )
                        {
                            // Delete failure ends this branch; machine selection and the detail
                            // request are not attempted.
                            if( !thread.act.m_bIsInterrupt )
                            {
                                // 删除账户管理器，错误
                                thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                                {
                                    void DoRun(Act baseAct)
                                    {
                                        uidv.showDialog("ERROR_BR_DELETE_USER_BK_MGR");
                                    }
                                });
                            }

                            bExistException = true;
                        }
                    }

                    // Creating the manager is the gate for the machine and snapshot steps that
                    // follow on success.
                    if( !bExistException )
                    {
                        // 创建一个新的
                        AtomicBoolean   abSuccess = new AtomicBoolean();
                        // As above, success comes from abSuccess and the int is only the error
                        // string id.
                        int             nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess);

                        // 检查结果
                        if( !abSuccess.get() )
                        {
                            if( !thread.act.m_bIsInterrupt )
                            {
                                // 创建账户管理器，错误
                                class CreateBkMgrNotify extends ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable
                                {
                                    /**
                                     * String id from createUserBkMgr, shown with the
                                     * create-failure dialog.
                                     */
                                    int nStrID;
                                    void DoRun(Act baseAct)
                                    {
                                        uidv.showDialog("ERROR_BR_CREATE_USER_BK_MGR", nStrID);
                                    }
                                }
                                CreateBkMgrNotify  ntf;
                                ntf = new CreateBkMgrNotify();
                                ntf.nStrID  = nStrID;
                                thread.act.sendNotify(ntf);
                            }

                            // Failure leaves m_bIsCreateBKM untouched and m_singleInfoSrc unset
                            // for this run.
                            bExistException = true;
                        }
                        else
                        {
                            // 设置标志
                            thread.act.m_bIsCreateBKM   = true;

                            // 选择机器
                            if( backupdv.enumMachine(Common.BAK_EXTERD.UI, bakmethod, null) == null )
                            {
                                // Machines are enumerated before selectMachine is called; a null
                                // result counts as failure and selection is not tried.
                                if( !thread.act.m_bIsInterrupt )
                                {
                                    thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                                    {
                                        void DoRun(Act baseAct)
                                        {
                                            uidv.showDialog("ERROR_BR_ENUM_MACHINE");
                                        }
                                    });
                                }

                                bExistException = true;
                            }
                            else if( !backupdv.selectMachine(Common.BAK_EXTERD.UI, bakmethod, strMachineName) )
                            {
                                // Selecting the chosen machine by name must succeed before its
                                // snapshot detail can be requested.
                                if( !thread.act.m_bIsInterrupt )
                                {
                                    thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                                    {
                                        void DoRun(Act baseAct)
                                        {
                                            uidv.showDialog("ERROR_BR_SELECT_MACHINE");
                                        }
                                    });
                                }

                                bExistException = true;
                            }
                            else
                            {
                                // 请求Detail
                                CLMEnumSnapshotDetail.Core2Ex  res = backupdv.enumDetail(Common.BAK_EXTERD.UI, bakmethod, strMachineName, nSnapshot);
                                // A null detail fails the run; otherwise the per-type info from
                                // the snapshot becomes the source for the snapshot path in step
                                // two.
                                if( res == null )
                                {
                                    if( !thread.act.m_bIsInterrupt )
                                    {
                                        thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
                                        {
                                            void DoRun(Act baseAct)
                                            {
                                                uidv.showDialog("ERROR_BR_REQUEST_SNAPSHOT_DETAIL");
                                            }
                                        });
                                    }

                                    bExistException = true;
                                }
                                else
                                {
                                    // Array indexed by type number (0 to 15), read in step two
                                    // when the unpacked list is not selected.
                                    thread.act.m_singleInfoSrc = res.info.arrSingleTypeInfo;
                                }
                            }
                        }
                    }
                }
            }

            // 立即写入本次枚举的Sig
            SignatureMgr.getInstance().setNeedSave();

            // As in the first branch, the signature save flag is set even when an earlier step
            // failed.
            Lg.d("===UITHD Enum summary End===");
        }

        // 步骤二、获取信息
        if( !bExistException )
        {
            // Passed to the long snapshot and unpacked-file reads; each time it is invoked it
            // throws ProgressSpeedException once the screen's interrupt flag is set, so a cancel
            // can stop those reads.
            KeepWorkCallBack kwcb = new KeepWorkCallBack()
            {
                @Override
                public void work()
                {
                    if( thread.act.m_bIsInterrupt )
                        throw new ProgressSpeedException();
                }
            };

            // BACKUP and DEVICE_COPY skip step one and count what is on this device now; types 0
            // to 15 are visited in turn.
            if( eWorkState == Common.CORE_LOGIC_WORK_STATE.BACKUP || eWorkState == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
            {
                // 遍历每个大项
                for( int nType = 0; nType < 16; nType++ )
                {
                    // 优化掉NULL指针
                    Common.SingleInfo    singleInfoSrc      = thread.act.m_srcInfo.getInfoByType(nType);
                    // The selected-summary entry is fetched alongside the source entry but used
                    // only when the filter bit for this type is set.
                    Common.SingleInfo    singleInfoSelect   = thread.act.m_selectSummaryInfo.getInfoByType(nType);
                    // Types with no source entry are skipped, so nothing is counted or mirrored
                    // for them.
                    if( singleInfoSrc == null )
                        continue;

                    switch( nType )
                    {
                    // Contacts, call history and SMS each replace the whole list and set the count
                    // to its size; a null result leaves the previous list and count in place.
                    case 1:                   // 联系人
                        {
                            ArrayListEx<ContactCommon.ContactInfo> listContact = ContactCommon.GetLocalInfos(thread.act);
                            if( listContact != null )
                            {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listContact);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                        }
                        break;

                    case 2:              // 通话历史
                        {
                            ArrayListEx<HistoryCallCommon.HistoryCallInfo>    listHistoryCall = HistoryCallCommon.GetLocalInfos(thread.act);
                            if( listHistoryCall != null )
                            {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listHistoryCall);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                        }
                        break;

                    case 3:               // 信息历史
                        {
                            ArrayListEx<HistorySMSCommon.SmsInfo> listSMS = HistorySMSCommon.GetLocalInfos(thread.act);
                            if( listSMS != null )
                            {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listSMS);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                        }
                        break;

                    // Ringtones, music, pictures, video and apps likewise replace the list and set
                    // the count, with no null check on the returned list before addAll.
                    case 7:                  // 铃声
                        {
                            ArrayListEx<DeviceCopyServerDesc.RingtoneInfo>  listRington = RingtoneCommon.GetLocalInfos(thread.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listRington);
                            singleInfoSrc.nCount = listRington.size();
                        }
                        break;

                    case 10:                     // 音乐
                        {
                            // Music and video are read with the same 0 and -1 arguments as the
                            // picture read below.
                            ArrayListEx<AVDesc> listDesc = MusicCommon.GetLocalInfos(thread.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                        }
                        break;

                    case 11:                   // 图像
                        {
                            ArrayListEx<ImageDesc>  listDesc = PictureCommon.GetLocalInfos(
                                    thread.act,
                                    0,
                                    -1,
                                    "2eXp0OrT2/");
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                        }
                        break;

                    case 12:                     // 视频
                        {
                            ArrayListEx<AVDesc> listDesc = VideoCommon.GetLocalInfos(thread.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                        }
                        break;

                    case 14:                  // 应用
                        {
                            ArrayListEx<AppDesc> listApp = AppCommon.GetLocalDescs(thread.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listApp);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                        }
                        break;

                    // Every other type is counted as 1, so it shows as present without a real item
                    // count.
                    default:
                        singleInfoSrc.nCount = 1;
                        break;
                    }

                    // The filter mask decides whether the selected count follows: for example a
                    // contact count of 42 with the contact bit set in nCurrentFilter gives a
                    // selected count of 42, while with the bit clear the selected count keeps its
                    // old value.
                    if( (thread.act.m_selectSummaryInfo.nCurrentFilter & Common.BAK_TYPE.MASK[nType]) != 0 )
                        singleInfoSelect.nCount = singleInfoSrc.nCount;
                }
            }
            else if( eWorkState == Common.CORE_LOGIC_WORK_STATE.BROWSE || eWorkState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
            {
                // The unpacked path first fetches the per-type file counts; contacts, calls and
                // SMS then load their actual lists from the unpacked files, and the other types
                // take their counts from arrTypeFileCount.
                if( sharedv.getSelectUnpackedFileList() )
                {
                    // 获取分类文件数
                    CLMGetUnpackedFileInfo.Core2Ex clmUnpackFileInfo = backupdv.getUnpackedFileInfo(
                            Common.BAK_EXTERD.UI, bakmethod, strMachineName);

                    // 处理数量问题
                    for( int nType = 0; nType < 16; nType++ )
                    {
                        // 优化掉NULL指针
                        Common.SingleInfo    singleInfoSrc      = thread.act.m_srcInfo.getInfoByType(nType);
                        Common.SingleInfo    singleInfoSelect   = thread.act.m_selectSummaryInfo.getInfoByType(nType);
                        if( singleInfoSrc == null )
                            continue;

                        switch( nType )
                        {
                        // Contacts, call history and SMS are read from the unpacked files with
                        // kwcb, so an interrupt can stop the read; a null result or list keeps the
                        // previous list and count.
                        case 1:                   // 联系人
                            {
                                // 联系人使用分类文件
                                CLMBrowserContact.Core2ExGetContactInfo clm = backupdv.getContactInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, bakmethod, strMachineName, kwcb);
                                if( clm != null && clm.listInfo != null )
                                {
                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(clm.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                            }
                            break;

                        case 2:              // 通话历史
                            {
                                // 通话历史使用分类文件
                                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo clm = backupdv.getHistoryCallInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, bakmethod, strMachineName, kwcb);
                                if( clm != null && clm.listInfo != null )
                                {
                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(clm.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                            }
                            break;

                        case 3:               // 信息历史
                            {
                                // 信息历史使用分类文件
                                CLMBrowserSMS.Core2ExGetSMSInfo clm = backupdv.getHistorySMSInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, bakmethod, strMachineName, kwcb);
                                if( clm != null && clm.listInfo != null )
                                {
                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(clm.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                            }
                            break;

                        // 只记录是否存在文件
                        case 5:
                        // Types 5 and 13 record presence only: a file count of 7 becomes 1, a file
                        // count of 0 stays 0.
                        case 13:
                                singleInfoSrc.nCount = clmUnpackFileInfo.arrTypeFileCount[nType] != 0 ? 1 : 0;
                            break;

                        default:
                            // Other types take the raw file count for their index in
                            // arrTypeFileCount.
                            singleInfoSrc.nCount = clmUnpackFileInfo.arrTypeFileCount[nType];
                            break;
                        }

                        // Same filter rule as the device path: the selected count follows the
                        // source count only for types whose mask bit is set.
                        if( (thread.act.m_selectSummaryInfo.nCurrentFilter & Common.BAK_TYPE.MASK[nType]) != 0 )
                            singleInfoSelect.nCount = singleInfoSrc.nCount;
                    }
                }
                else
                {
                    // Snapshot path: uses the detail saved in step one; when it is null, no counts
                    // are changed at all.
                    if( thread.act.m_singleInfoSrc != null )
                    {
                        // 遍历每个大项
                        for( int nType = 0; nType < 16; nType++ )
                        {
                            // Types the snapshot holds no info for are skipped, leaving their
                            // source and selected counts untouched.
                            if( thread.act.m_singleInfoSrc[nType] == null )
                                continue;

                            Common.SingleInfo    singleInfoSrc      = thread.act.m_srcInfo.getInfoByType(nType);
                            Common.SingleInfo    singleInfoSelect   = thread.act.m_selectSummaryInfo.getInfoByType(nType);

                            // 优化掉NULL指针
                            int                     nFileCount  = 0;
                            BackupSnapshotInfo.BackupSingleTypeInfo    bkinfo      = thread.act.m_singleInfoSrc[nType];
                            if( bkinfo != null && bkinfo.listFileInfo != null )
                            {
                                // With inherited browsing enabled, or in RESTORE, every file
                                // counts; otherwise only files whose bInherit is false count, so 5
                                // files with 2 inherited give 3.
                                if( usp.getInheritBrowse() || eWorkState == Common.CORE_LOGIC_WORK_STATE.RESTORE )
                                {
                                    nFileCount = bkinfo.listFileInfo.size();
                                }
                                else
                                {
                                    for( int x = 0; x < bkinfo.listFileInfo.size(); x++ )
                                        if( !bkinfo.listFileInfo.get(x).bInherit )
                                                nFileCount++;
                                }
                            }

                            switch( nType )
                            {
                            case 1:                   // 联系人
                                {
                                    // A zero file count sets 0 and skips reading the snapshot;
                                    // otherwise the contact list is loaded from snapshot
                                    // nSnapshot, and a null result leaves the earlier list and
                                    // count.
                                    if( nFileCount == 0 )
                                        singleInfoSrc.nCount = 0;
                                    else
                                    {
                                        CLMBrowserContact.Core2ExGetContactInfo broswerInfo = backupdv.getContactInfoListFromSnapshot(
                                                Common.BAK_EXTERD.UI, bakmethod, strMachineName, nSnapshot, kwcb);
                                        if( broswerInfo != null && broswerInfo.listInfo != null )
                                        {
                                            singleInfoSrc.listInfo.clear();
                                            singleInfoSrc.listInfo.addAll(broswerInfo.listInfo);
                                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                        }
                                    }
                                }
                                break;

                            case 2:              // 通话历史
                                {
                                    // Same rule for call history: no read when nothing counts,
                                    // otherwise the list from the snapshot replaces the old one.
                                    if( nFileCount == 0 )
                                        singleInfoSrc.nCount = 0;
                                    else
                                    {
                                        CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo broswerInfo = backupdv.getHistoryInfoInfoListFromSnapshot(
                                                Common.BAK_EXTERD.UI, bakmethod, strMachineName, nSnapshot, kwcb);
                                        if( broswerInfo != null && broswerInfo.listInfo != null )
                                        {
                                            singleInfoSrc.listInfo.clear();
                                            singleInfoSrc.listInfo.addAll(broswerInfo.listInfo);
                                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                        }
                                    }
                                }
                                break;

                            case 3:               // 信息历史
                                {
                                    // Same rule for SMS: count 0 without reading, or load the list
                                    // from the snapshot with kwcb so it can be interrupted.
                                    if( nFileCount == 0 )
                                        singleInfoSrc.nCount = 0;
                                    else
                                    {
                                        CLMBrowserSMS.Core2ExGetSMSInfo broswerInfo = backupdv.getHistorySMSInfoListFromSnapshot(
                                                Common.BAK_EXTERD.UI, bakmethod, strMachineName, nSnapshot, kwcb);
                                        if( broswerInfo != null && broswerInfo.listInfo != null )
                                        {
                                            singleInfoSrc.listInfo.clear();
                                            singleInfoSrc.listInfo.addAll(broswerInfo.listInfo);
                                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                        }
                                    }
                                }
                                break;

                            default:
                                            // Every other type shows the file count worked out
                                            // above, with no list loaded.
                                            singleInfoSrc.nCount    = nFileCount;
                                break;
                            }

                            // Mirrors the source count into the selected summary only when this
                            // type's bit is set in nCurrentFilter.
                            if( (thread.act.m_selectSummaryInfo.nCurrentFilter & Common.BAK_TYPE.MASK[nType]) != 0 )
                                singleInfoSelect.nCount = singleInfoSrc.nCount;
                        }
                    }
                }
            }
        }

        // 步骤三、结束该线程
        thread.act.releaseBkMgr();

        // 调用UI线程更新信息
        thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
        {
            // Posted after releaseBkMgr, so the screen refreshes only after the manager is
            // released; flushAllItemCount shows the counts written in step two, including those
            // left from an earlier pass where a read returned null.
            void DoRun(Act baseAct)
            {
                // 更新数量显示
                ((ContentFilterAct)baseAct).flushAllItemCount();

                // 关闭等待窗口
                thread.act.closeWaitDialog();
            }
        });

        // When interrupted, the counts may be partial, so a second notification follows the
        // refresh and switches to the cancel-and-exit dialog.
        if( thread.act.m_bIsInterrupt )
        {
            // 没有得到全部的结果，切换回退出界面
            thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
            {
                void DoRun(Act baseAct)
                {
                    // baseAct is cast to ContentFilterAct to reach its uiDv for the dialog.
                    ContentFilterAct act   = (ContentFilterAct)baseAct;
                    act.uiDv.showOperationCancledExitDialog();
                }
            });
        }

        // 结束线程
        if( Build.VERSION.SDK_INT >= 18 )
            Looper.myLooper().quitSafely();
        else
            Looper.myLooper().quit();

        // 等待线程结束
        thread.act.sendNotify(new ContentFilterAct.UIEnumDetailThread.SendNotifyRunnable()
        {
            // The join is posted rather than called here because a thread joining itself would
            // wait forever; quitting the looper above lets this thread finish so the join can
            // return.
            void DoRun(Act baseAct)
            {
                try
                {
                    // Any exception from join, including an interrupt while waiting, is caught and
                    // ignored, so the notification simply returns.
                    thread.join();
                }
                catch(Exception e) { }
            }
        });
    }
}
