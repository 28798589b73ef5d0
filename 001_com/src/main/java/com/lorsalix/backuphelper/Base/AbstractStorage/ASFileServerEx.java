/*
 * Presents a remote file as a local ASFile by sending request messages to a service over the
 * session's link, and caches the file's contents in memory. Cached bytes live in Blocks kept in
 * file-position order. read and write first fill any uncached gaps in the requested range with new
 * blocks: read blocks are fetched from the server, and write blocks start zeroed. They then copy
 * between the caller's array and the blocks, marking written ranges dirty. After each read or
 * write, blocks are flushed and evicted once their total passes a limit, and adjacent blocks are
 * merged. The pointer and size are tracked locally; the server gets the pending size and each
 * dirty range through FlushBlock, and close flushes before asking the server to close the handle.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Container.SectionSet.Sec;
import com.lorsalix.backuphelper.Base.Container.SectionSet.SectionSet;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

public class ASFileServerEx extends ASFile
{
    /**
     * Carries one gap-finding pass of CalcCreateBlockSize. lOldFilePointer and lOldSize fix the
     * caller's requested range, and lSize is reduced by the bytes the pass accounts for.
     * lNeedCreateBlockSize and nInsertIndex are outputs: how many bytes of new blocks to create,
     * and at which list position.
     */
    private class CCBSParam
    {
        private long    lOldFilePointer,
                        lSize,
                        lOldSize,
                        lNeedCreateBlockSize;
        private int     nInsertIndex;
    }
    /**
     * State shared across consecutive FlushBlock calls. blk is the block to write out.
     * lServerFilePointer remembers where the server pointer was left after the last written range,
     * so a following range that starts there needs no seek; -1 forces a seek on the first range.
     */
    private class FBParam
    {
        private Block       blk;
        private long        lServerFilePointer  = -1;
    }

    //---------------------------------------------
    // 以下为Block的相关声明
    //---------------------------------------------
    private static class CMPIndex implements Comparator<Block>
    {
        @Override
        public int compare(Block lhs, Block rhs)
        {
            // Compares with relational operators rather than subtracting, because a long
            // difference cast to int could overflow and flip the sign. This is the order
            // m_listBlock is kept in, and TraceBlock's binary search depends on it.
            return lhs.lStartFilePointer > rhs.lStartFilePointer ? 1 : lhs.lStartFilePointer < rhs.lStartFilePointer ? -1 : 0;
        }
    }
    private static class CMPWeight implements Comparator<Block>
    {
        @Override
        public int compare(Block lhs, Block rhs)
        {
            // Orders by lWeight ascending; RecycleBlock sorts by this only temporarily, to pick
            // which blocks to evict.
            return lhs.lWeight > rhs.lWeight ? 1 : lhs.lWeight < rhs.lWeight ? -1 : 0;
        }
    }
    /**
     * One cached run of the file starting at lStartFilePointer. Only the first nBuffLen bytes of
     * buffer are valid, and a block filled from the server keeps a longer buffer when fewer bytes
     * came back. ssDirty holds written ranges as inclusive absolute file positions, not buffer
     * offsets. That is why FlushBlock subtracts lStartFilePointer and why CombineBlock can merge
     * sets without shifting them.
     */
    private static class Block
    {
        /**
         * Shared comparator instances; neither comparator holds state.
         */
        private static CMPIndex  s_cmpIndex  = new CMPIndex();
        private static CMPWeight s_cmpWeight = new CMPWeight();

        private SectionSet  ssDirty                 = new SectionSet();
        private byte[]      buffer;
        private int         nBuffLen                = 0;
        private long        lStartFilePointer       = 0;
        /**
         * Defaults to the construction time. The read and write paths set it again, and
         * CombineBlock replaces it with a length-weighted mix.
         */
        private long        lCreateTime             = Util.GetSystemRunTime();
        /**
         * Set by Access and averaged by CombineBlock; RecycleBlock evicts in descending order of
         * this value.
         */
        private long        lWeight;

        /**
         * Two blocks match only if both buffers are null or both refer to the same array, since
         * arrays use identity equals. Dirty sets are compared only when both are non-null.
         * RecycleBlock relies on this to recognise the block holding the pointer after reordering
         * the list.
         */
        @Override
        public boolean equals(Object o)
        {
            boolean bResult = false;
            if(o != null && o instanceof Block)
            {
                Block blkCmp = (Block)o;
                if( (buffer == null || blkCmp.buffer != null) &&
                    (buffer != null || blkCmp.buffer == null) &&
                    (buffer == null || blkCmp.buffer == null || buffer.equals(blkCmp.buffer))  &&
                    nBuffLen == blkCmp.nBuffLen &&
                    lStartFilePointer == blkCmp.lStartFilePointer  &&
                    (ssDirty == null || blkCmp.ssDirty == null || ssDirty.equals(blkCmp.ssDirty)) &&
                    lCreateTime == blkCmp.lCreateTime &&
                    lWeight == blkCmp.lWeight )
                {
                    bResult = true;
                }
            }
            return bResult;
        }

        /**
         * Moves lWeight from the creation time toward now, in proportion to the share of the block
         * that was touched. Example: created at 1000, now 3000, with 131072 of 262144 bytes
         * accessed, gives 1000 + 0.5 * 2000 = 2000. With nBuffLen 0 the product is NaN or
         * infinity, which the int cast turns into 0 or Integer.MAX_VALUE. Any product above the
         * int range is likewise clamped before lCreateTime is added.
         */
        private void Access(int nAccessBuffLen)
        {
            // 浮点除法，nBuffLen为0时不会抛出异常
            lWeight = lCreateTime + (int)( (float)nAccessBuffLen / nBuffLen * ( Util.GetSystemRunTime() - lCreateTime ) );
        }
    }
    //---------------------------------------------
    // 以上为Block的相关声明
    //---------------------------------------------

    private static final int            BLOCK_SIZE              = 1024 * 256;
    /**
     * BLOCK_SIZE (262,144 bytes) caps each new block and each merge. This eviction threshold is
     * ten such blocks, 2,621,440 bytes, and RecycleBlock checks it against summed cached lengths.
     */
    private static final int            MAX_BUFFER_SIZE         = 1024 * 256 * 10;
    /**
     * Kept sorted by lStartFilePointer, as TraceBlock's binary search requires. New blocks are
     * inserted at computed positions instead of appended, and RecycleBlock restores this order
     * after its weight sort.
     */
    private LinkedList<Block>           m_listBlock             = new LinkedList<Block>();
    /**
     * -1 means the size is not known yet. getSize fetches it once from the server and caches it;
     * after that, writes, seeks past the end and setSize update it locally.
     */
    private long                        m_lFileSize                 = -1;
    /**
     * Local file pointer used by every cached read and write. The server's own pointer is moved
     * separately, only by serverSeek while flushing.
     */
    private long                        m_lPointerLocal         = 0;
    /**
     * Set when setSize changes the size; the next FlushBlock sends the size with SET_SIZE and
     * clears it on success.
     */
    private boolean                     m_bSizeDirty;
    /**
     * Server-side file handle, sent with every request. release treats -1 as no open file, and
     * close resets it to -1. It has package access.
     */
    int                                 m_nFileID               = -1;

    public ASFileServerEx(ASSession Session)
    {
        super(Session);
    }

    /**
     * Fails on a missing or invalid descriptor, or on a session that is not both initialized and
     * begun. The local pointer is reset before the base class initializes.
     */
    @Override
    public boolean initialize(ASFileDesc desc)
    {
        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin(3, "AS::ASFileServerEx::initialize()");
        boolean     bRet        = false;

        do
        {
            if( desc == null || !desc.isValid() )
            {
                break;
            }
            if(!getSession().isInitialized() || !getSession().isBegin())
            {
                break;
            }
            m_lPointerLocal = 0;
            if( !super.initialize(desc) )
            {
                break;
            }
            bRet = true;
        }while( false );

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::initialize()");
        }

        return bRet;
    }

    /**
     * When a handle is open, close runs first, and that close flushes dirty data. If it fails,
     * release stops and reports failure without releasing the base class.
     */
    @Override
    public boolean release()
    {
        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin(3, "AS::ASFileServerEx::release()");
        boolean     bRet        = false;

        do
        {
            if( !isInitialized() )
            {
                break;
            }

            if(m_nFileID != -1)
            {
                if(!close())
                {
                    break;
                }
            }
            m_lPointerLocal = 0;
            if( !super.release() )
            {
                break;
            }
            bRet = true;
        }while(false);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::release()");
        }

        return bRet;
    }

    /**
     * Records the new size locally and marks it dirty; the server learns it at the next flush.
     * Growing only updates the base class. Shrinking also trims the block at the new end and drops
     * every block after it.
     */
    @Override
    public boolean setSize(long lSize)
    {
        TestPerf    tp             = TestPerf.getInstance();
        boolean     bTPRet          = tp.begin(3, "AS::ASFileServerEx::setSize()");
        boolean     bRet            = false;

        do
        {
            if(!CheckWorkAble())
            {
                break;
            }

            // An unchanged size skips the dirty flag and cache trimming, and is just passed on to
            // the base class.
            if( m_lFileSize == lSize )
            {
                bRet = super.setSize(lSize);
                break;
            }
            m_bSizeDirty = true;
            long lOldFileSize = m_lFileSize;
            m_lFileSize = lSize;

            if(lOldFileSize < lSize)
            {
                if( !super.setSize(lSize))
                {
                    break;
                }
            }
            else
            {
                // 新文件尾之后的Block全部释放，新文件尾所在的Block截断到新长度，并抛弃新文件尾之后的脏数据
                // 此时的指针应该不大于文件长，但是考虑到偶然因素，比如setSize和seek同时调用，指针不一定不大于长度
                long lNewPointer = Math.min(m_lPointerLocal, lSize);
                // TraceBlock treats a position equal to a block's end as inside that block. So a
                // block ending exactly at lSize is found here, and its length comes out unchanged.
                int nTraceIndex = TraceBlock(lSize);
                if( nTraceIndex >= 0 )
                {
                    Block blkTrace = m_listBlock.get(nTraceIndex);

                    SectionSet ss = new SectionSet();
                    Iterator<Sec> it = blkTrace.ssDirty.iterator();
                    while( it.hasNext() )
                    {
                        Sec s = it.next();
                        // Example: a block starts at 262144 with dirty ranges [262200,300000] and
                        // [400000,410000], and lSize is 300000. The first range straddles the end
                        // and becomes [262200,299999]. The second starts past it and is lost.
                        // nBuffLen becomes 300000 - 262144 = 37856.
                        if(s.e<lSize)
                        {
                            ss.insert(s, true);
                        }
                        else if(s.b<lSize)
                        {
                            ss.insert(s.b, lSize-1, true);
                        }
                    }
                    blkTrace.ssDirty = ss;
                    blkTrace.nBuffLen = (int)(lSize - blkTrace.lStartFilePointer);
                }

                // When no block contains lSize, removal starts at the binary-search insertion
                // position, which is the first block starting after lSize.
                int nNextIndex;
                if(nTraceIndex<0)
                {
                    nNextIndex = Common.GetInsertIndex(nTraceIndex);
                }
                else
                {
                    nNextIndex = nTraceIndex + 1;
                }
                // Removing from the tail keeps the indices still to visit valid.
                for(int n=m_listBlock.size()-1; n>=nNextIndex; --n)
                {
                    m_listBlock.remove(n);
                }

                m_lPointerLocal = lNewPointer;
                if( !super.setSize(lSize))
                {
                    break;
                }
            }
            bRet = true;
        }while(false);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::setSize()");
        }

        return bRet;
    }

    /**
     * Returns the cached size when known; otherwise asks the server with GET_SIZE and caches the
     * answer. After the first success the server is not asked again until close resets the cache
     * to -1. A result of -1 means the session is unusable or the request failed.
     */
    @Override
    public long getSize()
    {
        long    lSizeRet        = -1;
        TestPerf        tp              = TestPerf.getInstance();
        boolean         bTPRet          = tp.begin(3, "AS::ASFileServerEx::getSize()");

        try
        {
            do
            {
                if(!CheckWorkAble())
                {
                    break;
                }
                if(m_lFileSize != -1)
                {
                    lSizeRet = m_lFileSize;
                    break;
                }

                ANMessage anMessageSend = ANMessage.obtainMessage();
                // 请求：获取文件大小
                anMessageSend.msg.push(ASService.MSGTYPE_FILE_GET_SIZE);
                anMessageSend.msg.push(m_nFileID);

                ANMessage anMessageRecv = ServiceCommunicate.getResult( anMessageSend,
                                                                        getANLink(),
                                                                        getAddr(),
                                                                        anMessageSend.msgid);
                if( anMessageRecv == null           ||
                    !anMessageRecv.check()          ||
                    !anMessageRecv.checkContent())
                {
                    break;
                }
                m_lFileSize = anMessageRecv.msg.popLong();
                lSizeRet = m_lFileSize;
            }while(false);
        }
        catch (Exception e)
        {
            // 出错时返回当前结果
        }

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::getSize()");
        }

        return lSizeRet;
    }

    @Override
    public long read(byte[] data, long lOffset, long lSize)
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::read()");

        long lRet = internalRead(data, lOffset, lSize);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::read()");
        }

        return lRet;
    }

    /**
     * Reads lSize bytes at the local pointer into data at lOffset, going through the cache. It
     * loops on CalcCreateBlockSize, fetching each uncached gap from the server as new blocks,
     * until that method reports the range covered or the server returns a short read. CopyData
     * then copies out of the blocks, and the pointer is set just past the bytes copied. A negative
     * server result restores the pointer and returns -1; blocks added earlier in this call stay
     * cached.
     */
    private long internalRead(byte[] data, long lOffset, long lSize)
    {
        long lOldFilePointer = m_lPointerLocal;

        while(true)
        {
            // The parameters are rebuilt from the original request on every pass. Each pass
            // therefore measures the remaining gaps from the moved pointer against the same range
            // end.
            CCBSParam param = new CCBSParam();
            param.lOldFilePointer = lOldFilePointer;
            param.lOldSize = lSize;
            param.lSize = lSize;

            if(!CalcCreateBlockSize(param))
            {
                break;
            }

            // Ceiling division. Example: 600000 bytes needed gives 2 full blocks plus a 75712-byte
            // remainder, so 3 blocks.
            long lCreateBlockCount = param.lNeedCreateBlockSize / BLOCK_SIZE;
            if(param.lNeedCreateBlockSize % BLOCK_SIZE != 0)
            {
                lCreateBlockCount++;
            }

            boolean bFileEnd = false;
            boolean bException = false;

            for(long y=0; y<lCreateBlockCount; ++y)
            {
                int nTempSize;
                if(y==lCreateBlockCount-1)
                {
                    // The last block is sized by CalcBufSize, which rounds up beyond the need to a
                    // multiple of 4096 as read-ahead, but never above BLOCK_SIZE. Example: a
                    // 75712-byte remainder gives 75712/4096 = 18, plus one, so 19 * 4096 = 77824
                    // bytes are requested.
                    nTempSize = (int)(param.lNeedCreateBlockSize - y*BLOCK_SIZE);
                    nTempSize = Math.min(CalcBufSize(nTempSize), BLOCK_SIZE);
                }
                else
                {
                    nTempSize = BLOCK_SIZE;
                }
                Block blkNew = new Block();
                blkNew.lCreateTime = Util.GetSystemRunTime();
                blkNew.lStartFilePointer = m_lPointerLocal;
                blkNew.buffer = new byte[nTempSize];
                // nBuffLen takes the count the server returned, which can be smaller than the
                // buffer allocated for the request.
                blkNew.nBuffLen = (int)readFromServer(blkNew.buffer, 0, nTempSize);
                if(blkNew.nBuffLen<0)
                {
                    Lg.e("ASFileServerEx::read(): readFromServer() result less than 0");
                    m_lPointerLocal = lOldFilePointer;
                    bException = true;
                    break;
                }
                m_lPointerLocal += blkNew.nBuffLen;
                m_listBlock.add(param.nInsertIndex, blkNew);
                param.nInsertIndex++;
                // A short read is treated as end of file. The block is kept, and both the block
                // loop and the gap search stop.
                if(blkNew.nBuffLen != nTempSize)
                {
                    bFileEnd = true;
                    break;
                }
            }
            if(bException)
            {
                m_lPointerLocal = lOldFilePointer;
                return -1;
            }
            if(param.lSize == 0)
            {
                break;
            }
            if(param.lSize < 0)
            {
                Lg.e("ASFileServerEx::read(): lSize less than 0");
                break;
            }

            if(bFileEnd)
            {
                Lg.w("ASFileServerEx::read(): read file end");
                break;
            }
        }

        // CopyData returns how many contiguous cached bytes it copied, which can be fewer than
        // lSize at end of file. The pointer and the base-class result both use that count.
        long lRealCopyDataSize = CopyData(data, lOffset, lOldFilePointer, lSize, true);
        m_lPointerLocal = lOldFilePointer + lRealCopyDataSize;
        // Eviction runs before merging. If a flush fails during eviction, the whole read returns
        // -1 even though data was already copied.
        if(!RecycleBlock())
        {
            return -1;
        }

        CombineBlock();

        return super.read(data, lOffset, lRealCopyDataSize);
    }

    @Override
    public long write(byte[] data, long lOffset, long lSize)
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::write()");

        long lRet = internalWrite(data, lOffset, lSize);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::write()");
        }

        return lRet;
    }

    /**
     * Works like internalRead but never contacts the server. Gaps are filled with zeroed blocks
     * sized exactly to the gap, and CopyData overwrites them from data and marks the written
     * ranges dirty. The bytes reach the server only when a block is flushed by eviction, flush or
     * close.
     */
    private long internalWrite(byte[] data, long lOffset, long lSize)
    {
        long lOldFilePointer = m_lPointerLocal;

        while(true)
        {
            CCBSParam param = new CCBSParam();
            param.lOldFilePointer = lOldFilePointer;
            param.lOldSize = lSize;
            param.lSize = lSize;

            if(!CalcCreateBlockSize(param))
            {
                break;
            }

            long lCreateBlockCount = param.lNeedCreateBlockSize / BLOCK_SIZE;
            if(param.lNeedCreateBlockSize % BLOCK_SIZE != 0)
            {
                lCreateBlockCount++;
            }

            for(long y=0; y<lCreateBlockCount; ++y)
            {
                int nTempSize;
                if(y==lCreateBlockCount-1)
                {
                    // No read-ahead rounding here: a write block covers exactly the gap, so all of
                    // its bytes lie inside the range being written.
                    nTempSize = (int)(param.lNeedCreateBlockSize - y*BLOCK_SIZE);
                }
                else
                {
                    nTempSize = BLOCK_SIZE;
                }
                Block blkNew = new Block();
                blkNew.lCreateTime = Util.GetSystemRunTime();
                blkNew.lStartFilePointer = m_lPointerLocal;
                blkNew.buffer = new byte[nTempSize];
                blkNew.nBuffLen = nTempSize;
                m_lPointerLocal += blkNew.nBuffLen;
                m_listBlock.add(param.nInsertIndex, blkNew);
                param.nInsertIndex++;
            }
            if(param.lSize == 0)
            {
                break;
            }
            if(param.lSize < 0)
            {
                Lg.e("ASFileServerEx::write(): lSize less than 0");
                break;
            }
        }

        long lRealCopyDataSize = CopyData(data, lOffset, lOldFilePointer, lSize, false);
        m_lPointerLocal = lOldFilePointer + lRealCopyDataSize;
        // m_lFileSize can still be -1 if the size was never fetched; max then replaces it with the
        // new pointer.
        m_lFileSize = Math.max(m_lPointerLocal, m_lFileSize);
        if(!RecycleBlock())
        {
            return -1;
        }

        CombineBlock();

        return super.write(data, lOffset, lRealCopyDataSize);
    }

    /**
     * Finds the next uncached gap at or after the local pointer within the requested range. If the
     * pointer lies in no block, the gap runs from the pointer to the next block's start or to the
     * range end. If it lies in a block, the pointer first moves to that block's end. When that end
     * already reaches the range end, lSize becomes 0, the pointer moves to the range end, and
     * false means no block is needed. Example: blocks [0,100) and [300,400), request at 50 for
     * 500: pointer to 100, gap min(550-100, 300-100) = 200, lSize 500-50-200 = 250, insert at
     * index 1.
     */
    private boolean CalcCreateBlockSize(CCBSParam param)
    {
        int nHeadIndex = TraceBlock(m_lPointerLocal);
        if(nHeadIndex < 0)
        {
            param.nInsertIndex = Common.GetInsertIndex(nHeadIndex);
            // An insertion position equal to the list size means no block follows, so the whole
            // remaining request is one gap.
            if(param.nInsertIndex<m_listBlock.size())
            {
                Block blkInsert = m_listBlock.get(param.nInsertIndex);
                long lDiff = blkInsert.lStartFilePointer-m_lPointerLocal;
                param.lNeedCreateBlockSize = Math.min(param.lSize, lDiff);
            }
            else
            {
                param.lNeedCreateBlockSize = param.lSize;
            }

            param.lSize -= param.lNeedCreateBlockSize;
        }
        else
        {
            Block blkHead = m_listBlock.get(nHeadIndex);
            if(blkHead.lStartFilePointer+blkHead.nBuffLen >= param.lOldFilePointer+param.lOldSize)
            {
                param.lSize = 0;
                m_lPointerLocal = param.lOldFilePointer+param.lOldSize;
                return false;
            }
            else
            {
                param.lSize -= (blkHead.lStartFilePointer+blkHead.nBuffLen-m_lPointerLocal);
                m_lPointerLocal = blkHead.lStartFilePointer+blkHead.nBuffLen;
            }

            param.lNeedCreateBlockSize = param.lOldFilePointer+param.lOldSize-m_lPointerLocal;
            if(nHeadIndex+1<m_listBlock.size())
            {
                Block blkNext = m_listBlock.get(nHeadIndex+1);
                long lDiff = blkNext.lStartFilePointer-m_lPointerLocal;
                if(lDiff<param.lNeedCreateBlockSize)
                {
                    param.lNeedCreateBlockSize = lDiff;
                }
            }
            param.lSize -= param.lNeedCreateBlockSize;
            param.nInsertIndex = nHeadIndex+1;
        }

        return true;
    }

    /**
     * Copies between data and the cached blocks starting at lOldFilePointer. It starts with the
     * block holding that position, then moves on to each following block whose start equals the
     * position just reached. For writes it marks each copied range dirty and widens nBuffLen. It
     * returns the bytes copied, ending early at a discontinuity, a failed copy or a zero-byte
     * copy, and it leaves updating the pointer to its caller.
     */
    private long CopyData(byte[] data, long lOffset, long lOldFilePointer, long lOldSize, boolean bRead)
    {
        // 接下来需要处理的数据是属于前面已经建立的Block内的，那就将数据全部copy到这些Block中
        long lRealCopyDataSize = 0;
        int nHeadIndex = TraceBlock(lOldFilePointer);
        Block blkHead = m_listBlock.get(nHeadIndex);
        // Example: a block at 262144 with nBuffLen 262144 and a position of 300000 gives offset
        // 37856, so at most 224288 bytes come from this block.
        int nOffsetTemp = (int)(lOldFilePointer - blkHead.lStartFilePointer);
        int nCopySize = (int)Math.min(blkHead.nBuffLen-nOffsetTemp, lOldSize);
        if(bRead)
        {
            if( !AlgoCopy.copyBytes(data, (int)lOffset, blkHead.buffer, nOffsetTemp, nCopySize))
            {
                return lRealCopyDataSize;
            }
        }
        else
        {
            if( !AlgoCopy.copyBytes(blkHead.buffer, nOffsetTemp, data, (int)lOffset, nCopySize))
            {
                return lRealCopyDataSize;
            }
            // The inclusive range is in file positions: 4096 bytes written at 300000 mark
            // [300000,304095].
            blkHead.ssDirty.insert(lOldFilePointer, nCopySize+lOldFilePointer-1, true);
            blkHead.nBuffLen = Math.max(blkHead.nBuffLen, nOffsetTemp+nCopySize);
        }
        // Each touched block's weight is refreshed from the bytes just copied, which steers
        // RecycleBlock's choice of what to evict.
        blkHead.Access(nCopySize);
        lRealCopyDataSize += nCopySize;
        lOffset += nCopySize;
        lOldSize -= nCopySize;

        while(lOldSize>0 && nCopySize>0)
        {
            // For a read this advances past the bytes just copied. It stops at the first block
            // that is not contiguous with the one before.
            lOldFilePointer += nCopySize;
            int nNextIndex = TraceBlock(lOldFilePointer);
            if(nNextIndex<0 || m_listBlock.get(nNextIndex).lStartFilePointer != lOldFilePointer)
            {
                break;
            }
            Block blkNext = m_listBlock.get(nNextIndex);
            nCopySize = (int)Math.min(blkNext.nBuffLen, lOldSize);
            if(bRead)
            {
                if( !AlgoCopy.copyBytes(data, (int)lOffset, blkNext.buffer, 0, nCopySize))
                {
                    break;
                }
            }
            else
            {
                if( !AlgoCopy.copyBytes(blkNext.buffer, 0, data, (int)lOffset, nCopySize))
                {
                    break;
                }
                blkNext.ssDirty.insert(blkNext.lStartFilePointer, blkNext.lStartFilePointer+nCopySize-1, true);
                blkNext.nBuffLen = Math.max(blkNext.nBuffLen, nCopySize);
            }
            blkNext.Access(nCopySize);
            lRealCopyDataSize += nCopySize;
            lOffset += nCopySize;
            lOldSize -= nCopySize;
        }

        return lRealCopyDataSize;
    }

    /**
     * Moves only the local pointer; the server's pointer is left alone. The size must be
     * obtainable first, and END is resolved against it, rejecting a result below 0. Example: size
     * 1000 with offset -200 puts the pointer at 800. A pointer past the end raises the cached size
     * to match, and the base class then receives the original arguments.
     */
    @Override
    public boolean seek(long lOffset, SEEK_TYPE st)
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::seek()");
        boolean     bRet    = false;

        do
        {
            if(! CheckWorkAble() )
            {
                break;
            }

            if(getSize() == -1)
            {
                break;
            }

            boolean bException = false;

            switch(st)
            {
            case CURRENT:
                    m_lPointerLocal += lOffset;
                break;

            case BEGIN:
                    m_lPointerLocal = lOffset;
                break;

            case END:
                    long lOffsetForBegin = getSize()+lOffset;
                    if(lOffsetForBegin < 0)
                    {
                        bException = true;
                    }
                    else
                    {
                        m_lPointerLocal = lOffsetForBegin;
                    }
                break;

            default:
                    return false;
            };

            if(bException)
            {
                break;
            }

            m_lFileSize = Math.max(m_lPointerLocal, m_lFileSize);

            if(!super.seek(lOffset, st))
            {
                break;
            }
            bRet = true;
        }while(false);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::seek()");
        }

        return bRet;
    }

    /**
     * Reports the local pointer, not the server's. Returns -1 unless the session is usable and the
     * size is known.
     */
    @Override
    public long tell()
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::tell()");
        long        lRet    = -1;

        do
        {
            if(! CheckWorkAble() )
            {
                break;
            }

            if(getSize() == -1)
            {
                break;
            }

            lRet = m_lPointerLocal;
        }while(false);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::tell()");
        }
        return lRet;
    }

    /**
     * Writes out every block's dirty ranges in list order through one FBParam, so the server
     * pointer is reused across contiguous ranges in neighbouring blocks. The first FlushBlock also
     * sends any pending size. The extra call with an empty Block therefore only matters when the
     * list is empty and the size is still dirty. Stops at the first failing block, leaving it and
     * all later blocks dirty.
     */
    @Override
    public boolean flush()
    {
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::flush()");
        boolean     bRet    = false;

        do
        {
            boolean bException = false;
            FBParam param = new FBParam();
            for(Block blk : m_listBlock)
            {
                param.blk = blk;
                if(!FlushBlock(param))
                {
                    bException = true;
                    break;
                }
            }
            if(!bException && m_bSizeDirty)
            {
                param.blk = new Block();
                if(!FlushBlock(param))
                {
                    bException = true;
                }
            }
            if(bException)
            {
                break;
            }
            if(!super.flush())
            {
                break;
            }
            bRet = true;
        }while(false);

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::flush()");
        }

        return bRet;
    }

    /**
     * Sends the pending size first, if there is one, with SET_SIZE, and needs a true reply before
     * clearing m_bSizeDirty. Then, for each dirty range, it seeks the server to the range start
     * unless lServerFilePointer shows the pointer is already there. It writes the range from its
     * offset inside the buffer and records the new server position. The dirty set is cleared only
     * when every range succeeds; otherwise it stays whole, including ranges already sent.
     */
    private boolean FlushBlock(FBParam param)
    {
        boolean bResult = false;

        do
        {
            if(m_bSizeDirty)
            {
                ANMessage anMessageSend = ANMessage.obtainMessage();

                // 请求：设置文件大小
                anMessageSend.msg.push(ASService.MSGTYPE_FILE_SET_SIZE);
                anMessageSend.msg.push(m_nFileID);
                anMessageSend.msg.push(m_lFileSize);

                ANMessage messageRet = ServiceCommunicate.getResult(anMessageSend, getANLink(), getAddr(), anMessageSend.msgid);
                if( messageRet == null || !messageRet.check() || !messageRet.checkContent())
                {
                    break;
                }
                else
                {
                    try
                    {
                        if( !messageRet.msg.popBoolean())
                        {
                            break;
                        }
                    }
                    catch (IllegalAccessException e)
                    {
                        break;
                    }
                }
                m_bSizeDirty = false;
            }

            // 注意：这里会使得int数据的两端扩大，但后面将限制在int之内，所以可以安全的转换为int
            boolean bWriteFailed = false;
            Iterator<Sec> it = param.blk.ssDirty.iterator();
            while( it.hasNext() )
            {
                Sec s = it.next();
                if(param.lServerFilePointer != s.b)
                {
                    if(!serverSeek(s.b, SEEK_TYPE.BEGIN))
                    {
                        bWriteFailed = true;
                        break;
                    }
                }
                // Example: range [300000,304095] in a block starting at 262144 writes 4096 bytes
                // from buffer offset 37856.
                long lNeedWriteLength = s.e-s.b+1;

                if(writeToServer(param.blk.buffer, s.b-param.blk.lStartFilePointer, lNeedWriteLength) != lNeedWriteLength)
                {
                    Lg.e("ASFileServerEx::flush() Call writeToServer failed!");
                    bWriteFailed = true;
                    break;
                }
                param.lServerFilePointer = s.b+lNeedWriteLength;
            }
            if(bWriteFailed)
            {
                break;
            }
            else
            {
                param.blk.ssDirty.clear();
            }
            bResult = true;
        }while(false);

        return bResult;
    }

    /**
     * Flushes, asks the server to close the handle, then clears the handle and cached size. After
     * that it detaches from the session and closes the base class. Any failing step, or any
     * exception, makes it return false.
     */
    @Override
    public boolean close()
    {
        boolean     bResult     = false;
        TestPerf    tp          = TestPerf.getInstance();
        boolean     bTPRet      = tp.begin(3, "AS::ASFileServerEx::close()");

        try
        {
            do
            {
                if(!CheckWorkAble())
                {
                    break;
                }

                if(getSize() == -1)
                {
                    break;
                }

                // A failed flush aborts the close, so the dirty data stays cached.
                if(!this.flush())
                {
                    break;
                }

                ANMessage anMessageSend = ANMessage.obtainMessage();
                // 请求：关闭文件
                anMessageSend.msg.push(ASService.MSGTYPE_FILE_CLOSE);
                anMessageSend.msg.push(m_nFileID);

                ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, getANLink(), getAddr(), anMessageSend.msgid);

                if( anMessageRecv == null               ||
                    !anMessageRecv.check()              ||
                    !anMessageRecv.checkContent())
                {
                    break;
                }

                if(!anMessageRecv.msg.popBoolean())
                {
                    break;
                }

                m_nFileID       = -1;
                m_lFileSize     = -1;

                if( !getSession().close(this))
                {
                    break;
                }
                if( !super.close())
                {
                    break;
                }
                bResult = true;
            }while(false);
        }
        catch (Exception e)
        {
            // 出错时返回当前结果
        }

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::close()");
        }

        return bResult;
    }

    /**
     * Requests up to lSize bytes with READ and copies the returned count into data at lOffset. It
     * needs a usable session, a known size, a positive lSize and read permission in the
     * descriptor. A count of -1 or any exception gives -1. The result is whatever the base-class
     * read reports for that count.
     */
    private long readFromServer(byte[] data, long lOffset, long lSize)
    {
        long readFromServerResult = -1;
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::readFromServer()");

        try
        {
            do
            {
                if(!CheckWorkAble())
                {
                    break;
                }

                if(getSize() == -1)
                {
                    break;
                }

                if(lSize<=0)
                {
                    break;
                }

                if(!getDesc().fr.bRead)
                {
                    break;
                }

                ANMessage anMessageSend = ANMessage.obtainMessage();
                // 请求：读取数据
                anMessageSend.msg.push(ASService.MSGTYPE_FILE_READ);
                anMessageSend.msg.push(m_nFileID);
                anMessageSend.msg.push(lSize);

                ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, getANLink(), getAddr(), anMessageSend.msgid);

                if( anMessageRecv == null               ||
                    !anMessageRecv.check()              ||
                    !anMessageRecv.checkContent())
                {
                    break;
                }

                // The count is popped first, then the reply is rewound before the byte payload is
                // popped. A count of 0 copies nothing.
                int nReadSize = anMessageRecv.msg.popInt();

                if(nReadSize == -1)
                {
                    break;
                }

                anMessageRecv.msg.seek(0);
                byte[] btReaded = anMessageRecv.msg.popBytes32();

                if(nReadSize != 0)
                {
                    AlgoCopy.copyBytes(data, (int)lOffset, btReaded, 0, nReadSize);
                }

                readFromServerResult = super.read(data, lOffset, nReadSize);
            }while(false);
        }
        catch (Exception e)
        {
            readFromServerResult = -1;
        }

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::readFromServer()");
        }

        return readFromServerResult;
    }

    /**
     * Sends lSize bytes of data from lOffset with WRITE, and returns the base-class write result
     * for the count the server reports. A negative count, missing write permission, a non-positive
     * lSize or any exception gives -1.
     */
    private long writeToServer(byte[] data, long lOffset, long lSize)
    {
        long    writeToServerResult = -1;
        TestPerf    tp      = TestPerf.getInstance();
        boolean     bTPRet  = tp.begin(3, "AS::ASFileServerEx::writeToServer()");

        try
        {
            do
            {
                if(!CheckWorkAble())
                {
                    break;
                }

                if(getSize() == -1)
                {
                    break;
                }

                if(lSize<=0)
                {
                    break;
                }

                if(!getDesc().fr.bWrite)
                {
                    break;
                }

                ANMessage anMessageSend = ANMessage.obtainMessage();
                // 请求：写入数据
                anMessageSend.msg.push(ASService.MSGTYPE_FILE_WRITE);
                anMessageSend.msg.push(m_nFileID);
                anMessageSend.msg.push32(data, (int)lOffset, (int)lSize);

                ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, getANLink(), getAddr(), anMessageSend.msgid);
                if( anMessageRecv == null               ||
                    !anMessageRecv.check()              ||
                    !anMessageRecv.checkContent())
                {
                    break;
                }

                long lWrite = anMessageRecv.msg.popLong();
                if(lWrite<0)
                {
                    break;
                }

                writeToServerResult = super.write(data, lOffset, lWrite);
            }while(false);
        }
        catch (Exception e)
        {
            writeToServerResult = -1;
        }

        if(bTPRet)
        {
            tp.end(3, "AS::ASFileServerEx::writeToServer()");
        }

        return writeToServerResult;
    }

    /**
     * Moves the server-side pointer with SEEK, sending the seek type's value and then the offset.
     * It succeeds only when the reply is well formed and its boolean is true. Unlike the public
     * methods, it does not check the session state.
     */
    private boolean serverSeek(long lOffset, SEEK_TYPE st)
    {
        boolean bResult = false;

        do
        {
            ANMessage anMessageSend = ANMessage.obtainMessage();
            // 请求：移动服务器端文件指针
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_SEEK);
            anMessageSend.msg.push(m_nFileID);
            anMessageSend.msg.push(st.getValue());
            anMessageSend.msg.push(lOffset);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend, getANLink(), getAddr(), anMessageSend.msgid);

            if( anMessageRecv == null               ||
                !anMessageRecv.check()              ||
                !anMessageRecv.checkContent())
            {
                break;
            }

            try
            {
                if( !anMessageRecv.msg.popBoolean())
                {
                    break;
                }
            }
            catch (IllegalAccessException e)
            {
                break;
            }

            bResult = true;
        }while(false);

        return bResult;

    }

    /**
     * Returns the index of the block holding lFilePointer, or the negative binarySearch result
     * when no block holds it. Callers pass that result to Common.GetInsertIndex and use the
     * outcome as the list position where a block there would go. A block's end counts as inside
     * it: for a block at 0 with nBuffLen 100, position 100 returns that block. This lets
     * CalcCreateBlockSize continue from a block's end.
     */
    private int TraceBlock(long lFilePointer)
    {
        // A throwaway block serves only as the search key; the comparator reads just its start.
        Block finder = new Block();
        finder.lStartFilePointer = lFilePointer;
        int nIndex = Collections.binarySearch(m_listBlock, finder, Block.s_cmpIndex);
        if( nIndex < 0 )
        {
            int nInsertIndex = Common.GetInsertIndex(nIndex);
            if(nInsertIndex>0)
            {
                Block blk = m_listBlock.get(nInsertIndex-1);
                if(lFilePointer>=blk.lStartFilePointer && lFilePointer<=blk.lStartFilePointer+blk.nBuffLen)
                {
                    return nInsertIndex-1;
                }
            }
        }
        return nIndex;
    }

    /**
     * Sums nBuffLen from the last block down to index 1, and does nothing until that sum exceeds
     * MAX_BUFFER_SIZE. It then sorts by weight and, starting from the largest weight, flushes and
     * removes blocks until it reaches the block holding the local pointer. If no block holds the
     * pointer, it tries every block. The list is sorted back by position before either return,
     * because TraceBlock depends on that order.
     */
    private boolean RecycleBlock()
    {
        long lTotalSize = 0;
        for(int n=m_listBlock.size()-1; n>0; --n)
        {
            lTotalSize += m_listBlock.get(n).nBuffLen;
        }

        if(lTotalSize>MAX_BUFFER_SIZE)
        {
            Block blkTrace = null;

            int nIndex = TraceBlock(m_lPointerLocal);
            if(nIndex>=0)
            {
                blkTrace = m_listBlock.get(nIndex);
            }

            Collections.sort(m_listBlock, Block.s_cmpWeight);

            boolean bException = false;
            FBParam param = new FBParam();

            int nBlkCount = m_listBlock.size();
            for(int n=nBlkCount-1; n>=0; --n)
            {
                Block      blkTemp     = m_listBlock.get(n);

                // Matched with equals, which compares buffers by reference, so the pointer's block
                // is still recognised after the reorder.
                boolean bBreak = blkTrace!=null && blkTemp.equals(blkTrace);
                if(bBreak)
                {
                    break;
                }

                param.blk = blkTemp;
                if(!FlushBlock(param))
                {
                    bException = true;
                    break;
                }

                m_listBlock.remove(n);
            }

            Collections.sort(m_listBlock, Block.s_cmpIndex);

            if(bException)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks from the tail and folds each block into its predecessor when the two are contiguous
     * and together fit in BLOCK_SIZE. Because the walk goes downward and removes index n, a merged
     * block can absorb its own predecessor on the next step. Example: 102400 bytes at 0 with
     * weight 3000 and 51200 bytes at 102400 with weight 6000 become one 153600-byte block weighted
     * 3000*2/3 + 6000/3 = 4000. Creation times mix the same way.
     */
    private void CombineBlock()
    {
        int nStartIndex = 0;
        int n = m_listBlock.size()-1;
        for(; n>nStartIndex; --n)
        {
            Block blkTemp           = m_listBlock.get(n);
            Block blkTempNext       = m_listBlock.get(n-1);

            if(blkTempNext.lStartFilePointer+blkTempNext.nBuffLen==blkTemp.lStartFilePointer)
            {
                if(blkTempNext.nBuffLen + blkTemp.nBuffLen<=BLOCK_SIZE)
                {
                    // The new buffer is exactly the combined valid length, so any unused tail in
                    // either old buffer is dropped.
                    byte[] bufNew = new byte[blkTempNext.nBuffLen+blkTemp.nBuffLen];
                    AlgoCopy.copyBytes(bufNew, 0, blkTempNext.buffer, 0, blkTempNext.nBuffLen);
                    AlgoCopy.copyBytes(bufNew, blkTempNext.nBuffLen, blkTemp.buffer, 0, blkTemp.nBuffLen);

                    blkTempNext.buffer = bufNew;

                    float fRatioNext    = (float)blkTempNext.nBuffLen/bufNew.length;
                    float fRatioCur     = (float)blkTemp.nBuffLen/bufNew.length;

                    blkTempNext.lWeight         = (long)(blkTempNext.lWeight*fRatioNext+blkTemp.lWeight*fRatioCur);
                    blkTempNext.lCreateTime     = (long)(blkTempNext.lCreateTime*fRatioNext+blkTemp.lCreateTime*fRatioCur);
                    blkTempNext.nBuffLen        = bufNew.length;

                    // Dirty ranges are absolute positions, so they carry over into the merged
                    // block without shifting.
                    Iterator<Sec> it = blkTemp.ssDirty.iterator();
                    while( it.hasNext() )
                    {
                        blkTempNext.ssDirty.insert(it.next(), true);
                    }
                    m_listBlock.remove(n);
                }
            }
        }
    }

    /**
     * The session must be initialized, begun and not refused. While permission is still unknown,
     * waitPermissionState is consulted, and anything but ALLOW fails. The file itself must also be
     * initialized.
     */
    private boolean CheckWorkAble()
    {
        if(     !getSession().isInitialized()
            ||  !getSession().isBegin()
            ||  getSession().getPermissionState() == ASSession.STATE_PERMISSION.REFUSE
            || (
                    getSession().getPermissionState() == ASSession.STATE_PERMISSION.UNKNOW
                 && getSession().waitPermissionState() != ASSession.STATE_PERMISSION.ALLOW
               )
            || !isInitialized())
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the next multiple of 4096 above nSize, up to 100 multiples. Example: 5000 gives 1+1
     * = 2, so 8192. An exact 4096 also gives 8192, and 405504 or more gives 409600. The read path
     * caps the result at BLOCK_SIZE.
     */
    private int CalcBufSize(int nSize)
    {
        int nMaxMultiple    = 100;
        int nBlockSize      = 1024*4;
        int nMultiple       = nSize/nBlockSize;

        if(nMultiple<nMaxMultiple)
        {
            nMultiple++;
        }
        else
        {
            nMultiple = nMaxMultiple;
        }

        return nMultiple<<12;
    }

    /**
     * Both helpers cast the session to ASSessionServer, so any other session type makes the cast
     * throw ClassCastException.
     */
    private ANLink getANLink()
    {
        return ((ASSessionServer)getSession()).m_anLink;
    }

    private ANAddress getAddr()
    {
        return ((ASSessionServer)getSession()).m_addrRemote;
    }
}
