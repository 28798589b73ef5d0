/*
 * Abstract base for per-launcher readers. It holds the context, package manager and paths, plus
 * the layout values that subclasses fill in. GetLauncherData calls OpenLauncherData,
 * QueryScreenParaData and the two query methods in that order, then reads the results through the
 * getters here.
 */
package com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;

import java.util.List;

public abstract class LauncherGet
{

    /**
     * Never assigned in this class; it is left for subclass code.
     */
    protected SQLiteDatabase    m_DB                ;
    protected Context           m_Context            ;
    protected PackageManager    m_PackageMgr        ;
    protected String            m_strBusyBoxPath    ;
    protected String            m_strLauncherDBPath ;
    protected String            m_strDBName         ;

    protected int               m_nCellXCount       ;   //横向最多图标数
    protected int               m_nCellYCount       ;   //纵向最多图标数
    protected int               m_nScreenCount      ;   //桌面数
    protected int[]             m_arrScreenValue    ;   //桌面id数组
    protected List<Integer>     m_listBelowFolderID ;   //dock栏文件夹ID列表

    public LauncherGet(Context context,String LauncherDBPath, String BusyboxPath)
    {
        m_Context = context;
        m_strLauncherDBPath = LauncherDBPath;
        m_strBusyBoxPath = BusyboxPath;
        m_PackageMgr = m_Context.getPackageManager();
    }

    public enum IS_SYSTEM_APP
    {
        YES,
        NO ,
        EXCEPTION
    }

    /**
     * This is the only abstract method declared to throw, but GetLauncherData catches any
     * exception from the whole call sequence and marks the run as failed.
     */
    public abstract void OpenLauncherData() throws Exception;
    public abstract void QueryScreenParaData();
    public abstract List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue);
    public abstract List<DesktopCommon.DesktopAppInfo>    QueryAppInfo(int[] arrScreenValue,boolean bProcessFolder);

    /**
     * These getters return the fields as stored, so they give null or 0 until subclass code sets
     * them.
     */
    public String           GetDbName()             { return m_strDBName;}
    public int              GetCellXCount()         { return m_nCellXCount; }
    public int              GetCellYCount()         { return m_nCellYCount; }
    public int              GetScreenCount()        { return m_nScreenCount; }
    public int[]            GetScreenValue()        { return m_arrScreenValue;  }
    public List<Integer>    GetBelowFolderIDList()  { return  m_listBelowFolderID;   }

}
