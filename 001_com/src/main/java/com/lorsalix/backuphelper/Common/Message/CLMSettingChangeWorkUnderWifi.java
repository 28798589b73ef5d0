/*
 * Request payload holding one boolean; no reply type is declared.
 */
package com.lorsalix.backuphelper.Common.Message;

/**
 * @brief 改变Wifi网络下是否工作
 */
public abstract class CLMSettingChangeWorkUnderWifi
{

    public static class Ex2Core
    {
        public boolean bWorkUnderWifi;
    }

}
