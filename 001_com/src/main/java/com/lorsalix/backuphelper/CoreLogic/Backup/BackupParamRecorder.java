/*
 * Saves the parameters of one backup run to a binary record in the Private folder and reads them
 * back, so a pending backup's settings can be recovered. DumpFile writes a version number, a save
 * timestamp, upload and server settings, and every description UUID and list of a BackupBaseParam
 * to a temporary file. It then renames that file to a name that GenerateFileName builds from the
 * method prefix, machine name and account. FromFile takes the first file whose base name ends in
 * -BP, recovers the method and machine name from that name, rejects cloud records of another
 * account and reads the fields back in the order they were written. Clear and ClearSingleFile
 * delete such records.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup;

import android.content.Context;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupBaseParam;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupDescSet;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BackupParamRecorder {

    /**
     * Holds the result of FromFile: eMethod and strMachineName come from the record's file name
     * and the other fields from its contents; FromFile does not set nExterdMask.
     */
    public static class BackupParamRecordInfo
    {
        public Common.BAK_METHOD        eMethod;
        public String                   strMachineName;
        public String                   strRemoteRootPath;
        public String                   strServerAddr;
        public BackupBaseParam          param;
        public int                      nExterdMask;
    }

    /**
     * Deletes records in the Private folder whose base name ends in -BP. A record with the CLOUD
     * prefix is deleted only when the account between # and -BP equals strUserName. Every other
     * record is deleted whatever its user, including one that matches no prefix and so keeps
     * INVALID.
     */
    public static void Clear( String strUserName )
    {
        File       file;

        // clear recorded backup params
        file = new File( Common.FILE_ROOT + "Private/" );
        // File.list returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        String[] arrFileName = file.list();
        if( arrFileName != null )
        {
            for( int i = 0; i < arrFileName.length; ++i )
            {
                String strBigFileName = AlgoPath.getBigFileName( arrFileName[i] );
                if( strBigFileName.endsWith( "-BP" ))
                {
                    Common.BAK_METHOD  eMethod            = Common.BAK_METHOD.INVALID;
                    boolean            bNeedToBeDelete    = false;

                    // Only prefix indices 1 to 6 are tried here, and the first prefix the name
                    // starts with decides the method.
                    for( int j = 1; j < 7; j++ )
                    {
                        if( arrFileName[i].startsWith( Common.BAK_METHOD_STRING[j] ) )
                        {
                            eMethod = Common.BAK_METHOD.GetType( j );
                            break;
                        }
                    }

                    if( eMethod == Common.BAK_METHOD.CLOUD )
                    {
                        // For a name ending in "#user1-BP.bin", GetUserNameFromFileName yields
                        // "user1", which must equal strUserName before a cloud record is deleted.
                        if( AlgoString.isEqual( strUserName, GetUserNameFromFileName(arrFileName[i])))
                        {
                            bNeedToBeDelete = true;
                        }
                    }
                    else
                    {
                        bNeedToBeDelete = true;
                    }

                    if( bNeedToBeDelete )
                    {
                        file = new File( Common.FILE_ROOT + "Private/" + arrFileName[i] );
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes the record DumpFile would write for this method and machine under the account now
     * stored in the shared preferences. For a non-cloud method the account does not appear in the
     * name, so only method and machine matter.
     */
    public static void ClearSingleFile( Common.BAK_METHOD eMethod, String strMachineName )
    {
        File file = new File( GenerateFileName( eMethod, strMachineName, AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount() ));
        file.delete();
    }

    /**
     * Returns the text between the first # and the first -BP, or null when either marker is
     * missing. For example, "XPhoneA#user1-BP.bin" gives "user1". If -BP came before #, the end
     * index would be below the start and substring would throw.
     */
    public static String GetUserNameFromFileName( String strFileName )
    {
        String str = null;
        int nStartIndex = strFileName.indexOf( "#" );
        if( nStartIndex != -1 )
        {
            int nEndIndex = strFileName.indexOf( "-BP" );
            if( nEndIndex != -1 )
            {
                str = strFileName.substring( nStartIndex + 1, nEndIndex );
            }
        }

        return str;
    }

    /**
     * Returns true only when writing and the final rename both succeed. Layout: int version, save
     * time string, skip-upload flag, remote root, server address, user description, six UUIDs,
     * ringtone count and types, memo and voice memo UUIDs, counted music, picture and video lists,
     * wallpaper UUID, counted app list, desktop UUID. FromFile reads in exactly this order, so a
     * change here needs a matching change there and a new version number. A null param or desc
     * throws inside the try and is reported as false.
     */
    public static boolean DumpFile( Context context, Common.BAK_METHOD eMethod, String strMachineName, String strRemoteRootPath, String strServerAddr, BackupBaseParam param )
    {
        boolean         bExistException     = false;
        FileOutputStream fos                 = null;
        ObjectOutputStream oos              = null;
        File             file               = null;
        // FromFile checks for this value and rejects records with any other version.
        final int nVersion = 3;

        // A fresh UUID names the temporary file, so a partly written file never takes the record's
        // real name.
        AlgoUUID uuid = new AlgoUUID();
        uuid.generate();

        // write to a temporary file first, then rename it to the real name
        String strTempPathFileName = Common.FILE_ROOT + "Private/" + uuid.toString();
        Util.MakeSureExistPathAndNoExistFile( strTempPathFileName );

        file = new File( strTempPathFileName );
        try
        {
            fos = new FileOutputStream( file );
            oos = new ObjectOutputStream( fos );

            oos.writeInt( nVersion );
            Time      timeSave = new Time();
            timeSave.fillBySystemTime();
            BinFileHelper.WriteString( oos, timeSave.toString() );
            oos.writeBoolean( param.bSkipUpload );
            BinFileHelper.WriteString( oos, strRemoteRootPath );
            BinFileHelper.WriteString( oos, strServerAddr );
            BinFileHelper.WriteString( oos, param.strUserDescription );

            BinFileHelper.WriteUUID( oos, param.desc.uuidContact);
            BinFileHelper.WriteUUID( oos, param.desc.uuidHistoryCall);
            BinFileHelper.WriteUUID( oos, param.desc.uuidHistorySMS);
            BinFileHelper.WriteUUID( oos, param.desc.uuidBlueTooth);
            BinFileHelper.WriteUUID( oos, param.desc.uuidWifi);
            BinFileHelper.WriteUUID( oos, param.desc.uuidHotPot);

            // Each list is stored as a count followed by its entries. A null list writes 0, which
            // FromFile reads back as a null list rather than an empty one.
            oos.writeInt( param.desc.listRingtone == null ? 0 : param.desc.listRingtone.size() );
            if( param.desc.listRingtone != null )
            {
                for( int i = 0; i < param.desc.listRingtone.size(); ++i )
                {
                    // Only the ringtone type is kept for each ringtone entry.
                    oos.writeInt( param.desc.listRingtone.get(i).nType);
                }
            }

            BinFileHelper.WriteUUID( oos, param.desc.uuidMemo);
            BinFileHelper.WriteUUID( oos, param.desc.uuidVoiceMemo);

            oos.writeInt( param.desc.listMusic == null ? 0 : param.desc.listMusic.size() );
            if( param.desc.listMusic != null )
            {
                for( BackupDescSet.BackupDescMusic desc : param.desc.listMusic )
                {
                    BinFileHelper.WriteUUID( oos, desc.uuidTask);
                    BinFileHelper.WriteString( oos, desc.strPathFileName);
                    oos.writeLong( desc.lAddTime );
                    oos.writeLong( desc.lDuration );
                }
            }

            oos.writeInt( param.desc.listPicture == null ? 0 : param.desc.listPicture.size() );
            if( param.desc.listPicture != null )
            {
                for( BackupDescSet.BackupDescPicture desc : param.desc.listPicture )
                {
                    BinFileHelper.WriteUUID( oos, desc.uuidTask);
                    BinFileHelper.WriteString( oos, desc.strPathFileName);
                    oos.writeLong( desc.lAddTime );
                    BinFileHelper.WriteString( oos, desc.strSysThumbPathFileName);
                }
            }

            oos.writeInt( param.desc.listVideo == null ? 0 : param.desc.listVideo.size() );
            if( param.desc.listVideo != null )
            {
                for( BackupDescSet.BackupDescVideo desc : param.desc.listVideo )
                {
                    BinFileHelper.WriteUUID( oos, desc.uuidTask);
                    BinFileHelper.WriteString( oos, desc.strPathFileName);
                    oos.writeLong( desc.lAddTime );
                    oos.writeLong( desc.lDuration );
                    oos.writeInt( desc.nWidth );
                    oos.writeInt( desc.nHeight );
                }
            }

            BinFileHelper.WriteUUID( oos, param.desc.uuidWallPaper );

            oos.writeInt( param.desc.listApp == null ? 0 : param.desc.listApp.size() );
            if( param.desc.listApp != null )
            {
                for( BackupDescSet.BackupDescApp desc : param.desc.listApp )
                {
                    BinFileHelper.WriteUUID( oos, desc.uuidTask);
                    BinFileHelper.WriteString( oos, desc.strPathFileName);
                    oos.writeBoolean( desc.bNeedData );
                    BinFileHelper.WriteString( oos, desc.strPackageName);
                    BinFileHelper.WriteString( oos, desc.strVersion);
                    oos.writeInt( desc.nVersionCode );
                }
            }

            BinFileHelper.WriteUUID( oos, param.desc.uuidDesktop );

            oos.flush();
            fos.flush();

        }
        catch( Exception e )
        {
            // On any failure the partial temporary file is deleted and false is returned once the
            // streams are closed.
            e.printStackTrace();
            file.delete();
            bExistException = true;
        }
        finally
        {
            // Closing the object stream also closes fos, so the second close below has nothing
            // left to release.
            if( oos != null )
            {
                try
                {
                    oos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if( !bExistException )
        {
            boolean bRet = false;
            // 尽量保证数据写入是原子操作
            String strRealPathFileName = GenerateFileName( eMethod, strMachineName, AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount() );

            File   srcFile  = new File( strTempPathFileName );
            // The rename is attempted only when the destination path is reported ready. Otherwise
            // bRet stays false and the temporary file is deleted below.
            if( Util.MakeSureExistPathAndNoExistFile( strRealPathFileName ))
            {
                File dstFile = new File( strRealPathFileName );
                bRet = srcFile.renameTo( dstFile );
            }

            if( !bRet )
            {
                // 如果没有写入目标的话 那么删除
                srcFile.delete();
            }

            return bRet;
        }
        else
        {
            return false;
        }
    }

    /**
     * Writes a count, then a UUID and a path for each entry; ReadBackupDesc reads this same
     * layout. A null list writes a count of 0.
     */
    private static void WriteBackupDesc( ObjectOutputStream oos, ArrayListEx<BackupDescSet.BackupDesc> listDesc ) throws IOException
    {
        oos.writeInt( listDesc == null ? 0 : listDesc.size() );
        if( listDesc != null )
        {
            for( BackupDescSet.BackupDesc desc : listDesc )
            {
                BinFileHelper.WriteUUID( oos, desc.uuidTask);
                BinFileHelper.WriteString( oos, desc.strPathFileName );
            }
        }
    }

    /**
     * Loads the first -BP record found in the Private folder. Returns null when there is none,
     * when it belongs to another cloud account, when reading throws, or when its version is not 3.
     * When several records exist, the one chosen depends on the order File.list returns, and that
     * order is not guaranteed.
     */
    public static BackupParamRecordInfo FromFile( Context context )
    {
        File file = null;
        String[] arrFileName = null;

        file = new File( Common.FILE_ROOT + "Private/" );
        arrFileName = file.list();
        int nIndex = -1;
        if( arrFileName != null )
        {
            for( int i = 0; i < arrFileName.length; ++i )
            {
                String strBigFileName = AlgoPath.getBigFileName( arrFileName[i] );
                if( strBigFileName.endsWith( "-BP" ))
                {
                    nIndex = i;
                    break;
                }
            }
        }

        if( nIndex == -1 )
        {
            // 不存在
            return null;
        }

        boolean bExistException = false;
        int nVersion = -1;
        String strPathFileName = Common.FILE_ROOT + "Private/" + arrFileName[nIndex];
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        String strUserName = null;
        BackupParamRecordInfo info = new BackupParamRecordInfo();
        // Unlike Clear, this tries all seven prefixes from index 0. The machine name is the text
        // between the matched prefix and the first #, so a name must contain # or substring
        // throws. If no prefix matches, eMethod stays null and the record is still read as
        // non-cloud.
        for( int i = 0; i < 7; i++ )
        {
            if( arrFileName[nIndex].startsWith( Common.BAK_METHOD_STRING[i] ) )
            {
                int nFlagIndex = arrFileName[nIndex].indexOf( "#" );

                info.eMethod = Common.BAK_METHOD.GetType( i );
                info.strMachineName = arrFileName[nIndex].substring( Common.BAK_METHOD_STRING[i].length(), nFlagIndex );
                strUserName = GetUserNameFromFileName( arrFileName[nIndex] );

                break;
            }
        }

        // A cloud record is returned only to the account it was saved under, compared with the
        // account now in the shared preferences.
        if( info.eMethod == Common.BAK_METHOD.CLOUD )
        {
            if( !AlgoString.isEqual(AppMain.GetApplication().getLCC().getUserSharedPerfs().getAccount(), strUserName ))
            {
                return null;
            }
        }

        info.param = new BackupBaseParam();

        try
        {
            fis = new FileInputStream( strPathFileName );
            ois = new ObjectInputStream( fis );

            nVersion = ois.readInt();
            Time timeRecord = new Time();
            // Reading the save timestamp here moves the stream to the version-specific fields that
            // follow.
            timeRecord.fromString((String) ois.readObject());

            Time timeCur = new Time();
            timeCur.fillBySystemTime();

            // Any other version skips parsing; the method returns null after the streams close,
            // and the file is not moved.
            if( nVersion == 3 )
            {
                info.param.bSkipUpload          = ois.readBoolean();
                info.strRemoteRootPath          = BinFileHelper.ReadString( ois );
                info.strServerAddr              = BinFileHelper.ReadString( ois );
                info.param.strUserDescription   = BinFileHelper.ReadString( ois );

                info.param.desc = new BackupDescSet();

                info.param.desc.uuidContact     = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidHistoryCall = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidHistorySMS  = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidBlueTooth   = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidWifi        = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidHotPot      = BinFileHelper.ReadUUID( ois );

                // A count of zero or less leaves the list null, matching how DumpFile writes a
                // null list.
                int nSize = ois.readInt();
                if( nSize > 0 )
                {
                    info.param.desc.listRingtone = new ArrayListEx<BackupDescSet.BackupDescRingtone>();
                    for( int i = 0; i < nSize; ++i )
                    {
                        BackupDescSet.BackupDescRingtone desc = new BackupDescSet.BackupDescRingtone();
                        desc.nType = ois.readInt();
                        info.param.desc.listRingtone.add( desc );
                    }
                }
                info.param.desc.uuidMemo = BinFileHelper.ReadUUID( ois );
                info.param.desc.uuidVoiceMemo = BinFileHelper.ReadUUID( ois );

                nSize = ois.readInt();
                if( nSize > 0 )
                {
                    info.param.desc.listMusic = new ArrayListEx<BackupDescSet.BackupDescMusic>();
                    for( int i = 0; i < nSize; ++i )
                    {
                        BackupDescSet.BackupDescMusic desc = new BackupDescSet.BackupDescMusic();
                        desc.uuidTask = BinFileHelper.ReadUUID( ois );
                        desc.strPathFileName = BinFileHelper.ReadString( ois );
                        desc.lAddTime = ois.readLong();
                        desc.lDuration = ois.readLong();
                        info.param.desc.listMusic.add( desc );
                    }
                }

                nSize = ois.readInt();
                if( nSize > 0 )
                {
                    info.param.desc.listPicture = new ArrayListEx<BackupDescSet.BackupDescPicture>();
                    for( int i = 0; i < nSize; ++i )
                    {
                        BackupDescSet.BackupDescPicture desc = new BackupDescSet.BackupDescPicture();
                        desc.uuidTask = BinFileHelper.ReadUUID( ois );
                        desc.strPathFileName = BinFileHelper.ReadString( ois );
                        desc.lAddTime = ois.readLong();
                        desc.strSysThumbPathFileName = BinFileHelper.ReadString( ois );
                        info.param.desc.listPicture.add( desc );
                    }
                }

                nSize = ois.readInt();
                if( nSize > 0 )
                {
                    info.param.desc.listVideo = new ArrayListEx<BackupDescSet.BackupDescVideo>();
                    for( int i = 0; i < nSize; ++i )
                    {
                        BackupDescSet.BackupDescVideo desc = new BackupDescSet.BackupDescVideo();
                        desc.uuidTask = BinFileHelper.ReadUUID( ois );
                        desc.strPathFileName = BinFileHelper.ReadString( ois );
                        desc.lAddTime = ois.readLong();
                        desc.lDuration = ois.readLong();
                        desc.nWidth = ois.readInt();
                        desc.nHeight = ois.readInt();
                        info.param.desc.listVideo.add( desc );
                    }
                }

                info.param.desc.uuidWallPaper = BinFileHelper.ReadUUID( ois );

                nSize = ois.readInt();
                if( nSize > 0 )
                {
                    info.param.desc.listApp = new ArrayListEx<BackupDescSet.BackupDescApp>();
                    for( int i = 0; i < nSize; ++i )
                    {
                        BackupDescSet.BackupDescApp desc = new BackupDescSet.BackupDescApp();
                        desc.uuidTask = BinFileHelper.ReadUUID( ois );
                        desc.strPathFileName = BinFileHelper.ReadString( ois );
                        desc.bNeedData = ois.readBoolean();
                        desc.strPackageName = BinFileHelper.ReadString( ois );
                        desc.strVersion = BinFileHelper.ReadString( ois );
                        desc.nVersionCode = ois.readInt();
                        info.param.desc.listApp.add( desc );
                    }
                }

                info.param.desc.uuidDesktop = BinFileHelper.ReadUUID( ois );
            }

        }
        catch( Exception e )
        {
            e.printStackTrace();
            bExistException = true;
        }
        finally
        {
            if( ois != null )
            {
                try
                {
                    ois.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Only a read failure moves the record away; a version mismatch leaves the file where it
        // is.
        if( bExistException )
        {
            // 如果出现异常则算数据损坏处理, 先将该文件移动到错误目录
            BrokenXMLCollector.RemoveFileToErrorFolderByName( strPathFileName );
        }

        if( bExistException || nVersion != 3 )
        {
            // 读取出现异常或版本不匹配
            return null;
        }

        return info;
    }

    /**
     * Reads the layout WriteBackupDesc writes: a count, then a UUID and a path per entry. Returns
     * null for a count of zero or less.
     */
    private static ArrayListEx<BackupDescSet.BackupDesc> ReadBackupDesc( ObjectInputStream ois ) throws IOException, ClassNotFoundException
    {
        ArrayListEx<BackupDescSet.BackupDesc> listDesc = null;

        int nSize = ois.readInt();
        if( nSize > 0 )
        {
            listDesc = new ArrayListEx<BackupDescSet.BackupDesc>();
            for( int i = 0; i < nSize; ++i )
            {
                BackupDescSet.BackupDesc desc = new BackupDescSet.BackupDesc();
                desc.uuidTask = BinFileHelper.ReadUUID( ois );
                desc.strPathFileName = BinFileHelper.ReadString( ois );

                listDesc.add( desc );
            }
        }

        return listDesc;
    }

    /**
     * Builds FILE_ROOT + "Private/" + method prefix + machine + "#" + user + "-BP.bin". The user
     * is strCloudUserName for CLOUD and a fixed guest name for every other method. Clear,
     * GetUserNameFromFileName and FromFile parse this layout back, so a machine name containing #
     * or -BP would be split in the wrong place.
     */
    private static String GenerateFileName( Common.BAK_METHOD eMethod, String strMachineName, String strCloudUserName )
    {
        String strPathFileName = Common.FILE_ROOT + "Private/";
        strPathFileName += Common.BAK_METHOD_STRING[eMethod.GetValue()];
        strPathFileName += strMachineName;
        strPathFileName += "#";
        strPathFileName += ( eMethod == Common.BAK_METHOD.CLOUD ? strCloudUserName : "Guest@guest.example" );
        strPathFileName += "-BP";
        strPathFileName += ".bin";

        return strPathFileName;
    }
}
