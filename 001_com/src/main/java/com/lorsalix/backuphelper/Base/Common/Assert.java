/*
 * Runtime assertion helper that reports failed checks and keeps static counters. A failed check
 * builds a report naming the caller's file, class, method and line, then prints it to standard
 * output and/or the log depending on static switches. Checks run only when both Debug.bEnableDebug
 * and bEnableAst are true; otherwise the condition is ignored and false is returned.
 */
package com.lorsalix.backuphelper.Base.Common;

import com.lorsalix.backuphelper.Extern.Log.Lg;

/**
 * 所有断言处理
 *
 */
public class Assert {

public static boolean bEnableAst           = false     ;
public static boolean bEnableStdOutput     = true      ;
public static boolean bEnableLogOutput     = true      ;
public static boolean bStatisticsAssertFailedCount     = true  ;
public static boolean bStatisticsAssertSuccessCount    = true  ;

public static int nAssertFailedCount   = 0 ;
public static int nAssertSuccessCount  = 0 ;

// =============================================================================
//                      Invoker
// =============================================================================

public static boolean AST( boolean b , String message )
{
    boolean bRet = false;

    // The return value says whether checking was enabled, not whether the condition held; the
    // success counter goes up for every check evaluated here.
    if( Debug.bEnableDebug && Assert.bEnableAst )
    {
        if(!b)
        {
            // Frame 0 is getStackTrace and frame 1 is this method; when reached through the
            // one-argument overload, frame 3 is the code that called that overload.
            StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
            String strOut = "ASSERT! " + message + "\n\t[FileName] " + ste.getFileName()
                        + "\n\t[ClassName] " + ste.getClassName() + "\n\t[MethodName] " + ste.getMethodName()
                        + "\n\t[LineNumber] " + ste.getLineNumber();

            if( Assert.bEnableStdOutput )
            {
                System.out.println( strOut );
            }

            if( Assert.bEnableLogOutput )
            {
                Lg.e(strOut);
            }

            if( Assert.bStatisticsAssertFailedCount )
            {
                nAssertFailedCount ++;
            }
        }

        if( Assert.bStatisticsAssertSuccessCount )
        {
            nAssertSuccessCount ++;
        }

        bRet = true;
    }

    return bRet;
}

public static boolean AST( boolean b )
{
    return AST( b , "" );
}

}
