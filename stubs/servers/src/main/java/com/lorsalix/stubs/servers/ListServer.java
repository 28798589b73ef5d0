/*
 * Stand-in for the list server ("ListSvr", pref strListSvrAddr), the directory from which
 * NetworkDriver.updateAllSvrAddrFromListSvr() learns the address of every other server.
 *
 * Request  0xF5: [i16 type][i16 0][i16 0xFFFF][str8 name][u8 flag][u8 0]
 * Reply    0xF6: [i16 type][str8 name][bool flag][i16 0][i32 ip][i16 port]
 *
 * Each service named (AccSvr, LogicSvr, UBSSvr, StatSvr, TimeSvr) is answered with 127.0.0.1 and
 * the port its stand-in listens on. "UpdateSvrAddress" is answered with the name
 * "UpdateSvrAddress=<update URL>", which the app splits at '=' (ip and port are then unused). A
 * name this directory does not hold gets no reply.
 */
package com.lorsalix.stubs.servers;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListServer extends UdpServer
{
    public static final int LISTSVR_ENUMNODE        = 0xF5;
    public static final int LISTSVR_ENUMNODE_RESULT = 0xF6;

    /**
     * 127.0.0.1 as ANAddress.m_ip holds it: the int whose little-endian bytes are 127 0 0 1.
     */
    private static final int IP_LOOPBACK = 127 | (1 << 24);

    private final Map<String, UdpServer> m_mapServices;
    private final String                 m_strUpdateUrl;

    /**
     * mapServices: service name (as the app asks for it) to the stand-in serving it.
     */
    public ListServer(Map<String, UdpServer> mapServices, String strUpdateUrl)
    {
        super("ListSvr");
        m_mapServices = mapServices;
        m_strUpdateUrl = strUpdateUrl;
    }

    @Override
    protected List<byte[]> handle(Msg msg, int nId)
    {
        if(nId != LISTSVR_ENUMNODE)
        {
            log(String.format("unknown request 0x%02X", nId));
            return Collections.emptyList();
        }

        short sType = msg.popShort();
        msg.popShort();
        msg.popShort();
        String strName = msg.popString8();
        boolean bFlag = msg.popU8() != 0;

        String strReplyName;
        int nPort;
        if(strName.equals("UpdateSvrAddress"))
        {
            strReplyName = "UpdateSvrAddress=" + m_strUpdateUrl;
            nPort = 0;
        }
        else if(m_mapServices.containsKey(strName))
        {
            strReplyName = strName;
            nPort = m_mapServices.get(strName).getPort();
        }
        else
        {
            log("no such service: " + strName);
            return Collections.emptyList();
        }

        log(strName + " -> " + (nPort == 0 ? strReplyName : "127.0.0.1:" + nPort));
        Msg reply = new Msg(LISTSVR_ENUMNODE_RESULT)
                .push(sType)
                .push8(strReplyName)
                .push(bFlag)
                .push((short)0)
                .push(IP_LOOPBACK)
                .push((short)nPort);
        return Collections.singletonList(reply.toBytes());
    }
}
