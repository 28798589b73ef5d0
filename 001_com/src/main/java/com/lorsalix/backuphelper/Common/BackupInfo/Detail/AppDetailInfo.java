/*
 * Describes one backed-up application and moves it between memory and two stored forms. It adds
 * name, package, version, an icon record and a data-file record to the base file fields. DumpToXML
 * and LoadFromXML write and read attributes of the current XML element, while DumpToBin and
 * LoadFromBin write and read a fixed run of untagged fields on a file stream, so each Dump and
 * Load pair must keep the same order. The loaders take the stored file's version code and skip
 * fields that older versions lack. copyFrom and clone build fresh copies of the nested icon and
 * data records, and s_CmpByPkgName sorts entries by package name.
 */
package com.lorsalix.backuphelper.Common.BackupInfo.Detail;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

//
// 应用的详细描述信息
//
public class AppDetailInfo extends BaseDetailInfo
{
    public String                       strAppName;             ///< 应用名称
    public String                       strPackageName;         ///< 应用包名
    public String                       strVersion;             ///< 版本
    public int                          nVersionCode;           ///< 版本号
    /**
     * Starts as an empty record. The loaders set it to null when the file version has no icon
     * fields, or, in the binary form, when any icon value read is zero.
     */
    public AppIconDetailInfo            iconInfo;               ///< 图标
    /**
     * Only its path and size are stored. In the binary form, a null path read back replaces the
     * whole record with null.
     */
    public BaseDetailInfo               dataInfo;               ///< 数据文件


    /**
     * One shared instance serves every sort, because the comparator keeps no state.
     */
    public static AppDetailInfoComparatorByPkgName  s_CmpByPkgName  = new AppDetailInfoComparatorByPkgName();

    /**
     * Every field starts non-null, so the loaders can fill iconInfo and dataInfo in place. The
     * strings start empty rather than null.
     */
    public AppDetailInfo()
    {
        strAppName      = new String();
        strPackageName  = new String();
        strVersion      = new String();
        nVersionCode    = 0;
        iconInfo        = new AppIconDetailInfo();
        dataInfo        = new BaseDetailInfo();
    }


    //
    //                      复制方法组
    //
    //----------------------------------------------------
    @Override
    public boolean copyFrom(Copyable _parent)
    {
        // Throws ClassCastException when given anything other than an AppDetailInfo.
        AppDetailInfo parent = (AppDetailInfo)_parent;

        // The base copy sets path, size, share flag and MD5 first. The lines below then add the
        // app-specific fields.
        super.copyFrom(_parent);

        strRemotePathFileName = parent.strRemotePathFileName;
        lFileSize             = parent.lFileSize;
        strAppName            = parent.strAppName;
        strPackageName        = parent.strPackageName;
        strVersion            = parent.strVersion;
        nVersionCode          = parent.nVersionCode;
        // Nested records are cloned, not shared, so later changes to the copy's icon or data leave
        // the source untouched. A null record stays null.
        if( parent.iconInfo == null )
            iconInfo = null;
        else
            iconInfo              = parent.iconInfo.clone();
        if( parent.dataInfo == null )
            dataInfo = null;
        else
            dataInfo              = parent.dataInfo.clone();
        return true;
    }

    @Override
    public AppDetailInfo clone()
    {
        // Building the copy through copyFrom means clone and copyFrom always copy the same fields.
        AppDetailInfo temp = new AppDetailInfo();
        temp.copyFrom( this );
        return temp;
    }
    //----------------------------------------------------


    //
    //                      转存XML方法组
    //
    //----------------------------------------------------
    public static void DumpToXML( XmlSerializer serializer, AppDetailInfo info ) throws IOException
    {
        // XmlSerializer only accepts attributes right after a startTag, so this must be called
        // after the caller opens the element, and the caller also ends it.
        serializer.attribute( null, "File", info.strRemotePathFileName );
        serializer.attribute( null, "Size", String.valueOf(info.lFileSize) );

        // The MD5 attribute is left out when md5 is unknown. LoadFromXML then leaves md5 as it
        // was.
        if( info.md5 != null )
        {
            serializer.attribute(null, "MD5", info.md5.toString());
        }

        serializer.attribute( null, "Share", String.valueOf(info.bShareStorage) );

        // A null string is written as the literal text null. LoadFromXML turns that text back into
        // null for name, package, version and data path.
        serializer.attribute( null, "Name", ( info.strAppName == null ? "null" : info.strAppName ) );
        serializer.attribute( null, "PkgName", ( info.strPackageName == null ? "null" : info.strPackageName ) );
        serializer.attribute( null, "VerName", ( info.strVersion == null ? "null" : info.strVersion ) );
        serializer.attribute( null, "VerCode", String.valueOf(info.nVersionCode) );
        // Data and icon records are flattened into attributes. A missing record writes null for
        // the path and 0 for each size or dimension.
        serializer.attribute( null, "DataFile", ( info.dataInfo == null || info.dataInfo.strRemotePathFileName == null ? "null" : info.dataInfo.strRemotePathFileName ) );
        serializer.attribute( null, "DataSize", ( info.dataInfo == null ? "0" : String.valueOf(info.dataInfo.lFileSize) ) );

        serializer.attribute( null, "IconWidth", ( info.iconInfo == null ? "0" : String.valueOf(info.iconInfo.nWidth) ) );
        serializer.attribute( null, "IconHeight", ( info.iconInfo == null ? "0" : String.valueOf(info.iconInfo.nHeight) ) );
        serializer.attribute( null, "IconSize", ( info.iconInfo == null ? "0" : String.valueOf(info.iconInfo.lFileSize) ) );
    }
    //----------------------------------------------------


    //
    //                      从XML载入方法组
    //
    //----------------------------------------------------
    public static void LoadFromXML( XmlPullParser parser, AppDetailInfo info, int nVersionCode )
    {
        // nVersionCode is the version of the XML file being read, not the app's version code.
        // Attributes come from the parser's current start tag.
        info.strRemotePathFileName = parser.getAttributeValue("","File");
        // A missing or non-numeric Size makes Long.parseLong throw NumberFormatException, which
        // reaches the caller unchanged.
        info.lFileSize             = Long.parseLong(parser.getAttributeValue("", "Size"));

        // 读取MD5

        String strMD5 = parser.getAttributeValue("", "MD5");
        // Only a non-empty MD5 attribute creates a new AlgoMD5. Otherwise md5 keeps whatever value
        // it had before.
        if( !AlgoString.isEmpty(strMD5) )
        {
            info.md5 = new AlgoMD5();
            info.md5.fromString( strMD5 );
        }

        // 读取完MD5

        // 读取是否是云盘共享上传

        if( nVersionCode >= XMLFile.VERSION_CODE_SHARE_STORAGE )
        {
            // Files older than XML version 4 have no Share attribute, so for them bShareStorage
            // keeps its earlier value.
            info.bShareStorage = Boolean.parseBoolean(parser.getAttributeValue("", "Share"));
        }

        // 读取完是否是云盘共享上传

        info.strAppName     = parser.getAttributeValue( "", "Name" );
        // Undoes the literal null marker that DumpToXML writes.
        if( info.strAppName.equals("null")) info.strAppName = null;
        info.strPackageName          = parser.getAttributeValue( "", "PkgName" );
        if( info.strPackageName.equals("null"))info.strPackageName = null;
        info.strVersion              = parser.getAttributeValue( "", "VerName" );
        if( info.strVersion.equals("null"))info.strVersion = null;
        info.nVersionCode            = Integer.parseInt(parser.getAttributeValue("", "VerCode"));
        // Writes into the existing dataInfo record, so dataInfo must be non-null on entry, as the
        // constructor leaves it.
        info.dataInfo.strRemotePathFileName  = parser.getAttributeValue( "", "DataFile" );
        if( info.dataInfo.strRemotePathFileName.equals("null"))info.dataInfo.strRemotePathFileName = null;
        info.dataInfo.lFileSize              = Long.valueOf(parser.getAttributeValue("", "DataSize"));

        // Icon attributes exist from XML version 3 on, and for older files the icon record is
        // dropped. From version 3 on, the values fill the existing record even when they are zero,
        // so an icon dumped as missing loads back as a record of zeros.
        if( nVersionCode >= XMLFile.VERSION_CODE_ADD_APP_ICON )
        {
            info.iconInfo.nWidth              = Integer.parseInt( parser.getAttributeValue("", "IconWidth" ));
            info.iconInfo.nHeight             = Integer.parseInt( parser.getAttributeValue("", "IconHeight") );
            info.iconInfo.lFileSize           = Long.parseLong( parser.getAttributeValue("", "IconSize") );
        }
        else
            info.iconInfo = null;
    }
    //----------------------------------------------------


    //
    //                      转存二进制方法组
    //
    //----------------------------------------------------
    public static void DumpToBin( FileOutputStream fos, AppDetailInfo info ) throws IOException
    {
        // Fields are written in a fixed order with no tags, so LoadFromBin must read them in
        // exactly this order. The share flag is always written, which matches BinFile version 4.
        BinFileHelper.WriteString( fos, info.strRemotePathFileName );
        BinFileHelper.WriteLong( fos, info.lFileSize );
        BinFileHelper.WriteMD5( fos, info.md5 );
        BinFileHelper.WriteBoolean( fos, info.bShareStorage );
        BinFileHelper.WriteString( fos, info.strAppName );
        BinFileHelper.WriteString( fos, info.strPackageName );
        BinFileHelper.WriteString( fos, info.strVersion );
        BinFileHelper.WriteInt( fos, info.nVersionCode );

        // A missing data record is written as a null path and a zero size. LoadFromBin drops the
        // record whenever the path it reads is null.
        if( info.dataInfo == null )
        {
            BinFileHelper.WriteString( fos, null );
            BinFileHelper.WriteLong( fos, 0L );
        }
        else
        {
            BinFileHelper.WriteString(fos, info.dataInfo.strRemotePathFileName);
            BinFileHelper.WriteLong(fos, info.dataInfo.lFileSize);
        }

        // A missing icon is written as three zeros, which LoadFromBin reads back as no icon.
        if( info.iconInfo == null )
        {
            BinFileHelper.WriteInt( fos, 0 );
            BinFileHelper.WriteInt( fos, 0 );
            BinFileHelper.WriteLong( fos, 0L );
        }
        else
        {
            BinFileHelper.WriteInt( fos, info.iconInfo.nWidth );
            BinFileHelper.WriteInt( fos, info.iconInfo.nHeight );
            BinFileHelper.WriteLong( fos, info.iconInfo.lFileSize );
        }
    }
    //----------------------------------------------------


    //
    //                      从二进制文件载入方法组
    //
    //----------------------------------------------------
    public static void LoadFromBin( FileInputStream fis, AppDetailInfo info, int nVersionCode ) throws IOException
    {
        // nVersionCode is the binary file's version. Only the share flag depends on it, and the
        // flag is read from version 4 on.
        info.strRemotePathFileName             = BinFileHelper.ReadString(fis);
        info.lFileSize                         = BinFileHelper.ReadLong(fis);
        info.md5                               = BinFileHelper.ReadMD5(fis);

        if( nVersionCode >= BinFile.VERSION_CODE_SHARE_STORAGE )
        {
            info.bShareStorage = BinFileHelper.ReadBoolean(fis);
        }

        info.strAppName                        = BinFileHelper.ReadString(fis);
        info.strPackageName                    = BinFileHelper.ReadString(fis);
        info.strVersion                        = BinFileHelper.ReadString(fis);
        info.nVersionCode                      = BinFileHelper.ReadInt(fis);

        // Path and size are read into locals first, so both are taken from the stream even when
        // the record is then dropped.
        String strDataPathFileName = BinFileHelper.ReadString(fis);
        long   lDataSize           = BinFileHelper.ReadLong(fis);
        if( strDataPathFileName == null )
        {
            info.dataInfo = null;
        }
        else
        {
            // Fills the existing record, so dataInfo must be non-null on entry.
            info.dataInfo.strRemotePathFileName = strDataPathFileName;
            info.dataInfo.lFileSize             = lDataSize;
        }

        int    nIconWidth    = BinFileHelper.ReadInt(fis);
        int    nIconHeight   = BinFileHelper.ReadInt(fis);
        long   lIconSize     = BinFileHelper.ReadLong(fis);
        // One zero is enough to drop the icon: for example, a width of 48, a height of 48 and a
        // size of 0 gives a null iconInfo.
        if( nIconWidth == 0 || nIconHeight == 0 || lIconSize == 0 )
        {
            info.iconInfo = null;
        }
        else
        {
            info.iconInfo.nWidth        = nIconWidth;
            info.iconInfo.nHeight       = nIconHeight;
            info.iconInfo.lFileSize     = lIconSize;
        }
    }
    //----------------------------------------------------


    public class AppIconDetailInfo extends BaseDetailInfo
    {
        public int                      nWidth;                 ///< 图标宽度
        public int                      nHeight;                ///< 图标高度

        public AppIconDetailInfo()
        {
            nWidth          = 0;
            nHeight         = 0;
        }


        //
        //                      复制方法组
        //
        //----------------------------------------------------
        @Override
        public boolean copyFrom( Copyable _parent )
        {
            AppIconDetailInfo parent = (AppIconDetailInfo)_parent;

            // The base copy supplies path, size, share flag and MD5 before the two dimensions are
            // copied.
            super.copyFrom(_parent);

            nWidth = parent.nWidth;
            nHeight = parent.nHeight;
            return true;
        }

        @Override
        public AppIconDetailInfo clone()
        {
            // This is an inner, non-static class, so the new record is created with the same
            // enclosing AppDetailInfo as this one.
            AppIconDetailInfo temp = new AppIconDetailInfo();
            temp.copyFrom( this );
            return temp;
        }
        //----------------------------------------------------
    }


    /**
     * Sorts null elements first, then null package names, and two nulls compare equal. Non-null
     * names use String.compareTo, which is case-sensitive, so "Com.x" sorts before "com.a".
     */
    public static class  AppDetailInfoComparatorByPkgName implements Comparator<AppDetailInfo>
    {
        @Override
        public int compare( AppDetailInfo elem1, AppDetailInfo elem2 )
        {
            // When both elements are null, the code skips to the final return 0.
            if( elem1 != null || elem2 != null )
            {
                if( elem1 == null && elem2 != null )
                    return -1;
                if( elem1 != null && elem2 == null )
                    return 1;
                // When both package names are null, the code also reaches the final return 0.
                if( elem1.strPackageName != null || elem2.strPackageName != null )
                {
                    if( elem1.strPackageName == null && elem2.strPackageName != null )
                        return -1;
                    if( elem1.strPackageName != null && elem2.strPackageName == null )
                        return 1;
                    return elem1.strPackageName.compareTo( elem2.strPackageName );
                }
            }
            return 0;
        }
    }
}
