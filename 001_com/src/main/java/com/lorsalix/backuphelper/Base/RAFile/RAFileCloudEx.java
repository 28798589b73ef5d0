/*
 * Presents a cloud object store as a random-access file. Each file is a metadata object at its
 * path plus a suffix, which holds a length and a valid size in user metadata. Its data lives in
 * separate block objects of 256 KiB, named by that key plus the block index. open reads the two
 * sizes. read and write go through a list of cached blocks kept sorted by offset: blocks below the
 * valid size are downloaded, and anything past it reads as zeros. Writes only mark cached blocks
 * dirty; flush, close and cache recycling upload dirty blocks, fill any gap before them with whole
 * objects, and then rewrite the metadata. open must succeed before the other calls, and flush or
 * close must follow writes for the data to reach the store.
 */
package com.lorsalix.backuphelper.Base.RAFile;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.CloudStorage.ASCloudStorage;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.CSObject;
import com.lorsalix.backuphelper.Base.CloudStorage.Model.ObjectMetadata;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 扩展的用于封装云存储操作的RandomAccess封装类
 * 以固定大小的块为单位缓存文件内容，读写均经过块缓存
 */
public class RAFileCloudEx extends RAFile {
    // 用来当作文件路径后缀，意图减小和使用同样路径命名的文件夹的冲突几率，但也意味着用户不能使用后缀名".LORSALIX/"作为文件后缀名
    private final String FILE_SUFFIX_TRANSFER   = ".LORSALIX/";
    // 文件长度信息，存在元信息的这个键下
    private final String CONTENT_LENGTH         = "contentlength";
    // 文件有效长度信息，存在元信息的这个键下
    private final String VALID_SIZE             = "validsize";
    // 云存储固定块大小
    private final static int    BLOCK_SIZE      = 256 * 1024;
    // 用来在读过程中填充空洞区的空白块
    private final static byte[] BLANK_BLOCK         = new byte[BLOCK_SIZE];

    /**
     * Limit on the summed nBuffLen of all cached blocks, 10 * 262144 = 2621440 bytes, checked by
     * RecycleBlock after each newly added block.
     */
    private final static int MAX_BUFFER_SIZE = 10 * BLOCK_SIZE;

    /**
     * Kept sorted ascending by lStartFilePointer because TraceBlock binary-searches it with
     * s_cmpIndex; every insertion uses the position derived from TraceBlock's negative result so
     * the order holds.
     */
    private LinkedList<Block> m_listBlock;

    /**
     * Cap on the number of cached blocks: write returns -1 without doing anything once it is
     * reached, and RecycleBlock evicts when it is reached.
     */
    private int     m_nBlockMaxSize;
    // 文件长度
    // 使用RAFileCloudEx对象进行写操作之后，一定要执行flush方法，会在flush方法中将数据提交到云存储
    private long    m_lFileLength;
    // 存放文件名
    private String  m_strFilePath;
    // 文件内指针
    private long    m_lFilePointer;
    // 文件有效长度
    private long    m_lFileValidSize;

    // 内部使用的安全的从文件中读数据的指针，读数据失败不会修改本变量的值
    private long    m_lFilePointerLastSuccess;

    /**
     * The only link to the store; every metadata, signature, get, put and delete call of this
     * class goes through it.
     */
    private ASCloudStorage m_asCloudStorage;

    /**
     * 构造函数
     */
    public RAFileCloudEx() {
        m_listBlock             = new LinkedList<>();
        m_asCloudStorage        = new ASCloudStorage();
        m_strFilePath           = null;
        m_lFilePointer          = 0;
        m_lFilePointerLastSuccess   = 0;
        // Length and valid size of -1 mark that no file is open; open overwrites both and close
        // restores them.
        m_lFileLength           = -1;
        m_lFileValidSize        = -1;
        // 缓存块的最大数量由可分配内存的四分之一决定
        m_nBlockMaxSize         = (int)(AS.MAX_ALLOC_MEMORY_SIZE / 4 / BLOCK_SIZE);
    }

    /**
     * 通过云存储的方式打开一个文件，文件名及路径通过strFileName传递
     * @param strFileName           文件名称及路径，这将是一个OSS服务器上的文件对象名
     * @param strRight              读写模式
     * @return 如果文件打开失败或文件有冲突则返回false，打开成功返回true
     */
    @Override
    public boolean open(String strFileName, String strRight) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::open()");

        boolean bResult = false;

        do{
            // A second open on the same object fails until close has cleared the path.
            if (null != m_strFilePath) {
                bResult = false;
                break;
            }

            // The key used from here on carries the suffix, e.g. "a/b" becomes "a/b.LORSALIX/",
            // and block keys are built on top of it.
            String strFilePath = addPathPostfix(strFileName);

            ObjectMetadata objectMetadata = null;

            // 判断文件是否存在
            objectMetadata = m_asCloudStorage.getMetadata(strFilePath);
            // open creates nothing, so a file counts as existing only when its metadata object is
            // already present in the store.
            if (null == objectMetadata) {
                bResult = false;
                break;
            }

            // Long.parseLong throws NumberFormatException when the key is absent or not a number,
            // and nothing in this method catches it.
            long lContentLength = Long.parseLong(objectMetadata
                    .getUserMetadata().get(CONTENT_LENGTH));
            // A stored length of -1 marks a file whose metadata exists but which holds no data
            // yet; any mode other than "r" starts it at length and valid size 0, while "r" fails.
            if (lContentLength == -1){
                if (!strRight.equals("r")) {
                    // 此时正在创建新文件
                    m_lFileLength       = 0;
                    m_lFileValidSize    = 0;
                } else {
                    // 此时为读模式
                    bResult     = false;
                    break;
                }
            } else {
                if (lContentLength < 0) {
                    // 文件大小属性错误
                    bResult     = false;
                    break;
                } else {
                    m_lFileLength = lContentLength;
                }

                // The valid size is how far block objects really exist in the store; bytes between
                // it and the length were never uploaded and read back as zeros.
                m_lFileValidSize = Long.parseLong(objectMetadata.getUserMetadata().get(VALID_SIZE));
                if (m_lFileValidSize < 0) {
                    // 文件有效长度属性为负
                    bResult     = false;
                    break;
                }
            }

            // The path is set last, so on every failing branch the object still counts as not
            // open.
            m_strFilePath = strFilePath;
            bResult = true;
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::open()");
        return bResult;
    }

    /**
     * 关闭这个RAFile对象
     * @return 调用flush方法之后成功返回true，否则返回false
     */
    @Override
    public boolean close() {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::close()");

        boolean bResult = false;

        do {
            // If flush fails, the path, sizes and cached dirty blocks are all left in place, so
            // the data is not lost and close can be called again.
            if (!flush())
                break;

            m_strFilePath           = null;
            m_lFilePointer          = 0;
            m_lFileLength           = -1;
            m_lFileValidSize        = -1;
            // Clearing the cache is only correct here because the successful flush has just
            // uploaded every dirty block.
            m_listBlock.clear();

            bResult = true;
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::close()");

        return bResult;
    }

    /**
     * 读取文件内容
     * @param data              读取到的数据存入这里
     * @param nOffset           存入data数组的偏移量
     * @param nSize             希望读的数据长度
     * @return 如果文件读失败或已在文件尾返回-1；nSize为0返回0；读取成功返回成功读的字节数
     */
    @Override
    public int read(byte[] data, int nOffset, int nSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::read()");

        int nResult = -1;

        do {
            if (nSize < 0) {
                break;
            }

            // A zero-length read returns 0 even at end of file, before the end-of-file check.
            if (nSize == 0) {
                nResult = 0;
                break;
            }

            // 准备好的数组不够用
            if (nOffset + nSize > data.length)
                break;

            // 末尾出已经在文件尾了
            if (m_lFilePointer >= m_lFileLength)
                break;

            // 实际上能够读出的字节数
            int nRemain = (int)(Math.min(m_lFilePointer + nSize,m_lFileLength) - m_lFilePointer);
            // 真实可以读取的数目为0
            if (nRemain <= 0)
                break;

            // nRemain clips the request at the file length: with length 1000, pointer 900 and
            // nSize 500 it is 100, so internalRead never reads past the end.
            nResult = internalRead(data,nOffset,nRemain);
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::read()");
        return nResult;
    }

    /**
     * 从文件中读数据的内部实现逻辑
     * @param data              读取到的数据存入这里
     * @param nOffset           存入data数组的偏移量
     * @param nSize             希望读的数据长度
     * @return 返回读取的数据长度，失败返回-1
     */
    private int internalRead(
            byte[]  data,
            int     nOffset,
            int     nSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::read() part3");

        int nResult = -1;

        do {
            // 起始下载的流偏移量
            long lFilePointerBeforeRead = m_lFilePointer;
            // 需要被拷贝的拷贝长度
            int nCopyLen = 0;
            // 是否发生了异常需要释放下载的块
            boolean bException = false;
            // 读数据的流程是，通过m_lFilePointer精准需要读的数据块，如果块不在缓存中，进行下载，然后从块拷贝数据至缓存地址
            // 有效长度之外未缓存的空洞区用空数据填充
            FlushContext fc = new FlushContext(m_lFileValidSize);

            // Each pass serves at most one block and never crosses a block boundary, so a long
            // read visits every block it spans in turn.
            do {
                // 目前正在使用的块
                Block   blkTrace = null;
                // 使用的块是否是新开辟的块
                boolean bAddNewBlock = false;

                // 查找目标文件指针是否存在于当前缓存
                int nTraceIndex = TraceBlock(m_lFilePointer);
                // A cached block is used as it is, dirty or not, so unflushed writes are visible
                // to reads.
                if (nTraceIndex >= 0) {
                    // 缓存查询成功
                    blkTrace = m_listBlock.get(nTraceIndex);
                } else {
                    // 缓存查询失败
                    if (m_lFilePointer < m_lFileValidSize) {
                        // 文件有效数据区
                        // 远程下载流放在[m_lFilePointer - m_lFilePointer % BLOCK_SIZE,m_lFilePointer - m_lFilePointer % BLOCK_SIZE + BLOCK_SIZE - 1]里面
                        blkTrace = downloadBlock(Common.GetInsertIndex(nTraceIndex),m_lFilePointer);
                        // Only positions below the valid size have a block object to download;
                        // above it a miss leaves blkTrace null and the zero-fill branch runs.
                        if (null == blkTrace) {
                            // 下载块出现错误
                            bException = true;
                            break;
                        }

                        // 新下载的块已加入缓存
                        bAddNewBlock = true;
                    }
                }

                // nFromBlkCopyLen is how many real bytes the block holds for this read and may be
                // zero or negative when the pointer is past nBuffLen. For example, a block at 0
                // with nBuffLen 100, pointer 50 and nSize 200 gives nFromBlkCopyLen = min(100,
                // 250) - 50 = 50 and nCopyLen 200, so 50 data bytes are followed by 150 zeros.
                if (null != blkTrace) {
                    // 读数据结束的流指针
                    long lReadEndFilePointer = m_lFilePointer + nSize;
                    // 当前块数据结束的流指针
                    long lThisBlockEndFilePointer = blkTrace.lStartFilePointer + blkTrace.nBuffLen;
                    // 当前块的有效能读出的数据长度
                    int nFromBlkCopyLen = (int) (Math.min(lThisBlockEndFilePointer, lReadEndFilePointer) - m_lFilePointer);
                    // 本次从当前块需要拷贝的长度，不跨块
                    nCopyLen = (int) Math.min(nSize, BLOCK_SIZE - (m_lFilePointer % BLOCK_SIZE));
                    byte[] temp;
                    // Both equalities hold only when the read starts at the block start and covers
                    // a full block, so the block's own buffer can be copied whole without a
                    // zero-padded temporary.
                    if (nFromBlkCopyLen == blkTrace.nBuffLen && nFromBlkCopyLen == BLOCK_SIZE) {
                        // 整块都有数据
                        temp = blkTrace.buffer;
                    } else {
                        // 非整块中间数据，不完整部分以0填充
                        temp = new byte[nCopyLen];

                        // 当前块有数据
                        if (nFromBlkCopyLen > 0) {
                            // 拷贝留存数据至当前读数据写入的buffer中
                            AlgoCopy.copyBytes(temp, 0, blkTrace.buffer, (int) (m_lFilePointer - blkTrace.lStartFilePointer), nFromBlkCopyLen);
                        }
                    }

                    // The access time stamped here decides the order in which CommitAllDirtyBlock
                    // uploads blocks.
                    blkTrace.Access();
                    // 向原始数据提供的buffer写数据，也就是外部调用这个函数时传入的buffer
                    if (!AlgoCopy.copyBytes(data, nOffset, temp, 0, nCopyLen)) {
                        bException = true;
                        break;
                    }

                    nOffset += nCopyLen;
                    nSize -= nCopyLen;
                    m_lFilePointer += nCopyLen;

                    // Recycling runs after the pointer has advanced, so the block it protects from
                    // eviction is the one holding the new position; it may also commit every dirty
                    // block first.
                    if (bAddNewBlock) {
                        // 添加了一个新的块到缓存
                        // 则需要对缓存块的总大小进行核定，一般情况下，只会新添加一个缓存块，因此简单地回滚一个缓存块即可
                        if (!RecycleBlock()) {
                            bException = true;
                            break;
                        }
                    }
                } else {
                    // 空洞区域在这里进行填充，不跨越块边界，以免跳过后续已缓存的块

                    nCopyLen = Math.min(nSize, (int)(BLOCK_SIZE - (m_lFilePointer % BLOCK_SIZE)));

                    // 向原始数据提供的buffer写数据，也就是外部调用这个函数时传入的buffer
                    if (!AlgoCopy.copyBytes(data , nOffset, BLANK_BLOCK, 0, nCopyLen)) {
                        bException = true;
                        break;
                    }

                    // For example, pointer 300000 past the valid size with nSize 500000 zero-fills
                    // 224288 bytes up to 524288, and the next pass checks the cache again for the
                    // block starting there.
                    nOffset += nCopyLen;
                    nSize -= nCopyLen;
                    m_lFilePointer += nCopyLen;
                }

                if (nSize == 0)
                    break;

                // Unreachable as long as nCopyLen never exceeds nSize; it only logs and ends the
                // loop.
                if (nSize < 0) {
                    Lg.e("RAFileCloudEx::internalRead(): nSize less than 0");
                    break;

                }

            } while(true);

            // Bytes already copied into data stay there, but the pointer goes back to where the
            // read began and -1 is returned.
            if (bException) {
                m_lFilePointer = lFilePointerBeforeRead;
                break;
            }

            // fc is built from m_lFileValidSize and nothing in the read loop changes it, so this
            // leaves the valid size as it was.
            m_lFileValidSize    = fc.lValidSize;
            m_lFilePointerLastSuccess = m_lFilePointer;
            // On success this equals the clipped size passed in, because the loop only stops when
            // nSize reaches zero.
            nResult = (int)(m_lFilePointer - lFilePointerBeforeRead);

            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::read() part3");

        return nResult;
    }

    /**
     * 向文件写入内容
     * @param data              写入的数据
     * @param nOffset           从data读取的缓存区偏移位
     * @param nSize             从data读取数据量
     * @return 写入成功返回写入的数据量，nSize为0返回0，失败返回-1
     */
    @Override
    public int write(byte[] data, int nOffset, int nSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::write()");

        int nResult = -1;

        do {
            // The whole write is refused with -1 when the block count is at its cap, before any
            // block is touched.
            if (m_listBlock.size() >= m_nBlockMaxSize)
                break;

            if( nSize < 0)
                break;

            if( nSize == 0){
                nResult = 0;
                break;
            }

            if (nOffset + nSize > data.length)
                break;

            // 更新文件长度并提供回滚依据
            m_lFileLength = Math.max(m_lFilePointer,m_lFileLength);

            // 起始写入的流位置
            long lFilePointerBeforeWrite = m_lFilePointer;
            FlushContext fc = new FlushContext(m_lFileValidSize);

            // Read signatures are batched for the first and last blocks a write covers only
            // partly, since those may be downloaded in the loop. For example, pointer 100 with
            // nSize 300000 registers block 0 (100 % 262144 != 0) and block 1 (last byte 300099
            // lies in another block and 300099 % 262144 = 37955).
            m_asCloudStorage.beginSignature();

            // 预先获取写入范围首尾不完整块的签名
            if (m_lFilePointer % BLOCK_SIZE != 0){
                String strOldBlockName = generateBlockPath(m_lFilePointer);
                m_asCloudStorage.getObjectSignature(strOldBlockName);
            }
            if (!((m_lFilePointer + nSize - 1) % BLOCK_SIZE == 0)
                    && !(m_lFilePointer/BLOCK_SIZE == ((m_lFilePointer + nSize - 1)/BLOCK_SIZE))){
                String strOldBlockName = generateBlockPath(m_lFilePointer + nSize - 1);
                m_asCloudStorage.getObjectSignature(strOldBlockName);
            }

            m_asCloudStorage.endSignature();

            // 是否发生了异常需要回滚
            boolean bException = false;
            // 本次写入之前未脏的块，回滚时移除
            List<Block> listTouched = new ArrayList<>();

            // nCopyLen stops at the next block boundary: pointer 262000 with nSize 1000 writes 144
            // bytes into block 0, then 856 into block 1.
            do {
                // 【关键】写入流时，一次只针对一个块操作
                int nCopyLen = Math.min(nSize,(int)(BLOCK_SIZE - (m_lFilePointer % BLOCK_SIZE)));
                boolean bAddNewBlock = false;
                // 目前正在使用的块
                Block   blkTrace = null;

                // 查找目标文件指针是否存在于当前缓存
                int nTraceIndex = TraceBlock(m_lFilePointer);
                if (nTraceIndex >= 0) {
                    // 缓存查询成功，该块已经下载过，或者是写过
                    blkTrace        = m_listBlock.get(nTraceIndex);
                } else {
                    // 缓存查询失败，该块没有下载过，则需要判断当前写入的数据会不会影响块的主体内容，或者保留原始数据
                    if (nCopyLen < BLOCK_SIZE && ((m_lFilePointer - (m_lFilePointer % BLOCK_SIZE)) < m_lFileValidSize)) {
                        // 本次写不能填充整个块，而且原块又不是新建块，那就需要从远端把旧的快下载到本地，仅更新一部分内容
                        blkTrace        = downloadBlock(Common.GetInsertIndex(nTraceIndex), m_lFilePointer);
                        // downloadBlock has already inserted the block at its sorted position; a
                        // null result, from a network or copy failure, is handled below as a
                        // rollback.
                        bAddNewBlock    = true;                 // 添加了一个新的块到缓存
                    } else {
                        // 直接新建一个块，准备写
                        blkTrace        = new Block(m_lFilePointer);
                        // A full-block write, or a block starting at or above the valid size,
                        // needs no old data, so a fresh zeroed block is inserted at its sorted
                        // position instead of downloading.
                        m_listBlock.add(Common.GetInsertIndex(nTraceIndex),blkTrace);
                        bAddNewBlock    = true;
                    }
                }

                if (null == blkTrace) {
                    bException = true;
                    break;
                }

                // Newly created or downloaded blocks are never dirty, so they are always in
                // listTouched and removed again by a rollback.
                if (!blkTrace.bWriteDirty)
                    listTouched.add(blkTrace);
                blkTrace.Access();
                // 用本函数输入的数据复写blkTrace中的原始数据
                int nTraceBufferOffset = (int) (m_lFilePointer % BLOCK_SIZE);
                // 拷贝数据至当前指定块
                if (!AlgoCopy.copyBytes(blkTrace.buffer, nTraceBufferOffset, data, nOffset, nCopyLen)) {
                    bException = true;
                    break;
                }

                nOffset += nCopyLen;
                nSize -= nCopyLen;
                m_lFilePointer += nCopyLen;

                // 标注并更新数据及有效长度
                blkTrace.bWriteDirty = true;
                // nBuffLen only grows to the furthest byte written. For a block with nBuffLen 100,
                // a write at offset 50 of 10 bytes keeps 100, while one at offset 200 makes it
                // 210, and bytes 100 to 199 stay zero from the new buffer.
                blkTrace.nBuffLen = Math.max(blkTrace.nBuffLen, Math.min(nTraceBufferOffset + nCopyLen, BLOCK_SIZE));

                // Recycling may upload every dirty block, including the one just written, and
                // clear its dirty flag before the loop goes on.
                if (bAddNewBlock) {
                    // 添加了一个新的块到缓存
                    // 则需要对缓存块的总大小进行核定，一般情况下，只会新添加一个缓存块，因此简单地回滚一个缓存块即可
                    if (!RecycleBlock()) {
                        bException = true;
                        break;
                    }
                }

                if (nSize == 0)
                    break;

                if (nSize < 0) {
                    Lg.e("RAFileCloudEx::write(): nSize less than 0");
                    break;
                }
            } while(true);

            if (bException) {
                // The rollback goes back to the last successful position, not to where this write
                // began. It then discards the blocks this write touched that were not already
                // dirty. Dirty blocks left by earlier writes are kept.
                m_lFilePointer = m_lFilePointerLastSuccess;

                // The list is walked from the end so that removing by index never shifts an entry
                // still to be visited.
                for (int n = m_listBlock.size() - 1; n >= 0; --n) {
                    Block temp = m_listBlock.get(n);
                    if (listTouched.contains(temp))
                        m_listBlock.remove(n);
                }

                break;
            }

            // The length grows only when the write ran past the old end; the metadata in the store
            // still holds the old length until a commit.
            m_lFileLength = Math.max(m_lFilePointer,m_lFileLength);
            m_lFilePointerLastSuccess = m_lFilePointer;

            nResult = (int)(m_lFilePointer - lFilePointerBeforeWrite);
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::write()");

        return nResult;
    }

    /**
     * 修改文件长度
     * @param lSize             文件的期望长度。如果指定小于文件当前长度，一些没用的数据块会被删除，如果指定长度大于文件当前长度，超出的长度将被空数据填充
     * @return 成功返回true，失败返回false
     */
    @Override
    public boolean setSize(long lSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::setSize()");

        boolean bSuccess;

        try {
            do {
                if (m_strFilePath == null) {
                    bSuccess = false;
                    break;
                }

                long lSeekOld = tell();
                if (lSeekOld == -1) {
                    bSuccess = false;
                    break;
                }

                // The length must never be below the valid size, since bytes past the length
                // cannot have block objects.
                Assert.AST(m_lFileLength >= m_lFileValidSize);

                // Growing the file only rewrites the metadata: the valid size is at most the old
                // length, which is below lSize and therefore below the first block boundary at or
                // after lSize, so no blocks are deleted and the new range reads as zeros.
                if (lSize != m_lFileLength) {
                    // Size 0 deletes the metadata object itself; the block deletion and cache
                    // trimming below still run.
                    if (lSize == 0) {
                        boolean bTPRetDeleteMeta = tp.begin(4, "AS::RAFileCloudEx::setSize()::deleteFile");
                        boolean bResult = m_asCloudStorage.deleteObject(m_strFilePath);
                        if (bTPRetDeleteMeta)
                            tp.end(4, "AS::RAFileCloudEx::setSize()::deleteFile");
                        if (!bResult) {
                            bSuccess = false;
                            break;
                        }

                    } else {
                        // 更新metadata
                        boolean bTPRetUpdateMeta = tp.begin(4, "AS::RAFileCloudEx::setSize()::updateMeta");
                        // The stored valid size is clipped to lSize so reads never download bytes
                        // past the new end.
                        boolean bResult = m_asCloudStorage.putFolderMetadata(m_strFilePath, lSize, m_lFileValidSize > lSize ? lSize : m_lFileValidSize);
                        if (bTPRetUpdateMeta)
                            tp.end(4, "AS::RAFileCloudEx::setSize()::updateMeta");
                        if (!bResult) {
                            bSuccess = false;
                            break;
                        }
                    }

                    // 删云端多余的块
                    long lDeleteOffset;
                    // lDeleteOffset is the first block boundary at or after lSize; for lSize
                    // 300000 it is 300000 - 37856 + 262144 = 524288. A block that straddles lSize
                    // keeps its old bytes in the store, but the clipped valid size stops downloads
                    // from reaching them.
                    if (0 == lSize % BLOCK_SIZE)
                        lDeleteOffset = lSize;
                    else
                        lDeleteOffset = lSize - (lSize % BLOCK_SIZE) + BLOCK_SIZE;

                    if (m_lFileValidSize > lDeleteOffset) {
                        // 需要删除的长度
                        int nDeleteSize = (int) (m_lFileValidSize - lDeleteOffset);
                        // 需要删除的块路径
                        List<String> listKeys = new ArrayList<>();
                        // Each pass steps to the next block start and collects one key. With valid
                        // size 800000 and offset 524288, nDeleteSize is 275712, so blocks 2 and 3
                        // are listed and the loop stops at n = 524288.
                        for (int n = 0; n < nDeleteSize; ) {
                            // 实际的偏移，大于lDeleteOffset，保证删除范围为整块
                            long lPracticeOffset = n + lDeleteOffset;
                            n = (int) (n + (BLOCK_SIZE - (lPracticeOffset % BLOCK_SIZE)));
                            listKeys.add(generateBlockPath(lPracticeOffset));
                        }

                        boolean bTPRetDeleteData = tp.begin(4, "AS::RAFileCloudEx::setSize()::deleteBlocks");
                        m_asCloudStorage.deleteObjects(listKeys);
                        if (bTPRetDeleteData)
                            tp.end(4, "AS::RAFileCloudEx::setSize()::deleteBlocks");
                    }

                    // 更新文件长度、有效长度及当前指针
                    m_lFileLength = lSize;
                    // 如果文件长度比有效长度小，那有效长度也应该同步变小，反之，文件长度较大，则有效长度不变
                    if (m_lFileValidSize > lSize)
                        m_lFileValidSize = lSize;
                    // 相应上文，为了保证指针不越界，此处更新文件指针位置
                    if (m_lFilePointer > lSize) {
                        m_lFilePointer = lSize;
                        m_lFilePointerLastSuccess = m_lFilePointer;
                    }

                    // 修改传入的第一个满足指针所在范围的的缓存块的数据内容以及有效长度，删除该块之后的所有块
                    int nTraceIndex = TraceBlock(lSize);
                    if (nTraceIndex >= 0) {
                        Block blkTemp = m_listBlock.get(nTraceIndex);

                        byte[] arrNew = new byte[BLOCK_SIZE];
                        if (AlgoCopy.copyBytes(arrNew, 0, blkTemp.buffer, 0, (int) (lSize - blkTemp.lStartFilePointer))) {
                            blkTemp.nBuffLen = (int) (lSize - blkTemp.lStartFilePointer);
                            Assert.AST(blkTemp.nBuffLen >= 0);
                            blkTemp.buffer = arrNew;
                        } else {
                            Lg.e("RAFileCloudEx::setSize() Modify trace block info failed! AlgoCopy.copyBytes() execute failed!");
                        }
                    }
                    // Every cached block above lSize is dropped; when no cached block holds lSize,
                    // removal starts at the insertion position, where the first block starting
                    // after lSize sits.
                    int nRemoveFrom = nTraceIndex < 0 ? Common.GetInsertIndex(nTraceIndex) : nTraceIndex + 1;
                    for (int n = m_listBlock.size() - 1; n >= nRemoveFrom; --n)
                        m_listBlock.remove(n);
                }

                // The saved position is clipped to the new size and restored through seek, which
                // also resets the last successful position.
                if (lSeekOld > lSize)
                    lSeekOld = lSize;
                seek(lSeekOld);

                bSuccess = true;
                break;
            } while (true);
        } catch (Exception e){
            bSuccess = false;
        } finally {
            if (bTPRet)
                tp.end(4, "AS::RAFileCloudEx::setSize()");
        }

        return bSuccess;
    }

    /**
     * 返回文件长度
     * @return 如果文件未打开返回-1，否则返回文件长度
     */
    @Override
    public long getSize() {
        // A null path is the open test that seek and tell rely on through this method.
        return (m_strFilePath == null) ? -1 : m_lFileLength;
    }

    /**
     * 移动文件指针至指定位置
     * 注意：移动文件指针并不会真正影响实际的文件操作位置，在读、写、设置长度、flush、close操作过后才必须移动文件指针到指定位置
     * @param lOffset           期待文件指针移动到的偏移位置
     * @return 如果文件指针移动失败返回false，成功返回true
     */
    @Override
    public boolean seek(long lOffset) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::seek()");

        boolean bResult;

        do {
            long lSize = getSize();
            if (lSize == -1) {
                bResult = false;
                break;
            }

            bResult = true;
            // The offset is not range-checked. A later write past the length leaves a gap that
            // commit fills with zero blocks, while a read at or past the length returns -1.
            m_lFilePointer = lOffset;
            m_lFilePointerLastSuccess = m_lFilePointer;

            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::seek()");

        return bResult;
    }

    /**
     * 获取当前文件指针
     * @return 如果出错返回-1，无出错返回文件指针
     */
    @Override
    public long tell() {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::tell()");

        long lResult = -1;

        do {
            long lSize = getSize();
            if (lSize == -1) {
                break;
            }

            // The pointer may lie past the length, since seek accepts any offset.
            lResult = m_lFilePointer;
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::tell()");

        return lResult;
    }

    /**
     * 刷新缓存数据到文件
     * @return 失败返回false，并记录错误日志；成功返回true
     */
    @Override
    public boolean flush() {

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::flush()");

        boolean bResult = false;

        do {
            // All dirty blocks and then the metadata are uploaded; on failure the blocks stay
            // dirty for a later flush.
            if (!CommitAllDirtyBlock()) {
                Lg.e("RAFileCloudEx::flush() fail, exist exception.");
                break;
            }

            bResult = true;
            break;
        } while(true);

        if (bResult)
            m_lFilePointerLastSuccess = m_lFilePointer;

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::flush()");
        return bResult;
    }

    /**
     * 将所有的需要commit到远程文件的数据全部提交并更新filemeta信息
     * @return 成功提交或者完全不用提交返回true，否则返回false
     */
    private boolean CommitAllDirtyBlock(){
        // 需要提交的修改过的数据块链表
        ArrayListEx<Block> listBlockCommit = new ArrayListEx<>();

        // 添加分块
        Iterator<Block> iterator = m_listBlock.iterator();
        // Only dirty blocks are collected; clean cached blocks already match the store.
        while (iterator.hasNext()) {
            Block temp = iterator.next();
            if (temp.bWriteDirty)
                listBlockCommit.add(temp);
        }

        // 有修改，进行实际写文件信息
        boolean bException = false;

        do {
            // With nothing dirty the metadata is not rewritten, and true is returned.
            if (listBlockCommit.size() == 0)
                // 没有需要提交的块，跳过
                break;

            // fc starts at the current valid size and is advanced by each CommitBlock, so later
            // blocks see the gaps filled by earlier ones.
            FlushContext fc = new FlushContext(m_lFileValidSize);

            // 按访问时间排序后，从最近访问的块开始提交
            Collections.sort(listBlockCommit, Block.s_cmpAccessTimeInv);
            // The upload order follows access time rather than offset. For example, with valid
            // size 0 and dirty blocks at 0 and 524288, where the second was touched last, it goes
            // first: blocks 0 and 1 are uploaded as zeros, then block 2. Block 0 is then uploaded
            // over its zero object, and no gap remains.
            for (int n = listBlockCommit.size() - 1; n >= 0; --n) {
                if (!CommitBlock(listBlockCommit.get(n), fc)) {
                    // 某个分块上传失败，跳出
                    bException = true;
                    break;
                }
            }

            if (bException)
                break;

            // 分块上传完毕，更新filemetadata
            long lNewFileLength = Math.max(m_lFilePointer, m_lFileLength);

            // The metadata is written only after every block uploaded, so a failed block upload
            // leaves the stored sizes as they were.
            if (!m_asCloudStorage.putFolderMetadata(m_strFilePath, lNewFileLength, fc.lValidSize)) {
                bException = true;
                break;
            }

            m_lFileValidSize    = fc.lValidSize;
            m_lFileLength       = lNewFileLength;
            m_lFilePointerLastSuccess    = m_lFilePointer;

            break;
        } while(true);

        // Blocks uploaded before the failure had their dirty flag cleared, so all collected blocks
        // are marked dirty again and a retry re-sends them.
        if (bException) {
            // 回滚，重新标记为脏块
            iterator = listBlockCommit.iterator();
            while (iterator.hasNext()) {
                Block temp = iterator.next();
                temp.bWriteDirty = true;
            }
        }

        return !bException;
    }

    /**
     * 将传入的数据块提交到远端，必要时先填补块之前的空洞，并更新fc中的有效长度
     * @param blk           需要提交的块
     * @param fc            提交过程中的有效长度上下文
     * @return 成功返回true，失败返回false
     */
    private boolean CommitBlock(Block blk, FlushContext fc) {
        boolean bResult;

        do {
            // A clean block is skipped with success.
            if (blk.bWriteDirty == false) {
                bResult = true;
                break;
            }

            // Any gap between the valid size and this block must become real objects, because
            // reads download every block below the valid size.
            if (blk.lStartFilePointer > fc.lValidSize) {
                // 块存在空洞，需要处理洞
                if (fc.lValidSize % BLOCK_SIZE != 0) {
                    // 需要填补头洞
                    int nTraceIndex = TraceBlock(fc.lValidSize);

                    String  strBlockName    = generateBlockPath(fc.lValidSize);
                    byte[]  arrHeadData;

                    // The head-hole block is the one holding the valid size. A cached copy is
                    // uploaded whole; otherwise its first valid % BLOCK_SIZE bytes are downloaded
                    // and padded with zeros, e.g. 37856 bytes for valid size 300000.
                    if (nTraceIndex >= 0) {
                        // 头洞块需要的数据存在于当前缓存，直接取出
                        arrHeadData = m_listBlock.get(nTraceIndex).buffer;
                    } else {
                        // 网络下载头洞数据
                        byte[] temp = downloadBlock(strBlockName,0, (int)(fc.lValidSize % BLOCK_SIZE));
                        if (null == temp) {
                            bResult = false;
                            break;
                        }
                        // 下载到的数据不足一块，放到整块长度的buffer上
                        arrHeadData = new byte[BLOCK_SIZE];
                        AlgoCopy.copyBytes(arrHeadData, 0, temp, 0, temp.length);
                    }

                    // 把填满的头洞块完整上传
                    if (!uploadBlock(strBlockName, arrHeadData, 0, BLOCK_SIZE)) {
                        // 块上传远程失败
                        bResult = false;
                        break;
                    }

                    // The valid size is rounded up to the next boundary, e.g. 300000 becomes
                    // 524288.
                    fc.lValidSize = (fc.lValidSize / BLOCK_SIZE) * BLOCK_SIZE + BLOCK_SIZE;
                }

                // 尾洞块数量
                int nBlankBlockCount = (int)(blk.lStartFilePointer - fc.lValidSize) / BLOCK_SIZE;
                if (nBlankBlockCount > 0) {
                    // 开始新建空数据块填充尾洞
                    byte[] arrBlank = new byte[BLOCK_SIZE];

                    for (int n = 0; n < nBlankBlockCount; ++n) {
                        if (!uploadBlock(generateBlockPath(fc.lValidSize), arrBlank, 0, BLOCK_SIZE)) {
                            // On failure, blank blocks already uploaded stay in the store, but fc
                            // belongs to the caller's failed commit and is dropped.
                            return false;
                        }
                        fc.lValidSize += BLOCK_SIZE;
                    }
                }
            }

            // Only nBuffLen bytes are uploaded, so the object may be shorter than a block;
            // downloadBlock requests the matching length when the block is the last valid one.
            if (!uploadBlock(generateBlockPath(blk.lStartFilePointer), blk.buffer, 0, blk.nBuffLen)) {
                bResult = false;
                break;
            }

            blk.bWriteDirty = false;

            // The valid size never shrinks here, so committing a lower block after a higher one
            // leaves it unchanged.
            fc.lValidSize = Math.max(blk.lStartFilePointer + blk.nBuffLen, fc.lValidSize);

            bResult = true;
            break;
        } while(true);

        return bResult;
    }

    /**
     * 为脏块及其前方的空洞块登记上传签名
     * @param blk           需要登记签名的块
     */
    private void FlushBlockSignature(Block blk) {

        do {
            if (blk.bWriteDirty == false)
                break;

            // Works on a local copy of the valid size and follows the same hole steps as
            // CommitBlock, registering a put signature for every object CommitBlock would upload
            // and a get signature for a head-hole block it would have to download.
            long lFileValidSize = m_lFileValidSize;

            if (blk.lStartFilePointer > lFileValidSize) {
                // 块存在空洞，需要处理洞
                // 头洞
                if (lFileValidSize % BLOCK_SIZE != 0) {
                    int nTraceIndex = TraceBlock(lFileValidSize);
                    // 空洞块名称
                    String strBlockName = this.generateBlockPath(lFileValidSize);
                    // 头洞块不在缓存中时，还需要获取其读取签名
                    if (nTraceIndex < 0) {
                        m_asCloudStorage.getObjectSignature(strBlockName);
                    }
                    m_asCloudStorage.putFileSignature(strBlockName);
                    // 下一个要填补的洞从下一个块的起始位置开始
                    lFileValidSize = (lFileValidSize / BLOCK_SIZE) * BLOCK_SIZE + BLOCK_SIZE;
                }
                // 尾洞
                // 剩下的空洞块数量
                int nBlankBlockCount = (int)(blk.lStartFilePointer - lFileValidSize) / BLOCK_SIZE;
                if (nBlankBlockCount > 0) {
                    // The loop advances a block at a time, so each blank block's key differs by
                    // one index.
                    for (int n = 0; n < nBlankBlockCount; ++n, lFileValidSize += BLOCK_SIZE) {
                        m_asCloudStorage.putFileSignature(this.generateBlockPath(lFileValidSize));
                    }
                }
            }

            // 当前块
            m_asCloudStorage.putFileSignature(generateBlockPath(blk.lStartFilePointer));

            break;
        } while(true);
    }

    /**
     * 生成块路径及名称
     * @param lFilePointer      文件指针
     * @return 块路径
     */
    private String generateBlockPath(long lFilePointer) {
        // The key is the suffixed path followed by the block index: pointer 600000 gives index 2.
        return m_strFilePath + (lFilePointer / BLOCK_SIZE);
    }

    /**
     * 下载块数据，内部写直接存放到块缓存
     * @param nInsertIndex      插入缓存列表的位置下标
     * @param lFilePointer      文件指针（块会以lFilePointer - (lFilePointer % BLOCK_SIZE)回滚至缓存块起始位置）
     * @return 块对象，失败返回null
     */
    private Block downloadBlock(int nInsertIndex, long lFilePointer) {
        Block blkNew;
        do {
            blkNew  = new Block(lFilePointer);
            int nRange2 = -1;

            // The block holding the valid size is fetched only up to it. For valid size 300000 and
            // pointer 270000, the block starts at 262144, and 524288 > 300000 gives a range of
            // 37856 bytes. Callers only download blocks that start below the valid size.
            if ((blkNew.lStartFilePointer + BLOCK_SIZE) > m_lFileValidSize) {
                // 当前块是最后一个有效块，远程实际的对象小于整块
                nRange2 = (int) (m_lFileValidSize % BLOCK_SIZE);
            } else {
                nRange2 = BLOCK_SIZE;
            }

            byte[] temp = downloadBlock(generateBlockPath(blkNew.lStartFilePointer), 0, nRange2);
            if (null == temp){
                // 发生网络或其他错误
                blkNew = null;
                break;
            }

            // Bytes past temp.length stay zero in the fresh buffer, and nBuffLen records how many
            // are real.
            if (!AlgoCopy.copyBytes(blkNew.buffer, 0, temp, 0, temp.length)) {
                blkNew = null;
                break;
            }

            blkNew.nBuffLen = temp.length;

            // The caller supplies the sorted position, so the block joins the cache only after a
            // successful download.
            m_listBlock.add(nInsertIndex, blkNew);

            break;
        } while(true);


        return blkNew;
    }

    /**
     * 从云存储上下载指定的块，底层封装
     * @param objectKey         远程块云定位标识
     * @param range1            起始位置
     * @param range2            结束位置（不含）
     * @return 下载到的数据，失败返回null
     */
    private byte[] downloadBlock(String objectKey, int range1, int range2){

        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::downloadBlock()");
        
        byte[] result;

        int nRangeEnd = -1;
        // The exclusive end is turned into the inclusive end used by the range request: 37856
        // becomes 37855. Values of 0 or less pass through unchanged.
        if(range2 > 0)
            nRangeEnd = range2 - 1;
        else
            nRangeEnd = range2;

        do {
            try {
                CSObject ossObject = m_asCloudStorage.getObject(objectKey, range1, nRangeEnd);
                if (null == ossObject) {
                    result = null;
                    break;
                }

                boolean bTPRetIS = tp.begin(4, "AS::RAFileCloudEx::downloadBlock()::InputStream");
                long lContentLength = ossObject.getObjectMetadata().getContentLength();
                // The result is sized from the reported content length, and each chunk of up to
                // 512 KiB read from the stream is appended at nOffset.
                result = new byte[(int) lContentLength];
                byte[] bytesTemp = new byte[512 * 1024];
                int    nOffset = 0;
                InputStream is = ossObject.getContent();
                do {
                    int nReadLength = is.read(bytesTemp);
                    if (nReadLength == -1)
                        break;
                    System.arraycopy(bytesTemp, 0, result, nOffset, nReadLength);
                    nOffset += nReadLength;
                } while (true);

                ossObject.close();
                // A stream that ends short of the announced length counts as a failed download.
                if (nOffset != lContentLength) {
                    result = null;
                    break;
                }

                if (bTPRetIS)
                    tp.end(4, "AS::RAFileCloudEx::downloadBlock()::InputStream");

            } catch (IOException e) {
                // An I/O error yields null, which callers treat as a download failure.
                result = null;
            }

            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::downloadBlock()");
        
        return result;
    }

    /**
     * 上传块数据到云存储
     * @param strBlock          远程块名
     * @param bytes             上传的数据
     * @param nOffset           数据数组的偏移量
     * @param nSize             上传数据的数据量
     * @return 上传成功返回true，失败返回false
     */
    private boolean uploadBlock(String strBlock, byte[] bytes, int nOffset, int nSize) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::uploadBlock()");

        // 块不可能超过BLOCK_SIZE
        int nPracticeSize = Math.min(BLOCK_SIZE,nSize);
        // nPracticeSize is at most BLOCK_SIZE, so no upload can exceed one block.
        boolean bResult = m_asCloudStorage.putFile(strBlock, bytes, nOffset, nPracticeSize);

        if (!bResult)
            Lg.e(String.format("RAFileCloudEx::uploadBlock() fail, param: name=%s, nOffset=%d, " +
                    "nPracticeSize=%d", strBlock, nOffset, nPracticeSize));

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::uploadBlock()");

        return bResult;
    }

    /**
     * 将文件名添加后缀名
     * @param strPathName 待添加后缀的文件名称
     * @return 添加后缀后的文件名
     */
    private String addPathPostfix(String strPathName) {
        // Every object key ends in ".LORSALIX/". This separates files from folders that share the
        // same name.
        StringBuffer sb = new StringBuffer(strPathName.length() + FILE_SUFFIX_TRANSFER.length());
        sb.append(strPathName);
        sb.append(FILE_SUFFIX_TRANSFER);
        return sb.toString();
    }

    /**
     * 从块缓存里面按文件指针查找所在块，若该块没有被缓存到本地，则应该返回负数
     * @param lFilePointer      目标块的文件指针
     * @return 如果没找到就是负数，并且将被插入的下标+1后转型成负数，如果找到就是目标列表的下标
     */
    private int TraceBlock(long lFilePointer) {
        int nResult;

        do {
            // The probe needs only lStartFilePointer, the one field the comparator reads; its
            // buffer stays null.
            Block finder = new Block();
            finder.lStartFilePointer = lFilePointer;
            // An exact hit only happens when lFilePointer is itself a block start.
            nResult = Collections.binarySearch(m_listBlock, finder, Block.s_cmpIndex);

            if (nResult >= 0)
                // 二分搜索找到了正确的块，直接返回其指针即可
                // 恒满足blk.lStartFilePointer == lFilePointer
                break;

            do {
                // Otherwise the block just before the insertion point may still cover the pointer.
                // With blocks at 0 and 524288, pointer 600000 gives an insertion point of 2 and
                // predecessor 524288, which covers it, so 1 is returned. Pointer 300000 gives an
                // insertion point of 1, and block 0 ends at 262143, so the negative result stays.
                int nInsertIndex = Common.GetInsertIndex(nResult);
                if (nInsertIndex - 1 < 0) {
                    // 找所在块时，这个文件指针较小，链表的块都比它大，没有找到
                    break;
                }

                // 插入位置前一个块，检查文件指针是否落在其范围内
                Block blk = m_listBlock.get(nInsertIndex - 1);

                if (lFilePointer >= blk.lStartFilePointer
                        && lFilePointer < (blk.lStartFilePointer + BLOCK_SIZE)) {
                    nResult = nInsertIndex - 1;
                }

                break;
            } while (true);

        } while(false);

        return nResult;
    }

    /**
     * 回收块
     * @return 成功返回true
     */
    private boolean RecycleBlock() {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(4, "AS::RAFileCloudEx::RecycleBlock()");

        boolean bResult;
        // 计算缓存的总大小
        long lTotalSize = 0;
        // The total sums nBuffLen, the bytes in use, not the BLOCK_SIZE buffers each block
        // allocates.
        for (int n = m_listBlock.size() - 1; n >= 0; --n)
            lTotalSize += m_listBlock.get(n).nBuffLen;

        do {

            if (lTotalSize > MAX_BUFFER_SIZE || m_listBlock.size() >= m_nBlockMaxSize) {
                // 如果缓存已经到了最大值，那么就倒序去掉一部分缓存，跳过m_lFilePointer所在的块
                Block blkTrace = null;
                // The block at the current pointer is found before committing, since eviction must
                // not drop the block the caller is working in.
                int nTraceIndex = TraceBlock(m_lFilePointer);
                if (nTraceIndex >= 0) {
                    blkTrace = m_listBlock.get(nTraceIndex);
                }
                // 开始回收块
                if (!CommitAllDirtyBlock()) {
                    bResult = false;
                    break;
                }

                long lFreeSize = 0;
                // Removal runs from the highest file offset downward. It skips the block
                // holding m_lFilePointer, and stops once more than half of MAX_BUFFER_SIZE (1280 KiB) has
                // been freed.
                for (int n = m_listBlock.size() - 1; n >= 0; --n) {
                    Block blkTemp = m_listBlock.get(n);

                    // equals compares the buffer reference and every field, so only the exact
                    // block found earlier is skipped.
                    if (blkTrace != null && blkTemp.equals(blkTrace))
                        continue;

                    // With full blocks, six are removed, because 6 * 262144 = 1572864 is the first
                    // total above 1310720.
                    lFreeSize += blkTemp.nBuffLen;
                    m_listBlock.remove(n);
                    if (lFreeSize > (MAX_BUFFER_SIZE / 2))
                        break;
                }

            }

            bResult = true;
            break;
        } while(true);

        if (bTPRet)
            tp.end(4, "AS::RAFileCloudEx::RecycleBlock()");

        return bResult;
    }

    /**
     * 一个RAFileCloudEx数据块管理类
     */
    private static class Block {

        // 升序位置比较器，用来在binarySearch中进行块位置匹配
        private static CMPIndex         s_cmpIndex              = new CMPIndex();

        // 访问时间升序比较器，排序后倒序遍历即从最近访问的块开始
        private static CMPAccessTimeInv s_cmpAccessTimeInv      = new CMPAccessTimeInv();

        // 访问时间
        private long lAccessTime;
        // 起始文件流位置，为块大小的整数倍
        private long lStartFilePointer;
        // 块数据长度
        private int nBuffLen;
        // 块buffer
        private byte[] buffer;
        // 用了标注块是否有写入脏缓存，脏块在flush时提交到远端
        private boolean bWriteDirty;

        /**
         * 一个无参构造器
         */
        public Block() {
            // Used only as a search probe: buffer stays null and no offset rounding is done.
            nBuffLen                = 0;
            lStartFilePointer       = 0;
        }

        /**
         * 构造器，将根据文件流的位置进行分块，计算出自己的块起始文件指针
         * @param lFilePointer      块内任意位置的文件指针
         */
        public Block(long lFilePointer) {
            // The start is rounded down to a block boundary, e.g. 300000 becomes 262144.
            lStartFilePointer       = lFilePointer - (lFilePointer % BLOCK_SIZE);
            buffer                  = new byte[BLOCK_SIZE];
        }

        /**
         * 比较两个块的内容是否完全相同
         * @param o         被比较的对象
         * @return 相同返回true
         */
        @Override
        public boolean equals(Object o) {
            boolean bEqual = false;

            do {
                if (o == null || !(o instanceof Block))
                    break;

                Block blkCmp = (Block)o;

                // 如果this的buffer为null但比较块的buffer不为null，不满足equal
                if (buffer == null && (blkCmp.buffer != null))
                    break;
                // 反之
                if (buffer != null && (blkCmp.buffer == null))
                    break;
                // 如果双方都不为null，比较是否为同一buffer
                if (buffer != null && blkCmp.buffer != null) {
                    // Array equals compares references, so two blocks with equal bytes in separate
                    // buffers are unequal.
                    if (!buffer.equals(blkCmp.buffer))
                        break;
                }
                // 两块buffer的长度应该相等
                if (nBuffLen != blkCmp.nBuffLen)
                    break;
                // 块起始指针应该相等
                if (lStartFilePointer != blkCmp.lStartFilePointer)
                    break;
                // 两者的脏应该相等
                if (bWriteDirty != blkCmp.bWriteDirty)
                    break;
                // 访问时间必须相等
                if (lAccessTime != blkCmp.lAccessTime)
                    break;

                bEqual = true;
                break;
            } while(true);

            return bEqual;
        }

        /**
         * 设定最后访问时间
         */
        private void Access() {
            // The run-time clock gives ordering only; the values are compared but never shown or
            // stored remotely.
            lAccessTime = Util.GetSystemRunTime();
        }

        /**
         * 升序位置比较器
         */
        private static class CMPIndex implements Comparator<Block> {

            @Override
            public int compare(Block lhs, Block rhs) {
                // Only start offsets are compared, which is the order m_listBlock is kept in and
                // TraceBlock searches.
                return lhs.lStartFilePointer > rhs.lStartFilePointer ?
                        1
                        :
                        (lhs.lStartFilePointer < rhs.lStartFilePointer ? -1 : 0);
            }
        }

        /**
         * 访问时间升序比较器
         */
        private static class CMPAccessTimeInv implements Comparator<Block> {

            @Override
            public int compare(Block lhs, Block rhs) {
                // Ascending by access time, so the last element after sorting is the most recently
                // accessed block.
                return lhs.lAccessTime > rhs.lAccessTime ?
                        1
                        :
                        (lhs.lAccessTime < rhs.lAccessTime ? -1 : 0);
            }
        }
    }

    /**
     * 内部上传context操作的类
     */
    class FlushContext{
        /**
         * Carries the running valid size through one commit; CommitAllDirtyBlock stores it only
         * after the metadata upload succeeds.
         */
        public long lValidSize      = 0;

        public FlushContext(long lSize){
            lValidSize = lSize;
        }
    }
}
