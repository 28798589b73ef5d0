/*
 * Callback that creates ANEncryptioner objects for a link and releases them.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public interface ANLinkEncryptionCallBack

{

    public ANEncryptioner create();

    public boolean release(ANEncryptioner Link);
}
