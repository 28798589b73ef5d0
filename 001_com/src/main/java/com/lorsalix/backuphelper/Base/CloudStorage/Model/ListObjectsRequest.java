package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Listing of the objects of a bucket whose keys start with the prefix, from the key after the
 * marker, at most maxKeys of them. With a delimiter, keys that have it after the prefix are
 * grouped into common prefixes.
 */
public class ListObjectsRequest
{
    private String  m_strBucketName;
    private String  m_strPrefix;
    private String  m_strMarker;
    private String  m_strDelimiter;
    private Integer m_nMaxKeys;

    public ListObjectsRequest(String strBucketName)
    {
        m_strBucketName = strBucketName;
    }

    public ListObjectsRequest(String strBucketName, String strPrefix, String strMarker, String strDelimiter, Integer nMaxKeys)
    {
        m_strBucketName = strBucketName;
        m_strPrefix = strPrefix;
        m_strMarker = strMarker;
        m_strDelimiter = strDelimiter;
        m_nMaxKeys = nMaxKeys;
    }

    public String getBucketName()
    {
        return m_strBucketName;
    }

    public String getPrefix()
    {
        return m_strPrefix;
    }

    public void setPrefix(String strPrefix)
    {
        m_strPrefix = strPrefix;
    }

    public String getMarker()
    {
        return m_strMarker;
    }

    public void setMarker(String strMarker)
    {
        m_strMarker = strMarker;
    }

    public String getDelimiter()
    {
        return m_strDelimiter;
    }

    public void setDelimiter(String strDelimiter)
    {
        m_strDelimiter = strDelimiter;
    }

    public Integer getMaxKeys()
    {
        return m_nMaxKeys;
    }

    public void setMaxKeys(int nMaxKeys)
    {
        m_nMaxKeys = nMaxKeys;
    }
}
