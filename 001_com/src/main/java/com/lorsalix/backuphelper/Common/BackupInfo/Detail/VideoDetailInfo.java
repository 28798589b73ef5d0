/*
 * Holds the details kept for one backed-up video on top of what BaseDetailInfo holds. These are
 * the same name, GPS text, time and size fields as a picture record, plus a duration and a
 * thumbnail width and height. copyFrom and Clone duplicate a record, the XML methods map it to
 * attributes of one element, and the binary methods write and read it as a positional record. In
 * both encodings the layout up to Height is the picture layout, with the three video fields
 * appended at the end. The share flag is read only for format version 4 and later.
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

public class VideoDetailInfo extends BaseDetailInfo {

    public String strFileName       = new String();                 // 视频文件名

    public String strGPSLatitude    = new String();                 // 纬度
    public String strGPSLongitude   = new String();                 // 经度
    public long   lTime             = 0;

    public int              nWidth;     // 视频宽度
    public int              nHeight;    // 视频高度

    public long             lDuration;          // 时长
    public int              nThumbWidth;        // 缩略图宽度
    public int              nThumbHeight;       // 缩略图高度

    @Override
    public boolean copyFrom(Copyable rFrom)
    {
        // The cast comes before super.copyFrom, so a source of any other type throws
        // ClassCastException before any field here changes.
        VideoDetailInfo src = (VideoDetailInfo)rFrom;
        super.copyFrom(rFrom);

        strFileName     = src.strFileName;

        strGPSLatitude  = src.strGPSLatitude;
        strGPSLongitude = src.strGPSLongitude;
        lTime           = src.lTime;

        nWidth          = src.nWidth;
        nHeight         = src.nHeight;

        // These are the video-only fields; a field added to the class must also be copied here, or
        // Clone leaves it at its default.
        lDuration       = src.lDuration;
        nThumbWidth     = src.nThumbWidth;
        nThumbHeight    = src.nThumbHeight;

        return true;
    }

    public VideoDetailInfo Clone()
    {
        VideoDetailInfo temp = new VideoDetailInfo();
        // Relies on copyFrom for every field, including the inherited ones; the boolean it returns
        // is ignored.
        temp.copyFrom(this);

        return temp;
    }

    /**
     * Only adds attributes to an element the caller has already opened. The attributes up to Height
     * match PictureDetailInfo, and the video fields follow them.
     */
    static public void DumpToXML( XmlSerializer serializer, VideoDetailInfo m ) throws IOException
    {
        serializer.attribute(null, "File",      m.strRemotePathFileName);
        serializer.attribute(null, "Size",      String.valueOf(m.lFileSize));
        // The MD5 attribute is left out when there is no hash, and LoadFromXML then leaves md5 as
        // it was.
        if( m.md5 != null )
            serializer.attribute(null, "MD5",   m.md5.toString());
        serializer.attribute(null, "Share",     String.valueOf(m.bShareStorage));
        serializer.attribute(null, "Name",      m.strFileName);
        serializer.attribute(null, "Latitude",  m.strGPSLatitude);
        serializer.attribute(null, "Longitude", m.strGPSLongitude);
        serializer.attribute(null, "Time",      String.valueOf(m.lTime));
        serializer.attribute(null, "Width",     String.valueOf(m.nWidth));
        serializer.attribute(null, "Height",    String.valueOf(m.nHeight));

        // LoadFromXML parses all three of these with valueOf, so an element lacking them makes
        // loading throw NumberFormatException.
        serializer.attribute(null, "Duration",      String.valueOf(m.lDuration));
        serializer.attribute(null, "ThumbWidth",    String.valueOf(m.nThumbWidth));
        serializer.attribute(null, "ThumbHeight",   String.valueOf(m.nThumbHeight));
    }

    static public void LoadFromXML( XmlPullParser xmlPullParser, VideoDetailInfo m, int nVersionCode )
    {
        m.strRemotePathFileName = xmlPullParser.getAttributeValue("", "File");
        m.lFileSize = Long.valueOf(xmlPullParser.getAttributeValue("", "Size"));

        String strMD5 = xmlPullParser.getAttributeValue("", "MD5");
        // When AlgoString.isEmpty reports the MD5 text empty, m.md5 is not assigned and keeps its
        // earlier value.
        if( !AlgoString.isEmpty(strMD5) ) {
            m.md5 = new AlgoMD5();
            m.md5.fromString(strMD5);
        }

        // Older formats carry no Share value, so for them bShareStorage stays as it was in m.
        if( nVersionCode >= 4 )
            m.bShareStorage         = Boolean.parseBoolean(xmlPullParser.getAttributeValue("", "Share"));

        m.strFileName       = xmlPullParser.getAttributeValue("", "Name");
        m.strGPSLatitude    = xmlPullParser.getAttributeValue("", "Latitude");
        m.strGPSLongitude   = xmlPullParser.getAttributeValue("", "Longitude");
        // Long.valueOf and Integer.valueOf throw NumberFormatException on a missing attribute,
        // while the string fields above simply become null.
        m.lTime             = Long.valueOf(xmlPullParser.getAttributeValue("", "Time"));
        m.nWidth            = Integer.valueOf(xmlPullParser.getAttributeValue("", "Width"));
        m.nHeight           = Integer.valueOf(xmlPullParser.getAttributeValue("", "Height"));

        m.lDuration         = Long.valueOf(xmlPullParser.getAttributeValue("", "Duration"));
        m.nThumbWidth       = Integer.valueOf(xmlPullParser.getAttributeValue("", "ThumbWidth"));
        m.nThumbHeight      = Integer.valueOf(xmlPullParser.getAttributeValue("", "ThumbHeight"));

        return;
    }

    static public void DumpToBin( FileOutputStream fosBackupFileList, VideoDetailInfo m ) throws IOException
    {
        // This write order is the binary layout; LoadFromBin must read the same types in exactly
        // this sequence, since nothing in the stream marks where a field starts.
        BinFileHelper.WriteString(fosBackupFileList, m.strRemotePathFileName );
        BinFileHelper.WriteLong(fosBackupFileList, m.lFileSize );
        BinFileHelper.WriteMD5(fosBackupFileList, m.md5 );
        BinFileHelper.WriteBoolean(fosBackupFileList, m.bShareStorage );

        BinFileHelper.WriteString(fosBackupFileList, m.strFileName );
        BinFileHelper.WriteString(fosBackupFileList, m.strGPSLatitude );
        BinFileHelper.WriteString(fosBackupFileList, m.strGPSLongitude );
        BinFileHelper.WriteLong(fosBackupFileList, m.lTime );
        BinFileHelper.WriteInt(fosBackupFileList, m.nWidth );
        BinFileHelper.WriteInt(fosBackupFileList, m.nHeight );

        // The video fields come last, after the picture-compatible part, and are read back in the
        // same long, int, int order.
        BinFileHelper.WriteLong(fosBackupFileList, m.lDuration );
        BinFileHelper.WriteInt(fosBackupFileList, m.nThumbWidth );
        BinFileHelper.WriteInt(fosBackupFileList, m.nThumbHeight );

        return;
    }

    static public void LoadFromBin( FileInputStream fisBackupFileList, VideoDetailInfo m, int nVersionCode ) throws IOException
    {
        m.strRemotePathFileName = BinFileHelper.ReadString(fisBackupFileList);
        m.lFileSize = BinFileHelper.ReadLong(fisBackupFileList);
        m.md5 = BinFileHelper.ReadMD5(fisBackupFileList);
        // The share boolean exists only in version 4 and later streams; for older streams the file
        // name is the next value read.
        if( nVersionCode >= 4 )
            m.bShareStorage = BinFileHelper.ReadBoolean(fisBackupFileList);

        m.strFileName       = BinFileHelper.ReadString(fisBackupFileList);
        m.strGPSLatitude    = BinFileHelper.ReadString(fisBackupFileList);
        m.strGPSLongitude   = BinFileHelper.ReadString(fisBackupFileList);
        m.lTime             = BinFileHelper.ReadLong(fisBackupFileList);
        m.nWidth            = BinFileHelper.ReadInt(fisBackupFileList);
        m.nHeight           = BinFileHelper.ReadInt(fisBackupFileList);

        // These must stay in the order DumpToBin writes them, after every picture-compatible
        // field.
        m.lDuration         = BinFileHelper.ReadLong(fisBackupFileList);
        m.nThumbWidth       = BinFileHelper.ReadInt(fisBackupFileList);
        m.nThumbHeight      = BinFileHelper.ReadInt(fisBackupFileList);

        return;
    }

}
