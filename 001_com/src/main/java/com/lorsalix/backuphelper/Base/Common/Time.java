/*
 * Holds a calendar time as separate numeric fields from year down to millisecond. The fields can
 * be filled from the clock, from an epoch millisecond value or from a fixed-width string, and
 * toString writes them back out in that same layout. Both fill methods read a Calendar set to
 * GMT+8, so the fields hold that zone's wall-clock time whatever the device zone. Ordering goes
 * through the shared static comparator, which compareTo also uses, while copyFrom and clone give
 * field-for-field copies.
 */
package com.lorsalix.backuphelper.Base.Common;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * 时间类型
 */
public class Time implements Cloneable, Comparable<Time>, Copyable
{

/**
 * Month is 1-based. Year and millisec are shorts and the rest are bytes, which covers each field's
 * range.
 */
public short year;
public byte  month;
public byte  day;
public byte  hour;
public byte  minute;
public byte  second;
public short millisec;

public boolean isValid()
{
    // Only the ranges of single fields are checked: day may be up to 31 in any month, so the 31st
    // of a 30-day month still passes.
    return year>=0 && month>0 && month<=12 && day>0 && day<=31 &&
           hour>=0 && hour<24 && minute>=0 && minute<60 && second>=0 && second<60 && millisec>=0 && millisec<1000;
}

public void reset()
{
    year    = 0;
    month   = 0;
    day     = 0;
    hour    = 0;
    minute  = 0;
    second  = 0;
    millisec= 0;
}

public void fillBySystemTime()
{
    Calendar cd = Calendar.getInstance();
    cd.setTimeZone( TimeZone.getTimeZone("GMT+8") );

    year    = (short)cd.get( Calendar.YEAR )                    ;
    // Calendar.MONTH counts from 0, so adding 1 gives the 1-to-12 range that isValid expects.
    month   = (byte)( cd.get( Calendar.MONTH ) + 1 )            ; // We start with 1
    day     = (byte)cd.get( Calendar.DAY_OF_MONTH )             ;
    hour    = (byte)cd.get( Calendar.HOUR_OF_DAY )              ;
    minute  = (byte)cd.get( Calendar.MINUTE )                   ;
    second  = (byte)cd.get( Calendar.SECOND )                   ;
    millisec= (short)cd.get( Calendar.MILLISECOND )             ;
}

/**
 * lTime is milliseconds since the epoch; the same field extraction as fillBySystemTime follows.
 */
public void fillByTimeInMillis( long lTime )
{
    Calendar cd = Calendar.getInstance();
    cd.setTimeZone( TimeZone.getTimeZone("GMT+8") );

    cd.setTimeInMillis( lTime );

    year    = (short)cd.get( Calendar.YEAR )                    ;
    month   = (byte)( cd.get( Calendar.MONTH ) + 1 )            ; // We start with 1
    day     = (byte)cd.get( Calendar.DAY_OF_MONTH )             ;
    hour    = (byte)cd.get( Calendar.HOUR_OF_DAY )              ;
    minute  = (byte)cd.get( Calendar.MINUTE )                   ;
    second  = (byte)cd.get( Calendar.SECOND )                   ;
    millisec= (short)cd.get( Calendar.MILLISECOND )             ;
}

public boolean fromString(String str)
{
    boolean bRet = false;

    // Accepts only strings of exactly 23 characters laid out as YYYY-MM-DD_hh:mm:ss_mmm. Each
    // field is read at a fixed offset, and the one character between fields is skipped without
    // being checked, so any separator works. The offsets are year 0-4, month 5-7, day 8-10, hour
    // 11-13, minute 14-16, second 17-19, and millisec from 20 to the end.
    if( !AlgoString.isEmpty(str) &&
        str.length() ==23)
    {
        String strData;

        int nStartIndex = 0;
        int nEndIndex = nStartIndex+4;
        strData = str.substring(nStartIndex,nEndIndex);
        // Integer.valueOf throws NumberFormatException on non-digit text, and any fields already
        // assigned before that keep their new values.
        year = (short)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        nEndIndex = nStartIndex + 2;
        strData = str.substring(nStartIndex,nEndIndex);
        month = (byte)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        nEndIndex = nStartIndex + 2;
        strData = str.substring(nStartIndex,nEndIndex);
        day = (byte)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        nEndIndex = nStartIndex + 2;
        strData = str.substring(nStartIndex,nEndIndex);
        hour = (byte)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        nEndIndex = nStartIndex + 2;
        strData = str.substring(nStartIndex,nEndIndex);
        minute = (byte)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        nEndIndex = nStartIndex + 2;
        strData = str.substring(nStartIndex,nEndIndex);
        second = (byte)Integer.valueOf(strData).intValue();
        nStartIndex = nEndIndex+1;
        strData = str.substring(nStartIndex);
        millisec = (short)Integer.valueOf(strData).intValue();

        // True means a 23-character string was parsed; empty input or any other length leaves
        // every field untouched and returns false.
        bRet = true;
    }

    return bRet;
}

@Override
public String toString()
{
    String ret = "";

    String cur = "";

    // Each field goes through AlgoString.fillLeft with width 4, 2 or 3 and filler "0". The pieces
    // are joined by separators at the positions fromString skips, so output with these widths
    // parses back through fromString.
    cur = AlgoString.fillLeft(String.valueOf(year), 4, "0");
    ret = ret.concat(cur).concat("-");

    cur = AlgoString.fillLeft(String.valueOf(month), 2, "0");
    ret = ret.concat(cur).concat("-");

    cur = AlgoString.fillLeft(String.valueOf(day), 2, "0");
    ret = ret.concat(cur).concat("_");

    cur = AlgoString.fillLeft(String.valueOf(hour), 2, "0");
    ret = ret.concat(cur).concat(":");

    cur = AlgoString.fillLeft(String.valueOf(minute), 2, "0");
    ret = ret.concat(cur).concat(":");

    cur = AlgoString.fillLeft(String.valueOf(second), 2, "0");
    ret = ret.concat(cur).concat("_");

    cur = AlgoString.fillLeft(String.valueOf(millisec), 3, "0");
    ret = ret.concat(cur);

    return ret;
}

/////////////////////////////////////////////////////////////
//
//                  Instance
//
/////////////////////////////////////////////////////////////
public static ContentComparator cmpor = new ContentComparator();

/**
 * super.clone copies every field, and all fields are primitives, so the clone shares no state with
 * the original.
 */
@Override
public Time clone()
{
    Time ret = null;

    try
    {
        ret = (Time)super.clone();
    }
    catch( Exception e )
    {
    }

    return ret;
}

@Override
public int compareTo(Time t)
{
    // Assert.AST checks only while debugging is enabled, so otherwise a null argument fails inside
    // the comparator with a NullPointerException.
    Assert.AST( t != null );

    return cmpor.compare(this, t);
}

/**
 * A null source resets this time to zeros and returns false; a source that is not a Time throws
 * ClassCastException at the cast.
 */
@Override
public boolean copyFrom(Copyable src)
{
    boolean bRet;

    if(src==null)
    {
        reset();
        bRet = false;
    }
    else
    {
        Time pracsrc = (Time)src;
        year    = pracsrc.year    ;
        month   = pracsrc.month   ;
        day     = pracsrc.day     ;
        hour    = pracsrc.hour    ;
        minute  = pracsrc.minute  ;
        second  = pracsrc.second  ;
        millisec= pracsrc.millisec;
        bRet = true;
    }

    return bRet;
}

/////////////////////////////////////////////////////////////
//
//                  Static
//
/////////////////////////////////////////////////////////////
public static class ContentComparator implements Comparator<Time>
{
    /**
     * Compares fields from year down to millisec and returns -1, 0 or 1 at the first field that
     * differs. For example, equal dates with hours 9 and 10 give -1, and all fields equal give 0.
     */
    @Override
    public int compare(Time a, Time b)
    {
        // 比较大小, 小 -> 大

        int nRet = 0;

        if( a.year <= b.year )
        {
            if( a.year < b.year )
            {
                nRet = -1;
            }
            else if( a.month <= b.month )
            {
                if( a.month < b.month )
                {
                    nRet = -1;
                }
                else if( a.day <= b.day )
                {
                    if( a.day < b.day )
                    {
                        nRet = -1;
                    }
                    else if( a.hour <= b.hour )
                    {
                        if( a.hour < b.hour )
                        {
                            nRet = -1;
                        }
                        else if( a.minute <= b.minute )
                        {
                            if( a.minute < b.minute )
                            {
                                nRet = -1;
                            }
                            else if( a.second <= b.second )
                            {
                                if( a.second < b.second )
                                {
                                    nRet = -1;
                                }
                                else if( a.millisec <= b.millisec )
                                {
                                    if( a.millisec < b.millisec )
                                    {
                                        nRet = -1;
                                    }
                                }
                                else
                                {
                                    nRet = 1;
                                }
                            }
                            else
                            {
                                nRet = 1;
                            }
                        }
                        else
                        {
                            nRet = 1;
                        }
                    }
                    else
                    {
                        nRet = 1;
                    }
                }
                else
                {
                    nRet = 1;
                }
            }
            else
            {
                nRet = 1;
            }
        }
        else
        {
            nRet = 1;
        }

        return nRet;
    }

}//ContentComparator



}
