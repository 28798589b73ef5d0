/*
 * Callback interface for reporting progress counts, titled text messages and arbitrary user
 * objects.
 */
package com.lorsalix.backuphelper.Base.Common;

/**
 *进度回调
 *
 */
public interface ProgressCallBack {

boolean onProgressNotify(long cur, long total);

boolean onTextNotify( String strTitle, String strText );

boolean onUserNotify( Object obj );
}
