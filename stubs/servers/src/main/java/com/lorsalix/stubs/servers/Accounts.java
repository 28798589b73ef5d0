/*
 * Stand-in part: the accounts that the account server (AccountServer) and the logic server
 * (LogicServer) keep while the program runs, in memory only. As on the real servers, an account
 * is known by the MD5 of its name and checked by the MD5 of its password; the plain name and
 * password never reach the server.
 */
package com.lorsalix.stubs.servers;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Accounts
{
    /**
     * How long a verification code stays valid.
     */
    public static final long CODE_LIFETIME = 10 * 60 * 1000;

    /**
     * What a verification code confirms.
     */
    public enum PENDING
    {
        BIND_PHONE,         // bind the phone number in value, or unbind when value is ""
        BIND_MAIL,          // the same for the mail address
        RESET_BY_PHONE,     // set the password hash in value (hex)
        RESET_BY_MAIL
    }

    public static class Pending
    {
        public String m_strValue;
        public String m_strCode;
        public long   m_lExpires;
    }

    public static class Account
    {
        public byte[]   m_pwd;                          // MD5 of the password
        public int      m_nId;                          // account id, the base of the invite code
        public String   m_strPhone;                     // bound phone number, null if none
        public String   m_strMail;                      // bound mail address, null if none
        public byte[]   m_pubkey;                       // public key, null until bound
        public byte[]   m_prikey;                       // private key, null until bound
        public Integer  m_nInviterId;                   // id whose invite code this account used
        public int      m_nInvitedCount;                // accounts that used this account's code
        public final TreeMap<String, byte[]> m_mapKV = new TreeMap<>();   // key bytes as ISO-8859-1
        public final Map<PENDING, Pending>   m_mapPending = new HashMap<>();
    }

    private final Map<String, Account>  m_mapAccounts = new HashMap<>();
    private final Random                m_random = new Random();
    private int                         m_nNextId = 1;
    private String                      m_strLastCode;

    public static String hex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        if(data != null)
            for(byte b : data)
                sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * The account with this name hash, null if none.
     */
    public synchronized Account get(byte[] acc)
    {
        return m_mapAccounts.get(hex(acc));
    }

    public synchronized Account getById(int nId)
    {
        for(Account a : m_mapAccounts.values())
            if(a.m_nId == nId)
                return a;
        return null;
    }

    /**
     * A new account, or null if the name hash is taken.
     */
    public synchronized Account create(byte[] acc, byte[] pwd)
    {
        if(m_mapAccounts.containsKey(hex(acc)))
            return null;
        Account a = new Account();
        a.m_pwd = pwd;
        a.m_nId = m_nNextId++;
        m_mapAccounts.put(hex(acc), a);
        return a;
    }

    /**
     * The account, if any, other than except that has this phone number (or mail address) bound.
     */
    public synchronized boolean isBound(String strValue, boolean bPhone, Account except)
    {
        for(Account a : m_mapAccounts.values())
        {
            if(a == except)
                continue;
            if(strValue.equalsIgnoreCase(bPhone ? a.m_strPhone : a.m_strMail))
                return true;
        }
        return false;
    }

    /**
     * Makes a new code for what, prints it where a real server would send the SMS or the mail, and
     * keeps it with its value until it is used or expires.
     */
    public synchronized void sendCode(Account a, PENDING what, String strValue, String strTo)
    {
        Pending p = new Pending();
        p.m_strValue = strValue;
        p.m_strCode = String.format("%06d", m_random.nextInt(1000000));
        p.m_lExpires = System.currentTimeMillis() + CODE_LIFETIME;
        a.m_mapPending.put(what, p);
        m_strLastCode = p.m_strCode;
        System.out.println("[AccSvr] verification code " + p.m_strCode + " to " + strTo + " (" + what + ")");
    }

    /**
     * The status of a code given for what: ErrorCode.OK (the pending value is returned in
     * result[0] and the code is used up), OVERTIME or INVALID_PARAM (no such code).
     */
    public synchronized short useCode(Account a, PENDING what, String strCode, String[] result)
    {
        Pending p = a.m_mapPending.get(what);
        if(p == null || !p.m_strCode.equals(strCode))
            return Status.INVALID_PARAM;
        a.m_mapPending.remove(what);
        if(System.currentTimeMillis() > p.m_lExpires)
            return Status.OVERTIME;
        result[0] = p.m_strValue;
        return Status.OK;
    }

    /**
     * The last verification code sent, for a test that runs the servers in its own JVM.
     */
    public synchronized String getLastCode()
    {
        return m_strLastCode;
    }
}
