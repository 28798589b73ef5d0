package com.velmelio.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AppMgr as the app runs it: appmgr_dex.jar through the root shell and app_process (stubs/bin),
 * against the device's package service (stubs/device) and its packages in DEVICE_DIR.
 */
public class AppMgrTest {

    @Rule
    public TemporaryFolder m_device = new TemporaryFolder();

    private String run(String args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("su");
        pb.environment().put("DEVICE_DIR", m_device.getRoot().getPath());
        Process p = pb.start();
        try (OutputStream os = p.getOutputStream()) {
            os.write(("export CLASSPATH=" + new File("target/assets/appmgr_dex.jar").getAbsolutePath() + "\n"
                    + "exec app_process /system/bin com.velmelio.utils.AppMgr " + args + "\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    private void packages(String... lines) throws Exception {
        Files.write(new File(m_device.getRoot(), "packages").toPath(), Arrays.asList(lines));
    }

    @Test
    public void movePackageMovesTheAppAndPrintsOne() throws Exception {
        packages("com.example.notes 1 0", "com.example.maps 1 0");
        assertEquals("1", run("movePackage com.example.notes 2"));
        assertEquals(Arrays.asList("com.example.notes 2 0", "com.example.maps 1 0"),
                Files.readAllLines(new File(m_device.getRoot(), "packages").toPath()));
        assertEquals("1", run("movePackage com.example.notes 1"));
    }

    @Test
    public void failuresPrintTheirCodes() throws Exception {
        packages("com.example.notes 2 0", "com.android.clock 1 1");
        assertEquals("-5", run("movePackage com.example.notes 2"));
        assertEquals("-5", run("movePackage com.example.notes 3"));
        assertEquals("-2", run("movePackage com.example.none 2"));
        assertEquals("-3", run("movePackage com.android.clock 2"));
        assertEquals("-9", run("movePackage com.example.notes sd"));
        assertEquals("-9", run("copyPackage com.example.notes 2"));
    }
}
