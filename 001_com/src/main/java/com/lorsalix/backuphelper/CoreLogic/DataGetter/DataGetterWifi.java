/*
 * Exports wifi data into the backup task's config file as one step of a backup run. GetData first
 * defers to the base class, then sets the file's local and remote paths and makes sure wifi is
 * connected, turning the radio on and polling if needed. It then calls WifiCommon.ExportFile and,
 * on success, hands the file to the backup machine. The radio state seen at the start is restored
 * and the listener is unregistered before returning.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.Backup.BakMachine;
import com.lorsalix.backuphelper.CoreLogic.Backup.EnableWifiListener;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;

public class DataGetterWifi extends DataGetter
{

    private EnableWifiListener m_WifiEnableListener;
	
	public DataGetterWifi( Context context, BakMachine machine )
	{
		super( context, machine );

        m_WifiEnableListener = new EnableWifiListener(context);
		m_eType	= Common.BAK_TYPE.WIFI;
	}
	
	@Override
	public Common.DATA_GET_RESULT GetData( BakMachine.BackupTaskInfo bakTaskInfo, WorkingStepGetter wsg, TaskProgressCallBack pgr )
	{
		// Any non-SUCCESS base result is returned as is, so on that path no paths are set and the
		// listener is never registered.
		Common.DATA_GET_RESULT eResult = super.GetData(bakTaskInfo,wsg,pgr);
		if (eResult != Common.DATA_GET_RESULT.SUCCESS)
		{
			return eResult;
		}
		
		Assert.AST( bakTaskInfo instanceof BakMachine.BackupTaskInfoWifi );
        BakMachine.BackupTaskInfoWifi TaskInfo = (BakMachine.BackupTaskInfoWifi)bakTaskInfo;
		
		Assert.AST( TaskInfo.configFile != null );
		if( pgr != null )
			pgr.SetBakType(Common.BAK_TYPE.WIFI);
		
        TaskInfo.configFile.strLocalPathFileName    = GetExportPathFileName(null);
		TaskInfo.configFile.strRemotePathFileName   = LocalPathToRemote(TaskInfo.configFile.strLocalPathFileName,null);
        // Registering must come before the GetConnectWifi reads, because the listener's connection
        // state is what the wait loop polls.
        m_WifiEnableListener.Register();
        // Remembers whether wifi was already connected, and whether the radio was already on, so
        // only a radio this method turned on gets turned off again.
        boolean bWifiIsOpen = m_WifiEnableListener.GetConnectWifi();
        boolean bWifiWasEnabled = m_WifiEnableListener.m_WifiManager.isWifiEnabled();
        if(!bWifiIsOpen)
        {
            m_WifiEnableListener.m_WifiManager.setWifiEnabled(true);
            // Wait up to 10 seconds for the wifi connection to come up
            long lTimeOutTime = 0;
            // Polls in 100 ms steps, at most 100 of them; for example, a connection made after 2.3
            // s ends the loop after about 23 steps. An interrupt restores the flag and stops the
            // wait early.
            do
            {
                lTimeOutTime += 100;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            while (!m_WifiEnableListener.GetConnectWifi() && lTimeOutTime < 10000);
        }
        // The connection is checked again instead of reusing bWifiIsOpen, so a connection made
        // during the wait counts; a timeout gives FAIL_CAN_NOT_OPEN_WIFI.
        if(m_WifiEnableListener.GetConnectWifi())
        {
            if(WifiCommon.ExportFile(m_Context, TaskInfo.configFile.strLocalPathFileName, pgr))
                eResult = Common.DATA_GET_RESULT.SUCCESS;
            else
                eResult = Common.DATA_GET_RESULT.FAIL_EXPORT_FILE;
        }
        else
            eResult = Common.DATA_GET_RESULT.FAIL_CAN_NOT_OPEN_WIFI;

		if(eResult == Common.DATA_GET_RESULT.SUCCESS)
			m_BakMachine.FillFileInfo( TaskInfo.configFile, pgr, Common.BAK_TYPE_BLOCK_CRYPTE[5]);

        // The radio is turned off even when the export failed, but only if it was off at the
        // start.
        if(!bWifiWasEnabled)
            m_WifiEnableListener.m_WifiManager.setWifiEnabled(false);
        m_WifiEnableListener.Unregister();
		return eResult;
	}

}
