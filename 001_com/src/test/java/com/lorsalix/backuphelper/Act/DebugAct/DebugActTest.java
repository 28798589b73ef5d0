package com.lorsalix.backuphelper.Act.DebugAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.SettingAct.SettingAboutAct;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAct;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.RemoteControl.UI.RemoteControlActivity;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.HostData;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The developer menu as a user reaches it: Settings, About, five taps on the picture, then the
 * "Developer options" row; each item opens its screen or does its work.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h1600dp")
public class DebugActTest {

    @Test
    public void aboutSwitchOpensDeveloperMenuAndItsScreens() {
        Debug.bEnableDebug = false;
        ActivityController<SettingAct> settings = Robolectric.buildActivity(SettingAct.class).setup();
        assertNull(find(settings.get(), "Developer options"));

        find(settings.get(), "About").performClick();
        ActivityController<SettingAboutAct> about = open(settings.get(), SettingAboutAct.class);
        for (int i = 0; i < 5; i++) {
            about.get().findViewById(R.id.imageview).performClick();
        }
        assertTrue(((TextView) about.get().findViewById(R.id.version)).getText().toString().endsWith("(5)"));
        about.pause().stop().destroy();
        settings.pause().resume();
        idle();

        find(settings.get(), "Developer options").performClick();
        ActivityController<DebugAct> menu = open(settings.get(), DebugAct.class);
        Object[][] items = {
            {"Remote control", RemoteControlActivity.class},
            {"Check backup data", DebugBackupDataCheckupAct.class},
            {"Performance", DebugPerfAct.class},
            {"Statistics", DebugStatAct.class},
            {"Test cases", DebugTestCaseAct.class},
            {"Self check", DebugSelfCheckAct.class},
            {"Log", DebugLogAct.class},
            {"System information", DebugSysInfoAct.class},
            {"Cleaner tools", DebugCleanupAct.class},
            {"Backup browser", DebugPFSBrowserAct.class},
        };
        for (Object[] item : items) {
            find(menu.get(), (String) item[0]).performClick();
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> screen = open(menu.get(), (Class<? extends Activity>) item[1]);
            assertTrue(item[0] + " shows nothing", ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildCount() > 0);
            screen.pause().stop().destroy();
            menu.pause().resume();
        }
    }

    @Test
    public void dumpStackWritesEveryThreadToAFile() throws Exception {
        ActivityController<DebugAct> menu = Robolectric.buildActivity(DebugAct.class).setup();
        find(menu.get(), "Dump stacks").performClick();
        idle();

        assertEquals("Dump success.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        File[] dumps = new File(Common.FILE_ROOT).listFiles((d, n) -> n.startsWith("DumpStack_"));
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath()), StandardCharsets.UTF_8).contains("Thread: main"));
    }

    @Test
    public void photoChecksCountThePictures() throws Exception {
        // Beside the host's two pictures (no EXIF), one taken on this device.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/three.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GREEN);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER);
        exif.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
        exif.saveAttributes();
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, photo.getAbsolutePath());
        v.put(MediaStore.MediaColumns.SIZE, photo.length());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

        ActivityController<DebugAct> menu = Robolectric.buildActivity(DebugAct.class).setup();
        find(menu.get(), "Check photos (new)").performClick();
        idle();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PhotoCount new:1", shadowOf(dlg).getMessage().toString());
        dlg.dismiss();
        find(menu.get(), "Check photos (old)").performClick();
        idle();
        assertEquals("PhotoCount old:3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cleanerCompareToolRefusesStepsOutOfOrder() throws Exception {
        ActivityController<DebugCleanupAct> tools = Robolectric.buildActivity(DebugCleanupAct.class).setup();
        find(tools.get(), "Tool: compare files").performClick();
        ActivityController<DebugCleanupCompareFileAct> cmp = open(tools.get(), DebugCleanupCompareFileAct.class);
        TextView tips = (TextView) cmp.get().findViewById(R.id.tips_txtv);

        cmp.get().findViewById(R.id.compare_btn).performClick();
        assertEquals("Nothing compared: scan first and second.", await(tips));
        cmp.get().findViewById(R.id.scan_second_btn).performClick();
        assertEquals("Second scan not done: scan first.", await(tips));
        cmp.get().findViewById(R.id.scan_first_btn).performClick();
        assertTrue(await(tips).startsWith("First scan: "));
        cmp.get().findViewById(R.id.compare_btn).performClick();
        assertEquals("Nothing compared: scan first and second.", await(tips));
    }

    @Test
    public void cleanerJunkEditorListsAppsAndRefusesAnUntypedEntry() throws Exception {
        ActivityController<DebugCleanupCorrectionAct> corr = Robolectric.buildActivity(DebugCleanupCorrectionAct.class).setup();
        JSJunkInfo junk = new JSJunkInfo();
        junk.path = "/mnt/sdcard/Download/ads/";
        DebugCleanupUpdateAct.launch(corr.get(), junk, 0, 2, DebugCleanupUpdateAct.REQUEST_CODE);
        ActivityController<DebugCleanupUpdateAct> upd = open(corr.get(), DebugCleanupUpdateAct.class);
        assertNotNull(find(upd.get(), junk.path));

        find(upd.get(), "Add app").performClick();
        ActivityController<DebugCleanupListAppAct> apps = open(upd.get(), DebugCleanupListAppAct.class);
        for (int t = 0; t < 100 && find(apps.get(), "System apps") == null; t++) {
            Thread.sleep(50);
        }
        assertNotNull(find(apps.get(), "System apps"));
        // Nothing chosen: back gives the editor nothing.
        apps.get().onBackPressed();
        assertTrue(apps.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(apps.get()).getResultCode());

        // No junk type chosen: the editor warns and closes without saving.
        upd.get().findViewById(R.id.custombtnback).performClick();
        assertEquals(upd.get().getString(R.string.widget_text_debug_cleanup_junk_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(upd.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upd.get()).getResultCode());
    }

    /** With a pack file system already open elsewhere, "local" in the backup browser says no data and takes the next press. */
    @Test
    public void backupBrowserAnswersWhileAnotherPackFileSystemIsOpen() throws Exception {
        Debug.abPFSExist.set(true);
        try {
            ActivityController<DebugPFSBrowserAct> browser = Robolectric.buildActivity(DebugPFSBrowserAct.class).setup();
            TextView tip = (TextView) browser.get().findViewById(R.id.title_tip);
            String searching = browser.get().getString(R.string.widget_text_search) + Common.BAK_METHOD.LOCAL + "...";
            browser.get().findViewById(R.id.backup_local).performClick();
            for (int t = 0; t < 100 && searching.contentEquals(tip.getText()); t++) {
                Thread.sleep(50);
                idle();
            }
            assertTrue(tip.getText().toString().endsWith(browser.get().getString(R.string.widget_text_debugpfsbrowser_no_data)));
            tip.setText("");
            browser.get().findViewById(R.id.backup_local).performClick();
            assertEquals(searching, tip.getText().toString());
        } finally {
            Debug.abPFSExist.set(false);
        }
    }

    /**
     * In the backup browser, unticking the only entry of folder a (a/b/) leaves the root half
     * ticked, so the download still takes its ticked sibling c/ instead of finding nothing ticked.
     */
    @Test
    public void backupBrowserDownloadsTheTickedSiblingOfAnUntickedFolder() throws Exception {
        PFS pfs = new PFS();
        PFSSession session = localPack(pfs);
        assertTrue(session.begin() && session.createPath("a/b/", true) && session.createPath("c/", true) && session.end(true));
        pfs.releaseSession(session);
        pfs.release();

        ActivityController<DebugPFSBrowserAct> browser = Robolectric.buildActivity(DebugPFSBrowserAct.class).setup();
        DebugPFSBrowserAct act = browser.get();
        ListView list = browseLocalBackup(act);
        act.findViewById(R.id.pfs_browser_download_text).performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(0).findViewById(R.id.pfs_browser_data_checkbox).performClick();
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.findViewById(R.id.pfs_browser_download_confirm_btn).performClick();
        TextView tip = (TextView) act.findViewById(R.id.title_tip);
        for (int t = 0; t < 100 && tip.getText().toString().endsWith("..."); t++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(act.getString(R.string.widget_text_debugpfsbrowser_download_over), tip.getText().toString());
        browser.pause().stop().destroy();
    }

    /** Leaving the backup browser while it downloads waits for the file in hand, which arrives whole. */
    @Test
    public void backupBrowserLeftDuringADownloadFinishesTheFileInHand() throws Exception {
        PFS pfs = new PFS();
        PFSSession session = localPack(pfs);
        PFSFileDesc descFile = new PFSFileDesc();
        descFile.reset();
        descFile.strFileName = "MachineShowName.xml";
        descFile.fr.bWrite = true;
        byte[] data = new byte[16 << 20];
        assertTrue(session.begin());
        PFSFile file = session.open(descFile);
        assertEquals(data.length, file.write(data, 0, data.length));
        assertTrue(file.close() && session.end(true));
        pfs.releaseSession(session);
        pfs.release();

        ActivityController<DebugPFSBrowserAct> browser = Robolectric.buildActivity(DebugPFSBrowserAct.class).setup();
        DebugPFSBrowserAct act = browser.get();
        ListView list = browseLocalBackup(act);
        act.findViewById(R.id.pfs_browser_download_text).performClick();
        list.getChildAt(0).findViewById(R.id.pfs_browser_data_checkbox).performClick();
        act.findViewById(R.id.pfs_browser_download_confirm_btn).performClick();
        browser.pause().stop().destroy();
        assertEquals(data.length, new File(Common.FILE_ROOT + "ResDownload/MachineShowName.xml").length());
    }

    /** A session on the local backup's pack "CM@", in a PFS initialized here. */
    static PFSSession localPack(PFS pfs) {
        Util.BuildPath(Common.PFS_LOCAL_METHOD_PATH);
        PFSDesc desc = new PFSDesc();
        desc.reset();
        desc.method = PFSDesc.METHOD.fromString(Common.BAK_METHOD.STRING[Common.BAK_METHOD.LOCAL.toInteger()]);
        desc.strRootPath = Common.PFS_LOCAL_METHOD_PATH;
        desc.strCachePath = Common.PFS_CACHE_PATH;
        assertTrue(pfs.initialize(desc));
        PFSSessionDesc descSession = new PFSSessionDesc();
        descSession.reset();
        descSession.strPackName = "CM@";
        return pfs.createSession(descSession);
    }

    /** The browser's list once the local backup is picked, its pack confirmed and its entries shown. */
    static ListView browseLocalBackup(DebugPFSBrowserAct act) throws Exception {
        act.findViewById(R.id.backup_local).performClick();
        View ok = null;
        for (int t = 0; t < 100 && ok == null; t++) {
            Thread.sleep(50);
            idle();
            ok = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok);
        }
        ok.performClick();
        ListView list = (ListView) act.findViewById(R.id.content_list);
        for (int t = 0; t < 100 && list.getChildCount() == 0; t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return list;
    }

    /** The text once the screen's background step has shown its result. */
    static String await(TextView tv) throws Exception {
        String scanning = tv.getContext().getString(R.string.widget_text_debug_cleanup_scanning);
        for (int t = 0; t < 100 && scanning.contentEquals(tv.getText()); t++) {
            Thread.sleep(50);
            idle();
        }
        return tv.getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity the given one asked for, as Android would. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The clickable view showing this text. */
    public static View find(Activity act, String text) {
        idle();
        return find(act.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
