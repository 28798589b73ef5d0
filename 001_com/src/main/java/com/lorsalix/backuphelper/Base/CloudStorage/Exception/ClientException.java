package com.lorsalix.backuphelper.Base.CloudStorage.Exception;

/**
 * Failure on the client side: the request never got an answer from the storage server (network
 * error, interrupted transfer, unreadable reply) or no signature could be had for it.
 * Unchecked, like CSException, so callers catch it only where they want to.
 */
public class ClientException extends RuntimeException
{
    private String m_strErrorCode;
    private String m_strRequestId;

    public ClientException(String strErrorMessage, String strErrorCode, String strRequestId)
    {
        super(strErrorMessage);
        m_strErrorCode = strErrorCode;
        m_strRequestId = strRequestId;
    }

    @Override
    public String getMessage()
    {
        return super.getMessage() + " [ErrorCode]: " + m_strErrorCode + " [RequestId]: " + m_strRequestId;
    }
}
