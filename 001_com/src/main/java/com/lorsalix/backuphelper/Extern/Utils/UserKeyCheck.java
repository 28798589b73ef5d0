/*
 * Makes sure the server holds the user's key pair, using the account and password stored in the
 * user preferences. First it asks the server for the stored keys. If they exist, the check is
 * marked as passed. If the server reports that they do not exist, the locally stored keys are
 * transformed with RC4Crypter, keyed by the account bytes, and uploaded, public key first and then
 * private key; the check is marked as passed only when both uploads are accepted. Any other reply,
 * and any failed upload, is retried with no pause until more than 10000 ms have passed since that
 * loop began.
 */
package com.lorsalix.backuphelper.Extern.Utils;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.RC4Crypter;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;

public class UserKeyCheck
{
    //--------------------------------------------------------
    // 函数说明：密钥检测
    //
    // 注：
    //     本函数不会返回任何错误
    //--------------------------------------------------------
    public static void check()
    {
        NetworkDriver nwdv = AppMain.GetApplication().getLCC().GetNetworkDv();
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

        String strAccount, strPassword;
        strAccount = usp.getAccount();
        strPassword = usp.getPassword();

        NetworkDriver.REQPPKEY_RES residentKeyRequestRes;
        NetworkDriver.BINDPPKEY_RES pubkeyBindRes;
        NetworkDriver.BINDPPKEY_RES prikeyBindRes;

        // Output buffers for requestPublicPrivateKey. They are not read after the call.
        byte[] pubkey = new byte[16];
        byte[] prikey = new byte[256];
        long lTimeStartOutter, lTimeEndOutter;

        // 请求常驻密钥
        boolean bNeedCircleOutter;
        // The outer timer starts once. For example, failures at 4 s and at 9 s both lead to
        // another request, and the first failure after 10 s ends the loop.
        lTimeStartOutter = System.currentTimeMillis();
        do {
            bNeedCircleOutter = true;
            residentKeyRequestRes = nwdv.requestPublicPrivateKey(strAccount, strPassword, pubkey, prikey);
            switch( residentKeyRequestRes ) {
                case OK: // 服务器上存在密钥，说明安全密钥绑定成功，检测通过
                    usp.setUserKeyChecked(true);
                    bNeedCircleOutter = false;
                    break;
                case NOTEXIST: // 服务器上不存在密钥，将本地保存的密钥上传服务器
                    {
                        // 开始重新绑定密钥
                        byte[] pubkeyfinal = new byte[16];
                        byte[] prikeyfinal = new byte[256];
                        RC4Crypter rc4 = new RC4Crypter();
                        // BuildKey is called before each Update, so each key is processed from a
                        // key newly built from the account bytes.
                        rc4.BuildKey(strAccount.getBytes());
                        // The length argument is the size of the output array, so the stored
                        // public key is processed as 16 bytes and the private key as 256 bytes.
                        rc4.Update(usp.getPublicKeyInBytes(), pubkeyfinal, pubkeyfinal.length);
                        rc4.BuildKey(strAccount.getBytes());
                        rc4.Update(usp.getPrivateKeyInBytes(), prikeyfinal, prikeyfinal.length);
                        rc4.Release();

                        //服务器上不存在对应的加密密钥，将本地密钥上传服务器
                        long lTimeStartInner, lTimeEndInner;
                        boolean bNeedCircleInner;
                        // The upload loop has its own 10000 ms window, timed from the moment the
                        // upload starts rather than from the first request.
                        lTimeStartInner = System.currentTimeMillis();
                        do {
                            bNeedCircleInner = true;
                            pubkeyBindRes = nwdv.bindPublicKey(strAccount, strPassword, pubkeyfinal);
                            switch( pubkeyBindRes ) {
                                case OK:
                                case REPEAT:
                                case INVALIDACC: // INVALIDACC也当成OK处理
                                    {
                                        // The private key is sent only after the public key bind
                                        // is accepted. A failed private bind means the next pass
                                        // sends both keys again.
                                        prikeyBindRes = nwdv.bindPrivateKey(strAccount, strPassword, prikeyfinal);
                                        switch( prikeyBindRes ) {
                                            case OK:
                                            case REPEAT:
                                            case INVALIDACC: // 与公钥绑定相同，INVALIDACC也当成OK处理
                                                bNeedCircleInner = false; // 绑定成功后，跳出密钥绑定循环
                                                usp.setUserKeyChecked(true);
                                                break;
                                            default:
                                                lTimeEndInner = System.currentTimeMillis();
                                                if( lTimeEndInner - lTimeStartInner > 10000 )
                                                    bNeedCircleInner = false;
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    lTimeEndInner = System.currentTimeMillis();
                                    if( lTimeEndInner - lTimeStartInner > 10000 )
                                        bNeedCircleInner = false;
                                    break;
                            }
                        } while( bNeedCircleInner ); // while 循环体

                        // The outer loop ends whether the upload succeeded or timed out. After a
                        // timeout setUserKeyChecked is never called, so the stored flag keeps its
                        // previous value.
                        bNeedCircleOutter = false; // 处理完Case后跳出主循环
                    }
                    break;
                // Any reply other than OK or NOTEXIST requests the keys again until the outer
                // window runs out.
                default:
                    lTimeEndOutter = System.currentTimeMillis();
                    if( lTimeEndOutter - lTimeStartOutter > 10000 )
                        bNeedCircleOutter = false; // 超时跳出循环
                    break;
            }
        } while( bNeedCircleOutter ); // 主循环体
    }

}
