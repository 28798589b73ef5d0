package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpMethod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parts of a request that its signature covers: method, headers (Date included) and the
 * query parameters.
 */
public class RequestMessage
{
    private HttpMethod          m_method = HttpMethod.GET;
    private Map<String, String> m_mapHeaders = new HashMap<>();
    private Map<String, String> m_mapParameters = new LinkedHashMap<>();

    public RequestMessage()
    {
    }

    public HttpMethod getMethod()
    {
        return m_method;
    }

    public void setMethod(HttpMethod method)
    {
        m_method = method;
    }

    public Map<String, String> getHeaders()
    {
        return m_mapHeaders;
    }

    public void setHeaders(Map<String, String> headers)
    {
        m_mapHeaders = headers;
    }

    public Map<String, String> getParameters()
    {
        return m_mapParameters;
    }

    public void setParameters(Map<String, String> parameters)
    {
        m_mapParameters = parameters;
    }
}
