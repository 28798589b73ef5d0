/*
 * Holds a snapshot of the home-screen layout for backup: the grid size and screen count, the app
 * icons, the folders and a list of folder IDs. It also moves that snapshot to and from an XML
 * file. ExportFile writes a DesktopInfo as one root element holding a base_info element and three
 * list elements. ImportFile reads the same tag and attribute names back into a fresh DesktopInfo,
 * so any rename must be made in both methods. The Equal methods compare snapshots field by field
 * and in list order, and Clone/copyFrom duplicate single entries. Two static helpers ask
 * PackageManager whether a package carries the system flag and whether an activity can be
 * resolved.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.LauncherGet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * All members are static: nested data classes, static helper methods and one constant, so callers
 * never need an instance of this class.
 */
public class DesktopCommon {

    public static final boolean DESKTOP_MODULE_ENABLE       = false;

    /**
     * The three lists start as null. ImportFile requires them to still be null and fills them
     * itself. ExportFile walks all three, so each must be non-null before export.
     */
    public static class DesktopInfo {

        /**
         * Grid dimensions in icon cells. ImportFile reports failure when either of them is still 0
         * after parsing.
         */
        public int nIconMaxCntX = 0;
        public int nIconMaxCntY = 0;
        public int nScreenCnt   = 0;
        public List<DesktopAppInfo>         listAppInfos                        = null;             // 桌面的图标列表
        public List<DesktopFolderInfo>      listFolderInfos                     = null;             //桌面虚拟文件夹列表
        public List<Integer>                listBelowFolderIDs                  = null;             // 底部的图标列表

        /* 比较备份数据是否相同 */
        public boolean Equal(DesktopInfo diRight) {
            DesktopInfo diLeft = this;

            // diRight must not be null, because its fields are read straight away. This first test
            // rejects any difference in the scalar counts, and any list that is null on one side
            // only, so the loops below can index both lists safely.
            if(    diLeft.nIconMaxCntX         != diRight.nIconMaxCntX
                    || diLeft.nIconMaxCntY         != diRight.nIconMaxCntY
                    || diLeft.nScreenCnt         != diRight.nScreenCnt
                    || (diLeft.listAppInfos            == null) && (diRight.listAppInfos             != null)
                    || (diLeft.listAppInfos            != null) && (diRight.listAppInfos             == null)
                    || (diLeft.listFolderInfos         == null) && (diRight.listFolderInfos          != null)
                    || (diLeft.listFolderInfos         != null) && (diRight.listFolderInfos          == null)
                    || (diLeft.listBelowFolderIDs      == null) && (diRight.listBelowFolderIDs       != null)
                    || (diLeft.listBelowFolderIDs      != null) && (diRight.listBelowFolderIDs       == null)
                    || (diLeft.nIconMaxCntX != diRight.nIconMaxCntX)
                    || (diLeft.nIconMaxCntX != diRight.nIconMaxCntX)
                    || (diLeft.nIconMaxCntX != diRight.nIconMaxCntX)
                  )
            {
                return false;
            }

            // Lists are compared index by index and must have the same size. When exactly one
            // side is null it returns false before any loop runs. A list that is null on both
            // sides is treated as equal.
            if (diLeft.listAppInfos != null && diLeft.listAppInfos.size() != diRight.listAppInfos.size()) {
                return false;
            }
            // The match is positional, so the same entries in a different order are unequal. For
            // example, left [a, b] against right [b, a] fails at i = 0.
            for (int i = 0; diLeft.listAppInfos != null && i < diLeft.listAppInfos.size(); i++) {
                DesktopAppInfo tempSrc = diLeft.listAppInfos.get(i);
                DesktopAppInfo tempDst = diRight.listAppInfos.get(i);
                // Two null elements at the same index count as equal. A null on only one side
                // makes the snapshots unequal.
                if((tempSrc == null) && (tempDst != null)) {
                    return false;
                }
                if((tempSrc != null) && (tempDst == null)) {
                    return false;
                }
                if(tempSrc != null && tempDst != null) {
                    if (!tempSrc.Equal(tempDst)) {
                        return false;
                    }
                }
            }

            if (diLeft.listFolderInfos != null && diLeft.listFolderInfos.size() != diRight.listFolderInfos.size()) {
                return false;
            }
            // Folder entries are compared the same way: by index, with DesktopFolderInfo.Equal
            // deciding each pair of non-null elements.
            for (int i = 0; diLeft.listFolderInfos != null && i < diLeft.listFolderInfos.size(); i++) {
                DesktopFolderInfo tempSrc = diLeft.listFolderInfos.get(i);
                DesktopFolderInfo tempDst = diRight.listFolderInfos.get(i);
                if((tempSrc == null) && (tempDst != null)) {
                    return false;
                }
                if((tempSrc != null) && (tempDst == null)) {
                    return false;
                }
                if(tempSrc != null && tempDst != null) {
                    if (!tempSrc.Equal(tempDst)) {
                        return false;
                    }
                }
            }

            if (diLeft.listBelowFolderIDs != null && diLeft.listBelowFolderIDs.size() != diRight.listBelowFolderIDs.size()) {
                return false;
            }
            for (int i = 0; diLeft.listBelowFolderIDs != null && i < diLeft.listBelowFolderIDs.size(); i++) {
                Integer tempSrc = diLeft.listBelowFolderIDs.get(i);
                Integer tempDst = diRight.listBelowFolderIDs.get(i);
                if((tempSrc == null) && (tempDst != null)) {
                    return false;
                }
                if((tempSrc != null) && (tempDst == null)) {
                    return false;
                }
                if(tempSrc != null && tempDst != null) {
                    // equals compares the int values. Using == on two Integer objects would
                    // compare references, and values outside the small boxed cache could then
                    // differ even when the numbers match.
                    if (!tempSrc.equals(tempDst)) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * One icon on the desktop. Every String field starts as "" rather than null, because Equal
     * calls equals on this object's strings and would throw on a null field.
     */
    public static class DesktopAppInfo implements Cloneable, Copyable {

        public  String                              strUuid                             = "";               // UUID

        public String strAppName                    = "";               //添加应用的文件名
        public String strPkgName                    = "";               //添加的应用包名
        public String strAppVersion                 = "";               //添加的应用版本
        public String strActivityName               = "";               //启动的Activity名
        public String strIconPath                   = "";               //图标图片文件存放路径
        public String strApkPath                    = "";               //添加应用apk文件路径
        public String strDataPath                   = "";               //应用数据文件存放路径
        public String strBackupTime                 = "";
        public int nScreen                          = 0;                        //所在的屏数
        public int nCellX                           = 0;                        //屏数里面的X坐标位置
        public int nCellY                           = 0;                        //屏数里面的Y坐标位置
        public int nSpanX                           = 0;                        //屏数里面占用的X坐标位置
        public int nSpanY                           = 0;                        //屏数里面占用的Y坐标位置
        /**
         * Starts at -100 when not set. It is written to and read from the XML attribute
         * "container".
         */
        public int nParentFolderCtnID               = -100;          //所在的父亲文件夹的ctnID，文件夹DB数据中对应容器

        /**
         * Compares every field, strDataPath included, and the argument must be non-null.
         * ExportFile does not write strDataPath, so an entry that had a non-empty data path no
         * longer matches its own re-imported copy, which holds "".
         */
        public boolean Equal(DesktopAppInfo tDesktopAppInfo) {
            if(! this.strUuid.equals(tDesktopAppInfo.strUuid)                                       ||
                    ! this.strAppName.equals(tDesktopAppInfo.strAppName)                               ||
                    ! this.strPkgName.equals(tDesktopAppInfo.strPkgName)                               ||
                    ! this.strAppVersion.equals(tDesktopAppInfo.strAppVersion)                         ||
                    ! this.strActivityName.equals(tDesktopAppInfo.strActivityName)                     ||
                    ! this.strIconPath.equals(tDesktopAppInfo.strIconPath)                             ||
                    ! this.strApkPath.equals(tDesktopAppInfo.strApkPath)                               ||
                    ! this.strDataPath.equals(tDesktopAppInfo.strDataPath)                             ||
                    ! this.strBackupTime.equals(tDesktopAppInfo.strBackupTime)                         ||
                    ! (this.nParentFolderCtnID  == tDesktopAppInfo.nParentFolderCtnID)                 ||
                    ! (this.nScreen  == tDesktopAppInfo.nScreen)                                       ||
                    ! (this.nCellX   == tDesktopAppInfo.nCellX)                                        ||
                    ! (this.nCellY   == tDesktopAppInfo.nCellY)                                        ||
                    ! (this.nSpanX   == tDesktopAppInfo.nSpanX)                                        ||
                    ! (this.nSpanY   == tDesktopAppInfo.nSpanY))
            {
                return false;
            }
            return true;
        }

        /**
         * This Clone, with a capital C, is a separate method from Object.clone. It builds a new
         * instance and fills it through copyFrom, whose false result can only come from a null
         * source and so cannot happen here.
         */
        public DesktopAppInfo Clone(){

            DesktopAppInfo DesktopAppInfoTemp = new DesktopAppInfo();
            DesktopAppInfoTemp.copyFrom(this);

            return DesktopAppInfoTemp;
        }

        @Override
        public boolean copyFrom(Copyable src) {
            if(src == null) {
                return false;
            }
            // The source is cast without a check, so passing a Copyable of another type throws
            // ClassCastException. Strings are shared by reference, which is harmless because they
            // cannot change.
            DesktopAppInfo pracsrc = (DesktopAppInfo)src;

            this.strUuid          = pracsrc.strUuid;
            this.strAppName       = pracsrc.strAppName;
            this.strPkgName       = pracsrc.strPkgName;
            this.strAppVersion    = pracsrc.strAppVersion;
            this.strActivityName  = pracsrc.strActivityName;
            this.strIconPath      = pracsrc.strIconPath;
            this.strApkPath       = pracsrc.strApkPath;
            this.strDataPath      = pracsrc.strDataPath;
            this.strBackupTime    = pracsrc.strBackupTime;
            this.nScreen          = pracsrc.nScreen;
            this.nCellX           = pracsrc.nCellX;
            this.nCellY           = pracsrc.nCellY;
            this.nSpanX           = pracsrc.nSpanX;
            this.nSpanY           = pracsrc.nSpanY;
            this.nParentFolderCtnID = pracsrc.nParentFolderCtnID;
            return true;
        }
    }

    /**
     * One desktop folder: its cell, its screen and a container ID that starts at -100. ExportFile
     * writes the ID as "containerID".
     */
    public static class DesktopFolderInfo implements Cloneable, Copyable {

        public String strUuid                           = "";
        public String strBackupTime                     = "";
        public int nCellX                               = 0;                // 文件夹所在的X
        public int nCellY                               = 0;                // 文件夹所在的Y
        public int nScreen                              = 0;                // 文件夹所在的第几屏
        public int nContainerID                         = -100;

        /**
         * Matches on all six fields, and the argument must be non-null. Both String fields are
         * read from this object, so a null strUuid or strBackupTime, which ImportFile leaves when
         * an attribute is missing, throws here.
         */
        public boolean Equal(DesktopFolderInfo tDesktopFolderInfo) {
            if(! this.strBackupTime.equals(tDesktopFolderInfo.strBackupTime)                                        ||
                    ! this.strUuid.equals(tDesktopFolderInfo.strUuid)                                    ||
                    (this.nCellX   != tDesktopFolderInfo.nCellX)                                         ||
                    (this.nCellY   != tDesktopFolderInfo.nCellY)                                         ||
                    (this.nScreen  != tDesktopFolderInfo.nScreen)                                        ||
                    (this.nContainerID != tDesktopFolderInfo.nContainerID)
                    ) {
                return false;
            }
            return true;
        }

        public DesktopFolderInfo Clone(){

            DesktopFolderInfo DesktopFolderInfoTemp = new DesktopFolderInfo();
            DesktopFolderInfoTemp.copyFrom(this);

            return DesktopFolderInfoTemp;
        }

        @Override
        public boolean copyFrom(Copyable src) {
            if(src == null) {
                return false;
            }
            // Cast without a check, as in DesktopAppInfo.copyFrom: any other Copyable type throws
            // ClassCastException.
            DesktopFolderInfo pracsrc = (DesktopFolderInfo)src;

            this.strUuid             = pracsrc.strUuid;
            this.strBackupTime       = pracsrc.strBackupTime;
            this.nScreen             = pracsrc.nScreen;
            this.nCellX              = pracsrc.nCellX;
            this.nCellY              = pracsrc.nCellY;
            this.nContainerID        = pracsrc.nContainerID;
            return true;
        }
    }

    /**
     * Returns one of three results. YES means the installed package carries FLAG_SYSTEM. NO covers
     * an empty name and a non-system package. EXCEPTION means the package manager does not know
     * the name.
     */
    public static LauncherGet.IS_SYSTEM_APP IsSystemApp(PackageManager packageMgr, String strPackageName)
    {
        LauncherGet.IS_SYSTEM_APP ret = LauncherGet.IS_SYSTEM_APP.NO;

        // An empty name skips the lookup entirely, so the caller cannot tell it apart from a
        // normal non-system app.
        if(AlgoString.isEmpty(strPackageName)) {
            ret = LauncherGet.IS_SYSTEM_APP.NO;
            return ret;
        } else {
            try {
                int PackageInfoFlags = 0;
                // GET_UNINSTALLED_PACKAGES widens the lookup to packages that were uninstalled but
                // kept their data, so those can still be classified.
                PackageInfoFlags = PackageManager.GET_UNINSTALLED_PACKAGES;
                PackageInfo tempInfo =  packageMgr.getPackageInfo(strPackageName, PackageInfoFlags);
                // FLAG_SYSTEM is one bit inside the flags mask, so the test masks it out rather
                // than comparing the whole value. For example, flags 0x81 masked with 0x1 gives a
                // non-zero result, which means system.
                if((tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    ret = LauncherGet.IS_SYSTEM_APP.YES;
                    return ret;
                }
                ret = LauncherGet.IS_SYSTEM_APP.NO;
            }
            catch (PackageManager.NameNotFoundException e) {
                ret = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                Lg.e(e);
                return ret;
            }
        }
        return ret;
    }

    /**
     * Reports whether the package manager can resolve the given package and activity pair. The
     * activity name is passed to ComponentName exactly as given.
     */
    public static boolean IsInstallApp(PackageManager packageMgr, String packageName, String activity) {
        ComponentName compName = new ComponentName(packageName, activity);
        boolean installed = true;

        try {
            // The ActivityInfo is thrown away. Only whether the call succeeds matters.
            packageMgr.getActivityInfo(compName, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Writes data to strExportPath as UTF-8 XML and returns false on any failure. data and all
     * three of its lists must be non-null. A null list makes the enhanced for throw, which the
     * catch turns into false, and the file is then deleted.
     */
    public static boolean ExportFile(String strExportPath, DesktopInfo data, TaskProgressCallBack pgr)
    {
        boolean ret = true;

        // The callback is only tagged with the backup type. No progress is reported while the file
        // is written.
        if(pgr != null) {
            pgr.SetBakType(Common.BAK_TYPE.DESKTOP);
        }
        // When this path helper returns false, the file's content is cleared before the stream is
        // opened over it.
        if(!Util.MakeSureExistPathAndNoExistFile(strExportPath)) {
            Util.ClearFileContent(strExportPath);
        }

        File fileExport = null;
        FileOutputStream outputStream = null;

        try {
            fileExport = new File(strExportPath);
            outputStream = new FileOutputStream(fileExport);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outputStream, "UTF-8");
            // The declaration names UTF-8 with standalone set to true, which matches the encoding
            // the stream was given one line above.
            serializer.startDocument("UTF-8", true);
            // The root tag name comes from entry 15 of the shared backup-type table. ExportFile
            // closes the root with the same entry and uses it again in the close-error log.
            // ImportFile never checks the root name.
            serializer.startTag(null, Common.BAK_TYPE.STRING[15]);

            // 桌面信息
            serializer.startTag(null, "base_info");
            serializer.attribute(null, "iconMaxCntX",String.valueOf(data.nIconMaxCntX));
            serializer.attribute(null, "iconMaxCntY",String.valueOf(data.nIconMaxCntY));
            serializer.attribute(null, "screenCnt",  String.valueOf(data.nScreenCnt));
            serializer.endTag(null, "base_info");

            serializer.startTag(null, "app_info_list");
            List<DesktopAppInfo> listAppInfos = data.listAppInfos;
            for(DesktopAppInfo temp : listAppInfos ) {
                serializer.startTag(null, "app_info");
                serializer.attribute(null, "uuid",           temp.strUuid);
                serializer.attribute(null, "appName",        temp.strAppName);
                serializer.attribute(null, "pkgName",        temp.strPkgName);
                serializer.attribute(null, "appVersion",     temp.strAppVersion);
                serializer.attribute(null, "activityName",   temp.strActivityName);
                // nParentFolderCtnID goes out under the shorter name "container", and ImportFile
                // reads it back under that name.
                serializer.attribute(null, "container",      String.valueOf(temp.nParentFolderCtnID));
                serializer.attribute(null, "screen",         String.valueOf(temp.nScreen));
                serializer.attribute(null, "cellX",          String.valueOf(temp.nCellX));
                serializer.attribute(null, "cellY",          String.valueOf(temp.nCellY));
                serializer.attribute(null, "spanX",          String.valueOf(temp.nSpanX));
                serializer.attribute(null, "spanY",          String.valueOf(temp.nSpanY));

                // strDataPath is not written, so a round trip through the file resets it to "" on
                // import.
                serializer.attribute(null, "iconPath",       temp.strIconPath);
                serializer.attribute(null, "apkPath",        temp.strApkPath);
                serializer.attribute(null, "backupTime",     temp.strBackupTime);
                serializer.endTag(null, "app_info");
            }
            serializer.endTag(null, "app_info_list");

            serializer.startTag(null, "folder_info_list");
            List<DesktopFolderInfo> listFolderInfos = data.listFolderInfos;
            for(DesktopFolderInfo temp : listFolderInfos) {
                serializer.startTag(null, "folder_info");
                serializer.attribute(null, "uuid",           temp.strUuid);
                serializer.attribute(null, "cellX",          String.valueOf(temp.nCellX));
                serializer.attribute(null, "cellY",          String.valueOf(temp.nCellY));
                serializer.attribute(null, "screen",         String.valueOf(temp.nScreen));
                serializer.attribute(null, "containerID",    String.valueOf(temp.nContainerID));
                serializer.attribute(null, "backupTime",     temp.strBackupTime);
                serializer.endTag(null, "folder_info");
            }
            serializer.endTag(null, "folder_info_list");

            serializer.startTag(null, "below_folder_id_list");
            List<Integer> listBelowFolderIDs = data.listBelowFolderIDs;
            // temp.intValue() throws on a null element. The catch turns that into a false result
            // and a deleted file.
            for(Integer temp : listBelowFolderIDs) {
                serializer.startTag(null, "folder_id");
                serializer.attribute(null, "id",           String.valueOf(temp.intValue()));
                serializer.endTag(null, "folder_id");
            }
            serializer.endTag(null, "below_folder_id_list");
            serializer.endTag(null, Common.BAK_TYPE.STRING[15]);
            serializer.endDocument();
            // Flushing inside the try lets a write error be caught and reported as false before
            // the stream is closed.
            outputStream.flush();

        } catch (Exception e) {
            ret = false;
            Lg.e(e);
        } finally {
            if (outputStream != null) {
                // A failure to close is logged but leaves ret unchanged, so the method can still
                // return true.
                try { outputStream.close(); } catch (IOException e) { Lg.e(e); Lg.e(Common.BAK_TYPE.STRING[15] + " backup error"); }
            }
            // The partial file is removed only after its stream has been closed, and only when an
            // earlier step failed.
            if (!ret && fileExport != null) {
                fileExport.delete();
            }

        }

        return ret;
    }

    /**
     * Fills a DesktopInfo from a file written by ExportFile and returns false on a parse or read
     * error, or when no usable grid size is found. Entries parsed before an error stay in the
     * lists.
     */
    public static boolean ImportFile(String strFilePath, DesktopInfo data, TaskProgressCallBack pgr)
    {
        boolean ret = true;
        DesktopAppInfo tempApp = null;
        DesktopFolderInfo tempFolder = null;
        int tempFolderID = 0;

        if(pgr != null) {
            pgr.SetBakType(Common.BAK_TYPE.DESKTOP);
        }

        // The caller must pass a DesktopInfo whose lists are still null. They are then replaced by
        // new empty lists, so existing data is never merged.
        Assert.AST(data.listAppInfos        == null);
        Assert.AST(data.listFolderInfos     == null);
        Assert.AST(data.listBelowFolderIDs  == null);
        // The counts are reset to 0 so the check at the end can detect a file that has no
        // base_info.
        data.nIconMaxCntX = 0;
        data.nIconMaxCntY = 0;
        data.nScreenCnt   = 0;
        data.listAppInfos       = new ArrayListEx<DesktopAppInfo>();
        data.listFolderInfos    = new ArrayListEx<DesktopFolderInfo>();
        data.listBelowFolderIDs = new ArrayListEx<Integer>();

        XmlPullParser parser = Xml.newPullParser();

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(strFilePath);
            // The stream is decoded as UTF-8, the same encoding ExportFile writes.
            parser.setInput(inputStream, "UTF-8");

            //开始解析
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Every start tag clears the working entries. ExportFile writes each entry
                        // as an empty element, so its end tag comes right after its start tag and
                        // picks up exactly the object built there.
                        tempApp         = null;
                        tempFolder      = null;
                        tempFolderID    = 0;

                        if (parser.getName().equals("base_info")) {
                            // A missing attribute comes back as null, and parseInt(null) throws
                            // NumberFormatException. The catch below turns that into a false
                            // result.
                            data.nIconMaxCntX = Integer.parseInt(parser.getAttributeValue("", "iconMaxCntX"));
                            data.nIconMaxCntY = Integer.parseInt(parser.getAttributeValue("", "iconMaxCntY"));
                            data.nScreenCnt   = Integer.parseInt(parser.getAttributeValue("", "screenCnt"));
                        } else if (parser.getName().equals("app_info")) {
                            tempApp = new DesktopAppInfo();
                            // A missing string attribute is stored as null. Equal on that entry
                            // would then throw instead of returning.
                            tempApp.strUuid             = parser.getAttributeValue("", "uuid");
                            tempApp.strAppName          = parser.getAttributeValue("", "appName");
                            tempApp.strPkgName          = parser.getAttributeValue("", "pkgName");
                            tempApp.strAppVersion       = parser.getAttributeValue("", "appVersion");
                            tempApp.strActivityName     = parser.getAttributeValue("", "activityName");
                            tempApp.nParentFolderCtnID  = Integer.parseInt(parser.getAttributeValue("", "container"));
                            tempApp.nScreen             = Integer.parseInt(parser.getAttributeValue("", "screen"));
                            tempApp.nCellX              = Integer.parseInt(parser.getAttributeValue("", "cellX"));
                            tempApp.nCellY              = Integer.parseInt(parser.getAttributeValue("", "cellY"));
                            tempApp.nSpanX              = Integer.parseInt(parser.getAttributeValue("", "spanX"));
                            tempApp.nSpanY              = Integer.parseInt(parser.getAttributeValue("", "spanY"));
                            tempApp.strIconPath         = parser.getAttributeValue("", "iconPath");
                            tempApp.strApkPath          = parser.getAttributeValue("", "apkPath");
                            tempApp.strBackupTime       = parser.getAttributeValue("", "backupTime");
                        } else if (parser.getName().equals("folder_info")) {
                            tempFolder = new DesktopFolderInfo();
                            tempFolder.strUuid          = parser.getAttributeValue("", "uuid");
                            tempFolder.nCellX           = Integer.parseInt(parser.getAttributeValue("", "cellX"));
                            tempFolder.nCellY           = Integer.parseInt(parser.getAttributeValue("", "cellY"));
                            tempFolder.nScreen          = Integer.parseInt(parser.getAttributeValue("", "screen"));
                            tempFolder.nContainerID     = Integer.parseInt(parser.getAttributeValue("", "containerID"));
                            tempFolder.strBackupTime    = parser.getAttributeValue("", "backupTime");
                        } else if (parser.getName().equals("folder_id")) {
                            // Each folder_id contributes one int. The value is added to the list
                            // when its end tag is reached.
                            tempFolderID = Integer.parseInt(parser.getAttributeValue("", "id"));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("app_info")) {
                            // Entries are appended in file order, which keeps the positional
                            // matching that DesktopInfo.Equal relies on.
                            data.listAppInfos.add(tempApp);
                        }

                        if (parser.getName().equals("folder_info")) {
                            data.listFolderInfos.add(tempFolder);
                        }

                        if (parser.getName().equals("folder_id")) {
                            data.listBelowFolderIDs.add(Integer.valueOf(tempFolderID));
                        }
                }
                // Text events, such as whitespace between tags, match no case and are skipped. The
                // loop ends at END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (Exception e){
            ret = false;
            Lg.e(e);
        } finally {
            if (inputStream != null){
                try { inputStream.close(); } catch (IOException e) { Lg.e(e); }
            }
        }

        // Success needs both ret and the base_info grid size. A file missing base_info, or
        // holding zero for either count, fails. A parse exception after base_info was read
        // returns false.
        if(data.nIconMaxCntX == 0 || data.nIconMaxCntY == 0) {
            // For example, exporting a snapshot whose nIconMaxCntY is 0 succeeds, but importing
            // that file returns false here.
            return false;
        }
        return ret;
    }

}
