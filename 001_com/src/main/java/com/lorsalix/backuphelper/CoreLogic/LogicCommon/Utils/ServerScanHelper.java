/*
 * Finds servers on the local /24 subnet and keeps a heartbeat going to the one chosen. startScan
 * sends a scan request to every other host on the subnet, then listens for replies and reports
 * each one to the registered ScanCallBack objects as a ScanResult. connectTo asks the chosen
 * server for its service port, and genCommunicateData records the server's IP, ports and link in
 * the singleton's fields. beginMatch starts a HeartBeatThread that reads those fields before each
 * beat, and endMatch stops it. release frees the recorded link and clears the singleton, so the
 * next getInstance builds a new one and runs init again.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

import android.os.SystemClock;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.Iterator;
import java.util.UUID;

//=====================================================================================================================
// 扫描和连接帮助类
//    无论连接和被连接的端均只能同时连接一台设备
//=====================================================================================================================
public  class ServerScanHelper
{
    /**
     * Created lazily by getInstance and set back to null by reset, so a released helper is never
     * handed out again.
     */
    private static ServerScanHelper helper ;
    /**
     * Pause in milliseconds between heartbeats, so one beat goes out every 15 seconds.
     */
    private static final int HEARTBEAT_TIME = 15000 ;
    /**
     * Passed to onException each time Util.GetIP returns null during startScan.
     */
    private  final int ERROR_CODE_WIFIISNULL = 1 ;
    /**
     * Passed to onException when link creation in startScan or AN initialization in init fails.
     */
    private  final int ERROR_CODE_ANOTHER = 2 ;
    /**
     * 120000 ms, or two minutes; it bounds both the scan loop in startScan and the wait for a
     * reply in connectTo(ScanResult), so setConnectTimeOutMills changes both.
     */
    private  long lScanTimeOut = 1000*120 ;            //默认扫描限时
    public  short nPortComunicate = 0 ;

    ThreadEx threadCurrentScan = null ;
    /**
     * UTF-8 payload sent after the scan message type in every scan request.
     */
    public  static   final String    SCAN_CLIENT_SEND  = "HI" ;// 发送给PC的消息载荷
    //定义回调接口
    public interface ScanCallBack
    {
        void onStart() ;                       //开始搜索触发
        void onException(int errorCode) ;     //异常时触发
        void onFound(ScanResult scanRet) ;    //找到设备触发
        void onFinish() ;                    //搜索结束触发
    }
    /**
     * When non-null, release leaves the recorded link alone instead of releasing it; init resets
     * it to null, so a creator set before release is dropped once a new instance is built.
     */
    public static ANLinkCreator anLinkCreator ;
    /**
     * Describes one server reply; every result from a single startScan call shares that call's
     * link.
     */
    public static class ScanResult implements Cloneable
    {
        public ANLink   anLink ;
        public  String  strId ;  //随机生成的唯一标识
        public  int     nServerIp = 0 ;
        public  short   nConmunicatePort = 0 ;
        public  short   nServicePort = 0 ;
        public  String  strName  ;
        /**
         * All six fields are copied, so the clone and the original refer to the same ANLink.
         */
        public Object clone(){
            ScanResult  scanRet = new ScanResult() ;           //请注意，这种拷贝方式不是深层拷贝，尽量在使用的时候不要去修改对象。
            scanRet.anLink              = anLink ;
            scanRet.strId               = strId ;
            scanRet.nServerIp           = nServerIp ;
            scanRet.nConmunicatePort    = nConmunicatePort ;
            scanRet.nServicePort        = nServicePort ;
            scanRet.anLink              = anLink ;
            scanRet.strName             = strName ;
            return scanRet ;
        }
    }
    /**
     * init runs after the field initializers, so listCallBack already exists but is still empty
     * here.
     */
    private ServerScanHelper()
    {
        init() ;
    }
    boolean bInit = false ;
    /**
     * Every callback added is notified, in the order added, by startScan and by a failing init.
     */
    private  ArrayListEx<ServerScanHelper.ScanCallBack> listCallBack = new ArrayListEx<>() ;
    /**
     * Returns the existing instance, or builds a new one after a first call or after release has
     * cleared it.
     */
    public  static ServerScanHelper getInstance()
    {
        if( helper != null )
        {
            return  helper ;
        }
        else
        {
            helper = new ServerScanHelper() ;
            return  helper ;
        }
    }
    //扫描局域网
    public void startScan()
    {
        // startScan blocks the calling thread until its scan time runs out or ThreadEx.Sleep
        // returns false; zero cache times are set on the link before it is created.
        ANLinkDesc  linkDesc = new ANLinkDesc() ;
        linkDesc.reset();
        linkDesc.m_nSendDataCacheTime = 0 ;
        linkDesc.m_nRecvDataCacheTime = 0 ;
        // One link serves the whole scan and is stored in every ScanResult, so a later connectTo
        // talks over this same link.
        ANLink      anLink = m_an.createLink( linkDesc ) ;
        if( anLink == null )
        {
            for(ServerScanHelper.ScanCallBack scanCallBack : listCallBack ){
                scanCallBack.onException(ERROR_CODE_ANOTHER);
            }
            return ;
        }
        Iterator<ScanCallBack>  it ;
        it = listCallBack.iterator();
        while (it.hasNext()) {
            ScanCallBack scanCallBack = it.next() ;
            scanCallBack.onStart();
        }
        // While Util.GetIP returns null, this loop reports ERROR_CODE_WIFIISNULL once per second
        // and tries again; a successful scan leaves it through the final break.
        while (true)
        {
            //开始搜索服务端
            int[] arrIp = Util.GetIP();
            if( arrIp != null )
            {
                long lScanBegin = SystemClock.elapsedRealtime() ;
                // Each round sends requests, listens for 5000 ms, then sleeps 1000 ms, so a round
                // takes at least about 6 s and the default 120 s allows about 20 rounds.
                while (SystemClock.elapsedRealtime() - lScanBegin < lScanTimeOut )
                {
                    //向网段内每个地址发送扫描请求
                    for( int n = 0; n < 256; n++ )
                    {
                        //跳过自己的ip
                        if( n == arrIp[3] )
                        {
                            continue;
                        }
                        StringBuilder sb = new StringBuilder() ;
                        sb.append(arrIp[0]).append(".") ;
                        sb.append(arrIp[1]).append(".") ;
                        sb.append(arrIp[2]).append(".") ;
                        sb.append(n).append(":") ;
                        // Requests always go to port 8800, whatever was passed to
                        // setCommunicatePort.
                        sb.append(PROT_COMMUNICATE_DEFAULT) ;
                        ANAddress   anAddress = new ANAddress() ;
                        anAddress.fromString(sb.toString()) ;
                        ANMsg anMsg = new ANMsg() ;
                        anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_SCAN); //载荷类型：扫描请求
                        anMsg.push32_utf8(SCAN_CLIENT_SEND);
                        anLink.sendMsg(anAddress,anMsg);
                    }
                    long lOnceBegin = SystemClock.elapsedRealtime() ;
                    ANMsg       anMsg = new ANMsg() ;
                    ANAddress   addrRemote = new ANAddress() ;
                    // Replies are gathered for 5000 ms after each burst of requests, with a poll
                    // every 100 ms.
                    while (SystemClock.elapsedRealtime() - lOnceBegin < 5000 )
                    {
                        addrRemote.reset();
                        anMsg.clear() ;
                        if( anLink.recvMsg(addrRemote,anMsg) )
                        {
                            try {
                                short nMsg_type = anMsg.popShort() ;
                                //只处理扫描应答
                                if( nMsg_type != 9 )
                                {
                                    // Skipping here also skips the 100 ms sleep, so queued
                                    // messages that are not scan replies are drained at once.
                                    continue ;
                                }
                                // The reply carries one byte between its type and the name; it is
                                // read and discarded.
                                anMsg.popByte() ;
                                String  strName = anMsg.popString8_utf8() ;
                                ScanResult  scanRet = new ScanResult() ;
                                scanRet.nServerIp = addrRemote.m_ip ;
                                scanRet.nConmunicatePort = addrRemote.m_port ;
                                scanRet.anLink = anLink ;
                                scanRet.strName = strName ;
                                // A new UUID is made for every reply, so a server that answers in
                                // several rounds is reported several times with different ids.
                                scanRet.strId = UUID.randomUUID().toString() ;
                                it = listCallBack.iterator();
                                while (it.hasNext()) {
                                    ScanCallBack scanCallBack = it.next();
                                    scanCallBack.onFound(scanRet);
                                }
                            }catch (IllegalAccessException e){
                                Lg.e(e);
                            }
                        }
                        // A false return from Sleep ends only the listening window; the next Sleep
                        // check then ends the round loop.
                        if( !ThreadEx.Sleep(100) )
                        {
                            break ;
                        }
                    }
                    if( !ThreadEx.Sleep(1000) )
                    {
                        break ;
                    }
                }//end-while
                // onFinish is sent once the round loop ends, whether time ran out or Sleep
                // returned false; it is not sent when link creation failed.
                it = listCallBack.iterator();
                while (it.hasNext()) {
                    ScanCallBack scanCallBack = it.next();
                    scanCallBack.onFinish();
                }
            }//end-if
            else
            {
                it = this.listCallBack.iterator();
                while (it.hasNext()) {
                    ScanCallBack scanCallBack = it.next();
                    scanCallBack.onException(ERROR_CODE_WIFIISNULL);
                }
                if( !ThreadEx.Sleep(1000) )
                {
                    return ;
                }
                continue;
            }
            // Reached only after a scan with a valid IP, so the retry loop runs exactly one scan.
            break;
        }
    }

    //添加一个回调对象
    public void addScanCallBack(ScanCallBack callBack)
    {
        this.listCallBack.add( callBack ) ;
    }
    //连接到指定扫描结果连接
    public boolean connectTo(ANLink anLink,ANAddress addrService,ANAddress addrCommunicate)
    {
        // Records the given link and addresses as the current server without sending anything, and
        // always reports success; the server IP comes from addrService.
        ScanResult  scanResult = new ScanResult() ;
        scanResult.anLink = anLink ;
        scanResult.nConmunicatePort = addrCommunicate.m_port ;
        scanResult.nServicePort     = addrService.m_port ;
        scanResult.nServerIp        = addrService.m_ip ;
        scanResult.strId            = UUID.randomUUID().toString() ;
        scanResult.strName          = "" ;
        genCommunicateData(scanResult);
        return true ;
    }
    public boolean connectTo( ScanResult    scanRet )
    {
        boolean     bException = true ;
        ANMsg   anMsg = new ANMsg() ;
        // QES_SERVICEPORT asks the server for its service port; the reply is expected as
        // RET_SERVICEPORT followed by a short.
        anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_QES_SERVICEPORT); //载荷类型：通信请求
        anMsg.push32_utf8("");
        ANAddress anAddressR = new ANAddress() ;
        anAddressR.m_ip = scanRet.nServerIp ;
        anAddressR.m_port = scanRet.nConmunicatePort ;
        // The query goes to the server IP at the communicate port that the scan reply came from.
        scanRet.anLink.sendMsg(anAddressR,anMsg);


        // The wait is bounded by lScanTimeOut, the same limit used for scanning.
        long    lBegin = SystemClock.elapsedRealtime() ;
        //开始尝试连接
        while ( SystemClock.elapsedRealtime() - lBegin < lScanTimeOut )
        {
            ANMsg   anMsgRecv = new ANMsg() ;
            anMsgRecv.clear();
            if( scanRet.anLink.recvMsg(anAddressR,anMsgRecv) )
            {
                try {
                    short nType = anMsgRecv.popShort();
                    //通信应答中带有服务端口
                    if( nType == MsgID.MSG_TYPE_PCCOM_WORK_RET_SERVICEPORT )
                    {
                        scanRet.nServicePort = anMsgRecv.popShort() ;
                        bException = false ;
                        break ;
                    }
                    // Messages of other types are dropped without the 100 ms sleep. A message that
                    // throws while being read is also ignored, but then falls through to the
                    // sleep.
                    continue ;
                }catch (Exception e) { }
            }
            if( !ThreadEx.Sleep(100) )
            {
                bException = true ;
                break ;
            }
        }
        // A reply carrying port 0 counts as failure, just like a timeout or a false return from
        // Sleep, and nothing is recorded.
        if( !bException && scanRet.nServicePort != 0)
        {
            //生成一些通信信息
            genCommunicateData(scanRet);
            return true;
        }
        else
        {
            return false ;
        }
    }
    private void genCommunicateData(ScanResult    scanRet )
    {
        // These four fields are what the getters return and what HeartBeatThread reads before
        // every beat.
        this.m_nServerIp = scanRet.nServerIp ;
        this.m_nServicePort = scanRet.nServicePort ;
        this.m_nCommunicatrPort = scanRet.nConmunicatePort ;
        this.m_anLink = scanRet.anLink ;
    }
    //获得服务器Ip
    public  int getServerIp()
    {
        return this.m_nServerIp ;
    }
    //获得服务端口
    public  short getServicePort()
    {
        return this.m_nServicePort ;
    }
    //获得通信端口
    public  short getCommunicatePort()
    {
        return this.m_nCommunicatrPort ;
    }
    //获得连接
    public  ANLink getANLink()
    {
        return this.m_anLink ;
    }
    //设置连接超时
    public void setConnectTimeOutMills(long lMills )
    {
        this.lScanTimeOut = lMills ;
    }
    //设置通信端口
    public void setCommunicatePort(short nPort)
    {
        this.nPortComunicate = nPort ;
    }
    /**
     * Default port for scan requests, and the value reset writes into nPortComunicate.
     */
    private final int PROT_COMMUNICATE_DEFAULT = 8800   ;
    public  void init()
    {
        // Clears any creator set earlier and builds a fresh AN object for this instance.
        anLinkCreator = null ;
        this.m_an = new AN();
        ANDesc  anDesc = new ANDesc() ;
        anDesc.reset() ;
        boolean bInit = false ;
        if( m_an.initialize(anDesc) )
        {
            bInit = true ;
        }
        // When init runs from the constructor, no callbacks are registered yet, so a failed
        // initialize notifies nobody.
        if( !bInit )
        {
            Iterator<ScanCallBack> it = this.listCallBack.iterator();
            while (it.hasNext()) {
                    ScanCallBack scanCallBack = it.next();
                scanCallBack.onException(ERROR_CODE_ANOTHER);
            }
            return ;
        }
    }
    public void release()
    {
        if (m_an != null)
        {
            // The link is released only when no creator has been set.
            if(m_anLink != null && anLinkCreator == null )
                m_an.releaseLink(m_anLink);

            reset();
        }
    }


    private int     m_nServerIp = 0 ;
    private short   m_nServicePort = 0 ;
    private short   m_nCommunicatrPort = 0 ;
    private ANLink m_anLink;

    AN m_an;

    /**
     * m_nCommunicatrPort keeps its value here. Clearing helper makes the next getInstance build a
     * new instance and call init again.
     */
    private void reset(){
        m_nServerIp = 0;
        m_nServicePort = 0;

        nPortComunicate = PROT_COMMUNICATE_DEFAULT;
        //释放aN 对象

        m_anLink = null;
        m_an = null;
        helper = null ;
    }


    /**
     * At most one heartbeat thread is kept; beginMatch and endMatch stop the old one before
     * replacing or dropping it.
     */
    private  ServerScanHelper.HeartBeatThread   htThread ;
    class HeartBeatThread extends ThreadEx
    {
        public HeartBeatThread(String strThreadName)
        {
            super(strThreadName) ;
        }
        @Override
        public void run()
        {
            super.run() ;
            ANMsg   anMsg ;
            ANAddress anAddress ;
            ANLink  anLink ;
            // Sends a HEARTBEAT every 15 seconds to the current server until the thread is
            // interrupted, then sends type 13 once to end communication.
            while ( true )
            {
                anMsg = new ANMsg() ;
                anMsg.push(MsgID.MSG_TYPE_PCCOM_WORK_HEARTBEAT); //载荷类型：心跳
                anMsg.push32_utf8("HEART");
                anAddress = new ANAddress() ;
                anAddress.reset() ;
                // The server address and link are read again before every beat, so a connectTo
                // made between beats takes effect at the next one.
                anAddress.m_ip = getServerIp();
                anAddress.m_port = getCommunicatePort();
                anLink = getANLink() ;
                // A heartbeat thread started with no recorded link throws NullPointerException
                // here, because synchronizing on null does.
                synchronized (anLink)
                {
                    anLink.sendMsg(anAddress, anMsg);
                }
                // When Sleep returns false, the loop ends and the closing message is sent to the
                // last address used.
                if (!ThreadEx.Sleep(HEARTBEAT_TIME))
                    break;
            }
            anMsg = new ANMsg() ;
            anMsg.push((short) 13); //载荷类型：断开通信
            anMsg.push32_utf8("");
            anLink.sendMsg(anAddress, anMsg);
            Lg.e("send heartBeat end");
        }
    }
    //链接已经建立
    public void beginMatch()
    {
        // Stopping and joining the previous thread first means two heartbeat threads never run at
        // once.
        if( htThread != null )
        {
            htThread.interrupt() ;
            htThread.Join() ;
            htThread = null ;
        }
        htThread = new ServerScanHelper.HeartBeatThread("pcHeartThread");
        htThread.start() ;

    }
    //链接结束
    public void endMatch()
    {
        //停止心跳包发送者线程
        if( htThread != null )
        {
            // Join waits until the thread has sent its closing type 13 message.
            htThread.interrupt() ;
            htThread.Join() ;
            htThread = null ;
        }
    }
    /**
     * release does not stop the heartbeat thread, and that thread reads the link and server fields
     * that release clears, so endMatch should be called first.
     */
    public  void disconnect()
    {
        //进行相应的连接释放工作
        this.release();
    }

    /**
     * Setting a creator stops release from releasing the link, until init clears this field again.
     */
    public static void setAnLinkCreator(ANLinkCreator creator) {
        anLinkCreator = creator ;
    }
}
