/*
 * Saves one backup's time and its music, picture, video and app detail lists to a binary file, and
 * reads them back. DumpFile writes the version int 4, then the time string, then four sections in
 * a fixed order (music, picture, video, app). Each section is a count followed by that many
 * records, and each record is written by its detail type's DumpToBin. FromFile reads the same
 * order and passes the version to every LoadFromBin. The two methods share no state beyond the
 * file layout, so a change to the order on one side has to be made on the other as well.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.AppDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.MusicDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.PictureDetailInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.Detail.VideoDetailInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * 专门用于存储备份操作时的文件信息
 */

public class PreBackupDetailInfoFile
{
    /**
     * Stored in the file as its toString text and restored through fromString, so those two must
     * stay inverse.
     */
    public Time                             timeBackup;

    public ArrayListEx<MusicDetailInfo>     listMusic;
    public ArrayListEx<PictureDetailInfo>   listPicture;
    public ArrayListEx<VideoDetailInfo>     listVideo;
    public ArrayListEx<AppDetailInfo>       listApp;

    public static class IndexMappingResult
    {
        public int[]    arrAppIcon;
        public int[]    arrAppData;
        public int[]    arrAppApk;
        public int[]    arrVideo;
        public int[]    arrPicture;
        public int[]    arrMusic;
    }

    public PreBackupDetailInfoFile()
    {
        timeBackup  = new Time();
        listMusic   = new ArrayListEx<MusicDetailInfo>();
        listPicture = new ArrayListEx<PictureDetailInfo>();
        listVideo   = new ArrayListEx<VideoDetailInfo>();
        listApp     = new ArrayListEx<AppDetailInfo>();
    }

    /**
     * Remote names carry no folder; the local variant prefixes Common.FILE_ROOT to the same name,
     * e.g. machine "A" gives "APBDetailInfo.bin" remotely and FILE_ROOT + "APBDetailInfo.bin"
     * locally.
     */
    public  static  String  GetFileRemotePathFileName( String strMachineName )
    {
        return strMachineName + "PBDetailInfo.bin";
    }

    public  static  String  GetFileLocalPathFileName( String strMachineName )
    {
        return Common.FILE_ROOT + strMachineName + "PBDetailInfo.bin";
    }

    /**
     * Returns true only when every section was written; the app section is always included because
     * the header version is 4.
     */
    public  static  boolean DumpFile( PreBackupDetailInfoFile info, String strPathFileName )
    {
        Util.MakeSureExistPathAndNoExistFile( strPathFileName );
        File                                fileDump = new File( strPathFileName );
        FileOutputStream stream = null;

        try
        {
            // The header is the version int followed by the time string; FromFile reads these two
            // first in the same order.
            stream = new FileOutputStream( fileDump );

            // 版本号
            BinFileHelper.WriteInt( stream, 4 );

            // 备份的时间
            BinFileHelper.WriteString( stream, info.timeBackup.toString() );

            // 音乐
            int nCount = 0;
            // Each list takes two passes: the first counts non-null entries so the count written
            // ahead of the records equals the records that follow, which FromFile's loop depends
            // on. For example, [a, null, b] writes a count of 2, then a and b.
            Iterator<MusicDetailInfo>                   iterator = info.listMusic.iterator();
            while( iterator.hasNext() )
            {
                MusicDetailInfo temp = iterator.next();
                if( temp != null )
                    nCount++;
            }

            BinFileHelper.WriteInt( stream, nCount );

            iterator = info.listMusic.iterator();
            while( iterator.hasNext() )
            {
                MusicDetailInfo temp = iterator.next();
                if( temp != null )
                    MusicDetailInfo.DumpToBin( stream, temp );
            }

            // 图片
            nCount = 0;
            Iterator<PictureDetailInfo>                 iterator1 = info.listPicture.iterator();
            while( iterator1.hasNext() )
            {
                PictureDetailInfo temp = iterator1.next();
                if( temp != null )
                    nCount++;
            }

            BinFileHelper.WriteInt( stream, nCount );

            iterator1 = info.listPicture.iterator();
            while( iterator1.hasNext() )
            {
                PictureDetailInfo temp = iterator1.next();
                if( temp != null )
                    PictureDetailInfo.DumpToBin(stream, temp);
            }

            // 视频
            nCount = 0;
            Iterator<VideoDetailInfo>                   iterator2 = info.listVideo.iterator();
            while( iterator2.hasNext() )
            {
                VideoDetailInfo temp = iterator2.next();
                if( temp != null )
                    nCount++;
            }

            BinFileHelper.WriteInt( stream, nCount );

            iterator2 = info.listVideo.iterator();
            while( iterator2.hasNext() )
            {
                VideoDetailInfo temp = iterator2.next();
                if( temp != null )
                    VideoDetailInfo.DumpToBin( stream, temp );
            }

            // 应用程序
            nCount = 0;
            Iterator<AppDetailInfo>                     iterator3 = info.listApp.iterator();
            while( iterator3.hasNext() )
            {
                AppDetailInfo temp = iterator3.next();
                if( temp != null )
                    nCount++;
            }

            BinFileHelper.WriteInt( stream, nCount );

            iterator3 = info.listApp.iterator();
            while( iterator3.hasNext() )
            {
                AppDetailInfo temp = iterator3.next();
                if( temp != null )
                    AppDetailInfo.DumpToBin( stream, temp );
            }

            stream.flush();
        }
        catch( Exception ex )
        {
            // On any write error the partly written file is deleted, so no truncated file with a
            // valid header is left, and false is returned.
            Lg.e( ex );
            fileDump.delete();

            return false;
        }
        finally
        {
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch( IOException e )
                {
                    // A close failure is only logged; the result stays true.
                    Lg.e( e );
                }
            }
        }

        return true;
    }

    /**
     * Returns false on any read error, but records already added to info before the error stay in
     * its lists.
     */
    public  static  boolean FromFile( PreBackupDetailInfoFile info, String strPathFileName )
    {
        FileInputStream                 stream = null;

        try
        {
            stream = new FileInputStream( strPathFileName );

            // Passed to every LoadFromBin so each record reader can choose the layout that matches
            // the file's version.
            int     nVersionCode = BinFileHelper.ReadInt(stream);

            String  strTime = BinFileHelper.ReadString( stream );
            // With a null info the whole file is still parsed and nothing is kept, so the call
            // only reports whether it reads through.
            if( info != null )
                info.timeBackup.fromString( strTime );

            int nCount = BinFileHelper.ReadInt( stream );
            // Each loop reads exactly the count stored just before it, so the sections must be
            // read in the written order: music, picture, video, then app.
            for( int n = 0; n < nCount; n++ )
            {
                MusicDetailInfo     infoTemp = new MusicDetailInfo();
                MusicDetailInfo.LoadFromBin( stream, infoTemp, nVersionCode );

                if( info != null )
                    info.listMusic.add( infoTemp );
            }

            nCount = BinFileHelper.ReadInt( stream );
            for( int n = 0; n < nCount; n++ )
            {
                PictureDetailInfo     infoTemp = new PictureDetailInfo();
                PictureDetailInfo.LoadFromBin( stream, infoTemp, nVersionCode );

                if( info != null )
                    info.listPicture.add( infoTemp );
            }

            nCount = BinFileHelper.ReadInt( stream );
            for( int n = 0; n < nCount; n++ )
            {
                VideoDetailInfo     infoTemp = new VideoDetailInfo();
                VideoDetailInfo.LoadFromBin( stream, infoTemp, nVersionCode );

                if( info != null )
                    info.listVideo.add( infoTemp );
            }

            // The app section exists only from version 2 on; older files end after the videos and
            // leave listApp as it was.
            if( nVersionCode >= 2 )
            {
                nCount = BinFileHelper.ReadInt(stream);
                for( int n = 0; n < nCount; n++ )
                {
                    AppDetailInfo infoTemp = new AppDetailInfo();
                    AppDetailInfo.LoadFromBin( stream, infoTemp, nVersionCode );

                    if( info != null)
                        info.listApp.add( infoTemp );
                }
            }
        }
        catch( Exception ex )
        {
            Lg.e( ex );

            return false;
        }
        finally
        {
            if( stream != null )
            {
                try
                {
                    stream.close();
                }
                catch( IOException e )
                {
                    Lg.e( e );
                }
            }
        }

        // Bytes after the app section are not checked; reaching this line is enough for success.
        return true;
    }
};
