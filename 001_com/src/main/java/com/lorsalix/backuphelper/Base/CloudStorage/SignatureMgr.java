/*
 * Keeps a cache of signatures that a UBS server issues for canonical request strings, keyed by the
 * MD5 of each string, and talks to that server over a UDP link using one-byte request codes.
 * Callers go through the singleton: requestSignature and requestSignatureList check the cache
 * first and fetch misses, and requestPublicKey fetches the public key once. Each cached Record
 * sits in two sorted sets at once: one ordered by MD5 for lookup, one ordered by last use for
 * eviction. A background thread trims the cache to 10000 entries and writes it to a local file
 * every five minutes, or sooner after setNeedSave. The constructor loads that file and release
 * saves it.
 */
package com.lorsalix.backuphelper.Base.CloudStorage;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.CloudStorage.Exception.ClientException;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SignatureMgr
{
    /**
     * Created lazily by getInstance; release does not clear it.
     */
    private static SignatureMgr m_signatureMgr;

    /**
     * Set by setNeedSave and cleared by the background thread, which then saves on its next pass.
     */
    boolean m_bNeedSave;

    /**
     * Null until fetched from the server or loaded from the cache file; save writes null as an
     * empty string and load turns it back into null.
     */
    private String          m_strPublicKey;

    /**
     * Message type codes come in pairs, and each reply code is its request code plus one.
     */
    private final byte UBSSVR_REQUEST_AUTHORIZATION             = 51;
    private final byte UBSSVR_REQUEST_AUTHORIZATION_RESULT      = 52;
    private final byte UBSSVR_REQUEST_PUBLICKEY                 = 53;
    private final byte UBSSVR_REQUEST_PUBLICKEY_RESULT          = 54;
    private final byte UBSSVR_REQUEST_AUTHORIZATION_LIST        = 55;
    private final byte UBSSVR_REQUEST_AUTHORIZATION_LIST_RESULT = 56;
    private final byte UBSSVR_REQUEST_AUTHORIZATION_SN          = 57;
    private final byte UBSSVR_REQUEST_AUTHORIZATION_SN_RESULT   = 58;

    /**
     * Shared by the SN and list requests. It is incremented before each one and must be echoed in
     * the reply.
     */
    private short m_nSerialNumber = 0;

    /**
     * Builds the network layer and a UDP link before load() so the cache is filled before the save
     * thread starts and first reads it.
     */
    private SignatureMgr()
    {
        m_addrUBS = new ANAddress();
        m_recordbystring = new TreeSetEx<>(new RecordComparatorByMD5());
        m_recordbytime = new TreeSetEx<>(new RecordComparatorByTime());
        m_recycleandsavethd = new SignatureRecycleAndSaveThread("SignatureRecycleAndSaveThread");

        m_an = new AN();
        ANDesc descAN = new ANDesc();
        descAN.reset();
        m_an.initialize(descAN);
        m_an.begin();

        ANLinkDesc descLink = new ANLinkDesc();
        descLink.reset();
        descLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
        descLink.m_nRecvDataCacheTime = 0;
        descLink.m_nSendDataCacheTime = 0;
        descLink.m_selfAddr = new ANAddress();
        descLink.m_selfAddr.reset();
        m_link = m_an.createLink(descLink);

        load();
        m_recycleandsavethd.start();
    }

    public synchronized static SignatureMgr getInstance()
    {
        if(m_signatureMgr == null)
        {
            m_signatureMgr = new SignatureMgr();
        }
        return m_signatureMgr;
    }

    /**
     * Saves before stopping the thread, and joins the thread before the fields are nulled. This
     * keeps a running recycleAndSave from touching the sets after they are gone.
     */
    public void release()
    {
        save();
        m_recycleandsavethd.setStopCmd();
        m_recycleandsavethd.Join();
        synchronized (this)
        {
            m_recycleandsavethd = null;

            m_an.releaseLink(m_link);
            m_link = null;
            m_an.end();
            m_an.release();
            m_an = null;

            m_strPublicKey = null;

            m_recordbystring = null;
            m_recordbytime = null;
        }
    }

    public synchronized void setUBSSvrAddr(ANAddress addr)
    {
        m_addrUBS.copyFrom(addr);
    }

    /**
     * Reads the address from user shared preferences only when the stored one fails check(), so an
     * address set through setUBSSvrAddr wins.
     */
    private synchronized ANAddress getUBSSvrAddr()
    {
        if ( ! m_addrUBS.check())
        {
            LogicControlCenter lcc = AppMain.GetApplication().getLCC();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();

            ANAddress addr = new ANAddress();
            addr.fromString(usp.getUBSSvrAddr());
            m_addrUBS.copyFrom(addr);
        }
        return m_addrUBS;
    }

    /**
     * With bForceRequestFromServer the cache is neither read nor updated. Otherwise a hit
     * refreshes the record's last-use time, and a miss asks the server and caches the reply. Any
     * failure throws ClientException.
     */
    public synchronized String requestSignature(String strKey, boolean bForceRequestFromServer) throws ClientException
    {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(6, "BOTTOM::Signature::requestSignature()");
        try
        {
            // 强制从服务器获取签名
            if(bForceRequestFromServer)
            {
                String s = requestSignatureFromUBSSvr(strKey);
                if(s == null)
                    throw new ClientException("Request signature failure.","SignatureFailed","Unknown");
                return s;
            }

            Record recfinder = new Record();
            recfinder.md5.updateStringUTF8(strKey);
            Record rec = m_recordbystring.find(recfinder);
            if(rec != null)
            {
                // The time set is ordered by lTime, so the record is taken out before lTime
                // changes and put back after. Changing it in place would leave the record in the
                // wrong position for eviction.
                m_recordbytime.remove(rec);
                rec.lTime = System.currentTimeMillis();
                m_recordbytime.add(rec);
                return rec.strSignature;
            }

            // 从服务器获取签名，并写入缓存
            recfinder.lTime = System.currentTimeMillis();
            m_recordbystring.add(recfinder);
            m_recordbytime.add(recfinder);
            rec = recfinder;
            rec.strSignature = requestSignatureFromUBSSvr(strKey);
            if(rec.strSignature == null)
            {
                m_recordbystring.remove(rec);
                m_recordbytime.remove(rec);
                throw new ClientException("Request signature failure.","SignatureFailed","Unknown");
            }
            return rec.strSignature;
        }
        catch(Exception e)
        {
            throw e;
        }
        finally
        {
            if(bTPRet)
            {
                tp.end(6, "BOTTOM::Signature::requestSignature()");
            }
        }
    }

    /**
     * Removes already cached keys from the caller's list, which is changed in place. It then sends
     * the rest in batches whose size stays under 65534 bytes and caches each batch only when the
     * server returns exactly one signature per key. Failed batches are skipped silently.
     */
    public synchronized void requestSignatureList(List<String> listKeys)
    {
        // 剔除已经缓存的Key
        for(int i=listKeys.size()-1; i>-1; i--)
        {
            Record recfinder = new Record();
            recfinder.md5.updateStringUTF8(listKeys.get(i));
            Record rec = m_recordbystring.find(recfinder);
            if(rec != null)
            {
                listKeys.remove(i);
            }
        }

        List<String> listPartKeys = new ArrayList<>();
        List<String> listTemp = new ArrayList<>();
        int nDataSize = 0;
        int nDataLen = 0;

        // 一次请求签名长度不超过65534字节
        for(int i=0; i<listKeys.size(); i++)
        {
            String item = listKeys.get(i);
            nDataLen += item.getBytes().length + 2;

            if(nDataLen < 65534 && i + 1 != listKeys.size())
            {
                nDataSize++;
                listPartKeys.add(item);
                listTemp.add(item);
            }
            else
            {
                // The last key is always added to the final batch before sending, whatever the
                // running length.
                if(i + 1 == listKeys.size())
                {
                    nDataSize++;
                    listPartKeys.add(item);
                    listTemp.add(item);
                }

                listTemp = requestSignatureListFromUBSSvr(listTemp);
                if(listTemp != null && nDataSize == listTemp.size())
                {
                    // 将签名写入缓存
                    for(int j=0; j<nDataSize; j++)
                    {
                        Record recfinder = new Record();
                        recfinder.md5.updateStringUTF8(listPartKeys.get(j));
                        recfinder.lTime = System.currentTimeMillis();
                        m_recordbystring.add(recfinder);
                        m_recordbytime.add(recfinder);

                        // Replies are matched to keys by position, so the server's order must
                        // match the request order.
                        recfinder.strSignature = listTemp.get(j);
                    }
                }
                // After the last key there is nothing to reprocess, so the counters are reset only
                // when keys remain.
                if(i + 1 < listKeys.size())
                {
                    i--;
                    listPartKeys = new ArrayList<>();
                    listTemp = new ArrayList<>();
                    nDataSize = 0;
                    nDataLen = 0;
                }
            }
        }
    }

    public synchronized void eraseSignature(String strKey)
    {
        Record recfinder = new Record();
        recfinder.md5.updateStringUTF8(strKey);
        Record rec = m_recordbystring.find(recfinder);
        if(rec != null)
        {
            m_recordbystring.remove(rec);
            m_recordbytime.remove(rec);
        }
    }

    public synchronized void eraseSignatureAll()
    {
        m_recordbystring.clear();
        m_recordbytime.clear();
    }

    public synchronized String requestPublicKey() throws ClientException
    {
        if(m_strPublicKey == null)
        {
            m_strPublicKey = requestPublicKeyFromUBSSvr();
        }
        if(m_strPublicKey == null)
        {
            throw new ClientException("Request public key failure.","SignatureFailed","Unknown");
        }
        return m_strPublicKey;
    }

    /**
     * Always returns true. A failed fetch leaves the key null, so the next requestPublicKey tries
     * the server again.
     */
    public synchronized boolean updatePublicKey()
    {
        m_strPublicKey = requestPublicKeyFromUBSSvr();
        return true;
    }

    public synchronized void setNeedSave()
    {
        m_bNeedSave = true;
    }

    ////////////////////////////////////////////////////////////////////////
    /// 从本地文件加载和保存签名
    ////////////////////////////////////////////////////////////////////////
    public final String FILE_NAME = "signature_cache_file";
    /**
     * Written as the first byte of the cache file; load rejects a file whose first byte differs.
     */
    public final byte FILE_FLAG = 0x13;
    /**
     * load accepts any version up to this one and rejects newer files.
     */
    public final byte FILE_VERSION = 0x01;
    /**
     * File layout: flag byte, version byte, public key string, int record count, then per record
     * 16 MD5 bytes, the signature string and the last-use time as a long. It is written in MD5
     * order.
     */
    private synchronized boolean save()
    {
        String strFileName = Common.FILE_ROOT + FILE_NAME;
        RAFileLocal file;
        file = new RAFileLocal();
        if(file.open(strFileName, "rw"))
        {
            file.writeByte(FILE_FLAG);
            file.writeByte(FILE_VERSION);

            if(m_strPublicKey == null)
                file.writeStringUTF8("");
            else
                file.writeStringUTF8(m_strPublicKey);

            file.writeInt(m_recordbystring.size());

            Iterator<Record> it = m_recordbystring.iterator();
            while (it.hasNext())
            {
                Record r = it.next();
                file.write(r.md5.getResult(), 0, 16);
                file.writeStringUTF8(r.strSignature);
                file.writeLong(r.lTime);
            }
            file.close();
            return true;
        }
        return false;
    }

    /**
     * Reads the layout written by save, adding each record to both sets. Any read error stops
     * loading and returns false, keeping the records read so far.
     */
    private synchronized boolean load()
    {
        String strFileName = Common.FILE_ROOT + FILE_NAME;
        RAFileLocal file;
        file = new RAFileLocal();
        if(file.open(strFileName, "r"))
        {
            try {
                byte flag = file.readByte();
                if(flag != FILE_FLAG)
                {
                    file.close();
                    return false;
                }

                byte nVersion = file.readByte();
                if(nVersion > FILE_VERSION)
                {
                    file.close();
                    return false;
                }

                m_strPublicKey = file.readStringUTF8();
                if (m_strPublicKey.compareTo("") == 0)
                    m_strPublicKey = null;

                int nRecordCount = file.readInt();
                for (int x = 0; x < nRecordCount; x++)
                {
                    Record r = new Record();
                    // Fills the array that getResult() returns with the 16 digest bytes stored by
                    // save, so the lookup set can match the record against a freshly hashed key.
                    file.read(r.md5.getResult(), 0, 16);
                    r.strSignature = file.readStringUTF8();
                    r.lTime = file.readLong();

                    m_recordbystring.add(r);
                    m_recordbytime.add(r);
                }
            }
            catch (Exception e)
            {
                return false;
            }

            file.close();
            return true;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////
    /// UBS服务器数据交互部分
    ////////////////////////////////////////////////////////////////////////
    private synchronized String requestPublicKeyFromUBSSvr()
    {
        String strRet = null;

        // 发送获取公共密钥的请求
        ANMsg msg = new ANMsg();
        msg.push(UBSSVR_REQUEST_PUBLICKEY);
        m_link.sendMsg(getUBSSvrAddr(), msg);

        // 接收应答
        ANMsg msgrecv = m_link.recvMsgBlock(getUBSSvrAddr());
        // With no reply, the link is rebuilt from a copy of its own descriptor before returning
        // null, so the next request starts on a fresh link.
        if(msgrecv == null)
        {
            ANLinkDesc descNew = new ANLinkDesc();
            descNew.copyFrom(m_link.getDesc());
            m_an.releaseLink(m_link);
            m_link = m_an.createLink(descNew);
            return strRet;
        }

        // 解析应答
        try
        {
            byte flag = msgrecv.popByte();
            if(flag != UBSSVR_REQUEST_PUBLICKEY_RESULT)
                return strRet;
            // The key is read with the 8-bit string variant, while signatures use the 16-bit one.
            strRet = msgrecv.popString8_utf8();
        }
        catch(Exception e){}

        return strRet;
    }

    /**
     * Request: code byte followed by the canonical string. It returns the signature string, or
     * null on no reply, an unexpected code or a parse error.
     */
    public synchronized String requestSignatureFromUBSSvr(String strCanonical)
    {
        String strRet = null;

        // 发送获取签名的请求
        ANMsg msg = new ANMsg();
        msg.push(UBSSVR_REQUEST_AUTHORIZATION);
        msg.push16_utf8(strCanonical);
        m_link.sendMsg(getUBSSvrAddr(), msg);

        // 接收应答
        ANMsg msgrecv = m_link.recvMsgBlock(getUBSSvrAddr());
        if(msgrecv == null)
        {
            ANLinkDesc descNew = new ANLinkDesc();
            descNew.copyFrom(m_link.getDesc());
            m_an.releaseLink(m_link);
            m_link = m_an.createLink(descNew);
            return strRet;
        }

        // 解析应答
        try
        {
            byte flag = msgrecv.popByte();
            if(flag == UBSSVR_REQUEST_AUTHORIZATION_RESULT)
                strRet = msgrecv.popString16_utf8();
        }
        catch(Exception e){}

        return strRet;
    }

    /**
     * Like requestSignatureFromUBSSvr but tags the request with a serial number. A reply carrying
     * a different number is treated like no reply: the link is rebuilt and null returned.
     */
    public synchronized String requestSignatureSNFromUBSSvr(String strCanonical)
    {
        String strRet = null;
        // A short overflows to a negative value after 32767, so the number wraps to 0 and stays in
        // the range 0..32767.
        m_nSerialNumber++;
        if(m_nSerialNumber < 0)
            m_nSerialNumber = 0;
        short nSerialNumber = m_nSerialNumber;

        // 发送获取签名的请求
        ANMsg msg = new ANMsg();
        msg.push(UBSSVR_REQUEST_AUTHORIZATION_SN);
        msg.push(nSerialNumber);
        msg.push16_utf8(strCanonical);
        m_link.sendMsg(getUBSSvrAddr(), msg);

        // 接收应答
        ANMsg msgrecv = m_link.recvMsgBlock(getUBSSvrAddr());
        if(msgrecv == null)
        {
            ANLinkDesc descNew = new ANLinkDesc();
            descNew.copyFrom(m_link.getDesc());
            m_an.releaseLink(m_link);
            m_link = m_an.createLink(descNew);
            return strRet;
        }

        // 解析应答
        try
        {
            byte flag = msgrecv.popByte();
            if(flag == UBSSVR_REQUEST_AUTHORIZATION_SN_RESULT)
            {
                // A reply with another serial number is a late answer to an earlier request, so it
                // is discarded instead of being taken as this key's signature.
                if(msgrecv.popShort() != nSerialNumber)
                {
                    ANLinkDesc descNew = new ANLinkDesc();
                    descNew.copyFrom(m_link.getDesc());
                    m_an.releaseLink(m_link);
                    m_link = m_an.createLink(descNew);
                    return strRet;
                }
                strRet = msgrecv.popString16_utf8();
            }
        }
        catch(Exception e){}

        return strRet;
    }

    /**
     * Wire layout: code byte, serial short, key count short, total key bytes short, then each key
     * with a 16-bit length. The reply echoes the serial, count and length, then carries the
     * signatures. Null means no reply, a serial mismatch or a parse error.
     */
    public synchronized List<String> requestSignatureListFromUBSSvr(List<String> data)
    {
        List<String> listRet = null;
        m_nSerialNumber++;
        if(m_nSerialNumber < 0)
            m_nSerialNumber = 0;
        short nSerialNumber = m_nSerialNumber;

        // 发送获取签名的请求
        ANMsg msg = new ANMsg();
        msg.push(UBSSVR_REQUEST_AUTHORIZATION_LIST);
        msg.push(nSerialNumber);                    // 2 short 序列号
        msg.push((short)data.size());               // 2 short 列表长度

        int nDataSize = 0;
        for(Iterator<String> iterator = data.iterator(); iterator.hasNext();)
        {
            String item = iterator.next();
            // Two keys of 3 and 5 bytes give 3+2 + 5+2 = 12. requestSignatureList keeps batches
            // under 65534 so the value fits the field.
            nDataSize += item.getBytes().length + 2;
        }

        msg.push((short)nDataSize);                 // 2 short 列表数据长度
        for(Iterator<String> iterator = data.iterator(); iterator.hasNext();)
        {
            String item = iterator.next();
            msg.push16_utf8(item);                  // Canonical string
        }
        m_link.sendMsg(getUBSSvrAddr(), msg);

        // 接收应答
        ANMsg msgrecv = m_link.recvMsgBlock(getUBSSvrAddr());
        if(msgrecv == null)
        {
            ANLinkDesc descNew = new ANLinkDesc();
            descNew.copyFrom(m_link.getDesc());
            m_an.releaseLink(m_link);
            m_link = m_an.createLink(descNew);
            return listRet;
        }

        // 解析应答
        try
        {
            byte flag = msgrecv.popByte();
            if(flag == UBSSVR_REQUEST_AUTHORIZATION_LIST_RESULT)
            {
                if(msgrecv.popShort() != nSerialNumber)
                {
                    ANLinkDesc descNew = new ANLinkDesc();
                    descNew.copyFrom(m_link.getDesc());
                    m_an.releaseLink(m_link);
                    m_link = m_an.createLink(descNew);
                    return listRet;
                }

                // The loop uses the count from the reply, not the request size, and the caller
                // checks that the two match.
                int nSize = msgrecv.popShort();
                msgrecv.popShort();                 // 列表数据长度，未使用
                listRet = new ArrayList<>(data.size());

                for(int i = 0; i < nSize; i++)
                {
                    listRet.add(msgrecv.popString16_utf8());
                }
            }
        }
        catch(Exception e)
        {
            listRet = null;
        }

        return listRet;
    }

    ////////////////////////////////////////////////////////////////////////
    /// MD5->String 字典的数据结构申明
    ////////////////////////////////////////////////////////////////////////
    private class RecordComparatorByTime implements Comparator<Record>
    {
        /**
         * Orders by last use, oldest first, and breaks ties by MD5 so two records used in the same
         * millisecond are not treated as duplicates by the set.
         */
        @Override
        public int compare(Record o1, Record o2)
        {
            return o1.lTime < o2.lTime ? -1 : o1.lTime > o2.lTime ? 1 : o1.md5.compareTo(o2.md5);
        }
    }

    private class RecordComparatorByMD5 implements Comparator<Record>
    {
        @Override
        public int compare(Record o1, Record o2)
        {
            return o1.md5.compareTo(o2.md5);
        }
    }

    /**
     * One cache entry. md5 is the digest of the key's UTF-8 bytes and serves as its identity, and
     * lTime is the last-use time in milliseconds that drives eviction.
     */
    private class Record
    {
        public AlgoMD5  md5;
        public String   strSignature;
        public long lTime;

        public Record()
        {
            md5 = new AlgoMD5();
        }
    }
    private ANAddress                   m_addrUBS;
    /**
     * Both sets hold the same Record instances, so every add or remove must be applied to both.
     */
    private TreeSetEx<Record>           m_recordbystring;
    private TreeSetEx<Record>           m_recordbytime;
    private SignatureRecycleAndSaveThread    m_recycleandsavethd;

    private AN          m_an;
    private ANLink      m_link;
    /**
     * Wakes every 100 ms, up to ten times a round. It leaves early when a stop or save is
     * requested, so setNeedSave is handled within about 100 ms. A failed Sleep stops the thread.
     */
    private class SignatureRecycleAndSaveThread extends ThreadEx
    {
        private boolean m_bStopCmd;

        public SignatureRecycleAndSaveThread(String strThreadName)
        {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();

            long lLastRecycleAndSaveTime = System.currentTimeMillis();
            while(m_bStopCmd == false)
            {
                long lCurrentTime = System.currentTimeMillis();
                // 5 * 1000 * 60 is 300000 ms, so an idle cache is still trimmed and saved every
                // five minutes.
                if(m_bNeedSave || (lCurrentTime - lLastRecycleAndSaveTime) > 5 * 1000 * 60)
                {
                    m_bNeedSave = false;
                    recycleAndSave();
                    lLastRecycleAndSaveTime = lCurrentTime;
                }

                for(int x = 0; x < 10; x++)
                {
                    if (false == Sleep(100))
                    {
                        setStopCmd();
                    }
                    if (m_bStopCmd || m_bNeedSave)
                    {
                        break;
                    }
                }
            }
            // Cleared on exit so a later start would not stop at once.
            m_bStopCmd = false;
        }

        public void setStopCmd()
        {
            m_bStopCmd = true;
        }
    }

    /**
     * The time set is oldest first, so each pass drops the least recently used record until 10000
     * remain. Then it saves even when nothing was dropped.
     */
    private synchronized void recycleAndSave()
    {
        // 如果缓存的数据量大于10000则删掉最久未使用的签名
        while(m_recordbytime.size() > 10000)
        {
            Iterator<Record> it = m_recordbytime.iterator();
            Record r = it.next();
            it.remove();
            m_recordbystring.remove(r);
            m_recordbytime.remove(r);
        }

        // 总是保存签名
        save();
    }
}
