package com.lorsalix.backuphelper.Extern.RemoteControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.backuphelper.Extern.RemoteControl.UI.RemoteControlActivity;
import com.lorsalix.backuphelper.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

// The setup screen links the app to the console, which then runs commands on it.
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RemoteControlTest {

    @Test
    public void setupScreenLinksToConsoleWhichRunsCommands() throws Exception {
        ConsoleLink link = new ConsoleLink();
        RemoteControlActivity act = Robolectric.buildActivity(RemoteControlActivity.class).setup().get();
        ((EditText) act.findViewById(R.id.edit_ip)).setText("127.0.0.1");
        ((EditText) act.findViewById(R.id.edit_port)).setText(String.valueOf(link.console.getPort()));
        act.findViewById(R.id.btn_reconnect).performClick();
        TextView state = act.findViewById(R.id.text_state);
        assertEquals(act.getString(R.string.widget_text_remotecontrol_connecting), state.getText().toString());

        long end = System.currentTimeMillis() + 10000;
        while (link.console.GetClientCount() == 0 && System.currentTimeMillis() < end) {
            ConsoleLink.pump(20);
        }
        ConsoleLink.pump(100);
        assertEquals("已连上", state.getText().toString());
        assertEquals("127.0.0.1", RuntimeEnvironment.getApplication().getSharedPreferences("IP", 0).getString("IPS", null));

        List<String> help = link.run("help", "Enum command success!");
        assertTrue(help.contains("\t@enum_machine BAK_METHOD"));
        assertEquals("Enum command success! total count 37.", help.get(help.size() - 1));
        // A wrong argument: the command answers with its own line and runs nothing.
        assertEquals("CMDEnumMachine::OnCommandEx(): UNCATCH PARAM", link.run("@enum_machine", "CMDEnumMachine").get(0));
        assertEquals("CommandManager::OnCommand(): Not exist this command : enum_machines.",
                link.run("@enum_machines LOCAL", "CommandManager").get(0));
        link.close();
    }
}
