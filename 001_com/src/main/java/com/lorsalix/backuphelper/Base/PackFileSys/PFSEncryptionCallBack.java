/*
 * Declares an empty interface with no methods, so any class can implement it without adding code.
 */
package com.lorsalix.backuphelper.Base.PackFileSys;

public interface PFSEncryptionCallBack
{
}
