/*
 * Keeps an in-memory list of log entries ordered by ID and copies it to rotating text files on a
 * background thread. The single LgMgr is created with the class, and its constructor starts
 * LogWriteThread. AddLog appends entries under the instance lock and passes a copy to the one
 * registered callback. GetOldLogList and GetNewLogList read backward or forward from an ID,
 * filtered by type and keyword. The writer thread polls GetNewLogList, writes the entries its
 * Debug flags allow, opens a new file once at least 5000 lines went to the current one, and
 * deletes the oldest file when the folder holds more than 10; CheckFullAndPopHalf halves the list
 * past 100000 entries.
 */
package com.lorsalix.backuphelper.Extern.Log;

import android.content.pm.PackageInfo;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;

public class LgMgr
{
    // ***************************************
    // 静态数据
    // ***************************************
    public static final int LOG_TYPE_INVALID  = 0; // 非法日志
    public static final int LOG_TYPE_VERBOSE  = 1; // 冗余日志
    public static final int LOG_TYPE_ERROR    = 2; // 错误日志
    public static final int LOG_TYPE_WARNING  = 3; // 警告日志
    public static final int LOG_TYPE_DEV      = 4; // 开发日志
    public static final int LOG_TYPE_INFO     = 5; // 报告日志
    public static final int LOG_TYPE_TEST     = 6; // 测试日志
    public static final int LOG_TYPE_COUNT    = 7; // 日志个数

    /**
     * Used only by LogWriteThread as the per-file line count that triggers a new file; the
     * in-memory list has its own limit in CheckFullAndPopHalf.
     */
    private static final int MAX_LOG_COUNT   = 5000;  // 最大日志数

    /**
     * Indexed by a LOG_TYPE value from 0 through 7, so each of these three tables needs eight
     * entries in the order of the constants above; the writer thread reads the alias table this
     * way.
     */
    public static String[] LOG_TYPE_STRING = {
            "INVALID",
            "VERBOSE",
            "ERROR",
            "WAR",
            "DEV",
            "INFO",
            "TEST",
            "COUNT"
    };

    public static String[] LOG_TYPE_ALIAS_STRING = {
            "INVALID",
            "V",
            "E",
            "W",
            "D",
            "I",
            "T",
            "COUNT"
    };

    /**
     * One entry per type value, indexed like the two name tables.
     */
    public static int[] LOG_TYPE_COLOR = {
            0xFF000000,
            0xFFFFFFFF,
            0xFFBB0000,
            0xFFFF55BB,
            0xFF000000,
            0xFF00AA00,
            0xFF5555EE,
            0xFF000000
    };


    // ***************************************
    // 日志类型
    // ***************************************
    public enum LOG_TYPE
    {
        INVALID(LOG_TYPE_INVALID),
        VERBOSE(LOG_TYPE_VERBOSE),
        ERROR(LOG_TYPE_ERROR),
        WARNING(LOG_TYPE_WARNING),
        DEV(LOG_TYPE_DEV),
        INFO(LOG_TYPE_INFO),
        TEST(LOG_TYPE_TEST),
        COUNT(LOG_TYPE_COUNT);
        private int m_nValue = 0;
        private LOG_TYPE(int nValue) { m_nValue = nValue; }
        public int GetValue(){ return m_nValue; }
        /**
         * Maps a stored int back to its constant; any value outside 0 to 7, such as 9 or -1, gives
         * INVALID.
         */
        public static LOG_TYPE GetType(int nValue)
        {
            switch( nValue )
            {
            case LOG_TYPE_INVALID:
                return INVALID;
            case LOG_TYPE_VERBOSE:
                return VERBOSE;
            case LOG_TYPE_ERROR:
                return ERROR;
            case LOG_TYPE_WARNING:
                return WARNING;
            case LOG_TYPE_DEV:
                return DEV;
            case LOG_TYPE_INFO:
                return INFO;
            case LOG_TYPE_TEST:
                return TEST;
            case LOG_TYPE_COUNT:
                return COUNT;
            }
            
            return INVALID;
        }
    }

    // ***************************************
    // 日志
    // ***************************************
    public class LogItem
    {
        public long     lID         = 0;            // 日志的ID，连续
        public LOG_TYPE eType       = null;         // 日志的类型
        public Time     time        = null;         // 日志产生时间
        public String   strContent  = null;         // 日志的内容

        /**
         * Ignores the item it is called on and returns a new item built from src, or null when src
         * is null; the Time goes through its own clone() while the content string is shared.
         */
        public LogItem CopyFrom(LogItem src)
        {
            LogItem template = null;
            if( null == src )
            {
                return template;
            }
            else
            {
                template = new LogItem();
                template.lID        = src.lID;
                template.eType      = src.eType;
                template.time       = src.time.clone();
                template.strContent = src.strContent;
            }

            return template;
        }

        @Override
        public LogItem clone()
        {
            LogItem template    = new LogItem();
            template.lID        = lID;
            template.eType      = eType;
            template.time       = time.clone();
            template.strContent = strContent;

            return template;
        }
    }

    // ***************************************
    // 添加日志回调函数接口
    // ***************************************
    public interface AddLogCallBack
    {
        void OnAddLog(LogItem item);
    }


    // ***************************************
    // 数据
    // ***************************************
    private static LgMgr        s_lm                = new LgMgr();       // 唯一日志管理器
    private AddLogCallBack      m_cbAddLog          = null;                 // 日志管理器回调函数
    private long                m_lNextLogID        = 0;                    // 下一条日志ID
    /**
     * Kept in ascending lID order: AddLog appends IDs one higher each time and CheckFullAndPopHalf
     * only drops a prefix, which the binary searches in the Get methods depend on.
     */
    private ArrayListEx<LogItem>m_listLog           = new ArrayListEx();    // 所有日志链表


    // ***************************************
    // 构造析构函数
    // ***************************************
    //====================================================================================
    // 原型：     LgMgr()
    // 功能：     构造函数，文件日志输出后台线程
    // 输入参数： 无
    // 输出参数： 无
    // 返回值：   无
    //====================================================================================
    private LgMgr()
    {
        // Instance field initializers have already run at this point, so m_listLog exists when the
        // new thread first reads it.
        LogWriteThread thread = new LogWriteThread("LogWriteThread");
        thread.start();
    }




    // ***************************************
    // 其他函数
    // ***************************************
    //====================================================================================
    // 原型：     public static LgMgr GetInstance()
    // 功能：     获得日志管理器单例对象
    // 输入参数： 无
    // 输出参数： 无
    // 返回值：   日志管理器
    //====================================================================================
    public static LgMgr GetInstance()
    {
        return s_lm;
    }

    //====================================================================================
    // 原型：     public void AddLog(LOG_TYPE eType, String strContent)
    // 功能：     添加一条日志
    // 输入参数： @eType        日志的类型
    //           @strContent   日志的内容
    // 输出参数： 无
    // 返回值：   无
    //====================================================================================
    public void AddLog(LOG_TYPE eType, String strContent)
    {
        // The body runs under the instance monitor shared with the Get methods and
        // CheckFullAndPopHalf, so the writer thread never sees a half-added entry; the inner block
        // reenters the same lock.
        synchronized (this)
        {
            // With logging off nothing is stored, no ID is used and the callback is not called.
            if( !Debug.bEnableLog )
            {
                return;
            }

            synchronized (this)
            {
                // A list size can never be at least Integer.MAX_VALUE, so this never trims. The
                // list is bounded by CheckFullAndPopHalf, run from the writer thread and below.
                if( m_listLog.size() >= Integer.MAX_VALUE )
                {
                    m_listLog.remove(0);
                }

                LogItem item = new LogItem();
                item.lID        = m_lNextLogID;
                item.eType      = eType;
                item.strContent = strContent;
                item.time       = new Time();
                item.time.fillBySystemTime();

                m_listLog.add(item);
                // IDs rise by one per stored entry and are not reused, even after trimming.
                m_lNextLogID++;
                // Trimming here keeps the list bounded even when the writer thread has stopped.
                CheckFullAndPopHalf();

                if( null != m_cbAddLog )
                {
                    // Called while the lock is held, so callbacks arrive in ID order and receive a
                    // copy rather than the stored entry.
                    m_cbAddLog.OnAddLog(item.clone());
                }
            }
        }
    }

    //====================================================================================
    // 原型：     public synchronized void RegCallBackup(AddLogCallBack cb)
    // 功能：     注册添加日志回调函数
    // 输入参数： @cb       回调函数
    // 输出参数： 无
    // 返回值：   无
    //====================================================================================
    public synchronized void RegCallBackup(AddLogCallBack cb)
    {
        // Only one callback is kept; a later call replaces it, and null turns callbacks off.
        m_cbAddLog = cb;
    }


    //====================================================================================
    // 原型：     public synchronized ArrayListEx<LogItem> GetOldLogList(long lStartID, LOG_TYPE eType, String strKeyWord, int nNeedLogCount)
    // 功能：     获得自指定位置开始的旧日志
    // 输入参数： @lStartID     起始日志ID，-1表示从最新一条开始
    //           @eType        过滤日志类型，LOG_TYPE_VERBOSE表示全部
    //           @strKeyWord   查询关键词
    //           @nNeedLogCount 最大返回日志数量，-1表示不限
    // 输出参数： 无
    // 返回值：   日志链表
    //====================================================================================
    public synchronized ArrayListEx<LogItem> GetOldLogList(long lStartID, LOG_TYPE eType, String strKeyWord, int nNeedLogCount)
    {
        ArrayListEx<LogItem> listLogItem = new ArrayListEx();

        // -1 doubles as "not found": with lStartID -1 on an empty list, size()-1 is also -1, and
        // an ID missing from the list leaves it unchanged, so both cases return an empty list.
        int nIndex = -1;
        if( -1 == lStartID )
        {
            nIndex = m_listLog.size() - 1;
        }
        else
        {
            LogItem finder  = new LogItem();
            finder.lID      = lStartID;
            // Binary search relies on the ascending lID order; the finder item carries only the
            // ID.
            int nResult = Collections.binarySearch(m_listLog, finder, new Comparator<LogItem>() {
                @Override
                public int compare(LgMgr.LogItem lhs, LgMgr.LogItem rhs) {
                    return lhs.lID > rhs.lID ? 1 : (lhs.lID < rhs.lID ? -1 : 0);
                }
            });

            if( nResult >= 0 )
            {
                nIndex = nResult;
            }
        }

        if( -1 != nIndex )
        {
            // Walks toward older entries and inserts each match at the front, so the result is in
            // ascending order and ends at the start entry. Example: IDs 10 to 20, lStartID 15,
            // count 3, no filter: visits 15, 14, 13 and returns 13, 14, 15.
            for( int n=nIndex; n>=0; n-- )
            {
                LogItem temp = m_listLog.get(n);

                // VERBOSE stands for every type; the keyword test is String.contains, so it is
                // case-sensitive.
                if ((eType == LOG_TYPE.VERBOSE || temp.eType == eType) &&
                    (AlgoString.isEmpty(strKeyWord) || temp.strContent.contains(strKeyWord)))
                {
                    listLogItem.add(0,temp);

                    // Checked after adding, so a count of 0 still returns one match, while -1
                    // never stops the walk.
                    if( -1 != nNeedLogCount && listLogItem.size() >= nNeedLogCount )
                    {
                        break;
                    }
                }
            }
        }


        return listLogItem;
    }

    //====================================================================================
    // 原型：     public synchronized ArrayListEx<LogItem> GetNewLogList(long lStartID, LOG_TYPE eType, String strKeyWord, int nNeedLogCount)
    // 功能：     获得自指定位置开始的新日志
    // 输入参数： @lStartID     起始日志ID，-1表示从最新一条开始
    //           @eType        过滤日志类型，LOG_TYPE_VERBOSE表示全部
    //           @strKeyWord   查询关键词
    //           @nNeedLogCount 最大返回日志数量，-1表示不限
    // 输出参数： 无
    // 返回值：   日志链表
    //====================================================================================
    public synchronized ArrayListEx<LogItem> GetNewLogList(long lStartID, LOG_TYPE eType, String strKeyWord, int nNeedLogCount)
    {
        ArrayListEx<LogItem> listLogItem = new ArrayListEx();

        int nIndex = -1;
        // With -1 at most the newest entry can be returned, since the walk goes forward from the
        // last index.
        if( -1 == lStartID )
        {
            nIndex = m_listLog.size() - 1;
        }
        else
        {
            LogItem finder  = new LogItem();
            finder.lID      = lStartID;
            int nResult = Collections.binarySearch(m_listLog, finder, new Comparator<LogItem>() {
                @Override
                public int compare(LgMgr.LogItem lhs, LgMgr.LogItem rhs) {
                    return lhs.lID > rhs.lID ? 1 : (lhs.lID < rhs.lID ? -1 : 0);
                }
            });

            // Unlike GetOldLogList, a missing ID still yields a start: binarySearch returns
            // -(insertion point)-1, so -(nResult+1) is the first entry with a larger ID. Example:
            // IDs 50000 to 100000 and lStartID 3000 give nResult -1 and start index 0; lStartID
            // 100001 gives insertion point 50001, equal to size, so nothing is returned.
            if( nResult >= 0 )
            {
                nIndex = nResult;
            }
            else if( -(nResult + 1) < m_listLog.size() )
            {
                nIndex = -(nResult + 1);
            }
        }

        if( -1 != nIndex )
        {
            int nMaxCount = m_listLog.size();
            // Walks toward newer entries in ascending order, with the same count rules for 0 and
            // -1 as GetOldLogList.
            for( int n=nIndex; n<nMaxCount; n++ )
            {
                LogItem temp = m_listLog.get(n);

                if ((eType == LOG_TYPE.VERBOSE || temp.eType == eType) &&
                        (AlgoString.isEmpty(strKeyWord) || temp.strContent.contains(strKeyWord)))
                {
                    listLogItem.add(temp);
                    if( -1 != nNeedLogCount && listLogItem.size() >= nNeedLogCount )
                    {
                        break;
                    }
                }
            }
        }


        return listLogItem;
    }

    //====================================================================================
    // 原型：     private void CheckFullAndPopHalf()
    // 功能：     检查日志已满，并释放一半
    // 输入参数： 无
    // 输出参数： 无
    // 返回值：   无
    //====================================================================================
    private synchronized void CheckFullAndPopHalf()
    {
        // Runs on the writer thread after each flush and from AddLog, under the lock. Past 100000
        // entries it keeps those from index 50000 on, e.g. 100001 entries leaves 50001. The
        // dropped entries no longer exist, so GetNewLogList starts from the oldest kept entry.
        if( m_listLog.size() > 100000 )
        {
            // The kept tail is copied into a fresh list and the field swapped; lists already
            // returned by the Get methods are separate lists and keep their items.
            ArrayListEx<LogItem> listNew = new ArrayListEx<LogItem>();
            int nMaxCount = m_listLog.size();
            for (int n = 50000; n < nMaxCount; n++)
            {
                listNew.add(m_listLog.get(n));
            }
            m_listLog = listNew;
        }
    }


    //**************************************************************************************
    // Title: LogWriteThread
    // Description: 日志写线程
    //**************************************************************************************
    private static class LogWriteThread extends ThreadEx
    {
        /**
         * Counts lines actually written to the current file, not entries read; run resets it
         * before each new file.
         */
        private int m_nFileLogCount = 0;    // 当前日志文件已写入的日志数量
        /**
         * Used only by this thread; GenerateNewLogFile closes the old file before replacing it.
         */
        private RandomAccessFile m_file = null;  // 当前日志文件RandomAccessFile

        //====================================================================================
        // 原型：     public LogWriteThread(String strThreadName)
        // 功能：     构造函数，直接传递给父类
        // 输入参数： @strThreadName    线程名字
        // 输出参数： 无
        // 返回值：   无
        //====================================================================================
        public LogWriteThread(String strThreadName) { super(strThreadName); }

        @Override
        public void run()
        {
            super.run();

            // If the folder or the first file cannot be made, run returns and no entry reaches
            // disk.
            if( Util.BuildPath(Common.FILE_ROOT + "Log/") )
            {
                if( GenerateNewLogFile() )
                {
                    LgMgr lm = LgMgr.GetInstance();
                    long lStartID = 0;
                    // Repeats as long as Sleep(20000) returns true, polling once per pause.
                    for (; Sleep(20000); )
                    {
                        // Reads at most 5000 entries of all types per pass; starting at 0 covers
                        // every entry still in memory, and an lStartID past the newest entry gives
                        // an empty list, so the pass does nothing.
                        ArrayListEx<LogItem> listLog = lm.GetNewLogList(lStartID,LOG_TYPE.VERBOSE, null, 5000);
                        if (!listLog.isEmpty())
                        {
                            long lID = listLog.get(listLog.size() - 1).lID;

                            int nWriteLogCount = 0;
                            try
                            {
                                // The next pass starts after the last entry read, whether or not
                                // the filters below let it through.
                                lStartID = lID + 1;

                                for (LogItem item : listLog)
                                {
                                    // A continue inside this switch skips the entry in the for
                                    // loop; VERBOSE, INVALID and COUNT have no case and are always
                                    // written.
                                    switch (item.eType)
                                    {
                                    case ERROR:
                                        if (!Debug.bEnableFileLogErr)
                                            continue;
                                        break;
                                    case WARNING:
                                        if (!Debug.bEnableFileLogWar)
                                            continue;
                                        break;
                                    case DEV:
                                        if (!Debug.bEnableFileLogDev)
                                            continue;
                                        break;
                                    case INFO:
                                        if (!Debug.bEnableFileLogInfo)
                                            continue;
                                        break;
                                    case TEST:
                                        if (!Debug.bEnableFileLogTest)
                                            continue;
                                        break;
                                    }

                                    // Line layout: ID, time, type alias and content separated by
                                    // tabs and ended by CRLF; getBytes uses the platform default
                                    // charset.
                                    String strContent = String.format("[%d]\t%s\t[%s]\t%s\r\n", item.lID, Util.TimeToString(item.time), LgMgr.LOG_TYPE_ALIAS_STRING[item.eType.GetValue()], item.strContent);
                                    m_file.write(strContent.getBytes());
                                    nWriteLogCount++;
                                }
                            }
                            catch (Exception e)
                            {
                                // Any write failure ends the thread: Lg.e still stores the error
                                // in memory, but later entries no longer reach a file.
                                Lg.e(e);
                                return;
                            }

                            m_nFileLogCount += nWriteLogCount;

                            // Rotation happens only between batches, so a file can exceed 5000
                            // lines: 4990 plus a batch of 30 gives 5020, then the count resets and
                            // a new file is opened.
                            if( m_nFileLogCount >= MAX_LOG_COUNT )
                            {
                                m_nFileLogCount = 0;

                                if( !GenerateNewLogFile() )
                                {
                                    // If no new file can be made, the thread ends.
                                    return;
                                }
                            }

                            // Trims the in-memory list after every non-empty batch.
                            lm.CheckFullAndPopHalf();
                        }
                    }
                }
            }
        }

        //====================================================================================
        // 原型：     private boolean GenerateNewLogFile()
        // 功能：     创建新日志文件，并保存数量为10
        // 输入参数： 无
        // 输出参数： 无
        // 返回值：   是否成功
        //====================================================================================
        private boolean GenerateNewLogFile()
        {
            // 检查原始文件是否还开着，若开着，则先尝试关闭
            if( null != m_file )
            {
                // A failed close returns false, which ends the writer thread.
                try
                {
                    m_file.close();
                }
                catch (Exception e)
                {
                    Lg.e(e);
                    return false;
                }
            }

            //
            // 查找旧日志文件，由于日志文件数量较多，所以直接查找最早一个，即O(N)查找和删除
            //
            String[] list = new File(Common.FILE_ROOT + "Log/").list();
            // Runs only when the folder has more than 10 entries, empty files included; one pass
            // deletes every zero-length file and at most one other, so 11 non-empty files become
            // 10 before the new one is added.
            if( null != list && list.length > 10 )
            {
                Time timeOldest = new Time();
                Time timeTemp   = new Time();
                String strTemp  = null;
                for( String strFileName : list )
                {
                    File temp = new File(Common.FILE_ROOT + "Log/" + strFileName);

                    if( 0 == temp.length() )
                    {
                        temp.delete();
                        continue;
                    }

                    // Until timeOldest reports valid, each file's base name is parsed into it and
                    // becomes the candidate; after that, a file takes over only if its name parses
                    // and is earlier.
                    if( timeOldest.isValid() )
                    {
                        if( timeTemp.fromString(AlgoPath.getBigFileName(strFileName)) )
                        {
                            if( timeOldest.compareTo(timeTemp) > 0 )
                            {
                                timeOldest.copyFrom(timeTemp);
                                strTemp = strFileName;
                            }
                        }
                    }
                    else
                    {
                        timeOldest.fromString(AlgoPath.getBigFileName(strFileName));
                        strTemp = strFileName;
                    }
                }

                if( null != strTemp )
                {
                    File temp = new File(Common.FILE_ROOT + "Log/" + strTemp);
                    temp.delete();
                }
            }


            //
            // 创建新日志文件
            //
            Time time = new Time();
            time.fillBySystemTime();

            // Named by Util.TimeToString of the current time, the base name that the oldest-file
            // search parses back with Time.fromString.
            String strFilePath = Common.FILE_ROOT + "Log/" + Util.TimeToString(time) + ".txt";

            if( !Util.MakeSureExistPathAndNoExistFile(strFilePath) )
            {
                return false;
            }

            try
            {
                // Mode rwd writes each update of the file's content to storage synchronously, so
                // written lines survive a crash at the cost of slower writes.
                m_file = new RandomAccessFile(strFilePath, "rwd");
                String strAccName = null;
                // Account and package info are optional; missing values print as null, and an
                // empty PackageInfo gives version code 0x00000000.
                if( null != AppMain.GetApplication().getLCC() )
                {
                    UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
                    if( null != usp )
                    {
                        strAccName = usp.getAccount();
                    }
                }
                PackageInfo info = Util.GetPackageInfo();
                if( null == info )
                {
                    info = new PackageInfo();
                }
                String strContent = String.format("Account:%s\r\nVersion:%s(code:0x%08X, rc:%d)\r\n\r\n",
                        null==strAccName        ? "null" : strAccName,
                        null==info.versionName  ? "null" : info.versionName,
                        info.versionCode,
                        5);
                m_file.write(strContent.getBytes());
            }
            catch (FileNotFoundException e)
            {
                // On failure the stack trace goes to standard error instead of through Lg, and
                // returning false ends the writer thread.
                e.printStackTrace();
                return false;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }
}
