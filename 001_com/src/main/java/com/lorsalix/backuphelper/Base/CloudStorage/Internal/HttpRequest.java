package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpMethod;

import java.io.InputStream;
import java.util.Map;

/**
 * One HTTP request as HttpClient sends it: the full URL (signature included), the headers and
 * the body with its length (0 for none).
 */
public class HttpRequest
{
    private HttpMethod          m_method;
    private String              m_strUri;
    private Map<String, String> m_mapHeaders;
    private InputStream         m_content;
    private long                m_lContentLength;

    public HttpRequest(HttpMethod method, String strUri, Map<String, String> headers, InputStream content, long lContentLength)
    {
        m_method = method;
        m_strUri = strUri;
        m_mapHeaders = headers;
        m_content = content;
        m_lContentLength = lContentLength;
    }

    public HttpMethod getMethod()
    {
        return m_method;
    }

    public String getUri()
    {
        return m_strUri;
    }

    public Map<String, String> getHeaders()
    {
        return m_mapHeaders;
    }

    public InputStream getContent()
    {
        return m_content;
    }

    public long getContentLength()
    {
        return m_lContentLength;
    }
}
