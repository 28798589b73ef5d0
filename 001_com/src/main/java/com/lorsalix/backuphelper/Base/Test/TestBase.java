/*
 * Base for test classes: text that a test prints is logged and, when a Handler has been set,
 * posted to it as a Message carrying the text and a color, so a background test thread can feed
 * the thread that owns the Handler.
 */
package com.lorsalix.backuphelper.Base.Test;

import android.os.Handler;
import android.os.Message;

import com.lorsalix.backuphelper.Extern.Log.Lg;

/********************************************************************
*   Desc:   所有测试类的基类，统一后台线程和界面线程交互的接口
*********************************************************************/
public class TestBase {
    private Handler         m_h;
    private int             m_nTestScaler           =   1;      // 测试用于调整测试规模的因子

    public synchronized void setHandle(Handler h)
    {
        m_h = h;
    }

    public synchronized Handler getHandler()
    {
        return m_h;
    }

    public void print(String strText)
    {
        print(strText,0xFF808080);
    }

    public void printWarning(String strText)
    {
        print(strText,0xFFA08000);
    }

    public void printError(String strText)
    {
        print(strText,0xFFFF0000);
    }

    /**
     * Null or empty text is dropped. The color goes in arg1 and the text in obj; without a Handler
     * the text is only logged.
     */
    public void print(String strText, int nColor)
    {
        if(strText == null || strText.isEmpty())
            return;

        Lg.t(strText);

        Handler h = getHandler();
        if(h!=null)
        {
            Message msg = Message.obtain();
            msg.obj = strText;
            msg.arg1= nColor;
            h.sendMessage(msg);
        }
    }

    public void setTestScaler(int nScaler)
    {
        m_nTestScaler = nScaler;
    }

    public int getTestScaler()
    {
        return m_nTestScaler;
    }
}
