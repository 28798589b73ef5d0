package com.lorsalix.backuphelper.Extern.RemoteControl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.stubs.servers.RemoteConsole;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the stand-in console (stubs/servers RemoteConsole) on a free loopback port, which
 * the booted app's RemoteControl is pointed at (Reconnect, as its setup screen does), so commands
 * go the program's way: console, socket, RemoteControl's handler, CommandManager, and back.
 */
public class ConsoleLink {

    public final RemoteConsole console = new RemoteConsole();

    public ConsoleLink() throws Exception {
        console.start(0);
    }

    public static LogicControlCenter lcc() {
        return ((AppMain) RuntimeEnvironment.getApplication()).getLCC();
    }

    /** Points the app at this console and waits until it is connected. */
    public ConsoleLink connect() throws Exception {
        lcc().GetRemoteControl().Reconnect("127.0.0.1", console.getPort());
        long end = System.currentTimeMillis() + 10000;
        while (console.GetClientCount() == 0 && System.currentTimeMillis() < end) {
            pump(20);
        }
        return this;
    }

    /** Runs the main looper (where RemoteControl's handler lives) for about ms. */
    public static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Sends a command from the console and returns the replies up to and including the first one
     * that starts with strLast (or all that came within 15 s).
     */
    public List<String> run(String strCommand, String strLast) throws Exception {
        console.ClearReplies();
        console.Send(strCommand);
        List<String> list = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump(10);
            String str;
            while ((str = console.NextReply(0)) != null) {
                list.add(str);
                if (str.startsWith(strLast)) {
                    return list;
                }
            }
        }
        return list;
    }

    /** The replies that come within ms of sending a command. */
    public List<String> runFor(String strCommand, long ms) throws Exception {
        console.ClearReplies();
        console.Send(strCommand);
        pump(ms);
        List<String> list = new ArrayList<>();
        String str;
        while ((str = console.NextReply(0)) != null) {
            list.add(str);
        }
        return list;
    }

    public void close() throws Exception {
        console.stop();
    }

    /** The last reply line of a command, for an assertion. */
    public static String last(List<String> list) {
        return list.isEmpty() ? "(no reply)" : list.get(list.size() - 1);
    }
}
