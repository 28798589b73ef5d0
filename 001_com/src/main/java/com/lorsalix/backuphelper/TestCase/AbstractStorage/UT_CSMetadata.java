/*
 * Checks that two user metadata values written together to one cloud folder key read back
 * consistent while the test thread is interrupted at random. Each iteration puts both counters,
 * reads them back and compares, then raises both by 10.
 */
package com.lorsalix.backuphelper.TestCase.AbstractStorage;

import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.Random;

public class UT_CSMetadata
{
    public static String CONTENT_LENGTH = "contentlength";
    public static String VALID_SIZE     = "validsize";

    public static void doUnitTest(TestTool tt)
    {
        ASCloudStorage  asCloudStorage  = new ASCloudStorage();
        String          m_strObjectKey  = "testMetadata/";
        long            lCL             = 0;
        long            lVS             = 0;

        // The interrupter stops itself once this thread is no longer alive.
        new ThreadInterrupt(Thread.currentThread(), tt).start();

        for( int i = 0 ; i < 1000000 ; i++ )
        {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(0);
            metadata.addUserMetadata(CONTENT_LENGTH, String.valueOf(lCL));
            metadata.addUserMetadata(VALID_SIZE, String.valueOf(lVS));
            boolean bPut        = asCloudStorage.putFolderMetadata(m_strObjectKey, metadata);
            boolean bPutFail    = false;
            if( bPut == false )
            {
                bPutFail = true;
                // After a failed put both counters step back by 10 (never below 0), so the
                // readback may show either the old values or the ones the failed put still stored.
                lCL = Math.max( lCL - 10, 0 );
                lVS = Math.max( lVS - 10, 0 );
            }

            metadata = asCloudStorage.getMetadata(m_strObjectKey);
            if( metadata == null )
            {
                // Clears the interrupt flag and moves to the next iteration without changing the
                // counters.
                Thread.interrupted();
                continue;
            }
            long lCLTmp = Long.parseLong(metadata.getUserMetadata().get(CONTENT_LENGTH));
            long lVSTmp = Long.parseLong(metadata.getUserMetadata().get(VALID_SIZE));

            // Counters of 40 after a failed put of 50 accept a readback of (50, 50).
            if( (lCLTmp != lVSTmp || lCL != lCLTmp || lVS != lVSTmp) && (bPutFail == false || lCLTmp - lCL != 10 || lVSTmp - lVS != 10) )
            {
                tt.error("Crash at " + i + "." +
                         "origin value is (" + lCL + "," + lVS + ")." +
                         "meta value is (" + lCLTmp + "," + lVSTmp + ").");
                return;
            }

            if( i % 100 == 0 )
            {
                tt.print( String.valueOf(i) + "=(" + lCL + "," + lVS + ")" + "(" + lCLTmp + "," + lVSTmp );
            }

            lCL += 10;
            lVS += 10;
        }
    }

    // Randomly interrupts the given thread while it is alive.
    private static class ThreadInterrupt extends ThreadEx
    {
        private Thread  th;
        private TestTool tt;

        public ThreadInterrupt( Thread th, TestTool tt )
        {
            super("InterruptThread");
            this.th = th;
            this.tt = tt;
        }

        @Override
        public void run()
        {

            Random rand = new Random(System.currentTimeMillis());
            while( true )
            {
                Sleep(100);
                if( th == null || !th.isAlive() )
                {
                    return;
                }
                // nextInt may be negative, so the remainder runs from -199 to 199; only 0 fires,
                // about once per 200 checks.
                int nRandomID = rand.nextInt() % 200;
                if( nRandomID == 0 )
                {
                    th.interrupt();
                    tt.warning("Execute interrupt");
                }
            }

        }

    }
}
