/*
 * Stand-in for the time server ("TimeSvr", pref strTimeSvrAddr) of TimeDriver's CLOUD method:
 *   0x65 [i64 client boot-clock ms]  ->  0x66 [i64 the same][i64 now]
 * where now is the decimal number yyyyMMddHHmmssSSS of the current time in GMT+8, which TimeDriver
 * parses back to epoch milliseconds.
 */
package com.lorsalix.stubs.servers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeServer extends UdpServer
{
    public static final int TIMESVR_QEQUEST_TIME        = 0x65;
    public static final int TIMESVR_QEQUEST_TIME_RESULT = 0x66;

    public TimeServer()
    {
        super("TimeSvr");
    }

    @Override
    protected List<byte[]> handle(Msg msg, int nId)
    {
        if(nId != TIMESVR_QEQUEST_TIME)
        {
            log(String.format("unknown request 0x%02X", nId));
            return Collections.emptyList();
        }

        long lSend = msg.popLong();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long lNow = Long.parseLong(sdf.format(new Date()));

        return Collections.singletonList(new Msg(TIMESVR_QEQUEST_TIME_RESULT).push(lSend).push(lNow).toBytes());
    }
}
