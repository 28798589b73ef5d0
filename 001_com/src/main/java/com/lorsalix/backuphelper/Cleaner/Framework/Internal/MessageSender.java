/*
 * Sends Bundle messages at one of three levels and reports whether a level is closed.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

import android.os.Bundle;

/**
 * 消息发送器
 *
 */
public interface MessageSender {
    // 消息级别
    short LEVEL_1 = 0x0001;
    short LEVEL_2 = 0x0002;
    short LEVEL_3 = 0x0003;

    boolean sendMessage(short level, Bundle bundle);
    boolean isClosed(short level);
}
