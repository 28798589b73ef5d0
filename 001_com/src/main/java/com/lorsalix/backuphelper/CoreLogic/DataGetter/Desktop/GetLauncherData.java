/*
 * Finds the current home launcher and reads its desktop layout through a LauncherGet subclass
 * chosen from the launcher package name and system build properties. CollectData must run before
 * the getters. It fills one shared DesktopInfo, stores the screen id array and database name, and
 * sets m_nRomSuportFlag to report the outcome. The getters only return what CollectData stored, so
 * before it runs they give whatever DesktopInfo starts with, and null for the screen array and
 * database name.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomAospGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomColorOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomCoollifeOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomFuntouchOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomHtcSenseGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomHwEmotionGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomLenovoGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomMiuiGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomNubiaGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomSamsungGet;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.Impl.RomSonyGet;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.File;
import java.util.List;

public class GetLauncherData
{
    public  String      m_strLauncherPkgName    = null;
    /**
     * Stays 0 when reading finished. It becomes 1 when no launcher package name was found, 2 when
     * no reader matches the device, and 3 when reading threw.
     */
    public  int         m_nRomSuportFlag        = 0;

    /**
     * Stays null unless one of the branches in CollectData matched.
     */
    private LauncherGet m_LauncherGetter;

    private Context                    m_Context;
    private DesktopCommon.DesktopInfo  m_DesktopInfo;
    private int[]                      m_arrScreenValue;
    private String                     m_strDBName;

    public GetLauncherData( Context context )
    {
        m_Context = context;
        m_DesktopInfo = new DesktopCommon.DesktopInfo();
    }

    /**
     * Returns this on every path so a caller can chain a getter; the caller must check
     * m_nRomSuportFlag to know whether the data is usable.
     */
    public GetLauncherData CollectData()
    {
        String strFileDir       = m_Context.getFilesDir().getAbsolutePath();
        // The busybox path is only built here and passed on to whichever reader is chosen.
        String strBusyBoxPath   = strFileDir + "/busybox";
        String strLauncherDBPath = Helper.CheckAndReplaceEmulatedPath(Common.LAUNCHER_DB);
        // "files/" is appended directly, so the path from Helper.CheckAndReplaceEmulatedPath is
        // expected to end with a separator.
        File fileDBpath = new File(strLauncherDBPath+"files/");
        if(!fileDBpath.exists())
            fileDBpath.mkdirs();
        m_strLauncherPkgName = Helper.GetCurLauncherPackageName(m_Context);
        Lg.i("package name==>"+m_strLauncherPkgName);
        if(m_strLauncherPkgName == null)
        {
            m_nRomSuportFlag = 1;
            return this;
        }

        // The first matching branch wins, so order matters. For example, a Samsung device running
        // com.android.launcher2 gets RomAospGet, because the AOSP test comes before the brand
        // test.
        if(m_strLauncherPkgName.contains("miui") && (LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V5") || LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V6")))
        {
            m_LauncherGetter = new RomMiuiGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("sony") && (LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("6.1.A.0.452") || LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("4.0.2.A.0.42")))
        {
            m_LauncherGetter = new RomSonyGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("oppo"))
        {
            m_LauncherGetter = new RomColorOSGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("lenovo") && LauncherCommon.GetSystemProperty("ro.build.description").contains("VIBEROM_V1.0"))
        {
            m_LauncherGetter = new RomLenovoGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.equals("com.android.launcher") || m_strLauncherPkgName.equals("com.android.launcher2") || m_strLauncherPkgName.contains("cyanogenmod"))
        {
            m_LauncherGetter = new RomAospGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(LauncherCommon.GetSystemProperty("ro.product.brand").equals("samsung") || LauncherCommon.GetSystemProperty("ro.product.manufacturer").equals("samsung"))
        {
            m_LauncherGetter = new RomSamsungGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.equals("com.bbk.launcher2"))
        {
            m_LauncherGetter = new RomFuntouchOSGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if((m_strLauncherPkgName.equals("com.ztemt.launcher") || m_strLauncherPkgName.equals("cn.nubia.launcher")) && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("nubia/NX40X"))
        {
            m_LauncherGetter = new RomNubiaGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("yulong") && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains(".5950A"))
        {
            m_LauncherGetter = new RomCoollifeOSGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("htc") && LauncherCommon.GetSystemProperty("ro.build.sense.version").contains("6.0"))
        {
            m_LauncherGetter = new RomHtcSenseGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else if(m_strLauncherPkgName.contains("huawei") && LauncherCommon.GetSystemProperty("ro.build.version.emui").equals("EmotionUI_1.6"))
        {
            m_LauncherGetter = new RomHwEmotionGet(m_Context, strLauncherDBPath,strBusyBoxPath);
        }
        else
        {
            m_nRomSuportFlag = 2;
            return this;
        }

        // The calls run in a fixed order: OpenLauncherData first, then QueryScreenParaData before
        // GetScreenValue. The screen array read here is then passed to both the folder and app
        // queries, with folder processing turned on for apps.
        try
        {
            m_LauncherGetter.OpenLauncherData();
            m_LauncherGetter.QueryScreenParaData();
            m_arrScreenValue = m_LauncherGetter.GetScreenValue();
            m_DesktopInfo.listFolderInfos = m_LauncherGetter.QueryFolderInfo(m_arrScreenValue);
            m_DesktopInfo.listAppInfos = m_LauncherGetter.QueryAppInfo(m_arrScreenValue,true);
            m_strDBName = m_LauncherGetter.GetDbName();
            m_DesktopInfo.nIconMaxCntX = m_LauncherGetter.GetCellXCount();
            m_DesktopInfo.nIconMaxCntY = m_LauncherGetter.GetCellYCount();
            m_DesktopInfo.nScreenCnt   = m_LauncherGetter.GetScreenCount();
            m_DesktopInfo.listBelowFolderIDs = m_LauncherGetter.GetBelowFolderIDList();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Fields assigned before the failing call keep their values, so DesktopInfo can be
            // left partly filled even though the flag reports failure.
            m_nRomSuportFlag = 3;
            return this;
        }
        return this;
    }

    /**
     * These getters reflect only the last CollectData run and do no reading of their own.
     */
    public List<DesktopCommon.DesktopAppInfo> GetAppInfos()
    {
        return m_DesktopInfo.listAppInfos;
    }

    public List<DesktopCommon.DesktopFolderInfo> GetFolerInfos()
    {
        return m_DesktopInfo.listFolderInfos;
    }

    public int GetCellXCount()
    {
        return m_DesktopInfo.nIconMaxCntX;
    }

    public int GetCellYCount()
    {
        return m_DesktopInfo.nIconMaxCntY;
    }

    public int GetScreenCount()
    {
        return m_DesktopInfo.nScreenCnt;
    }

    public String GetDBName()
    {
        return m_strDBName;
    }

    public int[] GetScreenValue()
    {
        return  m_arrScreenValue;
    }

    public List<Integer> GetBelowFolderIDs()
    {
        return m_DesktopInfo.listBelowFolderIDs;
    }

    /**
     * Returns the object that the other getters read from, so a caller's changes to it show up in
     * later getter results.
     */
    public DesktopCommon.DesktopInfo GetDesktopInfo()
    {
        return m_DesktopInfo;
    }
}
