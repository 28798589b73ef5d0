/*
 * Reads home-screen layout from a launcher that keeps its state as gzipped XML files instead of a
 * database. OpenLauncherData must run first. Through a root shell it copies the launcher's files
 * directory into m_strLauncherDBPath and gunzips the three archives there. It then builds an
 * XmlSonyGet over the unpacked desktop, infogroups and stage XML files and caches two UUID maps
 * from it. QueryScreenParaData, QueryAppInfo and QueryFolderInfo all read through that same
 * m_XMLGetter and those maps, so they depend on OpenLauncherData having succeeded.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl;

import android.content.Context;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.LauncherGet;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.util.List;
import java.util.Map;

public class RomSonyGet extends LauncherGet
{

    /**
     * Fully qualified class names handed to the XML getter; LOCATION_TAG is passed with the flags
     * cellx and celly to read the grid size in QueryScreenParaData.
     */
    public static class SonyXmlTag {
        public static final String		LOCATION_TAG		= "com.sonyericsson.home.layer.desktop.DesktopRect";
        public static final String		ACTIVITY_TAG		= "com.sonyericsson.home.data.ActivityInfo";
        public static final String      SHORTCUT_TAG        = "com.sonyericsson.home.data.ShortcutInfo";
        public static final String 		INFOGROUP_TAG		= "com.sonyericsson.home.data.InfoGroup";
        public static final String		VALUE_OBJECT		= "com.sonyericsson.storage.externalfactories.ValueObject";
    }

    /**
     * Created in OpenLauncherData over the unpacked XML files; every query method reads through
     * it.
     */
    private XmlSonyGet											m_XMLGetter;
    /**
     * UUID map taken from desktop.xml; passed to both the app parser and the folder parser.
     */
    private Map< String , Object >								m_mapNormalUUID;
    /**
     * UUID map taken from stage.xml; passed alongside m_mapNormalUUID to both parsers.
     */
    private Map< String , Object >							    m_mapBelowUUID;

    public RomSonyGet( Context context , String strLauncherDBPath, String strBusyBoxPath )
    {
        super( context , strLauncherDBPath , strBusyBoxPath );
        // m_listBelowFolderID is inherited and created here so QueryAppInfo can hand a list to
        // parsexmlAppLocation.
        m_listBelowFolderID = new ArrayListEx<>();
    }

    @Override
    public String GetDbName(){
        // No database name, since this launcher's data is read from XML files through m_XMLGetter.
        return null;
    }

    //合并执行命令函数
    private boolean StringBuilderCmd(String cmd_desktop_xml_gzip,String cmd_infogroups_xml_gzip,String cmd_stage_xml_gzip){
        // Joins the three gunzip commands with newlines so a single root shell call runs them all;
        // returns true only when that call yields 0.
        StringBuilder stringBuilder = new StringBuilder(cmd_desktop_xml_gzip);
        stringBuilder.append( "\n" );
        stringBuilder.append(cmd_infogroups_xml_gzip);
        stringBuilder.append( "\n" );
        stringBuilder.append(cmd_stage_xml_gzip);
        return Util.ExeShellCmdByRootForValue(stringBuilder.toString()) == 0;
    }

    //拷贝解压xml数据库
    @Override
    public void OpenLauncherData() throws Exception
    {
        //入口库名称
        String if_name_desktop_xml = m_strLauncherDBPath + "files/desktop.xml";
        String if_name_infogroups_xml = m_strLauncherDBPath + "files/infogroups.xml";
        String if_name_stage_xml = m_strLauncherDBPath + "files/stage.xml"; 
        //拼接gzip压缩文件
        String desktop_xml_gzip = m_strLauncherDBPath + "files/desktop.xml.gz";
        String infogroups_xml_gzip = m_strLauncherDBPath + "files/infogroups.xml.gz";
        String stage_xml_gzip = m_strLauncherDBPath + "files/stage.xml.gz";
        //当前桌面包名获取
        String launcherPackageName = Helper.GetCurLauncherPackageName(m_Context);

        // busybox gunzip replaces each .gz archive with a file of the same name minus .gz, which
        // are the paths held in the if_name_ strings.
        String cmd_desktop_xml_gzip = m_strBusyBoxPath + " gunzip " + desktop_xml_gzip;
        String cmd_infogroups_xml_gzip = m_strBusyBoxPath + " gunzip " + infogroups_xml_gzip;
        String cmd_stage_xml_gzip = m_strBusyBoxPath + " gunzip " + stage_xml_gzip;
        
        // Recursive forced copy of the current launcher's files directory, archives included, into
        // m_strLauncherDBPath; the package name comes from Helper.GetCurLauncherPackageName.
        String cp_desktop_xml = m_strBusyBoxPath + " cp -rf /data/data/" + launcherPackageName + "/files/ " + m_strLauncherDBPath;

        // Earlier unpacked XML files are removed first, because gunzip does not overwrite an
        // existing output file without -f.
        LauncherCommon.DeleteFile( if_name_desktop_xml );
        LauncherCommon.DeleteFile( if_name_infogroups_xml );
        LauncherCommon.DeleteFile( if_name_stage_xml );
        
        //拷贝文档
        if( Util.ExeShellCmdByRootForValue( cp_desktop_xml ) != 0 )
        {
            // A non-zero shell result aborts with a bare Exception, leaving m_XMLGetter and both
            // maps unset.
            throw new Exception();
        }

        //解压
        if( !StringBuilderCmd( cmd_desktop_xml_gzip , cmd_infogroups_xml_gzip , cmd_stage_xml_gzip ) )
            throw new Exception();

        // The getter and both maps are built only after the copy and the unpacking have both
        // returned 0.
        m_XMLGetter = new XmlSonyGet( m_Context ,if_name_desktop_xml , if_name_infogroups_xml , if_name_stage_xml);
        m_mapNormalUUID = m_XMLGetter.getuuidMapFromDesktopXml();
        m_mapBelowUUID  = m_XMLGetter.getuuidMapFromStageXml();

    }

    //查询屏幕配置数据
    @Override
    public void QueryScreenParaData()
    {
        String xflag = "cellx";
        String yflag = "celly";
        Lg.i("SONY ROM");
        // The screen count is fixed at 5 rather than read from the XML, so m_arrScreenValue
        // becomes {0,1,2,3,4}.
        m_nScreenCount = 5;
        m_arrScreenValue = new int[m_nScreenCount];
        for( int i = 0 ; i < m_arrScreenValue.length ; i++ )
        {
            m_arrScreenValue[i] = i;
        }
        // Both grid dimensions come from LOCATION_TAG elements, selected by the cellx and celly
        // flags.
        m_nCellXCount = m_XMLGetter.parseXmlCellXY( xflag , SonyXmlTag.LOCATION_TAG );                                          //横向
        m_nCellYCount = m_XMLGetter.parseXmlCellXY( yflag , SonyXmlTag.LOCATION_TAG );

        // Floors each dimension at 4: for example, a parsed 3 becomes 4 and a parsed 5 stays 5.
        if( m_nCellXCount < 4 ) m_nCellXCount = 4;                                                                              //默认值
        if( m_nCellYCount < 4 ) m_nCellYCount = 4;

        Lg.d( "screenCount=" + m_nScreenCount );
        for( int i = 0 ; i < m_arrScreenValue.length ; i++ )
        {
            Lg.d( "screenValue[" + i + "]=" + m_arrScreenValue[i] );
        }
        Lg.d( "cellXCount=" + m_nCellXCount );
        Lg.d( "cellYCount=" + m_nCellYCount );

    }

    //返回APP信息
    @Override
    public List <DesktopCommon.DesktopAppInfo> QueryAppInfo( int[] arrQueryScreenValue , boolean bIsSkipSysApp )
    {
        List <DesktopCommon.DesktopAppInfo> listAppInfo = null;
        // Delegates entirely to the getter, passing both UUID maps, m_listBelowFolderID, the
        // caller's screen filter and the system-app flag.
        listAppInfo = m_XMLGetter.parsexmlAppLocation( m_mapNormalUUID  , m_mapBelowUUID , m_listBelowFolderID , arrQueryScreenValue , bIsSkipSysApp );

        return listAppInfo;
    }

    //返回分组路径信息
    @Override
    public List <DesktopCommon.DesktopFolderInfo> QueryFolderInfo( int[] arrQueryScreenValue )
    {
        List <DesktopCommon.DesktopFolderInfo> listFolderInfo = null;

        // Folder layout comes from infogroups parsing; unlike QueryAppInfo, no below-folder list
        // or system-app flag is passed.
        listFolderInfo = m_XMLGetter.parseInfogroupxmlFolderLocation( m_mapNormalUUID , m_mapBelowUUID , arrQueryScreenValue );

        return listFolderInfo;
    }
}
