/*
 * Stand-in part: the UDP side shared by the server stand-ins. As the app's AbstractNetwork sends
 * it (ALF_UDP), one datagram is one ANMsg, nothing added. Each datagram is handled in turn on the
 * server's own thread, and the replies go back to the datagram's source address, in order: each
 * NetworkDriver call sends from a new link on its own port.
 */
package com.lorsalix.stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;

public abstract class UdpServer
{
    private final String    m_strName;
    private DatagramSocket  m_socket;
    private Thread          m_thread;

    protected UdpServer(String strName)
    {
        m_strName = strName;
    }

    public String getName()
    {
        return m_strName;
    }

    /**
     * The bound port (the one asked for, or the one the system gave for port 0).
     */
    public int getPort()
    {
        return m_socket.getLocalPort();
    }

    /**
     * Binds 127.0.0.1:nPort and starts answering.
     */
    public void start(int nPort) throws SocketException
    {
        m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort));
        m_thread = new Thread(this::run, m_strName);
        m_thread.setDaemon(true);
        m_thread.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public void stop()
    {
        m_socket.close();
        try
        {
            m_thread.join(2000);
        }
        catch(InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The replies to one request, in the order they are to be sent; none to send nothing.
     */
    protected abstract List<byte[]> handle(Msg msg, int nId);

    protected void log(String strText)
    {
        System.out.println("[" + m_strName + "] " + strText);
    }

    private void run()
    {
        byte[] buf = new byte[65536];
        while(!m_socket.isClosed())
        {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try
            {
                m_socket.receive(packet);
            }
            catch(IOException e)
            {
                break;                      // closed by stop()
            }
            if(packet.getLength() == 0)
                continue;

            SocketAddress from = packet.getSocketAddress();
            Msg msg = new Msg(buf, packet.getLength());
            int nId = msg.popU8();
            List<byte[]> replies;
            try
            {
                replies = handle(msg, nId);
            }
            catch(RuntimeException e)
            {
                log(String.format("request 0x%02X from %s not handled: %s", nId, from, e));
                continue;
            }

            for(byte[] reply : replies)
            {
                try
                {
                    m_socket.send(new DatagramPacket(reply, reply.length, from));
                }
                catch(IOException e)
                {
                    log(String.format("reply 0x%02X (%d bytes) to %s not sent: %s", reply[0] & 0xFF, reply.length, from, e));
                }
            }
        }
    }
}
