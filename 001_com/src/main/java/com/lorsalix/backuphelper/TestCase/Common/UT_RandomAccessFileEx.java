/*
 * Exercises RAFileLocal, built with a cache size of 17, through three phases on scratch files
 * under UnitTest.strRootPath, and deletes those files at the end. The first phase writes 23-byte
 * sections one byte at a time in three interleaved passes, with zero padding. The second phase
 * rewrites the same file with inverted values and reads each section back. The third phase writes
 * runs of bytes at random offsets. Each phase writes byte p of its file as p % 255, or 255 minus
 * that in the second phase, and checkFile checks that rule after the phase closes the file. One
 * RAFileLocal instance is reopened and closed for every file.
 */
package com.lorsalix.backuphelper.TestCase.Common;

import com.lorsalix.backuphelper.Base.Algo.AlgoReset;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.Math.RandomLCG;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.TestCase.UnitTest;

import java.io.File;

public class UT_RandomAccessFileEx
{
    /**
     * Reads the file in 64 KB chunks and compares each byte with its absolute position modulo 255,
     * or 255 minus that when bInverse is set, so position 300 must hold 45, or 210 when inverted.
     * After reporting the first open, content or close failure it returns false; it returns true
     * only if every byte matches, and an empty file passes.
     */
    public static boolean checkFile(TestTool tt, String strFileName, boolean bInverse)
    {
        RAFileLocal file = new RAFileLocal();

        if (!file.open(strFileName, "r")) {
            tt.error("Open file failed!");
            return false;
        }

        int         nCurrentIndex   = 0;
        byte[]      buf             = new byte[65536];
        int         nReaded;

        // A read result of -1 marks the end, and nCurrentIndex carries the absolute position
        // across chunks.
        while (true) {
            nReaded = file.read(buf, 0, buf.length);
            if (nReaded == -1)
                break;

            if (bInverse) {
                for (int x = 0; x < nReaded; x++) {
                    if (buf[x] != (byte)(255 - ((nCurrentIndex+x) % 255))) {
                        tt.error("File content error!");
                        return false;
                    }
                }
            } else {
                for (int x = 0; x < nReaded; x++) {
                    if (buf[x] != (byte)((nCurrentIndex + x) % 255)) {
                        tt.error("File content error!");
                        return false;
                    }
                }
            }

            nCurrentIndex += nReaded;
        }

        if (!file.close()) {
            tt.error("Close file failed!");
            return false;
        }

        return true;
    }

    public static void doUnitTest(TestTool tt)
    {
        String          strFilePrefix           = UnitTest.strRootPath + "file_";
        String          strRandomFilePrefix     = UnitTest.strRootPath + "randomfile_";
        String          strFilePostfix          = ".txt";

        // The cache size 17 and the section size 23 share no factor, so section edges fall at
        // shifting points relative to multiples of the cache size.
        int             nCacheSize              = 17;                                                   // 缓存大小

        int             nFileCount              = 1;                                                    // 测试文件数
        // With a scaler of 1 this gives 100 sections and 1000 random runs; larger scalers shrink
        // both by integer division.
        int             nSectionCount           = 100 / tt.getTestScaler();
        int             nSectionSize            = 23;
        int             nJumpSectionTimes       = 3;

        int             nRandomTimes            = 1000 / tt.getTestScaler();
        double          dContinueReadOdds       = 0.999;
        double          dContinueWriteOdds      = 0.999;

        RandomLCG       randomLCG               = new RandomLCG();
        TreeSetEx<String> listFile              = new TreeSetEx<>();

        RAFileLocal     file                    = new RAFileLocal(nCacheSize);
        byte[]          buf                     = new byte[nSectionSize];
        boolean         bContinue               = true;
        String          strFileName;

        // 顺序写文件测试
        for (int x = 0; x < nFileCount; x++) {
            // 准备测试文件
            strFileName = strFilePrefix + String.valueOf(x) + strFilePostfix;
            // Deleting the file first lets the zero-size checks below hold.
            new File(strFileName).delete();

            // 打开测试文件
            if (!file.open(strFileName, "rw")) {
                tt.error("Open file failed!");
                break;
            }
            listFile.add(strFileName);

            // 检查初始长度
            if (file.tell() != 0) {
                tt.error("File tell error!");
                break;
            }
            if (file.getSize() != 0) {
                tt.error("File getSize error!");
                break;
            }

            // Each of the three passes fills one 23-byte slot in every 69-byte group; 69 is
            // nJumpSectionTimes * nSectionSize, written as a literal in lOffset.
            for (int y = 0; y < nJumpSectionTimes; y++) {
                if (!file.seek(0)) {
                    tt.error("File seek error!");
                    bContinue = false;
                    break;
                }

                for (int z = 0; z < nSectionCount; z++) {
                    // Skipping y slots from the current position reaches the slot that this pass
                    // fills. Pass 0 writes slot 0 and pads slots 1 and 2 with zeros, pass 1 writes
                    // slot 1 and pads slot 2, and pass 2 writes slot 2 with no padding.
                    if (!file.seek(file.tell()+y*nSectionSize)) {
                        tt.error("File seek error!");
                        bContinue = false;
                        break;
                    }

                    // 写入数据
                    long lOffset    = z * 69 + y * nSectionSize;
                    int c;
                    for (c = 0; c < nSectionSize; c++) {
                        // c + lOffset is the absolute position of the byte, so the stored value is
                        // the position % 255 that checkFile expects; for z = 2 and y = 1 the
                        // section starts at 2 * 69 + 23 = 161.
                        buf[c%buf.length] = (byte)((c + lOffset) % 255);
                        if (file.write(buf, c % buf.length, 1) != 1) {
                            tt.error("File write error!");
                            bContinue = false;
                            break;
                        }
                    }

                    // 清空缓存值，保证后续的Write不会和之前的冲突
                    AlgoReset.resetBytes(buf, (byte)0);

                    // 此处写0，填充为下次准备的空间
                    for (c = 0; c < nJumpSectionTimes-y-1; c++) {
                        // Each padding write must cover exactly one section, so the buffer length
                        // has to equal the section size.
                        Assert.AST(buf.length == nSectionSize);
                        long lBytesWrote = file.write(buf, 0, buf.length); // 留出空位
                        if (lBytesWrote != nSectionSize) {
                            tt.error("File write error!");
                            bContinue = false;
                            break;
                        }
                    }
                    // After the data and the padding, tell must sit at the end of the group,
                    // lOffset + (3 - y) * 23 = (z + 1) * 69, in every pass.
                    if (!bContinue)
                        break;

                    // 检查tell值
                    if (file.tell() != lOffset+(nJumpSectionTimes-y)*nSectionSize) {
                        tt.error("File write or tell error!");
                        bContinue = false;
                        break;
                    }
                }

                // 检查文件长度
                if (file.getSize() != nSectionCount*nSectionSize*nJumpSectionTimes) {
                    // Later passes only overwrite bytes, so after every pass the size stays at
                    // nSectionCount groups of 69 bytes, which is 6900 with 100 sections.
                    tt.error("File size error!");
                    bContinue = false;
                    break;
                }
                if (!bContinue)
                    break;
            }

            if (!file.close()) {
                tt.error("Close file failed!");
                break;
            }

            // Every zero written as padding has been overwritten by a later pass, so the closed
            // file must follow the position rule throughout.
            if (!checkFile(tt, strFileName, false))
                break;
            if (!bContinue)
                break;
        }

        // 检查顺序写文件
        for (int x = 0; x < nFileCount; x++) {
            // 准备测试文件
            strFileName = strFilePrefix + String.valueOf(x) + strFilePostfix;
            // Checks each file again through a fresh open, apart from the handle that wrote it.
            if (!checkFile(tt, strFileName, false))
                break;
        }

        // 顺序读写文件测试
        for (int x = 0; x < nFileCount; x++) {
            // 准备测试文件
            strFileName = strFilePrefix + String.valueOf(x) + strFilePostfix;

            // 打开测试文件
            if (!file.open(strFileName, "rw")) {
                tt.error("Open file failed!");
                break;
            }
            listFile.add(strFileName);

            // 检查初始长度
            if (file.tell() != 0) {
                tt.error("File tell error!");
                break;
            }

            // 对每个段进行操作
            for (int y = 0; y < nJumpSectionTimes; y++) {
                // The first phase's file is reopened without being deleted, and the same
                // three-pass layout now overwrites each byte with 255 - position % 255.
                if (!file.seek(0)) {
                    tt.error("File seek error!");
                    bContinue = false;
                    break;
                }

                for (int z = 0; z < nSectionCount; z++) {
                    if (!file.seek(file.tell() + y * nSectionSize)) {
                        tt.error("File seek error!");
                        bContinue = false;
                        break;
                    }

                    // 写入数据
                    long lOffset = z * 69 + y * nSectionSize;
                    int c;
                    for (c = 0; c < nSectionSize; c++) {
                        // The inverted value for position 161 is 255 - 161 = 94.
                        buf[c % buf.length] = (byte)(255 - (c + lOffset) % 255);
                        if (file.write(buf, c % buf.length, 1) != 1) {
                            tt.error("File write error!");
                            bContinue = false;
                            break;
                        }
                    }

                    // 清空缓存值，保证后续的Write不会和之前的冲突
                    AlgoReset.resetBytes(buf, (byte) 0);

                    // 此处写0，填充为下次准备的空间
                    for (c = 0; c < nJumpSectionTimes-y-1; c++) {
                        Assert.AST(buf.length == nSectionSize);
                        long lBytesWrote = file.write(buf, 0, buf.length); // 留出空位
                        if (lBytesWrote != nSectionSize) {
                            tt.error("File write error!");
                            bContinue = false;
                            break;
                        }
                    }
                    if (!bContinue)
                        break;

                    // 检查tell值
                    if (file.tell() != lOffset+(nJumpSectionTimes-y)*nSectionSize) {
                        tt.error("File write or tell error!");
                        bContinue = false;
                        break;
                    }

                    // 重新跳回去读
                    if (!file.seek(file.tell()-(nJumpSectionTimes-y)*nSectionSize)) {
                        tt.error("File seek error!");
                        bContinue = false;
                        break;
                    }

                    // The preceding seek moved back from (z + 1) * 69 to lOffset, so the 23 bytes
                    // read here are the ones just written, and lOffsetTemp is their start
                    // position.
                    long lOffsetTemp = file.tell();
                    if (file.read(buf, 0, nSectionSize) != nSectionSize) {
                        tt.error("File read failed!");
                        bContinue = false;
                        break;
                    }
                    for (c = 0; c < nSectionSize; c++) {
                        if (buf[c] != (byte)(255 - (c + lOffsetTemp) % 255)) {
                            tt.error("File content error!");
                            bContinue = false;
                            break;
                        }
                    }

                    // 跳回去
                    if (!file.seek((nJumpSectionTimes - y) * nSectionSize + lOffset)) {
                        tt.error("File seek error!");
                        bContinue = false;
                        break;
                    }
                }

                // 检查文件长度
                if (file.getSize() != nSectionCount*nSectionSize*nJumpSectionTimes) {
                    tt.error("File size error!");
                    bContinue = false;
                    break;
                }
                if (!bContinue)
                    break;
            }

            if (!file.close()) {
                tt.error("Close file failed!");
                break;
            }

            // An inverse-mode check confirms that the three passes replaced every value left by
            // the first phase.
            if (!checkFile(tt, strFileName, true))
                break;
            if (!bContinue)
                break;
        }

        // 随机读写文件测试
        for (int x = 0; x < nFileCount; x++) {
            // 准备测试文件
            strFileName = strRandomFilePrefix + String.valueOf(x) + strFilePostfix;
            // The random file starts empty, so the first offset drawn below is a fraction of size
            // 0, which is 0.
            new File(strFileName).delete();

            // 打开测试文件
            if (!file.open(strFileName, "rw")) {
                tt.error("Open file failed!");
                break;
            }
            listFile.add(strFileName);

            // 检查初始长度
            if (file.tell() != 0) {
                tt.error("File tell error!");
                break;
            }
            if (file.getSize() != 0) {
                tt.error("File getSize error!");
                break;
            }

            // 随机访问文件
            boolean bIsWriteMode = true;
            for (int y = 0; y < nRandomTimes; y++) {
                // The offset is a fraction of the current size, so each run starts inside the
                // written data or at its end, and the file grows without gaps.
                long lOffset = (long)(randomLCG.randomFloat() * file.getSize());
                if (!file.seek(lOffset)) {
                    tt.error("File seek failed!");
                    bContinue = false;
                    break;
                }

                if (bIsWriteMode) { // 写模式
                    while (true) {
                        // Each byte again holds its absolute position % 255, so overwriting
                        // earlier bytes under the same rule keeps the whole file consistent for
                        // checkFile.
                        buf[0] = (byte)(lOffset % 255);

                        if (file.write(buf, 0, 1) != 1) {
                            tt.error("File write failed!");
                            bContinue = false;
                            break;
                        }
                        lOffset++;

                        // A run goes on until a draw exceeds 0.999, so runs are usually long and
                        // can extend past the old end of the file.
                        if (randomLCG.randomFloat() > dContinueWriteOdds) {
                            break;
                        }
                    }
                } else { // 读模式
                    int z = 0;
                    while (lOffset < file.getSize()) {
                        if (file.read(buf, 0, 1) != 1) {
                            tt.error("File read failed!");
                            bContinue = false;
                            break;
                        }
                        lOffset++;
                        if (buf[z] != (byte)(lOffset%255)) {
                            tt.error("File read content error!");
                            bContinue = false;
                            break;
                        }

                        if (randomLCG.randomFloat() < dContinueReadOdds) {
                            break;
                        }

                        z++;
                    }
                }
                if (!bContinue)
                    break;
            }

            if (!file.close()) {
                tt.error("Close file failed!");
                break;
            }

            // The final check reads the whole random file with the non-inverted rule.
            if (!checkFile(tt, strFileName, false))
                break;
            if (!bContinue)
                break;
        }

        // Each name was added right after a successful open, so files from phases that broke off
        // early are deleted too; a failed delete is reported and does not stop the loop.
        for (String strFile : listFile) {
            try {
                if (new File(strFile).delete() == false) {
                    tt.error("Delete test file failed!");
                }
            } catch (Exception e) {
                tt.error("Delete test file failed!");
            }
        }
    }
}
