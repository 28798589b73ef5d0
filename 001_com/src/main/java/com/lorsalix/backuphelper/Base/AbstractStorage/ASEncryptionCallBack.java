/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public interface ASEncryptionCallBack
{
}
