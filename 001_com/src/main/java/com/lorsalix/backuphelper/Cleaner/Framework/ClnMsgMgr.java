/*
 * Passes cleaner status messages from any thread to listeners on the main thread. Senders call
 * sendMessage with a level and a Bundle; the Bundle is posted to a Handler bound to the main
 * Looper, and dispatchMessage hands it to every registered listener. One instance, created on
 * first use, serves as both MessageSender and ClnMsgReceiver, so start and stop change the same
 * listener list that dispatch reads.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.MessageSender;

import java.util.List;

public final class ClnMsgMgr extends Handler implements MessageSender,ClnMsgReceiver {
    /**
     * 初始化完成
     */
    public static final int MESSAGE_INITIALIZED = 0x1;
    /**
     * 启动扫描
     */
    public static final int MESSAGE_SCAN_START = 0x2;
    /**
     * 扫描暂停
     */
    public static final int MESSAGE_SCAN_PAUSE = 0x3;
    /**
     * 扫描恢复
     */
    public static final int MESSAGE_SCAN_RESUME = 0x4;
    /**
     * 扫描取消启动
     */
    public static final int MESSAGE_SCAN_CANCEL_START = 0x5;
    /**
     * 扫描完成，完全停止
     */
    public static final int MESSAGE_SCAN_COMPLETED = 0x6;
    /**
     * 清理启动
     */
    public static final int MESSAGE_CLEAN_START = 0x7;

    /**
     * 暂停后执行
     */
    public static final int MESSAGE_CLEAN_PAUSE = 0x8;

    /**
     * 恢复后执行
     */
    public static final int MESSAGE_CLEAN_RESUME = 0x9;
    /**
     * 清理取消启动
     */
    public static final int MESSAGE_CLEAN_CANCEL_START = 0xa;
    /**
     * 完成后执行
     */
    public static final int MESSAGE_CLEAN_COMPLETED = 0xb;
    /**
     * 取消完全完成
     */
    public static final int MESSAGE_SCAN_CANCEL_COMPLETED = 0xc;
    /**
     * 清理取消完全完成
     */
    public static final int MESSAGE_CLEAN_CANCEL_COMPLETED = 0xd;

    /**
     * Derived from the class name, for example
     * cleaner.ACTION_COM.LORSALIX.BACKUPHELPER.CLEANER.FRAMEWORK.CLNMSGMGR.
     */
    public static final String ACTION_MESSAGE = String.format("cleaner.ACTION_%1$s", ClnMsgMgr.class.getName().toUpperCase());

    /**
     * Keys for the Bundle fields; sendMessage writes EXTRA_LEVEL itself.
     */
    public static final String EXTRA_MESSAGE = "_message_type";
    public static final String EXTRA_TASK_TYPE = "_task_type";
    public static final String EXTRA_TASK_ID = "_task_id";
    public static final String EXTRA_FILE_INFO = "_file_info";
    public static final String EXTRA_SCAN_TYPE = "_scan_type";
    public static final String EXTRA_LEVEL = "_level";
    public static final String EXTRA_STATUS = "_status";

    private static final int WHAT_UI_MESSAGE = 0x1;

    private volatile boolean destroyed;
    private List<OnClnMsgReceiverListener> listenerList = new ArrayListEx<>();

    /**
     * Binding to the main Looper makes every listener callback run on the UI thread, whatever
     * thread sent the message.
     */
    private ClnMsgMgr() {
        //only #getMainLooper
        super(Looper.getMainLooper());
    }

    /**
     * Holder class: the instance is built when getReceiver or getSender first touches it, and JVM
     * class initialization makes that happen once.
     */
    private static class Singleton {
        private static final ClnMsgMgr mClnMsgMgr = new ClnMsgMgr();
    }

    public static ClnMsgReceiver getReceiver() {
        return Singleton.mClnMsgMgr;
    }
    public static MessageSender getSender() {
        return Singleton.mClnMsgMgr;
    }

    @Override
    public void start(Context context, OnClnMsgReceiverListener listener) {
        // Null and already-present listeners are ignored; any change sets listenersListChanged so
        // the next dispatch takes a fresh copy.
        if (listener != null && !listenerList.contains(listener)){
            listenerList.add(listener);
            listenersListChanged = true;
        }
    }

    @Override
    public void stop(OnClnMsgReceiverListener listener) {
        if (listener != null){
            listenerList.remove(listener);
            listenersListChanged = true;
        }
    }

    @Override
    public void destroyAll() {

    }

    @Override
    public boolean isClosed(short level) {
        return false;
    }

    //级别为2的消息按时间间隔限流，间隔内的消息被丢弃
    private static final int MESSAGE_TIME_IN_MILLIS = 100;
    /**
     * Time of the last level-2 message that got through; read and written only under sendTimeLock.
     */
    private long previousSendTimeInMillis;
    private final Object sendTimeLock = new Object();

    @Override
    public boolean sendMessage(short level, Bundle msg) {
        boolean handle = true;
        // A level-2 message is dropped if another passed within the last 100 ms. With a previous
        // send at 1000 and now at 1050, diff is 950 and 1000 > 950, so it is dropped; at 1100 diff
        // is 1000, so it goes out and the stored time becomes 1100.
        if (2 == level){
            final long currentTimeInMillis = System.currentTimeMillis();
            final long diff = currentTimeInMillis - MESSAGE_TIME_IN_MILLIS;
            synchronized (sendTimeLock){
                if (previousSendTimeInMillis > diff){
                    handle = false;
                } else {
                    previousSendTimeInMillis = currentTimeInMillis;
                }
            }
        }
        if (handle){
            // Adds the level to the caller's Bundle before posting; the return value is false only
            // for a dropped level-2 message.
            msg.putShort(EXTRA_LEVEL,level);
            Message message = this.obtainMessage(WHAT_UI_MESSAGE,msg);
            message.sendToTarget();
        }
        return handle;
    }

    private OnClnMsgReceiverListener[] listeners;
    private volatile boolean listenersListChanged;

    @Override
    public void dispatchMessage(Message msg) {
        if (WHAT_UI_MESSAGE == msg.what){
            OnClnMsgReceiverListener[] array;
            // A new array copy is made after any start or stop, and the loop runs over that array,
            // so a listener changing the list during its callback does not disturb it.
            if (listenersListChanged || listeners == null){
                array = listenerList.toArray(new OnClnMsgReceiverListener[listenerList.size()]);
                listenersListChanged = false;
            } else {
                array = listeners;
            }
            for (OnClnMsgReceiverListener listener : array) {
                listener.onClnMsgReceive((Bundle) msg.obj);
            }
        } else {
            // Messages with other what codes go through normal Handler dispatch.
            super.dispatchMessage(msg);
        }
    }
}
