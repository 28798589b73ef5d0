/*
 * Restores saved Wi-Fi configurations and switches Wi-Fi on for the duration if it was off. It
 * registers a listener, then polls the state GetConnectWifi reports for up to ten seconds after
 * enabling Wi-Fi. When Wi-Fi is up, it imports the config file through WifiCommon. Afterwards it
 * turns Wi-Fi off again only if this call turned it on, and unregisters the listener. The method
 * has no early return after Register, so Unregister always runs.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.EnableWifiListener;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;

public class DataSetterWifi extends DataSetter
{
    /**
     * One listener is made per setter and is registered and unregistered inside each SetData call.
     * Its WifiManager is also used to switch Wi-Fi on and off.
     */
    private EnableWifiListener  m_WifiEnableListener;

    public DataSetterWifi( Context ctx )
    {
        super( ctx );

        m_WifiEnableListener= new EnableWifiListener( ctx );
        m_eType = Common.BAK_TYPE.WIFI;
    }

    @Override
    public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo info, WorkingStepGetter stpGetter, TaskProgressCallBack pgr )
    {
        super.SetData( info, stpGetter, pgr );
        Assert.AST( info instanceof InstallHelper.RestoreTaskInfoWifi );
        InstallHelper.RestoreTaskInfoWifi taskInfo = (InstallHelper.RestoreTaskInfoWifi)info;

        Assert.AST( null != taskInfo.configFile );

        if( null != pgr )
            pgr.SetBakType( Common.BAK_TYPE.WIFI );

        boolean bWifiIsOpen = false;

        // Register comes before the first state read, so that the listener can track changes
        // caused by enabling Wi-Fi below.
        m_WifiEnableListener.Register();
        // The starting state is kept so that the end of the method restores it: Wi-Fi that was
        // already on is left on.
        bWifiIsOpen = m_WifiEnableListener.GetConnectWifi();

        if( !bWifiIsOpen )
        {
            m_WifiEnableListener.m_WifiManager.setWifiEnabled( true );

            long lPastTime = 0;

            //mark: 等待Wifi开启，最多等待10秒
            do
            {
                // lPastTime grows by 100 each pass and the loop stops at 10000, so the wait is at
                // most 100 sleeps. It ends sooner once Wi-Fi reports on.
                final long lDalay = 100;    //mark: 每隔100毫秒计算最新的状态
                lPastTime += lDalay;

                try
                {
                    Thread.sleep( lDalay );
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep is only logged; the loop continues and still counts
                    // that step toward the limit.
                    e.printStackTrace();
                }
            }
            while (  !m_WifiEnableListener.GetConnectWifi() && lPastTime < 10000 );
        }


        Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.SUCCESS;;
        // The state is read once more after the wait. If Wi-Fi never came up, the import is
        // skipped and FAIL_CAN_NOT_OPEN_WIFI is returned.
        if( m_WifiEnableListener.GetConnectWifi() )
        {
            if( !WifiCommon.ImportFile( m_Context, taskInfo.configFile.strTempPathFileName, taskInfo.eMode, pgr ) )
                eResult = Common.DATA_SET_RESULT.FAIL;
        }
        else
            eResult = Common.DATA_SET_RESULT.FAIL_CAN_NOT_OPEN_WIFI;


        // Turns Wi-Fi back off only if it was off on entry, whatever the import result.
        if( !bWifiIsOpen )
            m_WifiEnableListener.m_WifiManager.setWifiEnabled( false );

        m_WifiEnableListener.Unregister();

        return eResult;
    }

}
