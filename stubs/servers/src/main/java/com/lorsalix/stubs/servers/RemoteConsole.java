/*
 * Stand-in for the developer's remote command console, which cannot be had: the TCP server on
 * port 2000 that the app's RemoteControl (Extern/RemoteControl, SocketControl and
 * SocketStreamThread) connects to as a client, at the address of its "IP" preferences, key "IPS".
 * One command or one reply a frame, as DataOutputStream.writeUTF / DataInputStream.readUTF
 * write and read them (2-byte big-endian length, modified UTF-8).
 *
 *   java -cp stubs/servers/target/classes com.lorsalix.stubs.servers.RemoteConsole [port]
 *
 * listens on 127.0.0.1, sends each line typed to the app last connected and prints every reply.
 * A test starts one with new RemoteConsole().start(port), sends with Send and reads the replies
 * with NextReply.
 */
package com.lorsalix.stubs.servers;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RemoteConsole
{
    public static final int     PORT        = 2000;

    private ServerSocket                        m_Server;
    private volatile Socket                     m_Client;
    private volatile DataOutputStream           m_Out;
    private final LinkedBlockingQueue<String>   m_queueReply    = new LinkedBlockingQueue<>();
    private PrintStream                         m_Print         = null;
    private int                                 m_nClientCount  = 0;

    public static void main(String[] args) throws Exception
    {
        RemoteConsole console = new RemoteConsole();
        console.m_Print = System.out;
        console.start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Listening on 127.0.0.1:" + console.getPort() + " (the app's \"IP\" preferences: IPS=127.0.0.1). Type a command, e.g. help.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String strLine;
        while((strLine = in.readLine()) != null)
        {
            if(strLine.isEmpty())
                continue;
            if(!console.Send(strLine))
                System.out.println("(no app connected)");
        }
        console.stop();
    }

    public synchronized void start(int nPort) throws IOException
    {
        m_Server = new ServerSocket(nPort, 5, InetAddress.getByName("127.0.0.1"));
        Thread thd = new Thread(this::AcceptLoop, "RemoteConsole");
        thd.setDaemon(true);
        thd.start();
    }

    public int getPort()
    {
        return m_Server.getLocalPort();
    }

    public void stop() throws IOException
    {
        m_Server.close();
        Socket client = m_Client;
        if(client != null)
            client.close();
    }

    /**
     * Sends one command to the app that connected last; false if none is connected.
     */
    public synchronized boolean Send(String strCommand)
    {
        DataOutputStream out = m_Out;
        if(out == null)
            return false;
        try
        {
            out.writeUTF(strCommand);
            out.flush();
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    public synchronized int GetClientCount()
    {
        return m_nClientCount;
    }

    /**
     * The next reply the app sent, or null after nTimeoutMs.
     */
    public String NextReply(long nTimeoutMs) throws InterruptedException
    {
        return m_queueReply.poll(nTimeoutMs, TimeUnit.MILLISECONDS);
    }

    public void ClearReplies()
    {
        m_queueReply.clear();
    }

    private void AcceptLoop()
    {
        while(!m_Server.isClosed())
        {
            try
            {
                final Socket client = m_Server.accept();
                synchronized(this)
                {
                    m_Client = client;
                    m_Out = new DataOutputStream(client.getOutputStream());
                    m_nClientCount++;
                }
                if(m_Print != null)
                    m_Print.println("[app connected from " + client.getRemoteSocketAddress() + "]");
                Thread thd = new Thread(() -> ReadLoop(client), "RemoteConsoleClient");
                thd.setDaemon(true);
                thd.start();
            }
            catch(IOException e)
            {
                // closed
            }
        }
    }

    private void ReadLoop(Socket client)
    {
        try
        {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while(true)
            {
                String strReply = in.readUTF();
                m_queueReply.add(strReply);
                if(m_Print != null)
                    m_Print.println(strReply);
            }
        }
        catch(IOException e)
        {
            if(m_Print != null)
                m_Print.println("[app disconnected]");
        }
        synchronized(this)
        {
            if(m_Client == client)
            {
                m_Client = null;
                m_Out = null;
            }
        }
    }
}
