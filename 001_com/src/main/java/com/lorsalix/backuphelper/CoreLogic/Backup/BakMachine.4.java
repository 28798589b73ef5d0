package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BakInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupDataInfoFile;
import com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile.BackupSimpleHistoryFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.PathTransfromer;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class BakMachine implements WorkingStepGetter
{
	public void EnumSnapshot( int nExterdMask, int nSerialNumber )
	{
		//	更新本机的简短历史
		ArrayListEx<String> listMachineName = new ArrayListEx<>();
		listMachineName.add( GetDesc().strMachineName );
		m_BackupSimpleHistoryFile.UpdateAllMachineBackupSimpleInfo( m_PFS, listMachineName, m_RC4Crypter, m_LogicCB, nExterdMask, nSerialNumber );
	}

	public void EnumSnapshotDetail( 	int			nExterdMask,
										int			nSerialNumber,
										int			nSnapshotIndex )
	{
		PFSEnumFileCBForSnapshotDetailInfo cbEnumFile = new PFSEnumFileCBForSnapshotDetailInfo();
		cbEnumFile.info								= new BackupSnapshotInfo();
		cbEnumFile.info.nSnapshotIndex				= nSnapshotIndex;
		cbEnumFile.nPackageIndex					= nSnapshotIndex;

		PFSSessionDesc descSession		= new PFSSessionDesc();
		descSession.reset();
		descSession.nPackIndex			= nSnapshotIndex;

		m_PFSIndexFileSession			= m_PFS.createSession( descSession );

		if( null != m_PFSIndexFileSession )
		{
			m_PFSIndexFileSession.begin();
			for(int n = 1; n < 0x10; n++)
			{
				SetCurrentEnumBakType( Common.BAK_TYPE.GetType( n ) );
				String strStructuredPath			= m_PathTransfromer.GetStructuredPath( null );
				cbEnumFile.nBackupTypeIndex				= n;
				cbEnumFile.info.arrSingleTypeInfo[n]	= new BackupSnapshotInfo.BackupSingleTypeInfo();
				cbEnumFile.info.arrSingleTypeInfo[n].lTotalSize
														= 0;
				cbEnumFile.info.arrSingleTypeInfo[n].lIncreamentSize
														= 0;
				cbEnumFile.info.arrSingleTypeInfo[n].bInherit
														= m_PFS.getFileInfoByFileName( nSnapshotIndex, strStructuredPath ) == null;
				cbEnumFile.info.arrSingleTypeInfo[n].listFileInfo
														= new ArrayListEx<>();

				m_PFSIndexFileSession.enumFile( strStructuredPath, true, cbEnumFile );

				if( cbEnumFile.info.arrSingleTypeInfo[n].listFileInfo.isEmpty() )
				{
					cbEnumFile.info.arrSingleTypeInfo[n] = null;
				}
			}

			if( !m_PFSIndexFileSession.end( true ) )
			{
				Lg.e( String.format( "BakMachine::EnumSnapshotDetail(): [%s]PFS session end fail! perhaps occur null-pointer exception.", m_eBackupMethod.toString() ) );
			}
			m_PFS.releaseSession( m_PFSIndexFileSession );
			Helper.PFSCheckup( m_PFS, m_LogicCB );
			m_PFSIndexFileSession = null;

			m_LogicCB.OnEnumSnapshotDetail( nExterdMask, nSerialNumber, nSnapshotIndex, cbEnumFile.info, true );
		}
		else
		{
			m_LogicCB.OnEnumSnapshotDetail( nExterdMask, nSerialNumber, nSnapshotIndex, null, false );
		}
	}

	public int EnumBackup( String strFileName, ArrayListEx<BakInfo> listResult )
	{
		return 0;
	}
	
	public boolean DeleteBackupHistory( Time tEndTime )
	{
		return false;
	}

	//	计算文件的各种信息
	public void FillFileInfo( BackupCellBaseInfo info, TaskProgressCallBack pgr, boolean bBlockCrypte )
	{
		if( m_thdBackup != null && m_thdBackup.isAlive() )
		{
			//	计算md5
			if( m_BackupParam.listener != null )
			{
				info.md5		= Util.GetFileMD5ByPath( info.strLocalPathFileName, m_RC4Crypter, this, bBlockCrypte );
			}

			//	备份状态检查 ===========
			//	检查BackupDataInfoFile
			PFSFileLocation loc			= m_PFSBackupSession.getLocation( info.strRemotePathFileName );
			BackupDataInfo infoBackupData	= null;

			if( loc == null )
			{	//	无需检查
			}
			else
			{	// loc 存在
				infoBackupData			= m_BackupDataInfoFile.Find( loc );
			}

			PFSFileInfo infoRemoteFile	= m_PFSBackupSession.getFileInfo( info.strRemotePathFileName );

			if( infoRemoteFile == null || infoBackupData == null )
			{	//	文件缺失
				m_TaskPgr.SetItemNameString( info.strLocalPathFileName );
				m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5 );

				//	计算本地文件信息
				File fileLocal		= new File( info.strLocalPathFileName );
				info.lSize			= fileLocal.length();
				info.md5			= Util.GetFileMD5ByPath( info.strLocalPathFileName, m_RC4Crypter, this, bBlockCrypte );
				info.eState			= CheckFileIsBackupAlready( info.strRemotePathFileName, info.md5 );

				if( infoRemoteFile != null && infoBackupData == null )
				{	//	这里重建infoBackupData
					if( info.eState == Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY &&
						loc != null )
					{
						m_bForceDumpBackupDataInfoFile = true;
						m_BackupDataInfoFile.RegFile(	info.strLocalPathFileName,
														loc,
														fileLocal,
														info.md5,
														m_RC4Crypter,
														this,
														bBlockCrypte );
					}
				}
				else if( infoRemoteFile == null && infoBackupData != null )
				{	//	不该出现，注销记录并强制重新保存
					m_bForceDumpBackupDataInfoFile = true;
					Assert.AST( false );
					m_BackupDataInfoFile.UnregFile( loc );
				}
			}
			else
			{	//	备份文件两个属性都存在
				m_DataInfoExtracter.Initialize( info.strLocalPathFileName );

				//	对比本地文件与备份数据信息
				boolean bEqual		= Util.FileIsEqual(	m_DataInfoExtracter,
														infoBackupData,
														m_bBackupNeedDeepFileCompare,
														this,
														bBlockCrypte );
				
				if( bEqual )
				{	//	已经备份了，填充狀態
					info.eState		= Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
				}
				else
				{	//	没有备份
					m_TaskPgr.SetItemNameString( info.strLocalPathFileName );
					m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.STATE_CALC_MD5 );
					info.md5		= m_DataInfoExtracter.GetWholeMD5( this, bBlockCrypte );

					//	如果md5存在，代表文件改名或者转镜像，否则就是新文件
					if( m_PFS.existFileByMD5( info.md5 ) )
					{
						info.eState	= Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
					}
					else
					{
						info.eState	= Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET;
					}

					//	取消注册
					if( loc != null )
					{
						m_BackupDataInfoFile.UnregFile( loc );
					}
				}
				info.lSize			= m_DataInfoExtracter.GetSize();
				m_DataInfoExtracter.Release();
			}

			m_TaskPgr.SetStateTips( ProgressParam.PROGRESS_TIPS.INVALID );
		}
		else
		{
			Assert.AST( false );
			info.eState					= Common.FILE_REMOTE_BAK_STATE.EXCEPTION_NO_IN_BACKUP_STATE;
		}
	}


	//	Capacity相关
	public long GetAllUserDataSize()
	{
		return m_PFS.getAllUserDataFileSize();
	}
	public long GetRemainCapacity()
	{
		return m_BackupMgr.GetCapacityMax() - GetAllUserDataSize();
	}

	//	工具函数
	private Common.FILE_REMOTE_BAK_STATE CheckFileIsBackupAlready( String strRemotePath, AlgoMD5 srcMD5 )
	{
		if( m_thdBackup == null || !m_thdBackup.isAlive() )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_NO_IN_BACKUP_STATE;
		}
		if( srcMD5 == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_SRC_MD5;
		}
		if( m_PFS == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_PFS;
		}
		if( m_PFSBackupSession == null )
		{
			Assert.AST( false );
			return Common.FILE_REMOTE_BAK_STATE.EXCEPTION_MISS_PFS_SESSION;
		}

		//	首先 文件存在
		PFSFileInfo fileInfo		= m_PFSBackupSession.getFileInfo( strRemotePath );
		if( fileInfo != null )
		{
			//	如果备份的MD5与本地MD5相同，则已经备份
			AlgoMD5 md5RemoteFile	= m_PFSBackupSession.getFileMD5( strRemotePath );
			if( md5RemoteFile != null &&
				md5RemoteFile.compareTo( srcMD5 ) == 0 )
			{
				return Common.FILE_REMOTE_BAK_STATE.BAK_ALREADY;
			}
		}

		if( m_PFS.existFileByMD5( srcMD5 ) )
		{	//	已经存在于备份空间，实质为相似文件或者重命名
			return Common.FILE_REMOTE_BAK_STATE.EXIST_IN_HISTORY;
		}
		else
		{	//	确实没有备份过，需要备份
			return Common.FILE_REMOTE_BAK_STATE.NEVER_BAK_YET;
		}
	}

	private void CheckNeedDownload( ArrayListEx<RestoreFileInfo> listRemotePathFileName )
	{
		if( listRemotePathFileName.isEmpty() ) return;

		int nMaxCount					= listRemotePathFileName.size();

		for(int x = 0; x < nMaxCount; x++)
		{
			RestoreFileInfo infoTemp	= listRemotePathFileName.get( x );
			CheckNeedDownload(	infoTemp.eType,
								infoTemp.strRemotePathFileName,
								infoTemp.lSize,
								infoTemp.bIsExportFile,
								infoTemp.strPackageName );

			m_TaskPgr.SetBakType( infoTemp.eType );
			m_TaskPgr.SetItemNameString( infoTemp.strRemotePathFileName );

			if( !CheckNeedKeepWorking() )
				break;
		}
	}

	private boolean CheckNeedDownload(	Common.BAK_TYPE eBakType,
										String strRemotePathFileName,
										Long lFileSize,
										boolean bExportFile,
										String strUserString )
	{
		boolean bSkipDownload			= true;
		String strOrignalRemotePathFileName
										= strRemotePathFileName;

		//	首先检查远端文件是否存在
		AlgoMD5 md5Remote				= m_PFSRestoreSession.getFileMD5( strOrignalRemotePathFileName );
		if( md5Remote == null )
		{	//	远端文件都找不到
			bSkipDownload				= false;
		}
		else
		{
			PFSFileInfo infoRemote		= m_PFSRestoreSession.getFileInfo( strOrignalRemotePathFileName );
			if( infoRemote == null )
			{
				bSkipDownload			= false;
			}
			else if( infoRemote.lSize == 0 )
			{	//	空文件，重置md5
				md5Remote.reset();
			}
		}
		
		if( eBakType == Common.BAK_TYPE.RINGTONE )
		{
			strRemotePathFileName		= RingtoneCommon.RemoveSuffix( strRemotePathFileName );
		}
		boolean bLocalExistFile			= false;
		SetCurrentEnumBakType( eBakType );
		String strLocalPathFileName;

		//	计算本地文件路径
		if( bExportFile )
		{
			strLocalPathFileName		= Common.RESTORE_DOWNLOAD_TEMP_FILE;
		}
		else
		{
			strLocalPathFileName		= m_PathTransfromer.RemotePathToLocal( strRemotePathFileName, true, null );
		}

		if( bSkipDownload )
		{
			boolean bIsExportFile		= false;

			//	只有导出的需要首先导出自身才能检查本地文件是否存在
			if( bExportFile )
			{
				switch( eBakType )
				{
				case APP:
					Assert.AST( strUserString != null );
					AppCommon.ExportFile( m_Context, strUserString, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case CONTACT:
					ContactCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case HISTORY_CALL:
					HistoryCallCommon.ExportFile( m_Context, strLocalPathFileName, this, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case HISTORY_SMS:
					HistorySMSCommon.ExportFile( m_Context, strLocalPathFileName, this, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case WIFI:
					WifiCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case WALL_PAPER:
					WallPaperCommon.ExportFile( m_Context, strLocalPathFileName, m_TaskPgr );
					bIsExportFile		= true;
					break;
				case DESKTOP:
					bSkipDownload		= false;
					break;
				default:
					Assert.AST( false );
					break;
				}
			}
			else
			{
				switch( eBakType )
				{
				case APP:
					if( strUserString != null )
					{
						ApplicationInfo appInfo
										= null;
						try
						{
							appInfo		= m_PackageManager.getApplicationInfo(strUserString, 0);
						}
						catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}
						if( appInfo != null && appInfo.sourceDir != null )
						{	//	已安装的应用，与其安装包比较
							strLocalPathFileName
										= appInfo.sourceDir;
						}
						else
						{
							bSkipDownload
										= false;
						}
					}
					else
					{
						bSkipDownload	= false;
						Lg.e( "CheckNeedDownLoad(): PackageName is null, RemotePath: " + strRemotePathFileName );
					}
					break;
				default:
					break;
				}
			}

			//	导出后检测
			if( bSkipDownload )
			{
				File fileLocal			= new File( strLocalPathFileName );
				if( !fileLocal.exists() )
				{
					bSkipDownload		= false;
				}
				else
				{
					AlgoMD5 md5Local	= Util.GetFileMD5( fileLocal,
															m_BackupMgr.GetCrypter(),
															this,
															Common.BAK_TYPE_BLOCK_CRYPTE[eBakType.GetValue()] );
					if( md5Local == null )
					{
						bSkipDownload	= false;
					}
					else if( md5Local.compareTo( md5Remote ) == 0 )
					{
						bSkipDownload	= true;
					}
					else
					{
						bSkipDownload		= false;
					}
					bLocalExistFile		= bSkipDownload;

					if( bIsExportFile && Debug.bRemoveExportFile )
					{
						fileLocal.delete();
					}
				}
			}
		}
		boolean bNeedAddToList			= false;
		if( !bSkipDownload )
		{	//	需要加入下载队列
			bNeedAddToList				= true;
		}

		if( bLocalExistFile )
		{
			//	本地文件存在且md5一致，不需要再下载
			if( eBakType == Common.BAK_TYPE.RINGTONE )
			{	//	但如果是RINGTONE，需要记录并设置铃声
				bNeedAddToList			= true;
			}
		}

		//	加入下载列表
		if( bNeedAddToList )
		{
			RestoreFileInfo info		= GetIdleRestoreFileInfo( m_listNeedDownloadPathFileName );
			if( info.uuidTask == null )
			{
				info.uuidTask			= new AlgoUUID();
			}
			info.uuidTask.generate();
			info.strRemotePathFileName	= strOrignalRemotePathFileName;
			if( bExportFile )
			{	//	这个文件导出后的路径
				strLocalPathFileName	= m_PathTransfromer.RemotePathToLocal( strRemotePathFileName, true, null );
			}
			info.strLocalPathFileName	= strLocalPathFileName;
			info.strTempPathFileName	= m_PathTransfromer.GetImportPath( null ) + info.uuidTask.toString();
			info.bIsExportFile			= bExportFile;
			info.eType					= eBakType;
			info.lSize					= lFileSize;
			info.strPackageName			= strUserString;
			if( eBakType == Common.BAK_TYPE.RINGTONE )
			{
				info.bIsDownloadAlready	= bLocalExistFile;
				info.nRingtoneType		= RingtoneCommon.GetRingtoneTypeByString( strOrignalRemotePathFileName );
			}
		}

		return true; 
	}

	////////////////////////////////////////////////////
	private LogicCallBack	m_LogicCB						= null;

	//	线程类成员 ===============
	private TaskProgress m_TaskPgr							= null;
	private Context m_Context								= null;
	private Common.BAK_METHOD m_eBackupMethod;

	private UserBakMgr m_BackupMgr							= null;

	private PFS	m_PFS										= null;
	private PFSSession m_PFSIndexFileSession				= null;

	private PathTransfromer m_PathTransfromer				= null;

	private BackupSimpleHistoryFile m_BackupSimpleHistoryFile
															= null;

	private BakRC4Crypter m_RC4Crypter						= null;
	private PackageManager m_PackageManager					= null;

	//	备份线程类
	private BackupThread m_thdBackup						= null;
	private PFSSession m_PFSBackupSession					= null;
	private boolean m_bForceDumpBackupDataInfoFile
															= false;

	private boolean m_bBackupNeedDeepFileCompare
															= false;
	private BackupParam m_BackupParam
															= new BackupParam();
	private BackupDataInfoExtracter m_DataInfoExtracter		= null;
	private BackupDataInfoFile m_BackupDataInfoFile			= null;

	//	恢复线程类
	private PFSSession m_PFSRestoreSession					= null;

	//	数据 ==============
	private ArrayListEx<RestoreFileInfo> m_listNeedDownloadPathFileName
															= null;

	////////////////////////////////////////////////////
	//	恢复机制
	public boolean RestoreHistory(	String strBakType,
									Common.RESTORE_MODE rm,
									int uHistoryIndex )
	{
		if( GetWorkState() != Common.WORK_STATE.INVALID )
		{
			
		}
		return false;
	}
}
