/*
 * Carries the per-file state that a PFS operation keeps between calls on one PFSFile: the internal
 * file info, the read/write position, whether content exists, and the open output file and MD5
 * object used while writing. reset returns every field except the file handle to its empty value,
 * and isReseted checks exactly those fields. copyHalfFrom transfers the info, pointer and flag
 * from another context.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.HalfCopyable;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFile;

// PFSContextFile在PFS的操作过程中会保持，用于PFS操作间的缓存以及操作中数据的保存
// 该结构体只能有PFS内部调用，故而文件本身就不是同步的，不需要设置锁
public class PFSContextFile implements HalfCopyable
{
    public PFSFile				pfsfile;			// 要操作的文件句柄
    public PFSFileInfoInternal	fi;					// 要操作文件信息
    public long					lFilePointer;		// 文件指针
    public boolean				bDataExist;			// 数据内容是否存在
    public ASFile				asfile;				// 写操作的时候打开的写文件，将文件写入完成后需要关闭
    public AlgoMD5				md5;				// 写操作时创建的空md5对象

    public PFSContextFile( PFSFile file )
    {
        Assert.AST( file != null );

        pfsfile = file;
        reset();
    }

    // 基本访问函数
    public PFSFile getFile()
    {
        return pfsfile;
    }

    /**
     * True only when every field that reset clears still holds its reset value; the pfsfile
     * handle, set at construction, is not checked.
     */
    public boolean isReseted()
    {
        if( fi != null )
        {
            return false;
        }
        if( lFilePointer != 0 )
        {
            return false;
        }
        if( bDataExist )
        {
            return false;
        }
        if( asfile != null )
        {
            return false;
        }
        if( md5 != null )
        {
            return false;
        }

        return true;
    }

    public void reset()
    {
        fi = null;
        lFilePointer = 0;
        bDataExist = false;
        asfile = null;
        md5 = null;
    }

    //-------------------------------
    // 基类复写
    //-------------------------------

    @Override
    public boolean copyHalfFrom( HalfCopyable src )
    {
        // A null source clears this context and reports failure.
        if( src == null )
        {
            reset();
            return false;
        }

        // The open asfile and md5 are not transferred, so a writer's output handle stays with the
        // context that opened it.
        PFSContextFile pracsrc = (PFSContextFile) src;
        // A new or reset context has no fi yet, so it gets one of its own before the copy. If that
        // copy fails, the pointer and the data-exists flag are left unchanged.
        if( fi == null )
            fi = new PFSFileInfoInternal( pfsfile.getSession().getPFS() );
        if( !fi.copyHalfFrom( pracsrc.fi ))
            return false;

        lFilePointer = pracsrc.lFilePointer;
        bDataExist = pracsrc.bDataExist;

        return true;
    }
}
