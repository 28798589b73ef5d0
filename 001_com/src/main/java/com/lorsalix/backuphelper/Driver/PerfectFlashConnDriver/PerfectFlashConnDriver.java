package com.lorsalix.backuphelper.Driver.PerfectFlashConnDriver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCallBack;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.BackupService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  flash连接方式，所有socket连接都建立在Usb通道之上。
 */
public class PerfectFlashConnDriver extends DriverBase {

    /**
     * Phone protocol version. In the version check, a PC that reports a lower code is told it
     * needs an update.
     */
    public static final int VERSION_CODE = 1;

    /**
     * Numeric values of ANLINK_PURPOSE. They also index its STRING table, so the values and the
     * table order must stay in step.
     */
    public static final int ANLINK_PURPOSE_INVALID          = 0;
    public static final int ANLINK_PURPOSE_AS               = 1;
    public static final int ANLINK_PURPOSE_LOGIC            = 2;
    public static final int ANLINK_PURPOSE_COUNT            = 3;

    /**
     * Numeric values of TYPE_REQUEST_INFO. Its constructors use the matching literals 0, 1 and 2,
     * while fromInteger switches on these constants, so both must change together.
     */
    public static final int TYPE_ID_INVALID                 = 0;
    public static final int TYPE_ID_BACKUP_INFO_VALID       = 1;
    public static final int TYPE_ID_COUNT                   = 2;

    /**
     * Key of the first pair of every message; its value is the MESSAGE_ID name, e.g.
     * MessageType=PC2PHONE_HELLO.
     */
    private static final String MSG_TYPE = "MessageType";

    /**
     * Wire message ids. Each value is also the index of the message's name in MESSAGE_ID.STRING
     * and of its key list in MESSAGE_ID.MSG_FORMAT, so the ids must stay dense from 0 and in the
     * same order in both tables.
     */
    public static final int MESSAGE_ID_INVALID                          = 0;
    public static final int MESSAGE_ID_PC2PHONE_HELLO                   = 1;
    public static final int MESSAGE_ID_PHONE2PC_HELLO                   = 2;
    public static final int MESSAGE_ID_PC2PHONE_CONNECT                 = 3;
    public static final int MESSAGE_ID_PC2PHONE_CHECK_VERSION           = 4;
    public static final int MESSAGE_ID_PHONE2PC_CHECK_VERSION           = 5;
    public static final int MESSAGE_ID_PC2PHONE_CHECK_VERSION_COMPLETE  = 6;
    public static final int MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE          = 7;
    public static final int MESSAGE_ID_PC2PHONE_ANLINK_PURPOSE          = 8;
    public static final int MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE_COMPLETE = 9;
    public static final int MESSAGE_ID_PC2PHONE_WORK_STAR               = 10;
    public static final int MESSAGE_ID_PHONE2PC_WORK_STAR_RESULT        = 11;
    public static final int MESSAGE_ID_PC2PHONE_REQUEST_INFO            = 12;
    public static final int MESSAGE_ID_PHONE2PC_REQUEST_INFO_RESULT     = 13;
    public static final int MESSAGE_ID_COUNT                            = 14;


    /**
     * Each key list gives the exact keys, in order, that a message of that type carries.
     * AnalyseMessage rejects a message whose keys differ in count, order or spelling, and
     * MakeMessage fills the keys from its arguments in this order.
     */
    private static String[] MSG_PC2PHONE_HELLO =                    { MSG_TYPE };
    private static String[] MSG_PHONE2PC_HELLO =                    { MSG_TYPE };
    private static String[] MSG_PC2PHONE_CONNECT =                  { MSG_TYPE, "PortFlag" };
    private static String[] MSG_PC2PHONE_CHECK_VERSION =            { MSG_TYPE, "VersionCode" };

    /**
     * The field index constants index the value list filled by AnalyseMessage. Entry 0 there is
     * the MessageType value, so the first real field is always at 1.
     */
    private static final int MSG_PC2PHONE_CHECK_VERSION_VERSION_CODE        = 1;
    private static String[] MSG_PHONE2PC_CHECK_VERSION =            { MSG_TYPE, "VersionCode", "PCNeedUpdate" };

    private static final int MSG_PHONE2PC_CHECK_VERSION_VERSION_CODE        = 1;
    private static final int MSG_PHONE2PC_CHECK_VERSION_PC_NEED_UPDATE      = 2;
    private static String[] MSG_PC2PHONE_CHECK_VERSION_COMPLETE =   { MSG_TYPE, "VersionCode", "PhoneNeedUpdate" };


    private static final int MSG_PC2PHONE_CHECK_VERSION_COMPLETE_VERSION_CODE = 1;
    private static final int MSG_PC2PHONE_CHECK_VERSION_COMPLETE_PHONE_NEED_UPDATE = 2;

    private static String[] MSG_PHONE2PC_ANLINK_PURPOSE =           { MSG_TYPE, "PortFlag" };

    private static final int MSG_PHONE2PC_ANLINK_PURPOSE_PORT_FLAG  = 1;
    private static String[] MSG_PC2PHONE_ANLINK_PURPOSE =           { MSG_TYPE, "PortFlag", "Purpose" };
    /**
     * Index of PortFlag in a parsed PC2PHONE_CONNECT: MessageType=PC2PHONE_CONNECT;PortFlag=7
     * yields the values [PC2PHONE_CONNECT, 7], and this index reads 7.
     */
    private static final int MSG_MSG_PC2PHONE_CONNECT_PORTFLAG  = 1;

    private static final int MSG_PC2PHONE_ANLINK_PURPOSE_PORT_FLAG = 1;
    private static final int MSG_PC2PHONE_ANLINK_PURPOSE_PURPOSE = 2;
    private static String[] MSG_PHONE2PC_ANLINK_PURPOSE_COMPLETE =  { MSG_TYPE, "PortFlag" };
    /**
     * Operation is matched by Common.CORE_LOGIC_WORK_STATE.fromString, and BakTypeFilter is turned
     * into a mask by Common.BAK_TYPE.GetMask.
     */
    private static String[] MSG_PC2PHONE_WORK_STAR =                { MSG_TYPE, "Operation", "Machine", "BakTypeFilter" };
    private static final int MSG_PC2PHONE_WORK_STAR_OPERATION       = 1;
    private static final int MSG_PC2PHONE_WORK_STAR_MACHINE         = 2;
    private static final int MSG_PC2PHONE_WORK_STAR_BAK_TYPE_FILTERS= 3;

    private static String[] MSG_PHONE2PC_WORK_STAR_RESULT =         { MSG_TYPE, "OperationResult" };
    private static final int MSG_PHONE2PC_WORK_STAR_RESULT_RESULT   = 1;
    /**
     * RequestType is a TYPE_REQUEST_INFO name. For BACKUP_INFO_VALID, RequestParam is the
     * backup-type filter passed to Common.BAK_TYPE.GetMask.
     */
    private static String[] MSG_PC2PHONE_REQUEST_INFO =             { MSG_TYPE, "RequestType", "RequestParam" };
    private static final int MSG_PC2PHONE_REQUEST_INFO_TYPE         = 1;
    private static final int MSG_PC2PHONE_REQUEST_INFO_PARAM        = 2;
    /**
     * Result carries the JSON text built for the request.
     */
    private static String[] MSG_PHONE2PC_REQUEST_INFO_RESULT =      { MSG_TYPE, "Result" };
    private static final int MSG_PHONE2PC_REQUEST_INFO_RESULT_RESULT= 1;

    /**
     * Message types as exchanged on the link, converted between the numeric ids above and the
     * names carried after MessageType=.
     */
    public enum MESSAGE_ID
    {
        INVALID(MESSAGE_ID_INVALID),
        PC2PHONE_HELLO (MESSAGE_ID_PC2PHONE_HELLO),
        PHONE2PC_HELLO (MESSAGE_ID_PHONE2PC_HELLO),
        PC2PHONE_CONNECT(MESSAGE_ID_PC2PHONE_CONNECT),
        PC2PHONE_CHECK_VERSION(MESSAGE_ID_PC2PHONE_CHECK_VERSION),
        PHONE2PC_CHECK_VERSION(MESSAGE_ID_PHONE2PC_CHECK_VERSION),
        PC2PHONE_CHECK_VERSION_COMPLETE(MESSAGE_ID_PC2PHONE_CHECK_VERSION_COMPLETE),
        PHONE2PC_ANLINK_PURPOSE(MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE),
        PC2PHONE_ANLINK_PURPOSE(MESSAGE_ID_PC2PHONE_ANLINK_PURPOSE),
        PHONE2PC_ANLINK_PURPOSE_COMPLETE(MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE_COMPLETE),
        PC2PHONE_WORK_STAR(MESSAGE_ID_PC2PHONE_WORK_STAR),
        PHONE2PC_WORK_STAR_RESULT(MESSAGE_ID_PHONE2PC_WORK_STAR_RESULT),
        PC2PHONE_REQUEST_INFO(MESSAGE_ID_PC2PHONE_REQUEST_INFO),
        PHONE2PC_REQUEST_INFO_RESULT(MESSAGE_ID_PHONE2PC_REQUEST_INFO_RESULT),
        COUNT(MESSAGE_ID_COUNT);

        private int m_nValue = 0;

        private MESSAGE_ID(int nValue)
        {
            m_nValue = nValue;
        }
        public int toInteger()
        {
            return m_nValue;
        }
        /**
         * Values outside 0 to 13, including COUNT's own 14, map to INVALID.
         */
        public static MESSAGE_ID fromInteger(int nValue)
        {
            switch(nValue)
            {
                case MESSAGE_ID_INVALID : {return INVALID;}
                case MESSAGE_ID_PC2PHONE_HELLO : {return PC2PHONE_HELLO;}
                case MESSAGE_ID_PHONE2PC_HELLO : {return PHONE2PC_HELLO;}
                case MESSAGE_ID_PC2PHONE_CONNECT : {return PC2PHONE_CONNECT;}
                case MESSAGE_ID_PC2PHONE_CHECK_VERSION : {return PC2PHONE_CHECK_VERSION;}
                case MESSAGE_ID_PHONE2PC_CHECK_VERSION : {return PHONE2PC_CHECK_VERSION;}
                case MESSAGE_ID_PC2PHONE_CHECK_VERSION_COMPLETE : {return PC2PHONE_CHECK_VERSION_COMPLETE;}
                case MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE : { return PHONE2PC_ANLINK_PURPOSE;}
                case MESSAGE_ID_PC2PHONE_ANLINK_PURPOSE : {return PC2PHONE_ANLINK_PURPOSE;}
                case MESSAGE_ID_PHONE2PC_ANLINK_PURPOSE_COMPLETE : { return PHONE2PC_ANLINK_PURPOSE_COMPLETE;}
                case MESSAGE_ID_PC2PHONE_WORK_STAR: { return PC2PHONE_WORK_STAR;}
                case MESSAGE_ID_PHONE2PC_WORK_STAR_RESULT: {return PHONE2PC_WORK_STAR_RESULT;}
                case MESSAGE_ID_PC2PHONE_REQUEST_INFO: {return PC2PHONE_REQUEST_INFO;}
                case MESSAGE_ID_PHONE2PC_REQUEST_INFO_RESULT: {return PHONE2PC_REQUEST_INFO_RESULT;}
            }

            return INVALID;
        }
        /**
         * Names indexed by numeric value. toString reads this table and fromString searches it, so
         * these strings are exactly what travels on the wire.
         */
        public static final String STRING[] =
                { 
                    "INVALID", 
                    "PC2PHONE_HELLO",
                    "PHONE2PC_HELLO",
                    "PC2PHONE_CONNECT",
                    "PC2PHONE_CHECK_VERSION",
                    "PHONE2PC_CHECK_VERSION",
                    "PC2PHONE_CHECK_VERSION_COMPLETE",
                    "PHONE2PC_ANLINK_PURPOSE",
                    "PC2PHONE_ANLINK_PURPOSE",
                    "PHONE2PC_ANLINK_PURPOSE_COMPLETE",
                    "PC2PHONE_WORK_STAR",
                    "PHONE2PC_WORK_STAR_RESULT",
                    "PC2PHONE_REQUEST_INFO",
                    "PHONE2PC_REQUEST_INFO_RESULT",
                    "COUNT"
                };
        /**
         * Key lists indexed by numeric value. INVALID and COUNT have null rows, so MakeMessage
         * must never be called with them. AnalyseMessage cannot reach those rows, because INVALID
         * is rejected first and fromString never returns COUNT.
         */
        public static final String MSG_FORMAT[][] =
                { 
                    null, 
                    MSG_PC2PHONE_HELLO,
                    MSG_PHONE2PC_HELLO,
                    MSG_PC2PHONE_CONNECT,
                    MSG_PC2PHONE_CHECK_VERSION,
                    MSG_PHONE2PC_CHECK_VERSION,
                    MSG_PC2PHONE_CHECK_VERSION_COMPLETE,
                    MSG_PHONE2PC_ANLINK_PURPOSE,
                    MSG_PC2PHONE_ANLINK_PURPOSE,
                    MSG_PHONE2PC_ANLINK_PURPOSE_COMPLETE,
                    MSG_PC2PHONE_WORK_STAR,
                    MSG_PHONE2PC_WORK_STAR_RESULT,
                    MSG_PC2PHONE_REQUEST_INFO,
                    MSG_PHONE2PC_REQUEST_INFO_RESULT,
                    null
                };

        public String toString()
        {
            return STRING[m_nValue];
        }
        /**
         * The linear search stops before COUNT, so the text COUNT, like any unknown name, gives
         * INVALID; only a null argument gives null. For example, PC2PHONE_CONNECT matches index 3,
         * and fromInteger(3) returns that constant.
         */
        public static MESSAGE_ID fromString(String strValue)
        {
            if(strValue == null)
                return null;
            
            for(int n = 0; n < COUNT.m_nValue; n++)
            {
                if(STRING[n].equals(strValue))
                    return fromInteger(n);
            }

            return INVALID;
        }
    };

    /**
     * Role the PC assigns to one registered connection. WORK_STAR needs one AS entry and one LOGIC
     * entry before it can start.
     */
    public enum ANLINK_PURPOSE
    {
        INVALID(ANLINK_PURPOSE_INVALID),
        AS(ANLINK_PURPOSE_AS),
        LOGIC(ANLINK_PURPOSE_LOGIC),
        COUNT(ANLINK_PURPOSE_COUNT);

        private int m_nValue = 0;

        private ANLINK_PURPOSE(int nValue)
        {
            m_nValue = nValue;
        }
        public int toInteger()
        {
            return m_nValue;
        }
        public static ANLINK_PURPOSE fromInteger(int nValue)
        {
            switch(nValue)
            {
                case ANLINK_PURPOSE_INVALID : {return INVALID;}
                case ANLINK_PURPOSE_AS : {return AS;}
                case ANLINK_PURPOSE_LOGIC : {return LOGIC;}
            }

            return INVALID;
        }
        public static final String STRING[] =
                { 
                        "INVALID",
                        "AS",
                        "LOGIC",
                        "COUNT"
                };

        public String toString()
        {
            return STRING[m_nValue];
        }
        /**
         * AS and LOGIC match by exact text. COUNT or unknown text gives INVALID and null gives
         * null, so a PC that sends an unknown purpose leaves that entry unusable for WORK_STAR.
         */
        public static ANLINK_PURPOSE fromString(String strValue)
        {
            if(strValue == null)
                return null;

            for(int n = 0; n < COUNT.m_nValue; n++)
            {
                if(STRING[n].equals(strValue))
                    return fromInteger(n);
            }

            return INVALID;
        }
    };

    /**
     * Kinds of PC2PHONE_REQUEST_INFO; only BACKUP_INFO_VALID gets an answer.
     */
    public enum TYPE_REQUEST_INFO
    {
        INVALID(0),
        BACKUP_INFO_VALID(1),
        COUNT(2);

        private int m_nValue = 0;

        private TYPE_REQUEST_INFO(int nValue)
        {
            m_nValue = nValue;
        }
        public int toInteger()
        {
            return m_nValue;
        }
        public static TYPE_REQUEST_INFO fromInteger(int nValue)
        {
            switch(nValue)
            {
                case TYPE_ID_INVALID : {return INVALID;}
                case TYPE_ID_BACKUP_INFO_VALID : {return BACKUP_INFO_VALID;}
            }

            return INVALID;
        }
        public static final String STRING[] =
                {
                        "INVALID",
                        "BACKUP_INFO_VALID",
                        "COUNT"
                };

        public String toString()
        {
            return STRING[m_nValue];
        }
        public static TYPE_REQUEST_INFO fromString(String strValue)
        {
            if(strValue == null)
                return null;

            for(int n = 0; n < COUNT.m_nValue; n++)
            {
                if(STRING[n].equals(strValue))
                    return fromInteger(n);
            }

            return INVALID;
        }
    };

    public PerfectFlashConnDriver(LogicControlCenter logicControlCenter) {
        super(logicControlCenter);
    }

    /**
     * Toggled only by initialize and release; ConnStart does not check it.
     */
    private boolean m_bInitialized = false;
    @Override
    public boolean isInitialized() {
        return m_bInitialized;
    }

    @Override
    public boolean release() {
        boolean bRet = false;

        do {
            if(!m_bInitialized)
                break;
            m_bInitialized = false;

            bRet = true;

        }while(false);

        return bRet;
    }

    @Override
    public boolean initialize() {
        boolean bRet = false;

        do {
            if(m_bInitialized)
                break;

            m_bInitialized = true;
            bRet = true;

        }while(false);

        return bRet;
    }

    @Override
    public LogicControlCenter getLCC() {
        return super.getLCC();
    }

    /**
     * Waits on the worker thread through Join. The worker ends after a WORK_STAR that starts work,
     * after a failed reply send, or after a message that AnalyseMessage rejects. nConnPort is the
     * port of the link's own address on 127.0.0.1. handler receives a Notify when a reply cannot
     * be sent, and act is used for the error dialog, the backup-info query and the service
     * connection. Any exception thrown during setup is caught and dropped, so a failed setup
     * simply returns.
     */
    public void ConnStart(final Activity act, Handler handler, int nConnPort) {

        class ConnContext //与工作线程共享的连接状态
        {
            AN an = null;
            ANLink link = null;
            /**
             * Set by the worker when a reply send fails; the worker checks it at the end of every
             * loop pass.
             */
            boolean bException = false;
        }
        final ConnContext cc = new ConnContext();

        // One PC connection: the source address of its PC2PHONE_CONNECT, the flag the PC gave it,
        // and the purpose later assigned by PC2PHONE_ANLINK_PURPOSE.
        class AddrPurposePair
        {
            ANAddress addr;
            ANLINK_PURPOSE ap;
            int nPortFlag;
        }
        // Only the worker thread fills and reads this list, and it holds at most one entry per
        // source port.
        final ArrayListEx<AddrPurposePair> listAddrInfo = new ArrayListEx<>();

        try
        {
            // Peer that every reply is sent to. onConnect fills it once, from the first connection
            // it sees while m_ip is still 0; later connections leave it unchanged.
            ANAddress addrConn = new ANAddress();
            do
            {
                ANDesc anDesc = new ANDesc();
                anDesc.reset();
                cc.an = new AN();
                cc.an.initialize(anDesc);
                ANLinkDesc descLink = new ANLinkDesc();
                descLink.reset();
                descLink.m_selfAddr = new ANAddress();
                descLink.m_selfAddr.fromString(String.format("127.0.0.1:%d", nConnPort));

                descLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_TCP;
                // Both directions are synchronous. The worker polls with recv, and onRecv just
                // returns true.
                descLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
                descLink.m_nRecvDataCacheTime = 0; //接收不需要缓存，所有数据发送到接口
                descLink.m_nSendDataCacheTime = 0; //发送不需要缓存， 直接出去
                descLink.m_nSendDataCacheSize = 0;
                descLink.m_nRecvDataCacheSize = 0;

                class ANLinkCallBackEx implements ANLinkCallBack {

                    @Override
                    public boolean onConnect(AN pAN, ANAddress remote) {
                        do {
                            if (addrConn.m_ip != 0)
                                break;
                            addrConn.m_ip = remote.m_ip;
                            addrConn.m_port = remote.m_port;

                        } while (false);

                        return true;
                    }

                    @Override
                    public boolean onConnectFailed(AN pAN, ANAddress remote) {
                        return true;
                    }

                    @Override
                    public boolean onDisconnect(AN pAN, ANAddress remote)
                    {
                        Lg.i(String.format("PerfectFlashConnDriver::onDisconnect remote addr ip is %s",remote.toString()));
                        return true;
                    }
                    @Override
                    public boolean onRecv(AN pAN, ANAddress remote, byte[] msgbuf, int nOffset, int nSize)
                    {
                        return true;
                    }
                };

                descLink.m_callback = new ANLinkCallBackEx();
                // cc.link is shared with the worker thread and is later passed to the backup
                // service connection.
                cc.link = cc.an.createLink(descLink);

                // Worker that owns the receive loop. It ends by return after a WORK_STAR that
                // starts work, or by break after a rejected message or a failed send.
                ThreadEx threadEx = new ThreadEx("UsbPrepare") {
                    @Override
                    public void run() {
                        super.run();

                        ArrayListEx<String> listValue = new ArrayListEx<>();

                        // One 1,638,400-byte buffer (1600 * 1024) is reused for every receive;
                        // AnalyseMessage reads only the first nLength bytes.
                        byte[] buf = new byte[1600 * 1024];

                        while (true) {
                            ANAddress addrTmp = new ANAddress();
                            addrTmp.reset();

                            // addrTmp receives the sender of this message. PC2PHONE_CONNECT uses
                            // it to tell connections apart, while replies still go to addrConn.
                            int nLength = cc.link.recv(addrTmp, buf);

                            //接收到信息，判断收到的信息的类型   分发KeyValue数组
                            if (nLength <= 0) {
                                // Nothing was received, so the worker waits 200 ms and polls
                                // again. An idle link therefore costs about five recv calls a
                                // second.
                                ThreadEx.Sleep(200);
                                continue;
                            }

                            // Cleared first because AnalyseMessage appends to the list.
                            listValue.clear();
                            MESSAGE_ID eID = AnalyseMessage(buf, nLength, listValue);
                            // A message that fails to parse or names an unknown type makes
                            // AnalyseMessage return null, which ends the loop and the thread.
                            if (eID == null)
                                break;

                            switch (eID) {
                                case PC2PHONE_HELLO: {
                                    // If this reply fails, the exception flag is set; the check
                                    // below then requests the error dialog and stops the loop.
                                    if (!cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_HELLO)))
                                        cc.bException = true;
                                }
                                break;
                                case PC2PHONE_CHECK_VERSION: {
                                    int nPCVersionCode;
                                    try {
                                        nPCVersionCode = Integer.parseInt(listValue.get(MSG_PC2PHONE_CHECK_VERSION_VERSION_CODE));
                                    } catch (NumberFormatException e) {
                                        // A non-numeric version skips the reply. The break leaves
                                        // only the switch, so the loop keeps reading.
                                        break;
                                    }

                                    // The phone always reports its own VERSION_CODE. PCNeedUpdate
                                    // is 1 when the PC's code is below it: PC code 0 gives 1, and
                                    // PC code 1 or more gives 0.
                                    if (!cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_CHECK_VERSION, VERSION_CODE, nPCVersionCode < VERSION_CODE ? 1 : 0)))
                                        cc.bException = true;
                                }
                                break;
                                case PC2PHONE_CHECK_VERSION_COMPLETE: {
                                    int nPCNeedVersionCode;
                                    int nPCNeedUpdate;
                                    try {
                                        nPCNeedVersionCode = Integer.parseInt(listValue.get(MSG_PC2PHONE_CHECK_VERSION_COMPLETE_VERSION_CODE));
                                        nPCNeedUpdate = Integer.parseInt(listValue.get(MSG_PC2PHONE_CHECK_VERSION_COMPLETE_PHONE_NEED_UPDATE));
                                    } catch (NumberFormatException e) {
                                        break;
                                    }

                                    //解析后不做处理
                                }
                                break;
                                case PC2PHONE_CONNECT: {
                                    int nPortFlag;
                                    try {
                                        nPortFlag = Integer.parseInt(listValue.get(MSG_MSG_PC2PHONE_CONNECT_PORTFLAG));
                                    } catch (NumberFormatException e) {
                                        break;
                                    }

                                    // Connections are told apart by source port alone. A repeated
                                    // CONNECT from a known port is ignored and gets no reply.
                                    boolean bExist = false;
                                    for (AddrPurposePair temp : listAddrInfo) {
                                        if (temp.addr.m_port == addrTmp.m_port) {
                                            bExist = true;
                                            break;
                                        }
                                    }
                                    if (!bExist) {
                                        AddrPurposePair pair = new AddrPurposePair();
                                        pair.addr = addrTmp.clone();
                                        pair.nPortFlag = nPortFlag;
                                        listAddrInfo.add(pair);

                                        // Echoes the flag back so the PC can assign it a purpose.
                                        // Unlike HELLO and CHECK_VERSION, a failed send here does
                                        // not set bException.
                                        cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_ANLINK_PURPOSE, nPortFlag));

                                        Lg.i("MSG_MSG_PC2PHONE_CONNECT_PORTFLAG:port flag " + nPortFlag);
                                    }
                                }

                                break;

                                case PC2PHONE_ANLINK_PURPOSE: {
                                    int nPortFlag;
                                    try {
                                        nPortFlag = Integer.parseInt(listValue.get(MSG_PC2PHONE_ANLINK_PURPOSE_PORT_FLAG));
                                    } catch (NumberFormatException e) {
                                        break;
                                    }
                                    // An unknown purpose name becomes INVALID and is stored as
                                    // such.
                                    ANLINK_PURPOSE eType = ANLINK_PURPOSE.fromString(listValue.get(MSG_PC2PHONE_ANLINK_PURPOSE_PURPOSE));

                                    // The first entry with this flag takes the purpose. If no
                                    // entry matches, nothing is stored, but completion is still
                                    // sent.
                                    for (AddrPurposePair temp : listAddrInfo) {
                                        if (nPortFlag == temp.nPortFlag) {
                                            temp.ap = eType;
                                            break;
                                        }
                                    }

                                    cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_ANLINK_PURPOSE_COMPLETE, nPortFlag));

                                    Lg.i("PC2PHONE_ANLINK_PURPOSE:port " + nPortFlag);
                                }
                                break;
                                case PC2PHONE_WORK_STAR: {
                                    Lg.i("PerfectFlash::PC2PHONE_WORK_STAR  start");
                                    // The operation and filter are read before the links are
                                    // checked. A WORK_STAR that arrives too early is logged and
                                    // dropped, and a later one is handled afresh.
                                    Common.CORE_LOGIC_WORK_STATE eWorkType = Common.CORE_LOGIC_WORK_STATE.fromString(listValue.get(MSG_PC2PHONE_WORK_STAR_OPERATION));
                                    String strMachineName = listValue.get(MSG_PC2PHONE_WORK_STAR_MACHINE);
                                    int nMask = Common.BAK_TYPE.GetMask(listValue.get(MSG_PC2PHONE_WORK_STAR_BAK_TYPE_FILTERS));

                                    // Hands out the one prepared link for every request; the link is never
                                    // created or freed here, so a release always reports success.
                                    class ANLinkManager extends ANLinkCreator {
                                        private ANLink m_ANLink;

                                        @Override
                                        public ANLink CreateANLink(AN an, ANLinkDesc desc) {
                                            return m_ANLink;
                                        }

                                        @Override
                                        public boolean ReleaseANLink(AN an, ANLink link) {
                                            return true;
                                        }
                                    }

                                    final ANLinkManager anlinkmgr = new ANLinkManager();
                                    anlinkmgr.m_ANLink = cc.link;

                                    // If several entries share a purpose, the last one in list
                                    // order wins.
                                    AddrPurposePair pAS = null;
                                    AddrPurposePair pLogic = null;

                                    for (AddrPurposePair pTmp : listAddrInfo) {
                                        if (pTmp.ap == ANLINK_PURPOSE.AS)
                                            pAS = pTmp;
                                        if (pTmp.ap == ANLINK_PURPOSE.LOGIC)
                                            pLogic = pTmp;
                                    }
                                    // Both connections must have a purpose before work begins.
                                    // Otherwise break leaves the switch, and the loop waits for
                                    // more messages.
                                    if (pAS == null || pLogic == null) {
                                        Lg.e("PerfectFlash::PC2PHONE_WORK_STAR  link purpose not ready");
                                        break;
                                    }
                                    // The AS address is passed as addrService and the LOGIC
                                    // address as addrWatcher, together with the shared link and
                                    // the creator that hands it out.
                                    ExecuteCommand(act, handler, eWorkType, strMachineName, nMask, cc.link, pAS.addr, pLogic.addr, anlinkmgr,addrConn);

                                    // Returning ends the worker without closing the link, so the
                                    // Join in ConnStart returns while the link is passed on.
                                    return;
                                }
                                case PC2PHONE_REQUEST_INFO: {
                                    Lg.i("PerfectFlash::PC2PHONE_REQUEST_INFO  start");
                                    // Any type other than BACKUP_INFO_VALID falls through the
                                    // inner switch without a reply.
                                    TYPE_REQUEST_INFO type = TYPE_REQUEST_INFO.fromString(listValue.get(MSG_PC2PHONE_REQUEST_INFO_TYPE));

                                    String strRet = null;
                                    int nResult = 0;
                                    switch (type) {
                                        case BACKUP_INFO_VALID: {
                                            // Runs the summary as a task posted to this thread's
                                            // own Looper. The task quits that Looper when done,
                                            // which lets Looper.loop return and the thread finish.
                                            class BackUpInfoThread extends ThreadEx
                                            {
                                                private Runnable m_r = new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        String strResult = null;
                                                        do
                                                        {
                                                            try
                                                            {
                                                                // The worker is blocked in Join until this task
                                                                // finishes, so listValue is not cleared while it is
                                                                // read here.
                                                                String strFilter = listValue.get(MSG_PC2PHONE_REQUEST_INFO_PARAM);
                                                                int nMask = Common.BAK_TYPE.GetMask(strFilter);

                                                                // The result array is indexed by backup type number.
                                                                Util.BackupDeatilInfo[] backupDeatilInfos = Util.getCanBackupDeatilInfo(act, nMask);

                                                                JSONObject jsonObjecAll = new JSONObject();
                                                                JSONArray jsonArray = new JSONArray();
                                                                // Walks type numbers 0 to 15 and reports only types
                                                                // whose MASK bit is set in nMask. A type with no
                                                                // info or no list reports count 0. For example, a
                                                                // mask selecting two types gives a summary of two
                                                                // objects, each holding a type name and a count.
                                                                for (int nBakType = 0; nBakType < 16; nBakType++)
                                                                {
                                                                    if ((Common.BAK_TYPE.MASK[nBakType] & nMask) != 0) {
                                                                        JSONObject jsonObject = new JSONObject();
                                                                        jsonObject.put("type", Common.BAK_TYPE.fromInteger(nBakType).toString());
                                                                        int nCount = 0;
                                                                        if (backupDeatilInfos[nBakType] != null) {
                                                                            if (backupDeatilInfos[nBakType].arrayListEx != null) {
                                                                                nCount = backupDeatilInfos[nBakType].arrayListEx.size();
                                                                            }
                                                                        }
                                                                        jsonObject.put("count", nCount);
                                                                        jsonArray.put(jsonObject);
                                                                    }
                                                                }
                                                                jsonObjecAll.put("result", "success");
                                                                jsonObjecAll.put("summary",jsonArray);
                                                                strResult = jsonObjecAll.toString();
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                // Any exception replaces the whole result with this
                                                                // fixed failure text, so a reply is still sent.
                                                                strResult = "{\"result\":\"fail\",}";
                                                            }
                                                            finally
                                                            {
                                                                Lg.i("PerfectFlash::PC2PHONE_REQUEST_INFO  str " + strResult);
                                                                // Sent from this helper thread over the shared link;
                                                                // the send result is not checked.
                                                                if(strResult != null)
                                                                    cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_REQUEST_INFO_RESULT,strResult));
                                                                // quitSafely exists from API 18 on, and older
                                                                // releases use quit. Because this runs in finally,
                                                                // loop() returns on every path, and the worker's
                                                                // Join can complete.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                                                    Looper.myLooper().quitSafely();
                                                                } else {
                                                                    Looper.myLooper().quit();
                                                                }
                                                                Lg.i("PerfectFlash::PC2PHONE_REQUEST_INFO  end");
                                                            }
                                                        }while (false);
                                                    }
                                                };

                                                @Override
                                                public void run()
                                                {
                                                    super.run();
                                                    // Looper.prepare must come before creating a Handler
                                                    // on this thread's Looper. loop() then runs the
                                                    // posted task and returns once that task quits the
                                                    // Looper.
                                                    Looper.prepare();

                                                    Handler h = new Handler(Looper.myLooper());
                                                    h.post(m_r);

                                                    Looper.loop();
                                                }

                                                public BackUpInfoThread(String strThreadName) {
                                                    super(strThreadName);
                                                }
                                            };


                                            BackUpInfoThread thread = new BackUpInfoThread("GetBackupInfo");
                                            thread.start();
                                            // Join keeps the worker waiting until the reply has
                                            // been sent, so replies stay in order with later
                                            // messages.
                                            thread.Join();
                                        }
                                        break;
                                    }

                                    if (nResult != 0) {
                                        cc.link.send(addrConn, MakeMessage(MESSAGE_ID.PHONE2PC_REQUEST_INFO_RESULT, strRet));
                                    }
                                }
                                break;
                            }

                            // After any failed reply, the error dialog is requested and the loop
                            // ends.
                            if (cc.bException) {
                                // The dialog is not built on this worker thread. A Notify travels
                                // in msg.obj to the caller's handler, and its onNotify shows the
                                // dialog.
                                Message msg = Message.obtain();
                                class NotifyImpl extends ActCmn.Notify {
                                    @Override
                                    public void onNotify() {
                                        // Both buttons only close the dialog; the connection is
                                        // not retried.
                                        Util.ShowOKCancelDialog(act, R.string.dlg_text_content_perfect_flash_conn_error, new Util.OKCancelDialogOnClickListener() {
                                            @Override
                                            public void OnOKClick(DialogEx dlg, View view) {
                                                dlg.cancel();
                                            }

                                            @Override
                                            public void OnCancelClick(DialogEx dlg, View view) {
                                                dlg.cancel();
                                            }
                                        });
                                    }
                                }

                                msg.obj = new NotifyImpl();
                                handler.sendMessage(msg);
                                break;
                            }
                        }
                    }
                };

                threadEx.start();
                // The calling thread waits here until the worker ends.
                threadEx.Join();
            }
            while(false);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Starts work only for BACKUP or RESTORE; any other operation returns without doing anything.
     * It binds BackupService through the context of the application's LogicControlCenter rather
     * than through act. BIND_AUTO_CREATE creates the service if needed, and every connection
     * detail is handed to InternalServiceConnection.
     */
    private void ExecuteCommand(final Activity act,
                                final Handler handler,
                                final Common.CORE_LOGIC_WORK_STATE eWorkOperation,
                                String strMachineName,
                                final int nBakTypeMask,
                                final ANLink link,
                                final ANAddress addrService,
                                final ANAddress addrWatcher,
                                final ANLinkCreator anLinkCreator,
                                final ANAddress addrCnn
    ) {
        do {

            if (eWorkOperation == Common.CORE_LOGIC_WORK_STATE.BACKUP || eWorkOperation == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                Context ctx = lcc.GetContext();
                ctx.bindService(new Intent(ctx, BackupService.class),
                        new InternalServiceConnection(this, anLinkCreator, link, addrService, addrWatcher, act, strMachineName, eWorkOperation, nBakTypeMask, handler, addrCnn),
                        Context.BIND_AUTO_CREATE);
            }
        }
        while(false);
    }

    /**
     * Builds MessageType=<name>, then ;key=value for each further key of the type, taking the
     * values from param in key order. For example, PHONE2PC_CHECK_VERSION with 1 and 0 gives
     * MessageType=PHONE2PC_CHECK_VERSION;VersionCode=1;PCNeedUpdate=0. param must supply at least
     * as many values as the type has keys after MessageType, values must not contain ';', and eID
     * must not be INVALID or COUNT. Returns the UTF-8 bytes, or null if encoding throws.
     */
    final byte[] MakeMessage(MESSAGE_ID eID,Object...param)
    {
        Lg.i("PerfectFlashConnDriver::MakeMessage " + eID.toString());

        String[] arrKeys = MESSAGE_ID.MSG_FORMAT[eID.toInteger()];

        String strMessage = String.format("%s=%s",MSG_TYPE,eID.toString());

        for(int n = 1; n < arrKeys.length; n++)
            strMessage += String.format(";%s=%s",arrKeys[n],"" + param[n-1]);

        byte[] ret = null;
        try
        {
            ret = strMessage.getBytes("utf-8");
        }
        catch (Exception e){}

        return ret;
    }

    /**
     * Splits the text on ';' and takes the type from the text after the first '=' of the first
     * pair, then requires the pairs to match MSG_FORMAT key for key. On success it appends every
     * value, the MessageType value included, to listValue and returns the type. On any mismatch it
     * returns null, possibly after appending some values. For example,
     * MessageType=PC2PHONE_ANLINK_PURPOSE;PortFlag=2;Purpose=AS gives [PC2PHONE_ANLINK_PURPOSE, 2,
     * AS].
     */
    private MESSAGE_ID AnalyseMessage(byte[] content, int nLength,ArrayListEx<String> listValue)
    {
        MESSAGE_ID eID = null;

        String s = null;
        try
        {
            s = new String(content, 0, nLength, "utf-8");
        }
        catch(Exception e)
        {
            return eID;
        }

        // String.split drops trailing empty strings, so a trailing ';' adds no pair.
        String[] arrPairs = s.split(";");
        if(arrPairs == null || arrPairs.length == 0)
            return eID;

        // If the first pair has no '=', nIndex is -1, and the whole pair is taken as the type
        // name.
        int nIndex = arrPairs[0].indexOf('=');
        eID = MESSAGE_ID.fromString(arrPairs[0].substring(nIndex + 1,arrPairs[0].length()));
        if(eID == MESSAGE_ID.INVALID)
            return null;

        String[] arrKeys = MESSAGE_ID.MSG_FORMAT[eID.toInteger()];
        // The count must match exactly; an extra or a missing field rejects the message.
        if(arrPairs.length != arrKeys.length)
        {
            return null;
        }

        for(int n = 0; n < arrPairs.length; n++)
        {
            nIndex = arrPairs[n].indexOf('=');
            if(nIndex < 0)
            {
                return null;
            }

            // Keys must appear in the declared order; the first comparison checks the MessageType
            // key itself.
            if(!AlgoString.isEqual(arrPairs[n].substring(0,nIndex),arrKeys[n]))
            {
                return null;
            }
            listValue.add(arrPairs[n].substring(nIndex + 1,arrPairs[n].length()));
        }

        return eID;
    }
}
