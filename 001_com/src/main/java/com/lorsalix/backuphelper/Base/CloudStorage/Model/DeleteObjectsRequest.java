package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletion of up to 1000 objects of a bucket in one request. In quiet mode the server reports
 * only the keys it failed to delete.
 */
public class DeleteObjectsRequest
{
    private String          m_strBucketName;
    private List<String>    m_listObjectKeys = new ArrayList<>();
    private boolean         m_bQuiet;

    public DeleteObjectsRequest(String strBucketName)
    {
        m_strBucketName = strBucketName;
    }

    public String getBucketName()
    {
        return m_strBucketName;
    }

    public List<String> getObjectKeys()
    {
        return m_listObjectKeys;
    }

    public void setObjectKeys(List<String> listObjectKeys)
    {
        m_listObjectKeys = new ArrayList<>(listObjectKeys);
    }

    public boolean isQuiet()
    {
        return m_bQuiet;
    }

    public void setQuiet(boolean bQuiet)
    {
        m_bQuiet = bQuiet;
    }
}
