package com.lorsalix.backuphelper.Base.CloudStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.CSException;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.stubs.servers.OssSignature;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.stubs.servers.Servers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The cloud storage client against the object store stand-in, signed by the UBS stand-in: every
 * operation the backup uses, signed in a batch as the app does it, and the replies it must tell
 * apart (missing object, refused signature).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CloudStorageTest {

    private static final String DIR = "Users/cloudtest/dir one/";
    private static final String OTHER_DIR = "Users/errtest/";

    @BeforeClass
    public static void startStandIns() throws Exception {
        HostServers.startCloudOnFreePorts();
    }

    @AfterClass
    public static void stopStandIns() {
        HostServers.stopCloud();
    }

    @Before
    public void pointAtUbs() {
        ANAddress addr = new ANAddress();
        addr.fromString("127.0.0.1:" + Servers.getPort("UBSSvr"));
        SignatureMgr.getInstance().setUBSSvrAddr(addr);
    }

    @Test
    public void operationsAreSignedAndServed() throws Exception {
        ASCloudStorage cs = new ASCloudStorage();
        byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        String strFile = DIR + "file 1";

        cs.beginSignature();
        cs.putFileSignature(strFile);
        cs.putFolderSignature(DIR, 10, 4);
        cs.getObjectSignature(strFile);
        cs.getMetadataSignature(DIR);
        cs.copyObjectSignature(strFile, DIR + "copy");
        cs.getObjectListSignature();
        assertTrue(cs.endSignature());

        assertTrue(cs.putFile(strFile, data));
        assertTrue(cs.putFolderMetadata(DIR, 10, 4));
        CSObject object = cs.getObject(strFile, 2, 5);
        assertArrayEquals("2345".getBytes(StandardCharsets.UTF_8), object.getContent().readAllBytes());
        object.close();
        assertEquals("4", cs.getMetadata(DIR).getUserMetadata().get("validsize"));
        assertTrue(cs.copyObject(strFile, DIR + "copy"));
        assertEquals(Arrays.asList(DIR, DIR + "copy", strFile), cs.getObjectList("Users/cloudtest/", false));
        assertEquals(Arrays.asList(DIR), cs.getObjectList("Users/cloudtest/", true));

        List<String> listKeys = Arrays.asList(DIR, DIR + "copy", strFile);
        assertTrue(cs.deleteObjects(listKeys));
        assertTrue(cs.getObjectList("Users/cloudtest/", false).isEmpty());
    }

    @Test
    public void missingObjectAndBadSignature() throws Exception {
        ASCloudStorage cs = new ASCloudStorage();
        String strMissing = OTHER_DIR + "missing";

        // NoSuchKey: absent, not a failure; a download of it gives nothing.
        AtomicBoolean bExist = new AtomicBoolean(true);
        assertTrue(cs.existObject(strMissing, bExist));
        assertFalse(bExist.get());
        assertNull(cs.getObject(strMissing));

        // A signature made for another object is refused, and the error read from the reply.
        assertTrue(cs.putFile(OTHER_DIR + "other", new byte[] {1}));
        String strOtherGet = "GET\n\n\n4102416000\n/sample-storage-bucket/" + OTHER_DIR + "other";
        CloudStorage csSigned = new CloudStorage(System.getProperty("cloudsvr"), OssSignature.query(strOtherGet), false);
        csSigned.getObject("sample-storage-bucket", OTHER_DIR + "other").close();
        try {
            csSigned.getObject("sample-storage-bucket", OTHER_DIR + "secret");
            fail();
        } catch (CSException e) {
            assertEquals("SignatureDoesNotMatch", e.getErrorCode());
        }
    }
}
