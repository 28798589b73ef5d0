/*
 * A growable circular queue backed by an Object array. in appends at the tail, out drops the head
 * without returning it, and getHead or get(i) read elements counted from the head. The array
 * starts null with capacity 0 and, when full, is replaced by one of size*2+1 with the elements
 * unwrapped to start at index 0. clone and copyHalfFrom rebuild the contents by re-enqueueing each
 * source element, so a copy's capacity follows its own growth rather than the source's.
 */
package com.lorsalix.backuphelper.Base.Container;

import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.HalfCopyable;

public class QueueEx<E> implements Cloneable, HalfCopyable
{
    private Object[]     m_objs      = null;
    private int          m_nCapacity = 0;
    /**
     * Head is the slot of the oldest element; tail is the slot after the newest and may equal
     * capacity until the next in wraps it, so size, not head versus tail, tells full from empty.
     */
    private int          m_nHead     = 0;
    private int          m_nTail     = 0;
    private int          m_nSize     = 0;

    public QueueEx()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public QueueEx<E> clone()
    {
        QueueEx<E> ret = new QueueEx<E>();

        if(!ret.copyHalfFrom(this))
            ret =  null;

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

        QueueEx<E> pracsrc = (QueueEx<E>)src;

        clear();
        for(int x=0; x<pracsrc.size(); x++)
            in(pracsrc.get(x));

        return true;
    }

    public void clear()
    {
        if(!isEmpty() )
        {
            // Nulls only the occupied slots, walking from head with wrap-around; the array itself
            // is kept for reuse.
            for(int x=0; x<size(); x++)
                m_objs[(m_nHead + x)%capacity()] = null;

            m_nSize = 0;
            m_nHead = 0;
            m_nTail = 0;
        }
    }

    public boolean isEmpty()
    {
        return m_nSize == 0;
    }

    public int capacity()
    {
        return m_nCapacity;
    }

    public int size()
    {
        return m_nSize;
    }

    @SuppressWarnings("unchecked")
    public E get(int nIndex)
    {
        // Index i maps to (head+i) % capacity; e.g. capacity 7, head 5, i 3 reads slot 1. Indexes
        // at or past size return null.
        if(nIndex >= size())
            return null;

        return (E) m_objs[(m_nHead+nIndex)%capacity()];
    }

    public boolean in(E e)
    {
        if(size() == capacity())
        {
            // Capacities grow 1, 3, 7, 15 from empty; copying through get(x) unwraps the ring, so
            // head becomes 0 and tail becomes size.
            Object[] newobjs = new Object[size() * 2 + 1];

            if(!isEmpty())
            {
                for(int x=0; x<size(); ++x)
                    newobjs[x] = get(x);
                m_nHead     = 0;
                m_nTail     = size();
            }
            m_nCapacity = newobjs.length;
            m_objs = newobjs;
        }

        Assert.AST(size() < capacity());

        // Tail can sit at capacity after the previous in, so it is wrapped here before the store
        // to keep the write in range.
        m_nTail %= capacity();
        m_objs[m_nTail++] = e;
        m_nSize++;

        return true;
    }

    public boolean out()
    {
        if(isEmpty())
            return false;

        // The vacated slot is not nulled; its reference stays in the array until overwritten or
        // cleared.
        m_nHead++;
        m_nHead %= capacity();
        m_nSize--;

        return true;
    }

    @SuppressWarnings("unchecked")
    public E getHead()
    {
        return (E) (isEmpty()?null:m_objs[m_nHead]);
    }
}
