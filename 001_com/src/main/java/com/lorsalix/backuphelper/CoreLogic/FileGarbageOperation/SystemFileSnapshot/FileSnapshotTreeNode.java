/*
 * A node of the snapshot tree, holding a name, file metadata, an owning app and links to its tree,
 * parent and children. Children sit in a TreeSetEx ordered by s_cmpName, so names must be non-null
 * and unique among siblings. GetPathFileName rebuilds a full path by walking parent links up to
 * the root and prefixing the part of the tree's root path that precedes the root node's name.
 * copyFrom and Clone make a shallow copy that shares the parent, child set and belongApp of the
 * source.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;

import java.util.Comparator;

public class FileSnapshotTreeNode implements Cloneable, Copyable
{
    public static final int                                         VERSION_CODE = 1;
    /**
     * Shared comparator instance passed to every child set that FileSnapshotTree.BuildNode
     * creates.
     */
    public static CMPTreeNodeName                                   s_cmpName = new CMPTreeNodeName();

    public static class CMPTreeNodeName implements Comparator<FileSnapshotTreeNode>
    {
        @Override
        public int compare(FileSnapshotTreeNode lhs, FileSnapshotTreeNode rhs)
        {
            // String.compareTo orders names case-sensitively by UTF-16 code units; equal names
            // compare as 0, so a child set holds at most one node per name, and a null strName
            // throws NullPointerException.
            return lhs.strName.compareTo(rhs.strName);
        }
    }

    public String                                                   strName;                // 节点名称
    public long                                                     lLastAccessModifyTime;  // 上一次访问的时间
    public boolean                                                  bIsFile;                // 是否是文件
    public boolean                                                  bCriticalData;          // 是否是关键数据
    public int                                                      nNodeType;              // 节点类型
    public SpecialList.AppSimpleInfo                                belongApp;              // 节点所属应用

    public String                                                   strDesc;                // 描述
    public int                                                      nFileCount;             // 文件数量
    public long                                                     lFileSize;              // 文件大小(字节)

    public FileSnapshotTree                                         tree;                   // 所属文件树
    public FileSnapshotTreeNode                                     parent;                 // 父节点(根节点为null)
    public TreeSetEx<FileSnapshotTreeNode>                          listChild;              // 子节点


    public FileSnapshotTreeNode()
    {
        this.strName            = null;
        lLastAccessModifyTime   = -1;
        bIsFile                 = false;

        nFileCount              = 0;
        lFileSize               = 0;
        nNodeType               = 0;

        // tree and parent start null, so a node must be linked into a tree, as BuildNode does,
        // before GetPathFileName is called.
        tree                    = null;
        parent                  = null;
        listChild               = null;
        belongApp               = new SpecialList.AppSimpleInfo();      // do not init it null
    }

    /**
     * Names are concatenated with no separator inserted, relying on folder names carrying the
     * folder flag. Example: with strRootPath equal to P+R, where R is nodeRoot.strName, a file
     * node "b.txt" under folder node A under the root returns P+R+A+"b.txt", or P+R+A when
     * bIncludeFileName is false; the root node itself returns strRootPath.
     */
    public String GetPathFileName(boolean bIncludeFileName)
    {
        String strPath      = null;
        if(this.bIsFile)
        {
            if(bIncludeFileName)
                strPath = strName;
        }
        else
        {
            strPath = strName;
        }

        FileSnapshotTreeNode node = this.parent;
        while(node != null)
        {
            if(strPath == null)
            {
                strPath = node.strName;
            }
            else
            {
                strPath = node.strName + strPath;
            }
            node    = node.parent;
        }

        // strPath is null only for a file node without a parent that is asked to exclude its name;
        // the root path is then returned unchanged.
        if(strPath == null)
        {
            strPath = tree.strRootPath;
        }
        else
        {
            // This expects strRootPath to end with the root node's name; that suffix is cut off
            // because the walk above has already prepended the root's name.
            strPath = tree.strRootPath.substring(0, tree.strRootPath.length() - tree.nodeRoot.strName.length()) + strPath;
        }

        return strPath;
    }

    @Override
    public boolean copyFrom(Copyable src)
    {
        // Name, access time, file flag and node type are copied by value, while parent, listChild
        // and belongApp are copied as references, so both nodes share one child set and one app
        // info object; tree, sizes, counts, strDesc and bCriticalData are not copied.
        FileSnapshotTreeNode srcInfo = (FileSnapshotTreeNode) src;

        this.strName                = srcInfo.strName;
        this.lLastAccessModifyTime  = srcInfo.lLastAccessModifyTime;
        this.bIsFile                = srcInfo.bIsFile;
        this.nNodeType              = srcInfo.nNodeType;

        this.parent                 = srcInfo.parent;
        this.listChild              = srcInfo.listChild;
        this.belongApp              = srcInfo.belongApp;
        return true;
    }

    /**
     * Clone, with a capital C, is a separate method from Object.clone; its result keeps tree null,
     * so GetPathFileName cannot be called on it until tree is set.
     */
    public FileSnapshotTreeNode Clone()
    {
        FileSnapshotTreeNode temp = new FileSnapshotTreeNode();
        temp.copyFrom(this);
        return temp;
    }
}
