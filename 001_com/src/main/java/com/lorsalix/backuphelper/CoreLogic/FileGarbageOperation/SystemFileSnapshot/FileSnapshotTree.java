/*
 * Keeps an in-memory tree of paths below strRootPath and maps path strings to nodes in it. Each
 * method finds the first occurrence of the root text in the path, takes the rest, splits it on "/"
 * and walks down from nodeRoot one segment per level, matching children by name in their
 * name-ordered sets. Folder segments are stored and looked up with the folder flag appended, while
 * a final file segment keeps its raw name. BuildNode adds missing levels, TraceNode only reads,
 * and DeleteNode detaches a node together with its whole subtree.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot;

import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class FileSnapshotTree
{
    public String                                       strRootPath;
    public FileSnapshotTreeNode                         nodeRoot;

    // 跟踪文件所在的文件树节点，找不到则返回null
    public FileSnapshotTreeNode TraceNode(File file)
    {
        if(nodeRoot == null)
            return null;

        // The root text may match at any position in this path string, not only at its start.
        String strPathFileName  = Util.GetPathFileName(file);
        int nIndex              = strPathFileName.indexOf(strRootPath);
        if(nIndex < 0)
            return null;

        // Only a path equal to the root as a whole returns the root node; a path that merely
        // contains the root continues below.
        if(nIndex == 0 && strPathFileName.compareTo(strRootPath) == 0)
            return nodeRoot;

        String  strSubPath      = strPathFileName.substring(nIndex + strRootPath.length());
        String  arrNodeName[]   = strSubPath.split("/");
        // isFile reads the file system at call time, so for a path that is not an existing regular
        // file the last segment is looked up with the folder flag.
        boolean bIsFile         = file.isFile();

        FileSnapshotTreeNode nodeTemp   = nodeRoot;
        // One scratch node is reused as the search key; the sets compare only strName, so no other
        // field of it matters.
        FileSnapshotTreeNode finder     = new FileSnapshotTreeNode();

        // Example: for a root ending in "/" and the path root+"a/b.txt" naming a file, the
        // segments are "a" and "b.txt"; the loop finds "a" plus the folder flag under nodeRoot,
        // then "b.txt" under that node.
        for(int n = 0; n < arrNodeName.length; n++)
        {
            // A node without a child set has no children, so the remaining segment cannot match.
            if(nodeTemp.listChild == null)
            {
                return null;
            }

            if(n == (arrNodeName.length - 1) && bIsFile)
            {
                finder.strName = arrNodeName[n];
            }
            else
            {
                finder.strName = arrNodeName[n] + Common.FOLDER_FLAG;
            }

            nodeTemp = nodeTemp.listChild.find(finder);
            if(nodeTemp == null)
            {
                // nodeTemp is null here, so the first missing segment ends the trace with null.
                return nodeTemp;
            }
        }

        return nodeTemp;
    }

    // 按路径逐级构建树节点，节点已存在则返回null
    public FileSnapshotTreeNode BuildNode(String strPathFileName)
    {
        // Returns null when the root does not occur in the path. As in TraceNode, the subpath
        // here drops the root text, so the segments below the root are built under nodeRoot.
        int nIndex = strPathFileName.indexOf(strRootPath);
        if(nIndex < 0)
            return null;

        if(nIndex == strPathFileName.length())
            return nodeRoot;

        File    file    = new File(strPathFileName);
        // As in TraceNode, the disk decides whether the last segment is stored as a raw file name
        // or with the folder flag; a path that does not exist on disk is built as folders
        // throughout.
        boolean bIsFile = file.isFile();

        String  strSubPath      = strPathFileName.substring(nIndex + strRootPath.length());
        String  arrNodeName[]   = strSubPath.split("/");

        // Example: building root+"a/b.txt" on a bare root creates the "a" folder node and the
        // "b.txt" node and returns the latter; building root+"a/c.txt" next reuses "a", and
        // repeating root+"a/b.txt" returns null.
        FileSnapshotTreeNode    nodeTemp    = nodeRoot;
        FileSnapshotTreeNode    nodeNew;

        for(int n = 0; n < arrNodeName.length; n++)
        {

            if(nodeTemp.listChild == null)
            {
                // Child sets are created on demand with the name comparator, which is what lets
                // add reject a second child of the same name.
                nodeTemp.listChild = new TreeSetEx<>(FileSnapshotTreeNode.s_cmpName);
            }

            nodeNew = new FileSnapshotTreeNode();
            if(n == (arrNodeName.length - 1) && bIsFile)
            {
                nodeNew.strName = arrNodeName[n];
            }
            else
            {
                nodeNew.strName = arrNodeName[n] + Common.FOLDER_FLAG;
            }

            // Only name, tree and parent are set; other fields keep constructor defaults such as
            // bIsFile false, lFileSize 0 and lLastAccessModifyTime -1.
            nodeNew.tree    = this;
            nodeNew.parent  = nodeTemp;

            // add returns false when a node with the same name is already present; an existing
            // intermediate folder is reused, and the method returns null only when the last
            // segment exists.
            if(nodeTemp.listChild.add(nodeNew) == false)
            {
                if(n == (arrNodeName.length - 1))
                {
                    return null;
                }
                nodeTemp    = nodeTemp.listChild.find(nodeNew);
                continue;
            }
            nodeTemp    = nodeNew;
        }

        // nodeTemp is the newly added node for the last segment, or nodeRoot when the subpath
        // splits into no segments, as "/" does.
        return nodeTemp;
    }

    // 按路径查找并删除树节点
    public boolean DeleteNode(String strPathFileName)
    {
        // Segments are looked up as folders with the folder flag; the last segment falls back
        // to its raw name, which in this tree is a file.
        int nIndex  = strPathFileName.indexOf(strRootPath);
        if(nIndex < 0)
            return false;

        String  strSubPath      = strPathFileName.substring(nIndex + strRootPath.length());
        String  arrNodeName[]   = strSubPath.split("/");

        FileSnapshotTreeNode finder     = new FileSnapshotTreeNode();
        FileSnapshotTreeNode nodeRet    = null;

        FileSnapshotTreeNode nodeTemp   = nodeRoot;
        for(int n = 0; n < arrNodeName.length; n++)
        {
            // A node with no child set ends the walk, and the method then returns false just as
            // for a missing segment.
            if(nodeTemp.listChild == null)
            {
                 break;
            }

            // Unlike TraceNode and BuildNode, no disk check is made, so a node whose file is
            // already gone from storage can still be found and removed.
            finder.strName = arrNodeName[n] + Common.FOLDER_FLAG;
            nodeRet = nodeTemp.listChild.find(finder);
            if(nodeRet == null && (arrNodeName.length - 1) == n)
            {
                finder.strName = arrNodeName[n];
                nodeRet = nodeTemp.listChild.find(finder);
            }

            if(nodeRet == null)
            {
                return false;
            }

            if((arrNodeName.length - 1) == n)
            {
                // Removing the node from its parent's set drops its whole subtree from the tree;
                // the removed nodes keep their own parent and tree references, and remove's result
                // is returned.
                return nodeTemp.listChild.remove(nodeRet);
            }
            nodeTemp = nodeRet;
        }

        // Reached when the walk stops at a childless node or when the subpath splits into no
        // segments, so the root node itself is never removed.
        return false;
    }
}
