/*
 * An ArrayList that also supports the HalfCopyable copy. clone uses ArrayList's own clone and
 * returns null if that throws. copyHalfFrom empties this list and then appends the source's
 * elements in order, so both lists hold the same element objects.
 */
package com.lorsalix.backuphelper.Base.Container;

import com.lorsalix.backuphelper.Base.Common.HalfCopyable;

import java.util.ArrayList;

public class ArrayListEx<E> extends ArrayList<E> implements Cloneable, HalfCopyable
{
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("unchecked")
    @Override
    public ArrayListEx<E> clone()
    {
        ArrayListEx<E> ret = null;

        try { ret = (ArrayListEx<E>) super.clone(); }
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

        // A source of any other HalfCopyable type fails this cast with ClassCastException; a null
        // source leaves this list empty and returns false.
        ArrayListEx<E> pracsrc = (ArrayListEx<E>)src;

        clear();
        for(int x=0; x<pracsrc.size(); ++x)
            add(pracsrc.get(x));

        return true;
    }
}
