/*
 * Stand-in part: the PC client on the Wi-Fi network, as the app's ServerScanHelper and
 * ASSessionServer find and use it. One UDP datagram is one message, nothing added, all
 * little-endian:
 *   on 8800 (the "communicate" port): scan [i16 8][str32 "HI"] -> [i16 9][u8 0][str8 name];
 *   ask for the service port [i16 10][str32 ""] -> [i16 14][i16 port]; heartbeat [i16 11] and
 *   end [i16 13] take no reply, nor do the reports of the phone's work (PcClient.report);
 *   on the service port: the remote file protocol (FileService), replies to the sender.
 * It binds one loopback address the phone's scan reaches: the phone sends to every a.b.c.n:8800
 * of its own /24 but its own, so a phone on 127.0.0.1 finds a PC on 127.0.0.2.
 */
package com.lorsalix.stubs.pc;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiPc
{
    public static final int     SCAN_PORT = 8800;

    private final FileService   m_service;
    private final String        m_strName;
    private DatagramSocket      m_scan;
    private DatagramSocket      m_files;
    private final List<String>  m_reports = Collections.synchronizedList(new ArrayList<>());

    /**
     * A PC named strName that keeps the phone's backups under dir.
     */
    public WifiPc(File dir, String strName)
    {
        m_service = new FileService(dir);
        m_strName = strName;
    }

    public void start(String strHost) throws IOException
    {
        m_scan  = new DatagramSocket(new InetSocketAddress(strHost, SCAN_PORT));
        m_files = new DatagramSocket(new InetSocketAddress(strHost, 0));
        serve(m_scan, this::onCommunicate);
        serve(m_files, m_service::handle);
        System.out.println("[pc] " + m_strName + " on " + strHost + ":" + SCAN_PORT + ", files on port " + m_files.getLocalPort());
    }

    /**
     * What the phone reported of its work (PcClient.report), heartbeats left out.
     */
    public List<String> reports()
    {
        synchronized(m_reports)
        {
            return new ArrayList<>(m_reports);
        }
    }

    public void stop()
    {
        m_scan.close();
        m_files.close();
    }

    private List<byte[]> onCommunicate(byte[] data, int nSize)
    {
        ByteBuffer in = ByteBuffer.wrap(data, 0, nSize).order(ByteOrder.LITTLE_ENDIAN);
        short nType = in.getShort();
        ByteBuffer out = ByteBuffer.allocate(260).order(ByteOrder.LITTLE_ENDIAN);
        if(nType == 8)
        {
            byte[] name = m_strName.getBytes(StandardCharsets.UTF_8);
            out.putShort((short)9).put((byte)0).put((byte)name.length).put(name);
        }
        else if(nType == 10)
            out.putShort((short)14).putShort((short)m_files.getLocalPort());
        else
        {
            String strReport = PcClient.report(data, nSize);
            if(strReport != null)
                m_reports.add(strReport);
            return Collections.emptyList();
        }
        byte[] reply = new byte[out.position()];
        System.arraycopy(out.array(), 0, reply, 0, reply.length);
        return Collections.singletonList(reply);
    }

    interface Handler
    {
        List<byte[]> handle(byte[] data, int nSize);
    }

    private static void serve(DatagramSocket socket, Handler handler)
    {
        Thread t = new Thread(() ->
        {
            byte[] buf = new byte[65536];
            while(!socket.isClosed())
            {
                try
                {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    for(byte[] reply : handler.handle(p.getData(), p.getLength()))
                        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
                catch(IOException | RuntimeException e)
                {
                    if(!socket.isClosed())
                        System.out.println("[pc] " + e);
                }
            }
        }, "pc-" + socket.getLocalPort());
        t.setDaemon(true);
        t.start();
    }
}
