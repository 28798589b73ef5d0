/*
 * Starts a restore from command parameters, by two routes. OnCommand packs the parameters into a
 * begin request, registers an Android Handler as listener for restore replies and queues the
 * request. The handler then prints start, progress and end results to the same sender; on the end
 * message it unregisters itself and clears its fields so a new restore can start. OnCommandEx
 * calls the backup driver's restore directly and gets the same events through a callback object.
 * Both routes share the sender and the task map held in fields.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMRestore;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.concurrent.atomic.AtomicInteger;

public class CMDRestore extends Command
{
	/**
	 * Sender that results are written to; each command sets it, and it is kept after a restore
	 * ends.
	 */
	private CommandSender				m_CMDSender;
	private DataOperationLogic			m_DataOperationLogic;
	private InternalHandler				m_RestoreHandler;
	/**
	 * Tasks from the latest notify message, keyed by task uuid, and rebuilt from scratch on each
	 * notify.
	 */
	private TreeMapEx<AlgoUUID, RestoreFileInfo>	m_mapAllTask;

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bResult = false;

		// A non-null m_RestoreHandler marks a restore in progress; it is cleared only when
		// message 87 arrives.
		if( m_RestoreHandler != null )
			sender.Result( "Restore fail! In restore already!" );
		else
		switch( listParam == null ? 0 : listParam.size() )
		{
		// Parameters are method, machine name, restore mode, snapshot index, backup type mask text
		// and, optionally, an app-data flag; for example, six values ending in "true" set the
		// flag.
		case 5:
		case 6:
			CLMRestore.Ex2CoreBegin clm = new CLMRestore.Ex2CoreBegin();

			clm.eMethod			= Common.BAK_METHOD.fromString( listParam.get( 0 ) );
			clm.strMachineName	= listParam.get( 1 );
			clm.param			= new RestoreBaseParam();

			// the same restore mode for every backup type
			Common.RESTORE_MODE eTemp = Common.RESTORE_MODE.fromString( listParam.get( 2 ) );
			// One parsed mode is copied into all 16 slots, so every slot gets the same mode.
			clm.param.arrRestoreMode = new Common.RESTORE_MODE[16];
			for( int i = 0; i < 16; i++ )
				clm.param.arrRestoreMode[i] = eTemp;

			// Integer.valueOf throws on text that is not a number; this happens before the handler
			// is created, so a bad index leaves no restore marked as running.
			clm.param.nSnapshotIndex	= Integer.valueOf( listParam.get( 3 ) );
			clm.param.nBackupTypeMask	= Common.BAK_TYPE.GetMask( listParam.get( 4 ) );

			if( listParam.size() >= 6 )
				clm.param.bNeedRestoreAppData = Boolean.valueOf( listParam.get( 5 ) );

			m_DataOperationLogic				= lcc.GetDataOperationLogic();
			m_CMDSender							= sender;
			m_RestoreHandler					= new InternalHandler();

			// The listener is registered before the request is pushed, so the handler is in place
			// for replies to it.
			m_DataOperationLogic.RegisterExterdListener( m_RestoreHandler, Common.BAK_EXTERD.CMD_RESTORE );

			CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage( Common.BAK_EXTERD.CMD_RESTORE );
			// restore begin request
			msg.nMessageID = MessageID.EX2CORE_RESTORE;
			msg.objMsg = clm;
			m_DataOperationLogic.PushMessage( msg );

			// The result is true only when a request was queued; the busy path and the
			// bad-parameter path return false.
			bResult = true;

			break;
		default:
			sender.Result( "CMDRestore::OnCommand(): UNCATCH PARAM" );
			break;
		}

		return bResult;
	}
	@Override
	public boolean OnCommandEx( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bResult;
		// These fields are set before the switch, even when the parameters are wrong, because the
		// callback below reads m_CMDSender.
		m_DataOperationLogic	= lcc.GetDataOperationLogic();
		m_CMDSender				= sender;

		switch( listParam == null ? 0 : listParam.size() )
		{
		case 5:
		case 6:
			RestoreBaseParam param = new RestoreBaseParam();
			param.nBackupTypeMask	= Common.BAK_TYPE.GetMask( listParam.get( 4 ) );
			param.nSnapshotIndex	= Integer.valueOf( listParam.get( 3 ) );
			// This route always asks for app data, and a sixth parameter, if given, is not read.
			param.bNeedRestoreAppData			= true;

			// The single restore mode is passed as it is, rather than spread over an array as in
			// OnCommand.
			lcc.GetBackupDv().restore( Common.BAK_EXTERD.UI_THREAD_2, Common.BAK_METHOD.fromString( listParam.get( 0 ) ), listParam.get( 1 ), Common.RESTORE_MODE.fromString( listParam.get( 2 ) ), param, new BackupDriver.RestoreProgressCallBack()
			{
				@Override
				public void onRestoreSuspendResumeWhenWifiChange( boolean bSuspend )
				{
				}

				@Override
				public void onRestoreSuspendResume( boolean bSuspend )
				{
				}

				@Override
				public void onRestoreStart()
				{
					if( m_CMDSender != null )
						m_CMDSender.Result( "Restore start." );
				}

				@Override
				public void onRegisterSMSApp()
				{
				}

				@Override
				public void onUnregisterSMSApp()
				{
				}

				@Override
				public void onRestoreNotifyTaskInfo( CLMRestore.Core2ExNotify clm )
				{
					// The task map is built the same way as in the handler's notify case.
					m_mapAllTask	= new TreeMapEx<AlgoUUID, RestoreFileInfo>();
					int nMaxCount	= clm.listTask.size();
					for( int i = 0; i < nMaxCount; i++ )
					{
						RestoreFileInfo info = clm.listTask.get( i );
						m_mapAllTask.put( info.uuidTask, info );
					}
				}

				@Override
				public void onRestoreEnd( CLMRestore.Core2ExEnd clm, Common.BACKUP_RESTORE_RESULT eResult )
				{
					if( m_CMDSender != null )
					{
						switch( eResult )
						{
						case FAIL:
							m_CMDSender.Result( "Restore end, work fail." );
							break;
						case FAIL_INTERRUPT:
							m_CMDSender.Result( "Restore end, work fail, be interrupted." );
							break;
						case FAIL_WORKING_BUSY:
							m_CMDSender.Result( "Restore end, work fail, working already." );
							break;
						case SUCCESS:
						case SUCCESS_SKIP_UPLOAD:
							m_CMDSender.Result( "Restore end, work success." );
							break;
						default:
							break;
						}
					}
				}

				@Override
				public void onInstallApp( AtomicInteger anDataSetResult )
				{
					anDataSetResult.set( 1 );
				}

				@Override
				public void onNotifySpeed( long lSpeed )
				{
					// Speed is split into whole kibibytes and a byte remainder: 2050 prints as
					// 2k2b.
					m_CMDSender.Result( String.format( "[R]Download speed %dk%db.", lSpeed / 1024, lSpeed % 1024 ) );
				}

				@Override
				public void onNotifyProgressInfo( CLMRestore.Core2ExProgress clm )
				{
					String strUserString = String.format( "Step:%s BakType:%s File:%s State:%s",
							clm.pp.eStep		== null ? "null" : clm.pp.eStep,
							clm.pp.eBakType		== null ? "null" : clm.pp.eBakType,
							clm.pp.strItemName	== null ? "null" : clm.pp.strItemName,
							clm.pp.eState		== null ? "null" : clm.pp.eState );

					m_CMDSender.Result( String.format( "\t[R]Progress: %d/%d %s.", clm.pp.lCurrentProgress, clm.pp.lTotalProgress, strUserString ) );
				}
			} );

			bResult = true;

			break;
		default:
			sender.Result( "CMDRestore::OnCommandEx(): UNCATCH PARAM" );
			bResult = false;
			break;
		}

		return bResult;
	}

	private class InternalHandler extends Handler
	{

		@Override
		public void dispatchMessage( Message msg )
		{
			// The base-class dispatch runs first, and then this switch also acts on msg.what.
			super.dispatchMessage( msg );
			switch( msg.what )
			{
			case MessageID.CORE2EX_RESTORE_START:	// restore started
				if( m_CMDSender != null )
					m_CMDSender.Result( "Restore start." );
				break;
			case MessageID.CORE2EX_RESTORE_NOTIFY:	// restore task list
				CLMRestore.Core2ExNotify clm = ( CLMRestore.Core2ExNotify )msg.obj;
				m_mapAllTask	= new TreeMapEx<AlgoUUID, RestoreFileInfo>();
				int nMaxCount	= clm.listTask.size();
				for( int i = 0; i < nMaxCount; i++ )
				{
					RestoreFileInfo info = clm.listTask.get( i );
					m_mapAllTask.put( info.uuidTask, info );
				}
				break;
			case MessageID.CORE2EX_RESTORE_END:	// restore finished, arg2 holds the result
				// The arg2 codes print the same texts the callback route prints for its result
				// values; other codes print nothing but still end the restore below.
				if( m_CMDSender != null )
					switch( msg.arg2 )
					{
					case 1:
						m_CMDSender.Result( "Restore end, work fail." );
						break;
					case 2:
						m_CMDSender.Result( "Restore end, work fail, be interrupted." );
						break;
					case 3:
						m_CMDSender.Result( "Restore end, work fail, working already." );
						break;
					case 10:
					case 11:
						m_CMDSender.Result( "Restore end, work success." );
						break;
					default:
						break;
					}

				// Unregistering the listener and clearing m_RestoreHandler here is what lets
				// OnCommand accept a new restore.
				m_DataOperationLogic.UnregisterExterdListenerByType( Common.BAK_EXTERD.CMD_RESTORE );
				m_RestoreHandler								= null;
				m_DataOperationLogic							= null;

				break;
			case MessageID.CORE2EX_RESTORE_PROGRESS:	// restore progress
				CLMRestore.Core2ExProgress clmProgress = ( CLMRestore.Core2ExProgress )msg.obj;
				// Each null field prints as the word null, so the line always has all four parts.
				String strUserString = String.format( "Step:%s BakType:%s File:%s State:%s",
						clmProgress.pp.eStep		== null ? "null" : clmProgress.pp.eStep,
						clmProgress.pp.eBakType		== null ? "null" : clmProgress.pp.eBakType,
						clmProgress.pp.strItemName	== null ? "null" : clmProgress.pp.strItemName,
						clmProgress.pp.eState		== null ? "null" : clmProgress.pp.eState );

				m_CMDSender.Result( String.format( "\t[R]Progress: %d/%d %s.", clmProgress.pp.lCurrentProgress, clmProgress.pp.lTotalProgress, strUserString ) );

				break;
			default:
				break;
			}
		}
	}
}
