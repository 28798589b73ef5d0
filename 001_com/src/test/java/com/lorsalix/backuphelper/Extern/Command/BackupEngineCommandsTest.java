package com.lorsalix.backuphelper.Extern.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorsalix.backuphelper.Extern.RemoteControl.ConsoleLink.last;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.RemoteControl.ConsoleLink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

// The backup-engine commands make, list and restore a local backup, and the PFS
// tools work on its store.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BackupEngineCommandsTest {

    private ConsoleLink m_link;

    @Before
    public void connect() throws Exception {
        m_link = new ConsoleLink().connect();
    }

    @After
    public void close() throws Exception {
        m_link.close();
    }

    @Test
    public void backupEngineAndPfsCommandsWorkOnALocalBackup() throws Exception {
        assertEquals("Create user bak mgr success!", last(m_link.run("create_userbakmgr LOCAL 127.0.0.1:2000", "Create user bak mgr")));
        assertEquals("Create pc1 machine true", last(m_link.run("@create_machine LOCAL pc1", "Create pc1")));
        assertEquals("Select Machine success.", last(m_link.run("select_machine LOCAL pc1", "Select Machine")));
        List<String> backup = m_link.run("backup LOCAL pc1 CONTACT snap1", "Backup end");
        assertEquals("Backup start.", backup.get(0));
        assertEquals(backup.toString(), "Backup end, work success.", last(backup));
        List<String> snapshots = m_link.run("@enum_snapshot LOCAL pc1", "Enum backup snapshot");
        assertEquals("Enum backup snapshot success! total count: 1.", last(snapshots));
        assertTrue(snapshots.get(1).startsWith("\tSnapshot index: 1, backup in "));

        // The dump is written into the PFS's own storage.
        assertEquals("Dump pfs success.", last(m_link.run("pfs_dump LOCAL pfs.dump", "Dump pfs")));
        assertTrue(new File(Common.PFS_LOCAL_METHOD_PATH, "pfs.dump").length() > 0);
        // The trailing space makes an empty path: the root.
        List<String> files = m_link.run("pfs_enum_file LOCAL ", "Enum files");
        assertEquals("Enum files from pfs success.", last(files));
        assertTrue(files.get(0).contains("pc1Index.xml\n"));
        assertEquals("Download files from pfs success.", last(m_link.run("pfs_download LOCAL pc1Index.xml dl", "Download files")));
        assertTrue(new File(Common.FILE_ROOT + "dl/pc1Index.xml").length() > 0);
        assertEquals("Download files from pfs fail.", last(m_link.run("pfs_download LOCAL nothing.xml dl", "Download files")));
        // A folder is downloaded whole, each file under its own path.
        assertEquals("Download files from pfs success.", last(m_link.run("pfs_download LOCAL pc1/ dl", "Download files")));
        assertTrue(Files.walk(Paths.get(Common.FILE_ROOT + "dl/pc1")).anyMatch(p -> p.endsWith("Contact.vcf")));

        List<String> restore = m_link.run("restore LOCAL pc1 REPLACE 1 CONTACT", "Restore end");
        assertEquals("Restore start.", restore.get(0));
        assertEquals("Restore end, work success.", last(restore));
        assertEquals("Get Backup-Restore state success! state is:INVALID", last(m_link.run("@backup_restore_get_state LOCAL pc1", "Get Backup")));
        // The core deletes no machine; it answers so and goes on.
        assertEquals("Delete Machine fail.", last(m_link.run("delete_machine LOCAL pc1", "Delete Machine")));
        assertEquals("Enum machine success! total count: 1.", last(m_link.run("enum_machine LOCAL", "Enum machine")));
        // Deleting a manager sends no reply to the console.
        assertEquals(0, m_link.runFor("delete_userbakmgr LOCAL", 500).size());
        assertEquals("Recive enum user bak mgr result success! total count 0.", last(m_link.run("@enum_userbakmgr", "Recive")));
        assertEquals("Clear success!", last(m_link.run("pfs_clear", "Clear")));
    }

    /** The callback restore leaves no restore in progress behind for the plain one. */
    @Test
    public void restoreAfterTheCallbackRestoreIsNotRefused() throws Exception {
        assertEquals("CMDRestore::OnCommandEx(): UNCATCH PARAM", last(m_link.run("@restore LOCAL", "CMDRestore")));
        assertEquals("CMDRestore::OnCommand(): UNCATCH PARAM", last(m_link.run("restore LOCAL", "")));
    }
}
