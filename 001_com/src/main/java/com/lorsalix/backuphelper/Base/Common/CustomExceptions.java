/*
 * Groups three checked exception types, for buffer underflow, too little data and failed data
 * conversion. Each has a no-argument constructor and one that takes a message.
 */
package com.lorsalix.backuphelper.Base.Common;

/**
 * 自定义异常集合
 *
 */
public class CustomExceptions {

/**
 * Because these extend Exception rather than RuntimeException, callers must declare or catch them.
 */
public static class CEBufferUnderflowException extends Exception
{
    private static final long serialVersionUID = -5594806945929765140L;

    public CEBufferUnderflowException() {}

    public CEBufferUnderflowException(String strMessage){
        super(strMessage);
    }
}

public static class CEDataNotEnoughException extends Exception
{
    private static final long serialVersionUID = -833999766915191725L;

    public CEDataNotEnoughException() { }

    public CEDataNotEnoughException(String strMessage){
        super(strMessage);
    }
}

public static class CEDataConvertException extends Exception
{
    private static final long serialVersionUID = -6239183956155318411L;

    public CEDataConvertException() { }

    public CEDataConvertException(String strMessage) {
        super(strMessage);

    }
}
}
