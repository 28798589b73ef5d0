/*
 * Abstract base for launcher-specific desktop layout restorers. A caller picks a subclass, calls
 * Restore with a database name, grid cell counts, screen values and folder IDs, and then calls
 * RestartLauncher with the launcher package. The protected fields hold the grid, database, path
 * and app/folder lists that subclasses share.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;

import java.util.ArrayList;
import java.util.List;

public abstract class LauncherSet
{
    protected Context m_Context;
    protected String m_strDBName;
    protected int m_nCellXCount;
    protected int m_nCellYCount;
    protected int[] m_arrScreenValue;
    protected String m_strBusyboxPath;
    protected String m_strFileDir;
    protected List<DesktopCommon.DesktopAppInfo> m_listAppInfo;
    protected List<DesktopCommon.DesktopAppInfo> m_listTempAppInfo;
    protected List<DesktopCommon.DesktopFolderInfo> m_listFolderInfo;
    protected List<ArrayList<DesktopCommon.DesktopAppInfo>> m_listTwoMoreApp;


    public abstract boolean Restore(String dbName, int cellXcount, int cellYcount, int[] ScreenValue, List<Integer> listFolderID);
    public abstract boolean RestartLauncher(String strLauncherPkgName);


    /**
     * Builds a new list of new DesktopAppInfo objects, each filled by copyFrom, so adding or
     * removing entries never touches the input list. An empty input yields an empty list, and a
     * null input throws NullPointerException.
     */
    protected List<DesktopCommon.DesktopAppInfo> GetAppInfoListDuplicate(List<DesktopCommon.DesktopAppInfo> appInfoList)
    {
        List<DesktopCommon.DesktopAppInfo> listResult = new ArrayList<DesktopCommon.DesktopAppInfo>();
        for (DesktopCommon.DesktopAppInfo appInfo : appInfoList)
        {
            DesktopCommon.DesktopAppInfo desktopAppInfo = new DesktopCommon.DesktopAppInfo();
            desktopAppInfo.copyFrom(appInfo);
            listResult.add(desktopAppInfo);
        }
        return listResult;
    }
}
