/*
 * Exports the device's Wi-Fi configuration to a backup file as one step of a backup task. GetData
 * first runs the base class's GetData, and does Wi-Fi work only when that returns SUCCESS. On that
 * path it fills in the local and remote file names and registers the listener. If Wi-Fi is off it
 * switches it on and polls for up to about ten seconds. It then exports the file, records it with
 * the BakMachine, and puts Wi-Fi back the way it found it before unregistering. The whole call is
 * bracketed by TestPerf timing.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.EnableWifiListener;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.ThreadEx;

public class DataGetterWifi extends DataGetter{

    private EnableWifiListener m_WifiEnableListener;

    public DataGetterWifi(Context context, BakMachine bakMachine) {
        super(context, bakMachine);

        // The listener is created once per getter, and each GetData call registers and unregisters
        // it.
        m_WifiEnableListener = new EnableWifiListener(context);

        m_eType = Common.BAK_TYPE.WIFI;
    }

    @Override
    public Common.DATA_GET_RESULT GetData(BakMachine.BackupTaskInfo info, KeepWorkCallBack kwcb, TaskProgressCallBack pgr) {

        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin(1, "LOGIC::DATA::DataGetterWifi::GetData()");

        // Any non-SUCCESS result from the base class is returned unchanged, with no Wi-Fi work
        // done.
        Common.DATA_GET_RESULT eResult = super.GetData(info, kwcb, pgr);

        if (eResult == Common.DATA_GET_RESULT.SUCCESS) {

            Assert.AST(info instanceof BakMachine.BackupTaskInfoWifi);
            BakMachine.BackupTaskInfoWifi taskInfo = (BakMachine.BackupTaskInfoWifi)info;

            Assert.AST(taskInfo.configFile != null);

            if (pgr != null) {
                pgr.SetBakType(Common.BAK_TYPE.WIFI);
            }

            taskInfo.configFile.strLocalPathFileName = GetExportPathFileName(null);
            // The remote name is derived from the local name, so the local name must be set first.
            taskInfo.configFile.strRemotePathFileName = LocalPathToRemote(taskInfo.configFile.strLocalPathFileName, null);

            m_WifiEnableListener.Register();
            // The starting state is kept so that Wi-Fi is switched off again at the end only if it
            // was off before this call.
            boolean bWifiIsOpen = m_WifiEnableListener.GetConnectWifi();
            if (!bWifiIsOpen) {
                m_WifiEnableListener.m_WifiManager.setWifiEnabled(true);
                long lTimeOutTime = 0;
                // 等待 WiFi 打开，最多约 10 秒
                do {
                    // Each pass adds 100 ms and sleeps 100 ms; the loop stops when Sleep returns
                    // false, Wi-Fi reports connected, or the counter reaches 10000, so there are
                    // at most 100 passes.
                    lTimeOutTime += 100;
                } while (ThreadEx.Sleep(100) && (!m_WifiEnableListener.GetConnectWifi()) && (lTimeOutTime < 10 * 1000));
            }

            // Checked again because the wait loop may have ended on timeout or on a failed Sleep
            // rather than on a connection.
            if (m_WifiEnableListener.GetConnectWifi()) {
                if (WifiCommon.ExportFile(m_Context, taskInfo.configFile.strLocalPathFileName, pgr)) {
                    eResult = Common.DATA_GET_RESULT.SUCCESS;
                } else {
                    eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
                }
            } else {
                eResult = Common.DATA_GET_RESULT.FAIL_CAN_NOT_OPEN_WIFI;
            }

            if (eResult == Common.DATA_GET_RESULT.SUCCESS) {
                // The file is registered with the BakMachine only after a successful export.
                m_BakMachine.FillFileInfo(Common.BAK_TYPE.WIFI, true, null, taskInfo.configFile, pgr, Common.BAK_TYPE.BLOCK_CRYPTE[5]);
            }
            if (!bWifiIsOpen) {
                m_WifiEnableListener.m_WifiManager.setWifiEnabled(false);
            }
            m_WifiEnableListener.Unregister();
        }

        // end is called only if begin reported true, keeping the TestPerf calls paired.
        if (bTPRet) {
            tp.end(1, "LOGIC::DATA::DataGetterWifi::GetData()");
        }

        return eResult;
    }

}
