package com.lorsalix.backuphelper.CoreLogic.Backup;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.DataStructure.PFSFileInfoInternal;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSEnumCallBack;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDetailHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;

import java.io.File;

public class BakMachine implements WorkingStepGetter
{
    //--------------------------------------------------------
    //  Task information base class
    //--------------------------------------------------------
    public class BackupTaskInfo
    {

    }

    //--------------------------------------------------------
    //  Backup information structures
    //--------------------------------------------------------
    public class BackupTaskInfoContact extends BackupTaskInfo
    {
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHistoryCall extends BackupTaskInfo
    {
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHistorySMS extends BackupTaskInfo
    {
        public int                  nItemCount  = 0;
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoBlueTooth extends BackupTaskInfo
    {
    }
    public class BackupTaskInfoWifi extends BackupTaskInfo
    {
        public BackupCellBaseInfo   configFile  = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoHotPot extends BackupTaskInfo
    {

    }
    public class BackupTaskInfoRingtone extends BackupTaskInfo
    {
        public int                  nRingtoneType   = 0;
        public BackupCellBaseInfo   audioFile       = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoMemo extends BackupTaskInfo
    {

    }
    public class BackupTaskInfoVoiceMemo extends BackupTaskInfo
    {
    }
    public class BackupTaskInfoMusic extends BackupTaskInfo
    {
        public BackupCellBaseInfo   audioFile   = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoPicture extends BackupTaskInfo
    {
        public String                   strSysThumbPathFileName = null;     // 图片的系统缩略图文件名
        public BackupCellBaseInfo       imageFile               = new BackupCellBaseInfo();
        /**
         * Holds up to three thumbnail levels; the backup-side cleanup probes levels 1 and 2 by
         * index.
         */
        public BackupCellBaseInfo[]     arrThumbnailFiles       = new BackupCellBaseInfo[3];
    }
    public class BackupTaskInfoVideo extends BackupTaskInfo
    {
        public BackupCellBaseInfo   videoFile   = new BackupCellBaseInfo();         // 视频文件信息
        /**
         * Null when the video has no thumbnail stored.
         */
        public BackupCellBaseInfo   thumbFile   = null;                             // 视频的缩略图
    }
    public class BackupTaskInfoApp extends BackupTaskInfo
    {
        public String               strPackageName  = "";
        public BackupCellBaseInfo   apkFile         = new BackupCellBaseInfo();        // 应用的安装包文件

        public BackupCellBaseInfo   dataFile        = null;                                                 // 应用的数据文件信息，可为空
    }
    public class BackupTaskInfoWallPaper extends BackupTaskInfo
    {
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }
    public class BackupTaskInfoDesktop extends BackupTaskInfo
    {
        public BackupCellBaseInfo   dataFile    = new BackupCellBaseInfo();
    }

    /**
     * Enumeration callback for backup. For each remote file of the current module it checks
     * whether the local source still exists, and if not, queues the remote file and its thumbnails
     * for removal. info must be set before enumeration, and its per-module list must have an entry
     * at the module's index.
     */
    private class PFSEnumFileCBForBackup implements PFSEnumCallBack {
        public BackupDetailHistoryFile.BackupDetailInfo     info;

        @Override
        public boolean onEnum( PFS pfs, PFSSession session, String strPathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo         fi  = fii.fi;
            if( fi.bIsPath ) {
                return true;
            }

            //
            // 检查备份记录，验证这个文件是否存在，如果这个文件不存在了，先将文件从远程移除
            //
            String  strLocalPathFileName    = m_PathTransfromer.RemotePathToLocalNoCorrect(strPathFileName,null);
            // A remote name with no local counterpart is left alone: it is neither checked nor
            // queued for removal, and enumeration carries on.
            if( strLocalPathFileName == null ) {
                return true;
            }

            switch( m_eCurrentEnumBakType ) {
                case RINGTONE:
                    strLocalPathFileName    = RingtoneCommon.RemoveSuffix(strLocalPathFileName);
                    break;
                case APP:
                    // A .gz file directly under the structured path is skipped, so the
                    // local-existence check never queues it for removal from the remote side.
                    if( strPathFileName.endsWith(".gz") && strPathFileName.startsWith(m_PathTransfromer.GetStructuredPath(null)) ) {
                        return true;
                    }

                    // A ':' in the remote name marks a package-and-path mixed string, so the local
                    // path is pulled out of it before the existence check; names without ':' are
                    // checked as they stand.
                    if( strPathFileName.contains(":") ) {
                        strLocalPathFileName    = AppCommon.GetPathFromMixString(strLocalPathFileName);
                    }
                    break;
            }

            File    fPFN    = new File(strLocalPathFileName);

            // A missing local file is recorded four ways: in the per-module remove list of info,
            // in the pending-removal name list, in the pending byte total, and by unregistering
            // its location from the data info file. The four must stay in step so the totals match
            // the names.
            if( !fPFN.exists() ) {
                info.listRemoveListInModule.get(m_eCurrentEnumBakType.GetValue()).add(strPathFileName);

                m_TaskPgr.SetItemNameString(strPathFileName);

                m_listNeedRemoveRemotePathFileName.add(strPathFileName);
                m_lNeedRemoveFileSizeAmout += fi.lSize;
                m_BackupDataInfoFile.UnregFile(session.getLocation(strPathFileName));

                m_TaskPgr.SetItemNameString(strPathFileName);

                String  strTempRemotePath   = null;
                String  strOrgStructuredPath= null;

                //
                // 当前文件不存在，判断是否需要一并删除缩略图
                //
                switch( m_eCurrentEnumBakType ) {
                    case PICTURE:
                        strOrgStructuredPath  = m_PathTransfromer.GetStructuredPath(null);
                        if( strPathFileName.startsWith(strOrgStructuredPath) ) {
                            PFSFileDesc tempDesc    = new PFSFileDesc();
                            strTempRemotePath   	= strPathFileName.substring(strOrgStructuredPath.length());

                            // Starts at 1 because the main image itself was already queued above;
                            // levels 1 and 2 are its thumbnails, which share the same relative
                            // path under each level's structured root. With a relative path
                            // "a/b.jpg", level 1 and level 2 copies are probed at their own roots
                            // plus "a/b.jpg".
                            for(int i=1;i<3;i++) {
                                tempDesc.reset();

                                tempDesc.strFileName    = m_PathTransfromer.GetStructuredPath(PictureCommon.THUMBNAIL_LEVEL.GetType(i)) + strTempRemotePath;

                                tempDesc.fr.bWrite	= false;
                                tempDesc.fr.bRead	= true;

                                // The thumbnail is opened read-only just to learn whether it
                                // exists and its size; a null result means no thumbnail was stored
                                // and nothing is queued.
                                PFSFile tempRemoteFile  = session.open(tempDesc);
                                if( tempRemoteFile != null ) {
                                    m_listNeedRemoveRemotePathFileName.add(tempDesc.strFileName);
                                    m_lNeedRemoveFileSizeAmout += tempRemoteFile.getSize();
                                    m_BackupDataInfoFile.UnregFile(session.getLocation(tempDesc.strFileName));
                                    m_TaskPgr.SetItemNameString(tempDesc.strFileName);

                                    // Closed after its size is read so the session is not left
                                    // holding the handle while enumeration goes on.
                                    tempRemoteFile.close();
                                }
                            }
                        }
                        break;
                    case VIDEO:
                        strOrgStructuredPath  = m_PathTransfromer.GetStructuredPath(null);
                        if( strPathFileName.startsWith(strOrgStructuredPath) ) {
                            PFSFileDesc tempDesc    = new PFSFileDesc();
                            strTempRemotePath       = strPathFileName.substring(strOrgStructuredPath.length());

                            tempDesc.reset();

                            // The video thumbnail keeps the video's relative path with ".jpg"
                            // appended, e.g. "a/clip.mp4" becomes "a/clip.mp4.jpg" under the MINI
                            // root.
                            tempDesc.strFileName = m_PathTransfromer.GetStructuredPath(VideoCommon.THUMBNAIL_LEVEL.MINI) + strTempRemotePath + ".jpg";

                            tempDesc.fr.bWrite	= false;
                            tempDesc.fr.bRead	= true;

                            PFSFile tempRemoteFile  = session.open(tempDesc);
                            if( tempRemoteFile != null ) {
                                m_listNeedRemoveRemotePathFileName.add(tempDesc.strFileName);
                                m_lNeedRemoveFileSizeAmout += tempRemoteFile.getSize();
                                m_BackupDataInfoFile.UnregFile(session.getLocation(tempDesc.strFileName));
                                m_TaskPgr.SetItemNameString(tempDesc.strFileName);

                                tempRemoteFile.close();
                            }
                        }
                        break;
                }
            }

            // Returning false here ends the enumeration, so a cancel request stops the scan
            // between files.
            return CheckNeedKeepWorking();
        }
    }

    /**
     * Enumeration callback for restore. For each remote file it fills an idle RestoreFileInfo from
     * the list that matches the current module.
     */
    private class PFSEnumFileCBForRestore implements PFSEnumCallBack {

        private boolean     m_bEnumExportFile   = false;

        public PFSEnumFileCBForRestore()
        {}

        /**
         * Selects which half of an APP module is gathered: true picks exported .gz files, false
         * picks mixed package-and-path data entries.
         */
        public void EnumExportFile(boolean bEnumExportFile) {
            m_bEnumExportFile   = bEnumExportFile;
        }

        @Override
        public boolean onEnum( PFS pfs, PFSSession session, String strRemotePathFileName, PFSFileInfoInternal fii)
        {
            PFSFileInfo     fi      = fii.fi;

            //
            // 目录就跳过吧
            //
            if( fi.bIsPath ) {
                return true;
            }

            m_TaskPgr.SetItemNameString(strRemotePathFileName);

            //
            // 应用备份时，跳过不属于当前枚举类别的文件
            //
            if( m_eCurrentEnumBakType == Common.BAK_TYPE.APP ) {
                // In export mode only .gz files are taken; otherwise only names holding ':' are
                // taken, so each APP file lands in exactly one of the two passes.
                if( m_bEnumExportFile && !strRemotePathFileName.endsWith(".gz") ) {
                    return true;
                } else if( !m_bEnumExportFile && !strRemotePathFileName.contains(":") ) {
                    return true;
                }
            }

            //
            // 按模块类型取空闲的恢复信息，并填充相应的本地文件名
            //
            RestoreFileInfo     rfi     = null;

            switch( m_eCurrentEnumBakType ) {
                // Modules without their own list go to the shared list, and their local path is
                // left unset here.
                default:
                    rfi = GetIdleRestoreFileInfo(m_listOtherRemotePathFileName);
                    break;
                case APP:
                    if( !m_bEnumExportFile ) {
                        rfi = GetIdleRestoreFileInfo(m_listAppRemotePathFileName);
                        // The package name and local path are both parsed from the mixed remote
                        // name, and the path is mapped to its local form.
                        rfi.strPackageName          = AppCommon.GetPackageNameFromMixString(strRemotePathFileName);
                        rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(AppCommon.GetPathFromMixString(strRemotePathFileName),true,null);
                    } else {
                        rfi = GetIdleRestoreFileInfo(m_listOtherRemotePathFileName);
                        // For an exported archive the package name is taken from the file name
                        // itself.
                        rfi.strPackageName          = AlgoPath.getBigFileName(strRemotePathFileName);
                    }
                    break;
                case MUSIC:
                    rfi = GetIdleRestoreFileInfo(m_listMusicRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
                case PICTURE:
                    rfi = GetIdleRestoreFileInfo(m_listPictureRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
                case VIDEO:
                    rfi = GetIdleRestoreFileInfo(m_listVideoRemotePathFileName);
                    rfi.strLocalPathFileName    = m_PathTransfromer.RemotePathToLocal(strRemotePathFileName,true,null);
                    break;
            }
            // These fields are set for every module, after the switch, so each branch only fills
            // in what differs.
            rfi.strRemotePathFileName   = strRemotePathFileName;
            rfi.bIsExportFile           = m_bEnumExportFile;
            rfi.eType                   = m_eCurrentEnumBakType;
            rfi.lSize                   = fi.lSize;

            return CheckNeedKeepWorking();
        }
    }

    //-----------------------------------------
    //  Task progress
    //-----------------------------------------
    private TaskProgress        m_TaskPgr               = null;

    //-----------------------------------------
    //  General backup and restore
    //-----------------------------------------
    private Common.BAK_TYPE     m_eCurrentEnumBakType                   = Common.BAK_TYPE.INVALID;

    private PathTransfromer     m_PathTransfromer                       = null;

    //-----------------------------------------
    //  Backup members
    //-----------------------------------------
    private long                                        m_lNeedRemoveFileSizeAmout              = 0;        // 将要移除的文件大小
    private BackupDataInfoFile                          m_BackupDataInfoFile                    = null;

    /**
     * Remote names queued for removal, kept in step with m_lNeedRemoveFileSizeAmout, which holds
     * their total size.
     */
    private ArrayListEx<String>                         m_listNeedRemoveRemotePathFileName      = null;

    //-----------------------------------------
    //  Restore members
    //-----------------------------------------
    private ArrayListEx<RestoreFileInfo>                m_listMusicRemotePathFileName           = null;
    private ArrayListEx<RestoreFileInfo>                m_listPictureRemotePathFileName         = null;
    private ArrayListEx<RestoreFileInfo>                m_listVideoRemotePathFileName           = null;
    private ArrayListEx<RestoreFileInfo>                m_listAppRemotePathFileName             = null;
    /**
     * Catch-all restore list for modules without their own list, and for exported APP archives.
     */
    private ArrayListEx<RestoreFileInfo>                m_listOtherRemotePathFileName           = null;
}
