package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.util.List;

/**
 * Keys the server reports as deleted (none in quiet mode). A request that failed as a whole
 * throws instead, so the list is never null on a result.
 */
public class DeleteObjectsResult
{
    private List<String> m_listDeletedObjects;

    public DeleteObjectsResult(List<String> listDeletedObjects)
    {
        m_listDeletedObjects = listDeletedObjects;
    }

    public List<String> getDeletedObjects()
    {
        return m_listDeletedObjects;
    }
}
