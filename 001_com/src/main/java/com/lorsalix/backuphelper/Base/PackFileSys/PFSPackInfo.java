/*
 * Holds a pack's index, its parent's index, a generation Time and a name, with validity, reset,
 * clone and copy operations. A reset object is invalid because its index is -1, while a parent
 * index of -1 is accepted.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;

public class PFSPackInfo implements Cloneable, Copyable
{
    // 包ID
    public int          nPackIndex;
    // 父包ID
    public int          nParentPackIndex;
    // 生成时间
    public Time         tGenerateTime = new Time();
    // 包名
    public String       strPackName = new String();

    //---------------------------------------------------------------------------------------------
    //
    // isValid - 数据是否有效
    //
    // 返回值
    //     boolean     有效返回true，否则false
    //
    //---------------------------------------------------------------------------------------------
    public boolean isValid()
    {
        // E.g. nPackIndex 0 with nParentPackIndex -1, a valid time and the name "p" passes, while
        // nPackIndex -1 or an empty name fails.
        return  nPackIndex >= 0 &&
                nParentPackIndex >= -1 &&
                tGenerateTime != null &&
                tGenerateTime.isValid() &&
                strPackName != null &&
                !strPackName.isEmpty();
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        this.nPackIndex         = -1;
        this.nParentPackIndex   = -1;
        // The Time object is reset in place rather than replaced, so the instance that
        // tGenerateTime refers to stays the same.
        this.tGenerateTime.reset();
        this.strPackName        = "";
    }

    //---------------------------------------------------------------------------------------------
    //
    // clone - 复制自身
    //
    // 返回值
    //    PFSPackInfo    复制成功时，将得到的PFSPackInfo实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSPackInfo clone()
    {
        PFSPackInfo    ret;

        try
        {
            ret                     = new PFSPackInfo();
            ret.nPackIndex          = nPackIndex;
            ret.nParentPackIndex    = nParentPackIndex;
            // The Time is cloned, so the copy's time can change without affecting this object.
            ret.tGenerateTime       = tGenerateTime.clone();
            ret.strPackName         = strPackName;
        }
        catch (Exception e)
        {
            ret = null;
        }

        return ret;
    }

    //-------------------------------------------------------------------------------------------
    //
    // copyFrom - 实现Copyable接口
    //
    //-------------------------------------------------------------------------------------------
    @Override
    public boolean copyFrom(Copyable src)
    {
        boolean result = false;

        if (src == null)
        {
            reset();
        }
        else
        {
            PFSPackInfo  pracsrc = (PFSPackInfo)src;

            nPackIndex = pracsrc.nPackIndex;
            nParentPackIndex = pracsrc.nParentPackIndex;
            // The indexes are copied before the Time. If copying the Time fails, reset clears
            // those indexes again and the name is never copied, so a failed copy leaves this
            // object reset and returns false.
            if ( !this.tGenerateTime.copyFrom(pracsrc.tGenerateTime) )
            {
                reset();
            }
            else
            {
                strPackName = pracsrc.strPackName;
                result = true;
            }
        }

        return result;
    }
}
