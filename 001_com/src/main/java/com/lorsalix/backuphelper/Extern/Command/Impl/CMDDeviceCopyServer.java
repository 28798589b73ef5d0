/*
 * Starts a device-copy server session from a console command and reports its progress back to
 * whoever issued it. OnCommand reads a type mask and an optional app-data flag, then fills a
 * DeviceCopyServerDesc with the local items selected by that mask: ringtone paths, MediaStore
 * music, picture and video files, and the APKs of installed non-system apps. It registers
 * InternalHandler with the DataOperationLogic under CMD_DEVICE_COPY and then pushes the start
 * message. Replies come back through the handler. A non-null m_DataOperationLogic marks a running
 * session and blocks a second start until a failed handshake or the end message clears it.
 */
package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMDeviceCopy;
import com.lorsalix.backuphelper.Common.Message.CoreLogicMessage;
import com.lorsalix.backuphelper.Common.MessageID;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogic;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class CMDDeviceCopyServer extends Command {
    /**
     * Receives core replies for the running session and turns them into text lines for
     * m_CMDSender. Because it is created with the no-argument Handler constructor, it is bound to
     * the Looper of the thread that ran OnCommand, and its messages are dispatched on that thread.
     */
    private class InternalHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_PREPARE_PROGRESS: {
                    CLMDeviceCopy.Core2ExServerProgress clm = (CLMDeviceCopy.Core2ExServerProgress) msg.obj;
                    String strUserString;

                    // Each progress field is printed as the literal "null" when unset, so a
                    // partial progress report still yields one complete line.
                    strUserString = String.format("Step:%s BakType:%s File:%s State:%s"
                            , clm.pp.eStep == null ? "null" : clm.pp.eStep
                            , clm.pp.eBakType == null ? "null" : clm.pp.eBakType
                            , clm.pp.strItemName == null ? "null" : clm.pp.strItemName
                            , clm.pp.eState == null ? "null" : clm.pp.eState);

                    if (m_CMDSender != null) {
                        m_CMDSender.Result(String.format("\t[DC-SERVER]Progress %s.", strUserString));
                    }
                    break;
                }

                // Handshake result: arg2 carries success. Only a failure tears the session down;
                // on success the run continues until the server end message.
                case MessageID.CORE2EX_DEVICE_COPY_SERVER_SHAKE_HAND_END:
                    if (Common.IsTrue(msg.arg2)) {
                        if (m_CMDSender != null) {
                            m_CMDSender.Result("Device-Copy server shake hand end, work success.");
                        }
                    }
                    else {
                        if (m_CMDSender != null) {
                            m_CMDSender.Result("Device-Copy server shake hand end, work fail.");
                        }

                        // Unregistering and then clearing both fields ends the session, which lets
                        // the in-process guard at the top of OnCommand accept a new start.
                        m_DataOperationLogic.UnregisterExterdListenerByType(Common.BAK_EXTERD.CMD_DEVICE_COPY);

                        m_DataOperationLogic = null;
                        m_CMDSender = null;
                    }
                    break;

                case MessageID.CORE2EX_DEVICE_COPY_SERVER_END: {
                    if (m_CMDSender != null) {
                        CLMDeviceCopy.Core2ExServerEnd clm = (CLMDeviceCopy.Core2ExServerEnd) msg.obj;
                        m_CMDSender.Result("Device-Copy server end, reason: "+clm.eReason);
                    }

                    // The end message always closes the session, whatever the reason, with the
                    // same teardown as a failed handshake.
                    m_DataOperationLogic.UnregisterExterdListenerByType(Common.BAK_EXTERD.CMD_DEVICE_COPY);

                    m_DataOperationLogic = null;
                    m_CMDSender = null;
                    break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          成员变量
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private DataOperationLogic  m_DataOperationLogic    = null;
    /**
     * The sender receives every result line of the running session. It is cleared together with
     * m_DataOperationLogic when the session ends, so late messages produce no output.
     */
    private CommandSender       m_CMDSender             = null;
    /**
     * A fresh handler is made for each session and registered under CMD_DEVICE_COPY.
     */
    private InternalHandler     m_DeviceCopyHandler     = null;

    /**
     * Returns true only when the start message was pushed. It returns false when a session is
     * already running or the parameter count is not 1 or 2. The first parameter becomes the type
     * mask. The optional second one goes through Boolean.valueOf, so ["X"] gives bIncludeAppData
     * true, ["X","TRUE"] gives true, and ["X","no"] gives false.
     */
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        if( m_DataOperationLogic != null ) {
            sender.Result("Device-Copy fail! In process already!");
            return false;
        }

        boolean bResult = false;
        Context context = lcc.GetContext();

        // A null parameter list counts as size 0 and falls to the default branch.
        switch (listParam==null?0:listParam.size()) {
        case 1:
        case 2:
            CLMDeviceCopy.Ex2CoreServerStart clm = new CLMDeviceCopy.Ex2CoreServerStart();

            clm.strMyName       = "ImServer";
            clm.desc            = new DeviceCopyServerDesc();
            clm.desc.nTypeMask  = Common.BAK_TYPE.GetMask(listParam.get(0));
            if( listParam.size() >= 2 ) {
                clm.desc.bIncludeAppData = Boolean.valueOf( listParam.get(1) );
            } else {
                clm.desc.bIncludeAppData = true;
            }

            // Ringtone paths are collected only when the mask contains the MASK[7] bit.
            if( (clm.desc.nTypeMask & Common.BAK_TYPE.MASK[7]) != 0 ) {
                clm.desc.listRingtonePathFileName = new ArrayListEx<>();

                int arrType[];
                String arrResult[];

                arrType     = new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM};
                // arrResult is read with the same index as arrType, so each path is paired with
                // the ringtone type it was resolved for, and types that yielded null are skipped.
                arrResult   = RingtoneCommon.GetRingtoneRealPath(context, arrType);

                for (int j = 0; j < arrType.length; j++) {
                    if (arrResult[j] != null) {
                        AlgoUUID uuidTemp = new AlgoUUID();
                        uuidTemp.generate();

                        DeviceCopyServerDesc.RingtoneInfo infoRingtone = new DeviceCopyServerDesc.RingtoneInfo();

                        infoRingtone.strPathFileName = arrResult[j];
                        infoRingtone.nType = arrType[j];

                        clm.desc.listRingtonePathFileName.add(infoRingtone);
                    }
                }
            }

            // Music, picture and video collection follow one pattern. The query keeps only rows
            // whose SIZE is above 0. Column 0 is the DATA path. A row is kept only if the path is
            // non-empty and the file exists on disk.
            if( (clm.desc.nTypeMask & Common.BAK_TYPE.MASK[10]) != 0 ) {
                clm.desc.listMusicPathFileName = new ArrayListEx<>();

                Uri dir;
                String proj[] = null;

                proj = new String[]{ MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE };
                dir  = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                Cursor cursor = context.getContentResolver().query(dir, proj, MediaStore.Audio.Media.SIZE+">?",
                        new String[] {"0"}, null);

                String strPathFileName;
                while( cursor != null && cursor.moveToNext() ) {
                    strPathFileName = cursor.getString(0);

                    if( !AlgoString.isEmpty( strPathFileName ) ) {
                        File file = new File( strPathFileName );
                        if( file.exists() ) {
                            clm.desc.listMusicPathFileName.add( strPathFileName );
                        }
                    }
                }

                // A null cursor, for example from a failed query, leaves the list empty rather
                // than failing the command.
                if(cursor!=null) {
                    cursor.close();
                }
            }

            if( (clm.desc.nTypeMask & Common.BAK_TYPE.MASK[11]) != 0 ) {
                clm.desc.listPicturePathFileName = new ArrayListEx<>();

                Uri dir;
                String proj[] = null;

                proj = new String[]{ MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
                dir  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                Cursor cursor = context.getContentResolver().query(dir, proj, MediaStore.Images.Media.SIZE+">?",
                        new String[] {"0"}, null);

                String strPathFileName;
                while( cursor != null && cursor.moveToNext() ) {
                    strPathFileName = cursor.getString(0);

                    if( !AlgoString.isEmpty( strPathFileName ) ) {
                        File file = new File( strPathFileName );
                        // Pictures must also pass Util.isValidFile with argument 11; music and
                        // video only need to exist.
                        if( file.exists() && Util.isValidFile( file, 11 ) ) {
                            clm.desc.listPicturePathFileName.add( strPathFileName );
                        }
                    }
                }

                if(cursor!=null) {
                    cursor.close();
                }
            }

            if( (clm.desc.nTypeMask & Common.BAK_TYPE.MASK[12]) != 0 ) {
                clm.desc.listVideoPathFileName = new ArrayListEx<>();

                Uri dir;
                String proj[] = null;

                proj = new String[]{ MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION };
                dir  = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                Cursor cursor = context.getContentResolver().query( dir, proj, MediaStore.Video.Media.SIZE+">?",
                        new String[] {"0"}, null );

                String strPathFileName;
                while( cursor != null && cursor.moveToNext() ) {
                    strPathFileName = cursor.getString(0);

                    if( !AlgoString.isEmpty( strPathFileName ) ) {
                        File file = new File( strPathFileName );
                        if( file.exists() ) {
                            clm.desc.listVideoPathFileName.add( strPathFileName );
                        }
                    }
                }

                if(cursor!=null) {
                    cursor.close();
                }
            }

            // The APK list and the package-name list are appended together, so index i in both
            // refers to the same app.
            if( (clm.desc.nTypeMask & Common.BAK_TYPE.MASK[14]) != 0 ) {
                clm.desc.listAppApkPathFileName = new ArrayListEx<>();
                clm.desc.listAppPackageName     = new ArrayListEx<>();
                String strSelfPackageName = context.getPackageName();

                List<PackageInfo> listAppPackageInfo = context.getPackageManager().getInstalledPackages(
                        PackageManager.GET_UNINSTALLED_PACKAGES);

                PackageInfo packageInfo;
                ApplicationInfo appinfo;
                for( Iterator<PackageInfo> it = listAppPackageInfo.iterator(); it.hasNext(); ) {
                    packageInfo = it.next();
                    // Both the app running this code and any package flagged FLAG_SYSTEM are left
                    // out of the copy.
                    if( packageInfo.packageName.equals(strSelfPackageName) ) {
                        continue;   // 忽略自己
                    }

                    if( (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ) {
                        continue;   // 忽略系统程序
                    }

                    // 找到安装包路径
                    String strPathFileName;
                    try {
                        appinfo = context.getPackageManager().getApplicationInfo(packageInfo.packageName, 0);
                        strPathFileName = appinfo.sourceDir;
                    } catch (PackageManager.NameNotFoundException e) {
                        Lg.e(e);
                        continue;
                    }

                    clm.desc.listAppApkPathFileName.add(strPathFileName);
                    clm.desc.listAppPackageName.add(packageInfo.packageName);
                }
            }

            // The session fields are set only after the description is complete, so a failure
            // while gathering files does not leave the in-process guard set.
            m_DataOperationLogic    = lcc.GetDataOperationLogic();
            m_CMDSender             = sender;
            m_DeviceCopyHandler     = new InternalHandler();

            // The listener is registered before the start message is pushed, so replies from the
            // core have a receiver from the first message on.
            m_DataOperationLogic.RegisterExterdListener(m_DeviceCopyHandler,  Common.BAK_EXTERD.CMD_DEVICE_COPY);

            CoreLogicMessage msg;

            msg         = m_DataOperationLogic.GetIdleMessage( Common.BAK_EXTERD.CMD_DEVICE_COPY );
            msg.nMessageID  = MessageID.EX2CORE_DEVICE_COPY_SERVER_START;
            msg.objMsg      = clm;

            m_DataOperationLogic.PushMessage( msg );

            bResult = true;
            break;

        default:
            // Any other parameter count only reports the problem and returns false, without
            // touching session state.
            sender.Result("CMDDeviceCopyServer::OnCommand(): UNCATCH PARAM");
        }

        return bResult;
    }
}
