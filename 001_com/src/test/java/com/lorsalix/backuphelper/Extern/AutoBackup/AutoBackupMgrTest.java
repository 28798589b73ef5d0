package com.lorsalix.backuphelper.Extern.AutoBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.BackupParamRecorder;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Service.BackupService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

// AutoBackupMgr's check thread (a pass every 5 s) starts a cloud backup in BackupService
// once types are chosen, the user is signed in, the device is on Wi-Fi, its screen is off, it is
// charging, and 30 minutes have passed.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AutoBackupMgrTest {

    private BackupService m_service;

    private void battery(int nStatus, int nPlugged) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, nStatus).putExtra(BatteryManager.EXTRA_PLUGGED, nPlugged));
    }

    /** The service's state after the check thread's next pass (the main looper is left still). */
    private BackupService.BACKUP_SERVICE_STATE nextPass() throws InterruptedException {
        long end = System.currentTimeMillis() + 5500;
        while (System.currentTimeMillis() < end && m_service.GetState() == BackupService.BACKUP_SERVICE_STATE.INVALID) {
            Thread.sleep(50);
        }
        return m_service.GetState();
    }

    @Test
    public void startsACloudBackupOnlyWhenAllConditionsHold() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, BackupService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                m_service = ((BackupService.BackupServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        UserSharedPrefs usp = ((AppMain) app).getLCC().getUserSharedPerfs();
        usp.setAccount("user@example.com");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));

        // No data type chosen.
        assertEquals(BackupService.BACKUP_SERVICE_STATE.INVALID, nextPass());
        // Not charging (each condition is broken before the one before is met).
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        usp.setAutoBackuTypeMask(Common.BAK_TYPE.GetMask("CONTACT"));
        assertEquals(BackupService.BACKUP_SERVICE_STATE.INVALID, nextPass());
        // Screen on.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(BackupService.BACKUP_SERVICE_STATE.INVALID, nextPass());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals(BackupService.BACKUP_SERVICE_STATE.ENUM_USER_BAK_MGR, nextPass());
        BackupParamRecorder.BackupParamRecordInfo info = m_service.GetInfo();
        assertEquals(Common.BAK_METHOD.CLOUD, info.eMethod);
        assertEquals(AutoBackupMgr.AUTO_BACKUP_SERIAL_NUMBER, info.nWorkSerialNumber);
        assertEquals("Auto", info.param.strUserDescription);
        assertEquals(Util.getUserCloudRoot("user@example.com"), info.strRemoteRootPath);
        assertNull(info.param.desc.historyCall);
    }
}
