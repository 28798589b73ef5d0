/*
 * Holds the details kept for one backed-up picture (file name, GPS latitude and longitude text, a
 * time value, and pixel width and height) on top of the fields inherited from BaseDetailInfo. It
 * moves them between three forms: another object (copyFrom and Clone), XML attributes, and a
 * binary stream. Each Dump and Load pair must handle the same fields in the same order, because
 * the binary form has no tags and each value is found only by its position.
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

public class PictureDetailInfo extends BaseDetailInfo {


    public String strFileName       = new String();                 // 图片文件名

    public String strGPSLatitude    = new String();                 // 纬度
    public String strGPSLongitude   = new String();                 // 经度
    public long   lTime             = 0;


    public int              nWidth;     // 图片宽度
    public int              nHeight;    // 图片高度



    @Override
    public boolean copyFrom(Copyable rFrom)
    {
        // The cast comes before super.copyFrom, so passing anything other than a PictureDetailInfo
        // throws ClassCastException before any field of this object changes.
        PictureDetailInfo src = (PictureDetailInfo)rFrom;
        super.copyFrom(rFrom);

        // Strings are immutable, so sharing the references with src is enough, and neither copy
        // can change the other's text.
        strFileName     = src.strFileName;

        strGPSLatitude  = src.strGPSLatitude;
        strGPSLongitude = src.strGPSLongitude;
        lTime           = src.lTime;

        nWidth          = src.nWidth;
        nHeight         = src.nHeight;

        return true;
    }

    public PictureDetailInfo Clone()
    {
        PictureDetailInfo temp = new PictureDetailInfo();
        // Goes through copyFrom, so the base class copies the inherited fields along with the
        // picture fields; the boolean result is not checked.
        temp.copyFrom(this);

        return temp;
    }

    static public void DumpToXML( XmlSerializer serializer, PictureDetailInfo m ) throws IOException
    {
        // Adds attributes only, onto an element the caller has opened and will close; numbers and
        // flags become text through String.valueOf.
        serializer.attribute(null, "File",      m.strRemotePathFileName);
        serializer.attribute(null, "Size",      String.valueOf(m.lFileSize));
        // The MD5 attribute is left out when there is no hash.
        if( m.md5 != null )
            serializer.attribute(null, "MD5",   m.md5.toString());
        serializer.attribute(null, "Share",     String.valueOf(m.bShareStorage));
        serializer.attribute(null, "Name",      m.strFileName);
        serializer.attribute(null, "Latitude",  m.strGPSLatitude);
        serializer.attribute(null, "Longitude", m.strGPSLongitude);
        serializer.attribute(null, "Time",      String.valueOf(m.lTime));
        serializer.attribute(null, "Width",     String.valueOf(m.nWidth));
        serializer.attribute(null, "Height",    String.valueOf(m.nHeight));
    }

    static public void LoadFromXML( XmlPullParser xmlPullParser, PictureDetailInfo m, int nVersionCode )
    {
        m.strRemotePathFileName = xmlPullParser.getAttributeValue("", "File");
        // Long.valueOf and Integer.valueOf throw NumberFormatException on a missing attribute, so
        // Size, Time, Width and Height must be present, while a missing string attribute just
        // yields null.
        m.lFileSize = Long.valueOf(xmlPullParser.getAttributeValue("", "Size"));

        String strMD5 = xmlPullParser.getAttributeValue("", "MD5");
        // When AlgoString.isEmpty reports the MD5 text empty, m.md5 is not touched and keeps
        // whatever it held before the call.
        if( !AlgoString.isEmpty(strMD5) ) {
            m.md5 = new AlgoMD5();
            m.md5.fromString(strMD5);
        }

        // For format versions below 4 no Share value is read, so bShareStorage keeps its prior
        // value in m.
        if( nVersionCode >= 4 )
            m.bShareStorage         = Boolean.parseBoolean(xmlPullParser.getAttributeValue("", "Share"));

        m.strFileName       = xmlPullParser.getAttributeValue("", "Name");
        m.strGPSLatitude    = xmlPullParser.getAttributeValue("", "Latitude");
        m.strGPSLongitude   = xmlPullParser.getAttributeValue("", "Longitude");
        m.lTime             = Long.valueOf(xmlPullParser.getAttributeValue("", "Time"));
        m.nWidth            = Integer.valueOf(xmlPullParser.getAttributeValue("", "Width"));
        m.nHeight           = Integer.valueOf(xmlPullParser.getAttributeValue("", "Height"));

        return;
    }

    static public void DumpToBin( FileOutputStream fosBackupFileList, PictureDetailInfo m ) throws IOException
    {
        // This write order defines the binary layout, and LoadFromBin must read the same types in
        // the same order or every later value is misread.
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

        return;
    }

    static public void LoadFromBin( FileInputStream fisBackupFileList, PictureDetailInfo m, int nVersionCode ) throws IOException
    {
        m.strRemotePathFileName = BinFileHelper.ReadString(fisBackupFileList);
        m.lFileSize = BinFileHelper.ReadLong(fisBackupFileList);
        m.md5 = BinFileHelper.ReadMD5(fisBackupFileList);
        // The boolean is read only from version 4 streams on; for older streams, the next read
        // starts directly at the file name.
        if( nVersionCode >= 4 )
            m.bShareStorage = BinFileHelper.ReadBoolean(fisBackupFileList);

        m.strFileName       = BinFileHelper.ReadString(fisBackupFileList);
        m.strGPSLatitude    = BinFileHelper.ReadString(fisBackupFileList);
        m.strGPSLongitude   = BinFileHelper.ReadString(fisBackupFileList);
        m.lTime             = BinFileHelper.ReadLong(fisBackupFileList);
        m.nWidth            = BinFileHelper.ReadInt(fisBackupFileList);
        m.nHeight           = BinFileHelper.ReadInt(fisBackupFileList);

        return;
    }
    
}
