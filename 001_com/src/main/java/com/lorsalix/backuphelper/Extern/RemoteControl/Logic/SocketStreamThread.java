package com.lorsalix.backuphelper.Extern.RemoteControl.Logic;

import android.os.Handler;

import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketStreamThread {

    private Socket              m_Socket;
    private Handler             m_Handler;
    private OutputStream        m_OutputStream;
    private DataOutputStream    m_DataOutputStream;
    private InputStream         m_InputStream;
    private DataInputStream     m_DataInputStream;
    private MyInputStreamRunnable m_InputRunable;

    public SocketStreamThread(Socket socket, Handler handler)
    {
        this.m_Socket           = socket;
        this.m_Handler          = handler;
        this.m_InputRunable     = null;
        this.m_OutputStream     = null;
        this.m_DataOutputStream = null;
        this.m_InputStream      = null;
        this.m_DataInputStream  = null;
    }
    public boolean Init()
    {
        boolean bResult = false;
        if( m_Socket != null ) {
            try {
                m_OutputStream = m_Socket.getOutputStream();
                m_DataOutputStream = new DataOutputStream(m_OutputStream);
                m_InputRunable = new MyInputStreamRunnable();
                new ThreadEx("RemoteControlSocket", m_InputRunable).start();
                bResult = true;
            } catch (IOException e) {
                Lg.e(e);
            }
        }
        return bResult;
    }

    public boolean Release () {

        boolean bResult = true;

        m_InputRunable.m_bExistException = false;

        try {
            m_DataOutputStream.close();
            m_OutputStream.close();
        }
        catch (IOException e) {
            bResult = false;
        }

        try {
            m_DataInputStream.close();
            m_InputStream.close();
        }
        catch (IOException e) {
            bResult = false;
        }

        if( m_Socket != null ) {
            try {
                m_Socket.close();
            } catch (IOException e) {
                bResult = false;
            }
        }
        return bResult;
    }
    public boolean IsConnected()
    {
        boolean bResult = false;
        if( m_Socket != null )
        {
            bResult = m_Socket.isConnected();
        }
        return bResult;
    }
    public boolean SendMsg(String strMsg) {

        boolean bResult = false;
        try {

            m_DataOutputStream.writeUTF(strMsg);
            m_DataOutputStream.flush();


            bResult = true;
        } catch (IOException e) {
            Lg.e(e);
        }
        return bResult;
    }

    class MyInputStreamRunnable implements Runnable {

        public boolean           m_bExistException = false;

        @Override
        public void run() {
            try
            {
                m_InputStream = m_Socket.getInputStream();
                m_DataInputStream = new DataInputStream(m_InputStream);
                String strMsg;
                while( !m_bExistException )
                {
                    strMsg = m_DataInputStream.readUTF();
                    if( m_Handler != null )
                    {
                        m_Handler.sendMessage( m_Handler.obtainMessage(MessageID.REMOTE_PC_TO_MOBILE, strMsg) );
                    }
                }
            }
            catch (IOException e)
            {
                Lg.e(e);
                m_bExistException = true;

                if(m_Handler != null)
                {
                    m_Handler.sendMessage(m_Handler.obtainMessage( MessageID.REMOTE_LOCAL_NOTIFY, "已断开连接"));
                }

                Release();
            }
        }
    }
}
