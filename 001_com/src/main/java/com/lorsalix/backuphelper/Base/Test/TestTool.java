/*
 * Collects test errors and warnings: each report is printed with the file, class, method and line
 * of one chosen stack frame, then counted. getInstance lazily creates one shared instance, but the
 * public constructor also allows separate instances, each with its own counters. The lock keeps
 * each report's output and dumpStatistics from interleaving with each other.
 */
package com.lorsalix.backuphelper.Base.Test;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// REPORT MYSELF FOR ERRORS

public class TestTool extends TestBase
{
    private Lock        m_lock                  = new ReentrantLock();
    /**
     * Index into the current thread's stack trace of the frame reported as the caller. Each extra
     * method wrapped around error or warning pushes the wanted frame one deeper, so raise this
     * value through setStackDepth.
     */
    private int         m_nStackDepth           = 3;
    private int         m_nWarningCount;
    private int         m_nErrorCount;

    // SINGLETON

    static TestTool     s_TestTool;

    static public synchronized TestTool getInstance()
    {
        if(s_TestTool==null)
        {
            s_TestTool = new TestTool();
        }
        return s_TestTool;
    }

    public TestTool()
    {
        reset();
    }

    /**
     * Prints the text as an error with the caller's location, then increments the error count;
     * always returns true.
     */
    public boolean error(String strText)
    {
        printCallInfo(strText,2);
        m_nErrorCount++;
        return true;
    }

    public boolean warning(String strText)
    {
        printCallInfo(strText,1);
        m_nWarningCount++;
        return true;
    }

    /**
     * Zeroes both counters and is also run by the constructor; the stack depth is left as it is.
     */
    public void reset()
    {
        m_nErrorCount   = 0;
        m_nWarningCount = 0;
    }

    public int getErrorCount()
    {
        return m_nErrorCount;
    }

    public int getWarningCount()
    {
        return m_nWarningCount;
    }

    /**
     * A zero count prints on the plain channel; any nonzero count prints on the error or warning
     * channel.
     */
    public void dumpStatistics()
    {
        m_lock.lock();

        print("TestTool Statistics:");
        if(getErrorCount()==0)
            print("\tError Count = "     + getErrorCount() );
        else
            printError("\tError Count = "     + getErrorCount() );
        if(getWarningCount()==0)
            print("\tWarning Count = "   + getWarningCount());
        else
            printWarning("\tWarning Count = " + getWarningCount());
        m_lock.unlock();
    }

    /**
     * nType 0 prints plainly, 1 prints as a warning, and any other value prints as an error;
     * warning passes 1 and error passes 2.
     */
    private void printCallInfo( String strText , int nType )
    {
        m_lock.lock();

        // Each lookup takes a new stack trace inside this same method, so the same index names the
        // same frame in all four.
        String strFinal = strText  +
                "\n\t[FileName] "    + Thread.currentThread().getStackTrace()[m_nStackDepth].getFileName() +
                "\n\t[ClassName] "   + Thread.currentThread().getStackTrace()[m_nStackDepth].getClassName() +
                "\n\t[MethodName] "  + Thread.currentThread().getStackTrace()[m_nStackDepth].getMethodName() +
                "\n\t[LineNumber] "  + Thread.currentThread().getStackTrace()[m_nStackDepth].getLineNumber();

        if(nType == 0)
            print(strFinal);
        else if(nType == 1)
            printWarning(strFinal);
        else
            printError(strFinal);
        m_lock.unlock();
    }

    public void setStackDepth(int nStackDepth)
    {
        m_nStackDepth = nStackDepth;
    }
}
