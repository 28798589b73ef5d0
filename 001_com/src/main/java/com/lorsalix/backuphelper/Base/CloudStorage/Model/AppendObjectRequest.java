package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.io.InputStream;

/**
 * Appends the content to the end of an appendable object. The position is the current length of
 * the object; 0 creates it.
 */
public class AppendObjectRequest extends PutObjectRequest
{
    private long m_lPosition;

    public AppendObjectRequest(String strBucketName, String strObjectKey, InputStream content, ObjectMetadata metadata)
    {
        super(strBucketName, strObjectKey, content, metadata);
    }

    public long getPosition()
    {
        return m_lPosition;
    }

    public void setPosition(long lPosition)
    {
        m_lPosition = lPosition;
    }
}
