package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

/**
 * Timeouts of the HTTP connections, in milliseconds.
 */
public class ClientConfiguration
{
    private int m_nConnectionTimeout    = 50 * 1000;
    private int m_nReadTimeout          = 50 * 1000;

    public ClientConfiguration()
    {
    }

    public int getConnectionTimeout()
    {
        return m_nConnectionTimeout;
    }

    public int getReadTimeout()
    {
        return m_nReadTimeout;
    }
}
