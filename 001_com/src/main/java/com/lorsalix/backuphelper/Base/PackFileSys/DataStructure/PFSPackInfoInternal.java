/*
 * Holds one pack's metadata (pi) with a name-ordered tree of file entries, each entry holding its
 * own nested entries, and converts between full trees and delta trees marked NEW, KEEP or DELETE.
 * mergeFileInfoFrom applies another pack's delta marks onto this tree, while seperateFileInfoFrom
 * rewrites this tree into the marks that describe how it differs from another tree. Whether names
 * compare case-insensitively is read from the PFS descriptor when the object is built, and every
 * entry created here is bound to the same PFS. Failures are reported by returning false, often
 * after an Assert, and a failed merge or separation can leave the tree partly changed.
 */
package com.lorsalix.backuphelper.Base.PackFileSys.DataStructure;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;

import java.util.Comparator;
import java.util.Iterator;

public class PFSPackInfoInternal implements Cloneable, Copyable
{
    public static ComparatorByPackIndex cmpor_by_packindex = new ComparatorByPackIndex();

    public static class ComparatorByPackIndex implements Comparator<PFSPackInfoInternal>
    {
        @Override
        public int compare(PFSPackInfoInternal s1, PFSPackInfoInternal s2)
        {
            // Sorts ascending by the pack index held in the metadata.
            if (s1.pi.nPackIndex > s2.pi.nPackIndex)
                return 1;
            else
                return -1;
        }
    }

    public PFS                          pfs;
    public PFSPackInfo                  pi;
    /**
     * Only cleared or cloned in this class; copyFrom leaves it empty.
     */
    public ArrayListEx<PFSPackInfoInternal>       childs;
    /**
     * Top-level file entries, kept unique by name under the comparator chosen in the constructor.
     */
    public TreeSetEx<PFSFileInfoInternal>   filesbyname;

    public PFSPackInfoInternal(PFS pfs)
    {
        this.pfs = pfs;

        pi = new PFSPackInfo();
        childs			= new ArrayListEx<PFSPackInfoInternal>();

        // The name comparator picked here has to agree with the deep-content comparator that
        // seperateFileInfoFrom picks from the same flag.
        if (pfs.getDesc().bIgnoreCase)
            filesbyname = new TreeSetEx<PFSFileInfoInternal>(PFSFileInfoInternal.cmpor_by_nameic);
        else
            filesbyname = new TreeSetEx<PFSFileInfoInternal>(PFSFileInfoInternal.cmpor_by_name);
    }

    public boolean isValid()
    {
        return 	pi != null && pi.isValid()           &&
                childs != null          &&
                filesbyname != null;
    }

    /**
     * Keeps pfs and the chosen name comparator; only the metadata and the contents are cleared.
     */
    public void reset()
    {
        pi.reset();
        childs.clear();
        filesbyname.clear();
    }

    // 将 pi 的信息合并到自己的 filesbyname 中
    public boolean mergeFileInfoFrom(PFSPackInfoInternal pi)
    {
        Assert.AST(pi != null);

        // The source's metadata overwrites this pack's metadata before any file entry is merged,
        // so a false result from the file merge still leaves the new metadata in place.
        if (pi == null || !this.pi.copyFrom(pi.pi))
            return false;

        return mergeFileInfoFrom(filesbyname, pi.filesbyname);
    }

    // 计算 pi 与自己的 filesbyname 信息之间的差别，并将差别的信息保存到自己的 filesbyname 中
    public boolean seperateFileInfoFrom(PFSPackInfoInternal pi)
    {
        Assert.AST(pi != null);

        if (pi == null)
            return false;

        return seperateFileInfoFrom(filesbyname, pi.filesbyname);
    }

    /**
     * Walks src in name order and, for each entry, looks up the same-name entry in dst; each mark
     * decides how dst changes, recursing into nested entries.
     */
    private boolean mergeFileInfoFrom(TreeSetEx<PFSFileInfoInternal> dst, TreeSetEx<PFSFileInfoInternal> src)
    {
        Assert.AST(dst != null);
        Assert.AST(src != null);

        Iterator<PFSFileInfoInternal> it = src.iterator();
        while (it.hasNext())
        {
            PFSFileInfoInternal srcfi	= it.next();
            PFSFileInfoInternal dstfi	= null;

            Assert.AST(srcfi != null);

            dstfi = dst.find(srcfi);

            switch (srcfi.fi.method)
            {
                // NEW replaces the whole entry: any old same-name entry is dropped, and a fresh
                // copy is made with copyHalfFrom. The source's children are then merged into the
                // new entry's set, so a KEEP or DELETE child there needs a matching entry already
                // in that set, or the merge fails.
                case NEW:
                {
                    if (dstfi != null)
                        dst.remove(dstfi);

                    PFSFileInfoInternal newfi = new PFSFileInfoInternal(pfs);
                    newfi.reset();

                    if (!newfi.copyHalfFrom(srcfi))
                    {
                        Assert.AST(false);
                        return false;
                    }

                    dst.add(newfi);

                    if (!mergeFileInfoFrom(newfi.filesbyname, srcfi.filesbyname))
                    {
                        Assert.AST(false);
                        return false;
                    }

                    break;
                }
                // KEEP needs an existing entry and only applies the nested marks to that entry's
                // children.
                case KEEP:
                {
                    if (dstfi == null)
                        return false;
                    if (!mergeFileInfoFrom(dstfi.filesbyname, srcfi.filesbyname))
                        return false;
                    break;
                }
                // DELETE needs an existing entry and removes it together with everything nested
                // under it.
                case DELETE:
                {
                    if (dstfi == null)
                        return false;
                    dst.remove(dstfi);
                    break;
                }
                default:
                    Assert.AST(false);
                    return false;
            }
        }

        return true;
    }

    /**
     * Runs in two passes. Entries found only in src are first added to dst as DELETE marks, and
     * then every other dst entry becomes NEW, KEEP or is removed because nothing changed.
     */
    private boolean seperateFileInfoFrom(TreeSetEx<PFSFileInfoInternal> dst, TreeSetEx<PFSFileInfoInternal> src)
    {
        boolean bContentMatch;

        Assert.AST(dst != null);
        Assert.AST(src != null);

        Iterator<PFSFileInfoInternal> itsrc = src.iterator();
        while (itsrc.hasNext())
        {
            PFSFileInfoInternal finder = itsrc.next();
            PFSFileInfoInternal finded = null;

            Assert.AST(finder != null);

            finded = dst.find(finder);
            // Entries present on both sides are handled in the second pass.
            if (finded != null)
                continue;

            PFSFileInfoInternal newfi = new PFSFileInfoInternal(pfs);
            newfi.reset();
            if (!newfi.copyHalfFrom(finder))
            {
                Assert.AST(false);
                return false;
            }

            Assert.AST(newfi.fi.method != PFSFileInfo.METHOD.DELETE);
            newfi.fi.method = PFSFileInfo.METHOD.DELETE;

            dst.add(newfi);
        }

        Iterator<PFSFileInfoInternal> itdst = dst.iterator();
        while (itdst.hasNext())
        {
            PFSFileInfoInternal finder = itdst.next();
            PFSFileInfoInternal finded = null;

            Assert.AST(finder != null);

            // Skips the DELETE marks added in the first pass, since they have no matching content
            // to compare.
            if (finder.fi.method == PFSFileInfo.METHOD.DELETE)
                continue;

            finded = src.find(finder);
            // An entry that exists only on this side is marked NEW together with its whole
            // subtree.
            if (finded == null)
            {
                Assert.AST(finder.fi.method == PFSFileInfo.METHOD.NEW);
                finder.fi.method = PFSFileInfo.METHOD.NEW;
                continue;
            }

            bContentMatch = true;
            if (pfs.getDesc().bIgnoreCase)
            {
                if (PFSFileInfoInternal.cmpor_by_deepcontentcompareic.compare(finder, finded) != 0)
                    bContentMatch = false;
            }
            else
            {
                if (PFSFileInfoInternal.cmpor_by_deepcontentcompare.compare(finder, finded) != 0)
                    bContentMatch = false;
            }

            // When content differs, the entry becomes NEW and its children are left unmarked
            // underneath it.
            if (!bContentMatch)
            {
                Assert.AST(finder.fi.method == PFSFileInfo.METHOD.NEW);
                finder.fi.method = PFSFileInfo.METHOD.NEW;
                continue;
            }

            // Same content, so the difference can only lie in the children, which are separated
            // recursively.
            if (!seperateFileInfoFrom(finder.filesbyname, finded.filesbyname))
            {
                Assert.AST(false);
                return false;
            }

            // If no child difference remains, the entry is removed through the iterator so the
            // walk can go on. For example, a directory "d" on both sides with an identical child
            // "f" loses "f" and is then removed itself, but an extra child "g" on this side
            // becomes NEW and "d" becomes KEEP.
            if (finder.filesbyname.isEmpty())
                itdst.remove();
            else
                finder.fi.method = PFSFileInfo.METHOD.KEEP;

        }

        return true;
    }

    @Override public PFSPackInfoInternal clone()
    {
        PFSPackInfoInternal ret;

        // Builds a fresh instance for pfs and then replaces its fields with clones; any exception
        // makes the result null.
        try
        {
            ret				= new PFSPackInfoInternal(pfs);
            ret.pi			= pi.clone();
            ret.childs 		= childs.clone();
            ret.filesbyname = filesbyname.clone();
        }
        catch (Exception e)
        {
            ret	= null;
        }

        return ret;
    }

    @Override public boolean copyFrom(Copyable src)
    {
        if (src == null)
        {
            // A null source leaves this object empty and returns false.
            reset();
            return false;
        }
        else
        {
            // Any Copyable that is not this type throws ClassCastException here.
            PFSPackInfoInternal pracsrc = (PFSPackInfoInternal)src;

            reset();
            if (!pi.copyFrom(pracsrc.pi))
            {
                // Each failure resets again, so a failed copy leaves the object empty instead of
                // half filled.
                reset();
                return false;
            }

            if (!copyFrom(filesbyname, pracsrc.filesbyname))
            {
                reset();
                return false;
            }
        }

        return true;
    }

    /**
     * Requires an empty dst. It rebuilds each entry with copyHalfFrom and recurses into the
     * children, so the copied tree is made of new entry objects bound to this object's pfs.
     */
    private boolean copyFrom(TreeSetEx<PFSFileInfoInternal> dst, TreeSetEx<PFSFileInfoInternal> src)
    {
        Assert.AST(dst != null);
        Assert.AST(src != null);
        Assert.AST(dst.isEmpty());

        Iterator<PFSFileInfoInternal> it = src.iterator();
        while (it.hasNext())
        {
            PFSFileInfoInternal srcfi	= it.next();

            Assert.AST(srcfi != null);

            PFSFileInfoInternal newfi = new PFSFileInfoInternal(pfs);
            newfi.reset();

            if (!newfi.copyHalfFrom(srcfi))
            {
                Assert.AST(false);
                return false;
            }

            dst.add(newfi);

            if (!copyFrom(newfi.filesbyname, srcfi.filesbyname))
                return false;
        }

        return true;
    }

}
