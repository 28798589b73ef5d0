/*
 * Holds AS settings. A new instance has an empty cache extension, so it fails isValid until reset
 * fills in the defaults or the field is set.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASDesc implements Cloneable
{

    public  boolean     bMultiThread;
    public  String      strSessionCacheFileExt  = new String();
    public  Object      userobj;


    public  boolean     isValid()
    {
        if( strSessionCacheFileExt == null || strSessionCacheFileExt.isEmpty() )
            return false;

        return true;
    }

    public  void        reset()
    {
        userobj                 = null;
        bMultiThread            = true;
        strSessionCacheFileExt  = "asswap";
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares userobj.
     */
    public  ASDesc      clone()
    {
        ASDesc desc = null;

        try
        {
            desc = (ASDesc)super.clone();
        }
        catch(Exception e)
        {
            desc = null;
        }

        return desc;
    }
}
