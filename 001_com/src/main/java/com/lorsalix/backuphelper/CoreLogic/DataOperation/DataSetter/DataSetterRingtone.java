/*
 * Restores a ringtone, notification or alarm sound and makes it the device default for that type.
 * If the sound is not already local, the temporary file is moved into place. It is redirected to
 * the custom ringtone folder when its target lies in a system folder whose file is absent or
 * differs. The media store is then searched for a row with the final path, and one is reused,
 * updated or inserted; the resulting content URI goes to RingtoneManager. The do-while(false)
 * block lets each failure break out to the shared timing end with eResult already set.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataSetter;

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
import com.lorsalix.backuphelper.Base.Test.TestPerf;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.DATA_SET_RESULT;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

public class DataSetterRingtone extends DataSetter {

    public DataSetterRingtone(Context context ,InstallHelper ih) {
        super(context, ih);
        m_eType = Common.BAK_TYPE.RINGTONE;
    }

    @Override
    public DATA_SET_RESULT SetData(InstallHelper.RestoreTaskInfo info,KeepWorkCallBack kwcb,TaskProgressCallBack pgr ) {
        TestPerf tp = TestPerf.getInstance();
        boolean bTPRet = tp.begin(1, "LOGIC::DATA::DataSetterRingtone::SetData()");

        super.SetData(info, kwcb, pgr);
        Assert.AST(info instanceof InstallHelper.RestoreTaskInfoRingtone);
        InstallHelper.RestoreTaskInfoRingtone taskInfo = (InstallHelper.RestoreTaskInfoRingtone)info;

        Assert.AST(taskInfo.audioFile!=null);
        DATA_SET_RESULT eResult = DATA_SET_RESULT.SUCCESS;

        String strType = null;
        String strSuffix = null;

        // Maps nType to the file-name suffix stripped when relocating and to the media store flag
        // column set below. Only the three RingtoneManager types assign them.
        switch(taskInfo.nType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                strSuffix = "_RINGTONE";
                strType = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                strSuffix = "_NOTIFICATION";
                strType = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;

            case RingtoneManager.TYPE_ALARM:
                strSuffix = "_ALARM";
                strType = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
        }

        do
        {
            // 本地不存在时，先把临时文件落地到本地路径
            if( taskInfo.bLocalExist==false )
            {
                boolean bAdjustLocalPath = false;

                // 检查本地路径有没有系统界面上看不见的子文件夹
                String strSystemRoot = Util.GetSystemFolder(taskInfo.audioFile.strLocalPathFileName);
                if( strSystemRoot != null )
                {
                    String strOrignalPathFileName = taskInfo.audioFile.strLocalPathFileName;
                    // Both hashes are taken so that an identical file already in the system folder
                    // can be registered instead of copied.
                    AlgoMD5 md5System = Util.GetFileMD5ByPath(strOrignalPathFileName,null,null,false,false);
                    AlgoMD5 md5Temp = Util.GetFileMD5ByPath(taskInfo.audioFile.strTempPathFileName,null,null,false,false);

                    // A missing system file (null hash) or a differing hash triggers relocation.
                    // Equal hashes leave bAdjustLocalPath false, so no move happens and the system
                    // file itself is registered.
                    if( md5System == null || md5System.compareTo(md5Temp)!=0 )
                    {
                        // 系统路径下的铃声不存在或与待恢复铃声MD5不一致，去掉系统根目录和类型后缀，改放到定制铃声目录下，避免破坏原数据
                        String strResult = taskInfo.audioFile.strLocalPathFileName.substring(
                                strSystemRoot.length(),
                                taskInfo.audioFile.strLocalPathFileName.length()-strSuffix.length());
                        // The substring drops the system root prefix and as many trailing
                        // characters as the suffix has. For example, root "/sys/tones" and path
                        // "/sys/tones/Bell_RINGTONE" give "/Bell", which is appended to the custom
                        // ringtone folder.
                        taskInfo.audioFile.strLocalPathFileName = RingtoneCommon.GetCustomRingtone() + strResult;
                        bAdjustLocalPath = true;
                    }
                }

                // The move runs only for a relocated path or for a path outside any system folder.
                if( bAdjustLocalPath || strSystemRoot==null )
                {
                    File fileSrc = new File(taskInfo.audioFile.strTempPathFileName);
                    if(fileSrc.exists())
                    {
                        File fileDst = new File(taskInfo.audioFile.strLocalPathFileName);
                        if(fileDst.exists())
                        {
                            // REPLACE and MERGE_LOCALDISCARD delete the existing file, giving FAIL
                            // if that fails. MERGE_LOCALRESERVE keeps it. Other modes assert and
                            // fail.
                            switch(info.eMode)
                            {
                                case REPLACE:
                                case MERGE_LOCALDISCARD:
                                    boolean bRet = fileDst.delete();
                                    if(!bRet)
                                        eResult = DATA_SET_RESULT.FAIL;
                                    break;

                                case MERGE_LOCALRESERVE:
                                    eResult = DATA_SET_RESULT.SUCCESS_SKIP_LOCAL_FILE;
                                    break;

                                default:
                                    Assert.AST(false);
                                    eResult = DATA_SET_RESULT.FAIL;
                                    break;
                            }
                        }

                        // Any non-SUCCESS result, including SUCCESS_SKIP_LOCAL_FILE, leaves here,
                        // so a kept local file is neither moved over nor made the default.
                        if( eResult != DATA_SET_RESULT.SUCCESS )
                            break;

                        // 通过移动操作把临时文件落地到本地路径
                        if(!(Util.BuildPath(AlgoPath.getPath(taskInfo.audioFile.strLocalPathFileName))&&Util.MoveFile(fileSrc,fileDst,kwcb)))
                        {
                            // A failed folder build or move reports plain FAIL here.
                            eResult = DATA_SET_RESULT.FAIL;
                            break;
                        }
                    }
                    else
                    {
                        eResult = DATA_SET_RESULT.FAIL_SRC_FILE_NOT_EXIST;
                        break;
                    }
                }
            }

            // 更新媒体库，并把该铃声设置为对应类型的默认铃声
            //以VALUES的形式装载进去
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DATA, taskInfo.audioFile.strLocalPathFileName);
            // Sets the type's flag column, for example IS_RINGTONE, to true on whichever row is
            // updated or inserted.
            values.put(strType, true);

            String strTitle = AlgoPath.getBigFileName(taskInfo.audioFile.strLocalPathFileName);
            values.put(MediaStore.Audio.AudioColumns.TITLE,strTitle);

            Uri uri;
            ContentResolver contentResolver = m_Context.getContentResolver();
            Uri newUri = null;

            //首先查询指定路径是否已有数据库记录，返回值为 cursor
            uri = MediaStore.Audio.Media.getContentUriForPath(taskInfo.audioFile.strLocalPathFileName);
            String strWhere = MediaStore.MediaColumns.DATA + " = ?";
            String[] selectionArgs = new String[]{taskInfo.audioFile.strLocalPathFileName};
            Cursor cursor = m_Context.getContentResolver().query(uri,null,strWhere,selectionArgs,null);

            //遍历每条记录，看看类型字段是否符合要求
            if(cursor.moveToFirst())
            {
                while(true)
                {
                    //判断此记录是否是指定的type
                    if(!cursor.getString(cursor.getColumnIndex(strType)).equals("0"))
                    {
                        //判定是则创建URI并跳出
                        String strRecordId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        newUri = Uri.withAppendedPath(uri,Uri.encode(strRecordId));
                        break;
                    }

                    // The loop stops at the first flagged row or after the last row.
                    if(!cursor.moveToNext())
                        break;
                }

                if(newUri==null)
                {
                    // 没有符合类型的记录，则更新第一条记录
                    if(!cursor.moveToFirst())
                    {
                        eResult = DATA_SET_RESULT.FAIL;
                        break;
                    }

                    String strRecordID = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    String[] strWhereArgs = new String[]{taskInfo.audioFile.strLocalPathFileName,strRecordID};

                    // 按路径和记录ID更新
                    if(contentResolver.update(uri,values,MediaStore.MediaColumns.DATA+" = ? and "+MediaStore.MediaColumns._ID+" = ?",strWhereArgs)<=0)
                    {
                        eResult = DATA_SET_RESULT.FAIL;
                        break;
                    }

                    // 更新后，得到URI即可
                    newUri = Uri.withAppendedPath(uri,Uri.encode(strRecordID));
                }
            }
            else
            {
                // 插入记录
                newUri = contentResolver.insert(uri,values);
            }

            // Also catches a null return from the insert branch.
            if(newUri==null)
            {
                eResult = DATA_SET_RESULT.FAIL;
                break;
            }

            //关闭游标
            if(cursor!=null)
                cursor.close();

            //最后设置为对应类型的默认铃声
            RingtoneManager.setActualDefaultRingtoneUri(m_Context,taskInfo.nType,newUri);
            // Reached only after every step succeeded and the default for nType now points at
            // newUri.
            eResult = DATA_SET_RESULT.SUCCESS;
        }while( false );   // Only once

        if(bTPRet)
            tp.end(1, "LOGIC::DATA::DataSetterRingtone::SetData()");

        return eResult;
    }
}
