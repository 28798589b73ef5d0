/*
 * Holds a network endpoint as a raw int IP and a short port, with validity and reset helpers,
 * shallow cloning, and one ordering. compareTo hands both objects to the public static comparator,
 * so compareTo and the comparator always give the same order.
 */
package com.lorsalix.backuphelper.Base.Common;

import java.util.Comparator;

/**
 * 网络地址类型
 */
public class Address implements Cloneable, Comparable<Address>
{

    public int      ip;                 // IP
    public short    port;               // 端口号

/**
 * Valid only when both IP and port are nonzero, so an address fresh from reset is invalid.
 */
public boolean isValid()
{
    return ip!=0 && port!=0;
}

public void reset()
{
    ip      = 0;
    port    = 0;
}

/**
 * 格式化 IP 与 PORT
 * @param pszIP ip:port字符串
 */
public boolean format( char[] pszIP )
{
    Assert.AST( pszIP != null );

    // TODO: not support now!

    return true;
}

/**
 * 逆格式化 IP  与 PORT
 * @param pszIP ip:port字符串
 */
public boolean unformat( char[] pszIP )
{
    Assert.AST( pszIP != null );

    // TODO: not support now!

    return true;
}

// =====================================
// Instance
// =====================================

public static ContentComparator cmpor = new ContentComparator();

@Override
public Address clone()
{
    Address ret = null;

    try
    {
        ret = (Address)super.clone();
    }
    catch( Exception e )
    {
    }

    return ret;
}

@Override
public int compareTo(Address addr)
{
    Assert.AST( addr != null );

    return cmpor.compare( this , addr );
}

// =====================================
// Static
// =====================================

public static class ContentComparator implements Comparator<Address>
{
    /**
     * Orders by IP first, then by port, using signed int and short comparison. For example, equal
     * IPs with ports 80 and 443 give -1, and identical fields give 0.
     */
    @Override
    public int compare(Address a, Address b)
    {
        int nRet = 1;

        if( a.ip <= b.ip )
        {
            if( a.ip < b.ip )
            {
                nRet = -1;
            }
            else if( a.port <= b.port )
            {
                if( a.port < b.port )
                {
                    nRet = -1;
                }
                else
                {
                    nRet = 0;
                }
            }
        }

        return nRet;
    }
}

}
