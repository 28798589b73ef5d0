/*
 * Starts the client side of a device copy and relays the core's replies to the command sender.
 * OnCommand parses the restore mode, the backup-type mask and an optional app-data flag. It
 * registers an InternalHandler as listener for the CMD_DEVICE_COPY source and queues a
 * client-start message. The handler then receives task lists, progress, handshake and end
 * messages. The stored data-operation logic doubles as the busy flag: while it is non-null a
 * second start is refused, and the end message or a failed handshake clears it and unregisters the
 * listener.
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
import com.lorsalix.backuphelper.Common.Message.CLMDeviceCopy;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.LogicControlCenter;

public class CMDDeviceCopyClient extends Command
{
	/**
	 * Set when a copy starts and cleared by the end message or a failed handshake; OnCommand
	 * refuses to start while it is non-null.
	 */
	private DataOperationLogic								m_DataOperationLogic		= null;
	private CommandSender									m_CMDSender					= null;
	private InternalHandler									m_DeviceCopyHandler			= null;
	/**
	 * Holds task info keyed by task UUID and is rebuilt from scratch on each client-notify
	 * message; a duplicate UUID keeps the later entry.
	 */
	private TreeMapEx<AlgoUUID, RestoreFileInfo> 			m_mapAllTask				= null;

	@Override
	public boolean OnCommand( LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender )
	{
		boolean bRes = false;

		if( m_DataOperationLogic != null )
		{
			sender.Result( "DeviceCopy fail! In process already!" );
		}
		else
		{
			switch( listParam == null ? 0 : listParam.size() )
			{
			case 2:
			case 3:
			{
				CLMDeviceCopy.Ex2CoreClientStart clm = new CLMDeviceCopy.Ex2CoreClientStart();
				clm.strMyName = "ImClient";
				clm.param = new RestoreBaseParam();
				Common.RESTORE_MODE eTemp = Common.RESTORE_MODE.fromString( listParam.get( 0 ) );
				// The single parsed restore mode is copied into all 16 slots of the mode array.
				clm.param.arrRestoreMode = new Common.RESTORE_MODE[16];
				for( int i = 0; i < 16; ++ i ) clm.param.arrRestoreMode[i] = eTemp;
				clm.param.nBackupTypeMask	= Common.BAK_TYPE.GetMask( listParam.get( 1 ) );
				// Without a third parameter app data is not restored; the core reads the flag as a
				// plain boolean, so it must not stay null.
				clm.param.bNeedRestoreAppData = false;
				if( listParam.size() >= 3 )
				{
					clm.param.bNeedRestoreAppData = Boolean.valueOf( listParam.get( 2 ) );
				}

				// These fields are set before the start message is queued, since the handler reads
				// them when the core's replies arrive.
				m_DataOperationLogic = lcc.GetDataOperationLogic();
				m_CMDSender = sender;
				m_DeviceCopyHandler = new InternalHandler();
				m_DataOperationLogic.RegisterExterdListener( m_DeviceCopyHandler, Common.BAK_EXTERD.CMD_DEVICE_COPY );


				CoreLogicMessage msg = m_DataOperationLogic.GetIdleMessage( Common.BAK_EXTERD.CMD_DEVICE_COPY );
				msg.nMessageID		= MessageID.EX2CORE_DEVICE_COPY_CLIENT_START;
				msg.objMsg			= clm;

				m_DataOperationLogic.PushMessage( msg );

				bRes = true;
				break;
			}

			default:
				sender.Result( "CMDDeviceCopyClient::OnCommand(): UNCATCH PARAM" );
				break;
			}
		}

		return bRes;
	}





	private class InternalHandler extends Handler
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			// The base dispatch runs first; the message ID in what then selects the handling
			// below.
			super.dispatchMessage(msg);

			switch( msg.what)
			{
				case MessageID.CORE2EX_DEVICE_COPY_CLIENT_NOTIFY:
				{
					CLMDeviceCopy.Core2ExClientNotify clm = (CLMDeviceCopy.Core2ExClientNotify)msg.obj;

					// 构造任务MAP
					m_mapAllTask = new TreeMapEx<AlgoUUID, RestoreFileInfo>();
					int nMaxCount = clm.listTask.size();
					for( int i = 0; i < nMaxCount; ++ i )
					{
						RestoreFileInfo info = clm.listTask.get( i );
						m_mapAllTask.put( info.uuidTask, info );
					}

					break;
				}

				case MessageID.CORE2EX_DEVICE_COPY_CLIENT_PROGRESS:    	// 传输进度通知
				{
					CLMDeviceCopy.Core2ExClientProgress clm = (CLMDeviceCopy.Core2ExClientProgress)msg.obj;

					String strUserString = String.format("Step:%s BakType:%s File:%s State:%s",
							(clm.pp.eStep != null ? clm.pp.eStep : "null"),
							(clm.pp.eBakType != null ? clm.pp.eBakType : "null"),
							(clm.pp.strItemName != null ? clm.pp.strItemName : "null"),
							(clm.pp.eState != null ? clm.pp.eState : "null")
					);

					// With lCurrentProgress 3 and lTotalProgress 10 the line begins
					// "\t[DC]Progress: 3/10 Step:"; a null step, type, name or state prints as
					// "null".
					m_CMDSender.Result(  String.format( "\t[DC]Progress: %d/%d %s.",
							clm.pp.lCurrentProgress,
							clm.pp.lTotalProgress,
							strUserString ) );
					break;
				}

				case MessageID.CORE2EX_DEVICE_COPY_CLIENT_END:             // 设备复制结束
				{
					if( m_CMDSender != null )
					{
						CLMDeviceCopy.Core2ExClientEnd clm = (CLMDeviceCopy.Core2ExClientEnd)msg.obj;

						m_CMDSender.Result( "Device-Copy client end, reason: " + clm.eReason  );
					}

					// Unregistering the listener and clearing the logic reference lets a later
					// OnCommand start a new copy; m_CMDSender is kept.
					m_DataOperationLogic.UnregisterExterdListenerByType( Common.BAK_EXTERD.CMD_DEVICE_COPY );
					m_DeviceCopyHandler = null;
					m_DataOperationLogic = null;

					break;
				}

				case MessageID.CORE2EX_DEVICE_COPY_CLIENT_SHAKE_HAND_END:    	// 握手结束
				{
					// arg2 carries the handshake outcome; on failure the copy is torn down here
					// just as on the end message, and the sender is cleared as well.
					if( Common.IsTrue( msg.arg2 ) )
					{
						if( m_CMDSender != null )
						{
							m_CMDSender.Result( "Device-Copy client shake hand end, work success."  );
						}
					}
					else
					{
						if( m_CMDSender != null )
						{
							m_CMDSender.Result( "Device-Copy client shake hand end, work fail." );
						}

						m_DataOperationLogic.UnregisterExterdListenerByType( Common.BAK_EXTERD.CMD_DEVICE_COPY );
						m_DataOperationLogic = null;
						m_CMDSender = null;
					}

				}

				break;

			}
		}
	}


}
