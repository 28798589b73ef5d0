package com.lorsalix.backuphelper.Base.CloudStorage;

import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Common.Common;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The local stand-in for the cloud storage, kept in a folder on the SD card.
@RunWith(RobolectricTestRunner.class)
public class ASLocalStorageTest {

    /** A stored object is reported as existing. */
    @Test
    public void storedObjectExists() throws Exception {
        File stored = new File(Common.FILE_ROOT + "CSLocal/item");
        stored.getParentFile().mkdirs();
        stored.createNewFile();
        AtomicBoolean bExist = new AtomicBoolean(false);

        assertTrue(new ASLocalStorage().existObject("item", bExist));
        assertTrue(bExist.get());
    }
}
