/*
 * Holds a storage service's settings: root path, connection and speed limits, a callback and a
 * user object, with validation, defaults and copying.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASServiceDesc implements Cloneable
{
    public Object                   userobj;
    public String                   strRootPath     = new String();
    public int                      nMaxConnCount;
    public int                      nMaxUploadSpeed;
    public int                      nMaxDownloadSpeed;
    public ASService.ASServiceCallBack callBack;

    public boolean isValid()
    {
        // -1 passes for each limit, since reset uses it, and anything below -1 fails. Both speeds
        // at 0 fail, but upload 0 with download -1 passes.
        if( strRootPath                  == null ||
                nMaxConnCount            <  -1   ||
                (nMaxUploadSpeed        ==  0 && nMaxDownloadSpeed == 0) ||
                nMaxUploadSpeed          <  -1   ||
                nMaxDownloadSpeed        <  -1)
        {
            return false;
        }

        return true;
    }

    public void reset()
    {
        userobj             = null;
        strRootPath         = "";
        nMaxConnCount       = -1;
        nMaxUploadSpeed     = -1;
        nMaxDownloadSpeed   = -1;
    }

    @Override
    public ASServiceDesc clone()
    {
        ASServiceDesc ret = null;

        try
        {
            // Object.clone copies the fields shallowly, so userobj and callBack are shared; if it
            // throws, null is returned.
            ret = (ASServiceDesc)super.clone();
        }
        catch (Exception e)
        {
        }

        return ret;
    }
};
