/*
 * Reads the home-screen layout of the current launcher. CollectData looks up the launcher package
 * name and picks one ROM-specific LauncherGet by matching that name and system properties. It then
 * calls the getter in a fixed order: open the data, query the screen parameters, take the
 * screen-order array, and pass that array to the folder and app queries. The results are copied
 * into a DesktopInfo and a few fields, which the getters expose. m_nRomSuportFlag reports whether
 * the launcher was unknown, not yet supported, or failed while being read.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop;

import android.content.Context;

import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomAospGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomColorOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomCoollifeOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomFuntouchOSGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomHtcSenseGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomHwEmotionGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomLenovoGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomMiuiGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomNubiaGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomSamsungGet;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl.RomSonyGet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.File;
import java.util.List;

public class GetLauncherData {

    private Context                         m_Context;
    private LauncherGet                     m_LauncherGetter;
    public String                           m_strLauncherPkgName;                       // 当前手机启动器的包名
    /**
     * Only CollectData changes this flag, and it never sets it back to 0, so a flag set by an
     * earlier failed call stays in place.
     */
    public int                              m_nRomSuportFlag      = 0;                        // 0代表当前ROM桌面已经支持，1代表当前ROM当前无法获取默认桌面，
                                                                                        // 2代表当前桌面还没有适配，3代表读取桌面数据出错

    private String                          m_strDBName;
    private int                             m_arrScreenValue[];                     // 保存界面分布的顺序  顺序从左到右

    private DesktopCommon.DesktopInfo m_DesktopInfo;


    public GetLauncherData(Context context) {

        m_Context = context;
        m_DesktopInfo = new DesktopCommon.DesktopInfo();
    }

    /*************************************************************************
     * 收集数据
     *************************************************************************/
    public GetLauncherData CollectData() {

        String strFileDir = m_Context.getFilesDir().getAbsolutePath();
        // The busybox path under the app's files directory, and the launcher DB path, are handed
        // to whichever getter is chosen.
        String strBusyBoxPath = strFileDir + "/busybox";
        String strLauncherDBPath = Helper.CheckAndReplaceEmulatedPath(Common.LAUNCHER_DB);

        // "files/" is appended straight onto the launcher DB path, and the result of mkdirs is not
        // checked.
        File fileDBpath = new File(strLauncherDBPath + "files/");
        if (!fileDBpath.exists()) {

            fileDBpath.mkdirs();
        }


        m_strLauncherPkgName = Helper.GetCurLauncherPackageName(m_Context);
        Lg.i("package name==>" + m_strLauncherPkgName);
        // With no launcher package no getter is created, and every getter returns whatever
        // DesktopInfo and the fields held before the call.
        if (m_strLauncherPkgName == null) {

            m_nRomSuportFlag = 1;
        }
        else {
            // The checks run in order and the first match wins. For example, a Samsung device
            // whose launcher is com.android.launcher gets RomAospGet, because the AOSP check comes
            // before the Samsung brand test. The Samsung test looks only at the brand and
            // manufacturer properties, not at the package name.
            if (m_strLauncherPkgName.contains("miui")

                    && (LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V5")
                    || LauncherCommon.GetSystemProperty("ro.miui.ui.version.name").equals("V6"))) {

                m_LauncherGetter = new RomMiuiGet(m_Context, strLauncherDBPath, strBusyBoxPath);

            } else if (m_strLauncherPkgName.contains("sony")

                    && (LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("6.1.A.0.452")
                    || LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("4.0.2.A.0.42"))) {

                m_LauncherGetter = new RomSonyGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (m_strLauncherPkgName.contains("oppo")) {

                m_LauncherGetter = new RomColorOSGet(m_Context, strLauncherDBPath, strBusyBoxPath);

            } else if (m_strLauncherPkgName.contains("lenovo")

                    && LauncherCommon.GetSystemProperty("ro.build.description").contains("VIBEROM_V1.0")) {

                m_LauncherGetter = new RomLenovoGet(m_Context, strLauncherDBPath, strBusyBoxPath);

            } else if (m_strLauncherPkgName.equals("com.android.launcher") || m_strLauncherPkgName.equals("com.android.launcher2")

                    || m_strLauncherPkgName.contains("cyanogenmod")) {


                m_LauncherGetter = new RomAospGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (LauncherCommon.GetSystemProperty("ro.product.brand").equals("samsung")

                    || LauncherCommon.GetSystemProperty("ro.product.manufacturer").equals("samsung")) {

                m_LauncherGetter = new RomSamsungGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (m_strLauncherPkgName.equals("com.bbk.launcher2")) {

                m_LauncherGetter = new RomFuntouchOSGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if ((m_strLauncherPkgName.equals("com.ztemt.launcher") || m_strLauncherPkgName.equals("cn.nubia.launcher"))

                    && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains("nubia/NX40X")) {

                m_LauncherGetter   = new RomNubiaGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (m_strLauncherPkgName.contains("yulong")

                    && LauncherCommon.GetSystemProperty("ro.build.fingerprint").contains(".5950A")) {

                m_LauncherGetter   = new RomCoollifeOSGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (m_strLauncherPkgName.contains("htc") && LauncherCommon.GetSystemProperty("ro.build.sense.version").contains("6.0")) {

                m_LauncherGetter = new RomHtcSenseGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else if (m_strLauncherPkgName.contains("huawei") && LauncherCommon.GetSystemProperty("ro.build.version.emui").equals("EmotionUI_1.6")){

                m_LauncherGetter = new RomHwEmotionGet(m_Context, strLauncherDBPath, strBusyBoxPath);
            } else {

                // An unmatched launcher returns before any data is read, so the layout fields keep
                // their earlier values.
                m_nRomSuportFlag    = 2;
                // 当前桌面还没有适配，直接返回
                return this;
            }


            try {

                // The data must be opened before any query. The screen-order array is taken only
                // after QueryScreenParaData, because both the folder query and the app query use
                // it. Passing true to QueryAppInfo includes hidden apps.
                m_LauncherGetter.OpenLauncherData();
                m_LauncherGetter.QueryScreenParaData();

                m_arrScreenValue    = m_LauncherGetter.GetScreenValue();
                m_DesktopInfo.listFolderInfos = m_LauncherGetter.QueryFolderInfo(m_arrScreenValue);
                m_DesktopInfo.listAppInfos = m_LauncherGetter.QueryAppInfo(m_arrScreenValue, true);

                m_strDBName         = m_LauncherGetter.GetDbName();
                m_DesktopInfo.nIconMaxCntX = m_LauncherGetter.GetCellXCount();
                m_DesktopInfo.nIconMaxCntY = m_LauncherGetter.GetCellYCount();
                m_DesktopInfo.nScreenCnt = m_LauncherGetter.GetScreenCount();
                m_DesktopInfo.listBelowFolderIDs = m_LauncherGetter.GetBelowFolderIDList();
            } catch (Exception e) {
                Lg.e(e);
                // Fields assigned before the exception keep their new values. For example, if
                // QueryAppInfo throws, listFolderInfos is already set but listAppInfos and the
                // counts are not updated.
                m_nRomSuportFlag    = 3;
            }
        }

        return this;
    }

    public List<DesktopCommon.DesktopAppInfo> GetAppInfos() {
        // This returns the list held in DesktopInfo itself, so the caller and GetDesktopInfo share
        // the same object.
        return m_DesktopInfo.listAppInfos;
    }

    public List<DesktopCommon.DesktopFolderInfo> GetFolerInfos() {
        return m_DesktopInfo.listFolderInfos;
    }

    public int GetCellXCount() {

        return m_DesktopInfo.nIconMaxCntX;
    }

    public int GetCellYCount() {

        return m_DesktopInfo.nIconMaxCntY;
    }

    public int GetScreenCount() {
        return m_DesktopInfo.nScreenCnt;
    }

    public String GetDBName() {

        return m_strDBName;
    }

    public int[] GetScreenValue() {

        // This is the same array the getter produced and passed to the folder and app queries.
        return m_arrScreenValue;
    }

    public List<Integer> GetBelowFolderIDs() {

        return m_DesktopInfo.listBelowFolderIDs;
    }

    /**
     * This returns the object the list and count getters read from, so changes made through it
     * show up in those getters.
     */
    public DesktopCommon.DesktopInfo GetDesktopInfo() {
        return m_DesktopInfo;
    }
}
