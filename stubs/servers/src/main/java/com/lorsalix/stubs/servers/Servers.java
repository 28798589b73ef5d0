/*
 * Stand-in for the app's own servers, which cannot be had: the list, account, UBS, statistics,
 * time and logic servers of NetworkDriver, SignatureMgr, StatDriver, TimeDriver, UserKeyCheck and
 * SettingInviteFriendAct, all on 127.0.0.1 over UDP.
 *
 *   java -cp stubs/servers/target/classes com.lorsalix.stubs.servers.Servers
 *
 * serves them on the ports below until stopped (Ctrl-C); a test starts them in its own JVM with
 * Servers.start() and ends them with Servers.stop(). The app finds them through its settings, the
 * sp_user preferences that UserSharedPrefs reads: strListSvrAddr = "127.0.0.1:8000" is enough,
 * since the list server then hands out the others (strAccSvrAddr, setLogicAddr, strUBSSvrAddr,
 * strStatSvrAddr, strTimeSvrAddr, strUpdateSvrAddr), which can also be set directly.
 */
package com.lorsalix.stubs.servers;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Servers
{
    public static final int     PORT_LIST   = 8000;
    public static final int     PORT_ACC    = 8001;
    public static final int     PORT_UBS    = 8002;
    public static final int     PORT_STAT   = 8005;
    public static final int     PORT_TIME   = 8006;
    public static final int     PORT_LOGIC  = 8007;
    /**
     * The update address the list server gives (the self-update stand-in's base URL).
     */
    public static final String  UPDATE_URL  = "http://127.0.0.1:8080/update/";

    private static List<UdpServer>  s_listServers;
    private static Accounts         s_accounts;

    public static void main(String[] args) throws Exception
    {
        start();
        System.out.println("sp_user: strListSvrAddr=127.0.0.1:" + getPort("ListSvr"));
        Thread.currentThread().join();
    }

    /**
     * Starts all six on their usual ports.
     */
    public static void start() throws SocketException
    {
        start(PORT_LIST, PORT_ACC, PORT_UBS, PORT_STAT, PORT_TIME, PORT_LOGIC, UPDATE_URL);
    }

    /**
     * Starts all six on the ports given (0: any free port; getPort tells which) with a new, empty
     * set of accounts. The list server points to the ports actually bound.
     */
    public static synchronized void start(int nListPort, int nAccPort, int nUBSPort, int nStatPort, int nTimePort,
                                          int nLogicPort, String strUpdateUrl) throws SocketException
    {
        if(s_listServers != null)
            throw new IllegalStateException("already started");

        s_accounts = new Accounts();
        Map<String, UdpServer> mapServices = new LinkedHashMap<>();
        mapServices.put("AccSvr", new AccountServer(s_accounts));
        mapServices.put("UBSSvr", new UbsServer());
        mapServices.put("StatSvr", new StatServer());
        mapServices.put("TimeSvr", new TimeServer());
        mapServices.put("LogicSvr", new LogicServer(s_accounts));
        int[] ports = {nAccPort, nUBSPort, nStatPort, nTimePort, nLogicPort};

        List<UdpServer> listStarted = new ArrayList<>();
        try
        {
            int i = 0;
            for(UdpServer server : mapServices.values())
            {
                server.start(ports[i++]);
                listStarted.add(server);
            }
            UdpServer list = new ListServer(mapServices, strUpdateUrl);
            list.start(nListPort);
            listStarted.add(0, list);
        }
        catch(SocketException e)
        {
            for(UdpServer server : listStarted)
                server.stop();
            throw e;
        }
        s_listServers = listStarted;
    }

    /**
     * Stops them all; the accounts are gone with them.
     */
    public static synchronized void stop()
    {
        if(s_listServers == null)
            return;
        for(UdpServer server : s_listServers)
            server.stop();
        s_listServers = null;
        s_accounts = null;
    }

    /**
     * The port of a running server: "ListSvr", "AccSvr", "UBSSvr", "StatSvr", "TimeSvr" or
     * "LogicSvr".
     */
    public static synchronized int getPort(String strName)
    {
        for(UdpServer server : s_listServers)
            if(server.getName().equals(strName))
                return server.getPort();
        throw new IllegalArgumentException(strName);
    }

    /**
     * The last verification code the account server sent (printed), for a test in the same JVM.
     */
    public static synchronized String getLastVerificationCode()
    {
        return s_accounts.getLastCode();
    }
}
