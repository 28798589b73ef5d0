package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.io.IOException;
import java.io.InputStream;

/**
 * A downloaded object: its key, its metadata and the stream of its content. The stream reads
 * straight from the connection, so the object must be closed when done.
 */
public class CSObject
{
    private String          m_strObjectKey;
    private ObjectMetadata  m_objectMetadata = new ObjectMetadata();
    private InputStream     m_content;

    public CSObject()
    {
    }

    public void setObjectKey(String strObjectKey)
    {
        m_strObjectKey = strObjectKey;
    }

    public ObjectMetadata getObjectMetadata()
    {
        return m_objectMetadata;
    }

    public void setObjectMetadata(ObjectMetadata objectMetadata)
    {
        m_objectMetadata = objectMetadata;
    }

    public InputStream getContent()
    {
        return m_content;
    }

    public void setContent(InputStream content)
    {
        m_content = content;
    }

    public void close() throws IOException
    {
        if (m_content != null)
            m_content.close();
    }
}
