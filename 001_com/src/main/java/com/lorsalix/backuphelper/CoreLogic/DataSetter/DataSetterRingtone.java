/*
 * Restores one ringtone, notification or alarm sound from a backup and makes it the device default
 * for that type. The file step runs only when the audio is not already on the device. A sound
 * under a system path is compared by MD5 with the backup copy and moved into the custom ringtone
 * folder only if the two differ. A sound outside system paths is moved back to its recorded path.
 * A media store audio row for the final path is then reused, updated or inserted, and its URI is
 * handed to RingtoneManager.
 */
package com.lorsalix.backuphelper.CoreLogic.DataSetter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

/**
 * 系统自带：
 *
 * 导入系统自带铃声有2种情况，一种是系统中对应位置的铃声文件和备份包中的铃声文件是一致的，这种情况下铃声文件就不需要恢复了，仅仅在
 * 数据库中把需要恢复的系统自带铃声恢复即可。
 *
 * 另一种是不一致的情况：
 * 把导入文件放入单独的自定义铃声文件夹，然后将这个文件加入数据库，并和系统自带铃声一样在导入时恢复。
 *
 * 不在系统路径下的铃声直接恢复到原来的位置。
 *
 */

public class DataSetterRingtone extends DataSetter {

    public DataSetterRingtone( Context ctx )
    {
        super( ctx );
        // Tags this setter as the ringtone restorer; the value lives in the shared DataSetter
        // base.
        m_eType = Common.BAK_TYPE.RINGTONE;
    }

    @Override
    public Common.DATA_SET_RESULT SetData( InstallHelper.RestoreTaskInfo info, WorkingStepGetter stpGetter, TaskProgressCallBack pgr )
    {
        super.SetData( info, stpGetter, pgr );
        // The cast below relies on the caller passing ringtone task info; the assertion is the
        // only guard.
        Assert.AST( info instanceof InstallHelper.RestoreTaskInfoRingtone );
        InstallHelper.RestoreTaskInfoRingtone taskinfo = (InstallHelper.RestoreTaskInfoRingtone)info;

        Assert.AST( null != taskinfo.audioFile );

        Common.DATA_SET_RESULT eResult = Common.DATA_SET_RESULT.SUCCESS;

        String strTypeNameInFileName = null;
        String  strType = null;
        // Maps the RingtoneManager type to two values: a suffix stripped from the stored file
        // name, and the media store flag column to set and check. A type outside these three cases
        // leaves both null.
        switch( taskinfo.nType )
        {
        case RingtoneManager.TYPE_RINGTONE:
            strTypeNameInFileName = "_RINGTONE";
            strType = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            strTypeNameInFileName = "_NOTIFICATION";
            strType = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;

        case RingtoneManager.TYPE_ALARM:
            strTypeNameInFileName = "_ALARM";
            strType = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
        }


        //mark: 1 把铃声文件copy到新的位置
        //mark: 2 更新铃声在数据表中的信息
        //mark: 3 更新配置项中指定铃声的地址

        if( !taskinfo.bLocalExist )
        {
            boolean bAdjustLocalPath = false;

            String strRingtoneSrcRoot = null;
            // Both the absolute and the relative form of a system path count as system sounds; any
            // other path has a null root and is restored in place.
            if( taskinfo.audioFile.strLocalPathFileName.startsWith( "/system/" ) )
                strRingtoneSrcRoot = "/system/";
            else if( taskinfo.audioFile.strLocalPathFileName.startsWith( "system/" ) )
                strRingtoneSrcRoot = "system/";

            if( strRingtoneSrcRoot != null )
            {
                String strOrignalPathFileName = taskinfo.audioFile.strLocalPathFileName;

                // The device's own system file is hashed and compared with the temp copy from the
                // backup. If they match, the system file is used as it is and nothing is moved.
                AlgoMD5 md5Src  = Util.GetFileMD5ByPath( strOrignalPathFileName, null, null, false );
                AlgoMD5 md5Temp = Util.GetFileMD5ByPath( taskinfo.audioFile.strTempPathFileName, null, null, false );
                // A null source hash, meaning the system file could not be hashed, is treated as a
                // mismatch, so the backup copy is imported.
                if( md5Src == null || md5Src.compareTo( md5Temp ) != 0 )
                {
                    // Cuts off the system root at the front and as many trailing characters as the
                    // type suffix has. Example: "/system/media/a.ogg_ALARM" with root length 8 and
                    // "_ALARM" length 6 gives "media/a.ogg".
                    String strRelativePath = taskinfo.audioFile.strLocalPathFileName.substring(
                                     strRingtoneSrcRoot.length(),
                    taskinfo.audioFile.strLocalPathFileName.length() - strTypeNameInFileName.length() );

                    // The changed path is written back into the task info, so the file move and
                    // the media store row below both use the custom folder path.
                    taskinfo.audioFile.strLocalPathFileName = RingtoneCommon.GetCustomRingtone() + strRelativePath;
                    bAdjustLocalPath = true;
                }
            }

            // Files are moved only for a changed system sound or a non-system sound. A system
            // sound that matches the backup skips this block.
            if( bAdjustLocalPath || strRingtoneSrcRoot == null )
            {
                File src = new File( taskinfo.audioFile.strTempPathFileName );
                if( !src.exists() )
                    return Common.DATA_SET_RESULT.FAIL_SRC_FILE_NOT_EXIST;

                File dst = new File( taskinfo.audioFile.strLocalPathFileName );
                if( dst.exists() )
                {
                    // An existing target is deleted for REPLACE and MERGE_LOCALDISCARD; every
                    // other mode ends in FAIL.
                    switch( info.eMode )
                    {
                    case REPLACE            :
                    case MERGE_LOCALDISCARD :
                        if( !dst.delete() )
                            eResult = Common.DATA_SET_RESULT.FAIL;
                        break;

                    case MERGE_LOCALRESERVE :
                        eResult = Common.DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
                        Assert.AST( false );
                        eResult = Common.DATA_SET_RESULT.FAIL;
                        break;

                    default:
                        Assert.AST( false );
                        eResult = Common.DATA_SET_RESULT.FAIL;
                        break;
                    }

                }

                if( eResult == Common.DATA_SET_RESULT.SUCCESS )
                {
                    // Creates the parent folders first, then moves the temp file. renameTo is a
                    // move, so the temp file is gone on success. The move returns false when the
                    // target is on another file system.
                    if( !Util.BuildPath( AlgoPath.getPath( taskinfo.audioFile.strLocalPathFileName ) ) ||
                         !src.renameTo( dst ) )
                        eResult = Common.DATA_SET_RESULT.FAIL;
                }

                // Any failure here returns before the media store is touched.
                if( eResult != Common.DATA_SET_RESULT.SUCCESS )
                    return eResult;
            }

        }

        // These values set the path, the type flag and the title; they are used both to update and
        // to insert.
        ContentValues values = new ContentValues();
        values.put( MediaStore.MediaColumns.DATA, taskinfo.audioFile.strLocalPathFileName );
        values.put( strType, true );
        values.put( MediaStore.MediaColumns.TITLE, AlgoPath.getBigFileName( taskinfo.audioFile.strLocalPathFileName ) );


        ContentResolver cr = m_Context.getContentResolver();
        // Picks the media store audio table URI for the volume that holds this path, so the query,
        // update and insert all work on the same table.
        Uri base = MediaStore.Audio.Media.getContentUriForPath( taskinfo.audioFile.strLocalPathFileName );
        Uri newUri = null;

        String[] strArgValue = { taskinfo.audioFile.strLocalPathFileName };
        // Finds every audio row whose data column equals the final local path.
        Cursor cursorOld = m_Context.getContentResolver().query(base,
                null,
                MediaStore.MediaColumns.DATA + " = ?",
                strArgValue,
                null );

        // First pass: a row that already has this type's flag set (any value but "0") is reused as
        // it is, by its id.
        if( cursorOld.moveToFirst() )
        {
            do
            {
                // The flag column is read as a string and compared with "0"; a null value here
                // would throw.
                String strTypeValue = cursorOld.getString( cursorOld.getColumnIndex( strType ) );
                if( !strTypeValue.equals( "0" ) )
                {
                    String strRecordId = cursorOld.getString( cursorOld.getColumnIndex( MediaStore.Audio.Media._ID ) );
                    newUri = Uri.withAppendedPath( base, Uri.encode( strRecordId ) );
                    break;
                }
            }
            while( cursorOld.moveToNext() );
        }


        // No row carries the flag yet. If a row for the path exists, the first one gets the flag
        // and title written to it; otherwise a new row is inserted.
        if( newUri == null )
        {
            if( cursorOld.moveToFirst() )
            {
                String strRecordId = cursorOld.getString( cursorOld.getColumnIndex( MediaStore.Audio.Media._ID ) );
                String[] strArgValues = { taskinfo.audioFile.strLocalPathFileName, strRecordId};
                // Matching on both path and id limits the update to that single row. Zero rows
                // updated is reported as FAIL.
                int nUpdate = cr.update( base, values, MediaStore.MediaColumns.DATA + " = ? and " + MediaStore.Audio.Media._ID + " = ?", strArgValues);

                if( nUpdate <= 0 )
                    return Common.DATA_SET_RESULT.FAIL;

                newUri = Uri.withAppendedPath( base, Uri.encode( strRecordId ) );
            }
            else
                newUri = cr.insert( base, values );
        }

        // insert can return null; in that case no default is set and the result is FAIL.
        if( newUri == null )
            eResult = Common.DATA_SET_RESULT.FAIL;
        else
        {
            // The cursor is closed only on this success path.
            if( cursorOld != null )
            {
                cursorOld.close();
                cursorOld = null;
            }

            // Sets the restored row as the system default for the sound type given in the task
            // info.
            RingtoneManager.setActualDefaultRingtoneUri( m_Context, taskinfo.nType, newUri );
            eResult = Common.DATA_SET_RESULT.SUCCESS;
        }

        return eResult;
    }
}
