/*
 * Declares the Java side of a native network object: every method is native, and m_an holds the
 * native handle. AN loads no library itself, so the library loaded in ANDesc's static block must
 * already be present when these methods run. Links obtained from createLink are handed back
 * through releaseLink.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public class AN
{
    private long                            m_an;                               // C端对象指针，勿动

            native public boolean           begin();
            native public boolean           end();
            native public boolean           isBegin();
            native public boolean           isInitialized();
            native public boolean           initialize(ANDesc desc);
            native public boolean           release();

            native public boolean           flush(
                                                    boolean                         bForce,     // 如果不强制Flush，将采用机器自身性能决定Flush所有连接还是部分满了连接
                                                    ANDesc.AN_FLUSH_TYPE            flushType);
            native public boolean           flush(
                                                    ANAddress                       address,    // Flush哪个连接
                                                    boolean                         bForce,     // 如果不强制Flush，将采用机器自身性能决定Flush所有连接还是部分满了连接
                                                    ANDesc.AN_FLUSH_TYPE            flushType);

            native public ANLink            createLink(ANLinkDesc desc);    // 用完必须释放
            native public boolean           releaseLink(ANLink link);

            native public ANDesc            getDesc();
}
