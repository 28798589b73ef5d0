/*
 * Stand-in for the UBS server ("UBSSvr", pref strUBSSvrAddr), which signs the cloud-storage
 * requests of SignatureMgr. The answer for a canonical string is the query string that
 * OssSignature.query makes: "OSSAccessKeyId=...&Expires=...&Signature=...".
 *   0x33 [str16 canonical]                                      -> 0x34 [str16 signature]
 *   0x35                                                        -> 0x36 [str8 access key id]
 *   0x37 [i16 sn][i16 count][i16 bytes][count x str16 canonical] -> 0x38 [i16 sn][i16 count]
 *                                                                  [i16 bytes][count x str16 signature]
 *   0x39 [i16 sn][str16 canonical]                              -> 0x3A [i16 sn][str16 signature]
 * The list reply holds the signatures in the order of the request.
 */
package com.lorsalix.stubs.servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UbsServer extends UdpServer
{
    public static final int UBSSVR_REQUEST_AUTHORIZATION        = 0x33;
    public static final int UBSSVR_REQUEST_PUBLICKEY            = 0x35;
    public static final int UBSSVR_REQUEST_AUTHORIZATION_LIST   = 0x37;
    public static final int UBSSVR_REQUEST_AUTHORIZATION_SN     = 0x39;

    public UbsServer()
    {
        super("UBSSvr");
    }

    @Override
    protected List<byte[]> handle(Msg msg, int nId)
    {
        Msg reply = new Msg(nId + 1);
        switch(nId)
        {
            case UBSSVR_REQUEST_AUTHORIZATION:
            {
                String strCanonical = msg.popString16();
                reply.push16(OssSignature.query(strCanonical));
                log("signed " + strCanonical.replace("\n", "\\n"));
                break;
            }
            case UBSSVR_REQUEST_PUBLICKEY:
                reply.push8(OssSignature.ACCESS_KEY_ID);
                break;
            case UBSSVR_REQUEST_AUTHORIZATION_LIST:
            {
                short sSerialNumber = msg.popShort();
                int nCount = msg.popShort() & 0xFFFF;
                msg.popShort();
                List<String> signatures = new ArrayList<>(nCount);
                int nBytes = 0;
                for(int i = 0; i < nCount; i++)
                {
                    String strSignature = OssSignature.query(msg.popString16());
                    signatures.add(strSignature);
                    nBytes += strSignature.getBytes(StandardCharsets.UTF_8).length + 2;
                }
                reply.push(sSerialNumber).push((short)nCount).push((short)nBytes);
                for(String strSignature : signatures)
                    reply.push16(strSignature);
                log("signed " + nCount + " requests");
                break;
            }
            case UBSSVR_REQUEST_AUTHORIZATION_SN:
            {
                reply.push(msg.popShort());
                String strCanonical = msg.popString16();
                reply.push16(OssSignature.query(strCanonical));
                log("signed " + strCanonical.replace("\n", "\\n"));
                break;
            }
            default:
                log(String.format("unknown request 0x%02X", nId));
                return Collections.emptyList();
        }
        return Collections.singletonList(reply.toBytes());
    }
}
