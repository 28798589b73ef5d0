package com.lorsalix.backuphelper.Base.CloudStorage.Exception;

/**
 * Error answered by the storage server: a non-2xx reply, with the code, message and request id
 * taken from its &lt;Error&gt; body (for example "NoSuchKey").
 */
public class CSException extends RuntimeException
{
    private String m_strErrorCode;
    private String m_strRequestId;

    public CSException(String strErrorMessage, String strErrorCode, String strRequestId)
    {
        super(strErrorMessage);
        m_strErrorCode = strErrorCode;
        m_strRequestId = strRequestId;
    }

    public String getErrorCode()
    {
        return m_strErrorCode;
    }

    @Override
    public String getMessage()
    {
        return super.getMessage() + " [ErrorCode]: " + m_strErrorCode + " [RequestId]: " + m_strRequestId;
    }
}
