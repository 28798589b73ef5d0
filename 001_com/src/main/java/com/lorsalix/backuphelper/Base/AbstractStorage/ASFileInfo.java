/*
 * Carries a file's creation and last-update times, its size and whether it is a path. isValid
 * requires both times present and a non-negative size, reset clears them in place, and clone calls
 * clone on each Time.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Time;

//======================================================
//    文件信息：用于传递文件信息
//------------------------------------------------------
public class ASFileInfo implements Cloneable
{
    //=========================================
    //    文件信息
    //-----------------------------------------
    public   Time                           tCreateTime     = new Time();             // 文件创建时间
    public   Time                           tLastUpdateTime = new Time();         // 文件最后更新时间
    public   long                           lSize;                  // 文件大小
    public   boolean                        bIsPath;                // 是否为一个路径

    //=========================================
    //    复位/检查/清空
    //-----------------------------------------
    public boolean  isValid()
    {
        // A size of zero is valid.
        return tCreateTime!=null && tLastUpdateTime!=null &&
                lSize>=0;
    }

    public void     reset()
    {
        // reset works on the existing Time objects, so both must be non-null.
        tCreateTime.reset();
        tLastUpdateTime.reset();
        lSize           = 0;
        bIsPath         = false;
    }

    //=========================================
    //    拷贝
    //-----------------------------------------
    public ASFileInfo               clone()
    {
        ASFileInfo             ret = new ASFileInfo();

        do
        {
            try
            {
                ret.tCreateTime = tCreateTime.clone();
                ret.tLastUpdateTime = tLastUpdateTime.clone();
                ret.lSize       = lSize;
                ret.bIsPath     = bIsPath;
            }
            catch( Exception e )
            {
                // An exception while copying yields null instead of a partly filled copy.
                ret     = null;
            }
        } while( false );

        return ret;
    }
}
