/*
 * Holds four access flags for a file and ranks them with one shared comparator that compareTo also
 * uses. A rights value is valid when it grants read or write, and reset grants both with no
 * sharing.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Math.MathEx;

import java.util.Comparator;

/**
 * PFSFileRight - 记录文件的访问权限
 *
 */
public class PFSFileRight implements Cloneable, Comparable<PFSFileRight>
{
    //---------------------------------------------------------------------------------------------
    //
    // ContentComparator - 本结构的比较器
    //
    //---------------------------------------------------------------------------------------------
    public static class ContentComparator implements Comparator<PFSFileRight>
    {
        @Override
        public int compare(PFSFileRight left, PFSFileRight right)
        {
            int result = 0;

            Assert.AST(left != null);
            Assert.AST(right != null);

            // Flags are compared in the order bRead, bWrite, bSharedRead, bSharedWrite, not in
            // their declaration order; the first flag that differs decides, and all equal gives 0.
            int nCmp = MathEx.sign(left.bRead, right.bRead);
            if (nCmp != 0)
            {
                result = nCmp;
            }
            else
            {
                int cmp = MathEx.sign(left.bWrite, right.bWrite);
                if (cmp != 0)
                {
                    result = cmp;
                }
                else
                {
                    cmp = MathEx.sign(left.bSharedRead, right.bSharedRead);
                    if (cmp != 0)
                    {
                        result = cmp;
                    }
                    else
                    {
                        cmp = MathEx.sign(left.bSharedWrite, right.bSharedWrite);
                        if (cmp != 0)
                            result = cmp;
                    }
                }
            }

            return result;
        }

    }
    public static ContentComparator cmpor = new ContentComparator();

    // 写权限
    public boolean      bWrite;
    // 读权限
    public boolean      bRead;
    // 共享写
    public boolean      bSharedWrite;
    // 共享读
    public boolean      bSharedRead;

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
        // Sharing flags alone do not make rights valid: bSharedRead with neither bRead nor bWrite
        // fails.
        return  bRead || bWrite;
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        // After reset the rights are valid and unshared. Both grant bWrite, so two reset
        // descriptors conflict in PFSFileDesc.conflictWith.
        bWrite = true;
        bRead = true;
        bSharedWrite = false;
        bSharedRead = false;
    }

    //---------------------------------------------------------------------------------------------
    //
    // clone - 复制自身
    //
    // 返回值
    //    PFSFileRight   复制成功时，将得到的PFSFileRight实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSFileRight clone()
    {
        PFSFileRight ret = null;
        try
        {
            // Object.clone copies the four booleans, which is a complete copy. The class
            // implements Cloneable, so this succeeds, and null comes back only if an exception is
            // caught.
            ret = (PFSFileRight) super.clone();
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    @Override
    public int compareTo(PFSFileRight o)
    {
        return cmpor.compare(this, o);
    }
}
