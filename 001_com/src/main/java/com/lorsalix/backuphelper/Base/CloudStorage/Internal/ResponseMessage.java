package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reply to an HttpRequest. The content reads from the still open connection; close() releases
 * both. The content is null for a 3xx or 404 reply.
 */
public class ResponseMessage
{
    private HttpRequest         m_request;
    private String              m_strUrl;
    private int                 m_nStatusCode;
    private Map<String, String> m_mapHeaders = new HashMap<>();
    private InputStream         m_content;
    private long                m_lContentLength = -1;
    private HttpURLConnection   m_httpConnection;

    public ResponseMessage(HttpRequest request)
    {
        m_request = request;
    }

    public String getUrl()
    {
        return m_strUrl;
    }

    public void setUrl(String strUrl)
    {
        m_strUrl = strUrl;
    }

    public int getStatusCode()
    {
        return m_nStatusCode;
    }

    public void setStatusCode(int nStatusCode)
    {
        m_nStatusCode = nStatusCode;
    }

    public boolean isSuccessful()
    {
        return m_nStatusCode / 100 == 2;
    }

    public Map<String, String> getHeaders()
    {
        return m_mapHeaders;
    }

    public void setHeaders(Map<String, String> headers)
    {
        m_mapHeaders = headers;
    }

    public InputStream getContent()
    {
        return m_content;
    }

    public void setContent(InputStream content)
    {
        m_content = content;
    }

    public long getContentLength()
    {
        return m_lContentLength;
    }

    public void setContentLength(long lContentLength)
    {
        m_lContentLength = lContentLength;
    }

    public void setHttpUrlConnection(HttpURLConnection httpConnection)
    {
        m_httpConnection = httpConnection;
    }

    public void close()
    {
        if (m_content != null) {
            try {
                m_content.close();
            } catch (IOException e) {}
            m_content = null;
        }
        if (m_httpConnection != null) {
            m_httpConnection.disconnect();
            m_httpConnection = null;
        }
    }
}
