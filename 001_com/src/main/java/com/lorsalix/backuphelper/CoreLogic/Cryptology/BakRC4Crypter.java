/*
 * Extends the native RC4 crypter with an account identifier and a locally held key; this class
 * only stores them and passes neither to the native layer.
 */
package com.lorsalix.backuphelper.CoreLogic.Cryptology;

import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;

/*************************************************************************************************************
* 带账户标识和本地密钥的RC4加密器
*************************************************************************************************************/
public class BakRC4Crypter extends RC4Crypter
{
    private String          m_strAccount;                                                           // 主备份账户标识
    private byte[]          m_originkey;                                                            // 本地密钥

    public void             SetAccount(String strAccount)       { m_strAccount = strAccount;    }   // 设置主备份账户标识
    public String           GetAccount()                        { return m_strAccount;          }   // 获取主备份账户标识
    /**
     * Stores a private copy made with AlgoCopy, so later edits to the caller's array don't reach
     * the stored key; null clears it.
     */
    public void             SetOriginKey(byte[] key)            { if (key == null) m_originkey = null; else { m_originkey = new byte[ key.length ]; AlgoCopy.copyBytes( m_originkey, key, key.length ); } }   // 设置本地密钥
    /**
     * Returns the stored array itself, not a copy, so writes to the result change the held key.
     */
    public byte[]           GetOriginKey()                      { return m_originkey;           }   // 获取本地密钥
}
