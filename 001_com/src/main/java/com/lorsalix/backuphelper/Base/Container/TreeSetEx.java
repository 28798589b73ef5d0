/*
 * A TreeSet that adds find, a lookup returning the stored element that compares equal to a probe,
 * plus the HalfCopyable hooks. find takes the floor of the probe and keeps it only if the set's
 * comparator reports 0, or the element's natural order does when no comparator is set. clone uses
 * TreeSet's clone and yields null on failure; copyHalfFrom casts the source and empties this set,
 * returning false only for a null source.
 */
package com.lorsalix.backuphelper.Base.Container;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.HalfCopyable;

import java.util.Comparator;
import java.util.TreeSet;

public class TreeSetEx<E> extends TreeSet<E> implements Cloneable, HalfCopyable
{
    private static final long serialVersionUID = 1L;

    public TreeSetEx()
    {
    }

    public TreeSetEx(Comparator<? super E> cmpor)
    {
        super(cmpor);
    }

    // 在set中查找与finder相同的值（以比较结果为0作为相同的标准），找不到时返回null
    @SuppressWarnings("unchecked")
    public E find(E finder)
    {
        // 查找的值不能为空
        Assert.AST(finder != null);

        // 先找到最后一个小于等于finder的值，超出范围则为null
        E finded = floor(finder);

        // floor is the greatest element not above finder, so it is the only possible match; e.g.
        // set {2,5}, probe 4: floor returns 2, the comparison is nonzero, so the result is null. A
        // match returns the stored instance, which can differ from finder in fields the ordering
        // ignores.
        if(finded == null)
            finded = null;  // 没找到
        else if(comparator() == null)
        {
            // 比较不相等则没找到
            if(((Comparable<E>)finded).compareTo(finder) != 0)
                finded = null;  // 没找到
        }
        else if(comparator().compare(finded, finder) != 0)
                finded = null;  // 没找到


        return finded;
    }

    @SuppressWarnings("unchecked")
    @Override
    public TreeSetEx<E> clone()
    {
        TreeSetEx<E> ret = null;

        try { ret = (TreeSetEx<E>) super.clone(); }
        catch (Exception e) { }

        return ret;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean copyHalfFrom(HalfCopyable src)
    {
        if(src == null)
        {
            clear();
            return false;
        }

        TreeSetEx<E> pracsrc = (TreeSetEx<E>)src;

        clear();

        return true;
    }
}
