/*
 * Sends a message over a link and waits for the reply whose id matches, polling the link in 10 ms
 * steps. Replies that arrive for other ids are parked in a static map keyed by the id's hex text,
 * so a later recvMsg for that id returns them without reading the link. getResult chains the
 * message check, the send and the receive. recvMsg holds the class lock, so concurrent receivers
 * take turns and share the parked queues.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.Algo.AlgoCompare;
import com.lorsalix.backuphelper.Base.Algo.AlgoConv;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Extern.ThreadEx;

public class ServiceCommunicate
{
    /**
     * Default receive budget, in the same units as nRecvTime: 10000 allows up to 1000 polls of 10
     * ms.
     */
    private static  final   int     TIME_CONNECTOUT = 10000;

    /**
     * Parked replies per message id, stored oldest first and keyed by the uppercase hex from
     * bytes2HexString; an entry is dropped once its list empties.
     */
    private static  TreeMapEx<String,ArrayListEx<ANMessage>>    mapMsg  = new TreeMapEx<>();

    public  static  ANMessage   getResult (ANMessage message, ANLink link, ANAddress remoteAdd, byte[] btId, int nRecvTime)
    {
        // Returns null without waiting when the message is null, fails its own check, or the link
        // reports the send failed.
        if(message==null || !message.check() || !sendMsg(message, link, remoteAdd))
            return  null;

        return  recvMsg(link, remoteAdd, btId, nRecvTime);
    }

    public  static  ANMessage   getResult (ANMessage message, ANLink link, ANAddress remoteAdd, byte[] btId)
    {
        return  getResult(message, link, remoteAdd, btId, TIME_CONNECTOUT);
    }


    public  static  boolean     sendMsg   (ANMessage message, ANLink link, ANAddress remoteAddr)
    {
        return  link.send(remoteAddr, message.toBytes());
    }

    public  synchronized static  ANMessage   recvMsg   (ANLink link, ANAddress remoteAddr, byte[] btIdMsg, int nRecvTime)
    {
        // The key is built the same way as where replies are parked below, so stored replies are
        // found.
        String  strLocalId  = AlgoConv.bytes2HexString(btIdMsg);

        try
        {
            if(mapMsg.containsKey(strLocalId))
            {
                ANMessage   anMessage   = null;
                ArrayListEx<ANMessage>  listMessage = mapMsg.get(strLocalId);

                // Takes the oldest parked reply, then removes an emptied list so the map never
                // keeps empty queues.
                if(listMessage.size() > 0)
                    anMessage = listMessage.remove(0);

                if(listMessage.size() == 0)
                    mapMsg.remove(strLocalId);

                if(anMessage != null)
                    return  anMessage;
            }

            byte[]      btRevBuf    = new byte[409629];

            // Each pass adds 10 to the counter, so nRecvTime 10000 gives at most 1000 passes; zero
            // or negative means no receive attempt at all.
            for(int nRecvCount = 0; nRecvCount < nRecvTime; nRecvCount += 10)
            {
                int nSizeReceive = link.recv(remoteAddr, btRevBuf);
                // Receives of 20 bytes or fewer are not parsed and fall through to the sleep.
                if(nSizeReceive > 20)
                {
                    ANMessage anMessage = ANMessage.parase(btRevBuf, 0, nSizeReceive);
                    if(anMessage != null && anMessage.check())
                    {
                        if(AlgoCompare.equalsBytes(btIdMsg, anMessage.msgid))
                        {
                            return  anMessage;
                        }
                        else
                        {
                            // Keep messages for other requests until they are asked for
                            String strId = AlgoConv.bytes2HexString(anMessage.msgid);
                            ArrayListEx<ANMessage>  listMessgae = null;
                            if(!mapMsg.containsKey(strId))
                            {
                                listMessgae = new ArrayListEx<>();
                                mapMsg.put(strId, listMessgae);
                            }
                            else
                            {
                                listMessgae = mapMsg.get(strId);
                            }
                            listMessgae.add(anMessage);
                        }
                    }
                    else
                    {
                        // Invalid message: count the time but retry without sleeping
                        continue;
                    }
                }

                // Sleeps 10 ms between polls; if ThreadEx.Sleep reports false, the wait ends with
                // null.
                if(!ThreadEx.Sleep(10))
                    return  null;
            }
        }
        catch(Throwable e)
        {
            throw e;
        }

        return  null;
    }

    public  static  ANMessage   recvMsg   (ANLink link, ANAddress remoteAddr, byte[] btIdMsg)
    {
        return  recvMsg(link, remoteAddr, btIdMsg, TIME_CONNECTOUT);
    }

}
