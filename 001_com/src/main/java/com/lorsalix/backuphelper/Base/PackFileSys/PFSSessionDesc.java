/*
 * Holds a user object, a pack index, a parent pack index and a name, and treats two such values as
 * conflicting when their pack indexes match.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Common.Assert;

public class PFSSessionDesc implements Cloneable
{
    // Memo
    public Object       userobj;
    // 包ID
    public int          nPackIndex;
    // 父包ID
    public int          nParentPackIndex;
    // 包名
    public String       strPackName = new String();

    //---------------------------------------------------------------------------------------------
    //
    // isValid - 数据是否有效
    //
    // 返回值
    //     boolean   有效返回true，否则false
    //
    //---------------------------------------------------------------------------------------------
    public boolean isValid()
    {
        // Unlike PFSPackInfo, a pack index of -1 is accepted, so a reset value is valid; the name
        // and the user object are not checked.
        return  nPackIndex >= -1 &&
                nParentPackIndex >= -1;
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        userobj             = null;
        // reset sets the name to null rather than to the empty string that the field initializer
        // uses.
        strPackName         = null;
        nPackIndex          = -1;
        nParentPackIndex    = -1;
    }

    //---------------------------------------------------------------------------------------------
    //
    // conflictWith - 与另一个PFSSessionDesc的实例是否发生了冲突
    //
    // 参数列表
    //   desc      输入  比较的对象
    //
    // 返回值
    //   boolean   是否冲突
    //
    // 函数说明
    //  包ID相同
    //
    //---------------------------------------------------------------------------------------------
    public boolean conflictWith(PFSSessionDesc desc)
    {
        // Stays true unless both values are valid and their indexes differ. E.g. two reset values
        // both have index -1 and conflict, while indexes 3 and 4 do not; a null desc gives false.
        boolean result = true;

        Assert.AST(desc != null);
        if (desc == null)
        {
            result = false;
        }
        else
        {
            Assert.AST(desc.isValid());
            if (desc.isValid())
            {
                Assert.AST(isValid());
                if (isValid() && this.nPackIndex != desc.nPackIndex)
                {
                    result = false;
                }
            }
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------
    //
    // clone - 复制自身
    //
    // 返回值
    //    PFSSessionDesc    复制成功时，将得到的PFSSessionDesc实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSSessionDesc clone()
    {
        PFSSessionDesc  ret = null;
        try
        {
            // Object.clone makes a shallow copy, so userobj and strPackName are shared with the
            // original.
            ret = (PFSSessionDesc)super.clone();
        }
        catch (Exception e)
        {
        }

        return ret;
    }
}
