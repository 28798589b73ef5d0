/*
 * Accumulates named timers: begin stamps a start time under a name, end adds the elapsed time and
 * raises that name's count, and print logs the total, the count and the mean time. A single shared
 * instance holds the map. Runs of the same name must not overlap, because each name keeps only one
 * start stamp.
 */
package com.lorsalix.backuphelper.Extern.Test;

import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PerformanceUtil
{
    static PerformanceUtil perUtil = null;
    boolean isOn = true;

    public HashMap<String, PerfInfo> infoMap = new HashMap<String, PerfInfo>();

    String tag = "PerUtil";

    private PerformanceUtil()
    {
    }

    /**
     * Creates the instance on first call; this method is not synchronized.
     */
    public static PerformanceUtil getInstences()
    {
        if ( perUtil == null )
            perUtil = new PerformanceUtil();
        return perUtil;
    }

    public static void main(String[] args)
    {
        PerformanceUtil.getInstences().isOn = true;

        // Ten outer runs of no1, each with ten runs of no2, give no1 a count of 10 and no2 a count
        // of 100; a failed ThreadEx.Sleep ends the run early.
        for (int i = 0; i < 10; i++)
        {
            PerformanceUtil.getInstences().begin("no1");
            if (!ThreadEx.Sleep(10))
                return;

            for (int j = 0; j < 10; j++)
            {
                PerformanceUtil.getInstences().begin("no2");
                if (!ThreadEx.Sleep(10))
                    return;
                PerformanceUtil.getInstences().end("no2");
            }

            PerformanceUtil.getInstences().end("no1");

        }

        PerformanceUtil.getInstences().print();
    }

    public synchronized void begin(String strName)
    {
        if (isOn) {

            // get PerFinfo By strName
            PerfInfo pPerf = infoMap.get(strName);
            // The first begin for a name creates a zeroed entry, and later calls reuse it.
            if (pPerf == null) {
                PerfInfo newinfo = new PerfInfo();
                newinfo.reset();
                infoMap.put(strName, newinfo);
                pPerf = infoMap.get(strName);
            }
            pPerf.timeBegin = Util.GetSystemRunTime();
        }
    }


    public synchronized void end(String strName) {
        if (isOn) {
            PerfInfo pPerf = infoMap.get(strName);
            assert (pPerf != null);

            if (pPerf != null) {
                long time = Util.GetSystemRunTime();
                // An end with no new begin measures again from the previous start stamp.
                long delta_time = time - pPerf.timeBegin;
                pPerf.time += delta_time;
                pPerf.count++;
            }
        }
    }

    public synchronized void print(String strName)
    {
        if(isOn) {
            PerfInfo pPerf = infoMap.get(strName);
            // strName must have been begun, otherwise pPerf is null; a name begun but never ended
            // has a count of 0, so the mean prints as NaN.
            Lg.e("strName----->"+strName+"     time---->"+pPerf.time+"      count--->"+pPerf.count+"     sTime--->"+(double)pPerf.time/pPerf.count);;
        }
        else
        {
            Lg.e("off");
        }
    }

    public synchronized void print()
    {
        if(isOn) {
            Set<Map.Entry<String,PerfInfo>> set = infoMap.entrySet();
            for(Iterator<Map.Entry<String,PerfInfo>> iterator = set.iterator();iterator.hasNext();)
            {
                Map.Entry<String,PerfInfo> entry = iterator.next();
                PerfInfo pPerf = entry.getValue();
                Lg.e("strName----->"+entry.getKey()+"     time---->"+pPerf.time+"      count--->"+pPerf.count+"     sTime--->"+(double)pPerf.time/pPerf.count);;
            }
        }
        else
        {
            Lg.e("off");
        }
    }

    /**
     * Removes every name but leaves isOn unchanged.
     */
    public synchronized void reset()
    {
        infoMap.clear();
    }

    class PerfInfo {
        long count;
        long time;
        long timeBegin;

        public void reset() {
            count = 0;
            time = 0;
            timeBegin = 0;
        }

    }
}
