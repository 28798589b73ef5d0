/*
 * Holds four access flags: whether this opener reads or writes, and whether others may share
 * reading or writing. isValid needs read or write. reset grants both without sharing. clone
 * returns a field-by-field copy, and ordering compares the flags one at a time through the static
 * comparator.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Math.MathEx;

import java.util.Comparator;

//======================================================
//    文件访问权限：表面给定的文件的打开权限与共享权限
//------------------------------------------------------
public class ASFileRight implements Cloneable, Comparable<ASFileRight>
{
    //=========================================
    //    权限描述
    //-----------------------------------------
    public      boolean                 bRead;                  // 文件可读
    public      boolean                 bWrite;                 // 文件可写
    public      boolean                 bSharedRead;            // 共享客户端可读
    public      boolean                 bSharedWrite;           // 共享客户端可写

    //=========================================
    //    构造/析构/复位/检查/复制
    //-----------------------------------------
    //--复位/检查-----------------------------------------
    public boolean      isValid()
    {
        // Sharing flags alone never make a right valid; with read and write both false it is
        // invalid.
        return bRead || bWrite;
    }

    public void         reset()
    {
        // The defaults grant full access to this opener and no sharing to others, so two reset
        // rights always conflict when both are used on one file.
        bWrite          = true;
        bRead           = true;
        bSharedWrite    = false;
        bSharedRead     = false;
    }

    //--拷贝---------------------------------------------
    public ASFileRight  clone()
    {
        Object      obj = null;
        try
        {
            // Object.clone copies all four booleans into a new instance; on an exception null is
            // returned instead.
            obj     = super.clone();
        }
        catch( Exception e )
        {
            obj     = null;
        }
        return (ASFileRight)obj;
    }

    //=========================================
    //    比较（排序/比较）
    //-----------------------------------------
    //=== Comparable<ASFileRight> interface
    public int  compareTo( ASFileRight o )
    {
        return cmpor.compare( this, o );
    }

    //--内嵌类-----------------------------------------
    //!=== Comparator<ASFileRight> interface
    public static class ContentComparator implements Comparator<ASFileRight>
    {
        public int  compare( ASFileRight p1, ASFileRight p2 )
        {
            int             nResult = 0;
            Assert.AST( p1!=null );
            Assert.AST( p2!=null );
            do
            {
                // Flags are compared in the order read, write, shared read, shared write. The
                // first pair that differs decides the result through MathEx.sign, and if all four
                // match the result is 0.
                int         nCmp    = MathEx.sign( p1.bRead, p2.bRead );
                if( nCmp != 0 )
                {
                    nResult     = nCmp;
                    break;
                }

                nCmp    = MathEx.sign( p1.bWrite, p2.bWrite );
                if( nCmp != 0 )
                {
                    nResult     = nCmp;
                    break;
                }

                nCmp    = MathEx.sign( p1.bSharedRead, p2.bSharedRead );
                if( nCmp != 0 )
                {
                    nResult     = nCmp;
                    break;
                }

                nCmp    = MathEx.sign( p1.bSharedWrite, p2.bSharedWrite );
                if( nCmp != 0 )
                {
                    nResult     = nCmp;
                    break;
                }
            } while( false );

            return nResult;
        }
    }

    //--静态成员变量-------------------------------------
    public  static ContentComparator       cmpor           = new ContentComparator();
}
