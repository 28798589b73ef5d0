/*
 * Runs a UDP storage service in which a worker thread receives datagrams, keeps per-address state,
 * parses each one into a message and passes it to onRecvMsg. onRecvMsg pops a one-byte code and
 * then its arguments, runs the matching session or file operation, and pushes reply fields into a
 * message that reuses the request's message id. The caller must run initialize with a valid
 * description, then begin (which needs desc.userobj to hold an ANAddress), and later end and
 * release. A new address starts as not signed in, and only signed-in addresses may send session or
 * file codes. The ids handed out for sessions, files and enumerations come from static counters
 * that every remote shares.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCallBack;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ASService
{
    /**
     * Sign-in result codes are pushed as an int into the reply to a sign-in request: accept pushes
     * CODE_SIGNIN_OK and refuse pushes CODE_SIGNIN_FAIL.
     */
    public static final int CODE_SIGNIN_OK             = 1;
    public static final int CODE_SIGNIN_FAIL           = 2;
    public static final int CODE_SIGNIN_PWDERROR       = 3;
    public static final int CODE_SIGNIN_NOTEXIST       = 4;

    /**
     * Codes passed to ASServiceCallBack.OnError; onRecvMsg reports
     * ERROR_CODE_CONNLICT_CLIENT_NEEDUPDATE from the version check and ERROR_CODE_VERIFY_FAILED
     * when an address that is not signed in sends a session or file code.
     */
    public static final int ERROR_CODE_INVALID                      = 0;
    public static final int ERROR_CODE_CONNLICT_SERVER_NEEDUPDATE   = 1;
    public static final int ERROR_CODE_CONNLICT_CLIENT_NEEDUPDATE   = 2;
    public static final int ERROR_CODE_FUNCTION_NOTMATCH            = 3;
    public static final int ERROR_CODE_VERIFY_FAILED                = 4;

    /**
     * Both values are sent, in this order, at the head of every version reply, and VERSION_CODE is
     * the server side of the codeConflict comparison. They are mutable statics, so a change
     * affects every instance.
     */
    public static int VERSION_CODE = 1;
    public static int FUNCTION_CODE = 1;

    public static int lastErrorCode = ERROR_CODE_INVALID;

    /**
     * OnConnect is called for each sign-in request when a callback is set. The implementor decides
     * the outcome by calling accept or refuse with the same address, because onRecvMsg sends no
     * reply for a sign-in itself. OnDisconnect runs on sign-out, and its return value is ignored.
     * OnError receives the ERROR_CODE_ values.
     */
    public abstract static class ASServiceCallBack
    {
        public abstract void    OnConnect( ANAddress addr, String strDeviceName, String strAccount, String strPWD );  // 上层回调，决定登录是否成功
        public abstract boolean OnDisconnect( ANAddress remote );
        public abstract void    OnError( ANAddress addr, int nErrorCode );
    }

    /**
     * Codes 50 to 55 inclusive form the range that onRecvMsg checks first, and they need no
     * sign-in. Code 55 and any code in the range with no case get a reply with an empty payload.
     */
    public static final byte MSGTYPE_COMMON_BEGIN                      = 50;   // 通用类起始号码
    public static final byte MSGTYPE_COMMON_GETTIME                    = 50;   // 向服务器获取当前时间
    public static final byte MSG_COMMON_GETTIME_REAULT                 = 51;   // 服务器结果
    public static final byte MSGTYPE_COMMON_SINGIN                     = 52;   // 登录
    public static final byte MSGTYPE_COMMON_SINGOUT                    = 53;   // 登出
    public static final byte MSGTYPE_COMMON_GET_VERSIONCODE            = 54;
    public static final byte MSGTYPE_COMMON_END                        = 55;   // 通用类结束号码

    /**
     * Session codes 0 to 17 carry an int session id right after the code. Code 18 (INITIALIZE)
     * carries no id and creates a session. Both bounds share their values with the first and last
     * real codes.
     */
    public static final byte MSGTYPE_BEGIN_SESSION                     = 0;    // 会话类起始号码
    public static final byte MSGTYPE_SESSION_CREATE_PATH               = 0;    // 创建路径
    public static final byte MSGTYPE_SESSION_REMOVE_PATH               = 1;    // 删除路径
    public static final byte MSGTYPE_SESSION_MOVE_PATH                 = 2;    // 移动路径
    public static final byte MSGTYPE_SESSION_COPY_PATH                 = 3;    // 复制路径
    public static final byte MSGTYPE_SESSION_EXIST_PATH                = 4;    // 判断路径是否存在
    public static final byte MSGTYPE_SESSION_REMOVE_FILE               = 5;    // 删除文件
    public static final byte MSGTYPE_SESSION_MOVE_FILE                 = 6;    // 移动文件
    public static final byte MSGTYPE_SESSION_COPY_FILE                 = 7;    // 复制文件
    public static final byte MSGTYPE_SESSION_EXIST_FILE                = 8;    // 判断文件是否存在
    public static final byte MSGTYPE_SESSION_GET_FILE_SIZE             = 9;    // 获取文件大小
    public static final byte MSGTYPE_SESSION_GET_FILE_INFO             = 10;   // 获取文件信息
    public static final byte MSGTYPE_SESSION_ENUM_FILE                 = 11;   // 枚举文件
    /**
     * These states are not message codes: they are pushed as the second field of enumeration
     * replies, after the client's type tag. Each entry sent by MyASEnumCallBack carries ENUM, and
     * the final reply of ENUM_FILE or END_ENUM carries ENUM_END.
     */
    public static final byte MSG_ENUM_FILE_STATE_ENUM_BEGIN            = 1;    // 表示这是枚举开始
    public static final byte MSG_ENUM_FILE_STATE_ENUM                  = 2;    // 表示枚举到结果
    public static final byte MSG_ENUM_FILE_STATE_ENUM_END              = 3;    // 表示枚举结束
    public static final byte MSGTYPE_SESSION_OPEN                      = 12;   // 打开一个文件
    public static final byte MSGTYPE_SESSION_CLOSE                     = 13;   // 关闭文件
    public static final byte MSGTYPE_SESSION_RELEASE_SESSION           = 14;   // 释放session
    public static final byte MSGTYPE_SESSION_BEGIN                     = 15;   // 批量事务开始
    public static final byte MSGTYPE_SESSION_END                       = 16;   // 批量事务结束
    public static final byte MSGTYPE_SESSION_END_ENUM                  = 17;   // 结束枚举
    public static final byte MSGTYPE_SESSION_INITIALIZE                = 18;   // 初始化指令
    public static final byte MSGTYPE_END_SESSION                       = 18;   // 会话类结束号码

    /**
     * File codes 100 to 108 carry an int file id that selects an ASFile from the sender's
     * mapFiles; the file's own session is used as well. All of them still fit in a signed byte.
     */
    public static final byte MSGTYPE_BEGIN_FILE                        = 100;   // 文件类起始号码
    public static final byte MSGTYPE_FILE_READ                         = 100;   // 根据长度读取文件
    public static final byte MSGTYPE_FILE_WRITE                        = 101;   // 写入buffer到文件
    public static final byte MSGTYPE_FILE_SEEK                         = 102;   // 偏移文件指针到offset
    public static final byte MSGTYPE_FILE_TELL                         = 103;   // 获取文件指针偏移量
    public static final byte MSGTYPE_FILE_GET_SIZE                     = 104;   // 获取文件大小
    public static final byte MSGTYPE_FILE_SET_SIZE                     = 105;   // 设置文件大小
    public static final byte MSGTYPE_FILE_CLOSE                        = 106;   // 关闭文件
    public static final byte MSGTYPE_FILE_FLUSH                        = 107;   // 刷新文件
    public static final byte MSGTYPE_FILE_RELEASE_FILE                 = 108;   // 释放文件资源
    public static final byte MSGTYPE_END_FILE                          = 108;   // 文件类结束号码

    /**
     * m_bInitialized guards initialize and release, and m_bBegin guards begin and end. m_desc is
     * null outside the initialized state.
     */
    private ASServiceDesc   m_desc                      = null;
    private boolean         m_bInitialized              = false;
    private boolean         m_bBegin                    = false;

    /**
     * An address enters the not-signed-in map when a datagram arrives from it and moves to this
     * map only through accept. It leaves this map through sign-out once its nSignCount reaches
     * zero.
     */
    public TreeMapEx<ANAddress , RemoteInfo>  mapRemoteInfosSignIn;   // 登陆的所有客户端
    /**
     * The worker overwrites this entry with a new RemoteInfo for every datagram from an address
     * that is not signed in. accept and refuse remove the entry.
     */
    public TreeMapEx<ANAddress , RemoteInfo>  mapRemoteInfosUnSignIn; // 未登陆的所有客户端
    /**
     * Holds the link the most recent datagram from each address came in on. accept and refuse take
     * the entry out after reading it, so each stored link answers at most one sign-in decision.
     */
    public TreeMapEx<ANAddress, ANLink>       mapLink;
    /**
     * Created by begin, and stopped and joined by end.
     */
    private WorkThread                        m_workthread;

    /**
     * Fails on a null or invalid description, or when already initialized. On success it resets
     * the static id counters, creates the three empty maps and keeps the result of desc.clone()
     * rather than the caller's reference.
     */
    public boolean initialize( ASServiceDesc desc )
    {
        boolean bRet = true;
        
        // 检查描述
        if( desc == null || !desc.isValid() ) bRet = false;
        
        // 检查初始化情况
        if( isInitialized() ) bRet = false;
        
        // 初始化
        if( bRet )
        {
            // The counters are static, so initializing any ASService instance restarts the ids for
            // all of them.
            RemoteInfo.id_enumcallback = 0;
            RemoteInfo.id_session = 0;
            RemoteInfo.id_file = 0;

            mapRemoteInfosSignIn = new TreeMapEx<ANAddress, RemoteInfo>();
            mapRemoteInfosUnSignIn = new TreeMapEx<ANAddress, RemoteInfo>();
            mapLink = new TreeMapEx<ANAddress, ANLink>();

            m_desc = desc.clone();
            m_bInitialized = true;
        }
        
        return bRet;
    }

    /**
     * Fails when not initialized. Otherwise it stops a running worker first and then clears and
     * nulls the maps and the description.
     */
    public boolean release()
    {
        boolean bRet = true;
        
        // 检查初始化情况
        if( !isInitialized() ) bRet = false;
        
        // 释放
        if( bRet )
        {
            // The worker reads the maps on every datagram, so it has to be joined before they are
            // set to null below.
            if( isBegin() ) end();

            RemoteInfo.id_enumcallback = 0;
            RemoteInfo.id_session = 0;
            RemoteInfo.id_file = 0;

            mapRemoteInfosSignIn.clear();
            mapRemoteInfosSignIn = null;
            mapRemoteInfosUnSignIn.clear();
            mapRemoteInfosUnSignIn = null;
            mapLink.clear();
            mapLink = null;

            m_desc = null;
            m_bInitialized = false;
        }
        
        return bRet;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public ASServiceDesc getDesc()
    {
        return m_desc;
    }

    /**
     * Requires a prior initialize, because m_desc is dereferenced here. It fails when already
     * begun or when the description has no userobj.
     */
    public boolean begin()
    {
        boolean bRet = true;

        if ( isBegin() ) bRet = false;
        if ( m_desc.userobj == null ) bRet = false;
        if ( bRet )
        {
            // userobj must be an ANAddress, the local address the worker binds its link to; any
            // other type throws ClassCastException from this cast.
            m_workthread = new WorkThread( (ANAddress) m_desc.userobj );
            m_workthread.start();
            
            m_bBegin = true;
        }

        return bRet;
    }

    /**
     * Fails when not begun. Otherwise it raises the worker's stop flag and waits in Join. The loop
     * reads the flag only between receive attempts, so Join returns once the current recv and its
     * processing finish.
     */
    public boolean end()
    {
        boolean bRet = true;

        if( !isBegin() ) bRet = false;

        if( bRet )
        {
            if( m_workthread != null )
            {
                m_workthread.bStop = true;
                m_workthread.Join();
                m_workthread = null;
            }
            m_bBegin = false;
        }

        return bRet;
    }

    public boolean isBegin()
    {
        return m_bBegin;
    }

    public boolean signup()
    {
        return true;
    }

    public boolean signdown()
    {
        return true;
    }

    /**
     * Looks the address up in the signed-in map first, then in the not-signed-in map, where it is
     * removed. Fails when neither map has it or when no link is stored for it. On success it
     * replies CODE_SIGNIN_OK over the stored link, puts the info into the signed-in map and
     * increments nSignCount. For example, two accepted sign-ins without a sign-out leave the count
     * at 2, and two sign-outs are then needed to remove the entry.
     */
    public boolean accept( ANAddress addr, String strDeviceName, String strAccount )
    {
        boolean bRet = true;

        RemoteInfo infoRemote = mapRemoteInfosSignIn.get( addr );
        if( infoRemote == null )
        {
            infoRemote = mapRemoteInfosUnSignIn.get( addr );
            if( infoRemote != null )
            {
                mapRemoteInfosUnSignIn.remove( addr );
            }
        }
        if( infoRemote == null )
        {
            bRet = false;
        }

        if( bRet )
        {
            // The link entry is removed whether or not it existed. If it is missing, the info has
            // already left the not-signed-in map and is not added to the signed-in one.
            ANLink anLink = mapLink.get( addr );
            if ( anLink == null ) bRet = false;
            mapLink.remove ( addr );

            if( bRet )
            {
                // The reply reuses the msgid of msgRecv, which holds the latest message parsed for
                // this address, so the sign-in reply carries that message's id.
                ANMessage anMessageRet = ANMessage.obtainMessage( infoRemote.msgRecv.msgid );
                ANMsg bufferSend  = anMessageRet.msg;

                bufferSend.push( CODE_SIGNIN_OK );

                ServiceCommunicate.sendMsg( anMessageRet, anLink, infoRemote.addr );

                mapRemoteInfosSignIn.put(addr, infoRemote);
                infoRemote.nSignCount++;
            }
        }

        return bRet;
    }

    /**
     * Looks the address up the same way as accept and also consumes the stored link, but replies
     * CODE_SIGNIN_FAIL and adds the info to no map. An address that was already signed in stays in
     * the signed-in map.
     */
    public boolean refuse( ANAddress addr, String strDeviceName, String strAccount )
    {
        boolean bRet = true;

        RemoteInfo infoRemote = mapRemoteInfosSignIn.get( addr );
        if( infoRemote == null )
        {
            infoRemote = mapRemoteInfosUnSignIn.get( addr );
            if( infoRemote != null )
            {
                mapRemoteInfosUnSignIn.remove( addr );
            }
        }
        if( infoRemote == null )
        {
            bRet = false;
        }

        if( bRet )
        {
            ANLink anLink = mapLink.get( addr );
            if ( anLink == null ) bRet = false;
            mapLink.remove ( addr );

            if( bRet )
            {
                ANMessage anMessageRet = ANMessage.obtainMessage( infoRemote.msgRecv.msgid );
                ANMsg bufferSend  = anMessageRet.msg;

                bufferSend.push( CODE_SIGNIN_FAIL );

                ServiceCommunicate.sendMsg( anMessageRet, anLink, infoRemote.addr );
            }
        }

        return bRet;
    }

    /**
     * Handles the message stored in infoRemote.msgRecv and returns false for a null info, for a
     * session or file code from an address that is not signed in, or when anything throws.
     * Otherwise it returns the send result. Sign-in and sign-out return early and send nothing
     * from here.
     */
    public boolean onRecvMsg( AN an, ANLink link, RemoteInfo infoRemote )
    {
        boolean bRet = true;

        // 检查远程信息
        if( infoRemote == null )
        {
            bRet = false;
        }

        // 处理
        if( bRet )
        {
            try
            {
                // 准备
                ANMsg msgRecv = infoRemote.msgRecv.msg;
    
                // The reply is prepared before decoding so every branch can push into it, and it
                // keeps the request's msgid so the remote can pair reply and request.
                ANMessage anMessageRet = ANMessage.obtainMessage( infoRemote.msgRecv.msgid );
                ANMsg bufferSend = anMessageRet.msg;
    
                // 数据
                byte msgCode = msgRecv.popByte();
                
                // The first byte read is the code. Because byte is signed, values from 128 up
                // arrive as negatives, fall outside every range below and reach the default case.
                if( msgCode >= MSGTYPE_COMMON_BEGIN && msgCode <= MSGTYPE_COMMON_END )
                {
                    switch (msgCode) 
                    {
                    case MSGTYPE_COMMON_GETTIME:
                    {
                        // Reply fields: the GETTIME_REAULT marker, the client's long echoed back
                        // unchanged, then the server time.
                        long lClientTime = msgRecv.popLong();

                        // 1.获取系统时间
                        Date d = new Date();
                        // The pattern gives a 17-digit decimal number in the JVM's default time
                        // zone: year, month, day, hour, minute, second and milliseconds. It parses
                        // into a long with room to spare, since a long holds 19 digits.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        long lServerTime = Long.parseLong( sdf.format(d) );

                        // 2.回复服务器时间
                        bufferSend.push( MSG_COMMON_GETTIME_REAULT);
                        bufferSend.push( lClientTime );
                        bufferSend.push( lServerTime );
                        break;
                    }
                    case MSGTYPE_COMMON_SINGIN:
                    {
                        // Three strings are read in order: device name, account, password. The
                        // password reaches only the callback.
                        String strDeviceName = msgRecv.popString32_utf8();
                        String strAccount = msgRecv.popString32_utf8();
                        String strPWD = msgRecv.popString32_utf8();

                        // With a callback, that code decides through accept or refuse. Without
                        // one, every sign-in is accepted and the password is never looked at. In
                        // both cases the reply comes from accept or refuse.
                        if( m_desc.callBack != null )
                        {
                            m_desc.callBack.OnConnect(infoRemote.addr, strDeviceName, strAccount, strPWD);
                            return true;
                        }
                        else
                        {
                            // 自动通过登陆
                            accept( infoRemote.addr, strDeviceName, strAccount );
                            return true;
                        }
                    }
                    case MSGTYPE_COMMON_SINGOUT:
                    {
                        // Each sign-out lowers nSignCount by one. For example, a count of 2 drops
                        // to 1 and the address stays signed in with no callback. At 0 the address
                        // is removed and OnDisconnect fires. An address that is not signed in also
                        // triggers OnDisconnect, and no reply is sent on any path.
                        RemoteInfo info = mapRemoteInfosSignIn.get( infoRemote.addr );
                        if( info != null )
                        {
                            info.nSignCount--;
                            if( info.nSignCount <= 0 )
                            {
                                mapRemoteInfosSignIn.remove( infoRemote.addr );
                                if( m_desc.callBack != null )
                                {
                                    m_desc.callBack.OnDisconnect( infoRemote.addr );
                                    return true;
                                }
                            }
                        }
                        else
                        {
                        	if( m_desc.callBack != null )
                            {
                                m_desc.callBack.OnDisconnect( infoRemote.addr );
                                return true;
                            }
                        }
                        return true;
                    }
                    case MSGTYPE_COMMON_GET_VERSIONCODE:
                    {
                        // The client sends its version code and then its function code. The reply
                        // is the server's VERSION_CODE, FUNCTION_CODE and a needs-update boolean.
                        int nCodeClient = msgRecv.popInt();
                        int nCodeFunction = msgRecv.popInt();
                        bufferSend.push( VERSION_CODE );
                        bufferSend.push( FUNCTION_CODE );
                        // A client newer than the server is told it needs no update. Otherwise
                        // codeConflict decides: with server 1 and client 0 the flag is true and
                        // OnError reports CLIENT_NEEDUPDATE; with both at 1 it is false.
                        if ( nCodeClient > VERSION_CODE )
                        {
                            bufferSend.push( false );
                            bRet = true;
                        }
                        else
                        {
                            boolean bClientNeedUpdate = codeConflict( VERSION_CODE, nCodeClient );
                            if( bClientNeedUpdate && m_desc.callBack != null )
                            {
                                m_desc.callBack.OnError( infoRemote.addr, ERROR_CODE_CONNLICT_CLIENT_NEEDUPDATE );
                            }
                            bufferSend.push( bClientNeedUpdate );
                            bRet = true;
                        }
                        break;
                    }
                    // Code 55 and other unmatched common codes push nothing, so an empty reply is
                    // sent.
                    default:
                    {
                        break;
                    }
                    }
                }
                else
                {
                    // 判断是否登录
                    RemoteInfo info = mapRemoteInfosSignIn.get( infoRemote.addr );
                    // Every code outside the common range requires the address to be in the
                    // signed-in map. Otherwise OnError receives VERIFY_FAILED and nothing is sent
                    // back.
                    if ( info == null )
                    {
                        if( m_desc.callBack != null )
                        {
                            m_desc.callBack.OnError( infoRemote.addr, ERROR_CODE_VERIFY_FAILED );
                        }
                        return false;
                    }
    
                    // 准备
                    ASSession assession = null;
                    ASFile    asfile    = null;
                    int       nObjID    = -1;
    
                    // Every session or file code except INITIALIZE has an int object id
                    // immediately after the code byte.
                    if( msgCode != MSGTYPE_SESSION_INITIALIZE ) nObjID = msgRecv.popInt();
    
                    // 根据消息编号进行处理
                    if( (msgCode >= 0 && msgCode < MSGTYPE_SESSION_INITIALIZE) )
                    {
                        // 会话类消息
                        assession = infoRemote.mapSessions.get( nObjID );
                        // An unknown session id leaves bRet false, which skips the switch, so an
                        // empty reply is still sent.
                        if( assession == null ) bRet = false;
                    }
    
                    // For file codes the session is taken from the file, so a file id alone is
                    // enough to reach both objects.
                    if( msgCode >= MSGTYPE_BEGIN_FILE && msgCode <= MSGTYPE_FILE_RELEASE_FILE )
                    {
                        // 文件类消息
                        asfile  = infoRemote.mapFiles.get( nObjID );
                        // An unknown file id also skips the switch and produces an empty reply.
                        if( asfile == null ) bRet = false;
                        if( bRet ) assession = asfile.getSession();
                    }
    
                    // Codes outside both ranges still have their int id popped and then fall into
                    // the default case.
                    if( bRet )
                    {
                        switch (msgCode)
                        {
                        case MSGTYPE_SESSION_CREATE_PATH:
                        {
                            // The client must write the arguments in the order they are popped
                            // here. Each path or file handler below replies with a single boolean,
                            // the session call's result.
                            String strPathName          = msgRecv.popString32_utf8();
                            boolean bOverlapped         = msgRecv.popBoolean();
    
                            // The client's flag is forwarded as the session's bOverlapped
                            // argument.
                            bRet = assession.createPath( strPathName, bOverlapped );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_REMOVE_PATH:
                        {
                            String strPathName          = msgRecv.popString32_utf8();
                            boolean bOverlapped         = msgRecv.popBoolean();

                            // The remove, move and copy handlers always pass true as the session's
                            // last argument; the client cannot choose it.
                            bRet = assession.removePath( strPathName, bOverlapped, true );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_MOVE_PATH:
                        {
                            String strPathName          = msgRecv.popString32_utf8();
                            String strDstPathName       = msgRecv.popString32_utf8();

                            bRet = assession.movePath( strPathName, strDstPathName, true );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_COPY_PATH:
                        {
                            String strPathName          = msgRecv.popString32_utf8();
                            String strDstPathName       = msgRecv.popString32_utf8();

                            bRet = assession.copyPath( strPathName, strDstPathName, true );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_EXIST_PATH:
                        {
                            String strPathName            = msgRecv.popString32_utf8();
                            // The reply is true only when the call succeeds and the out-flag is
                            // set, so a failed call and a missing path both read as false.
                            AtomicBoolean bExist          = new AtomicBoolean( false );

                            bRet = assession.existPath( strPathName, bExist );
                            if( bRet ) bRet = bExist.get();

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_REMOVE_FILE:
                        {
                            String strFileName = msgRecv.popString32_utf8();

                            bRet = assession.removeFile( strFileName, true );

                            bufferSend.push( bRet );
                            break;
                        }
                        case MSGTYPE_SESSION_MOVE_FILE:
                        {
                            String strFileName = msgRecv.popString32_utf8();
                            String strDstFileName = msgRecv.popString32_utf8();

                            bRet = assession.moveFile( strFileName, strDstFileName, true );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_COPY_FILE:
                        {
                            String strFileName = msgRecv.popString32_utf8();
                            String strDstFileName = msgRecv.popString32_utf8();

                            bRet = assession.copyFile( strFileName, strDstFileName, true );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_EXIST_FILE:
                        {
                            String strFileName          = msgRecv.popString32_utf8();
                            AtomicBoolean bExist        = new AtomicBoolean( false );

                            bRet = assession.existFile( strFileName, bExist );
                            if ( bRet ) bRet = bExist.get();
                            bufferSend.push( bRet );
                            break;
                        }
                        case MSGTYPE_SESSION_GET_FILE_SIZE:
                        {
                            String strFileName          = msgRecv.popString32_utf8();
                            // The reply is the size on success, and -1 when the session call
                            // fails.
                            AtomicLong lFileSize        = new AtomicLong();

                            bRet = assession.getFileSize( strFileName, lFileSize );
                            long lresult = -1;
                            if ( bRet ) lresult = lFileSize.get();
                            bufferSend.push( lresult );

                            break;
                        }
                        case MSGTYPE_SESSION_GET_FILE_INFO:
                        {
                            // The reply length varies: a boolean, followed by the long size and
                            // the is-path flag only when the call succeeds.
                            ASFileInfo fi = new ASFileInfo();
                            String strFileName  = msgRecv.popString32_utf8();
                            bRet = assession.getFileInfo( strFileName, fi );
                            bufferSend.push( bRet );
                            if ( bRet )
                            {
                                bufferSend.push( fi.lSize );
                                bufferSend.push( fi.bIsPath );
                            }
                            break;
                        }
                        case MSGTYPE_SESSION_ENUM_FILE:
                        {
                            // nMsgType is a client-chosen tag that is echoed in every enumeration
                            // reply for this request.
                            int nMsgType = msgRecv.popInt();
                            // The callback is stored under the current value of the shared
                            // counter, which is then incremented, so ids are unique across all
                            // remotes until the next initialize or release. Each entry reply
                            // carries this id, and END_ENUM needs it to stop the enumeration.
                            MyASEnumCallBack cb = new MyASEnumCallBack( link, infoRemote.addr, anMessageRet.msgid, nMsgType, RemoteInfo.id_enumcallback );
                            infoRemote.mapEnumCbs.put( RemoteInfo.id_enumcallback, cb );
                            RemoteInfo.id_enumcallback++;

                            String strPathName  = msgRecv.popString32_utf8();
                            boolean bOverlapped = msgRecv.popBoolean();

                            bRet = assession.enumFile( strPathName, bOverlapped, cb );

                            // This final reply is built after enumFile returns. It holds the tag,
                            // the ENUM_END state and the result, but not the callback id.
                            bufferSend.push( nMsgType );
                            bufferSend.push( MSG_ENUM_FILE_STATE_ENUM_END );
                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_OPEN:
                        {
                            // After the name the client sends five booleans, in order:
                            // session-able, read, write, shared read, shared write.
                            ASFileDesc fd = new ASFileDesc();
                            fd.strFileName      = msgRecv.popString32_utf8();
                            fd.bSessionAble     = msgRecv.popBoolean();
                            fd.fr.bRead         = msgRecv.popBoolean();
                            fd.fr.bWrite        = msgRecv.popBoolean();
                            fd.fr.bSharedRead   = msgRecv.popBoolean();
                            fd.fr.bSharedWrite  = msgRecv.popBoolean();

                            asfile = assession.open( fd );
                            bRet = false;
                            if ( asfile != null ) bRet = true;
                            bufferSend.push( bRet );
                            if ( bRet )
                            {
                                // The new file id is pushed before the counter moves, so file ids
                                // start at 0. Session ids are pre-incremented and start at 1.
                                bufferSend.push( RemoteInfo.id_file );
                                infoRemote.mapFiles.put( RemoteInfo.id_file, asfile );
                                RemoteInfo.id_file++;
                            }
                            break;
                        }
                        case MSGTYPE_SESSION_CLOSE:
                        {
                            bRet = assession.close( asfile );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_RELEASE_SESSION:
                        {
                            bRet = assession.release();

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_BEGIN:
                        {
                            bRet = assession.begin();

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_END:
                        {
                            boolean bSessionSuccess = msgRecv.popBoolean();
    
                            bRet = assession.end( bSessionSuccess );

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_SESSION_END_ENUM:
                        {
                            int nMsgType = msgRecv.popInt();
                            // The tag is echoed back. The callback id selects the enumeration to
                            // stop.
                            int nCallBackID = msgRecv.popInt();

                            MyASEnumCallBack acb = infoRemote.mapEnumCbs.get( nCallBackID );
                            // An unknown id, or one already stopped, fails. Otherwise the flag
                            // makes that callback's later onEnum calls send nothing and return
                            // false. The reply has the same three fields as ENUM_FILE's final
                            // reply.
                            if ( acb == null || acb.bStoppedByExtern ) bRet = false;
                            if ( bRet ) acb.bStoppedByExtern = true;

                            bufferSend.push( nMsgType );
                            bufferSend.push( MSG_ENUM_FILE_STATE_ENUM_END );
                            bufferSend.push( bRet );
                            break;
                        }
                        case MSGTYPE_SESSION_INITIALIZE:
                        {
                            // 创建AS
                            AS as = new AS();
    
                            // 初始化
                            ASDesc descAS = new ASDesc();
                            // Every INITIALIZE builds a separate AS from a reset description, so
                            // sessions created by different requests share no AS.
                            descAS.reset();
                            
                            ASSession as_local_session = null;
                            // If the AS fails to initialize, the root path and ignore-case flag
                            // are never popped and the reply is just false.
                            if ( !as.initialize( descAS ) )
                            {
                                bRet = false;
                                bufferSend.push( bRet );
                            }
                            // 创建会话
                            if( bRet )
                            {
                                // 创建本地会话
                                ASSessionDesc sessionDesc = new ASSessionDesc();
                                // The session is always local. Its root path and ignore-case flag
                                // come from the message, in that order.
                                sessionDesc.method = ASSessionDesc.METHOD.LOCAL;
                                sessionDesc.strRootPath  = msgRecv.popString32_utf8();
                                sessionDesc.bIgnoreCase  = msgRecv.popBoolean();
                                as_local_session =  as.createSession( sessionDesc );
                                if ( as_local_session != null ) bRet = true;
                                else bRet = false;
                                bufferSend.push( bRet );
    
                                // 保存本地session
                                bufferSend.push( ++RemoteInfo.id_session );
                                // The reply is the boolean followed by the new session id, which
                                // the client must send with later session codes.
                                infoRemote.mapSessions.put( RemoteInfo.id_session, as_local_session );
                            }
    
                            break;
                        }
                        case MSGTYPE_FILE_READ:
                        {
                            // 准备
                            long size = msgRecv.popLong();
                            // The client's long size is cast to int for the buffer. A negative
                            // size throws here, which lands in the catch below, so no reply is
                            // sent.
                            byte[] btRead   = new byte[(int)size];
                            long lRead      = asfile.read( btRead, 0, size );
                            
                            // 生成返回数据
                            if( lRead != -1 )
                            {
                                // On success the first lRead bytes of the buffer are pushed with
                                // push32. A return of -1 is sent as the int -1 instead.
                                bufferSend.push32( btRead, 0 , (int)lRead );
                            }
                            else
                            {
                                bufferSend.push((int)lRead);
                            }
                            break;
                        }
                        case MSGTYPE_FILE_WRITE:
                        {
                            // The whole received byte array is written from offset 0, and the long
                            // result goes back unchanged.
                            byte[] btWrite = msgRecv.popBytes32();

                            long lresult = asfile.write( btWrite, 0, btWrite.length );
                            bufferSend.push( lresult );

                            break;
                        }
                        case MSGTYPE_FILE_SEEK:
                        {
                            int n_seekType = msgRecv.popInt();
                            long lOffSet = msgRecv.popLong();

                            // The seek type comes first as an int, mapped through
                            // SEEK_TYPE.getEnum, followed by the long offset.
                            bRet = asfile.seek( lOffSet, ASFile.SEEK_TYPE.getEnum(n_seekType) );
                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_FILE_TELL:
                        {
                            // Tell and get-size reply with the file's long result as is.
                            long lresult = asfile.tell();
                            bufferSend.push( lresult );

                            break;
                        }
                        case MSGTYPE_FILE_GET_SIZE:
                        {
                            long lresult = asfile.getSize();
                            bufferSend.push( lresult );

                            break;
                        }
                        case MSGTYPE_FILE_SET_SIZE:
                        {
                            // The new size arrives as a long, and the reply is the boolean result.
                            long lSize = msgRecv.popLong();
                            bRet = asfile.setSize( lSize );
                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_FILE_CLOSE:
                        {
                            bRet = asfile.close();

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_FILE_FLUSH:
                        {
                            bRet = asfile.flush();

                            bufferSend.push( bRet );

                            break;
                        }
                        case MSGTYPE_FILE_RELEASE_FILE:
                        {
                            bRet = asfile.release();

                            bufferSend.push( bRet );
                            break;
                        }
                        // Any code that reaches the switch without a case gets a reply of false.
                        default:
                        {
                            bRet = false;
                            bufferSend.push( bRet );
                        }
                        }
                    }
                }
    
                // 发送消息
                bRet = ServiceCommunicate.sendMsg( anMessageRet, link, infoRemote.addr );
    
                // 清空发送消息体
                if( bRet ) bufferSend.clear();
            }
            catch(Exception e)
            {
                // Any exception, for example popping past the end of a short message, aborts the
                // handler and sends no reply.
                bRet = false;
            }
            
        }
        // On the paths that do not return early, the reply goes out on the link the request
        // arrived on. The result of that send becomes the return value, and the reply buffer is
        // cleared only after a successful send.
        return bRet;
    }
    
    /**
     * Returns true only when the first code is strictly greater: (1, 0) gives true, while (1, 1)
     * and (0, 1) give false.
     */
    public static boolean codeConflict ( int nHighCode, int nLowCode )
    {
        if ( nHighCode == nLowCode ) return false;
        if ( nHighCode > nLowCode ) return true;
        return false;
    }
    
    /**
     * Per-address state: the last received message, the sign-in count, and the sessions, files and
     * enumeration callbacks this address created, each keyed by an int id.
     */
    public static class RemoteInfo implements Comparable<RemoteInfo>
    {
        /**
         * These counters are static, so every remote draws ids from the same sequences.
         * ASService.initialize and release set them back to 0.
         */
        public static int id_enumcallback = 0;
        public static int id_session = 0;
        public static int id_file = 0;

        public ANAddress addr;
        /**
         * Replaced by the worker with each datagram's parsed message just before onRecvMsg runs.
         */
        public ANMessage msgRecv;
        /**
         * Raised by accept and lowered by each sign-out; the entry is removed at zero or below.
         */
        public int nSignCount = 0;
        /**
         * Session ids come from id_session, file ids from id_file and callback ids from
         * id_enumcallback.
         */
        public TreeMapEx<Integer, ASSession>        mapSessions     = new TreeMapEx<Integer, ASSession>();
        public TreeMapEx<Integer, ASFile>           mapFiles        = new TreeMapEx<Integer, ASFile>();
        public TreeMapEx<Integer, MyASEnumCallBack> mapEnumCbs      = new TreeMapEx<Integer, ASService.MyASEnumCallBack>();
        public byte[]                               buf             = new byte[409629];
        
        public RemoteInfo( ANAddress addr )
        {
            this.addr = addr;
        }
        
        /**
         * Swaps in new empty maps and a new buffer and drops msgRecv. The old sessions and files
         * are not released by this call, and it always returns true.
         */
        public boolean reset()
        {
            mapSessions = new TreeMapEx<Integer, ASSession>();
            mapFiles = new TreeMapEx<Integer, ASFile>();
            mapEnumCbs = new TreeMapEx<Integer, ASService.MyASEnumCallBack>();
            buf = new byte[409629];
            
            msgRecv = null;
            
            return true;
        }
        
        /**
         * Releases every file and then every session, skipping null entries. Each file belongs to
         * a session through getSession, so the sessions go after the files opened from them. A
         * failed release makes the result false but does not stop the loop.
         */
        public boolean release()
        {
            boolean bRet = true;
            
            Collection<ASFile> collectionFiles = mapFiles.values();
            if( collectionFiles == null ) bRet = false;
            else
            {
                Iterator<ASFile> itFiles = collectionFiles.iterator();
                if( itFiles == null ) bRet = false;
                else
                {
                    while( itFiles.hasNext() )
                    {
                        ASFile asFile = itFiles.next();
                        if( asFile == null )
                        {
                            continue;
                        }
                        if( !asFile.release() ) bRet = false;
                    }
                }
            }
            
            Collection<ASSession> collectionSessions = mapSessions.values();
            if( collectionSessions == null ) bRet = false;
            else
            {
                Iterator<ASSession> itSessions = collectionSessions.iterator();
                if( itSessions == null ) return false;
                else
                {
                    while( itSessions.hasNext() )
                    {
                        ASSession asSession = itSessions.next();
                        if( asSession == null )
                        {
                            continue;
                        }
                        if( !asSession.release() ) bRet = false;
                    }
                }
            }
            
            // After release every container is null, so the object needs reset before it can be
            // used again.
            mapSessions = null;
            mapFiles = null;
            mapEnumCbs = null;
            buf = null;
            msgRecv = null;
            
            return bRet;
        }

        /**
         * A null address sorts before a non-null one; otherwise ordering follows
         * ANAddress.compareTo.
         */
        @Override
        public int compareTo( RemoteInfo o )
        {
            if( addr == null && o.addr != null ) return -1;
            if( addr != null && o.addr == null ) return 1;
            
            return addr.compareTo( o.addr );
        }
    }
    
    /**
     * Owns the network objects for the service. Run creates the AN and the link, polls for
     * datagrams until stopped and then releases the link and the AN, so all of them live only on
     * this thread.
     */
    class WorkThread extends ThreadEx
    {
        /**
         * Set by ASService.end, and also by the thread itself when link creation or Sleep fails.
         */
        boolean         bStop           = false;
        /**
         * True unless some setup or teardown step failed. It is reset at the start of each run.
         */
        private boolean         m_bResult       = true;

        /**
         * The local address the link is bound to; the thread keeps its own clone.
         */
        private ANAddress       m_addrService     = null;
        
        public WorkThread( ANAddress addr )
        {
            super( "ASServiceWorkThread" );

            m_addrService     = addr.clone();
        }
        
        public boolean getResult()
        {
            return m_bResult;
        }

        /**
         * If the AN cannot be initialized, run returns at once with a false result and never
         * touches the maps.
         */
        @Override
        public void run()
        {
            super.run();
            
            // 重置结果
            m_bResult = true;
        
            // 初始化AN
            ANDesc descAN = new ANDesc();
            descAN.reset();
            AN an = new AN();
            if( !an.initialize( descAN ) ) m_bResult = false;
            else
            {
                // 创建Service monitor link
                ANLinkDesc descLink = new ANLinkDesc();
                // UDP on the service address with both cache times at zero. The link callback
                // ignores every event, so received data is taken only by polling recv.
                descLink.m_selfAddr = m_addrService;
                descLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
                descLink.m_nRecvDataCacheTime = 0;
                descLink.m_nSendDataCacheTime = 0;
                descLink.m_callback = new MyServiceANLinkCallBack( ASService.this );
                ANLink link = an.createLink( descLink );
                // With no link the stop flag skips the loop, and teardown below still runs.
                if( link == null )
                {
                    m_bResult = false;
                    bStop = true;
                }
                
                // 循环接收消息
                ANAddress addrRemote = new ANAddress();
                addrRemote.reset();
                // One receive buffer is reused for every datagram and parsed with the received
                // length.
                byte[] buf = new byte[409629];
                while( !bStop )
                {
                    // 接收消息
                    int nSizeRecv = link.recv(addrRemote, buf);
                    // A positive size means a datagram arrived. Otherwise the thread calls
                    // Sleep(1) and exits the loop when Sleep reports failure.
                    if( nSizeRecv > 0 )
                    {
                        // 解析消息
                        RemoteInfo infoRemote = mapRemoteInfosSignIn.get(addrRemote);
                        // Stored for every datagram so that accept or refuse, possibly called
                        // later from the callback, can reply on it.
                        mapLink.put( addrRemote , link );
                        // Only signed-in addresses keep their RemoteInfo between datagrams. Any
                        // other address gets a new one, which replaces the previous entry in the
                        // not-signed-in map.
                        if( infoRemote == null )
                        {
                            // 找不到创建新的
                            infoRemote = new RemoteInfo( addrRemote );
                            mapRemoteInfosUnSignIn.put(addrRemote, infoRemote );
                        }
                        
                        // Processing runs synchronously on this thread, so the next recv waits
                        // until onRecvMsg finishes, and its return value is ignored.
                        infoRemote.msgRecv = ANMessage.parase( buf, 0, nSizeRecv );

                        // 处理消息
                        onRecvMsg( an, link, infoRemote );

                        // recv writes into the address object, and the previous one is now a key
                        // in mapLink and possibly in a remote map. Reusing it would change those
                        // keys in place, so a new one is made for each datagram.
                        addrRemote = new ANAddress();
                        addrRemote.reset();
                    }
                    else
                    {
                        if( !Sleep(1) )
                        {
                            bStop = true;
                        }
                    }
                }
                
                // 释放消息连接
                if( !an.releaseLink( link ) ) m_bResult = false;
                
                // 释放AN
                if( !an.release() ) m_bResult = false;
            }
        }
        
    }
    
    /**
     * Sends one datagram per enumerated entry, all carrying the original request's msgid. Each
     * holds the client's tag, the ENUM state, the name, the is-path flag and this callback's id.
     */
    static class MyASEnumCallBack implements ASEnumCallBack
    {
        private ANLink      m_link;
        private ANAddress   m_addrRemote;
        private byte[]      m_btMsgId;
        private int         m_nMsgType;
        private int         m_nCallBackID;

        /**
         * Set by the END_ENUM handler. Once true, onEnum sends nothing and returns false.
         */
        boolean      bStoppedByExtern = false;
        
        public MyASEnumCallBack( ANLink link, ANAddress addrRemote, byte[] btMsgId, int nMsgType, int nCallBackID )
        {
            m_link          = link;
            m_addrRemote    = addrRemote;
            m_btMsgId       = btMsgId;
            m_nMsgType      = nMsgType;
            m_nCallBackID   = nCallBackID;
        }

        /**
         * Returns the send result, or false when stopped or when building or sending the message
         * throws.
         */
        @Override
        public boolean onEnum( ASSession session, String strName, boolean bIsPath )
        {
            boolean bRet = true;
            
            try
            {
                if( !bStoppedByExtern )
                {
                    ANMessage messageSend = ANMessage.obtainMessage( m_btMsgId );
                    messageSend.msg.push( m_nMsgType );
                    messageSend.msg.push( MSG_ENUM_FILE_STATE_ENUM );
                    messageSend.msg.push32_utf8( strName );
                    messageSend.msg.push( bIsPath );
                    messageSend.msg.push( m_nCallBackID );
                    bRet = ServiceCommunicate.sendMsg( messageSend, m_link, m_addrRemote );
                }
                else bRet = false;
            }
            catch(Exception e)
            {
                bRet = false;
            }
            return bRet;
        }
    }
    
    /**
     * Every link event is accepted with true and otherwise ignored; incoming data is pulled by the
     * worker's recv loop instead.
     */
    static class MyServiceANLinkCallBack implements ANLinkCallBack
    {
        ASService m_asService;
        
        public MyServiceANLinkCallBack( ASService asService )
        {
            m_asService = asService;
        }

        @Override
        public boolean onConnect( AN pAN, ANAddress remote )
        {
            return true;
        }

        @Override
        public boolean onDisconnect( AN pAN, ANAddress remote )
        {
            return true;
        }

        @Override
        public boolean onConnectFailed( AN pAN, ANAddress remote )
        {
            return true;
        }

        @Override
        public boolean onRecv( AN pAN, ANAddress remote, byte[] msgbuf, int nOffset, int nSize )
        {
            return true;
        }
    }
}
