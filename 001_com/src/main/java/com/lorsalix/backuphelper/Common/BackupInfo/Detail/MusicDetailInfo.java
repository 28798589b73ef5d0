/*
 * Describes one backed-up music file, adding a display name, GPS latitude and longitude strings, a
 * time and a duration to the base file fields. DumpToXML and LoadFromXML handle attributes of the
 * current XML element, and DumpToBin and LoadFromBin handle a fixed run of fields on a stream;
 * each pair must keep the same field order. Of the new fields, none depends on the file's version
 * code; only the base share flag does. copyFrom adds these fields on top of the base copy, and
 * Clone returns a new instance built through copyFrom.
 */
package com.lorsalix.backuphelper.Common.BackupInfo.Detail;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

//
// 音乐的详细文件信息
//
public class MusicDetailInfo extends BaseDetailInfo
{
    public String                   strFileName;            ///< 文件名
    /**
     * The coordinates are kept as text and never parsed; the loaders store whatever string the
     * file holds.
     */
    public String                   strGPSLatitude;         ///< GPS信息，纬度
    public String                   strGPSLongitude;        ///< GPS信息，经度
    public long                     lTime;                  ///< 时间
    public long                     lDuration;              ///< 时长

    /**
     * The strings start empty rather than null.
     */
    public MusicDetailInfo()
    {
        strFileName     = new String();
        strGPSLatitude  = new String();
        strGPSLongitude = new String();
        lTime           = 0;
        lDuration       = 0;
    }


    //
    //                      复制方法组
    //
    //----------------------------------------------------
    @Override
    public boolean copyFrom( Copyable _parent )
    {
        MusicDetailInfo parent = (MusicDetailInfo)_parent;

        // The base copy supplies path, size, share flag and MD5.
        super.copyFrom(_parent);

        // Strings are assigned by reference. Java strings cannot change, so later edits to the
        // source replace its references without affecting this copy.
        strFileName     = parent.strFileName;
        strGPSLatitude  = parent.strGPSLatitude;
        strGPSLongitude = parent.strGPSLongitude;
        lTime           = parent.lTime;
        lDuration       = parent.lDuration;

        return true;
    }

    /**
     * Because it is spelled Clone, this does not override the inherited clone(), which returns a
     * plain BaseDetailInfo. Call this method to get a MusicDetailInfo.
     */
    public MusicDetailInfo Clone()
    {
        MusicDetailInfo temp = new MusicDetailInfo();
        temp.copyFrom(this);
        return temp;
    }
    //----------------------------------------------------


    //
    //                      转存XML方法组
    //
    //----------------------------------------------------
    public static void DumpToXML( XmlSerializer serializer, MusicDetailInfo info ) throws IOException
    {
        // Must follow the caller's startTag. The MD5 attribute is skipped when md5 is unknown.
        serializer.attribute( null, "File", info.strRemotePathFileName );
        serializer.attribute( null, "Size", String.valueOf(info.lFileSize) );

        if( info.md5 != null )
        {
            serializer.attribute(null, "MD5", info.md5.toString());
        }

        serializer.attribute( null, "Share", String.valueOf(info.bShareStorage) );
        // Unlike AppDetailInfo, these strings are written as they are, with no null marker.
        serializer.attribute( null, "Name", info.strFileName );
        serializer.attribute( null, "Latitude", info.strGPSLatitude );
        serializer.attribute( null, "Longitude", info.strGPSLongitude  );
        serializer.attribute( null, "Time", String.valueOf(info.lTime) );
        serializer.attribute( null, "Duration", String.valueOf(info.lDuration) );
    }
    //----------------------------------------------------


    //
    //                      从XML载入方法组
    //
    //----------------------------------------------------
    public static void LoadFromXML( XmlPullParser parser, MusicDetailInfo info, int nVersionCode )
    {
        // nVersionCode is the XML file's version, and only Share depends on it, from version 4 on.
        info.strRemotePathFileName  = parser.getAttributeValue("","File");
        // Long.valueOf throws NumberFormatException for a missing or non-numeric value, as it does
        // for Time and Duration below.
        info.lFileSize              = Long.valueOf(parser.getAttributeValue("", "Size"));

        // 读取MD5

        String strMD5 = parser.getAttributeValue("", "MD5");
        // Only a non-empty MD5 attribute replaces md5; otherwise the earlier value stays.
        if( !AlgoString.isEmpty(strMD5) )
        {
            info.md5 = new AlgoMD5();
            info.md5.fromString(strMD5);
        }

        // 读取完MD5

        // 读取是否是云盘共享上传

        if( nVersionCode >= XMLFile.VERSION_CODE_SHARE_STORAGE )
        {
            info.bShareStorage = Boolean.parseBoolean(parser.getAttributeValue("", "Share"));
        }

        // 读取完是否是云盘共享上传

        info.strFileName      = parser.getAttributeValue("", "Name");
        // getAttributeValue returns null for an absent attribute, so a missing Name, Latitude or
        // Longitude leaves that field null.
        info.strGPSLatitude   = parser.getAttributeValue("","Latitude");
        info.strGPSLongitude  = parser.getAttributeValue("","Longitude");
        info.lTime            = Long.valueOf( parser.getAttributeValue("","Time") );
        info.lDuration        = Long.valueOf( parser.getAttributeValue("","Duration") );
    }
    //----------------------------------------------------


    //
    //                      转存二进制方法组
    //
    //----------------------------------------------------
    public static void DumpToBin( FileOutputStream fos, MusicDetailInfo info ) throws IOException
    {
        // The order is path, size, MD5, share flag, name, latitude, longitude, time, duration, and
        // LoadFromBin reads the same sequence.
        BinFileHelper.WriteString( fos, info.strRemotePathFileName );
        BinFileHelper.WriteLong( fos, info.lFileSize );
        BinFileHelper.WriteMD5( fos, info.md5 );
        BinFileHelper.WriteBoolean( fos, info.bShareStorage );
        BinFileHelper.WriteString( fos, info.strFileName );
        BinFileHelper.WriteString( fos, info.strGPSLatitude );
        BinFileHelper.WriteString( fos, info.strGPSLongitude );
        BinFileHelper.WriteLong( fos, info.lTime );
        BinFileHelper.WriteLong( fos, info.lDuration );
    }
    //----------------------------------------------------


    //
    //                      从二进制文件载入方法组
    //
    //----------------------------------------------------
    public static void LoadFromBin( FileInputStream fis, MusicDetailInfo info, int nVersionCode ) throws IOException
    {
        // Must mirror DumpToBin. Before binary version 4 there is no share flag, so bShareStorage
        // keeps its earlier value and the next field read is the name.
        info.strRemotePathFileName          = BinFileHelper.ReadString(fis);
        info.lFileSize                      = BinFileHelper.ReadLong(fis);
        info.md5                            = BinFileHelper.ReadMD5(fis);

        if( nVersionCode >= BinFile.VERSION_CODE_SHARE_STORAGE )
        {
            info.bShareStorage = BinFileHelper.ReadBoolean(fis);
        }

        info.strFileName                    = BinFileHelper.ReadString(fis);
        info.strGPSLatitude                 = BinFileHelper.ReadString(fis);
        info.strGPSLongitude                = BinFileHelper.ReadString(fis);
        info.lTime                          = BinFileHelper.ReadLong(fis);
        info.lDuration                      = BinFileHelper.ReadLong(fis);
    }
    //----------------------------------------------------
}
