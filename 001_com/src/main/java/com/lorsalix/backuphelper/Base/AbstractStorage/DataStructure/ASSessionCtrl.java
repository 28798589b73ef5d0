/*
 * Control object built from a session; the constructor accepts the session and keeps no field.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage.DataStructure;

import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;

public class ASSessionCtrl
{
    public  ASSessionCtrl( ASSession session )
    {
    }
}
