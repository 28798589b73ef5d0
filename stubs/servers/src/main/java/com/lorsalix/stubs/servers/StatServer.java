/*
 * Stand-in for the statistics server ("StatSvr", pref strStatSvrAddr), to which StatDriver sends
 * its records one at a time (STATSVR_LOG3):
 *   0x9A [i64 age ms][i64 channel][str8 type][str8 machine][str8 account][str8 module][str16 text]
 * It prints each record and answers 0x98 [bool true], upon which StatDriver drops it from its
 * queue.
 */
package com.lorsalix.stubs.servers;

import java.util.Collections;
import java.util.List;

public class StatServer extends UdpServer
{
    public static final int STATSVR_LOG3        = 0x9A;
    public static final int STATSVR_LOG_RESULT  = 0x98;

    public StatServer()
    {
        super("StatSvr");
    }

    @Override
    protected List<byte[]> handle(Msg msg, int nId)
    {
        if(nId != STATSVR_LOG3)
        {
            log(String.format("unknown request 0x%02X", nId));
            return Collections.emptyList();
        }

        long lAge = msg.popLong();
        long lChannel = msg.popLong();
        String strType = msg.popString8();
        String strMachine = msg.popString8();
        String strAccount = msg.popString8();
        String strModule = msg.popString8();
        String strText = msg.popString16();
        log("record type=" + strType + " module=" + strModule + " machine=" + strMachine + " account=" + strAccount
                + " channel=" + lChannel + " age=" + lAge + "ms: " + strText);

        return Collections.singletonList(new Msg(STATSVR_LOG_RESULT).push(true).toBytes());
    }
}
