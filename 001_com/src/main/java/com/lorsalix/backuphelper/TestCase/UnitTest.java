/*
 * Entry point for the unit tests. It sets the stack depths, turns on the debug, log and assert
 * flags, and runs the CSMetadata test under performance range 10 inside range 0. It then writes
 * the performance dump and the test statistics. The static block fixes the paths before main runs.
 */
package com.lorsalix.backuphelper.TestCase;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.TestCase.AbstractStorage.UT_CSMetadata;

public class UnitTest {

    public static void main(String []args)
    {
        // Runs first so the stack depths are set before any test output.
        initEnv(TestTool.getInstance());

        Debug.bEnableDebug  = true;
        Debug.bEnableLog    = true;

        Assert.bEnableAst   = true;

        TestPerf.getInstance().setLevel(100);
        TestPerf.getInstance().begin(0, "UnitTest Main");

        enterUnitTest(TestTool.getInstance());

        TestPerf.getInstance().end(0, "UnitTest Main");
        TestPerf.getInstance().dump(strPerDumpFile);
        TestTool.getInstance().dumpStatistics();
    }

    public static void enterUnitTest(TestTool tt)
    {
        tt.print("CSMetadata test begin");
        // Ids 10 and 0 must each be closed with end using the same id.
        TestPerf.getInstance().begin(10, "BackupDriver test");
        UT_CSMetadata.doUnitTest(tt);
        TestPerf.getInstance().end(10, "BackupDriver test");
        tt.print("CSMetadata test end");
    }
    //==================================================================================
    // 环境初始化
    //==================================================================================
    public static boolean bServerIsPhone = true;
    public static String strRootPath = Common.FILE_ROOT;
    public static String strCachePath;
    public static String strPerDumpFile;
    /**
     * Runs after the field initializers above; because bServerIsPhone is true, strRootPath ends up
     * as Common.FILE_ROOT, and false would make it "./".
     */
    static
    {
        strCachePath    = Common.FILE_ROOT;
        // A relative name, resolved against the process working directory when the dump is
        // written.
        strPerDumpFile  = "perfdump.txt";
        if(!bServerIsPhone)
        {
            strRootPath     = "./";
        }
        else
        {
            strRootPath     = Common.FILE_ROOT;
        }
    }
    public static void initEnv(TestTool tt)
    {
        // The stack depth for tt is always one more than for TestPerf: 3 and 4 on a phone, 2 and 3
        // otherwise.
        if(Debug.bIsPhone)
        {
            TestPerf.getInstance().setStackDepth(3);
            tt.setStackDepth(4);
        }
        else
        {
            TestPerf.getInstance().setStackDepth(2);
            tt.setStackDepth(3);
        }
    }
}
