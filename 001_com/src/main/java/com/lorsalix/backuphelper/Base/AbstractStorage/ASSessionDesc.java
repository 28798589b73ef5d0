/*
 * Describes how a storage session is set up: root and cache paths, flags, access method, own and
 * server addresses and a result callback. The nested METHOD enum converts each method to and from
 * a fixed integer and an upper-case name. ASSession.initialize keeps a clone of this description,
 * so later edits to the caller's object do not reach the session's own fields.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;

public class ASSessionDesc implements Cloneable
{
  public enum METHOD
  {
    INVALID,
    LOCAL,
    SERVER,
    PC,
    CLOUD,
    ;

    /**
     * Codes are fixed at INVALID 0 through CLOUD 4, matching getEnum below, so
     * getEnum(m.getValue()) returns m for every constant.
     */
    public int getValue()
    {
      int nValue;
      switch (this)
      {
        case CLOUD:
          nValue = 4;
          break;
        case PC:
          nValue = 3;
          break;
        case SERVER:
          nValue = 2;
          break;
        case LOCAL:
          nValue = 1;
          break;
        case INVALID:
          nValue = 0;
          break;
        default:
        {
          Assert.AST(false);
          nValue = -1;
          break;
        }
      }
      return nValue;
    }

    /**
     * Any other integer, e.g. 7, fails the assertion and, if execution continues past it, maps to
     * INVALID.
     */
    public static METHOD getEnum(int nValue)
    {
      METHOD method;
      switch (nValue)
      {
        case 4:
        {
          method = CLOUD;
          break;
        }
        case 3:
        {
          method = PC;
          break;
        }
        case 2:
        {
          method = SERVER;
          break;
        }
        case 1:
        {
          method = LOCAL;
          break;
        }
        case 0:
        {
          method = INVALID;
          break;
        }
        default:
        {
          Assert.AST(false);
          method = INVALID;
          break;
        }
      }

      return method;
    }

    public static int getValue(METHOD m)
    {
      return m.getValue();
    }

    /**
     * The match is case-sensitive and exact, so any other text, including "local" or "INVALID",
     * yields INVALID.
     */
    public static METHOD fromString(String str)
    {
      METHOD m = INVALID;
      if(str.compareTo("LOCAL") == 0)
        m = LOCAL;
      else if(str.compareTo("SERVER") == 0)
        m = SERVER;
      else if(str.compareTo("PC") == 0)
        m = PC;
      else if(str.compareTo("CLOUD") == 0)
        m = CLOUD;

      return m;
    }

    /**
     * INVALID has no case here and yields null, and so does toString() on INVALID.
     */
    public static String toString(METHOD m)
    {
      String s = null;
      switch (m)
      {
        case LOCAL:
          s = "LOCAL";
          break;
        case SERVER:
          s = "SERVER";
          break;
        case PC:
          s = "PC";
          break;
        case CLOUD:
          s = "CLOUD";
          break;
      }
      return s;
    }
    @Override
    public String toString()
    {
      return toString(this);
    }
  };

  public Object                 userobj;
  public String                 strRootPath     = new String();
  public String                 strCachePath;
  public boolean                bIgnoreCase;
  public boolean                bStrictMode;
  public boolean                bCheekPermission;
  public boolean                bShare;
  public METHOD                 method;
  public ANAddress              selfaddr        = new ANAddress();
  public ANAddress              serveraddr      = new ANAddress();
  public ASSessionCallBack      acb;

  public boolean isValid()
  {
    // A freshly reset description fails here at least because its method is INVALID.
    if( AlgoString.isEmpty(strRootPath)                   ||
            AlgoPath.isValidPath(strRootPath) == false    ||
            method                            == METHOD.INVALID    ||
            selfaddr                          == null     ||
            serveraddr                        == null)
    {
      return false;
    }

    return true;
  }

  public void reset()
  {
    userobj             = null;
    strRootPath         = "./";
    strCachePath        = "./";
    bIgnoreCase         = false;
    bStrictMode         = true;
    bCheekPermission    = true;
    bShare              = false;
    method              = METHOD.INVALID;
    selfaddr.reset();
    serveraddr.reset();
    acb                 = null;
  }

  public boolean conflictWith(ASSessionDesc another)
  {
    // Only two LOCAL descriptions conflict; paths and addresses are not compared, and two CLOUD
    // descriptions never conflict.
    if(this.method == another.method && this.method == METHOD.LOCAL)
    {
      return true;
    }
    return false;
  }

  @Override
  public ASSessionDesc clone()
  {
    ASSessionDesc ret;

    try
    {
      ret = new ASSessionDesc();

      ret.userobj             = userobj;
      ret.strRootPath         = strRootPath;
      ret.strCachePath        = strCachePath;
      ret.bIgnoreCase         = bIgnoreCase;
      ret.bStrictMode         = bStrictMode;
      ret.bCheekPermission    = bCheekPermission;
      ret.method              = method;
      // Addresses come from ANAddress.clone, while userobj, acb and the path strings stay the same
      // references.
      ret.selfaddr            = selfaddr.clone();
      ret.serveraddr          = serveraddr.clone();
      ret.acb                 = acb;
      ret.bShare              = bShare;
    }
    catch (Exception e)
    {
      // If anything throws, the caller receives null instead of an exception.
      ret = null;
    }

    return ret;
  }
};
