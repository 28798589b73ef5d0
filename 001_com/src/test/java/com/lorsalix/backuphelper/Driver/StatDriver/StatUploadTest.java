package com.lorsalix.backuphelper.Driver.StatDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.HostServers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Usage records go to the statistics server; what it has not taken stays in the cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class StatUploadTest {

    /** The cache file with no records: flag, version, count. */
    private static final long HEADER = 6;

    private final File m_cache = new File(Common.FILE_ROOT + "statlog_cache_file");

    @Before
    public void setUp() throws Exception {
        HostServers.startOnFreePorts(AppMain.GetApplication());
    }

    @After
    public void tearDown() {
        HostServers.stop();
    }

    /** A driver that starts with records queued commits them at once. */
    private StatDriver startWithRecord() {
        StatDriver stat = new StatDriver(AppMain.GetApplication().getLCC());
        stat.record("msg", "feedback", "text=\"hello\"");
        stat.initialize();
        return stat;
    }

    @Test
    public void recordsReachTheServer() throws Exception {
        StatDriver stat = startWithRecord();
        Thread.sleep(1500);
        stat.release();
        String strCache = new String(Files.readAllBytes(m_cache.toPath()), StandardCharsets.UTF_8);
        assertFalse(strCache.contains("hello"));
        assertTrue(strCache.contains("type=\"close\""));
    }

    @Test
    public void recordsStayWhenTheServerIsSilent() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AppMain.GetApplication().getLCC().getUserSharedPerfs().setStatSvrAddr("127.0.0.1:" + silent.getLocalPort());
            StatDriver stat = startWithRecord();
            Thread.sleep(500);
            stat.release();
            assertTrue(m_cache.length() > HEADER);
        }
    }
}
