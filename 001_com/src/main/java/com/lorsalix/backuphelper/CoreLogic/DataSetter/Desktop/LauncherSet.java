/*
 * Restore contract shared by the per-ROM launcher restorers: subclasses put their state in the
 * protected fields and implement Restore and RestartLauncher, which SetLauncherData calls in that
 * order. GetAppInfoListDuplicate gives subclasses a working copy of an icon list.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * 在RootShell环境下恢复桌面备份
 * 要获取桌面的图标信息，需要使用相关的桌面信息数据类
 */

public abstract class LauncherSet
{

	/**
	 * Returns false on failure; SetLauncherData then skips the launcher restart.
	 */
	public abstract boolean Restore(String strFileDir, int nCellXCount, int nCellYCount, int[] arrScreenValue, List<Integer> listBelowFolderId);

	/**
	 * Called only after Restore has returned true.
	 */
	public abstract boolean RestartLauncher(String strLauncherName);


	protected List<DesktopCommon.DesktopAppInfo> m_listAppInfo;
	protected List<ArrayList<DesktopCommon.DesktopAppInfo>> m_listTwoMoreApp;
	protected List<DesktopCommon.DesktopAppInfo> m_listTempAppInfo;

	protected List<DesktopCommon.DesktopFolderInfo> m_listFolderInfo;

	protected Context m_Context;
	protected String m_strBusyboxPath;
	protected String m_strDBName;
	protected String m_strFileDir;
	protected int[] m_arrScreenValue;

	protected int m_nCellXCount;
	protected int m_nCellYCount;

	/**
	 * 深拷贝图标信息列表
	 */
	protected List<DesktopCommon.DesktopAppInfo> GetAppInfoListDuplicate(List<DesktopCommon.DesktopAppInfo> listIAppInfo)
	{

		// Each element gets a new DesktopAppInfo filled by copyFrom, so the result never holds the
		// input's element objects. A null list throws in the loop, and an empty list yields an
		// empty list.
		List<DesktopCommon.DesktopAppInfo> resultList = new ArrayList<>();

		for (DesktopCommon.DesktopAppInfo appInfo : listIAppInfo)
		{
			DesktopCommon.DesktopAppInfo appInfoNew = new DesktopCommon.DesktopAppInfo();
			appInfoNew.copyFrom(appInfo);
			resultList.add(appInfoNew);
		}
		return resultList;
	}
}
