/*
 * Stress-tests a storage file opened through a cloud session. For 100 rounds it writes a
 * 561737-byte file in random chunks, then reads it back twice and checks every byte. The byte at
 * each absolute position p holds (byte)p, so rewriting any region after a random seek or
 * truncation reproduces the same content, and the reader can check a byte from its position alone.
 * Each as_file_* helper returns only after its ASFile call succeeds. One file handle can carry
 * over between phases and rounds, and it is randomly closed and reopened along the way.
 */
package com.lorsalix.backuphelper.TestCase.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionCallBack;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Math.RandomLCG;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.TestCase.UnitTest;

import java.util.UUID;

public class UT_AbstractStorageDataWriteRead
{
    /**
     * Single generator shared by every random draw in the test: chunk sizes, seek offsets, and the
     * 1% and 50% choices.
     */
    static RandomLCG s_randomLCG = new RandomLCG();

    /**
     * Callers use the result both as a probability (random() < 0.01) and as a scale for offsets
     * and sizes (random() * x).
     */
    public static double random()
    {
        return s_randomLCG.randomDouble();
    }

    // The as_file_* helpers retry the storage call until it succeeds.
    public static ASFile as_file_open(ASSession session, ASFileDesc descFile)
    {
        ASFile file;

        // A null from open is retried at once with no pause, so this spins until the session
        // yields a handle.
        while( true )
        {
            file = session.open(descFile);
            if( file != null )
            {
                return file;
            }
        }
    }

    public static boolean as_file_close( ASFile file )
    {
        // Retries close with no delay until it reports true, so the returned value is always true.
        while( true )
        {
            if( file.close() )
            {
                return true;
            }
        }
    }

    /**
     * Sums partial reads until exactly nSize bytes have arrived. The offset passed on grows by the
     * bytes already read, so after a short read of 40 out of 100 bytes the next call asks for the
     * remaining 60 at offset nOffset + 40.
     */
    public static long as_file_read( ASFile file, byte buf[], long nOffset, long nSize )
    {
        long lTotalReaded = 0;
        while( true )
        {
            long lReaded = file.read(buf, nOffset + lTotalReaded, nSize - lTotalReaded);
            // A zero or negative count is treated as a passing failure: the loop pauses 10 ms and
            // asks again for the same remainder.
            if( lReaded > 0 )
            {
                lTotalReaded += lReaded;
                if( lTotalReaded == nSize )
                {
                    return lTotalReaded;
                }
            }
            else
            {
                try
                {
                    // An interrupt during the pause is swallowed and the retry goes on.
                    Thread.sleep(10);
                } catch (Exception e){}
            }
        }
    }

    /**
     * Works like as_file_read but for writing: partial writes are summed until nSize bytes are
     * accepted, and a non-positive result waits 10 ms before retrying the rest.
     */
    public static long as_file_write( ASFile file, byte buf[], long nOffset, long nSize )
    {
        long lTotalWrite = 0;
        while( true )
        {
            long lWrite = file.write(buf, nOffset + lTotalWrite, nSize - lTotalWrite);
            if( lWrite > 0 )
            {
                lTotalWrite += lWrite;
                if( lTotalWrite == nSize )
                {
                    return lTotalWrite;
                }
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                } catch (Exception e){}
            }
        }
    }

    public static boolean as_file_seek( ASFile file, long lOffset, ASFile.SEEK_TYPE seek_type )
    {
        // Retries with no pause until seek reports true.
        while( true )
        {
            if( file.seek( lOffset, seek_type) )
            {
                return true;
            }
        }
    }

    public static long as_file_tell( ASFile file )
    {
        while( true )
        {
            long lFilePointer = file.tell();
            // -1 marks a failed query; any other value, including 0, is returned as the pointer.
            if( lFilePointer != -1 )
            {
                return lFilePointer;
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                } catch (Exception e){}
            }
        }
    }

    public static boolean as_file_flush( ASFile file )
    {
        while( true )
        {
            // Retries after a 10 ms pause until flush reports true.
            if( file.flush() )
            {
                return true;
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                } catch (Exception e){}
            }
        }
    }

    public static boolean as_file_setSize( ASFile file, long lFileSize )
    {
        while( true )
        {
            // Retries after a 10 ms pause until setSize reports true.
            if( file.setSize( lFileSize ) )
            {
                return true;
            }
            else
            {
                try
                {
                    Thread.sleep(10);
                } catch (Exception e){}
            }
        }
    }

    public static long as_file_getSize( ASFile file )
    {
        while( true )
        {
            long lFileSize = file.getSize();
            // -1 marks a failed size query; 0 is a valid size and is returned.
            if( lFileSize == -1 )
            {
                try
                {
                    Thread.sleep(10);
                } catch (Exception e){}
            }
            else
            {
                return lFileSize;
            }
        }
    }

    /**
     * Setup runs initialize, createSession, begin in that order. A failure at any step releases
     * what was already acquired (session, then AS) and ends with a warning rather than an error.
     * The rounds run only after begin succeeds.
     */
    public static void doUnitTest(TestTool tt)
    {
        // Set to true to print progress for each chunk in the write and read loops.
        boolean bPrintSubProgress   = false;
        UUID    uuid                = UUID.randomUUID();

        ASDesc asDesc = new ASDesc();
        asDesc.reset();

        ASSessionDesc desc = new ASSessionDesc();
        desc.reset();

        // A fresh UUID gives each run its own folder, so this run's DataWriteRead.dat does not
        // collide with files from earlier runs.
        desc.strRootPath    = "ASDataWriteReadTest/" + uuid.toString() + "/";
        desc.method         = ASSessionDesc.METHOD.CLOUD;
        desc.acb            = new MySessionCallBack();
        desc.strCachePath   = UnitTest.strRootPath;

        tt.print("Path = " + uuid.toString());

        AS as = new AS();
        if( !as.initialize(asDesc) )
        {
            tt.warning("ASDataWriteRead:Network error when initialize AS!");
        }
        else
        {
            ASSession session = as.createSession(desc);
            if( session == null )
            {
                as.release();
                tt.warning("ASDataWriteRead:Network error when create session!");
            }
            else
            {
                if( !session.begin() )
                {
                    as.releaseSession(session);
                    as.release();
                    tt.warning("ASDataWriteRead:Network error when begin session!");
                }
                else
                {
                    ASFile  file = null;
                    // Each round writes the whole file, checks the pointer and size, then verifies
                    // the contents. A failed step gives up the round with continue, which still
                    // advances t.
                    for( int t = 0 ; t < 100 ; t++ )
                    {
                        tt.print("Total Progress Begin = " + String.valueOf(t) + "/" + String.valueOf(100));
                        // file is null on the first round or after the last round closed it;
                        // otherwise the open handle is reused and rewound to 0.
                        if( file == null )
                        {
                            ASFileDesc descFile       = new ASFileDesc();
                            descFile.reset();

                            descFile.fr.bWrite        = true;
                            descFile.fr.bRead         = true;
                            // Read-write access with neither shared read nor shared write
                            // requested.
                            descFile.fr.bSharedRead   = false;
                            descFile.fr.bSharedWrite  = false;
                            descFile.strFileName      = "DataWriteRead.dat";
                            file                      = as_file_open(session, descFile);
                        }
                        else
                        {
                            if( !as_file_seek(file, 0, ASFile.SEEK_TYPE.BEGIN) )
                            {
                                as_file_close(file);
                                file = null;
                                tt.warning("ASDataWriteRead:Network error when seek file for write!");
                                continue;
                            }
                        }

                        if( file == null )
                        {
                            tt.warning("ASDataWriteRead:Network error when open file for write!");
                            continue;
                        }

                        // Each random event (seek, flush, resize) can fire at most 10 times per
                        // write phase.
                        int     nWriteSeekRemainTimes   = 10;
                        int     nWriteFlushTimes        = 10;
                        int     nWriteResizeTimes       = 10;
                        boolean bExistError             = false;
                        // x is where the next chunk belongs and must match the file pointer;
                        // 561737 is the target length of the file.
                        for( int x = 0 ; x < 561737 ; )
                        {
                            if( bPrintSubProgress )
                            {
                                tt.print("\tWrite Progress Begin = " + String.valueOf(x));
                            }

                            // Chunk length is 1 to 177 bytes: with random() = 0.5, 32768 % 177 =
                            // 23, plus 1 gives 24. It is clipped so the final chunk ends exactly
                            // at 561737.
                            int nWriteSize = (int)(random() * (1 << 16)) % 177 + 1;
                            if( nWriteSize > 561737 - x )
                            {
                                nWriteSize = 561737 - x;
                            }

                            byte[]  buf = new byte[nWriteSize];
                            for( int y = 0 ; y < nWriteSize ; y++ )
                            {
                                // Each byte holds the low 8 bits of its absolute file position;
                                // position 300 gets (byte)300 = 44.
                                buf[y]  = (byte)(x + y);
                            }

                            if( as_file_write(file, buf, 0, buf.length) != buf.length )
                            {
                                // bExistError tells the code after the loop to close the handle
                                // and skip the rest of the round.
                                bExistError = true;
                                tt.warning("ASDataWriteRead:Network error when write data!");
                                break;
                            }

                            x += nWriteSize;

                            // Seeks are skipped once x reaches 561737, so the loop can exit with
                            // the pointer at the end. Roughly 1 chunk in 100 triggers one.
                            if( x != 561737 && nWriteSeekRemainTimes != 0 && random() < 0.01 )
                            {
                                if( random() < 0.5 )
                                {
                                    // Seeks back from the end by up to x bytes. After an earlier
                                    // backward seek the file may be longer than x, so the new
                                    // position comes from the real size: size 1000 and nOffset 300
                                    // give x = 700, and tell must agree.
                                    int nOffset = (int)(random() * x);
                                    if( !as_file_seek(file, -nOffset, ASFile.SEEK_TYPE.END) )
                                    {
                                        bExistError = true;
                                        tt.warning("ASDataWriteRead:Network error when seek by end!");
                                        break;
                                    }
                                    x   = (int)as_file_getSize(file) - nOffset;
                                    if( as_file_tell(file) != x )
                                    {
                                        bExistError = true;
                                        tt.error("ASDataWriteRead:File pointer seek by end for write error!");
                                        break;
                                    }
                                }
                                else
                                {
                                    // Moves to a random position before x; writing resumes there
                                    // and rewrites the same pattern bytes.
                                    int nOffset = (int)(random() * x);
                                    if( !as_file_seek(file, nOffset, ASFile.SEEK_TYPE.BEGIN) )
                                    {
                                        bExistError = true;
                                        tt.warning("ASDataWriteRead:Network error when seek by begin!");
                                        break;
                                    }
                                    x   = nOffset;
                                    if( as_file_tell(file) != x )
                                    {
                                        bExistError = true;
                                        tt.error("ASDataWriteRead:File pointer seek by begin for write error!");
                                        break;
                                    }
                                }
                                nWriteSeekRemainTimes--;
                            }

                            // Flush does not move the pointer, so x stays valid and no end-of-file
                            // guard is needed.
                            if( nWriteFlushTimes != 0 && random() < 0.01 )
                            {
                                if( !as_file_flush(file) )
                                {
                                    bExistError = true;
                                    tt.warning("ASDataWriteRead:Network error when write flush!");
                                    break;
                                }
                                nWriteFlushTimes--;
                            }

                            if( x != 561737 && nWriteResizeTimes != 0 && random() < 0.01 )
                            {
                                // Truncates to 73% of the current size and keeps writing at the
                                // new end: a 10000-byte file becomes 7300 bytes and x = 7300. The
                                // explicit seek puts the pointer at the new end so it matches x.
                                int nNewSize = (int)(as_file_getSize(file) * 0.73);
                                if( !as_file_setSize(file, nNewSize) )
                                {
                                    bExistError = true;
                                    tt.warning("ASDataWriteRead:Network error when write setSize!");
                                    break;
                                }
                                x   = nNewSize;

                                if( !as_file_seek(file, nNewSize, ASFile.SEEK_TYPE.BEGIN) )
                                {
                                    bExistError = true;
                                    tt.warning("ASDataWriteRead:Network error when write seek!");
                                    break;
                                }
                                nWriteResizeTimes--;
                            }

                            if( bPrintSubProgress )
                            {
                                tt.print("\tWrite Progress End = " + String.valueOf(x));
                            }
                        }

                        // A failure in the write loop drops the handle, so the next round opens
                        // the file again.
                        if( bExistError )
                        {
                            as_file_close(file);
                            file    = null;
                            continue;
                        }

                        // The write loop ends with x = 561737, so the pointer and the size must
                        // both equal it. Every chunk is clipped to that length, so the file never
                        // grows past it.
                        if( as_file_tell(file) != 561737 )
                        {
                            tt.error("ASDataWriteRead:File pointer is not at FILE_SIZE! FilePointer = " + String.valueOf(as_file_tell(file)) + " FileSize = " + String.valueOf(as_file_getSize(file)) + " FILE_SIZE = " + String.valueOf(561737));
                            as_file_close(file);
                            file    = null;
                            continue;
                        }

                        if( as_file_getSize(file) != 561737 )
                        {
                            tt.error("ASDataWriteRead:File size is not FILE_SIZE! FileSize = " + String.valueOf(as_file_getSize(file)) + " FILE_SIZE = " + String.valueOf(561737));
                            as_file_close(file);
                            file    = null;
                            continue;
                        }

                        // Half the time the file is closed and reopened for reading, which checks
                        // that the data survives a close; otherwise the same handle is rewound. If
                        // close fails the handle is kept, and the next round rewinds it.
                        if( random() < 0.5 )
                        {
                            if( !session.close(file) )
                            {
                                tt.warning("ASDataWriteRead:Network error when close write file!");
                                continue;
                            }
                            file = null;
                        }

                        if( file == null )
                        {
                            ASFileDesc descFile       = new ASFileDesc();
                            descFile.reset();

                            descFile.fr.bWrite        = true;
                            descFile.fr.bRead         = true;
                            descFile.fr.bSharedRead   = false;
                            descFile.fr.bSharedWrite  = false;
                            descFile.strFileName      = "DataWriteRead.dat";
                            file                      = as_file_open(session, descFile);
                        }
                        else
                        {
                            if( !as_file_seek(file, 0, ASFile.SEEK_TYPE.BEGIN) )
                            {
                                as_file_close(file);
                                file = null;
                                tt.warning("ASDataWriteRead:Network error when seek file for read!");
                                continue;
                            }
                        }

                        if( file == null )
                        {
                            tt.warning("ASDataWriteRead:Network error when open file for read!");
                            continue;
                        }

                        // Separate budgets of 10 each for random seeks, flushes and truncations
                        // during the read phase.
                        int nReadSeekRemainTimes    = 10;
                        int nReadFlushTimes         = 10;
                        int nReadResizeTimes        = 10;
                        bExistError                 = false;

                        // A size other than 561737 at this point skips both read passes and ends
                        // the round through the error path.
                        if( as_file_getSize(file) != 561737 )
                        {
                            tt.error("ASDataWriteRead:File size error! FileSize = " + String.valueOf(as_file_getSize(file)) + " FILE_SIZE = " + String.valueOf(561737));
                            bExistError  = true;
                        }

                        if( !bExistError )
                        {
                            // First pass reads in order, in blocks of up to 262144 bytes: 561737
                            // bytes arrive as 262144, 262144 and 37449. Each byte must equal
                            // (byte) of its position.
                            for( int x = 0 ; x < as_file_getSize(file) ; )
                            {
                                if( bPrintSubProgress )
                                {
                                    tt.print("\tRead Progress Begin(Simple) = " + String.valueOf(x));
                                }

                                byte[] buf = new byte[262144];

                                // The request is clipped to the bytes between the pointer and the
                                // end, so the last block is short.
                                long lReaded = as_file_read(file, buf, 0, Math.min(buf.length, as_file_getSize(file) - as_file_tell(file)));
                                if( lReaded >= 0 )
                                {
                                    for( int y = 0 ; y < lReaded ; y++ )
                                    {
                                        if( buf[y] != (byte)(x + y) )
                                        {
                                            tt.error("ASDataWriteRead:File read simple data error! Correct value = " + String.valueOf((byte)(x + y)) + "(" + String.valueOf(x + y) + ") Current Value = " + String.valueOf(buf[y]) + "(" + String.valueOf(y) + ")");
                                            bExistError  = true;
                                            break;
                                        }
                                    }

                                    if( bExistError )
                                    {
                                        break;
                                    }

                                    x += lReaded;
                                    if( bPrintSubProgress )
                                    {
                                        tt.print("\tRead Progress End(Simple) = " + String.valueOf(x));
                                    }
                                }
                                else
                                {
                                    bExistError = true;
                                    tt.warning("ASDataWriteRead:Network error when read!");
                                    break;
                                }

                            }

                            // Rewinds to position 0 for the second pass.
                            if( !as_file_seek( file, 0, ASFile.SEEK_TYPE.BEGIN) )
                            {
                                bExistError = true;
                                tt.warning("ASDataWriteRead:Network error when seek read simple!");
                            }

                            if( !bExistError )
                            {
                                // Second pass reads random chunks of 1 to 177 bytes, mixed with
                                // random seeks, flushes and truncations. The size is fetched on
                                // each iteration because a truncation shrinks it.
                                for( int x = 0 ; x < as_file_getSize(file) ; )
                                {
                                    if( bPrintSubProgress )
                                    {
                                        tt.print("\tRead Progress Begin = " + String.valueOf(x));
                                    }

                                    int nReadSize = (int)(random() * (1 << 16)) % 177 + 1;
                                    if( nReadSize > as_file_getSize(file) - x )
                                    {
                                        nReadSize = (int)as_file_getSize(file) - x;
                                    }

                                    byte[] buf = new byte[nReadSize];
                                    // With the pointer at x this equals buf.length, because
                                    // nReadSize was already clipped to the bytes that remain.
                                    long lNeedRead = Math.min(buf.length, as_file_getSize(file) - as_file_tell(file));
                                    if( as_file_read(file, buf, 0, lNeedRead) == lNeedRead )
                                    {
                                        for( int y = 0 ; y < buf.length ; y++ )
                                        {
                                            if( buf[y] != (byte)(x + y) )
                                            {
                                                tt.error("ASDataWriteRead:File read data error! Correct value = " + String.valueOf((byte)(x + y)) + "(" + String.valueOf(x + y) + ") Current Value = " + String.valueOf(buf[y]) + "(" + String.valueOf(y) + ")");
                                                bExistError = true;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        bExistError = true;
                                        tt.warning("ASDataWriteRead:Network error when read!");
                                        break;
                                    }

                                    if( bExistError )
                                    {
                                        break;
                                    }

                                    x   += nReadSize;

                                    if( nReadSeekRemainTimes != 0 && random() < 0.01 )
                                    {
                                        if( random() < 0.5 )
                                        {
                                            // The negative offset nOffset - size, taken from the
                                            // end, lands at absolute position nOffset: size 561737
                                            // and nOffset 1000 give -560737.
                                            int nOffset = (int)(random() * x);
                                            if( !as_file_seek(file, nOffset - as_file_getSize(file), ASFile.SEEK_TYPE.END) )
                                            {
                                                bExistError = true;
                                                tt.warning("ASDataWriteRead:Network error when seek by end!");
                                                break;
                                            }
                                            x   = nOffset;
                                            if( as_file_tell(file) != x )
                                            {
                                                bExistError = true;
                                                tt.error("ASDataWriteRead:File pointer seek by end for read error!");
                                                break;
                                            }
                                        }
                                        else
                                        {
                                            int nOffset = (int)(random() * x);
                                            if( !as_file_seek(file, nOffset, ASFile.SEEK_TYPE.BEGIN) )
                                            {
                                                bExistError = true;
                                                tt.warning("ASDataWriteRead:Network error when seek by begin!");
                                                break;
                                            }
                                            x   = nOffset;
                                            if( as_file_tell(file) != x )
                                            {
                                                bExistError = true;
                                                tt.error("ASDataWriteRead:File pointer seek by begin for read error!");
                                                break;
                                            }
                                        }
                                        nReadSeekRemainTimes--;
                                    }

                                    if( nReadFlushTimes != 0 && random() < 0.01 )
                                    {
                                        if( !as_file_flush(file) )
                                        {
                                            bExistError = true;
                                            tt.warning("ASDataWriteRead:Network error when read flush!");
                                            break;
                                        }
                                        nReadFlushTimes--;
                                    }

                                    if( nReadResizeTimes != 0 && random() < 0.01 )
                                    {
                                        // Truncates to 73% and restarts the read at position 0.
                                        // The kept prefix still holds the pattern, so checking
                                        // carries on: 561737 * 0.73 = 410068.01 becomes 410068.
                                        // The next round's write phase restores the full length.
                                        int nNewSize = (int)(as_file_getSize(file) * 0.73);
                                        if( !as_file_setSize(file, nNewSize) )
                                        {
                                            bExistError = true;
                                            tt.warning("ASDataWriteRead:Network error when read setSize!");
                                            break;
                                        }
                                        x   = 0;

                                        if( !as_file_seek(file, 0, ASFile.SEEK_TYPE.BEGIN) )
                                        {
                                            bExistError = true;
                                            tt.warning("ASDataWriteRead:Network error when read seek!");
                                            break;
                                        }
                                        nReadResizeTimes--;
                                    }

                                    if( bPrintSubProgress )
                                    {
                                        tt.print("\tRead Progress End = " + String.valueOf(x));
                                    }
                                }
                            }
                        }

                        // Read failures or mismatches drop the handle so the next round reopens
                        // it.
                        if( bExistError )
                        {
                            as_file_close(file);
                            file    = null;
                            continue;
                        }

                        // Random close, so some rounds start by reopening the file and others
                        // reuse the open handle.
                        if( random() < 0.5 )
                        {

                            if( !session.close(file) )
                            {
                                tt.warning("ASDataWriteRead:Network error when close read file!");
                                continue;
                            }
                            file = null;
                        }

                        tt.print("Total Progress End = " + String.valueOf(t) + "/" + String.valueOf(100));
                    }

                    // Teardown runs in reverse order of setup: end the session, release it, then
                    // release AS.
                    session.end(true);
                    as.releaseSession(session);
                    as.release();
                }
            }
        }
    }


    /**
     * Session callback whose two hooks do nothing but return true.
     */
    public static class MySessionCallBack implements ASSessionCallBack
    {

        @Override
        public boolean onSessionSuccess(ASSession session) {
            return true;
        }

        @Override
        public boolean onSessionFailed(ASSession session) {
            return true;
        }
    }

}
