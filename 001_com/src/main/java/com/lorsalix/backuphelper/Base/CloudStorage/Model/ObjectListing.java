package com.lorsalix.backuphelper.Base.CloudStorage.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a listing. The next marker is null when there is no further page.
 */
public class ObjectListing
{
    private List<ObjectSummary> m_listObjectSummaries = new ArrayList<>();
    private List<String>        m_listCommonPrefixes = new ArrayList<>();
    private String              m_strNextMarker;

    public List<ObjectSummary> getObjectSummaries()
    {
        return m_listObjectSummaries;
    }

    public List<String> getCommonPrefixes()
    {
        return m_listCommonPrefixes;
    }

    public String getNextMarker()
    {
        return m_strNextMarker;
    }

    public void setNextMarker(String strNextMarker)
    {
        m_strNextMarker = strNextMarker;
    }
}
