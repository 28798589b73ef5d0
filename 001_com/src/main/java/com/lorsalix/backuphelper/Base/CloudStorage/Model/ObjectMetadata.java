package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Metadata of an object: its length and the user metadata, which travels as "x-oss-meta-" headers.
 * User metadata keys are compared ignoring case, since servers may change the case of header
 * names.
 */
public class ObjectMetadata
{
    private long                    m_lContentLength = 0;
    private Map<String, String>     m_mapUserMetadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ObjectMetadata()
    {
    }

    public long getContentLength()
    {
        return m_lContentLength;
    }

    public void setContentLength(long lContentLength)
    {
        m_lContentLength = lContentLength;
    }

    public Map<String, String> getUserMetadata()
    {
        return m_mapUserMetadata;
    }

    public void addUserMetadata(String strKey, String strValue)
    {
        m_mapUserMetadata.put(strKey, strValue);
    }
}
