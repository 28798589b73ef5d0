/*
 * Wraps a native link whose handle is kept in m_link and adds Java helpers around its native send
 * and recv. The array overloads pass the whole buffer from offset 0. sendMsg and recvMsg move an
 * ANMsg's bytes, and recvMsg sizes the message before receiving. The recvBlock and recvMsgBlock
 * variants call recv in a loop with ThreadEx.Sleep(1) between tries. They stop when data arrives,
 * when the sleep returns false, or when the elapsed Util.GetSystemRunTime exceeds the timeout.
 * Overloads without a timeout use DEFAULT_TIMEOUT.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class ANLink
{
    /**
     * Not touched by any of the Java methods here.
     */
    private long                            m_link;
    /**
     * Default wait for the overloads without a timeout, in the same units as differences of
     * Util.GetSystemRunTime.
     */
    private final long                      DEFAULT_TIMEOUT = 10000;

            native public boolean           flush(
                                                    boolean                         bForce,     // 如果不强制Flush，将采用机器自身性能决定Flush所有连接还是部分满了连接
                                                    ANDesc.AN_FLUSH_TYPE            flushType);
            native public boolean           flush(
                                                    ANAddress                       address,    // Flush哪个连接
                                                    boolean                         bForce,     // 如果不强制Flush，将采用机器自身性能决定Flush所有连接还是部分满了连接
                                                    ANDesc.AN_FLUSH_TYPE            flushType);

            native public ANLinkDesc        getDesc();                      // 获取

            native public int               recv(
                                                    ANAddress                       address,            // 对端地址，可以修改成对端的地址，以便一次读取多个对端的信息
                                                    byte[]                          buffer,             // 缓冲区指针
                                                    int                             nOffsetOfBuffer,    // 写入偏移
                                                    int                             nBufferSize);       // 缓冲区大小

            /**
             * Reads into the whole buffer from offset 0; a null buffer throws NullPointerException
             * on buffer.length before the native call.
             */
            public int                      recv(
                                                    ANAddress                       address,            // 对端地址，可以修改成对端的地址，以便一次读取多个对端的信息
                                                    byte[]                          buffer)             // 缓冲区指针
                                            {
                                                return recv(address, buffer, 0, buffer.length);
                                            }

            native public boolean           send(
                                                    ANAddress                       address,            // 对端地址
                                                    byte[]                          buffer,             // 缓冲区指针
                                                    int                             nOffsetOfBuffer,    // 缓冲区偏移
                                                    int                             nBufferSize);       // 写出的数据大小

            /**
             * Same whole-buffer shortcut as recv, with the same NullPointerException on a null
             * buffer.
             */
            public boolean                  send(
                                                    ANAddress                       address,            // 对端地址
                                                    byte[]                          buffer)             // 缓冲区指针
                                            {
                                                return send(address, buffer, 0, buffer.length);
                                            }

            /**
             * Returns false without sending when addr or msg is null or msg is empty. Otherwise it
             * sends msg.size() bytes from offset 0 of msg.getBytes() and returns the native
             * result.
             */
            public boolean                  sendMsg(ANAddress addr, ANMsg msg)
                                            {
                                                boolean bResult = false;
                                                if( addr == null ||
                                                    msg == null || msg.empty())
                                                    return bResult;

                                                bResult = send(addr, msg.getBytes(), 0, msg.size());

                                                return bResult;
                                            }

            public int                      recvBlock(
                                                    ANAddress                       address,            // 对端地址，可以修改成对端的地址，以便一次读取多个对端的信息
                                                    byte[]                          buffer,             // 缓冲区指针
                                                    int                             nOffsetOfBuffer,    // 写入偏移
                                                    int                             nBufferSize,        // 缓冲区大小
                                                    long                            lTimeout)           // 超时时间
                                            {
                                                // -1 is the failure value for every early return and
                                                // for a timeout.
                                                int nRecv = -1;

                                                if(address      == null)    return nRecv;
                                                if(buffer       == null)    return nRecv;
                                                if(nOffsetOfBuffer < 0 ||
                                                    nBufferSize < 0)        return nRecv;
                                                // The slice must fit; for example, offset 10 with
                                                // size 100 needs a buffer of at least 110 bytes.
                                                if(nOffsetOfBuffer + nBufferSize > buffer.length)
                                                                            return nRecv;
                                                // A negative timeout is refused before any read,
                                                // unlike recvMsgBlock, which still tries once.
                                                if(lTimeout < 0)            return nRecv;

                                                long lStartTime = Util.GetSystemRunTime();
                                                // The do-while makes at least one recv call, even
                                                // with timeout 0. With timeout 0 it keeps polling
                                                // until GetSystemRunTime moves past the start value.
                                                do
                                                {
                                                    nRecv = recv(address, buffer, nOffsetOfBuffer, nBufferSize);
                                                    // Only a positive count ends the wait; 0 or a
                                                    // negative result from recv counts as nothing yet,
                                                    // and polling goes on.
                                                    if(nRecv > 0)
                                                        return nRecv;

                                                    try
                                                    {
                                                        // A false result from ThreadEx.Sleep ends the wait
                                                        // at once with -1; an exception thrown by it is
                                                        // swallowed and the loop continues.
                                                        if(!ThreadEx.Sleep(1))
                                                            return -1;
                                                    }
                                                    catch(Exception e)
                                                    {

                                                    }
                                                }
                                                while(Util.GetSystemRunTime() - lStartTime <= lTimeout);

                                                return -1;
                                            }

            /**
             * Blocks on the whole buffer; a null buffer throws NullPointerException here instead
             * of reaching the null check in the full overload.
             */
            public int                      recvBlock(
                                                    ANAddress                       address,            // 对端地址，可以修改成对端的地址，以便一次读取多个对端的信息
                                                    byte[]                          buffer,             // 缓冲区指针
                                                    long                            lTimeout)
                                            {
                                                return recvBlock(address, buffer, 0, buffer.length, lTimeout);
                                            }

            /**
             * Fills msg from one recv call. The capacity is first raised to at least 409629, then
             * recv writes up to capacity bytes at offset 0 of msg.getBytes(). On a positive count
             * msg is resized to that count; on 0 or a negative count msg keeps its old size and
             * false is returned.
             */
            public boolean                  recvMsg(ANAddress addr, ANMsg msg)
                                            {
                                                boolean bRecv = false;

                                                if( addr == null ||
                                                    msg == null)
                                                    return bRecv;

                                                // reserve runs only when the capacity is below
                                                // 409629, so a msg already at that size or larger is
                                                // left alone.
                                                if(msg.capacity() < 409629)
                                                    msg.reserve(409629);

                                                int nRecv = recv(addr, msg.getBytes(), 0, msg.capacity());
                                                if(nRecv > 0)
                                                {
                                                    msg.resize(nRecv);
                                                    bRecv = true;
                                                }

                                                return bRecv;
                                            }

            /**
             * Repeats recvMsg, with ThreadEx.Sleep(1) between tries, until one succeeds, the sleep
             * returns false, or the elapsed time exceeds lTimeout. A negative lTimeout is not
             * rejected: the loop makes one attempt and then stops.
             */
            public boolean                  recvMsgBlock(ANAddress addr, ANMsg msg, long lTimeout)
                                            {
                                                boolean bRecv = false;

                                                if(addr == null)
                                                    return bRecv;

                                                if(msg == null)
                                                    return bRecv;

                                                long lStartTime = Util.GetSystemRunTime();
                                                do
                                                {
                                                    if(recvMsg(addr, msg))
                                                        return true;

                                                    try
                                                    {
                                                        // Same exit rule as recvBlock: false from Sleep
                                                        // returns false at once, and an exception from it is
                                                        // ignored.
                                                        if(!ThreadEx.Sleep(1))
                                                            return bRecv;
                                                    }
                                                    catch(Exception e)
                                                    {

                                                    }
                                                }
                                                while(Util.GetSystemRunTime() - lStartTime <= lTimeout);

                                                return bRecv;
                                            }

            /**
             * Waits up to DEFAULT_TIMEOUT.
             */
            public boolean                  recvMsgBlock(ANAddress addr, ANMsg msg)
                                            {
                                                return recvMsgBlock(addr, msg, DEFAULT_TIMEOUT);
                                            }

            /**
             * Allocates a new ANMsg with capacity 409629 and returns it after one successful
             * recvMsg. Returns null when addr is null or nothing was received.
             */
            public ANMsg                    recvMsg(ANAddress addr)
                                            {
                                                if(addr == null)
                                                    return null;

                                                ANMsg msg = new ANMsg();
                                                msg.reserve(409629);

                                                if(!recvMsg(addr, msg))
                                                    msg = null;

                                                return msg;
                                            }

            /**
             * Like recvMsg(addr) but waits up to lTimeout. Returns a filled new ANMsg, or null on
             * a null addr, a timeout, or a false sleep.
             */
            public ANMsg                    recvMsgBlock(ANAddress addr, long lTimeout)
                                            {
                                                if(addr == null)
                                                    return null;

                                                ANMsg msg = new ANMsg();
                                                msg.reserve(409629);

                                                if(!recvMsgBlock(addr, msg, lTimeout))
                                                    msg = null;

                                                return msg;
                                            }

            /**
             * Uses DEFAULT_TIMEOUT.
             */
            public ANMsg                    recvMsgBlock(ANAddress addr)
                                            {
                                                return recvMsgBlock(addr, DEFAULT_TIMEOUT);
                                            }
}
