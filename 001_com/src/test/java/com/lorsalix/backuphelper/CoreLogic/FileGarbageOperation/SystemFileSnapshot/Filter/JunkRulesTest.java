package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon.AppInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.NODE_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr.GARBAGE_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList.SPECIAL_LIST_TYPE;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the cleaner counts as junk with the rules it has on a phone that has downloaded none:
 * Policy's default features and limits, the special list's white folders, and the black and
 * white lists of the filter tools.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkRulesTest {

    @Test
    public void policyTakesCachesLogsTempsBigAndEmptyFilesAndNothingElse() throws Exception {
        Policy p = new Policy();
        p.DefaultSetting();
        p.Optimize(true);
        assertEquals(NODE_TYPE.POLICY_BLACK_FEATURE, p.Match(file("Android/data/com.example.game/cache/img.dat", 10)));
        assertEquals(NODE_TYPE.POLICY_BLACK_FEATURE, p.Match(file("game/debug.log", 10)));
        assertEquals(NODE_TYPE.POLICY_BLACK_FEATURE, p.Match(file("download/upload.qtmp", 10)));
        assertEquals(NODE_TYPE.POLICY_MAX_COLLECT_FILE_SIZE, p.Match(file("Movies/big.mkv", 10 * 1024 * 1024 + 1)));
        assertEquals(NODE_TYPE.INVALID, p.Match(file("Movies/limit.mkv", 10 * 1024 * 1024)));
        assertEquals(NODE_TYPE.POLICY_COLLECT_EMPTY_FILE, p.Match(file("Music/empty.mp3", 0)));
        assertEquals(NODE_TYPE.INVALID, p.Match(file("Music/.hidden", 0)));
        File dir = new File(Environment.getExternalStorageDirectory(), "EmptyDir");
        dir.mkdirs();
        assertEquals(NODE_TYPE.POLICY_COLLECT_EMPTY_PATH, p.Match(dir));
        assertEquals(NODE_TYPE.INVALID, p.Match(file("Music/song.mp3", 5000)));
    }

    @Test
    public void whiteListsKeepTheirFolders() {
        SpecialList sl = new SpecialList();
        sl.DefaultSetting();
        assertEquals(SPECIAL_LIST_TYPE.WHITE, sl.Match(null, null, "DCIM/", null, false));
        assertEquals(SPECIAL_LIST_TYPE.WHITE, sl.Match(null, null, "BackupHelper/", null, false));
        assertEquals(SPECIAL_LIST_TYPE.INVALID, sl.Match(null, null, "Music/", null, false));

        WhiteList wl = new WhiteList();
        wl.whiteList.add("Music/");
        assertFalse(wl.Find("Music/"));
        wl.Optimize(false);
        assertTrue(wl.Find("music/"));
        assertFalse(wl.Find("Movies/"));
    }

    @Test
    public void blackListFindsCachesAndTheDataOfRemovedAppsOnly() {
        BlackList bl = new BlackList();
        bl.DefaultSetting();
        BlackList.AppDataMap game = new BlackList.AppDataMap();
        game.strPackageName = "com.example.game";
        game.listDataPath = new ArrayListEx<>();
        game.listDataPath.add("game/");
        bl.listAppData.add(game);
        bl.Optimize(false);

        ArrayListEx<AppInfo> none = new ArrayListEx<>();
        ArrayListEx<AppInfo> installed = new ArrayListEx<>();
        AppInfo app = new AppInfo();
        app.strPkName = "com.example.game";
        installed.add(app);
        assertEquals(GARBAGE_TYPE.CACHE, bl.Find(none, FilterCommon.TransPath("/storage/emulated/0/tencent/MobileQQ/head/_hd/")));
        assertEquals(GARBAGE_TYPE.RESIDUE_APP_DATA, bl.Find(none, "game/"));
        assertEquals(GARBAGE_TYPE.INVALID, bl.Find(installed, "game/"));
        assertEquals(GARBAGE_TYPE.INVALID, bl.Find(none, "Music/"));
    }

    private static File file(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }
}
