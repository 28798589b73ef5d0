/*
 * Bundles a file name, a PFSFileRight, an optional PFSFileAsyncCallBack, an MD5 value and a user
 * object. isValid requires a valid file name and valid rights. conflictWith decides whether two
 * such descriptors may coexist. Ordering by name and then by rights comes from one shared
 * ContentComparator, which compareTo also uses.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;

import java.util.Comparator;

public class PFSFileDesc implements Cloneable, Comparable<PFSFileDesc>
{
    //---------------------------------------------------------------------------------------------
    //
    // ContentComparator - 本结构的比较器
    //
    //---------------------------------------------------------------------------------------------
    public static class ContentComparator implements Comparator<PFSFileDesc>
    {
        @Override
        public int compare(PFSFileDesc left, PFSFileDesc right)
        {
            Assert.AST(left != null);
            Assert.AST(right != null);

            // Names compare case-sensitively, and only equal names fall through to PFSFileRight's
            // ordering; acb, md5 and userobj take no part in the order.
            int nCmp = left.strFileName.compareTo(right.strFileName);
            if (nCmp == 0)
            {
                nCmp = left.fr.compareTo(right.fr);
            }
            return nCmp;
        }
    }

    public static ContentComparator cmpor = new ContentComparator();

    // 该成员根据文件的打开类型表达为对应的类型
    public Object           userobj;
    // 要打开的文件名
    public String           strFileName = new String();
    // 文件权限
    public PFSFileRight     fr = new PFSFileRight();
    // 用于异步读写的的回调函数
    public PFSFileAsyncCallBack    acb;
    // MD5
    public AlgoMD5          md5 = new AlgoMD5();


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
        return  AlgoPath.isValidFile(strFileName) &&
                fr != null && fr.isValid();
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        userobj     = null;
        strFileName = "";
        fr.reset();
        acb         = null;
        md5.reset();
    }

    //---------------------------------------------------------------------------------------------
    //
    // conflictWith - 与另一个PFSFileDesc的实例是否发生了冲突
    //
    // 参数列表
    //   desc      输入  比较的对象
    //
    // 返回值
    //   boolean   是否冲突
    //
    // 函数说明
    //    1、任意一方有写权限，或两个PFSFileDesc的虚拟文件名相同且并非双方都是共享读时，
    //       将会发生冲突
    //
    //---------------------------------------------------------------------------------------------
    public boolean conflictWith(PFSFileDesc desc)
    {
        // Starts as a conflict and clears it only when both descriptors are valid, neither has
        // bWrite, and either the names differ or both have bSharedRead. E.g. two shared reads of
        // "a" do not conflict, and plain reads of "a" and "b" do not either, but any write
        // conflicts even with a different name. A null desc gives false, while an invalid desc or
        // an invalid this gives true.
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
                Assert.AST(this.isValid());
                if ( true == this.isValid() &&
                    !this.fr.bWrite && !desc.fr.bWrite &&
                    (strFileName.compareTo(desc.strFileName) != 0 ||
                        (this.fr.bSharedRead && desc.fr.bSharedRead)) )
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
    //    PFSFileDesc    复制成功时，将得到的PFSFileDesc实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSFileDesc clone()
    {
        // fr and md5 are cloned, so later changes to either copy stay separate, while userobj and
        // acb are shared; an exception while cloning returns null.
        PFSFileDesc    ret = new PFSFileDesc();

        try
        {
            ret.userobj     = this.userobj;
            ret.strFileName = this.strFileName;
            ret.fr          = this.fr.clone();
            ret.acb         = this.acb;
            ret.md5         = this.md5.clone();
        }
        catch (Exception e)
        {
            ret = null;
        }

        return ret;
    }

    @Override
    public int compareTo(PFSFileDesc o)
    {
        // Delegates to the shared comparator, so natural ordering and ContentComparator always
        // agree.
        return cmpor.compare(this, o);
    }
}
