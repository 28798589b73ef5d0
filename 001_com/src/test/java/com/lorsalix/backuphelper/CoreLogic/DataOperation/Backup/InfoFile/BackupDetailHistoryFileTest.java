package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.BaseDetailInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The backup history a machine keeps: each backup's items, written out and read back.
@RunWith(RobolectricTestRunner.class)
public class BackupDetailHistoryFileTest {

    @Test
    public void desktopItemOfABackupIsKeptThroughSaveAndReload() {
        BackupDetailHistoryFile.BackupDetailInfo info = new BackupDetailHistoryFile.BackupDetailInfo();
        BaseDetailInfo desktop = new BaseDetailInfo();
        desktop.strRemotePathFileName = "2eXp0OrT2/Desktop.xml";
        desktop.lFileSize = 123;
        info.listDesktop.add(desktop);
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> list = new ArrayListEx<>();
        list.add(info);

        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "detail").getPath();
        assertTrue(BackupDetailHistoryFile.DumpFile(list, path));
        ArrayListEx<BackupDetailHistoryFile.BackupDetailInfo> read = new ArrayListEx<>();
        assertTrue(BackupDetailHistoryFile.FromFile(read, path));

        assertEquals(1, read.get(0).listDesktop.size());
        assertEquals("2eXp0OrT2/Desktop.xml", read.get(0).listDesktop.get(0).strRemotePathFileName);
        assertEquals(123, read.get(0).listDesktop.get(0).lFileSize);
    }
}
