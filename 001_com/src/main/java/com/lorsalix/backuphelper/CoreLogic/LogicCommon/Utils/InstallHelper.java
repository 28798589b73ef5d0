/*
 * Routes one restore item to the data setter that writes that kind of backup data back onto the
 * device. Initialize builds one reusable task-info object per data kind and one setter per integer
 * type value. InstallFileAndData copies the item's paths and extra lists into the matching
 * task-info, stamps it with the restore mode and task id, runs the setter, and reports the outcome
 * through the result callback. Task-info objects are shared across calls and overwritten in place,
 * so Initialize and SetRestoreMode must run before any install call.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterApp;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterBlueTooth;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterContact;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterDesktop;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterHistoryCall;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterHistorySMS;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterHotPot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterMemo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterMusic;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterPicture;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterRingtone;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterVideo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterVoiceMemo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterWallPaper;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.DataSetterWifi;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.ArrayList;

public class InstallHelper
{

	/**
	 * Supplied by the owner in Initialize; the helper's own ShowApkInstallResultDialog forwards to
	 * it.
	 */
	public interface InstallAppCallBack
	{
		Common.DATA_SET_RESULT ShowApkInstallResultDialog();
	}


    /**
     * The two paths of one file in a restore item, both copied from RestoreFileInfo; they stay
     * empty strings until InstallFileAndData fills them.
     */
    public static class RestoreCellBaseInfo
    {
        public String strTempPathFileName = "";
        public String strLocalPathFileName = "";
    }

    /**
     * Base of every task description handed to DataSetter.SetData; uuid and eMode are overwritten
     * on each InstallFileAndData call just before the setter runs.
     */
    public static class RestoreTaskInfo
    {
        public AlgoUUID uuid = null;
        public Common.RESTORE_MODE eMode = Common.RESTORE_MODE.INVALID;
    }

    /**
     * listInfo is taken from RestoreBaseParam.listContactInfo, and only when a restore parameter
     * has been set.
     */
    public static class RestoreTaskInfoContact extends RestoreTaskInfo
    {
        public ArrayListEx<ContactCommon.ContactInfo> listInfo;
        public RestoreCellBaseInfo dataFile = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoHistoryCall extends RestoreTaskInfo
    {
        public ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfo;
        public RestoreCellBaseInfo dataFile = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoHistorySMS extends RestoreTaskInfo
    {
        public ArrayListEx<HistorySMSCommon.SmsInfo> listInfo;
        public RestoreCellBaseInfo dataFile = new RestoreCellBaseInfo();
    }

    /**
     * Carries only the base fields, because the bluetooth branch passes no file paths to its
     * setter.
     */
    public static class RestoreTaskInfoBlueTooth extends RestoreTaskInfo
    {

    }

    public static class RestoreTaskInfoWifi extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo configFile = new RestoreCellBaseInfo();
    }

    /**
     * Like the bluetooth task, only uuid and mode are filled for hotspot items.
     */
    public static class RestoreTaskInfoHotPot extends RestoreTaskInfo
    {

    }

    /**
     * nType comes from info.nRingtoneType and bLocalExist from info.bIsDownloadAlready, copied
     * together with the audio paths.
     */
    public static class RestoreTaskInfoRingtone extends RestoreTaskInfo
    {
        public int nType = 0;
        public boolean bLocalExist = false;
        public RestoreCellBaseInfo audioFile = new RestoreCellBaseInfo();
    }

    /**
     * Memo items get only the base fields; the memo branch copies no paths.
     */
    public static class RestoreTaskInfoMemo extends RestoreTaskInfo
    {

    }

    /**
     * Voice memo items likewise receive only uuid and mode.
     */
    public static class RestoreTaskInfoVoiceMemo extends RestoreTaskInfo
    {

    }

    public static class RestoreTaskInfoMusic extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo audioFile = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoPicture extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo imageFile = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoVideo extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo videoFile = new RestoreCellBaseInfo();
    }

    public static class RestoreTaskInfoWallPaper extends RestoreTaskInfo
    {
        public RestoreCellBaseInfo imageFile = new RestoreCellBaseInfo();
    }

    /**
     * Used in two shapes: the APK instance fills apkFile and leaves dataFile null, while the
     * app-data instance built in Initialize has its cell moved to dataFile and apkFile null.
     */
    public static class RestoreTaskInfoApp extends RestoreTaskInfo
    {
        public String strPackageName = "";
        public RestoreCellBaseInfo apkFile = new RestoreCellBaseInfo();
        public RestoreCellBaseInfo dataFile = null;
    }

    /**
     * listNoInstallApp and bCheckNoInstallApp are reset to null and false on every export restore,
     * so the setter starts without an earlier list.
     */
    public static class RestoreTaskInfoDesktop extends RestoreTaskInfo
    {
        public ArrayList<DesktopCommon.DesktopAppInfo> listNoInstallApp = null;
        public boolean bCheckNoInstallApp = false;

        public RestoreCellBaseInfo dataFile = new RestoreCellBaseInfo();
    }

    /**
     * Called once per item that reached a setter; the string is the package name for APP items and
     * the local path for all others.
     */
    public interface InstallResultCallBack{
        void OnResult(int nExterdMask, Common.BAK_TYPE eType, String strLocalPathFileName, Common.DATA_SET_RESULT eResult);
    }



	private Context m_Context = null;
	private InstallAppCallBack m_cbInstallApp = null;
    private InstallResultCallBack m_cbInstallResult = null;

	/**
	 * One instance per kind, created in Initialize and reused for every item of that kind, so a
	 * call sees any value a previous call left unless the branch overwrites it.
	 */
	private RestoreTaskInfoContact m_RestoreTaskInfoContact = null;
    private RestoreTaskInfoHistoryCall m_RestoreTaskInfoHistoryCall = null;
    private RestoreTaskInfoHistorySMS m_RestoreTaskInfoHistorySMS = null;
    private RestoreTaskInfoBlueTooth m_RestoreTaskInfoBlueTooth = null;
    private RestoreTaskInfoWifi m_RestoreTaskInfoWifi = null;
    private RestoreTaskInfoHotPot m_RestoreTaskInfoHotPot = null;
    private RestoreTaskInfoRingtone m_RestoreTaskInfoRingtone = null;
    private RestoreTaskInfoMemo m_RestoreTaskInfoMemo = null;
    private RestoreTaskInfoVoiceMemo m_RestoreTaskInfoVoiceMemo = null;
    private RestoreTaskInfoMusic m_RestoreTaskInfoMusic = null;
    private RestoreTaskInfoPicture m_RestoreTaskInfoPicture = null;
    private RestoreTaskInfoVideo m_RestoreTaskInfoVideo = null;
    private RestoreTaskInfoWallPaper m_RestoreTaskInfoWallPaper = null;
    private RestoreTaskInfoApp m_RestoreTaskInfoApp = null;
    /**
     * Second app instance reserved for app data, reshaped in Initialize so only dataFile is
     * present.
     */
    private RestoreTaskInfoApp m_RestoreTaskInfoAppData = null;
    private RestoreTaskInfoDesktop m_RestoreTaskInfoDesktop = null;

    /**
     * Indexed by BAK_TYPE.toInteger(); it must hold an entry for every type value that reaches
     * InstallFileAndData.
     */
    private Common.RESTORE_MODE[]	  m_arrRestoreMode;
    /**
     * Passed unchanged to the result callback with each outcome; it stays 0 until SetExterdMask is
     * called.
     */
    private int m_nExterdMask = 0;
    /**
     * Slots 1 to 15 hold setters; slot 0 stays null.
     */
    private DataSetter[]					m_arrDataSetter = null;

    /**
     * May be null, in which case the contact, call and SMS branches leave their listInfo
     * unchanged.
     */
    private RestoreBaseParam m_RestoreParam;

	/**
	 * Must run before InstallFileAndData, since it creates every task-info object and setter that
	 * method dereferences; calling it again replaces all of them.
	 */
	public void Initialize(DataOperationLogic dpl, InstallAppCallBack cbInstallApp,InstallResultCallBack cbInstallResult)
	{
		m_Context = dpl.GetContext();
		m_cbInstallApp = cbInstallApp;
        m_cbInstallResult = cbInstallResult;

		m_RestoreTaskInfoContact = new RestoreTaskInfoContact();
        m_RestoreTaskInfoHistoryCall = new RestoreTaskInfoHistoryCall();
        m_RestoreTaskInfoHistorySMS = new RestoreTaskInfoHistorySMS();
        m_RestoreTaskInfoBlueTooth = new RestoreTaskInfoBlueTooth();
        m_RestoreTaskInfoWifi = new RestoreTaskInfoWifi();
        m_RestoreTaskInfoHotPot = new RestoreTaskInfoHotPot();
        m_RestoreTaskInfoRingtone = new RestoreTaskInfoRingtone();
        m_RestoreTaskInfoMemo = new RestoreTaskInfoMemo();
        m_RestoreTaskInfoVoiceMemo = new RestoreTaskInfoVoiceMemo();
        m_RestoreTaskInfoMusic = new RestoreTaskInfoMusic();
        m_RestoreTaskInfoPicture = new RestoreTaskInfoPicture();
        m_RestoreTaskInfoVideo = new RestoreTaskInfoVideo();
        m_RestoreTaskInfoWallPaper = new RestoreTaskInfoWallPaper();
        m_RestoreTaskInfoApp = new RestoreTaskInfoApp();
        m_RestoreTaskInfoAppData = new RestoreTaskInfoApp();
        // The app data task uses the cell as its data file and carries no APK
        m_RestoreTaskInfoAppData.dataFile = m_RestoreTaskInfoAppData.apkFile;
        m_RestoreTaskInfoAppData.apkFile = null;
        m_RestoreTaskInfoDesktop = new RestoreTaskInfoDesktop();

		// One setter per backup type, indexed by the type's integer value
		m_arrDataSetter	 = new DataSetter[16];
		// The loop starts at 1, so no setter exists for type value 0. For example, a type whose
		// integer value is 10 gets the music setter here and later reads m_arrRestoreMode[10].
		for( int i = 1; i < 16; i++ )
		{
			switch( i )
			{
			// Each setter receives this helper as its second argument.
			case 1:		m_arrDataSetter[i] = new DataSetterContact(m_Context,this);				break;
			case 2:		m_arrDataSetter[i] = new DataSetterHistoryCall(m_Context,this);			break;
			case 3:		m_arrDataSetter[i] = new DataSetterHistorySMS(m_Context,this);			break;
			case 4:		m_arrDataSetter[i] = new DataSetterBlueTooth(m_Context, this);			break;
			case 5:		m_arrDataSetter[i] = new DataSetterWifi(m_Context,this);				break;
			case 6:		m_arrDataSetter[i] = new DataSetterHotPot(m_Context,this);				break;
			case 7:		m_arrDataSetter[i] = new DataSetterRingtone(m_Context,this);			break;
			case 8:		m_arrDataSetter[i] = new DataSetterMemo(m_Context,this);				break;
			case 9:		m_arrDataSetter[i] = new DataSetterVoiceMemo(m_Context,this);			break;
			case 10:	m_arrDataSetter[i] = new DataSetterMusic(m_Context,this);				break;
			case 11:	m_arrDataSetter[i] = new DataSetterPicture(m_Context,this);				break;
			case 12:	m_arrDataSetter[i] = new DataSetterVideo(m_Context,this);				break;
			case 13:	m_arrDataSetter[i] = new DataSetterWallPaper(m_Context,this);			break;
			case 14:	m_arrDataSetter[i] = new DataSetterApp(m_Context,this);					break;
			case 15:	m_arrDataSetter[i] = new DataSetterDesktop(m_Context, this);			break;
			default:
				Assert.AST(false);
				m_arrDataSetter[i] = null;
				break;
			}
		}
	}


	/**
	 * Stores the caller's array reference, so later changes the caller makes to that array are
	 * seen by later installs.
	 */
	public void SetRestoreMode(Common.RESTORE_MODE[] arrRestoreMode) { m_arrRestoreMode = arrRestoreMode; }

	public void SetExterdMask(int nExterdMask) { m_nExterdMask = nExterdMask; }

    public void SetRestoreParam(RestoreBaseParam param)
    {
        m_RestoreParam = param;
    }

	/**
	 * Picks the task-info for info.eType, fills it from info, then runs the setter with kwcb and
	 * pgr; items whose kind and export flag match no branch leave taskInfo null and run nothing.
	 */
	public void InstallFileAndData(RestoreFileInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
	{
		RestoreTaskInfo taskInfo = null;

		switch( info.eType )
		{
			case CONTACT:
			// Contact, call log and SMS items are restored only from export files; a non-export
			// item of these kinds selects no task.
			if( info.bIsExportFile )
			{
				// Without a restore parameter the list keeps whatever an earlier call stored,
				// which is null on the first call.
				if(m_RestoreParam!=null)
                    m_RestoreTaskInfoContact.listInfo = m_RestoreParam.listContactInfo;
				m_RestoreTaskInfoContact.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                m_RestoreTaskInfoContact.dataFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoContact;
			}
			break;

			case HISTORY_CALL:
			if( info.bIsExportFile )
			{
                if(m_RestoreParam!=null)
                    m_RestoreTaskInfoHistoryCall.listInfo = m_RestoreParam.listCallInfo;
                m_RestoreTaskInfoHistoryCall.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                m_RestoreTaskInfoHistoryCall.dataFile.strTempPathFileName = info.strTempPathFileName;
                taskInfo = m_RestoreTaskInfoHistoryCall;
			}
			break;

			case HISTORY_SMS:
			if( info.bIsExportFile )
			{
                if(m_RestoreParam!=null)
                    m_RestoreTaskInfoHistorySMS.listInfo = m_RestoreParam.listSMSInfo;
                m_RestoreTaskInfoHistorySMS.dataFile.strLocalPathFileName = info.strLocalPathFileName;
                m_RestoreTaskInfoHistorySMS.dataFile.strTempPathFileName = info.strTempPathFileName;
                taskInfo = m_RestoreTaskInfoHistorySMS;
			}
			break;

			case BLUE_TOOTH:
			// Bluetooth, hotspot, memo and voice memo items select their task whatever
			// bIsExportFile holds.
			taskInfo = m_RestoreTaskInfoBlueTooth;
			break;

			case WIFI:
			if( info.bIsExportFile )
			{
				m_RestoreTaskInfoWifi.configFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoWifi.configFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoWifi;
			}
			break;

			case HOT_POT:
			taskInfo = m_RestoreTaskInfoHotPot;
			break;

			case RINGTONE:
			// Ringtone, music, picture and video restore only non-export items, the reverse of the
			// export-driven kinds.
			if( !info.bIsExportFile )
			{
				m_RestoreTaskInfoRingtone.nType = info.nRingtoneType;
				m_RestoreTaskInfoRingtone.bLocalExist = info.bIsDownloadAlready;
				m_RestoreTaskInfoRingtone.audioFile.strLocalPathFileName = info.strLocalPathFileName;
                m_RestoreTaskInfoRingtone.audioFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoRingtone;
			}
			break;

			case MEMO:
			taskInfo = m_RestoreTaskInfoMemo;
			break;

			case VOICE_MEMO:
			taskInfo = m_RestoreTaskInfoVoiceMemo;
			break;

			case MUSIC:
			if( !info.bIsExportFile )
			{
				m_RestoreTaskInfoMusic.audioFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoMusic.audioFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoMusic;
			}
			break;

			case PICTURE:
			if( !info.bIsExportFile )
			{
				m_RestoreTaskInfoPicture.imageFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoPicture.imageFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoPicture;
			}
			break;

			case VIDEO:
			if( !info.bIsExportFile )
			{
				m_RestoreTaskInfoVideo.videoFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoVideo.videoFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoVideo;
			}
			break;

			case WALL_PAPER:
			if( info.bIsExportFile )
			{
				m_RestoreTaskInfoWallPaper.imageFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoWallPaper.imageFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoWallPaper;
			}
			break;

			case APP:
			// An export file means app data and fills dataFile of the data instance; otherwise the
			// item is an APK and fills apkFile of the install instance.
			if( info.bIsExportFile )
			{
				m_RestoreTaskInfoAppData.strPackageName = info.strPackageName;
				m_RestoreTaskInfoAppData.dataFile.strLocalPathFileName	= info.strLocalPathFileName;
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
			if( info.bIsExportFile )
			{
				// Cleared on each call so a list from an earlier desktop restore is not handed to
				// this one.
				m_RestoreTaskInfoDesktop.listNoInstallApp = null;
				m_RestoreTaskInfoDesktop.bCheckNoInstallApp = false;
				m_RestoreTaskInfoDesktop.dataFile.strLocalPathFileName	= info.strLocalPathFileName;
                m_RestoreTaskInfoDesktop.dataFile.strTempPathFileName = info.strTempPathFileName;
				taskInfo = m_RestoreTaskInfoDesktop;
			}
			break;

			default:
			break;
		}

		// Logs and asserts when no branch matched, for example a MUSIC item with bIsExportFile
		// set.
		if( taskInfo == null )
		{
			Lg.e(String.format("#RESTORE TaskInfo si null"));
			Assert.AST(false);
		}

		// Progress tips and the backup type are set before the setter runs, so any progress it
		// reports is labelled with this item's type.
		if(taskInfo != null)
		{
			pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STEP_IMPORT);
			pgr.SetBakType(info.eType);
			// Mode and setter use the same index: a type with integer value 14 reads
			// m_arrRestoreMode[14] and runs m_arrDataSetter[14], which Initialize made the app
			// setter.
			taskInfo.eMode = m_arrRestoreMode[info.eType.toInteger()];
			taskInfo.uuid = info.uuidTask;

			Common.DATA_SET_RESULT eResult = m_arrDataSetter[info.eType.toInteger()].SetData(taskInfo, kwcb, pgr);

            // The callback runs for every setter result, success or not, before the warning below
            // is logged.
            m_cbInstallResult.OnResult(m_nExterdMask,info.eType,(info.eType== Common.BAK_TYPE.APP)?info.strPackageName:info.strLocalPathFileName,eResult);

			// Failures are logged with the remote path, while the callback above received the
			// package name or local path.
			if( eResult != Common.DATA_SET_RESULT.SUCCESS )
				Lg.w(String.format("[RES]%s, %s, %s", info.eType.toString(), info.strRemotePathFileName, eResult.toString()));
		}
	}

	/**
	 * Returns SUCCESS when no callback was registered, so the caller goes on as if the dialog had
	 * reported success.
	 */
	public Common.DATA_SET_RESULT ShowApkInstallResultDialog()
	{
		if( m_cbInstallApp == null ) return Common.DATA_SET_RESULT.SUCCESS;
		return m_cbInstallApp.ShowApkInstallResultDialog();
	}


}
