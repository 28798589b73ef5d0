/*
 * Runs the sending side of a device-to-device copy as a step machine that the caller drives by
 * calling OnExecute over and over. The sequence is: turn Wi-Fi off, open a hotspot, build a UDP
 * link on the hotspot address, wait for a client to announce itself, then wait for the user and
 * the client to confirm. After that a worker thread exports the selected data, writes a menu file
 * and starts a storage service, and OnExecute answers the client's messages. The tick thread and
 * the worker share m_eStep, m_eLastStep, m_eInterrupt and m_eEndReason, and SetStep is
 * synchronized so both can change steps. The callers must call Initialize before Start. Entering
 * INVALID reports the end and releases everything, so the next session needs Initialize again.
 */
package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASService;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASServiceDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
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
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

/**
 * Implements WorkingStepGetter so that the call-history and SMS exports, which receive this
 * object, can ask CheckNeedKeepWorking whether to keep going.
 */
public class DeviceCopyServer implements WorkingStepGetter
{

    /**
     * Tells the export worker why to stop. InternalInterrupt sets USER_INTERRUPT while the worker
     * is alive. AsyncExporting checks the value after each data type and each listed item, and
     * checks it again when deciding what to do on failure.
     */
    public enum EXPORT_INTERRUPT_REASON
    {
        INVALID         ,
        USER_INTERRUPT  ,       // 用户中断（关闭）
        CLIENT_REFUSE   ,       // 客户端拒绝
        COUNT           ,
    };

    /**
     * Steps of the server session, held in m_eStep. OnExecute switches on the current step, and a
     * "wait" step normally returns to m_eLastStep once its condition is met or its time runs out.
     */
    public enum SERVER_STEP
    {
        INVALID                 ,
        SHAKE_HAND_OPEN_HOTPOT  ,       // 打开热点握手阶段
        WAIT_ENABLE_WIFI        ,       // 等待打开WIFI
        WAIT_DISABLE_WIFI       ,       // 等待关闭WIFI
        WAIT_OPEN_HOTPOT        ,       // 等待打开热点结果
        WAIT_CLOSE_HOTPOT       ,       // 等待关闭热点结果
        WAIT_USER_COMFIRM       ,       // 等待用户确认连接
        WAIT_CLIENT_COMFIRM     ,       // 等待客户端确认连接
        PREPARE                 ,       // 准备数据
        PREPARE_EXPORTING       ,       // 正在导出数据
        DEVICE_COPY             ,       // 传捷阶段
        COUNT                   ,
        ;

        /**
         * Groups the steps that belong to the handshake. SetStep fires the handshake-end callback
         * once, when the step moves from one of these to any step outside the group.
         * WAIT_USER_COMFIRM is outside the group, so finding a client ends the handshake.
         */
        public static boolean   IsInShakeHandStep( SERVER_STEP eStep )
        {
            return      eStep == SHAKE_HAND_OPEN_HOTPOT
                    ||  eStep == WAIT_ENABLE_WIFI
                    ||  eStep == WAIT_DISABLE_WIFI
                    ||  eStep == WAIT_OPEN_HOTPOT
                    ||  eStep == WAIT_CLOSE_HOTPOT
                    ;
        }
    };

    /**
     * Adapts the export code's progress interface to LogicCallBack. Only the step, state,
     * backup-type and item-name setters are forwarded, and each forwards only when its value
     * actually changes. The numeric progress methods are no-ops and their getters return 0.
     */
    private class ExportProgress implements TaskProgressCallBack
    {
        /**
         * One instance is reused for the whole export; every change goes out through Notify.
         */
        private ProgressParam m_progressParam = new ProgressParam();

        public  ExportProgress()
        {

        }

        @Override
        public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips)
        {
            if( m_progressParam.eStep != eTips )
            {
                m_progressParam.eStep = eTips;
                Notify();
            }
        }

        @Override
        public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips)
        {
            if( m_progressParam.eState != eTips )
            {
                m_progressParam.eState = eTips;
                Notify();
            }
        }

        @Override
        public void SetBakType(Common.BAK_TYPE eType)
        {
            if( m_progressParam.eBakType != eType )
            {
                m_progressParam.eBakType = eType;
                Notify();
            }
        }

        @Override
        public void SetItemNameString(String strFileName)
        {
            // Compared through AlgoString rather than ==, so a new String with the same text does
            // not trigger a notification.
            if( false == AlgoString.isEqual( m_progressParam.strItemName, strFileName))
            {
                m_progressParam.strItemName = strFileName;
                Notify();
            }
        }

        @Override
        public void SetTotalProgress(long lTotalPgr) {}

        @Override
        public long GetTotalProgress()  { return 0; }

        @Override
        public void ForwardTotalProgress(long lForwardPgr) {}

        @Override
        public void SetCurrentProgress(long lCurPgr) {}


        @Override
        public long GetCurrentProgress()    { return 0; }

        @Override
        public void ForwardCurProgress(long lForwardPgr) {}

        @Override
        public void BeginTrans()    {}

        @Override
        public void EndTrans()  {}

        /**
         * Runs on the thread that called the setter, which during export is the ServerThread. The
         * listener receives the result of Clone() rather than the live m_progressParam.
         */
        public void Notify()
        {
            m_LogicCB.OnDeviceCopyServerPrepareProgerss( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_progressParam.Clone() );
        }
    };

    /**
     * Watches Wi-Fi state broadcasts. It reacts only to WIFI_STATE_DISABLED while the server waits
     * in WAIT_DISABLE_WIFI, and then returns to the step that requested the change.
     * WAIT_ENABLE_WIFI has no branch here and ends only by the OnExecute timeout.
     */
    public class EnableWifiListener extends BroadcastReceiver
    {
        /**
         * Set before registration in Initialize, so that Release knows to unregister the receiver
         * exactly once.
         */
        public boolean  m_bRegistered = false;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
            {
                // A broadcast without the extra reads as 0, which is not WIFI_STATE_DISABLED, so
                // such a broadcast is ignored.
                switch( intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) )
                {
                    case WifiManager.WIFI_STATE_DISABLED:
                        if( m_eStep == SERVER_STEP.WAIT_DISABLE_WIFI )
                        {
                            // m_eLastStep is the step that was current when CheckWifiAndOpenIt was
                            // called, normally SHAKE_HAND_OPEN_HOTPOT, so the hotspot attempt
                            // resumes on the next tick.
                            SetStep( m_eLastStep );
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Caller-supplied identifiers and settings for the current session. Start fills them and
     * Initialize clears them. nExterdMask and nSerialNumber are passed back with every
     * LogicCallBack call.
     */
    private class  ExterdParam
    {
        public int nExterdMask      = 0;
        public int nSerialNumber    = 0;
        public String strName       = null;
        public DeviceCopyServerDesc descDeviceCopy;

        public void  Reset()
        {
            nExterdMask     = 0;
            nSerialNumber   = 0;
            strName         = null;
            descDeviceCopy  = null;
        }
    };

    /**
     * Worker thread that runs the export with the descriptor that Start stored. OnExecute creates
     * and starts it once, in the PREPARE step.
     */
    private class ServerThread extends ThreadEx
    {

        public ServerThread(String strThreadName)
        {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();

            AsyncExporting( m_ExterdParam.descDeviceCopy );
        }
    };

    /**
     * Timeouts and intervals below are compared against sums of the lDeltaTime values passed to
     * OnExecute.
     */
    private final static int    OPEN_HOTPOT_OUT_TIME            = 1000 * 10 ;
    private final static int    ENABLE_WIFI_OUT_TIME            = 1000 * 10 ;
    private final static int    CLOSE_HOTPOT_OUT_TIME           = 1000 * 10 ;
    /**
     * Polling interval for the hotspot state in both WAIT_OPEN_HOTPOT and WAIT_CLOSE_HOTPOT. The
     * state is checked once the summed deltas exceed 500.
     */
    private final static int    CHECK_OPEN_HOTPOT_RESULT_TIME   = 500       ;
    /**
     * While no local IP is available, RebuildANLink is retried each time more than 1000 has
     * accumulated.
     */
    private final static int    TRY_REBUILD_ANLINK_OUT_TIME     = 1000      ;
    /**
     * Minimum gap between two menu messages sent to the client in WAIT_CLIENT_COMFIRM.
     */
    private final static int    SEND_MENU_PATH_FILE_NAME_TIME   = 200       ;

    private DeviceCopyManager           m_DCMgr                 ;
    /**
     * Hotspot name passed to StartWifiAp.
     */
    private String                      AP_NAME                 = "202BackupWIFIHotpot";
    private AN                          m_AN                    ;
    private ANLink                      m_ANLink                ;
    /**
     * Address of the current client. RecvClient resets it before each receive, and every send to
     * the client and every recv in later steps uses it.
     */
    private ANAddress                   m_addrClient            ;
    private ASService                   m_ASService             ;
    private boolean                     m_bInitialized          = false;
    /**
     * While true, OnExecute skips all step handling and only retries RebuildANLink.
     */
    private boolean                     m_bWaitRebuildANLink    ;
    /**
     * Set only when this class started the hotspot, so Release closes only a hotspot it opened.
     */
    private boolean                     m_bOpenHotPot           ;
    private Context                     m_Context               ;
    private LogicCallBack               m_LogicCB               ;
    private ExportProgress              m_ExportPgr             ;
    private EXPORT_INTERRUPT_REASON     m_eInterrupt            ;
    private EnableWifiListener          m_EnableWifiListener    ;
    private SERVER_STEP                 m_eStep                 ;
    /**
     * Previous step, recorded by SetStep. It is the target of every "go back" transition. Example:
     * SHAKE_HAND_OPEN_HOTPOT to WAIT_OPEN_HOTPOT sets it to SHAKE_HAND_OPEN_HOTPOT, and going back
     * then sets it to WAIT_OPEN_HOTPOT.
     */
    private SERVER_STEP                 m_eLastStep             ;
    /**
     * Elapsed-time accumulator for whichever step is current. Most branches reset it to 0 when
     * their interval or timeout fires.
     */
    private long                        m_lOnExecuteDeltaTime   ;
    private long                        m_lCheckHotPotDeltaTime ;
    /**
     * Single receive buffer reused by every recv call. Messages are decoded from its first nLength
     * bytes only.
     */
    private byte[]                      m_arrBuffer             ;
    /**
     * End reason reported to OnDeviceCopyServerEnd. Any value other than INVALID also makes
     * CheckNeedKeepWorking return false.
     */
    private Common.DEVICE_COPY_END_REASON   m_eEndReason        ;
    private ExterdParam                 m_ExterdParam           ;
    private ServerThread                m_thdDeviceCopy         ;
    /**
     * IPs of clients that were declined by the user or that answered SKIP. RecvClient ignores
     * their announcements until Release clears the list.
     */
    private ArrayListEx<Integer>        m_listSkipIP            ;
    private PowerManager.WakeLock       m_wakeLock              ;

    /**
     * Only sets defaults. The network, storage service, receiver and wake lock are created in
     * Initialize.
     */
    public DeviceCopyServer( DeviceCopyManager mgr )
    {
        m_DCMgr                 = mgr;
        m_Context               = null;
        m_AN                    = null;
        m_ANLink                = null;
        m_addrClient            = new ANAddress();
        m_ASService             = null;
        m_bWaitRebuildANLink    = false;
        m_bOpenHotPot           = false;
        m_LogicCB               = null;
        m_ExportPgr             = null;
        m_EnableWifiListener    = new EnableWifiListener();
        m_eInterrupt            = EXPORT_INTERRUPT_REASON.INVALID;
        m_eStep                 = SERVER_STEP.INVALID;
        m_eLastStep             = SERVER_STEP.INVALID;
        m_lOnExecuteDeltaTime   = 0;
        m_lCheckHotPotDeltaTime = 0;
        m_arrBuffer             = new byte[512];
        m_eEndReason            = Common.DEVICE_COPY_END_REASON.INVALID;
        m_ExterdParam           = new ExterdParam();
        m_thdDeviceCopy         = null;
        m_listSkipIP            = null;
        m_wakeLock              = null;
    }

    /**
     * Prepares one session: creates the network object with four worker threads, starts it,
     * registers the Wi-Fi receiver and may take a wake lock. Returns false without changing
     * anything when already initialized. On success m_bInitialized becomes true, which is what
     * lets OnExecute do any work.
     */
    public boolean  Initialize( CoreLogic cl )
    {
        if( m_bInitialized )
            return false;

        // Clears the previous session's outcome, so CheckNeedKeepWorking returns true again for
        // this session.
        m_eInterrupt = EXPORT_INTERRUPT_REASON.INVALID;
        m_eEndReason = Common.DEVICE_COPY_END_REASON.INVALID;

        m_Context = cl.GetContext();
        m_ASService = new ASService();
        m_LogicCB = cl.GetLogicCallBack();
        m_ExportPgr = new ExportProgress();
        m_AN = new AN();
        ANDesc descAN = new ANDesc();
        descAN.reset();
        descAN.m_bMultiThread = 1;
        descAN.m_uWorkThreadCount = 4;

        // No link exists yet. RebuildANLink creates one once the hotspot is up and an IP is known.
        m_ANLink = null;
        m_addrClient.reset();
        m_bWaitRebuildANLink = false;
        m_bOpenHotPot = false;

        boolean bResult = true;
        bResult = m_AN.initialize(descAN);
        if (bResult)
        {
            bResult = m_AN.begin();
            // If begin fails, the initialized network is released, and bResult stays false for the
            // rest of the setup.
            if( !bResult )
            {
                m_AN.release();
            }
        }

        if( bResult )
        {
            m_eStep = SERVER_STEP.INVALID;
            m_eLastStep = SERVER_STEP.INVALID;
            m_lOnExecuteDeltaTime = 0;
            m_lCheckHotPotDeltaTime = 0;
            m_ExterdParam.Reset();
            m_thdDeviceCopy = null;
            m_listSkipIP = new ArrayListEx<Integer>();

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            m_EnableWifiListener.m_bRegistered = true;
            m_Context.registerReceiver(m_EnableWifiListener, filter);

            // The wake lock is taken only when the user setting asks for the screen to stay on.
            // Release frees it.
            if( AppMain.GetApplication().getLCC().getUserSharedPerfs().getScreenOn() )
            {
                m_wakeLock = ((PowerManager)m_Context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncRestore");
                m_wakeLock.acquire();
            }
        }

        m_bInitialized = bResult;
        return bResult;
    }

    public boolean  IsInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Tears down one session. It is called only from SetStep when entering INVALID, after the end
     * callback and file cleanup. It releases the wake lock, closes the hotspot only if this class
     * opened it and it is still on, restores the Wi-Fi state the manager saved, then frees the
     * link, network, storage service, receiver and skip list.
     */
    private void    Release()
    {

        if( m_wakeLock != null )
        {
            m_wakeLock.release();
            m_wakeLock = null;
        }

        if(    m_bOpenHotPot
            && m_DCMgr.GetWifiHander().IsWifiApEnabled() )
        {
            m_DCMgr.GetWifiHander().CloseWifiAp();
        }

        // Runs even when the hotspot was not opened here, so the saved Wi-Fi state is applied at
        // every session end.
        m_DCMgr.GetOldWifiWorkState().Apply();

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
                    m_AN.end();
                m_AN.release();
                m_AN = null;
            }
        }

        if( m_ASService != null )
        {
            if( m_ASService.isInitialized() )
            {
                if( m_ASService.isBegin() )
                    m_ASService.end();
                m_ASService.release();
            }
        }

        if( m_EnableWifiListener.m_bRegistered )
        {
            m_Context.unregisterReceiver( m_EnableWifiListener );
            m_EnableWifiListener.m_bRegistered = false;
        }

        // Clearing the skip list means a client declined in this session can be found again next
        // time.
        m_listSkipIP.clear();
        m_bInitialized = false;
    }

    /**
     * User-initiated stop. If a link exists, the client is told first with the same
     * WORK_END_INTERRUPT message the server itself accepts in DEVICE_COPY. The stop then proceeds
     * with SERVER_INTTERUPT as the end reason.
     */
    public void Interrupt()
    {
        if( m_ANLink != null )
        {
            m_ANLink.send( m_addrClient, "WORK_END_INTERRUPT".getBytes() );
        }

        InternalInterrupt( Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT );
    }

    /**
     * Records the end reason first, so CheckNeedKeepWorking turns false at once for exports in
     * progress. While the worker thread runs, it only raises m_eInterrupt and leaves the teardown
     * to AsyncExporting. Otherwise it cancels any pending link rebuild and ends the session at
     * once through SetStep(INVALID).
     */
    private void InternalInterrupt( Common.DEVICE_COPY_END_REASON eReason )
    {
        m_eEndReason = eReason;

        if(     m_thdDeviceCopy != null
                &&  m_thdDeviceCopy.isAlive() )
        {
            m_eInterrupt= EXPORT_INTERRUPT_REASON.USER_INTERRUPT;
        }
        else
        {
            m_bWaitRebuildANLink = false;
            SetStep( SERVER_STEP.INVALID );
        }
    }

    /**
     * The only place m_eStep changes. It is synchronized because the tick thread, the broadcast
     * receiver and the export worker all call it. Calling it with the current step does nothing,
     * so no callback fires twice.
     */
    public synchronized void SetStep( SERVER_STEP eStep )
    {
        if( m_eStep != eStep )
        {
            if(     SERVER_STEP.IsInShakeHandStep( m_eStep )
                    &&  false == SERVER_STEP.IsInShakeHandStep( eStep ) )
            {
                // The success flag is whether a client address was captured. Example:
                // SHAKE_HAND_OPEN_HOTPOT to WAIT_USER_COMFIRM after RecvClient has filled
                // m_addrClient reports true.
                m_LogicCB.OnDeviceCopyServerShakeHandEnd( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_addrClient.m_ip != 0 );
            }

            m_eLastStep = m_eStep;
            m_eStep = eStep;

            // Entering INVALID reports the end with m_eEndReason, deletes exported files and
            // releases all resources, in that order.
            if( eStep == SERVER_STEP.INVALID )
            {
                m_LogicCB.OnDeviceCopyServerEnd( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_eEndReason );

                CleanExportFile();
                Release();            }
        }
    }

    /**
     * Applies the user's decision on a found client, and does so only while the server is in
     * WAIT_USER_COMFIRM. A rejection puts a client with a known port on the skip list and returns
     * to the previous step, normally the handshake. An acceptance moves on to asking the client to
     * confirm.
     */
    public void AcceptClient( boolean bAccept )
    {
        if( m_eStep == SERVER_STEP.WAIT_USER_COMFIRM )
        {
            if( false == bAccept )
            {
                if( m_addrClient.m_port != 0 )
                {
                    m_listSkipIP.add( m_addrClient.m_ip );
                }

                SetStep( m_eLastStep );
            }
            else
            {
                SetStep( SERVER_STEP.WAIT_CLIENT_COMFIRM );
            }
        }
    }

    /**
     * Begins a session after Initialize, because the handshake-start callback needs m_LogicCB. The
     * first SetStep fires no callback, so filling m_ExterdParam after it is harmless.
     */
    public void Start( int nExterdMask, int nSerialNumber, String strMyName, DeviceCopyServerDesc descSet )
    {
        SetStep( SERVER_STEP.SHAKE_HAND_OPEN_HOTPOT );
        m_LogicCB.OnDeviceCopyServerShakeHandStart( nExterdMask, nSerialNumber );

        m_ExterdParam.nExterdMask       = nExterdMask;
        m_ExterdParam.nSerialNumber     = nSerialNumber;
        m_ExterdParam.strName           = strMyName;
        m_ExterdParam.descDeviceCopy    = descSet;

        WifiCommon.WifiHandler wifihandler = m_DCMgr.GetWifiHander();
        // A hotspot that is already on is closed first. m_eLastStep is then
        // SHAKE_HAND_OPEN_HOTPOT, so the step machine resumes the handshake once the hotspot
        // reports off.
        if( wifihandler.IsWifiApEnabled() )
        {
            wifihandler.CloseWifiAp();
            SetStep( SERVER_STEP.WAIT_CLOSE_HOTPOT );
        }
    }

    /**
     * Advances the step machine by one tick. lDeltaTime is added to the current step's
     * accumulator, and the timeouts compare against the sums. It does nothing until Initialize has
     * succeeded, and again after Release.
     */
    public void OnExecute(long lDeltaTime)
    {
        if( false == m_bInitialized )
            return;

        // Example: with deltas of 300, the accumulator reaches 1200 on the fourth tick, which
        // exceeds 1000, so the rebuild is retried and the accumulator restarts at 0.
        if( m_bWaitRebuildANLink )
        {
            m_lOnExecuteDeltaTime += lDeltaTime;
            if( m_lOnExecuteDeltaTime > TRY_REBUILD_ANLINK_OUT_TIME )
            {
                RebuildANLink();
                m_lOnExecuteDeltaTime = 0;
            }
            return;
        }

        switch( m_eStep )
        {
            case SHAKE_HAND_OPEN_HOTPOT:
                        // TryOpenHotPot returns true only when Wi-Fi is off and the hotspot is
                        // already up. Only then is the link polled for a client announcement.
                        if( TryOpenHotPot() )
                        {
                            RecvClient();
                            // The 100 sleep throttles polling while no client has appeared. It
                            // blocks the thread that calls OnExecute.
                            if( m_eStep == SERVER_STEP.SHAKE_HAND_OPEN_HOTPOT )
                            {
                                try{ Thread.sleep(100);} catch ( InterruptedException e) { e.printStackTrace(); }
                            }
                        }
                        break;
            case WAIT_OPEN_HOTPOT:
                        m_lOnExecuteDeltaTime += lDeltaTime;

                        // Once more than 10000 has accumulated without the hotspot coming up, the
                        // server returns to the handshake, which tries to open it again.
                        if( m_lOnExecuteDeltaTime > OPEN_HOTPOT_OUT_TIME )
                        {
                            SetStep( m_eLastStep );
                            m_lOnExecuteDeltaTime = 0;
                        }
                        else
                        {
                            m_lCheckHotPotDeltaTime += lDeltaTime;
                            if( m_lCheckHotPotDeltaTime > CHECK_OPEN_HOTPOT_RESULT_TIME )
                            {
                                // When the hotspot is up, the link is rebuilt on the hotspot's
                                // address before going back, so RecvClient has a link to listen
                                // on.
                                if( m_DCMgr.GetWifiHander().IsWifiApEnabled() )
                                {
                                    RebuildANLink();
                                    SetStep( m_eLastStep );
                                }
                                m_lCheckHotPotDeltaTime = 0;
                            }
                        }
                        break;
            case WAIT_CLOSE_HOTPOT:
                        m_lOnExecuteDeltaTime += lDeltaTime;

                        // After the 10 s limit, the close request is sent again and the timer
                        // restarts, so the AP state is polled again afterwards.
                        if( m_lOnExecuteDeltaTime > CLOSE_HOTPOT_OUT_TIME )
                        {
                            m_DCMgr.GetWifiHander().CloseWifiAp();
                            m_lOnExecuteDeltaTime = 0;
                        }
                        else
                        {
                            m_lCheckHotPotDeltaTime += lDeltaTime;
                            if( m_lCheckHotPotDeltaTime > CHECK_OPEN_HOTPOT_RESULT_TIME )
                            {
                                // Once the hotspot reports off, the server returns to the step
                                // that started the close.
                                if( false == m_DCMgr.GetWifiHander().IsWifiApEnabled() )
                                {
                                    SetStep( m_eLastStep );
                                }
                                m_lCheckHotPotDeltaTime = 0;
                            }
                        }
                        break;
            case WAIT_ENABLE_WIFI:
            case WAIT_DISABLE_WIFI:
                        m_lOnExecuteDeltaTime += lDeltaTime;

                        // Enabling Wi-Fi is detected only by this timeout. Example: after more
                        // than 10000 the server goes back to the handshake, which checks the Wi-Fi
                        // state again.
                        if( m_lOnExecuteDeltaTime > ENABLE_WIFI_OUT_TIME )
                        {
                            SetStep( m_eLastStep );
                            m_lOnExecuteDeltaTime = 0;
                        }
                        break;
            case WAIT_CLIENT_COMFIRM:   // 服务器试图与用户客户端通信阶段，客户端在收到这个数据得返回状态（ACCEPT/SKIP）来表达意图
                        // This step has no timeout. It repeats the request every 200 or more until
                        // the client answers ACCEPT or SKIP or the session is interrupted, and any
                        // other reply is ignored.
                        m_lOnExecuteDeltaTime += lDeltaTime;
                        if(     m_ANLink != null
                                &&  m_lOnExecuteDeltaTime >= SEND_MENU_PATH_FILE_NAME_TIME )
                        {
                            Util.MakeSureExistPathAndNoExistFile( DeviceCopyCommon.DEVICE_COPY_AS_RIGHT_PATH );

                            // Message layout: own name, '?', receive path, '?', menu file name.
                            // Example: the name "A" gives "A?<path>?<menu file>".
                            String strContent = String.format( "%s%s%s%s%s"
                                    , m_ExterdParam.strName
                                    , "?"
                                    , DeviceCopyCommon.DEVICE_COPY_AS_RIGHT_PATH
                                    , "?"
                                    , DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME
                            );
                            m_ANLink.send( m_addrClient, strContent.getBytes() );
                            // The reply is read right after the send into the shared buffer, and
                            // only the first nLength bytes are decoded.
                            int nLength = m_ANLink.recv( m_addrClient, m_arrBuffer );

                            if( nLength > 0 )
                            {
                                String strContent1 = new String( m_arrBuffer, 0, nLength );
                                if( strContent1.equals( "ACCEPT" ) )
                                {
                                    m_LogicCB.OnDeviceCopyServerClientAccept( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, true );
                                    // Entering PREPARE makes the next tick start the export
                                    // worker.
                                    SetStep( SERVER_STEP.PREPARE );
                                }
                                else if( strContent1.equals( "SKIP" ) )
                                {
                                    // The client is skipped only when a port was captured. The
                                    // handshake then resumes and ignores this IP from then on.
                                    if( m_addrClient.m_port !=  0 )
                                    {
                                        m_listSkipIP.add( m_addrClient.m_ip );
                                    }
                                    m_LogicCB.OnDeviceCopyServerClientAccept( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, false );
                                    SetStep( SERVER_STEP.SHAKE_HAND_OPEN_HOTPOT );
                                }
                            }

                            m_lOnExecuteDeltaTime = 0;
                        }
                        break;

            // Starts the worker and leaves PREPARE in the same tick, so each PREPARE starts
            // exactly one worker.
            case PREPARE:   // 服务器启动导出数据线程
                        m_thdDeviceCopy = new ServerThread( "DeviceCopyServer" );
                        m_thdDeviceCopy.start();
                        SetStep( SERVER_STEP.PREPARE_EXPORTING );
                        break;
            // The worker changes the step itself, through the synchronized SetStep, when the
            // export ends.
            case PREPARE_EXPORTING: // 服务器等待导出数据线程完成

                        break;
            // Serves the client's control messages while it pulls files from the storage service.
            // Every received message resets the idle timer. After more than 20000 with nothing
            // received, the session ends with CLIENT_LOST.
            case DEVICE_COPY:
                        if( m_ANLink != null )
                        {
                            m_lOnExecuteDeltaTime += lDeltaTime;

                            int nLength = m_ANLink.recv( m_addrClient, m_arrBuffer );
                            if( nLength > 0 )
                            {
                                String strContent = new String( m_arrBuffer, 0, nLength );
                                // WORK_START only reports the start; the next three messages end
                                // the session or answer it.
                                if( strContent.equals( "WORK_START" ) )
                                {
                                    m_LogicCB.OnDeviceCopyServerStart( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber );
                                }
                                else if( strContent.equals( "WORK_END" ) )
                                {
                                    InternalInterrupt( Common.DEVICE_COPY_END_REASON.WORK_COMPLETE );
                                }
                                else if( strContent.equals( "WORK_END_INTERRUPT" ) )
                                {
                                    InternalInterrupt( Common.DEVICE_COPY_END_REASON.CLIENT_INTTERUPT );
                                }
                                else if( strContent.equals( "HI" ) )
                                {
                                    // HI is answered with HEY, and receiving it also resets the
                                    // idle timer.
                                    m_ANLink.send( m_addrClient, "HEY".getBytes() );
                                }
                                m_lOnExecuteDeltaTime = 0;
                            }
                            else
                            {
                                if( m_lOnExecuteDeltaTime > 20 * 1000 )
                                {
                                    InternalInterrupt( Common.DEVICE_COPY_END_REASON.CLIENT_LOST );
                                    m_lOnExecuteDeltaTime = 0;
                                }
                            }
                        }
                        break;
            // Nothing happens here; only AcceptClient leaves this step.
            case WAIT_USER_COMFIRM:

                        break;
            default:

                        break;
        }
    }

    /**
     * Listens for a client announcement. The client address is reset first so that an old sender
     * is never reused. Packets from skipped IPs are dropped. A packet is accepted only when it
     * starts with "NAME#", and the rest is the client name: "NAME#Phone" reports "Phone" and moves
     * to WAIT_USER_COMFIRM.
     */
    private void    RecvClient()
    {
        if( m_ANLink != null )
        {
            m_addrClient.reset();
            int nLength = m_ANLink.recv( m_addrClient, m_arrBuffer );
            if( nLength > 0 )
            {
                boolean bSkip = false;

                for( Integer tempIP : m_listSkipIP )
                {
                    if( tempIP == m_addrClient.m_ip )
                    {
                        bSkip = true;
                        break;
                    }
                }

                if( bSkip )
                {
                    return;
                }

                String strClientName = new String( m_arrBuffer, 0, nLength );
                if( strClientName.startsWith( "NAME#" ) )
                {
                    SetStep( SERVER_STEP.WAIT_USER_COMFIRM );
                    m_LogicCB.OnDeviceCopyServerFindClient( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, m_addrClient.toString(), strClientName.substring( "NAME#".length() ) );
                }
            }
        }
    }

    /**
     * bNeedOpen is the Wi-Fi state wanted. Returns true when Wi-Fi already matches it. Otherwise
     * it requests the change, registers the receiver, moves to the matching wait step and returns
     * false, so the caller stops for this tick.
     */
    private boolean CheckWifiAndOpenIt( boolean bNeedOpen )
    {
        WifiCommon.WifiHandler wifihandler = m_DCMgr.GetWifiHander();

        boolean bSucceeded = true;

        if( wifihandler.IsWifiEnable() != bNeedOpen )
        {
            wifihandler.EnableWifi( bNeedOpen );
            IntentFilter filter = new IntentFilter();
            filter.addAction( WifiManager.WIFI_STATE_CHANGED_ACTION );
            m_Context.registerReceiver( m_EnableWifiListener, filter );
            SetStep( bNeedOpen ? SERVER_STEP.WAIT_ENABLE_WIFI : SERVER_STEP.WAIT_DISABLE_WIFI );
            bSucceeded = false;
        }

        return bSucceeded;
    }

    /**
     * Returns true only when Wi-Fi is off and the hotspot is already enabled. In every other case
     * it returns false, after either starting the hotspot or logging the state.
     */
    private boolean TryOpenHotPot()
    {
        if( false == CheckWifiAndOpenIt( false ) )
            return false;

        WifiCommon.WifiHandler wifiHandler = m_DCMgr.GetWifiHander();

        if( wifiHandler.IsWifiApEnabled() )
        {
            return true;
        }

        // The hotspot is started only when GetWifiApState returns one of the four listed values.
        // Any other value is logged, and the next handshake tick tries again.
        int nState = wifiHandler.GetWifiApState();
        if(         nState != 1
                &&  nState != 4
                &&  nState != 11
                &&  nState != 14 )
        {
            Lg.e( "DeviceCopyServer::TryOpenHotPot(): AP is enable, but no state error, state :" + nState );
        }
        else
        {
            // The step is set before StartWifiAp, so m_eLastStep is SHAKE_HAND_OPEN_HOTPOT when
            // the wait ends.
            SetStep( SERVER_STEP.WAIT_OPEN_HOTPOT );
            wifiHandler.StartWifiAp( AP_NAME );
            m_bOpenHotPot = true;
        }

        return false;
    }

    /**
     * Runs on the ServerThread. It exports or lists each data type selected in nTypeMask into a
     * menu description, writes the menu file and starts the storage service on this device's
     * address. It reports start and end through LogicCallBack, then sets the next step from the
     * outcome.
     */
    private void    AsyncExporting( DeviceCopyServerDesc descDeviceCopy )
    {
        String  strIP = Util.GetIPString( 4678 );
        if( strIP == null )
            return ;
        ANAddress   addrSelf = new ANAddress();
        addrSelf.fromString( strIP );

        m_LogicCB.OnDeviceCopyServerPrepareStart( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber );

        boolean                 bResult = false;
        m_ExportPgr.SetStepTips( ProgressParam.PROGRESS_TIPS.STEP_EXPORT );

        MenuFile.MenuDesc descXML = new MenuFile.MenuDesc();

// Leaving this block early skips the menu dump and the service start, so bResult stays false and
// the interrupt reason decides the next step.
E_T_X_P :
        {
        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[1] ) > 0 )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.CONTACT );

            String      strExportPath = DeviceCopyCommon.GetExportPathFileName( Common.BAK_TYPE.CONTACT );
            // An export result of -1 leaves the menu entry null. The interrupt check after it runs
            // either way.
            if( ContactCommon.ExportFile( m_Context, strExportPath, m_ExportPgr ) != -1 )
            {
                descXML.descContact = new MenuFile.SingleFileDesc();
                FillFileInfo( descXML.descContact, strExportPath );
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[2] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.HISTORY_CALL );

            String      strExportPath = DeviceCopyCommon.GetExportPathFileName( Common.BAK_TYPE.HISTORY_CALL );
            // Passing this lets the export poll CheckNeedKeepWorking and stop early after an
            // interrupt.
            if( HistoryCallCommon.ExportFile( m_Context, strExportPath, this, m_ExportPgr ) != -1 )
            {
                descXML.descHistoryCall = new MenuFile.SingleFileDesc();
                FillFileInfo( descXML.descHistoryCall, strExportPath );
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[3] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.HISTORY_SMS );

            String  strExportPath = DeviceCopyCommon.GetExportPathFileName( Common.BAK_TYPE.HISTORY_SMS );
            if( HistorySMSCommon.ExportFile( m_Context, strExportPath, this, m_ExportPgr ) != -1 )
            {
                descXML.descHistorySMS = new MenuFile.SingleFileDesc();
                FillFileInfo( descXML.descHistorySMS, strExportPath );
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[5] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.WIFI );

            String      strExportPath = DeviceCopyCommon.GetExportPathFileName( Common.BAK_TYPE.WIFI );
            if( WifiCommon.ExportFile( m_Context, strExportPath, m_ExportPgr ) == true )
            {
                descXML.descWifi = new MenuFile.SingleFileDesc();
                FillFileInfo( descXML.descWifi, strExportPath );
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[7] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.RINGTONE );

            descXML.listRingtoneDesc = new ArrayListEx<MenuFile.SingleRingtoneFileDesc>();
            // Only existing regular files are listed, so missing ringtones are left out of the
            // menu.
            for( DeviceCopyServerDesc.RingtoneInfo temp : descDeviceCopy.listRingtonePathFileName )
            {
                File file = new File( temp.strPathFileName );
                if( false == ( file.isFile() && file.exists() ) )
                    continue;

                MenuFile.SingleRingtoneFileDesc descTemp = new MenuFile.SingleRingtoneFileDesc();
                FillFileInfo( descTemp, temp.strPathFileName );
                descTemp.nRingtoneType = temp.nType;
                descXML.listRingtoneDesc.add( descTemp );
                m_ExportPgr.SetItemNameString( temp.strPathFileName );
                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break;
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[10] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.MUSIC );
            descXML.listMusicDesc = new ArrayListEx<MenuFile.SingleFileDesc>();
            // Music, picture and video paths are listed without an existence check. A missing file
            // gets size 0 from FillFileInfo.
            for( String temp : descDeviceCopy.listMusicPathFileName )
            {
                MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                FillFileInfo( descTemp, temp );
                descXML.listMusicDesc.add( descTemp );
                m_ExportPgr.SetItemNameString( descTemp.strPathFileName );
                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break;
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[11] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.PICTURE );
            descXML.listPictureDesc = new ArrayListEx<MenuFile.SingleFileDesc>();
            for( String temp : descDeviceCopy.listPicturePathFileName )
            {
                MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                FillFileInfo( descTemp, temp );
                descXML.listPictureDesc.add( descTemp );
                m_ExportPgr.SetItemNameString( descTemp.strPathFileName );
                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break;
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[12] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.VIDEO );
            descXML.listVideoDesc = new ArrayListEx<MenuFile.SingleFileDesc>();
            for( String temp : descDeviceCopy.listVideoPathFileName )
            {
                MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                FillFileInfo( descTemp, temp );
                descXML.listVideoDesc.add( descTemp );
                m_ExportPgr.SetItemNameString( descTemp.strPathFileName );
                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break;
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[13] ) > 0  )
        {
            m_ExportPgr.SetBakType( Common.BAK_TYPE.WALL_PAPER );
            String      strExportPath = DeviceCopyCommon.GetExportPathFileName( Common.BAK_TYPE.WALL_PAPER );
            if( WallPaperCommon.ExportFile( m_Context, strExportPath, m_ExportPgr ) == true )
            {
                descXML.descWallPaper = new MenuFile.SingleFileDesc();
                FillFileInfo( descXML.descWallPaper, strExportPath );
            }
            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;
        }

        if( ( descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[14] ) > 0  )
        {
            // 导出APP安装包
            m_ExportPgr.SetBakType( Common.BAK_TYPE.APP );
            descXML.listAppApkDesc = new ArrayListEx<MenuFile.SingleAppFileDesc>();
            int nMaxCount1 = descDeviceCopy.listAppApkPathFileName.size();
            int nMaxCount2 = descDeviceCopy.listAppPackageName.size();
            // APK paths and package names are paired by index up to the shorter list. Example: 3
            // APK paths and 2 package names give 2 entries.
            for( int nIndex = 0; nIndex < nMaxCount1 && nIndex < nMaxCount2; ++nIndex )
            {
                MenuFile.SingleAppFileDesc descTemp = new MenuFile.SingleAppFileDesc();
                FillFileInfo( descTemp, descDeviceCopy.listAppApkPathFileName.get( nIndex ) );
                descTemp.strPackageName = descDeviceCopy.listAppPackageName.get( nIndex );
                descXML.listAppApkDesc.add( descTemp );
                m_ExportPgr.SetItemNameString( descTemp.strPathFileName );
                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break;
            }

            if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                break E_T_X_P;

            // 导出APP配置
            if( descDeviceCopy.bIncludeAppData )
            {
                descXML.listAppDataDesc = new ArrayListEx<MenuFile.SingleFileDesc>();

                for( String temp : descDeviceCopy.listAppPackageName )
                {
                    MenuFile.SingleFileDesc     descTemp      = null;
                    String      strExportPath = DeviceCopyCommon.GetAppDataExportPathFileName( temp );
                    if( AppCommon.ExportFile( m_Context, temp, strExportPath, m_ExportPgr ) == true )
                    {
                        descTemp = new MenuFile.SingleFileDesc();
                        FillFileInfo( descTemp, strExportPath );
                    }
                    // A null entry is added when an export fails, so entry i still belongs to
                    // package i.
                    descXML.listAppDataDesc.add( descTemp );
                    if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                        break;
                }

                if( m_eInterrupt != EXPORT_INTERRUPT_REASON.INVALID )
                    break E_T_X_P;
            }
        }

        m_ExportPgr.SetItemNameString( DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME );
        // The storage service starts only after the menu file is written. With root "./", the self
        // address and at most 4 connections, it serves the exported files to the client.
        if(     MenuFile.DumpToFile( descXML, DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME ) )
        {
            ASServiceDesc     desc = new ASServiceDesc();
            desc.reset();
            desc.userobj        = addrSelf;
            desc.nMaxConnCount  = 4;
            desc.strRootPath    = "./";

            if(     m_ASService.initialize( desc )
                &&  m_ASService.begin() )
            {
                bResult = true;
            }
            else
            {
                bResult = false;
            }
        }

        m_ExportPgr.SetItemNameString( "Export complete." );
        }

        // The end of preparation is reported for success, failure and interrupt alike, with
        // bResult telling them apart.
        m_LogicCB.OnDeviceCopyServerPrepareEnd( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, bResult );
        if( bResult )
        {
            // 导出成功
            SetStep( SERVER_STEP.DEVICE_COPY );
        }
        else
        {
            switch( m_eInterrupt )
            {
                case USER_INTERRUPT:
                    // An end reason that is already set, such as SERVER_INTTERUPT from Interrupt,
                    // is kept. Only when none is set is the end reported as SERVER_EXCEPTION.
                    if( m_eEndReason == Common.DEVICE_COPY_END_REASON.INVALID )
                        m_eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
                    SetStep( SERVER_STEP.INVALID );
                    break;
                case CLIENT_REFUSE:
                    SetStep( SERVER_STEP.SHAKE_HAND_OPEN_HOTPOT );
                    break;
                // With no interrupt reason set, the step is left as it is.
                default:
                    break;
            }
        }
    }

    private void CleanExportFile()
    {
        // Export files are deleted only when the Debug flag allows it. SetStep calls this just
        // before Release.
        if( Debug.bRemoveExportFile )
            Util.DeletePath( new File( Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/" ) );
    }

    /**
     * Records the path and its size. File.length returns 0 for a path that does not exist.
     */
    private void FillFileInfo( MenuFile.SingleFileDesc desc, String strPathFileName )
    {
        desc.strPathFileName = strPathFileName;
        desc.lFileSize = new File( strPathFileName ).length();
    }

    //-----------------------------------------------------------------

    private synchronized void RebuildANLink()
    {
        // Creates a fresh UDP link on the current local IP and reports the IP to LogicCallBack. It
        // is synchronized because both the hotspot check and the retry path in OnExecute call it.
        try
        {
            if( m_bInitialized == false )
                return ;

            String strIP = Util.GetIPString( 13826 );
            if( strIP == null )
            {
                // With no IP yet, the wait flag makes OnExecute retry every time more than 1000
                // has accumulated.
                m_bWaitRebuildANLink = true;
                return;
            }

            m_LogicCB.OnDeviceCopyServerChangeIP( m_ExterdParam.nExterdMask, m_ExterdParam.nSerialNumber, strIP );
            // The old link is released before the new one is created, so only one link exists at a
            // time.
            if( m_ANLink != null )
            {
                m_AN.releaseLink( m_ANLink );
            }

            ANLinkDesc  descANLink = new ANLinkDesc();
            descANLink.reset();
            descANLink.m_alf                    = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
            descANLink.m_smode                  = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
            descANLink.m_rmode                  = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
            descANLink.m_nSendDataCacheTime     = 0;
            descANLink.m_callback               = new InternalANLinkCallBack();
            descANLink.m_selfAddr.fromString( strIP );

            m_ANLink = m_AN.createLink( descANLink );
            // A failed createLink keeps the wait flag set, so OnExecute retries. Exceptions are
            // printed and leave the flag unchanged.
            m_bWaitRebuildANLink = ( m_ANLink != null ? false : true );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------------

    @Override public boolean CheckNeedKeepWorking()
    {
        // Stays true until InternalInterrupt records an end reason.
        return m_eEndReason == Common.DEVICE_COPY_END_REASON.INVALID;
    }
}
