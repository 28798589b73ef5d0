/*
 * Picks a launcher-specific LauncherSet from the current launcher package name and system
 * properties. It builds the setter from the saved app and folder lists, then runs Restore followed
 * by RestartLauncher. The selection is an ordered if/else chain, so the first matching branch
 * wins. An unmatched launcher returns false before anything is restored.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomAospSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomColorOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomCoollifeOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomFuntouchOSSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomHtcSenseSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomHwEmotionSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomLenovoSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomMiuiSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomNubiaSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomSamsungSet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter.Desktop.Impl.RomSonySet;
import com.lorsalix.backuphelper.Extern.Log.Lg;

// 还原当前应用的桌面布局 组织数据并调用不同实现类恢复当前桌面布局
public class SetLauncherData
{
    private Context m_Context;
    /**
     * Replaced on every call that matches a branch; it keeps the setter from the most recent
     * successful selection.
     */
    private LauncherSet m_LauncherSetter;

    public SetLauncherData(Context context)
    {
        m_Context = context;
    }

    /**
     * 还原应用相对位置
     * @param dbName 数据库名
     * @param arrScrVal 屏幕数
     * @param currentPkgName 桌面包名
     * @param desktopInfo 序列化数据实体类
     */
    public boolean RestoreAppLocation(String dbName,int[] arrScrVal,String currentPkgName,DesktopCommon.DesktopInfo desktopInfo)
    {
        // Without a launcher package no branch can be chosen, so the method gives up immediately.
        if (currentPkgName == null)
        {
            return false;
        }

        // Used only when the MIUI version property is exactly V5 or V6; other MIUI versions fall
        // through to the later branches.
        if (currentPkgName.contains("miui") && (LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V5") || LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V6")))
        {
            m_LauncherSetter = new RomMiuiSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.contains("sony") && (LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("6.1.A.0.452") || LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("4.0.2.A.0.42")))
        {
            // Used only when the build fingerprint contains one of the two listed build strings.
            m_LauncherSetter = new RomSonySet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.contains("oppo"))
        {
            // Any package containing "oppo" is taken here, with no property check.
            m_LauncherSetter = new RomColorOSSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.contains("lenovo") && LauncherCommon.GetSystemProperty("ro.build.description").contains("VIBEROM_V1.0"))
        {
            // The Lenovo setter also requires VIBEROM_V1.0 in the build description.
            m_LauncherSetter = new RomLenovoSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.equals("com.android.launcher") || currentPkgName.equals("com.android.launcher2") || (currentPkgName.contains("cyanogenmod")))
        {
            // Exact AOSP launcher package names, or any package containing "cyanogenmod".
            m_LauncherSetter = new RomAospSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (LauncherCommon.GetSystemProperty("ro.product.brand").equals("samsung") || LauncherCommon.GetSystemProperty("ro.product.manufacturer").equals("samsung"))
        {
            // This branch checks only brand or manufacturer, not the package. It comes after the
            // AOSP test, so a Samsung device running com.android.launcher uses RomAospSet. It
            // comes before the bbk, nubia, yulong, htc and huawei tests, so a Samsung device with
            // any other launcher ends up here.
            m_LauncherSetter = new RomSamsungSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        // bbk 桌面
        else if (currentPkgName.equals("com.bbk.launcher2"))
        {
            // Exact bbk launcher package, with no property check.
            m_LauncherSetter = new RomFuntouchOSSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        // 兼容努比亚主题桌面
        else if ((currentPkgName.equals("com.ztemt.launcher")||currentPkgName.equals("cn.nubia.launcher")) && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("nubia/NX40X"))
        {
            // Either package name qualifies, but only on builds whose fingerprint contains
            // nubia/NX40X.
            m_LauncherSetter = new RomNubiaSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        // 兼容酷丽桌面
        else if (currentPkgName.contains("yulong")&&LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains(".5950A"))
        {
            // Needs both a yulong package and .5950A in the fingerprint.
            m_LauncherSetter = new RomCoollifeOSSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.contains("htc") && LauncherCommon.GetSystemProperty("ro.build.sense.version").contains("6.0"))
        {
            // Requires an htc package and a Sense version property containing 6.0.
            m_LauncherSetter = new RomHtcSenseSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else if (currentPkgName.contains("huawei") && LauncherCommon.GetSystemProperty("ro.build.version.emui").equals("EmotionUI_1.6"))
        {
            // Requires a huawei package and an EMUI property equal to EmotionUI_1.6.
            m_LauncherSetter = new RomHwEmotionSet(m_Context,desktopInfo.listAppInfos,desktopInfo.listFolderInfos);
        }
        else
        {
            // No supported launcher matched, so no setter is built and nothing is written.
            return false;
        }

        // The grid size comes from the saved nIconMaxCntX/Y, while the screen values come from the
        // caller. A failure is logged and returns false without restarting the launcher.
        if (!m_LauncherSetter.Restore(dbName,desktopInfo.nIconMaxCntX,desktopInfo.nIconMaxCntY,arrScrVal,desktopInfo.listBelowFolderIDs))
        {
            Lg.e("Error in isetLauncher.restore()");
            return false;
        }

        // The launcher is restarted only after a successful Restore, using the same package name
        // that chose the setter.
        if (!m_LauncherSetter.RestartLauncher(currentPkgName))
        {
            Lg.e("Error in isetLauncher.restartLauncher()");
            return false;
        }else
        {
            // Success is logged through the error-level call Lg.e.
            Lg.e("restart launcher ok");
        }

        return true;
    }

}
