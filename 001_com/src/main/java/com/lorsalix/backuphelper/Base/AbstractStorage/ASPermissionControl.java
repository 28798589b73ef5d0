package com.lorsalix.backuphelper.Base.AbstractStorage;

import com.lorsalix.backuphelper.Base.Algo.AlgoCompare;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Grants one AS instance at a time the right to work on a storage root shared with others (cloud
 * or server). The holder is recorded in a permission file at the root: its UUID and the time of
 * its last update. Sessions of the same AS share one grant; the grant is taken by writing the
 * record, waiting nDelayTime and checking the record is still ours, and kept by rewriting the
 * time every nUpdateInterval. A record not updated within its expire time may be taken by another.
 */
public class ASPermissionControl
{
    public static final String      PERMISSION_FILE_NAME    = ".ASPermission";                     // 根目录下的权限文件

    private static final Object                             s_lock      = new Object();
    private static final IdentityHashMap<AS, byte[]>        s_mapUuid   = new IdentityHashMap<>();  // 每个 AS 的 UUID
    private static final ArrayList<Holder>                  s_listHolder= new ArrayList<>();        // 已取得的权限

    /**
     * Returns true when the session may work: its AS already holds the root, or takes it now.
     * Taking it blocks for nDelayTime. A null or uninitialised session gets false.
     */
    public static boolean requestPermission(ASSession session)
    {
        if(session == null || !session.isInitialized())
            return false;

        synchronized(s_lock)
        {
            Holder holder = findHolder(session);
            if(holder != null)
            {
                synchronized(holder.listSession)
                {
                    if(!holder.listSession.contains(session))
                        holder.listSession.add(session);
                }
                session.setPermissionState(ASSession.STATE_PERMISSION.ALLOW);
                return true;
            }

            releaseASPermission(session);
            holder = acquire(session);
            if(holder == null)
            {
                session.setPermissionState(ASSession.STATE_PERMISSION.REFUSE);
                return false;
            }

            holder.listSession.add(session);
            s_listHolder.add(holder);
            holder.thread.start();
            session.setPermissionState(ASSession.STATE_PERMISSION.ALLOW);
            return true;
        }
    }

    /**
     * Returns false if the session holds no grant. The last session of an AS to release gives the
     * root up: the record is marked expired so others may take it at once.
     */
    public static boolean releaseASPermission(ASSession session)
    {
        if(session == null)
            return false;

        Holder holder;
        synchronized(s_lock)
        {
            holder = null;
            for(Holder temp : s_listHolder)
            {
                if(temp.listSession.contains(session))
                {
                    holder = temp;
                    break;
                }
            }
            if(holder == null)
                return false;

            synchronized(holder.listSession)
            {
                holder.listSession.remove(session);
                if(!holder.listSession.isEmpty())
                    return true;
            }

            s_listHolder.remove(holder);
        }

        holder.thread.interrupt();
        holder.thread.Join();

        synchronized(s_lock)
        {
            // 只有记录仍是自己的才标记为过期
            ASPermission permission = readPermission(holder.sessionFile);
            if(!holder.bLost && findHolder(holder.sessionFile) == null && permission != null && AlgoCompare.equalsBytes(permission.getUUid(), holder.btUuid))
            {
                if(!writePermission(holder.sessionFile, holder.btUuid, -1))
                    Lg.e("ASPermissionControl::releaseASPermission(): write permission file fail");
            }
            holder.sessionFile.getAS().releaseSession(holder.sessionFile);
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // 内部方法
    //---------------------------------------------------------------------------------------------
    private static Holder findHolder(ASSession session)
    {
        for(Holder temp : s_listHolder)
        {
            if(!temp.bLost && temp.as == session.getAS() && sameTarget(temp.sessionFile.getDesc(), session.getDesc()))
                return temp;
        }
        return null;
    }

    private static boolean sameTarget(ASSessionDesc desc1, ASSessionDesc desc2)
    {
        return desc1.method == desc2.method
                && desc1.strRootPath.equals(desc2.strRootPath)
                && desc1.serveraddr.toString().equals(desc2.serveraddr.toString());
    }

    private static byte[] getUuid(AS as)
    {
        byte[] btUuid = s_mapUuid.get(as);
        if(btUuid == null)
        {
            UUID uuid = UUID.randomUUID();
            btUuid = new byte[16];
            long lMost = uuid.getMostSignificantBits();
            long lLeast = uuid.getLeastSignificantBits();
            for(int n = 0; n < 8; n++)
            {
                btUuid[n]       = (byte)(lMost >>> (56 - n * 8));
                btUuid[n + 8]   = (byte)(lLeast >>> (56 - n * 8));
            }
            s_mapUuid.put(as, btUuid);
        }
        return btUuid;
    }

    // 写入自己的记录, 等待 nDelayTime 后确认记录仍是自己的
    private static Holder acquire(ASSession session)
    {
        ASSessionDesc desc = session.getDesc().clone();
        if(desc == null)
            return null;
        desc.bCheekPermission = false;
        // The record is a share file (openFile): its existence is asked under the same name.
        desc.bShare = true;

        ASSession sessionFile = session.getAS().createSession(desc);
        if(sessionFile == null)
        {
            Lg.e("ASPermissionControl::acquire(): create session fail");
            return null;
        }

        byte[] btUuid = getUuid(session.getAS());
        boolean bSuccess = false;
        do
        {
            if(!sessionFile.begin(false))
                break;

            AtomicBoolean bExist = new AtomicBoolean(false);
            if(!sessionFile.existFile(PERMISSION_FILE_NAME, bExist))
                break;

            ASPermission permission = new ASPermission();
            long lCurrentTime = permission.getCurrentTime(sessionFile);
            if(lCurrentTime < 0)
                break;

            if(bExist.get())
            {
                permission = readPermission(sessionFile);
                if(permission == null)
                    break;
                // 别人持有且未过期
                if(!AlgoCompare.equalsBytes(permission.getUUid(), btUuid) && !permission.IsExpir(lCurrentTime))
                    break;
            }

            if(!writePermission(sessionFile, btUuid, lCurrentTime))
                break;

            if(!ThreadEx.Sleep(ASPermissionData.nDelayTime))
                break;

            // 等待期间被别人改写则失败
            permission = readPermission(sessionFile);
            if(permission == null || !AlgoCompare.equalsBytes(permission.getUUid(), btUuid))
                break;

            lCurrentTime = permission.getCurrentTime(sessionFile);
            if(lCurrentTime < 0 || !writePermission(sessionFile, btUuid, lCurrentTime))
                break;

            bSuccess = true;
        } while(false);

        if(!bSuccess)
        {
            session.getAS().releaseSession(sessionFile);
            return null;
        }

        Holder holder = new Holder();
        holder.as           = session.getAS();
        holder.btUuid       = btUuid;
        holder.sessionFile  = sessionFile;
        holder.thread       = new UpdateThread(holder);
        return holder;
    }

    // 读出权限文件, 失败返回 null
    private static ASPermission readPermission(ASSession sessionFile)
    {
        ASFile file = openFile(sessionFile);
        if(file == null)
            return null;

        ASPermission permission = new ASPermission();
        boolean bRead = permission.refreshInfo(file);
        file.close();
        return bRead ? permission : null;
    }

    private static boolean writePermission(ASSession sessionFile, byte[] btUuid, long lAuthorizationTime)
    {
        ASFile file = openFile(sessionFile);
        if(file == null)
            return false;

        ASPermission permission = new ASPermission();
        permission.setUUid(btUuid.clone());
        permission.setAuthorizationTime(lAuthorizationTime);
        boolean bWrite = permission.commit(file);
        file.close();
        return bWrite;
    }

    private static ASFile openFile(ASSession sessionFile)
    {
        ASFileDesc descFile = new ASFileDesc();
        descFile.reset();
        descFile.strFileName    = PERMISSION_FILE_NAME;
        descFile.bShare         = true;
        return sessionFile.open(descFile);
    }

    // 设置持有者所有会话的权限状态
    private static void setState(Holder holder, ASSession.STATE_PERMISSION state)
    {
        synchronized(holder.listSession)
        {
            for(ASSession session : holder.listSession)
                session.setPermissionState(state);
        }
    }

    //---------------------------------------------------------------------------------------------
    // 内部类
    //---------------------------------------------------------------------------------------------
    private static class Holder
    {
        public AS                       as;
        public byte[]                   btUuid;
        public ASSession                sessionFile;                            // 读写权限文件用的会话
        public ArrayList<ASSession>     listSession     = new ArrayList<>();    // 共用此权限的会话
        public UpdateThread             thread;
        public volatile boolean         bLost           = false;                // 记录已被别人改写
    }

    // 每 nUpdateInterval 更新一次时间; 更新失败时状态为 UNKNOW, 记录被别人改写时为 REFUSE
    private static class UpdateThread extends ThreadEx
    {
        private Holder m_holder;

        public UpdateThread(Holder holder)
        {
            super("ASPermissionUpdate");
            m_holder = holder;
        }

        @Override
        public void run()
        {
            while(ThreadEx.Sleep(ASPermissionData.nUpdateInterval))
            {
                ASPermission permission = readPermission(m_holder.sessionFile);
                if(permission == null)
                {
                    setState(m_holder, ASSession.STATE_PERMISSION.UNKNOW);
                    continue;
                }

                if(!AlgoCompare.equalsBytes(permission.getUUid(), m_holder.btUuid))
                {
                    Lg.e("ASPermissionControl: permission taken by another");
                    m_holder.bLost = true;
                    setState(m_holder, ASSession.STATE_PERMISSION.REFUSE);
                    break;
                }

                long lCurrentTime = permission.getCurrentTime(m_holder.sessionFile);
                if(lCurrentTime >= 0 && writePermission(m_holder.sessionFile, m_holder.btUuid, lCurrentTime))
                    setState(m_holder, ASSession.STATE_PERMISSION.ALLOW);
                else
                    setState(m_holder, ASSession.STATE_PERMISSION.UNKNOW);
            }
        }
    }
}
