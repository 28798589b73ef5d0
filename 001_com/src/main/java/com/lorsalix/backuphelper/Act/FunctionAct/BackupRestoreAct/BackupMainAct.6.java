package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import android.content.Context;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen that builds its display data in layers: method, then machine, then snapshot. Each layer
 * fills its own slot of a seven-entry BakData array and hands the work on to the next layer.
 */
public class BackupMainAct extends ActivityEx {
	/**
	 * One step of the layered data preparation. refreshData returns false when this step or a
	 * later step it called reported an error through the listener.
	 */
	abstract static class DataPrepareMrg
	{
		abstract boolean	refreshData( BakData[] arrBakData, ConditionParam conditionParam, NotifyListener listener );
	}

	static class DataPrepareMrgMachine extends DataPrepareMrg
	{
		@Override
		boolean refreshData( BakData[] arrBakData, ConditionParam conditionParam, NotifyListener listener )
		{
			// Work goes into a private array first. The caller's array changes only at the end,
			// and only when the activity was not interrupted, so a cancelled refresh never
			// replaces the data on display.
			BakData[]	arrBakDataTmp = new BakData[7];

			arrBakDataTmp[4]	= new BakData();
			arrBakDataTmp[6]	= new BakData();

			// fillContentData runs after the slots this layer owns have fresh BakData objects, so
			// it only covers the slots left null.
			BackupMainAct.fillContentData( arrBakDataTmp );

			AppMain					am			= AppMain.GetApplication();
			LogicControlCenter		lcc			= am.getLCC();
			BackupDriver			backupdv	= lcc.GetBackupDv();
			UserSharedPrefs			usp			= lcc.getUserSharedPerfs();
			lcc.GetUIDv();


			Common.BAK_METHOD	bakmethod		= conditionParam.method;
			String				strMachineName	= conditionParam.strMachineName;
			boolean				bCreateUserBkMgr= false;
			boolean				bException		= false;

			// The labelled block lets every failure jump straight to the shared cleanup below.
			// That cleanup deletes the user backup manager if this method created it.
			l1:
			if( AlgoString.isEmpty( strMachineName ) )
			{
				listener.OnError( R.string.notify_invalidmachine_failed );
				bException	= true;
			}
			else
			{
				CLMEnumUserBakMgr.Core2Ex	clm	= backupdv.enumUserBkMgr( Common.BAK_EXTERD.UI );
				if( clm == null )
				{
					listener.OnError( R.string.notify_enumbackupmgr_failed );
					bException	= true;
				}
				else
				{
					String	strAccount	= "";

					if( conditionParam.method == Common.BAK_METHOD.CLOUD )
					{
						strAccount	= usp.getAccount();
					}

					// Only one user backup manager per method can exist. An existing one is
					// interrupted and deleted before a new one is created, so the create call does
					// not collide with it.
					if( clm.arrExist[bakmethod.toInteger()] )
					{
						backupdv.setWorkState( Common.BAK_EXTERD.UI, bakmethod, strMachineName, Common.WORK_STATE.INTERRUPT );
						if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
						{
							listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
							bException	= true;
							break l1;
						}
					}

					AtomicBoolean	abSuccess	= new AtomicBoolean();
					// On failure, the return value is the string resource id to report. Success is
					// signalled only through abSuccess.
					int nStrID		= backupdv.createUserBkMgr( Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess );
					if( abSuccess.get() == false )
					{
						listener.OnError( nStrID );
						bException	= true;
						break l1;
					}

					// From here on, every exit must delete the manager. The flag tells the cleanup
					// after the block to do it.
					bCreateUserBkMgr	= true;

					CLMEnumMachine.Core2Ex	clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
					if( clm1 == null )
					{
						listener.OnError( R.string.notify_enummachine_failed );
						bException	= true;
						break l1;
					}

					boolean	bExistMachine	= false;
					for( int x = 0; x < clm1.listInfo.size(); x++ )
					{
						if( clm1.listInfo.get( x ).strMachineName.compareTo( strMachineName ) == 0 )
						{
							bExistMachine	= true;
							break;
						}
					}

					// A machine not found in the list is not an error. The snapshot slot stays
					// empty and the method still returns true.
					if( bExistMachine == false )
					{
						break l1;
					}

					if( backupdv.selectMachine( Common.BAK_EXTERD.UI, bakmethod, strMachineName ) == false )
					{
						listener.OnError( R.string.notify_selectmachine_failed );
						bException	= true;
						break l1;
					}

					CLMEnumSnapshot.Core2Ex	clm2	= backupdv.enumSnapshot( Common.BAK_EXTERD.UI, bakmethod, strMachineName );
					if( clm2 == null || clm2.listInfo == null )
					{
						listener.OnError( R.string.notify_enumsnapshot_failed );
						bException	= true;
						break l1;
					}

					// Snapshots are listed in the order enumSnapshot returns them. The node name
					// is the backup time's toString().
					synchronized( arrBakDataTmp[4].childs )
					{
						arrBakDataTmp[4].childs.clear();

						for( int x = 0; x < clm2.listInfo.size(); x++ )
						{
							BackupSimpleInfo	si	= clm2.listInfo.get( x );
							DataChildSnapshot	ds	= new DataChildSnapshot();

							ds.strName	= si.timeBackup.toString();
							ds.object	= si;
							arrBakDataTmp[4].childs.add( ds );
						}
					}

					// 非恢复状态下，在首位加入未打包文件（快速备份）节点
					if( conditionParam.state != Common.CORE_LOGIC_WORK_STATE.RESTORE )
					{
						CLMGetUnpackedFileInfo.Core2Ex	msgUnpackFileInfo	= backupdv.getUnpackedFileInfo( Common.BAK_EXTERD.UI, bakmethod, strMachineName );
						if( msgUnpackFileInfo != null && msgUnpackFileInfo.lFileTotalSize > 0 )
						{
							DataChildSnapshot	dataChild	= new DataChildSnapshot();
							dataChild.strName	= conditionParam.act.getString( R.string.widget_text_setting_autobackupquick_title );
							dataChild.object	= msgUnpackFileInfo;
							// Inserted at index 0, so the unpacked-file node comes before every
							// snapshot. It is added only when there are unpacked bytes, meaning a
							// total size greater than zero.
							arrBakDataTmp[4].childs.add( 0, dataChild );
						}
					}

					// The manager is released before going down to the snapshot layer, which works
					// with its own manager. Clearing the flag stops the cleanup after the block
					// from deleting it a second time.
					if( bCreateUserBkMgr == true )
					{
						if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
						{
							listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						}
					}

					bCreateUserBkMgr	= false;

					// 设置下一节点参数
					ConditionParam	paramEnumSnapshot	= new ConditionParam();
					paramEnumSnapshot.state	= conditionParam.state;
					paramEnumSnapshot.method	= conditionParam.method;
					paramEnumSnapshot.strMachineName	= conditionParam.strMachineName;
					paramEnumSnapshot.act	= conditionParam.act;

					// 直接调用下一节点
					if( conditionParam.state == Common.CORE_LOGIC_WORK_STATE.BACKUP || conditionParam.state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
					{
						DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_SNAPSHOT );
						if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumSnapshot, listener ) == false )
						{
							bException	= true;
							break l1;
						}
					}
					else
					{
						if( arrBakDataTmp[4].childs.size() > 0 )
						{
							// Each pass sets objDisplay, then asks the snapshot layer to refresh.
							// The last entry that gets processed is the one left displayed.
							for( int i = 0; i < arrBakDataTmp[4].childs.size();i++ )
							{
								DataChildSnapshot child	= (DataChildSnapshot)arrBakDataTmp[4].childs.get( i );

								arrBakDataTmp[4].objDisplay	= child;

								if( child.object instanceof CLMGetUnpackedFileInfo.Core2Ex )
								{
									// Outside browse state, the unpacked-file node is skipped
									// here. An index of -1 is used only when it is selected.
									if( conditionParam.state != Common.CORE_LOGIC_WORK_STATE.BROWSE )
									{
										continue;
									}

									arrBakDataTmp[4].nImageResource	= R.mipmap.ic_snapshot;
									paramEnumSnapshot.paramSnapshot.bSelectUnpackedFileList	= true;
									paramEnumSnapshot.paramSnapshot.nSnapshotIndex			= -1;
								}
								else
								{
									BackupSimpleInfo	bakinfo	= (BackupSimpleInfo)child.object;
									paramEnumSnapshot.paramSnapshot.bSelectUnpackedFileList	= false;
									paramEnumSnapshot.paramSnapshot.nSnapshotIndex			= bakinfo.nSnapshotIndex;
									// Snapshots that partly failed get the broken icon, so the
									// user can tell them apart.
									if( bakinfo.bPartFail )
									{
										arrBakDataTmp[4].nImageResource	= R.mipmap.ic_snapshot_broken;
									}
									else
									{
										arrBakDataTmp[4].nImageResource	= R.mipmap.ic_snapshot;
									}
								}

								DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_SNAPSHOT );
								if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumSnapshot, listener ) == false )
								{
									bException	= true;
									break;
								}
							}
						}
					}
				}
			}

			// Cleanup for exits that broke out of the block while the manager created above was
			// still alive.
			if( bCreateUserBkMgr == true )
			{
				if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
				{
					listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
				}
			}

			/* 填充数据 */
			listener.onCommplete();

			if( !conditionParam.act.m_bIsInterrupt )
			{
				arrBakData[4]	= arrBakDataTmp[4];
				arrBakData[6]	= arrBakDataTmp[6];
			}

			return !bException;
		}
	}

	/**
	 * Top layer. It makes sure the current device has a machine entry and a show name, builds the
	 * machine list, then refreshes the first machine.
	 */
	static class DataPrepareMrgMethod extends DataPrepareMrg
	{
		@Override
		boolean refreshData( BakData[] arrBakData, ConditionParam conditionParam, NotifyListener listener )
		{
			BakData[]	arrBakDataTmp	= new BakData[7];

			arrBakDataTmp[3]	= new BakData();
			arrBakDataTmp[4]	= new BakData();
			arrBakDataTmp[6]	= new BakData();

			BackupMainAct.fillContentData( arrBakDataTmp );

			AppMain					am				= AppMain.GetApplication();
			LogicControlCenter		lcc				= am.getLCC();
			BackupDriver			backupdv		= lcc.GetBackupDv();
			ShareDriver				sd				= lcc.GetShareDv();
			UserSharedPrefs			usp				= lcc.getUserSharedPerfs();
			lcc.GetUIDv();

			Common.BAK_METHOD				bakmethod		= conditionParam.method;
			Common.CORE_LOGIC_WORK_STATE	status			= conditionParam.state;
			Context					context			= conditionParam.act;
			String					strAccount		= "";
			boolean					bException		= false;
			boolean					bCreateUserBkMgr= false;

			CLMEnumUserBakMgr.Core2Ex	clm	= backupdv.enumUserBkMgr( Common.BAK_EXTERD.UI );
			l1:
			if( clm == null )
			{
				listener.OnError( R.string.notify_enumbackupmgr_failed );
				bException	= true;
			}
			else
			{
				if( bakmethod == Common.BAK_METHOD.CLOUD )
				{
					strAccount	= usp.getAccount();
				}

				if( clm.arrExist[bakmethod.toInteger()] )
				{
					// The interrupt targets the machine chosen in ShareDriver, not a name from
					// conditionParam. The method layer has no machine name yet.
					backupdv.setWorkState( Common.BAK_EXTERD.UI, bakmethod, sd.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT );
					if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
					{
						listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						bException	= true;
						break l1;
					}
				}

				AtomicBoolean	abSuccess	= new AtomicBoolean();
				int nStrID		= backupdv.createUserBkMgr( Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess );
				if( abSuccess.get() == false )
				{
					listener.OnError( nStrID );
					bException	= true;
					break l1;
				}
				bCreateUserBkMgr	= true;

				ArrayList<MachineShowName>			listShowName;
				AtomicBoolean						bRet	= new AtomicBoolean(false);
				listShowName	= backupdv.enumMachineShowName( Common.BAK_EXTERD.UI, bakmethod, bRet );
				if( bRet.get() == false )
				{
					listener.OnError( R.string.notify_enummachinename_failed );
					bException	= true;
					break l1;
				}
				// A successful enumeration that returns no list counts as empty, not as an error.
				if( listShowName == null )
				{
					listShowName	= new ArrayList<MachineShowName>();
				}

				CLMEnumMachine.Core2Ex			clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
				if( clm1 == null )
				{
					listener.OnError( R.string.notify_enummachine_failed );
					bException	= true;
					break l1;
				}

				boolean	bExistMachine	= false;
				if( clm1.listInfo != null )
				{
					// Machines that have no show name get one only if they are the default machine
					// or the current device. Other machines without a show name are left out of
					// the display, because the match further down needs a show name.
					for( MachineInfo temp : clm1.listInfo )
					{
						boolean	bExistShowName= false;
						for( int i = 0;i < listShowName.size();i++ )
						{
							MachineShowName	showName	= listShowName.get( i );
							if( showName.strMachineName.equals( temp.strMachineName ) )
							{
								bExistShowName	= true;
								break;
							}
						}

						if( !bExistShowName )
						{
							MachineShowName	showName;
							if( temp.strMachineName.equals( sd.getDefaultMachineName() ) )
							{
								showName				= new MachineShowName();
								showName.strMachineName	= temp.strMachineName;

								AlgoUUID	uuid	= new AlgoUUID();
								// The default machine gets a freshly generated code each time one
								// is created here, so its code is not stable across calls.
								uuid.generate();
								showName.strMachineCode	= uuid.toString();
								showName.strShowName	= context.getResources().getString( R.string.widget_text_machine );
							}
							else if( temp.strMachineName.equals( sd.getCurrentMachineUniqueName() ) )
							{
								showName				= new MachineShowName();
								showName.strMachineName	= temp.strMachineName;
								showName.strMachineCode	= sd.getBRSelectMachineID();
								showName.strShowName	= sd.getBRMachineDisplayName();
							}
							else
							{
								continue;
							}

							if( backupdv.addMachineShowName( Common.BAK_EXTERD.UI, bakmethod, showName, true ) == false )
							{
								listener.OnError( R.string.notify_alter_enummachinename_failed );
								bException	= true;
								// This break leaves only the for loop, not the block. Processing
								// goes on with bException already set.
								break;
							}

							listShowName.add( showName );
						}
					}

					// 判断当前机器是否存在，当设备首次登陆时需要先建立
					for( int i = 0;i < listShowName.size();i++ )
					{
						MachineShowName	showName	= listShowName.get( i );

						if( AlgoString.isEqual( showName.strMachineCode, sd.getBRSelectMachineID() ) )
						{
							bExistMachine	= true;
						}
					}
				}

				// 新设备登陆的情况处理
				if( !bExistMachine )
				{
					// A first login from a new device creates its machine and show name before
					// anything is listed.
					if( backupdv.createMachine( Common.BAK_EXTERD.UI, bakmethod, sd.getCurrentMachineUniqueName() ) == false )
					{
						listener.OnError( R.string.notify_createmachine_failed );
						bException	= true;
						break l1;
					}

					MachineShowName	showName	= new MachineShowName();
					showName.strMachineName	= sd.getCurrentMachineUniqueName();
					showName.strMachineCode	= sd.getBRSelectMachineID();
					showName.strShowName	= sd.getBRMachineDisplayName();
					if( backupdv.addMachineShowName( Common.BAK_EXTERD.UI, bakmethod, showName, true ) == false )
					{
						listener.OnError( R.string.notify_alter_enummachinename_failed );
						bException	= true;
						break l1;
					}
				}

				AtomicBoolean	bRet1	= new AtomicBoolean(false);
				// Enumerated again so that show names added above are included.
				listShowName	= backupdv.enumMachineShowName( Common.BAK_EXTERD.UI, bakmethod, bRet1 );
				if( bRet1.get() == false )
				{
					listener.OnError( R.string.notify_enummachinename_failed );
					bException	= true;
					break l1;
				}
				if( listShowName == null )
				{
					break l1;
				}

				// 设置默认本机显示名称
				for( int i = 0;i < listShowName.size();i++ )
				{
					MachineShowName	showName	= listShowName.get( i );
					if( AlgoString.isEqual( showName.strMachineName, sd.getDefaultMachineName() ) )
					{
						// The default machine's display name is replaced on the listed object for
						// display only. It is not written back to the backup driver.
						showName.strShowName	= context.getResources().getString( R.string.widget_text_machine );
					}
				}

				clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
				if( clm1 == null )
				{
					listener.OnError( R.string.notify_enummachine_failed );
					bException	= true;
					break l1;
				}

				ArrayList<MachineInfo>		machines;
				machines	= new ArrayListEx<MachineInfo>();

				synchronized( machines )
				{
					machines.clear();

					for( int x = 0; x < clm1.listInfo.size(); x++ )
					{
						MachineInfo	mi	= clm1.listInfo.get( x );

						machines.add( mi );
					}
				}

				// 机器名称匹配
				for( int i = 0;i < listShowName.size();i++ )
				{
					MachineShowName	michineName	= listShowName.get( i );

					for( MachineInfo machineInfo : machines )
					{
						if( AlgoString.isEqual( michineName.strMachineName, machineInfo.strMachineName ) )
						{
							DataChildMachine	dataChild	= new DataChildMachine();
							dataChild.info		= machineInfo;
							dataChild.showName	= michineName;

							arrBakDataTmp[3].nImageResource	= R.mipmap.ic_machine;
							arrBakDataTmp[3].childs.add( dataChild );
						}
					}
				}

				// The manager is released before the machine layer creates its own for the same
				// method. Otherwise that layer would find it and have to interrupt and delete it.
				if( bCreateUserBkMgr == true )
				{
					if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
					{
						listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						bException	= true;
						break l1;
					}
				}

				bCreateUserBkMgr	= false;

				if( arrBakDataTmp[3].childs.size() > 0 )
				{
					// 设置下一节点参数
					ConditionParam	paramEnumMachine	= new ConditionParam();
					paramEnumMachine.state	= conditionParam.state;
					paramEnumMachine.method	= conditionParam.method;
					// The first matched machine is selected by default and is the only one
					// refreshed further down.
					paramEnumMachine.strMachineName	= ((DataChildMachine)arrBakDataTmp[3].childs.get(0)).info.strMachineName;
					paramEnumMachine.act		= conditionParam.act;

					arrBakDataTmp[3].nImageResource	= R.mipmap.ic_machine;
					arrBakDataTmp[3].objDisplay		= arrBakDataTmp[3].childs.get( 0 );

					DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_MACHINE );

					if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumMachine, listener ) == false )
					{
						bException	= true;
						break l1;
					}
				}
			}

			if( bCreateUserBkMgr == true )
			{
				if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
				{
					listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
					bException	= true;
				}
			}

			/* 填充数据 */
			if( !conditionParam.act.m_bIsInterrupt )
			{
				arrBakData[3]	= arrBakDataTmp[3];
				arrBakData[4]	= arrBakDataTmp[4];
				arrBakData[6]	= arrBakDataTmp[6];
			}

			// This layer copies its results before signalling completion, the reverse of the
			// machine layer's order.
			listener.onCommplete();

			return !bException;
		}
	}

	interface NotifyListener
	{
		void OnError( int nError );
		void OnError( String strError );
		void onCommplete();
	}

	static class ConditionParam
	{
		Common.CORE_LOGIC_WORK_STATE	state;
		Common.BAK_METHOD				method;
		String					strMachineName;
		DeviceCopyRole			deviceCopyRole;
		ParamSnapshot			paramSnapshot;
		BackupMainAct			act;

		ConditionParam()
		{
			// Always non-null, so layers can set the snapshot selection fields without checking
			// first.
			paramSnapshot	= new ParamSnapshot();
			act				= null;
		}
	}

	/**
	 * One display slot. It holds the selected child, its icon resource, and the child entries the
	 * user can choose from.
	 */
	static class BakData
	{
		Object						objDisplay;
		int							nImageResource;
		ArrayListEx<DataChildCommon>		childs;

		BakData()
		{
			childs	= new ArrayListEx<DataChildCommon>();
		}
	}

	static class DataChildSnapshot extends DataChildCommon
	{
		String		strName;
		Object		object;
	}

	static class DataChildMachine extends DataChildCommon
	{
		MachineInfo				info;
		MachineShowName			showName;
	}

	/**
	 * The values line up with the BakData array slots the layers fill. Machine is 3 and snapshot
	 * is 4.
	 */
	enum	TYPE_CONTRAL
	{
		CONTRAL_INVALIAD( 0 ),
		CONTRAL_TYPE( 1 ),
		CONTRAL_METHOD( 2 ),
		CONTRAL_MACHINE( 3 ),
		CONTRAL_SNAPSHOT( 4 ),
		CONTRAL_DEVOCE_COPY( 5 ),
		;

		int		m_nValue = -1;
		TYPE_CONTRAL( int nValue )
		{
			m_nValue	= nValue;
		}

		public int getValue() { return m_nValue; }
	}

	BackupMainAct.DataPrepare	dataPrepare;
	private boolean				m_bIsInterrupt = false;
}
