package com.lorsalix.backuphelper.Base.CloudStorage.Auth;

/**
 * Access key pair of the storage account. The app holds no keys (both are null) and gets each
 * request's signature from the UBS server through SignatureMgr instead.
 */
public class CSCredentials
{
    private String m_strAccessKeyId;
    private String m_strSecretAccessKey;

    public CSCredentials(String strAccessKeyId, String strSecretAccessKey)
    {
        m_strAccessKeyId = strAccessKeyId;
        m_strSecretAccessKey = strSecretAccessKey;
    }
}
