/*
 * Keeps ranges of long values in a TreeSet ordered by start, joining ranges that touch. insert
 * trims the new range against its neighbours, recursing for any part that runs past the next
 * range, then joins it to a neighbour that ends or begins right beside it. Callers read the ranges
 * through iterator, which yields the stored Sec objects themselves.
 */
package com.lorsalix.backuphelper.Base.Container.SectionSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

public class SectionSet
{
    private TreeSet<Sec> m_set = new TreeSet<Sec>(new Cmpor());

    public void clear()
    {
        m_set.clear();
    }

    /**
     * With bCompatible false, any overlap with a neighbour rejects the insert and returns false;
     * with it true, the overlap is cut away and only the uncovered part is added. A reversed range
     * returns false.
     */
    public boolean insert(long begin, long end, boolean bCompatible)
{
        if(begin > end)
            return false;

        Sec secnew = new Sec(begin, end);
        // The neighbours are found by begin: prev has the largest b <= begin, and next has the
        // smallest b > begin.
        Sec prev = m_set.floor(secnew);
        Sec next = m_set.higher(secnew);

        if(!bCompatible)
        {
            if(prev != null)
                if(secnew.b <= prev.e)
                    return false;

            if(next != null)
                if(secnew.e >= next.b)
                    return false;
        }

        // Skip the part already covered by prev; e.g. prev [1,10] and new [5,20] leave [11,20].
        if(prev != null)
            if(secnew.b <= prev.e)
                secnew.b = prev.e + 1L;

        if(next != null)
            if(next.b <= secnew.e)
            {
                // The part beyond next is inserted on its own, which may replace next.
                if(secnew.e > next.e)
                {
                    insert(next.e + 1L, secnew.e, bCompatible);
                    next = m_set.higher(secnew);
                }
                // Clip the range to end just before next; e.g. set {[15,18]} and new [11,20]:
                // [19,20] is inserted first and widens [15,18] to [15,20], then new becomes
                // [11,14] and joins it to give [11,20].
                secnew.e = next.b - 1L;
            }

        // If neighbours cover the whole range, trimming leaves b past e and nothing is added, yet
        // the call still returns true.
        if(!secnew.check())
            return true;

        // Bridges both neighbours; e.g. [1,4] and [9,12] with new [5,8] collapse into [1,12].
        if(prev != null && secnew.b == prev.e+1L && next != null && next.b == secnew.e+1L)
        {
            secnew.b = prev.b;
            secnew.e = next.e;

            m_set.remove(prev);
            m_set.remove(next);
            m_set.add(secnew);
        }
        else if(prev != null && secnew.b == prev.e+1L)
            prev.e = secnew.e;
        else if(next != null && next.b == secnew.e+1L)
        {
            // next is removed and a new entry added because its start, the TreeSet key, moves
            // down; on the branch above, prev is widened in place because its start stays.
            secnew.e = next.e;

            m_set.remove(next);
            m_set.add(secnew);
        }
        else
            m_set.add(secnew);

    return true;
}

    public boolean insert(Sec sec, boolean bCompatible)
    {
        return insert(sec.b, sec.e, bCompatible);
    }

    public boolean erase(long begin, long end, boolean bCompatible)
    {
        if(begin > end)
            return false;

        return true;
    }
    public boolean erase(Sec sec, boolean bCompatible)
    {
        return erase(sec.b, sec.e, bCompatible);
    }

    public Iterator<Sec> iterator()
    {
        return m_set.iterator();
    }

    /**
     * Orders ranges by start only, so two ranges with equal b compare equal and the TreeSet keeps
     * just one of them.
     */
    public class Cmpor implements Comparator<Sec>
    {
        @Override
        public int compare(Sec p1, Sec p2)
        {
            if(p1.b < p2.b)
                return -1;
            else if(p1.b > p2.b)
                return 1;

            return 0;
        }
    }
}
