/*
 * Shared constants and path helpers for device-to-device copying: the message strings that client
 * and server exchange, heartbeat timing, ports, and storage folders under Common.FILE_ROOT.
 * GetExportPathFileName and GetAppDataExportPathFileName build file paths inside the export
 * folder. ExportPathToImportPath maps such a path to the matching import folder by swapping one
 * path segment.
 */
package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;

public class DeviceCopyCommon {
    public static final String DEFAULT_HOT_POT_NAME = "202BackupWIFIHotpot";

    public static final String FRIST_INFO_SPLIT_FLAG = "?";                           //Client和Server之间发第一笔信息的时候用来做信息分割用的标记
    /**
     * Derived from the flag, so it stays correct if the flag changes; with "?" it is 1.
     */
    public static final int    FRIST_INFO_SPLIT_FLAG_LENGTH = FRIST_INFO_SPLIT_FLAG.length();

    public static final String NET_MESSAGE_S2C_HEART_TICK             = "HEY";                    //服务器发给客户端的心跳信息
    public static final String NET_MESSAGE_C2S_HEART_TICK             = "HI";                     //客户端发给服务器的心跳信息
    public static final String NET_MESSAGE_WORK_START                 = "WORK_START";             //Client与Server的链接建立完成，开始工作
    public static final String NET_MESSAGE_ACCEPT                     = "ACCEPT";
    public static final String NET_MESSAGE_SKIP                       = "SKIP";
    public static final String NET_MESSAGE_WORK_END                   = "WORK_END";               //工作结束，正常结束
    public static final String NET_MESSAGE_WORK_END_INTERRUPT         = "WORK_END_INTERRUPT";     //工作是被中断的，本次工作没有完成
    public static final String NET_MESSAGE_NAME_PRESUFFIX             = "NAME#";                  //NET_MESSAGE_NAME_PRESUFFIX + 本机机器名称

    public static final String  MENU_FULL_PATH_FILE_NAME    = Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/Menu.xml";
    public static final int     AN_PORT                     = 13826;
    public static final int     AS_PORT                     = 4678;

    public static final String DEVICE_COPY_AS_CACHE_PATH    = Common.FILE_ROOT + "DeviceCopy/Cache/";
    public static final String DEVICE_COPY_AS_RIGHT_PATH    = Common.FILE_ROOT + "DeviceCopy/Right/";

    /**
     * Heartbeat values are 1000 and 20000, so the timeout equals twenty heartbeat intervals.
     */
    public static final int    HEART_TICK_INTERVAL          = 1000*1;
    public static final int    HEART_TICK_TIME_OUT_TIME     = 1000*20;

    /**
     * Maps each listed BAK_TYPE to a fixed file name in the export folder. An unlisted type is
     * logged and passed to Assert.AST(false); if that returns, the caller gets a path ending in
     * "error" rather than null.
     */
    public static String  GetExportPathFileName( Common.BAK_TYPE eType )
    {
        String  strPathFileName = Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/";

        switch ( eType )
        {
        case WALL_PAPER:
            strPathFileName += "WallPaper.png";
            break;
        case CONTACT:
            strPathFileName += "Contact.vcf";
            break;
        case HISTORY_CALL:
            strPathFileName += "HistoryCall.xml";
            break;
        case HISTORY_SMS:
            strPathFileName += "HistorySMS.xml";
            break;
        case DESKTOP:
            strPathFileName += "Desktop.xml";
            break;
        case WIFI:
            strPathFileName += "wpa_supplicant.conf";
            break;
        default:
        {
            Lg.e( "DeviceCopyCommon::GetExportPathFileName(): Uncatch export type:" + eType );
            Assert.AST( false );
            strPathFileName += "error";
        }
        break;
        }

        return strPathFileName;
    }

    /**
     * App data is stored per package, so a package "com.example.app" yields FILE_ROOT +
     * "DeviceCopy/2eXp0OrT2/com.example.app.gz".
     */
    public static String  GetAppDataExportPathFileName( String strPackageName )
    {
        return Common.FILE_ROOT + "DeviceCopy/2eXp0OrT2/" + strPackageName + ".gz";
    }

    /**
     * String.replace swaps every occurrence of the segment, trailing slash included; a path
     * without that segment comes back unchanged.
     */
    public static String ExportPathToImportPath( String strExportPath )
    {
        // 将导出路径转换为对应的导入路径
        return strExportPath.replace( "2eXp0OrT2/", "2iMp0OrT2/" );
    }
}
