package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.PowerManager;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.UserBakDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.DataGetter;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.BackupRestoreSetting;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.Driver.CSAnalyzerDriver.CSAnalyzerDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.File;
import java.util.Iterator;

public class BakMachine implements WorkingStepGetter
{

    private Common.BAK_METHOD           m_eBackupMethod;
    private InternalEnableWifiListener  m_WifiEnableListener = null;
    private BackupRestoreSetting        m_UserSetting = null;
    private LogicCallBack               m_LogicCB = null;
    private TaskProgress                m_TaskPgr = null;
    private Context             m_Context = null;           // 上下文
    private UserBakMgr                  m_BackupMgr = null;
    private PFS                         m_PFS = null;
    private byte[]                      m_Buffer = null;
    private Common.WORK_STATE           m_eWorkState = Common.WORK_STATE.INVALID;
    private PathTransfromer             m_PathTransfromer = null;
    private BackupSimpleHistoryFile     m_BackupSimpleHistoryFile = null;
    private BackupDetailHistoryFileMgr  m_BackupDetailHistoryFileMgr = null;
    private BakRC4Crypter               m_RC4Crypter = null;
    private PFSSession                  m_PFSBackupSession = null;
    private PFSEnumFileCBForBackup      m_PFSEnumFileCBBackup = null;
    private boolean                     m_bForceDumpBackupDataInfoFile = false;
    private boolean                     m_bWorkOnlyUnderWifi = true;
    private BackupParam                 m_BackupParam = new BackupParam();
    private DataGetter[]                m_arrDataGetter = null;
    private BackupDataInfoFile          m_BackupDataInfoFile = null;
    private RestoreThread               m_thdRestore = null;

    private class RestoreThread extends ThreadEx
    {
        public RestoreThread( String strThreadName )
        {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();
            AsyncRestore(m_RestoreParam);
        }
    }

    private class BackupParam extends BackupBaseParam
    {
        public int  nExterdMask;        // 外部请求编号 用于回调
        public int  nSerialNumber;      // 内部生成编号，用于和其它生成序列号的类共同完成回调
    }

    private ArrayListEx<String> m_listNeedRemoveRemotePathFileName = null;      // 备份单个快照中的过期文件
    private long                m_lNeedRemoveFileSizeAmout = 0;

    //*********************************************************************************************
    //
    //                                  任务数组打包信息 BEGIN
    //
    //*********************************************************************************************

    public class BackupTaskInfoDesktop extends BackupTaskInfo
    {
        public BackupTaskInfoDesktop()
        {
        }

        public BackupCellBaseInfo  dataFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoApp extends BackupTaskInfo
    {
        public BackupTaskInfoApp()
        {
        }

        public String              strPackageName = "";
        public BackupCellBaseInfo  apkFile        = new BackupCellBaseInfo();
		public BackupCellBaseInfo  dataFile       = null;
    }

    public class BackupTaskInfoWallPaper extends BackupTaskInfo
    {
        public BackupTaskInfoWallPaper()
        {
        }

        public BackupCellBaseInfo  dataFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoVideo extends BackupTaskInfo
    {
        public BackupTaskInfoVideo()
        {
        }

        public BackupCellBaseInfo  videoFile  = new BackupCellBaseInfo();
        public BackupCellBaseInfo  thumbFile  = null;
    }

    public class BackupTaskInfoPicture extends BackupTaskInfo
    {
        public BackupTaskInfoPicture()
        {
        }

        public String strSysThumbPathFileName = null;

        public BackupCellBaseInfo  imageFile          = new BackupCellBaseInfo();
        public BackupCellBaseInfo  arrThumbnailFiles[] = new BackupCellBaseInfo[3];
    }

    public class BackupTaskInfoMusic extends BackupTaskInfo
    {
        public BackupTaskInfoMusic()
        {
        }

        public BackupCellBaseInfo  audioFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoVoiceMemo extends BackupTaskInfo
    {
        public BackupTaskInfoVoiceMemo()
        {
        }
    }

    public class BackupTaskInfoMemo extends BackupTaskInfo
    {
        public BackupTaskInfoMemo()
        {
        }
    }

    public class BackupTaskInfoRingtone extends BackupTaskInfo
    {
        public BackupTaskInfoRingtone()
        {
        }

        public int nRingtoneType = 0;

        public BackupCellBaseInfo  audioFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoHotPot extends BackupTaskInfo
    {
        public BackupTaskInfoHotPot()
        {
        }
    }

    public class BackupTaskInfoWifi extends BackupTaskInfo
    {
        public BackupTaskInfoWifi()
        {
        }

        public BackupCellBaseInfo  configFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoBlueTooth extends BackupTaskInfo
    {
        public BackupTaskInfoBlueTooth()
        {
        }
    }

    public class BackupTaskInfoHistorySMS extends BackupTaskInfo
    {
        public BackupTaskInfoHistorySMS()
        {
        }

        public int nItemCount = 0;
		public BackupCellBaseInfo   dataFile  = new BackupCellBaseInfo();
    }

    public class BackupTaskInfoHistoryCall extends BackupTaskInfo
    {
        public BackupTaskInfoHistoryCall()
        {
        }

        public int nItemCount = 0;
		public BackupCellBaseInfo   dataFile  = new BackupCellBaseInfo();
    }

    //*********************************************************************************************
    //
    //                                  任务数组打包信息 END
    //
    //*********************************************************************************************



    // 执行备份
    private boolean AsyncBackup( BackupParam param )
    {
        long lStartTime = System.currentTimeMillis();

        if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().initialize(strUsername, true);
        }

        PowerManager.WakeLock wakeLock = null;
        if ( m_UserSetting.IsScreanOn() )
        {
            PowerManager powerMgr = (PowerManager)(m_Context.getSystemService(Context.POWER_SERVICE));
            wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncBackup");
            wakeLock.acquire();
        }

        // 如果指定需要保存备份参数则将备份参数保存到文件
        if ( param.bGenBackupParamFile )
        {
            UserBakDesc tempDesc = m_BackupMgr.GetDesc();
            BackupParamRecorder.DumpFile(m_Context, tempDesc.eMethod, GetDesc().strMachineName, tempDesc.strRootPath, tempDesc.serverAddr.toString(), param);
        }

        boolean bBackupSuccess  = false;
        // 准备进行备份
        // 获取加解密器
        m_RC4Crypter = m_BackupMgr.GetCrypter();

        m_TaskPgr.Reset();
        m_TaskPgr.SetWorkState( Common.CORE_LOGIC_WORK_STATE.BACKUP) ;
        m_TaskPgr.SetMaskAndSerialNumber( param.nExterdMask, param.nSerialNumber );

        if ( param.listener != null )
            param.listener.Start();

        boolean bNoWifi = false;
        boolean bLuckCapacity = false;
        boolean bPartOfBackupFail = false;
        String  strMachineName = GetDesc().strMachineName;

        boolean bUploadData = false;


        m_WifiEnableListener.Register();

        if (    m_eBackupMethod == Common.BAK_METHOD.CLOUD
             && m_bWorkOnlyUnderWifi
             && !m_WifiEnableListener.m_bConnectWifi )
        {
            bNoWifi = true;
        }
        else
        {
            m_LogicCB.OnBackupStart( param.nExterdMask, param.nSerialNumber, m_eBackupMethod, strMachineName  );

            Time timeSystem   = new Time();
            timeSystem.fillBySystemTime();

            // 准备创建快照会话
            PFSSessionDesc descSession      = new PFSSessionDesc();     // 相应的快照会话结构
            descSession.reset();
            descSession.nPackIndex          = -1;
            descSession.nParentPackIndex    = m_PFS.getPackCount() - 1;
            descSession.strPackName         = Helper.MakeSnapshotUniqueName(strMachineName, timeSystem);

            if ( CheckNeedKeepWorking() )
            {
                // 创建快照会话
                m_PFSBackupSession = m_PFS.createSession(descSession);

                if ( m_PFSBackupSession != null )
                {
                    ArrayListEx<String> listNeedRemoveLocalPathFileName = new ArrayListEx<String>();
                    boolean             bUpdateIndexFileSuccess     = false;


                    m_PFSBackupSession.begin();


                    BackupSimpleInfo backupSimpleInfo = new BackupSimpleInfo();

                    backupSimpleInfo.strUserDescription = param.strUserDescription;
                    backupSimpleInfo.timeBackup.copyFrom(timeSystem);
                    backupSimpleInfo.nSnapshotIndex     = m_PFS.getPackCount();

                    BackupDetailHistoryFile.BackupDetailInfo backupDetailInfo = new BackupDetailHistoryFile.BackupDetailInfo();
                    backupDetailInfo.timeBackup.copyFrom(timeSystem);

                    do
                    //*****************************************************************************
                    //
                    //                          数据导出
                    //
                    //*****************************************************************************
                    {
                        long lTotalCapacity             = 0;

                        m_TaskPgr.SetTotalProgress(512 + 1);      // 加1是预留给创建索引
                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);




                        // 导出联系人数据为xml文件，并计算所需容量
                        BackupTaskInfoContact    taskInfoContact           = null;
                        Common.DATA_GET_RESULT   eContactBakResult         = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidContact != null )
                        {
                            taskInfoContact = new BackupTaskInfoContact();
                            eContactBakResult = m_arrDataGetter[1].GetData(taskInfoContact, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出历史通话数据为xml文件，并计算所需容量
                        BackupTaskInfoHistoryCall taskInfoHistoryCall           = null;
                        Common.DATA_GET_RESULT    eHistoryCallBakResult         = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidHistoryCall != null )
                        {
                            taskInfoHistoryCall = new BackupTaskInfoHistoryCall();
                            eHistoryCallBakResult = m_arrDataGetter[2].GetData(taskInfoHistoryCall, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 导出历史短信条管理数据为xml文件，并计算所需容量
                        BackupTaskInfoHistorySMS  taskInfoHistorySMS            = null;
                        Common.DATA_GET_RESULT    eHistorySMSBakResult          = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidHistorySMS != null )
                        {
                            taskInfoHistorySMS = new BackupTaskInfoHistorySMS();
                            eHistorySMSBakResult = m_arrDataGetter[3].GetData(taskInfoHistorySMS, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出Wifi数据为xml文件，并计算所需容量
                        BackupTaskInfoWifi        taskInfoWifi                  = null;
                        Common.DATA_GET_RESULT    eWifiBakResult                = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidWifi != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.WIFI);
                            taskInfoWifi = new BackupTaskInfoWifi();
                            eWifiBakResult = m_arrDataGetter[5].GetData(taskInfoWifi, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 导出壁纸数据为xml文件，并计算所需容量
                        BackupTaskInfoWallPaper  taskInfoWallPaper             = null;
                        Common.DATA_GET_RESULT   eWallPaperBakResult           = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidWallPaper != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
                            taskInfoWallPaper = new BackupTaskInfoWallPaper();
                            eWallPaperBakResult = m_arrDataGetter[13].GetData(taskInfoWallPaper, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 导出桌面数据为xml文件，并计算所需容量
                        BackupTaskInfoDesktop     taskInfoDesktop               = null;
                        Common.DATA_GET_RESULT    eDesktopBakResult             = Common.DATA_GET_RESULT.INVALID;
                        if ( param.desc.uuidDesktop != null )
                        {
                            m_TaskPgr.SetBakType(Common.BAK_TYPE.DESKTOP);
                            taskInfoDesktop = new BackupTaskInfoDesktop();
                            eDesktopBakResult = m_arrDataGetter[15].GetData(taskInfoDesktop, this, m_TaskPgr);
                            if ( !CheckNeedKeepWorking() )
                                break;
                        }

                        // 计算少量零碎数据体量
                        if ( taskInfoContact != null )
                        {
                            lTotalCapacity += taskInfoContact.dataFile.lSize;
                        }

                        if ( taskInfoHistoryCall != null )
                        {
                            lTotalCapacity += taskInfoHistoryCall.dataFile.lSize;
                        }

                        if ( taskInfoHistorySMS != null )
                        {
                            lTotalCapacity += taskInfoHistorySMS.dataFile.lSize;
                        }

                        if ( taskInfoWifi != null )
                        {
                            lTotalCapacity += taskInfoWifi.configFile.lSize;
                        }

                        if ( taskInfoWallPaper != null )
                        {
                            lTotalCapacity += taskInfoWallPaper.dataFile.lSize;
                        }

                        if ( taskInfoDesktop != null )
                        {
                            lTotalCapacity += taskInfoDesktop.dataFile.lSize;
                        }

                        if ( !CheckNeedKeepWorking() )
                            break;












                        //*****************************************************************************
                        //
                        //                          导出数组化数据
                        //
                        //*****************************************************************************
                        // 统计铃声文件大小
                        if ( param.desc.listRingtone != null )
                        {
                            for ( int i=0; i<param.desc.listRingtone.size(); ++i )
                            {
                                File temp = new File( param.desc.listRingtone.get(i).strPathFileName );
                                if ( temp.isFile() )
                                {
                                    lTotalCapacity += temp.length();
                                }
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


                        // 统计音乐文件大小
                        if ( param.desc.listMusic != null )
                        {
                            for ( int i=0; i<param.desc.listMusic.size(); ++i )
                            {
                                File temp = new File( param.desc.listMusic.get(i).strPathFileName );
                                if ( temp.isFile() )
                                {
                                    lTotalCapacity += temp.length();
                                }
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }



                        ArrayListEx<BackupTaskInfoPicture>          listTaskInfoPicture = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoPictureBakResult = null;
                        // 导出图片数据
                        if ( param.desc.listPicture != null )
                        {
                            listTaskInfoPicture = new ArrayListEx<BackupTaskInfoPicture>();
                            listTaskInfoPictureBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.PICTURE);
                            int nMaxCount = param.desc.listPicture.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescPicture tempDesc = param.desc.listPicture.get(i);

                                BackupTaskInfoPicture taskInfo   = new BackupTaskInfoPicture();
                                taskInfo.strSysThumbPathFileName    = tempDesc.strSysThumbPathFileName;
                                taskInfo.imageFile.strLocalPathFileName = tempDesc.strPathFileName;

                                m_TaskPgr.SetItemNameString(tempDesc.strPathFileName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[11].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.imageFile.lSize;
                                for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                {
                                    if ( taskInfo.arrThumbnailFiles[j] != null )
                                    {
                                        lTotalCapacity += taskInfo.arrThumbnailFiles[j].lSize;
                                    }
                                }


                                listTaskInfoPicture.add(taskInfo);
                                listTaskInfoPictureBakResult.add(eBakResult);

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;

                        }


                        ArrayListEx<BackupTaskInfoVideo>            listTaskInfoVideo = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoVideoBakResult = null;
                        // 导出视频数据
                        if ( param.desc.listVideo != null )
                        {
                            listTaskInfoVideo = new ArrayListEx<BackupTaskInfoVideo>();
                            listTaskInfoVideoBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.VIDEO);
                            int nMaxCount = param.desc.listVideo.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescVideo tempDesc = param.desc.listVideo.get(i);

                                BackupTaskInfoVideo taskInfo   = new BackupTaskInfoVideo();
                                taskInfo.videoFile.strLocalPathFileName = tempDesc.strPathFileName;

                                m_TaskPgr.SetItemNameString(tempDesc.strPathFileName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[12].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.videoFile.lSize;
                                if ( taskInfo.thumbFile != null )
                                {
                                    lTotalCapacity += taskInfo.thumbFile.lSize;
                                }

                                listTaskInfoVideo.add(taskInfo);
                                listTaskInfoVideoBakResult.add(eBakResult);

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }




                        ArrayListEx<BackupTaskInfoApp>              listTaskInfoApp = null;
                        ArrayListEx<Common.DATA_GET_RESULT>         listTaskInfoAppBakResult = null;
                        // 导出APP数据
                        if ( param.desc.listApp != null )
                        {
                            listTaskInfoApp = new ArrayListEx<BackupTaskInfoApp>();
                            listTaskInfoAppBakResult = new ArrayListEx<Common.DATA_GET_RESULT>();

                            m_TaskPgr.SetBakType(Common.BAK_TYPE.APP);
                            int nMaxCount = param.desc.listApp.size();
                            for ( int i=0; i<nMaxCount; ++i )
                            {
                                BackupDescSet.BackupDescApp tempDesc = param.desc.listApp.get(i);

                                BackupTaskInfoApp taskInfo   = new BackupTaskInfoApp();
                                taskInfo.strPackageName = tempDesc.strPackageName;
                                taskInfo.apkFile.strLocalPathFileName = tempDesc.strPathFileName;
								if ( tempDesc.bNeedData )
								{
									taskInfo.dataFile = new BackupCellBaseInfo();
								}

                                m_TaskPgr.SetItemNameString(tempDesc.strPackageName);

                                Common.DATA_GET_RESULT eBakResult = m_arrDataGetter[14].GetData(taskInfo, this, m_TaskPgr);
                                lTotalCapacity += taskInfo.apkFile.lSize;
                                if ( eBakResult == Common.DATA_GET_RESULT.FAIL_EXPORT_FILE )    // 导出失败清除app数据上传需求
                                {
                                    eBakResult = Common.DATA_GET_RESULT.SUCCESS;
									tempDesc.bNeedData 		= false;
									taskInfo.dataFile 		= null;
                                }
								else
								{
									if ( tempDesc.bNeedData )
									{
										lTotalCapacity += taskInfo.dataFile.lSize;
									}
								}

                                listTaskInfoApp.add( taskInfo );
                                listTaskInfoAppBakResult.add( eBakResult );

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            if ( !CheckNeedKeepWorking() )
                                break;
                        }


























                        //*****************************************************************************
                        //
                        //                           数据打包
                        //
                        //*****************************************************************************
                        {
                            m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_UPLOAD);
                            m_TaskPgr.ForwardTotalProgress(lTotalCapacity);

                            m_TaskPgr.ForwardCurProgress(1);
                            m_TaskPgr.BeginTrans();

                            Common.DATA_GET_RESULT eBakResult = Common.DATA_GET_RESULT.INVALID;

                            // 打包联系人数据和相应索引文件
                            if ( param.desc.uuidContact != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.CONTACT);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[1];

                                if ( eContactBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoContact.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.CONTACT, taskInfoContact.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eContactBakResult = UploadUserDataFile(Common.BAK_TYPE.CONTACT, true, taskInfoContact.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoContact.dataFile.lSize);
                                        eContactBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }

                                }

                                if ( eContactBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoContact.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoContact.dataFile.lSize;

                                    backupDetailInfo.listContact.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eContactBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eContactBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidContact, eContactBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }

                            // 打包通话记录数据和相应索引文件
                            if ( param.desc.uuidHistoryCall != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HISTORY_CALL);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[2];

                                if ( eHistoryCallBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoHistoryCall.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.HISTORY_CALL, taskInfoHistoryCall.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eHistoryCallBakResult = UploadUserDataFile(Common.BAK_TYPE.HISTORY_CALL, true, taskInfoHistoryCall.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoHistoryCall.dataFile.lSize);
                                        eHistoryCallBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }


                                }

                                if ( eHistoryCallBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoHistoryCall.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoHistoryCall.dataFile.lSize;

                                    backupDetailInfo.listHistoryCall.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eHistoryCallBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eHistoryCallBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidHistoryCall, eHistoryCallBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包短信数据和相应索引文件
                            if ( param.desc.uuidHistorySMS != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HISTORY_SMS);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[3];

                                if ( eHistorySMSBakResult   == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoHistorySMS.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.HISTORY_SMS, taskInfoHistorySMS.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eHistorySMSBakResult = UploadUserDataFile(Common.BAK_TYPE.HISTORY_SMS, true, taskInfoHistorySMS.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoHistorySMS.dataFile.lSize);
                                        eHistorySMSBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eHistorySMSBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoHistorySMS.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoHistorySMS.dataFile.lSize;

                                    backupDetailInfo.listHistorySMS.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eHistorySMSBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eHistorySMSBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidHistorySMS, eHistorySMSBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }






                            // 打包蓝牙配置数据和相应索引文件
                            if ( param.desc.uuidBlueTooth != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.BLUE_TOOTH);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[4];

                                BackupTaskInfoBlueTooth taskInfo = new BackupTaskInfoBlueTooth();
                                eBakResult = m_arrDataGetter[4].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidBlueTooth, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }










                            // 打包Wifi配置数据和相应索引文件
                            if ( param.desc.uuidWifi != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.WIFI);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[5];

                                if ( eWifiBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoWifi.configFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.WIFI, taskInfoWifi.configFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eWifiBakResult = UploadUserDataFile(Common.BAK_TYPE.WIFI, true, taskInfoWifi.configFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoWifi.configFile.lSize);
                                        eWifiBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eWifiBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo = new BaseDetailInfo();

                                    bakInfo.strRemotePathFileName = taskInfoWifi.configFile.strRemotePathFileName;
                                    bakInfo.lFileSize             = taskInfoWifi.configFile.lSize;

                                    backupDetailInfo.listWifi.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eWifiBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eWifiBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidWifi, eWifiBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包热点配置数据和相应索引文件
                            if ( param.desc.uuidHotPot != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.HOT_POT);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[6];

                                BackupTaskInfoHotPot taskInfo = new BackupTaskInfoHotPot();
                                eBakResult = m_arrDataGetter[6].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidHotPot, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }






                            // 打包铃声数据和相应索引文件
                            if ( param.desc.listRingtone != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.RINGTONE);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[7];

                                for ( int i=0; i<param.desc.listRingtone.size(); ++i )
                                {
                                    BackupDescSet.BackupDescRingtone tempDesc = param.desc.listRingtone.get(i);
                                    BackupTaskInfoRingtone taskInfo = new BackupTaskInfoRingtone();

                                    taskInfo.nRingtoneType               = tempDesc.nType;
                                    taskInfo.audioFile.strLocalPathFileName = tempDesc.strPathFileName;

                                    eBakResult =  m_arrDataGetter[7].GetData(taskInfo, this, m_TaskPgr);

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.RINGTONE, taskInfo.audioFile.Clone());

                                        if ( !param.bSkipUpload )
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.RINGTONE, true, taskInfo.audioFile, backupSimpleInfo, m_TaskPgr);
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.audioFile.lSize);
                                            eBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        BaseDetailInfo bakInfo = new BaseDetailInfo();

                                        bakInfo.strRemotePathFileName = taskInfo.audioFile.strRemotePathFileName;
                                        bakInfo.lFileSize             = taskInfo.audioFile.lSize;

                                        backupDetailInfo.listRingtone.add(bakInfo);

                                        bUploadData = true;
                                    }
                                    else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                        bPartOfBackupFail   = true;

                                    m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, tempDesc.uuidTask, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包速记数据和相应索引文件
                            if ( param.desc.uuidMemo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.MEMO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[8];

                                BackupTaskInfoMemo taskInfo = new BackupTaskInfoMemo();
                                eBakResult = m_arrDataGetter[8].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidMemo, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }








                            // 打包录音数据和相应索引文件
                            if ( param.desc.uuidVoiceMemo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.VOICE_MEMO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[9];

                                BackupTaskInfoVoiceMemo taskInfo = new BackupTaskInfoVoiceMemo();
                                eBakResult = m_arrDataGetter[9].GetData(taskInfo, this, m_TaskPgr);

                                if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {

                                }

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidVoiceMemo, eBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }




                            // 打包音乐数据和相应索引文件
                            if ( param.desc.listMusic != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.MUSIC);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[10];

                                int nMaxCount = param.desc.listMusic.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescMusic tempDesc = param.desc.listMusic.get(i);

                                    BackupTaskInfoMusic taskInfo = new BackupTaskInfoMusic();
                                    taskInfo.audioFile.strLocalPathFileName = tempDesc.strPathFileName;

                                    eBakResult =  m_arrDataGetter[10].GetData(taskInfo, this, m_TaskPgr);
                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.MUSIC, taskInfo.audioFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.MUSIC, true, taskInfo.audioFile, backupSimpleInfo, m_TaskPgr);
                                            if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                            {
                                                MusicDetailInfo bakInfo = new MusicDetailInfo();

                                                bakInfo.strRemotePathFileName = taskInfo.audioFile.strRemotePathFileName;
                                                bakInfo.lFileSize             = taskInfo.audioFile.lSize;
                                                bakInfo.strFileName           = AlgoPath.getRight(taskInfo.audioFile.strLocalPathFileName);
                                                bakInfo.lTime                 = tempDesc.lAddTime;
                                                bakInfo.lDuration             = tempDesc.lDuration;

                                                backupDetailInfo.listMusic.add(bakInfo);
                                                bUploadData = true;
                                            }
                                            else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                            {
                                                bLuckCapacity = true;
                                                break;
                                            }

                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                                bPartOfBackupFail   = true;
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.audioFile.lSize);
                                            eBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, tempDesc.uuidTask, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }





                            // 打包图片数据和相应索引文件
                            if ( param.desc.listPicture != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.PICTURE);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[11];

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                int nMaxCount = param.desc.listPicture.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescPicture tempDesc = param.desc.listPicture.get(i);

                                    BackupTaskInfoPicture taskInfo   = listTaskInfoPicture.get(i);

                                    Common.DATA_GET_RESULT eBakResult1 = listTaskInfoPictureBakResult.get(i);

                                    if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.PICTURE, taskInfo.imageFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult1 = UploadUserDataFile(Common.BAK_TYPE.PICTURE, true, taskInfo.imageFile, backupSimpleInfo, m_TaskPgr);
                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult1) )
                                                bPartOfBackupFail   = true;

                                            if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
                                            {
                                                // 跳过上传仍需记录上传前
                                                for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                                    if ( taskInfo.arrThumbnailFiles[j] != null )
                                                        m_TaskPgr.ForwardCurProgress(taskInfo.arrThumbnailFiles[j].lSize);
                                            }
                                            else
                                            {
                                                if ( eBakResult1 == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                                {
                                                    bLuckCapacity = true;
                                                    break;
                                                }
                                                else if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS )
                                                {
                                                    PictureDetailInfo bakInfo = new PictureDetailInfo();

                                                    bakInfo.strRemotePathFileName = taskInfo.imageFile.strRemotePathFileName;
                                                    bakInfo.lFileSize             = taskInfo.imageFile.lSize;
                                                    bakInfo.strFileName           = AlgoPath.getRight(taskInfo.imageFile.strLocalPathFileName);
                                                    bakInfo.lTime                 = tempDesc.lAddTime;

                                                    BitmapFactory.decodeFile( taskInfo.imageFile.strLocalPathFileName, options );
                                                    bakInfo.nHeight = options.outHeight;
                                                    bakInfo.nWidth  = options.outWidth;

                                                    // 尝试获取Exif的GPS信息
                                                    try
                                                    {
                                                        ExifInterface exifInterface = new ExifInterface(taskInfo.imageFile.strLocalPathFileName);
                                                        bakInfo.strGPSLatitude  = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                                        bakInfo.strGPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                                    }
                                                    catch ( Exception ex )
                                                    {
                                                    }

                                                    if ( bakInfo.strGPSLatitude == null )
                                                        bakInfo.strGPSLatitude      = "";
                                                    if ( bakInfo.strGPSLongitude == null )
                                                        bakInfo.strGPSLongitude      = "";


                                                    backupDetailInfo.listPicture.add(bakInfo);

                                                    bUploadData = true;
                                                }



                                                for ( BackupCellBaseInfo temp : taskInfo.arrThumbnailFiles )
                                                {
                                                    if ( temp != null )
                                                    {
                                                        if ( temp.bIsExportFile )
                                                            listNeedRemoveLocalPathFileName.add(temp.strLocalPathFileName);

                                                        if ( Common.DATA_GET_RESULT.IsSuccess(eBakResult1) )
                                                            eBakResult1 = UploadUserDataFile(Common.BAK_TYPE.PICTURE, false, temp, backupSimpleInfo, m_TaskPgr);
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.imageFile.lSize);
                                            for ( int j=0; j<taskInfo.arrThumbnailFiles.length; ++j )
                                                if ( taskInfo.arrThumbnailFiles[j] != null )
                                                    m_TaskPgr.ForwardCurProgress(taskInfo.arrThumbnailFiles[j].lSize);

                                            eBakResult1   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, tempDesc.uuidTask, eBakResult1 );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }




                            // 打包视频数据和相应索引文件
                            if ( param.desc.listVideo != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.VIDEO);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[12];

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;

                                int nMaxCount = param.desc.listVideo.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescVideo tempDesc = param.desc.listVideo.get(i);

                                    BackupTaskInfoVideo taskInfo   = listTaskInfoVideo.get(i);

                                    Common.DATA_GET_RESULT eBakResult1 = listTaskInfoVideoBakResult.get(i);

                                    if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        if ( param.listener != null )
                                            param.listener.AddInfo(Common.BAK_TYPE.VIDEO, taskInfo.videoFile.Clone());

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult1 = UploadUserDataFile(Common.BAK_TYPE.VIDEO, true, taskInfo.videoFile, backupSimpleInfo, m_TaskPgr);
                                            if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult1) )
                                                bPartOfBackupFail   = true;

                                            if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
                                            {
                                                // 跳过上传仍需记录上传前
                                                if ( taskInfo.thumbFile != null )
                                                    m_TaskPgr.ForwardCurProgress(taskInfo.thumbFile.lSize);
                                            }
                                            else
                                            {
                                                if ( eBakResult1 == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                                {
                                                    bLuckCapacity = true;
                                                    break;
                                                }
                                                else if ( eBakResult1 == Common.DATA_GET_RESULT.SUCCESS )
                                                {
                                                    VideoDetailInfo bakInfo = new VideoDetailInfo();

                                                    bakInfo.strRemotePathFileName = taskInfo.videoFile.strRemotePathFileName;
                                                    bakInfo.lFileSize             = taskInfo.videoFile.lSize;
                                                    bakInfo.strFileName           = AlgoPath.getRight(taskInfo.videoFile.strLocalPathFileName);
                                                    bakInfo.lTime                 = tempDesc.lAddTime;
                                                    bakInfo.lDuration             = tempDesc.lDuration;
                                                    bakInfo.nHeight               = tempDesc.nHeight;
                                                    bakInfo.nWidth                = tempDesc.nWidth;

                                                    BitmapFactory.decodeFile( taskInfo.thumbFile.strLocalPathFileName, options );
                                                    bakInfo.nThumbHeight = options.outHeight;
                                                    bakInfo.nThumbWidth  = options.outWidth;

                                                    // 尝试获取Exif的GPS信息
                                                    try
                                                    {
                                                        ExifInterface exifInterface = new ExifInterface(taskInfo.videoFile.strLocalPathFileName);
                                                        bakInfo.strGPSLatitude  = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                                                        bakInfo.strGPSLongitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                                    }
                                                    catch ( Exception ex )
                                                    {
                                                    }

                                                    if ( bakInfo.strGPSLatitude == null )
                                                        bakInfo.strGPSLatitude      = "";
                                                    if ( bakInfo.strGPSLongitude == null )
                                                        bakInfo.strGPSLongitude      = "";


                                                    backupDetailInfo.listVideo.add(bakInfo);

                                                    bUploadData = true;
                                                }


                                                if ( taskInfo.thumbFile != null )
                                                {
                                                    if ( taskInfo.thumbFile.bIsExportFile )
                                                        listNeedRemoveLocalPathFileName.add(taskInfo.thumbFile.strLocalPathFileName);

                                                    if ( Common.DATA_GET_RESULT.IsSuccess(eBakResult1) )
                                                        eBakResult1 = UploadUserDataFile(Common.BAK_TYPE.VIDEO, false, taskInfo.thumbFile, backupSimpleInfo, m_TaskPgr);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // 跳过上传仍需记录上传前
                                            m_TaskPgr.ForwardCurProgress(taskInfo.videoFile.lSize);
                                            if ( taskInfo.thumbFile != null )
                                                m_TaskPgr.ForwardCurProgress(taskInfo.thumbFile.lSize);

                                            eBakResult1   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                        }
                                    }

                                    if ( eBakResult1 == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, tempDesc.uuidTask, eBakResult1 );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }



                            // 打包壁纸数据和相应索引文件
                            if ( param.desc.uuidWallPaper != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[13];

                                if ( eWallPaperBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoWallPaper.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.WALL_PAPER, taskInfoWallPaper.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eWallPaperBakResult = UploadUserDataFile(Common.BAK_TYPE.WALL_PAPER, true, taskInfoWallPaper.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoWallPaper.dataFile.lSize);
                                        eWallPaperBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eWallPaperBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();

                                    bakInfo.strRemotePathFileName   = taskInfoWallPaper.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoWallPaper.dataFile.lSize;

                                    backupDetailInfo.listWallPaper.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eWallPaperBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eWallPaperBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidWallPaper, eWallPaperBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包APP数据和相应索引文件
                            if ( param.desc.listApp != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.APP);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[14];

                                int nMaxCount = param.desc.listApp.size();
                                for ( int i=0; i<nMaxCount; ++i )
                                {
                                    BackupDescSet.BackupDescApp tempDesc = param.desc.listApp.get(i);

                                    BackupTaskInfoApp taskInfo   = listTaskInfoApp.get(i);

									Common.DATA_GET_RESULT eTempResult = listTaskInfoAppBakResult.get(i);
									eBakResult = eTempResult;

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS
									     || eTempResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_EXPORT )
                                    {
                                        if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
										{
											if ( tempDesc.bNeedData )
												listNeedRemoveLocalPathFileName.add(taskInfo.dataFile.strLocalPathFileName);

                                            if ( param.listener != null )
                                                param.listener.AddAppInfo(taskInfo.apkFile, taskInfo.dataFile);
										}

                                        if ( !param.bSkipUpload )
                                        {
                                            eBakResult = UploadUserDataFile(Common.BAK_TYPE.APP, true, taskInfo.apkFile, backupSimpleInfo, m_TaskPgr);
											if ( tempDesc.bNeedData )
											{
												if ( eTempResult == Common.DATA_GET_RESULT.SUCCESS )
												{
													eBakResult = UploadUserDataFile(Common.BAK_TYPE.APP, false, taskInfo.dataFile, backupSimpleInfo, m_TaskPgr);
												}
												else if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD )
												{
													// 跳过上传仍需记录上传前
													m_TaskPgr.ForwardCurProgress(taskInfo.dataFile.lSize);
												}
											}
                                        }
										else
										{
											// 跳过上传仍需记录上传前
                                    		m_TaskPgr.ForwardCurProgress(taskInfo.apkFile.lSize);
											if ( tempDesc.bNeedData
												 && eTempResult == Common.DATA_GET_RESULT.SUCCESS )
											{
												m_TaskPgr.ForwardCurProgress(taskInfo.dataFile.lSize);
											}
											eBakResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
										}
                                    }

                                    if ( eBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                    {
                                        AppDetailInfo bakInfo = new AppDetailInfo();
                                        bakInfo.strRemotePathFileName 	= taskInfo.apkFile.strRemotePathFileName;
                                        bakInfo.lFileSize				= taskInfo.apkFile.lSize;
                                        bakInfo.strAppName         		= AlgoPath.getRight(tempDesc.strPathFileName);
                                        bakInfo.strPackageName          = tempDesc.strPackageName;
                                        bakInfo.strVersion              = tempDesc.strVersion;
                                        bakInfo.nVersionCode            = tempDesc.nVersionCode;
										if ( tempDesc.bNeedData
										     && eTempResult == Common.DATA_GET_RESULT.SUCCESS )
										{
											bakInfo.dataInfo.strRemotePathFileName = taskInfo.dataFile.strRemotePathFileName;
											bakInfo.dataInfo.lFileSize             = taskInfo.dataFile.lSize;
										}
										backupDetailInfo.listApp.add(bakInfo);

                                        bUploadData = true;
                                    }
                                    else if ( eBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                    {
                                        bLuckCapacity = true;
                                        break;
                                    }

                                    if ( !Common.DATA_GET_RESULT.IsSuccess(eBakResult) )
                                        bPartOfBackupFail   = true;

                                    m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, tempDesc.uuidTask, eBakResult );
                                    if ( !CheckNeedKeepWorking() )
                                        break;
                                }

                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }


                            // 打包桌面数据和相应索引文件
                            if ( param.desc.uuidDesktop != null )
                            {
                                m_TaskPgr.SetBakType(Common.BAK_TYPE.DESKTOP);
                                backupDetailInfo.nBackupTypeMask |= Common.BAK_TYPE_MASK[15];

                                if ( eDesktopBakResult  == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    // 需要在当前快照移除缓存区的过期文件
                                    listNeedRemoveLocalPathFileName.add(taskInfoDesktop.dataFile.strLocalPathFileName);

                                    if ( param.listener != null )
                                        param.listener.AddInfo(Common.BAK_TYPE.DESKTOP, taskInfoDesktop.dataFile.Clone());

                                    if ( !param.bSkipUpload )
                                        eDesktopBakResult = UploadUserDataFile(Common.BAK_TYPE.DESKTOP, true, taskInfoDesktop.dataFile, backupSimpleInfo, m_TaskPgr);
                                    else
                                    {
                                        // 跳过上传仍需记录上传前
                                        m_TaskPgr.ForwardCurProgress(taskInfoDesktop.dataFile.lSize);
                                        eDesktopBakResult   = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                                    }
                                }

                                if ( eDesktopBakResult == Common.DATA_GET_RESULT.SUCCESS )
                                {
                                    BaseDetailInfo bakInfo      = new BaseDetailInfo();
                                    bakInfo.strRemotePathFileName   = taskInfoDesktop.dataFile.strRemotePathFileName;
                                    bakInfo.lFileSize               = taskInfoDesktop.dataFile.lSize;

                                    backupDetailInfo.listDesktop.add(bakInfo);

                                    bUploadData = true;
                                }
                                else if ( eDesktopBakResult == Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY )
                                {
                                    bLuckCapacity = true;
                                    break;
                                }

                                if ( !Common.DATA_GET_RESULT.IsSuccess(eDesktopBakResult) )
                                    bPartOfBackupFail   = true;

                                m_LogicCB.OnBackupSingleTaskResult( param.nExterdMask, param.desc.uuidDesktop, eDesktopBakResult );
                                if ( !CheckNeedKeepWorking() )
                                    break;
                            }
                        }


						if ( !param.bSkipUpload )
						{
							//*********************************************************************
							//
							//              BEGIN 将需要移除的数据生成索引
							//
							//*********************************************************************
							{
								m_listNeedRemoveRemotePathFileName.clear();
								m_lNeedRemoveFileSizeAmout     = 0;

								m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DELETE_REMOTE);
								m_TaskPgr.SetBakType(Common.BAK_TYPE.INVALID);
								m_TaskPgr.SetItemNameString(null);
								m_TaskPgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STATE_COLLECTING);

								m_PFSEnumFileCBBackup.info         = backupDetailInfo;

								if ( param.desc.listRingtone != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.RINGTONE);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								// 枚举音乐数据
								if ( param.desc.listMusic != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.MUSIC);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								// 枚举图片数据
								if ( param.desc.listPicture != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.PICTURE);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}


								// 枚举视频数据
								if ( param.desc.listVideo != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.VIDEO);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}


								if ( param.desc.listApp != null )
								{
									SetCurrentEnumBakType(Common.BAK_TYPE.APP);
									m_PFSBackupSession.enumFile(m_PathTransfromer.GetStructuredPath(null), true, m_PFSEnumFileCBBackup);
									if ( !CheckNeedKeepWorking() )
										break;
								}

								SetCurrentEnumBakType( Common.BAK_TYPE.INVALID );

								backupSimpleInfo.nFileCountModify   -= m_listNeedRemoveRemotePathFileName.size();
								backupSimpleInfo.lFileSizeModify    -= m_lNeedRemoveFileSizeAmout;

								Iterator<String> iter = m_listNeedRemoveRemotePathFileName.iterator();
								while( iter.hasNext() )
								{
									String strTemp = iter.next();
									m_PFSBackupSession.removeFile(strTemp);
								}

								if ( !CheckNeedKeepWorking() )
									break;
							}
							//*********************************************************************
							//
							//              END 将需要移除的数据生成索引
							//
							//*********************************************************************
						}



                        param.bSkipUpload = !bUploadData && m_listNeedRemoveRemotePathFileName.isEmpty();

                        m_TaskPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_ENDING);

                        if ( param.bSkipUpload || bLuckCapacity )
                            break;


                        String strLocalPathFileName = m_BackupDetailHistoryFileMgr.GetLocalPathFileName(strMachineName, timeSystem);
                        if ( !BackupDetailHistoryFile.DumpFile(backupDetailInfo, strLocalPathFileName) )
                            break;

                        if ( !BackupDetailHistoryFile.FromFile(null, strLocalPathFileName) )
                            break;

                        // 准备创建索引文件描述结构
                        PFSFileDesc descFile   = new PFSFileDesc();  //  用户数据索引文件描述结构
                        descFile.reset();
                        descFile.strFileName   = m_BackupDetailHistoryFileMgr.GetRemotePathFileName(strMachineName, timeSystem);
                        descFile.fr.bWrite     = true;
                        descFile.fr.bRead      = false;

                        m_TaskPgr.ForwardTotalProgress(new File(strLocalPathFileName).length());
                        m_TaskPgr.SetItemNameString(strLocalPathFileName);

                        // 上传用户文件索引
                        if ( Helper.UploadFileToPFS(m_PFSBackupSession, descFile, strLocalPathFileName, m_Buffer, m_RC4Crypter, m_TaskPgr, this, false) == -1 )
                            break;


                        do
                        {
                            if ( !m_BackupSimpleHistoryFile.IsExistMachineHistory(strMachineName) )
                            {
                                Lg.e(String.format("BakMachine::AsyncBackup(): Not exist machine backup simple history, %s.", strMachineName));
                                break;
                            }

                            backupSimpleInfo.bPartFail = bPartOfBackupFail;
                            m_BackupSimpleHistoryFile.AddBackupSimpleInfo(backupSimpleInfo, strMachineName);


                            // 清除导出文件
                            if ( Debug.bRemoveExportFile )
                                new File(strLocalPathFileName).delete();

                            strLocalPathFileName = m_BackupSimpleHistoryFile.GetBackupIndexFileLocalPathFileName(strMachineName);
                            if ( !m_BackupSimpleHistoryFile.DumpFile(strMachineName, strLocalPathFileName) )
                                break;
                            if ( !BackupSimpleHistoryFile.FromFile(null, strMachineName, strLocalPathFileName, true) )
                                break;


                            // 准备创建索引文件描述结构
                            descFile.reset();
                            descFile.strFileName   = m_BackupSimpleHistoryFile.GetBackupIndexFileRemotePathFileName(strMachineName);
                            descFile.fr.bWrite     = true;
                            descFile.fr.bRead      = false;

                            m_TaskPgr.ForwardTotalProgress(new File(strLocalPathFileName).length());
                            m_TaskPgr.SetItemNameString(strLocalPathFileName);


                            // 上传快照记录
                            if ( CheckNeedKeepWorking()
                                 && Helper.UploadFileToPFS(m_PFSBackupSession, descFile, strLocalPathFileName, m_Buffer, m_RC4Crypter, m_TaskPgr, this, false) != -1 )
                            {
                                bUpdateIndexFileSuccess	= true;

                                m_BackupMgr.UpdateBackupTime(strMachineName, timeSystem, m_PFS);
                                m_BackupDetailHistoryFileMgr.AddFile(strMachineName, new BackupDetailHistoryFile(backupDetailInfo));
                            }

                            // 清除导出文件
                            if ( Debug.bRemoveExportFile )
                                new File(strLocalPathFileName).delete();

                        } while ( false );

                        // 快照记录未能上传时撤销本次添加的简要记录
                        if ( !bUpdateIndexFileSuccess )
                            m_BackupSimpleHistoryFile.DeleteBackupSimpleInfo(timeSystem, strMachineName);

                    } while ( false );



                    if ( Debug.bRemoveExportFile )
                    {
                        Iterator<String> iter = listNeedRemoveLocalPathFileName.iterator();
                        while(iter.hasNext())
                        {
                            String strTemp = iter.next();
                            new File(strTemp).delete();
                        }
                    }


                    if ( bUpdateIndexFileSuccess || m_bForceDumpBackupDataInfoFile )
                    {
                        m_BackupDataInfoFile.DumpFile(m_eBackupMethod, strMachineName, Debug.bBackupDataFileDumpInBinMode );
                        m_bForceDumpBackupDataInfoFile = false;
                    }

                    if ( !m_PFSBackupSession.end( bUpdateIndexFileSuccess && !m_BackupParam.bOnlyUploadData ) )	// 依赖索引文件
                        Lg.e(String.format("AsyncBackup(): [%s]PFS session end fail! perhaps occur null-pointer exception.", m_eBackupMethod.toString() ));

                    m_PFS.releaseSession(m_PFSBackupSession);
                    Helper.PFSCheckup(m_PFS, m_LogicCB);
                    //*****************************************************************************
                    //
                    //                          调试：导出PFS数据校验信息
                    //
                    //*****************************************************************************
                    if ( Debug.bEnableDebug )
                    {
                        if ( m_UserSetting.IsPFSDataCheck() )
                        {
                            ASDesc          descAS = new ASDesc();
                            descAS.reset();
                            PFSDesc         descPFS = m_PFS.getDesc();
                            ASSessionDesc   descASSession = new ASSessionDesc();
                            descASSession.reset();
                            switch( descPFS.method )
                            {
                                case LOCAL:  descASSession.method = ASSessionDesc.METHOD.LOCAL;  break;
                                case SERVER: descASSession.method = ASSessionDesc.METHOD.SERVER; break;
                                case PC:     descASSession.method = ASSessionDesc.METHOD.PC;     break;
                                case CLOUD:  descASSession.method = ASSessionDesc.METHOD.CLOUD;  break;
                                default:     break;
                            }
                            descASSession.strRootPath       = descPFS.strRootPath;
                            descASSession.userobj           = descPFS.userobj;
                            descASSession.serveraddr.m_ip   = descPFS.serveraddr.ip;
                            descASSession.serveraddr.m_port = descPFS.serveraddr.port;
                            AS.dumpDbgSectionSet(descAS, descASSession);
                        }
                    }
                    m_PFSBackupSession = null;

                    m_BackupSimpleHistoryFile.UpdateAllSnapshotIndex(m_PFS, strMachineName);


                    if ( bLuckCapacity )
                    {
                        bBackupSuccess = false;
                    }
                    else if ( !bUploadData && bPartOfBackupFail )   // 本次无任何数据上传且有失败
                    {
                        bBackupSuccess = false;
                    }
                    else if ( param.bSkipUpload )    // 跳过上传，尚未问题
                    {
                        bBackupSuccess = true;
                    }
                    else
                        bBackupSuccess = bUpdateIndexFileSuccess;


                    m_TaskPgr.ForwardCurProgress(512);


                }
            }
        }

        m_TaskPgr.EndTrans();


        m_WifiEnableListener.Unregister();

        if ( param.listener != null )
            param.listener.End();


        Common.BACKUP_RESTORE_RESULT eResult;

        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
        if ( bBackupSuccess )
        {
            if ( bPartOfBackupFail )
                eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
            else
            {
                if ( param.bSkipUpload )
                    eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS_SKIP_UPLOAD;
                else
                    eResult = Common.BACKUP_RESTORE_RESULT.SUCCESS;
            }
        }
        else
        {
            if ( bNoWifi )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_NO_WIFI;
            else if ( bLuckCapacity )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_LUCK_CAPACITY;
            else if ( m_eWorkState == Common.WORK_STATE.INTERRUPT )
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL_INTERRUPT;
            else
                eResult = Common.BACKUP_RESTORE_RESULT.FAIL;
        }
        InternalSetWorkState( Common.WORK_STATE.INVALID );

        BackupParamRecorder.ClearSingleFile(m_eBackupMethod, strMachineName);

        if ( wakeLock != null )
            wakeLock.release();

        m_LogicCB.OnBackupEnd( param.nExterdMask, param.nSerialNumber, m_eBackupMethod, GetDesc().strMachineName, eResult );

        if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD )
        {
            String strUsername = AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount();
            CSAnalyzerDriver.getInstance().record(strUsername, "backup", bBackupSuccess?"success":"failure", System.currentTimeMillis()-lStartTime);
            CSAnalyzerDriver.releaseInstance();
        }

        return bBackupSuccess;
    }

    //返回false的时候工作已经结束
    @Override
    public boolean CheckNeedKeepWorking()
    {
        while (m_eWorkState == Common.WORK_STATE.SUSPEND)
        {
        	try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        if (m_eWorkState == Common.WORK_STATE.WORK )
        {
            if ( m_eBackupMethod == Common.BAK_METHOD.CLOUD && m_bWorkOnlyUnderWifi && !m_WifiEnableListener.m_bConnectWifi )
            {
                do
                {
                	try {
    					Thread.sleep(50);
    				} catch (InterruptedException e) {
    					e.printStackTrace();
    				}
                    if (m_eWorkState != Common.WORK_STATE.WORK)
                        return false;
                }
                while (m_bWorkOnlyUnderWifi && !m_WifiEnableListener.m_bConnectWifi);
            }
            return true;
        }

        return false;
    }

    public boolean Backup( final String strBackType, String strFileName )
    {
        if ( GetWorkState() != Common.WORK_STATE.INVALID )
        {
        }

        return false;
    }

    public boolean RevertSnapshot( String strBackType, Common.RESTORE_MODE rm, int uSnapshotIndex )
    {
        if ( GetWorkState() != Common.WORK_STATE.INVALID )
        {
        }

        return false;
    }

    private RestoreParam m_RestoreParam = new RestoreParam();

    public void RestoreSnapshot(int nExterdMask, int nSerialNumber, Common.RESTORE_MODE[] arrRestoreMode, int nSnapshotIndex, long lBackupTypeMask, Boolean bNeedRestoreAppData )
    {
        m_RestoreParam.nExterdMask          = nExterdMask;          // 存 外部请求编号
        m_RestoreParam.nSerialNumber        = nSerialNumber;        // 存 内部生成编号
        m_RestoreParam.arrRestoreMode       = arrRestoreMode;       // 恢复模式的数组
        m_RestoreParam.nSnapshotIndex       = nSnapshotIndex;       // 备份的快照号
        m_RestoreParam.lBackupTypeMask      = lBackupTypeMask;
        m_RestoreParam.bNeedRestoreAppData  = bNeedRestoreAppData;  // 是否要恢复app数据

        if( GetWorkState() != Common.WORK_STATE.INVALID )             // 状态不是非法说明工作已经开始
        {
            m_LogicCB.OnRestoreEnd( nExterdMask, nSerialNumber, Common.BACKUP_RESTORE_RESULT.FAIL );
            return;
        }

        InternalSetWorkState( Common.WORK_STATE.WORK );     // 设置运行标志 趋势于工作运行状态
        m_thdRestore = new RestoreThread("RestoreThread");
        m_thdRestore.start();
    }

}
