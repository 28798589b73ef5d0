/*
 * Describes how a file is to be opened: its name, its access and sharing rights, session and
 * sharing flags, optional async, compression and encryption callbacks, and a cache size. isValid
 * and reset give the rules and the defaults. conflictWith decides whether two descriptors for the
 * same file may be open together. clone copies a descriptor with its own rights object, and
 * ordering uses the shared static comparator, first on name and then on rights.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;

import java.util.Comparator;

//======================================================
//    文件句柄描述符
//
//!    后端通过文件描述符打开文件，以便于内部跟踪文件操作和识别权限冲突
//------------------------------------------------------
public class ASFileDesc implements Cloneable, Comparable<ASFileDesc>
{
    //=========================================
    //    文件状态/内容
    //-----------------------------------------
    public   Object                         userobj;                // 可供用户自定的对象--不随着任何方法而改变
    public   String                         strFileName;            // 文件名称
    public   ASFileRight                    fr              = new ASFileRight();    // 文件的访问权限

    //=========================================
    //    文件属性（会话型）
    //!    文件会话表示几次开启操作一定要成对的出现，要么不开启会话要不就他妈要成对出现
    //-----------------------------------------
    public   boolean                        bSessionAble;           // 文件是否为会话生命周期
    public   boolean                        bStrickMode;            // 会话型文件是否为严格模式，如果为true当所有权限都关闭时系统会edrop文件，同时其它执行任何操作时返回错误。
    public   boolean                        bShare;                 // 能否最大程度与其它进程共享文件内容
    public   ASFileAsyncCallBack            afcb;                   // 异步操作回调
    public   ASCompressCallBack             ccb;                    // 对文件进行压缩的类
    public   ASEncryptionCallBack           ecb;                    // 对文件进行加密的类
    public   int                            nCacheSize;             // 缓存大小

    //=========================================
    //    构造/析构/复位/检查/复制
    //-----------------------------------------
    //--复位/检查-----------------------------------------
    public boolean      isValid()
    {
        // Valid means the name passes AlgoPath.isValidFile, rights exist and grant read or write,
        // and the cache size is not negative; a cache size of zero is allowed.
        return AlgoPath.isValidFile(strFileName) &&
                fr!=null && fr.isValid() &&
                nCacheSize>=0;
    }

    /**
     * Defaults are no name, read and write without sharing, session-bound strict mode, not shared,
     * no callbacks and a cache size of 65536 (4096*16). With a null name, a reset descriptor is
     * invalid until a name is set.
     */
    public void         reset()
    {
        userobj         = null;
        strFileName     = null;
        fr.reset();
        bSessionAble    = true;
        bStrickMode     = true;
        bShare          = false;
        afcb            = null;
        ccb             = null;
        ecb             = null;
        nCacheSize      = 4096*16;
    }

    //--冲突测试-----------------------------------------
    public boolean      conflictWith( ASFileDesc desc )
    {
        // Returns true for a conflict. bResult starts true, so every break before the final
        // assignment reports a conflict, including when either descriptor is invalid. Only a null
        // argument or a different name reports none early.
        boolean             bResult     = true;
        Assert.AST( desc!=null );
        do
        {
            if( desc == null ) {bResult = false;break;}
            Assert.AST( desc.isValid() );
            if( !desc.isValid() )   break;

            Assert.AST( isValid() );
            if( !isValid() )        break;

            // Names must match exactly, letter case included, for a conflict to be possible.
            if( strFileName.compareTo( desc.strFileName )!=0 )
                { bResult=false; break; }

            // Each side's own read or write needs the matching shared right on the other side. If
            // this side writes and desc lacks bSharedWrite, that is a conflict. Two read-only
            // descriptors that both allow shared read do not conflict.
            if( fr.bWrite && !desc.fr.bSharedWrite )
                break;
            if( fr.bRead && !desc.fr.bSharedRead )
                break;

            if( desc.fr.bWrite && !fr.bSharedWrite )
                break;
            if( desc.fr.bRead && !fr.bSharedRead )
                break;

            bResult = false;
        } while( false );

        return bResult;
    }

    //--拷贝---------------------------------------------
    //! 浅复制
    public ASFileDesc     clone()
    {
        // The name, userobj and callbacks are shared with the original; only fr gets its own copy,
        // so changing ret.fr leaves this descriptor's rights alone.
        ASFileDesc             ret = new ASFileDesc();

        do
        {
            try
            {
                ret.userobj     = userobj;
                ret.strFileName = strFileName;
                ret.fr          = fr.clone();
                ret.bSessionAble= bSessionAble;
                ret.bStrickMode = bStrickMode;
                ret.bShare      = bShare;
                ret.afcb        = afcb;
                ret.ccb         = ccb;
                ret.ecb         = ecb;
                ret.nCacheSize  = nCacheSize;
            }
            catch( Exception e )
            {
                // Any exception while copying makes clone return null.
                ret       = null;
                break;
            }
        } while( false );

        return ret;
    }

    //=========================================
    //    比较（排序/比较）
    //-----------------------------------------
    //!=== Comparable<ASFileDesc> interface
    public int  compareTo( ASFileDesc o )
    {
        // Ordering looks only at name and rights, so descriptors that differ just in flags,
        // callbacks or cache size compare as 0.
        return cmpor.compare( this, o );
    }

    //--内嵌类-----------------------------------------
    //!=== Comparator<ASFileDesc> interface
    public static class ContentComparator implements Comparator<ASFileDesc>
    {
        public int  compare( ASFileDesc p1, ASFileDesc p2 )
        {
            int             nCmp     = 0;
            do
            {
                Assert.AST( p1!=null );
                Assert.AST( p2!=null );

                // Beyond the asserts, nothing here checks the names or rights for null, so both
                // descriptors must have them set.
                nCmp    = p1.strFileName.compareTo( p2.strFileName );
                if( nCmp != 0 )
                    break;

                nCmp    = p1.fr.compareTo( p2.fr );
                if( nCmp != 0 )
                    break;
            } while( false );

            return nCmp;
        }
    }

    //--静态成员-----------------------------------------
    public  static ContentComparator       cmpor           = new ContentComparator();
}
