/*
 * Groups the in-memory indexes of one PFS: the root of the pack-info tree, a list of pack infos,
 * and two sorted sets of MD5 records, one ordered by MD5 value and one by data-file location. The
 * constructor asserts a non-null PFS and creates the three collections empty. The root must be
 * assigned before isValid reports true.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;

public class PFSContextInfo
{
    public PFSPackInfoInternal						rootpi;             // PFSPackInfo树的根节点
    public ArrayListEx<PFSPackInfoInternal> 		packsbyindex;		// 按pi.nPackIndex升序排列的PackInfo表
    public TreeSetEx<PFSFileMD5RecordInternal>		filesbymd5;			// 按MD5升序排列的MD5Record树(有序表)
    public TreeSetEx<PFSFileMD5RecordInternal>		filesbylocation;	// 按文件位置升序排列的文件树

    public PFS pfs;

    public PFSContextInfo( PFS pfs )
    {
        Assert.AST( pfs != null );

        this.pfs = pfs;
        packsbyindex = new ArrayListEx<>();
        filesbymd5 = new TreeSetEx<>( PFSFileMD5RecordInternal.cmpor_by_md5 );
        filesbylocation = new TreeSetEx<>( PFSFileMD5RecordInternal.cmpor_by_location );
    }

    public PFS getPFS()
    {
        return pfs;
    }

    public boolean isValid()
    {
        if( rootpi == null )
            return false;
        if( packsbyindex == null )
            return false;
        if( filesbymd5 == null )
            return false;
        if( filesbylocation == null )
            return false;

        return true;
    }

    public void reset()
    {
        // The collections are cleared in place rather than replaced, so code holding references to
        // them sees them empty.
        rootpi = null;
        packsbyindex.clear();
        filesbymd5.clear();
        filesbylocation.clear();
    }
}
