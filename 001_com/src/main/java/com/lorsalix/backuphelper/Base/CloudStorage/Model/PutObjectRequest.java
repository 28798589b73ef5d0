package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.io.File;
import java.io.InputStream;

/**
 * Upload of one object, from a stream whose length is given by the metadata or from a file.
 */
public class PutObjectRequest
{
    private String          m_strBucketName;
    private String          m_strObjectKey;
    private File            m_file;
    private InputStream     m_content;
    private ObjectMetadata  m_metadata;

    public PutObjectRequest(String strBucketName, String strObjectKey, InputStream content, ObjectMetadata metadata)
    {
        m_strBucketName = strBucketName;
        m_strObjectKey = strObjectKey;
        m_content = content;
        m_metadata = metadata;
    }

    public PutObjectRequest(String strBucketName, String strObjectKey, File file)
    {
        m_strBucketName = strBucketName;
        m_strObjectKey = strObjectKey;
        m_file = file;
    }

    public String getBucketName()
    {
        return m_strBucketName;
    }

    public String getObjectKey()
    {
        return m_strObjectKey;
    }

    public File getFile()
    {
        return m_file;
    }

    public InputStream getContent()
    {
        return m_content;
    }

    public ObjectMetadata getMetadata()
    {
        return m_metadata;
    }
}
