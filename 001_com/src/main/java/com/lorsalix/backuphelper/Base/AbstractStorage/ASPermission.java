/*
 * Keeps one permission record in an ASPermissionData and moves it between memory and a fixed
 * 29-byte file layout: nSign at offset 0, nCode at 2, a 16-byte UUID at 4, the authorization
 * timestamp at 20 and the expiry seconds at 28. refreshInfo parses the whole record from the file
 * and commit writes it all back. The commit-prefixed single-field methods seek to one field, write
 * it and flush before changing memory. IsExpir compares a caller-supplied time with the stored
 * timestamp, and getCurrentTime picks the TimeDriver source that supplies such a time.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Algo.AlgoCompare;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;

public class ASPermission
{

    /**
     * Every method reads or writes this one object; setData swaps it in by reference, so changes
     * here show in the caller's ASPermissionData and the other way round.
     */
    private ASPermissionData m_data;

    public ASPermission()
    {
        m_data = new ASPermissionData();
    }

    public void setData(ASPermissionData data)
    {
        m_data = data;
    }

    /**
     * 判断是否超期，返回是否超过
     * @param lCurrentTime 当前需要的时间
     * @return 超时 返回 true
     */
    public boolean IsExpir(long lCurrentTime)
    {

        // btExpirTime holds seconds in a signed byte, so at most 127; times 1000 gives
        // milliseconds, e.g. the default 30 becomes 30000.
        long lExpirTime = m_data.btExpirTime * 1000;
        // Not expired only while the gap is strictly below the limit: authorized at 100000 with a
        // 30000 limit, 129999 returns false and 130000 returns true.
        if( lCurrentTime - m_data.lAuthorizationTime < lExpirTime)
        {
            return false;
        }
        return true;
    }
    //*********************************  commit开头的函数，代表立即进行文件写操作***************************************************

    public boolean commitUUid(byte[] btUUid, ASFile asFile)
    {
        if(asFile == null)
        {
            Lg.e("commitUUid asFile  is null");
            return false;
        }

        // btUuid位于nSign(2字节)与nCode(2字节)之后
        if( !asFile.seek(4L, ASFile.SEEK_TYPE.BEGIN))
        {
            Lg.e("commitUUid seek  error");
            return false;
        }

        // refreshInfo reads exactly 16 UUID bytes and the timestamp starts at offset 20, so the
        // array must be 16 bytes long to keep that layout; a short write counts as failure.
        if(asFile.write(btUUid, 0, btUUid.length) != btUUid.length)
        {
            Lg.e("commitUUid write error");
            return false;
        }

        if(!asFile.flush())
        {
            Lg.e("commitUUid flush  error");
            return false;
        }

        // Memory changes only after the write and the flush succeed, so on any failure the
        // in-memory UUID keeps its old value; the array is stored by reference.
        m_data.btUuid = btUUid;
        return true;
    }

    public boolean commitAuthorizationTime(long lAuthorizationTime, ASFile asFile)
    {
        if(asFile == null)
        {
            Lg.e("commitAuthorizationTime asFile  is null");
            return false;
        }

        // lAuthorizationTime位于nSign、nCode与16字节btUuid之后
        if(asFile.seek(20L, ASFile.SEEK_TYPE.BEGIN) == false)
        {
            Lg.e("commitAuthorizationTime seek error");
            return false;
        }
        if(asFile.writeLong(lAuthorizationTime) == false)
        {
            Lg.e("commitAuthorizationTime writeLong error");
            return false;
        }

        if(asFile.flush() == false)
        {
            Lg.e("commitAuthorizationTime flush error");
            return false;
        }

        // As in commitUUid, the cached timestamp changes only once the file write has been
        // flushed.
        m_data.lAuthorizationTime = lAuthorizationTime;
        return true;
    }

    /**
     * 判断是否与obj相同
     * @param obj 另外的ASPermission对象
     * @return 相同返回TRUE,不相同返回false
     */
    @Override
    public boolean equals(Object obj)
    {
        // Comparing exact class names means an instance of a subclass never equals an
        // ASPermission.
        String objName = obj.getClass().getName();
        String name = getClass().getName();
        if( objName.equals(name))
        {
            try
            {
                ASPermission permissionOther = (ASPermission)obj;
                // All five stored fields must match, the UUID through AlgoCompare.equalsBytes; an
                // exception while comparing yields false instead of propagating.
                if(m_data.nSign != permissionOther.m_data.nSign)
                {
                    return false;
                }
                else if(m_data.nCode != permissionOther.m_data.nCode)
                {
                    return false;
                }
                else if(!AlgoCompare.equalsBytes(m_data.btUuid, permissionOther.m_data.btUuid))
                {
                    return false;
                }
                else if(m_data.lAuthorizationTime != permissionOther.m_data.lAuthorizationTime)
                {
                    return false;
                }
                else if(m_data.btExpirTime != permissionOther.m_data.btExpirTime)
                {
                    return false;
                }
                return true;

            }
            catch(Exception e)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * 从文件读取权限信息到内存变量中
     * @return true表示成功，false表示失败
     */
    public boolean refreshInfo(ASFile asFile)
    {
        long lBeginTime = System.currentTimeMillis();
        byte[] btSrc = new byte[ASPermissionData.FILE_SIZE];
        if(asFile.seek(0, ASFile.SEEK_TYPE.BEGIN) == false)
        {
            Lg.e("refreshInfo seek error");
            return false;
        }

        long lReadRet = asFile.read(btSrc, 0, ASPermissionData.FILE_SIZE);
        // A zero-byte read fails without a log while -1 is logged; any positive count is accepted,
        // and bytes past it stay zero in btSrc.
        if(lReadRet == 0)
        {
            return false;
        }
        else if(lReadRet == -1)
        {
            Lg.e("refreshInfo lReadRet -1");
            return false;
        }

        // Fields go into m_data as they are parsed, so an exception part-way leaves the earlier
        // fields updated and the later ones unchanged.
        int nOffset = 0;
        try
        {
            //读取nSign
            this.m_data.nSign = AlgoConv.bytes2short(btSrc, nOffset, 2);
            nOffset += 2;
            //读取nCode
            this.m_data.nCode = AlgoConv.bytes2short(btSrc, nOffset, 2);
            nOffset += 2;
            //读取btUuid
            AlgoCopy.copyBytes(this.m_data.btUuid, 0, btSrc, nOffset, this.m_data.btUuid.length);

            nOffset += this.m_data.btUuid.length;
            //读取lAuthorizationTime
            this.m_data.lAuthorizationTime = AlgoConv.bytes2long(btSrc, nOffset, 8);
            nOffset += 8;

            //读取btExpirTime
            this.m_data.btExpirTime = AlgoConv.bytes2byte(btSrc, nOffset, 1);
            long lCostTime = System.currentTimeMillis() - lBeginTime;
            // Adds the elapsed read and parse time to the loaded timestamp: a stored 1000 with a 5
            // ms read becomes 1005, and IsExpir then measures from that value.
            this.m_data.lAuthorizationTime += lCostTime;
        }
        catch(Exception e)
        {
            Lg.e("refreshInfo  AlgoConv error offset = " + nOffset);
            return false;
        }

        return true;
    }

    /**
     * 提交内存变量到文件
     * @return true表示成功，false表示失败
     */
    public boolean commit(ASFile asFile)
    {
        // Writes the fields in the same order and widths that refreshInfo reads, starting at
        // offset 0. The first failed step returns false, with the fields before it already
        // written.
        if(asFile.seek(0, ASFile.SEEK_TYPE.BEGIN) == false)
        {
            Lg.e("commit setSize error");
            return false;
        }
        //写入nSign
        if( asFile.writeShort(m_data.nSign)  == false)
        {
            Lg.e("commit nSign error");
            return false;
        }
        //写入nCode
        if( asFile.writeShort(m_data.nCode) == false)
        {
            Lg.e("commit nCode error");
            return false;
        }
        //写入btUuid
        if( asFile.write(m_data.btUuid, 0, m_data.btUuid.length) != m_data.btUuid.length)
        {
            Lg.e("commit btUuid error");
            return false;
        }
        //写入lAuthorizationTime
        if( asFile.writeLong(m_data.lAuthorizationTime) == false)
        {
            Lg.e("commit lAuthorizationTime error");
            return false;
        }
        //写入btExpirTime
        if( asFile.writeByte(m_data.btExpirTime) == false)
        {
            Lg.e("commit btExpirTime error");
            return false;
        }
        if( asFile.flush()  == false)
        {
            Lg.e("commit flush error");
            return false;
        }
        return true;
    }

    /**
     * 拷贝src的内容到当前的对象中
     * @param src 要copy拷贝的ASPermission对象
     */
    public void copyFrom(ASPermission src)
    {
        // The UUID array is assigned by reference, so both objects then share it and a later
        // change to its bytes shows in each.
        m_data.nSign = src.m_data.nSign;
        m_data.nCode = src.m_data.nCode;
        m_data.lAuthorizationTime = src.m_data.lAuthorizationTime;
        m_data.btExpirTime = src.m_data.btExpirTime;
        m_data.btUuid = src.m_data.btUuid;
    }

    public long getAuthorizationTime()
    {
        return m_data.lAuthorizationTime;
    }

    public void setAuthorizationTime(long lAuthorizationTime)
    {
        m_data.lAuthorizationTime = lAuthorizationTime;
    }

    public long getExpirTime()
    {
        // Returns seconds widened to long, not milliseconds.
        return m_data.btExpirTime;
    }

    public void setExpirTime(byte bExpirTime)
    {
        m_data.btExpirTime = bExpirTime;
    }

    public byte[] getUUid()
    {
        return m_data.btUuid;
    }

    public void setUUid(byte[] btUuid)
    {
        m_data.btUuid = btUuid;
    }

    public ASPermissionData getData()
    {
        return m_data;
    }
    /**
     * Maps the session method CLOUD to CLOUD, LOCAL and INVALID to LOCAL, and PC and SERVER to
     * SERVICE. It passes the server address as a string, or null when absent, to TimeDriver.
     */
    public long getCurrentTime(ASSession asSession)
    {
        ANAddress addr = asSession.getDesc().serveraddr;
        TimeDriver.METHOD  method = TimeDriver.METHOD.LOCAL;

        switch(asSession.getDesc().method)
        {
            case CLOUD:
            {
                method =  TimeDriver.METHOD.CLOUD;
                break;
            }

            case LOCAL:
            case INVALID:
            {
                method = TimeDriver.METHOD.LOCAL;
                break;
            }
            case PC:
            case SERVER:
            {
                method = TimeDriver.METHOD.SERVICE;
                break;
            }
            default:
            {
                return -1;
            }
        }


        return TimeDriver.getCurrentTime(method, ((addr == null) ? null : addr.toString()));
    }
}
