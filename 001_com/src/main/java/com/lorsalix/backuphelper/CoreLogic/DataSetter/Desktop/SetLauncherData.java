/*
 * Picks one launcher restorer for the current launcher package and ROM, then restores icon and
 * folder positions from a backup and restarts the launcher. Branches are tested in order and the
 * first match wins. Most branches need both a package-name match and a system property value.
 * Restart runs only after a successful restore. Any unmatched launcher, or any failed step,
 * returns false.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomAospSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomColorOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomCoollifeOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomFuntouchOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomHtcSenseSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomHwEmotionSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomLenovoSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomMiuiSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomNubiaSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomSamsungSet;
import com.lorsalix.backuphelper.CoreLogic.DataSetter.Desktop.Impl.RomSonySet;
import com.lorsalix.backuphelper.Extern.Log.Lg;

/**
 * 恢复桌面图标和文件夹
 */

public class SetLauncherData
{
	/**
	 * Replaced on each RestoreAppLocation call by the restorer that call selects.
	 */
	private LauncherSet  m_LauncherSetter;
	private Context      m_Context;

	public SetLauncherData(Context context)
	{
		m_Context = context;
	}
	/**
	 *  根据当前桌面包名和ROM版本选择对应的设置器
	 *  恢复桌面图标和文件夹，恢复完成之后重启桌面
	 */
	public boolean RestoreAppLocation(String strFileDir, int[] arrScreenValue, String strLauncherName, DesktopCommon.DesktopInfo desktop)
	{

		// A null name cannot be matched against any branch, so there is nothing to restore.
		if (strLauncherName == null)
		{
			return false;
		}

		// MIUI needs both a package name containing "miui" and a UI version of exactly V5 or V6.
		// Other MIUI versions fall through to the later tests.
		if (strLauncherName.contains("miui") &&
				(LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V5") ||
						LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V6")))
		{
			m_LauncherSetter = new RomMiuiSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("sony") &&
				( LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("6.1.A.0.452") ||
						LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("4.0.2.A.0.42")))
		{
			m_LauncherSetter = new RomSonySet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("oppo"))
		{
			m_LauncherSetter = new RomColorOSSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("lenovo") && LauncherCommon.GetSystemProperty("ro.build.description").contains("VIBEROM_V1.0") )
		{
			m_LauncherSetter = new RomLenovoSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (strLauncherName.equals("com.android.launcher") || strLauncherName.equals("com.android.launcher2")
				|| strLauncherName.contains("cyanogenmod"))
		{
			m_LauncherSetter = new RomAospSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (LauncherCommon.GetSystemProperty("ro.product.brand").equals("samsung") || LauncherCommon.GetSystemProperty("ro.product.manufacturer").equals("samsung"))
		{
			m_LauncherSetter = new RomSamsungSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if (strLauncherName.equals("com.bbk.launcher2"))
		{
			m_LauncherSetter = new RomFuntouchOSSet(m_Context, desktop.listAppInfos, desktop.listFolderInfos);
		}
		else if ((strLauncherName.equals("com.ztemt.launcher") || strLauncherName.equals("cn.nubia.launcher")) && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("nubia/NX40X"))
		{
			m_LauncherSetter = new RomNubiaSet(m_Context, desktop.listAppInfos,desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("yulong") && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains(".5950A"))
		{
			m_LauncherSetter = new RomCoollifeOSSet(m_Context, desktop.listAppInfos,desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("htc") && LauncherCommon.GetSystemProperty("ro.build.sense.version").contains("6.0"))
		{
			m_LauncherSetter = new RomHtcSenseSet(m_Context, desktop.listAppInfos,desktop.listFolderInfos);
		}
		else if (strLauncherName.contains("huawei") && LauncherCommon.GetSystemProperty("ro.build.version.emui").equals("EmotionUI_1.6"))
		{
			m_LauncherSetter = new RomHwEmotionSet(m_Context, desktop.listAppInfos,desktop.listFolderInfos);
		}
		else
		{
			return false;
		}

		// Grid size and below-folder IDs come from the backed-up DesktopInfo, while screen values
		// and file directory come from the caller.
		if (!m_LauncherSetter.Restore(strFileDir, desktop.nIconMaxCntX, desktop.nIconMaxCntY, arrScreenValue,desktop.listBelowFolderIDs))
		{
			Lg.e("Error in isetLauncher.restore()");
			return false;
		}

		// Runs only after a successful restore. A failed restart still returns false even though
		// the restore has already been applied.
		if (!m_LauncherSetter.RestartLauncher(strLauncherName))
		{
			Lg.e("Error in isetLauncher.restartLauncher()");
			return false;
		}
		else
		{
			Lg.e("restart launcher ok");
			return true;
		}
	}


}
