package com.lorsalix.backuphelper.Extern.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorsalix.backuphelper.Extern.RemoteControl.ConsoleLink;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

// The device-copy commands start a session each, which then waits for the other phone
// (a Wi-Fi hotspot link, not to be had here); one session a side at a time.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeviceCopyCommandsTest {

    @Test
    public void serverAndClientStartOnceAndWaitForTheOtherPhone() throws Exception {
        ConsoleLink link = new ConsoleLink().connect();
        List<String> server = link.run("device_copy_server CONTACT", "\t[DC-SERVER]Progress");
        assertEquals("\t[DC-SERVER]Progress Step:STEP_PREPARE BakType:INVALID File: State:INVALID.", server.get(0));
        assertEquals("Device-Copy fail! In process already!", link.run("device_copy_server CONTACT", "Device-Copy").get(0));

        assertEquals("CMDDeviceCopyClient::OnCommand(): UNCATCH PARAM", link.run("device_copy_client CONTACT", "CMD").get(0));
        // Without the optional app-data flag the client starts too, and the core goes on.
        List<String> client = link.run("device_copy_client REPLACE CONTACT", "\t[DC]Progress");
        assertEquals("\t[DC]Progress: 0/0 Step:STEP_PREPARE BakType:INVALID File: State:INVALID.", client.get(0));
        assertEquals("DeviceCopy fail! In process already!", link.run("device_copy_client REPLACE CONTACT", "DeviceCopy").get(0));
        assertTrue(ConsoleLink.lcc().GetDataOperationLogic().isAlive());
        link.close();
    }
}
