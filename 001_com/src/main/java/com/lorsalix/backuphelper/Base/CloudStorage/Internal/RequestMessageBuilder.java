package com.lorsalix.backuphelper.Base.CloudStorage.Internal;

import com.lorsalix.backuphelper.Base.CloudStorage.Http.HttpMethod;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the parts of one storage request. SignaturePreviousBuilder and CSObjectOperation fill
 * it the same way for the same operation, so both get the same canonical string.
 */
public class RequestMessageBuilder
{
    private HttpMethod          m_method = HttpMethod.GET;
    private String              m_strBucketName;
    private String              m_strObjectKey;
    private Map<String, String> m_mapHeaders = new HashMap<>();
    private Map<String, String> m_mapParameters = new LinkedHashMap<>();
    private boolean             m_bUseUrlSignature = false;

    public RequestMessageBuilder()
    {
    }

    public HttpMethod getMethod()
    {
        return m_method;
    }

    public RequestMessageBuilder setMethod(HttpMethod method)
    {
        m_method = method;
        return this;
    }

    public String getBucketName()
    {
        return m_strBucketName;
    }

    public RequestMessageBuilder setBucketName(String strBucketName)
    {
        m_strBucketName = strBucketName;
        return this;
    }

    public String getObjectKey()
    {
        return m_strObjectKey;
    }

    public RequestMessageBuilder setObjectKey(String strObjectKey)
    {
        m_strObjectKey = strObjectKey;
        return this;
    }

    public Map<String, String> getHeaders()
    {
        return m_mapHeaders;
    }

    public RequestMessageBuilder setHeaders(Map<String, String> headers)
    {
        m_mapHeaders = headers;
        return this;
    }

    public Map<String, String> getParameters()
    {
        return m_mapParameters;
    }

    public RequestMessageBuilder setParameters(Map<String, String> parameters)
    {
        m_mapParameters = parameters;
        return this;
    }

    /**
     * With a URL signature the request carries its signature in the query string, and the
     * canonical string holds a fixed expiry time where a header signature would hold the Date.
     */
    public boolean isUseUrlSignaure()
    {
        return m_bUseUrlSignature;
    }

    public RequestMessageBuilder setUseUrlSignaure(boolean bUseUrlSignature)
    {
        m_bUseUrlSignature = bUseUrlSignature;
        return this;
    }
}
