/*
 * A TreeMap, with an optional comparator, that also implements HalfCopyable. clone uses TreeMap's
 * own clone and yields null if that throws. copyHalfFrom casts the source and empties this map,
 * returning false for a null source and true otherwise.
 */
package com.lorsalix.backuphelper.Base.Container;

import com.lorsalix.backuphelper.Base.Common.HalfCopyable;

import java.util.Comparator;
import java.util.TreeMap;

public class TreeMapEx<K, V> extends TreeMap<K, V> implements Cloneable, HalfCopyable
{
    private static final long serialVersionUID = 1L;

    public TreeMapEx()
    {
    }

    public TreeMapEx(Comparator<? super K> cmpor)
    {
        super(cmpor);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TreeMapEx<K, V> clone()
    {
        TreeMapEx<K, V> ret = null;

        try { ret = (TreeMapEx<K, V>) super.clone(); }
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

        TreeMapEx<K, V> pracsrc = (TreeMapEx<K, V>)src;

        clear();

        return true;
    }
}
