/*
 * Coordinates one device-copy session, run as either server or client, through the
 * DeviceCopyServer and DeviceCopyClient it owns. Initialize must run before Start so the
 * CoreLogic, callback and Wi-Fi handler are set. Start records the current Wi-Fi state in one
 * shared WifiWorkState, which both roles fetch through GetOldWifiWorkState, then launches the
 * chosen role. OnExecute forwards each tick to whichever role is initialized, and Release,
 * Interrupt and SetWorkState stop them; accept and tick calls are ignored for a role that is not
 * initialized.
 */
package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.CoreLogic;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.Extern.InfoCollector.CrashDumpCollector;

public class DeviceCopyManager {
    private boolean                 m_bInitialized  = false;
    private CoreLogic               m_CoreLogic     = null;
    private LogicCallBack           m_LogicCB       = null;
    private WifiCommon.WifiHandler  m_WifiHander    = null;

    /**
     * Both roles are created eagerly and receive this manager, so they exist even before
     * Initialize; IsInitialized on each role is what marks it as active.
     */
    private DeviceCopyClient    m_Client        = new DeviceCopyClient( this );
    private DeviceCopyServer    m_Server        = new DeviceCopyServer( this );

    /**
     * Non-static inner class that reads the outer m_WifiHander, so its record and apply methods
     * rely on Initialize having created the handler.
     */
    public class WifiWorkState {
        public boolean m_bOldWifiIsOpen;       // 记录旧的WIFI状态
        public String  m_strOldSSID;
        public int     m_nOldNetID;

        public void  RecordWifiState()
        {
            m_bOldWifiIsOpen = m_WifiHander.IsWifiEnable();
            m_strOldSSID = m_WifiHander.GetSSID();
            m_nOldNetID = m_WifiHander.GetNetID();
        }

        public void  ResetWifiState()
        {
            // These are the values Apply checks to skip reconnecting.
            m_nOldNetID = -1;
            m_strOldSSID = null;
            m_bOldWifiIsOpen = false;
        }

        /**
         * Apply changes the Wi-Fi switch only when it differs from the recorded state. For
         * example, right after ResetWifiState the recorded state is "off", so Apply turns Wi-Fi
         * off if it is on and reconnects nothing.
         */
        public void  Apply()
        {
            // 恢复WIFI的开关状态
            if( m_WifiHander.IsWifiEnable() != m_bOldWifiIsOpen )
                m_WifiHander.EnableWifi( m_bOldWifiIsOpen );

            // 如果原始WIFI状态为不连接状态，则不重新连接
            if( m_bOldWifiIsOpen &&
                m_strOldSSID != null &&
                m_nOldNetID != -1)
                m_WifiHander.SetNetwork( m_nOldNetID );
        }
    }

    /**
     * One snapshot is shared by client and server, so each successful Start overwrites whatever an
     * earlier Start recorded.
     */
    private WifiWorkState m_OldWifiState = new WifiWorkState();



    public DeviceCopyManager()
    {
    }



    /**
     * A second call returns false and changes nothing. The Wi-Fi handler is created only once and
     * survives Release, because Release does not clear it.
     */
    public boolean  Initialize( CoreLogic cl )
    {
        boolean     bResult = true;

        if( m_bInitialized )
            bResult = false;

        else
        {
            m_CoreLogic = cl;
            m_LogicCB   = cl.GetLogicCallBack();

            if( m_WifiHander == null )
                m_WifiHander = new WifiCommon.WifiHandler( cl.GetContext() );

            // Marks the snapshot as empty until a Start records real values.
            m_OldWifiState.ResetWifiState();

            m_bInitialized  = true;
        }

        return bResult;
    };



    public boolean  IsInitialize()
    {
        return m_bInitialized;
    }



    /**
     * Returns false when not initialized. Otherwise it interrupts both roles without checking
     * whether each one is running, unlike Interrupt().
     */
    public boolean  Release()
    {
        boolean bResult;

        if( !m_bInitialized )
            bResult = false;

        else
        {
            // 关闭工作线程
            m_Client.Interrupt();
            m_Server.Interrupt();

            m_bInitialized  = false;
            bResult         = true;
        }

        return bResult;
    }



    /**
     * descSet picks the role. The server start is refused when a server is already running or when
     * strMyName contains FRIST_INFO_SPLIT_FLAG, since such a name would clash with that separator.
     * Both refusals are reported as ALREADY_IN_WORK.
     */
    public void Start(int nExterdMask, int nSerialNumber, String strMyName, DeviceCopyServerDesc descSet, Common.RESTORE_MODE[] arrRestoreMode, int nBackupTypeMask, boolean bNeedRestoreAppData)
    {
        // descSet不为空时作为服务端启动，否则作为客户端启动
        if (descSet != null)
        {
            if (!m_Server.IsInitialized() && !strMyName.contains(DeviceCopyCommon.FRIST_INFO_SPLIT_FLAG))
            {
                m_OldWifiState.RecordWifiState();                                           // 记录老的WIFI状态，用以工作结束后复原
                m_Server.Initialize( m_CoreLogic );
                m_Server.Start( nExterdMask, nSerialNumber, strMyName, descSet );
            }
            else
                m_LogicCB.OnDeviceCopyServerEnd( nExterdMask, nSerialNumber, Common.DEVICE_COPY_END_REASON.ALREADY_IN_WORK );
        }

        else
        {
            // The client side has no name check; only an already running client causes a refusal.
            if (!m_Client.IsInitialized())
            {
                m_OldWifiState.RecordWifiState();
                m_Client.Initialize( m_CoreLogic );
                m_Client.Start( nExterdMask, nSerialNumber, strMyName, arrRestoreMode, nBackupTypeMask, bNeedRestoreAppData );
            }
            else
                m_LogicCB.OnDeviceCopyClientEnd( nExterdMask, nSerialNumber, Common.DEVICE_COPY_END_REASON.ALREADY_IN_WORK );
        }
    }

    /**
     * Passes the user's answer about the offered server to the running client.
     */
    public void AccpetServer( boolean bChoice )
    {
        if (m_Client.IsInitialized()) {
            m_Client.AcceptServer(bChoice);
        }
    }

    /**
     * Passes the user's answer about the connecting client to the running server.
     */
    public void AccpetClient( boolean bChoice )
    {
        if (m_Server.IsInitialized()) {
            m_Server.AcceptClient(bChoice);
        }
    }


    /*****************************************************************************
     *
     * 当WORK_STATE选择为INTERRUPT时，功能为Interrupt()
     * @param eState
     *
     ****************************************************************************/
    public void SetWorkState( Common.WORK_STATE eState )
    {
        // The client takes any state, and INTERRUPT is routed to its Interrupt(). The server only
        // reacts to INTERRUPT; other states are not passed to it.
        if (m_Client.IsInitialized()) {
            if( eState == Common.WORK_STATE.INTERRUPT )
                m_Client.Interrupt();
            else
                m_Client.SetWorkState( eState );
        }

        if (m_Server.IsInitialized() && eState == Common.WORK_STATE.INTERRUPT) {
            m_Server.Interrupt();
        }

    }


    public void  Interrupt()
    {
        if (m_Client.IsInitialized()) {
            m_Client.Interrupt();
        }
        if (m_Server.IsInitialized()) {
            m_Server.Interrupt();
        }
    }

    /**
     * The client takes precedence. A running server is always reported as WORK, and INVALID means
     * neither role is running.
     */
    public Common.WORK_STATE GetWorkState()
    {
        if (m_Client.IsInitialized() ) {
            return m_Client.GetWorkState();
        }
        else if(m_Server.IsInitialized()) {
            return Common.WORK_STATE.WORK;
        }
        else
            return Common.WORK_STATE.INVALID;
    }


    /**
     * Ticks reach the roles only after Initialize, and the client is ticked before the server.
     */
    public void OnExecute( long lDeltaTime )
    {
        if( m_bInitialized ) {
            if (m_Client.IsInitialized()) {
                m_Client.OnExecute(lDeltaTime);
            }
            if (m_Server.IsInitialized()) {
                m_Server.OnExecute(lDeltaTime);
            }
        }
    }


    // 供Client和Server来这边取得老的WIFI设置
    public WifiWorkState GetOldWifiWorkState()
    {
        return m_OldWifiState;
    }

    public WifiCommon.WifiHandler  GetWifiHander()
    {
        return m_WifiHander;
    }

    /**
     * Depends on m_CoreLogic, which is set only by Initialize.
     */
    public CrashDumpCollector  GetCrashDumpCollector()
    {
        return m_CoreLogic.GetCrashDumpCollector();
    }
}
