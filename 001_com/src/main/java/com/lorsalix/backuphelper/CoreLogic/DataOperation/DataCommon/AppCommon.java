/*
 * Helpers for installed and archived Android apps. PackageManager queries list installed apps as
 * AppInfo or as AppDesc with an icon bitmap and APK size, read the label, version and icon of an
 * uninstalled APK, and check or name a package. Root shell operations use the bundled busybox tar
 * to export an app's data folder, with exclusions taken from a SpecialList black tree, and also
 * uninstall an app or clear its data. Strings of the form path + ":" + package carry a path and a
 * package name together. Comparators sort AppInfo by package name, by app name, or by both.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDataDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class AppCommon
{
    /**
     * Separator in a mix string; PAKCAGE_NAME_ADDIN_FLAG_LENGTH must stay equal to its length,
     * because the package-name split skips that many characters.
     */
    public static  final String    PAKCAGE_NAME_ADDIN_FLAG = ":";

    public static  final int       PAKCAGE_NAME_ADDIN_FLAG_LENGTH = 1;

    public static  final int       THUMBNAIL_LEVEL_COUNT = 3;

    public static  final int       THUMBNAIL_LEVEL_ICON = 1;

    public static  final int       THUMBNAIL_LEVEL_INVALID = 0;

    /**
     * The enum values match the int constants above: INVALID 0, ICON 1, COUNT 3.
     */
    static public enum THUMBNAIL_LEVEL
    {
        INVALID         (0),

        ICON            (1),

        COUNT           (3);

        private int     m_nValue = 0;

        THUMBNAIL_LEVEL( int nValue )
        {
            m_nValue = nValue;
        }

        public int GetValue()
        {
            return m_nValue;
        }

        /**
         * Only 1 maps to ICON; every other value, including 3 from COUNT, yields INVALID, so COUNT
         * does not round-trip through GetValue and GetType.
         */
        static public THUMBNAIL_LEVEL GetType( int nValue )
        {
            switch( nValue )
            {
            case 1:
                return ICON;
            default:
                return INVALID;
            }
        }
    }

    /**
     * Three entries, one per level value up to THUMBNAIL_LEVEL_COUNT; only index 1 (ICON) adds
     * "_ICON", and the others add nothing.
     */
    public static final String[]   THUMBNAIL_SUFFIX = { "", "_ICON", "" };

    /**
     * Filled by AnalysePackageName; icon is set only when an icon is requested.
     */
    public static class ApkFileSummary
    {
        public String               strPackageName;
        public String               strVersionName;
        public String               strAppName;
        public int                  nVersionCode;
        public Drawable             icon;
    }

    public static class AppInfo
    {
        public String               strAppName;
        public String               strPkName;
        public int                  nVersionCode;
        public String               strPathFileName;

        public static class CMPPackageNameI implements Comparator<AppInfo>
        {
            public CMPPackageNameI()
            {
            }

            /**
             * A null package name sorts before any non-null one, and two nulls are equal. The
             * comparison ignores case, so "com.A" and "com.a" compare as equal.
             */
            @Override
            public int compare( AppInfo lhs, AppInfo rhs )
            {
                if( lhs.strPkName == null && rhs.strPkName != null )
                {
                    return -1;
                }
                else if( lhs.strPkName != null && rhs.strPkName == null )
                {
                    return 1;
                }
                else if( lhs.strPkName == null && rhs.strPkName == null )
                {
                    return 0;
                }
                else
                {
                    return lhs.strPkName.compareToIgnoreCase( rhs.strPkName );
                }
            }
        }

        /**
         * Stateless, so one shared instance serves every sort.
         */
        public static CMPPackageNameI s_cmpPackageName = new CMPPackageNameI();

        public static class CMPAppNameI implements Comparator<AppInfo>
        {
            public CMPAppNameI()
            {
            }

            /**
             * Same null-first and case-insensitive rules as the package-name comparator, applied
             * to strAppName.
             */
            @Override
            public int compare( AppInfo lhs, AppInfo rhs )
            {
                if( lhs.strAppName == null && rhs.strAppName != null )
                {
                    return -1;
                }
                else if( lhs.strAppName != null && rhs.strAppName == null )
                {
                    return 1;
                }
                else if( lhs.strAppName == null && rhs.strAppName == null )
                {
                    return 0;
                }
                else
                {
                    return lhs.strAppName.compareToIgnoreCase( rhs.strAppName );
                }
            }
        }

        public static CMPAppNameI s_cmpAppName = new CMPAppNameI();

        public static class CMPAppInfoI implements Comparator<AppInfo>
        {
            public CMPAppInfoI()
            {
            }

            /**
             * Package name decides first, and app name breaks a tie with the same null rules. The
             * tie-break runs only when both package names are non-null; two null package names
             * return 0 without comparing app names.
             */
            @Override
            public int compare( AppInfo lhs, AppInfo rhs )
            {
                int nRet;

                if( lhs.strPkName == null && rhs.strPkName != null )
                {
                    nRet = -1;
                }
                else if( lhs.strPkName != null && rhs.strPkName == null )
                {
                    nRet = 1;
                }
                else if( lhs.strPkName == null && rhs.strPkName == null )
                {
                    nRet = 0;
                }
                else
                {
                    nRet = lhs.strPkName.compareToIgnoreCase( rhs.strPkName );

                    if( nRet == 0 )
                    {
                        if( lhs.strAppName == null && rhs.strAppName != null )
                        {
                            nRet = -1;
                        }
                        else if( lhs.strAppName != null && rhs.strAppName == null )
                        {
                            nRet = 1;
                        }
                        else if( lhs.strAppName == null && rhs.strAppName == null )
                        {
                            nRet = 0;
                        }
                        else
                        {
                            nRet = lhs.strAppName.compareToIgnoreCase( rhs.strAppName );
                        }
                    }
                }

                return  nRet;
            }
        }

        public static CMPAppInfoI s_cmpAppInfo = new CMPAppInfoI();
    }

    /**
     * Runs a root shell script that changes to "/" and runs busybox tar to gzip
     * data/data/<package> into strExportPath, using relative paths. The lib folder is always
     * excluded. Returns true only when the command's value is 0.
     */
    public static boolean ExportFile( Context context, String strPackageName, String strExportPath, TaskProgressCallBack pgr, SpecialList sl )
    {
        if( pgr != null )
        {
            pgr.SetItemNameString( strPackageName );
        }

        // When the helper returns false, the existing file's content is cleared before tar writes
        // into it.
        if( !Util.MakeSureExistPathAndNoExistFile( strExportPath ) )
        {
            Util.ClearFileContent( strExportPath );
        }

        // busybox is expected in the app's own files folder. Both paths are wrapped in single
        // quotes so that spaces stay inside one shell argument.
        String strBusyboxPath      = "'" + context.getFilesDir().getAbsolutePath() + "/busybox'";
        String strExportPathFromSD = "'" + Helper.CheckAndReplaceEmulatedPath( strExportPath ) + "'";

        // Exclude patterns are relative because the script changes to "/" first. Each option ends
        // with a space so the options can be concatenated.
        String strExclude          = String.format( "--exclude=data/data/%s/lib ", strPackageName );

        // The black tree is traced from the package's data root. A non-zero node type marks the
        // whole folder as garbage, and a type-0 node with children is searched further down.
        if( sl != null )
        {
            String                      strRoot       = "data/data/" + strPackageName;
            File                        fileRoot      = new File( strRoot );

            ArrayListEx<String>         listGarbage   = new ArrayListEx<String>();
            SpecialList.BlackTreeNode   nodeGarbage   = sl.TraceBlackList( FileGarbageCommon.TransPath( Util.GetPathFileName( fileRoot ) ) );

            if( nodeGarbage != null )
            {
                if( nodeGarbage.nNodeType != 0 )
                {
                    listGarbage.add( strRoot );
                }
                else if( nodeGarbage.listChild != null )
                {
                    FindGarbagePath( nodeGarbage, listGarbage, strRoot );
                }
            }

            // Each garbage path becomes one more exclude option, e.g. strRoot + FOLDER_FLAG +
            // "cache" adds "--exclude=" followed by that path and a space.
            if( !listGarbage.isEmpty() )
            {
                for( String strTemp : listGarbage )
                {
                    strExclude += String.format( "--exclude=%s ", strTemp );
                }
            }
        }

        // The exclude options come before the source folder, giving: busybox tar zcf 'out'
        // --exclude=data/data/pkg/lib ... data/data/pkg.
        String          strShellCmd = strBusyboxPath + " tar zcf " + strExportPathFromSD + " " + strExclude + "data/data/" + strPackageName;

        StringBuilder   sb          = new StringBuilder();
        sb.append( "cd /" );
        sb.append( "\n" );
        sb.append( strShellCmd );

        int     nResult;

        nResult = Util.ExeShellCmdByRootForValue( sb.toString() );

        if( nResult == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Depth-first walk over the node's children. A child with a non-zero type is added and not
     * descended into; a type-0 child with children is recursed into; null children and type-0
     * leaves add nothing. Paths are built by joining parent and child names with
     * Common.FOLDER_FLAG.
     */
    private static void FindGarbagePath( SpecialList.BlackTreeNode node, ArrayListEx<String> listGarbagePath, String strParentPath )
    {
        for( SpecialList.BlackTreeNode temp : node.listChild )
        {
            if( temp == null )
                continue;

            String      strPath = strParentPath + Common.FOLDER_FLAG + temp.strName;

            if( temp.nNodeType != 0 )
            {
                listGarbagePath.add( strPath );
            }
            else if( temp.listChild != null )
            {
                FindGarbagePath( temp, listGarbagePath, strPath );
            }
        }
    }

    /**
     * A null context gives false. A NameNotFoundException from getPackageInfo means the package is
     * not installed.
     */
    public static boolean IsAppInstalled( Context context, String pkgName )
    {
        boolean installed =false;

        if( context == null )
            return installed;

        PackageManager pm = context.getPackageManager();

        try
        {
            pm.getPackageInfo( pkgName, PackageManager.GET_ACTIVITIES );

            installed = true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            installed = false;
        }

        return installed;
    }

    /**
     * Tries the pm uninstall command first. If it returns a non-zero value, the system uninstall
     * screen opens so the user can finish by hand.
     */
    public static void UninstallApp( Context context, String strPackageName )
    {
        String      strUninstallCmd = "pm uninstall -r '" + strPackageName + "'";
        int         nInstallResult;

        nInstallResult = Helper.ExeInstallCmd( strUninstallCmd );

        // 操作失败，弹出卸载界面由用户手动操作
        if( nInstallResult != 0 )
        {
            Uri                 uriPackage  = Uri.parse( String.format( "package:%s", strPackageName ) );
            Intent              intentUninstall = new Intent( Intent.ACTION_DELETE );

            intentUninstall.setData( uriPackage );
            // Required when starting an activity from a context that may not be an Activity.
            intentUninstall.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            context.startActivity( intentUninstall );
        }
    }

    /**
     * Returns 0 only when the root command's output contains "Success"; null output or any other
     * text gives -1.
     */
    public static int ClearAppData( String strPackageName )
    {
        String      strClearDataCmd = "pm clear " + strPackageName;
        String      strInstallResult;
        int         nResult = -1;

        strInstallResult = Util.ExeShellCmdByRootForResult( strClearDataCmd );
        if( strInstallResult != null && strInstallResult.contains( "Success" ) )
        {
            nResult = 0;
        }

        return nResult;
    }

    /**
     * E.g. "/sdcard/a.apk" and "com.x" give "/sdcard/a.apk:com.x". The getters below split at the
     * first ":", so only a path without ":" round-trips.
     */
    public static String MixPathAndPackageName( String strPath, String strPackageName )
    {
        return strPath + PAKCAGE_NAME_ADDIN_FLAG + strPackageName;
    }

    public static String GetPathFromMixString( String strMixString )
    {
        int         nIndex = strMixString.indexOf( PAKCAGE_NAME_ADDIN_FLAG );
        if( nIndex != -1 )
        {
            return strMixString.substring( 0, nIndex );
        }

        return strMixString;
    }

    /**
     * Returns an empty string when there is no separator; GetPathFromMixString returns the whole
     * string in that case.
     */
    public static String GetPackageNameFromMixString( String strMixString )
    {
        int         nIndex = strMixString.indexOf( PAKCAGE_NAME_ADDIN_FLAG );
        if( nIndex != -1 )
        {
            return strMixString.substring( nIndex + PAKCAGE_NAME_ADDIN_FLAG_LENGTH, strMixString.length() );
        }

        return "";
    }

    /**
     * Reads an APK archive that need not be installed. Both source dirs are pointed at the archive
     * so loadLabel and loadIcon can read its resources. Any exception, including a null
     * PackageInfo for an unparsable file, gives false, and fields set before the failure stay in
     * sumApk.
     */
    public static boolean AnalysePackageName( File fileApk, ApkFileSummary sumApk, boolean bIcon )
    {
        try
        {
            PackageManager      pm              = AppMain.GetApplication().getPackageManager();
            String              strPathFileName = fileApk.getPath();
            PackageInfo         packageInfo     = pm.getPackageArchiveInfo( strPathFileName, PackageManager.GET_ACTIVITIES);
            ApplicationInfo     appInfo         = packageInfo.applicationInfo;

            appInfo.publicSourceDir = strPathFileName;
            appInfo.sourceDir  = strPathFileName;

            sumApk.strPackageName = packageInfo.packageName;
            sumApk.strVersionName = packageInfo.versionName;
            sumApk.strAppName     = appInfo.loadLabel( pm ).toString();

            if( bIcon )
                sumApk.icon    = appInfo.loadIcon( pm );

            sumApk.nVersionCode = packageInfo.versionCode;

            return true;
        }
        catch( Exception ex )
        {
            return false;
        }
    }

    /**
     * bSkipSystem drops apps with FLAG_SYSTEM, and bIncludeSelf decides whether this app is
     * listed. A package that cannot be looked up again is logged and skipped.
     */
    public static ArrayListEx<AppInfo> GetLocalInfos( Context context, boolean bSkipSystem, boolean bIncludeSelf )
    {
        ArrayListEx<AppInfo>                    listInfo  = new ArrayListEx<AppInfo>();
        String                                  strSelfPackageName = context.getPackageName();
        PackageManager                          pm                 = context.getPackageManager();

        //查询本机已经安装软件
        List<PackageInfo>                       listAppPackageInfo = pm.getInstalledPackages( PackageManager.GET_UNINSTALLED_PACKAGES );

        for( PackageInfo packageInfo : listAppPackageInfo )
        {
            //不包括自己
            if( !bIncludeSelf && packageInfo.packageName.equals( strSelfPackageName ) )
                continue;

            //只显示第三方应用程序
            if( bSkipSystem && ( packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                continue;

            AppInfo         appInfo = new AppInfo();

            try
            {
                ApplicationInfo     applicationInfo = pm.getApplicationInfo( packageInfo.packageName, 0 );

                appInfo.strPathFileName = applicationInfo.sourceDir;


                CharSequence    chs;
                // Falls back to applicationInfo.name when there is no label, so strAppName may
                // still be null and the comparators must allow that.
                chs = pm.getApplicationLabel( applicationInfo );
                if( chs != null )
                    appInfo.strAppName = chs.toString();
                else
                    appInfo.strAppName = applicationInfo.name;

                appInfo.strPkName  = packageInfo.packageName;
                appInfo.nVersionCode = packageInfo.versionCode;
            }
            catch( PackageManager.NameNotFoundException e )
            {
                Lg.e( e );
                continue;
            }

            listInfo.add( appInfo );
        }

        return listInfo;
    }

    /**
     * Always leaves out this app and system apps. Each AppDesc gets a version, label, icon bitmap,
     * reset data descriptor and APK size.
     */
    public  static  ArrayListEx<AppDesc>    GetLocalDescs( Context context )
    {
        ArrayListEx<AppDesc>                    listInfo  = new ArrayListEx<AppDesc>();
        String                                  strSelfPackageName = context.getPackageName();
        PackageManager                          pm                 = context.getPackageManager();

        //查询本机已经安装软件
        List<PackageInfo>                       listAppPackageInfo = pm.getInstalledPackages( PackageManager.GET_UNINSTALLED_PACKAGES );

        for( PackageInfo packageInfo : listAppPackageInfo )
        {
            //不包括自己
            if( packageInfo.packageName.equals( strSelfPackageName ) )
                continue;

            //只显示第三方应用程序
            if( ( packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                continue;

            AppDesc app     = new AppDesc();

            try
            {
                ApplicationInfo     applicationInfo = pm.getApplicationInfo( packageInfo.packageName, 0 );

                app.strVersion      = packageInfo.versionName;
                CharSequence charSequenceName = applicationInfo.loadLabel( pm );
                app.strAppName      = ( charSequenceName != null ? charSequenceName.toString() : null );
                app.strPackageName  = packageInfo.packageName;
                app.nVersionCode    = packageInfo.versionCode;

                app.iconDesc        = new AppIconDesc();
                app.iconDesc.reset();
                Drawable            drawable        = applicationInfo.loadIcon( pm );
                app.iconDesc.bitmap = GetIconBitmap( drawable );

                app.appDataDesc = new AppDataDesc();
                app.appDataDesc.reset();

                String      strFilePath = applicationInfo.sourceDir;
                File        file        = new File( strFilePath );

                // lSize is set only when the source APK file exists; otherwise it keeps its
                // initial value.
                if( file.exists() )
                    app.lSize       = file.length();
            }
            catch( PackageManager.NameNotFoundException e )
            {
                Lg.e( e );
                continue;
            }

            listInfo.add( app );
        }

        return  listInfo;
    }

    /** The icon as a bitmap: a BitmapDrawable's own, or any other drawable (an adaptive icon on Android 8 and later) drawn at its size. */
    public  static  Bitmap      GetIconBitmap( Drawable drawable )
    {
        if( drawable instanceof BitmapDrawable )
            return  ( (BitmapDrawable) drawable ).getBitmap();

        // Width and height are clamped to at least 1 because a drawable without an intrinsic size
        // reports -1, which createBitmap rejects. The drawable is then drawn over the full canvas.
        Bitmap      bitmap  = Bitmap.createBitmap( Math.max( drawable.getIntrinsicWidth(), 1 ), Math.max( drawable.getIntrinsicHeight(), 1 ), Bitmap.Config.ARGB_8888 );
        Canvas      canvas  = new Canvas( bitmap );
        drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
        drawable.draw( canvas );
        return  bitmap;
    }

    /**
     * Returns null both when the package is unknown and when it has no label.
     * GET_UNINSTALLED_PACKAGES lets uninstalled packages whose data was kept still resolve.
     */
    public  static  String      getAppNameByPackageName( Context context, String strPkName )
    {
        PackageManager      pm              = context.getPackageManager();
        String              strAppName      = null;

        try
        {
            ApplicationInfo     applicationInfo = pm.getApplicationInfo( strPkName, PackageManager.GET_UNINSTALLED_PACKAGES );

            CharSequence        charSequenceName = pm.getApplicationLabel( applicationInfo );
            if( charSequenceName != null )
                strAppName  = charSequenceName.toString();
            else
                strAppName  = null;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return  null;
        }

        return  strAppName;
    }

    /**
     * Only apps without FLAG_SYSTEM can be backed up; this is the same test the listing methods
     * use to skip system apps.
     */
    public static boolean isCanBackupApp(ApplicationInfo applicationInfo)
    {
        return( ( applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 0 );
    }
}
