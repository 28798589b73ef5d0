package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * One object of a listing.
 */
public class ObjectSummary
{
    private String m_strObjectKey;

    public String getObjectKey()
    {
        return m_strObjectKey;
    }

    public void setObjectKey(String strObjectKey)
    {
        m_strObjectKey = strObjectKey;
    }
}
