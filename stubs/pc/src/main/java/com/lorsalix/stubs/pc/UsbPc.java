/*
 * Stand-in part: the PC client over USB, as the app's PerfectFlashConnDriver answers it. The PC
 * tool forwards a port to the phone (adb forward) and starts the app with that port as the
 * "Port" extra; the app listens on 127.0.0.1:<port>. Every TCP message is a 4-byte little-endian
 * length and the bytes. Control messages are UTF-8 text "MessageType=NAME;Key=Value;..." and the
 * phone answers every one on the first connection. The PC opens two more connections, one for the
 * remote file protocol (purpose AS, served by FileService from this PC's folder) and one where
 * the phone reports its work (purpose LOGIC, see PcClient.report).
 */
package com.lorsalix.stubs.pc;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsbPc
{
    private final FileService   m_service;
    private final List<String>  m_reports = Collections.synchronizedList(new ArrayList<>());
    private Socket              m_ctrl;
    private Socket              m_as;
    private Socket              m_logic;

    public UsbPc(File dir)
    {
        m_service = new FileService(dir);
    }

    /**
     * Joins the app's port (waiting up to lWaitMs for it to listen), says hello, checks versions
     * and opens the AS and LOGIC connections.
     */
    public void connect(int nPort, long lWaitMs) throws IOException, InterruptedException
    {
        for(long t = 0; m_ctrl == null; t += 100)
        {
            try
            {
                m_ctrl = new Socket(InetAddress.getLoopbackAddress(), nPort);
            }
            catch(IOException e)
            {
                if(t >= lWaitMs)
                    throw e;
                Thread.sleep(100);
            }
        }
        m_ctrl.setSoTimeout(30000);
        ask("MessageType=PC2PHONE_HELLO", "PHONE2PC_HELLO");
        ask("MessageType=PC2PHONE_CHECK_VERSION;VersionCode=1", "PHONE2PC_CHECK_VERSION");
        send(m_ctrl, "MessageType=PC2PHONE_CHECK_VERSION_COMPLETE;VersionCode=1;PhoneNeedUpdate=0");
        m_as    = link(nPort, 1, "AS");
        m_logic = link(nPort, 2, "LOGIC");
    }

    /**
     * What the phone holds of these types ("CONTACT|HISTORY_SMS"): its JSON summary.
     */
    public String requestInfo(String strTypes) throws IOException
    {
        return value(ask("MessageType=PC2PHONE_REQUEST_INFO;RequestType=BACKUP_INFO_VALID;RequestParam=" + strTypes, "PHONE2PC_REQUEST_INFO_RESULT"));
    }

    /**
     * Has the phone back up (BACKUP) or restore (RESTORE) these types as machine strMachine,
     * serving its files, until it reports the result ("true" or "false").
     */
    public String work(String strOperation, String strMachine, String strTypes) throws IOException
    {
        Thread files = loop(m_as, data -> {
            for(byte[] reply : m_service.handle(data, data.length))
                write(m_as, reply);
        });
        Thread logic = loop(m_logic, data -> report(data));
        m_ctrl.setSoTimeout(180000);
        String strResult = value(ask("MessageType=PC2PHONE_WORK_STAR;Operation=" + strOperation + ";Machine=" + strMachine + ";BakTypeFilter=" + strTypes, "PHONE2PC_WORK_STAR_RESULT"));
        m_ctrl.setSoTimeout(30000);
        return strResult;
    }

    /**
     * What the phone reported on the LOGIC connection, heartbeats left out.
     */
    public List<String> reports()
    {
        synchronized(m_reports)
        {
            return new ArrayList<>(m_reports);
        }
    }

    public void close() throws IOException
    {
        for(Socket s : new Socket[] { m_logic, m_as, m_ctrl })
            if(s != null)
                s.close();
    }

    private Socket link(int nPort, int nFlag, String strPurpose) throws IOException
    {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), nPort);
        send(s, "MessageType=PC2PHONE_CONNECT;PortFlag=" + nFlag);
        expect("PHONE2PC_ANLINK_PURPOSE");
        ask("MessageType=PC2PHONE_ANLINK_PURPOSE;PortFlag=" + nFlag + ";Purpose=" + strPurpose, "PHONE2PC_ANLINK_PURPOSE_COMPLETE");
        return s;
    }

    private void report(byte[] data)
    {
        String strReport = PcClient.report(data, data.length);
        if(strReport != null)
            m_reports.add(strReport);
    }

    private String ask(String strMessage, String strReply) throws IOException
    {
        send(m_ctrl, strMessage);
        return expect(strReply);
    }

    private String expect(String strType) throws IOException
    {
        String strMessage = new String(read(m_ctrl), StandardCharsets.UTF_8);
        System.out.println("[pc] phone: " + strMessage);
        if(!strMessage.startsWith("MessageType=" + strType + ";") && !strMessage.equals("MessageType=" + strType))
            throw new IOException("expected " + strType + ", got " + strMessage);
        return strMessage;
    }

    /**
     * The value of the message's last key.
     */
    private static String value(String strMessage)
    {
        String strLast = strMessage.substring(strMessage.indexOf(';') + 1);
        return strLast.substring(strLast.indexOf('=') + 1);
    }

    private static void send(Socket s, String strMessage) throws IOException
    {
        System.out.println("[pc] to phone: " + strMessage);
        write(s, strMessage.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(Socket s, byte[] data) throws IOException
    {
        synchronized(s)
        {
            // one write for the length and the bytes, so no half message waits for an ack
            OutputStream out = s.getOutputStream();
            out.write(ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).put(data).array());
            out.flush();
        }
    }

    private static byte[] read(Socket s) throws IOException
    {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] data = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(data);
        return data;
    }

    interface Receiver
    {
        void onMessage(byte[] data) throws IOException;
    }

    /**
     * Hands every message of that connection to the receiver until it closes.
     */
    private static Thread loop(Socket s, Receiver receiver)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                while(true)
                    receiver.onMessage(read(s));
            }
            catch(IOException | RuntimeException e)
            {
                if(!s.isClosed())
                    System.out.println("[pc] " + e);
            }
        }, "pc-usb-" + s.getLocalPort());
        t.setDaemon(true);
        t.start();
        return t;
    }
}
