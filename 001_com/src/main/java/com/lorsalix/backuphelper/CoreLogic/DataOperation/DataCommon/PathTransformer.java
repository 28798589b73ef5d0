package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;

/**
 * Builds backup paths of the form machine name + FOLDER_FLAG + per-type folder. The type must be
 * set with SetType before any path call, because INVALID is the default.
 */
public class PathTransformer {

    private String m_strMachinePath = "";									// 由机器名拼接成路径的一部分
    protected Common.BAK_TYPE m_eType = Common.BAK_TYPE.INVALID;

    public PathTransformer(String strMachineName) {
        m_strMachinePath    = strMachineName + Common.FOLDER_FLAG;
    }

    public void SetType(Common.BAK_TYPE eType) {
        m_eType = eType;
    }

    public Common.BAK_TYPE GetType() {
        return m_eType;
    }

    /**
     * A null level gives the type folder from BAK_TYPE_PATH_STRING. A non-null level is valid only
     * for PICTURE, VIDEO or APP (ICON) and must be that type's own THUMBNAIL_LEVEL enum, or the cast throws.
     * Any other type or level returns null.
     */
    public String GetStructuredPath(Object eThumbnailLevel) {
        if(eThumbnailLevel == null) {
            return m_strMachinePath + Common.BAK_TYPE_PATH_STRING[m_eType.GetValue()];
        }
        else {
            PictureCommon.THUMBNAIL_LEVEL eLevel;
            switch(m_eType) {
                case PICTURE:
                    eLevel = (PictureCommon.THUMBNAIL_LEVEL)eThumbnailLevel;

                    switch(eLevel) {
                        case INVALID:
                        case COUNT:
                            break;

                        case MINI:
                        case NORMAL:
                            // A thumbnail folder is the type name + level suffix + separator, so
                            // MINI and NORMAL get separate folders.
                            return m_strMachinePath + Common.BAK_TYPE_STRING[m_eType.GetValue()] + PictureCommon.THUMBNAIL_SUFFIX[eLevel.GetValue()] + Common.FOLDER_FLAG;
                    }
                    break;

                case VIDEO:
                    VideoCommon.THUMBNAIL_LEVEL eThum = (VideoCommon.THUMBNAIL_LEVEL)eThumbnailLevel;

                    switch(eThum) {
                        case INVALID:
                        case COUNT:
                            break;

                        case MINI:
                        case NORMAL:
                            return m_strMachinePath + Common.BAK_TYPE_STRING[m_eType.GetValue()] + VideoCommon.THUMBNAIL_SUFFIX[eThum.GetValue()] + Common.FOLDER_FLAG;
                    }
                    break;

                case APP:
                    AppCommon.THUMBNAIL_LEVEL eIcon = (AppCommon.THUMBNAIL_LEVEL)eThumbnailLevel;

                    if(eIcon == AppCommon.THUMBNAIL_LEVEL.ICON)
                        return m_strMachinePath + Common.BAK_TYPE_STRING[m_eType.GetValue()] + AppCommon.THUMBNAIL_SUFFIX[eIcon.GetValue()] + Common.FOLDER_FLAG;
                    break;

                default:
                    break;
            }

            return null;
        }
    }

    /**
     * Every export file lives under FILE_ROOT + structured path + the export marker folder.
     */
    public String GetExportPath(Object eThumbnailLevel) {
        return Common.FILE_ROOT + GetStructuredPath(eThumbnailLevel) + "2eXp0OrT2/";
    }

    public String GetImportPath(Object eThumbnailLevel) {
        return Common.FILE_ROOT + GetStructuredPath(eThumbnailLevel) + "2iMp0OrT2/";
    }

    public String LocalPathToRemote(String strLocalPath, Object eThumbnailLevel) {
        // Paths already inside the export folder only lose the FILE_ROOT prefix. Their remaining
        // part already starts with the structured path.
        if(strLocalPath.startsWith(GetExportPath(eThumbnailLevel))) {
            return strLocalPath.substring(Common.FILE_ROOT_LENGTH);
        }
        // Other local paths have the SD card prefix replaced by the ":SDCARD:" token, so the
        // remote path does not depend on the device mount point.
        if(strLocalPath.startsWith(Common.SDCARD_PATH))
            strLocalPath = strLocalPath.replace(Common.SDCARD_PATH, ":SDCARD:");

        if(strLocalPath.startsWith(Common.FOLDER_FLAG))
            strLocalPath = strLocalPath.substring(1);

        return GetStructuredPath(eThumbnailLevel) + strLocalPath;
    }

    // 只把开头的导出目录转换为导入目录, 不做其它校正
    public String RemotePathToLocalNoCorrect(String strRemotePath, Object eThumbnailLevel) {
        String strParentPath = GetStructuredPath(eThumbnailLevel);
        if(strRemotePath.startsWith(strParentPath)) {
            String strSubPath = strRemotePath.substring(strParentPath.length());
            if(strSubPath.startsWith("2eXp0OrT2/"))
                strSubPath = "2iMp0OrT2/" + strSubPath.substring("2eXp0OrT2/".length());
            else if(strSubPath.startsWith(":SDCARD:"))
                strSubPath = strSubPath.replace(":SDCARD:", Common.SDCARD_PATH);
            else    // LocalPathToRemote dropped the leading separator of other absolute paths
                strSubPath = Common.FOLDER_FLAG + strSubPath;

            return strSubPath;
        }
        else {
            Lg.e("PathTrasnformer::RemotePathToLocalNoCorrect(): Error remote path:" + strParentPath);
            Assert.AST(false);
        }

        return null;
    }

    public String RemotePathToLocal(String strRemotePath, boolean bImport, Object eThumbnailLevel) {

        // A leading separator is removed first, so remote paths with or without one match the
        // structured prefix.
        if(strRemotePath.startsWith(Common.FOLDER_FLAG))
            strRemotePath = strRemotePath.substring(1);

        String strParentPath = GetStructuredPath(eThumbnailLevel);
        if(strRemotePath.startsWith(strParentPath)) {
            String strSubPath = strRemotePath.substring(strParentPath.length());
            // Only when importing is an export-folder path turned into a full local import path
            // under FILE_ROOT. Otherwise ":SDCARD:" is expanded, and other absolute paths get back
            // the leading separator that LocalPathToRemote dropped.
            if(bImport && strSubPath.startsWith("2eXp0OrT2/"))
                strSubPath = Common.FILE_ROOT + strParentPath + "2iMp0OrT2/" + strSubPath.substring("2eXp0OrT2/".length());
            else if(strSubPath.startsWith(":SDCARD:") || strSubPath.startsWith("2eXp0OrT2/"))
                strSubPath = strSubPath.replace(":SDCARD:", Common.SDCARD_PATH);
            else
                strSubPath = Common.FOLDER_FLAG + strSubPath;

            return strSubPath;
        }
        else {
            Lg.e("PathTrasnformer::RemotePathToLocal(): Error remote path:" + strParentPath);
            Assert.AST(false);
        }

        // Reached only after the assert, when the path is outside the structured path. The
        // "Error/" prefix keeps the result non-null.
        return "Error/" + strRemotePath;
    }

    /**
     * Swaps every occurrence of one marker folder for the other, not just the first.
     */
    public String CorrectPathTo(String strOrginal, boolean bImportTrueExportFalse) {
        if(bImportTrueExportFalse)
            return strOrginal.replace("2eXp0OrT2/", "2iMp0OrT2/");
        else
            return strOrginal.replace("2iMp0OrT2/", "2eXp0OrT2/");
    }

    /**
     * Each single-file backup type has a fixed file name. Any other type asserts and falls back to
     * the name "error".
     */
    public String GetExportPathFileName(Object eThumbnailLevel){
        String strPathFileName;
        switch(m_eType) {
            case HISTORY_CALL:
                strPathFileName = GetExportPath(eThumbnailLevel) + "HistoryCall.xml";
                break;

            case HISTORY_SMS:
                strPathFileName = GetExportPath(eThumbnailLevel) + "HistorySMS.xml";
                break;

            case WALL_PAPER:
                strPathFileName = GetExportPath(eThumbnailLevel) + "WallPaper.png";
                break;

            case DESKTOP:
                strPathFileName = GetExportPath(eThumbnailLevel) + "Desktop.xml";
                break;

            case CONTACT:
                strPathFileName = GetExportPath(eThumbnailLevel) + "Contact.vcf";
                break;

            case WIFI:
                strPathFileName = GetExportPath(eThumbnailLevel) + "wifi.bin";
                break;

            default:
                Lg.e("PathTrasnformer::GetExportPathFileName(): Uncatch export type:" + m_eType);
                Assert.AST(false);
                strPathFileName = GetExportPath(eThumbnailLevel) + "error";
        }
        return strPathFileName;
    }

    /**
     * Each app is exported as its package name + ".gz" in the export folder.
     */
    public String GetAppExportFileName(String strPackageName, Object eThumbnailLevel) {
        return GetExportPath(eThumbnailLevel) + strPackageName + ".gz";
    }

    // 应用数据的导出文件, 与 GetAppExportFileName 相同
    public String GetAppDataExportFileName(String strPackageName, Object eThumbnailLevel) {
        return GetAppExportFileName(strPackageName, eThumbnailLevel);
    }

    /**
     * Each app icon is exported as its package name + ".png" in the export folder of the ICON
     * level, so its remote path starts with the app folder name followed by the ICON suffix.
     */
    public String GetAppIconExportFileName(String strPackageName) {
        return GetExportPath(AppCommon.THUMBNAIL_LEVEL.ICON) + strPackageName + ".png";
    }

    // 从应用数据的路径文件名 (包名.gz) 中取包名
    public static String GetAppPackageNameFormDataPathFileName(String strPathFileName) {
        return AlgoPath.getBigFileName(strPathFileName);
    }

    // 从应用图标的路径文件名 (包名.png) 中取包名
    public static String GetAppPackageNameFormIconPathFileName(String strPathFileName) {
        return AlgoPath.getBigFileName(strPathFileName);
    }

    /**
     * Shared storage keeps one folder per backup type under SHARE_STORAGE_PATH; the same content
     * is stored once, whichever machine backed it up.
     */
    public static final String SHARE_STORAGE_PATH = "ShareStorage" + Common.FOLDER_FLAG;

    public static String GetShareStoragePath(Common.BAK_TYPE eType) {
        return SHARE_STORAGE_PATH + Common.BAK_TYPE_PATH_STRING[eType.GetValue()];
    }

    /**
     * A file in shared storage is named by its md5; an APP file also carries its package name and
     * version code, e.g. "com.example_12_<md5>".
     */
    public static String GetShareStorageFileName(Common.BAK_TYPE eType, String strPackageName, String strMD5, int nVersionCode) {
        if(eType == Common.BAK_TYPE.APP)
            return strPackageName + "_" + nVersionCode + "_" + strMD5;

        return strMD5;
    }

    public static String GetShareStoragePathFileName(Common.BAK_TYPE eType, String strPackageName, String strMD5, int nVersionCode) {
        return GetShareStoragePath(eType) + GetShareStorageFileName(eType, strPackageName, strMD5, nVersionCode);
    }
}
