package com.lorsalix.backuphelper.Base.CloudStorage.Model;

/**
 * Server-side copy of one object; the user metadata is copied with it.
 */
public class CopyObjectRequest
{
    private String m_strSrcBucketName;
    private String m_strSrcObjectKey;
    private String m_strDstBucketName;
    private String m_strDstObjectKey;

    public CopyObjectRequest(String strSrcBucketName, String strSrcObjectKey, String strDstBucketName, String strDstObjectKey)
    {
        m_strSrcBucketName = strSrcBucketName;
        m_strSrcObjectKey = strSrcObjectKey;
        m_strDstBucketName = strDstBucketName;
        m_strDstObjectKey = strDstObjectKey;
    }

    public String getSrcBucketName()
    {
        return m_strSrcBucketName;
    }

    public String getSrcObjectKey()
    {
        return m_strSrcObjectKey;
    }

    public String getDstBucketName()
    {
        return m_strDstBucketName;
    }

    public String getDstObjectKey()
    {
        return m_strDstObjectKey;
    }
}
