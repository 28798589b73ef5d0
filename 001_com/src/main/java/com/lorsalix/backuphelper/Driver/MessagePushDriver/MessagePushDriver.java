/*
 * MessagePushDriver queues text messages and shows each one as an Android notification from a
 * background thread. A second thread times reminders about automatic backup. record gives each
 * message a rising id and adds it, under the set's lock, to a set ordered by id. About once a
 * second PushTriggerThread drains that set through sendNotify, using the id as notification id and
 * request code. BackupMsgThread keeps a start time in UserSharedPrefs and, after 3 days on first
 * launch or 7 days later, may record reminder messages. It also registers a LogicControlCenter
 * callback to learn when an automatic backup starts. initialize starts both threads and release
 * stops and joins them. load and save store the queue in a file holding a flag byte, a version
 * byte, a count, then id/content pairs.
 */
package com.lorsalix.backuphelper.Driver.MessagePushDriver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorsalix.backuphelper.Act.SettingAct.NoticeBarDialogAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;

public class MessagePushDriver extends DriverBase
{
    private boolean                 m_bInitialized;
    private NotificationManager     m_notifyMgr;
    /**
     * Both threads are built in the constructor and started by initialize.
     */
    private PushTriggerThread       m_pushTriggerThd;
    private BackupMsgThread         m_bakMsgThd;

    /**
     * True while BackupMsgThread's MESSAGE_PUSH callback is registered; release uses it to decide
     * whether to unregister.
     */
    private boolean                 m_bIsWatchAutoBakRunning = false;
    private int                     m_nSerialNumber = 1000;      // 仅用来给每条记录分配一个Id
    /**
     * Guarded by synchronizing on the set itself; ordered by MessageComparatorById so messages are
     * handled in id order.
     */
    private TreeSetEx<Message>      m_message = new TreeSetEx<Message>(new MessageComparatorById());

    public MessagePushDriver(LogicControlCenter lcc)
    {
        super(lcc);
        m_pushTriggerThd = new PushTriggerThread("MessagePushTriggerThread");
        m_bakMsgThd = new BackupMsgThread("BackupMsgPushThread");
    }

    public boolean initialize()
    {
        boolean bResult;
        if (isInitialized())
        {
            bResult = false;
        }
        else
        {
            // Fetched before the threads start because sendNotify uses it from PushTriggerThread.
            m_notifyMgr = (NotificationManager)getLCC().GetContext().getSystemService(Context.NOTIFICATION_SERVICE);
            m_pushTriggerThd.start();
            m_bakMsgThd.start();
            m_bInitialized = true;
            bResult = true;
        }
        return bResult;
    }

    public boolean release()
    {
        boolean bResult = false;
        if (isInitialized())
        {
            if (m_bIsWatchAutoBakRunning)
                getLCC().UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.MESSAGE_PUSH);

            // Sets the stop flag first, then interrupts and joins, so the loop sees m_bIsStop when
            // it wakes and release returns only after run has ended.
            m_bakMsgThd.stopThd();
            m_bakMsgThd.interrupt();
            m_bakMsgThd.Join();
            m_bakMsgThd = null;

            m_pushTriggerThd.stopThd();
            m_pushTriggerThd.interrupt();
            m_pushTriggerThd.Join();
            m_pushTriggerThd = null;

            m_bInitialized = false;
            bResult = true;
        }
        return bResult;
    }

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 缓存文件

    private final String FILE_NAME          = "message_push_cache_file";
    /**
     * The first header byte must equal this flag exactly or load rejects the file.
     */
    private final byte   FILE_FLAG          = 0x15;
    /**
     * Files with this version or a lower one load; a higher version byte, such as 0x02, is
     * rejected.
     */
    private final byte   FILE_VERSION       = 0x01;

    /**
     * Returns true when the file does not exist, since there is nothing to load. Returns false if
     * open fails, the header is wrong or a read throws. Messages are added to the existing queue,
     * and ones read before an exception stay there.
     */
    private boolean load()
    {
        boolean bResult = true;

        String strFileName = Common.FILE_ROOT + FILE_NAME;

        File file = new File(strFileName);
        if (file.exists() == true)
        {
            RAFileLocal         fileLocal = new RAFileLocal();

            if (!fileLocal.open(strFileName,"r"))
            {
                bResult = false;
            }
            else
            {
                try
                {
                    int     nMessageCount;
                    byte    nVersion;

                    byte    nFlag = fileLocal.readByte();
                    if (nFlag != FILE_FLAG)
                    {
                        fileLocal.close();
                        return false;
                    }

                    nVersion = fileLocal.readByte();
                    if (nVersion > FILE_VERSION)
                    {
                        fileLocal.close();
                        return false;
                    }

                    // The layout after the two header bytes is an int count, then for each message
                    // an int id followed by a UTF-8 string.
                    nMessageCount = fileLocal.readInt();
                    for (int i=0;i<nMessageCount;i++)
                    {
                        Message message = new Message();
                        message.id = fileLocal.readInt();
                        message.content = fileLocal.readStringUTF8();
                        m_message.add(message);
                    }
                }
                catch (Exception e)
                {
                    bResult = false;
                    return false;
                }

                fileLocal.close();
            }
        }

        return bResult;
    }

    private boolean save()
    {
        boolean bResult = true;

        String strFileName = Common.FILE_ROOT + FILE_NAME;
        RAFileLocal fileLocal = new RAFileLocal();
        if (!fileLocal.open(strFileName,"rw"))
        {
            bResult = false;
            return bResult;
        }

        // Truncates first so bytes from an earlier, longer file are not left after the new data.
        fileLocal.setSize(0);

        fileLocal.writeByte(FILE_FLAG);
        fileLocal.writeByte(FILE_VERSION);
        // Holding the lock keeps the written count equal to the number of entries written, even
        // while record or the push thread run.
        synchronized (m_message)
        {
            fileLocal.writeInt(m_message.size());
            Iterator<Message> it = m_message.iterator();
            while(it.hasNext())
            {
                Message message = it.next();
                fileLocal.writeInt(message.id);
                fileLocal.writeStringUTF8(message.content);
            }
        }
        fileLocal.close();

        return bResult;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 消息记录与通知

    public void record(String content)
    {
        // The counter is incremented before use, so the first message gets id 1001 and later ones
        // 1002, 1003 and so on.
        m_nSerialNumber++;

        Message item = new Message();
        item.id = m_nSerialNumber;
        item.content = content;

        synchronized (m_message)
        {
            m_message.add(item);
        }
    }

    private void sendNotify(Message message)
    {
        Context ctx = getLCC().GetContext();

        Intent intent = new Intent(ctx, NoticeBarDialogAct.class);
        // NoticeBarDialogAct receives the message text under the "content" extra when the
        // notification is tapped.
        intent.putExtra("content",message.content);

        // The id is used both as request code and, below, as notification id, so messages with
        // different ids get separate PendingIntents and do not replace each other's notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, message.id, intent, PendingIntent.FLAG_ONE_SHOT);

        String strAppName = ctx.getResources().getString(R.string.app_name);

        // Builds the notification by SDK level: below 11 with raw fields and setLatestEventInfo,
        // 11–15 with Builder.getNotification, 16 and up with Builder.build. Each branch adds
        // FLAG_AUTO_CANCEL so a tap removes it.
        if( Build.VERSION.SDK_INT < 11 )
        {
            Notification notify = new Notification();
            notify.icon = R.mipmap.ic_launcher;
            notify.tickerText = strAppName + ": " + message.content;
            notify.when = System.currentTimeMillis();
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            notify.setLatestEventInfo(ctx,strAppName,message.content,contentIntent);
            m_notifyMgr.notify(message.id, notify);
        }
        else if( Build.VERSION.SDK_INT < 16 )
        {
            Notification notify = new Notification.Builder(ctx)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(strAppName + ": " + message.content)
                    .setContentTitle(strAppName)
                    .setContentText(message.content)
                    .setContentIntent(contentIntent)
                    .getNotification();
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            m_notifyMgr.notify(message.id, notify);
        }
        else
        {
            Notification notify = new Notification.Builder(ctx)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(strAppName + ": " + message.content)
                    .setContentTitle(strAppName)
                    .setContentText(message.content)
                    .setContentIntent(contentIntent)
                    .build();
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            m_notifyMgr.notify(message.id, notify);
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 消息弹出线程

    private class PushTriggerThread extends ThreadEx
    {
        /**
         * Set by stopThd, from release or from the thread itself when ThreadEx.Sleep returns
         * false.
         */
        private boolean     m_bIsStop = false;

        public PushTriggerThread(String strThreadName)
        {
            super(strThreadName);
        }

        public void run()
        {
            while (!m_bIsStop)
            {
                // The do/while(false) runs once per outer pass; its breaks jump to the stop check
                // below.
                do
                {
                    if (m_message.size() > 0)  // 可以不判断，因为这里sync的时候还是要做一次判断，条件达不到也不会遍历到任何记录
                    {
                        synchronized (m_message)
                        {
                            // Each message in msgs is posted and then removed from m_message, all
                            // while the lock is held, so record waits until the pass ends.
                            TreeSetEx<Message> msgs = m_message.clone();
                            for (Message message : msgs)
                            {
                                sendNotify(message);
                                m_message.remove(message);
                            }
                            msgs.clear();
                        }
                    }
                    if (m_bIsStop)
                        break;
                    // Waits 100 × 10 ms, about one second, between passes, checking the stop flag
                    // after each 10 ms step so a stop is seen quickly.
                    for (int i = 0; i < 100; i++)
                    {
                        if (!ThreadEx.Sleep(10))
                        {
                            stopThd();
                            break;
                        }
                        if (m_bIsStop)
                            break;
                    }
                } while (false);

                if (m_bIsStop)
                    break;
            }
        }

        public void stopThd()
        {
            m_bIsStop = true;
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 备份监视线程

    private class BackupMsgThread extends ThreadEx
    {
        private boolean     m_bIsStop = false;

        public BackupMsgThread(String strThreadName)
        {
            super(strThreadName);
        }

        public void run()
        {
            // 起始时间为0时记为当前时间并保存，以便下次启动后继续计时

            UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

            // The stored start time is negative to disable watching, zero when no period is
            // running, or otherwise a System.currentTimeMillis value from an earlier pass.
            long      lOldTime = usp.getMsgPush_WatchAutoBakStartTime();
            if (lOldTime < 0)
            {
                // 起始时间为负时不做监视
                return;
            }

            // 发起检测和提醒的时间间隔
            int  nAutoBakInterval;
            boolean bIsTimeOut = false;

            // 3 days is 259,200,000 ms and 7 days is 604,800,000 ms, both within int range.
            if( usp.getMsgPush_AppLauncherFirst() == true )
            {
                // 第一次启动，间隔3天
                nAutoBakInterval = 3 * 24 * 60 * 60 * 1000;
            }
            else
            {
                // 之后间隔一周
                nAutoBakInterval = 7 * 24 * 60 * 60 * 1000;
            }

            while (!m_bIsStop)
            {
                do
                {
                    if (lOldTime == 0)
                    {
                        // Saving the new start time lets the period keep counting across app
                        // restarts.
                        lOldTime = System.currentTimeMillis();
                        usp.setMsgPush_WatchAutoBakStartTime(lOldTime);
                    }
                    else
                    {
                        long nInterval = System.currentTimeMillis() - lOldTime;
                        // Times out only when strictly more than the interval has passed; for
                        // example, with the 3-day value, 259,200,001 ms after the start.
                        if (nInterval > nAutoBakInterval)
                            bIsTimeOut = true;
                    }

                    if (m_bIsStop)
                        break;

                    if (bIsTimeOut)
                    {
                        bIsTimeOut = false;

                        // 时间到，所以要清空状态
                        lOldTime = 0;
                        // Resetting to zero makes the next pass begin a new period from that
                        // moment.
                        usp.setMsgPush_WatchAutoBakStartTime(0);

                        // 首次启动，检测到如果未进行自动备份功能的设置，则弹窗提醒
                        if (usp.getMsgPush_AppLauncherFirst())
                        {
                            // On first launch the reminder is recorded only if no auto-backup type
                            // is set. The first-launch flag is then cleared, so the interval stays
                            // at 7 days from then on.
                            if (usp.getAutoBackuTypeMask() == 0)
                            {
                                record(getLCC().GetContext().getResources().getString(R.string.notify_msgpush_autobak_inactive));
                            }

                            usp.setMsgPush_AppLauncherFirst(false);
                            nAutoBakInterval = 7 * 24 * 60 * 60 * 1000;    // 以后一周弹一次
                        }

                        // A second reminder is recorded when an auto-backup type is set but no
                        // automatic backup has been seen starting.
                        if (usp.getAutoBackuTypeMask() != 0 && !usp.getMsgPush_HaveAutoBackup())
                        {
                            // 有自动备份配置但从未执行过自动备份，提醒用户
                            record(getLCC().GetContext().getResources().getString(R.string.notify_msgpush_autobak_lackcondition));
                            usp.setMsgPush_HaveAutoBackup(false);
                        }
                    }
                    else
                    {
                        // Registers at most once while m_bIsWatchAutoBakRunning is true; the
                        // callback unregisters itself when an automatic backup starts, which lets
                        // a later pass register again if needed.
                        if (!m_bIsWatchAutoBakRunning && usp.getMsgPush_HaveAutoBackup() == false)
                        {
                            // 尚未执行过自动备份时，监听自动备份的开始

                            m_bIsWatchAutoBakRunning = true;

                            getLCC().RegisterFunctionCallBack(Common.LOGIC_FUNCTION.MESSAGE_PUSH, new LogicControlCenter.LogicFunctionWorkCallBack()
                            {
                                public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction,Object param)
                                {
                                    // Returns true for every request.
                                    return true;
                                }

                                public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param)
                                {
                                    // 自动备份开始时记录状态并取消监听
                                    if (eFunction == Common.LOGIC_FUNCTION.BACKUP && param != null && ((String)param).equals("Auto"))
                                    {
                                        usp.setMsgPush_HaveAutoBackup(true);

                                        getLCC().UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.MESSAGE_PUSH);
                                        m_bIsWatchAutoBakRunning = false;
                                    }
                                }

                                public void WorkEnd(Common.LOGIC_FUNCTION eFunction,Object result) {}
                            });
                        }
                    }

                    if (m_bIsStop)
                        break;

                    // Same roughly one-second pacing as the push thread, so the elapsed time is
                    // checked about once a second.
                    for (int i = 0; i < 100; i++)
                    {
                        if (!ThreadEx.Sleep(10))
                        {
                            stopThd();
                            break;
                        }
                        if (m_bIsStop)
                            break;
                    }
                }
                while (false);

                if (m_bIsStop)
                    break;
            }
        }

        public void stopThd()
        {
            m_bIsStop = true;
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------

    private class Message
    {
        /**
         * Serves as the sort key in m_message and as the notification id and PendingIntent request
         * code.
         */
        private int     id;
        private String  content;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------

    private class MessageComparatorById implements Comparator<Message>
    {
        public int compare(Message msg1,Message msg2)
        {
            // Compares explicitly instead of subtracting, so ids far apart cannot overflow int and
            // flip the sign.
            return msg1.id < msg2.id ? -1 : (msg1.id > msg2.id ? 1 : 0);
        }
    }
}
