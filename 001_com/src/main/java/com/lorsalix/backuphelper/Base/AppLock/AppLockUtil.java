/*
 * Stores app-lock settings in one private SharedPreferences file. Each package entry is a boolean
 * keyed by package name, and two reserved keys hold the lock mode (an int) and the current locked
 * app (a string). Every method that lists, resets or clears entries skips those two reserved keys.
 * One lazily created instance is shared, and getInstance registers a callback that raises
 * mIsLockInfoChanged. The stored mode is turned into a lock delay in milliseconds by
 * getTimeToLock.
 */
package com.lorsalix.backuphelper.Base.AppLock;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.backuphelper.Base.PopSys.PopWindowUtils;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppLockUtil
{
    /**
     * Reserved key holding LOCK_MODE.getValue() as an int. The listing, reset and clear loops skip
     * it so the mode survives them.
     */
    public static final String  LOCKED_MODE_KEY         = "key_lock_mode";
    /**
     * Reserved key holding the current locked package as a string. The package loops skip it too.
     */
    public static final String  CUR_LOCKED_APP_KEY      = "key_cur_locked_app";
    /**
     * Name of the preferences file opened by both the constructor and refreshLockInfo.
     */
    private static final String LOCKED_APPS_INFO_PREFERENCE = "lock_apps_info"; // 用于保存上锁的程序名字 以及 是否是 应用加锁

    /**
     * Singleton, built on the first getInstance call and reused afterwards.
     */
    private static AppLockUtil mAppLockUtil = null;
    /**
     * mLockInfoLock guards the package entries, mCurLockedAppLock the current locked app, and
     * mLockModeLock the lock mode. The synchronized methods also hold the instance monitor.
     */
    private final Object mLockInfoLock = new Object();
    private final Object mCurLockedAppLock = new Object();
    private final Object mLockModeLock = new Object();

    /**
     * Backing store for every read and write here. refreshLockInfo swaps it for a freshly fetched
     * handle to the same file.
     */
    private SharedPreferences mPreferences;

    private LockedAppInfoChangedCallBack mLockedAppInfoChangedCallBack;
    private LockedModeChangedCallBack mLockedModeChangedCallBack;

    /**
     * Raised to true by the callback that getInstance registers, and reported by
     * isLockInfoChanged. Nothing in this class sets it back to false.
     */
    private boolean mIsLockInfoChanged;

    private AppLockUtil(Context context)
    {
        mPreferences = context.getSharedPreferences(LOCKED_APPS_INFO_PREFERENCE, context.MODE_PRIVATE);
    }

    /**
     * Only the first call uses its context. Later calls ignore the argument and return the
     * existing instance.
     */
    public static AppLockUtil getInstance(Context context)
    {
        if(mAppLockUtil == null)
        {
            mAppLockUtil = new AppLockUtil(context);
            LockedAppInfoChangedCallBack mInfoChangedCallBack = new LockedAppInfoChangedCallBack()
            {
                @Override
                public void lockedAppInfoChanged()
                {
                    // Writes to the singleton's flag directly, because the callback lives in a
                    // static context.
                    mAppLockUtil.mIsLockInfoChanged = true;
                }
            };

            // Replacing this callback later through setLockInfoChangedCallBack stops the flag from
            // being raised by it.
            mAppLockUtil.setLockInfoChangedCallBack(mInfoChangedCallBack);
            return mAppLockUtil;
        }

        return mAppLockUtil;
    }


    /**
     * 插入
     * @param packageName
     * @param isRightNowLock
     */
    public synchronized void insertLockInfo(String packageName, boolean isRightNowLock)
    {
        // Puts the package's boolean, overwriting any existing entry. That value is what
        // isRightNowLockNeeded returns and what getLockedList filters on.
        synchronized(mLockInfoLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(packageName, isRightNowLock);

            // apply updates the in-memory map at once and writes to disk asynchronously, so a
            // following read already sees the change.
            editor.apply();
        }
    }

    /**
     * 更新
     * @param packageName
     * @param isRightNowLock
     */
    public synchronized void updateLockInfo(String packageName, boolean isRightNowLock)
    {
        synchronized(mLockInfoLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Remove and put target the same key in one editor, and the key ends up holding
            // isRightNowLock, as with insertLockInfo.
            editor.remove(packageName);
            editor.putBoolean(packageName, isRightNowLock);

            editor.apply();
        }
    }

    /**
     * 重设所有锁定信息的数据
     * @param isRightNowLock
     */
    public synchronized void resetLockInfoState(boolean isRightNowLock)
    {
        // Rewrites every package entry to the given value. For example, {a:true, b:false,
        // key_lock_mode:2} with false becomes a:false, b:false, with the mode still 2. An empty
        // store writes nothing.
        synchronized(mLockInfoLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            // getAll gives a snapshot, so edits queued on the editor do not disturb the loop.
            Map<String, ?> stringMap = mPreferences.getAll();

            for(Map.Entry<String, ?> entry : stringMap.entrySet())
            {
                String packageName = entry.getKey();
                // Without this check the mode int and the current-app string would be overwritten
                // with booleans.
                if(!packageName.equals(LOCKED_MODE_KEY) && !packageName.equals(CUR_LOCKED_APP_KEY))
                {
                    editor.remove(packageName);
                    editor.putBoolean(entry.getKey(), isRightNowLock);
                }
            }

            editor.apply();
        }
    }

    /**
     * 删除
     * @param packageName
     */
    public synchronized void deleteLockInfo(String packageName)
    {
        synchronized(mLockInfoLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(packageName);

            editor.apply();
        }
    }

    /**
     * 获得可锁定的所有列表
     */
    public synchronized List<String> getLockableList()
    {
        // Returns every package key whatever its boolean. The order follows the map's iteration
        // and is not sorted.
        synchronized(mLockInfoLock)
        {
            List<String> infos = new ArrayList<>();
            Map<String, ?> stringMap = mPreferences.getAll();

            for(Map.Entry<String, ?> entry : stringMap.entrySet())
            {
                String packageName = entry.getKey();

                if(!AppLockUtil.CUR_LOCKED_APP_KEY.equals(packageName) && !AppLockUtil.LOCKED_MODE_KEY.equals(packageName))
                {
                    infos.add(packageName);
                }
            }

            return infos;
        }
    }

    /**
     * 获得所有上锁的列表
     */
    public synchronized List<String> getLockedList()
    {
        synchronized(mLockInfoLock)
        {
            List<String> infos = new ArrayList<>();
            Map<String, ?> stringMap = mPreferences.getAll();

            for(Map.Entry<String, ?> entry : stringMap.entrySet())
            {
                String packageName = entry.getKey();

                if(!AppLockUtil.CUR_LOCKED_APP_KEY.equals(packageName) && !AppLockUtil.LOCKED_MODE_KEY.equals(packageName))
                {
                    // The cast assumes every non-reserved value is a Boolean. Any other type
                    // stored under a package key would throw ClassCastException here.
                    if((boolean)entry.getValue() == true)
                    {
                        infos.add(packageName);
                    }
                }
            }

            return infos;
        }
    }

    public void setLockInfoChangedCallBack(LockedAppInfoChangedCallBack mInfoChangedCallBack)
    {
        this.mLockedAppInfoChangedCallBack = mInfoChangedCallBack;
    }

    public LockedAppInfoChangedCallBack getInfoChangedCallBack()
    {
        return mLockedAppInfoChangedCallBack;
    }

    public void setLockedModeChangedCallBack(LockedModeChangedCallBack mLockedModeChangedCallBack)
    {
        this.mLockedModeChangedCallBack = mLockedModeChangedCallBack;
    }

    /**
     * True for any stored key, whether locked or not, including the two reserved key names.
     */
    public boolean isLockable(String packageName)
    {
        return mPreferences.contains(packageName);
    }


    public void refreshLockInfo(Context context)
    {
        mPreferences = context.getSharedPreferences(LOCKED_APPS_INFO_PREFERENCE, context.MODE_PRIVATE);
    }


    /**
     * Reports whether the keyguard currently restricts input, meaning the screen is locked.
     */
    public static boolean isScreenLocked(Context context)
    {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }


    public static void showUnlockUI(Context context)
    {
        PopWindowUtils.showPop(PopWindowUtils.PopId.LOCK_GST,context);
    }

    public boolean isLockInfoChanged()
    {
        return mIsLockInfoChanged;
    }


    /**
     * Linear scan of running services for an exact class-name match. It returns false when none
     * matches or the list is empty.
     */
    public static boolean isWorking(Context context, String className)
    {
        ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext().getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> mList = mActivityManager.getRunningServices(Integer.MAX_VALUE);

        boolean isWork = false;
        for (int i = 0; i < mList.size(); i++)
        {
            if (mList.get(i).service.getClassName().equals(className) == true)
            {
                isWork = true;
                break;
            }
        }
        return isWork;
    }


    /**
     * Each constant's int is the value persisted under LOCKED_MODE_KEY. getTimeToLock maps the
     * mode to a delay.
     */
    public enum LOCK_MODE
    {
        AT_EXIT_IMMEDIATELY(0),
        AT_SCREEN_LOCK(1),
        AFTER_5MIN_SCREEN_LOCK(2),
        AFTER_15MIN_SCREEN_LOCK(3),
        AFTER_30MIN_SCREEN_LOCK(4),
        AFTER_60MIN_SCREEN_LOCK(5),;

        private int m_nValue = 0;

        LOCK_MODE(int value)
        {
            this.m_nValue = value;
        }

        public int getValue()
        {
            return m_nValue;
        }
    }


    /**
     * The callback runs synchronously while mLockModeLock and the instance monitor are held.
     */
    public synchronized void setLockMode(LOCK_MODE mode)
    {
        synchronized(mLockModeLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Stores the mode's int, for example AFTER_15MIN_SCREEN_LOCK as 3.
            editor.putInt(LOCKED_MODE_KEY, mode.getValue());
            editor.apply();

            if(mLockedModeChangedCallBack != null)
            {
                mLockedModeChangedCallBack.lockedModeChanged();
            }
        }
    }

    public LOCK_MODE getLockMode()
    {
        synchronized(mLockModeLock)
        {
            // A missing key reads as 0, which is AT_EXIT_IMMEDIATELY.
            int nValue = mPreferences.getInt(LOCKED_MODE_KEY, LOCK_MODE.AT_EXIT_IMMEDIATELY.getValue());
            LOCK_MODE[] lockModes = LOCK_MODE.values();

            for(LOCK_MODE mode : lockModes)
            {
                if(mode.getValue() == nValue)
                {
                    return mode;
                }
            }
            // Reached when the stored int matches no constant, for example 9, so any unknown value
            // falls back to immediate lock.
            return LOCK_MODE.AT_EXIT_IMMEDIATELY;
        }
    }

    public synchronized void setCurLockedApp(String packageName)
    {
        synchronized(mCurLockedAppLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(CUR_LOCKED_APP_KEY, packageName);
            editor.apply();
        }
    }

    public String getCurLockedApp()
    {
        synchronized(mCurLockedAppLock)
        {
            return mPreferences.getString(CUR_LOCKED_APP_KEY, "");
        }
    }

    /**
     * Defaults to true, so a package with no entry reports that an immediate lock is needed.
     */
    public boolean isRightNowLockNeeded(String packageName)
    {
        return mPreferences.getBoolean(packageName, true);
    }

    public long getTimeToLock()
    {
        synchronized (mLockModeLock)
        {
            // getLockMode takes mLockModeLock again. Java monitors are reentrant, so this nesting
            // does not block.
            switch(getLockMode())
            {
                // Both this mode and AT_SCREEN_LOCK return a delay of 0.
                case AT_EXIT_IMMEDIATELY :
                {
                    return 0;
                }

                case AT_SCREEN_LOCK :
                {
                    return 0;
                }

                case AFTER_5MIN_SCREEN_LOCK :
                {
                    // 5 * 60 * 1000 = 300000 ms. The 15, 30 and 60 minute cases scale the same
                    // way.
                    return 5*60*1000;
                }

                case AFTER_15MIN_SCREEN_LOCK :
                {
                    return 15*60*1000;
                }

                case AFTER_30MIN_SCREEN_LOCK :
                {
                    return 30*60*1000;
                }

                case AFTER_60MIN_SCREEN_LOCK :
                {
                    return 60*60*1000;
                }
            }
        }
        // Every case returns, but Java still needs a return after a switch over an enum.
        return 0;
    }


    // ActivityManager.removeTask is not public, so it is looked up via reflection
    public boolean removeTask(Context context, int taskid)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        Method removeTaskMhd = null;

        try
        {
            final Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // If the lookup fails for any reason, removeTaskMhd stays null and the method returns
            // false.
            removeTaskMhd = activityManagerClass.getMethod("removeTask", new Class[] {Integer.TYPE});
            removeTaskMhd.setAccessible(true);
        }
        catch (Exception e)
        {
        }

        Lg.e("removeTaskMhd id: " + taskid);
        if(removeTaskMhd != null)
        {
            try
            {
                // Returns the reflected call's boolean result. Any invocation failure is swallowed
                // and yields false.
                return (boolean) removeTaskMhd.invoke(activityManager, taskid);
            }
            catch (Exception e)
            {
            }
        }
        return false;
    }


    /**
     * 程序退出时候重设置
     */
    public void exitReset()
    {
        // Removes every package entry while keeping the mode and current-app keys. It holds only
        // mLockInfoLock, not the instance monitor.
        synchronized (mLockInfoLock)
        {
            SharedPreferences.Editor editor = mPreferences.edit();
            Map<String, ?> stringMap = mPreferences.getAll();

            for(Map.Entry<String, ?> entry : stringMap.entrySet())
            {
                String packageName = entry.getKey();

                if(!packageName.equals(LOCKED_MODE_KEY) && !packageName.equals(CUR_LOCKED_APP_KEY))
                {
                    editor.remove(packageName);
                }
                editor.apply();
            }
        }
    }


    public interface LockedAppInfoChangedCallBack
    {
        void lockedAppInfoChanged();
    }

    public interface  LockedModeChangedCallBack
    {
        void lockedModeChanged();
    }
}
