/*
 * Abstract base for the ROM-specific launcher readers. It holds the context, the package manager,
 * the launcher DB path and the busybox path passed to the constructor, plus layout fields that
 * subclasses fill in. The subclasses' abstract methods are open, screen parameters, app query and
 * folder query. The getters simply return the layout fields, so they show zero or null until a
 * subclass has set them. The app and folder queries take the screen-order array that
 * GetScreenValue returns after the screen parameters have been queried.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;

import java.util.List;

public abstract class LauncherGet {


    /**
     * The third value lets a system-app check report that the check itself failed, separately from
     * a plain no.
     */
    public enum IS_SYSTEM_APP {

        YES, NO, EXCEPTION
    }


    protected Context                       m_Context;
    protected String                        m_strDBName;



    /**
     * This starts as null; nothing in this class opens it, so a subclass must set it, for example
     * in OpenLauncherData.
     */
    protected SQLiteDatabase                m_DB            = null;

    protected PackageManager                m_PackageMgr    = null;

    protected String                        m_strLauncherDBPath;
    protected String                        m_strBusyBoxPath;

    /**
     * The cell and screen counts stay 0 until a subclass sets them, and the getters below return
     * them unchanged.
     */
    protected int                           m_nCellXCount;
    protected int                           m_nCellYCount;
    protected int                           m_nScreenCount;
    protected int                           m_arrScreenValue[];

    protected List<Integer>                 m_listBelowFolderID;                        //所有与文件夹有关联的 AppID 与 ContainerID


    public LauncherGet(Context context, String launcherDBPath, String busyboxPath) {

        m_Context               = context;
        m_strLauncherDBPath     = launcherDBPath;
        m_strBusyBoxPath        = busyboxPath;

        // The package manager is fetched once here and shared by all subclass queries.
        m_PackageMgr            = m_Context.getPackageManager();
    }


    public String GetDbName() {
        return m_strDBName;
    }


    public int GetCellXCount() {
        return m_nCellXCount;
    }


    public int GetCellYCount() {
        return m_nCellYCount;
    }


    public int GetScreenCount() {
        return m_nScreenCount;
    }


    public int[] GetScreenValue() {
        // This returns the array reference itself, not a copy, so changes made by a caller are
        // seen by later calls.
        return m_arrScreenValue;
    }


    public List<Integer> GetBelowFolderIDList() {
        // The list is never created in this class, so this returns null unless a subclass assigns
        // it.
        return m_listBelowFolderID;
    }


    /*************************************************************************************************************************************************************
     * 在数据库中查询屏幕的行和列个数
     *************************************************************************************************************************************************************/
    public abstract void QueryScreenParaData();



    /*************************************************************************************************************************************************************
     * 按照屏幕的顺序 获取应用信息
     *************************************************************************************************************************************************************/
    public abstract List<DesktopCommon.DesktopAppInfo> QueryAppInfo(int[] arrScreenValue, boolean bIncludeHideApps);


    /*************************************************************************************************************************************************************
     * 按照屏幕的顺序 获取文件夹信息
     *************************************************************************************************************************************************************/
    public abstract List<DesktopCommon.DesktopFolderInfo> QueryFolderInfo(int[] arrScreenValue);

    /*************************************************************************************************************************************************************
     * 打开数据库
     *************************************************************************************************************************************************************/
    public abstract void OpenLauncherData() throws Exception;
}
