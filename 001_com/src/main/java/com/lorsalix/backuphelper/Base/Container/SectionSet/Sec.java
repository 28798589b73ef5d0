/*
 * A closed range of long values from b to e inclusive with public, mutable ends; check reports
 * whether b does not exceed e.
 */
package com.lorsalix.backuphelper.Base.Container.SectionSet;

public class Sec
{
    public long b;
    public long e;

    public Sec()
    {

    }

    public Sec(long begin, long end)
    {
        assign(begin, end);
    }

    public Sec(Sec sec)
    {
        assign(sec);
    }

    public void assign(long begin, long end)
    {
        this.b = begin;
        this.e = end;
    }

    public void assign(Sec sec)
    {
        this.b = sec.b;
        this.e = sec.e;
    }

    public boolean check()
    {
        return b <= e;
    }

    /**
     * Closed ranges overlap when each starts no later than the other ends; [1,5] and [5,9]
     * intersect, [1,4] and [5,9] do not.
     */
    public boolean intersect(Sec sec)
    {
        return sec.e >= b && e >= sec.b;
    }
}
