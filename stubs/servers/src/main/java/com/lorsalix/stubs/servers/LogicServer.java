/*
 * Stand-in for the logic server ("LogicSvr", pref setLogicAddr), which keeps the invitations of
 * SettingInviteFriendAct (NetworkDriver.uploadAccountID, requestInvationDesc,
 * requestAccountUsedItem) for the accounts of the account server stand-in.
 *
 * Requests are [u8 id][bytes8 MD5(account)][bytes8 MD5(password)] and their fields, replies
 * [u8 id+1][bytes8 MD5(account)][i16 status] and theirs:
 *   0x51 use an invite code: [i32 inviter's account id]          -> 0x52
 *   0x53 invitation count                                         -> 0x54 [i32 accounts invited]
 *   0x57 used item: [i32 used flag][i32 item id]                  -> 0x58 [i32 flag][i32 item]
 *        [i32 1 if the account has used an invite code (item 1, the traffic it receives), else 0]
 */
package com.lorsalix.stubs.servers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogicServer extends UdpServer
{
    public static final int LOGICSVR_USE_INVATION_CODE      = 0x51;
    public static final int LOGICSVR_REQUEST_INVATION_DESC  = 0x53;
    public static final int LOGICSVR_REQUEST_USED_ITEM      = 0x57;

    /**
     * The item 0x57 asks about: the traffic an account receives for using an invite code.
     */
    public static final int ITEM_RECEIVE_TRAFFIC = 1;

    private final Accounts m_accounts;

    public LogicServer(Accounts accounts)
    {
        super("LogicSvr");
        m_accounts = accounts;
    }

    @Override
    protected List<byte[]> handle(Msg msg, int nId)
    {
        byte[] acc = msg.popBytes8();
        Msg reply;
        synchronized(m_accounts)
        {
            try
            {
                reply = answer(msg, nId, acc);
            }
            catch(IllegalStateException e)
            {
                log(String.format("0x%02X: %s", nId, e.getMessage()));
                reply = AccountServer.status(nId, acc, Status.INVALID_PARAM);
            }
        }
        if(reply == null)
        {
            log(String.format("unknown request 0x%02X", nId));
            return Collections.emptyList();
        }
        return Collections.singletonList(reply.toBytes());
    }

    private Msg answer(Msg msg, int nId, byte[] acc)
    {
        if(nId != LOGICSVR_USE_INVATION_CODE && nId != LOGICSVR_REQUEST_INVATION_DESC && nId != LOGICSVR_REQUEST_USED_ITEM)
            return null;

        byte[] pwd = msg.popBytes8();
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
            return AccountServer.status(nId, acc, Status.INVALID_ACCOUNT);
        if(!Arrays.equals(a.m_pwd, pwd))
            return AccountServer.status(nId, acc, Status.PASSWORD_ERROR);

        switch(nId)
        {
            case LOGICSVR_USE_INVATION_CODE:
            {
                // An account uses one code once, not its own, and only with a phone bound.
                int nInviterId = msg.popInt();
                Accounts.Account inviter = m_accounts.getById(nInviterId);
                short sStatus;
                if(inviter == null || inviter == a)
                    sStatus = Status.INVALID_PARAM;
                else if(a.m_strPhone == null)
                    sStatus = Status.NOBINDED_PHONENUMBER;
                else if(a.m_nInviterId != null)
                    sStatus = Status.CONTENT_REPEAT;
                else
                {
                    a.m_nInviterId = nInviterId;
                    inviter.m_nInvitedCount++;
                    sStatus = Status.OK;
                }
                log("invite code of id " + nInviterId + " used by " + AccountServer.shortHex(acc) + ": " + sStatus);
                return AccountServer.status(nId, acc, sStatus);
            }
            case LOGICSVR_REQUEST_INVATION_DESC:
                return AccountServer.status(nId, acc, Status.OK).push(a.m_nInvitedCount);
            default:
            {
                int nUsedFlag = msg.popInt();
                int nItemId = msg.popInt();
                boolean bUsed = nItemId == ITEM_RECEIVE_TRAFFIC && a.m_nInviterId != null;
                return AccountServer.status(nId, acc, Status.OK).push(nUsedFlag).push(nItemId).push(bUsed ? 1 : 0);
            }
        }
    }
}
