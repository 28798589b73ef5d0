package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCallBack;

/**
 * Implements ANLinkCallBack with handlers that ignore their arguments and return true for connect,
 * disconnect, connect-failure and receive events, so a link using it takes no action on any of
 * them.
 */
class InternalANLinkCallBack implements ANLinkCallBack {
    @Override
    public boolean  onConnect( AN pAN, ANAddress remote )
    {
        return true;
    }

    @Override
    public boolean  onDisconnect( AN pAN, ANAddress remote )
    {
        return true;
    }

    @Override
    public boolean  onConnectFailed( AN pAN, ANAddress remote )
    {
        return true;
    }

    @Override
    public boolean  onRecv( AN pAN, ANAddress remote, byte[] msgbuf, int nOffset, int nSize )
    {
        return true;
    }
}
