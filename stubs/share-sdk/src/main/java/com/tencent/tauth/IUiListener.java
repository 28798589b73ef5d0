/*
 * Stand-in for the QQ connect (Tencent tauth) SDK, which no registry serves. It holds only what
 * the app calls and does no sharing: QQ counts as not installed.
 */
package com.tencent.tauth;

public interface IUiListener
{
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
