/*
 * Implements ANLinkCallBack with handlers that ignore their arguments. Connect, disconnect,
 * failed-connect and receive events are all accepted by returning true, with no state kept and
 * nothing done with the received bytes.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCallBack;

// 连接事件的处理
class MyANLinkCallBack implements ANLinkCallBack
{
    @Override
    public boolean onConnect(AN pAN, ANAddress remote)
    {
        return true;
    }

    @Override
    public boolean onDisconnect(AN pAN, ANAddress remote)
    {
        return true;
    }

    @Override
    public boolean onConnectFailed(AN pAN, ANAddress remote)
    {
        return true;
    }

    @Override
    public boolean onRecv(AN pAN, ANAddress remote, byte[] msgbuf, int nOffset, int nSize)
    {
        return true;
    }
}
