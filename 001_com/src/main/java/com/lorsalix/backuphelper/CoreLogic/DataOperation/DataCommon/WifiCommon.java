package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;

/**
 * Exports the configured Wi-Fi networks to a binary file and adds them back on restore.
 */
public class WifiCommon
{
    public static final int VERSION_CODE = 1;

    /**
     * 一个无线热点的完整配置
     */
    public static class WifiFullInfo
    {
        public String       strSSID;                    ///< 热点名称, 带引号
        public String       strPreSharedKey;            ///< WPA 密码
        public boolean      bHiddenSSID;                ///< 是否隐藏热点
        public long         lKeyMgmt;                   ///< allowedKeyManagement 的位
        public String[]     arrWepKeys = new String[4]; ///< WEP 密码
        public int          nWepTxKeyIndex;             ///< WEP 密码序号
        public int          nPriority;                  ///< 优先级

        public static WifiFullInfo FromConfiguration(WifiConfiguration config)
        {
            WifiFullInfo info       = new WifiFullInfo();
            info.strSSID            = config.SSID;
            info.strPreSharedKey    = config.preSharedKey;
            info.bHiddenSSID        = config.hiddenSSID;
            long[] arrBits          = config.allowedKeyManagement.toLongArray();
            info.lKeyMgmt           = arrBits.length > 0 ? arrBits[0] : 0;
            for(int n = 0; n < info.arrWepKeys.length && n < config.wepKeys.length; n++)
                info.arrWepKeys[n]  = config.wepKeys[n];
            info.nWepTxKeyIndex     = config.wepTxKeyIndex;
            info.nPriority          = config.priority;
            return info;
        }

        public WifiConfiguration ToConfiguration()
        {
            WifiConfiguration config    = new WifiConfiguration();
            config.SSID                 = strSSID;
            config.preSharedKey         = strPreSharedKey;
            config.hiddenSSID           = bHiddenSSID;
            config.allowedKeyManagement = BitSet.valueOf(new long[] {lKeyMgmt});
            for(int n = 0; n < arrWepKeys.length && n < config.wepKeys.length; n++)
                config.wepKeys[n]       = arrWepKeys[n];
            config.wepTxKeyIndex        = nWepTxKeyIndex;
            config.priority             = nPriority;
            return config;
        }
    }

    /**
     * 得到本机配置的无线热点
     */
    public static ArrayListEx<WifiFullInfo> GetLocalInfos(Context context)
    {
        ArrayListEx<WifiFullInfo>   listInfo = new ArrayListEx<>();
        WifiManager                 wm       = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration>     listConfig = wm.getConfiguredNetworks();

        if(listConfig != null)
        {
            for(WifiConfiguration config : listConfig)
            {
                if(config != null && !AlgoString.isEmpty(config.SSID))
                    listInfo.add(WifiFullInfo.FromConfiguration(config));
            }
        }

        return listInfo;
    }

    /**
     * 导出无线热点配置到文件
     * @param context               上下文
     * @param strExportPath         导出文件
     * @param pgr                   进度
     * @return                      导出是否成功
     */
    public static boolean ExportFile(Context context, String strExportPath, TaskProgressCallBack pgr)
    {
        if(pgr != null)
            pgr.SetBakType(Common.BAK_TYPE.WIFI);

        if(!Util.MakeSureExistPathAndNoExistFile(strExportPath))
            return false;

        ArrayListEx<WifiFullInfo>   listInfo = GetLocalInfos(context);
        boolean                     bResult  = false;
        FileOutputStream            fos      = null;

        try
        {
            fos = new FileOutputStream(strExportPath);

            BinFileHelper.WriteInt(fos, VERSION_CODE);
            BinFileHelper.WriteInt(fos, listInfo.size());
            for(WifiFullInfo info : listInfo)
            {
                if(pgr != null)
                    pgr.SetItemNameString(info.strSSID);

                BinFileHelper.WriteString(fos, info.strSSID);
                BinFileHelper.WriteString(fos, info.strPreSharedKey);
                BinFileHelper.WriteBoolean(fos, info.bHiddenSSID);
                BinFileHelper.WriteLong(fos, info.lKeyMgmt);
                for(String strKey : info.arrWepKeys)
                    BinFileHelper.WriteString(fos, strKey);
                BinFileHelper.WriteInt(fos, info.nWepTxKeyIndex);
                BinFileHelper.WriteInt(fos, info.nPriority);
            }
            fos.flush();
            bResult = true;
        }
        catch(IOException e)
        {
            Lg.e(e);
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch(IOException e)
                {
                    Lg.e(e);
                }
            }
        }

        return bResult;
    }

    /**
     * 从文件导入无线热点配置
     * @param context               上下文
     * @param strImportPath         导入文件
     * @param eMode                 REPLACE 时同名热点用备份替换, 否则 MERGE_LOCALDISCARD 替换、MERGE_LOCALRESERVE 保留本地
     * @param pgr                   进度
     * @return                      导入是否成功
     */
    public static boolean ImportFile(Context context, String strImportPath, Common.RESTORE_MODE eMode, TaskProgressCallBack pgr)
    {
        if(pgr != null)
            pgr.SetBakType(Common.BAK_TYPE.WIFI);

        ArrayListEx<WifiFullInfo>   listInfo = new ArrayListEx<>();
        FileInputStream             fis      = null;

        try
        {
            fis = new FileInputStream(strImportPath);

            BinFileHelper.ReadInt(fis);
            int nCount = BinFileHelper.ReadInt(fis);
            for(int n = 0; n < nCount; n++)
            {
                WifiFullInfo info       = new WifiFullInfo();
                info.strSSID            = BinFileHelper.ReadString(fis);
                info.strPreSharedKey    = BinFileHelper.ReadString(fis);
                info.bHiddenSSID        = BinFileHelper.ReadBoolean(fis);
                info.lKeyMgmt           = BinFileHelper.ReadLong(fis);
                for(int m = 0; m < info.arrWepKeys.length; m++)
                    info.arrWepKeys[m]  = BinFileHelper.ReadString(fis);
                info.nWepTxKeyIndex     = BinFileHelper.ReadInt(fis);
                info.nPriority          = BinFileHelper.ReadInt(fis);
                listInfo.add(info);
            }
        }
        catch(IOException e)
        {
            Lg.e(e);
            return false;
        }
        finally
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException e)
                {
                    Lg.e(e);
                }
            }
        }

        WifiManager                 wm          = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration>     listLocal   = wm.getConfiguredNetworks();
        boolean                     bResult     = true;

        for(WifiFullInfo info : listInfo)
        {
            if(pgr != null)
                pgr.SetItemNameString(info.strSSID);

            WifiConfiguration configLocal = null;
            if(listLocal != null)
            {
                for(WifiConfiguration temp : listLocal)
                {
                    if(temp != null && AlgoString.isEqual(temp.SSID, info.strSSID))
                    {
                        configLocal = temp;
                        break;
                    }
                }
            }

            if(configLocal != null)
            {
                // 冲突时保留本地
                if(eMode == Common.RESTORE_MODE.MERGE_LOCALRESERVE)
                    continue;

                wm.removeNetwork(configLocal.networkId);
            }

            if(wm.addNetwork(info.ToConfiguration()) == -1)
                bResult = false;
        }

        wm.saveConfiguration();

        return bResult;
    }
}
