/*
 * Central hub that owns every driver and manager of the app logic and hands them out through
 * getters. The constructor creates all parts, wires CommandManager, RemoteControl and
 * DataOperationLogic together, copies bundled assets, starts the data-operation thread, handles
 * first-launch setup and starts background services. initialize must then be called once to bring
 * the drivers up in a fixed order and probe for root, and release shuts them down. A fixed
 * callback table lets registered listeners veto, precede and follow each logical function.
 */
package com.lorsalix.backuphelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.CfgDriver.CfgDriver;
import com.lorsalix.backuphelper.Driver.CleanDriver.CleanDriver;
import com.lorsalix.backuphelper.Driver.MessagePushDriver.MessagePushDriver;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkMonitorDriver;
import com.lorsalix.backuphelper.Driver.PathDriver.PathDriver;
import com.lorsalix.backuphelper.Driver.ResUpdateDriver.ResUpdateDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Driver.TrafficDriver.TrafficDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.AutoBackup.AutoBackupMgr;
import com.lorsalix.backuphelper.Extern.Command.CommandManager;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.RemoteControl.RemoteControl;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.SelfUpdate.SelfUpdate;
import com.lorsalix.backuphelper.Service.AppLockService;
import com.lorsalix.backuphelper.Service.AutoCompleteService;
import com.lorsalix.backuphelper.Service.BackupService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 逻辑模块控制中心
 */

public class LogicControlCenter
{
    private PathDriver              m_pathdv;
    private CfgDriver               m_cfgdv;
    private UIDriver                m_uidv;
    private BackupDriver            m_bkdv;
    private NetworkDriver           m_nwdv;
    private NetworkMonitorDriver    m_nwmndv;
    private ShareDriver             m_sharedv;
    private StatDriver              m_statdv;
    private TransferTaskDriver      m_transferTaskdv;
    private TrackDriver             m_TrackDriver;
    private TrafficDriver           mTrafficDriver;
    private ResUpdateDriver         m_resUpdateDriver;
    private MessagePushDriver       m_msgpushdv;
    private CleanDriver             m_cleandv;
    /**
     * Indexed by LOGIC_FUNCTION.toInteger(), one callback per slot; null slots are skipped by the
     * Work* dispatchers.
     */
    private LogicFunctionWorkCallBack[]
	    						    m_arrFuncCB;
    /**
     * Set only at the end of a fully successful initialize and cleared only by a fully successful
     * release.
     */
    private boolean                 m_bInitialized;
    /**
     * False until CheckRoot runs near the end of initialize.
     */
    private boolean                 m_bRoot;
	private Context                 m_Context;
    private AutoBackupMgr           m_AutoBackupMgr;
    private UserSharedPrefs         m_UserSharedPerfs;
    private FileGarbageMgr          m_FileGarbageMgr;
    private CommandManager          m_CMDMgr;
    private RemoteControl           m_RemoteControl;
    private DataOperationLogic      m_DataOperationLogic;
	private SelfUpdate				m_SelfUpdate;
    
    /**
     * Listeners consulted by WorkRequest, WorkPreStart and WorkEnd, which pass the function's
     * input as param and its output as result.
     */
    public interface LogicFunctionWorkCallBack
    {
        boolean WorkRequest (Common.LOGIC_FUNCTION eFunction, Object param); // 是否允许启动, false-不允许, true-允许
        void    WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param);
        void    WorkEnd     (Common.LOGIC_FUNCTION eFunction, Object result);
    }
    @SuppressLint("NewApi")
	public LogicControlCenter(Context context)
    {
        m_pathdv    		= new PathDriver(this);				// 路径
        m_cfgdv     		= new CfgDriver(this);				// 配置
        m_uidv      		= new UIDriver(this);				// UI界面
        m_bkdv      		= new BackupDriver(this);			// 备份
        m_nwdv      		= new NetworkDriver(this);			// 网络
        m_nwmndv    		= new NetworkMonitorDriver(this);	// 网络监控
        m_sharedv   		= new ShareDriver(this);			// 分享
        m_statdv    		= new StatDriver(this);				// 统计
        m_transferTaskdv	= new TransferTaskDriver(this);		// 数据迁移任务
        m_TrackDriver   	= new TrackDriver(this);
        mTrafficDriver  	= new TrafficDriver(this);
        m_resUpdateDriver	= new ResUpdateDriver(this);        // 资源更新
        m_msgpushdv   		= new MessagePushDriver(this);      // 接收推送信息
        m_cleandv           = new CleanDriver(this);
        // Nineteen slots, so valid indices are 0 to 18; a LOGIC_FUNCTION whose toInteger() is 19
        // or more would throw ArrayIndexOutOfBoundsException on register or unregister.
        m_arrFuncCB = new LogicFunctionWorkCallBack[19];

        // Assigned only after every driver is constructed, so a driver calling GetContext from its
        // own constructor would get null.
        m_Context               = context;
        m_UserSharedPerfs       = new UserSharedPrefs(m_Context);
        m_AutoBackupMgr         = new AutoBackupMgr();
        m_FileGarbageMgr        = new FileGarbageMgr();
        m_CMDMgr                = new CommandManager();
        m_RemoteControl         = new RemoteControl();
        m_DataOperationLogic    = new DataOperationLogic("DataOperationLogic");

        // Each manager gets this control center after all of them exist, so they can reach one
        // another through the getters.
        m_CMDMgr.Initialize(this);
        m_RemoteControl.Initialize(this);
        m_DataOperationLogic.Initialize(context);
        // The RemoteControl handler is registered under Common.BAK_EXTERD.CMD before the
        // data-operation thread starts, so it is in place from the thread's first run.
        m_DataOperationLogic.RegisterExterdListener(m_RemoteControl.GetHandler(), Common.BAK_EXTERD.CMD);
	    m_SelfUpdate = new SelfUpdate(this);

        // Assets are copied on every construction, not only on first launch, and before
        // m_DataOperationLogic.start().
        Util.CopyAssetsToFiles(m_Context, "busybox", true);
        Util.CopyAssetsToFiles(m_Context, "restore", true);
        Util.CopyAssetsToFiles(m_Context, "calculate_appdata_size", true);
        Util.CopyAssetsToFiles(m_Context, "path.path", false);

        m_DataOperationLogic.start();

        //检测是否首次启动
        if (m_UserSharedPerfs.getFirstLaunch())
        {
	        // Telephony.Sms.getDefaultSmsPackage exists from API 19 (KitKat), so on older devices
	        // the stored default SMS package stays unset.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	        {
            	m_UserSharedPerfs.setDefaultSmsAppPkgName(Telephony.Sms.getDefaultSmsPackage(m_Context));
            }
            // Clearing the flag makes the SMS-package capture and the User directory deletion
            // happen once per install.
            m_UserSharedPerfs.setFirstLaunch(false);

            // 首次启动时删除 User 目录
            Util.DeletePath(new File(Common.FILE_ROOT+"User/"));
        }

	    // Both services are started from the constructor, so they run even before initialize is
	    // called.
	    Intent        intentBackupService = new Intent(context, BackupService.class);
	    context.startService(intentBackupService);

	    Intent        intentAutoCompleteService = new Intent(context, AutoCompleteService.class);
	    context.startService(intentAutoCompleteService);

        // 启动时检查是否需要打开锁屏服务
        if (!AppLockUtil.isWorking(context, "com.lorsalix.backuphelper.Service.AppLockService")
                && !m_UserSharedPerfs.getGesturePwd().isEmpty()
                && AppLockUtil.getInstance(context).getLockableList().size() > 0)
        {
	        // Started only when it is not already running, a gesture password is set and at least
	        // one app is lockable.
	        Intent intentAppLockService = new Intent(context, AppLockService.class);
	        context.startService(intentAppLockService);
        }
    }

	public Context GetContext()
	{
		return m_Context;
	}

    public boolean initialize()
    {
       // A second call returns false without touching any driver.
       if( isInitialized() )
           return false;


       // The first part that fails stops the chain: later parts stay uninitialized, earlier ones
       // are not rolled back, CheckRoot is skipped and m_bInitialized stays false, so calling
       // initialize again re-initializes the earlier parts.
       if(!m_pathdv.initialize())           return false;
       if(!m_cfgdv.initialize() )           return false;
       if(!m_uidv.initialize() )            return false;
       if(!m_bkdv.initialize())             return false;
       if(!m_nwdv.initialize())             return false;
       if(!m_nwmndv.initialize())           return false;
       if(!m_sharedv.initialize() )         return false;
       if(!m_statdv.initialize()  )         return false;
	   if(!m_transferTaskdv.initialize())   return false;
       if(!m_TrackDriver.initialize()  )    return false;
       if(!mTrafficDriver.initialize() )    return false;
       if(!m_AutoBackupMgr.Initialize(this))return false;

       // A default-constructed descriptor is passed, so FileGarbageMgr runs with its default
       // settings.
       FileGarbageMgr.FileGarbageDesc desc = new FileGarbageMgr.FileGarbageDesc();
       if(!m_FileGarbageMgr.Initialize(desc))return false;

	   if(!m_resUpdateDriver.initialize())  return false;
       if(!m_msgpushdv.initialize())        return false;
       if(!m_cleandv.initialize())          return false;

       // CheckRoot runs su synchronously, so initialize blocks until that process ends or fails;
       // its return value is ignored because it also stores m_bRoot.
       CheckRoot();
       
       m_bInitialized = true;
       return true;
    }
    
    public boolean release()
    {
        // Released before the initialized check, so the auto-backup manager is released even when
        // initialize never completed.
        m_AutoBackupMgr.Release();

        if( !isInitialized() )
            return false;
        
        // Release order differs from initialize order; a failure stops the chain and leaves
        // m_bInitialized true, so a later call releases the earlier parts again.
        if(!m_sharedv.release()			)	return false;
        if(!m_statdv.release()			)	return false;
        if(!m_nwdv.release()			)	return false;
        if(!m_nwmndv.release()			)	return false;
        if(!m_bkdv.release() 			)	return false;
        if(!m_uidv.release()			)	return false;
        if(!m_cfgdv.release() 			)	return false;
        if(!m_pathdv.release() 			)	return false;
        if(!m_transferTaskdv.release()  )   return false;
        if(!m_TrackDriver.release()     )   return false;
        if(!mTrafficDriver.release()    )   return false;
        if(!m_FileGarbageMgr.Release()  )   return false;
        if(!m_resUpdateDriver.release() )   return false;
        if(!m_msgpushdv.release()       )   return false;
        if(!m_cleandv.release()         )   return false;

        m_bInitialized  = false;
        return true;
    }
    
    public boolean IsRoot()
    {
    	return m_bRoot;
    }
    
    public boolean isInitialized()
    {
        return m_bInitialized;
    }
    
    public AutoBackupMgr GetAutoBackupMgr()
    {
        return m_AutoBackupMgr;
    }

    public FileGarbageMgr GetFileGarbageMgr()
    {
        return m_FileGarbageMgr;
    }

    public CommandManager GetCommandManager()
    {
        return m_CMDMgr;
    }

    public RemoteControl GetRemoteControl()
    {
        return m_RemoteControl;
    }

    public DataOperationLogic GetDataOperationLogic()
    {
        return m_DataOperationLogic;
    }
    
    public UserSharedPrefs getUserSharedPerfs()
    {
    	return m_UserSharedPerfs;
    }
    
    public PathDriver GetPathDv()
    {
        return m_pathdv;
    }
    
    public CfgDriver GetCfgDv()
    {
    	return m_cfgdv;
    }
    
    public UIDriver GetUIDv()
    {
    	return m_uidv;
    }
    
    public BackupDriver GetBackupDv()
    {
    	return m_bkdv;
    }
    
    public NetworkDriver GetNetworkDv()
    {
    	return m_nwdv;
    }
    
    public NetworkMonitorDriver GetNetworkMonitorDv()
    {
    	return m_nwmndv;
    }
    
    public ShareDriver GetShareDv()
    {
    	return m_sharedv;
    }

    public StatDriver GetStatDriver()
    {
        return m_statdv;
    }
    
    public TrackDriver getTrackDriver()
    {
        return m_TrackDriver;
    }

    public TrafficDriver getTrafficDriver()
    {
        return mTrafficDriver;
    }
    
    public TransferTaskDriver GetTransferTaskDv()
    {
    	return m_transferTaskdv;
    }
    
    public SelfUpdate GetSelfUpdate()
    {
        return m_SelfUpdate;
    }
    
    public ResUpdateDriver getResUpdateDriver()
    {
        return m_resUpdateDriver;
    }
    
    public MessagePushDriver getMessagePushDriver()
    {
        return m_msgpushdv;
    }

    public CleanDriver getCleanDriver()
    {
        return m_cleandv;
    }
    
    public void RegisterFunctionCallBack(Common.LOGIC_FUNCTION eFunction, LogicFunctionWorkCallBack cb)
    {
         // Overwrites any callback already in that slot without notice.
         m_arrFuncCB[eFunction.toInteger()] = cb;
    }
    
    public void UnregisterFunctionCallBack(Common.LOGIC_FUNCTION eFunction)
    {
        m_arrFuncCB[eFunction.toInteger()] = null;
    }
    
    public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param)
    {
        // Callbacks are asked in slot order and the first false stops the loop, so later callbacks
        // are never asked; with no callbacks registered the request is allowed.
        for( LogicFunctionWorkCallBack cb : m_arrFuncCB )
        {
            if( cb != null )
            {
            	if(!cb.WorkRequest(eFunction, param))
            		return false;
            }
        }
        
        return true;
    }
    
    public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param)
    {
        // Unlike WorkRequest, nothing can stop the loop, so every registered callback is notified
        // in slot order.
        for( LogicFunctionWorkCallBack cb : m_arrFuncCB )
        {
            if( cb != null )
                cb.WorkPreStart(eFunction, param);
        }
    }
    
    public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object ret)
    {
        for( LogicFunctionWorkCallBack cb : m_arrFuncCB )
        {
            if( cb != null )
                cb.WorkEnd(eFunction, ret);
        }
    }
    
    // Root is assumed if "su" can run a command and produce output
    private boolean CheckRoot()
    {
    	// Reset first so a failed probe never leaves an earlier true in place.
    	m_bRoot = false;
    	String command = "ls /data/";

		Process process = null;
		DataOutputStream os = null;
		DataInputStream dis = null;
		try
		{
			// If no su binary exists, exec throws IOException, which the catch below logs, leaving
			// m_bRoot false.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			dis = new DataInputStream(process.getInputStream());
			// The command and exit are written to su's standard input; closing the stream marks
			// the end of input so su can finish.
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// Any line of output counts as root, so a su that refuses access and prints nothing on
			// standard output leaves m_bRoot false.
			if( dis!=null && dis.readLine() != null)
				m_bRoot = true;

			// Waits for su to exit after its output has been read.
			process.waitFor();
		} 
		catch (Exception e)
		{
			Lg.e(e);
		} finally
		{
			if (process != null)
			{
				// Destroyed in finally so the su process does not linger when an exception
				// interrupts the probe.
				process.destroy();
			}
			if (dis != null)
			{
				try
				{
					dis.close();
				} 
				catch (IOException e)
				{
					Lg.e(e);
				}
			}
		}
		
    	return m_bRoot;
    }
}
