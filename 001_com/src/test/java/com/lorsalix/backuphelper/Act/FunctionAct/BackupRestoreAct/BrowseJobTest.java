package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.App.AppIconStreamForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.HostDevice;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVBrowseAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVStreamImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.HistoryCallDetailAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCache;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCacheDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Cache.ImageCacheNode;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.host.Screens;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Browse local backups and the items in them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseJobTest {

    @Test
    public void browseLocalBackup() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        BackupSteps.openLocalContent(s, "Contacts(2)");
        BackupSteps.backUp(s, "Contacts(2)", "Messages(2)");
        BackupSteps.openLocalSnapshot(s, "My backups", "1 backups", "Contacts(2)");
        // What the snapshot holds: the contacts and messages backed up, nothing else.
        assertTrue(s.text(), s.text().contains("Local backups") && s.text().contains("Messages(2)") && s.text().contains("Call history(0)"));
        s.click("Contacts(2)");
        s.waitFor(ContactBroswerAct.class, 5000);
        s.waitText("Alice Example", 3000);
        assertTrue(s.text(), s.text().contains("Bob Example"));
    }

    /** The other browsers: the phone's apps, and the apps, songs, videos and pictures of a local backup. */
    @Test
    public void mediaAndAppBrowsers() throws Exception {
        Screens s = new Screens();
        s.open(BackupRestoreAct.class);
        // Two apps, each with a package file of its own (an installed app's file is never empty).
        for (String[] app : new String[][] { { "com.example.notes", "Notes" }, { "com.example.clock", "Clock" } }) {
            Files.write(Paths.get(HostDevice.install(app[0], app[1], false, false).applicationInfo.sourceDir), app[0].getBytes());
        }
        BackupSteps.openLocalContent(s, "Apps(2)");
        s.click("Apps(2)");
        s.waitFor(AppListAct.class, 5000);
        s.waitText("Notes", 5000);
        assertTrue(s.text(), s.text().contains("Clock"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        BackupSteps.backUp(s, "Apps(2)", "Pictures(2)", "Music(2)", "Videos(2)");
        assertTrue(s.text(), s.text().contains("Videos\nSucceeded") && !s.text().contains("Failed"));
        // The snapshot lists the apps it backed up, by their package files.
        BackupSteps.openLocalSnapshot(s, "My backups", "1 backups", "Apps(2)");
        s.click("Apps(2)");
        s.waitFor(AppListAct.class, 5000);
        s.waitText("com.example.notes.apk", 5000);
        assertTrue(s.text(), s.text().contains("com.example.clock.apk"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("Music(2)");
        s.waitFor(AVListAct.class, 5000);
        s.waitText("song.mp3", 5000);
        assertTrue(s.text(), s.text().contains("tune.mp3"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("Videos(2)");
        s.waitFor(AVListAct.class, 5000);
        s.waitText("clip.mp4", 5000);
        assertTrue(s.text(), s.text().contains("walk.mp4"));
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.click("Pictures(2)");
        s.waitFor(ImageListAct.class, 5000);
        s.pass(500);
        assertEquals(2, ((ViewGroup) s.find("gridview")).getChildCount());
        // Leaving the snapshot lets go of the backup.
        s.back();
        s.waitFor(ContentFilterAct.class, 3000);
        s.back();
        s.waitFor(SelectSnapshotAct.class, 5000);
    }

    /** The player opened from the music notification (no extras): Back leaves it. */
    @Test
    public void playerFromNotificationGoesBack() throws Exception {
        // As on Android, unbinding a connection never bound throws.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        Screens s = new Screens();
        s.open(AVBrowseAct.class);
        s.back();
        assertTrue(s.current().isFinishing());
    }

    /** A detail screen's call icon, set to half size, grows back to it when its button grows again. */
    @Test
    public void iconGrowsBackToItsScaleOnALargerButton() {
        UIPBkgImage icon = new UIPBkgImage();
        icon.setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        icon.setScale(0.5f);
        icon.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)), new Paint());
        assertEquals(0.4f, icon.getScale(), 0.001f);
        icon.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)), new Paint());
        assertEquals(0.5f, icon.getScale(), 0.001f);
    }

    /** The call details opened again with no records handed over (as after a process restore) close. */
    @Test
    public void callDetailsWithoutRecordsClose() throws Exception {
        Screens s = new Screens();
        s.open(HistoryCallDetailAct.class);
        assertTrue(s.current().isFinishing());
    }

    /** The picture list's thumbnail cache, filled by a batch at once: the oldest go first. */
    @Test
    public void thumbCacheDropsTheOldestOfABatch() {
        ImageCache cache = new ImageCache();
        ImageCacheDesc desc = new ImageCacheDesc();
        desc.lMaxCacheSize = 3 * 16 * 16 * 4;
        cache.initialize(desc);
        for (int i = 0; i < 10; i++) {
            ImageCacheNode node = new ImageCacheNode();
            node.strImageName = "thumb" + i;
            node.bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            assertTrue(cache.regist(node));
        }
        assertNull(cache.request("thumb6"));
        assertNotNull(cache.request("thumb7"));
        assertNotNull(cache.request("thumb9"));
    }

    /** A snapshot's app icon read while the next one opens comes out whole. */
    @Test
    public void snapshotIconReadsOnWhileAnotherOpens() {
        BakRC4Crypter crypter = new BakRC4Crypter();
        assertTrue(Util.BuildCrypter(crypter, "key".getBytes()));
        byte[] icon = "icon bytes".getBytes();
        byte[] stored = icon.clone();
        crypter.Update(stored, stored, stored.length);
        AppIconStreamForSnapshot first = new AppIconStreamForSnapshot();
        assertTrue(first.Initialize(storedFile(stored), crypter, false));
        byte[] read = new byte[icon.length];
        assertEquals(4, first.read(read, 0, 4));
        assertTrue(new AppIconStreamForSnapshot().Initialize(storedFile(stored), crypter, false));
        assertEquals(icon.length - 4, first.read(read, 4, icon.length - 4));
        assertArrayEquals(icon, read);
    }

    /** A media file of the phone read to its end: the end reads as -1, as for any stream. */
    @Test
    public void localMediaStreamEndsWithMinusOne() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        Files.write(clip.toPath(), "clip".getBytes());
        AVStreamImpl stm = new AVStreamImpl();
        assertTrue(stm.open(clip.getPath()));
        byte[] buf = new byte[16];
        assertEquals(4, stm.read(buf, 0, buf.length));
        assertEquals(-1, stm.read(buf, 0, buf.length));
        stm.close();
    }

    /** A video of the phone of 3 GiB is listed with its real size. */
    @Test
    public void localVideoOf3GiBIsListedWithItsSize() {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.SIZE, 3L << 30);
        RuntimeEnvironment.getApplication().getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v, null, null);
        assertEquals(3L << 30, VideoCommon.GetLocalInfos(RuntimeEnvironment.getApplication(), 0, -1).get(0).nSize);
    }

    private static PFSFile storedFile(byte[] data) {
        return new PFSFile(null) {
            private int pos;

            @Override
            public long read(byte[] buffer, long lOffset, long lSize) {
                int n = (int) Math.min(lSize, data.length - pos);
                System.arraycopy(data, pos, buffer, (int) lOffset, n);
                pos += n;
                return n;
            }
        };
    }
}
