package com.lorsalix.backuphelper.Extern.Command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// How CommandManager splits a command line and picks OnCommand or, after "@", OnCommandEx.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRulesTest {

    private final CommandManager m_mgr = new CommandManager();
    private final List<String> m_listReply = new ArrayList<>();
    private final CommandSender m_sender = m_listReply::add;

    private String run(String str) {
        m_listReply.clear();
        m_mgr.OnCommand(str, m_sender);
        return String.join("|", m_listReply);
    }

    @Test
    public void spacesSplitParametersAndBlkStandsForASpace() {
        m_mgr.Initialize(null);
        assertEquals("Current key LogicDebug valus is false.", run("enable_debug LogicDebug"));
        assertEquals("Invalid key Logic Debug", run("enable_debug Logic[blk]Debug"));
        // Every space separates: a double or trailing space makes an empty parameter too many.
        assertEquals("CMDEnableDebug::OnCommand(): UNCATCH PARAM", run("enable_debug  LogicDebug"));
        assertEquals("CMDEnableDebug::OnCommand(): UNCATCH PARAM", run("enable_debug LogicDebug "));
        assertEquals("CMDEnableDebug::OnCommand(): UNCATCH PARAM", run("enable_debug"));
        // A pooled parameter list comes back emptied.
        assertEquals("Invalid key EnableLogX", run("enable_debug EnableLogX"));
        assertEquals("CommandManager::OnCommand(): Can not be analysis", run(""));
        assertEquals("Invalid key LogicDebug[blk", run("enable_debug LogicDebug[blk"));
    }

    @Test
    public void atSignTakesTheExPathOfTheSameCommand() {
        m_mgr.Initialize(null);
        assertFalse(m_mgr.OnCommand("@enable_debug LogicDebug", m_sender));
        assertEquals("com.lorsalix.backuphelper.Extern.Command.Impl.CMDEnableDebug No implement OnCommandEx!", m_listReply.get(0));
        assertEquals("CommandManager::OnCommand(): Not exist this command : @enable_debug.", run("@@enable_debug LogicDebug"));
        assertEquals("CommandManager::OnCommand(): Not exist this command : Enable_debug.", run("Enable_debug LogicDebug"));
        // Registered with "@" or without, a command is found either way.
        assertEquals("CMDEnumMachine::OnCommandEx(): UNCATCH PARAM", run("@enum_machine"));
        assertEquals("CMDEnumMachine::OnCommand(): UNCATCH PARAM", run("enum_machine"));
        assertEquals("CMDDeleteUserBakMgr::OnCommand(): UNCATCH PARAM", run("delete_userbakmgr"));
        assertEquals("com.lorsalix.backuphelper.Extern.Command.Impl.CMDDeleteUserBakMgr No implement OnCommandEx!", run("@delete_userbakmgr LOCAL"));
    }
}
