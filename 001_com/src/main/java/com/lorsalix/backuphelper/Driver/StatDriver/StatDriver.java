/*
 * Gathers usage-statistics records and uploads them to a statistics server from a background
 * thread, keeping unsent records in a local cache file between runs. record() stamps each entry
 * with the current time, adds an Android and app version prefix, and queues it in m_recordWrite.
 * StatCommitThread wakes about every 300 seconds, moves the queued records into m_recordRead,
 * opens one link through NetworkDriver, and drops each record the server acknowledges.
 * AppStateThread checks about once a second whether this app owns the top task and records "open"
 * and "close" events with the elapsed use time. initialize() builds the device identifier, reloads
 * cached records, empties the cache file and starts both threads. release() stops the threads and
 * then saves the pending records.
 */
package com.lorsalix.backuphelper.Driver.StatDriver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class StatDriver extends DriverBase
{
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 常量
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final String                FILE_NAME               = "statlog_cache_file";    // 缓存文件名
    /**
     * load() rejects any file whose first byte is not this value.
     */
    private final byte                  FILE_FLAG               = 20;                       // 缓存文件标志
    /**
     * load() accepts files of this version or lower and rejects newer ones.
     */
    private final byte                  FILE_VERSION            = 1;                        // 缓存文件版本

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 数据结构定义
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private class Record
    {
        private long    lTime;
        private String  type;
        private String  module;
        private String  strText;
        /**
         * Taken from the outer counter when the record is built, including records rebuilt by
         * load(), so every record gets a distinct, increasing number.
         */
        private final long lSeq = m_recordSeq.incrementAndGet();
    }

    private class RecordComparatorByTime implements Comparator<Record>
    {
        @Override
        public int compare(Record r1, Record r2)
        {
            // Orders by time, then by sequence. Two records both at lTime 1000 with lSeq 5 and 6
            // compare as -1, so the tree set keeps both instead of treating them as duplicates.
            if(r1.lTime != r2.lTime)
                return r1.lTime < r2.lTime ? -1 : 1;
            return r1.lSeq < r2.lSeq ? -1 : (r1.lSeq > r2.lSeq ? 1 : 0);
        }
    }

    private class StatCommitThread extends ThreadEx
    {
        /**
         * Set by stopThd(); checked before opening a link, between records and between the 10 ms
         * sleeps.
         */
        private boolean m_bIsStop       = false;

        public StatCommitThread(String strThreadName)
        {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();

            while(m_bIsStop == false)
            {
                do
                {
                    // With nothing queued or pending, no link is opened and the thread goes
                    // straight to waiting.
                    if(m_recordWrite.size() <= 0 && m_recordRead.size() <= 0)
                        break;

                    // These returns end the thread for good, so uploads stop until the driver is
                    // initialized again.
                    if(m_nwdv == null)
                        return;
                    ANLink link =  m_nwdv.createLink();
                    if(link == null)
                        return;
                    if(m_bIsStop)
                    {
                        if(m_nwdv != null)
                            m_nwdv.releaseLink(link);
                        return;
                    }

                    synchronized(m_recordWrite)
                    {
                        // The write lock is held only for the move, so record() callers wait just
                        // for a copy and not for network traffic.
                        m_recordRead.addAll(m_recordWrite.clone());
                        m_recordWrite.clear();
                    }

                    synchronized(m_recordRead)
                    {
                        // Iterating a clone lets delivered records be removed from m_recordRead
                        // without disturbing the iterator; records that fail stay for the next
                        // round.
                        TreeSetEx<Record> records = m_recordRead.clone();
                        Iterator<Record> it = records.iterator();

                        while(it.hasNext())
                        {
                            Record rec = it.next();

                            if(m_bIsStop)
                                break;

                            if(commit(rec, link))
                                m_recordRead.remove(rec);
                        }

                        records.clear();
                    }

                    if(m_nwdv != null)
                        m_nwdv.releaseLink(link);
                } while(false);

                // 30000 sleeps of 10 ms give a pause of about 300 seconds, while the stop flag is
                // still checked every 10 ms; a false return from ThreadEx.Sleep also ends the
                // loop.
                for(int x = 0; x < 30000; x++)
                {
                    if(m_bIsStop == true)
                        break;
                    if(ThreadEx.Sleep(10) == false)
                        stopThd();
                }
            }
        }

        public void stopThd()
        {
            m_bIsStop = true;
        }
    }

    private class AppStateThread extends ThreadEx
    {
        private boolean m_bIsStop               = false;
        /**
         * Starts false, so the first check that finds the app on top records an "open".
         */
        private boolean m_bIsAppForeground      = false;

        public AppStateThread(String strThreadName)
        {
            super(strThreadName);
        }

        @Override
        public void run()
        {
            super.run();

            while(m_bIsStop == false)
            {
                do
                {
                    // A change is detected by comparing with the last seen state. If the app opens
                    // at 1,000,000 ms and leaves the top at 1,060,000 ms, the close record carries
                    // usetime="60000".
                    if(isAppForeground() != m_bIsAppForeground)
                    {
                        m_bIsAppForeground = !m_bIsAppForeground;
                        StringBuilder sb = new StringBuilder();

                        if(m_bIsAppForeground)
                        {
                            m_lLastAppOpenTime = System.currentTimeMillis();
                            sb.append("type=\"open\"");
                        }
                        else
                        {
                            sb.append("type=\"close\"").append(" ");
                            sb.append(String.format("usetime=\"%s\"",System.currentTimeMillis()-m_lLastAppOpenTime));
                        }

                        StatDriver.this.record("msg", "common", sb.toString());
                    }
                } while(false);

                // 100 sleeps of 10 ms make the foreground poll run about once a second.
                for(int x = 0; x < 100; x++)
                {
                    if(ThreadEx.Sleep(10) == false)
                        stopThd();
                    if(m_bIsStop)
                        break;
                }
            }
        }

        public void stopThd()
        {
            m_bIsStop = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 私有成员
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private long                        m_lLastAppOpenTime      = System.currentTimeMillis();
    private final AtomicLong            m_recordSeq             = new AtomicLong();

    private String                      m_strMachineUID;                // 系统生成的唯一手机ID(非IMEI)
    private String                      m_strAccount;                   // 用户帐号(不一定有)

    private String                      m_strAndroidVerison;            // Android版本号
    private String                      m_strAppVersion;                // 应用程序版本号

    /**
     * -1 means not yet read; commit() fetches it on first use and sends 0 while it is still
     * negative.
     */
    private long                        m_lChannelNumber        = -1;   // 分渠道打包标志

    /**
     * New records land here under its own lock; m_recordRead below holds records waiting to be
     * sent, including those reloaded from the cache file.
     */
    private TreeSetEx<Record>           m_recordWrite           = new TreeSetEx<>(new RecordComparatorByTime());                            // 待统计
    private TreeSetEx<Record>           m_recordRead            = new TreeSetEx<>(new RecordComparatorByTime());                            // 待统计
    private StatCommitThread            m_statCommitThd         = new StatCommitThread("StatCommitThread");
    private AppStateThread              m_appStateThd           = new AppStateThread("AppStateThread");

    private NetworkDriver               m_nwdv;                         // 高级网络层

    private boolean                     m_bInitialized;

    public StatDriver(LogicControlCenter lcc)
    {
        super(lcc);
    }

    @Override
    public boolean initialize()
    {
        boolean bOK = true;

        do
        {
            if(isInitialized())
            {
                bOK = false;
                break;
            }

            // 生成机器唯一ID
            m_strMachineUID = generateMachineUID();
            m_nwdv = getLCC().GetNetworkDv();

            // Cached records are loaded before the file is emptied, so they are not read twice;
            // save() writes any still unsent back on release.
            load();

            // 已读入内存的缓存文件清空
            String strFileName = Common.FILE_ROOT + FILE_NAME;
            RAFileLocal file = new RAFileLocal();
            // The file is opened and truncated even when load() failed, so an unreadable or
            // newer-version cache is discarded.
            file.open(strFileName, "rw");
            file.setSize(0);

            m_statCommitThd.start();
            m_appStateThd.start();

            m_bInitialized = true;
        } while(false);

        return bOK;
    }

    @Override
    public boolean release()
    {
        boolean bOK = false;

        do
        {
            if(isInitialized() == false)
                break;

            // 和线程协调释放资源
            m_statCommitThd.stopThd();
            m_statCommitThd.interrupt();
            m_statCommitThd.Join();
            m_statCommitThd = null;

            m_appStateThd.stopThd();
            m_appStateThd.interrupt();
            m_appStateThd.Join();
            m_appStateThd = null;

            // save() also adds a final "close" record, so the session end is kept in the cache for
            // the next run.
            save();

            m_strMachineUID = null;

            m_bInitialized = false;
            bOK = true;
        } while(false);

        return bOK;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public void updateAccount(String strAccount)
    {
        // A null account is ignored; any other value, even an empty one, replaces the account sent
        // with later records.
        if(strAccount != null)
            m_strAccount = strAccount;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 统计模块的核心接口
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void record(String strType, String strModule, String strText)
    {
        Record r = new Record();

        r.type = strType;
        r.module = strModule;
        r.lTime = System.currentTimeMillis();
        // Text already starting with "android=" is kept as given. Otherwise `type="open"` on
        // Android "10" with app "2.1" becomes `android="10" version="2.1" type="open"`.
        if (strText.startsWith("android="))
            r.strText = strText;
        else
            r.strText = String.format("android=\"%s\" version=\"%s\" %s", m_strAndroidVerison, m_strAppVersion, strText);

        synchronized(m_recordWrite)
        {
            m_recordWrite.add(r);
        }
    }

    private boolean isAppForeground()
    {
        ActivityManager am = (ActivityManager) getLCC().GetContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested; the app counts as foreground when its package owns that
        // task's top activity.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

        if(!tasks.isEmpty())
        {
            ComponentName topActivity = tasks.get(0).topActivity;
            if(topActivity.getPackageName().equals(getLCC().GetContext().getPackageName()))
                return true;
        }

        return false;
    }

    private boolean commit(Record record, ANLink link)
    {
        boolean bOK = false;

        // check network state
        ConnectivityManager conn = (ConnectivityManager) getLCC().GetContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active, available and connected network the record is reported as not sent
        // and stays in m_recordRead for a later round.
        if (conn == null
                || conn.getActiveNetworkInfo() == null
                || conn.getActiveNetworkInfo().isAvailable() == false
                || conn.getActiveNetworkInfo().isConnected() == false)
            return false;

        do
        {
            // The account is read lazily from the user preferences, with an empty string when none
            // is stored, so the push below always has a string.
            if(AlgoString.isEmpty(m_strAccount))
            {
                UserSharedPrefs usp = getLCC().getUserSharedPerfs();
                m_strAccount = (usp.getAccount() == null ? "" : usp.getAccount());
            }

            if(m_lChannelNumber < 0)
                m_lChannelNumber = Util.getLocalAppendFlag(getLCC().GetContext());

            if(m_nwdv == null)
                break;

            ANAddress svraddr = m_nwdv.getStatSvrAddr();

            // 构建消息
            long lTimeOffset = System.currentTimeMillis() - record.lTime;
            int nMsgSize = String.valueOf(lTimeOffset).length() + record.type.length() + record.module.length() +
                            record.strText.getBytes().length + m_strMachineUID.length() + m_strAccount.length() + 1;
            // The sum of field lengths plus one is scaled by 3/2 as headroom before reserving, so
            // an estimate of 100 reserves 150.
            nMsgSize = nMsgSize * 3 / 2;
            ANMsg msg = new ANMsg();
            msg.reserve(nMsgSize);
            // Fields are pushed in a fixed order: message id, age, channel, type, machine ID,
            // account, module, then text.
            msg.push(MsgID.STATSVR_LOG3);
            msg.push(lTimeOffset);
            msg.push(m_lChannelNumber < 0 ? 0 : m_lChannelNumber);
            msg.push8_ascii(record.type);
            msg.push8_ascii(m_strMachineUID);
            msg.push8_ascii(m_strAccount);
            msg.push8_ascii(record.module);
            msg.push16_utf8(record.strText);

            // 发送消息并等待回应
            link.sendMsg(svraddr, msg);
            // The thread blocks here until a reply arrives; a null reply counts as not delivered.
            ANMsg msgrecv = link.recvMsgBlock(svraddr);

            // 分析回应
            do
            {
                if(msgrecv == null)
                    break;
                try
                {
                    // A record counts as delivered only when the reply starts with
                    // STATSVR_LOG_RESULT followed by true. Any parse error counts as not sent.
                    if(msgrecv.popByte() != MsgID.STATSVR_LOG_RESULT)
                        break;
                    if(msgrecv.popBoolean() == false)
                        break;
                }
                catch(Exception e)
                {
                    break;
                }

                bOK = true;
            } while(false);
        } while(false);

        return bOK;
    }

    private boolean save()
    {
        boolean bOK = false;

        do
        {
            String strFileName = Common.FILE_ROOT + FILE_NAME;
            RAFileLocal file = new RAFileLocal();
            if(file.open(strFileName, "rw") == false)
                break;
            // The cache is rewritten from scratch each time, so it holds only the records pending
            // at this moment.
            file.setSize(0);

            file.writeByte(FILE_FLAG);
            file.writeByte(FILE_VERSION);

            StringBuilder sb = new StringBuilder();
            sb.append("type=\"close\"").append(" ");
            sb.append(String.format("usetime=\"%s\"", System.currentTimeMillis() - m_lLastAppOpenTime));
            // The close record is queued before the move below, so it is included in the saved
            // records.
            record("msg", "common",  sb.toString());

            synchronized(m_recordWrite)
            {
                m_recordRead.addAll(m_recordWrite.clone());
                m_recordWrite.clear();
            }

            synchronized(m_recordRead)
            {
                // The count comes first because load() reads exactly that many records back.
                file.writeInt(m_recordRead.size());

                Iterator<Record> it = m_recordRead.iterator();
                while(it.hasNext())
                {
                    Record r = it.next();
                    // Field order must match load(). lSeq is not stored, so reloaded records get
                    // fresh sequence numbers.
                    file.writeLong(r.lTime);
                    file.writeStringUTF8(r.type);
                    file.writeStringUTF8(r.module);
                    file.writeStringUTF8(r.strText);
                }
            }

            file.close();

            bOK = true;
        } while(false);

        return bOK;
    }

    private boolean load()
    {
        boolean bOK = false;

        do
        {
            String strFileName = Common.FILE_ROOT + FILE_NAME;
            RAFileLocal file = new RAFileLocal();
            if(file.open(strFileName, "r") == false)
                break;

            try
            {
                do
                {
                    // A wrong flag or a newer version stops reading and leaves bOK false.
                    if(file.readByte() != FILE_FLAG)
                        break;
                    byte nVersion = file.readByte();
                    if(nVersion > FILE_VERSION)
                        break;

                    int nRecordCount = file.readInt();

                    for(int x = 0; x < nRecordCount; ++x)
                    {
                        Record r = new Record();

                        r.lTime = file.readLong();
                        r.type = file.readStringUTF8();
                        r.module = file.readStringUTF8();
                        r.strText = file.readStringUTF8();

                        // Records read before an exception stay in m_recordRead, so a damaged file
                        // can still yield its leading records.
                        m_recordRead.add(r);
                    }

                    bOK = true;
                } while(false);
            }
            catch(Exception e)
            {
                bOK = false;
            }

            file.close();
        } while(false);

        return bOK;
    }

    /**
     * Builds one string from the device ID and WLAN MAC, brand and model, hardware and board, and
     * screen width and height, with "&" between the groups. It also sets the Android and app
     * version strings that record() puts in front of each text.
     */
    private String generateMachineUID()
    {
        Context context = getLCC().GetContext();

        StringBuilder sb = new StringBuilder();//移动终端唯一标识
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // StringBuilder appends a null value as the text "null", so a missing device ID or MAC
        // still yields a string.
        sb.append(tm.getDeviceId()).append("_").append(info.getMacAddress()).append("&");
        //移动终端软件配置
        sb.append(Build.BRAND).append("_").append(Build.MODEL).append("&");
        //移动终端硬件配置
        sb.append(Build.HARDWARE).append("_").append(Build.BOARD).append("&");
        //移动终端屏幕配置
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sb.append(dm.widthPixels).append("_").append(dm.heightPixels);

        m_strAndroidVerison = Build.VERSION.RELEASE;

        try
        {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            m_strAppVersion = pi.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // A missing package entry leaves the version as "Unknown" rather than null.
            m_strAppVersion = "Unknown";
        }

        String machineUID = sb.toString();
        // All whitespace is removed, so a model "Pixel 5" contributes "Pixel5".
        machineUID = machineUID.replaceAll("\\s","");
        return machineUID;
    }
}
