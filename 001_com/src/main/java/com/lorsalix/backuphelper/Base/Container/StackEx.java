/*
 * A java.util.Stack that also supports the HalfCopyable copy. clone uses Stack's own clone and
 * returns null if it throws. copyHalfFrom empties this stack and appends the source's elements
 * bottom to top, so the top element stays on top.
 */
package com.lorsalix.backuphelper.Base.Container;

import com.lorsalix.backuphelper.Base.Common.HalfCopyable;

import java.util.Stack;

public class StackEx<E> extends Stack<E> implements Cloneable, HalfCopyable
{
    private static final long serialVersionUID = 1L;

    public StackEx()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public StackEx<E> clone()
    {
        StackEx<E> ret = null;

        try { ret = (StackEx<E>) super.clone(); }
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

        StackEx<E> pracsrc = (StackEx<E>)src;

        clear();
        // get(0) is the bottom, so adding in index order keeps the same push order; the element
        // objects are shared, not copied.
        for(int x=0; x<pracsrc.size(); ++x)
            add(pracsrc.get(x));

        return true;
    }
}
