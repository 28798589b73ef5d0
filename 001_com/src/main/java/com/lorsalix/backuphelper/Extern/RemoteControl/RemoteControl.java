package com.lorsalix.backuphelper.Extern.RemoteControl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetBackupDetailInfo;
import com.lorsalix.backuphelper.Common.Message.CLMWork;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Extern.Command.CommandManager;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.RemoteControl.Logic.SocketControl;
import com.lorsalix.backuphelper.Extern.RemoteControl.UI.RemoteControlActivity;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.Locale;

public class RemoteControl implements CommandSender {

    public static String      strIPremote    = "192.168.10.201";
    private Context             m_Context;

    private boolean             m_bInitialized      = false;
    private InternalHandler     m_Handler           = null;
    private SocketControl       m_SocketControl     = null;
    private Activity            m_viewLink          = null;
    private CommandManager      m_CMDMgr            = null;

    //////////////////////////////////////////////////////////////////////////////
    //
    // External Class Define

    public enum RESULT_RECONNECT{
        CONNECTED,
        FAIL,
        SUCESS,
        LOADING
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // External Method

    public boolean Initialize(LogicControlCenter lcc ) {

        boolean bResult = false;

        if (!m_bInitialized) {
            m_Context = lcc.GetContext();
            m_Handler = new InternalHandler();
            m_SocketControl = new SocketControl(m_Handler);
            m_CMDMgr = lcc.GetCommandManager();

            SharedPreferences pref = m_Context.getSharedPreferences("IP", Context.MODE_PRIVATE);
            strIPremote = pref.getString("IPS", strIPremote);

            m_SocketControl.Initialize(strIPremote,2000);
            m_bInitialized = true;
            bResult = true;
        }

        return bResult;
    }

    public void SetLinkActivity(Activity ui) {
        m_viewLink = ui;
    }

    public Activity GetLinkActivity() {
        return m_viewLink;
    }

    public Handler GetHandler(){
        return (Handler)m_Handler;
    }


    public boolean Release(){
        return  m_SocketControl.Release();
    }


    public RESULT_RECONNECT Reconnect(String strIp, int nPort) {
        if( m_SocketControl!=null) {
            if(m_SocketControl.IsConnected()) {
                m_SocketControl.Release();
            }
        }
        else {
            m_SocketControl = new SocketControl(m_Handler);
        }

        if(!m_SocketControl.isConnecting()) {
            m_SocketControl.Initialize(strIp, nPort);
        }

        return RESULT_RECONNECT.LOADING;
    }

    public void OnCommond(String strCommond){
        m_CMDMgr.OnCommand(strCommond,this);
    }

    @Override
    public void Result(String str){
        m_SocketControl.SendMsg(str);
    }

    //////////////////////////////////////////////////////////////////////////////
    //
    // Inner Class Define

    @SuppressLint("HandlerLeak")
    private class InternalHandler extends Handler {

        // 消息分发
        @Override
        public void dispatchMessage(Message msg) {

            super.dispatchMessage(msg);
            switch (msg.what) {
                case MessageID.REMOTE_PC_TO_MOBILE: { // remote command received
                    OnCommond(msg.obj.toString());
                    break;
                }
                case MessageID.REMOTE_MOBILE_TO_PC: { // send result to remote
                    Result(msg.obj.toString());
                    break;
                }
                case MessageID.REMOTE_LOCAL_NOTIFY:{ // socket status changed
                    if(m_viewLink!=null)
                        ((RemoteControlActivity)m_viewLink).UpdateLinkState(msg.obj.toString());
                    break;
                }

                case MessageID.CORE2EX_PRINTLN: {
                    Result(msg.obj.toString());
                    break;
                }

                case MessageID.CORE2EX_SIGNUP:
                {
                    if( Common.IsTrue( msg.arg2 ) )
                    {
                        Result("Sign up success!");
                    }
                    else
                    {
                        Result("Sign up failed!");
                    }
                    break;
                }

                case MessageID.CORE2EX_CREATE_MACHINE:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Create Machine success."  );
                    }
                    else
                    {
                        Result("Create Machine fail." );
                    }
                    break;
                }

                case MessageID.CORE2EX_SELECT_MACHINE:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Select Machine success."  );
                    }
                    else
                    {
                        Result("Select Machine fail." );
                    }
                    break;
                }

                case MessageID.CORE2EX_DELETE_MACHINE:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Delete Machine success."  );
                    }
                    else
                    {
                        Result("Delete Machine fail.");
                    }
                    break;
                }

                case MessageID.CORE2EX_ENUM_MACHINE:
                {
                    if(Common.IsTrue(msg.arg2))
                    {

                        CLMEnumMachine.Core2Ex clm = (CLMEnumMachine.Core2Ex)msg.obj;
                        int nMachineCount = clm.listInfo.size();
                        if( nMachineCount > 0 )
                        {
                            Result("Follow is machine info:");
                            String strFormat = "\tIndex:%d, Device:%s, SnapshotCount:%d, FirstTime:%s, LastTime:%s, FileCount:%d, DataSize:%d";
                            for(int n=0; n<nMachineCount; n++)
                            {
                                MachineInfo info = clm.listInfo.get(n);
                                Result(String.format(Locale.ENGLISH, strFormat, n, info.strMachineName, info.nBackupCount, info.timeFirstBackup.toString(), info.timeLastBackup.toString(), info.nFileCount, info.lFileSize));
                            }
                        }
                        Result(String.format(Locale.ENGLISH, "Enum machine success! total count: %d.", nMachineCount) );
                    }
                    else
                    {
                        Result("Enum machine fail.");
                    }
                    break;
                }

                case MessageID.CORE2EX_CREATE_USER_BAK_MGR:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Create user bak mgr success!"  );
                    }
                    else
                    {
                        Result("Create user bak mgr failed!" );
                    }
                    break;
                }

                case MessageID.CORE2EX_ENUM_USER_BAK_MGR:
                {
                    CLMEnumUserBakMgr.Core2Ex clm = (CLMEnumUserBakMgr.Core2Ex)msg.obj;

                    int nCount = 0;
                    Result("Follow is user bak mgr info:"  );
                    for(int n=0; n<7; n++)
                    {
                        if( clm.arrExist[n] )
                        {
                            Result(String.format("\tExist user bak mgr [%s]!", Common.BAK_METHOD.STRING[n]));
                            nCount++;
                        }
                    }

                    Result( String.format("Recive enum user bak mgr result success! total count %d.", nCount ));

                    break;
                }

                case MessageID.CORE2EX_ENUM_SNAPSHOT:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Follow is snapshot info:");
                        CLMEnumSnapshot.Core2Ex clm = (CLMEnumSnapshot.Core2Ex)msg.obj;
                        for(BackupSimpleInfo temp : clm.listInfo )
                        {
                            Result(String.format( Locale.ENGLISH, "\tSnapshot index: %d, backup in %s.", temp.nSnapshotIndex, temp.timeBackup.toString()) );
                        }
                        Result(String.format(Locale.ENGLISH,"Enum backup snapshot success! total count: %d.", clm.listInfo.size()) );
                    }
                    else
                    {
                        Result("Enum backup snapshot fail.");
                    }
                    break;
                }

                case MessageID.CORE2EX_ENUM_SNAPSHOT_DETAIL:
                {
                    if(Common.IsTrue(msg.arg2))
                    {
                        Result("Follow is snapshot detail info:");
                        CLMEnumSnapshotDetail.Core2Ex clm = (CLMEnumSnapshotDetail.Core2Ex)msg.obj;
                        for(int i= 1; i< 16; i++)
                        {
                            if( clm.info.arrSingleTypeInfo[i] != null )
                            {
                                BackupSnapshotInfo.BackupFileInfo infoFile = null;
                                int nSize = clm.info.arrSingleTypeInfo[i].listFileInfo.size();
                                for(int nn=0; nn<nSize; nn++ )
                                {
                                    infoFile = clm.info.arrSingleTypeInfo[i].listFileInfo.get(nn);
                                    Result( String.format("\t\tinherit:%s Path:%s.", infoFile.bInherit ? "true":"false", infoFile.strPathFileName) );
                                }
                            }
                        }

                        Result("Enum backup snapshot detail success!");
                    }
                    else
                    {
                        Result("Enum backup snapshot detail fail!");
                    }
                    break;
                }

                case MessageID.CORE2EX_WORK_GET_STATE:
                {
                    CLMWork.Core2ExGetState clm = (CLMWork.Core2ExGetState)msg.obj;
                    Result("Get Backup-Restore state success! state is:" + clm.eState);
                    break;
                }

                case MessageID.CORE2EX_GET_COMBINE_BACKUP_DETAIL_INFO:
                {
                    CLMGetBackupDetailInfo.Core2ExCombin clm = (CLMGetBackupDetailInfo.Core2ExCombin)msg.obj;
                    if(clm == null )
                    {
                        Result("Combin backup detail info fail!");
                    }
                    else
                    {
                        Result("Combin backup detail info success! Follow is backup detail info:");
                        StringBuilder sb = new StringBuilder();

                        sb.append("App:\n");
                        for (AppDetailInfo info : clm.listAppDetailInfo) {
                            sb.append("\t").append(info.strRemotePathFileName).append("\n");
                        }

                        sb.append("Picture:\n");
                        for (PictureDetailInfo info : clm.listPictureDetailInfo) {
                            sb.append("\t").append(info.strRemotePathFileName).append("\n");
                        }

                        Result( sb.toString() );
                    }
                    break;
                }
                case MessageID.CORE2EX_NOTIFY:
                {
                    Util.SystemDialog( Common.NOTIFY_TYPE.STRING[msg.arg1] + ": " + (String)msg.obj, null);
                    break;
                }

                case MessageID.CORE2EX_DEBUG_PFS_DUMP:
                {
                    if(Common.IsTrue(msg.arg2)) {
                        Result("Dump pfs success."  );
                    }else {
                        Result("Dump pfs fail."  );
                    }
                    break;
                }

                case MessageID.CORE2EX_DEBUG_PFS_DOWNLOAD:
                {
                    if(Common.IsTrue(msg.arg2)) {
                        Result("Download files from pfs success."  );
                    }else
                    {
                        Result("Download files from pfs fail."  );
                    }
                    break;

                }

                case MessageID.CORE2EX_DEBUG_PFS_ENUM_FILE:
                {
                    if(Common.IsTrue(msg.arg2)) {
                        Result((String)msg.obj );
                        Result("Enum files from pfs success." );
                    }else
                    {
                        Result("Enum files from pfs fail."  );
                    }
                    break;
                }
            }
        }
    }
}
