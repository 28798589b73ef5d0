package com.lorsalix.backuphelper.Extern.RemoteControl.Logic;

import android.os.Handler;

import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * SOCKET连接控制类
 */
public class SocketControl{

    public class InternalThread extends ThreadEx {

        public String strIP;
        public int    nPort;

        public InternalThread( String strThreadName){
            super(strThreadName);
        }

        @Override
        public void run() {

            super.run();

            m_bIsConnecting = true;

            try {
                InetSocketAddress addrRemote = new InetSocketAddress(strIP, nPort);
                m_Socket = new Socket();
                m_Socket.connect(addrRemote, 10000);

                if (m_Socket != null) {
                    // 开启循环读写接口
                    m_Client = new SocketStreamThread(m_Socket, m_Handler);
                    m_Client.Init();
                }

                if (m_Handler != null) {
                    m_Handler.sendMessage(m_Handler.obtainMessage(MessageID.REMOTE_LOCAL_NOTIFY, "已连上"));
                }
            } catch (UnknownHostException ex) {
                Lg.e(ex);
                m_Handler.sendMessage(m_Handler.obtainMessage(MessageID.REMOTE_LOCAL_NOTIFY, "连接失败"));
            } catch (IOException ex) {
                m_Handler.sendMessage(m_Handler.obtainMessage(MessageID.REMOTE_LOCAL_NOTIFY, "连接失败"));
                Lg.e(ex);
            }
            finally {
                m_bIsConnecting = false;
            }
        }
    }

    private Handler             m_Handler;
    private Socket              m_Socket;
    private boolean             m_bIsConnecting;

    private SocketStreamThread  m_Client;

    public SocketControl(Handler handler)
    {
        this.m_Handler = handler;
    }

    public boolean SendMsg(String strMsg) {
        return m_Client.SendMsg( strMsg );
    }

    public void Initialize(String strIp, int nPort){

        InternalThread thd = new InternalThread("SocketControl");
        thd.strIP = strIp;
        thd.nPort = nPort;
        thd.start();

    }

    public boolean Release(){
        return m_Client!=null ? m_Client.Release() : true;
    }

    public boolean IsConnected(){
        return m_Client!=null && m_Client.IsConnected() && m_Socket!=null && m_Socket.isConnected();
    }

    public boolean isConnecting(){
        return m_bIsConnecting;
    }

}
