/*
 * Restores saved Wi-Fi configurations. It registers an EnableWifiListener, switches Wi-Fi on and
 * waits if the listener does not report a connection, and imports the backed-up config file
 * through WifiCommon.ImportFile. Afterwards it switches Wi-Fi back off when no connection was
 * reported at the start, then unregisters the listener. The listener is the shared state: its
 * GetConnectWifi answer drives both the wait loop and the import decision, and its m_WifiManager
 * toggles the radio.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.EnableWifiListener;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.ThreadEx;

public class DataSetterWifi extends DataSetter
{
    /**
     * Created once per setter and reused by every SetData call; it is registered only for the span
     * of each call.
     */
    private EnableWifiListener m_WifiEnableListener ;

    public DataSetterWifi(Context context,InstallHelper installHelper)
    {
        super(context,installHelper);
        m_WifiEnableListener = new EnableWifiListener(context);
        m_eType = Common.BAK_TYPE.WIFI;
    }
    @Override
    public Common.DATA_SET_RESULT SetData(InstallHelper.RestoreTaskInfo info,KeepWorkCallBack kwcb,TaskProgressCallBack pgr)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataSetterWifi::SetData()");
        super.SetData(info,kwcb,pgr);              //调用父类的SetData函数

        Assert.AST(info instanceof InstallHelper.RestoreTaskInfoWifi);
        InstallHelper.RestoreTaskInfoWifi ri = (InstallHelper.RestoreTaskInfoWifi)info;
        Assert.AST(ri.configFile != null);

        if (pgr != null)
        {
            pgr.SetBakType(Common.BAK_TYPE.WIFI);
        }

        // Must run before the first GetConnectWifi so the listener can observe the connection
        // state while the method waits.
        m_WifiEnableListener.Register();

        // 尝试开启wifi并等待wifi开启once return false 不代表无法开启wifi 因为wifi开启需要time
        // 可能稍后就会开启 wifi
        boolean bWifiIsOpen = false;
        // This first answer is kept in bWifiIsOpen and later decides whether Wi-Fi is switched off
        // again before returning.
        bWifiIsOpen = m_WifiEnableListener.GetConnectWifi();
        if (!bWifiIsOpen){
            m_WifiEnableListener.m_WifiManager.setWifiEnabled(true);
            // Each pass adds 100 to the counter and sleeps 100 ms. The loop stops when
            // ThreadEx.Sleep returns false, when a connection is reported, or when the counter
            // reaches 10000. That gives at most 100 sleeps, about 10 seconds.
            long lTimeOutTime = 0;
            do
            {
                lTimeOutTime = lTimeOutTime + 100;
            } while(ThreadEx.Sleep(100) && !m_WifiEnableListener.GetConnectWifi() && lTimeOutTime < 10000);
        }

        Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.SUCCESS;
        // 连接上了wifi 则开始从配置文件添加配置
        if (m_WifiEnableListener.GetConnectWifi())
        {
            if (!WifiCommon.ImportFile(m_Context, ri.configFile.strTempPathFileName, info.eMode,pgr))
            {
                eResult = Common.DATA_SET_RESULT.FAIL;
            }
        }
        else
        {
            eResult = Common.DATA_SET_RESULT.FAIL_CAN_NOT_OPEN_WIFI;
        }

        // 如果当前wifi是未开启状态则关闭wifi
        if (bWifiIsOpen == false)
        {
            // Returns the radio to off when no connection was reported at entry, so the restore
            // does not leave Wi-Fi switched on.
            m_WifiEnableListener.m_WifiManager.setWifiEnabled(false);
        }

        // Runs on every path before the return, so the listener is never left registered after
        // SetData.
        m_WifiEnableListener.Unregister();
        if (bTPRet)
        {
            tp.end(1, "LOGIC::DATA::DataSetterWifi::SetData()");
        }

        return eResult;
    }
}
