/*
 * Exercises RAFileCloudEx as a random-access file. doUnitTest opens one file at a fixed relative
 * path in read-write mode, runs test2 through test5 in that order through the shared static m_file
 * and m_tt, and then closes it. test2 checks full reads against an in-memory mirror after each
 * write and flush, test3 checks sizes across write, truncate and append, and test4 repeats large
 * reads. test5 does not touch the file and checks BufferedInputStream mark and reset instead; the
 * random driver doMethod keeps its own model of the file length in m_lFileLength and compares tell
 * and getSize against it.
 */
package com.lorsalix.backuphelper.TestCase.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.RAFile.RAFileCloudEx;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Common.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Random;

public class UT_RAFileCloud
{

    private static String m_strFilePath = "Test/RAFile.data";
    private static String m_strBaseHead1 = "Header1";
    private static String m_strBaseData = "TestRAFileData";

    // 测试结果
    private static String[] m_hitName = { "read", "write", "setSize", "getSize", "seek", "tell", "flush" };
    /**
     * Attempt and success counters per operation, indexed like m_hitName (0 is read, 6 is flush);
     * doMethod fills them and test1 prints them.
     */
    private static int[] m_hitTotal = new int[7];
    private static int[] m_hitSuccess = new int[7];

    // 重要变量
    private static TestTool     m_tt;
    /**
     * Set in doUnitTest and cleared after close; once it is null, doMethod returns false.
     */
    private static RAFileCloudEx m_file;

    private static byte[]   m_buffer;
    /**
     * Number of 4-byte ints doMethod appends or reads in one step, so one step covers 40000 bytes.
     */
    private static int APPEND_TIMES = 10000;
    /**
     * doMethod's expected file length and pointer position in bytes; the append case writes from
     * here, and the other cases update it from tell or getSize.
     */
    private static long     m_lFileLength = 0;

    /**
     * Any file at Common.FILE_ROOT plus the same relative path is deleted before opening. Only a
     * failed open stops the run; the tests keep going after a reported error.
     */
    public static void doUnitTest(TestTool tt) {
        String strLocalFile = Common.FILE_ROOT + m_strFilePath;
        // 删除原有文件
        if ( new File(strLocalFile).exists() ) {
            new File(strLocalFile).delete();
        }

        m_tt = tt;
        m_file = new RAFileCloudEx();

        if ( !m_file.open( m_strFilePath, "rw" ) ) {
            tt.error("Open file failed!");
            return;
        }

        m_tt.print("Test 2 begin.");
        test2();
        m_tt.print("Test 2 end.");
        m_tt.print("");

        m_tt.print("Test 3 begin.");
        test3();
        m_tt.print("Test 3 end.");
        m_tt.print("");

        m_tt.print("Test 4 begin.");
        test4();
        m_tt.print("Test 4 end.");
        m_tt.print("");

        m_tt.print("Test 5 begin.");
        test5();
        m_tt.print("Test 5 end.");
        m_tt.print("");

        if ( !m_file.close() ) {
            tt.error("Close file failed!");
        }

        m_file = null;
    }

    /**
     * Makes 100 random doMethod calls, then prints the success/attempt count for each operation.
     */
    private static void test1() {
        // 随机执行文件操作，并统计各操作的成功次数
        int i;

        for ( i = 0; i < 100; ++i ) {
            doMethod(i + 1, 100);
        }

        m_tt.print("Test Result.");
        for ( i = 0; i < m_hitName.length; ++i ) {
            m_tt.print("        " + m_hitName[ i ] + ": " + m_hitSuccess[ i ] + "/" + m_hitTotal[ i ]);
        }
    }

    /**
     * Writes six strings at chosen offsets, including 262139, which starts 5 bytes before the 256
     * KiB mark and so crosses it. The mirror is sized to the end of the farthest write, 768*1024 +
     * 250 + 7 = 786689 bytes; the last offset, 250*1024 - 7, falls inside it.
     */
    private static void test2() {
        // Truncating first means every size seen in this test comes only from its own writes.
        m_file.setSize( 0 );

        String[]    arrData     = new String[] { "ab",  "cdefghijk",   "lmnopqrstuvw",         "xyz123456789", "0!@#$%^",      "1234567890"    };
        int[]       arrIndex    = new int[] { 0,    100,            4 * 64 * 1024 - 5,      4 * 64 * 1024 + 100,    768 * 1024 + 250  ,250 * 1024 - 7 };

        int nLength = arrIndex[ 4 ] + arrData[ 4 ].length();
        byte[] bytes = new byte[ nLength ];
        for ( int i = 0; i < arrData.length; ++i ) {
            m_tt.print("Write & Read Begin = " + i + "/" + arrData.length);
            // The mirror gets each string at the same offset the file gets it, so a full read can
            // be compared byte for byte.
            System.arraycopy( arrData[ i ].getBytes(), 0, bytes, arrIndex[ i ], arrData[ i ].length() );
            test2Internal( bytes, arrIndex[ i ], arrData[ i ].length() );
            m_tt.print("Write & Read End   =" + i + "/" + arrData.length);
        }

        m_tt.print("SetSize Begin");
        // The size and pointer after shrinking to 1000 bytes are only printed, not checked.
        m_file.setSize( 1000 );
        m_tt.print("File size is " + m_file.getSize());
        m_tt.print("File pointer is " + m_file.tell());
        m_tt.print("SetSize End");
    }

    /**
     * nOffset is both the file position and the index into bytes, so bytes must mirror the whole
     * file from position 0.
     */
    private static void test2Internal( byte[] bytes, int nOffset, int nSize ) {
        m_file.seek( nOffset );
        m_file.write( bytes, nOffset, nSize );

        // flush失败时，需要将上次写入的数据进行清零。
        // 这样才可以验证，上次写入要么成功（就不清零），要么失败（清零）。

        if ( nOffset > 0 ) {
            // The pointer is moved away from the written range before flush. Offset 100 seeks to
            // (long)77.0 = 77, and offset 0, whose product would be 0, seeks to 1000 instead.
            m_file.seek( (long)( nOffset * 0.77 ) );
        } else {
            m_file.seek( 1000 );
        }

        if ( !m_file.flush() ) {
            m_tt.error("Flush failed!");
            byte[] tmp = new byte[ nSize ];
            System.arraycopy( tmp, 0, bytes, nOffset, nSize );
        }
        m_tt.print("File size is " + m_file.getSize());
        m_tt.print("File pointer is " + m_file.tell());

        m_file.seek( 0 );
        // Reads the whole file from position 0; gaps between the written strings must read back as
        // zero to match the untouched zeros in the mirror.
        byte[] buffer = new byte[ (int)m_file.getSize() ];
        if ( m_file.read( buffer, 0, buffer.length ) == -1 ) {
            m_tt.error("Try to read failed!");
            return;
        }

        for ( int i = 0; i < buffer.length; ++i ) {
            if ( buffer[ i ] != bytes[ i ] ) {
                m_tt.error("Data error! In " + i);
                break;
            }
        }
        m_tt.print("Data correct.");
    }

    /**
     * Writes ints 1..1000 (4000 bytes), truncates to 2000 bytes, then writes ints 501..800 (1200
     * bytes). The expected 3200 bytes and the final check of ints 1..800 in order hold only if
     * setSize(2000) leaves the pointer at 2000, so that the second block continues right where the
     * truncated data ends.
     */
    private static void test3() {
        m_file.seek( 0 );
        byte[] buffer = new byte[4000];

        for ( int i = 0; i < 1000; ++i ) {
            System.arraycopy( int2bytes( i + 1 ), 0, buffer, i * 4, 4 );
        }

        m_file.write( buffer, 0, buffer.length );
        m_file.flush();
        // Length mismatches in this test are printed rather than reported as errors.
        if ( m_file.getSize() != 4000 ) {
            m_tt.print("File length error!");
        }

        m_file.setSize( 2000 );
        if ( m_file.getSize() != 2000 ) {
            m_tt.print("File length error!");
        }

        buffer = new byte[1200];
        for ( int i = 0; i < 300; ++i ) {
            System.arraycopy( int2bytes( i + 501 ), 0, buffer, i * 4, 4 );
        }

        m_file.write( buffer, 0, buffer.length );
        m_file.flush();
        if ( m_file.getSize() != 3200 ) {
            m_tt.print("File length error!");
        }

        int nFileLength = (int)m_file.getSize();
        buffer = new byte[ nFileLength ];
        m_file.seek( 0 );
        m_file.read( buffer, 0, buffer.length );
        for ( int i = 0; i < 800; ++i ) {
            byte[] bytesTmp = new byte[4];
            System.arraycopy( buffer, i * 4, bytesTmp, 0, 4 );
            if ( bytes2int( bytesTmp ) != i + 1 ) {
                m_tt.error("Data error in " + ( i + 1 ));
            }
        }
    }

    private static void test4() {
        // 测试超过64k的buffer写入，然后超过64k的buffer读出
        byte[] buffer = new byte[ 256 * 1024 ];
        m_file.seek( 0 );
        if ( m_file.write( buffer, 0, buffer.length ) == -1 ) {
            m_tt.error("Write data failed!");
            return;
        }
        m_tt.print("Write data success!");

        // Each of the 1000 passes seeks back to 0 and reads the full 256 KiB; only a -1 result is
        // reported, and the bytes themselves are not checked.
        for ( int i = 0; i < 1000; ++i ) {
            m_tt.print("Read data progress Begin = " + i + "/1000");
            m_file.seek( 0 );
            if ( m_file.read( buffer, 0, buffer.length ) == -1 ) {
                m_tt.error("Read data failed in index " + i + ".");
            }
            m_tt.print("Read data progress End   = " + i + "/1000");
        }
    }

    /**
     * Fills 256 KiB so that each 4-byte word encodes its own byte offset (0, 4, 8, ...). Odd
     * passes use the full array, and even pass i uses a prefix scaled by (i + 3)/(i + 60): pass 0
     * gives (int)(262144 * 0.05) = 13107 bytes, and the ratio approaches 1 in later passes.
     */
    private static void test5() {
        byte[] data = new byte[256 * 1024];
        for ( int i = 0; i < data.length; i += 4 ) {
            System.arraycopy( int2bytes( i ), 0, data, i, 4 );
        }

        for ( int i = 0; i < 1000; ++i ) {
            int nWriteLength = data.length;
            if ( i % 2 == 0 ) {
                nWriteLength = (int)( nWriteLength * ( (float)( i + 3 ) / ( i + 60 ) ) );
            }

            byte[] bytes = new byte[ nWriteLength ];
            System.arraycopy( data, 0, bytes, 0, bytes.length );

            m_tt.print("Test stream mark and reset begin = " + i + "/1000");
            test5Internal( bytes );
            m_tt.print("Test stream mark and reset end   = " + i + "/1000");
        }
    }

    /**
     * Reads the same stream three times through mark and reset. The mark limit and the buffer size
     * are both 256 KiB, which is at least data.length, so reset stays valid however much a pass
     * has read.
     */
    private static void test5Internal( byte[] data ) {
        try {
            InputStream is = new ByteArrayInputStream( data, 0, data.length );

            InputStream is1 = new BufferedInputStream( is, 256 * 1024 );

            is1.mark( 256 * 1024 );

            for ( int i = 0; i < 3; ++i ) {
                byte[] buffer = new byte[2048];

                int nOffset = 0;
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                while ( true ) {
                    int nReadLength = is1.read( buffer );
                    if ( nReadLength == -1 ) {
                        break;
                    }

                    os.write( buffer, 0, nReadLength );
                    nOffset += nReadLength;

                    // Pass i stops once more than (2.5 - i)/3 of the data has been read, about
                    // 83%, 50% and 17%. When each read returns 2048 bytes a pass overshoots: with
                    // 13107 bytes, pass 0 stops at 12288 because 10240 is still below 10922.5.
                    if ( nOffset > data.length * ( 2.5 - i ) / 3. ) {
                        break;
                    }
                }

                // reset rewinds to the mark at position 0, so every pass must produce a prefix of
                // data, which is checked byte by byte below.
                is1.reset();
                byte[] dataReset = os.toByteArray();

                if ( nOffset != dataReset.length ) {
                    m_tt.error("Write data size is wrong!");
                }

                for ( int j = 0; j < dataReset.length; ++j ) {
                    if ( data[ j ] != dataReset[ j ] ) {
                        m_tt.error("InputStream data wrong in " + i + ", " + j + ".");
                        // Setting i to 3 also ends the outer pass loop after the first mismatch.
                        i = 3;
                        break;
                    }
                }
            }
        } catch ( Exception e ) {
            m_tt.error("Throw exception.");
        }
    }

    private static void test6() {
    }

    private static void download() {

    }

    /**
     * Picks one of the seven operations at random and counts the attempt. A success is counted for
     * read, write, getSize, tell and flush when their checks pass, while setSize and seek count
     * attempts only. Returns false only when no file is open.
     */
    private static boolean doMethod( int nCurr, int nTotal ) {
        if ( m_file == null ) {
            return false;
        }

        int[] scope = { 0, 6 };
        int nIndex = randomNumber( scope[ 0 ], scope[ 1 ] );
        m_tt.print("Complete = " + (nCurr) + "/" + nTotal + ", " + m_hitName[ nIndex ]);
        ++m_hitTotal[ nIndex ];
        int nReadValue, nWriteValue;
        boolean b;
        switch ( nIndex ) {
            case 0: // read && seek
                if ( m_lFileLength != m_file.tell() ) {
                    m_tt.error("FileLength not equal tell()!");
                }
                m_lFileLength = m_file.tell();

                // Reading needs at least APPEND_TIMES ints, 40000 bytes, already written.
                if ( m_lFileLength < APPEND_TIMES * 4 ) {
                    m_tt.print("Haven't write data?");
                    break;
                }

                // Relies on the write case having stored the value k at byte 4k. nEnd is the model
                // length in ints minus APPEND_TIMES, the last start that still leaves 10000 ints
                // to read, and nStart lies up to 40000 ints below it, clamped at 0. With 80000
                // bytes: 20000 ints, nEnd 10000 and nStart 0, so reading starts at a random value
                // in 0..10000.
                int nEnd = (int)(m_lFileLength / 4 - APPEND_TIMES);
                int nStart = nEnd - APPEND_TIMES * 4;
                if ( nStart < 0 ) {
                    nStart = 0;
                }
                nReadValue = 0;
                if ( nEnd != nStart ) {
                    nReadValue = randomNumber( nStart, nEnd );
                }

                m_file.seek( nReadValue * 4 );
                b = true;
                for ( int i = 0; i < APPEND_TIMES; ++i ) {
                    int n = readInt();
                    if ( n != nReadValue++ ) {
                        m_tt.error("read() data error!");
                        m_tt.error("From " + (nReadValue - i) + " to " + ( nReadValue - i + APPEND_TIMES - 1 ) + " in " + nReadValue);
                        b = false;
                        break;
                    }
                }

                if ( b ) {
                    ++m_hitSuccess[ nIndex ];
                }

                break;
            case 1: // write && seek
                // Appends APPEND_TIMES ints from the model length, each equal to its own index in
                // the file, so the sequence stays continuous across appends; from 40000 bytes it
                // writes the values 10000 to 19999.
                m_file.seek( m_lFileLength );

                nWriteValue = (int)( m_lFileLength / 4 );
                b = true;

                for ( int i = 0; i < APPEND_TIMES; ++i, ++nWriteValue ) {
                    if ( !writeInt( nWriteValue ) ) {
                        b = false;
                        break;
                    }
                }

                if ( b ) {
                    // After the loop, nWriteValue is one past the last value written, so four
                    // times it is the expected end position.
                    if ( nWriteValue * 4 != m_file.tell() ) {
                        m_tt.error("write() size not equal tell()!");
                    } else {
                        ++m_hitSuccess[ nIndex ];
                    }

                    m_lFileLength = m_file.tell();
                }
                break;
            case 2: // setSize
                break;
            case 3: // getSize
                long l = m_file.getSize();
                // -1 is treated as a failed call: no success is counted and the model stays
                // unchanged.
                if ( l != -1 ) {
                    if ( l != m_file.tell() ) {
                        m_tt.error("getSize() not equal tell()!");
                    } else {
                        ++m_hitSuccess[ nIndex ];
                        m_lFileLength = l;
                    }
                }
                break;
            case 4: // seek
                break;
            case 5: // tell
                l = m_file.tell();
                if ( l != -1 ) {
                    if ( l != m_file.getSize() ) {
                        m_tt.error("tell() not equal getSize()!");
                    } else {
                        ++m_hitSuccess[ nIndex ];
                        m_lFileLength = l;
                    }
                }
                break;
            case 6: // flush
                b = m_file.flush();
                if ( b ) {
                    ++m_hitSuccess[ nIndex ];
                    m_lFileLength = m_file.tell();
                }
                break;
            default:
                m_tt.print("FUCK!");
                break;
        }

        return true;
    }

    /**
     * Returns -1 when fewer than 4 bytes come back.
     */
    private static int readInt() {
        byte[] bytes = new byte[4];
        if ( m_file.read( bytes, 0, bytes.length ) != bytes.length ) {
            return -1;
        }

        return bytes2int( bytes );
    }

    private static boolean writeInt( int n ) {
        byte[] bytes = new byte[4];
        bytes = int2bytes( n );
        if ( bytes == null ) {
            return false;
        }

        if ( m_file.write( bytes, 0, bytes.length ) != bytes.length ) {
            return false;
        }

        return true;
    }

    /**
     * Returns null instead of throwing when AlgoConv fails; writeInt turns that null into false.
     */
    private static byte[] int2bytes( int n ) {
        byte[] bytes = new byte[4];
        try {
            AlgoConv.int2bytes( n, bytes, 0, bytes.length );
        } catch ( Exception e ) {
            bytes = null;
        }

        return bytes;
    }

    /**
     * Conversion exceptions are swallowed and yield -1.
     */
    private static int bytes2int( byte[] bytes ) {
        int nValue = -1;
        try {
            nValue = AlgoConv.bytes2int( bytes, 0, bytes.length );
        } catch ( Exception e ) {

        }

        return nValue;
    }

    /**
     * Returns a value in [bStart, bEnd] when 0 <= bStart <= bEnd. For 2 and 6, nextInt(7) gives
     * 0..6, % 5 gives 0..4, and adding 2 gives 2..6. bEnd must be at least 0, because nextInt
     * needs a positive bound.
     */
    private static int randomNumber(int bStart, int bEnd)
    {
        int max = bEnd;
        int min = bStart;
        Random random = new Random();

        int s = random.nextInt( max + 1 ) % ( max - min + 1 ) + min;
        return s;
    }

    /**
     * Deletes a file or a directory tree depth first, and returns false at the first entry that
     * cannot be deleted.
     */
    private static boolean deleteDir( File dir ) {
        if ( dir.isDirectory() ) {
            String[] children = dir.list();
            for ( int i = 0; i < children.length; ++i ) {
                boolean success = deleteDir( new File(dir, children[i]) );
                if ( !success ) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
