/*
 * Registration side of the cleaner message channel: listeners added with start receive message
 * Bundles through onClnMsgReceive until stop removes them.
 */
package com.lorsalix.backuphelper.Cleaner.Framework;

import android.content.Context;
import android.os.Bundle;

public interface ClnMsgReceiver {

    void start(Context context, OnClnMsgReceiverListener listener);
    void stop(OnClnMsgReceiverListener listener);
    /**
     * 摧毁组件
     */
    void destroyAll();

    /**
     * <pre>
     * 监听器接口定义，该接口是一个监听器
     * <b>其回调的顺序是按照监听器注册的顺序正向执行</b>
     * </pre>
     */
    interface OnClnMsgReceiverListener {
        void onClnMsgReceive(Bundle msg);
    }

}
