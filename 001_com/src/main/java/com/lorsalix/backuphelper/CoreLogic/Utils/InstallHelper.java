/*
 * Restores one backed-up item per call: it fills a reusable task record for the item's data type
 * from a RestoreFileInfo, hands the record to the data setter for that type, and reports the
 * setter's result through the logic callback. Initialize must run first, because it takes the
 * context and callback from CoreLogic, creates one task record per type and builds a setter table
 * indexed by each type's value. SetRestoreMode, SetWorkState and SetExterdMask store shared
 * settings that InstallFileAndData reads on every call. The mode array supplies the task's restore
 * mode, the work state picks which callback method gets the result, and the mask travels with that
 * result. Task records are overwritten in place rather than allocated, so a record's contents only
 * describe the item from the most recent call.
 */
package com.lorsalix.backuphelper.CoreLogic.Utils;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.CoreLogic;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetter;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterApp;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterBlueTooth;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterContact;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterHistoryCall;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterHistorySMS;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterHotPot;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterMemo;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterMusic;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterPicture;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterRingtone;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterVideo;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterVoiceMemo;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterWallPaper;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.DataSetterWifi;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;

import java.util.ArrayList;

public class InstallHelper
{
    /**
     * Passed to every setter constructor in Initialize.
     */
    private Context m_Context = null;
    /**
     * Receives each task result; which of its methods is called depends on m_eWorkState.
     */
    private LogicCallBack m_LogicCB = null;
    /**
     * One reusable record per data type. InstallFileAndData rewrites only the fields that matter
     * for the current item, so anything it doesn't set keeps the value from an earlier call.
     */
    private RestoreTaskInfoContact     m_RestoreTaskInfoContact    =null;
    private RestoreTaskInfoHistoryCall m_RestoreTaskInfoHistoryCall=null;
    private RestoreTaskInfoHistorySMS  m_RestoreTaskInfoHistorySMS =null;
    private RestoreTaskInfoBlueTooth m_RestoreTaskInfoBlueTooth    =null;
    private RestoreTaskInfoWifi      m_RestoreTaskInfoWifi         =null;
    private RestoreTaskInfoHotPot    m_RestoreTaskInfoHotPot       =null;
    private RestoreTaskInfoRingtone  m_RestoreTaskInfoRingtone     =null;
    private RestoreTaskInfoMemo      m_RestoreTaskInfoMemo         =null;
    private RestoreTaskInfoVoiceMemo m_RestoreTaskInfoVoiceMemo    =null;
    private RestoreTaskInfoMusic     m_RestoreTaskInfoMusic        =null;
    private RestoreTaskInfoPicture   m_RestoreTaskInfoPicture      =null;
    private RestoreTaskInfoVideo     m_RestoreTaskInfoVideo        =null;
    private RestoreTaskInfoWallPaper m_RestoreTaskInfoWallPaper    =null;
    private RestoreTaskInfoApp       m_RestoreTaskInfoApp          =null;
    /**
     * Second app record, used for data-only restores. After Initialize its apkFile is null and its
     * dataFile holds the cell first created for apkFile, so only dataFile may be written.
     */
    private RestoreTaskInfoApp       m_RestoreTaskInfoAppData      =null;
    private RestoreTaskInfoDesktop   m_RestoreTaskInfoDesktop      =null;
    /**
     * Indexed by info.eType.GetValue(). It must be set through SetRestoreMode before
     * InstallFileAndData runs, because it is read there without a null check.
     */
    private Common.RESTORE_MODE[]    m_arrRestoreMode;
    /**
     * Starts as INVALID, and results are only reported while it is RESTORE or DEVICE_COPY.
     */
    private Common.CORE_LOGIC_WORK_STATE m_eWorkState              = Common.CORE_LOGIC_WORK_STATE.INVALID;
    /**
     * Passed unchanged to the callback with every result and not interpreted here.
     */
    private int                      m_nExterdMask                 = 0;
    /**
     * Setter table filled by Initialize, in which each slot holds the setter for the type whose
     * GetValue() equals the index.
     */
    private DataSetter[]             m_arrDataSetter               = null;

    /**
     * The temp and local path of one file, copied verbatim from RestoreFileInfo. Both are empty
     * strings until the first item of that type is filled in.
     */
    public static class RestoreCellBaseInfo
    {
        public String strTempPathFileName   = "";
        public String strLocalPathFileName  = "";
    }

    /**
     * Base data every setter receives. Both fields are assigned in InstallFileAndData just before
     * SetData, after the type-specific fields.
     */
    public static class RestoreTaskInfo
    {
        public AlgoUUID uuid                                    = null;
        public Common.RESTORE_MODE eMode                        = Common.RESTORE_MODE.INVALID;
    }

    public static class RestoreTaskInfoContact extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo dataFile                     = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoHistoryCall extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo dataFile                     = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoHistorySMS extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo dataFile                     = new RestoreCellBaseInfo();
    }

    /**
     * Carries no file cell, so only the base uuid and mode reach the setter; the same holds for
     * the hot-spot, memo and voice-memo records.
     */
    public static class RestoreTaskInfoBlueTooth extends RestoreTaskInfo
    {

    }

    public static class RestoreTaskInfoWifi extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo configFile                  = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoHotPot extends RestoreTaskInfo
    {

    }

    /**
     * nType is copied from info.nRingtoneType and bLocalExist from info.bIsDownloadAlready on each
     * ringtone item.
     */
    public static class RestoreTaskInfoRingtone extends RestoreTaskInfo
    {
        public int nType = 0;
        public boolean bLocalExist = false;
        public RestoreCellBaseInfo audioFile                   = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoMemo extends RestoreTaskInfo
    {

    }

    public static class RestoreTaskInfoVoiceMemo extends RestoreTaskInfo
    {

    }

    public static class RestoreTaskInfoMusic extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo audioFile                   = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoPicture extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo imageFile                   = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoVideo extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo videoFile                   = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoWallPaper extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo imageFile                   = new RestoreCellBaseInfo();
    }

    /**
     * In the apk record apkFile holds the paths and dataFile stays null. In the app-data record
     * built by Initialize it is the other way round, so a setter can tell the two apart by which
     * cell is null.
     */
    public static class RestoreTaskInfoApp extends RestoreTaskInfo
    {
        public String strPackageName                    = "";
        public RestoreCellBaseInfo apkFile              = new RestoreCellBaseInfo();
        public RestoreCellBaseInfo dataFile             = null;
    }

    /**
     * The two no-install fields are reset to false and null on every desktop item before the
     * setter sees the record.
     */
    public static class RestoreTaskInfoDesktop extends RestoreTaskInfo
    {
        public boolean bCheckNoInstallApp               = false;
        public ArrayList<DesktopCommon.DesktopAppInfo> listNoInstallApp = null;
        public RestoreCellBaseInfo dataFile             = new RestoreCellBaseInfo();
    }

    /**
     * Must be called before any other method here. Calling it again replaces every record and
     * setter, dropping whatever the previous ones held.
     */
    public void Initialize(CoreLogic cl)
    {
        m_Context    = cl.GetContext();
        m_LogicCB = cl.GetLogicCallBack();
        m_RestoreTaskInfoContact       = new RestoreTaskInfoContact();
        m_RestoreTaskInfoHistoryCall   = new RestoreTaskInfoHistoryCall();
        m_RestoreTaskInfoHistorySMS    = new RestoreTaskInfoHistorySMS();
        m_RestoreTaskInfoBlueTooth     = new RestoreTaskInfoBlueTooth();
        m_RestoreTaskInfoWifi          = new RestoreTaskInfoWifi();
        m_RestoreTaskInfoHotPot        = new RestoreTaskInfoHotPot();
        m_RestoreTaskInfoRingtone      = new RestoreTaskInfoRingtone();
        m_RestoreTaskInfoMemo          = new RestoreTaskInfoMemo();
        m_RestoreTaskInfoVoiceMemo     = new RestoreTaskInfoVoiceMemo();
        m_RestoreTaskInfoMusic         = new RestoreTaskInfoMusic();
        m_RestoreTaskInfoPicture       = new RestoreTaskInfoPicture();
        m_RestoreTaskInfoVideo         = new RestoreTaskInfoVideo();
        m_RestoreTaskInfoWallPaper     = new RestoreTaskInfoWallPaper();
        m_RestoreTaskInfoApp           = new RestoreTaskInfoApp();
        // The app-data task carries only a data file, reusing the apk cell for it
        m_RestoreTaskInfoAppData       = new RestoreTaskInfoApp();
        m_RestoreTaskInfoAppData.dataFile = m_RestoreTaskInfoAppData.apkFile;
        m_RestoreTaskInfoAppData.apkFile  = null;
        m_RestoreTaskInfoDesktop       = new RestoreTaskInfoDesktop();

        // Indexed by the item type value; slot 0 stays unused
        m_arrDataSetter                = new DataSetter[16];
        // Each case number must equal the GetValue() of the type its setter handles, because
        // InstallFileAndData picks the setter by that value alone.
        for( int i=1; i < 16; i++ ){

            switch( i ){
                case 1:
                    m_arrDataSetter[i] = new DataSetterContact( m_Context );
                    break;

                case 2:
                    m_arrDataSetter[i] = new DataSetterHistoryCall( m_Context );
                    break;

                case 3:
                    m_arrDataSetter[i] = new DataSetterHistorySMS( m_Context );
                    break;

                case 4:
                    m_arrDataSetter[i] = new DataSetterBlueTooth( m_Context );
                    break;

                case 5:
                    m_arrDataSetter[i] = new DataSetterWifi( m_Context );
                    break;

                case 6:
                    m_arrDataSetter[i] = new DataSetterHotPot( m_Context );
                    break;

                case 7:
                    m_arrDataSetter[i] = new DataSetterRingtone( m_Context );
                    break;

                case 8:
                    m_arrDataSetter[i] = new DataSetterMemo( m_Context );
                    break;

                case 9:
                    m_arrDataSetter[i] = new DataSetterVoiceMemo( m_Context );
                    break;

                case 10:
                    m_arrDataSetter[i] = new DataSetterMusic( m_Context );
                    break;

                case 11:
                    m_arrDataSetter[i] = new DataSetterPicture( m_Context );
                    break;

                case 12:
                    m_arrDataSetter[i] = new DataSetterVideo( m_Context );
                    break;

                case 13:
                    m_arrDataSetter[i] = new DataSetterWallPaper( m_Context );
                    break;

                case 14:
                    m_arrDataSetter[i] = new DataSetterApp( m_Context );
                    break;

                case 15:
                    m_arrDataSetter[i] = new DataSetterDesktop( m_Context );
                    break;

                default:
                    // Not reachable while the loop runs from 1 to 15; it only guards against the
                    // loop bound and the cases drifting apart.
                    Assert.AST( false );
                    m_arrDataSetter[i] = null;
                    break;
            }
        }
    }

    /**
     * Read on every install, so a change applies from the next item onward.
     */
    public void SetWorkState(Common.CORE_LOGIC_WORK_STATE eState)
    {
        m_eWorkState = eState;
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later writes to that array by the
     * caller are seen by the following installs.
     */
    public void SetRestoreMode( Common.RESTORE_MODE[]  arrRestoreMode )
    {
        m_arrRestoreMode = arrRestoreMode;
    }

    public void SetExterdMask( int nExterdMask )
    {
        m_nExterdMask = nExterdMask;
    }

    /**
     * Runs the setter for the item synchronously and then reports its result. Each type expects a
     * particular bIsExportFile value. Contact, call history, SMS, wifi, wallpaper and desktop need
     * true, while ringtone, music, picture and video need false. App accepts both, choosing the
     * data record or the apk record. Bluetooth, hot-spot, memo and voice memo ignore the flag. A
     * wrong flag or an unlisted type leaves taskInfo null, so the assertion fires and neither the
     * setter nor the callback runs.
     */
    public void InstallFileAndData( RestoreFileInfo info, WorkingStepGetter stepGetter, TaskProgressCallBack pgr )
    {
        RestoreTaskInfo taskInfo;
        taskInfo = null;

        switch( info.eType )
        {
            case CONTACT:
                // Contact data is only restored from an export file; its two paths go into the
                // data cell of the shared contact record.
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoContact.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoContact.dataFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoContact;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case HISTORY_CALL:
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoHistoryCall.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoHistoryCall.dataFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoHistoryCall;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case HISTORY_SMS:
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoHistorySMS.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoHistorySMS.dataFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoHistorySMS;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            // There are no paths to copy, so the record goes out with just the uuid and mode set
            // below.
            case BLUE_TOOTH:
                taskInfo = m_RestoreTaskInfoBlueTooth;
                break;

            case WIFI:
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoWifi.configFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoWifi.configFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoWifi;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case HOT_POT:
                taskInfo = m_RestoreTaskInfoHotPot;
                break;

            case RINGTONE:
                // Ringtones come from a plain media file, not an export file. Besides the paths,
                // the record takes the ringtone type and whether the file was already downloaded,
                // so the setter can act on that.
                if( info.bIsExportFile == false )
                {
                    m_RestoreTaskInfoRingtone.nType = info.nRingtoneType;
                    m_RestoreTaskInfoRingtone.bLocalExist = info.bIsDownloadAlready;
                    m_RestoreTaskInfoRingtone.audioFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoRingtone.audioFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoRingtone;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case MEMO:
                taskInfo = m_RestoreTaskInfoMemo;
                break;

            case VOICE_MEMO:
                taskInfo = m_RestoreTaskInfoVoiceMemo;
                break;

            case MUSIC:
                // Music, picture and video follow the same pattern: a non-export media file whose
                // two paths are copied into the record's single file cell.
                if( info.bIsExportFile == false )
                {
                    m_RestoreTaskInfoMusic.audioFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoMusic.audioFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoMusic;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case PICTURE:
                if( info.bIsExportFile == false )
                {
                    m_RestoreTaskInfoPicture.imageFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoPicture.imageFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoPicture;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case VIDEO:
                if( info.bIsExportFile == false )
                {
                    m_RestoreTaskInfoVideo.videoFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoVideo.videoFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoVideo;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case WALL_PAPER:
                // The wallpaper image is expected as an export file, unlike the picture case
                // above.
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoWallPaper.imageFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoWallPaper.imageFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoWallPaper;
                }
                else
                {
                    Assert.AST( false );
                }
                break;

            case APP:
                // The export flag splits app items. True means an app-data archive, so the paths
                // go into the data-only record's dataFile. False means an apk, so they go into the
                // apk record's apkFile. In both cases the package name is set.
                if( info.bIsExportFile == true )
                {
                    m_RestoreTaskInfoAppData.strPackageName = info.strPackageName;
                    m_RestoreTaskInfoAppData.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoAppData.dataFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoAppData;
                }
                else
                {
                    m_RestoreTaskInfoApp.strPackageName = info.strPackageName;
                    m_RestoreTaskInfoApp.apkFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoApp.apkFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoApp;
                }
                break;

            case DESKTOP:
                if( info.bIsExportFile == true )
                {
                    // Cleared on every desktop item so a list left by an earlier item cannot reach
                    // this one's setter.
                    m_RestoreTaskInfoDesktop.listNoInstallApp = null;
                    m_RestoreTaskInfoDesktop.bCheckNoInstallApp = false;
                    m_RestoreTaskInfoDesktop.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                    m_RestoreTaskInfoDesktop.dataFile.strTempPathFileName = info.strTempPathFileName;
                    taskInfo = m_RestoreTaskInfoDesktop;
                }
                else
                    Assert.AST( false );
                break;

            // Any type not listed above leaves taskInfo null and ends in the assertion below.
            default:
                break;
        }

        if( taskInfo != null )
        {
            // Progress is labelled as the import step for this type before SetData runs, so any
            // progress the setter reports appears under it.
            pgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_IMPORT );
            pgr.SetBakType( info.eType );
            // Mode and setter share one index. For an item whose type value is 5, the task takes
            // m_arrRestoreMode[5] and goes to m_arrDataSetter[5], the wifi setter built in case 5.
            taskInfo.eMode = m_arrRestoreMode[ info.eType.GetValue() ];
            // Set on every call because the record is shared; without it the setter would see the
            // previous item's uuid.
            taskInfo.uuid = info.uuidTask;
            Common.DATA_SET_RESULT eResult = m_arrDataSetter[ info.eType.GetValue() ].SetData( taskInfo, stepGetter, pgr );
            // The result is reported with the item's own uuid, not the record's, and only in the
            // RESTORE or DEVICE_COPY state; in any other state it is dropped.
            switch( m_eWorkState )
            {
                case RESTORE:
                    m_LogicCB.OnRestoreSingleTaskResult( m_nExterdMask, info.uuidTask, eResult );
                    break;

                case DEVICE_COPY:
                    m_LogicCB.OnDeviceCopyClientSingleTaskResult( m_nExterdMask, info.uuidTask, eResult );
                    break;

                default:
                    break;
            }
        }
        else
            Assert.AST( false );

    }
}
