/*
 * Stand-in for the account server ("AccSvr", pref strAccSvrAddr): sign-up and sign-in, password
 * change and reset, binding and unbinding of a phone number and a mail address, the account's
 * public/private key pair (UserKeyCheck), its id (the invite code of SettingInviteFriendAct) and
 * the key-value store of the anti-theft commands (NetworkDriver Set/Get/Del/EnumKey). It is a
 * plain sign-in service that lets the app's code run: it keeps accounts in memory while it runs
 * and does what each message asks, no more. Sign-out sends nothing (UserSharedPrefs.doSignout is
 * local). Where a real server would send an SMS or a mail, it prints the verification code.
 *
 * Every request is [u8 id][bytes8 MD5(account)] and mostly [bytes8 MD5(password)], then its own
 * fields; every reply is [u8 id+1][bytes8 MD5(account)][i16 status] and its own fields, except
 * the key enumeration reply (see enumKey). The layouts and status codes are those NetworkDriver
 * writes and reads.
 */
package com.lorsalix.stubs.servers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AccountServer extends UdpServer
{
    public static final int ACCSVR_SIGNUP                       = 0x01;
    public static final int ACCSVR_BIND_PHONENUMBER             = 0x03;
    public static final int ACCSVR_VERIFY_PHONENUMBER           = 0x05;
    public static final int ACCSVR_BIND_MAILADDRESS             = 0x07;
    public static final int ACCSVR_VERIFY_MAILADDRESS           = 0x09;
    public static final int ACCSVR_UPDATE_PASSWORD              = 0x0F;
    public static final int ACCSVR_CHECK                        = 0x11;
    public static final int ACCSVR_BIND_PUBLICKEY               = 0x1D;
    public static final int ACCSVR_REQUEST_PUBLICKEY            = 0x1F;
    public static final int ACCSVR_BIND_PRIVATEKEY              = 0x21;
    public static final int ACCSVR_REQUEST_PRIVATEKEY           = 0x23;
    public static final int ACCSVR_REQUEST_PHONENUMBER          = 0x25;
    public static final int ACCSVR_PRERESET_PASSWORD            = 0x27;
    public static final int ACCSVR_RESET_PASSWORD               = 0x29;
    public static final int ACCSVR_REQUEST_HALFANONYMOUS_PHONE  = 0x2B;
    public static final int ACCSVR_SET_KV                       = 0xB5;
    public static final int ACCSVR_GET_KV                       = 0xB7;
    public static final int ACCSVR_DEL_KV                       = 0xB9;
    public static final int ACCSVR_REQUEST_MAILADDRESS          = 0xBB;
    public static final int ACCSVR_PRERESET_PASSWORD_BYMAIL     = 0xBD;
    public static final int ACCSVR_RESET_PASSWORD_BYMAIL        = 0xBF;
    public static final int ACCSVR_REQUEST_HALFANONYMOUS_MAIL   = 0xC1;
    public static final int ACCSVR_ENUM_KV                      = 0xC3;
    public static final int ACCSVR_REQUSET_ACCOUNT_ID           = 0xCD;

    private final Accounts m_accounts;

    public AccountServer(Accounts accounts)
    {
        super("AccSvr");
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
                // A request cut short: its fields are not all there.
                log(String.format("0x%02X: %s", nId, e.getMessage()));
                reply = status(nId, acc, Status.INVALID_PARAM);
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
        switch(nId)
        {
            case ACCSVR_SIGNUP:                         return signup(msg, nId, acc);
            case ACCSVR_CHECK:                          return signin(msg, nId, acc);
            case ACCSVR_UPDATE_PASSWORD:                return changePassword(msg, nId, acc);
            case ACCSVR_BIND_PHONENUMBER:               return bind(msg, nId, acc, true);
            case ACCSVR_BIND_MAILADDRESS:               return bind(msg, nId, acc, false);
            case ACCSVR_VERIFY_PHONENUMBER:             return verifyBind(msg, nId, acc, true);
            case ACCSVR_VERIFY_MAILADDRESS:             return verifyBind(msg, nId, acc, false);
            case ACCSVR_REQUEST_PHONENUMBER:            return requestContact(msg, nId, acc, true);
            case ACCSVR_REQUEST_MAILADDRESS:            return requestContact(msg, nId, acc, false);
            case ACCSVR_REQUEST_HALFANONYMOUS_PHONE:    return requestMasked(nId, acc, true);
            case ACCSVR_REQUEST_HALFANONYMOUS_MAIL:     return requestMasked(nId, acc, false);
            case ACCSVR_PRERESET_PASSWORD:              return preresetPassword(msg, nId, acc, true);
            case ACCSVR_PRERESET_PASSWORD_BYMAIL:       return preresetPassword(msg, nId, acc, false);
            case ACCSVR_RESET_PASSWORD:                 return resetPassword(msg, nId, acc, true);
            case ACCSVR_RESET_PASSWORD_BYMAIL:          return resetPassword(msg, nId, acc, false);
            case ACCSVR_BIND_PUBLICKEY:                 return bindKey(msg, nId, acc, true);
            case ACCSVR_BIND_PRIVATEKEY:                return bindKey(msg, nId, acc, false);
            case ACCSVR_REQUEST_PUBLICKEY:              return requestKey(msg, nId, acc, true);
            case ACCSVR_REQUEST_PRIVATEKEY:             return requestKey(msg, nId, acc, false);
            case ACCSVR_REQUSET_ACCOUNT_ID:             return requestAccountId(msg, nId, acc);
            case ACCSVR_SET_KV:                         return setKV(msg, nId, acc);
            case ACCSVR_GET_KV:                         return getKV(msg, nId, acc);
            case ACCSVR_DEL_KV:                         return delKV(msg, nId, acc);
            case ACCSVR_ENUM_KV:                        return enumKV(msg, nId, acc);
            default:                                    return null;
        }
    }

    // ---- sign-up, sign-in, password ----
    private Msg signup(Msg msg, int nId, byte[] acc)
    {
        byte[] pwd = msg.popBytes8();
        Accounts.Account a = m_accounts.create(acc, pwd);
        log("sign-up " + shortHex(acc) + (a == null ? ": account exists" : ": id " + a.m_nId));
        return status(nId, acc, a == null ? Status.REPEAT_ACCOUNT : Status.OK);
    }

    /**
     * Sign-in answers TRUE (1), not OK, and FALSE (0) for a wrong password.
     */
    private Msg signin(Msg msg, int nId, byte[] acc)
    {
        byte[] pwd = msg.popBytes8();
        Accounts.Account a = m_accounts.get(acc);
        short sStatus = a == null ? Status.INVALID_ACCOUNT : Arrays.equals(a.m_pwd, pwd) ? Status.TRUE : Status.FALSE;
        log("sign-in " + shortHex(acc) + ": " + sStatus);
        return status(nId, acc, sStatus);
    }

    private Msg changePassword(Msg msg, int nId, byte[] acc)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        byte[] pwdNew = msg.popBytes8();
        if(a != null)
        {
            if(pwdNew == null)
                return status(nId, acc, Status.INVALID_PARAM);
            a.m_pwd = pwdNew;
            log("password changed " + shortHex(acc));
        }
        return status(nId, acc, status[0]);
    }

    /**
     * [bytes8 MD5(new password)]: sends a code to the bound phone (or mail) that confirms the new
     * password.
     */
    private Msg preresetPassword(Msg msg, int nId, byte[] acc, boolean bPhone)
    {
        byte[] pwdNew = msg.popBytes8();
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
            return status(nId, acc, Status.INVALID_ACCOUNT);
        if(pwdNew == null)
            return status(nId, acc, Status.INVALID_PARAM);
        String strTo = bPhone ? a.m_strPhone : a.m_strMail;
        if(strTo == null)
            return status(nId, acc, bPhone ? Status.NOBINDED_PHONENUMBER : Status.NOBINDED_MAILADDRESS);
        m_accounts.sendCode(a, bPhone ? Accounts.PENDING.RESET_BY_PHONE : Accounts.PENDING.RESET_BY_MAIL, Accounts.hex(pwdNew), strTo);
        return status(nId, acc, Status.OK);
    }

    /**
     * [str8 code], account only: sets the password sent with the code.
     */
    private Msg resetPassword(Msg msg, int nId, byte[] acc, boolean bPhone)
    {
        String strCode = msg.popString8();
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
            return status(nId, acc, Status.INVALID_ACCOUNT);
        String[] value = new String[1];
        short sStatus = m_accounts.useCode(a, bPhone ? Accounts.PENDING.RESET_BY_PHONE : Accounts.PENDING.RESET_BY_MAIL, strCode, value);
        if(sStatus == Status.OK)
        {
            a.m_pwd = unhex(value[0]);
            log("password reset " + shortHex(acc));
        }
        return status(nId, acc, sStatus);
    }

    // ---- phone number and mail address ----
    /**
     * [str8 phone or mail]: sends a code that confirms binding it; "" sends a code to the one bound
     * that confirms unbinding it.
     */
    private Msg bind(Msg msg, int nId, byte[] acc, boolean bPhone)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        String strValue = msg.popString8().trim();
        if(a == null)
            return status(nId, acc, status[0]);

        Accounts.PENDING what = bPhone ? Accounts.PENDING.BIND_PHONE : Accounts.PENDING.BIND_MAIL;
        String strBound = bPhone ? a.m_strPhone : a.m_strMail;
        if(strValue.isEmpty())
        {
            if(strBound == null)
                return status(nId, acc, bPhone ? Status.NOBINDED_PHONENUMBER : Status.NOBINDED_MAILADDRESS);
            m_accounts.sendCode(a, what, "", strBound);
            return status(nId, acc, Status.OK);
        }

        if(!(bPhone ? strValue.matches("\\+?[0-9]{5,20}") : strValue.matches("[^@\\s]+@[^@\\s]+")))
            return status(nId, acc, Status.INVALID_PARAM);
        if(strValue.equalsIgnoreCase(strBound) || m_accounts.isBound(strValue, bPhone, a))
            return status(nId, acc, bPhone ? Status.REPEAT_PHONENUMBER : Status.REPEAT_MAILADDRESS);
        m_accounts.sendCode(a, what, strValue, strValue);
        return status(nId, acc, Status.OK);
    }

    /**
     * [str8 code]: binds (or unbinds) what the code was sent for.
     */
    private Msg verifyBind(Msg msg, int nId, byte[] acc, boolean bPhone)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        String strCode = msg.popString8();
        if(a == null)
            return status(nId, acc, status[0]);

        String[] value = new String[1];
        short sStatus = m_accounts.useCode(a, bPhone ? Accounts.PENDING.BIND_PHONE : Accounts.PENDING.BIND_MAIL, strCode, value);
        if(sStatus != Status.OK)
            return status(nId, acc, sStatus);

        String strNew = value[0].isEmpty() ? null : value[0];
        if(strNew != null && m_accounts.isBound(strNew, bPhone, a))
            return status(nId, acc, bPhone ? Status.REPEAT_PHONENUMBER : Status.REPEAT_MAILADDRESS);
        if(bPhone)
            a.m_strPhone = strNew;
        else
            a.m_strMail = strNew;
        log((bPhone ? "phone " : "mail ") + (strNew == null ? "unbound " : strNew + " bound to ") + shortHex(acc));
        return status(nId, acc, Status.OK);
    }

    /**
     * Reply: [str8 phone or mail] when OK.
     */
    private Msg requestContact(Msg msg, int nId, byte[] acc, boolean bPhone)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        if(a == null)
            return status(nId, acc, status[0]);
        String strValue = bPhone ? a.m_strPhone : a.m_strMail;
        if(strValue == null)
            return status(nId, acc, Status.NOT_EXIST);
        return status(nId, acc, Status.OK).push8(strValue);
    }

    /**
     * Account only. Reply: [str8 masked phone or mail] when OK; the app stores "NotExist" on
     * NOT_EXIST.
     */
    private Msg requestMasked(int nId, byte[] acc, boolean bPhone)
    {
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
            return status(nId, acc, Status.INVALID_ACCOUNT);
        String strValue = bPhone ? a.m_strPhone : a.m_strMail;
        if(strValue == null)
            return status(nId, acc, Status.NOT_EXIST);
        return status(nId, acc, Status.OK).push8(bPhone ? maskPhone(strValue) : maskMail(strValue));
    }

    /**
     * "13812345678" gives "138****5678".
     */
    private static String maskPhone(String strPhone)
    {
        if(strPhone.length() < 7)
            return strPhone;
        return strPhone.substring(0, 3) + "****" + strPhone.substring(strPhone.length() - 4);
    }

    /**
     * "someone@example.com" gives "som***@example.com".
     */
    private static String maskMail(String strMail)
    {
        int nAt = strMail.indexOf('@');
        if(nAt <= 0)
            return strMail;
        return strMail.substring(0, Math.min(3, Math.max(1, nAt / 2))) + "***" + strMail.substring(nAt);
    }

    // ---- keys and account id ----
    /**
     * [bytes8 public key] or [bytes16 private key]. A key once bound stays: binding again answers
     * CONTENT_REPEAT, which the app takes as bound.
     */
    private Msg bindKey(Msg msg, int nId, byte[] acc, boolean bPublic)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        byte[] key = bPublic ? msg.popBytes8() : msg.popBytes16();
        if(a == null)
            return status(nId, acc, status[0]);
        if(key == null)
            return status(nId, acc, Status.INVALID_PARAM);
        if((bPublic ? a.m_pubkey : a.m_prikey) != null)
            return status(nId, acc, Status.CONTENT_REPEAT);
        if(bPublic)
            a.m_pubkey = key;
        else
            a.m_prikey = key;
        log((bPublic ? "public" : "private") + " key bound (" + key.length + " bytes) " + shortHex(acc));
        return status(nId, acc, Status.OK);
    }

    /**
     * Reply: [bytes8 public key] or [bytes16 private key] when OK. The app sends both requests at
     * once and reads the public key reply first; they are answered in the order they come.
     */
    private Msg requestKey(Msg msg, int nId, byte[] acc, boolean bPublic)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        if(a == null)
            return status(nId, acc, status[0]);
        byte[] key = bPublic ? a.m_pubkey : a.m_prikey;
        if(key == null)
            return status(nId, acc, Status.NOT_EXIST);
        Msg reply = status(nId, acc, Status.OK);
        return bPublic ? reply.push8(key) : reply.push16(key);
    }

    /**
     * Reply: [i32 account id] when OK; the app makes the invite code from it.
     */
    private Msg requestAccountId(Msg msg, int nId, byte[] acc)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        if(a == null)
            return status(nId, acc, status[0]);
        return status(nId, acc, Status.OK).push(a.m_nId);
    }

    // ---- key-value store ----
    /**
     * [bytes8 key][bytes8 value]
     */
    private Msg setKV(Msg msg, int nId, byte[] acc)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        byte[] key = msg.popBytes8();
        byte[] value = msg.popBytes8();
        if(a == null)
            return status(nId, acc, status[0]);
        if(key == null || value == null)
            return status(nId, acc, Status.INVALID_PARAM);
        a.m_mapKV.put(keyString(key), value);
        log("set " + keyString(key) + " = " + new String(value, StandardCharsets.UTF_8));
        return status(nId, acc, Status.OK);
    }

    /**
     * [bytes8 key]. Reply: [bytes8 key][bytes8 value] when OK.
     */
    private Msg getKV(Msg msg, int nId, byte[] acc)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        byte[] key = msg.popBytes8();
        if(a == null)
            return status(nId, acc, status[0]);
        byte[] value = key == null ? null : a.m_mapKV.get(keyString(key));
        if(value == null)
            return status(nId, acc, Status.NOT_EXIST);
        return status(nId, acc, Status.OK).push8(key).push8(value);
    }

    /**
     * [bytes8 key]
     */
    private Msg delKV(Msg msg, int nId, byte[] acc)
    {
        short[] status = new short[1];
        Accounts.Account a = auth(msg, acc, status);
        byte[] key = msg.popBytes8();
        if(a == null)
            return status(nId, acc, status[0]);
        if(key == null || a.m_mapKV.remove(keyString(key)) == null)
            return status(nId, acc, Status.NOT_EXIST);
        return status(nId, acc, Status.OK);
    }

    /**
     * [bytes8 symbols][bool begin][bool end]: the keys that start with symbols (begin), end with
     * them (end), both, or contain them (neither), in key order.
     * Reply: [bytes8 acc][bytes8 pwd][bool begin][bool end][i16 status], then [i32 n][n x bytes8
     * key] when OK.
     */
    private Msg enumKV(Msg msg, int nId, byte[] acc)
    {
        byte[] pwd = msg.popBytes8();
        byte[] symbols = msg.popBytes8();
        boolean bBegin = msg.popBoolean();
        boolean bEnd = msg.popBoolean();

        Msg reply = new Msg(nId + 1).push8(acc).push8(pwd).push(bBegin).push(bEnd);
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
            return reply.push(Status.INVALID_ACCOUNT);
        if(!Arrays.equals(a.m_pwd, pwd))
            return reply.push(Status.PASSWORD_ERROR);
        if(symbols == null)
            return reply.push(Status.INVALID_PARAM);

        String strSymbols = keyString(symbols);
        List<String> keys = new ArrayList<>();
        for(Map.Entry<String, byte[]> e : a.m_mapKV.entrySet())
        {
            String strKey = e.getKey();
            boolean bMatch;
            if(bBegin || bEnd)
                bMatch = (!bBegin || strKey.startsWith(strSymbols)) && (!bEnd || strKey.endsWith(strSymbols));
            else
                bMatch = strKey.contains(strSymbols);
            if(bMatch)
                keys.add(strKey);
        }

        reply.push(Status.OK).push(keys.size());
        for(String strKey : keys)
            reply.push8(strKey.getBytes(StandardCharsets.ISO_8859_1));
        return reply;
    }

    // ---- helpers ----
    /**
     * Reads [bytes8 MD5(password)] and returns the account if it matches; otherwise null, with
     * INVALID_ACCOUNT or PASSWORD_ERROR in status[0]. status[0] is OK for a match.
     */
    private Accounts.Account auth(Msg msg, byte[] acc, short[] status)
    {
        byte[] pwd = msg.popBytes8();
        Accounts.Account a = m_accounts.get(acc);
        if(a == null)
        {
            status[0] = Status.INVALID_ACCOUNT;
            return null;
        }
        if(!Arrays.equals(a.m_pwd, pwd))
        {
            status[0] = Status.PASSWORD_ERROR;
            return null;
        }
        status[0] = Status.OK;
        return a;
    }

    static Msg status(int nId, byte[] acc, short sStatus)
    {
        return new Msg(nId + 1).push8(acc).push(sStatus);
    }

    /**
     * Keys are compared byte by byte: one char a byte.
     */
    private static String keyString(byte[] key)
    {
        return new String(key, StandardCharsets.ISO_8859_1);
    }

    static String shortHex(byte[] acc)
    {
        String strHex = Accounts.hex(acc);
        return strHex.length() > 8 ? strHex.substring(0, 8) : strHex;
    }

    private static byte[] unhex(String strHex)
    {
        byte[] data = new byte[strHex.length() / 2];
        for(int i = 0; i < data.length; i++)
            data[i] = (byte)Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
