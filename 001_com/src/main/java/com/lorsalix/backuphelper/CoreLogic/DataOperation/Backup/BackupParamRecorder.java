/*
 * Saves and restores one pending backup's settings as a binary "-BP" record file under
 * FILE_ROOT/Private/, one file per backup method, machine and user. DumpFile writes a versioned
 * stream (version 4) in a fixed field order to a temporary file, then renames it to the name built
 * by GenerateFileName. FromFile finds a "-BP" file and takes the method, machine and user from its
 * name. It then reads the stream back in exactly the same order into a BackupParamRecordInfo.
 * Clear and ClearSingleFile delete these records, and GetRecordUserName decides which user name
 * goes into a file name, so writer, reader and deleters must agree on both the name pattern and
 * the field order.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup;

import android.content.Context;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescApp;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescContact;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescHistoryCall;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescHistorySMS;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescMusic;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescPicture;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescRingtone;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet.BackupDescVideo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.BAK_METHOD;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BackupParamRecorder {

    /**
     * Result of FromFile: the method and machine name come from the record's file name, while the
     * remote path, server address and BackupBaseParam come from its contents.
     */
    public static class BackupParamRecordInfo implements Cloneable,Copyable {
        public BAK_METHOD       eMethod;
        public String           strMachineName;
        /**
         * Read from the record header by FromFile, right after the skip-upload flag.
         */
        public String           strRemoteRootPath;
        public String           strServerAddr;
        public BackupBaseParam  param;
        /**
         * FromFile never sets these two fields, so a loaded record keeps them at 0; copyFrom still
         * carries them across.
         */
        public int              nExterdMask;
        public int              nWorkSerialNumber;

        @Override
        public BackupParamRecordInfo clone() {
            BackupParamRecordInfo temp = new BackupParamRecordInfo();
            temp.copyFrom(this);
            return temp;
        }

        @Override
        public boolean copyFrom(Copyable src) {
            if( src == null )
                return false;

            // The cast assumes src is a BackupParamRecordInfo; any other Copyable throws
            // ClassCastException here, not a false return.
            BackupParamRecordInfo info = (BackupParamRecordInfo)src;
            eMethod             = info.eMethod;
            strMachineName      = info.strMachineName;
            strRemoteRootPath   = info.strRemoteRootPath;
            strServerAddr       = info.strServerAddr;
            // Deep copy of param: a null source clears it, an empty target gets a clone, and an
            // existing target object is reused and overwritten in place.
            if( info.param == null )
                param = null;
            else if( param == null )
                param = info.param.clone();
            else
                param.copyFrom(info.param);
            nExterdMask         = info.nExterdMask;
            nWorkSerialNumber   = info.nWorkSerialNumber;

            return true;
        }
    }

    /**
     * Builds FILE_ROOT + "Private/" + method string + machine + "#" + user + "-BP.bin". For
     * example, a method string "C", machine "Pad" and user "u@x" give Private/CPad#u@x-BP.bin.
     * Non-cloud methods always use the fixed guest name, so each non-cloud method has at most one
     * record per machine. GetUserNameFromFileName and FromFile parse this shape back.
     */
    public static String GenerateFileName( BAK_METHOD eMethod, String strMachineName, String strCloudUserName )
    {
        return Common.FILE_ROOT + "Private/"+Common.BAK_METHOD.STRING[eMethod.toInteger()]+strMachineName+"#"+(eMethod==BAK_METHOD.CLOUD ? strCloudUserName : "Guest@guest.example")+"-BP"+".bin";
    }

    /**
     * Cloud records are tied to the account stored in the app's user shared preferences; every
     * other method uses the same fixed guest name that GenerateFileName uses.
     */
    public static String GetRecordUserName( BAK_METHOD eMethod ) {
        return eMethod == BAK_METHOD.CLOUD ? AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount() : "Guest@guest.example";
    }

    /**
     * Deletes record files from Private/: every "-BP" file whose method is not CLOUD, and CLOUD
     * files only when their embedded user name equals strUserName. A missing or unreadable
     * directory makes file.list() return null, and then nothing happens.
     */
    public static void Clear( String strUserName )
    {
        File file = new File(Common.FILE_ROOT + "Private/");
        String [] arrFileName = file.list();

        if( arrFileName == null )
            return;

        for(int i=0;i<arrFileName.length;++i)
        {
            // Only names that AlgoPath.getBigFileName reports as ending in "-BP" are records; any
            // other file in Private/ is left alone.
            if( !(AlgoPath.getBigFileName(arrFileName[i])).endsWith("-BP") )
                continue;

            BAK_METHOD eMethod = BAK_METHOD.INVALID;
            // Checks the method-string prefixes of indices 1 to 6 in order, and the first match
            // wins. A name matching none of them stays INVALID and falls into the delete branch
            // below.
            for( int j=1;j<7; ++j )
            {
                if( arrFileName[i].startsWith(BAK_METHOD.STRING[j]) )
                {
                    eMethod = BAK_METHOD.fromInteger(j);
                    break;
                }
            }

            boolean bNeedDelete = false;
            if( eMethod == BAK_METHOD.CLOUD )
            {
                // AlgoString.isEqual compares the passed user name with the part between '#' and
                // "-BP", so other accounts' cloud records survive.
                if( AlgoString.isEqual(strUserName,GetUserNameFromFileName(arrFileName[i])) )
                    bNeedDelete = true;
            }
            else
            {
                bNeedDelete = true;
            }

            if( bNeedDelete )
                new File( Common.FILE_ROOT + "Private/"+arrFileName[i] ).delete();
        }
    }

    /**
     * Removes only the record for this method and machine under the current record user name. For
     * CLOUD, that is the currently stored account.
     */
    public static void ClearSingleFile( BAK_METHOD eMethod, String strMachineName )
    {
        File file = new File( GenerateFileName(eMethod,strMachineName,GetRecordUserName(eMethod)) );
        file.delete();
    }


    /**
     * Returns true only when the whole record was written and renamed to its final name. A write
     * failure, a -1 from a Common dumper, a stop request from kwcb, or any exception (including a
     * null param) returns false and leaves no temporary file behind.
     */
    public static boolean DumpFile( BAK_METHOD eMethod, String strMachineName, String strRemoteRootPath, String strServerAddr, BackupBaseParam param, KeepWorkCallBack kwcb )
    {
        //可以在后台进行，所以要考虑可能在后台被中断
        AlgoUUID id = new AlgoUUID();
        id.generate();
        // The record is written first to a fresh UUID-named file in the same directory, so an
        // interrupted dump never replaces a complete record under the final name.
        String strTempPathFileName = Common.FILE_ROOT + "Private/"+id.toString();
        Util.MakeSureExistPathAndNoExistFile(strTempPathFileName);


        boolean bExistException = false;

        File fileDump = new File(strTempPathFileName);
        FileOutputStream fos    = null;
        try
        {
            // Field order from here on is the version-4 layout, and FromFile reads it back field
            // by field. Adding, removing or reordering a write without the matching read shifts
            // every later field.
            fos = new FileOutputStream( fileDump );

            // 版本号
            BinFileHelper.WriteInt( fos, 4 );

            // 记录当前文件内容的时间，只记录一个就行了（`′__′｀）
            Time timeSystem = new Time();
            timeSystem.fillBySystemTime();
            // The write time is stored as Time's string form; FromFile parses it back with
            // Time.fromString.
            BinFileHelper.WriteString(fos,timeSystem.toString());

            // 保存自身信息
            BinFileHelper.WriteBoolean( fos, param.bSkipUpload );
            BinFileHelper.WriteString( fos, strRemoteRootPath );
            BinFileHelper.WriteString( fos, strServerAddr );
            BinFileHelper.WriteString( fos, param.strUserDescription );

            // The do/while(false) block exists only so that a failed contact, call or SMS dump can
            // break out and skip all remaining sections.
            do
            {
                // 联系人
                {
                    // Each of these three sections writes a task UUID followed by its list, or a
                    // null UUID when the set is absent or invalid. FromFile treats a null UUID as
                    // "no list follows", so the two sides must stay paired.
                    if( param.desc.contact != null && param.desc.contact.IsValid() )
                    {
                        BinFileHelper.WriteUUID( fos, param.desc.contact.uuidTask );
                        // A -1 from the dumper sets the failure flag and leaves the whole block,
                        // and the finally below deletes the partial file.
                        if( ContactCommon.DumpToOutputStream( fos, param.desc.contact.listInfo, kwcb, null ) == -1  ) { bExistException = true; break; }
                    }
                    else
                    {
                        BinFileHelper.WriteUUID( fos, null );
                    }
                }

                // 电话
                {
                    if( param.desc.historyCall != null && param.desc.historyCall.IsValid() )
                    {
                        BinFileHelper.WriteUUID( fos, param.desc.historyCall.uuidTask );
                        if( HistoryCallCommon.DumpToOutputStream( fos, param.desc.historyCall.listInfo, kwcb, null, null ) == -1  ) { bExistException = true; break; }
                    }
                    else
                    {
                        BinFileHelper.WriteUUID( fos, null );
                    }
                }

                // 短信
                {
                    if( param.desc.historySMS != null && param.desc.historySMS.IsValid() )
                    {
                        BinFileHelper.WriteUUID( fos, param.desc.historySMS.uuidTask );
                        if( HistorySMSCommon.DumpToOutputStream( fos, param.desc.historySMS.listInfo, kwcb, null, null ) == -1  ) { bExistException = true; break; }
                    }
                    else
                    {
                        BinFileHelper.WriteUUID( fos, null );
                    }
                }

                // 蓝牙到文档
                BinFileHelper.WriteUUID( fos, param.desc.uuidBlueTooth );
                // Single-item categories store only their task UUID, which may be null.
                BinFileHelper.WriteUUID( fos, param.desc.uuidWifi );
                BinFileHelper.WriteUUID( fos, param.desc.uuidHotPot );

                // 铃声
                {
                    // Lists are stored as a count followed by the items. A null list is written as
                    // count 0, and FromFile turns 0 back into a null list, not an empty one.
                    BinFileHelper.WriteInt( fos, param.desc.listRingtone == null ? 0 : param.desc.listRingtone.size() );
                    if( param.desc.listRingtone != null )
                    {
                        for( int i=0; i<param.desc.listRingtone.size(); ++i )
                            BinFileHelper.WriteInt( fos, param.desc.listRingtone.get(i).nType );
                    }
                }

                BinFileHelper.WriteUUID( fos, param.desc.uuidMemo );
                BinFileHelper.WriteUUID( fos, param.desc.uuidVoiceMemo );

                // 音乐
                {
                    BinFileHelper.WriteInt( fos, param.desc.listMusic == null ? 0 : param.desc.listMusic.size() );
                    if( param.desc.listMusic != null )
                    {
                        for( BackupDescMusic desc: param.desc.listMusic )
                        {
                            BinFileHelper.WriteUUID( fos, desc.uuidTask );
                            BinFileHelper.WriteString( fos, desc.strPathFileName );
                            BinFileHelper.WriteLong( fos, desc.lAddTime );
                            BinFileHelper.WriteLong( fos, desc.lDuration );
                            // This break only leaves the music loop. Later sections are still
                            // written, but the flag makes the finally delete the file and the
                            // method return false.
                            if( kwcb != null && !kwcb.CheckNeedKeepWorking() ) { bExistException = true; break; }
                        }
                    }
                }

                // 图片
                {
                    BinFileHelper.WriteInt( fos, param.desc.listPicture == null ? 0 : param.desc.listPicture.size() );
                    if( param.desc.listPicture != null )
                    {
                        for( BackupDescPicture desc : param.desc.listPicture )
                        {
                            BinFileHelper.WriteUUID( fos, desc.uuidTask );
                            BinFileHelper.WriteString( fos, desc.strPathFileName );
                            BinFileHelper.WriteLong( fos, desc.lAddTime );
                            BinFileHelper.WriteString( fos, desc.strSysThumbPathFileName );
                            // Same per-item stop check as for music: only this loop ends, and the
                            // flag discards the file afterwards.
                            if( kwcb != null && !kwcb.CheckNeedKeepWorking() ) { bExistException = true; break; }
                        }
                    }
                }

                // 视频
                {
                    BinFileHelper.WriteInt( fos, param.desc.listVideo == null ? 0 : param.desc.listVideo.size() );
                    if( param.desc.listVideo != null )
                    {
                        for( BackupDescVideo desc: param.desc.listVideo )
                        {
                            BinFileHelper.WriteUUID( fos, desc.uuidTask );
                            BinFileHelper.WriteString( fos, desc.strPathFileName );
                            BinFileHelper.WriteLong( fos, desc.lAddTime );
                            BinFileHelper.WriteLong( fos, desc.lDuration );
                            BinFileHelper.WriteInt( fos,desc.nWidth );
                            BinFileHelper.WriteInt( fos,desc.nHeight );
                            if( kwcb != null && !kwcb.CheckNeedKeepWorking() ) { bExistException = true; break; }
                        }
                    }
                }

                // 壁纸
                {
                    BinFileHelper.WriteUUID( fos, param.desc.uuidWallPaper );
                }

                // App
                {
                    BinFileHelper.WriteInt( fos, param.desc.listApp == null ? 0 : param.desc.listApp.size() );
                    if( param.desc.listApp != null )
                    {
                        for( BackupDescApp desc: param.desc.listApp )
                        {
                            // Each app entry stores six fields in this order, matching the six
                            // reads in FromFile's app section.
                            BinFileHelper.WriteUUID( fos, desc.uuidTask );
                            BinFileHelper.WriteString( fos, desc.strPathFileName );
                            BinFileHelper.WriteBoolean( fos, desc.bNeedData );
                            BinFileHelper.WriteString( fos, desc.strPackageName );
                            BinFileHelper.WriteString( fos, desc.strVersion );
                            BinFileHelper.WriteInt( fos, desc.nVersionCode );
                            if( kwcb != null && !kwcb.CheckNeedKeepWorking() ) { bExistException = true; break; }
                        }
                    }
                }

                // 桌面
                {
                    BinFileHelper.WriteUUID( fos, param.desc.uuidDesktop );
                }
            } while(false);

            // Flushed inside the try, so a flush failure also counts as an error and removes the
            // temporary file.
            fos.flush();
        }
        catch( Exception e )
        {
            bExistException = true;
        }
        finally
        {
            // The temporary file is deleted on any failure before the stream is closed. The close
            // still runs whether or not writing succeeded.
            if( bExistException )
                fileDump.delete();

            if( fos != null )
            {
                try{
                    fos.close();
                }
                catch (IOException e) { Lg.e(e); }
            }
        }

        boolean bHasMoved = false;
        if( !bExistException )
        {
            //把文件从临时区移动到真实的文件
            File fileSrc = new File( strTempPathFileName );
            // The final name is built only now, after a successful write, using the same user name
            // rule as ClearSingleFile and FromFile.
            String strRealPathFileName = GenerateFileName( eMethod, strMachineName, GetRecordUserName(eMethod) );
            // The rename is attempted only when Util.MakeSureExistPathAndNoExistFile reports
            // success for the target. Otherwise, or if renameTo fails, the completed temporary
            // file is deleted and false is returned.
            if( Util.MakeSureExistPathAndNoExistFile(strRealPathFileName) )
            {
                File fileDst = new File( strRealPathFileName );
                bHasMoved = fileSrc.renameTo(fileDst);
            }
            if( !bHasMoved )
                fileSrc.delete();
        }

        return bHasMoved;
    }

    /**
     * Writes a count and then a (task UUID, path) pair per entry, with null written as count 0.
     * ReadBackupDesc reads exactly this shape back.
     */
    private static void WriteBackupDesc( FileOutputStream fos, ArrayListEx<BackupDesc> listDesc ) throws IOException
    {
        BinFileHelper.WriteInt(fos,listDesc==null ? 0 : listDesc.size() );
        if( listDesc == null )
            return;

        for( BackupDesc desc: listDesc )
        {
            BinFileHelper.WriteUUID(fos,desc.uuidTask);
            BinFileHelper.WriteString(fos,desc.strPathFileName);
        }
    }

    /**
     * Loads the first "-BP" record that file.list() returns. That order is not defined by
     * java.io.File, so with several records present any one of them may be picked. Returns null
     * when there is no record, when the file holds a cloud record for a different account, when
     * the version is not 4, or when reading fails.
     */
    public static BackupParamRecordInfo FromFile( Context context )
    {
        File file = new File(Common.FILE_ROOT + "Private/");
        String [] arrFileName = file.list();

        int nIndex = -1;
        if( arrFileName != null )
        {
            for( int i = 0; i < arrFileName.length; ++i )
            {
                // Stops at the first match, so only one record is ever considered even if several
                // exist.
                if( (AlgoPath.getBigFileName(arrFileName[i])).endsWith("-BP") )
                {
                    nIndex = i;
                    break;
                }
            }
        }
        if( nIndex == -1 )
            return null;

        String          strUserName = null;
        BackupParamRecordInfo info = new BackupParamRecordInfo();
        // Prefixes are tested from index 0 upward, and the first matching method string decides
        // the method. If none matches, eMethod and strMachineName stay null and reading continues
        // anyway.
        for( int i=0;i<7;++i )
        {
            if( !arrFileName[nIndex].startsWith( BAK_METHOD.STRING[i] ) )
                continue;

            int nFlagIndex      = arrFileName[nIndex].indexOf("#");
            info.eMethod        = BAK_METHOD.fromInteger(i);
            // The machine name runs from the end of the prefix to the first '#'. For
            // "CPad#u@x-BP.bin" with prefix "C", '#' is at index 4, so substring(1,4) gives "Pad".
            // A matching name with no '#' makes substring throw here, outside the try below.
            info.strMachineName = arrFileName[nIndex].substring(BAK_METHOD.STRING[i].length(),nFlagIndex);
            strUserName         = GetUserNameFromFileName(arrFileName[nIndex]);
            break;
        }

        // A cloud record is usable only by the account it was written for. A mismatch returns null
        // without touching the file.
        if( info.eMethod == BAK_METHOD.CLOUD && !AlgoString.isEqual(GetRecordUserName(info.eMethod),strUserName) )
            return null;

        info.param = new BackupBaseParam();
        int nVersionCode = -1;
        boolean bExistException = false;
        FileInputStream fis = null;
        String strPathFileName = Common.FILE_ROOT + "Private/"+arrFileName[nIndex];

        // 如果文件不存在的话会在这里被处理掉
        try
        {
            fis = new FileInputStream( strPathFileName );
            // Any other version skips the whole body, so info is not filled and the check after
            // the finally returns null. Such a file is not moved to the error folder.
            nVersionCode = BinFileHelper.ReadInt( fis );
            if( nVersionCode == 4 )
            {
                Time timeRecord = new Time();
                timeRecord.fromString( BinFileHelper.ReadString( fis ) );
                Time timeSystem = new Time();
                // Both times are built, but neither one is checked against the other before the
                // fields below are read.
                timeSystem.fillBySystemTime();

                info.param.bSkipUpload      = BinFileHelper.ReadBoolean( fis );
                info.strRemoteRootPath      = BinFileHelper.ReadString( fis );
                info.strServerAddr          = BinFileHelper.ReadString( fis );
                info.param.strUserDescription = BinFileHelper.ReadString( fis );

                info.param.desc = new BackupDescSet();
                AlgoUUID uuid;

                // 联系人
                uuid = BinFileHelper.ReadUUID( fis );
                // A null UUID means DumpFile wrote no list for this category, so nothing more is
                // read for it and the field stays null.
                if( uuid != null )
                {
                    info.param.desc.contact = new BackupDescContact();
                    info.param.desc.contact.uuidTask = uuid;
                    info.param.desc.contact.listInfo = new ArrayListEx<>();
                    ContactCommon.LoadFromInputStream( fis, info.param.desc.contact.listInfo, true );
                }

                // 电话
                uuid = BinFileHelper.ReadUUID( fis );
                if( uuid != null )
                {
                    info.param.desc.historyCall = new BackupDescHistoryCall();
                    info.param.desc.historyCall.uuidTask = uuid;
                    info.param.desc.historyCall.listInfo = new ArrayListEx<>();
                    HistoryCallCommon.LoadFromInputStream( fis, info.param.desc.historyCall.listInfo, true );
                }

                // 短信
                uuid = BinFileHelper.ReadUUID( fis );
                if( uuid != null )
                {
                    info.param.desc.historySMS = new BackupDescHistorySMS();
                    info.param.desc.historySMS.uuidTask = uuid;
                    info.param.desc.historySMS.listInfo = new ArrayListEx<>();
                    HistorySMSCommon.LoadFromInputStream( fis, info.param.desc.historySMS.listInfo, true );
                }

                // 蓝牙到文档
                info.param.desc.uuidBlueTooth = BinFileHelper.ReadUUID( fis );
                info.param.desc.uuidWifi = BinFileHelper.ReadUUID( fis );
                info.param.desc.uuidHotPot = BinFileHelper.ReadUUID( fis );

                // 铃声
                {
                    int nSize = BinFileHelper.ReadInt( fis );
                    // A count of 0, or a negative one, leaves the list null, mirroring how
                    // DumpFile writes a null list.
                    if( nSize > 0 )
                    {
                        info.param.desc.listRingtone = new ArrayListEx<BackupDescRingtone>();
                        for( int i = 0; i < nSize; ++i )
                        {
                            BackupDescRingtone desc = new BackupDescRingtone();
                            desc.nType = BinFileHelper.ReadInt( fis );
                            info.param.desc.listRingtone.add( desc );
                        }
                    }
                }

                info.param.desc.uuidMemo = BinFileHelper.ReadUUID( fis );
                info.param.desc.uuidVoiceMemo = BinFileHelper.ReadUUID( fis );

                // 音乐
                {
                    int nSize = BinFileHelper.ReadInt( fis );
                    if( nSize > 0 )
                    {
                        info.param.desc.listMusic = new ArrayListEx<BackupDescMusic>();
                        for( int i = 0; i < nSize; ++i )
                        {
                            BackupDescMusic desc = new BackupDescMusic();
                            desc.uuidTask = BinFileHelper.ReadUUID( fis );
                            desc.strPathFileName = BinFileHelper.ReadString( fis );
                            desc.lAddTime = BinFileHelper.ReadLong( fis );
                            desc.lDuration = BinFileHelper.ReadLong( fis );
                            info.param.desc.listMusic.add( desc );
                        }
                    }
                }

                // 图片
                {
                    int nSize = BinFileHelper.ReadInt( fis );
                    if( nSize > 0 )
                    {
                        info.param.desc.listPicture = new ArrayListEx<BackupDescPicture>();
                        for( int i = 0; i < nSize; ++i )
                        {
                            BackupDescPicture desc = new BackupDescPicture();
                            desc.uuidTask = BinFileHelper.ReadUUID( fis );
                            desc.strPathFileName = BinFileHelper.ReadString( fis );
                            desc.lAddTime = BinFileHelper.ReadLong( fis );
                            desc.strSysThumbPathFileName = BinFileHelper.ReadString( fis );
                            info.param.desc.listPicture.add( desc );
                        }
                    }
                }

                // 视频
                {
                    int nSize = BinFileHelper.ReadInt( fis );
                    if( nSize > 0 )
                    {
                        info.param.desc.listVideo = new ArrayListEx<BackupDescVideo>();
                        for( int i = 0; i < nSize; ++i )
                        {
                            BackupDescVideo desc = new BackupDescVideo();
                            desc.uuidTask = BinFileHelper.ReadUUID( fis );
                            desc.strPathFileName = BinFileHelper.ReadString( fis );
                            desc.lAddTime = BinFileHelper.ReadLong( fis );
                            desc.lDuration = BinFileHelper.ReadLong( fis );
                            desc.nWidth = BinFileHelper.ReadInt( fis );
                            desc.nHeight = BinFileHelper.ReadInt( fis );
                            info.param.desc.listVideo.add( desc );
                        }
                    }
                }

                // 壁纸
                {
                    info.param.desc.uuidWallPaper = BinFileHelper.ReadUUID( fis );
                }

                // App
                {
                    // Last list in the layout. Its six reads per entry must match the six writes
                    // in DumpFile.
                    int nSize = BinFileHelper.ReadInt( fis );
                    if( nSize > 0 )
                    {
                        info.param.desc.listApp = new ArrayListEx<BackupDescApp>();
                        for( int i = 0; i < nSize; ++i )
                        {
                            BackupDescApp desc = new BackupDescApp();
                            desc.uuidTask = BinFileHelper.ReadUUID( fis );
                            desc.strPathFileName = BinFileHelper.ReadString( fis );
                            desc.bNeedData = BinFileHelper.ReadBoolean( fis );
                            desc.strPackageName = BinFileHelper.ReadString( fis );
                            desc.strVersion = BinFileHelper.ReadString( fis );
                            desc.nVersionCode = BinFileHelper.ReadInt( fis );
                            info.param.desc.listApp.add( desc );
                        }
                    }
                }

                // 桌面
                {
                    info.param.desc.uuidDesktop = BinFileHelper.ReadUUID( fis );
                }
            }
        }
        catch( Exception e )
        {
            // Any failure, including truncated data, a missing file or an error in a Common
            // loader, is logged and marks the record as broken.
            Lg.e(e);
            bExistException = true;
        }
        finally
        {
            if( fis != null )
            {
                try{ fis.close(); } catch (IOException e) { Lg.e(e); }
            }
        }

        // A broken record is passed to BrokenXMLCollector by path, so the next FromFile call does
        // not find the same unreadable file again.
        if( bExistException )
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);

        if( bExistException || nVersionCode != 4 )
            return null;

        return info;
    }






    /**
     * Returns the text between the first '#' and the first "-BP". For "CPad#u@x-BP.bin", '#' is at
     * 4 and "-BP" at 8, so substring(5,8) is "u@x". Returns null when either marker is missing.
     */
    public static String GetUserNameFromFileName( String strFileName )
    {
        int nStartIndex = strFileName.indexOf("#");
        if( nStartIndex != -1 )
        {
            int nEndIndex = strFileName.indexOf("-BP");
            if( nEndIndex != -1 )
                return strFileName.substring(nStartIndex+1,nEndIndex);
        }
        return null;
    }

    /**
     * Counterpart of WriteBackupDesc: reads a count, then that many (task UUID, path) pairs. A
     * count of 0 or less returns null rather than an empty list.
     */
    private static ArrayListEx<BackupDesc> ReadBackupDesc( InputStream fis ) throws IOException,ClassNotFoundException
    {
        int nSize = BinFileHelper.ReadInt(fis);
        if( nSize <= 0 )
            return null;

        ArrayListEx<BackupDesc> listDesc = new ArrayListEx<>();
        for( int i=0; i<nSize; ++i )
        {
            BackupDesc desc = new BackupDesc();
            desc.uuidTask = BinFileHelper.ReadUUID( fis );
            desc.strPathFileName = BinFileHelper.ReadString( fis );
            listDesc.add( desc );
        }

        return listDesc;
    }
}
