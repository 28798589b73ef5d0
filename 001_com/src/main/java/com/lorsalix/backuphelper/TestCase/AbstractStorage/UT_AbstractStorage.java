/*
 * Unit tests for the abstract storage layer, run against a real session rather than mocks.
 * initService prepares one user directory per client through a local session and then starts a
 * storage service. releaseService stops that service and removes the directories again.
 * doUnitTest(TestTool) starts ClientThread workers, and each one runs the full file and directory
 * test over a server-method session rooted in its own user directory. Each check reports failures
 * through TestTool.error and carries on, except where a file cannot be opened; that case releases
 * the AS object and returns early.
 */
package com.lorsalix.backuphelper.TestCase.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASEnumCallBack;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASService;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASServiceDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionCallBack;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Test.TestTool;
import com.lorsalix.backuphelper.TestCase.UnitTest;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds only static members, so the client count and the thread array are shared by every caller
 * in the process.
 */
public class UT_AbstractStorage
{
    static private int              m_nClientCount  = 1;         // Server最多支持2连接，所以这个数量不能超过2
    /**
     * Sized once from m_nClientCount when the class is loaded, so changing the count later at run
     * time does not resize this array.
     */
    static private ClientThread[]   m_threadClients = new ClientThread[m_nClientCount];

    //
    // 单元测试
    //
    static public ASService initService(TestTool tt, ANAddress addrService) {
        // Stays null unless both AS initialization and session creation succeed. Once a session
        // exists, the service object is returned even if its initialize or begin call reported an
        // error.
        ASService service = null;

        // A local session straight on UnitTest.strRootPath is used to reset the per-client
        // directories before any client connects through the service.
        ASDesc descAS = new ASDesc();
        descAS.reset();
        ASSessionDesc descSession = new ASSessionDesc();
        descSession.reset();
        // LOCAL here, while ClientThread uses SERVER; the directories must exist on disk before a
        // client session rooted in "userN/" is opened.
        descSession.method   = ASSessionDesc.METHOD.LOCAL;
        descSession.strRootPath = UnitTest.strRootPath;

        AS as = new AS();
        if(!as.initialize(descAS)) {
            tt.error("AS initialize failed!");
        }
        else {
            // On failure the AS object is released at once, because no session exists to end.
            ASSession session = as.createSession(descSession);
            if(null == session) {
                tt.error("AS createSession failed!");
                as.release();
            }
            else {
                // A failed begin is only reported; the remove and create calls below still run on
                // the same session.
                if(!session.begin()) {
                    tt.error("AS session begin failed!");
                }

                // Removal is done first with its result ignored, so a directory left over from an
                // earlier run is cleared, and a missing one does not count as an error.
                for(int x = 0; x < m_nClientCount; x++) {
                    session.removePath("user"+x+"/", true, true);
                }
                // Creates "user0/" up to "user{m_nClientCount-1}/"; with the count at 1 that is
                // only "user0/".
                for(int x = 0; x < m_nClientCount; x++) {
                    if(!session.createPath("user"+x+"/", true)) tt.error("AS session createPath failed!");
                }

                // Ending the local session comes before the service starts, so the service sees
                // the finished directory layout.
                if(!session.end(true)) {
                    tt.error("AS session end failed!");
                }

                // nMaxConnCount is fixed at 2, which is the limit the m_nClientCount field comment
                // refers to; addrService is passed only as the opaque userobj.
                ASServiceDesc descASService = new ASServiceDesc();
                descASService.nMaxConnCount = 2;
                descASService.strRootPath = UnitTest.strRootPath;
                descASService.nMaxDownloadSpeed = 1000;
                descASService.nMaxUploadSpeed = 1000;
                descASService.userobj = addrService;

                // initialize must come before begin; both results are only reported, and the
                // service is returned either way.
                service = new ASService();
                if(!service.initialize(descASService)) {
                    tt.error("service initialize failed");
                }
                if(!service.begin()) {
                    tt.error("service begin failed");
                }
            }
        }

        // Callers must check for null before handing this to releaseService, which dereferences
        // the service without a check.
        return service;
    }
    /**
     * Reverses initService: it ends and releases the given service, then opens a fresh local
     * session to delete each "userN/" directory. It returns true once that cleanup session was
     * created and the steps were attempted, even if some steps logged errors; it returns false
     * only when AS initialization or session creation fails.
     */
    static public boolean releaseService(TestTool tt, ASService service) {
        // Stays false unless the cleanup session is created.
        boolean bReturn = false;

        if(!service.end()) {
            tt.error("service end failed");
        }
        if(!service.release()) {
            tt.error("service release failed");
        }

        // The same LOCAL descriptor set-up as in initService, so cleanup works directly on the
        // root path and does not go through the stopped service.
        ASDesc descAS = new ASDesc();
        descAS.reset();
        ASSessionDesc descSession = new ASSessionDesc();
        descSession.reset();
        descSession.method = ASSessionDesc.METHOD.LOCAL;
        descSession.strRootPath = UnitTest.strRootPath;

        AS as = new AS();
        if(!as.initialize(descAS)) {
            tt.error("AS initialize failed!");
        }
        else {
            ASSession session = as.createSession(descSession);
            if(null == session) {
                tt.error("AS createSession failed!");
                as.release();
            }
            else {
                if(!session.begin()) {
                    tt.error("AS session begin failed!");
                }

                // Unlike initService, a failed removal is reported here, because each directory is
                // expected to exist after a run.
                for(int x = 0; x < m_nClientCount; x++) {
                    if(!session.removePath("user"+x+"/", true, true)) {
                        tt.error("AS session createPath failed!");
                    }
                }

                if(!session.end(true)) {
                    tt.error("AS session end failed!");
                }

                // Set after cleanup is attempted, so it means the session existed, not that every
                // removal succeeded.
                bReturn = true;
            }
        }

        return bReturn;
    }
    /**
     * Runs the storage test sequence on one session built from the given descriptors: file write,
     * read, seek, tell and size; existence checks; move, copy, resize; repeated
     * truncate-and-append integrity; then directory create, exist, enumerate, move, copy and
     * remove. Each section removes what it created so the next one starts clean. A failed open
     * releases the AS object and returns, which skips the rest, including session end.
     */
    static public void doUnitTest(TestTool tt, ASDesc descAS, ASSessionDesc descSession) {

        // The test scaler divides the work; with a scaler of 1 each append round writes 100000
        // ints, and with 10 it writes 10000.
        final int WRITE_APPEND_TIMES = 100000 / tt.getTestScaler();

        AS as = new AS();
        if(!as.initialize(descAS)) {
            tt.error("AS Initialize failed!");
        }
        else {

            ASSession s = as.createSession(descSession);
            if(null == s) {
                tt.error("AS session Create failed!");
                as.release();
            }
            else {

                // A failed begin is reported but the tests still run on the session.
                if(!s.begin()) {
                    tt.error("AS session Begin failed!");
                }

                //
                // 测试文件读写，Seek，GetSize能功能
                //
                ASFileDesc descFile = new ASFileDesc();
                // reset clears the descriptor; the same descFile object is then reused with
                // changed flags and names in every later section.
                descFile.reset();
                descFile.strFileName = "asfile.txt";
                // Read and write both enabled, so the file can be written, rewound and read back
                // through one handle.
                descFile.fr.bWrite  = true;
                descFile.fr.bRead   = true;
                ASFile file = s.open(descFile);
                byte[] buf;
                AtomicBoolean abExist;
                if(null != file) {

                    // A 7-byte pattern 0,1,...,6 is written four times, giving a 28-byte file. The
                    // same buffer and pattern are reused by the later sections.
                    buf = new byte[7];
                    int x, y;
                    for(x = 0; x < buf.length; x++) {
                        buf[x] = (byte)x;
                    }

                    // 写文件
                    for(x = 0; x < 4; x++) {
                        // write returns the count written; any short write is treated as a
                        // failure.
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS file Write failed!");
                        }
                    }

                    // Seek到文件头
                    if(!file.seek(0, ASFile.SEEK_TYPE.BEGIN)) {
                        // Rewinds to offset 0 so the reads below start at the first copy of the
                        // pattern.
                        tt.error("AS Seek failed!");
                    }

                    // 验证文件正确性
                    for(x = 0; x < 4; x++) {

                        // The buffer is filled with 0xFF before each read, so old pattern bytes
                        // left in it cannot pass the content check.
                        for(y = 0; y < buf.length; y++) buf[y] = (byte)0xFF;
                        if(file.read(buf, 0, buf.length) != buf.length) {
                            tt.error("AS file Read failed!");
                        }

                        boolean bBreak = false;
                        for(y = 0; y < buf.length; y++) {
                            if(buf[y] != (byte)y) {
                                tt.error("AS file Read content error!");
                                bBreak = true;
                                break;
                            }
                        }

                        if(bBreak) break;
                    }

                    // 验证Tell
                    if(file.tell() != 4*7) {
                        // After four 7-byte reads the position must be 28 (4*7), which confirms
                        // that reads advance the position.
                        tt.error("AS file Tell error!");
                    }

                    // 验证GetSize
                    if(file.getSize() != 4*7) {
                        // Size is checked on the open handle here; the session-level getFileSize
                        // check below repeats it after close.
                        tt.error("AS file GetSize error!");
                    }

                    // 关闭文件
                    file.close();

                    // 验证文件是存在
                    abExist = new AtomicBoolean();
                    // The boolean result says whether the query itself worked; whether the file
                    // exists comes back through abExist. Both are checked.
                    if(!s.existFile(descFile.strFileName, abExist)) {
                        tt.error("AS session ExistFile operation failed!");
                    }
                    else if(!abExist.get()) {
                        tt.error("AS session ExistFile failed!");
                    }
                    // The negative case checks that a name never created reports false, using the
                    // same AtomicBoolean.
                    if(!s.existFile("HelloWorld.txt", abExist)) {
                        tt.error("AS session ExistFile operation error!");
                    }
                    else if(abExist.get()) {
                        tt.error("AS session ExistFile failed!");
                    }


                    // 测试文件大小
                    AtomicLong alFileSize = new AtomicLong();
                    // Run after close, so the 28 bytes must already be visible through the session
                    // and not only through the handle.
                    if(!s.getFileSize(descFile.strFileName, alFileSize)) {
                        tt.error("AS session GetFileSize access failed!");
                    }
                    else if(alFileSize.get() != 4*7) {
                        tt.error("AS session GetFileSize error!");
                    }

                    // 删除文件
                    if(!s.removeFile(descFile.strFileName, true)) {
                        // After removal, existFile must return true with abExist false.
                        tt.error("AS session RemoveFile failed!");
                    }
                    if(!s.existFile(descFile.strFileName, abExist)) {
                        tt.error("AS session RemoveFile or ExistFile access failed!");
                    }
                    else if(abExist.get()) {
                        tt.error("AS session RemoveFile or ExistFile failed!");
                    }
                }
                else {
                    tt.error("AS session Open file failed!");
                    as.release();
                    return;
                }

                //
                // 测试文件的移动
                //
                ASFileDesc descFileDst;
                // Write-only open of the same name; the file was removed above, so it starts empty
                // here.
                descFile.fr.bWrite  = true;
                descFile.fr.bRead   = false;
                descFile.strFileName = "asfile.txt";
                // buf and abExist were assigned only inside the earlier success branch. They count
                // as definitely assigned here only because every failure branch returns.
                file = s.open(descFile);
                if(null != file) {

                    int x;
                    for(x = 0; x < buf.length; x++) {
                        buf[x] = (byte)x;
                    }

                    // 写文件
                    for(x = 0; x < 4; x++) {
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS session Write file failed!");
                        }
                    }

                    // 关闭文件
                    file.close();

                    // 移动到asfile.txt.bak
                    descFileDst = descFile.clone();
                    // The destination name is the source plus ".bak", opened read-only for the
                    // check.
                    descFileDst.strFileName = descFileDst.strFileName + ".bak";
                    descFileDst.fr.bRead = true;
                    descFileDst.fr.bWrite= false;

                    // The file is closed before the move; the source handle is not open during the
                    // operation.
                    if(!s.moveFile(descFile.strFileName, descFileDst.strFileName, true)) {
                        tt.error("AS session MoveFile failed!");
                    }

                    // 打开重命名的文件，验证正确性
                    ASFile filedst = s.open(descFileDst);
                    // The moved file must keep the 28 bytes and the same pattern.
                    if(null != filedst) {

                        // buf.length * 4 is 7 * 4 = 28.
                        if(filedst.getSize() != buf.length * 4) {
                            tt.error("AS file GetSize failed!");
                        }

                        // The same fill, read and compare loop as the first section, stopping at
                        // the first bad chunk so one fault produces one error.
                        for(x = 0; x < 4; x++) {

                            // 将buffer赋值一个与目标内容不同的值
                            for(int y = 0; y < buf.length; y++) buf[y] = (byte)0xFF;

                            // 读文件
                            if(filedst.read(buf, 0, buf.length) != buf.length) {
                                // Only the moved file is removed here, because after a move the
                                // source name should no longer exist.
                                tt.error("AS file error!");
                            }

                            // 验证正确性
                            boolean bBreak = false;
                            for(int y = 0; y < buf.length; y++) {
                                if(buf[y] != (byte)y) {
                                    tt.error("AS session MoveFile failed!");
                                    bBreak = true;
                                    break;
                                }
                            }

                            if(bBreak) break;
                        }

                        // 关闭文件
                        filedst.close();

                        // 删除文件
                        if(!s.removeFile(descFileDst.strFileName, true)) {
                            tt.error("AS session RemoveFile failed!");
                        }
                    }
                    else {
                        tt.error("AS session Open file failed!");
                        as.release();
                        return;
                    }
                }
                else {
                    tt.error("AS session Open file failed!");
                    as.release();
                    return;
                }

                //
                // 测试文件的拷贝
                //
                descFile.fr.bWrite  = true;
                // The copy section reuses descFileDst from the move section. The compiler accepts
                // this only because the move section returns on every path that skips its
                // assignment.
                descFile.fr.bRead = false;
                descFile.strFileName = "asfile.txt";
                file = s.open(descFile);
                if(null != file) {
                    int x;
                    for(x = 0; x < buf.length; x++) {
                        buf[x] = (byte) x;
                    }

                    // 写文件
                    for(x = 0; x < 4; x++) {
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS session Write file failed!");
                        }
                    }

                    // 关闭文件
                    file.close();

                    // 拷贝到asfile.txt.bak
                    descFileDst.fr.bRead  = true;
                    // The name is set from descFile again, so it gives "asfile.txt.bak" whatever
                    // descFileDst held before.
                    descFileDst.fr.bWrite = false;
                    // The source and destination names match the move test, but here both files
                    // should exist afterwards.
                    descFileDst.strFileName = descFile.strFileName + ".bak";
                    // The source is closed before the copy, as with the move.
                    if(!s.copyFile(descFile.strFileName, descFileDst.strFileName, true)) {
                        tt.error("AS session CopyFile failed!");
                    }

                    // 打开拷贝的文件，验证正确性
                    ASFile filedst = s.open(descFileDst);
                    if(null != filedst) {

                        // The copy must be 28 bytes, matching the source.
                        if(filedst.getSize() != buf.length * 4) {
                            tt.error("AS file GetSize failed!");
                        }

                        for(x = 0; x < 4; x++) {

                            // 将buffer赋值一个与目标内容不同的值
                            for(int y = 0; y < buf.length; y++) buf[y] = (byte)0xFF;

                            // 读文件
                            if(filedst.read(buf, 0, buf.length) != buf.length) {
                                tt.error("AS file error!");
                            }

                            // 验证正确性
                            boolean bBreak = false;
                            for(int y = 0; y < buf.length; y++) {
                                if(buf[y] != (byte)y) {
                                    tt.error("AS session MoveFile failed!");
                                    bBreak = true;
                                    break;
                                }
                            }

                            if(bBreak) break;
                        }

                        // 关闭文件
                        filedst.close();

                        // 删除文件
                        if(!s.removeFile(descFile.strFileName, true)) {
                            tt.error("AS session RemoveFile failed!");
                        }
                        if(!s.removeFile(descFileDst.strFileName, true)) {
                            tt.error("AS session RemoveFile failed!");
                        }
                    }
                    else {
                        tt.error("AS session Open file failed!");
                        as.release();
                        return;
                    }
                }
                else {
                    tt.error("AS session Open file failed!");
                    as.release();
                    return;
                }

                //
                // 测试变长文件的读写
                //
                descFile.fr.bRead  = true;
                // Read and write, because this section resizes the file and then reads it back.
                descFile.fr.bWrite = true;
                descFile.strFileName = "asfile.data";
                file = s.open(descFile);
                if(null != file) {
                    int x, y;
                    // 写文件
                    for(x = 0; x < 4; x++) {
                        // buf is not refilled here, so these writes use whatever the last verified
                        // read left in it: the 0..6 pattern when the copy check passed.
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS write file failed!");
                        }
                    }

                    // 修改文件长度
                    if(!file.setSize(100)) {
                        // Growing the file from 28 to 100 bytes must keep the first 28 bytes; the
                        // read-back below checks only those.
                        tt.error("AS file SetSize failed!");
                    }
                    // getSize right after setSize on the same handle must report the new length.
                    if(file.getSize() != 100) {
                        tt.error("AS file SetSize or GetSize error!");
                    }

                    // Seek至文件头
                    if(!file.seek(0, ASFile.SEEK_TYPE.BEGIN)) {
                        tt.error("AS file Seek to begin failed!");
                    }

                    // 验证文件是否合法
                    for(x = 0; x < 4; x++) {

                        // Reads the four 7-byte chunks (bytes 0 to 27) that were written before
                        // the resize.
                        for(y = 0; y < buf.length; y++) buf[y] = (byte)0xFF;
                        if(file.read(buf, 0, buf.length) != buf.length) {
                            tt.error("AS file Read failed!");
                        }

                        boolean bBreak = false;
                        for(y = 0; y < buf.length; y++) {
                            if(buf[y] != (byte)y) {
                                tt.error("AS file Read data error!");
                                bBreak = true;
                                break;
                            }
                        }

                        if(bBreak) break;
                    }

                    // 将文件扩展至1048576
                    long lBigSize = 1024 * 1024;
                    // 1024 * 1024 = 1048576 bytes, to exercise growth well past the written data.
                    if(!file.setSize(lBigSize)) {
                        tt.error("AS file SetSize to big file failed!");
                    }
                    if(file.getSize() != lBigSize) {
                        tt.error("AS file GetSize error when the file size is big!");
                    }

                    // 关闭文件
                    if(!file.close()) {
                        tt.error("AS file Close failed!");
                    }

                    // 删除文件
                    if(!s.removeFile(descFile.strFileName, true)) {
                        tt.error("AS session RemoveFile failed!");
                    }

                }
                else {
                    tt.error("AS Open file failed!");
                    as.release();
                    return;
                }

                //
                // 测试文件的Append功能
                // 重点测试一下断点续传的写入完整性
                //
                int nWriteValue = 0;
                // Each round reopens the file, cuts it back to a random shorter length and appends
                // more ints, so a resumed write must continue the same sequence. With a scaler of
                // 1 there are 1000 rounds.
                for(int x = 0; x < 1000/tt.getTestScaler(); x++)
                {
                    tt.print("Complete = " + x + " / " + 1000/tt.getTestScaler());

                    // Exclusive access (no shared read or write) for the append handle.
                    descFile.fr.bWrite = true;
                    descFile.fr.bRead = true;
                    descFile.fr.bSharedWrite = false;
                    descFile.fr.bSharedRead = false;
                    descFile.strFileName = "asfileappend.data";

                    // The file is removed only in the first round, with the result ignored, so the
                    // run starts from an empty file and later rounds build on it.
                    if(0 == x) {
                        s.removeFile(descFile.strFileName, true);
                    }
                    // Reopens with both flags on; the verify step below turns bWrite off, so both
                    // are set again each round.
                    file = s.open(descFile);
                    if(null != file) {
                        //************************************************
                        //   测试Append功能
                        //************************************************

                        if(!file.seek(file.getSize(), ASFile.SEEK_TYPE.BEGIN)) {
                            // Positions at the current end, so round 0 appends to whatever exists
                            // after the removal.
                            tt.error("AS file Seek failed!");
                        }
                        // Later rounds first shrink the file, which simulates a partial write that
                        // has to be resumed.
                        if(0 != x) {
                            // 随机调整文件长度
                            long lNewSize = (long)((Math.random() * 0.08 + 0.90) * file.getSize());
                            // The new size is 90% to 98% of the current size. Rounding down to a
                            // multiple of 4 keeps a whole number of 4-byte ints; for example
                            // 400000 bytes times 0.95 gives 380000.
                            lNewSize = lNewSize / 4 * 4;
                            // The next value to write equals the number of ints kept, so 380000
                            // bytes gives 95000 and the sequence continues with no gap or repeat.
                            nWriteValue = (int)(lNewSize / 4);

                            // The file is cut before the seek, and the seek goes to the new end,
                            // so writing starts exactly at lNewSize.
                            if(!file.setSize(lNewSize)) {
                                tt.error("AS file SetSize failed!");
                            }
                            if(!file.seek(lNewSize, ASFile.SEEK_TYPE.BEGIN)) {
                                tt.error("AS file Seek failed!");
                            }
                        }

                        // 写入值
                        int nOldWriteValueCount = nWriteValue;
                        // Writes WRITE_APPEND_TIMES consecutive ints, counting nWriteValue up; a
                        // failed write stops the round early.
                        for(int y = 0; y < WRITE_APPEND_TIMES; y++) {

                            // Post-increment: after the loop nWriteValue is one past the last
                            // value written, which equals the expected int count.
                            if(!file.writeInt(nWriteValue++)) {
                                tt.error("AS file Write failed!");
                                break;
                            }
                        }
                        if(!file.close()) {
                            tt.error("AS file Close failed!");
                        }

                        // The expected count if every write succeeded; it is used only to report a
                        // second error when the size is wrong.
                        int nNewWriteValueCount = nOldWriteValueCount + WRITE_APPEND_TIMES;

                        //************************************************
                        //   验证Append的内容
                        //************************************************
                        descFile.fr.bWrite = false;
                        // Opened read-only (bWrite false) to verify what actually reached the file
                        // after close.
                        file = s.open(descFile);
                        if(null != file) {
                            // Size divided by 4 gives the int count; for example 780000 bytes
                            // holds 195000 values.
                            long lFileSize = file.getSize();
                            int nValueCount = (int)(lFileSize/4);

                            tt.print("FileSize = " + lFileSize);

                            //
                            // 验证长度
                            //
                            if(nValueCount != nWriteValue) {
                                // A size mismatch is reported once, then checked against the
                                // pre-write and the full post-write counts to add further errors.
                                tt.error("AS file content append test failed! Size error!");

                                if(nValueCount != nOldWriteValueCount) tt.error("AS file content critical error!");
                                if(nValueCount != nNewWriteValueCount) tt.error("AS file content critical error!");
                            }


                            //
                            // 验证Append的内容
                            //
                            try {
                                // Each int must equal its own index (0, 1, 2, ...), because every
                                // round continues from lNewSize / 4.
                                for(int y = 0; y < nValueCount; y++) {

                                    // readInt is inside the try; any exception it throws is
                                    // reported by the catch below, and the round goes on.
                                    int n = file.readInt();
                                    if(n != y) {
                                        tt.error("AS file content append test failed! Content error!");
                                        break;
                                    }
                                }

                                if(!file.close()) {
                                    tt.error("AS Close file failed!");
                                }
                            }
                            catch (Exception e) {
                                tt.error("AS file write failed!");
                            }
                        }
                        else {
                            tt.error("AS Open file failed!");
                            as.release();
                            return;
                        }
                    }
                    else {
                        tt.error("AS Open file failed!");
                        as.release();
                        return;
                    }
                }

                // 删除文件
                if(!s.removeFile(descFile.strFileName, true)) {
                    // Only the final append file is removed; the loop reopens it across rounds and
                    // leaves it in place.
                    tt.error("AS session RemoveFile failed!");
                }


                //
                // 测试目录创建和删除功能
                //
                if(!s.createPath("abc/", false)) {
                    // Single-level creation with the second argument false, repeated below to
                    // check that create, remove, create works on one name.
                    tt.error("AS session CreateDir not overlapped failed!");
                }
                // 验证目录是否存在
                if(!s.existPath("abc/", abExist)) {
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(!abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                // 删除该目录
                if(!s.removePath("abc/", false, true)) {
                    tt.error("AS session RemoveDir not overlapped failed!");
                }
                // The second cycle confirms the directory can be created again after removal.
                if(!s.createPath("abc/", false)) {
                    tt.error("AS session CreateDir not overlapped failed!");
                }
                // 验证目录是否存在
                if(!s.existPath("abc/", abExist)) {
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(!abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                // 删除该目录
                if(!s.removePath("abc/", false, true)) {
                    tt.error("AS session RemoveDir not overlapped failed!");
                }
                // 以Overlapped创建abcefg目录
                if(!s.createPath("abc/efg/", true)) {
                    // Nested creation with the second argument true; "abc/" already exists from
                    // the first step, so this adds "efg/" under it.
                    tt.error("AS session CreateDir overlapped failed!");
                }
                // 更进一步测试目录创建
                if(!s.createPath("abc/0/1/2/3/4/5/6/7/8/9/", true)) {
                    // A ten-level chain under "abc/"; the exist checks below test the top, the
                    // middle branch and the deepest level.
                    tt.error("AS session CreateDir overlapped failed!");
                }
                // 验证目录是否存在
                if(!s.existPath("abc/", abExist)) {
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(!abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                if(!s.existPath("abc/efg/", abExist)) {
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(!abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                // 验证目录是否存在
                if(!s.existPath("abc/0/1/2/3/4/5/6/7/8/9/", abExist)) {
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(!abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                // 验证目录是否存在
                if(!s.existPath("HelloWorld/", abExist)) {
                    // A name never created must report false, with the query itself still
                    // returning true.
                    tt.error("AS session ExistDir operation failed!");
                }
                else if(abExist.get()) {
                    tt.error("AS session ExistDir failed!");
                }
                // 测试目录文件枚举功能
                descFile.fr.bWrite   = true;
                // Write-only; the file goes into "abc/0/1/2/3/", which already exists from the
                // chain created above.
                descFile.fr.bRead    = false;
                // This is the only file under "abc/", which is why the enumeration expects exactly
                // one file.
                descFile.strFileName = "abc/0/1/2/3/text.txt";
                // Reuses buf, which still holds the pattern from the last read-back.
                file = s.open(descFile);
                if(file != null) {

                    int x;
                    for(x = 0; x < 4; x++) {
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS file write failed!");
                        }
                    }

                    file.close();

                    // A new counter object, so the counts start at zero for this enumeration
                    // alone.
                    MyEnumCallBack ecb = new MyEnumCallBack();
                    // Recursive enumeration of "abc/"; the return value is not checked, only the
                    // counts gathered by the callback.
                    s.enumFile("abc/", true, ecb);
                    // One file: "abc/0/1/2/3/text.txt".
                    if(ecb.getFileCount() != 1) {
                        tt.error("AS Enum file error!");
                    }
                    // Eleven directories: "efg" plus "0" to "9" in the chain below "abc/"; "abc/"
                    // itself is not counted.
                    if(ecb.getDirCount() != 11) {
                        tt.error("AS Enum dir error!");
                    }
                }
                else {
                    tt.error("AS session Open a file to write failed!");
                    as.release();
                    return;
                }
                // 删除该目录
                if(!s.removePath("abc/", true, true)) {
                    // Recursive removal clears the whole tree, the text file included.
                    tt.error("AS session RemoveDir overlapped failed!");
                }
                // Nested creation with the second argument true; the file below goes into
                // "aaa/0/1/2/3/4/".
                if(!s.createPath("aaa/0/1/2/3/4/5/6/7/", true)) {
                    tt.error("AS session CreateDir failed!");
                }

                // A file inside the tree, so the move and copy below have to carry file content as
                // well as directories.
                descFile.strFileName = "aaa/0/1/2/3/4/asfile.txt";
                descFile.fr.bWrite = true;
                descFile.fr.bRead  = true;
                file = s.open(descFile);
                if(null != file) {

                    int x;
                    // 写文件
                    for(x = 0; x < 4; x++) {
                        if(file.write(buf, 0, buf.length) != buf.length) {
                            tt.error("AS file Write failed!");
                        }
                    }

                    file.close();
                }
                else {
                    tt.error("AS session Open file failed!");
                    as.release();
                    return;
                }

                // 移动该文件夹
                if(!s.movePath("aaa/", "bbb/", true)) {
                    // After the move the source "aaa/" must be gone; the code checks only that and
                    // not the contents of "bbb/".
                    tt.error("AS session MoveDir failed!");
                }
                // existPath must succeed and report false for the old name.
                if(!s.existPath("aaa/", abExist)) {
                    tt.error("AS session MoveDir operation failed!");
                }
                else if(abExist.get()) {
                    tt.error("AS session MoveDir failed!");
                }

                // 拷贝该文件夹
                if(!s.copyPath("bbb/", "aaa/", true)) {
                    // Copies the tree back to "aaa/", so both trees exist before the cleanup
                    // below.
                    tt.error("AS session CopyDir failed!");
                }
                // 删除该文件夹
                if(!s.removePath("aaa/", true, true)) {
                    // Both trees are removed so later runs start without them.
                    tt.error("AS session RemoveDir failed!");
                }
                if(!s.removePath("bbb/", true, true)) {
                    tt.error("AS session RemoveDir failed!");
                }

                // Ends the session before releasing it; releaseSession and release run in that
                // order afterwards.
                if(!s.end(true)) {
                    tt.error("AS session End failed!");
                }

                // 释放ASSession和AS的资源
                if(!as.releaseSession(s)) {
                    // The session is released through its owning AS, and only then the AS itself.
                    tt.error("AS ReleaseSession failed!");
                }
                // Last step of a full run; early returns above call only as.release().
                if(!as.release()) {
                    tt.error("AS Release failed!");
                }
            }
        }
    }
    /**
     * Entry point for the client-side test. It runs the clients against the fixed server address
     * below and, once they have all finished, dumps debug sections using freshly reset
     * descriptors, which are not the ones the clients used.
     */
    static public void doUnitTest(TestTool tt) {
        ASDesc descAS = new ASDesc();
        descAS.reset();
        ASSessionDesc descSession = new ASSessionDesc();
        descSession.reset();


        ANAddress addrServer = new ANAddress();
        // A fixed host:port literal; each client copies it into its own session descriptor.
        addrServer.fromString("192.168.43.7:9000");
        // Blocks until every client thread has finished its whole doUnitTest sequence.
        buildClients(tt, addrServer);

        // Runs only after buildClients returns, so the dump comes after all client work.
        AS.dumpDbgSectionSet(descAS, descSession);
    }
    /**
     * Starts m_nClientCount threads and waits for them. The fields shared by all threads are the
     * static array and the one TestTool, so TestTool must tolerate calls from several threads at
     * once.
     */
    static public void buildClients(TestTool tt, ANAddress addrServer) {
        // Every thread is started before any is joined, so the clients run at the same time.
        for(int i = 0; i < m_threadClients.length; i++) {
            m_threadClients[i] = new ClientThread(tt, i, addrServer);
            m_threadClients[i].start();
        }
        for(int i = 0; i < m_threadClients.length; i++) {
            // An exception from join is ignored; the loop then joins the next thread.
            try {
                m_threadClients[i].join();
            }
            catch (Exception e) {}
        }
    }


    //
    // class ClientThread
    //
    static public class ClientThread extends Thread
    {
        /**
         * Client number, used for the user directory and the local port suffix.
         */
        private int         m_nIndex;
        private ANAddress   m_addrServer;
        private TestTool    m_tt;

        /**
         * Stores its arguments only; no work happens until start() calls run().
         */
        public ClientThread(TestTool tt, int nIndex, ANAddress addrServer) {
            m_nIndex        = nIndex;
            m_addrServer    = addrServer;
            m_tt            = tt;
        }
        /**
         * Builds a SERVER-method session rooted in this client's own "userN/" directory and runs
         * the full storage test through it.
         */
        @Override
        public void run() {
            ANAddress addrClient = new ANAddress();
            // The port is made by string concatenation: index 0 gives "8400". A two-digit index
            // would give a five-digit port such as "84010".
            addrClient.fromString("127.0.0.1:840"+m_nIndex);

            ASDesc descAS = new ASDesc();
            descAS.reset();
            ASSessionDesc descSession = new ASSessionDesc();
            descSession.reset();
            // SERVER method, so every operation in doUnitTest goes through the service, not
            // straight to disk.
            descSession.method   = ASSessionDesc.METHOD.SERVER;
            // Each client's root is its own "userN/" under UnitTest.strRootPath, so concurrent
            // clients do not share file names.
            descSession.strRootPath = UnitTest.strRootPath + "user"+m_nIndex+"/";
            descSession.strCachePath = UnitTest.strCachePath + "/";
            // The addresses are passed as clones, so the shared server address object is not
            // handed to the session itself.
            descSession.serveraddr = m_addrServer.clone();
            descSession.selfaddr = addrClient.clone();
            // A new callback object per client, so callback state is never shared between threads.
            descSession.acb = new MySessionCallBack();

            // Runs the same shared test body that local use would call; only the descriptors
            // differ.
            doUnitTest(m_tt, descAS, descSession);
        }
    }
    // end of class

    static public class MySessionCallBack implements ASSessionCallBack {

        /**
         * Both session outcomes return true and record nothing, so this callback never changes the
         * test result.
         */
        @Override
        public boolean onSessionSuccess(ASSession session) {
            return true;
        }

        @Override
        public boolean onSessionFailed(ASSession session) {
            return true;
        }
    }
    /**
     * Counts enumerated entries by kind, so the tests can check how many files and directories an
     * enumeration reported. Its counters are plain ints and are not synchronized.
     */
    static public class MyEnumCallBack implements ASEnumCallBack {

        /**
         * Incremented for each entry the callback receives with bIsPath true.
         */
        private int m_nDirCount;
        private int m_nFileCount;

        /**
         * Starts from zero through reset, so a new object and a reset object behave the same.
         */
        public MyEnumCallBack() {
            reset();
        }

        /**
         * Allows one object to be reused across enumerations; without it, the counts would add up
         * across calls.
         */
        public void reset() {
            m_nFileCount = 0;
            m_nDirCount = 0;
        }

        public int getFileCount() {
            return m_nFileCount;
        }
        public int getDirCount() {
            return m_nDirCount;
        }

        /**
         * Always returns true, so enumeration is never stopped by this callback.
         */
        @Override
        public boolean onEnum(ASSession session, String strName, boolean bIsPath) {

            // bIsPath alone decides the counter; every callback adds exactly one to either the
            // directory or the file count.
            if(bIsPath) {
                m_nDirCount++;
            }
            else {
                m_nFileCount++;
            }

            return true;
        }
    }
}
