package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.Extern.CompareableFile;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.Comparator;

public class BakMachine implements WorkingStepGetter
{
    private Common.BAK_METHOD m_eBackupMethod;
    private LogicCallBack m_LogicCB = null;
    private byte[] m_Buffer = null;

    private Common.BAK_TYPE m_eCurrentEnumBakType = Common.BAK_TYPE.INVALID;

    private Common.WORK_STATE m_eWorkState = Common.WORK_STATE.INVALID;

    private PathTransfromer m_PathTransfromer = null;
    private BakRC4Crypter m_RC4Crypter = null;
    private BackupThread m_thdBackup = null;
    private PFSSession m_PFSBackupSession = null;
    private boolean m_bWorkOnlyUnderWifi = true;
    private BackupDataInfoFile m_BackupDataInfoFile = null;
    private RestoreThread m_thdRestore = null;
    private RestoreParam m_RestoreParam = new RestoreParam();

    private Common.DATA_GET_RESULT UploadUserDataFile(Common.BAK_TYPE eType, boolean bMainFile, BackupCellBaseInfo taskBaseInfo, BackupSimpleInfo backupSimpleInfo, TaskProgressCallBack pgr)
    {
        // 此函数从list取，原始list的内容必须还原
        String strOriginalLocalPath = taskBaseInfo.strLocalPathFileName;
        String strOriginalRemotePath = taskBaseInfo.strRemotePathFileName;

        Common.DATA_GET_RESULT eResult = Common.DATA_GET_RESULT.FAIL;

        do
        {
            if (taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                PFSFileLocation location = m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName);

                if(location!=null && m_BackupDataInfoFile.Find(location)==null)
                {
                    m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                        , location
                                                        , taskBaseInfo.md5
                                                        , m_RC4Crypter
                                                        , BakMachine.this
                                                        , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]);
                }

                if (pgr != null)
                    pgr.ForwardCurProgress(taskBaseInfo.lSize);

                eResult = Common.DATA_GET_RESULT.SUCCESS_SKIP_UPLOAD;
                break;
            }

            long lOldPFSFileSize = 0;
            PFSFileInfo infoPFSFile = m_PFSBackupSession.getFileInfo(taskBaseInfo.strRemotePathFileName);
            if(infoPFSFile!=null)
            {
                lOldPFSFileSize = infoPFSFile.lSize;
            }

            String strDirectory = AlgoPath.getPath(taskBaseInfo.strRemotePathFileName);
            if (!m_PFSBackupSession.existPath(strDirectory))
            {
                if(!m_PFSBackupSession.createPath(strDirectory, true))
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_CREATE_PATH_EXCEPTION;
                    break;
                }
            }

            PFSFileDesc descFile = new PFSFileDesc();
            descFile.reset();
            descFile.strFileName = taskBaseInfo.strRemotePathFileName;
            descFile.fr.bWrite = true;
            descFile.fr.bRead = false;

            if(pgr!=null)
                pgr.SetItemNameString(taskBaseInfo.strLocalPathFileName);

            if(taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET)
            {
                if(taskBaseInfo.lSize > GetRemainCapacity())
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_LUCK_BACKUP_CAPACITY;
                    break;
                }

                //3 上传文件
                long lResult = Helper.UploadFileToPFS(m_PFSBackupSession
                                    , descFile
                                    , taskBaseInfo.strLocalPathFileName
                                    , m_Buffer
                                    , m_RC4Crypter
                                    , pgr
                                    , BakMachine.this
                                    , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()] && bMainFile);

                if(lResult == -1)
                {
                    if(m_eWorkState == Common.WORK_STATE.INTERRUPT)
                        eResult = Common.DATA_GET_RESULT.FAIL_INTERRUPT;
                    else
                        eResult = Common.DATA_GET_RESULT.FAIL_UPLOAD_EXCEPTION;

                    break;
                }

                //3.2 记录日志
                m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                    , m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName)
                                                    , taskBaseInfo.md5
                                                    , m_RC4Crypter
                                                    , BakMachine.this
                                                    , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]);

            }
            else
            {
                if(taskBaseInfo.eState == Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY)
                {
                    descFile.md5 = taskBaseInfo.md5;

                    PFSFile fileRemote = m_PFSBackupSession.open(descFile);
                    if(fileRemote==null)
                    {
                        eResult = Common.DATA_GET_RESULT.FAIL_UPLOAD_EXCEPTION;
                        break;
                    }

                    fileRemote.close();

                    //记录日志
                    m_BackupDataInfoFile.RecordFileByName(taskBaseInfo.strLocalPathFileName
                                                        , m_PFSBackupSession.getLocation(taskBaseInfo.strRemotePathFileName)
                                                        , taskBaseInfo.md5
                                                        , m_RC4Crypter
                                                        , BakMachine.this
                                                        , Common.BAK_TYPE_BLOCK_CRYPTE[eType.GetValue()]);
                }

                if(pgr != null)
                    pgr.ForwardCurProgress(taskBaseInfo.lSize);

                if(!CheckNeedKeepWorking())
                {
                    eResult = Common.DATA_GET_RESULT.FAIL_INTERRUPT;
                    break;
                }
            }

            if(taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET
                    || taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY
                    || taskBaseInfo.eState==Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY)
            {
                if(infoPFSFile==null)
                    backupSimpleInfo.nFileCountModify++;

                backupSimpleInfo.lFileSizeModify += taskBaseInfo.lSize - lOldPFSFileSize;

                eResult = Common.DATA_GET_RESULT.SUCCESS;
            }
            else
            {
                eResult = Common.DATA_GET_RESULT.FAIL_SRC_FILE_NOT_EXIST;
            }
        }while(false);

        taskBaseInfo.strLocalPathFileName = strOriginalLocalPath;
        taskBaseInfo.strRemotePathFileName = strOriginalRemotePath;

        return eResult;
    }

    private ArrayListEx<RestoreFileInfo> m_listMusicRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo> m_listPictureRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo> m_listVideoRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo> m_listAppRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo> m_listOtherRemotePathFileName = null;
    private ArrayListEx<RestoreFileInfo> m_listNeedDownloadPathFileName = null;

    private void RecycleRemoteFileInfo(RestoreFileInfo info)
    {
        m_listIdelNeedDownloadPathFileName.add(info);
    }

    private void RecycleRemoteFileInfo()
    {
        for(RestoreFileInfo temp : m_listMusicRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listMusicRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listPictureRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listPictureRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listVideoRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listVideoRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listAppRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listAppRemotePathFileName.clear();

        for(RestoreFileInfo temp : m_listOtherRemotePathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listOtherRemotePathFileName.clear();
    }

    private void RecycleNeedDownloadFileInfo()
    {
        for(RestoreFileInfo temp : m_listNeedDownloadPathFileName)
        {
            m_listIdelNeedDownloadPathFileName.add(temp);
        }
        m_listNeedDownloadPathFileName.clear();
    }

    private ArrayListEx<RestoreFileInfo> m_listIdelNeedDownloadPathFileName = null;
    private RestoreFileInfo GetIdleRestoreFileInfo(ArrayListEx<RestoreFileInfo> list)
    {
        RestoreFileInfo temp;
        if(m_listIdelNeedDownloadPathFileName.isEmpty())
        {
            temp = new RestoreFileInfo();
        }
        else
        {
            temp = m_listIdelNeedDownloadPathFileName.remove(m_listIdelNeedDownloadPathFileName.size() - 1);
        }

        temp.strRemotePathFileName = null;
        temp.strLocalPathFileName = null;
        temp.strTempPathFileName = null;
        temp.bIsDownloadAlready = false;
        temp.bIsExportFile = false;
        temp.eType = Common.BAK_TYPE.INVALID;
        temp.lSize = 0;

        list.add(temp);

        return temp;
    }

    private void SetCurrentEnumBakType(Common.BAK_TYPE eType)
    {
        m_eCurrentEnumBakType = eType;
        m_PathTransfromer.SetType(eType);
    }

    public class RestoreFileInfoComparator implements Comparator<RestoreFileInfo>
    {
        @Override
        public int compare(RestoreFileInfo e1, RestoreFileInfo e2)
        {
            int result = 0;
            do
            {
                if(e1==null && e2==null)
                    break;

                if(e1!=null && e2==null)
                {
                    result = 1;
                    break;
                }

                if(e1==null && e2!=null)
                {
                    result = -1;
                    break;
                }

                if(e1.strLocalPathFileName==null && e2.strLocalPathFileName==null)
                    break;

                if(e1.strLocalPathFileName!=null && e2.strLocalPathFileName==null)
                {
                    result = 1;
                    break;
                }

                if(e1.strLocalPathFileName==null && e2.strLocalPathFileName!=null)
                {
                    result = -1;
                    break;
                }

                result = e1.strLocalPathFileName.compareTo(e2.strLocalPathFileName);

            }while(false);

            return result;
        }
    }

    private class RestoreParam
    {
        public Common.RESTORE_MODE[] arrRestoreMode;
        public int nSnapshotIndex;
        public long lBackupTypeMask;
        public Boolean bNeedRestoreAppData;
        public int nExterdMask;
        public int nSerialNumber;
    }

    private BackupParam m_BackupParam = new BackupParam();

    private class BackupParam extends BackupBaseParam
    {
        public int nExterdMask;
        public int nSerialNumber;
    }

    private class BackupThread extends ThreadEx
    {
        public BackupThread(String strName)
        {
            super(strName);
        }

        @Override
        public void run()
        {
            super.run();
            AsyncBackup(m_BackupParam);
        }
    }

    private class BackupDataInfoExtracter implements CompareableFile
    {
        private RAFileLocal fileRA;
        private File file;

        public void Initialize(String strLocalPathFileName)
        {
            fileRA = new RAFileLocal();
            fileRA.open(strLocalPathFileName, "r");
            file = new File(strLocalPathFileName);
        }

        public void Release()
        {
            fileRA.close();
            fileRA = null;
            file = null;
        }

        @Override
        public long GetLastModifyTime()
        {
            return file.lastModified();
        }

        @Override
        public long GetSize()
        {
            return file.length();
        }

        @Override
        public AlgoMD5 GetHeadMD5()
        {
            AlgoMD5 md = null;

            fileRA.seek(0);
            if(file.length() <= 64)
            {
                md = Util.GetFileMD5(file, m_RC4Crypter, BakMachine.this, false);
            }
            else
            {
                int nLength = fileRA.read(m_Buffer, 0, 64);
                if(nLength==64 && m_RC4Crypter.Reset())
                {
                    md = new AlgoMD5();
                    m_RC4Crypter.Update(m_Buffer, m_Buffer, nLength);
                    md.update(m_Buffer, 0, nLength);
                }
            }

            return md;
        }

        @Override
        public AlgoMD5 GetTailMD5()
        {
            AlgoMD5 md = null;

            long lFileLength = file.length();
            if(lFileLength <= 64)
            {
                md = Util.GetFileMD5(file, m_RC4Crypter, BakMachine.this, false);
            }
            else
            {
                fileRA.seek(fileRA.getSize()-64);
                int nLength = fileRA.read(m_Buffer, 0, 64);
                if(nLength==64 && m_RC4Crypter.Reset())
                {
                    md = new AlgoMD5();
                    m_RC4Crypter.Update(m_Buffer, m_Buffer, nLength);
                    md.update(m_Buffer, 0, nLength);
                }
            }

            return md;
        }

        @Override
        public AlgoMD5 GetWholeMD5(WorkingStepGetter stepGetter, boolean bBlockCrypte)
        {
            return Util.GetFileMD5(file, m_RC4Crypter, stepGetter, bBlockCrypte);
        }
    }

    private class RestoreThread extends ThreadEx
    {
        public RestoreThread(String strThreadName)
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

    public class InternalEnableWifiListener extends EnableWifiListener
    {
        public InternalEnableWifiListener(Context context)
        {
            super(context);
        }

        @Override
        public void SetConnectWifi(boolean bConnect, boolean bNotify)
        {
            if(m_bConnectWifi != bConnect)
            {
                if(m_eBackupMethod == Common.BAK_METHOD.CLOUD)
                {
                    if(m_bWorkOnlyUnderWifi)
                    {
                        if (bNotify == true)
                        {
                            if(m_thdBackup!=null && m_thdBackup.isAlive() == true)
                                m_LogicCB.OnBackupSuspendResumeWhenWifiChange(m_BackupParam.nExterdMask, m_BackupParam.nSerialNumber, bConnect);
                            else if(m_thdRestore!=null && m_thdRestore.isAlive() == true)
                                m_LogicCB.OnRestoreSuspendResumeWhenWifiChange(m_RestoreParam.nExterdMask, m_RestoreParam.nSerialNumber, bConnect);
                        }
                    }
                }

                m_bConnectWifi = bConnect;
            }

        }
    }

    private class PFSEnumFileCBForSnapshotDetailInfo implements PFSEnumCallBack
    {
        public BackupSnapshotInfo info;
        public int nPackageIndex;
        public int nBackupTypeIndex;

        @Override
        public boolean onEnum(PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo fi = fii.fi;
            if(fi.bIsPath == false)
            {
                BackupSnapshotInfo.BackupFileInfo infoFile = new BackupSnapshotInfo.BackupFileInfo();
                infoFile.bInherit = nPackageIndex != fii.nPackIndex;
                infoFile.strPathFileName = strRemotePathFileName;

                info.arrSingleTypeInfo[nBackupTypeIndex].listFileInfo.add(infoFile);
                info.arrSingleTypeInfo[nBackupTypeIndex].lTotalSize += fi.lSize;
                if(infoFile.bInherit == false)
                {
                    info.arrSingleTypeInfo[nBackupTypeIndex].lIncreamentSize += fi.lSize;
                }
            }
            return true;
        }
    }
}
