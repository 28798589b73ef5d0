package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The state of an open file in the backup space, copied to another file's context.
@RunWith(RobolectricTestRunner.class)
public class PFSContextFileTest {

    /** A new context takes the open file's entry, pointer and data flag from another. */
    @Test
    public void newContextCopiesAnOpenFilesState() {
        PFS pfs = new PFS() {
            @Override
            public PFSDesc getDesc() { return new PFSDesc(); }
        };
        PFSSession session = new PFSSession(pfs);
        PFSContextFile src = new PFSContextFile(new PFSFile(session));
        src.fi = new PFSFileInfoInternal(pfs);
        src.fi.fi.strFileName = "item";
        src.lFilePointer = 3;
        src.bDataExist = true;
        PFSContextFile dst = new PFSContextFile(new PFSFile(session));

        assertTrue(dst.copyHalfFrom(src));
        assertEquals("item", dst.fi.fi.strFileName);
        assertEquals(3, dst.lFilePointer);
        assertTrue(dst.bDataExist);
    }
}
