/*
 * Tests datagram links created with the ALF_UDP function on loopback, using one server thread and
 * nClientCount client threads. Each client sends the integers 0 to nClientSendCount-1 as 4-byte
 * values. The server, keyed by sender address, requires each sender's first value to be 0 and
 * every later value to be the previous one plus 1, and it echoes the first four bytes back.
 * Clients read echoes and require them to arrive in order. After its expected count the server
 * must hear nothing more. Even-indexed clients use their own AN object and odd-indexed clients
 * share the server's. Failures are reported through tt.error and do not throw.
 */
package com.lorsalix.backuphelper.TestCase.AbstractNetwork;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.Test.TestTool;

import java.util.Comparator;

public class UT_AbstractNetwork
{
    // 准备数据: 每个Client发送的客户端地址为 clientaddrstart->ip:clientaddrstart.port+clientid, 服务端地址为 serveraddr
    //          每个Client连续发送 CLIENT_SEND_COUNT 个加一的整数，从０开始
    // Server: 每个Client的数据段中只能有一个全局唯一的,可以区分不同数据段的id, 这里通过生成的客户端地址进行区分
    //         将收发的数据作为服务地址的区分值, 即接收到的数据前面相同的地址的应该逐渐加1,回复的数据和收到的数据一样
    static class WorkContext
    {
        /**
         * Shared object: the server link and the odd-indexed clients create their links from it.
         */
        public AN           an;
        public ANAddress    serveraddr;
        /**
         * Base address; client x binds to its port plus x, so with two clients the ports are 8400
         * and 8401.
         */
        public ANAddress    clientaddrstart;
        /**
         * Number of datagrams each client sends and the number of echoes it waits for.
         */
        public int          nClientSendCount;
        public int          nClientCount;
        public TestTool     tt;

        public WorkContext()
        {
            serveraddr      = new ANAddress();
            clientaddrstart = new ANAddress();
        }

        public void reset()
        {
            an      = null;
            serveraddr.reset();
            clientaddrstart.reset();
            nClientCount        = 0;
            nClientSendCount    = 0;
            tt      = null;
        }
    }

    /**
     * Holds no state; reset does nothing.
     */
    static class ServerContext
    {
        public void reset(){}
    }

    /**
     * One entry per sender address in the server's set, and also the probe object used to search
     * that set.
     */
    static class RecvContext
    {
        /**
         * The set orders entries only by address, so a probe that has only last_recv_addr filled
         * finds the stored entry whatever its nLastRecvValue.
         */
        public static ComparatorByAddress   cmpor_by_addr;
        /**
         * Last value accepted from this address; the next one must be this plus 1.
         */
        public int                          nLastRecvValue;
        public ANAddress                    last_recv_addr;

        static
        {
            cmpor_by_addr = new ComparatorByAddress();
        }

        public RecvContext()
        {
            last_recv_addr = new ANAddress();
        }

        public void reset()
        {
            last_recv_addr.reset();
            nLastRecvValue = 0;
        }

        public static class ComparatorByAddress implements Comparator<RecvContext>
        {
            @Override
            public int compare(RecvContext p1, RecvContext p2)
            {
                return p1.last_recv_addr.compareTo(p2.last_recv_addr);
            }
        }
    }

    static class ClientContext
    {
        public AN           an;
        public ANAddress    clientaddr;

        public ClientContext()
        {
            clientaddr  = new ANAddress();
        }

        public void reset()
        {
            an          = null;
            clientaddr.reset();
        }
    }

    static class ServerThread extends Thread
    {
        private WorkContext                                 m_wctx;
        private ServerContext                               m_sctx;
        private TreeSetEx<RecvContext>                      listSCCtx;

        public ServerThread(WorkContext wctx, ServerContext sctx)
        {
            listSCCtx   = new TreeSetEx<RecvContext>(RecvContext.cmpor_by_addr);
            m_wctx      = wctx;
            m_sctx      = sctx;
        }

        public void run()
        {
            ANLinkDesc linkdesc = new ANLinkDesc();
            linkdesc.m_selfAddr.copyFrom(m_wctx.serveraddr);
            linkdesc.m_alf                  = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
            linkdesc.m_nSendDataCacheTime   = 0;
            ANLink link = m_wctx.an.createLink(linkdesc);

            // The buffer holds up to 1024 bytes, but only its first 4 bytes are echoed.
            byte[]  recvbuf = new byte[1024];
            byte[]  sendbuf;
            int     recvcnt;
            long    nSleepTime  = 1;

            // Total datagrams the loop must accept, for example 2 clients × 10000 = 20000 with a
            // scaler of 1.
            int nCorrectRecvCount = m_wctx.nClientCount * m_wctx.nClientSendCount;
            for(int x=0; x<nCorrectRecvCount; x++)
            {
                // A fresh address each time, because recv fills it and it is then both the reply
                // target and the value copied into the lookup key.
                ANAddress remote_addr = new ANAddress();
                remote_addr.reset();
                recvcnt = link.recv(remote_addr, recvbuf);
                if(recvcnt > 0)
                {
                    RecvContext finded  = null;

                    // If no entry is found, this same probe object is stored as the new entry for
                    // that address.
                    RecvContext finder = new RecvContext();
                    finder.reset();
                    finder.last_recv_addr.copyFrom(remote_addr);
                    finded = listSCCtx.find(finder);

                    try
                    {
                        // A failed conversion lands in the empty catch, and the datagram is still
                        // echoed below without any sequence check.
                        int nValue = AlgoConv.bytes2int(recvbuf, 0, recvbuf.length);

                        if(finded == null)
                        {
                            // A new address must start at 0: if a client's 0 is lost and its first
                            // datagram is 1, this reports an error and the break ends the receive
                            // loop.
                            if(nValue != 0)
                            {
                                // 服务端收到的数据值不对，接收错误
                                m_wctx.tt.error("Recv value is error!");
                                break;
                            }

                            finder.nLastRecvValue = nValue;
                            listSCCtx.add(finder);
                        }
                        else
                        {
                            // For example, last value 41 means only 42 is accepted; a gap or a
                            // repeat ends the loop early.
                            if(nValue != finded.nLastRecvValue + 1)
                            {
                                // 服务端收到的数据值不对，接收错误
                                m_wctx.tt.error("Recv value is error!");
                                break;
                            }

                            finded.nLastRecvValue = nValue;
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    sendbuf = new byte[4];
                    // The echo is the first four received bytes, so the client gets back the same
                    // integer it sent.
                    AlgoCopy.copyBytes(sendbuf, recvbuf, 4);
                    if(!link.send(remote_addr, sendbuf))
                        // 服务端发送数据失败
                        m_wctx.tt.error("Send value failed!");
                }
                else
                {
                    try
                    {
                        Thread.sleep(nSleepTime);
                    }
                    catch (Exception e)
                    {

                    }
                    // An empty receive sleeps 1 ms and then undoes the loop step, so only
                    // non-empty receives count toward nCorrectRecvCount.
                    x--;
                }
            }

            // Quiet period of 1000 polls with 5 ms sleeps (at least about 5 seconds); any datagram
            // arriving in it is an error.
            int nSleepRetry = 1000;
            for(int x=0; x<nSleepRetry; x++)
            {
                ANAddress remote_addr = new ANAddress();
                recvcnt = link.recv(remote_addr, recvbuf);
                if(recvcnt > 0)
                {
                    m_wctx.tt.error("Recv data failed! There must not exist more data!");
                    break;
                }
                try
                {
                    Thread.sleep(5);
                }
                catch (Exception e)
                {

                }
            }

            m_wctx.an.releaseLink(link);
        }
    }

    static class ClientThread extends Thread
    {
        private WorkContext      m_wctx;
        private ClientContext    m_cctx;

        public ClientThread(WorkContext wctx, ClientContext cctx)
        {
            m_wctx      = wctx;
            m_cctx      = cctx;
        }

        public void run()
        {
            ANLinkDesc linkdesc = new ANLinkDesc();
            linkdesc.m_alf                  = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
            // Each client's own address gives it a distinct port, which the server uses to tell
            // the clients apart.
            linkdesc.m_selfAddr             = m_cctx.clientaddr;
            linkdesc.m_nSendDataCacheTime   = 0;
            ANLink link = m_cctx.an.createLink(linkdesc);
            if(link == null)
                m_wctx.tt.error("Create AN link failed!");

            byte[]          buf;
            int             recvcnt;
            int             nRecvValue;
            int             nRecvCount = 0;

            // One 4-byte buffer is used both to send and to receive.
            buf = new byte[4];
            for(int x=0; x<m_wctx.nClientSendCount; x++) // 在发送过程中由于UDP的不可靠性，不能保证接收的数据为递增顺序
            {
                try
                {
                    AlgoConv.int2bytes(x, buf, 0, 4);
                    link.send(m_wctx.serveraddr, buf);
                    // Reads at most one echo per ten sends (x = 0, 10, 20, …); the rest stay
                    // queued for the drain loop below.
                    if(x % 10 != 0)
                        continue;
                    ANAddress remote_addr = new ANAddress();
                    remote_addr.reset();
                    recvcnt = link.recv(remote_addr, buf);
                    if(recvcnt > 0)
                    {
                        nRecvValue = AlgoConv.bytes2int(buf, 0, 4);
                        // nRecvCount is both the count of accepted echoes and the next value
                        // expected; an out-of-order echo is reported and not counted.
                        if(nRecvValue != nRecvCount)
                        {
                            m_wctx.tt.error("Client recv error value!");
                            continue;
                        }
                        nRecvCount++;
                    }
                }
                catch (Exception e)
                {

                }
            }

            try
            {
                // Every non-empty receive advances x, error or not, so this runs for
                // nClientSendCount minus nRecvCount datagrams; for example, 950 read above leaves
                // 9050.
                for(int x=nRecvCount; x<m_wctx.nClientSendCount; x++) // 在发送过程中由于UDP的不可靠性，不能保证接收的数据为递增顺序
                {
                    ANAddress remote_addr = new ANAddress();
                    remote_addr.reset();
                    recvcnt = link.recv(remote_addr, buf);
                    if(recvcnt > 0)
                    {
                        nRecvValue = AlgoConv.bytes2int(buf, 0, 4);
                        if(nRecvValue != nRecvCount)
                        {
                            m_wctx.tt.error("Client recv error value!");
                            continue;
                        }
                        nRecvCount++;
                    }
                    else
                        x--;
                }
            }
            catch (Exception e)
            {

            }

            m_cctx.an.releaseLink(link);
        }
    }

    public static void doUnitTest(TestTool tt)
    {
        // Scales the workload, for example a scaler of 10 gives 1000 sends per client.
        final int CLIENT_SEND_COUNT = 10000 / tt.getTestScaler();

        ANDesc desc = new ANDesc();
        desc.m_bMultiThread         = 1;
        desc.m_uWorkThreadCount     = 4;

        AN an = new AN();
        an.initialize(desc);
        // begin follows initialize here; end and release are called in the reverse order at the
        // close.
        an.begin();

        WorkContext  wctx   = new WorkContext();
        wctx.reset();
        wctx.an             = an;
        wctx.serveraddr.fromString("127.0.0.1:8300");
        wctx.clientaddrstart.fromString("127.0.0.1:8400");
        // With two clients, client 0 gets its own AN object and client 1 shares wctx.an.
        wctx.nClientCount       = 2;
        wctx.nClientSendCount   = CLIENT_SEND_COUNT;
        wctx.tt                 = tt;

        ServerContext sctx  = new ServerContext();
        sctx.reset();
        ServerThread server_thread = new ServerThread(wctx, sctx);
        server_thread.start();

        ClientThread[]      listCThread = new ClientThread[wctx.nClientCount];
        ClientContext[]     listCContext = new ClientContext[wctx.nClientCount];

        for(int x=0; x<wctx.nClientCount; x++)
        {
            listCContext[x] = new ClientContext();
            listCContext[x].reset();
            listCContext[x].clientaddr.copyFrom(wctx.clientaddrstart);
            listCContext[x].clientaddr.m_port += x;
            // The ownership rule (own object for even indexes) must match the release rule in the
            // join loop below.
            if(x % 2 == 0)
            {
                ANDesc descClientAN = new ANDesc();
                descClientAN.reset();
                listCContext[x].an = new AN();
                if(!listCContext[x].an.initialize(descClientAN))
                    tt.error("Initialize ClientAN failed!");
            }
            else
                listCContext[x].an = wctx.an;

            listCThread[x] = new ClientThread(wctx, listCContext[x]);
            listCThread[x].start();
        }

        try
        {
            for(int x=0; x<wctx.nClientCount; x++)
            {
                // Each client is joined first, and only the even-indexed ones, which own their AN
                // object, release it.
                listCThread[x].join();
                if(x % 2 == 0)
                {
                    if(!listCContext[x].an.release())
                        tt.error("Release ClientAN failed!");
                }
            }
            // The server is joined last because it finishes only after all datagrams plus its
            // quiet period.
            server_thread.join();
        }
        catch (Exception e)
        {
            tt.error("Thread join failed!");
        }

        // The shared object is ended and released only after every thread using it has finished.
        an.end();
        an.release();
    }
}
