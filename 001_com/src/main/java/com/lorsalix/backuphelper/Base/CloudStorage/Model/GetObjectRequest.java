package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Download of one object, optionally of a byte range whose ends are both inclusive. A negative
 * end means "to the end of the object".
 */
public class GetObjectRequest
{
    private String  m_strBucketName;
    private String  m_strObjectKey;
    private long[]  m_range;

    public GetObjectRequest(String strBucketName, String strObjectKey)
    {
        m_strBucketName = strBucketName;
        m_strObjectKey = strObjectKey;
    }

    public String getBucketName()
    {
        return m_strBucketName;
    }

    public String getObjectKey()
    {
        return m_strObjectKey;
    }

    public long[] getRange()
    {
        return m_range;
    }

    public void setRange(long lStart, long lEnd)
    {
        m_range = new long[] {lStart, lEnd};
    }
}
