package com.lorsalix.backuphelper.Base.AbstractNetwork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorsalix.backuphelper.Base.Common.AndroidVm;

import java.io.DataInputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// UDP and TCP links of libAbstractNetwork (stubs/native/src/main/c/AbstractNetwork.c) on 127.0.0.1:
// a server link on a known port, a client link on port 0 that the server answers where recv says.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ANLinkTest {

    @BeforeClass
    public static void presentAndroidVm() {
        AndroidVm.present();
    }

    private static AN newAN() {
        ANDesc desc = new ANDesc();         // loads the library
        desc.reset();
        AN an = new AN();
        assertTrue(an.initialize(desc));
        return an;
    }

    private static ANLink newLink(AN an, ANLinkDesc.AN_LINK_FUNCTION alf, int port, ANLinkCallBack callback) {
        ANLinkDesc desc = new ANLinkDesc();
        desc.reset();
        desc.m_alf = alf;
        desc.m_selfAddr.fromString("127.0.0.1:" + port);
        desc.m_callback = callback;
        return an.createLink(desc);
    }

    @Test
    public void udpLinksExchangeOneMessageADatagram() throws Exception {
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        AN an = newAN();
        ANLink server = newLink(an, ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP, port, null);
        ANLink client = newLink(an, ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP, 0, null);
        ANAddress addrServer = server.getDesc().m_selfAddr;
        byte[] buf = new byte[1024];
        ANAddress peer = new ANAddress();
        assertTrue(server.recv(peer, buf) <= 0);

        assertTrue(client.send(addrServer, "first".getBytes()));
        assertTrue(client.send(addrServer, "2nd".getBytes()));
        assertEquals(5, server.recvBlock(peer, buf, 5000));
        assertEquals(3, server.recvBlock(peer, buf, 5000));
        assertEquals("2nd", new String(buf, 0, 3));

        assertTrue(server.send(peer, "reply".getBytes()));
        ANAddress from = new ANAddress();
        assertEquals(5, client.recvBlock(from, buf, 5000));
        assertEquals(addrServer.toString(), from.toString());
        assertTrue(an.releaseLink(server) && an.releaseLink(client) && an.release());
    }

    @Test
    public void tcpLinkAcceptsConnectsAndHandsOutWholeMessages() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final ANAddress connected = new ANAddress();
        ANLinkCallBack callback = new ANLinkCallBack() {
            public boolean onConnect(AN an, ANAddress remote) { connected.copyFrom(remote); return true; }
            public boolean onConnectFailed(AN an, ANAddress remote) { return true; }
            public boolean onDisconnect(AN an, ANAddress remote) { return true; }
            public boolean onRecv(AN an, ANAddress remote, byte[] buffer, int offset, int size) { return true; }
        };
        AN anServer = newAN();
        ANLink server = newLink(anServer, ANLinkDesc.AN_LINK_FUNCTION.ALF_TCP, port, callback);
        ANAddress addrServer = server.getDesc().m_selfAddr;
        byte[] buf = new byte[ANMsg.MSG_SIZE_MAX];
        ANAddress peer = new ANAddress();

        // the wire form, as a stand-in server speaks it: 4-byte little-endian length, then the bytes
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(new byte[] {5, 0, 0, 0, 'h', 'e', 'l'});
            for (int i = 0; i < 20; i++, Thread.sleep(5)) {
                assertTrue(server.recv(peer, buf) <= 0);        // not whole yet
            }
            socket.getOutputStream().write(new byte[] {'l', 'o'});
            assertEquals(5, server.recvBlock(peer, buf, 5000));
            assertEquals("hello", new String(buf, 0, 5));
            assertEquals(socket.getLocalPort(), peer.m_port & 0xFFFF);
            assertEquals(connected.toString(), peer.toString());

            assertTrue(server.send(peer, "hi".getBytes()));
            byte[] reply = new byte[6];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            assertArrayEquals(new byte[] {2, 0, 0, 0, 'h', 'i'}, reply);
        }

        // a link connects on its first send to a peer
        AN anClient = newAN();
        ANLink client = newLink(anClient, ANLinkDesc.AN_LINK_FUNCTION.ALF_TCP, 0, null);
        byte[] big = new byte[200000];
        new Random(7).nextBytes(big);
        assertTrue(client.send(addrServer, big));
        assertTrue(client.send(addrServer, "end".getBytes()));
        assertEquals(big.length, server.recvBlock(peer, buf, 5000));
        assertArrayEquals(big, Arrays.copyOf(buf, big.length));
        assertEquals(3, server.recvBlock(peer, buf, 5000));

        assertTrue(server.send(peer, "welcome".getBytes()));
        ANAddress from = new ANAddress();
        assertEquals(7, client.recvBlock(from, buf, 5000));
        assertEquals(addrServer.toString(), from.toString());
        assertTrue(anClient.release() && anServer.release());
    }
}
