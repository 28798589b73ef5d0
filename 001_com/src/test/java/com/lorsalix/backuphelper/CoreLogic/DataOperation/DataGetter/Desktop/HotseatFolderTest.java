package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomAospGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomCoollifeOSGet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Folders of the launcher's hotseat (container -101), read from its favorites table.
@RunWith(RobolectricTestRunner.class)
public class HotseatFolderTest {

    // A folder (_id 5) in the hotseat at position 4, holding one app.
    private static DesktopCommon.DesktopFolderInfo folderAtPosition4(LauncherGet getter) {
        getter.m_DB = SQLiteDatabase.create(null);
        getter.m_DB.execSQL("create table favorites (_id integer, container integer, screen integer, cellX integer, cellY integer)");
        getter.m_DB.execSQL("insert into favorites values (5, -101, 4, 4, 0), (6, 5, 0, 0, 0)");
        return getter.QueryFolderInfo(new int[] { 0, 1, 2, 3, 4 }).get(0);
    }

    @Test
    public void aospFolderTakesTheColumnOfItsPosition() {
        DesktopCommon.DesktopFolderInfo folder = folderAtPosition4(new RomAospGet(RuntimeEnvironment.getApplication(), "", ""));
        // As for an app there: position 4 is screen 3, column 3.
        assertEquals(3, folder.nScreen);
        assertEquals(3, folder.nCellX);
    }

    @Test
    public void coollifeFolderTakesTheColumnOfItsPosition() {
        DesktopCommon.DesktopFolderInfo folder = folderAtPosition4(new RomCoollifeOSGet(RuntimeEnvironment.getApplication(), "", ""));
        assertEquals(3, folder.nScreen);
        assertEquals(3, folder.nCellX);
    }
}
