/*
 * Implements a file whose bytes live on a remote service reached through the session's link and
 * address: each operation pushes a message type, the file id and its arguments, sends them through
 * ServiceCommunicate.getResult, and checks the reply before using it. Reads are served from
 * m_bufRead, which is refilled from the service in chunks sized by calcBufSize. Writes collect in
 * m_bufWrite and are sent when it fills or when flushBuffer runs. Two positions are kept:
 * m_lPointerUserWant, the position the caller sees, and m_lPointerFile, where the remote cursor is
 * believed to be; serverSeek brings the remote one back in line. The size is cached in m_lSizeFile
 * after the first remote query. initialize must succeed before any other call, because the
 * CheckWorkAble guard requires an initialized object.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.Test.TestPerf;

/**************************************************************************/
/*
 * 要想使用缓冲机制提高性能，必须需要实现本地缓冲。顾此类不会直接与磁盘打交道
 */
public class ASFileServer extends ASFile
{
    /**
     * Sent with every request; close sets it back to -1 once the service confirms.
     */
    public                      int         nFileID                         = -1;               // 远端分配的文件描述号

    /**
     * Advanced by the byte counts the service reports for reads and writes, and set by serverSeek;
     * during read-ahead it runs ahead of m_lPointerUserWant.
     */
    private                     long        m_lPointerFile;
    /**
     * Returned by tell and moved by buffered reads, buffered writes and local seeks, so it can
     * differ from m_lPointerFile until a server seek realigns them.
     */
    private                     long        m_lPointerUserWant;
    /**
     * Read buffer state: capacity, index of the next byte to hand to the caller, and count of
     * valid bytes fetched from the service. The caller has consumed all read-ahead exactly when
     * offset equals valid count.
     */
    private                     byte[]      m_bufRead                       = null;
    private                     int         m_nSizeTotalReadBuf             = 0;
    private                     int         m_nOffsetReadBuf                = 0;
    private                     int         m_nSizeValidReadBuf             = 0;
    /**
     * Write buffer state: capacity, cursor where the next byte goes, and high-water mark of bytes
     * to send. After a local seek backwards the cursor can sit below the mark.
     */
    private                     byte[]      m_bufWrite                      = null;
    private                     int         m_nSizeTotalWriteBuf            = 0;
    private                     int         m_nOffsetWriteBuf               = 0;
    private                     int         m_nSizeValidWriteBuf            = 0;
    /**
     * -1 means not known yet; getSize then asks the service, and most operations refuse to run
     * while it stays -1.
     */
    private                     long        m_lSizeFile                     = -1;

    /**
     * Set by every internalWrite and cleared only after the service accepts a flush or the file is
     * closed; flush skips its request while this is false.
     */
    private                     boolean     m_bNeedFlush;

    private                     int         m_nSizeReadHeader               = 4;

    /**
     * Set when a failed read could not move the remote cursor back; the next read or write first
     * re-seeks the service to m_lPointerUserWant.
     */
    private                     boolean     m_bReadSeekException            = false;


    public ASFileServer(ASSession session)
    {
        super(session);
    }

    /**
     * Works only with a valid descriptor on a session that is initialized and begun; both
     * positions start at 0 and the result comes from the superclass.
     */
    public boolean initialize(ASFileDesc desc)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::initialize()");
        boolean bRet = false;

        if( desc != null                                &&
            desc.isValid()                              &&
            getSession().isInitialized()                &&
            getSession().isBegin()                      ){
            m_lPointerUserWant = 0;
            m_lPointerFile = 0;
            bRet = super.initialize(desc);
        }

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::initialize()");

        return bRet;
    }

    /**
     * Pending writes must reach the service and the remote cursor must match the caller's position
     * before release; if flushBuffer fails this returns false and the object stays initialized.
     */
    public boolean release()
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::release()");
        boolean bRet = false;

        if(     isInitialized() &&
                flushBuffer()   )
        {
            m_lPointerUserWant  = -1;
            m_lPointerFile      = -1;
            bRet = super.release();
        }

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::release()");

        return bRet;
    }

    /**
     * Resizes the remote file and returns true only when the service replies with true.
     */
    public boolean setSize(long lSize)
    {
        boolean bRet = false;
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::setSize()");

        try
        {
            if(     !CheckWorkAble() )
                return bRet;

            // Asking for the cached size again succeeds without any request.
            if(     m_lSizeFile == lSize )
            {
                bRet = true;
                return bRet;
            }

            // Buffered bytes are sent first so they land before the resize and are not written
            // past a new, shorter end.
            if(     !flushBuffer() )    // 刷新缓冲区
                return bRet;

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_SET_SIZE);     // 设置文件大小请求
            anMessageSend.msg.push(nFileID);
            anMessageSend.msg.push(lSize);

            ANMessage messageRet = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            if(     messageRet == null                  ||
                    !messageRet.check()                 ||
                    !messageRet.checkContent())
            {
                return bRet;
            }

            if(!messageRet.msg.popBoolean())
                return bRet;

            // Shrinking clamps both positions to the new end. For example, going from 1000 to 600
            // bytes with the position at 800 moves both positions to 600.
            if( lSize < m_lSizeFile )
            {
                m_lPointerUserWant = m_lPointerUserWant > lSize ? lSize : m_lPointerUserWant;
                m_lPointerFile = m_lPointerFile > lSize ? lSize : m_lPointerFile;
            }

            m_lSizeFile = lSize;
            bRet = super.setSize(lSize);
        }
        catch (Exception e)
        {

        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::setSize()");
        }

        return bRet;
    }

    /**
     * Returns the cached size when known. Otherwise it asks the service once and caches the
     * answer; a failed request leaves the cache at -1, so the next call asks again.
     */
    public long getSize()
    {
        long lSize                  = -1;
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::getSize()");

        try
        {
            if(     m_lSizeFile != -1   )
            {
                lSize = m_lSizeFile;
                return lSize;
            }

            // 首先向远程请求获取文件大小
            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_GET_SIZE);     // 获取文件大小请求
            anMessageSend.msg.push(nFileID);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            // A missing or malformed reply returns -1 and leaves the cache unset.
            if(     anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                return lSize;
            }

            m_lSizeFile = anMessageRecv.msg.popLong();
            lSize = m_lSizeFile;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::getSize()");
        }

        return lSize;
    }

    public long read(byte[] data,long lOffset,long lSize)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::read()");

        long lRet = internalRead(data,lOffset,lSize);

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::read()");

        return lRet;
    }

    /**
     * Copies up to lSize bytes from the read buffer into data at lOffset, refilling from the
     * service when the buffer runs dry. The caller's position is advanced only when the whole copy
     * succeeds. A short result means the service ran out of data.
     */
    private long internalRead(byte[] data,long lOffset,long lSize)
    {
        if( !CheckWorkAble()        )
            return -1;

        if( getSize() == -1         )
            return -1;


        if( lSize <= 0              )
            return -1;

        if( !getDesc().fr.bRead     )
            return -1;

        int nSizeNeedRead;
        long lTempPointerUserWant = 0;

        // An earlier failed read left the remote cursor somewhere unknown, so it must be moved to
        // the caller's position before reading again.
        if(     m_bReadSeekException              )
        {
            if( !serverSeek(m_lPointerUserWant,SEEK_TYPE.BEGIN) )
            {
                return -1;
            }else
            {
                m_bReadSeekException = false;
            }
        }

        // Reads are fetched from the service, so pending written bytes must reach it first.
        // flushBuffer also resets both buffers and realigns the remote cursor.
        if(     m_nSizeValidWriteBuf > 0   &&
                !flushBuffer()          )
        {
            // 如果刷新缓冲区失败
            return -1;
        }

        //---------------------- 申请足够的读缓冲空间，否则会影响最大可读字节
        int nNewSizeTotalReadData = calcBufSize((int)lSize+m_nOffsetReadBuf);
        // The wanted capacity covers the request plus bytes already consumed in the buffer. For
        // example, lSize 5000 at offset 0 gives 5000/4096=1, plus one block, so 8192 bytes. When
        // the buffer grows, the valid bytes are kept and the new space after them is filled from
        // the service right away.
        if(     m_nSizeTotalReadBuf < nNewSizeTotalReadData )
        {
            // 首先预留出足够大的空间
            byte[] bufTemp;
            bufTemp = new byte[nNewSizeTotalReadData];

            if( m_bufRead != null                       &&
                    m_nSizeValidReadBuf != 0             &&
                    !AlgoCopy.copyBytes(bufTemp,0,
                    m_bufRead,0,
                    m_nSizeValidReadBuf)                 )
            {
                return -1;
            }
            m_bufRead = bufTemp;
            m_nSizeTotalReadBuf = nNewSizeTotalReadData;

            int nReadSize = (int)readFromService(m_bufRead,m_nSizeValidReadBuf,m_nSizeTotalReadBuf-m_nSizeValidReadBuf);
            if(nReadSize == -1 )
                return -1;
            m_nSizeValidReadBuf += nReadSize;

        }
        //-------------------------------------------------------------------------------

        int nOffsetTemp = (int)lOffset;
        // The loop works on a copy of the caller's position. If a copy or fetch fails part way,
        // m_lPointerUserWant is still the position before this call.
        nSizeNeedRead = (int)lSize;
        boolean bException              = false;

        lTempPointerUserWant = m_lPointerUserWant;
        do
        {
            // Unread bytes left in the buffer. On the first pass with an empty buffer, the code
            // skips straight to a full refill.
            int nSizeRemainReadBuf = m_nSizeValidReadBuf - m_nOffsetReadBuf;

            if(     m_nSizeValidReadBuf > 0       )
            {
                // Enough buffered bytes: copy exactly what was asked and stop.
                if(     nSizeRemainReadBuf >= nSizeNeedRead )
                {
                    if(!AlgoCopy.copyBytes(data,nOffsetTemp,m_bufRead,m_nOffsetReadBuf,nSizeNeedRead))
                    {
                        bException = true;
                        break;
                    }
                    m_nOffsetReadBuf += nSizeNeedRead;
                    lTempPointerUserWant += nSizeNeedRead;
                    nSizeNeedRead = 0;
                    break;
                }else if( nSizeRemainReadBuf > 0    )
                {
                    if(!AlgoCopy.copyBytes(data,nOffsetTemp,m_bufRead,m_nOffsetReadBuf,nSizeRemainReadBuf))
                    {
                        bException = true;
                        break;
                    }
                    m_nOffsetReadBuf        += nSizeRemainReadBuf;
                    lTempPointerUserWant    += nSizeRemainReadBuf;
                    nSizeNeedRead           -= nSizeRemainReadBuf;
                    nOffsetTemp             += nSizeRemainReadBuf;
                }

                if( m_nSizeValidReadBuf < m_nSizeTotalReadBuf   )   // 服务器端数据未填满缓冲区，已无更多数据
                    break;
            }
            // Refills the whole buffer from index 0. A return of 0 ends the loop, which happens at
            // end of file; -1 aborts.
            m_nSizeValidReadBuf = (int)readFromService(m_bufRead,0,m_nSizeTotalReadBuf);
            if( m_nSizeValidReadBuf == -1   )
            {
                bException = true;
                break;
            }
            m_nOffsetReadBuf = 0;

        }while(     m_nSizeValidReadBuf != 0    &&
                nSizeNeedRead > 0                   );

        // On failure the buffers are dropped and the service is sent back to the caller's
        // unchanged position. If that seek also fails, the flag makes the next call retry it.
        if(bException)
        {
            resetBuffer();
            if( !serverSeek(m_lPointerUserWant,SEEK_TYPE.BEGIN) )
            {
                m_bReadSeekException = true;
            }
            return -1;
        }
        m_lPointerUserWant = lTempPointerUserWant;


        // Passes the number of bytes actually copied. For example, if 10000 are asked and the
        // service ends after 6000, the count is 6000.
        return super.read(data, lOffset, lSize-nSizeNeedRead);
    }

    public long write(byte[] data,long lOffset,long lSize)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::write()");

        long lRet = internalWrite(data, lOffset, lSize);

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::write()");

        return lRet;
    }

    /**
     * Sends one read request for lSize bytes. It copies the returned block into data at lOffset
     * and advances m_lPointerFile by the count the service reports. Returns -1 on any failed
     * check, bad reply or exception.
     */
    private long readFromService(byte[] data,long lOffset, long lSize)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::readFromServer()");

        long lRead = -1;

        try
        {
            if( !CheckWorkAble()        )
                return lRead;

            if( getSize() == -1         )
                return lRead;

            if( lSize <= 0              )
                return lRead;

            if( !getDesc().fr.bRead     )
                return lRead;

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_READ);     // 读取请求
            anMessageSend.msg.push(nFileID);
            anMessageSend.msg.push(lSize);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            if( anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                // A missing or malformed reply discards all buffer counters, including unsent
                // write data.
                resetBuffer();

                return lRead;
            }
            int nReadSize = anMessageRecv.msg.popInt();
            if(nReadSize == -1 )
                return lRead;

            // The reply is rewound to its start before the byte block is taken with popBytes32.
            anMessageRecv.msg.seek(0);
            byte[] btReaded = anMessageRecv.msg.popBytes32();

            // Bytes are copied only when the reported count is positive and fits the requested
            // size.
            if( nReadSize > 0   &&
                    nReadSize <= lSize  )
            {
                AlgoCopy.copyBytes(data,(int)lOffset,btReaded,0,nReadSize);
            }
            m_lPointerFile += nReadSize;
            lRead = super.read(data,lOffset,nReadSize);

        }catch(Exception e)
        {

        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::readFromServer()");
        }

        return lRead;
    }

    /**
     * Buffers lSize bytes from data at lOffset into the write buffer, sending the buffer to the
     * service each time it fills. It moves the caller's position and grows the cached size as
     * bytes are accepted.
     */
    public long internalWrite(byte[] data,long lOffset,long lSize)
    {
        if( !CheckWorkAble()        )
            return -1;

        if( getSize() == -1         )
            return -1;

        if( lSize <= 0              )
            return -1;

        if( !getDesc().fr.bWrite    )
            return -1;

        // Marked before anything is sent, so a later flush issues the remote flush request even if
        // this write fails part way.
        m_bNeedFlush = true;

        // Unread read-ahead means the remote cursor is ahead of the caller. For example, after 100
        // bytes are taken from a 4096-byte fill, the remote cursor is at 4096 and the caller at
        // 100. The service is moved back to 100 so written bytes land there, and the read buffer
        // is then dropped.
        if(     m_nSizeValidReadBuf != m_nOffsetReadBuf ||
                m_bReadSeekException                            )
        {
            // 如果读取缓冲区中的数据尚未读取完，说明该读缓冲的数据可能未实时缓冲
            // 如果上次对读操作错误的进行了服务器端的空引定位，也应该重置缓冲区
            // 如果同最后指针位置不一致，而且不能够重新同步，只能够丢弃读缓冲区
            if(     m_lPointerUserWant != m_lPointerFile    &&
                    !serverSeek(m_lPointerUserWant,SEEK_TYPE.BEGIN) )
            {
                return -1;
            }

            if(m_bReadSeekException )
                m_bReadSeekException = false;

            resetBuffer();
        }

        //---------------------- 申请足够的写缓冲空间，否则会影响最大可写字节
        int nNewSizeTotalWriteData = calcBufSize((int)lSize+m_nSizeValidWriteBuf);
        // Capacity covers the incoming bytes plus bytes already waiting, rounded by calcBufSize.
        // Existing waiting bytes are copied into the larger array.
        if(     m_nSizeTotalWriteBuf < nNewSizeTotalWriteData )
        {
            // 首先预留出足够大的空间
            byte[] bufTemp;
            bufTemp = new byte[nNewSizeTotalWriteData];

            if( m_bufWrite != null                      &&
                    m_nSizeValidWriteBuf != 0           &&
                    !AlgoCopy.copyBytes(bufTemp,0,
                            m_bufWrite,0,
                            m_nSizeValidWriteBuf)       )
            {
                return -1;
            }
            m_bufWrite = bufTemp;
            m_nSizeTotalWriteBuf = nNewSizeTotalWriteData;
        }
        //-------------------------------------------------------------------------------

        boolean bException              = false;
        // Requests larger than the capped capacity are split across several passes, each ending in
        // a send.
        int nSizeNeedWrite              = (int)lSize;
        int nOffsetTemp                 = (int)lOffset;

        do
        {
            // Free space runs from the cursor to the end of the array, not from the valid mark.
            int nRemainWriteBuf = m_nSizeTotalWriteBuf - m_nOffsetWriteBuf;

            if(     nRemainWriteBuf >= nSizeNeedWrite   )
            {
                if(     !AlgoCopy.copyBytes(m_bufWrite,m_nOffsetWriteBuf,data,nOffsetTemp,nSizeNeedWrite)   )
                {
                    bException = true;
                    break;  // 脏数据提交？NO!
                }

                m_lPointerUserWant  += nSizeNeedWrite;
                m_nOffsetWriteBuf   += nSizeNeedWrite;
                // The valid mark only grows, so overwriting earlier bytes after a local seek back
                // does not shorten what gets sent.
                m_nSizeValidWriteBuf  = m_nSizeValidWriteBuf > m_nOffsetWriteBuf ?
                        m_nSizeValidWriteBuf :
                        m_nOffsetWriteBuf;
                // Writing past the cached end extends the cached size without asking the service.
                m_lSizeFile = m_lPointerUserWant > m_lSizeFile ?
                        m_lPointerUserWant :
                        m_lSizeFile;

                nRemainWriteBuf -= nSizeNeedWrite;
                nOffsetTemp     += nSizeNeedWrite;
                nSizeNeedWrite   = 0;
            }
            else if( nRemainWriteBuf > 0            )
            {
                if(     !AlgoCopy.copyBytes(m_bufWrite,m_nOffsetWriteBuf,data,nOffsetTemp,nRemainWriteBuf)     )
                {
                    bException = true;
                    break;
                }

                m_lPointerUserWant  += nRemainWriteBuf;
                m_nOffsetWriteBuf   += nRemainWriteBuf;
                m_nSizeValidWriteBuf  = m_nSizeValidWriteBuf > m_nOffsetWriteBuf ?
                        m_nSizeValidWriteBuf :
                        m_nOffsetWriteBuf;
                m_lSizeFile = m_lPointerUserWant > m_lSizeFile ?
                        m_lPointerUserWant :
                        m_lSizeFile;

                nOffsetTemp     += nRemainWriteBuf;
                nSizeNeedWrite  -= nRemainWriteBuf;
                nRemainWriteBuf  = 0;
            }

            // Also reached when a write fills the buffer exactly. For example, 8192 bytes into an
            // empty 8192-byte buffer are sent at once.
            if( nRemainWriteBuf == 0    )
            {
                if(     write2service(m_bufWrite,0,m_nSizeValidWriteBuf) == -1  )
                {
                    // 写数据失败，写缓冲数据不同步，应该立刻丢弃
                    bException = true;
                    break;
                }

                // The send advanced m_lPointerFile by the bytes sent. If the caller's position
                // differs, for example after a local seek inside the buffer, the service is
                // re-seeked to it.
                if(m_lPointerUserWant != m_lPointerFile)
                {
                    if( !serverSeek(m_lPointerUserWant,SEEK_TYPE.BEGIN) )   // 实时同步
                    {
                        bException = true;
                        break;
                    }
                }

                m_nSizeValidWriteBuf = 0;
                m_nOffsetWriteBuf = 0;
            }
        }while( nSizeNeedWrite > 0  );

        // On failure the buffered bytes are discarded, not sent, and -1 is returned.
        if(bException)
        {
            resetBuffer();
            return -1;
        }

        return super.write(data, lOffset, lSize);
    }
    /**
     * Sends lSize bytes from data at lOffset in one write request. It advances m_lPointerFile by
     * the count the service reports and returns -1 on a failed check, a negative count or an
     * exception. The caller's position is left alone.
     */
    public long write2service(byte[] data,long lOffset, long lSize)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::write2service()");

        long lResult = -1;

        try
        {
            if( !CheckWorkAble()        )
                return lResult;

            if( getSize() == -1         )
                return lResult;


            if( lSize <= 0              )
                return lResult;

            if( !getDesc().fr.bWrite    )
                return lResult;

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_WRITE);     // 写入请求
            anMessageSend.msg.push(nFileID);
            anMessageSend.msg.push32(data,(int)lOffset,(int)lSize);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            if( anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                resetBuffer();

                return lResult;
            }
            long lWrite = anMessageRecv.msg.popLong();
            if(lWrite < 0 )
                return lResult;
            m_lPointerFile += lWrite;
            lResult = super.write(data, lOffset, lWrite);

        }catch (Exception e)
        {
        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::write2service()");
        }

        return lResult;
    }

    /**
     * Cheapest case first. A zero move from the current position, or an absolute move to the
     * current position, needs no work. A target inside buffered data is handled by localSeek.
     * Otherwise pending writes are sent, both buffers are dropped and the service is moved. If
     * sending fails, the seek returns false.
     */
    public boolean seek(long lOffset,SEEK_TYPE st)
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::seek()");

        boolean bRet = false;

        if(     CheckWorkAble()     &&
                getSize() != -1     )
        {
            if(         lOffset == 0                    &&
                        st == SEEK_TYPE.CURRENT         )
            {
                bRet = super.seek(lOffset, st);
            }else if(    lOffset == m_lPointerUserWant   &&
                         st == SEEK_TYPE.BEGIN           )
            {
                bRet = super.seek(lOffset, st);
            }
            else if(    localSeek(lOffset,st)           )
            {
                bRet = true;
            }
            else if(    m_nSizeValidWriteBuf <= 0        ||
                        write2service(m_bufWrite,0,m_nSizeValidWriteBuf) != -1   )
            {
                //-------- 有效的有据已经提交，可以丢弃读写缓冲
                resetBuffer();
                if(serverSeek(lOffset,st))
                    bRet = super.seek(lOffset, st);
            }
        }

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::seek()");

        return bRet;
    }

    /**
     * Reports the caller's position, which can differ from where the remote cursor is.
     */
    public long tell()
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::tell()");

        long lRet = -1;
        if(     CheckWorkAble()     &&
                getSize() != -1     )
        {
            lRet = m_lPointerUserWant;
        }

        if(bTPRet)
            tp.end(3,"AS::ASFileServer::tell()");

        return lRet;
    }

    public boolean flush()
    {
        boolean bResult = false;
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::flush()");

        try
        {
            if( !CheckWorkAble()        )
                return bResult;

            if( getSize() == -1         )
                return bResult;

            // Nothing written since the last accepted flush, so no request is sent.
            if( !m_bNeedFlush           )
            {
                bResult = true;
                return bResult;
            }

            if(!flushBuffer())       // 在想服务器提交存量文件时，应该先提交缓冲的数据
                return bResult;

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_FLUSH);     // 刷新请求
            anMessageSend.msg.push(nFileID);
            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            if( anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                return bResult;
            }
            if(     !anMessageRecv.msg.popBoolean())
                return bResult;

            // Cleared only after the service answers true, so a refused flush is repeated next
            // time.
            m_bNeedFlush = false;
            bResult = super.flush();

        }catch(Exception e)
        {

        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::flush()");
        }

        return bResult;
    }

    /**
     * Sends buffered data, then a close request. After the service confirms, it clears the file
     * id, size cache and buffer arrays before detaching from the session. The superclass close
     * runs only if the session accepts.
     */
    public boolean close()
    {
        boolean bRet = false;
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(3,"AS::ASFileServer::close()");

        try
        {
            if( !CheckWorkAble()        )
                return bRet;

            if( getSize() == -1         )
                return bRet;

            if(!flushBuffer())       // 在想服务器关闭存量文件时，应该先提交缓冲的数据
                return bRet;

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_CLOSE);     // 关闭请求
            anMessageSend.msg.push(nFileID);
            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);

            if( anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                return bRet;
            }
            if(     !anMessageRecv.msg.popBoolean())
                return bRet;

            nFileID = -1;
            m_lSizeFile = -1;
            m_bufRead   = null;
            m_bufWrite  = null;

            if( !getSession().close(this)   )
                return bRet;

            m_bNeedFlush = false;
            bRet = super.close();

        }catch(Exception e)
        {

        }
        finally
        {
            if(bTPRet)
                tp.end(3,"AS::ASFileServer::close()");
        }

        return bRet;
    }

    // 检查当前对象是否能够工作
    private boolean CheckWorkAble()
    {
        // Requires an initialized, begun session whose permission is not REFUSE. If permission is
        // still UNKNOW, waitPermissionState must return ALLOW. The object itself must also be
        // initialized.
        boolean bRet = true;
        if(     !getSession().isInitialized()                                                   ||
                !getSession().isBegin()                                                         ||
                getSession().getPermissionState() == ASSession.STATE_PERMISSION.REFUSE         ||
                (       getSession().getPermissionState() == ASSession.STATE_PERMISSION.UNKNOW  &&
                        getSession().waitPermissionState() != ASSession.STATE_PERMISSION.ALLOW  )||
                !isInitialized()                                                                )
        {
            bRet = false;
        }
        return bRet;
    }

    public ANLink getANLink()
    {
        // The cast requires the session to be an ASSessionServer.
        return ((ASSessionServer)getSession()).m_anLink;
    }

    public ANAddress getAddr()
    {
        return ((ASSessionServer)getSession()).m_addrRemote;
    }

    /**
     * Rounds to whole 4096-byte blocks with one extra block, capped at 100 blocks. For example, 0
     * gives 4096, 4096 gives 8192, and 500000 gives 122 blocks, capped to 409600 bytes.
     */
    public int calcBufSize(int nSize)
    {
        int nMaxMultiple    = 100;                  // 文件缓冲最大为100块
        int nMultiple       = nSize / 4096;         // 获得文件倍数

        if(nMultiple < nMaxMultiple)
        {
            nMultiple ++;
        }else
        {
            nMultiple = nMaxMultiple;
        }
        return nMultiple << 12;
    }

    /**************************************************************************/
    //                          指针缓冲池操作函数
    /**************************************************************************/
    private boolean flushBuffer()
    {
        // Sends any pending write data, resets both buffers, then makes sure the remote cursor
        // equals the caller's position. It returns true only if all steps succeed. With no pending
        // writes it still drops the read buffer.
        boolean result = false;
        if(     m_nSizeValidWriteBuf <= 0 ||
                write2service(m_bufWrite,0,m_nSizeValidWriteBuf) != -1               )
        {
            resetBuffer();
            result = m_lPointerUserWant == m_lPointerFile || serverSeek(m_lPointerUserWant,SEEK_TYPE.BEGIN);
        }
        return result;
    }

    /**
     * Only counters are zeroed and the arrays are kept. A zero capacity makes the next read or
     * write reallocate, because the growth check compares against it.
     */
    public void resetBuffer()
    {
        m_nSizeTotalReadBuf         = 0;
        m_nOffsetReadBuf            = 0;
        m_nSizeValidReadBuf         = 0;
        m_nSizeTotalWriteBuf        = 0;
        m_nOffsetWriteBuf           = 0;
        m_nSizeValidWriteBuf        = 0;
    }
    /**
     * Turns the target into a move relative to the caller's position and accepts it only if it
     * stays inside the buffered data. The write buffer is checked first when it holds data. The
     * new index must be above 0 and below the valid count. For example, read offset 300 of 4096
     * with a move of +200 gives 500, which is accepted.
     */
    public boolean localSeek(long lOffset,SEEK_TYPE st)
    {
        boolean result = false;
        if(getSize() == -1)     // 本地并没有存储文件大小缓存
            return result;

        long lOffSetTmp;
        long lOffsetBegin;
        switch(st)
        {
            // For an absolute target, for example 1200 while at 1000, the relative move is +200.
            case BEGIN:     lOffset -=  m_lPointerUserWant;
                break;
            case END:
                lOffsetBegin = getSize() + lOffset;
                if(lOffsetBegin < 0 )
                    return result;
                // The END case falls through into CURRENT after converting to a relative move. A
                // target before the start of the file is rejected.
                lOffset = lOffsetBegin - m_lPointerUserWant;
            case CURRENT:
                break;
            default:
                return result;
        }

        if( m_nSizeValidWriteBuf > 0    )
        {
            lOffSetTmp = m_nOffsetWriteBuf + lOffset;
            if( lOffSetTmp > 0              &&
                lOffSetTmp < m_nSizeValidWriteBuf   )
            {
                m_lPointerUserWant += lOffset;
                m_nOffsetWriteBuf = (int)lOffSetTmp;
                result = true;
            }
        }else if( m_nSizeValidReadBuf > 0   )
        {
            lOffSetTmp = m_nOffsetReadBuf + lOffset;
            if( lOffSetTmp > 0              &&
                lOffSetTmp < m_nSizeValidReadBuf    )
            {
                m_lPointerUserWant += lOffset;
                m_nOffsetReadBuf = (int)lOffSetTmp;
                result = true;
            }
        }
        return result;

    }

    /**
     * Moves the remote cursor. On success it sets both positions to the new place and extends the
     * cached size if the new place is at or past the old end. A missing reply resets the buffers
     * and returns false; a false reply changes nothing.
     */
    public boolean serverSeek(long lOffset, SEEK_TYPE st)
    {
        boolean result = false;
        if(getSize() == -1)     // 本地并没有存储文件大小缓存
            return result;
        try
        {
            // Makes CURRENT relative to the caller, not the remote cursor. For example, caller at
            // 100, remote at 4096, move +50 sends -3946, and the service lands on 150.
            if(st == SEEK_TYPE.CURRENT )
                lOffset += (m_lPointerUserWant-m_lPointerFile);

            ANMessage anMessageSend = ANMessage.obtainMessage();
            anMessageSend.msg.push(ASService.MSGTYPE_FILE_SEEK);     // 定位请求
            anMessageSend.msg.push(nFileID);
            anMessageSend.msg.push(st.getValue());
            anMessageSend.msg.push(lOffset);

            ANMessage anMessageRecv = ServiceCommunicate.getResult(anMessageSend,getANLink(),getAddr(),anMessageSend.msgid);
            if( anMessageRecv == null                   ||
                    !anMessageRecv.check()                  ||
                    !anMessageRecv.checkContent()           )
            {
                resetBuffer();
            }
            else if(anMessageRecv.msg.popBoolean())
            {
                long lOldRemoteFileSize = getSize();
                if( st == SEEK_TYPE.BEGIN)
                {
                    m_lPointerUserWant = lOffset;
                }
                else if( st == SEEK_TYPE.END)
                {
                    m_lPointerUserWant = lOldRemoteFileSize + lOffset;
                }
                else
                {
                    // The remote position plus the adjusted offset equals the caller's position
                    // plus the original offset; in the example, 4096 - 3946 = 150.
                    m_lPointerUserWant = m_lPointerFile + lOffset;
                }

                m_lPointerFile = m_lPointerUserWant;
                if(m_lPointerFile >= lOldRemoteFileSize)
                    m_lSizeFile = m_lPointerFile;

                result = true;
            }
        }
        catch (Exception e)
        {

        }
        return result;
    }

}
