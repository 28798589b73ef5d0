/*
 * Declares four event hooks, each given the AN and a peer address; onRecv also gets the received
 * bytes as buffer, offset and size.
 */
package com.lorsalix.backuphelper.Base.AbstractNetwork;

public interface ANLinkCallBack
{
            public boolean                      onConnect(AN an, ANAddress addr);
            public boolean                      onConnectFailed(AN an, ANAddress addr);
            public boolean                      onDisconnect(AN an, ANAddress addr);
            public boolean                      onRecv(AN an, ANAddress addr, byte[] buffer, int offset, int size);
}
