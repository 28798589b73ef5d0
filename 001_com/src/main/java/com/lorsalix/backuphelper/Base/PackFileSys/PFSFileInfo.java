/*
 * Describes one file entry: a name, a METHOD marking it as kept, new or deleted, a size and a path
 * flag. Four static comparators order entries. Two use the name alone and two use name, METHOD
 * number, size and path flag, each in a case-sensitive and a case-insensitive form. isValid needs
 * a name, a non-INVALID METHOD and a non-negative size. reset makes an entry invalid, and both
 * clone and copyFrom transfer all four fields.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Math.MathEx;

import java.util.Comparator;

public class PFSFileInfo implements Cloneable, Copyable
{
    //---------------------------------------------------------------------------------------------
    //
    // METHOD - 文件更新时，分析所操作的类型
    //
    //---------------------------------------------------------------------------------------------
    public enum METHOD
    {
        INVALID,
        KEEP,
        NEW,
        DELETE;

        /**
         * Exact, case-sensitive match against the three names; any other text gives INVALID, and a
         * null argument throws NullPointerException.
         */
        public static METHOD fromString(String str)
        {
            METHOD m = INVALID;
            if (str.compareTo("KEEP") == 0) {
                m = KEEP;
            } else if (str.compareTo("NEW") == 0) {
                m = NEW;
            } else if (str.compareTo("DELETE") == 0) {
                m = DELETE;
            }
            return m;
        }

        /**
         * No case handles INVALID, so it returns null; fromString(toString(m)) round-trips only
         * KEEP, NEW and DELETE.
         */
        public static String toString(METHOD p)
        {
            String ret = null;

            switch (p) {
                case KEEP:
                    ret = "KEEP";
                    break;
                case NEW:
                    ret = "NEW";
                    break;
                case DELETE:
                    ret = "DELETE";
                    break;
            }

            return ret;
        }

        @Override
        public String toString()
        {
            return toString(this);
        }

        /**
         * Inverse of getValue for 0 to 3; other ints reach the assertion and return INVALID, so
         * getEnum(5) yields INVALID.
         */
        public static METHOD getEnum(int nValue)
        {
            METHOD enu;
            switch (nValue) {
                case 0:
                    enu = INVALID;
                    break;
                case 1:
                    enu = KEEP;
                    break;
                case 2:
                    enu = NEW;
                    break;
                case 3:
                    enu = DELETE;
                    break;
                default:
                    Assert.AST(false);
                    enu = INVALID;
                    break;
            }
            return enu;
        }

        public static int getValue(METHOD enu)
        {
            return enu.getValue();
        }

        /**
         * The values are fixed here as INVALID 0, KEEP 1, NEW 2 and DELETE 3. They also decide the
         * METHOD step of both deep comparators, so renumbering changes the sort order.
         */
        public int getValue()
        {
            int nValue = 0;

            switch (this) {
                case KEEP:
                    nValue = 1;
                    break;
                case NEW:
                    nValue = 2;
                    break;
                case DELETE:
                    nValue = 3;
                    break;
                case INVALID:
                    nValue = 0;
                    break;
                default:
                    Assert.AST(false);
                    nValue = -1;
                    break;
            }

            return nValue;
        }
    }

    //---------------------------------------------------------------------------------------------
    //
    // ComparatorByFileName - PFSFileInfo的比较器，基于strFileName的字典序
    //
    //---------------------------------------------------------------------------------------------
    public static class ComparatorByFileName implements Comparator<PFSFileInfo>
    {
        @Override
        public int compare(PFSFileInfo left, PFSFileInfo right)
        {
            // Plain String.compareTo, so "B.txt" sorts before "a.txt" because upper-case letters
            // have lower code units; a null name throws.
            return left.strFileName.compareTo(right.strFileName);
        }
    }

    /**
     * A single stateless instance, which the deep comparator below also reuses for its first step.
     */
    public static ComparatorByFileName cmpor_by_name = new ComparatorByFileName();

    //---------------------------------------------------------------------------------------------
    //
    // ComparatorByFileNameIC - PFSFileInfo的比较器，基于strFileName的大小写不敏感字典序
    //
    //---------------------------------------------------------------------------------------------
    public static class ComparatorByFileNameIC implements Comparator<PFSFileInfo>
    {
        @Override
        public int compare(PFSFileInfo left, PFSFileInfo right)
        {
            // Same order with case ignored: "a.txt" and "A.TXT" compare equal, so a sorted set
            // built on this comparator keeps only one of them.
            return left.strFileName.compareToIgnoreCase(right.strFileName);
        }
    }

    /**
     * A single stateless instance, which the case-insensitive deep comparator reuses for its first
     * step.
     */
    public static ComparatorByFileNameIC cmpor_by_nameic = new ComparatorByFileNameIC();

    //---------------------------------------------------------------------------------------------
    //
    // ComparatorByDeepContentCompare - PFSFileInfo的比较器
    //                                  比较所有成员，先strFileName（大小写敏感字典序），再method（排列值），再lSize，再bIsPath
    //
    //---------------------------------------------------------------------------------------------
    public static class ComparatorByDeepContentCompare implements Comparator<PFSFileInfo>
    {
        @Override
        public int compare(PFSFileInfo left, PFSFileInfo right)
        {
            // E.g. take two entries named "x", one KEEP with size 900 and one NEW with size 10.
            // The names tie, 1 - 2 is negative, so KEEP sorts first and size is never examined.
            int nCmp = cmpor_by_name.compare(left, right);
            if (0 == nCmp)
            {
                nCmp = MathEx.sign(left.method.getValue() - right.method.getValue());
                if (0 == nCmp)
                {
                    // Size decides only when name and METHOD tie, and bIsPath breaks the last tie.
                    nCmp = MathEx.sign(left.lSize - right.lSize);
                    if (0 == nCmp)
                        nCmp = MathEx.sign(left.bIsPath, right.bIsPath);
                }
            }

            return nCmp;
        }
    }

    public static ComparatorByDeepContentCompare cmpor_by_deepcontentcompare = new ComparatorByDeepContentCompare();

    //---------------------------------------------------------------------------------------------
    //
    // ComparatorByDeepContentCompareIC - PFSFileInfo的比较器，先strFileName（大小写不敏感字典序），再method（排列值），再lSize，再bIsPath
    //
    //---------------------------------------------------------------------------------------------
    public static class ComparatorByDeepContentCompareIC implements Comparator<PFSFileInfo>
    {
        @Override
        public int compare(PFSFileInfo left, PFSFileInfo right)
        {
            // Differs from the case-sensitive deep comparator only in this first step; "X" and "x"
            // tie here and fall through to METHOD.
            int nCmp = cmpor_by_nameic.compare(left, right);
            if (0 == nCmp)
            {
                nCmp = MathEx.sign(left.method.getValue() - right.method.getValue());
                if (0 == nCmp)
                {
                    nCmp = MathEx.sign(left.lSize - right.lSize);
                    if (0 == nCmp)
                        nCmp = MathEx.sign(left.bIsPath, right.bIsPath);
                }
            }

            return nCmp;
        }
    }

    public static ComparatorByDeepContentCompareIC cmpor_by_deepcontentcompareic = new ComparatorByDeepContentCompareIC();

    // 要打开的文件名
    public String       strFileName = new String();
    // 要对该文件进行的操作
    public METHOD       method;
    // 文件大小
    public long         lSize;
    // 指示该文件是否是一个路径
    public boolean      bIsPath;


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
        // A reset entry fails on its empty name and its INVALID method; bIsPath is not checked, so
        // a path entry of size 0 can be valid.
        return strFileName != null && !strFileName.isEmpty() &&
               method != METHOD.INVALID &&
               lSize >= 0;
    }

    //---------------------------------------------------------------------------------------------
    //
    // reset - 重置数据
    //
    //---------------------------------------------------------------------------------------------
    public void reset()
    {
        strFileName = "";
        method      = METHOD.INVALID;
        lSize       = 0;
        bIsPath     = false;
    }

    //---------------------------------------------------------------------------------------------
    //
    // clone - 复制自身
    //
    // 返回值
    //    PFSFileInfo    复制成功时，将得到的PFSFileInfo实例，否则null
    //
    //---------------------------------------------------------------------------------------------
    public PFSFileInfo clone()
    {
        // A field-by-field copy; all four fields are immutable values, so the copy is independent
        // of this entry.
        PFSFileInfo ret = new PFSFileInfo();
        try
        {
            ret.strFileName = strFileName;
            ret.method      = method;
            ret.lSize       = lSize;
            ret.bIsPath     = bIsPath;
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
        // A null source clears this entry and returns false, and any other source returns true. A
        // non-null src must be a PFSFileInfo, or the cast throws ClassCastException.
        boolean result = false;

        if (src == null)
        {
            reset();
        }
        else
        {
            PFSFileInfo pracsrc = (PFSFileInfo)src;

            this.strFileName    = pracsrc.strFileName;
            this.method         = pracsrc.method;
            this.lSize          = pracsrc.lSize;
            this.bIsPath        = pracsrc.bIsPath;

            result = true;
        }

        return result;
    }
}
