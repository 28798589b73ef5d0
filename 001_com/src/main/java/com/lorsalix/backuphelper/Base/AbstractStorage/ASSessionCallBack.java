/*
 * Callback interface, stored in ASSessionDesc.acb, with one method for each session outcome.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public interface ASSessionCallBack
{
    boolean onSessionFailed(ASSession asSession);

    boolean onSessionSuccess(ASSession asSession);
}
