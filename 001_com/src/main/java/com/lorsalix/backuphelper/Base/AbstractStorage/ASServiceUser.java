/*
 * Holds one service account's name, password, path and connection limit, with a validity check,
 * defaults and copying.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASServiceUser implements Cloneable
{
    public String                   strAccount;
    public String                   strPassword;
    public String                   strPath;
    public int                      nMaxConnectCount;

    public boolean isValid()
    {
        // Only a null account fails; an empty string passes, and the other fields are not checked.
        if( strAccount          == null)            //用户账号不能为空
        {
            return false;
        }

        return true;
    }

    public void reset()
    {
        strAccount          = null;
        strPassword         = null;
        nMaxConnectCount    = 1;
        strPath             = null;
    }

    @Override
    public ASServiceUser clone()
    {
        // Builds a new object field by field, so the copy shares the same String references.
        ASServiceUser ret = new ASServiceUser();
        ret.strAccount          = strAccount;
        ret.strPassword         = strPassword;
        ret.nMaxConnectCount    = nMaxConnectCount;
        ret.strPath             = strPath;

        return ret;
    }
};
