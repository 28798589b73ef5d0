package com.lorsalix.backuphelper.Extern.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileLocation;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataGetResult;
import com.lorsalix.backuphelper.Common.BackupInfo.Operation.DataSetResult;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.Extern.CompareableFile;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

/**
 * Static helpers shared by the whole app: files and paths, digests and crypter keys, shell
 * commands, network state, display conversions, the common dialogs and the collection of the
 * items a backup takes.
 */
public class Util
{
    //-----------------------------------------------------------
    // 常　量
    //-----------------------------------------------------------
    /**
     * The digits of toCustomNumericString, in order of value.
     */
    public static final char[]  DIGITS                  = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /**
     * Plain String order, for sorting and sorted sets of names.
     */
    public static final Comparator<String> s_cmpString  = new Comparator<String>()
    {
        @Override
        public int compare( String lhs, String rhs )
        {
            return lhs.compareTo( rhs );
        }
    };

    private static final int    BUFFER_SIZE             = 64 * 1024;
    /**
     * Block size of block encryption: the crypter is reset for each block, as the PFS upload and
     * download do, so any block can be read alone.
     */
    private static final int    BLOCK_CRYPTE_SIZE       = 131072;

    private static final String TIME_FORMAT             = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String UPDATE_TEST_FILE        = "updatetest.info";                        // 在Common.FILE_ROOT下, 存在即使用测试升级服务器
    private static final String UPDATE_TEST_NO_NOTIFY   = "nonotify";                               // 测试文件含此内容时不提示检查结果

    private static final Pattern PATTERN_EMAIL          = Pattern.compile( "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$" );
    private static final Pattern PATTERN_PHONE          = Pattern.compile( "^1[0-9]{10}$" );

    //-----------------------------------------------------------
    // 内部类
    //-----------------------------------------------------------
    /**
     * The two buttons of ShowOKCancelDialog; the dialog is already closed when either is called.
     */
    public interface OKCancelDialogOnClickListener
    {
        void OnOKClick( DialogEx dlg, View view );
        void OnCancelClick( DialogEx dlg, View view );
    }

    /**
     * Where a file of a PFS lies in the abstract storage: its data file, the offset of its content
     * there, its size and its MD5.
     */
    public static class PFSFileInASInfo
    {
        public String   strFileName;
        public long     lOffset;
        public long     lSize;
        public AlgoMD5  md5;
    }

    /**
     * Counts of the local contacts, calls and messages, taken before a restore so that its report
     * can tell what was there.
     */
    public static class ContactSMSCallLogCount
    {
        public int      nContactCount       = -1;
        public int      nHistoryCallCount   = -1;
        public int      nSMSCount           = -1;

        public void refreshContact( Activity act )
        {
            nContactCount = GetCount( act, ContactsContract.Contacts.CONTENT_URI );
        }

        public void refreshHistoryCall( Activity act )
        {
            nHistoryCallCount = GetCount( act, CallLog.Calls.CONTENT_URI );
        }

        public void refreshSMS( Activity act )
        {
            nSMSCount = GetCount( act, Telephony.Sms.CONTENT_URI );
        }

        private static int GetCount( Context context, android.net.Uri uri )
        {
            int nCount = -1;
            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver().query( uri, null, null, null, null );
                if( cursor != null )
                    nCount = cursor.getCount();
            }
            catch( Exception e )
            {
                Lg.e( e );
            }
            finally
            {
                if( cursor != null )
                    cursor.close();
            }
            return nCount;
        }
    }

    /**
     * The local items of one backup type that a backup can take; null for the types that are one
     * whole item (wifi, wallpaper, desktop ...).
     */
    public static class BackupDeatilInfo
    {
        public ArrayListEx<?>   arrayListEx;
    }

    //-----------------------------------------------------------
    // 时　间
    //-----------------------------------------------------------
    /**
     * Milliseconds since boot, sleep included; it never goes back, so differences are durations.
     */
    public static long GetSystemRunTime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * The wall clock as "yyyy-MM-dd HH:mm:ss.SSS", for storing in the preferences and diffTime.
     */
    public static String getCurrentTime()
    {
        return new SimpleDateFormat( TIME_FORMAT, Locale.ENGLISH ).format( new Date() );
    }

    /**
     * strTime1 - strTime2 in milliseconds, both in the getCurrentTime form; 0 when either cannot
     * be read.
     */
    public static long diffTime( String strTime1, String strTime2 )
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat( TIME_FORMAT, Locale.ENGLISH );
            return sdf.parse( strTime1 ).getTime() - sdf.parse( strTime2 ).getTime();
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return 0;
    }

    /**
     * The time as "yyyy-MM-dd_HH-mm-ss_SSS", which can be part of a file name; 23 characters, the
     * width OperationResult.GetOperationHistory cuts from its file names.
     */
    public static String TimeToString( Time time )
    {
        return String.format( Locale.ENGLISH, "%04d-%02d-%02d_%02d-%02d-%02d_%03d",
                time.year, time.month, time.day, time.hour, time.minute, time.second, time.millisec );
    }

    //-----------------------------------------------------------
    // 文件与路径
    //-----------------------------------------------------------
    /**
     * The name of the file; a folder's name ends with the folder flag, so path + name is again a
     * path of the same kind.
     */
    public static String GetFileName( File file )
    {
        if( file.isDirectory() )
            return file.getName() + Common.FOLDER_FLAG;
        return file.getName();
    }

    /**
     * The absolute path of the file; a folder's ends with the folder flag.
     */
    public static String GetPathFileName( File file )
    {
        String strPath = file.getAbsolutePath();
        if( file.isDirectory() && !strPath.endsWith( Common.FOLDER_FLAG ) )
            return strPath + Common.FOLDER_FLAG;
        return strPath;
    }

    /**
     * Creates the folder and its parents.
     * @return true when the folder exists afterwards.
     */
    public static boolean BuildPath( String strPath )
    {
        if( AlgoString.isEmpty( strPath ) )
            return false;

        File file = new File( strPath );
        if( file.isDirectory() )
            return true;

        return file.mkdirs() || file.isDirectory();
    }

    public static boolean MakeSureExistPath( String strPath )
    {
        return BuildPath( strPath );
    }

    /**
     * Makes the folder of the file exist and the file itself not. A path ending in "/" names
     * only a folder (no file), which is made.
     * @return true when the folder is there and no file is left at the path.
     */
    public static boolean MakeSureExistPathAndNoExistFile( String strPathFileName )
    {
        if( strPathFileName.endsWith( "/" ) )
            return BuildPath( strPathFileName );

        File file = new File( strPathFileName );
        File parent = file.getParentFile();
        if( parent != null && !BuildPath( parent.getAbsolutePath() ) )
            return false;

        if( file.exists() && !file.delete() )
            return false;

        return true;
    }

    /**
     * Leaves an empty file at the path, created if it was not there.
     */
    public static void ClearFileContent( String strPathFileName )
    {
        RandomAccessFile file = null;
        try
        {
            MakeSureExistPath( new File( strPathFileName ).getParent() );
            file = new RandomAccessFile( strPathFileName, "rw" );
            file.setLength( 0 );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            if( file != null )
            {
                try { file.close(); } catch( Exception e ) { Lg.e( e ); }
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void DeletePath( File file )
    {
        if( file == null || !file.exists() )
            return;

        if( file.isDirectory() )
        {
            File[] arrChild = file.listFiles();
            if( arrChild != null )
            {
                for( File child : arrChild )
                    DeletePath( child );
            }
        }

        if( !file.delete() )
            Lg.e( "Util::DeletePath(): delete fail, " + file.getAbsolutePath() );
    }

    /**
     * Moves the file; where a rename cannot (another volume) it is copied and the source deleted.
     * kwcb can stop the copy, and then the partial destination is removed.
     */
    public static boolean MoveFile( File fileSrc, File fileDst, KeepWorkCallBack kwcb )
    {
        if( !fileSrc.exists() )
            return false;

        if( !MakeSureExistPathAndNoExistFile( fileDst.getAbsolutePath() ) )
            return false;

        if( fileSrc.renameTo( fileDst ) )
            return true;

        boolean         bResult = false;
        InputStream     is      = null;
        OutputStream    os      = null;
        try
        {
            is = new FileInputStream( fileSrc );
            os = new FileOutputStream( fileDst );
            byte[] buffer = new byte[BUFFER_SIZE];
            int nLength;
            bResult = true;
            while( (nLength = is.read( buffer )) > 0 )
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                {
                    bResult = false;
                    break;
                }
                os.write( buffer, 0, nLength );
            }
        }
        catch( Exception e )
        {
            Lg.e( e );
            bResult = false;
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
            try { if( os != null ) os.close(); } catch( Exception e ) { Lg.e( e ); }
        }

        if( bResult )
            fileSrc.delete();
        else
            fileDst.delete();

        return bResult;
    }

    /**
     * The first folder on the path of the file that the system's own screens do not show (a name
     * starting with '.', or one holding a .nomedia file), with the folder flag at the end; null
     * when there is none.
     */
    public static String GetSystemFolder( String strPathFileName )
    {
        if( AlgoString.isEmpty( strPathFileName ) )
            return null;

        String[] arrName = strPathFileName.split( Common.FOLDER_FLAG );
        StringBuilder sb = new StringBuilder();
        // The last name is the file itself.
        for( int n = 0; n < arrName.length - 1; n++ )
        {
            sb.append( arrName[n] ).append( Common.FOLDER_FLAG );
            if( arrName[n].isEmpty() )
                continue;

            if( arrName[n].startsWith( "." ) || new File( sb.toString(), ".nomedia" ).exists() )
                return sb.toString();
        }

        return null;
    }

    /**
     * Whether the file is a usable item of the backup type: a picture (type 11) must decode to a
     * size, any other file must not be empty.
     */
    public static boolean isValidFile( File file, int nType )
    {
        if( file == null || !file.isFile() || file.length() <= 0 )
            return false;

        if( nType == Common.BAK_TYPE.PICTURE.toInteger() )
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( file.getAbsolutePath(), opts );
            return opts.outWidth > 0 && opts.outHeight > 0;
        }

        return true;
    }

    /**
     * Copies an asset to the app's files folder under the same name; bExecutable also makes it
     * runnable (the shell tools).
     */
    public static void CopyAssetsToFiles( Context context, String strAssetName, boolean bExecutable )
    {
        AssetManager    am  = context.getAssets();
        File            file = new File( context.getFilesDir(), strAssetName );
        InputStream     is  = null;
        OutputStream    os  = null;
        try
        {
            is = am.open( strAssetName );
            os = new FileOutputStream( file );
            byte[] buffer = new byte[BUFFER_SIZE];
            int nLength;
            while( (nLength = is.read( buffer )) > 0 )
                os.write( buffer, 0, nLength );
            os.close();
            os = null;

            if( bExecutable )
                file.setExecutable( true, false );
        }
        catch( Exception e )
        {
            Lg.e( "Util::CopyAssetsToFiles(): copy fail, " + strAssetName );
            Lg.e( e );
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
            try { if( os != null ) os.close(); } catch( Exception e ) { Lg.e( e ); }
        }
    }

    /**
     * Writes the GZIP form of the source file to the destination.
     */
    public static boolean Compress( String strSrcPathFileName, String strDstPathFileName )
    {
        boolean         bResult = false;
        InputStream     is      = null;
        OutputStream    os      = null;
        try
        {
            if( !MakeSureExistPathAndNoExistFile( strDstPathFileName ) )
                return false;

            is = new BufferedInputStream( new FileInputStream( strSrcPathFileName ) );
            os = new GZIPOutputStream( new BufferedOutputStream( new FileOutputStream( strDstPathFileName ) ) );
            byte[] buffer = new byte[BUFFER_SIZE];
            int nLength;
            while( (nLength = is.read( buffer )) > 0 )
                os.write( buffer, 0, nLength );
            os.close();
            os = null;
            bResult = true;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
            try { if( os != null ) os.close(); } catch( Exception e ) { Lg.e( e ); }
        }
        return bResult;
    }

    /**
     * Writes the content of the GZIP source file to the destination.
     */
    public static boolean DecompressFile( String strSrcPathFileName, String strDstPathFileName )
    {
        boolean         bResult = false;
        InputStream     is      = null;
        OutputStream    os      = null;
        try
        {
            if( !MakeSureExistPathAndNoExistFile( strDstPathFileName ) )
                return false;

            is = new GZIPInputStream( new BufferedInputStream( new FileInputStream( strSrcPathFileName ) ) );
            os = new BufferedOutputStream( new FileOutputStream( strDstPathFileName ) );
            byte[] buffer = new byte[BUFFER_SIZE];
            int nLength;
            while( (nLength = is.read( buffer )) > 0 )
                os.write( buffer, 0, nLength );
            os.close();
            os = null;
            bResult = true;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
            try { if( os != null ) os.close(); } catch( Exception e ) { Lg.e( e ); }
        }
        return bResult;
    }

    /**
     * Writes the stacks of all threads to the file.
     */
    public static boolean DumpAllStack( String strPathFileName )
    {
        if( !MakeSureExistPathAndNoExistFile( strPathFileName ) )
            return false;

        PrintStream ps = null;
        try
        {
            ps = new PrintStream( new FileOutputStream( strPathFileName ), false, "UTF-8" );
            for( Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet() )
            {
                Thread thd = entry.getKey();
                ps.println( String.format( Locale.ENGLISH, "Thread: %s(id:%d, state:%s)", thd.getName(), thd.getId(), thd.getState().toString() ) );
                for( StackTraceElement ste : entry.getValue() )
                    ps.println( "    at " + ste.toString() );
                ps.println();
            }
            ps.flush();
            return !ps.checkError();
        }
        catch( Exception e )
        {
            Lg.e( e );
            return false;
        }
        finally
        {
            if( ps != null )
                ps.close();
        }
    }

    public static boolean downloadFileByURL( String strURL, String strLocalPathFileName )
    {
        boolean             bResult = false;
        HttpURLConnection   conn    = null;
        InputStream         is      = null;
        OutputStream        os      = null;
        try
        {
            conn = (HttpURLConnection)new URL( strURL ).openConnection();
            conn.setConnectTimeout( 10000 );
            conn.setReadTimeout( 30000 );
            if( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
                return false;

            if( !MakeSureExistPathAndNoExistFile( strLocalPathFileName ) )
                return false;

            is = conn.getInputStream();
            os = new FileOutputStream( strLocalPathFileName );
            byte[] buffer = new byte[BUFFER_SIZE];
            int nLength;
            while( (nLength = is.read( buffer )) > 0 )
                os.write( buffer, 0, nLength );
            os.close();
            os = null;
            bResult = true;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
            try { if( os != null ) os.close(); } catch( Exception e ) { Lg.e( e ); }
            if( conn != null )
                conn.disconnect();
        }

        if( !bResult )
            new File( strLocalPathFileName ).delete();

        return bResult;
    }

    //-----------------------------------------------------------
    // 摘要与加密
    //-----------------------------------------------------------
    /**
     * MD5 of the UTF-8 bytes of the string (16 bytes); null for null.
     */
    public static byte[] getStringMD5( String str )
    {
        if( str == null )
            return null;

        try
        {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            return md.digest( str.getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return null;
    }

    /**
     * MD5 of the file as it is stored: when a crypter is given (and the file does not go to share
     * storage, which is kept plain) the digest is taken over the encrypted bytes, with the crypter
     * reset for every block when bBlockCrypte is set. Null when the file cannot be read or kwcb
     * stops the work.
     */
    public static AlgoMD5 GetFileMD5( File file, BakRC4Crypter crypter, KeepWorkCallBack kwcb, boolean bBlockCrypte, boolean bShareStorage )
    {
        if( file == null || !file.isFile() )
            return null;

        BakRC4Crypter   crypterUse  = bShareStorage ? null : crypter;
        AlgoMD5         md5         = new AlgoMD5();
        InputStream     is          = null;
        try
        {
            if( crypterUse != null && !crypterUse.Reset() )
                return null;

            is = new FileInputStream( file );
            byte[] buffer = new byte[bBlockCrypte ? BLOCK_CRYPTE_SIZE : BUFFER_SIZE];
            while( true )
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return null;

                int nLength = ReadFully( is, buffer );
                if( nLength <= 0 )
                    break;

                if( crypterUse != null )
                {
                    if( bBlockCrypte && !crypterUse.Reset() )
                        return null;
                    if( !crypterUse.Update( buffer, buffer, nLength ) )
                        return null;
                }

                md5.update( buffer, 0, nLength );
            }
            // An empty file still gets a digest (of no bytes).
            md5.getResult();
        }
        catch( Exception e )
        {
            Lg.e( e );
            return null;
        }
        finally
        {
            try { if( is != null ) is.close(); } catch( Exception e ) { Lg.e( e ); }
        }

        return md5;
    }

    public static AlgoMD5 GetFileMD5( File file, BakRC4Crypter crypter, KeepWorkCallBack kwcb, boolean bBlockCrypte )
    {
        return GetFileMD5( file, crypter, kwcb, bBlockCrypte, false );
    }

    public static AlgoMD5 GetFileMD5ByPath( String strPathFileName, BakRC4Crypter crypter, KeepWorkCallBack kwcb, boolean bBlockCrypte, boolean bShareStorage )
    {
        if( AlgoString.isEmpty( strPathFileName ) )
            return null;
        return GetFileMD5( new File( strPathFileName ), crypter, kwcb, bBlockCrypte, bShareStorage );
    }

    public static AlgoMD5 GetFileMD5ByPath( String strPathFileName, BakRC4Crypter crypter, KeepWorkCallBack kwcb, boolean bBlockCrypte )
    {
        return GetFileMD5ByPath( strPathFileName, crypter, kwcb, bBlockCrypte, false );
    }

    /**
     * Whether the two files have the same content: same size and same MD5.
     */
    public static boolean FileIsEqual( String strPathFileName1, String strPathFileName2, KeepWorkCallBack kwcb,
                                       boolean bBlockCrypte, boolean bShareStorage1, boolean bShareStorage2 )
    {
        File file1 = new File( strPathFileName1 );
        File file2 = new File( strPathFileName2 );
        if( !file1.isFile() || !file2.isFile() || file1.length() != file2.length() )
            return false;

        AlgoMD5 md51 = GetFileMD5( file1, null, kwcb, bBlockCrypte, bShareStorage1 );
        if( md51 == null )
            return false;
        AlgoMD5 md52 = GetFileMD5( file2, null, kwcb, bBlockCrypte, bShareStorage2 );
        if( md52 == null )
            return false;

        return md51.compareTo( md52 ) == 0;
    }

    /**
     * Whether the two files have the same content, told from their size, modify time and the MD5
     * of head and tail; bDeepCompare also compares the MD5 of the whole files.
     */
    public static boolean FileIsEqual( CompareableFile file1, CompareableFile file2, boolean bDeepCompare, KeepWorkCallBack kwcb, boolean bBlockCrypte )
    {
        if( file1 == null || file2 == null )
            return false;

        if( file1.GetSize() != file2.GetSize() || file1.GetLastModifyTime() != file2.GetLastModifyTime() )
            return false;

        if( !IsMD5Equal( file1.GetHeadMD5(), file2.GetHeadMD5() ) || !IsMD5Equal( file1.GetTailMD5(), file2.GetTailMD5() ) )
            return false;

        if( bDeepCompare && !IsMD5Equal( file1.GetWholeMD5( kwcb, bBlockCrypte ), file2.GetWholeMD5( kwcb, bBlockCrypte ) ) )
            return false;

        return true;
    }

    private static boolean IsMD5Equal( AlgoMD5 md51, AlgoMD5 md52 )
    {
        return md51 != null && md52 != null && md51.compareTo( md52 ) == 0;
    }

    /**
     * The key data is encrypted with. Cloud data uses the account's own data key (it comes with
     * the sign-in, so it is null when nobody is signed in); data that stays with the user (local,
     * phone, PC, server) uses the MD5 of the method's name.
     */
    public static byte[] GetCrypterKey( Common.BAK_METHOD eMethod )
    {
        if( eMethod == null || eMethod == Common.BAK_METHOD.INVALID )
            return null;

        if( eMethod == Common.BAK_METHOD.CLOUD )
        {
            UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
            if( !usp.getSignin() )
                return null;
            return usp.getPrivateKeyInBytes();
        }

        return getStringMD5( Common.BAK_METHOD.STRING[ eMethod.toInteger() ] );
    }

    /**
     * Builds the crypter's key and keeps the key in it.
     */
    public static boolean BuildCrypter( BakRC4Crypter crypter, byte[] btKey )
    {
        if( crypter == null || btKey == null || btKey.length == 0 )
            return false;

        crypter.SetOriginKey( btKey );
        return crypter.BuildKey( btKey );
    }

    /**
     * Builds the crypter with the key of the method (GetCrypterKey); a cloud crypter also notes the
     * account the data belongs to.
     */
    public static boolean BuildCrypter( BakRC4Crypter crypter, Common.BAK_METHOD eMethod )
    {
        byte[] btKey = GetCrypterKey( eMethod );
        if( btKey == null )
            return false;

        if( eMethod == Common.BAK_METHOD.CLOUD )
            crypter.SetAccount( AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount() );

        return BuildCrypter( crypter, btKey );
    }

    /**
     * Where the file of the PFS session lies in the storage; null when the session does not hold
     * the file.
     */
    public static PFSFileInASInfo getPFSFileInASInfo( String strFileName, PFSSession session )
    {
        if( session == null || AlgoString.isEmpty( strFileName ) )
            return null;

        PFSFileLocation location = session.getLocation( strFileName );
        PFSFileInfo     fi       = session.getFileInfo( strFileName );
        AlgoMD5         md5      = session.getFileMD5( strFileName );
        if( location == null || fi == null || md5 == null )
            return null;

        PFSFileInASInfo info = new PFSFileInASInfo();
        info.strFileName    = session.getPFS().getDataFileName( location.nDataFileIndex );
        info.lOffset        = location.lLocation + PFS.getFileChunkHeadSize();
        info.lSize          = fi.lSize;
        info.md5            = md5;
        return info;
    }

    //-----------------------------------------------------------
    // 云存储路径
    //-----------------------------------------------------------
    /**
     * The account's backup root in the cloud storage.
     */
    public static String getUserCloudRoot( String strAccount )
    {
        return UtilCloudStorage.getUserPath( strAccount ) + "Backup/";
    }

    /**
     * The account's root for plain data files in the cloud storage.
     */
    public static String getUserDataCloudRoot( String strAccount )
    {
        return UtilCloudStorage.getUserPath( strAccount ) + "Data/";
    }

    //-----------------------------------------------------------
    // Shell
    //-----------------------------------------------------------
    /**
     * Runs the command as root.
     * @return the exit value of the shell, -1 when it could not run.
     */
    public static int ExeShellCmdByRootForValue( String strCmd )
    {
        int[] arrValue = new int[] { -1 };
        ExeShellCmdByRoot( strCmd, arrValue );
        return arrValue[0];
    }

    /**
     * Runs the command as root.
     * @return what it printed (standard output and error), null when it could not run.
     */
    public static String ExeShellCmdByRootForResult( String strCmd )
    {
        return ExeShellCmdByRoot( strCmd, new int[1] );
    }

    /**
     * Runs the program with the argument as this app's user.
     * @return what it printed, without the last line break; null when it could not run.
     */
    public static String ExeShellCmdByNoRootForResult( String strCmd, String strParam )
    {
        Process process = null;
        try
        {
            process = new ProcessBuilder( strCmd, strParam ).redirectErrorStream( true ).start();
            String strResult = ReadAll( process.getInputStream() );
            process.waitFor();
            if( strResult.endsWith( "\n" ) )
                strResult = strResult.substring( 0, strResult.length() - 1 );
            return strResult;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            if( process != null )
                process.destroy();
        }
        return null;
    }

    private static String ExeShellCmdByRoot( String strCmd, int[] arrValue )
    {
        Process process = null;
        try
        {
            process = new ProcessBuilder( "su" ).redirectErrorStream( true ).start();
            DataOutputStream os = new DataOutputStream( process.getOutputStream() );
            os.writeBytes( strCmd + "\n" );
            os.writeBytes( "exit\n" );
            os.flush();
            os.close();

            String strResult = ReadAll( process.getInputStream() );
            arrValue[0] = process.waitFor();
            return strResult;
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            if( process != null )
                process.destroy();
        }
        return null;
    }

    private static String ReadAll( InputStream is ) throws java.io.IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int nLength;
        while( (nLength = is.read( buffer )) > 0 )
            bos.write( buffer, 0, nLength );
        is.close();
        return new String( bos.toByteArray(), StandardCharsets.UTF_8 );
    }

    private static int ReadFully( InputStream is, byte[] buffer ) throws java.io.IOException
    {
        int nTotal = 0;
        while( nTotal < buffer.length )
        {
            int nLength = is.read( buffer, nTotal, buffer.length - nTotal );
            if( nLength <= 0 )
                break;
            nTotal += nLength;
        }
        return nTotal;
    }

    //-----------------------------------------------------------
    // 网　络
    //-----------------------------------------------------------
    /**
     * Whether the device is online: INVALID asks for any connection, TRUE for Wi-Fi, FALSE for a
     * connection that is not Wi-Fi.
     */
    public static boolean checkNetworkConnection( Context context, Common.THREE_STATE_BOOL eWifi )
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
        if( cm == null )
            return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        if( info == null || !info.isConnected() )
            return false;

        switch( eWifi )
        {
            case TRUE:
                return info.getType() == ConnectivityManager.TYPE_WIFI;
            case FALSE:
                return info.getType() != ConnectivityManager.TYPE_WIFI;
            default:
                return true;
        }
    }

    /**
     * The SSID of the Wi-Fi the device is on, without quotes; null when it is on none.
     */
    public static String GetCurrentWifiSSID()
    {
        WifiManager wm = (WifiManager)AppMain.GetApplication().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        if( wm == null )
            return null;

        WifiInfo info = wm.getConnectionInfo();
        if( info == null || info.getNetworkId() == -1 )
            return null;

        String strSSID = info.getSSID();
        if( strSSID == null || strSSID.equals( WifiManager.UNKNOWN_SSID ) )
            return null;

        if( strSSID.length() >= 2 && strSSID.startsWith( "\"" ) && strSSID.endsWith( "\"" ) )
            strSSID = strSSID.substring( 1, strSSID.length() - 1 );

        return strSSID;
    }

    /**
     * The device's IPv4 address as four numbers, first octet first: the Wi-Fi address, or else
     * that of the first other interface (a hotspot); null when it has none.
     */
    public static int[] GetIP()
    {
        WifiManager wm = (WifiManager)AppMain.GetApplication().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        if( wm != null )
        {
            WifiInfo info = wm.getConnectionInfo();
            int nIP = (info == null) ? 0 : info.getIpAddress();
            if( nIP != 0 )
                return new int[] { nIP & 0xFF, (nIP >> 8) & 0xFF, (nIP >> 16) & 0xFF, (nIP >> 24) & 0xFF };
        }

        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while( en != null && en.hasMoreElements() )
            {
                NetworkInterface ni = en.nextElement();
                if( ni.isLoopback() || !ni.isUp() )
                    continue;

                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while( addrs.hasMoreElements() )
                {
                    InetAddress addr = addrs.nextElement();
                    if( addr instanceof Inet4Address && !addr.isLoopbackAddress() )
                    {
                        byte[] bt = addr.getAddress();
                        return new int[] { bt[0] & 0xFF, bt[1] & 0xFF, bt[2] & 0xFF, bt[3] & 0xFF };
                    }
                }
            }
        }
        catch( Exception e )
        {
            Lg.e( e );
        }

        return null;
    }

    /**
     * "a.b.c.d:port" for the device's address (GetIP); null when it has none.
     */
    public static String GetIPString( int nPort )
    {
        int[] arrIP = GetIP();
        if( arrIP == null )
            return null;

        return String.format( Locale.ENGLISH, "%d.%d.%d.%d:%d", arrIP[0], arrIP[1], arrIP[2], arrIP[3], nPort );
    }

    /**
     * Every network interface with its addresses, a line each.
     */
    public static String GetAllIPInfoString()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while( en != null && en.hasMoreElements() )
            {
                NetworkInterface ni = en.nextElement();
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while( addrs.hasMoreElements() )
                {
                    InetAddress addr = addrs.nextElement();
                    sb.append( ni.getName() ).append( ": " ).append( addr.getHostAddress() ).append( "\n" );
                }
            }
        }
        catch( Exception e )
        {
            Lg.e( e );
            sb.append( "Exception: " ).append( e.toString() );
        }
        return sb.toString();
    }

    public static String getWLanMac( Context context )
    {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        if( wm == null )
            return null;

        WifiInfo info = wm.getConnectionInfo();
        return (info == null) ? null : info.getMacAddress();
    }

    //-----------------------------------------------------------
    // 设备与程序
    //-----------------------------------------------------------
    /**
     * The device id; null when it cannot be read (no permission, no phone).
     */
    public static String getIMEI( Context context )
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
            return (tm == null) ? null : tm.getDeviceId();
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return null;
    }

    /**
     * This app's package information; null when it cannot be had.
     */
    public static PackageInfo GetPackageInfo()
    {
        try
        {
            Context context = AppMain.GetApplication();
            return context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return null;
    }

    /**
     * The signing certificate of this app; an empty array when it cannot be had.
     */
    public static byte[] getCertificateInfo( Context context )
    {
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES );
            if( pi.signatures != null && pi.signatures.length > 0 )
                return pi.signatures[0].toByteArray();
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return new byte[0];
    }

    /**
     * The channel number the installed package carries in its zip comment (set when it is packed
     * for a channel); 0 when it carries none.
     */
    public static long getLocalAppendFlag( Context context )
    {
        ZipFile zf = null;
        try
        {
            zf = new ZipFile( context.getApplicationInfo().sourceDir );
            String strComment = zf.getComment();
            if( !AlgoString.isEmpty( strComment ) )
                return Long.parseLong( strComment.trim() );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            try { if( zf != null ) zf.close(); } catch( Exception e ) { Lg.e( e ); }
        }
        return 0;
    }

    /**
     * Whether the apk file is a package the system can read.
     */
    public static boolean isValidApk( Context context, File file )
    {
        if( file == null || !file.isFile() )
            return false;

        return context.getPackageManager().getPackageArchiveInfo( file.getAbsolutePath(), 0 ) != null;
    }

    public static boolean IsServiceRunning( Context context, String strClassName )
    {
        ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices( Integer.MAX_VALUE );
        if( list == null )
            return false;

        for( ActivityManager.RunningServiceInfo info : list )
        {
            if( info.service != null && info.service.getClassName().equals( strClassName ) )
                return true;
        }
        return false;
    }

    /**
     * The packages of the home screens installed.
     */
    public static List<String> getLauncherNameList( Context context )
    {
        List<String> list = new ArrayList<>();
        Intent intent = new Intent( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_HOME );
        List<ResolveInfo> listInfo = context.getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
        for( ResolveInfo ri : listInfo )
        {
            if( ri.activityInfo != null && !list.contains( ri.activityInfo.packageName ) )
                list.add( ri.activityInfo.packageName );
        }
        return list;
    }

    /**
     * The package of the app in the foreground; null when it cannot be told.
     */
    public static String getTopAppInfoPackageName( Context context )
    {
        ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if( list == null )
            return null;

        for( ActivityManager.RunningAppProcessInfo info : list )
        {
            if( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.pkgList != null && info.pkgList.length > 0 )
                return info.pkgList[0];
        }
        return null;
    }

    /**
     * The memory of the device and of every process of the package, as text.
     */
    public static String GetMemoryState( Context context, String strPackageName )
    {
        ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        StringBuilder sb = new StringBuilder();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo( mi );
        sb.append( String.format( Locale.ENGLISH, "System: avail %s, total %s, threshold %s, low memory %b\n",
                getSizeDisplayString( mi.availMem ), getSizeDisplayString( mi.totalMem ), getSizeDisplayString( mi.threshold ), mi.lowMemory ) );

        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if( list != null )
        {
            for( ActivityManager.RunningAppProcessInfo info : list )
            {
                boolean bMatch = false;
                if( info.pkgList != null )
                {
                    for( String strPkg : info.pkgList )
                    {
                        if( strPkg.equals( strPackageName ) )
                            bMatch = true;
                    }
                }
                if( !bMatch )
                    continue;

                Debug.MemoryInfo[] arrMI = am.getProcessMemoryInfo( new int[] { info.pid } );
                if( arrMI == null || arrMI.length == 0 )
                    continue;

                sb.append( String.format( Locale.ENGLISH, "%s(pid %d): pss %dKB, private dirty %dKB, shared dirty %dKB\n",
                        info.processName, info.pid, arrMI[0].getTotalPss(), arrMI[0].getTotalPrivateDirty(), arrMI[0].getTotalSharedDirty() ) );
            }
        }
        return sb.toString();
    }

    /**
     * Starts the app anew: the launch screen is scheduled and the process ends.
     */
    public static void RestartApp()
    {
        AppMain app = AppMain.GetApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        if( intent != null )
        {
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            PendingIntent pi = PendingIntent.getActivity( app, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE );
            AlarmManager am = (AlarmManager)app.getSystemService( Context.ALARM_SERVICE );
            am.set( AlarmManager.RTC, System.currentTimeMillis() + 500, pi );
        }
        app.exitCleanly( 0 );
    }

    /**
     * Makes this app the default SMS app for a restore (bSelf true; the app that was default is
     * noted), or gives the role back to the noted app. The system asks the user.
     */
    public static void setDefaultSMSApp( Activity act, boolean bSelf )
    {
        UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
        String strPackageName;
        if( bSelf )
        {
            String strDefault = Telephony.Sms.getDefaultSmsPackage( act );
            if( AlgoString.isEqual( strDefault, act.getPackageName() ) )
                return;
            usp.setDefaultSmsAppPkgName( strDefault );
            strPackageName = act.getPackageName();
        }
        else
        {
            strPackageName = usp.getDefaultSmsAppPkgName();
            if( AlgoString.isEmpty( strPackageName ) || AlgoString.isEqual( strPackageName, Telephony.Sms.getDefaultSmsPackage( act ) ) )
                return;
        }

        Intent intent = new Intent( Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT );
        intent.putExtra( Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, strPackageName );
        act.startActivity( intent );
    }

    //-----------------------------------------------------------
    // 媒体库
    //-----------------------------------------------------------
    /**
     * Pictures of the media store; column 0 is the path, then the size and the time added. Sizes
     * are in bytes, both bounds exclusive, -1 for no upper bound.
     */
    public static Cursor GetAllPicture( Context context, int nMinSize, int nMaxSize )
    {
        String[] projs = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED };
        String   strWhere;
        String[] arrArgs;
        if( nMaxSize == -1 )
        {
            strWhere = MediaStore.Images.Media.SIZE + " > ?";
            arrArgs  = new String[] { String.valueOf( nMinSize ) };
        }
        else
        {
            strWhere = MediaStore.Images.Media.SIZE + " > ? and " + MediaStore.Images.Media.SIZE + " < ?";
            arrArgs  = new String[] { String.valueOf( nMinSize ), String.valueOf( nMaxSize ) };
        }
        return context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projs, strWhere, arrArgs, null );
    }

    public static Cursor GetAllPicture( Context context )
    {
        return context.getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED }, null, null, null );
    }

    /**
     * Thumbnails of the media store; column 0 (DATA) is the path.
     */
    public static Cursor GetAllPictureThumb( Context context )
    {
        return context.getContentResolver().query( MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Thumbnails.DATA }, null, null, null );
    }

    /**
     * Music of the media store; column 0 is the path, then the time added and the duration.
     */
    public static Cursor GetAllMusic( Context context )
    {
        return context.getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.DURATION },
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null );
    }

    /**
     * Videos of the media store; column 0 is the path, then the time added, the duration, the width
     * and the height.
     */
    public static Cursor GetAllVideo( Context context )
    {
        return context.getContentResolver().query( MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DURATION,
                               MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT }, null, null, null );
    }

    //-----------------------------------------------------------
    // 显　示
    //-----------------------------------------------------------
    /**
     * Whole pixels for the dp, rounded.
     */
    public static int dp2px( int nDp, DisplayMetrics dm )
    {
        return (int)(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, nDp, dm ) + 0.5f);
    }

    public static float px2dp( int nPx, DisplayMetrics dm )
    {
        return nPx / dm.density;
    }

    /**
     * The largest power of 2 that, as inSampleSize, still keeps the picture (whose bounds are in
     * options) at least the wanted size.
     */
    public static int getSampleSize( BitmapFactory.Options options, int nReqWidth, int nReqHeight )
    {
        int nWidth = options.outWidth;
        int nHeight = options.outHeight;
        int nSampleSize = 1;

        if( nReqWidth <= 0 || nReqHeight <= 0 )
            return nSampleSize;

        while( (nHeight / (nSampleSize * 2)) >= nReqHeight && (nWidth / (nSampleSize * 2)) >= nReqWidth )
            nSampleSize *= 2;

        return nSampleSize;
    }

    /**
     * A size in bytes for the screen, as B, KB, MB or GB with two decimals.
     */
    public static String getSizeDisplayString( long lSize )
    {
        if( lSize < 1024 )
            return String.format( Locale.ENGLISH, "%dB", lSize );
        if( lSize < 1024L * 1024 )
            return String.format( Locale.ENGLISH, "%.2fKB", lSize / 1024.0 );
        if( lSize < 1024L * 1024 * 1024 )
            return String.format( Locale.ENGLISH, "%.2fMB", lSize / (1024.0 * 1024) );
        return String.format( Locale.ENGLISH, "%.2fGB", lSize / (1024.0 * 1024 * 1024) );
    }

    /**
     * A count for the screen, with thousands separators.
     */
    public static String getCountDisplayString( long lCount )
    {
        return String.format( Locale.ENGLISH, "%,d", lCount );
    }

    /**
     * The number written with the first nRadix of DIGITS.
     */
    public static String toCustomNumericString( int nValue, int nRadix )
    {
        if( nRadix < 2 || nRadix > DIGITS.length )
            nRadix = DIGITS.length;

        if( nValue == 0 )
            return String.valueOf( DIGITS[0] );

        boolean bNegative = nValue < 0;
        long    lValue    = Math.abs( (long)nValue );
        StringBuilder sb  = new StringBuilder();
        while( lValue > 0 )
        {
            sb.append( DIGITS[ (int)(lValue % nRadix) ] );
            lValue /= nRadix;
        }
        if( bNegative )
            sb.append( '-' );

        return sb.reverse().toString();
    }

    public static boolean checkEmail( String strEmail )
    {
        return strEmail != null && PATTERN_EMAIL.matcher( strEmail ).matches();
    }

    public static boolean checkPhoneNumber( String strPhoneNumber )
    {
        return strPhoneNumber != null && PATTERN_PHONE.matcher( strPhoneNumber ).matches();
    }

    /**
     * The address with most of the name hidden: "abcdef@mail.com" gives "abc***@mail.com".
     */
    public static String getBlurEmailAddress( String strEmail )
    {
        if( strEmail == null )
            return null;

        int nAt = strEmail.indexOf( '@' );
        if( nAt < 0 )
            return strEmail;

        int nKeep = Math.min( 3, Math.max( 1, nAt / 2 ) );
        if( nAt == 0 )
            return strEmail;

        return strEmail.substring( 0, nKeep ) + "***" + strEmail.substring( nAt );
    }

    /**
     * The number with the middle hidden: "13812345678" gives "138****5678".
     */
    public static String getBlurPhoneNumber( String strPhoneNumber )
    {
        if( strPhoneNumber == null || strPhoneNumber.length() < 7 )
            return strPhoneNumber;

        return strPhoneNumber.substring( 0, 3 ) + "****" + strPhoneNumber.substring( strPhoneNumber.length() - 4 );
    }

    //-----------------------------------------------------------
    // 对话框
    //-----------------------------------------------------------
    /**
     * The OK / Cancel dialog (layout dialog_okcancel) with the text of the string id. Back does not
     * close it; each button closes it and then calls the listener.
     */
    public static void ShowOKCancelDialog( Context context, int nStringID, final OKCancelDialogOnClickListener listener )
    {
        final DialogEx dlg = new DialogEx( context );
        View dlgview = LayoutInflater.from( context ).inflate( R.layout.dialog_okcancel, null, false );
        dlg.setContentView( dlgview );
        dlg.setCancelable( false );

        TextView tv = (TextView)dlgview.findViewById( R.id.text_content );
        if( tv != null )
            tv.setText( nStringID );

        Button btnOK = (Button)dlgview.findViewById( R.id.btn_ok );
        if( btnOK != null )
        {
            btnOK.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    dlg.dismiss();
                    if( listener != null )
                        listener.OnOKClick( dlg, view );
                }
            });
        }

        Button btnCancel = (Button)dlgview.findViewById( R.id.btn_cancel );
        if( btnCancel != null )
        {
            btnCancel.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    dlg.dismiss();
                    if( listener != null )
                        listener.OnCancelClick( dlg, view );
                }
            });
        }

        dlg.show();
    }

    /**
     * A plain message box with one OK button over the current screen (the debug and tool
     * reports); may be called from any thread.
     */
    public static void SystemDialog( final String strText, final DialogInterface.OnClickListener listener )
    {
        final Activity act = AppMain.GetApplication().getLCC().GetUIDv().getCurrentAct();
        Lg.i( "Util::SystemDialog(): " + strText );
        if( act == null || act.isFinishing() )
            return;

        act.runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder( act )
                        .setMessage( strText )
                        .setPositiveButton( android.R.string.ok, listener )
                        .show();
            }
        });
    }

    //-----------------------------------------------------------
    // 升级测试
    //-----------------------------------------------------------
    /**
     * Whether the update test file is in Common.FILE_ROOT, which turns on the test update server.
     */
    public static boolean checkUpdateTestFileInfo()
    {
        return new File( Common.FILE_ROOT + UPDATE_TEST_FILE ).isFile();
    }

    /**
     * Whether the result of an update check is shown: always, unless the update test file asks
     * for no notice.
     */
    public static boolean checkUpdateTestIsNotify()
    {
        if( !checkUpdateTestFileInfo() )
            return true;

        InputStream is = null;
        try
        {
            is = new FileInputStream( Common.FILE_ROOT + UPDATE_TEST_FILE );
            return !ReadAll( is ).contains( UPDATE_TEST_NO_NOTIFY );
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return true;
    }

    //-----------------------------------------------------------
    // 备份参数
    //-----------------------------------------------------------
    /**
     * Fills param.desc with every type of nMask. A type whose list is null takes all its local
     * items; a list given names the chosen ones (contacts, calls and messages as items, music,
     * pictures and videos by path, apps by package name). The types that are one whole item get a
     * task id only.
     * @return false when nothing was left to back up.
     */
    public static boolean FillBackupBaseParam( Context context, int nMask, BackupBaseParam param,
                                               ArrayListEx<ContactCommon.ContactInfo> listContact,
                                               ArrayListEx<HistoryCallCommon.HistoryCallInfo> listHistoryCall,
                                               ArrayListEx<HistorySMSCommon.SmsInfo> listSMS,
                                               ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> listRingtone,
                                               ArrayListEx<String> listMusic,
                                               ArrayListEx<String> listPicture,
                                               ArrayListEx<String> listVideo,
                                               ArrayListEx<String> listApp )
    {
        BackupDescSet desc = new BackupDescSet();
        param.desc = desc;
        boolean bHaveTask = false;

        try
        {
            if( (nMask & Common.BAK_TYPE.MASK[1]) != 0 )
            {
                desc.contact = new BackupDescSet.BackupDescContact();
                desc.contact.uuidTask.generate();
                desc.contact.listInfo = (listContact != null) ? listContact : ContactCommon.GetLocalInfos( context );
                bHaveTask |= desc.contact.IsValid();
            }

            if( (nMask & Common.BAK_TYPE.MASK[2]) != 0 )
            {
                desc.historyCall = new BackupDescSet.BackupDescHistoryCall();
                desc.historyCall.uuidTask.generate();
                desc.historyCall.listInfo = (listHistoryCall != null) ? listHistoryCall : HistoryCallCommon.GetLocalInfos( context );
                bHaveTask |= desc.historyCall.IsValid();
            }

            if( (nMask & Common.BAK_TYPE.MASK[3]) != 0 )
            {
                desc.historySMS = new BackupDescSet.BackupDescHistorySMS();
                desc.historySMS.uuidTask.generate();
                desc.historySMS.listInfo = (listSMS != null) ? listSMS : HistorySMSCommon.GetLocalInfos( context );
                bHaveTask |= desc.historySMS.IsValid();
            }

            if( (nMask & Common.BAK_TYPE.MASK[4]) != 0 )    { desc.uuidBlueTooth = NewUUID();   bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[5]) != 0 )    { desc.uuidWifi = NewUUID();        bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[6]) != 0 )    { desc.uuidHotPot = NewUUID();      bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[8]) != 0 )    { desc.uuidMemo = NewUUID();        bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[9]) != 0 )    { desc.uuidVoiceMemo = NewUUID();   bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[13]) != 0 )   { desc.uuidWallPaper = NewUUID();   bHaveTask = true; }
            if( (nMask & Common.BAK_TYPE.MASK[15]) != 0 )   { desc.uuidDesktop = NewUUID();     bHaveTask = true; }

            if( (nMask & Common.BAK_TYPE.MASK[7]) != 0 )
            {
                ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> list = (listRingtone != null) ? listRingtone : RingtoneCommon.GetLocalInfos( context );
                if( list != null && !list.isEmpty() )
                {
                    desc.listRingtone = new ArrayListEx<>();
                    for( DeviceCopyServerDesc.RingtoneInfo info : list )
                    {
                        BackupDescSet.BackupDescRingtone d = new BackupDescSet.BackupDescRingtone();
                        d.uuidTask.generate();
                        d.strPathFileName   = info.strPathFileName;
                        d.nType             = info.nType;
                        d.lAddTime          = new File( info.strPathFileName ).lastModified();
                        desc.listRingtone.add( d );
                    }
                    bHaveTask = true;
                }
            }

            if( (nMask & Common.BAK_TYPE.MASK[10]) != 0 )
            {
                desc.listMusic = FillMusic( context, listMusic );
                bHaveTask |= (desc.listMusic != null);
            }

            if( (nMask & Common.BAK_TYPE.MASK[11]) != 0 )
            {
                desc.listPicture = FillPicture( context, listPicture );
                bHaveTask |= (desc.listPicture != null);
            }

            if( (nMask & Common.BAK_TYPE.MASK[12]) != 0 )
            {
                desc.listVideo = FillVideo( context, listVideo );
                bHaveTask |= (desc.listVideo != null);
            }

            if( (nMask & Common.BAK_TYPE.MASK[14]) != 0 )
            {
                desc.listApp = FillApp( context, listApp );
                bHaveTask |= (desc.listApp != null);
            }
        }
        catch( Exception e )
        {
            Lg.e( e );
            return false;
        }

        return bHaveTask;
    }

    /**
     * For each of the 16 backup types of nMask, the local items a backup of it would take (see
     * FillBackupBaseParam); null entries for the other types.
     */
    public static BackupDeatilInfo[] getCanBackupDeatilInfo( Activity act, int nMask )
    {
        BackupDeatilInfo[] arrInfo = new BackupDeatilInfo[16];
        for( int nType = 0; nType < arrInfo.length; nType++ )
        {
            if( (nMask & Common.BAK_TYPE.MASK[nType]) == 0 )
                continue;

            BackupDeatilInfo info = new BackupDeatilInfo();
            switch( nType )
            {
                case 1:     info.arrayListEx = ContactCommon.GetLocalInfos( act );                     break;
                case 2:     info.arrayListEx = HistoryCallCommon.GetLocalInfos( act );                 break;
                case 3:     info.arrayListEx = HistorySMSCommon.GetLocalInfos( act );                  break;
                case 7:     info.arrayListEx = RingtoneCommon.GetLocalInfos( act );                    break;
                case 10:    info.arrayListEx = FillMusic( act, null );                                 break;
                case 11:    info.arrayListEx = FillPicture( act, null );                               break;
                case 12:    info.arrayListEx = FillVideo( act, null );                                 break;
                case 14:    info.arrayListEx = FillApp( act, null );                                   break;
                default:                                                                                break;
            }
            arrInfo[nType] = info;
        }
        return arrInfo;
    }

    private static com.lorsalix.backuphelper.Base.Algo.AlgoUUID NewUUID()
    {
        com.lorsalix.backuphelper.Base.Algo.AlgoUUID uuid = new com.lorsalix.backuphelper.Base.Algo.AlgoUUID();
        uuid.generate();
        return uuid;
    }

    /**
     * Music descriptions: all music of the media store, or those of the paths given; null when
     * there is none.
     */
    private static ArrayListEx<BackupDescSet.BackupDescMusic> FillMusic( Context context, ArrayListEx<String> listPath )
    {
        HashMap<String, BackupDescSet.BackupDescMusic> mapLocal = new HashMap<>();
        ArrayListEx<BackupDescSet.BackupDescMusic> listAll = new ArrayListEx<>();
        Cursor cursor = GetAllMusic( context );
        if( cursor != null )
        {
            try
            {
                while( cursor.moveToNext() )
                {
                    String strPath = cursor.getString( 0 );
                    if( AlgoString.isEmpty( strPath ) || !new File( strPath ).isFile() )
                        continue;

                    BackupDescSet.BackupDescMusic d = new BackupDescSet.BackupDescMusic();
                    d.uuidTask.generate();
                    d.strPathFileName   = strPath;
                    d.lAddTime          = cursor.getLong( 1 );
                    d.lDuration         = cursor.getLong( 2 );
                    mapLocal.put( strPath, d );
                    listAll.add( d );
                }
            }
            finally
            {
                cursor.close();
            }
        }

        ArrayListEx<BackupDescSet.BackupDescMusic> list = listAll;
        if( listPath != null )
        {
            list = new ArrayListEx<>();
            for( String strPath : listPath )
            {
                BackupDescSet.BackupDescMusic d = mapLocal.get( strPath );
                if( d == null )
                {
                    d = new BackupDescSet.BackupDescMusic();
                    d.uuidTask.generate();
                    d.strPathFileName   = strPath;
                    d.lAddTime          = new File( strPath ).lastModified() / 1000;
                }
                list.add( d );
            }
        }
        return list.isEmpty() ? null : list;
    }

    /**
     * Picture descriptions: all valid pictures of the media store, or those of the paths given;
     * null when there is none.
     */
    private static ArrayListEx<BackupDescSet.BackupDescPicture> FillPicture( Context context, ArrayListEx<String> listPath )
    {
        HashMap<String, ImageDesc> mapLocal = new HashMap<>();
        ArrayListEx<ImageDesc> listLocal = PictureCommon.GetLocalInfos( context, 0, -1 );
        if( listLocal != null )
        {
            for( ImageDesc img : listLocal )
                mapLocal.put( img.strName, img );
        }

        ArrayListEx<BackupDescSet.BackupDescPicture> list = new ArrayListEx<>();
        if( listPath == null )
        {
            if( listLocal != null )
            {
                for( ImageDesc img : listLocal )
                    list.add( NewPictureDesc( img.strName, img.lTime ) );
            }
        }
        else
        {
            for( String strPath : listPath )
            {
                ImageDesc img = mapLocal.get( strPath );
                list.add( NewPictureDesc( strPath, (img != null) ? img.lTime : new File( strPath ).lastModified() / 1000 ) );
            }
        }
        return list.isEmpty() ? null : list;
    }

    private static BackupDescSet.BackupDescPicture NewPictureDesc( String strPath, long lAddTime )
    {
        BackupDescSet.BackupDescPicture d = new BackupDescSet.BackupDescPicture();
        d.uuidTask.generate();
        d.strPathFileName   = strPath;
        d.lAddTime          = lAddTime;
        return d;
    }

    /**
     * Video descriptions: all videos of the media store, or those of the paths given; null when
     * there is none.
     */
    private static ArrayListEx<BackupDescSet.BackupDescVideo> FillVideo( Context context, ArrayListEx<String> listPath )
    {
        HashMap<String, AVDesc> mapLocal = new HashMap<>();
        ArrayListEx<AVDesc> listLocal = VideoCommon.GetLocalInfos( context, 0, -1 );
        if( listLocal != null )
        {
            for( AVDesc av : listLocal )
                mapLocal.put( av.strName, av );
        }

        ArrayListEx<BackupDescSet.BackupDescVideo> list = new ArrayListEx<>();
        if( listPath == null )
        {
            if( listLocal != null )
            {
                for( AVDesc av : listLocal )
                    list.add( NewVideoDesc( av.strName, av ) );
            }
        }
        else
        {
            for( String strPath : listPath )
                list.add( NewVideoDesc( strPath, mapLocal.get( strPath ) ) );
        }
        return list.isEmpty() ? null : list;
    }

    private static BackupDescSet.BackupDescVideo NewVideoDesc( String strPath, AVDesc av )
    {
        BackupDescSet.BackupDescVideo d = new BackupDescSet.BackupDescVideo();
        d.uuidTask.generate();
        d.strPathFileName   = strPath;
        if( av != null )
        {
            d.lAddTime      = av.lCreateTime;
            d.nWidth        = av.nWidth;
            d.nHeight       = av.nHeight;
        }
        else
        {
            d.lAddTime      = new File( strPath ).lastModified() / 1000;
        }
        return d;
    }

    /**
     * App descriptions: all installed apps that are not the system's, or those of the package
     * names given; their data goes too when the device is rooted. Null when there is none.
     */
    private static ArrayListEx<BackupDescSet.BackupDescApp> FillApp( Context context, ArrayListEx<String> listPackageName )
    {
        ArrayListEx<String> listName = listPackageName;
        if( listName == null )
        {
            listName = new ArrayListEx<>();
            ArrayListEx<AppCommon.AppInfo> listLocal = AppCommon.GetLocalInfos( context, true, false );
            if( listLocal != null )
            {
                for( AppCommon.AppInfo info : listLocal )
                    listName.add( info.strPkName );
            }
        }

        boolean         bRoot   = AppMain.GetApplication().getLCC().IsRoot();
        PackageManager  pm      = context.getPackageManager();
        ArrayListEx<BackupDescSet.BackupDescApp> list = new ArrayListEx<>();
        for( String strPackageName : listName )
        {
            try
            {
                PackageInfo pi = pm.getPackageInfo( strPackageName, 0 );
                BackupDescSet.BackupDescApp d = new BackupDescSet.BackupDescApp();
                d.uuidTask.generate();
                d.strPathFileName   = pi.applicationInfo.sourceDir;
                d.strPackageName    = strPackageName;
                d.strVersion        = (pi.versionName == null) ? "" : pi.versionName;
                d.nVersionCode      = pi.versionCode;
                d.bNeedData         = bRoot;
                list.add( d );
            }
            catch( PackageManager.NameNotFoundException e )
            {
                Lg.e( "Util::FillApp(): not installed, " + strPackageName );
            }
        }
        return list.isEmpty() ? null : list;
    }

    //-----------------------------------------------------------
    // 结果报告
    //-----------------------------------------------------------
    /**
     * The report of a backup for the PC side, as JSON: the overall result, then for each type the
     * items that succeeded and failed.
     */
    public static String getStringByDataGetResult( Context context, DataGetResult result, Common.BACKUP_RESTORE_RESULT eResult )
    {
        try
        {
            JSONObject  json    = new JSONObject();
            JSONArray   array   = new JSONArray();
            json.put( "result", eResult == null ? Common.BACKUP_RESTORE_RESULT.INVALID.toString() : eResult.toString() );
            if( result != null && result.arrTypeItemResult != null )
            {
                for( int nType = 0; nType < result.arrTypeItemResult.length; nType++ )
                {
                    if( result.arrTypeItemResult[nType] == null )
                        continue;

                    int nSuccess = 0, nFail = 0;
                    for( DataGetResult.SingleResult r : result.arrTypeItemResult[nType] )
                    {
                        if( Common.DATA_GET_RESULT.IsSuccess( r.eResult ) )
                            nSuccess++;
                        else
                            nFail++;
                    }
                    JSONObject item = new JSONObject();
                    item.put( "type", Common.BAK_TYPE.fromInteger( nType ).toString() );
                    item.put( "success", nSuccess );
                    item.put( "fail", nFail );
                    array.put( item );
                }
            }
            json.put( "detail", array );
            return json.toString();
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return "";
    }

    /**
     * The report of a restore for the PC side, as JSON: like getStringByDataGetResult, with the
     * local count before the restore for contacts, calls and messages.
     */
    public static String getStringByDataSetResult( Context context, DataSetResult result, Common.BACKUP_RESTORE_RESULT eResult, ContactSMSCallLogCount count )
    {
        try
        {
            JSONObject  json    = new JSONObject();
            JSONArray   array   = new JSONArray();
            json.put( "result", eResult == null ? Common.BACKUP_RESTORE_RESULT.INVALID.toString() : eResult.toString() );
            if( result != null && result.arrTypeItemResult != null )
            {
                for( int nType = 0; nType < result.arrTypeItemResult.length; nType++ )
                {
                    if( result.arrTypeItemResult[nType] == null )
                        continue;

                    int nSuccess = 0, nFail = 0;
                    for( DataSetResult.SingleResult r : result.arrTypeItemResult[nType] )
                    {
                        if( Common.DATA_SET_RESULT.IsSuccess( r.eResult ) )
                            nSuccess++;
                        else
                            nFail++;
                    }
                    JSONObject item = new JSONObject();
                    item.put( "type", Common.BAK_TYPE.fromInteger( nType ).toString() );
                    item.put( "success", nSuccess );
                    item.put( "fail", nFail );
                    if( count != null )
                    {
                        if( nType == 1 && count.nContactCount >= 0 )      item.put( "local", count.nContactCount );
                        if( nType == 2 && count.nHistoryCallCount >= 0 )  item.put( "local", count.nHistoryCallCount );
                        if( nType == 3 && count.nSMSCount >= 0 )          item.put( "local", count.nSMSCount );
                    }
                    array.put( item );
                }
            }
            json.put( "detail", array );
            return json.toString();
        }
        catch( Exception e )
        {
            Lg.e( e );
        }
        return "";
    }
}
