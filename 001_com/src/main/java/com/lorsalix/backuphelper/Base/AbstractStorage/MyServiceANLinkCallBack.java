/*
 * Link callback that keeps the storage service's table of connected but not yet signed-in peers,
 * keyed by remote address. A connect creates or resets that address's entry, and a disconnect
 * releases and drops it. Failed connects and received data are acknowledged without action.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCallBack;

class MyServiceANLinkCallBack implements ANLinkCallBack {

    ASService m_asService;

    public MyServiceANLinkCallBack(ASService asService)
    {
        m_asService = asService;
    }

	@Override
	public boolean onConnect(AN pAN, ANAddress remote) {
        ASService.RemoteInfo remoteInfo = m_asService.mapRemoteInfosUnSignIn.get(remote);
        if( remoteInfo==null ) {
            remoteInfo = new ASService.RemoteInfo(remote);
            remoteInfo.reset();
            m_asService.mapRemoteInfosUnSignIn.put(remote, remoteInfo);
        }
        else { // 这个地址上一台设备用过！
            // Resetting the existing entry keeps state left by an earlier peer at this address
            // from leaking into the new connection.
            remoteInfo.reset();
        }

		return true;
	}

	@Override
	public boolean onDisconnect(AN pAN, ANAddress remote) {
        ASService.RemoteInfo infoRemote = m_asService.mapRemoteInfosUnSignIn.get(remote);
        if( infoRemote!=null ) {
            infoRemote.release();
            m_asService.mapRemoteInfosUnSignIn.remove(remote);
        }

		return true;
	}
	
	@Override
	public boolean onConnectFailed(AN pAN, ANAddress remote) {
		return true;
	}

	@Override
	public boolean onRecv(AN pAN, ANAddress remote, byte[] msgbuf, int nOffset,	int nSize) {
		return true;
	}
}
