package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import static com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrActTest.click;
import static com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrActTest.installed;
import static com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrActTest.open;
import static com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrActTest.text;
import static com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct.AppMgrActTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.Service.AutoCompleteService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppMgrApkTest {

    /** Builds with aapt (as stubs/bin/pm reads it) an APK of that package and label (a manifest only) at path. */
    static File apk(File path, String packageName, String label) throws Exception {
        // The manifest goes in the device's folder, which the host removes at exit.
        File dir = new File(HostDevice.dir(), "apk-" + packageName);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"1\" android:versionName=\"1.0\">"
                + "<application android:label=\"" + label + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        path.getParentFile().mkdirs();
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", path.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return path;
    }

    @Test
    public void apkFilesAreListedInstalledAndDeleted() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        File notes = apk(new File(sd, "Download/notes.apk"), "com.example.notes", "Notes");
        apk(new File(sd, "maps.apk"), "com.example.maps", "Maps");
        // An APK of this app, which is installed.
        File own = new File(sd, "backuphelper.apk");
        Files.copy(new File("target/resources.ap_").toPath(), own.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Activity act = open("APK files");
        View root = act.getWindow().getDecorView();
        assertTrue(until(() -> text(root, "Notes") != null && text(root, "Maps") != null));
        click(text((View) text(root, "Notes").getParent(), "Install"));
        assertTrue(until(() -> installed("com.example.notes")));
        assertTrue(until(() -> text(root, "Notes") == null));
        assertTrue(notes.exists());
        assertFalse(installed("com.example.maps"));

        click(text(root, "Installed"));
        assertTrue(until(() -> text(root, "Delete") != null));
        click(text(root, "Delete"));
        click(ShadowDialog.getLatestDialog().findViewById(com.lorsalix.backuphelper.R.id.btn_ok));
        assertTrue(until(() -> !own.exists() && text(root, "Delete") == null));
        assertTrue(new File(sd, "maps.apk").exists());
    }

    /** A list of package files handed out earlier keeps its entries while a new scan runs. */
    @Test
    public void apkListHandedOutStaysAsItWasThroughANewScan() throws Exception {
        File maps = apk(new File(Environment.getExternalStorageDirectory(), "maps.apk"), "com.example.maps", "Maps");
        PackageManagerEx pm = PackageManagerEx.getInstance();
        pm.preload(PackageManagerEx.PRELOADING_APKINFO);
        assertTrue(until(() -> pm.getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED) != null && pm.getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED).size() == 1));
        List<PackageManagerEx.ApkInfo> shown = pm.getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED);

        assertTrue(maps.delete());
        pm.preload(PackageManagerEx.PRELOADING_APKINFO);
        assertTrue(until(() -> pm.getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED) != null && pm.getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED).isEmpty()));
        assertEquals(1, shown.size());
    }

    /** The installer opened by another app is left to the user; once the app manager removes an app, its confirm is pressed. */
    @Test
    public void installerIsConfirmedOnlyForTheAppManagersOwnChanges() {
        // Changes that earlier tests in this process left waiting are dropped.
        PackageManagerEx.getInstance();
        ReflectionHelpers.setStaticField(PackageManagerEx.class, "mPackagesBeingChanged", new HashMap<String, PackageManagerEx.PackageInstallObserver>());
        AccessibilityNodeInfo ok = new AccessibilityNodeInfo();
        ok.setEnabled(true);
        ok.setClickable(true);
        AccessibilityNodeInfo window = new AccessibilityNodeInfo() {
            @Override
            public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
                return new ArrayList<>(id.equals("com.android.packageinstaller:id/ok_button") ? List.of(ok) : List.of());
            }
        };
        AutoCompleteService svc = Robolectric.buildService(AutoCompleteService.class).create().get();
        shadowOf(svc).setRootInActiveWindow(window);
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.packageinstaller");
        svc.onAccessibilityEvent(event);
        assertTrue(shadowOf(ok).getPerformedActions().isEmpty());

        PackageManagerEx.getInstance().uninstallPackage("com.example.maps", new PackageManagerEx.PackageInstallObserver() {
            public void onPackageAdded(String packageName) { }
            public void onPackageRemoved(String packageName) { }
            public void onInstallError(String packageName) { }
        });
        svc.onAccessibilityEvent(event);
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(ok).getPerformedActions());
    }
}
