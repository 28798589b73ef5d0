package com.lorsalix.backuphelper.SelfUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.SettingAct.SettingAppUpdateAct;
import com.lorsalix.backuphelper.Act.WelcomeAct;
import com.lorsalix.backuphelper.R;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.ResUpdateDriver.ResUpdateDriver;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.CHECK_UPDATE_RESULT;
import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.CheckUpdateMsg;
import com.lorsalix.backuphelper.SelfUpdate.CheckUpdateThread.VersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check against the self-update stand-in, and the version comparison it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SelfUpdateCheckTest {

    static CheckUpdateThread checker(Activity act, AtomicReference<CheckUpdateMsg> result) {
        return new CheckUpdateThread(act, AppMain.GetApplication(), new UpdateCallback() {
            public void onCheckUpdateStart() { }
            public void onCheckUpdateComplete(CheckUpdateMsg msg) { result.set(msg); }
            public void onDownloadUpdateStart() { }
            public void onDownloadUpdatePause() { }
            public void onDownloadUpdateResume() { }
            public void onDownloadUpdateCancel() { }
            public void onDownloadUpdateSuccess() { }
            public void onDownloadUpdateFail() { }
            public void onDownloadUpdateProgress(int nProgress) { }
        }, "CheckUpdateTest", false);
    }

    @Test
    public void checkFindsNewerVersion() throws Exception {
        HostServers.startOnFreePorts(AppMain.GetApplication());
        try {
            AtomicReference<CheckUpdateMsg> result = new AtomicReference<>();
            checker(Robolectric.setupActivity(Activity.class), result).start();
            assertTrue(HostServers.waitFor(() -> result.get() != null));

            CheckUpdateMsg msg = result.get();
            assertEquals(CHECK_UPDATE_RESULT.HAVE_UPDATE, msg.eResult);
            assertEquals(UpdateController.UPDATE_MODE.NEED_UPDATE, msg.update_mode);
            assertEquals("2", msg.strVerCode);
            assertTrue(msg.strDownloadUrl, msg.strDownloadUrl.endsWith("/update/apks/1.0.1202CloudBackup.apk"));
            assertTrue(msg.strUpdateContent.contains("fixes"));
        } finally {
            HostServers.stop();
        }
    }

    /**
     * Settings, App updates, Check for updates: the update dialog offers the new
     * version; "update now" downloads the APK to the SD card and opens the installer on it.
     */
    @Test
    public void checkNowFromSettingsDownloadsAndInstalls() throws Exception {
        AppMain app = AppMain.GetApplication();
        HostServers.startOnFreePorts(app);
        try {
            app.getLCC().getUserSharedPerfs().setAutoSelfUpdate(false);
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(app, WelcomeAct.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            Robolectric.setupActivity(WelcomeAct.class);
            // The update service binds (message 143) before a check can run.
            HostServers.pass(1500);

            SettingAppUpdateAct act = Robolectric.setupActivity(SettingAppUpdateAct.class);
            GridView grid = act.findViewById(R.id.gridview);
            String strCheck = app.getString(R.string.setting_button_checkupdate);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView name = grid.getChildAt(i).findViewById(R.id.name);
                if (name != null && strCheck.contentEquals(name.getText())) {
                    grid.getChildAt(i).performClick();
                }
            }
            assertTrue(HostServers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.text_content) != null));
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.text_content);
            assertTrue(content.getText().toString(), content.getText().toString().contains("2"));
            Button next = ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel);
            assertEquals(app.getString(R.string.selfupdate_btnnext), next.getText().toString());

            ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            AtomicReference<Intent> install = new AtomicReference<>();
            assertTrue(HostServers.waitFor(() -> {
                for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                    if (Intent.ACTION_VIEW.equals(i.getAction())) {
                        install.set(i);
                    }
                }
                return install.get() != null;
            }));
            File apk = new File(Common.SDCARD_PATH, "202CloudBackup.apk");
            assertEquals(Uri.fromFile(apk), install.get().getData());
            assertEquals("application/vnd.android.package-archive", install.get().getType());
            // The file the installer gets is the release, one version above the app.
            assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1,
                    app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionCode);
        } finally {
            HostServers.stop();
        }
    }

    /**
     * The resource list (Desc.zip) is fetched and read; the module a part of the app asks
     * for is downloaded and handed over once its MD5 matches the list's.
     */
    @Test
    public void resourceUpdateDownloadsListedModule() throws Exception {
        AppMain app = AppMain.GetApplication();
        HostServers.startOnFreePorts(app);
        try {
            AtomicReference<String> listed = new AtomicReference<>();
            AtomicReference<byte[]> got = new AtomicReference<>();
            AtomicBoolean ok = new AtomicBoolean();
            ResUpdateDriver drv = new ResUpdateDriver(app.getLCC());
            drv.RegisterCallBack(HostServers.RES_MODEL, new ResUpdateDriver.UpdateCallBack() {
                public void OnUpdateInfo(ArrayListEx<ResUpdateDriver.VersionInfo> listInfo, AtomicInteger anDownloadIndex) {
                    listed.set(listInfo.get(0).strRemotePathFileName + " " + listInfo.get(0).lSize);
                    anDownloadIndex.set(0);
                }
                public void OnDownloadComplete(boolean bSuccess, String strPathFileName, AtomicBoolean abKeepFile) {
                    ok.set(bSuccess);
                    try {
                        got.set(Files.readAllBytes(Paths.get(strPathFileName)));
                    } catch (java.io.IOException e) {
                        got.set(new byte[0]);
                    }
                }
            });
            drv.initialize();
            assertTrue(HostServers.waitFor(() -> got.get() != null));
            assertEquals(HostServers.RES_FILE + " " + HostServers.RES_DATA.length, listed.get());
            assertTrue(ok.get());
            assertArrayEquals(HostServers.RES_DATA, got.get());
        } finally {
            HostServers.stop();
        }
    }

    @Test
    public void checkWithoutServerFails() throws Exception {
        AppMain.GetApplication().getLCC().getUserSharedPerfs().setUpdateSvrAddr("http://127.0.0.1:1/update/");
        AtomicReference<CheckUpdateMsg> result = new AtomicReference<>();
        checker(Robolectric.setupActivity(Activity.class), result).start();
        assertTrue(HostServers.waitFor(() -> result.get() != null));
        assertEquals(CHECK_UPDATE_RESULT.EXCEPTION, result.get().eResult);
    }

    /** Local version 5 signed "CERT" against the newest published version. */
    @Test
    public void versionComparison() {
        CheckUpdateThread t = checker(Robolectric.setupActivity(Activity.class), new AtomicReference<>());
        VersionInfo local = t.new VersionInfo();
        local.strVersionCode = "5";
        local.strCertificateMd5 = "CERT";

        // same version, same certificate: nothing to do, no brief needed
        CheckUpdateMsg msg = new CheckUpdateMsg();
        assertFalse(t.needCurrentVersionFromServer(top(t, "5", "CERT", ""), local, msg));
        assertEquals(CHECK_UPDATE_RESULT.NO_UPDATE, msg.eResult);
        // same version, other certificate: forced
        msg = new CheckUpdateMsg();
        assertFalse(t.needCurrentVersionFromServer(top(t, "5", "OTHER", ""), local, msg));
        assertEquals(UpdateController.UPDATE_MODE.FORCE, msg.update_mode);
        // newer version: offered, and the brief of the local version is fetched
        msg = new CheckUpdateMsg();
        assertTrue(t.needCurrentVersionFromServer(top(t, "6", "CERT", ""), local, msg));
        assertEquals(UpdateController.UPDATE_MODE.NEED_UPDATE, msg.update_mode);
        // below the last forced version: forced
        msg = new CheckUpdateMsg();
        assertFalse(t.needCurrentVersionFromServer(top(t, "8", "CERT", "6"), local, msg));
        assertEquals(UpdateController.UPDATE_MODE.FORCE, msg.update_mode);
        // the brief says the local version is bad: forced
        VersionInfo brief = t.new VersionInfo();
        brief.strVersionCode = "5";
        brief.strCertificateMd5 = "CERT";
        brief.strState = "error";
        msg = new CheckUpdateMsg();
        t.fillResultMsg(top(t, "6", "CERT", ""), local, brief, msg);
        assertEquals(UpdateController.UPDATE_MODE.FORCE, msg.update_mode);
    }

    static VersionInfo top(CheckUpdateThread t, String code, String cert, String lastForce) {
        VersionInfo v = t.new VersionInfo();
        v.strVersionCode = code;
        v.strVersionName = "v" + code;
        v.strCertificateMd5 = cert;
        v.strLastForceVersionCode = lastForce;
        v.strUpdateWay = "update_from_server";
        v.strAppSize = "1";
        v.strUpdateInfo = "";
        v.strOriginFileName = "x.apk";
        v.strSpecialdownloadurl = "http://example.invalid/x.apk";
        return v;
    }
}
