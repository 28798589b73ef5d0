/*
 * Holds the settings for one network link: transport kind, bound address, socket and cache limits,
 * send and receive modes, and the callbacks for compression and encryption. Defaults come from the
 * field initializers, reset and check are native, and copyFrom takes every field from another
 * descriptor.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Base.Common.Assert;

public class ANLinkDesc {

    public static enum AN_LINK_FUNCTION {

        ALF_MEM, // 内存，用于内部传递
        ALF_UDP, // UDP
        ALF_TCP // TCP
        ;
    }

    public static enum AN_LINK_MODE { // 连接模式

        ALM_SYNC, // 阻塞模式
        ALM_ASYNC; // 非阻塞模式
    }

    public AN_LINK_FUNCTION m_alf = AN_LINK_FUNCTION.ALF_UDP;

    public char m_bRecvIsOrderly = (char) 1; // 收到的包是否有序

    public ANAddress m_selfAddr = new ANAddress(); // 用于绑定链接的地址

    public int m_nMaxSocketCount = 10000; // 最大Socket数
    public int m_nSocketRecycleTime = 10; // Socket回收时间限制

    public int m_nSendDataCacheSize = 512; // 发送缓存大小
    public int m_nSendDataCacheTime = 1000; // 发送缓存时间限制

    public int m_nRecvDataCacheSize = 512; // 接收缓存大小
    public int m_nRecvDataCacheTime = 1000; // 接收缓存时间限制

    public ANLinkCallBack m_callback; // 回调
    public ANLinkCompressCallBack m_compresscb; // 压缩回调
    public ANLinkEncryptionCallBack m_encryptioncb; // 加密回调

    /**
     * Sync or async is chosen separately for sending and for receiving.
     */
    public AN_LINK_MODE m_smode = AN_LINK_MODE.ALM_SYNC; // 发送模式
    public AN_LINK_MODE m_rmode = AN_LINK_MODE.ALM_SYNC; // 接收模式
    public int m_nMaxMsgSize = 562; // 最大消息大小

    public native void reset();

    public native boolean check();

    /**
     * Requires a non-null source. The address is copied into a new ANAddress, so later edits to it
     * do not reach the source, while the three callbacks are shared as the same objects.
     */
    public void copyFrom(ANLinkDesc src) {
        Assert.AST(src != null);

        m_alf = src.m_alf;
        m_bRecvIsOrderly = src.m_bRecvIsOrderly;
        m_selfAddr = new ANAddress();
        m_selfAddr.copyFrom(src.m_selfAddr);
        m_nMaxSocketCount = src.m_nMaxSocketCount;
        m_nSocketRecycleTime = src.m_nSocketRecycleTime;
        m_nSendDataCacheSize = src.m_nSendDataCacheSize;
        m_nSendDataCacheTime = src.m_nSendDataCacheTime;
        m_nRecvDataCacheSize = src.m_nRecvDataCacheSize;
        m_nRecvDataCacheTime = src.m_nRecvDataCacheTime;
        m_callback = src.m_callback;
        m_compresscb = src.m_compresscb;
        m_encryptioncb = src.m_encryptioncb;
        m_smode = src.m_smode;
        m_rmode = src.m_rmode;
        m_nMaxMsgSize = src.m_nMaxMsgSize;
    }
}
