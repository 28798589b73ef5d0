/*
 * Runs the receiving side of a phone-to-phone copy as a step machine driven by periodic OnExecute
 * ticks, Wi-Fi broadcast receivers and two worker threads. Start closes the device's own hotspot
 * if it is on, enables Wi-Fi, scans for a hotspot whose SSID contains "202BackupWIFIHotpot", joins
 * it, rebuilds the UDP link, and repeatedly sends its name until the server answers with menu
 * paths. After AcceptServer, a prepare thread downloads and parses the server's menu file. A copy
 * thread then downloads each selected item, compares it with local data and installs only what
 * differs. Worker threads share m_eWorkState through CheckNeedKeepWorking, and the step machine
 * shares m_eStep and m_eLastStep. SetStep(INVALID) reports the end and calls Release, so
 * Initialize must run again before the next Start.
 */
package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Telephony;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.CoreLogic;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Implements WorkingStepGetter so that it can pass itself to downloads, exports, file comparisons
 * and installs. Each of those calls CheckNeedKeepWorking to pause while suspended and to stop once
 * interrupted.
 */
public class DeviceCopyClient implements WorkingStepGetter
{

    /**
     * Time accumulated from OnExecute deltas while m_bWaitRebuildANLink is set. Once the sum
     * exceeds 1000, RebuildANLink is tried again and the sum restarts from zero.
     */
    private static final int    TRY_REBUILD_ANLINK_OUT_TIME = 1000;         // 等待一定时间再重建UDP链接

    /**
     * In WAIT_LINK_HOTPOT, once more than this much time passes without the network receiver
     * reporting a connection, the step is forced back to SHAKE_HAND_SCAN_HOTPOT.
     */
    private static final int    LINK_HOTPOT_OUT_TIME        = 20000;        // 自动链接热点的超时时间
    /**
     * Interval between NAME handshake datagrams while connected to the hotspot and still waiting
     * for the server's reply.
     */
    private static final int    TRY_LINK_SERVER_TIME_OUT_TIME = 500;        // 握手连接服务器时间
    /**
     * In WAIT_CLOSE_HOTPOT, CloseWifiAp is issued again each time this much time passes while the
     * hotspot still reports as enabled.
     */
    private static final int    CLOSE_HOTPOT_OUT_TIME       = 10000;        // 关闭热点的超时时间
    /**
     * Shared polling interval. In WAIT_CLOSE_HOTPOT it spaces the checks for whether the hotspot
     * is off. In SHAKE_HAND_SCAN_HOTPOT without a connection it spaces the retries of
     * TryLinkHotPot.
     */
    private static final int    CHECK_OPEN_HOTPOT_RESULT_TIME = 500;        // 检测打开热点结果间隔

    /**
     * If the Wi-Fi enabled broadcast has not returned the client to its previous step within this
     * time, OnExecute returns it anyway. The previous step's own retry then checks Wi-Fi again.
     */
    private static final int    ENABLE_WIFI_OUT_TIME       = 10000;                  // 打开WIFI的超时时间

    /**
     * Downloaded APK files are stored here under their remote file name. The folder is deleted at
     * the start of a copy when bit 14 of the backup type mask is set.
     */
    private static String       APP_IN_BOX_PATH = Common.FILE_ROOT + "DeviceCopy/AppInBox/";

    /**
     * Steps of the client. The WAIT_* steps are entered from another step and left by
     * SetStep(m_eLastStep), so they act as detours that return to whatever step entered them.
     */
    public enum CLIENT_STEP
    {
        INVALID,
        SHAKE_HAND_SCAN_HOTPOT,
        WAIT_SCAN_NETWORK,
        WAIT_ENABLE_WIFI,
        WAIT_LINK_HOTPOT,
        WAIT_CLOSE_HOTPOT,
        WAIT_USER_COMFIRM,
        PREPARE,
        DEVICE_COPY,

        COUNT;

        /**
         * SetStep uses this to fire OnDeviceCopyClientShakeHandEnd exactly when leaving this group
         * for a step outside it. WAIT_USER_COMFIRM, PREPARE and INVALID are outside, so reaching
         * any of them ends the handshake phase.
         */
        public static boolean IsInShakeHandStep( CLIENT_STEP eStep )
        {
            return eStep == SHAKE_HAND_SCAN_HOTPOT ||
                    eStep == WAIT_SCAN_NETWORK ||
                    eStep == WAIT_ENABLE_WIFI ||
                    eStep == WAIT_LINK_HOTPOT ||
                    eStep == WAIT_CLOSE_HOTPOT;
        }
    }

    /**
     * Holds the arguments of Start so that the worker threads and later callbacks can read them.
     * nExterdMask and nSerialNumber are echoed back in every LogicCallBack notification.
     */
    private class ExterdParam
    {
        public int                  nExterdMask = 0;
        public int                  nSerialNumber = 0;
        public String               strName = null;
        /**
         * arrRestoreMode is handed to InstallHelper. nBackupTypeMask selects which menu categories
         * become download tasks, tested bit by bit against Common.BAK_TYPE_MASK.
         */
        public Common.RESTORE_MODE[]arrRestoreMode = null;
        public int                  nBackupTypeMask = 0;
        public boolean              bNeedRestoreAppData = false;
        public ExterdParam()
        {
        }
        /**
         * Called from Initialize so that values from an earlier session do not leak into a new one
         * before Start fills them.
         */
        public void Reset()
        {
            nExterdMask = 0;
            nSerialNumber = 0;
            strName = null;
            arrRestoreMode = null;
            nBackupTypeMask = 0;
            bNeedRestoreAppData = false;
        }
    };

    /**
     * Gates OnExecute and RebuildANLink. It is set only when m_AN began successfully and is
     * cleared by Release.
     */
    private boolean                 m_bInitialized = false;
    private Context                 m_Context = null;
    /**
     * Supplies the Wi-Fi handler used for every Wi-Fi and hotspot call, and the saved Wi-Fi state
     * that Release reapplies.
     */
    private DeviceCopyManager       m_DCMgr;                // 操作者
    private AS                      m_AS;
    private AN                      m_AN;
    private ANLink                  m_ANLink;
    /**
     * Sender of the last received datagram, filled by m_ANLink.recv. Its m_ip being non-zero is
     * treated as "a server was found" by SetStep, both in the handshake-end callback and when
     * deciding whether to send WORK_END_INTERRUPT.
     */
    private ANAddress               m_addrServerForAN;
    /**
     * Same IP as m_addrServerForAN but with port 4678. AsyncPrepare opens its session against this
     * address.
     */
    private ANAddress               m_addrServerForAS;
    /**
     * Target of the NAME handshake, built from the DHCP server address of the joined hotspot with
     * port 13826.
     */
    private ANAddress               m_addrTemp;
    /**
     * While true, OnExecute only counts time toward another RebuildANLink and skips every step
     * handler. It is set when no local IP exists or createLink returned null.
     */
    private boolean                 m_bWaitRebuildANLink;

    private LogicCallBack           m_LogicCB;
    private TaskProgress            m_TaskPgr;
    private InstallHelper           m_InstallHelper;
    private ExterdParam             m_ExterdParam;
    /**
     * The prepare thread may be restarted by OnExecute if it ends without an end reason. SetStep
     * and Interrupt test whether either thread is alive.
     */
    private PrepareThread           m_thdPrepare;
    private DeviceCopyThread        m_thdDeviceCopy;

    private WifiScanListener        m_WifiScanListener;
    private EnableWifiListener      m_WifiEnableListener;
    private LinkHotPotListener      m_LinkHotPotListener;

    /**
     * m_eLastStep is the return target for the WAIT_* detours and for AcceptServer's rejection
     * path. It is overwritten on every real step change.
     */
    private CLIENT_STEP             m_eStep;
    private CLIENT_STEP             m_eLastStep;
    /**
     * Read by worker threads through CheckNeedKeepWorking without locking. SUSPEND makes them
     * sleep in 50 ms polls, and anything other than WORK or SUSPEND makes them stop.
     */
    private Common.WORK_STATE       m_eWorkState;
    /**
     * INVALID means no end has been decided. Interrupt sets CLIENT_INTTERUPT only when it is still
     * INVALID, so the first reason recorded is the one reported to OnDeviceCopyClientEnd.
     */
    private Common.DEVICE_COPY_END_REASON m_eEndReason;
    /**
     * Set only by LinkHotPotListener after joining the chosen hotspot. It switches OnExecute's
     * SHAKE_HAND_SCAN_HOTPOT handling between receiving server replies and retrying the link.
     */
    private boolean                 m_bConnectToHotPot;

    /**
     * Timers accumulated from OnExecute deltas. SetStep zeroes all three on every actual step
     * change, so each step starts its timeouts fresh.
     */
    private long                    m_lOnExecuteDeltaTime;
    private long                    m_lOnRecServerMsgTime;
    private long                    m_lCheckHotPotDeltaTime;

    /**
     * Network id returned by addNetwork. -1 means no configuration has been added yet, so
     * TryLinkHotPot builds one; otherwise the stored id is reused for enableNetwork.
     */
    private int                         m_nHotPotNetID;
    /**
     * 1600*1024 = 1,638,400 bytes. Used for datagram receives in the handshake and keepalive, and
     * for the menu download in AsyncPrepare.
     */
    private byte[]                      m_arrBuffer = new byte[1600*1024];  // 数据缓存
    private MenuFile.MenuDesc           m_ServerFileMenuDesc;
    /**
     * Both paths are cut out of the server's handshake reply in RecvServer. The right-path string
     * is passed to sessions as desc.userobj, and the menu path names the remote menu file.
     */
    private String                      m_strServerMenuPathFileName;
    private String                      m_strServerASRightPathFileName;

    /**
     * SSID picked from the last scan, or null to request a new scan. m_listSkipHotPotSSID collects
     * SSIDs that were rejected or failed, so later scans pick a different hotspot.
     */
    private String                      m_strConnectHotPotSSID;
    private ArrayListEx<String>         m_listSkipHotPotSSID;

    private PowerManager.WakeLock       m_wakeLock = null;

    /**
     * Only allocates holders and listeners. m_Context and m_LogicCB stay null until Initialize, so
     * Initialize must run before Start or any step change.
     */
    public DeviceCopyClient( DeviceCopyManager op )
    {
        m_DCMgr = op;
        m_AS = null;
        m_AN = null;
        m_ANLink = null;
        m_addrServerForAN = new ANAddress();
        m_addrServerForAS = new ANAddress();
        m_addrTemp = new ANAddress();
        m_bWaitRebuildANLink = false;

        m_LogicCB = null;
        m_TaskPgr = null;
        m_InstallHelper = null;
        m_ExterdParam = new ExterdParam();
        m_thdPrepare = null;
        m_thdDeviceCopy = null;

        m_WifiScanListener = new WifiScanListener();
        m_WifiEnableListener = new EnableWifiListener();
        m_LinkHotPotListener = new LinkHotPotListener();

        m_eStep = CLIENT_STEP.INVALID;
        m_eLastStep = CLIENT_STEP.INVALID;

        m_eWorkState = Common.WORK_STATE.INVALID;
        m_eEndReason = Common.DEVICE_COPY_END_REASON.INVALID;;
        m_bConnectToHotPot = false;

        m_lOnExecuteDeltaTime = 0;
        m_lOnRecServerMsgTime = 0;
        m_lCheckHotPotDeltaTime = 0;

        m_ServerFileMenuDesc = null;
        m_strServerMenuPathFileName = null;
        m_strServerASRightPathFileName  = null;

        m_strConnectHotPotSSID = null;
        m_listSkipHotPotSSID = new ArrayListEx<String>();
    }

    /**
     * Returns false if already initialized. Otherwise it resets all session state and creates and
     * initializes m_AS and m_AN. The result is true only if m_AN also began.
     */
    public boolean Initialize( CoreLogic cl )
    {
        if( m_bInitialized )
        {
            return false;
        }

        m_Context = cl.GetContext();

        boolean bResult;
        m_bWaitRebuildANLink = false;
        m_LogicCB = cl.GetLogicCallBack();
        m_TaskPgr = new TaskProgress( m_LogicCB );
        m_InstallHelper = new InstallHelper();
        m_InstallHelper.Initialize(cl);
        m_ExterdParam.Reset();

        m_eStep = CLIENT_STEP.INVALID;
        m_eLastStep = CLIENT_STEP.INVALID;
        m_eWorkState = Common.WORK_STATE.INVALID;
        m_eEndReason = Common.DEVICE_COPY_END_REASON.INVALID;
        m_bConnectToHotPot = false;

        m_lOnExecuteDeltaTime = 0;
        m_lOnRecServerMsgTime = 0;
        m_lCheckHotPotDeltaTime = 0;

        m_ServerFileMenuDesc = null;
        m_strServerMenuPathFileName = null;
        m_strServerASRightPathFileName = null;
        m_strConnectHotPotSSID = null;

        m_addrServerForAN.reset();
        m_addrServerForAS.reset();

        m_AS = new AS();
        ASDesc descAS = new ASDesc();
        descAS.reset();
        // On failure the method returns before m_AN is created and before the wake lock, leaving
        // m_bInitialized false.
        if( !m_AS.initialize( descAS ) )
        {
            return false;
        }

        m_AN = new AN();
        ANDesc descAN = new ANDesc();
        descAN.reset();
        descAN.m_bMultiThread = 1;  // 多线程
        // begin runs only after a successful initialize. If begin fails, m_AN is released at once
        // and bResult stays false, so the client remains uninitialized.
        bResult = m_AN.initialize( descAN );
        if( bResult )
        {
            bResult = m_AN.begin();
            if( !bResult )
            {
                m_AN.release();
            }
        }

        // A new session may connect again to hotspots that were skipped in an earlier one.
        m_listSkipHotPotSSID.clear();

        m_bInitialized = bResult;
        m_nHotPotNetID = -1;

        // The wake lock is taken only when the user preference asks to keep the screen on. Release
        // frees it.
        if (AppMain.GetApplication().getLCC().getUserSharedPerfs().getScreenOn())
        {
            PowerManager pm = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
            m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncRestore");
            m_wakeLock.acquire();
        }

        return bResult;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Called only from SetStep when the step becomes INVALID. Unregisters every receiver whose
     * flag is set, reapplies the saved Wi-Fi state, releases the link before ending and releasing
     * m_AN, and clears the initialized flag.
     */
    private void Release()
    {
        if (m_wakeLock != null)
        {
            m_wakeLock.release();
            m_wakeLock = null;
        }

        if( m_WifiScanListener.m_bReigstered )
        {
            m_Context.unregisterReceiver( m_WifiScanListener );
            m_WifiScanListener.m_bReigstered = false;
        }

        if( m_WifiEnableListener.m_bReigstered )
        {
            m_Context.unregisterReceiver( m_WifiEnableListener );
            m_WifiEnableListener.m_bReigstered = false;
        }

        if( m_LinkHotPotListener.m_bReigstered )
        {
            m_Context.unregisterReceiver( m_LinkHotPotListener );
            m_LinkHotPotListener.m_bReigstered = false;
        }

        m_DCMgr.GetOldWifiWorkState().Apply();

        // The link is released through m_AN before m_AN ends, because releaseLink needs the object
        // that created the link.
        if( m_AN != null )
        {
            if( m_ANLink != null )
            {
                m_AN.releaseLink( m_ANLink );
                m_ANLink = null;
            }

            if( m_AN.isInitialized() )
            {
                if( m_AN.isBegin() )
                {
                    m_AN.end();
                }
                m_AN.release();
                m_AN = null;
            }
        }

        m_AS = null;

        m_eWorkState = Common.WORK_STATE.INVALID;

        m_bInitialized = false;
    }

    /**
     * Goes through the thread check. While the copy thread is alive, calls from ticks, receivers
     * or AcceptServer are ignored.
     */
    public synchronized void SetStep( CLIENT_STEP eStep )
    {
        SetStep( eStep, false );
    }

    /**
     * Same-step requests return early without resetting timers. bSkipThreadCheck lets the worker
     * threads change the step while the copy thread runs. Entering SHAKE_HAND_SCAN_HOTPOT
     * registers the network-state receiver once. Entering INVALID reports the end, tells a known
     * server WORK_END_INTERRUPT unless the work completed or the server interrupted, then calls
     * Release.
     */
    public synchronized void SetStep( CLIENT_STEP eStep, boolean bSkipThreadCheck )
    {
        if( m_eStep == eStep )
        {
            return;
        }

        if( !bSkipThreadCheck && m_thdDeviceCopy != null && m_thdDeviceCopy.isAlive() )
        {
            return;
        }

        if( CLIENT_STEP.IsInShakeHandStep( m_eStep ) && !CLIENT_STEP.IsInShakeHandStep( eStep ) )
        {
            m_LogicCB.OnDeviceCopyClientShakeHandEnd( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_addrServerForAN.m_ip == 0 ? false : true );
        }
        // Recording the previous step here lets detours return. For example, TryLinkHotPot in
        // SHAKE_HAND_SCAN_HOTPOT enters WAIT_SCAN_NETWORK with last step SHAKE_HAND_SCAN_HOTPOT,
        // and the scan receiver's SetStep(m_eLastStep) goes back to it.
        m_eLastStep = m_eStep;
        m_eStep = eStep;


        if( m_eStep == CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT )
        {
            if( !m_LinkHotPotListener.m_bReigstered )
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction( WifiManager.NETWORK_STATE_CHANGED_ACTION );
                m_LinkHotPotListener.m_bReigstered = true;
                m_Context.registerReceiver( m_LinkHotPotListener, filter );
            }
        }
        else if( m_eStep == CLIENT_STEP.INVALID )
        {
            m_LogicCB.OnDeviceCopyClientEnd( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_eEndReason );
            // The server is told only if one was found and a link exists. WORK_COMPLETE is
            // excluded because AsyncDeviceCopy already sent WORK_END, and SERVER_INTTERUPT is
            // excluded because the server started the end.
            if( m_addrServerForAN.m_ip != 0 &&
                m_ANLink != null &&
                m_eEndReason != Common.DEVICE_COPY_END_REASON.WORK_COMPLETE  &&
                m_eEndReason != Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT )
            {
                m_ANLink.send( m_addrServerForAN, "WORK_END_INTERRUPT".getBytes() );
            }
            Release();
        }

        m_lOnExecuteDeltaTime = 0;
        m_lOnRecServerMsgTime = 0;
        m_lCheckHotPotDeltaTime = 0;
    }

    /**
     * Acts only in WAIT_USER_COMFIRM. Rejecting sends SKIP, blacklists the SSID and returns to the
     * step before the confirmation. That step is SHAKE_HAND_SCAN_HOTPOT, because RecvServer runs
     * only there. TryLinkHotPot then starts a rescan because the SSID was cleared. Accepting sends
     * ACCEPT, enters PREPARE and starts the prepare thread.
     */
    public void AcceptServer( boolean bAccept )
    {
        if( m_eStep == CLIENT_STEP.WAIT_USER_COMFIRM )
        {
            if( !bAccept )
            {
                m_ANLink.send( m_addrServerForAN, "SKIP".getBytes() );

                SkipCurrentConnect();
                SetStep( m_eLastStep );
                TryLinkHotPot();
            }
            else
            {
                m_ANLink.send( m_addrServerForAN, "ACCEPT".getBytes() );
                SetStep( CLIENT_STEP.PREPARE );
                m_thdPrepare = new PrepareThread( "DeviceCopyClient-Prepare" );
                m_thdPrepare.start();
            }
        }
    }

    /**
     * SetStep comes first so the network receiver is registered before any connection attempt. The
     * work state must be WORK, because SetWorkState only changes it from WORK or SUSPEND and
     * worker threads stop on anything else. If the device's own hotspot is on, the client waits in
     * WAIT_CLOSE_HOTPOT; OnExecute returns it to the scan step once the hotspot is off.
     */
    public void Start( int nExterdMask, int nSerialNumber, String strMyName,
                       Common.RESTORE_MODE[] arrRestoreMode, int nBackupTypeMask, boolean bNeedRestoreAppData )
    {
        SetStep( CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT );

        InternalSetWorkState( Common.WORK_STATE.WORK );
        m_LogicCB.OnDeviceCopyClientShakeHandStart( nExterdMask, nSerialNumber );

        m_ExterdParam.nExterdMask = nExterdMask;
        m_ExterdParam.nSerialNumber = nSerialNumber;
        m_ExterdParam.strName = strMyName;
        m_ExterdParam.arrRestoreMode = arrRestoreMode;
        m_ExterdParam.nBackupTypeMask = nBackupTypeMask;
        m_ExterdParam.bNeedRestoreAppData = bNeedRestoreAppData;

        WifiCommon.WifiHandler wifihandler = m_DCMgr.GetWifiHander();
        if( wifihandler.IsWifiApEnabled() )
        {
            wifihandler.CloseWifiAp();
            SetStep( CLIENT_STEP.WAIT_CLOSE_HOTPOT );
        }
        else
        {
            TryLinkHotPot();
        }
    }

    /**
     * Periodic driver for every timeout and resend. lDeltaTime is added to the step timers and
     * compared with the timeout constants, so it must use the same unit as those constants.
     * Nothing runs before Initialize succeeds.
     */
    public void OnExecute( long lDeltaTime )
    {
        if( !m_bInitialized )
        {
            return;
        }

        if( m_bWaitRebuildANLink )
        {
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > TRY_REBUILD_ANLINK_OUT_TIME )
            {
                m_lOnExecuteDeltaTime = 0;
                RebuildANLink();
            }
            return;
        }

        switch( m_eStep )
        {
        case SHAKE_HAND_SCAN_HOTPOT:
            // Connected: every tick tries to read a server reply, and the NAME handshake is resent
            // whenever more than 500 accumulates. For example, with 100-unit ticks the sixth tick
            // reaches 600 and sends.
            if( m_bConnectToHotPot )
            {
                RecvServer();

                m_lOnExecuteDeltaTime += lDeltaTime;
                if( m_lOnExecuteDeltaTime > TRY_LINK_SERVER_TIME_OUT_TIME )
                {
                    m_lOnExecuteDeltaTime = 0;
                    ShakeHandleWithServer();
                }
            }
            else
            {
                // Not connected yet: every >500 TryLinkHotPot runs again. It rescans when no SSID
                // is chosen and re-enables the stored network otherwise.
                m_lOnExecuteDeltaTime += lDeltaTime;
                if( m_lOnExecuteDeltaTime > CHECK_OPEN_HOTPOT_RESULT_TIME )
                {
                    m_lOnExecuteDeltaTime = 0;
                    TryLinkHotPot();
                }
            }
            break;
        case WAIT_ENABLE_WIFI:
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > ENABLE_WIFI_OUT_TIME )
            {
                m_lOnExecuteDeltaTime = 0;
                // Returning to the previous step makes that step retry, and TryLinkHotPot checks
                // Wi-Fi again through CheckWifiAndOpenIt.
                SetStep( m_eLastStep );
            }
            break;
        case WAIT_LINK_HOTPOT:
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > LINK_HOTPOT_OUT_TIME )
            {
                m_lOnExecuteDeltaTime = 0;
                SetStep( CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT );
            }
            break;
        // Two independent timers run here. One re-issues CloseWifiAp every >10000. The other polls
        // every >500 and leaves the detour once the hotspot is off.
        case WAIT_CLOSE_HOTPOT:
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > CLOSE_HOTPOT_OUT_TIME )
            {
                m_DCMgr.GetWifiHander().CloseWifiAp();
                m_lOnExecuteDeltaTime = 0;
            }

            m_lCheckHotPotDeltaTime += lDeltaTime;
            if( m_lCheckHotPotDeltaTime > CHECK_OPEN_HOTPOT_RESULT_TIME )
            {
                if( !m_DCMgr.GetWifiHander().IsWifiApEnabled() )
                {
                    SetStep( m_eLastStep );
                }
                m_lCheckHotPotDeltaTime = 0;
            }
            break;
        // Every >1000, sends an HI keepalive and reads at most one reply into m_arrBuffer. Any
        // reply resets the silence timer, and a reply ending with WORK_END_INTERRUPT records a
        // server interrupt. Here the 20000 silence limit is checked only inside that >1000 block.
        case PREPARE:
            m_lOnRecServerMsgTime += lDeltaTime;
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > 1000 )
            {
                if( m_ANLink != null )
                {
                    String strMessage = "HI";
                    m_ANLink.send( m_addrServerForAN, strMessage.getBytes() );
                    int nLength = m_ANLink.recv( m_addrServerForAN, m_arrBuffer );
                    if( nLength > 0 )
                    {
                        String strContent = new String( m_arrBuffer, 0, nLength );
                        if( strContent.endsWith( "WORK_END_INTERRUPT" ) )
                        {
                            m_eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT;
                            Interrupt();
                        }
                        m_lOnRecServerMsgTime = 0;
                    }
                }

                // After more than 20000 without a reply, the server is treated as lost. Interrupt
                // then either flags a running thread or ends the session directly.
                if( m_lOnRecServerMsgTime > 20000 )
                {
                    m_lOnRecServerMsgTime = 0;
                    m_eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_LOST;
                    Interrupt();
                }

                //防止在中断消息发送后m_thdPrepare异常终止，线程挂死。
                // 如果m_thdPrepare是null，会再次启动，如果非null但没有运行，也会再次启动。
                if( m_eEndReason == Common.DEVICE_COPY_END_REASON.INVALID &&
                        ( m_thdPrepare == null ||
                            ( m_thdPrepare != null && !m_thdPrepare.isAlive() ) ) )
                {
                    m_thdPrepare = new PrepareThread( "DeviceCopyClient-Prepare" );
                    m_thdPrepare.start();
                }

                // The prepare restart above also covers AsyncPrepare failing while still WORK.
                // That path leaves the step at PREPARE without ending, so a new attempt starts on
                // a later tick.
                m_lOnExecuteDeltaTime = 0;
            }
            break;
        // Same keepalive as PREPARE, but the 20000 silence limit is checked on every tick. Because
        // the copy thread is alive, Interrupt only flags INTERRUPT, and the thread ends the
        // session itself.
        case DEVICE_COPY:
            m_lOnRecServerMsgTime += lDeltaTime;
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > 1000 )
            {
                if( m_ANLink != null )
                {
                    String strMessage = "HI";
                    m_ANLink.send( m_addrServerForAN, strMessage.getBytes() );
                    int nLength = m_ANLink.recv( m_addrServerForAN, m_arrBuffer );
                    if( nLength > 0 )
                    {
                        String strContent = new String( m_arrBuffer, 0, nLength );
                        if( strContent.endsWith( "WORK_END_INTERRUPT" ) )
                        {
                            m_eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT;
                            Interrupt();
                        }
                        m_lOnRecServerMsgTime = 0;
                    }
                }
                m_lOnExecuteDeltaTime = 0;
            }

            if( m_lOnRecServerMsgTime > 20000 )
            {
                m_lOnRecServerMsgTime = 0;
                m_eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_LOST;
                Interrupt();
            }
            // Only DEVICE_COPY advances TaskProgress with the tick time.
            m_TaskPgr.OnExecute( lDeltaTime );
            break;
        default:
            break;

        }
    }

    /**
     * Public transitions are allowed only among WORK, SUSPEND and INTERRUPT, and only from WORK or
     * SUSPEND. For example, INTERRUPT to WORK and INVALID to WORK are both ignored, so an
     * interrupt cannot be undone from outside.
     */
    public synchronized void SetWorkState( Common.WORK_STATE eState )
    {
        if( ( m_eWorkState == Common.WORK_STATE.WORK || m_eWorkState == Common.WORK_STATE.SUSPEND ) &&
            ( eState == Common.WORK_STATE.WORK || eState == Common.WORK_STATE.SUSPEND || eState == Common.WORK_STATE.INTERRUPT ) )
        {
            m_eWorkState = eState;
        }
    }

    /**
     * Unconditional. Start uses it to leave INVALID, which SetWorkState would refuse, and
     * Interrupt uses it to flag running threads.
     */
    private synchronized void InternalSetWorkState( Common.WORK_STATE eState )
    {
        m_eWorkState = eState;
    }

    public Common.WORK_STATE GetWorkState()
    {
        return m_eWorkState;
    }

    /**
     * While waiting for confirmation, it also tells the server SKIP and blacklists the hotspot.
     * The first end reason is kept. If either worker is alive, only the work state changes, and
     * the worker notices through CheckNeedKeepWorking and calls SetStep(INVALID, true). Otherwise
     * the client ends and releases at once.
     */
    public void Interrupt()
    {
        Lg.d("DeviceCopyClient()::Interrupt!");
        if (m_eStep == CLIENT_STEP.WAIT_USER_COMFIRM)
        {
            if (m_ANLink != null)
            {
                m_ANLink.send(m_addrServerForAN, "SKIP".getBytes());
            }

            SkipCurrentConnect();
        }

        if( m_eEndReason == Common.DEVICE_COPY_END_REASON.INVALID )
        {
            m_eEndReason = Common.DEVICE_COPY_END_REASON.CLIENT_INTTERUPT;
        }

        if ((m_thdDeviceCopy != null && m_thdDeviceCopy.isAlive()) ||
                (m_thdPrepare != null && m_thdPrepare.isAlive()))
        {
            InternalSetWorkState(Common.WORK_STATE.INTERRUPT);
            //在运行队列中置work state标志为INTERRUPT
        }
        else
        {
            m_bWaitRebuildANLink = false;
            SetStep(CLIENT_STEP.INVALID);
        }
    }

    /**
     * The joined hotspot's DHCP server address is taken as the server's IP, with port 13826. The
     * message is "NAME#" followed by the name given to Start. Nothing is sent while the link is
     * null.
     */
    private synchronized void ShakeHandleWithServer()
    {
        WifiManager wifimanager = m_DCMgr.GetWifiHander().wifiManager;
        DhcpInfo d = wifimanager.getDhcpInfo();
        m_addrTemp.m_ip = d.serverAddress;
        m_addrTemp.m_port = 13826;
        if( m_ANLink != null )
        {
            String info = "NAME#" + m_ExterdParam.strName;
            m_ANLink.send( m_addrTemp, info.getBytes() );
        }
    }

    /**
     * m_addrServerForAN is reset before each recv, so its IP stays zero unless a datagram arrives.
     * A reply ending with "Menu.xml" is split at its first two '?' into name, right path and menu
     * path. For example, "Phone?/r/a?/m/Menu.xml" gives "Phone", "/r/a" and "/m/Menu.xml". The
     * step changes before that check, so a reply without two '?' still enters WAIT_USER_COMFIRM
     * but returns false without the found-server callback.
     */
    private boolean RecvServer()
    {
        boolean bFound = false;

        if( m_ANLink == null )
        {
            m_bConnectToHotPot = false;
            return false;
        }

        m_addrServerForAN.reset();
        int nLength = m_ANLink.recv( m_addrServerForAN, m_arrBuffer );
        if( nLength > 0 )
        {
            Assert.AST( m_addrServerForAN.m_port == 13826 );

            // The session address reuses the sender's IP with port 4678, while the datagram
            // channel keeps 13826.
            m_addrServerForAS.copyFrom( m_addrServerForAN );
            m_addrServerForAS.m_port = 4678;

            String strContent = new String( m_arrBuffer, 0, nLength );
            if( strContent.endsWith( "Menu.xml" ) )
            {
                SetStep( CLIENT_STEP.WAIT_USER_COMFIRM );

                int nNameIndex = strContent.indexOf( "?" );
                int nRightPathIndex = strContent.indexOf( "?", nNameIndex + 1 );
                if( nNameIndex == -1 || nRightPathIndex == -1 || nNameIndex == nRightPathIndex )
                {
                    return false;
                }
                String strName = strContent.substring( 0, nNameIndex );
                m_strServerASRightPathFileName = strContent.substring( nNameIndex+1, nRightPathIndex );
                m_strServerMenuPathFileName = strContent.substring( nRightPathIndex+1, strContent.length() );

                m_LogicCB.OnDeviceCopyClientFindServer( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_addrServerForAN.toString(), strName );
                bFound = true;
            }
        }

        return bFound;
    }

    /**
     * Returns true when Wi-Fi is already on. Otherwise it requests Wi-Fi on, enters the
     * WAIT_ENABLE_WIFI detour, registers the state receiver once and returns false, so the caller
     * stops until the detour ends.
     */
    private boolean CheckWifiAndOpenIt()
    {
        boolean bWifiReady = true;
        WifiCommon.WifiHandler wifihandler = m_DCMgr.GetWifiHander();
        if( !wifihandler.IsWifiEnable() )
        {
            wifihandler.EnableWifi(true);
            SetStep( CLIENT_STEP.WAIT_ENABLE_WIFI );

            if( !m_WifiEnableListener.m_bReigstered )
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
                m_WifiEnableListener.m_bReigstered = true;
                m_Context.registerReceiver( m_WifiEnableListener, filter );
            }

            bWifiReady = false;
        }
        return bWifiReady;
    }

    /**
     * Returns true only after enableNetwork accepts the chosen hotspot and the step becomes
     * WAIT_LINK_HOTPOT. Without a chosen SSID it starts a scan instead. When addNetwork or
     * enableNetwork fails, the SSID is skipped and the step returns to SHAKE_HAND_SCAN_HOTPOT.
     * That step then rescans after its next >500 interval.
     */
    private boolean TryLinkHotPot()
    {
        boolean bLinking = false;
        if( CheckWifiAndOpenIt() )
        {
            WifiCommon.WifiHandler wifihandler = m_DCMgr.GetWifiHander();

            if( m_strConnectHotPotSSID == null )
            {
                // 当自动链接的热点字符串为空，进行扫描
                if( !m_WifiScanListener.m_bReigstered )
                {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
                    m_WifiScanListener.m_bReigstered = true;
                    m_Context.registerReceiver( m_WifiScanListener, filter );
                }
                // The step is set before startScan so the scan receiver, which acts only in
                // WAIT_SCAN_NETWORK, accepts the results.
                SetStep( CLIENT_STEP.WAIT_SCAN_NETWORK );
                wifihandler.wifiManager.startScan();
            }
            else
            {
                // 当自动链接的热点字符串不为空，尝试链接
                if( m_nHotPotNetID < 0 )
                {
                    List<WifiConfiguration> existingConfigs = wifihandler.wifiManager.getConfiguredNetworks();
                    if( existingConfigs != null )
                    {
                        for( WifiConfiguration existingConfig : existingConfigs )
                        {
                            // Saved configurations for any marker-named hotspot are removed first,
                            // so only the configuration added below exists for this session.
                            if( existingConfig.SSID.contains( "202BackupWIFIHotpot" ) )
                            {
                                wifihandler.wifiManager.disableNetwork( existingConfig.networkId );
                                wifihandler.wifiManager.removeNetwork(existingConfig.networkId);
                            }
                        }
                        wifihandler.wifiManager.saveConfiguration();
                    }

                    WifiConfiguration config = new WifiConfiguration();
                    config.allowedAuthAlgorithms.clear();
                    config.allowedGroupCiphers.clear();
                    config.allowedKeyManagement.clear();
                    config.allowedPairwiseCiphers.clear();
                    config.allowedProtocols.clear();

                    // Configured SSIDs are wrapped in double quotes, while the scan result's SSID
                    // is stored without them. The network is added as open, with key management
                    // NONE.
                    config.SSID = "\"" + m_strConnectHotPotSSID + "\"";
                    config.wepKeys[0] = "\"\"";
                    config.priority = 0;
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                    m_nHotPotNetID = wifihandler.wifiManager.addNetwork(config);

                    if( m_nHotPotNetID < 0 )
                    {
                        SkipCurrentConnect();
                        SetStep( CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT );
                        Lg.e("DeviceCopyClient::TryLinkHotPot() Error netID: " + m_nHotPotNetID);
                        return bLinking;
                    }
                }

                if( !wifihandler.wifiManager.enableNetwork( m_nHotPotNetID, true ) )
                {
                    SkipCurrentConnect();
                    SetStep( CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT );
                    Lg.e("DeviceCopyClient::TryLinkHotPot() enableNetwork fail!");
                    return bLinking;
                }
                SetStep(CLIENT_STEP.WAIT_LINK_HOTPOT);
                bLinking = true;
            }
        }
        return bLinking;
    }

    /**
     * Runs on the prepare thread. It opens a session to m_addrServerForAS, downloads the menu file
     * to its local import path and parses it. The do/while(false) lets each interruption check
     * jump to the end. On success it sends WORK_START, enters DEVICE_COPY and starts the copy
     * thread. On failure it ends the client only when interrupted; otherwise OnExecute restarts
     * it.
     */
    private void AsyncPrepare( int nExterdMask, int nSerialNumber )
    {
        boolean bResultSuccess = false;

        ASSessionDesc    desc = new ASSessionDesc();
        desc.reset();
        desc.serveraddr.copyFrom( m_addrServerForAS );
        desc.method = ASSessionDesc.METHOD.SERVER;
        desc.strCachePath = DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH;
        desc.userobj = m_strServerASRightPathFileName;

        // The session cache folder is prepared before the session is created.
        Util.MakeSureExistPathAndNoExistFile( DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH );

        boolean bSessionESucceed = true;
        do
        {
            if( !CheckNeedKeepWorking() )   break;

            ASSession session = m_AS.createSession( desc );
            if( session != null )
            {

                if( !CheckNeedKeepWorking() )   break;

                m_LogicCB.OnDeviceCopyClientPrepareStart( nExterdMask, nSerialNumber );

                bSessionESucceed = session.begin();

                if( bSessionESucceed )
                {
                    // 依次下载文件菜单信息
                    m_ServerFileMenuDesc = null;

                    ASFileDesc def = new ASFileDesc();
                    def.reset();
                    def.fr.bRead = true;
                    def.fr.bWrite = false;
                    def.strFileName = m_strServerMenuPathFileName;

                    // Everything from "202Backup/" onward in the server path is appended to the
                    // local SDCARD_PATH and then converted by ExportPathToImportPath. For example,
                    // "/x/202Backup/d/Menu.xml" becomes SDCARD_PATH + "/202Backup/d/Menu.xml"
                    // before conversion.
                    int nIndex = m_strServerMenuPathFileName.indexOf( "202Backup/" );
                    String strTemp = Common.SDCARD_PATH + "/" + m_strServerMenuPathFileName.substring( nIndex );
                    String strImportPathFileName = DeviceCopyCommon.ExportPathToImportPath( strTemp );
                    if( DownloadFromAS( m_arrBuffer, session, def, strImportPathFileName, null, this ) ==
                            Common.DATA_SET_RESULT.SUCCESS  )
                    {
                        m_ServerFileMenuDesc = MenuFile.ReadFromFile( strImportPathFileName );
                        if(Debug.bRemoveExportFile){new File(strImportPathFileName).delete();}
                    }

                    bSessionESucceed = session.end( true );
                }

                // Success depends only on whether the menu was parsed, not on how session.end
                // went.
                if( m_ServerFileMenuDesc != null )
                {
                    bResultSuccess = true;
                }
                else
                {
                    bResultSuccess = false;
                }
                m_LogicCB.OnDeviceCopyClientPrepareEnd( nExterdMask, nSerialNumber, bResultSuccess );
            }
            else
            {
                bSessionESucceed = false;
            }

            // The session is released only when both begin and end reported success.
            if( bSessionESucceed )
            {
                m_AS.releaseSession( session );
            }
        }
        while( false );

        if( bResultSuccess )
        {
            if( m_ANLink != null )
            {
                String strMessage = "WORK_START";
                m_ANLink.send( m_addrServerForAN, strMessage.getBytes() );
            }

            // The step is set before the copy thread starts, so OnExecute's DEVICE_COPY keepalive
            // is already running when the thread begins.
            SetStep( CLIENT_STEP.DEVICE_COPY, true );
            m_thdDeviceCopy = new DeviceCopyThread( "DeviceCopyClient-DeviceCopy" );
            m_thdDeviceCopy.start();
        }
        else
        {
            if( !CheckNeedKeepWorking() )
            {
                SetStep( CLIENT_STEP.INVALID, true );
            }
        }
    }

    /**
     * Runs on the copy thread. It builds download tasks from the server menu filtered by
     * nBackupTypeMask, totals their sizes, reports them, then downloads each one. A task is
     * installed only when the download differs from what the device already has. Whatever happens,
     * it ends by setting the step to INVALID, which reports the end and releases everything.
     */
    private boolean AsyncDeviceCopy( int nExterdMask, int nSerialNumber, Common.RESTORE_MODE[] arrRestoreMode,
                                    int nBackupTypeMask, boolean bNeedRestoreAppData, ANAddress addrRemote )
    {
        m_TaskPgr.Reset();
        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
        m_TaskPgr.SetMaskAndSerialNumber( nExterdMask, nSerialNumber );

        m_InstallHelper.SetWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
        m_InstallHelper.SetExterdMask( nExterdMask );
        m_InstallHelper.SetRestoreMode( arrRestoreMode );

        m_LogicCB.OnDeviceCopyClientStart( nExterdMask, nSerialNumber );


        // This test uses the mask as passed in. The DESKTOP adjustment below changes the mask only
        // afterward.
        if( ( Common.BAK_TYPE_MASK[14] & nBackupTypeMask )!= 0 )
        {
            File fileAppInBox = new File(APP_IN_BOX_PATH);
            if( fileAppInBox.exists() )
            {
                Util.DeletePath( fileAppInBox );
            }
        }
        Util.MakeSureExistPathAndNoExistFile( Common.FILE_ROOT + "DeviceCopy/" );

        boolean bResult = false;

        do
        {
            if( m_ServerFileMenuDesc == null )
            {
                break;
            }

            // Selecting DESKTOP also sets bit 14 of the mask for the rest of this method.
            if( IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.DESKTOP ) )
            {
                nBackupTypeMask |= Common.BAK_TYPE_MASK[14];
            }

            if( CheckNeedKeepWorking() )
            {

                long lTotalSize = 0;

                ArrayListEx<RestoreFileInfo> listTask = new ArrayListEx<RestoreFileInfo>();

                // A category becomes a task only if the menu lists it and the mask selects it. The
                // order of these blocks is the order in which tasks are downloaded and installed.
                if( m_ServerFileMenuDesc.descContact != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.CONTACT )  )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.CONTACT, m_ServerFileMenuDesc.descContact, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descContact.lFileSize;
                }
                if( m_ServerFileMenuDesc.descHistoryCall != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.HISTORY_CALL ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_CALL, m_ServerFileMenuDesc.descHistoryCall, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descHistoryCall.lFileSize;
                }
                if( m_ServerFileMenuDesc.descHistorySMS != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.HISTORY_SMS ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_SMS, m_ServerFileMenuDesc.descHistorySMS, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descHistorySMS.lFileSize;
                }
                if( m_ServerFileMenuDesc.descBlueTooth != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.BLUE_TOOTH ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.BLUE_TOOTH, m_ServerFileMenuDesc.descBlueTooth, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descBlueTooth.lFileSize;
                }
                if( m_ServerFileMenuDesc.descWifi != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.WIFI ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.WIFI, m_ServerFileMenuDesc.descWifi, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descWifi.lFileSize;
                }
                if( m_ServerFileMenuDesc.descHotPot != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.HOT_POT ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.HOT_POT, m_ServerFileMenuDesc.descHotPot, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descHotPot.lFileSize;
                }

                if( m_ServerFileMenuDesc.listRingtoneDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.RINGTONE ) )
                {
                    for( MenuFile.SingleRingtoneFileDesc temp : m_ServerFileMenuDesc.listRingtoneDesc )
                    {
                        // Ringtone tasks also carry the ringtone type from the menu entry.
                        RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.RINGTONE, temp, listTask, false);
                        info.nRingtoneType = temp.nRingtoneType;
                        lTotalSize += temp.lFileSize;
                    }
                }
                if( m_ServerFileMenuDesc.descMemo != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.MEMO ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.MEMO, m_ServerFileMenuDesc.descMemo, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descMemo.lFileSize;
                }
                if( m_ServerFileMenuDesc.descVoiceMemo != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.VOICE_MEMO ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.VOICE_MEMO, m_ServerFileMenuDesc.descVoiceMemo, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descVoiceMemo.lFileSize;
                }

                if(!CheckNeedKeepWorking())   break;

                //music部分
                if( m_ServerFileMenuDesc.listMusicDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.MUSIC ) )
                {
                    for( MenuFile.SingleFileDesc temp : m_ServerFileMenuDesc.listMusicDesc )
                    {
                        FillRestoreFileInfo(Common.BAK_TYPE.MUSIC, temp, listTask, false);
                        lTotalSize += temp.lFileSize;
                    }
                    if(!CheckNeedKeepWorking())   break;
                }
                if( m_ServerFileMenuDesc.listPictureDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.PICTURE ) )
                {
                    for( MenuFile.SingleFileDesc temp : m_ServerFileMenuDesc.listPictureDesc )
                    {
                        FillRestoreFileInfo(Common.BAK_TYPE.PICTURE, temp, listTask, false);
                        lTotalSize += temp.lFileSize;
                    }
                    if(!CheckNeedKeepWorking())   break;
                }
                if( m_ServerFileMenuDesc.listVideoDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.VIDEO ) )
                {
                    for( MenuFile.SingleFileDesc temp : m_ServerFileMenuDesc.listVideoDesc )
                    {
                        FillRestoreFileInfo(Common.BAK_TYPE.VIDEO, temp, listTask, false);
                        lTotalSize += temp.lFileSize;
                    }
                    if(!CheckNeedKeepWorking())   break;
                }
                if( m_ServerFileMenuDesc.descWallPaper != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.WALL_PAPER ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.WALL_PAPER, m_ServerFileMenuDesc.descWallPaper, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descWallPaper.lFileSize;
                }
                if( m_ServerFileMenuDesc.listAppApkDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.APP ) )
                {
                    for( MenuFile.SingleAppFileDesc temp : m_ServerFileMenuDesc.listAppApkDesc )
                    {
                        // APK tasks carry the package name from the menu so that the installed
                        // copy can be found for comparison.
                        RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP, temp, listTask, false);
                        info.strPackageName = temp.strPackageName;
                        lTotalSize += temp.lFileSize;
                    }
                    if(!CheckNeedKeepWorking())   break;
                }
                if( m_ServerFileMenuDesc.listAppDataDesc != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.APP ) )
                {
                    for( MenuFile.SingleFileDesc temp : m_ServerFileMenuDesc.listAppDataDesc )
                    {
                        if( temp == null )
                        {
                            continue;
                        }
                        // App data entries are always treated as export files. Their package name
                        // comes from AlgoPath.getBigFileName of the path, and null entries are
                        // skipped.
                        RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP, temp, listTask, true);
                        info.strPackageName = AlgoPath.getBigFileName(temp.strPathFileName);
                        lTotalSize += temp.lFileSize;
                    }
                    if(!CheckNeedKeepWorking())   break;
                }
                if( m_ServerFileMenuDesc.descDesktop != null &&
                        IsExistBackupType( nBackupTypeMask, Common.BAK_TYPE.DESKTOP ) )
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.DESKTOP, m_ServerFileMenuDesc.descDesktop, listTask, false);
                    lTotalSize += m_ServerFileMenuDesc.descDesktop.lFileSize;
                }


                // The progress total is the sum of lFileSize over every task in the list.
                m_TaskPgr.SetTotalProgress(lTotalSize);

                //通知所有等待中的数据类型名字和总大小
                m_LogicCB.OnDeviceCopyClientNotifyTaskInfo( nExterdMask, nSerialNumber, listTask );

                if(!CheckNeedKeepWorking()) break;

                //获取所有需要恢复的数据
                {
                    ASSessionDesc    desc = new ASSessionDesc();
                    desc.reset();
                    desc.serveraddr.copyFrom(addrRemote);
                    // addrRemote keeps its own port. Only the session descriptor uses 4678.
                    desc.serveraddr.m_port = 4678;
                    desc.method = ASSessionDesc.METHOD.SERVER;
                    desc.strCachePath = DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH;
                    desc.userobj = m_strServerASRightPathFileName;

                    boolean bSessionESucceed = true;

                    ASSession session = m_AS.createSession(desc);
                    if (session != null)
                    {
                        bSessionESucceed = session.begin();

                        if (bSessionESucceed)
                        {
                            // A separate buffer, because OnExecute keeps receiving keepalive
                            // replies into m_arrBuffer on its own thread during DEVICE_COPY.
                            byte[] arrBuffer = new byte[1600*1024];
                            Common.DATA_SET_RESULT result = Common.DATA_SET_RESULT.INVALID;
                            ASFileDesc descFile = new ASFileDesc();
                            boolean bCancel = false;
                            do
                            {
                                if( !CheckNeedKeepWorking() )
                                {
                                    break;
                                }

                                // Paired with EndTrans after the outer loop, which runs on every
                                // path, including early breaks.
                                m_TaskPgr.BeginTrans();

                                for( RestoreFileInfo info : listTask )
                                {
                                    descFile.reset();
                                    descFile.fr.bRead = true;
                                    descFile.fr.bWrite = false;
                                    descFile.strFileName = info.strRemotePathFileName;

                                    m_TaskPgr.SetBakType( info.eType );
                                    m_TaskPgr.SetItemNameString( info.strRemotePathFileName );
                                    m_TaskPgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_DOWNLOAD );
                                    // APKs go to the app folder under their remote file name. All
                                    // other types share RESTORE_DOWNLOAD_TEMP_FILE, which each
                                    // download overwrites, so each task is installed before the
                                    // next one downloads.
                                    if( info.eType == Common.BAK_TYPE.APP )
                                    {
                                        info.strTempPathFileName = APP_IN_BOX_PATH +
                                                AlgoPath.getRight( info.strRemotePathFileName );
                                    }
                                    else
                                    {
                                        info.strTempPathFileName = Common.RESTORE_DOWNLOAD_TEMP_FILE;
                                    }

                                    Common.DATA_SET_RESULT eDownloadResult = DownloadFromAS( arrBuffer, session, descFile, info.strTempPathFileName, m_TaskPgr, this );
                                    // The per-task result is reported for every task, including
                                    // failures.
                                    m_LogicCB.OnDeviceCopyClientSingleTaskResult( nExterdMask, info.uuidTask, eDownloadResult );

                                    if( eDownloadResult == Common.DATA_SET_RESULT.SUCCESS )
                                    {
                                        boolean bNeedImport = false;

                                        // Export-type data is not compared with a file on disk.
                                        // The device's current data is exported to
                                        // RESTORE_EXPORT_TEMP_FILE and compared with the download.
                                        // If the export fails, bNeedImport stays false and the
                                        // task is not installed.
                                        if( info.bIsExportFile )
                                        {
                                            m_TaskPgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_EXPORT );

                                            boolean bSuccessExport = false;
                                            switch( info.eType )
                                            {
                                                case APP:
                                                    bSuccessExport = AppCommon.ExportFile( m_Context, info.strPackageName, Common.RESTORE_EXPORT_TEMP_FILE, m_TaskPgr );
                                                    break;

                                                case CONTACT:
                                                    // These exporters return -1 on failure; any other
                                                    // value counts as success.
                                                    bSuccessExport = ContactCommon.ExportFile(m_Context, Common.RESTORE_EXPORT_TEMP_FILE, m_TaskPgr) != -1 ? true : false;
                                                    break;

                                                case HISTORY_CALL:
                                                    bSuccessExport = HistoryCallCommon.ExportFile(m_Context, Common.RESTORE_EXPORT_TEMP_FILE, this, m_TaskPgr) != -1 ? true : false;
                                                    break;

                                                case HISTORY_SMS:
                                                    bSuccessExport = HistorySMSCommon.ExportFile(m_Context, Common.RESTORE_EXPORT_TEMP_FILE, this, m_TaskPgr) != -1 ? true : false;
                                                    break;

                                                case WALL_PAPER:
                                                    bSuccessExport = WallPaperCommon.ExportFile(m_Context, Common.RESTORE_EXPORT_TEMP_FILE, m_TaskPgr);
                                                    break;

                                                case WIFI:
                                                    bSuccessExport = WifiCommon.ExportFile(m_Context, Common.RESTORE_EXPORT_TEMP_FILE, m_TaskPgr);
                                                    break;

                                                case DESKTOP:
                                                    //TODO:桌面恢复
                                                    break;

                                                default:
                                                    Lg.e( "DeviceCopyClient::AsyncDeviceCopy(): Uncatch export type:" + info.eType );
                                                    break;
                                            }

                                            // This break leaves the task loop, so the remaining
                                            // tasks are skipped.
                                            if( !CheckNeedKeepWorking() )
                                            {
                                                break;
                                            }

                                            m_TaskPgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5 );

                                            if( bSuccessExport )
                                            {
                                                // The comparison receives the block-crypt flag
                                                // chosen for the type's index, so each type is
                                                // compared under its own setting.
                                                bNeedImport = !Util.FileIsEqual( Common.RESTORE_EXPORT_TEMP_FILE,
                                                                info.strTempPathFileName, this, Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()] );

                                                if(Debug.bRemoveExportFile){new File(Common.RESTORE_EXPORT_TEMP_FILE).delete();}
                                            }
                                        }
                                        else
                                        {
                                            //比较本地文件和已经下载好的文件的md5
                                            m_TaskPgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5 );

                                            // APKs are compared with the installed package's
                                            // sourceDir. A missing package means install, and a
                                            // task without a package name is skipped.
                                            if( info.eType == Common.BAK_TYPE.APP )
                                            {
                                                if( info.strPackageName == null )
                                                {
                                                    bNeedImport = false;
                                                }
                                                else
                                                {
                                                    ApplicationInfo appInfo = null;
                                                    try
                                                    {
                                                        appInfo = m_Context.getPackageManager().getApplicationInfo( info.strPackageName, 0 );
                                                    }
                                                    catch( PackageManager.NameNotFoundException e )
                                                    {
                                                        e.printStackTrace();
                                                    }

                                                    if( appInfo != null && appInfo.sourceDir != null )
                                                    {
                                                        m_TaskPgr.SetItemNameString( appInfo.packageName);
                                                        bNeedImport = !Util.FileIsEqual( appInfo.sourceDir, info.strTempPathFileName , this, Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);
                                                    }
                                                    else
                                                    {
                                                        bNeedImport = true;
                                                    }

                                                }
                                            }
                                            else
                                            {
                                                // Other files are compared with the local path that
                                                // FillRestoreFileInfo mapped from the server path.
                                                bNeedImport = !Util.FileIsEqual( info.strLocalPathFileName, info.strTempPathFileName, this, Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()] );
                                            }
                                        }

                                        if( bNeedImport )
                                        {
                                            boolean bSkipRestore = false;
                                            // 如果是短信数据先根据API需求将自己设置为缺省短信程序
                                            if( info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= 19 )
                                            {
                                                m_LogicCB.OnRegisterSMSApp(nExterdMask, nSerialNumber);
                                                boolean bRegSuccess = false;
                                                String strHelperPkgName = m_Context.getPackageName();
                                                for (int x = 0; x < 60; x++) {
                                                    if (AlgoString.isEqual(Telephony.Sms.getDefaultSmsPackage(m_Context), strHelperPkgName)) {
                                                        bRegSuccess = true;
                                                        break;
                                                    }
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (Exception ignored) {
                                                    }

                                                    if( m_eWorkState == Common.WORK_STATE.INTERRUPT )   break;
                                                }

                                                bSkipRestore = bRegSuccess == false;
                                            }

                                            if( !bSkipRestore )
                                            {
                                                m_InstallHelper.InstallFileAndData(info, this, m_TaskPgr);
                                            }

                                            // 将自己从短信程序队伍撤出
                                            if( info.eType == Common.BAK_TYPE.HISTORY_SMS &&
                                                    Build.VERSION.SDK_INT >= 19 &&
                                                    AlgoString.isEqual(Telephony.Sms.getDefaultSmsPackage(m_Context),
                                            m_Context.getPackageName()))
                                            {
                                                m_LogicCB.OnUnregisterSMSApp(nExterdMask, nSerialNumber);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // A failed download stops the loop only when work should
                                        // stop. Otherwise it is logged and the next task proceeds.
                                        if( !CheckNeedKeepWorking() )
                                        {
                                            break;
                                        }
                                        Lg.e(String.format("DeviceCopyClient::AsyncDeviceCopy(): %s Download fail, %s", info.strRemotePathFileName, eDownloadResult.toString()));
                                    }
                                }

                                // bResult becomes true whenever the session began, even after an
                                // early break. Whether the work counts as complete is decided
                                // separately below by CheckNeedKeepWorking.
                                if( !bCancel )
                                {
                                    bResult = true;
                                }
                            } while( false );

                            if( bSessionESucceed )
                            {
                                bSessionESucceed = session.end(true);
                            }
                        }
                    }
                    else
                    {
                        bSessionESucceed = false;
                    }

                    if( bSessionESucceed )
                    {
                        m_AS.releaseSession( session );
                    }
                }
            }
        }
        while( false );

        m_TaskPgr.EndTrans();
        if(Debug.bRemoveExportFile){new File(Common.RESTORE_DOWNLOAD_TEMP_FILE).delete();}

        // WORK_COMPLETE is recorded only if the state is still WORK, and WORK_END then goes to the
        // datagram port 13826. Because of that reason, SetStep(INVALID) below does not also send
        // WORK_END_INTERRUPT.
        if( CheckNeedKeepWorking() )
        {
            m_eEndReason = Common.DEVICE_COPY_END_REASON.WORK_COMPLETE;
            if( m_ANLink != null )
            {
                addrRemote.m_port = 13826;
                String strMessage = "WORK_END";
                m_ANLink.send( addrRemote, strMessage.getBytes() );
            }
        }

        m_TaskPgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
        // The skip flag is required here because this is the copy thread itself, and it is still
        // alive; a plain SetStep would be ignored.
        SetStep( CLIENT_STEP.INVALID, true );

        return bResult;
    }

    /**
     * Retries only FAIL_DOWNLOAD_DATA_BROKEN, with at most three attempts in all; any other
     * failure returns at once. Progress counted during a broken attempt is added to the total so
     * the bar stays consistent. For example, total 100 with 30 counted in a failed attempt becomes
     * total 130. The local file is deleted when the final result is a failure.
     */
    static private Common.DATA_SET_RESULT DownloadFromAS( byte[] buffer, ASSession session,
                ASFileDesc descFile, String strLocalPathFileName, TaskProgressCallBack pgr,
                            WorkingStepGetter stepGetter )
    {
        Common.DATA_SET_RESULT result = Common.DATA_SET_RESULT.SUCCESS;
        int nReDoCounter = 0;
        Common.DATA_SET_RESULT eResult;

        do
        {
            long lCurPgr = 0;
            if( pgr != null )
            {
                lCurPgr = pgr.GetCurrentProgress();
            }

            eResult = InternalDownloadFromAS( buffer, session, descFile, strLocalPathFileName, pgr, stepGetter );

            if( eResult == Common.DATA_SET_RESULT.SUCCESS  )
            {
                break;
            }
            else
            {
                Lg.e( String.format( Locale.ENGLISH, "Helper::DownloadFromAS() download fail, file: %s, reason: %s, redo: %d.",
                                descFile.strFileName, eResult.toString(), nReDoCounter ) );

                if( eResult == Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN )
                {
                    if( pgr != null )
                    {
                        pgr.ForwardTotalProgress( pgr.GetCurrentProgress() - lCurPgr );
                    }
                }
                else
                {
                    break;
                }
                nReDoCounter++;
            }
        }
        while( nReDoCounter < 3 );


        if( eResult != Common.DATA_SET_RESULT.SUCCESS )
        {
            new File( strLocalPathFileName ).delete();
        }

        return eResult;
    }


    /**
     * A null open means FAIL_REMOTE_FILE_NOT_EXIST. Otherwise the local file is created empty and
     * filled chunk by chunk until a read returns nothing, a write is short, or work should stop.
     * Success requires the bytes written to equal the remote getSize. A mismatch is FAIL_INTERRUPT
     * when work should stop and FAIL_DOWNLOAD_DATA_BROKEN otherwise.
     */
    static private Common.DATA_SET_RESULT InternalDownloadFromAS( byte[] buffer, ASSession session,
                                                                ASFileDesc descFile, String strLocalPathFileName,
                                                                TaskProgressCallBack pgr, WorkingStepGetter stepGetter )
    {
        ASFile fileRemote = session.open( descFile );
        if( fileRemote != null )
        {
            Util.MakeSureExistPathAndNoExistFile( strLocalPathFileName );

            RAFileLocal fileLocal = new RAFileLocal();
            fileLocal.open( strLocalPathFileName, "rw" );
            fileLocal.setSize( 0 );

            long lTotal = 0;


            do
            {
                long lLength = fileRemote.read( buffer, 0, buffer.length );
                if( lLength > 0 )
                {
                    // Progress advances before the write, so bytes from a failed write are already
                    // counted. DownloadFromAS compensates for that by enlarging the total on
                    // retry.
                    if(pgr != null){pgr.ForwardCurProgress( lLength) ;}

                    if( fileLocal.write( buffer, 0, (int)lLength ) == lLength )
                    {
                        lTotal += lLength;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }

                if (stepGetter != null)
                {
                    if(!stepGetter.CheckNeedKeepWorking())   break;
                }
            }
            while( true );

            fileLocal.flush();
            fileLocal.close();

            long lSize = fileRemote.getSize();
            fileRemote.close();

            if( lTotal == lSize )
            {
                return Common.DATA_SET_RESULT.SUCCESS;
            }
            else
            {
                if( stepGetter != null && !stepGetter.CheckNeedKeepWorking() )
                {
                    return Common.DATA_SET_RESULT.FAIL_INTERRUPT;
                }
                else
                {
                    return Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN;
                }
            }

        }
        else
        {
            return Common.DATA_SET_RESULT.FAIL_REMOTE_FILE_NOT_EXIST;
        }

    }

    /**
     * Creates a task, appends it to the list and returns it so callers can add type-specific
     * fields. The remote path is kept as the server sent it. The local path swaps the server's SD
     * card prefix for SDCARD_PATH, using nSDCardPathLength to cut it off. For example, with prefix
     * "/mnt/sdcard" of length 11, "/mnt/sdcard/Music/a.mp3" becomes SDCARD_PATH + "/Music/a.mp3"
     * before ExportPathToImportPath.
     */
    private RestoreFileInfo FillRestoreFileInfo( Common.BAK_TYPE eType, MenuFile.SingleFileDesc desc,
                                                ArrayListEx<RestoreFileInfo> list, boolean bIsAppData )
    {
        RestoreFileInfo info = new RestoreFileInfo();
        info.bIsExportFile = bIsAppData ||
                eType == Common.BAK_TYPE.CONTACT ||
                eType == Common.BAK_TYPE.HISTORY_CALL ||
                eType == Common.BAK_TYPE.HISTORY_SMS ||
                eType == Common.BAK_TYPE.WIFI ||
                eType == Common.BAK_TYPE.WALL_PAPER ||
                eType == Common.BAK_TYPE.DESKTOP;

        info.eType = eType;
        String strPathFileName = desc.strPathFileName;

        if( strPathFileName.startsWith( m_ServerFileMenuDesc.strSDCardPath ) )
        {
            strPathFileName = Common.SDCARD_PATH + strPathFileName.
                    substring( m_ServerFileMenuDesc.nSDCardPathLength );
        }
        info.strRemotePathFileName = desc.strPathFileName;
        info.strLocalPathFileName = DeviceCopyCommon.ExportPathToImportPath( strPathFileName );
        info.lSize = desc.lFileSize;
        // Each task gets its own generated UUID, which identifies it in
        // OnDeviceCopyClientSingleTaskResult.
        info.uuidTask = new AlgoUUID();
        info.uuidTask.generate();
        list.add( info );
        return info;
    }

    /**
     * True when the mask shares a bit with the BAK_TYPE_MASK entry at the type's GetValue index.
     */
    private boolean IsExistBackupType( long lMask, Common.BAK_TYPE eType )
    {
        return ( ( Common.BAK_TYPE_MASK[eType.GetValue()] & lMask ) != 0 );
    }

    // 重建纯UDP链接不能马上建立，必须等到连接 上一次链接 释放完毕
    // 手机或PAD等不同设备耗时也不同，简单使用WAIT_TIME模式
    private synchronized void RebuildANLink()
    {
        // Without a local IP for port 13826, the wait flag makes OnExecute retry after more than
        // 1000. With an IP, the new address is reported, any old link is released, and a
        // synchronous UDP link is created. A null result also sets the wait flag, so the method
        // repeats until a link exists.
        if( !m_bInitialized ) { return; }

        String strIP = Util.GetIPString( 13826 );
        if( strIP == null )
        {
            m_bWaitRebuildANLink = true;
            return;
        }

        m_LogicCB.OnDeviceCopyClientChangeIP( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, strIP );


        if( m_ANLink != null )
        {
            m_AN.releaseLink( m_ANLink );
        }

        ANLinkDesc descANLink = new ANLinkDesc();
        descANLink.reset();
        descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
        descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
        descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
        descANLink.m_nSendDataCacheTime = 0;  // 0 for never cache
        descANLink.m_callback = new InternalANLinkCallBack();  // 设置内部回调对象，一些内部对象间沟通
        m_ANLink = m_AN.createLink( descANLink );

        m_bWaitRebuildANLink = m_ANLink == null;
    }


    /**
     * Blocks the calling worker in 50 ms sleeps for as long as the state is SUSPEND. It returns
     * true only for WORK, so INTERRUPT or INVALID makes every loop that calls it stop.
     */
    @Override
    public boolean CheckNeedKeepWorking()
    {
        while( m_eWorkState == Common.WORK_STATE.SUSPEND )
        {
            try
            {
                Thread.sleep( 50 );
            }
            catch( InterruptedException e )
            {
                e.printStackTrace();
            }
        }

        if( m_eWorkState != Common.WORK_STATE.WORK )
        {
            return false;
        }

        return true;
    }


    /**
     * Adds the current SSID to the skip list once, clears it so the next TryLinkHotPot scans
     * again, and clears the connected flag. The lock on the skip list coordinates with the scan
     * receiver, which reads the list and writes the SSID under the same lock.
     */
    private void SkipCurrentConnect()
    {
        synchronized( m_listSkipHotPotSSID )
        {
            synchronized( m_strConnectHotPotSSID )
            {
                if( m_strConnectHotPotSSID != null &&
                    m_listSkipHotPotSSID.indexOf( m_strConnectHotPotSSID ) == -1 )
                {
                    m_listSkipHotPotSSID.add( m_strConnectHotPotSSID );
                }
                m_strConnectHotPotSSID = null;
            }
        }
        m_bConnectToHotPot = false;
    }




    /**
     * Acts only in WAIT_SCAN_NETWORK. It picks the first result whose SSID contains the marker and
     * is not in the skip list, then returns to the previous step in every case. If nothing
     * matches, the SSID stays null and the next retry scans again. It stays registered until
     * Release.
     */
    public class WifiScanListener extends BroadcastReceiver
    {
        public boolean  m_bReigstered = false;

        @Override
        public void onReceive( Context context, Intent intent )
        {
            if( intent.getAction().equalsIgnoreCase( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION ) )
            {
                if( m_eStep == CLIENT_STEP.WAIT_SCAN_NETWORK )
                {
                    synchronized( m_listSkipHotPotSSID )
                    {

                        m_strConnectHotPotSSID = null;
                        WifiManager wifimanager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
                        List<ScanResult> listResult = wifimanager.getScanResults();
                        for (ScanResult result : listResult)
                        {
                            if (result.SSID != null && result.SSID.contains("202BackupWIFIHotpot"))
                            {
                                boolean bNeedSkip = false;
                                for( String strSkipItem : m_listSkipHotPotSSID )
                                {
                                    if( strSkipItem.equals( result.SSID ) )
                                    {
                                        bNeedSkip = true;
                                        break;
                                    }
                                }
                                if( !bNeedSkip )
                                {
                                    m_strConnectHotPotSSID = result.SSID;
                                    break;
                                }
                            }
                        }

                        SetStep( m_eLastStep );
                    }
                }
            }
        }
    }

    public class EnableWifiListener extends BroadcastReceiver
    {
        public boolean m_bReigstered = false;

        @Override
        public void onReceive( Context context, Intent intent )
        {
            if( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( intent.getAction() ) )
            {
                // A missing state extra defaults to WIFI_STATE_DISABLING and is ignored. Only
                // WIFI_STATE_ENABLED during WAIT_ENABLE_WIFI ends the detour.
                switch( intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING ) )
                {
                case WifiManager.WIFI_STATE_ENABLED:
                    if( m_eStep == CLIENT_STEP.WAIT_ENABLE_WIFI )
                    {
                        SetStep( m_eLastStep );
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_DISABLED:
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_UNKNOWN:
                default:
                    break;
                }
            }
        }
    }

    /**
     * Registered when the scan step is entered. On CONNECTED to the chosen marker SSID during
     * WAIT_LINK_HOTPOT or the scan step, it sets the connected flag, remembers the BSSID and
     * rebuilds the link. It returns from WAIT_LINK_HOTPOT if that was the step. A connection to
     * any other network clears the flag. A disconnect from the remembered BSSID also clears it.
     */
    private class LinkHotPotListener extends BroadcastReceiver
    {
        public boolean m_bReigstered = false;

        private String m_strBSSID = null;

        @Override
        public void onReceive( Context context, Intent intent )
        {
            if( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals( intent.getAction() ) )
            {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra)
                {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    switch( state )
                    {
                    case CONNECTED:
                        WifiInfo wifiInfo = m_DCMgr.GetWifiHander().wifiManager.getConnectionInfo();
                        String SSID = wifiInfo.getSSID();
                        if (SSID.contains("202BackupWIFIHotpot"))
                        {
                            // Both forms are compared because WifiInfo.getSSID returns names
                            // wrapped in double quotes when they decode as UTF-8, while the stored
                            // SSID comes unquoted from the scan.
                            if( AlgoString.isEqual( m_strConnectHotPotSSID, SSID ) ||
                                AlgoString.isEqual( "\"" + m_strConnectHotPotSSID + "\"", SSID ) )
                            {
                                if( m_eStep == CLIENT_STEP.WAIT_LINK_HOTPOT ||
                                    m_eStep == CLIENT_STEP.SHAKE_HAND_SCAN_HOTPOT )
                                {
                                    m_bConnectToHotPot = true;
                                    m_strBSSID = wifiInfo.getBSSID();
                                    RebuildANLink();
                                    if (m_eStep == CLIENT_STEP.WAIT_LINK_HOTPOT)
                                    {
                                        SetStep(m_eLastStep);
                                    }
                                }
                            }
                        }
                        else if (m_bConnectToHotPot)
                        {
                            m_bConnectToHotPot = false;
                            if( m_eStep == CLIENT_STEP.WAIT_LINK_HOTPOT)
                            {
                                SetStep(m_eLastStep);
                            }
                        }
                        break;
                    case DISCONNECTED:
                        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                        if( m_strBSSID != null )
                        {
                            if( AlgoString.isEqual( bssid, m_strBSSID ) )
                            {
                                m_bConnectToHotPot = false;
                                if( m_eStep == CLIENT_STEP.WAIT_LINK_HOTPOT )
                                {
                                    SetStep(m_eLastStep);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * Reads m_ExterdParam when the thread runs rather than when it is created, so values set by
     * Start are used.
     */
    private class PrepareThread extends ThreadEx
    {
        public PrepareThread( String strThreadName )
        {
            super( strThreadName );
        }

        @Override
        public void run()
        {
            super.run();
            AsyncPrepare( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber );
        }
    }

    /**
     * Gives AsyncDeviceCopy the result of m_addrServerForAN.clone(). That method writes m_port on
     * the address it receives before sending WORK_END.
     */
    private class DeviceCopyThread extends ThreadEx
    {
        public DeviceCopyThread( String strThreadName )
        {
            super( strThreadName );
        }

        @Override
        public void run()
        {
            super.run();
            AsyncDeviceCopy( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_ExterdParam.arrRestoreMode, m_ExterdParam.nBackupTypeMask, m_ExterdParam.bNeedRestoreAppData, m_addrServerForAN.clone() );
        }
    }

}
