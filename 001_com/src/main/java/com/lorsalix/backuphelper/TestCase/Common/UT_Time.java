/*
 * Parses a fixed time string with Time.fromString and formats it back with toString, reporting an
 * error unless the round trip returns exactly the same text, zero-padded fields included.
 */
package com.lorsalix.backuphelper.TestCase.Common;

import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Test.TestTool;

public class UT_Time
{
    public static void doUnitTest(TestTool tt)
    {
        Time t = new Time();

        String strSource = "2005-03-10_13:59:30_082";
        t.fromString(strSource);

        String strResult = t.toString();
        if (strSource.compareTo(strResult) != 0)
            tt.error("Time from string or to string error!");
    }
}
