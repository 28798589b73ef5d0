package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionLocal;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Uploading a local file into the backup space, as a backup does for each item, and downloading one back.
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

    /** The space takes at most 7 bytes a write: the file still arrives whole and the progress counts all of it. */
    @Test
    public void uploadThroughShortWritesCountsEveryByte() throws Exception {
        byte[] data = "0123456789abcdefghij".getBytes("US-ASCII");
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "item");
        Files.write(local.toPath(), data);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        PFSSession session = new PFSSession(null) {
            @Override
            public PFSFile open(PFSFileDesc desc) {
                return new PFSFile(this) {
                    @Override
                    public long write(byte[] buffer, long lOffset, long lSize) {
                        int n = (int) Math.min(lSize, 7);
                        written.write(buffer, (int) lOffset, n);
                        return n;
                    }
                    @Override
                    public boolean flush() { return true; }
                    @Override
                    public boolean close() { return true; }
                };
            }
        };
        long[] progress = {0};
        TaskProgressCallBack pgr = (TaskProgressCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TaskProgressCallBack.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ForwardCurProgress")) progress[0] += (Long) args[0];
                    return method.getReturnType() == long.class ? progress[0] : null;
                });
        PFSFileDesc desc = new PFSFileDesc();
        desc.strFileName = "item";

        assertEquals(Common.FILE_UPLOAD.SUCCESS, Helper.UploadFileToPFS(session, desc, local.getPath(), new byte[64], null, pgr, null, false));
        assertArrayEquals(data, written.toByteArray());
        assertEquals(data.length, progress[0]);
    }

    /** A write that throws fails the upload and removes the part already written. */
    @Test
    public void uploadWhoseWriteThrowsFailsAndRemovesThePart() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "item");
        Files.write(local.toPath(), new byte[10]);
        String[] removed = {null};
        PFSSession session = new PFSSession(null) {
            @Override
            public PFSFile open(PFSFileDesc desc) {
                return new PFSFile(this) {
                    @Override
                    public long write(byte[] buffer, long lOffset, long lSize) { throw new IllegalStateException(); }
                    @Override
                    public boolean flush() { return true; }
                    @Override
                    public boolean close() { return true; }
                };
            }
            @Override
            public boolean removeFile(String strFileName) { removed[0] = strFileName; return true; }
        };
        PFSFileDesc desc = new PFSFileDesc();
        desc.strFileName = "item";

        assertNotEquals(Common.FILE_UPLOAD.SUCCESS, Helper.UploadFileToPFS(session, desc, local.getPath(), new byte[64], null, null, null, false));
        assertEquals("item", removed[0]);
    }

    /** A shared file of 3 GiB whose transfer breaks off after 10 bytes is reported broken and removed. */
    @Test
    public void shareDownloadOf3GiBThatBreaksOffIsReportedBroken() {
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared");
        ASCloudStorage ascs = cloud(3L << 30, new ByteArrayInputStream(new byte[10]));

        assertEquals(Common.FILE_DOWNLOAD.FAIL_DATA_BROKEN, Helper.InternalDownloadFromShareStorage(ascs, "key", local.getPath(), null, null));
        assertFalse(local.exists());
    }

    /** A download from shared storage writes the file and closes the connection's stream. */
    @Test
    public void shareDownloadClosesTheCloudStream() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared");
        boolean[] closed = {false};
        ASCloudStorage ascs = cloud(3, new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            @Override
            public void close() { closed[0] = true; }
        });

        assertEquals(Common.FILE_DOWNLOAD.SUCCESS, Helper.InternalDownloadFromShareStorage(ascs, "key", local.getPath(), null, null));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(local.toPath()));
        assertTrue(closed[0]);
    }

    /** Taking bytes 2..6 of a data file, and asking past its end, both close the data file. */
    @Test
    public void dataDownloadClosesTheDataFile() throws Exception {
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data item");
        int[] closed = {0};
        ASSession session = new ASSessionLocal(new AS()) {
            @Override
            public ASFile open(ASFileDesc desc) {
                return new ASFile(this) {
                    long pos;
                    @Override
                    public long getSize() { return 10; }
                    @Override
                    public long tell() { return pos; }
                    @Override
                    public boolean seek(long lOffset, SEEK_TYPE st) { pos = lOffset; return true; }
                    @Override
                    public long read(byte[] data, long lOffset, long lSize) {
                        for (int i = 0; i < lSize; i++) data[(int) lOffset + i] = (byte) pos++;
                        return lSize;
                    }
                    @Override
                    public boolean close() { closed[0]++; return true; }
                };
            }
        };

        assertEquals(Common.FILE_DOWNLOAD.SUCCESS, Helper.DownloadFromData(session, "data", local.getPath(), 2, 5, new byte[64], null, null, null));
        assertArrayEquals(new byte[] {2, 3, 4, 5, 6}, Files.readAllBytes(local.toPath()));
        assertEquals(Common.FILE_DOWNLOAD.FAIL_EXCEPTION, Helper.DownloadFromData(session, "data", local.getPath(), 8, 5, new byte[64], null, null, null));
        assertEquals(2, closed[0]);
    }

    /** Cloud storage holding one object of the given length and content. */
    private static ASCloudStorage cloud(long length, InputStream content) {
        return new ASCloudStorage() {
            @Override
            public CSObject getObject(String strObjectKey) {
                CSObject obj = new CSObject();
                obj.setContent(content);
                return obj;
            }
            @Override
            public ObjectMetadata getMetadata(String strObjectKey) {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setContentLength(length);
                return metadata;
            }
        };
    }
}
