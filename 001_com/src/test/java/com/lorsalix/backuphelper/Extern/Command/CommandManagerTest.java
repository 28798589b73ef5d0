package com.lorsalix.backuphelper.Extern.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lorsalix.backuphelper.Extern.RemoteControl.ConsoleLink.last;

import com.lorsalix.backuphelper.Act.MainAct;
import com.lorsalix.backuphelper.Act.WelcomeAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.RemoteControl.ConsoleLink;
import com.lorsalix.backuphelper.HostServers;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.host.Screens;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

// The console's commands as RemoteControl hands them to CommandManager.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CommandManagerTest {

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
    public void autoBackupCommandsAnswerNothing() throws Exception {
        for (String cmd : new String[] {"auto_backup_gen", "auto_backup_modify", "auto_backup_delete 1", "auto_backup_show"}) {
            assertEquals(cmd, 0, m_link.runFor(cmd, 300).size());
        }
    }

    /** auto_update starts the app's update check, whose dialog offers the newer release. */
    @Test
    public void autoUpdateStartsUpdateCheck() throws Exception {
        AppMain app = AppMain.GetApplication();
        HostServers.startOnFreePorts(app);
        try {
            app.getLCC().getUserSharedPerfs().setAutoSelfUpdate(false);
            Screens s = new Screens();
            s.open(WelcomeAct.class);
            s.waitFor(MainAct.class, 10000);
            assertEquals("Start check update!", last(m_link.run("auto_update", "Start")));
            assertTrue(HostServers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.text_content) != null));
        } finally {
            HostServers.stop();
        }
    }

    @Test
    public void diagnosticCommandsReport() throws Exception {
        List<String> methods = m_link.run("help BAK_METHOD", "Enum command param");
        assertEquals("\t[BAK_METHOD] Contain follow: LOCAL SERVER PC CLOUD PHONE COUNT", methods.get(0));
        assertEquals("Enum command param fail!.", last(m_link.run("help FOO", "Enum command param")));
        assertTrue(last(m_link.run("show_ip_info", "")).contains("lo: 127.0.0.1"));
        assertEquals("Current key LogicDebug valus is false.", last(m_link.run("enable_debug LogicDebug", "Current")));
        assertTrue(last(m_link.run("show_app_info false com.lorsalix.backuphelper", "GetInfo")).contains("pkname: com.lorsalix.backuphelper"));
    }
}
