/*
 * Stand-in for the QQ connect (Tencent tauth) SDK, which no registry serves. It holds only what
 * the app calls and does no sharing: QQ counts as not installed.
 */
package com.tencent.tauth;

public class UiError
{
    public int      errorCode;
    public String   errorMessage;
    public String   errorDetail;

    public UiError(int nErrorCode, String strErrorMessage, String strErrorDetail)
    {
        errorCode = nErrorCode;
        errorMessage = strErrorMessage;
        errorDetail = strErrorDetail;
    }
}
