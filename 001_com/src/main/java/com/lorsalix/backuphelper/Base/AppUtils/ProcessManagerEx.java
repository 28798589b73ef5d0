/*
 * Lists running app processes and frees them, and reports memory figures. getRunningProcess
 * resolves each process through the package manager and filters by system or user flag. It builds
 * ProcessInfo records with label, pid, uid, foreground state, PSS in bytes and icon, and
 * optionally hands each to a callback. killProcess uses a root shell's am force-stop when root
 * access is enabled and ActivityManager.restartPackage otherwise. The memory helpers read the
 * total from /proc/meminfo and the available amount from ActivityManager, both in MB, and format
 * byte counts.
 */
package com.lorsalix.backuphelper.Base.AppUtils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ProcessManagerEx
{
    /**
     * Filter values for getRunningProcess. PROCESS_ALL keeps both system and user apps.
     */
    public static final int PROCESS_ALL = 0;
    public static final int PROCESS_SYSTEM = 1;
    public static final int PROCESS_USER = 2;

    /**
     * Plain record filled by getRunningProcess. mMemoryUsage is in bytes, and mFlag is
     * PROCESS_SYSTEM or PROCESS_USER.
     */
    public static class ProcessInfo
    {
        public String mName;
        public String mPackageName;
        public int mPid;
        public int mUid;
        public long mMemoryUsage;
        public Drawable mIcon;
        public int mFlag;
        public boolean mForground;
    }

    private static ProcessManagerEx mInstance = null;
    private static Context mContext = null;

    /**
     * The first call captures the application's base context, which every later method uses.
     */
    public static synchronized ProcessManagerEx getInstance()
    {
        if (mInstance == null)
        {
            mContext = AppMain.GetApplication().getBaseContext();
            mInstance = new ProcessManagerEx();
        }
        return mInstance;
    }

    public interface OnFindProcess
    {
        void onFind(ProcessInfo pinfo);
    }

    public List<ProcessInfo> getRunningProcess(int flag, OnFindProcess callback)
    {
        ArrayList<ProcessInfo> processInfo = new ArrayList<ProcessInfo>();
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = mContext.getPackageManager();

        List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
        for (AndroidAppProcess p : processes)
        {
            try
            {
                // The process name is used as a package name. A name that isn't an installed
                // package throws NameNotFoundException and is skipped by the catch below.
                ApplicationInfo appInfo = pm.getApplicationInfo(p.name, 0);
                // Updated system apps count as system apps too.
                boolean isSystemApp = (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                       ? true : false;
                // Besides the flag filter, this app's own package and any package whose name
                // contains "launcher" are always left out.
                if ((flag == PROCESS_SYSTEM && !isSystemApp)
                        || (flag == PROCESS_USER && isSystemApp)
                        || p.getPackageName().equals(mContext.getPackageName())
                        || p.getPackageName().contains("launcher")
                        )
                {
                    continue;
                }

                ProcessInfo pinfo = new ProcessInfo();
                pinfo.mPackageName = p.getPackageName();
                pinfo.mName = appInfo.loadLabel(pm).toString();
                pinfo.mPid = p.pid;
                pinfo.mUid = p.uid;
                pinfo.mForground = p.foreground;
                // getTotalPss is in KB, so multiplying by 1024 gives bytes. For example, 2048 KB
                // becomes 2097152.
                pinfo.mMemoryUsage = am.getProcessMemoryInfo(new int[]
                {
                    pinfo.mPid
                })[0].getTotalPss() * 1024;
                pinfo.mIcon = appInfo.loadIcon(pm);
                if (isSystemApp)
                {
                    pinfo.mFlag = PROCESS_SYSTEM;
                }
                else
                {
                    pinfo.mFlag = PROCESS_USER;
                }
                processInfo.add(pinfo);

                // The callback sees each record as it is added, before the full list is returned.
                if (callback != null)
                {
                    callback.onFind(pinfo);
                }
            }
            catch (Exception e)
            {
                // A failure on one process skips only that process.
                continue;
            }
        }
        return processInfo;
    }

    public void killProcess(String strPackageName)
    {
        if(PermissonManagerEx.getInstance().isRootAccessEnabled())
        {
            Lg.e(">>>>>>>>>>>>>>>>Root Kill!");
            Process process = null;
            try
            {
                // Runs "su" and feeds it commands on stdin. Closing the writer ends its input, so
                // the shell can exit and waitFor can return.
                process = Runtime.getRuntime().exec("su");
                PrintWriter printWriter = new PrintWriter(process.getOutputStream());
                printWriter.println("LD_LIBRARY_PATH=/vendor/lib:/system/lib");
                printWriter.println("am force-stop  " + strPackageName);
                printWriter.flush();
                printWriter.close();
                process.waitFor();
            }
            catch(Exception e)
            {
                Lg.e("Exception:" + e.getMessage());
            }
            finally
            {
                if(process != null)
                {
                    // Destroys the process in the finally block, even after an exception.
                    process.destroy();
                }
            }
        }
        else
        {
            Lg.e(">>>>>>>>>>>>>>>>Normal Kill!");
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(strPackageName);
        }
    }

    public void killRunningProcesses()
    {
        // Kills every process the PROCESS_ALL listing returns, so this app and launcher packages
        // are spared.
        List<ProcessInfo> pinfo = getRunningProcess(PROCESS_ALL, null);
        for (ProcessInfo info : pinfo)
        {
            killProcess(info.mPackageName);
        }
    }

    public long getTotalMemory()
    {
        String strMemInfoPath = "/proc/meminfo";
        long mTotal = 0;

        try
        {
            FileReader fileReader = new FileReader(strMemInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            // The first line is MemTotal. For example, "MemTotal: 3891424 kB" splits into fields
            // whose second is 3891424, giving 3891424 / 1024 = 3800 MB.
            String strFirstLine = bufferedReader.readLine();
            String[] arrFields = strFirstLine.split("\\s+");
            bufferedReader.close();
            mTotal = Integer.valueOf(arrFields[1]).intValue() / 1024;
        }
        catch (IOException e)
        {
            Lg.e("Exception: " + e.getMessage());
        }
        return mTotal;
    }

    public String getMemorySizeDesc(long size)
    {
        String[] meminfo = getMemorySizeInfo(size);
        return meminfo[0] + meminfo[1];
    }

    /**
     * Picks the largest unit whose integer quotient is above zero, then rounds to two decimals.
     * For example, 1536 gives {"1.5", "KB"} and 500 gives {"500", "B"}.
     */
    public String[] getMemorySizeInfo(long size)
    {
        String sdesc[] = new String[2];

        if ((size / 1024 / 1024 / 1024) > 0)
        {
            sdesc[0] = String.valueOf((double) Math.round(size / 1024.0 / 1024.0 / 1024.0 * 100) / 100);
            sdesc[1] = "GB";
        }
        else if ((size / 1024 / 1024) > 0)
        {
            sdesc[0] = String.valueOf((double) Math.round(size / 1024.0 / 1024.0 * 100) / 100);
            sdesc[1] = "MB";
        }
        else if ((size / 1024) > 0)
        {
            sdesc[0] = String.valueOf((double) Math.round(size / 1024.0 * 100) / 100);
            sdesc[1] = "KB";
        }
        else
        {
            sdesc[0] = String.valueOf(size);
            sdesc[1] = "B";
        }

        return sdesc;
    }

    public int getMemoryUsedPercentage()
    {
        long memAvail   = getAvailMemory();
        long memTotal   = getTotalMemory();
        long memUsed    = memTotal - memAvail;
        // Both inputs are in MB. With 1200 available of 3800, used is 2600 and the result is (int)
        // 68.4 = 68.
        int nPercent    = (int)((double)memUsed/memTotal*100);

        if( nPercent > 100 )
        {
            nPercent = 100;
        }
        return nPercent;
    }

    public long getAvailMemory()
    {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Converts bytes to MB by integer division, matching getTotalMemory's unit.
        return (mi.availMem / 1024 / 1024);
    }
}
