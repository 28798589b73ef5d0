package com.lorsalix.backuphelper.Base.AbstractStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Common.AndroidVm;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A server session talking to an ASService on 127.0.0.1 over the app's UDP links.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ASSessionServerTest {

    @BeforeClass
    public static void presentAndroidVm() {
        AndroidVm.present();
    }

    @Test
    public void sessionThatFindsNoServiceGivesItsPortBack() throws Exception {
        int self, absent;
        try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(0)) {
            self = a.getLocalPort();
            absent = b.getLocalPort();
        }
        ASDesc descAS = new ASDesc();
        descAS.reset();
        AS as = new AS();
        assertTrue(as.initialize(descAS));
        ASSessionDesc desc = new ASSessionDesc();
        desc.reset();
        desc.method = ASSessionDesc.METHOD.SERVER;
        desc.selfaddr.fromString("127.0.0.1:" + self);
        desc.serveraddr.fromString("127.0.0.1:" + absent);
        assertNull(as.createSession(desc));
        // The version check timed out; the session's link no longer holds its port.
        new DatagramSocket(self, InetAddress.getByName("127.0.0.1")).close();
        as.release();
    }

    @Test
    public void enumerationStoppedByTheCallbackIsNotStartedAgainOnTheServer() throws Exception {
        File root = Files.createTempDirectory("as").toFile();
        for (String name : new String[] { "a.txt", "b.txt", "c.txt" })
            assertTrue(new File(root, name).createNewFile());
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        ANAddress addrService = new ANAddress();
        addrService.fromString("127.0.0.1:" + port);

        ASServiceDesc descService = new ASServiceDesc();
        descService.reset();
        descService.strRootPath = root.getPath() + "/";
        descService.userobj = addrService;
        ASService service = new ASService();
        assertTrue(service.initialize(descService) && service.begin());

        ASDesc descAS = new ASDesc();
        descAS.reset();
        AS as = new AS();
        assertTrue(as.initialize(descAS));
        ASSessionDesc desc = new ASSessionDesc();
        desc.reset();
        desc.method = ASSessionDesc.METHOD.SERVER;
        desc.strRootPath = root.getPath() + "/";
        desc.selfaddr.fromString("127.0.0.1:0");
        desc.serveraddr = addrService.clone();
        ASSession session = as.createSession(desc);
        assertTrue(session != null && session.begin(false));

        // The callback stops after the first name, so the client asks the server to end it.
        assertTrue(session.enumFile("", false, (s, name, isPath) -> false));
        // The server answers requests in order, so the next reply comes after it handled the stop.
        assertTrue(session.existFile("a.txt", new AtomicBoolean()));
        assertEquals(1, ASService.RemoteInfo.id_enumcallback);

        as.releaseSession(session);
        as.release();
        service.end();
        service.release();
    }
}
