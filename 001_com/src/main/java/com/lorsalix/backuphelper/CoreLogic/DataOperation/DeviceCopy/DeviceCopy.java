/*
 * Runs a device-to-device copy in which one phone acts as server and the other as client. The
 * server turns Wi-Fi off, exports the selected data to files and writes a menu describing them,
 * opens a Wi-Fi hotspot, answers short text messages on an AN link at AN_PORT and serves files
 * through an ASService at AS_PORT. The client joins that hotspot, handshakes to learn the menu and
 * right paths, downloads the menu, then downloads, compares and installs each listed item. Each
 * side runs on its own thread and is steered through a shared KeepWorkCallBackImpl whose state
 * SetWorkState changes; both sides restore the Wi-Fi state that Initialize recorded.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DeviceCopy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASService;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASServiceDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.OperationResult;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.GetLauncherData;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceCopy
{
    /**
     * Both sides create their message link on this port, and the client addresses the hotspot host
     * on it, so the two must match.
     */
    private static final int AN_PORT  = 13826;
    /**
     * Port of the file transfer: the server's ASService listens on it and every client ASSession
     * is pointed at the server address with this port.
     */
    private static final int AS_PORT  = 4678;

    /**
     * Separator inside the server's handshake reply, which has the form name?rightPath?menuPath;
     * the client splits on the first two occurrences.
     */
    private static final String FRIST_INFO_SPLIT_FLAG = "?";
    private static final int FRIST_INFO_SPLIT_FLAG_LENGTH = FRIST_INFO_SPLIT_FLAG.length();

    /**
     * A client opens the handshake with this prefix followed by its own name; the server only
     * tests the prefix and does not read the name.
     */
    private static final String NET_MESSAGE_NAME_PRESUFFIX  = "NAME#";

    /**
     * The client sends this about once per second once linked; the server answers each one with
     * the reply below, so both sides keep seeing traffic and neither heartbeat timeout fires.
     */
    private static final String NET_MESSAGE_C2S_HEART_TICK  = "HI";      // hi~
    private static final String NET_MESSAGE_S2C_HEART_TICK  = "HEY";     // hey~
    /**
     * Sent by the client just before it starts downloading; the server only changes its step tip
     * on it.
     */
    private static final String NET_MESSAGE_WORK_START      = "WORK_START";
    /**
     * Sent by the client when its copy ended with WORK_COMPLETE; the server then ends with
     * WORK_COMPLETE as well.
     */
    private static final String NET_MESSAGE_WORK_END        = "WORK_END";
    /**
     * Sent by either side to say the copy was stopped; the server ends with CLIENT_INTERRUPT on
     * it, and the client ends with SERVER_INTERRUPT on it once linked.
     */
    private static final String NET_MESSAGE_WORK_END_INTERRUPT = "WORK_END_INTERRUPT";

    /**
     * Both message loops compare the time since the last received datagram with this value; for
     * example, a last receive at 5000 ms and a current time of 25001 ms gives 20001 > 20000, so
     * the link is declared lost.
     */
    public static final int HEART_TICK_TIME_OUT_TIME = 20000;   //超过20s没有收到心跳认为链接出现问题

    // 调试方面
    private static boolean SHOW_DEV_LOG = false;

    /**
     * SSID of the hotspot the server opens; the client removes any saved network whose SSID
     * contains it, then adds and joins a fresh open network with this name.
     */
    private static final String DEFAULT_HOT_POT_NAME = "202Backup";

    //路径
    private static final String MENU_FULL_PATH_FILE_NAME = Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/Menu.xml";

    /**
     * Cache path handed to every client ASSession; ClientImportPrepareData makes sure it exists
     * before opening a session.
     */
    private static final String DEVICE_COPY_AS_CACHE_PATH = Common.FILE_ROOT + "DeviceCopy/Cache/";
    /**
     * The server makes sure this path exists and sends it in the handshake; the client puts it in
     * every ASSessionDesc.userobj.
     */
    private static final String DEVICE_COPY_AS_RIGHT_PATH = Common.FILE_ROOT + "DeviceCopy/Right/";
    /**
     * Downloaded APKs are kept here under their own file names instead of the shared temp file;
     * the client deletes the folder before a copy that includes apps.
     */
    private static final String APP_IN_BOX_PATH = Common.FILE_ROOT + "DeviceCopy/AppInBox/";

    /**
     * Receives every progress, handshake, install and end event from both threads; set by
     * Initialize, so Initialize must run before either thread starts.
     */
    private DataOperationLogicCallBack  m_LogicCB;
    /**
     * Parameters of the running server, written by StartServer before the thread starts and read
     * by the server threads and callbacks.
     */
    private ServerExternParam           m_ServerExternParam = new ServerExternParam();
    /**
     * Parameters of the running client, written by StartClient and read by the client threads,
     * including DeviceCopy and the install callback.
     */
    private ClientExternParam           m_ClientExternParam = new ClientExternParam();
    /**
     * Wi-Fi on/off state captured in Initialize; RevertNetWorkState puts Wi-Fi back to it after
     * either side finishes.
     */
    private boolean                     m_bWifiIsEnable;
    /**
     * SSID that was connected at Initialize, or null when Wi-Fi was off; RevertNetWorkState
     * re-enables the saved network with an equal SSID.
     */
    private String                      m_strSSID;
    /**
     * Non-null only while a client run is active; the client thread clears it in its finally
     * block, and StartClient refuses to start while it is set.
     */
    private ClientThread                m_thdClient;
    /**
     * Non-null only while a server run is active; the server thread clears it at the end of run,
     * and StartServer refuses to start while it is set.
     */
    private DeviceCopyServerThread      m_thdServer;

    /**
     * Records the current Wi-Fi state and, when Wi-Fi is on, the connected SSID, so that a later
     * copy can restore them; it always returns true.
     */
    public boolean Initialize(Context context, DataOperationLogicCallBack lcb) {
        m_LogicCB = lcb;
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        m_bWifiIsEnable = wm.isWifiEnabled();
        if(m_bWifiIsEnable)
            m_strSSID = Util.GetCurrentWifiSSID();
        return true;
    }

    /**
     * Holds no resources to free and always returns true.
     */
    public boolean Release() {
        return true;
    }

    /**
     * Returns false without changing anything when a client thread is already running; otherwise
     * it resets and fills the client parameters and starts ClientThread, which reads them for the
     * whole run.
     */
    public boolean StartClient(int nExterdMask, int nSerialNumber, String strName,
                               Common.RESTORE_MODE[] arrRestoreMode, int nBackupTypeMask, boolean bNeedRestoreAppData)
    {
        if(m_thdClient != null)
            return false;

        m_ClientExternParam.Reset();
        m_ClientExternParam.nExterdMask = nExterdMask;
        m_ClientExternParam.nSerialNumber = nSerialNumber;
        m_ClientExternParam.strName = strName;
        m_ClientExternParam.arrRestoreMode = arrRestoreMode;
        m_ClientExternParam.nBackupTypeMask = nBackupTypeMask;
        m_ClientExternParam.bNeedRestoreAppData = bNeedRestoreAppData;

        // The parameters are filled before start(), so the new thread never sees the values reset
        // above.
        m_thdClient = new ClientThread("ClientThread");
        m_thdClient.start();
        return true;
    }

    /**
     * Returns false when a server thread already exists; otherwise it stores the parameters,
     * including the descriptor of the data to export, and starts DeviceCopyServerThread.
     */
    public boolean StartServer(int nExterdMask, int nSerialNumber, String strName, DeviceCopyServerDesc desc)
    {
        if(m_thdServer != null)
            return false;

        m_ServerExternParam.Reset();
        m_ServerExternParam.nExterdMask = nExterdMask;
        m_ServerExternParam.nSerialNumber = nSerialNumber;
        m_ServerExternParam.strName = strName;
        m_ServerExternParam.descDeviceCopy = desc;

        m_thdServer = new DeviceCopyServerThread("DeviceCopyServerThread");
        m_thdServer.start();
        return true;
    }

    /**
     * A client run takes priority over a server run. INTERRUPT records the matching end reason and
     * step tip, then interrupts the thread so a pending ThreadEx.Sleep can return false; any other
     * state, such as SUSPEND or WORK, is only stored for CheckNeedKeepWorking to see.
     */
    public void SetWorkState(Common.WORK_STATE eState) {
        if(m_thdClient != null) {
            KeepWorkCallBackImpl kwcb = m_thdClient.getStepGetter();
            if(eState == Common.WORK_STATE.INTERRUPT) {
                kwcb.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                // The thread field is read again because the worker clears it when it finishes,
                // which can happen between the first check and this line.
                if(m_thdClient != null)
                    m_thdClient.interrupt();
            } else
                kwcb.eWorkState = eState;
        } else if(m_thdServer != null) {
            KeepWorkCallBackImpl kwcb = m_thdServer.getStepGetter();
            if(eState == Common.WORK_STATE.INTERRUPT) {
                kwcb.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                if(m_thdServer != null)
                    m_thdServer.interrupt();
            } else
                kwcb.eWorkState = eState;
        }
    }

    /**
     * Reports the client state first, then the server state, and INVALID when neither thread
     * exists.
     */
    public Common.WORK_STATE GetWorkState() {
        return m_thdClient != null ? m_thdClient.getStepGetter().eWorkState
             : m_thdServer != null ? m_thdServer.getStepGetter().eWorkState
             : Common.WORK_STATE.INVALID;
    }

    /**
     * Values StartServer copies in before the server thread starts; Reset clears them all so
     * nothing from an earlier run remains.
     */
    private class ServerExternParam {
        public DeviceCopyServerDesc descDeviceCopy;
        public int                  nExterdMask = 0;
        public int                  nSerialNumber = 0;
        public String               strName = null;

        public void Reset() {
            this.nExterdMask = 0;
            this.nSerialNumber = 0;
            this.strName = null;
            this.descDeviceCopy = null;
        }
    };

    /**
     * Values StartClient copies in before the client thread starts; nBackupTypeMask may gain the
     * APP bit in DeviceCopy when DESKTOP is selected.
     */
    private class ClientExternParam {
        public int                      nExterdMask = 0;
        public int                      nSerialNumber = 0;
        public String                   strName = null;
        public Common.RESTORE_MODE[]    arrRestoreMode = null;
        public int                      nBackupTypeMask = 0;
        public boolean                  bNeedRestoreAppData = false;

        public void Reset() {
            nExterdMask = 0;
            nSerialNumber = 0;
            strName = null;
            arrRestoreMode = null;
            nBackupTypeMask = 0;
            bNeedRestoreAppData = false;
        }
    }

    /**
     * Shared switch between the controller and the worker threads: loops ask CheckNeedKeepWorking,
     * SetWorkState writes eWorkState, and Interrupt records why the run ended.
     */
    private class KeepWorkCallBackImpl implements KeepWorkCallBack {
        public Common.WORK_STATE eWorkState;
        public TaskProgressCallBack pgr;
        public Common.DEVICE_COPY_END_REASON eEndReason = Common.DEVICE_COPY_END_REASON.INVALID;

        /**
         * Blocks while the state is SUSPEND, polling every 50 ms, and returns false when
         * ThreadEx.Sleep fails; after that it returns true only for WORK, so INTERRUPT and INVALID
         * both stop the callers.
         */
        @Override
        public boolean CheckNeedKeepWorking() {
            while (this.eWorkState == Common.WORK_STATE.SUSPEND) {
                if (!ThreadEx.Sleep(50))
                    return false;
            }
            return this.eWorkState == Common.WORK_STATE.WORK;
        }

        /**
         * Stops the run and keeps the end reason for the end callbacks and for the message the
         * client thread sends when it exits; the tip is shown only when a progress sink is
         * attached.
         */
        public void Interrupt(Common.DEVICE_COPY_END_REASON eEndReason, ProgressParam.PROGRESS_TIPS eTips)
        {
            this.eWorkState = Common.WORK_STATE.INTERRUPT;
            this.eEndReason = eEndReason;
            if (this.pgr != null)
                this.pgr.SetStepTips(eTips);
        }
    };

    /**
     * Server-side progress sink that tracks only step, data type, item name and state tip; the
     * byte progress methods do nothing and the getters return 0. Each setter calls Notify only
     * when its value changes.
     */
    private class ServerProgress implements TaskProgressCallBack
    {
        private ProgressParam m_progressParam = new ProgressParam();

        public ServerProgress() {
        }

        /**
         * A new step also clears the item name, so a file name from the previous step is not shown
         * with it.
         */
        @Override
        public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips) {
            if (m_progressParam.eStep != eTips) {
                m_progressParam.eStep = eTips;
                m_progressParam.strItemName = "";
                this.Notify();
            }
        }

        @Override
        public void SetBakType(Common.BAK_TYPE eType) {
            if (m_progressParam.eBakType != eType) {
                m_progressParam.eBakType = eType;
                this.Notify();
            }

        }

        /**
         * Only the last path part, as returned by AlgoPath.getRight, is kept and compared, so two
         * full paths with the same last part do not notify twice.
         */
        @Override
        public void SetItemNameString(String strFileName) {
            String str = AlgoPath.getRight(strFileName);
            if (!AlgoString.isEqual(m_progressParam.strItemName, str)) {
                m_progressParam.strItemName = str;
                this.Notify();
            }
        }

        @Override
        public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips) {
            if (m_progressParam.eState != eTips) {
                m_progressParam.eState = eTips;
                this.Notify();
            }
        }

        @Override
        public void SetTotalProgress(long lTotalPgr) {
        }

        @Override
        public long GetTotalProgress() {
            return 0;
        }

        @Override
        public void ForwardTotalProgress(long lForwardPgr) {
        }

        @Override
        public void SetCurrentProgress(long lCurPgr) {
        }

        @Override
        public long GetCurrentProgress() {
            return 0;
        }

        @Override
        public void ForwardCurProgress(long lForwardPgr) {
        }

        @Override
        public void BeginTrans() {
        }

        @Override
        public void EndTrans() {
        }

        /**
         * Sends a clone of the current progress so the receiver keeps its own copy while later
         * setters change this one.
         */
        public void Notify() {
            m_LogicCB.OnDeviceCopyServerProgress(DeviceCopy.this.m_ServerExternParam.nExterdMask, DeviceCopy.this.m_ServerExternParam.nSerialNumber, m_progressParam.Clone());
        }
    }

    //===============Device copy server===============
    private class ServerMsgThread extends ThreadEx {
        /**
         * State of the server run that this thread interrupts on WORK_END, WORK_END_INTERRUPT,
         * timeout or a failed sleep.
         */
        private KeepWorkCallBackImpl m_stepGetter;
        /**
         * Clients that completed the handshake; at shutdown each one still listed is sent
         * WORK_END_INTERRUPT, and while it is not empty a 20 s silence ends the run.
         */
        private ArrayListEx<ANAddress> m_listClient = new ArrayListEx<ANAddress>();
        /**
         * Set by SetStopCmd from the server thread and checked once per receive loop; it is
         * cleared when it is seen.
         */
        private boolean m_bStop;
        private ServerProgress m_progress;

        public ServerMsgThread(String strThreadName, KeepWorkCallBackImpl stepgetter, ServerProgress pgr) {
            super(strThreadName);
            m_stepGetter = stepgetter;
            m_progress = pgr;
        }

        /**
         * The do/while(true) runs once and uses break to leave early. An AN instance with four
         * work threads and a link with ALF_UDP and synchronous send and receive are set up on this
         * device's address at AN_PORT, then messages are handled until stop, interruption or
         * client loss.
         */
        public void run() {
            super.run();
            do {
                AN an = new AN();
                ANDesc descAN = new ANDesc();
                descAN.reset();
                descAN.m_bMultiThread = 1;
                descAN.m_uWorkThreadCount = 4;
                // Leaving here skips the cleanup below, which only runs after the link has been
                // created.
                if (!an.initialize(descAN))
                    break;
                if (!an.begin())
                    break;

                ANLinkDesc descANLink = new ANLinkDesc();
                descANLink.reset();
                descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
                descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descANLink.m_selfAddr.fromString(Util.GetIPString(AN_PORT));
                descANLink.m_nSendDataCacheTime = 0;
                ANLink al = an.createLink(descANLink);

                ANAddress addr = new ANAddress();
                addr.reset();
                // Each received datagram is read into this 2048-byte buffer, and only the first
                // nRecv bytes are turned into text.
                byte[] buf = new byte[2 * 1024];
                // Starts the silence timer at startup; it only counts once a client is in
                // m_listClient.
                long lLastRecvClientMsgTime = Util.GetSystemRunTime();
                while (true) {
                    if (m_bStop) {
                        m_bStop = false;
                        break;
                    }
                    if (SHOW_DEV_LOG) {
                        m_progress.SetItemNameString("Try recv msg, ip is " + descANLink.m_selfAddr.toString());
                    }
                    // addr is filled with the sender and reused for every receive, which is why
                    // AddClient stores a clone of it.
                    int nRecv = al.recv(addr, buf);
                    if (nRecv > 0) {
                        lLastRecvClientMsgTime = Util.GetSystemRunTime();
                        String strRecv = new String(buf, 0, nRecv);
                        if (SHOW_DEV_LOG) {
                            m_progress.SetItemNameString("Recv msg, content is " + strRecv);
                            if (!ThreadEx.Sleep(500)) {
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            }
                        }
                        // Heartbeat: reply at once to the sending address so that client's own
                        // timer is reset too.
                        if (strRecv.compareTo(NET_MESSAGE_C2S_HEART_TICK) == 0) {
                            al.send(addr, NET_MESSAGE_S2C_HEART_TICK.getBytes());
                        } else if (strRecv.startsWith(NET_MESSAGE_NAME_PRESUFFIX)) {
                            // The right path is made to exist before it is advertised, because the
                            // client uses it for every session it opens.
                            Util.MakeSureExistPathAndNoExistFile(DEVICE_COPY_AS_RIGHT_PATH);
                            String strContent = String.format("%s%s%s%s%s", m_ServerExternParam.strName, FRIST_INFO_SPLIT_FLAG, DEVICE_COPY_AS_RIGHT_PATH, FRIST_INFO_SPLIT_FLAG, MENU_FULL_PATH_FILE_NAME);
                            al.send(addr, strContent.getBytes());
                            // The client is recorded after the reply is sent, so it takes part in
                            // the timeout check and is told about a server interruption.
                            this.AddClient(addr);
                            m_LogicCB.OnDeviceCopyServerShakeHandEnd(DeviceCopy.this.m_ServerExternParam.nExterdMask, DeviceCopy.this.m_ServerExternParam.nSerialNumber, true);
                        } else if (strRecv.equals(NET_MESSAGE_WORK_START)) {
                            m_progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_BEGIN);
                        } else if (strRecv.equals(NET_MESSAGE_WORK_END) || strRecv.equals(NET_MESSAGE_WORK_END_INTERRUPT)) {
                            this.RemoveClient(addr);
                            if (strRecv.equals(NET_MESSAGE_WORK_END)) {
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.WORK_COMPLETE, ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_END);
                            } else {
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_FAIL);
                            }
                        }
                    } else {
                        //All client disconnect with service && no data refresh
                        if (!ThreadEx.Sleep(100)) {
                            // Sleep failed, meaning the thread was interrupted, so the server run
                            // is ended as a server interruption.
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            break;
                        }
                        // The silence check only applies once someone has handshaken; before that
                        // the server waits for clients without a time limit.
                        if (!m_listClient.isEmpty() && Util.GetSystemRunTime() - lLastRecvClientMsgTime > HEART_TICK_TIME_OUT_TIME) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_LOST, ProgressParam.PROGRESS_TIPS.STEP_DC_LOST_NETWORK);
                            break;
                        }
                    }
                }
                // Any reason other than a requested stop while still working tells each handshaken
                // client that the copy was stopped.
                if(!m_stepGetter.CheckNeedKeepWorking()) {
                    for (ANAddress t : m_listClient) {
                        al.send(t, NET_MESSAGE_WORK_END_INTERRUPT.getBytes());
                    }
                }
                // Release order is link, then end, then release; the link is released before the
                // AN instance it came from.
                if(an.isInitialized()) {
                    if(al != null)
                        an.releaseLink(al);
                    if(an.isBegin())
                        an.end();
                    an.release();
                }
                // Leaves the outer do/while(true), which only exists so that failures above can
                // break out.
                break;
            } while(true);
        }

        /**
         * Asks the receive loop to exit at its next pass; the caller then joins the thread.
         */
        public void SetStopCmd() {
            m_bStop = true;
        }

        /**
         * Drops any entry equal to addr by compareTo and adds a clone, so one client is listed
         * once and later reuse of addr does not change the list.
         */
        public void AddClient(ANAddress addr) {
            synchronized (m_listClient) {
                for (int x = 0; x < m_listClient.size(); ++x) {
                    ANAddress t = m_listClient.get(x);
                    if (t.compareTo(addr) == 0) {
                        m_listClient.remove(x);
                    }
                }
                m_listClient.add(addr.clone());
            }
        }

        /**
         * Removes entries equal to addr by compareTo under the same lock as AddClient.
         */
        public void RemoveClient(ANAddress addr) {
            synchronized (m_listClient) {
                for (int x = 0; x < m_listClient.size(); ++x) {
                    ANAddress t = m_listClient.get(x);
                    if (t.compareTo(addr) == 0) {
                        m_listClient.remove(x);
                    }
                }
            }
        }
    }

    /**
     * Records a path and its size; File.length() gives 0 for a path that does not exist, so a
     * missing file is listed with size 0.
     */
    private void FillFileInfo(MenuFile.SingleFileDesc desc, String strPathFileName) {
        desc.strPathFileName = strPathFileName;
        desc.lFileSize = new File(strPathFileName).length();
    }

    /**
     * 序列化数据成功，返回true
     * 序列化数据失败，返回false
     */
    private boolean ServerExportPrepareData(DeviceCopyServerDesc descDeviceCopy, KeepWorkCallBackImpl stepgetter, ServerProgress pgr) {
        // Exports each type selected in nTypeMask in a fixed order, records each produced file in
        // a menu descriptor, and finally writes that menu; it returns the result of writing the
        // menu, or false when a keep-working check fails first. Whole-data types get a descriptor
        // only when their export succeeds.
        Context context = AppMain.GetApplication().getApplicationContext();

        // do/while(false) lets any failed keep-working check break to the final return false.
        do {
            pgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);
            MenuFile.MenuDesc descXML = new MenuFile.MenuDesc();
            // Each block tests one bit of nTypeMask; MASK[1] here is paired with CONTACT.
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[1]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.CONTACT);
                String strExportPath = GetExportPathFileName(Common.BAK_TYPE.CONTACT);
                // With no contact list given, the device's own contacts are exported; otherwise
                // only the given list is written. Both report failure as -1.
                if (descDeviceCopy.listContactInfo == null) {
                    if (ContactCommon.ExportFile(context, strExportPath, pgr) != -1) {
                        descXML.descContact = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descContact, strExportPath);
                    }
                } else {
                    if (ContactCommon.DumpToFile(context, strExportPath, descDeviceCopy.listContactInfo, pgr) != -1) {
                        descXML.descContact = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descContact, strExportPath);
                    }
                }
                // A check after each type lets an interrupt stop the export between types; a
                // SUSPEND pauses the export here.
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[2]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.HISTORY_CALL);
                String strExportPath = GetExportPathFileName(Common.BAK_TYPE.HISTORY_CALL);
                if (descDeviceCopy.listCallInfo == null) {
                    if (HistoryCallCommon.ExportFile(context, strExportPath, stepgetter, null, pgr) != -1) {
                        descXML.descHistoryCall = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descHistoryCall, strExportPath);
                    }
                } else {
                    if (HistoryCallCommon.DumpToFile(strExportPath, descDeviceCopy.listCallInfo, stepgetter, null, pgr) != -1) {
                        descXML.descHistoryCall = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descHistoryCall, strExportPath);
                    }
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[3]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.HISTORY_SMS);
                String strExportPath = GetExportPathFileName(Common.BAK_TYPE.HISTORY_SMS);
                if (descDeviceCopy.listSMSInfo == null) {
                    if (HistorySMSCommon.ExportFile(context, strExportPath, stepgetter, null, pgr) != -1) {
                        descXML.descHistorySMS = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descHistorySMS, strExportPath);
                    }
                } else {
                    if (HistorySMSCommon.DumpToFile(strExportPath, descDeviceCopy.listSMSInfo, stepgetter, null, pgr) != -1) {
                        descXML.descHistorySMS = new MenuFile.SingleFileDesc();
                        FillFileInfo(descXML.descHistorySMS, strExportPath);
                    }
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            // BLUE_TOOTH, and below HOT_POT, MEMO and VOICE_MEMO, only update the shown type; no
            // file is added to the menu for them.
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[4]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.BLUE_TOOTH);
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[5]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.WIFI);
                String strExportPath = GetExportPathFileName(Common.BAK_TYPE.WIFI);
                if (WifiCommon.ExportFile(context, strExportPath, pgr)) {
                    descXML.descWifi = new MenuFile.SingleFileDesc();
                    FillFileInfo(descXML.descWifi, strExportPath);
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[6]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.HOT_POT);
            }
            // Ringtones, music, pictures and videos are listed with their original paths and are
            // not copied; the client later downloads them from those paths.
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[7]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.RINGTONE);
                descXML.listRingtoneDesc = new ArrayListEx<>();
                for (DeviceCopyServerDesc.RingtoneInfo temp : descDeviceCopy.listRingtonePathFileName) {
                    File file = new File(temp.strPathFileName);
                    // Ringtone paths that are not existing regular files are left out of the menu.
                    if (!file.isFile() || !file.exists())
                        continue;
                    MenuFile.SingleRingtoneFileDesc descTemp = new MenuFile.SingleRingtoneFileDesc();
                    this.FillFileInfo(descTemp, temp.strPathFileName);
                    descTemp.nRingtoneType = temp.nType;
                    descXML.listRingtoneDesc.add(descTemp);
                    pgr.SetItemNameString(temp.strPathFileName);
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[8]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.MEMO);
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[9]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.VOICE_MEMO);
            }
            // Music entries are added without an existence check, so a missing path is listed with
            // size 0 by FillFileInfo.
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[10]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.MUSIC);
                descXML.listMusicDesc = new ArrayListEx<>();
                for (String temp : descDeviceCopy.listMusicPathFileName) {
                    MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                    this.FillFileInfo(descTemp, temp);
                    descXML.listMusicDesc.add(descTemp);
                    pgr.SetItemNameString(descTemp.strPathFileName);
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[11]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.PICTURE);
                descXML.listPictureDesc = new ArrayListEx<>();
                for (String temp : descDeviceCopy.listPicturePathFileName) {
                    MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                    this.FillFileInfo(descTemp, temp);
                    descXML.listPictureDesc.add(descTemp);
                    pgr.SetItemNameString(descTemp.strPathFileName);
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[12]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.VIDEO);
                descXML.listVideoDesc = new ArrayListEx<>();
                for (String temp : descDeviceCopy.listVideoPathFileName) {
                    MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
                    this.FillFileInfo(descTemp, temp);
                    descXML.listVideoDesc.add(descTemp);
                    pgr.SetItemNameString(descTemp.strPathFileName);
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[13]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
                String strExportPath = GetExportPathFileName(Common.BAK_TYPE.WALL_PAPER);
                if (WallPaperCommon.ExportFile(context, strExportPath, pgr)) {
                    descXML.descWallPaper = new MenuFile.SingleFileDesc();
                    FillFileInfo(descXML.descWallPaper, strExportPath);
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[14]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.APP);
                descXML.listAppApkDesc = new ArrayListEx<>();
                // APK paths and package names are paired by index, up to the shorter list; for
                // example, 3 APK paths and 2 package names give 2 entries.
                int nApkCount = descDeviceCopy.listAppApkPathFileName.size();
                int nPackageCount = descDeviceCopy.listAppPackageName.size();
                for(int nIndex = 0;nIndex < nApkCount && nIndex < nPackageCount;++nIndex) {
                    MenuFile.SingleAppFileDesc descTemp = new MenuFile.SingleAppFileDesc();
                    this.FillFileInfo(descTemp, descDeviceCopy.listAppApkPathFileName.get(nIndex));
                    descTemp.strPackageName = descDeviceCopy.listAppPackageName.get(nIndex);
                    descXML.listAppApkDesc.add(descTemp);
                    pgr.SetItemNameString(descTemp.strPathFileName);
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
                // App data is exported to a per-package ".gz" file under the export folder when
                // the descriptor asks for it.
                if(descDeviceCopy.bIncludeAppData) {
                    descXML.listAppDataDesc = new ArrayListEx<>();
                    for (String temp : descDeviceCopy.listAppPackageName) {
                        // On a failed export a null entry is still added, keeping listAppDataDesc
                        // aligned with listAppPackageName; the client skips the null entries.
                        MenuFile.SingleFileDesc descTemp = null;
                        String strExportPath = GetAppDataExportPathFileName(temp);
                        if (AppCommon.ExportFile(context, temp, strExportPath, pgr, null)) {
                            descTemp = new MenuFile.SingleFileDesc();
                            this.FillFileInfo(descTemp, strExportPath);
                        }
                        descXML.listAppDataDesc.add(descTemp);
                        if(!stepgetter.CheckNeedKeepWorking())
                            break;
                    }
                    if(!stepgetter.CheckNeedKeepWorking())
                        break;
                }
            }
            // Desktop layout is collected through GetLauncherData and exported only when
            // m_nRomSuportFlag is 0; otherwise nothing is listed for it.
            if ((descDeviceCopy.nTypeMask & Common.BAK_TYPE.MASK[15]) > 0) {
                pgr.SetBakType(Common.BAK_TYPE.DESKTOP);
                GetLauncherData m_LaunCherData = new GetLauncherData(context);
                m_LaunCherData.CollectData();
                if(m_LaunCherData.m_nRomSuportFlag == 0) {
                    DesktopCommon.DesktopInfo infoTemp = new DesktopCommon.DesktopInfo();
                    infoTemp.nIconMaxCntX = m_LaunCherData.GetCellXCount();
                    infoTemp.nIconMaxCntY = m_LaunCherData.GetCellYCount();
                    infoTemp.nScreenCnt = m_LaunCherData.GetScreenCount();
                    infoTemp.listAppInfos = m_LaunCherData.GetAppInfos();
                    infoTemp.listFolderInfos = m_LaunCherData.GetFolerInfos();
                    infoTemp.listBelowFolderIDs = m_LaunCherData.GetBelowFolderIDs();
                    String strExportPath = GetExportPathFileName(Common.BAK_TYPE.DESKTOP);
                    if (DesktopCommon.ExportFile(strExportPath, infoTemp, pgr)) {
                        descXML.descDesktop = new MenuFile.SingleFileDesc();
                        this.FillFileInfo(descXML.descDesktop, strExportPath);
                    }
                }
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
            }

            // Dump XML to disk
            pgr.SetBakType(Common.BAK_TYPE.INVALID);
            // The menu file name is shown while it is written, then cleared.
            pgr.SetItemNameString(MENU_FULL_PATH_FILE_NAME);
            // The menu is written even when some exports failed, because the failed types simply
            // have no descriptor in it.
            boolean bResult = MenuFile.DumpToFile(descXML, DeviceCopy.MENU_FULL_PATH_FILE_NAME);
            pgr.SetItemNameString("");
            return bResult;
        } while(false);
        return false;
    }

    //===============Device copy client===============
    private class ClientMsgThread extends ThreadEx {
        /**
         * Shared with ClientThread and DeviceCopy; this thread interrupts it on server loss, a
         * server interrupt or a failed sleep.
         */
        private KeepWorkCallBackImpl m_stepGetter;
        /**
         * A clone of the address passed in, so the caller can keep changing its own copy.
         */
        private ANAddress m_addrServer;
        private boolean m_bStopCmd;
        /**
         * One pending outgoing message, queued by SetSendContent from another thread and sent by
         * the receive loop once linked.
         */
        private byte[] m_arrSendContent;
        private TaskProgress m_progress;
        /**
         * Both paths stay null until the handshake reply arrives; ClientThread polls them to know
         * the handshake is done.
         */
        private String m_strServerASRightPathFileName;
        private String m_strServerMenuPathFileName;

        public ClientMsgThread(String strThreadName, ANAddress addrServer, KeepWorkCallBackImpl stepgetter, TaskProgress pgr) {
            super(strThreadName);
            m_addrServer = addrServer.clone();
            m_stepGetter = stepgetter;
            m_progress = pgr;
        }

        /**
         * Like the server loop, the do/while(true) runs once. It sets up an AN link on AN_PORT,
         * sends the handshake, then loops sending heartbeats and queued content and handling
         * replies; on exit it tells the server how the run ended.
         */
        public void run() {
            super.run();

            do {
                AN an = new AN();
                ANDesc descAN = new ANDesc();
                descAN.reset();
                descAN.m_bMultiThread = 1;
                descAN.m_uWorkThreadCount = 4;
                if (!an.initialize(descAN))
                    break;
                if (!an.begin())
                    break;

                ANLinkDesc descANLink = new ANLinkDesc();
                descANLink.reset();
                descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
                descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descANLink.m_selfAddr.fromString(Util.GetIPString(AN_PORT));
                descANLink.m_nSendDataCacheTime = 0;
                ANLink al = an.createLink(descANLink);

                if (SHOW_DEV_LOG) {
                    m_progress.SetItemNameString("Send hello to " + m_addrServer.toString());
                }
                // The handshake is sent once; if it is lost the loop keeps waiting and the 20 s
                // silence check ends the run.
                al.send(m_addrServer, (NET_MESSAGE_NAME_PRESUFFIX + DeviceCopy.this.m_ClientExternParam.strName).getBytes());
                // Starting at 0 makes the first heartbeat go out on the first pass after linking.
                long lLastSendHeartTickTime = 0;
                // Silence is counted from now, so a server that never answers the handshake is
                // declared lost after 20 s.
                long lLastRecvHeartTickTime = Util.GetSystemRunTime();
                boolean bLinkToServer = false;
                byte[] buf = new byte[2 * 1024];
                while (true) {
                    if (m_bStopCmd) {
                        m_bStopCmd = false;
                        break;
                    }
                    // Heartbeats and queued content only go out after the handshake reply; a
                    // WORK_START queued earlier waits until then.
                    if (bLinkToServer) {
                        long lTime = Util.GetSystemRunTime();
                        // Sends a heartbeat when more than 1000 ms have passed since the last one.
                        if(lTime - lLastSendHeartTickTime > 1000)
                        {
                            lLastSendHeartTickTime = lTime;
                            al.send(m_addrServer, NET_MESSAGE_C2S_HEART_TICK.getBytes());
                        }
                        this.SendContent(al);
                    }
                    if (SHOW_DEV_LOG) {
                        m_progress.SetItemNameString(String.format("Try recv msg, ip is %s", descANLink.m_selfAddr.toString()));
                    }
                    int nRecv = al.recv(m_addrServer, buf);
                    if (nRecv>0)
                    {
                        lLastRecvHeartTickTime = Util.GetSystemRunTime();
                        String strRecv = new String(buf, 0, nRecv);
                        if (SHOW_DEV_LOG) {
                            m_progress.SetItemNameString("Recv msg, content is " + strRecv);
                            if (!ThreadEx.Sleep(500)) {
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            }
                        }

                        // An interrupt notice counts only after linking, so one that arrives
                        // before the handshake is ignored.
                        if(strRecv.compareTo(NET_MESSAGE_WORK_END_INTERRUPT) == 0) {
                            if(bLinkToServer)
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_FAIL);
                            continue;
                        }
                        // A reply ending with "Menu.xml" is taken as the handshake answer; for
                        // "A?B?C/Menu.xml" nNameIndex is 1 and nRightPathIndex is 3, giving name
                        // "A", right path "B" and menu path "C/Menu.xml".
                        if (strRecv.endsWith("Menu.xml")) {
                            int nNameIndex = strRecv.indexOf(FRIST_INFO_SPLIT_FLAG);
                            // The second search starts one character past the first separator,
                            // which is one character long.
                            int nRightPathIndex = strRecv.indexOf(FRIST_INFO_SPLIT_FLAG, nNameIndex + 1);
                            if (nNameIndex != -1 && nRightPathIndex != -1 && nNameIndex != nRightPathIndex) {
                                // The link counts as up only when both separators were found at
                                // different places.
                                bLinkToServer = true;
                                String strServerName = strRecv.substring(0, nNameIndex);
                                String strServerASRightPathFileName = strRecv.substring(nNameIndex + 1, nRightPathIndex);
                                String strServerMenuPathFileName = strRecv.substring(nRightPathIndex + 1, strRecv.length());

                                this.setASRightPathFileName(strServerASRightPathFileName);
                                this.setMenuPathFileName(strServerMenuPathFileName);
                            }
                        }
                    } else {
                        // A failed sleep means this thread was interrupted, which ends the client
                        // run as a client interruption.
                        if(!ThreadEx.Sleep(100)) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            break;
                        }
                        // Any datagram, not only a heartbeat reply, resets the silence timer.
                        if(Util.GetSystemRunTime() - lLastRecvHeartTickTime > HEART_TICK_TIME_OUT_TIME) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_LOST, ProgressParam.PROGRESS_TIPS.STEP_DC_LOST_NETWORK);
                            break;
                        }
                    }
                }
                // The last message depends on the end reason: WORK_COMPLETE, set by DeviceCopy,
                // sends WORK_END; CLIENT_INTERRUPT sends WORK_END_INTERRUPT; other reasons, such
                // as server loss, send nothing.
                if(m_stepGetter.eEndReason == Common.DEVICE_COPY_END_REASON.WORK_COMPLETE)
                    al.send(m_addrServer, NET_MESSAGE_WORK_END.getBytes());
                else if(m_stepGetter.eEndReason == Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT)
                    al.send(m_addrServer, NET_MESSAGE_WORK_END_INTERRUPT.getBytes());

                if (an.isInitialized()) {
                    if (al != null)
                        an.releaseLink(al);
                    if (an.isBegin())
                        an.end();
                    an.release();
                }
                break;
            } while (true);
        }

        /**
         * Copies the bytes, so the caller may reuse its array; a second call before the loop sends
         * replaces the first message.
         */
        public synchronized void SetSendContent(byte[] arrContent) {
            m_arrSendContent = new byte[arrContent.length];
            AlgoCopy.copyBytes(m_arrSendContent, arrContent, arrContent.length);
        }

        /**
         * Synchronized with SetSendContent so a message is sent once and cleared without racing a
         * new one.
         */
        private synchronized void SendContent(ANLink al) {
            if (m_arrSendContent != null) {
                al.send(m_addrServer, m_arrSendContent);
                m_arrSendContent = null;
            }
        }

        /**
         * Checked at the top of each loop pass; ClientThread calls it and then joins, so the final
         * end message is sent before the join returns.
         */
        public void setStopCmd() {
            m_bStopCmd = true;
        }

        public void setASRightPathFileName(String strFileName) {
            m_strServerASRightPathFileName = strFileName;
        }

        public String getASRightPathFileName() {
            return m_strServerASRightPathFileName;
        }

        public void setMenuPathFileName(String strFileName) {
            m_strServerMenuPathFileName = strFileName;
        }

        public String getMenuPathFileName() {
            return m_strServerMenuPathFileName;
        }
    }

    /**
     * True when the bit for eType, taken from MASK at index eType.toInteger(), is set in lMask.
     */
    private boolean IsExistBackupType(long lMask, Common.BAK_TYPE eType) {
        return (Common.BAK_TYPE.MASK[eType.toInteger()] & lMask) != 0;
    }

    /**
     * Builds one download task from a menu entry and appends it to list. The remote path is kept
     * as the server wrote it; the local path swaps the server's SD card prefix for the local one,
     * then the export folder for the import folder.
     */
    private RestoreFileInfo FillRestoreFileInfo(Common.BAK_TYPE eType, MenuFile.SingleFileDesc desc, ArrayListEx<RestoreFileInfo> list, boolean bIsAppData, MenuFile.MenuDesc menudesc)
    {
        RestoreFileInfo info = new RestoreFileInfo();
        // Whole-data types and app data are imported from an exported file, so the client compares
        // them with a fresh local export instead of a file at the same path.
        info.bIsExportFile = (bIsAppData) ||
           (eType == Common.BAK_TYPE.CONTACT || eType == Common.BAK_TYPE.HISTORY_CALL || eType == Common.BAK_TYPE.HISTORY_SMS ||
            eType == Common.BAK_TYPE.WIFI || eType == Common.BAK_TYPE.WALL_PAPER || eType == Common.BAK_TYPE.DESKTOP);
        info.eType = eType;
        String strPathFileName = desc.strPathFileName;
        // For example, with strSDCardPath "/X" and nSDCardPathLength 2, "/X/Music/a.mp3" becomes
        // Common.SDCARD_PATH + "/Music/a.mp3"; paths without the prefix are kept.
        if(strPathFileName.startsWith(menudesc.strSDCardPath)) {
            strPathFileName = Common.SDCARD_PATH + strPathFileName.substring(menudesc.nSDCardPathLength);
        }
        // The download always uses the server's own path, since the server resolves it.
        info.strRemotePathFileName = desc.strPathFileName;
        info.strLocalPathFileName = ExportPathToImportPath(strPathFileName);
        info.lSize = desc.lFileSize;
        // Each task gets a freshly generated id.
        info.uuidTask = new AlgoUUID();
        info.uuidTask.generate();
        list.add(info);
        return info;
    };

    /**
     * 反序列化数据，弹出安装接口，安装数据
     */
    private boolean DeviceCopy(ClientExternParam param, ANAddress addrServer, MenuFile.MenuDesc menudesc, AS asInstance, KeepWorkCallBackImpl stepgetter, String strServerASRightPathFileName, TaskProgress pgr, long lStartTime) {
        // Builds the task list from the menu, filtered by the client's type mask, reports it, then
        // downloads each task through one AS session, skips items equal to local data and installs
        // the rest. It always ends by dumping the result and calling OnDeviceCopyClientEnd, and
        // returns true only when every task was handled while still working.
        final LogicControlCenter lcc = AppMain.GetApplication().getLCC();

        // Collects install outcomes into m_result: whole-data types get one result each, per-item
        // types get a list entry each, and DeviceCopyEnd folds those lists into one result per
        // type.
        class InstallCallBack implements InstallHelper.InstallResultCallBack
        {
            private PackageManager  m_pm = AppMain.GetApplication().getPackageManager();
            public DataSetResult    m_result = new DataSetResult();

            @Override
            public void OnResult(int nExterdMask, Common.BAK_TYPE eType, String strItemName, Common.DATA_SET_RESULT eResult) {
                // SUCCESS and SUCCESS_SKIP_LOCAL_FILE both count as success;
                // SUCCESS_EXIST_EXCEPTION is a partial success; any other value is a failure.
                switch(eType) {
                    case CONTACT:
                    case HISTORY_SMS:
                    case HISTORY_CALL:
                    case WIFI:
                    case WALL_PAPER:
                    case DESKTOP: {
                        switch(eResult) {
                            case SUCCESS:
                            case SUCCESS_SKIP_LOCAL_FILE:
                                m_result.arrTypeResult[eType.toInteger()] = Common.BACKUP_RESTORE_RESULT.SUCCESS;
                                break;
                            case SUCCESS_EXIST_EXCEPTION:
                                m_result.arrTypeResult[eType.toInteger()] = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
                                break;
                            default:
                                m_result.arrTypeResult[eType.toInteger()] = Common.BACKUP_RESTORE_RESULT.FAIL;
                                break;
                        }
                    }
                    break;
                    // Per-item types append to arrTypeItemResult, so their lists must exist; they
                    // are created below before any install.
                    case RINGTONE:
                    case MUSIC:
                    case PICTURE:
                    case VIDEO:
                    case APP:
                    {
                        DataSetResult.SingleResult info = new DataSetResult.SingleResult();
                        info.eResult = eResult;
                        // Apps are named by their installed label; when the package cannot be
                        // found, the package name is used instead.
                        if(eType == Common.BAK_TYPE.APP) {
                            try {
                                info.strName = m_pm.getApplicationLabel(m_pm.getApplicationInfo(strItemName, PackageManager.GET_META_DATA)).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                Lg.e(e);
                                info.strName = strItemName;
                            }
                        } else {
                            info.strName = AlgoPath.getRight(strItemName);
                        }
                        m_result.arrTypeItemResult[eType.toInteger()].add(info);
                    }
                    break;
                }
            }

            /**
             * Folds the item lists at indices 7, 10, 11, 12 and 14, which match the RINGTONE,
             * MUSIC, PICTURE, VIDEO and APP bits MASK[7], [10], [11], [12] and [14] in the export
             * routine.
             */
            private void DeviceCopyEnd() {
                CalcTypeResult(7);
                CalcTypeResult(10);
                CalcTypeResult(11);
                CalcTypeResult(12);
                CalcTypeResult(14);
            }

            /**
             * All items successful gives SUCCESS, all failed gives FAIL, and a mix gives
             * SUCCESS_PART.
             */
            private void CalcTypeResult(int nBackupType) {
                boolean bExistSuccess = false;
                boolean bExistFail = false;
                ArrayListEx<DataSetResult.SingleResult> listItemResult = m_result.arrTypeItemResult[nBackupType];
                // With no items the type result is left unchanged.
                if(listItemResult == null || listItemResult.isEmpty())
                    return;
                for(DataSetResult.SingleResult temp : listItemResult) {
                    if(Common.DATA_SET_RESULT.IsSuccess(temp.eResult))
                        bExistSuccess = true;
                    else
                        bExistFail = true;
                }
                if(bExistSuccess && !bExistFail)
                    m_result.arrTypeResult[nBackupType] = Common.BACKUP_RESTORE_RESULT.SUCCESS;
                if(!bExistSuccess && bExistFail)
                    m_result.arrTypeResult[nBackupType] = Common.BACKUP_RESTORE_RESULT.FAIL;
                if(bExistSuccess && bExistFail)
                    m_result.arrTypeResult[nBackupType] = Common.BACKUP_RESTORE_RESULT.SUCCESS_PART;
            }
        }

        // The result starts with no machine name and the current time; the time is filled again
        // just before it is dumped.
        InstallCallBack icb = new InstallCallBack();
        icb.m_result.eType = OperationResult.OPERATION_TYPE.DEVICE_COPY_CLIENT;
        icb.m_result.eMethod = Common.BAK_METHOD.INVALID;
        icb.m_result.strAccount = lcc.getUserSharedPerfs().getAccount();
        icb.m_result.strMachineName = "";
        icb.m_result.time = new Time();
        // These are the lists OnResult appends to for per-item types, so they are created before
        // the installer can report anything.
        icb.m_result.arrTypeItemResult[7] = new ArrayListEx<>();
        icb.m_result.arrTypeItemResult[10] = new ArrayListEx<>();
        icb.m_result.arrTypeItemResult[11] = new ArrayListEx<>();
        icb.m_result.arrTypeItemResult[12] = new ArrayListEx<>();
        icb.m_result.arrTypeItemResult[14] = new ArrayListEx<>();

        // The installer reports each outcome to icb and uses this callback when an APK install
        // needs the user.
        InstallHelper installer = new InstallHelper();
        installer.Initialize(lcc.GetDataOperationLogic(), new InstallHelper.InstallAppCallBack() {
            @Override
            public Common.DATA_SET_RESULT ShowApkInstallResultDialog() {
                final AtomicInteger anDataSetResult = new AtomicInteger(0);
                m_LogicCB.OnInstallApp(m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber, anDataSetResult);
                for (int n = 0; n < 600; ++n) {
                    ThreadEx.Sleep(100);
                    if (anDataSetResult.get() != 0)
                        break;
                }
                return anDataSetResult.get() == 0
                        ? Common.DATA_SET_RESULT.SUCCESS_EXIST_EXCEPTION
                        : Common.DATA_SET_RESULT.fromInteger(anDataSetResult.get());
            }
        }, icb);
        installer.SetExterdMask(param.nExterdMask);
        installer.SetRestoreMode(param.arrRestoreMode);

        // Clean App In Box
        if((param.nBackupTypeMask & Common.BAK_TYPE.MASK[14]) != 0)
        {
            // A copy that includes apps starts with an empty AppInBox folder, so APKs left from an
            // earlier run are not reused.
            File fileAppInBox = new File(APP_IN_BOX_PATH);
            if(fileAppInBox.exists())
                Util.DeletePath(fileAppInBox);
        }

        boolean bResult = false;
        pgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_BEGIN);
        // The base folder must exist before the import paths under it are written.
        Util.MakeSureExistPathAndNoExistFile(Common.FILE_ROOT+"DeviceCopy/");
        // while(true) with a final break runs once and lets each check leave early.
        while(true) {
            // 添加所有的数据
            if (menudesc != null) {
                // Restoring the desktop also selects apps, since the APP bit is added whenever
                // DESKTOP is set.
                if(IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.DESKTOP))
                    param.nBackupTypeMask |= Common.BAK_TYPE.MASK[14];
                if(!stepgetter.CheckNeedKeepWorking())
                    break;

                // Sum of the sizes of all selected tasks, used as the total for the progress bar.
                long lTotalSize = 0;

                // The order in which tasks are added here is the order of download and install.
                ArrayListEx<RestoreFileInfo> listTask = new ArrayListEx<>();
                if (menudesc.descContact != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.CONTACT)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.CONTACT, menudesc.descContact, listTask, false, menudesc);
                    lTotalSize += menudesc.descContact.lFileSize;
                }
                if (menudesc.descHistoryCall != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.HISTORY_CALL)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_CALL, menudesc.descHistoryCall, listTask, false, menudesc);
                    lTotalSize += menudesc.descHistoryCall.lFileSize;
                }
                if (menudesc.descHistorySMS != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.HISTORY_SMS)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_SMS, menudesc.descHistorySMS, listTask, false, menudesc);
                    lTotalSize += menudesc.descHistorySMS.lFileSize;
                }
                if (menudesc.descBlueTooth != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.BLUE_TOOTH)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.BLUE_TOOTH, menudesc.descBlueTooth, listTask, false, menudesc);
                    lTotalSize += menudesc.descBlueTooth.lFileSize;
                }
                if (menudesc.descWifi != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.WIFI)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.WIFI, menudesc.descWifi, listTask, false, menudesc);
                    lTotalSize += menudesc.descWifi.lFileSize;
                }
                if (menudesc.descHotPot != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.HOT_POT)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.HOT_POT, menudesc.descHotPot, listTask, false, menudesc);
                    lTotalSize += menudesc.descHotPot.lFileSize;
                }
                // Each ringtone task also carries its ringtone type, which is stored with it for
                // the install.
                if (menudesc.listRingtoneDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.RINGTONE)) {
                    for (MenuFile.SingleRingtoneFileDesc temp : menudesc.listRingtoneDesc) {
                        RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.RINGTONE, temp, listTask, false, menudesc);
                        info.nRingtoneType = temp.nRingtoneType;
                        lTotalSize += temp.lFileSize;
                    }
                }
                if (menudesc.descMemo != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.MEMO)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.MEMO, menudesc.descMemo, listTask, false, menudesc);
                    lTotalSize += menudesc.descMemo.lFileSize;
                }
                if (menudesc.descVoiceMemo != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.VOICE_MEMO)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.VOICE_MEMO, menudesc.descVoiceMemo, listTask, false, menudesc);
                    lTotalSize += menudesc.descVoiceMemo.lFileSize;
                }

                // Checks between groups let an interrupt stop the list building without
                // downloading anything.
                if (!stepgetter.CheckNeedKeepWorking())
                    break;

                // Big file list
                if (menudesc.listMusicDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.MUSIC)) {
                    for (MenuFile.SingleFileDesc temp : menudesc.listMusicDesc) {
                        FillRestoreFileInfo(Common.BAK_TYPE.MUSIC, temp, listTask, false, menudesc);
                        lTotalSize += temp.lFileSize;
                    }
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (menudesc.listPictureDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.PICTURE)) {
                    for (MenuFile.SingleFileDesc temp : menudesc.listPictureDesc) {
                        FillRestoreFileInfo(Common.BAK_TYPE.PICTURE, temp, listTask, false, menudesc);
                        lTotalSize += temp.lFileSize;
                    }
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (menudesc.listVideoDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.VIDEO)) {
                    for (MenuFile.SingleFileDesc temp : menudesc.listVideoDesc) {
                        FillRestoreFileInfo(Common.BAK_TYPE.VIDEO, temp, listTask, false, menudesc);
                        lTotalSize += temp.lFileSize;
                    }
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                if (menudesc.descWallPaper != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.WALL_PAPER)) {
                    FillRestoreFileInfo(Common.BAK_TYPE.WALL_PAPER, menudesc.descWallPaper, listTask, false, menudesc);
                    lTotalSize += menudesc.descWallPaper.lFileSize;
                }
                if (menudesc.listAppApkDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.APP)) {
                    for (MenuFile.SingleAppFileDesc temp : menudesc.listAppApkDesc) {
                        RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP, temp, listTask, false, menudesc);
                        info.strPackageName = temp.strPackageName;
                        lTotalSize += temp.lFileSize;
                    }
                    if (!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                // App data shares the APP bit with the APKs; null entries, from data that failed
                // to export on the server, are skipped.
                if (menudesc.listAppDataDesc != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.APP)) {
                    for(MenuFile.SingleFileDesc temp : menudesc.listAppDataDesc) {
                        // The package name is taken back from the file name the server wrote,
                        // which is the package name followed by ".gz".
                        if(temp != null) {
                            RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP, temp, listTask, true, menudesc);
                            info.strPackageName = AlgoPath.getBigFileName(temp.strPathFileName);
                            lTotalSize += temp.lFileSize;
                        }
                    }
                    if(!stepgetter.CheckNeedKeepWorking())
                        break;
                }
                // Desktop is added last, after the apps it may refer to.
                if(menudesc.descDesktop != null && IsExistBackupType(param.nBackupTypeMask, Common.BAK_TYPE.DESKTOP))
                {
                    FillRestoreFileInfo(Common.BAK_TYPE.DESKTOP, menudesc.descDesktop, listTask, false, menudesc);
                    lTotalSize += menudesc.descDesktop.lFileSize;
                }
                // Set before any download so progress can be shown against the full size.
                pgr.SetTotalProgress(lTotalSize);

                // The controller receives the complete task list before the first download starts.
                m_LogicCB.OnDeviceCopyClientNotifyTaskInfo(param.nExterdMask, param.nSerialNumber, listTask);
                if (!stepgetter.CheckNeedKeepWorking())
                    break;

                // Same session settings as ClientImportPrepareData: the server address with
                // AS_PORT, the cache path, and the server's right path as userobj.
                ASSessionDesc desc = new ASSessionDesc();
                desc.reset();
                desc.serveraddr.copyFrom(addrServer);
                desc.serveraddr.m_port = AS_PORT;
                desc.method = ASSessionDesc.METHOD.SERVER;
                desc.strCachePath = DEVICE_COPY_AS_CACHE_PATH;
                desc.userobj = strServerASRightPathFileName;
                ASSession session = asInstance.createSession(desc);
                boolean bSessionESucceed = false;
                if(session != null) {
                    bSessionESucceed = session.begin();
                    if (bSessionESucceed) {
                        // One 1,638,400-byte buffer (100 × 16 × 1024) is reused for every
                        // download.
                        byte[] arrBuffer = new byte[100 * 16 * 1024];
                        Common.DATA_SET_RESULT result = Common.DATA_SET_RESULT.INVALID;
                        ASFileDesc descFile = new ASFileDesc();
                        // do/while(false) lets a stop leave the transfer loop and skip setting
                        // bResult.
                        do {
                            if (!stepgetter.CheckNeedKeepWorking())
                                break;
                            // BeginTrans here is matched by EndTrans after the whole copy.
                            pgr.BeginTrans();
                            Context context = AppMain.GetApplication().getApplicationContext();
                            for (final RestoreFileInfo info : listTask) {
                                descFile.reset();
                                descFile.fr.bRead = true;
                                descFile.fr.bWrite = false;
                                descFile.strFileName = info.strRemotePathFileName;
                                pgr.SetBakType(info.eType);
                                pgr.SetItemNameString(info.strRemotePathFileName);
                                if(!stepgetter.CheckNeedKeepWorking())
                                    break;
                                pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STEP_DOWNLOAD);
                                // APKs keep separate names under AppInBox; all other types share
                                // one temp file, so each of them must be installed before the next
                                // download overwrites it.
                                if(info.eType == Common.BAK_TYPE.APP)
                                    info.strTempPathFileName = APP_IN_BOX_PATH + AlgoPath.getRight(info.strRemotePathFileName);
                                else
                                    info.strTempPathFileName = Common.RESTORE_DOWNLOAD_TEMP_FILE;
                                // A failed download is reported to icb under the package name for
                                // apps or the local path otherwise, and the loop moves on to the
                                // next task.
                                Common.FILE_DOWNLOAD eTempResult = Helper.DownloadFromAS(session, descFile, info.strTempPathFileName, arrBuffer, pgr, stepgetter);
                                if(eTempResult != Common.FILE_DOWNLOAD.SUCCESS) {
                                    icb.OnResult(param.nExterdMask, info.eType, (info.eType == Common.BAK_TYPE.APP ? info.strPackageName : info.strLocalPathFileName), Common.FILE_DOWNLOAD.toDataSetResult(eTempResult));
                                    continue;
                                }
                                if(!stepgetter.CheckNeedKeepWorking())
                                    break;
                                // Skip if file exist and md5 check equal
                                boolean bNeedImport = false;
                                // For whole-data types and app data the device's current data is
                                // exported to a temp file and compared with the download; the item
                                // is imported only when the two differ.
                                if(info.bIsExportFile) {
                                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);
                                    boolean bSuccessExport = false;
                                    switch (info.eType) {
                                        case CONTACT: {
                                            if (ContactCommon.ExportFile(context, Common.RESTORE_EXPORT_TEMP_FILE, pgr) != -1)
                                                bSuccessExport = true;
                                            else
                                                bSuccessExport = false;
                                        }
                                        break;
                                        case HISTORY_SMS: {
                                            if (HistorySMSCommon.ExportFile(context, Common.RESTORE_EXPORT_TEMP_FILE, stepgetter, null, pgr) != -1)
                                                bSuccessExport = true;
                                            else
                                                bSuccessExport = false;
                                        }
                                        break;
                                        case HISTORY_CALL: {
                                            if (HistoryCallCommon.ExportFile(context, Common.RESTORE_EXPORT_TEMP_FILE, stepgetter, null, pgr) != -1)
                                                bSuccessExport = true;
                                            else
                                                bSuccessExport = false;
                                        }
                                        break;
                                        case WIFI:
                                            bSuccessExport = WifiCommon.ExportFile(context, Common.RESTORE_EXPORT_TEMP_FILE, pgr);
                                            break;
                                        case WALL_PAPER:
                                            bSuccessExport = WallPaperCommon.ExportFile(context, Common.RESTORE_EXPORT_TEMP_FILE, pgr);
                                            break;
                                        case DESKTOP:
                                            break;
                                        case APP: {
                                            bSuccessExport = AppCommon.ExportFile(context, info.strPackageName, Common.RESTORE_EXPORT_TEMP_FILE, pgr, null);
                                        }
                                        break;
                                        default:
                                            Lg.e("DeviceCopyClient::AsyncDeviceCopy(): Uncatch export type:" + info.eType);
                                            Assert.AST(false);
                                            break;
                                    }
                                    if(!stepgetter.CheckNeedKeepWorking())
                                        break;
                                    // FileIsEqual uses the block setting for this type from
                                    // BLOCK_CRYPTE; the temp export is deleted only when
                                    // Debug.bRemoveExportFile is set.
                                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5);
                                    if(bSuccessExport) {
                                        if (!Util.FileIsEqual(Common.RESTORE_EXPORT_TEMP_FILE, info.strTempPathFileName,
                                                stepgetter, Common.BAK_TYPE.BLOCK_CRYPTE[info.eType.toInteger()], false, false))
                                            bNeedImport = true;
                                        if (Debug.bRemoveExportFile)
                                            new File(Common.RESTORE_EXPORT_TEMP_FILE).delete();
                                    }
                                } else {
                                    pgr.SetStateTips(ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5);
                                    // For an APK, a package that is not installed, or has no
                                    // sourceDir, always needs install; an installed one is
                                    // reinstalled only when its APK differs from the download.
                                    // Without a package name the item is skipped.
                                    if(info.eType == Common.BAK_TYPE.APP)
                                    {
                                        if(info.strPackageName == null)
                                            bNeedImport = false;
                                        else {
                                            ApplicationInfo appInfo = null;
                                            try {
                                                appInfo = context.getPackageManager().getApplicationInfo(info.strPackageName, 0);
                                            }
                                            catch (PackageManager.NameNotFoundException e) {
                                                Lg.e(e);
                                            }
                                            if(appInfo == null || appInfo.sourceDir == null)
                                                bNeedImport = true;
                                            else if(!Util.FileIsEqual(appInfo.sourceDir, info.strTempPathFileName,
                                                    stepgetter, Common.BAK_TYPE.BLOCK_CRYPTE[info.eType.toInteger()], false, false))
                                                bNeedImport = true;
                                        }
                                    }
                                    else if (!Util.FileIsEqual(info.strLocalPathFileName, info.strTempPathFileName,
                                            stepgetter, Common.BAK_TYPE.BLOCK_CRYPTE[info.eType.toInteger()], false, false))
                                        bNeedImport = true;
                                }
                                // Items equal to what the device already has are skipped and are
                                // not counted in the real totals.
                                if (!bNeedImport)
                                    continue;
                                // Only items that go on to import are counted in the result's file
                                // count and size.
                                icb.m_result.lRealFileCount += 1;
                                icb.m_result.lRealFileSize += info.lSize;

                                // Register SMS APP as default and wait
                                boolean bSkipRestore = false;
                                // On KitKat and later only the default SMS app can write messages,
                                // so the controller is asked to make this app the default; the
                                // check repeats 60 times a second apart, and the restore is
                                // skipped when it never becomes default.
                                if(info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    m_LogicCB.OnRegisterSMSApp(param.nExterdMask, param.nSerialNumber);
                                    boolean bRegSuccess = false;
                                    String strHelperPkgName = context.getPackageName();
                                    for(int x = 0;x < 60;++x) {
                                        if (AlgoString.isEqual(Telephony.Sms.getDefaultSmsPackage(context), strHelperPkgName)) {
                                            bRegSuccess = true;
                                            break;
                                        }
                                        if(!ThreadEx.Sleep(1000)) {
                                            stepgetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                                            break;
                                        }
                                    }
                                    if(!bRegSuccess)
                                        bSkipRestore = true;
                                }
                                // Installation is reached only while still working; after it, the
                                // default SMS app is given back only when this app actually holds
                                // that role.
                                if(!stepgetter.CheckNeedKeepWorking())
                                    break;

                                // Install File
                                if(!bSkipRestore)
                                    installer.InstallFileAndData(info, stepgetter, pgr);

                                // Unregister SMS APP
                                if(info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                        && AlgoString.isEqual(Telephony.Sms.getDefaultSmsPackage(context), context.getPackageName()))
                                    m_LogicCB.OnUnregisterSMSApp(param.nExterdMask, param.nSerialNumber);
                            }
                            if (!stepgetter.CheckNeedKeepWorking())
                                break;
                            // Reached only when the whole task list was handled without a stop.
                            bResult = true;
                        } while (false);
                        // The session is ended only after a successful begin, and released only
                        // when ending succeeded.
                        if (bSessionESucceed)
                            bSessionESucceed = session.end(true);
                    }
                }
                if(bSessionESucceed)
                    asInstance.releaseSession(session);
            }
            break;
        }
        // The shared download temp file is deleted only when Debug.bRemoveExportFile is set.
        if(Debug.bRemoveExportFile)
            new File(Common.RESTORE_DOWNLOAD_TEMP_FILE).delete();

        // End Event
        if(stepgetter.CheckNeedKeepWorking()) {
            // Tips are only changed for a run that was not stopped; a failure that is not a client
            // interrupt shows the clone failure tip.
            if (bResult)
                pgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_END);
            else if (stepgetter.eEndReason != Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT)
                pgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_CLONE_FAIL);
        }
        // A run that was not stopped gets its end reason here, and INVALID makes later
        // keep-working checks return false; the message thread later reads this reason and sends
        // WORK_END for WORK_COMPLETE.
        if(stepgetter.CheckNeedKeepWorking()) {
            stepgetter.eEndReason = bResult ? Common.DEVICE_COPY_END_REASON.WORK_COMPLETE : Common.DEVICE_COPY_END_REASON.CLIENT_EXCEPTION;
            stepgetter.eWorkState = Common.WORK_STATE.INVALID;
        }
        // Closes the BeginTrans above and clears the progress work state before the end is
        // reported.
        pgr.EndTrans();
        pgr.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
        // Folds item results into type results before the result is dumped or sent.
        icb.DeviceCopyEnd();
        icb.m_result.time.fillBySystemTime();
        // The result is dumped and also passed to the end callback with the end reason.
        OperationResult.AsyncDump(icb.m_result);
        m_LogicCB.OnDeviceCopyClientEnd(m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber, stepgetter.eEndReason, icb.m_result);
        // Logs the end reason and the elapsed time in milliseconds since the client thread
        // started.
        AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "devicecopyclient", String.format("result=\"%s\" usetime=\"%d\"", stepgetter.eEndReason.toString(), Util.GetSystemRunTime() - lStartTime));
        return bResult;
    }

    /**
     * Maps each whole-data type to a fixed file name in the export folder, for example CONTACT to
     * ".../DeviceCopy/2eXp0OrT2/Contact.vcf"; any other type asserts and gets the name "error".
     */
    private static String GetExportPathFileName(Common.BAK_TYPE eType) {
        String strPathFileName = Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/";
        switch (eType) {
            case CONTACT:
                strPathFileName += "Contact.vcf";
                break;
            case HISTORY_CALL:
                strPathFileName += "HistoryCall.xml";
                break;
            case HISTORY_SMS:
                strPathFileName += "HistorySMS.xml";
                break;
            case WIFI:
                strPathFileName += "wpa_supplicant.conf";
                break;
            case WALL_PAPER:
                strPathFileName += "WallPaper.png";
                break;
            case DESKTOP:
                strPathFileName += "Desktop.xml";
                break;
            default:
                Lg.e("DeviceCopyCommon::GetExportPathFileName(): Uncatch export type:" + eType);
                Assert.AST(false);
                strPathFileName += "error";
                break;
        }
        return strPathFileName;
    }

    /**
     * Builds the app data file name from the package, for example "com.example.app" gives
     * ".../DeviceCopy/2eXp0OrT2/com.example.app.gz"; the client recovers the package with
     * AlgoPath.getBigFileName.
     */
    private static String GetAppDataExportPathFileName(String strPackageName) {
        String strPathFileName = Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/";
        strPathFileName += strPackageName;
        strPathFileName += ".gz";
        return strPathFileName;
    }

    /**
     * Client-side files use the import folder in place of the export folder, so a local path never
     * equals the server's export path; for example ".../2eXp0OrT2/Contact.vcf" becomes
     * ".../2iMp0OrT2/Contact.vcf".
     */
    private static String ExportPathToImportPath(String strExportPath) {
        return strExportPath.replace("2eXp0OrT2/", "2iMp0OrT2/");
    }

    /**
     * Drives one client run: turn Wi-Fi on, join the hotspot, handshake through ClientMsgThread,
     * fetch the menu, check free space, run DeviceCopy, then clean up and clear m_thdClient.
     */
    private class ClientThread extends ThreadEx {
        /**
         * Returned by getStepGetter, so SetWorkState and GetWorkState act on this run.
         */
        private KeepWorkCallBackImpl m_stepGetter = new KeepWorkCallBackImpl();
        /**
         * Also driven by ProgressSpeedThread, which passes it the elapsed time every ~50 ms.
         */
        private TaskProgress m_progress = new TaskProgress(m_LogicCB);

        /**
         * Calls OnExecute on the client progress with the milliseconds since its last pass, every
         * ~50 ms, until stopCmd; it reaches the progress through m_thdClient, so it must stop
         * before that field is cleared.
         */
        class ProgressSpeedThread extends ThreadEx {
            public long m_lLastSystemTime = Util.GetSystemRunTime();
            public boolean m_bStop = false;

            public ProgressSpeedThread() {
                super("ProgressSpeed");
            }

            public void run() {
                while (!m_bStop) {
                    long lCurrentTime = Util.GetSystemRunTime();
                    long lDeltaTime = lCurrentTime - m_lLastSystemTime;
                    m_lLastSystemTime = lCurrentTime;
                    m_thdClient.m_progress.OnExecute(lDeltaTime);
                    ThreadEx.Sleep(50);
                }
            }

            public void stopCmd() {
                m_bStop = true;
            }
        };

        private ProgressSpeedThread m_thdPrgSpeed = new ProgressSpeedThread();

        public ClientThread(String strThreadName) {
            super(strThreadName);
        }

        /**
         * The finally block always stops the speed thread, clears m_thdClient and sets the state
         * to INVALID, even when the body throws.
         */
        public void run() {
            super.run();

            // Started before the body so progress updates run for the whole copy.
            m_thdPrgSpeed.start();
            try {
                long lStartTime = Util.GetSystemRunTime();

                m_stepGetter.eWorkState = Common.WORK_STATE.WORK;
                Context context = AppMain.GetApplication().getApplicationContext();
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                ClientMsgThread thdMsg = null;
                AS as = null;

                // A dim-screen wake lock is held for the run only when the user setting asks to
                // keep the screen on.
                PowerManager.WakeLock wakeLock = null;
                if (AppMain.GetApplication().getLCC().getUserSharedPerfs().getScreenOn()) {
                    PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncRestore");
                    wakeLock.acquire();
                }

                boolean bDeviceCopy = false;
                // A labeled block: every failure breaks out to the shared end handling, which
                // reports the end when DeviceCopy never ran.
                clientBlock:
                {
                    m_stepGetter.pgr = m_progress;
                    m_progress.Reset();
                    m_progress.SetWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
                    m_progress.SetMaskAndSerialNumber(m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber);
                    m_progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_PREPARE);
                    if (SHOW_DEV_LOG) {
                        m_progress.SetItemNameString("Open Wifi");
                    }
                    // When Wi-Fi is off it is turned on, and the thread waits for a
                    // WIFI_STATE_ENABLED broadcast, polling every 500 ms and stopping on interrupt
                    // or a stop request.
                    if (!wm.isWifiEnabled()) {       //Wait for Wifi On
                        wm.setWifiEnabled(true);
                        class Flag {
                            public boolean bEnable = false;
                        }

                        final Flag flag = new Flag();
                        final BroadcastReceiver br = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                                    case WifiManager.WIFI_STATE_ENABLED:
                                        flag.bEnable = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                        context.registerReceiver(br, filter);
                        // The receiver is unregistered right after the wait ends, whichever way it
                        // ended.
                        while (true) {
                            synchronized (flag) {
                                if (flag.bEnable)
                                    break;
                            }
                            if (!ThreadEx.Sleep(500)) {
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                                break;
                            }
                            if (!m_stepGetter.CheckNeedKeepWorking())
                                break;
                        }
                        context.unregisterReceiver(br);
                    }
                    if (!m_stepGetter.CheckNeedKeepWorking())
                        break clientBlock;

                    if (SHOW_DEV_LOG) {
                        m_progress.SetItemNameString("Connect to Wifi hotpot");
                    }
                    m_progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_SEARCH_BEGIN);

                    // Delete Old SSID that like "202Backup"
                    List<WifiConfiguration> existingConfigs = wm.getConfiguredNetworks();
                    // Saved networks whose SSID contains the hotspot name are removed so an old
                    // entry for it does not take over the new one.
                    if (existingConfigs != null) {
                        for (android.net.wifi.WifiConfiguration existingConfig : existingConfigs) {
                            if (existingConfig.SSID.contains(DEFAULT_HOT_POT_NAME)) {
                                wm.disableNetwork(existingConfig.networkId);
                                wm.removeNetwork(existingConfig.networkId);
                            }
                        }
                        wm.saveConfiguration();
                    }

                    // Create new config and enable hot pot
                    WifiConfiguration config = new WifiConfiguration();
                    // The SSID is wrapped in double quotes, as WifiConfiguration expects for text
                    // SSIDs; the network is open with no key management.
                    config.SSID = "\"" + DEFAULT_HOT_POT_NAME + "\"";
                    config.wepKeys[0] = "\"" + "" + "\"";
                    config.priority = 0;
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    // addNetwork returns a negative id on failure, which leads to the search-fail
                    // branch below.
                    int nNetworkID = wm.addNetwork(config);

                    // Waits until the hotspot network is joined, then finds the server at the DHCP
                    // server address and runs the handshake.
                    if (nNetworkID >= 0) {
                        // Wait for connect
                        class Flag {
                            public boolean bConnect = false;
                        }

                        final Flag flag = new Flag();
                        // A CONNECTED network state whose extra info contains the hotspot name
                        // counts as joined.
                        final BroadcastReceiver brEnableHotpot = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                                    Parcelable pe = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                                    if (pe != null) {
                                        NetworkInfo ni = (NetworkInfo) pe;
                                        switch (ni.getState()) {
                                            case CONNECTED: {
                                                synchronized (flag) {
                                                    String strExtraInfo = ni.getExtraInfo();
                                                    if (strExtraInfo != null && strExtraInfo.contains(DEFAULT_HOT_POT_NAME))
                                                        flag.bConnect = true;
                                                }
                                            }
                                            break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        };
                        // The outer loop retries the whole wait when the connected SSID is not the
                        // hotspot; each pass registers and unregisters the receiver again.
                        do {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                            context.registerReceiver(brEnableHotpot, filter);
                            do {
                                // enableNetwork is repeated every 500 ms until a join is seen or
                                // the run stops.
                                wm.enableNetwork(nNetworkID, true);
                                synchronized (flag) {
                                    if (flag.bConnect)
                                        break;

                                    // 新加的配置已启用且网络已连接时也视为连接成功
                                    List<WifiConfiguration> listTemp = wm.getConfiguredNetworks();
                                    // A join also counts when the new configuration is ENABLED and
                                    // checkNetworkConnection reports a connection, in case no
                                    // matching broadcast was received.
                                    if(listTemp != null && !listTemp.isEmpty()) {
                                        for(WifiConfiguration cfg : listTemp) {
                                            if(cfg.networkId == nNetworkID) {
                                                if(cfg.status == WifiConfiguration.Status.ENABLED) {
                                                    if(Util.checkNetworkConnection(context, Common.THREE_STATE_BOOL.TRUE))
                                                        flag.bConnect = true;
                                                }
                                            }
                                        }
                                    }
                                    if(flag.bConnect)
                                        break;
                                }
                                if (!ThreadEx.Sleep(500)) {
                                    m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                                    break;
                                }
                            } while (m_stepGetter.CheckNeedKeepWorking());
                            // Unregistered before the SSID check, since the next outer pass
                            // registers it again.
                            context.unregisterReceiver(brEnableHotpot);
                            // After a join, a missing SSID or one without the hotspot name waits
                            // 500 ms and retries; a failed sleep ends the run as a client
                            // interrupt.
                            if (m_stepGetter.CheckNeedKeepWorking()) {
                                String strSSID = Util.GetCurrentWifiSSID();
                                if(AlgoString.isEmpty(strSSID) || !strSSID.contains(DEFAULT_HOT_POT_NAME)) {
                                    if(!ThreadEx.Sleep(500)) {
                                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                                    }
                                    else
                                        continue;
                                }
                            }
                            break;
                        } while(true);
                        if (!m_stepGetter.CheckNeedKeepWorking())
                            break clientBlock;
                        // The hotspot host serves DHCP on its network, so its address is taken as
                        // the server's IP, paired with AN_PORT.
                        DhcpInfo dhcpInfo = wm.getDhcpInfo();

                        final ANAddress serveraddr = new ANAddress();
                        serveraddr.m_ip = dhcpInfo.serverAddress;
                        serveraddr.m_port = AN_PORT;

                        m_progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_DOWNLOAD_MENU_BEGIN);
                        // The message thread does the handshake; this thread waits for its two
                        // paths, polling every 100 ms.
                        thdMsg = new ClientMsgThread("ClientMsgThread", serveraddr, m_stepGetter, m_progress);
                        thdMsg.start();
                        // Leaves when both paths are set, on a failed sleep, or on a stop request.
                        while (true) {
                            if (AlgoString.isEmpty(thdMsg.getASRightPathFileName()) || AlgoString.isEmpty(thdMsg.getMenuPathFileName())) {
                                if (!ThreadEx.Sleep(100)) {
                                    m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                                    break;
                                }
                                if (!m_stepGetter.CheckNeedKeepWorking())
                                    break;
                            } else
                                break;
                        }
                        if (!m_stepGetter.CheckNeedKeepWorking())
                            break clientBlock;

                        // Reported only after both paths are known, which is when the handshake
                        // reply arrived.
                        m_LogicCB.OnDeviceCopyClientShakeHandEnd(m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber, true);

                        as = new AS();
                        ASDesc descAS = new ASDesc();
                        descAS.reset();
                        // A failed AS initialization ends the run as a client exception before any
                        // session is opened.
                        if (!as.initialize(descAS)) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_DOWNLOAD_MENU_FAIL);
                            break clientBlock;
                        }

                        if (SHOW_DEV_LOG) {
                            m_progress.SetItemNameString("Try ClientImportPrepareData");
                        }
                        // The menu fetch is retried while still working, for at most about 60 s
                        // from lTime.
                        MenuFile.MenuDesc serverMenuFileDesc = null;
                        long lTime = Util.GetSystemRunTime();
                        boolean bTimeOut = false;
                        while(m_stepGetter.CheckNeedKeepWorking()) {
                            serverMenuFileDesc = ClientImportPrepareData(serveraddr, thdMsg.getASRightPathFileName(), thdMsg.getMenuPathFileName(), m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber, as, m_stepGetter);
                            if(serverMenuFileDesc != null)
                                break;
                            // Checked after each attempt, so a slow attempt can run past 60000 ms
                            // before the loop gives up.
                            if(Util.GetSystemRunTime() - lTime > 60000) {//Too slow.
                                bTimeOut = true;
                                break;
                            }
                        }
                        // Without a menu, or after the timeout, nothing more happens here and the
                        // end is reported below.
                        if (serverMenuFileDesc != null && !bTimeOut) {
                            // Check SD card free space
                            if (Helper.GetSdFreeSpace() < serverMenuFileDesc.GetTotalSize()) {
                                // When the free SD space is smaller than the menu's GetTotalSize
                                // the run stops with a no-space tip.
                                m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_STORAGE_HAVE_NO_ENOUGH_SPACE);
                            } else {
                                if (!m_stepGetter.CheckNeedKeepWorking())
                                    break clientBlock;
                                // WORK_START is queued for the message thread, which sends it on
                                // its next pass.
                                thdMsg.SetSendContent(NET_MESSAGE_WORK_START.getBytes());
                                // DeviceCopy reports the end itself, so bDeviceCopy stops the end
                                // from being reported twice.
                                DeviceCopy.this.DeviceCopy(m_ClientExternParam, serveraddr.clone(), serverMenuFileDesc, as, m_stepGetter, thdMsg.getASRightPathFileName(), m_progress, lStartTime);
                                bDeviceCopy = true;
                            }
                        }
                    } else {
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.CLIENT_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SEARCH_FAIL);
                        break clientBlock;
                    }
                }   // End clientBlock:
                // Every path that did not reach DeviceCopy reports the end here with a null result
                // and logs the elapsed time.
                if(!bDeviceCopy) {
                    DeviceCopy.this.m_LogicCB.OnDeviceCopyClientEnd(m_ClientExternParam.nExterdMask, m_ClientExternParam.nSerialNumber, m_stepGetter.eEndReason, null);
                    AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "devicecopyclient", String.format("result=\"%s\" usetime=\"%d\"", m_stepGetter.eEndReason.toString(), Util.GetSystemRunTime() - lStartTime));
                }
                // Release order: AS first, then the message thread, whose exit sends the final end
                // message to the server, then the wake lock and the network state.
                if(as != null && as.isInitialized())
                    as.release();
                if(thdMsg != null) {
                    thdMsg.setStopCmd();
                    thdMsg.Join();
                }
                if (wakeLock != null)
                    wakeLock.release();
                // Turns off the hotspot if one is on and puts Wi-Fi back as Initialize found it.
                RevertNetWorkState(wm);
            } finally {
                // Stopped and joined before m_thdClient is cleared, because that thread reads the
                // progress through m_thdClient.
                m_thdPrgSpeed.stopCmd();
                m_thdPrgSpeed.Join();
                m_thdPrgSpeed = null;
                // Clearing the field allows a new StartClient and makes SetWorkState ignore this
                // finished run.
                m_thdClient = null;         // 线程结束时清空
                m_stepGetter.eWorkState = Common.WORK_STATE.INVALID;
            }
        }

        public KeepWorkCallBackImpl getStepGetter() {
            return m_stepGetter;
        }
    };

    /**
     * Opens a session to the server with AS_PORT, the cache path and the right path, downloads the
     * menu to a local import path and parses it. It returns null on any failure, so the caller can
     * retry, and it always releases a created session.
     */
    private MenuFile.MenuDesc ClientImportPrepareData(ANAddress addrServer, String strASRightPathFileName,String strServerMenuPathFileName,int nExterdMask,int nSerialNumber, AS as, KeepWorkCallBackImpl stepgetter) {
        MenuFile.MenuDesc menudesc = null;
        // do/while(false) lets any failure break to the return of null.
        do {
            ASSession session = null;
            try {
                ASSessionDesc desc = new ASSessionDesc();
                desc.reset();
                desc.serveraddr.copyFrom(addrServer);
                desc.serveraddr.m_port = AS_PORT;
                desc.method = ASSessionDesc.METHOD.SERVER;
                desc.strCachePath = DEVICE_COPY_AS_CACHE_PATH;
                desc.userobj = strASRightPathFileName;
                // The cache path must exist before the session uses it.
                Util.MakeSureExistPathAndNoExistFile(DEVICE_COPY_AS_CACHE_PATH);
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
                session = as.createSession(desc);
                if (session == null)
                    break;
                if (!stepgetter.CheckNeedKeepWorking())
                    break;
                if (!session.begin())
                    break;
                ASFileDesc descFile = new ASFileDesc();
                descFile.reset();
                descFile.fr.bRead = true;
                descFile.fr.bWrite = false;
                descFile.strFileName = strServerMenuPathFileName;

                // remap to local path
                int nIndex = strServerMenuPathFileName.indexOf("202Backup/");
                // The server path is cut from "202Backup/" on and placed under the local SD path,
                // then moved to the import folder; for example
                // "/a/202Backup/DeviceCopy/2eXp0OrT2/Menu.xml" becomes Common.SDCARD_PATH +
                // "/202Backup/DeviceCopy/2iMp0OrT2/Menu.xml".
                String strTemp = Common.SDCARD_PATH + "/" + strServerMenuPathFileName.substring(nIndex);
                strTemp = ExportPathToImportPath(strTemp);
                // Same 1,638,400-byte buffer size as the main downloads; no progress sink is
                // passed for the menu.
                byte[] buf = new byte[100 * 16 * 1024];
                // The menu is parsed only after a full download; the local copy is deleted only
                // when Debug.bRemoveExportFile is set.
                if (Helper.DownloadFromAS(session, descFile, strTemp, buf, null, stepgetter) == Common.FILE_DOWNLOAD.SUCCESS) {
                    menudesc = MenuFile.ReadFromFile(strTemp);
                    if(Debug.bRemoveExportFile)
                        new File(strTemp).delete();
                }
                // The session is ended after the download attempt, whatever its outcome.
                session.end(true);
            } finally {
                // Runs even when an exception escapes, so a created session is always released.
                if (session != null) {
                    as.releaseSession(session);
                }
            }
        } while (false);

        return menudesc;
    };

    /**
     * Drives one server run: turn Wi-Fi off, export data, open the hotspot, wait for an IP, start
     * ServerMsgThread and the ASService, idle until the run stops, then report the end and clean
     * up.
     */
    private class DeviceCopyServerThread extends ThreadEx {
        private KeepWorkCallBackImpl m_stepGetter = new KeepWorkCallBackImpl();
        /**
         * The AS callbacks reach the service through DeviceCopy.this.m_thdServer, so it is only
         * used while that field is set.
         */
        private ASService m_ASService = null;

        class DeviceCopyServerRunnable implements Runnable
        {
            @Override
            public void run() {

            }
        }

        public DeviceCopyServerThread(String strThreadName) {
            super(strThreadName);
        }

        /**
         * State starts as WORK; from then on, SetWorkState, the message thread and the callbacks
         * end the run through m_stepGetter.
         */
        public void run() {
            super.run();

            long lStartTime = Util.GetSystemRunTime();
            // AS callbacks are posted to this handler thread, so accepting a connection and
            // reporting an error run on it and not in the callback itself.
            final HandlerThread thread = new HandlerThread("DeviceCopyServerHandlerThread");
            thread.start();
            final Handler handler = new Handler(thread.getLooper());
            ServerProgress progress = new ServerProgress();
            m_stepGetter.pgr = progress;
            progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_PREPARE);
            m_stepGetter.eWorkState = Common.WORK_STATE.WORK;
            Context context = AppMain.GetApplication().getApplicationContext();
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ServerMsgThread thdMsg = null;

            // A dim-screen wake lock is held only when the user setting asks to keep the screen
            // on.
            PowerManager.WakeLock wakeLock = null;
            if (AppMain.GetApplication().getLCC().getUserSharedPerfs().getScreenOn()) {
                PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = powerMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AsyncRestore");
                wakeLock.acquire();
            }

            // do/while(false) labeled serverBlock; every failure breaks to the shared cleanup
            // after it.
            serverBlock: do {
                progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_PREPARE);
                if(SHOW_DEV_LOG)
                    progress.SetItemNameString("CraeteAN");
                if(SHOW_DEV_LOG)
                    progress.SetItemNameString("Close Wifi");
                // When Wi-Fi is on it is turned off, and the thread waits for a
                // WIFI_STATE_DISABLED broadcast, polling every 100 ms; the hotspot is opened only
                // after that.
                if(wm.isWifiEnabled()) {
                    wm.setWifiEnabled(false);
                    class Flag {
                        public boolean bDisable = false;
                    };
                    final Flag flag = new Flag();
                    BroadcastReceiver br = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                                case WifiManager.WIFI_STATE_DISABLED:
                                    synchronized (flag) {
                                        flag.bDisable = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    context.registerReceiver(br, filter);
                    while(true) {
                        synchronized (flag) {
                            if(flag.bDisable)
                                break;
                        }
                        if(!ThreadEx.Sleep(100)) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            break;
                        }
                    }
                    context.unregisterReceiver(br);
                }
                if(!m_stepGetter.CheckNeedKeepWorking())
                    break serverBlock;
                if (SHOW_DEV_LOG)
                    progress.SetItemNameString("Create Wifi hotpot");

                // Export data
                if (!ServerExportPrepareData(m_ServerExternParam.descDeviceCopy, m_stepGetter, progress)) {
                    // A failed export that was not caused by a stop is reported as a server
                    // exception with the export fail tip.
                    if (m_stepGetter.CheckNeedKeepWorking())
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_EXPORT_FAIL);
                    break serverBlock;
                }

                // Open hot pot
                if (m_stepGetter.CheckNeedKeepWorking()) {
                    // The hotspot is switched on through setWifiApEnabled, looked up on
                    // WifiManager by reflection with the open configuration below; a false result
                    // or any exception ends the run as a server exception.
                    if (SHOW_DEV_LOG) {
                        progress.SetItemNameString("Export prepare data done");
                    }
                    WifiConfiguration config = new WifiConfiguration();
                    config.SSID = DEFAULT_HOT_POT_NAME;
                    config.wepKeys[0] = "\"\"";
                    config.priority = 0;
                    config.wepTxKeyIndex = 0;
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    try {
                        Method method = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                        boolean enabled = (Boolean) method.invoke(wm, config, true);
                        if (!enabled) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVER_EXCPTION);
                            break serverBlock;
                        }
                    } catch (Exception e) {
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVER_EXCPTION);
                        break serverBlock;
                    }

                    // Wait for hot pot on
                    while (m_stepGetter.CheckNeedKeepWorking()) {
                        // isWifiApEnabled is called through reflection until it returns true, with
                        // no pause between calls; an exception ends the run.
                        try {
                            Method method = wm.getClass().getMethod("isWifiApEnabled");
                            method.setAccessible(true);

                            boolean enable = (Boolean) method
                                    .invoke(wm);
                            if (enable)
                                break;
                        } catch (Exception e) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVER_EXCPTION);
                            break;
                        }
                    }
                    if (!m_stepGetter.CheckNeedKeepWorking())
                        break serverBlock;

                    if (SHOW_DEV_LOG)
                        progress.SetItemNameString("Open Wifi hotpot success");
                    progress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DC_SERVICE_BEGIN);
                    String strIP = null;
                    // Polls for an address up to 100 times every 100 ms, about 10 s; a null result
                    // after that ends the run with the no-IP tip.
                    for (int n = 0; n < 100; ++n) {
                        strIP = Util.GetIPString(AS_PORT);
                        if (strIP != null)
                            break;
                        if (!ThreadEx.Sleep(100)) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            break;
                        }
                        if (!m_stepGetter.CheckNeedKeepWorking())
                            break;
                    }
                    if (!m_stepGetter.CheckNeedKeepWorking())
                        break serverBlock;
                    if (strIP == null) {
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVICE_FAIL_NO_IP);
                        break serverBlock;
                    }

                    // The message thread starts before the file service, so handshakes can be
                    // answered while the service is set up.
                    thdMsg = new ServerMsgThread("ServerMsgThread", m_stepGetter, progress);
                    thdMsg.start();

                    ANAddress addrSelf = new ANAddress();
                    addrSelf.fromString(strIP);

                    // The service gets this device's address as userobj, at most 4 connections and
                    // "./" as its root.
                    ASServiceDesc desc = new ASServiceDesc();
                    desc.reset();
                    desc.userobj = addrSelf;
                    desc.nMaxConnCount = 4;
                    desc.strRootPath = "./";
                    desc.callBack = new ASService.ASServiceCallBack() {
                        @Override
                        public void OnConnect(final ANAddress address, final String strDeviceName, final String strUserName, final String strPassWord) {
                            // Each connection is accepted on the handler thread, and only while
                            // this server run is still registered.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(DeviceCopy.this.m_thdServer != null)
                                        DeviceCopy.this.m_thdServer.m_ASService.accept(address, strDeviceName, strUserName);
                                }
                            });
                        }

                        @Override
                        public boolean OnDisconnect(ANAddress address) {
                            return true;
                        }

                        // Errors are passed to the controller on the handler thread while the
                        // server run is still registered.
                        @Override
                        public void OnError(ANAddress address, final int errorCode) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(DeviceCopy.this.m_thdServer != null &&
                                            DeviceCopy.this.m_ServerExternParam != null)
                                        m_LogicCB.OnDeviceCopyServerError(DeviceCopy.this.m_ServerExternParam.nExterdMask, DeviceCopy.this.m_ServerExternParam.nSerialNumber, errorCode);
                                }
                            });
                         }
                    };
                    m_ASService = new ASService();
                    if (!m_ASService.initialize(desc)) {
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVICE_FAIL);
                        break serverBlock;
                    }

                    if (!m_ASService.begin()) {
                        m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION, ProgressParam.PROGRESS_TIPS.STEP_DC_SERVICE_FAIL);
                        break serverBlock;
                    }
                    // Idles in 500 ms steps until a stop, a client end message or a timeout ends
                    // the run; a failed sleep counts as a server interrupt.
                    while(true) {
                        if(!m_stepGetter.CheckNeedKeepWorking())
                            break serverBlock;
                        if(!ThreadEx.Sleep(500)) {
                            m_stepGetter.Interrupt(Common.DEVICE_COPY_END_REASON.SERVER_INTERRUPT, ProgressParam.PROGRESS_TIPS.STEP_DC_INTERRUPT);
                            break serverBlock;
                        }
                    }
                }
            } while(false);
            // The message thread is stopped and joined first, so it has sent any
            // WORK_END_INTERRUPT before the end is reported.
            if(thdMsg != null) {
                thdMsg.SetStopCmd();
                thdMsg.Join();
            }

            // Server End
            DeviceCopy.this.m_LogicCB.OnDeviceCopyServerEnd(DeviceCopy.this.m_ServerExternParam.nExterdMask, DeviceCopy.this.m_ServerExternParam.nSerialNumber, m_stepGetter.eEndReason);
            // Logs the end reason and the elapsed time in milliseconds since this thread started.
            AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "devicecopyserver", String.format("result=\"%s\" usetime=\"%d\"", m_stepGetter.eEndReason.toString(), Util.GetSystemRunTime() - lStartTime));

            // The file service is ended and released after the end is reported, then the wake lock
            // and the network state are restored.
            if(m_ASService != null) {
                m_ASService.end();
                m_ASService.release();
            }
            if (wakeLock != null)
                wakeLock.release();
            RevertNetWorkState(wm);

            // Cleared last, which allows a new StartServer and stops the AS callbacks from using
            // this run.
            DeviceCopy.this.m_thdServer = null;
            m_stepGetter.eWorkState = Common.WORK_STATE.INVALID;
        }

        public KeepWorkCallBackImpl getStepGetter() {
            return m_stepGetter;
        }
    };

    /**
     * Turns the hotspot off through reflection, using its current configuration and ignoring any
     * failure, then sets Wi-Fi back to the state Initialize saw and, when it was on, re-enables
     * the saved network whose SSID equals the recorded one.
     */
    private void RevertNetWorkState(WifiManager wm)
    {
        // Close Hot Pot
        try {
            Method methodGetApConfig = wm.getClass().getMethod("getWifiApConfiguration");
            methodGetApConfig.setAccessible(true);
            WifiConfiguration config = (WifiConfiguration) methodGetApConfig.invoke(wm);
            Method methodSetApEnabled = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            methodSetApEnabled.invoke(wm, config, false);
        } catch (Exception e) {
        }

        // Revert wifi state
        wm.setWifiEnabled(m_bWifiIsEnable);
        // The network is looked up only when Wi-Fi was on and an SSID was recorded; the first
        // exact match is enabled and the configuration is saved.
        if(m_bWifiIsEnable && m_strSSID != null) {
            List<WifiConfiguration> existingConfigs = wm.getConfiguredNetworks();
            if (existingConfigs != null) {
                for (android.net.wifi.WifiConfiguration existingConfig : existingConfigs) {
                    if (existingConfig.SSID.compareTo(m_strSSID) == 0) {
                        wm.enableNetwork(existingConfig.networkId, true);
                        break;
                    }
                }
                wm.saveConfiguration();
            }
        }
    }
}
