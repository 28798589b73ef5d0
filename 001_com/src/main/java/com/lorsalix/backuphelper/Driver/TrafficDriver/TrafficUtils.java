/*
 * Keeps per-app monthly and per-day device-wide network traffic counters in a local SQLite
 * database, and offers date and byte-formatting helpers for showing them. A single lazily created
 * instance opens the database through the inner helper, which creates the TRAFFIC_APP and
 * TRAFFIC_TOTAL tables when the file is first created. Writers upsert one row per package and
 * month, or per month and day, and readers rebuild model objects from those rows by column
 * position, summing rows when a wider span is asked for. All database methods are synchronized on
 * that one instance, so calls from different threads run one at a time. Static helpers give the
 * current year, month and day, the Monday-based dates of this week, a stored last statistics year,
 * and readable byte sizes.
 */
package com.lorsalix.backuphelper.Driver.TrafficDriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TrafficUtils
{
    /**
     * Opens the traffic database file; onCreate runs only when the file has no schema version yet,
     * and onUpgrade does nothing, so a version change would leave the existing tables as they are.
     */
    private class DBHelperBase extends SQLiteOpenHelper
    {
        public DBHelperBase(Context context,String name,SQLiteDatabase.CursorFactory factory,int version)
        {
            super(context, name, factory, version);
        }

        /**
         * Same as the constructor above but also takes a DatabaseErrorHandler; only the
         * four-argument form is used in this class.
         */
        public DBHelperBase(Context context,String name,SQLiteDatabase.CursorFactory factory,int version,DatabaseErrorHandler errorHandler)
        {
            super(context, name, factory, version,errorHandler);
        }

        /**
         * Both statements use IF NOT EXISTS, so running them against a file that already holds the
         * tables leaves the stored data untouched.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase)
        {
            sqLiteDatabase.execSQL(SQL_CREATE_TABLE_TRAFFIC_APP);
            sqLiteDatabase.execSQL(SQL_CREATE_TABLE_TRAFFIC_TOTAL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
        {
        }

    }

    /**
     * One TRAFFIC_APP row: the four counters of one package in one month. getAppTotalTrafficFlow
     * also uses it for multi-month sums, with MONTH set to -1 and PACKAGE left null.
     */
    public static class AppTrafficModel
    {
        /**
         * Package name; the readers also use it as the key of the maps they return.
         */
        public String PACKAGE = null;

        public long WIFI_TX = 0;                //WIFI发送流量
        public long WIFI_RX = 0;                //WIFI接收流量
        public long MOBILE_TX = 0;              //移动网络发送流量
        public long MOBILE_RX = 0;              //移动网络接收流量

        public int MONTH = 0;
    }

    /**
     * One TRAFFIC_TOTAL row holding the device-wide counters of one day. Readers also use it for
     * sums, with DAY left 0 for a month total, or set to -1 for a month entry of
     * getYearTrafficFlowDetail.
     */
    public static class TotalTrafficModel
    {
        public long WIFI_TX = 0;                //WIFI发送流量
        public long WIFI_RX = 0;                //WIFI接收流量
        public long MOBILE_TX = 0;              //移动网络发送流量
        public long MOBILE_RX = 0;              //移动网络接收流量

        public int MONTH = 0;
        public int DAY = 0;
    }

    public static final String          MONDAY      ="monday";
    public static final String          TUESDAY     ="tuesday";
    public static final String          WEDNESDAY   ="wednesday";
    public static final String          THURSDAY    ="thursday";
    public static final String          FRIDAY      ="friday";
    public static final String          SATURDAY    ="saturday";
    public static final String          SUNDAY      ="sunday";
    /**
     * Order matters: getWeekDates pairs WEEKS[i] with the i-th day counted from Monday, and
     * getIndexOfWeek returns that position plus one.
     */
    public static final String[]        WEEKS       ={MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY,SUNDAY};

    /**
     * Set by the first getInstance call and never reset by this class.
     */
    private static TrafficUtils         mInstance;

    private static final int            TRAFFIC_DB_VERSION = 1;
    /**
     * Common.FILE_ROOT is prefixed as it is, so it must end with a path separator for the file to
     * land inside TrafficMonitor/.
     */
    private static final String         TRAFFIC_DB_DIR = Common.FILE_ROOT +             "TrafficMonitor/";
    private static final String         TRAFFIC_DB_NAME = TrafficUtils.TRAFFIC_DB_DIR + "traffic.db";

    /**
     * Readers query through mDBReadable and every write goes through mDBWritable; both are opened
     * once, in the constructor.
     */
    private DBHelperBase                mBase = null;
    private SQLiteDatabase              mDBReadable = null;
    private SQLiteDatabase              mDBWritable = null;

    /**
     * Opening both handles here means the file and tables are created on the first getInstance
     * call, so that call needs AppMain's application to exist already and does disk work on the
     * calling thread.
     */
    private TrafficUtils()
    {
        mBase       = new DBHelperBase(AppMain.GetApplication().getBaseContext(),TrafficUtils.TRAFFIC_DB_NAME,null,TrafficUtils.TRAFFIC_DB_VERSION);
        mDBReadable = mBase.getReadableDatabase();
        mDBWritable = mBase.getWritableDatabase();
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two helpers
     * on the same file.
     */
    public static synchronized TrafficUtils getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new TrafficUtils();
        }

        return mInstance;
    }

    /**
     * Maps a day name, ignoring case, to 1 for Monday through 7 for Sunday; for example "FRIDAY"
     * gives 5. Any other text gives 0, and a null argument throws NullPointerException because
     * equalsIgnoreCase is called on it.
     */
    public static int getIndexOfWeek(String week)
    {
        int Index=0;
        if (week.equalsIgnoreCase(MONDAY))
        {
            Index=1;
        }
        else if (week.equalsIgnoreCase(TUESDAY))
        {
            Index=2;
        }
        else if (week.equalsIgnoreCase(WEDNESDAY))
        {
            Index=3;
        }
        else if (week.equalsIgnoreCase(THURSDAY))
        {
            Index=4;
        }
        else if (week.equalsIgnoreCase(FRIDAY))
        {
            Index=5;
        }
        else if (week.equalsIgnoreCase(SATURDAY))
        {
            Index=6;
        }
        else if (week.equalsIgnoreCase(SUNDAY))
        {
            Index=7;
        }
        return Index;
    }

    /**
     * Stored under key lastStatYear in the private sp_user preferences; commit writes
     * synchronously, and its boolean result is not checked.
     */
    public static void setLastStatYear(Context context, int year)
    {
        SharedPreferences sp = context.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastStatYear", year);
        editor.commit();
    }

    /**
     * Returns 0 until setLastStatYear has been called at least once.
     */
    public static int getLastStatYear(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        return sp.getInt("lastStatYear", 0);
    }

    /**
     * The value comes from a new Calendar in the default time zone, so it follows the device clock
     * and zone at call time.
     */
    public static int getYear()
    {
        Calendar cl = Calendar.getInstance();
        Date now = new Date();
        cl.setTime(now);
        int y = Calendar.getInstance().get(Calendar.YEAR);

        return y;
    }

    public static int getMonth()
    {
        Calendar cl = Calendar.getInstance();
        Date now = new Date();
        cl.setTime(now);
        // Calendar.MONTH counts from 0, so the +1 makes January 1 and December 12, the same form
        // getWeekTrafficFlow uses when looking up day rows.
        int m = Calendar.getInstance().get(Calendar.MONTH) + 1;

        return m;
    }

    public static int getDay()
    {
        Calendar cl = Calendar.getInstance();
        Date now = new Date();
        cl.setTime(now);
        // DAY_OF_MONTH already starts at 1, so no adjustment is needed here.
        int d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        return d;
    }

    /**
     *    传入参数是以bytes为单位的流量数值，返回根据流量大小配置合适单位的字符串，以数字和单位组合
     *    如：
     *    输入            返回
     *    32542389      31.03MB
     *
     * @param traffic 流量：单位是bytes
     * @return 返回根据流量大小配置合适单位的字符串，以数字和单位组合
     */
    public static String getBytesDescString(long traffic)
    {
        // Units are tried from the largest down, and the first whose whole part is at least 1
        // wins. For 32542389, GB is about 0.03 and truncates to 0, while MB is 31.03, so the
        // result is 31.03MB. An input of 500 gives 500B, and a negative value fails every check
        // and is printed in bytes.
        float trafficGB = traffic / 1024.0f / 1024.0f / 1024.0f;
        float trafficMB = traffic / 1024.0f / 1024.0f;
        float trafficKB = traffic / 1024.0f;

        // String.format uses the default locale, so the decimal mark may be a comma on some
        // devices.
        if((long)trafficGB > 0)
            return String.format("%.2fGB", trafficGB);
        else if((long)trafficMB > 0)
            return String.format("%.2fMB", trafficMB);
        else if((long)trafficKB > 0)
            return String.format("%.2fKB", trafficKB);
        else
            return String.format("%dB", traffic);
    }

    /**
     *    传入参数是以bytes为单位的流量数值，返回根据流量大小配置合适单位的字符串数组，包含数值和单位
     *    如：
     *    输入            返回
     *    32542389      String[0]="31.03" String[1]="MB"
     *
     * @param traffic 流量：单位是bytes
     * @return 根据流量大小配置合适单位的字符串数组，包含数值和单位
     */
    public static String[] getBytesDesc(long traffic)
    {
        // Index 0 holds the number and index 1 the unit.
        String[] rxStr=new String[2];

        float trafficGB = traffic / 1024.0f / 1024.0f / 1024.0f;
        float trafficMB = traffic / 1024.0f / 1024.0f;
        float trafficKB = traffic / 1024.0f;

        // Same thresholds as getBytesDescString, so both pick the same unit; for example
        // 2147483648 gives {"2.00","GB"} and 1023 gives {"1023","B"}.
        if((long)trafficGB > 0)
        {
            rxStr[0]=String.format("%.2f", trafficGB);
            rxStr[1]=String.format("%s","GB");
        }
        else if((long)trafficMB > 0)
        {
            rxStr[0]=String.format("%.2f", trafficMB);
            rxStr[1]=String.format("%s","MB");
        }
        else if((long)trafficKB > 0)
        {
            rxStr[0]=String.format("%.2f", trafficKB);
            rxStr[1]=String.format("%s","KB");
        }
        else
        {
            rxStr[0]=String.format("%d", traffic);
            rxStr[1]=String.format("%s","B");
        }
        return rxStr;
    }

    /**
     * Returns Monday through Sunday of the current week keyed by WEEKS names, kept in that order
     * by the LinkedHashMap. Each Date keeps the current time of day.
     */
    public Map<String,Date> getWeekDates()
    {
        Map<String, Date> weekDates = new LinkedHashMap<String, Date>();

        /*获取这星期所有天的日期*/
        Calendar calendar = Calendar.getInstance();

        // 2 is Calendar.MONDAY. Stepping back one day at a time stops within six steps: on
        // Wednesday it moves back two days and on Sunday six, so Sunday counts as the last day of
        // the week, not the first.
        while (calendar.get(Calendar.DAY_OF_WEEK) != 2)
        {
            calendar.add(Calendar.DATE, -1);
        }

        // Walks forward seven days from that Monday, pairing each date with WEEKS[i]; Calendar.add
        // carries across month and year boundaries.
        for (int i = 0; i < 7; i++)
        {
            Date c = calendar.getTime();
            weekDates.put(WEEKS[i], c);
            calendar.add(Calendar.DAY_OF_MONTH, +1);
        }

        return weekDates;
    }

    /**
     * No unique constraint exists on PACKAGE and MONTH; one row per pair is kept only by
     * writeAppTraffic's update followed by a conditional insert. Readers fetch columns by position
     * (ID 0, PACKAGE 1, counters 2 to 5, MONTH 6), so reordering columns here breaks them.
     */
    private static final String SQL_CREATE_TABLE_TRAFFIC_APP =
            "CREATE TABLE IF NOT EXISTS TRAFFIC_APP("       +
                    " ID INTEGER PRIMARY KEY AUTOINCREMENT,"    +
                    " PACKAGE TEXT NOT NULL,"                   +       //包名
                    " WIFI_TX LONG NOT NULL DEFAULT 0,"         +       //WIFI发送流量
                    " WIFI_RX LONG NOT NULL DEFAULT 0,"         +       //WIFI接收流量
                    " MOBILE_TX LONG NOT NULL DEFAULT 0,"       +       //移动网络发送流量
                    " MOBILE_RX LONG NOT NULL DEFAULT 0,"       +       //移动网络接收流量
                    " MONTH INTEGER NOT NULL DEFAULT 0"         +       //月
                    " )";

    /**
     * Likewise, one row per MONTH and DAY is kept only by writeTotalTraffic. Positions are ID 0,
     * counters 1 to 4, MONTH 5 and DAY 6. Neither table records a year.
     */
    private static final String SQL_CREATE_TABLE_TRAFFIC_TOTAL =
            "CREATE TABLE IF NOT EXISTS TRAFFIC_TOTAL("       +
                    " ID INTEGER PRIMARY KEY AUTOINCREMENT,"        +
                    " WIFI_TX LONG NOT NULL DEFAULT 0,"             +       //WIFI发送流量
                    " WIFI_RX LONG NOT NULL DEFAULT 0,"             +       //WIFI接收流量
                    " MOBILE_TX LONG NOT NULL DEFAULT 0,"           +       //移动网络发送流量
                    " MOBILE_RX LONG NOT NULL DEFAULT 0,"           +       //移动网络接收流量
                    " MONTH INTEGER NOT NULL DEFAULT 0,"            +       //月
                    " DAY INTEGER NOT NULL DEFAULT 0"               +       //日
                    " )";

    /**
     * Stores the counters of one package for one month, replacing any earlier values rather than
     * adding to them, so the caller passes running totals.
     */
    public synchronized boolean writeAppTraffic(AppTrafficModel traffic)
    {
        boolean rcd = true;

        // The SELECT with WHERE NOT EXISTS inserts a row only when none exists yet for this
        // package and month.
        String sqlInsert = String.format(
                "INSERT INTO TRAFFIC_APP (PACKAGE,WIFI_TX,WIFI_RX,MOBILE_TX,MOBILE_RX,MONTH) "   +
                        "SELECT '%s',%d,%d,%d,%d,%d "                                                   +
                        "WHERE NOT EXISTS(SELECT 1 FROM TRAFFIC_APP WHERE PACKAGE='%s' AND MONTH=%d)",
                traffic.PACKAGE,
                traffic.WIFI_TX,
                traffic.WIFI_RX,
                traffic.MOBILE_TX,
                traffic.MOBILE_RX,
                traffic.MONTH,
                traffic.PACKAGE,
                traffic.MONTH
        );

        // Overwrites the counters of an existing row; it matches nothing on the first write of a
        // month.
        String sqlUpdate = String.format(
                "UPDATE TRAFFIC_APP SET "       +
                        "WIFI_TX=%d,"                   +
                        "WIFI_RX=%d,"                   +
                        "MOBILE_TX=%d,"                 +
                        "MOBILE_RX=%d "                 +
                        "WHERE PACKAGE='%s' AND MONTH=%d",
                traffic.WIFI_TX,
                traffic.WIFI_RX,
                traffic.MOBILE_TX,
                traffic.MOBILE_RX,
                traffic.PACKAGE,
                traffic.MONTH
        );

        // Running the update and then the conditional insert inside one transaction makes the pair
        // act as a single upsert, in which exactly one of the two statements changes a row.
        mDBWritable.beginTransaction();
        try
        {
            mDBWritable.execSQL(sqlUpdate);
            mDBWritable.execSQL(sqlInsert);
            mDBWritable.setTransactionSuccessful();
        }
        catch (Exception err)
        {
            // Returning here still runs the finally block; since setTransactionSuccessful was not
            // reached, endTransaction rolls back both statements.
            Lg.e( err.getMessage() );
            return false;
        }
        finally
        {
            mDBWritable.endTransaction();
        }

        return rcd;
    }

    /**
     * Same upsert as writeAppTraffic, keyed by month and day for the device-wide totals. For
     * example, calling it twice for month 3, day 14 with WIFI_RX 100 and then 250 leaves one row
     * with WIFI_RX 250.
     */
    public synchronized boolean writeTotalTraffic(TotalTrafficModel traffic)
    {
        boolean rcd = true;

        String sqlInsert = String.format(
                "INSERT INTO TRAFFIC_TOTAL (WIFI_TX,WIFI_RX,MOBILE_TX,MOBILE_RX,MONTH,DAY) "       +
                        "SELECT %d,%d,%d,%d,%d,%d "                                                         +
                        "WHERE NOT EXISTS(SELECT 1 FROM TRAFFIC_TOTAL WHERE MONTH=%d AND DAY=%d)",
                traffic.WIFI_TX,
                traffic.WIFI_RX,
                traffic.MOBILE_TX,
                traffic.MOBILE_RX,
                traffic.MONTH,
                traffic.DAY,
                traffic.MONTH,
                traffic.DAY
        );

        String sqlUpdate = String.format(
                "UPDATE TRAFFIC_TOTAL SET "     +
                        "WIFI_TX=%d,"                   +
                        "WIFI_RX=%d,"                   +
                        "MOBILE_TX=%d,"                 +
                        "MOBILE_RX=%d "                 +
                        "WHERE MONTH=%d AND DAY=%d",
                traffic.WIFI_TX,
                traffic.WIFI_RX,
                traffic.MOBILE_TX,
                traffic.MOBILE_RX,
                traffic.MONTH,
                traffic.DAY
        );

        try
        {
            mDBWritable.beginTransaction();
            mDBWritable.execSQL(sqlUpdate);
            mDBWritable.execSQL(sqlInsert);
            mDBWritable.setTransactionSuccessful();
        }
        catch (Exception err)
        {
            // On failure the transaction is rolled back in finally and false is returned.
            Lg.e( err.getMessage() );
            return false;
        }
        finally
        {
            mDBWritable.endTransaction();
        }

        return rcd;
    }

    /**
     * Removes the package's rows for every month. The name is passed as a bound argument, and a
     * package with no rows still returns true.
     */
    public synchronized boolean deleteAppTraffic(String PACKAGE_NAME)
    {
        boolean rcd = true;

        try
        {
            mDBWritable.beginTransaction();
            mDBWritable.execSQL("DELETE FROM TRAFFIC_APP WHERE PACKAGE=?", new String[]{ PACKAGE_NAME });
            mDBWritable.setTransactionSuccessful();
        }
        catch (Exception err)
        {
            Lg.e( err.getMessage() );
            rcd = false;
        }
        finally
        {
            mDBWritable.endTransaction();
        }

        return rcd;
    }

    /**
     * Returns a map from package name to model for the given month: an empty map when nothing
     * matches, or null if the query fails, so callers must tell these two cases apart.
     */
    public synchronized Map<String,AppTrafficModel> getAppMonthTrafficFlow(int month)
    {
        String sqlSelect = String.format(
                "SELECT * FROM TRAFFIC_APP WHERE MONTH=%d",
                month
        );

        Map<String,AppTrafficModel> dictTraffic = new HashMap<String, AppTrafficModel>();

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                AppTrafficModel item = new AppTrafficModel();

                item.PACKAGE = cursor.getString(1);
                item.WIFI_TX = cursor.getLong(2);
                item.WIFI_RX = cursor.getLong(3);
                item.MOBILE_TX = cursor.getLong(4);
                item.MOBILE_RX = cursor.getLong(5);
                item.MONTH = cursor.getInt(6);

                // If two rows share a package in this month, the later one replaces the earlier
                // one in the map.
                dictTraffic.put(item.PACKAGE, item);
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return dictTraffic;
    }

    /**
     * Returns one entry per package holding its counters added up across every stored month. For
     * example, rows with WIFI_RX 100 in month 3 and 50 in month 4 give one entry of 150. An empty
     * table gives an empty map, and a failed query gives null.
     */
    public synchronized Map<String,AppTrafficModel> getAppTotalTrafficFlow()
    {
        String sqlSelect = String.format("SELECT * FROM TRAFFIC_APP");

        Map<String,AppTrafficModel> dictTraffic = new HashMap<String, AppTrafficModel>();

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                String strPackage = cursor.getString(1);
                AppTrafficModel item = dictTraffic.get(strPackage);
                if(item == null)
                {
                    // The package is only the map key: the model's PACKAGE stays null here.
                    item = new AppTrafficModel();
                    dictTraffic.put(strPackage, item);
                }

                // Sum the traffic of all months per package
                item.WIFI_TX += cursor.getLong(2);
                item.WIFI_RX += cursor.getLong(3);
                item.MOBILE_TX += cursor.getLong(4);
                item.MOBILE_RX += cursor.getLong(5);
                // -1 marks the model as a multi-month sum rather than a single month.
                item.MONTH = -1;
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return dictTraffic;
    }

    /**
     * Returns the totals row for one month and day, or null both when no row exists and when the
     * query fails.
     */
    public synchronized TotalTrafficModel getDayTrafficFlow(int month,int day)
    {
        String sqlSelect = String.format(
                "SELECT * FROM TRAFFIC_TOTAL WHERE MONTH=%d AND DAY=%d",
                month,
                day
        );

        TotalTrafficModel item = null;

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                if(item == null)
                {
                    item = new TotalTrafficModel();
                }

                // Fields are assigned, not added, so if more than one row matched, only the last
                // one is kept.
                item.WIFI_TX = cursor.getLong(1);
                item.WIFI_RX = cursor.getLong(2);
                item.MOBILE_TX = cursor.getLong(3);
                item.MOBILE_RX = cursor.getLong(4);
                item.MONTH = cursor.getInt(5);
                item.DAY = cursor.getInt(6);
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return item;
    }

    /**
     * Adds up every day row of the month into one model; for example, days 1 and 2 with MOBILE_TX
     * 10 and 30 give 40. DAY stays 0, and null is returned when the month has no rows or the query
     * fails.
     */
    public synchronized TotalTrafficModel getMonthTrafficFlow(int month)
    {
        String sqlSelect = String.format(
                "SELECT * FROM TRAFFIC_TOTAL WHERE MONTH=%d",
                month
        );

        TotalTrafficModel item = null;

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                if(item == null)
                {
                    item = new TotalTrafficModel();
                    item.MONTH = month;
                }

                item.WIFI_TX    += cursor.getLong(1);
                item.WIFI_RX    += cursor.getLong(2);
                item.MOBILE_TX  += cursor.getLong(3);
                item.MOBILE_RX  += cursor.getLong(4);
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return item;
    }

    /**
     * Returns a map from day to totals for one month: an empty map when no days are stored, and
     * null on failure. A day with more than one row keeps the last one.
     */
    public synchronized Map<Integer,TotalTrafficModel> getMonthTrafficFlowDetail(int month)
    {
        String sqlSelect = String.format(
                "SELECT * FROM TRAFFIC_TOTAL WHERE MONTH=%d",
                month
        );

        Map<Integer,TotalTrafficModel> dictTraffic = new HashMap<Integer, TotalTrafficModel>();

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                TotalTrafficModel item = new TotalTrafficModel();

                item.WIFI_TX    = cursor.getLong(1);
                item.WIFI_RX    = cursor.getLong(2);
                item.MOBILE_TX  = cursor.getLong(3);
                item.MOBILE_RX  = cursor.getLong(4);
                item.MONTH      = month;
                item.DAY        = cursor.getInt(6);

                dictTraffic.put(item.DAY, item);
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return dictTraffic;
    }

    /**
     * Groups all TRAFFIC_TOTAL rows by month and sums each group, with DAY set to -1 to mark a
     * month sum. Rows from different years with the same month fall into the same entry, since no
     * year is stored.
     */
    public synchronized Map<Integer,TotalTrafficModel> getYearTrafficFlowDetail()
    {
        String sqlSelect = String.format("SELECT * FROM TRAFFIC_TOTAL");

        Map<Integer,TotalTrafficModel> dictTraffic = new HashMap<Integer, TotalTrafficModel>();

        Cursor cursor = null;
        try
        {
            cursor = mDBReadable.rawQuery(sqlSelect, null);

            while (cursor.moveToNext())
            {
                int             month = cursor.getInt(5);
                TotalTrafficModel item = dictTraffic.get(month);

                if(item == null)
                {
                    item = new TotalTrafficModel();
                    dictTraffic.put(month, item);
                }

                item.WIFI_TX += cursor.getLong(1);
                item.WIFI_RX += cursor.getLong(2);
                item.MOBILE_TX += cursor.getLong(3);
                item.MOBILE_RX += cursor.getLong(4);
                item.MONTH = month;
                item.DAY = -1;
            }
        }
        catch(Exception err)
        {
            Lg.e( err.getMessage() );
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        return dictTraffic;
    }

    /**
     * Builds Monday-to-Sunday totals for the current week from getDayTrafficFlow. Calling that
     * synchronized method from here works because Java monitors are reentrant on the same
     * instance.
     */
    public synchronized Map<String,TotalTrafficModel> getWeekTrafficFlow()
    {
        Map<String,TotalTrafficModel> dictTraffic = new LinkedHashMap<String, TotalTrafficModel>();
        Map<String, Date> dictDays = getWeekDates();

        Calendar TEMP = Calendar.getInstance();
        Set entrySet = dictDays.entrySet();
        Iterator it = entrySet.iterator();
        while (it.hasNext())
        {
            Map.Entry<String,Date> entry = (Map.Entry) it.next();
            Date date = entry.getValue();

            TEMP.setTime(date);
            // Calendar.MONTH is 0-based, so the +1 matches the month form that getMonth() returns.
            int m = TEMP.get(Calendar.MONTH) + 1;
            int d = TEMP.get(Calendar.DAY_OF_MONTH);

            TotalTrafficModel day = getDayTrafficFlow(m,d);
            // Days with no row, or whose query failed, are left out, so the map can hold fewer
            // than seven entries while still keeping weekday order.
            if(day == null)
            {
                continue;
            }

            dictTraffic.put(entry.getKey(),day);
        }

        return dictTraffic;
    }

    /**
     * Empties both tables and sqlite_sequence in one transaction, so AUTOINCREMENT IDs restart at
     * 1. The last statistics year stored in preferences is not touched.
     */
    public synchronized void clearTrafficFlowStat()
    {
        String sqlDelTotalTrafficTable  = "DELETE FROM TRAFFIC_TOTAL";
        String sqlDelAppTrafficTable    = "DELETE FROM TRAFFIC_APP";
        // sqlite_sequence holds the AUTOINCREMENT counters of the tables in this file, so deleting
        // its rows resets them.
        String sqlResetCount            = "DELETE FROM sqlite_sequence";

        mDBWritable.beginTransaction();
        try
        {
            mDBWritable.execSQL(sqlDelTotalTrafficTable);
            mDBWritable.execSQL(sqlDelAppTrafficTable);
            mDBWritable.execSQL(sqlResetCount);
            mDBWritable.setTransactionSuccessful();
        }
        catch (Exception err)
        {
            // On error nothing is deleted, because finally ends the transaction without success
            // and rolls it back. The method returns void, so callers cannot see the failure.
            Lg.e( err.getMessage() );
            return;
        }
        finally
        {
            mDBWritable.endTransaction();
        }
    }

}
