/*
 * Runs an automatic cloud backup in the background when the device looks idle. Initialize binds
 * BackupService, and once the connection callback hands over the service it starts a polling
 * thread that checks, every 5 seconds, the user's auto-backup type mask, network, screen off and
 * charging, then driver work state, idle time, service state and login, before building cloud
 * backup parameters and asking the service to start. The connection callbacks and the thread share
 * the service reference. If conditions turn bad while its own tagged job runs, the thread
 * interrupts the service, the data operation logic and the driver's work state. Release stops and
 * joins the thread before unbinding.
 */
package com.lorsalix.backuphelper.Extern.AutoBackup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMBackup;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Service.BackupService;

public class AutoBackupMgr
{
	public static final int VERSION_CODE				= 1;
	/**
	 * Tag given to the backup work this class starts, so the thread can tell its own job apart
	 * before interrupting anything.
	 */
	public static final int	AUTO_BACKUP_SERIAL_NUMBER	= 1986;

	private CheckThread					m_thdCheckTime				= null;
	/**
	 * Set by the connection callbacks and read by the check thread; null until connected and again
	 * after a disconnect.
	 */
	private BackupService				m_BackupService				= null;
	private LogicControlCenter			m_lcc						= null;
	private InternalServiceConnection	m_connService				= null;

	/**
	 * Only binds the service and returns true when binding was accepted; the check thread starts
	 * later, in onServiceConnected. On refusal the connection object is dropped so Release will
	 * not unbind it.
	 */
	public boolean Initialize(LogicControlCenter lcc)
	{
		m_thdCheckTime	= null;
		m_lcc			= lcc;

		if (m_thdCheckTime == null || !m_thdCheckTime.isAlive())
		{
			Context context	= m_lcc.GetContext();

			m_connService	= new InternalServiceConnection();

			Intent intent = new Intent(context, BackupService.class);

			if(context.bindService(intent, m_connService, Context.BIND_AUTO_CREATE))
				return true;

			m_connService	= null;
		}

		return false;
	}

	public void Release()
	{
		// The thread is stopped and joined before unbinding; Join blocks until the current pass
		// ends, which can include the 5-second sleep and a backup start.
		if (m_thdCheckTime != null && m_thdCheckTime.isAlive())
		{
			m_thdCheckTime.StopWork();
			m_thdCheckTime.Join();
		}

		if (m_connService != null)
		{
			m_lcc.GetContext().unbindService(m_connService);
			m_connService = null;
		}
	}

	class InternalServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			m_BackupService		= ((BackupService.BackupServiceBinder)service).getService();
			// A new CheckThread is created on each connection, and the cast assumes the binder
			// comes from BackupService.
			m_thdCheckTime		= new CheckThread("AutoBackupMgr");

			m_thdCheckTime.start();
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the reference is cleared; the check thread keeps running, and its start step
			// skips while the service is null.
			m_BackupService						= null;
		}
	}

	private class CheckThread extends ThreadEx
	{
		/**
		 * Read once per loop pass, so stopping takes effect only after the current sleep and
		 * checks.
		 */
		private boolean	m_bStop					= false;
		/**
		 * Uptime of the last started backup; set in the constructor so the first backup waits a
		 * full idle period after the thread starts.
		 */
		private long	m_lLastBackupTime		= 0;
		/**
		 * -1 means no backup of ours is known to be running; it holds the tag only after the
		 * service has started and prepared.
		 */
		private int		m_nSerialNumber			= -1;

		public CheckThread(String strThreadName)
		{
			super(strThreadName);

			m_lLastBackupTime	= Util.GetSystemRunTime();
		}

		public void StopWork()
		{
			m_bStop			= true;
		}

		// Idle for more than 30 minutes since the last backup
		private boolean IsTimeUp(long lCurrentTime)
		{
			return lCurrentTime - m_lLastBackupTime > 1800000L;
		}

		@Override
		public void run()
		{
			super.run();

			Context						context			= m_lcc.GetContext();
			BackupDriver				bakdv			= m_lcc.GetBackupDv();
			ShareDriver					sharedv			= m_lcc.GetShareDv();
			UserSharedPrefs				usp				= m_lcc.getUserSharedPerfs();
			DataOperationLogic			dpl				= m_lcc.GetDataOperationLogic();
			PowerManager				pm				= (PowerManager)context.getSystemService(Context.POWER_SERVICE);

			boolean						bWorking		= false;

			while (!m_bStop)
			{
				// A 5-second poll; an interrupt is only logged and the pass goes on.
				try{sleep(5000);}
				catch (InterruptedException e) { Lg.e(e); }

				// A zero mask means no data kinds are chosen for auto backup, so nothing else is
				// checked.
				if (usp.getAutoBackuTypeMask() == 0)
				{
					if (Debug.bAutoBackupDebugInfo)
						Lg.w("AutoBackupMgr$CheckThread::run(): " + "No need backup anything");

					continue;
				}

				// The device must be online, have its screen off, and be charging or full on USB,
				// AC or wireless power; any failure makes the condition bad.
				boolean bCondition = true;

				// Device condition
				if (!Util.checkNetworkConnection(context, Common.THREE_STATE_BOOL.TRUE))
					bCondition = false;

				else if ((Build.VERSION.SDK_INT >= 20) ? pm.isInteractive() : pm.isScreenOn())
					bCondition = false;

				else
				{
					// A sticky broadcast read with a null receiver returns the last battery intent
					// without registering anything.
					Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

					// Are we charging / charged?
					boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
					if (!charging)
						bCondition = false;
					else
					{
						// How are we charging?
						int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

						boolean usbCharge	= ((chargePlug & BatteryManager.BATTERY_PLUGGED_USB) != 0);
						boolean acCharge	= ((chargePlug & BatteryManager.BATTERY_PLUGGED_AC) != 0);
						boolean wCharge		= ((chargePlug & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0);

						if (!usbCharge && !acCharge && !wCharge)
							bCondition = false;
					}
				}

				// Fetched before the branch because both the interrupt path and the start path
				// need it.
				String strMachineName = sharedv.getCurrentMachineUniqueName();

				if (!bCondition)
				{
					if (Debug.bAutoBackupDebugInfo)
						Lg.w("AutoBackupMgr$CheckThread::run(): " + "Device condition is bad");

					// Only work this thread started is undone: the tag must match here, in the
					// service's record and in the driver's command info.
					if (m_nSerialNumber == AUTO_BACKUP_SERIAL_NUMBER)
					{
						BackupParamRecorder.BackupParamRecordInfo		info		= m_BackupService.GetInfo();

						if (info != null && info.nWorkSerialNumber == m_nSerialNumber)
						{
							m_BackupService.Interrupt();

							BackupService.BACKUP_SERVICE_STATE	eServiceState	= m_BackupService.GetState();

							if (eServiceState != BackupService.BACKUP_SERVICE_STATE.INVALID)
							{
								// The data operation logic is interrupted only while the service
								// still reports a non-idle state after its own interrupt.
								dpl.interrupt();

								try
								{
									if (eServiceState == BackupService.BACKUP_SERVICE_STATE.BACKUP)
									{
										CLMBackup.Core2ExGetCMDInfo	clmGetInfo = bakdv.getBackupCMDInfo(
												Common.BAK_EXTERD.AUTO_BACKUP,
												Common.BAK_METHOD.CLOUD, strMachineName);

										if (clmGetInfo != null && clmGetInfo.nSerialNumber == m_nSerialNumber)
											bakdv.setWorkState(Common.BAK_EXTERD.AUTO_BACKUP, Common.BAK_METHOD.CLOUD,
													strMachineName, Common.WORK_STATE.INTERRUPT);
									}
								}
								finally
								{
									// In finally so the driver's interrupt flag is removed even if
									// reading or setting the work state throws.
									bakdv.removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.AUTO_BACKUP);
								}
							}
						}

						// Reset even when the service record no longer matches, so the interrupt
						// is tried once per started job.
						m_nSerialNumber = -1;

						if (Debug.bAutoBackupDebugInfo)
							Lg.w("AutoBackupMgr$CheckThread::run(): " + "Interrupt backup operate");
					}

					continue;
				}

				if (Debug.bAutoBackupDebugInfo)
					Lg.w("AutoBackupMgr$CheckThread::run(): " + "Device condition is okay");

				// Data operation logic state
				CLMWork.Core2ExGetState clmGetState = bakdv.getWorkState(Common.BAK_EXTERD.AUTO_BACKUP,
						Common.BAK_METHOD.CLOUD, strMachineName);

				// Any state other than INVALID means the driver is busy with auto backup for this
				// machine, so this pass ends; bWorking is reset at once so each pass decides
				// afresh.
				if (clmGetState != null && clmGetState.eState != Common.WORK_STATE.INVALID)
					bWorking = true;

				if (Debug.bAutoBackupDebugInfo)
					Lg.w("AutoBackupMgr$CheckThread::run(): " + "DataOperationLogic work state = "
							+ (clmGetState != null ? clmGetState.eState.toString() : "null"));

				if (bWorking)
				{
					bWorking = false;
					continue;
				}

				// Idle time
				long lCurrentTime = Util.GetSystemRunTime();

				// Example: if the last start was at uptime 1,000,000 ms, a new start needs uptime
				// above 2,800,000 ms.
				if (!IsTimeUp(lCurrentTime))
				{
					if (Debug.bAutoBackupDebugInfo)
						Lg.w("AutoBackupMgr$CheckThread::run(): " + "Idle duration is not enough");

					continue;
				}

				// BackupService
				if (m_BackupService != null && m_BackupService.GetState() == BackupService.BACKUP_SERVICE_STATE.INVALID)
				{
					// Check login
					String strUserName	= usp.getAccount();

					// The cloud root path is derived from the account name, so no login means no
					// backup.
					if (AlgoString.isEmpty(strUserName))
					{
						if (Debug.bAutoBackupDebugInfo)
							Lg.w("AutoBackupMgr$CheckThread::run(): " + "No login");

						continue;
					}

					// Build backup parameter
					BackupParamRecorder.BackupParamRecordInfo info = new BackupParamRecorder.BackupParamRecordInfo();

					info.eMethod			= Common.BAK_METHOD.CLOUD;
					info.strMachineName		= strMachineName;
					info.param				= new BackupBaseParam();

					info.param.strUserDescription		= "Auto";
					// The job uploads data only and writes no parameter file.
					info.param.bSkipUpload				= false;
					info.param.bGenBackupParamFile		= false;
					info.param.bOnlyUploadData			= true;

					info.nExterdMask = Common.BAK_EXTERD.MASK[9] | Common.BAK_EXTERD.MASK[2];

					switch (Common.BAK_METHOD.CLOUD)
					{
					case LOCAL:
					case PHONE:
						info.strRemoteRootPath	= Common.PFS_LOCAL_METHOD_PATH;
						Util.BuildPath(info.strRemoteRootPath);
						info.strServerAddr		= "127.0.0.1:2000";
						break;

					case SERVER:
						info.strRemoteRootPath	= "./test/";
						info.strServerAddr		= "192.168.43.142:8300";
						break;

					case CLOUD:
						// The remote root comes from the logged-in account.
						info.strRemoteRootPath	= Util.getUserCloudRoot(strUserName);
						break;

					default:
						break;
					}

					// Fill
					boolean bFinish = Util.FillBackupBaseParam(context, usp.getAutoBackuTypeMask(),
							info.param, null, null, null,
							null, null, null, null, null);

					if (!bFinish)
						continue;

					Lg.w("AutoBackupMgr$CheckThread::run(): " + "Start backup, machine = " + strMachineName);

					// Cleared before starting so a failed start or preparation leaves no stale
					// tag.
					m_nSerialNumber					= -1;
					info.nWorkSerialNumber			= AUTO_BACKUP_SERIAL_NUMBER;

					if (m_BackupService.WorkStart(info))
					{
						// The idle timer restarts on a successful start even if preparation then
						// fails, so any retry waits another full idle period.
						m_lLastBackupTime	= Util.GetSystemRunTime();

						// The tag is stored only once the service is ready, which is what arms the
						// interrupt path.
						if (bakdv.waitBackupServicePrepare(m_BackupService))
							m_nSerialNumber = info.nWorkSerialNumber;
					}

					if (Debug.bAutoBackupDebugInfo)
						Lg.w("AutoBackupMgr$CheckThread::run(): " + "Backup command executed, serial number: " + m_nSerialNumber);
				}
				else if (Debug.bAutoBackupDebugInfo)
					Lg.w("AutoBackupMgr$CheckThread::run(): " + "Service state is not idle");
			}
		}

	}
}
