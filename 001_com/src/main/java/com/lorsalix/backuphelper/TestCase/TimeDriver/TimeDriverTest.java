/*
 * After ThreadEx.Sleep(5000) returns true, starts a background thread that asks TimeDriver for the
 * service time ten times, logging each attempt and each success. doUnitTest returns without
 * waiting for that thread and reports nothing through tt.
 */
package com.lorsalix.backuphelper.TestCase.TimeDriver;

import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

public class TimeDriverTest
{
    static public void doUnitTest( final TestTool tt )
    {
        if (ThreadEx.Sleep(5000)) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    int nSucceed = 0;
                    int nTotal = 10;

                    for (int t = 0; t < nTotal; t++) {
                        Lg.e("times  " + t);

                        long lTime = TimeDriver.getServiceTime(
                                "192.168.43.7:8300"
                        );
                        // A result of -1 marks a failed query; only other values count as
                        // successes, and nSucceed is increased after it is logged.
                        if (lTime != -1) {
                            Lg.e("nSucceed Time get " + nSucceed++ + "   time" + lTime);
                        }
                    }
                }
            }.start();
        }
    }
}
