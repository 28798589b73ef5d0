/*
 * Measures cloud storage throughput by uploading a run of generated blocks as separate objects,
 * then fetching objects under a parent path and comparing each byte by byte with freshly rebuilt
 * data. doUnitTest stores the TestTool and a new ASCloudStorage in static fields that every helper
 * uses, so it must run before any of them. Each block's content depends only on its index, so the
 * read pass can regenerate the expected bytes instead of keeping them in memory. Each pass prints
 * its rate in KB/s.
 */
package com.lorsalix.backuphelper.TestCase.CloudStorage;

import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class UT_DataTransfer
{
    private static ASCloudStorage       m_cs;
    private static TestTool             m_tt;

    public static void doUnitTest(TestTool tt)
    {
        m_tt = tt;
        m_cs = new ASCloudStorage();

        // 单文件上传写入、读取速度
        int nDataTotal = 20 * 1024 * 1024;
        // With 20 MB in total and 256 KB blocks, each pass handles 20 * 1024 / 256 = 80 objects,
        // named by the parent path followed by an index from 0 to 79.
        int nBlockSize = 256 * 1024;

        testWrite("transfer5/256KB/", nDataTotal, nBlockSize);
        testRead("transfer/256KB/", nDataTotal, nBlockSize);
    }



    private static void testWrite(String strParentPath, int nDataTotal, int nBlockSize)
    {
        String  strFilePath;
        byte[]  bytes;
        // The timer spans the whole loop, so the reported rate includes building the data as well
        // as the uploads.
        long    lStartTime      = Util.GetSystemRunTime();

        for (int i = 0; i < nDataTotal / nBlockSize; ++i) {
            // nBlockSize / 4 ints of four bytes each make exactly nBlockSize bytes: 65536 ints
            // fill a 262144-byte block.
            bytes       = buildData(i, nBlockSize / 4);
            strFilePath = strParentPath + i;
            write(strFilePath, bytes);
        }

        long    lEndTime    = Util.GetSystemRunTime();
        double  lTotalTime  = (lEndTime - lStartTime) / 1000;
        m_tt.print("BLOCK transfer write speed is " + nDataTotal / 1024 / lTotalTime + "KB/s");
    }

    private static void testRead(String strParentPath, int nDataTotal, int nBlockSize)
    {
        String  strFilePath;
        byte[]  bytes;
        long    lStartTime  = Util.GetSystemRunTime();

        for (int i = 0; i < nDataTotal / nBlockSize; ++i) {
            // Rebuilds the bytes that testWrite generates for index i and uses them as the
            // expected content.
            bytes       = buildData(i, nBlockSize / 4);
            strFilePath = strParentPath + i;
            read(strFilePath, bytes);
        }

        long    lEndTime    = Util.GetSystemRunTime();
        double  lTotalTime  = (lEndTime - lStartTime) / 1000;
        m_tt.print("BLOCK transfer read speed is " + nDataTotal / 1024 / lTotalTime + "KB/s");
    }



    /**
     * Fills nSize consecutive ints starting at nStart, four bytes each, so block 3 holds 3, 4, 5
     * and so on, and neighbouring blocks share most values but start at different ones.
     */
    private static byte[] buildData(int nStart, int nSize)
    {
        byte[] bytes    = new byte[nSize * 4];
        for (int i = 0; i < nSize; ++i) {
            System.arraycopy(int2bytes(nStart + i), 0, bytes, i * 4, 4);
        }
        return bytes;
    }



    // 功能描述：int类型转byte数组
    private static byte[] int2bytes (int n) {
        // Little-endian order puts the lowest byte first, so 258 becomes 2, 1, 0, 0.
        byte[] bytes = new byte[4];
        try {
            bytes[0] = (byte) ((n >> 0) & 0xff);
            bytes[1] = (byte) ((n >> 8) & 0xff);
            bytes[2] = (byte) ((n >> 16) & 0xff);
            bytes[3] = (byte) ((n >> 24) & 0xff);
        } catch (Exception e) {
            bytes = null;
        }
        return bytes;
    }



    private static void write(String strFilePath, byte[] bytes)
    {
        // A failed upload is only printed, and the calling loop goes on with the next block.
        boolean bRet =  m_cs.putFile(strFilePath, bytes);
        if (bRet == false)
            m_tt.print("write failure. " + strFilePath);
    }

    private static void read(String strFilePath, byte[] bytes)
    {
        boolean bRet = false;
        CSObject object = m_cs.getObject(strFilePath);
        if (object != null) {
            bRet = true;
            try {
                // The result buffer is sized from the object's declared content length, and
                // 2048-byte chunks are copied into it at a running offset.
                byte[] result = new byte[(int) object.getObjectMetadata().getContentLength()];

                int nOffset         = 0;
                int nReadLength     = 0;
                byte[] buffer       = new byte[2048];
                while ((nReadLength = object.getContent().read(buffer)) != -1) {
                    System.arraycopy(buffer, 0, result, nOffset, nReadLength);
                    nOffset += nReadLength;
                }

                // Only the first differing byte is reported for each object, and the comparison
                // stops there.
                for (int i = 0; i < result.length; ++i) {
                    if (bytes[i] != result[i]) {
                        m_tt.print("File content error! Filename is " + strFilePath);
                        break;
                    }
                }
            } catch (Exception e) {
                bRet = false;
            }
        }

        // A null object or an exception while reading counts as a read failure; the exception
        // clears bRet after it was set.
        if (bRet == false)
            m_tt.print("read failure. " + strFilePath);
    }
}
