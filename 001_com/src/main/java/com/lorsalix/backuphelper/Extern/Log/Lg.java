package com.lorsalix.backuphelper.Extern.Log;

import android.util.Log;

import com.lorsalix.backuphelper.Base.Common.Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Static front end: writes to logcat under one tag and also stores the plain message, without the
 * caller prefix, in LgMgr. Does nothing unless Debug.bEnableLog is set.
 */
public class Lg
{
    private static final String LOG_TAG = "202";
    private static final String LOG_MSG_FORMAT = "%s(L:%d)Msg:%s";

    public static void d(String msg)
    {
        if( Debug.bEnableLog )
        {
            Log.d(LOG_TAG, getContent(getCallerStackTraceElement(), msg));
            AddLog(LgMgr.LOG_TYPE_DEV,msg);
        }
    }

    public static void i(String msg)
    {
        if( Debug.bEnableLog )
        {
            Log.i(LOG_TAG, getContent(getCallerStackTraceElement(), msg));
            AddLog(LgMgr.LOG_TYPE_INFO,msg);
        }
    }

    public static void w(String msg)
    {
        if( Debug.bEnableLog )
        {
            Log.w(LOG_TAG, getContent(getCallerStackTraceElement(), msg));
            AddLog(LgMgr.LOG_TYPE_WARNING,msg);
        }
    }

    public static void e(String msg)
    {
        if( Debug.bEnableLog )
        {
            Log.e(LOG_TAG, getContent(getCallerStackTraceElement(), msg));
            AddLog(LgMgr.LOG_TYPE_ERROR,msg);
        }
    }

    public static void t(String msg)
    {
        if( Debug.bEnableLog )
        {
            // Test entries go to logcat at error level so they stand out, but they are stored as
            // TEST in the manager.
            Log.e(LOG_TAG, getContent(getCallerStackTraceElement(), msg));
            AddLog(LgMgr.LOG_TYPE_TEST,msg);
        }
    }


    public static void d(Exception e)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream pstm = new PrintStream(o);
        e.printStackTrace(pstm);
        Lg.d(new String(o.toByteArray()));
    }

    public static void i(Exception e)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream pstm = new PrintStream(o);
        e.printStackTrace(pstm);
        Lg.i(new String(o.toByteArray()));
    }

    public static void w(Exception e)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream pstm = new PrintStream(o);
        e.printStackTrace(pstm);
        Lg.w(new String(o.toByteArray()));
    }

    public static void e(Exception e)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream pstm = new PrintStream(o);
        e.printStackTrace(pstm);
        // Unlike the other Exception overloads, this one puts the class name and message ahead of
        // the printed trace. The trace is decoded with the platform default charset.
        Lg.e(String.format("%s. Message: %s. %s", e.getClass().getName(), e.getMessage(), new String(o.toByteArray())));
    }

    public static void t(Exception e)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream pstm = new PrintStream(o);
        e.printStackTrace(pstm);
        Lg.t(new String(o.toByteArray()));
    }


    //====================================================================================
    // 原型：     private static String getContent(StackTraceElement trace, String msg)
    // 功能：     获得日志内容
    // 输入参数： @trace 跟踪类
    //           @msg   日志内容
    // 输出参数： 无
    // 返回值：   格式化后的日志内容
    //====================================================================================
    private static String getContent(StackTraceElement trace, String msg)
    {
        String callerClazzName = trace.getClassName();
        // Keeps only the simple class name: "a.b.Foo" becomes "Foo"; a name with no dot stays
        // whole because lastIndexOf returns -1 and substring starts at 0.
        callerClazzName        = callerClazzName.substring(callerClazzName.lastIndexOf(".")+1);

        // Locale.ENGLISH keeps the line number in ASCII digits whatever the device locale is, e.g.
        // "Foo(L:42)Msg:hello".
        return String.format(Locale.ENGLISH, LOG_MSG_FORMAT, callerClazzName, trace.getLineNumber(), msg);
    }

    //====================================================================================
    // 原型：     private static StackTraceElement getCallerStackTraceElement()
    // 功能：     获得跟踪类
    // 输入参数： 无
    // 输出参数： 无
    // 返回值：   跟踪类
    //====================================================================================
    private static StackTraceElement getCallerStackTraceElement()
    {
        // Index 4 skips getStackTrace, this method, getContent's caller (d/i/w/e/t) and lands on
        // that method's caller. It is only right when reached through exactly one public Lg
        // method; the Exception overloads pass through a second one, so the reported class and
        // line are an Lg method itself. A shorter stack (a thread's run() calling a method that
        // skips getContent) gives its last frame.
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        return st[Math.min(4, st.length - 1)];
    }

    //====================================================================================
    // 原型：     private static synchronized void AddLog(int nType, String strContent)
    // 功能：     添加日志到日志管理器
    // 输入参数： @nType 日志类型
    //           @strContent 日志内容
    // 输出参数： 无
    // 返回值：   无
    //====================================================================================
    private static synchronized void AddLog(int nType, String strContent)
    {
        LgMgr.GetInstance().AddLog(LgMgr.LOG_TYPE.GetType(nType), strContent);
    }
}
