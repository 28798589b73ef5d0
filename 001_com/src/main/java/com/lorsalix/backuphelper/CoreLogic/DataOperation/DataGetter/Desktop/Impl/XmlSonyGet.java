/*
 * Reads a launcher's saved home-screen layout from three XML files (desktop, info-group and stage)
 * and turns it into DesktopAppInfo and DesktopFolderInfo records. It also builds uuid-to-number
 * maps. The uuid maps come from getuuidMapFromDesktopXml and getuuidMapFromStageXml, and the two
 * public layout parsers take them as input. parsexmlAppLocation and
 * parseInfogroupxmlFolderLocation scan the desktop file and then hand their list to the matching
 * stage parser, which appends to it. Folder contents are not nested in the layout files; they are
 * found by re-reading the info-group file for each folder uuid. Each read uses a pull parser and
 * the shared stream field, and logs parse errors instead of throwing. The app parsers also ask the
 * package manager for each package's version and system flag, so they can drop system apps when
 * asked.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.Impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.LauncherCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataGetter.Desktop.LauncherGet;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds three file paths and a package manager for the object's lifetime; a path is not used until
 * a method reads it. A wrong path therefore shows up only as a logged exception and, depending on
 * the method, a result of 1, an empty list or map, or null.
 */
public class XmlSonyGet {

    private Context             m_Context;
    /**
     * Path of the desktop layout XML, read by parseXmlCellXY, parsexmlAppLocation,
     * parseInfogroupxmlFolderLocation and getuuidMapFromDesktopXml.
     */
    private String              m_strDesktopXmlPath;
    /**
     * Path of the info-group XML, read only by the two readers that list a single folder's
     * members.
     */
    private String              m_strInfoGroupsXmlPath;
    /**
     * Path of the stage XML, read by the two stage parsers and by getuuidMapFromStageXml.
     */
    private String              m_strStageXmlPath;
    private PackageManager      m_PackageMgr;
    /**
     * Shared by every parse method: each stores the stream it opens here, so the field refers to
     * the most recently opened file. The info-group readers reset it to null before opening, so a
     * failed open leaves nothing for their finally blocks to close.
     */
    private FileInputStream     m_InStream;

    //Constructor
    public XmlSonyGet( Context Context, String strDesktopXmlPath, String strInfoGroupsXmlPath, String strStageXmlPath )
    {
        m_Context               = Context;
        m_strDesktopXmlPath     = strDesktopXmlPath;
        m_strInfoGroupsXmlPath  = strInfoGroupsXmlPath;
        m_strStageXmlPath       = strStageXmlPath;
        // The context must be non-null, since getPackageManager is called on it here; the manager
        // is cached for the version and system-flag lookups in the app parsers.
        m_PackageMgr            = m_Context.getPackageManager();
    }

    /**
     * Scans the desktop XML for every start tag named locationTag and returns one more than the
     * largest integer in its xyflag attribute, turning a highest zero-based cell index into a
     * count. For example, tags with cellx values 0, 3 and 2 give 3 + 1 = 4. With no matching tag,
     * or if the file cannot be opened, the result is 0 + 1 = 1.
     */
    public int parseXmlCellXY( String xyflag, String locationTag )
    {
        // Starts at 0, so negative attribute values never bring the result below 1.
        int CellXY   = 0;
        int temp = 0;
        // 获得XML解析引擎实例
        XmlPullParser parser = Xml.newPullParser();

        File file = new File( m_strDesktopXmlPath );
        try
        {
            // The stream is kept in the shared field so the finally block below can close it.
            m_InStream = new FileInputStream( file );
            // Every parser in this class reads its file as UTF-8.
            parser.setInput( m_InStream, "UTF-8" );
            int event = parser.getEventType();
            // Each turn handles one parser event and then advances. Only START_TAG events are
            // examined; text and end tags fall through the switch.
            while ( event != XmlPullParser.END_DOCUMENT )
            { // 如果事件类型不是文档结束
                switch ( event )
                {
                    case XmlPullParser.START_TAG: // 如果事件类型是开始标签
                        // 获得开始标签的名称
                        String desklocation = parser.getName();
                        if ( locationTag.equals( desklocation ) )
                        {
                            for( int i=0; i<parser.getAttributeCount(); i++ )
                            {
                                if ( parser.getAttributeName(i).equals( xyflag ) )
                                {
                                    // parseInt throws on a non-numeric value. The exception leaves
                                    // the loop and is caught below, so the maximum reached so far
                                    // is still returned plus one.
                                    temp = Integer.parseInt( parser.getAttributeValue( i ) );
                                    if ( CellXY < temp )
                                    {
                                        CellXY = temp;
                                    }
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }// 如果XML没有结束，则进一步执行
        }
        catch ( Exception e )
        {
            // Errors are only logged; the method still returns a value built from what was read
            // before the failure.
            Lg.e( e );
        }
        finally
        {
            if ( m_InStream != null )
            {
                try
                {
                    m_InStream.close();
                }
                catch ( IOException e )
                {
                    Lg.e( e );
                }
            }
        }

        return CellXY+1;
    }

    /**
     * Collects the package names of the items inside one info group, reading the info-group XML in
     * document order. A java.lang.String tag whose string attribute equals uuidValue opens the
     * group. Each following ActivityInfo adds its packagename, and each ShortcutInfo adds the
     * package taken from its intent. The next java.lang.String tag ends the group. Returns an
     * empty list if the uuid never appears or the file cannot be read, and the entries gathered so
     * far if parsing fails midway.
     */
    private List<String> getPackagenameFrominfogroupXml( String uuidValue )
    {
        String uuid = null;
        List<String> temp = new ArrayListEx<String>();
        boolean flag        = false;
        // 获得XML解析引擎实例
        XmlPullParser parser = Xml.newPullParser();

        File file = new File( m_strInfoGroupsXmlPath );
        m_InStream = null;
        try
        {
            m_InStream = new FileInputStream( file );
            parser.setInput( m_InStream, "UTF-8" );

            int event = parser.getEventType();
            while ( event != XmlPullParser.END_DOCUMENT )
            { // 如果事件类型不是文档结束
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                        // The comparison uses this fixed tag name; java.lang.String tags act as
                        // the markers between groups.
                        uuid = "java.lang.String";
                        if( uuid.equals(  parser.getName() )  )
                        {
                            // A second marker after the match closes the group. Returning here
                            // skips the rest of the file, and the finally block still closes the
                            // stream. Because this check runs before the attribute test, the
                            // matching marker itself never ends the group.
                            if ( true == flag )
                            {
                                return temp;
                            }

                            for( int i=0; i<parser.getAttributeCount(); i++ )
                            {
                                // A marker with a different string leaves flag unchanged, so items
                                // before the matching marker are ignored.
                                if ( parser.getAttributeName(i).equals( "string" ) && parser.getAttributeValue(i).equals(uuidValue) )
                                {
                                    flag = true;
                                }
                            }
                        }

                        // Each matching attribute adds one entry, so the list order follows the
                        // document order of the group's items.
                        if ( "com.sonyericsson.home.data.ActivityInfo".equals( parser.getName() ) && flag == true )
                        {
                            for( int j=0; j<parser.getAttributeCount(); j++ )
                            {
                                if ( parser.getAttributeName(j).equals( "packagename" ) )
                                {
                                    temp.add( parser.getAttributeValue(j) );
                                }
                            }
                        }

                        if ( "com.sonyericsson.home.data.ShortcutInfo".equals( parser.getName() ) && flag == true )
                        {
                            for( int j=0; j<parser.getAttributeCount(); j++ )
                            {
                                if ( parser.getAttributeName(j).equals( "intent" ) )
                                {
                                    String intentStr = parser.getAttributeValue(j);
                                    // For shortcuts the package comes from the intent text via
                                    // LauncherCommon.SplitPackageName rather than from an
                                    // attribute.
                                    temp.add( LauncherCommon.SplitPackageName(intentStr) );
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        }
        catch ( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            if ( m_InStream != null )
            {
                try
                {
                    m_InStream.close();
                }
                catch ( IOException e )
                {
                    Lg.e( e );
                }
            }
        }

        return temp;
    }

    /**
     * Same walk as getPackagenameFrominfogroupXml, with the same group boundaries and tag order.
     * Instead of packages it collects each ActivityInfo name attribute and the activity split from
     * each ShortcutInfo intent. The folder parsers read both lists for one uuid and pair them by
     * index m, which relies on both walks visiting the same tags and adding one entry per item.
     */
    private List<String> getActivitynameFrominfogroupXml( String uuidValue )
    {
        String uuid = null;
        List<String> temp =  new ArrayListEx<String>();
        boolean flag = false;
        // 获得XML解析引擎实例
        XmlPullParser parser = Xml.newPullParser();

        File file = new File( m_strInfoGroupsXmlPath );
        m_InStream = null;
        try
        {
            m_InStream = new FileInputStream( file );
            parser.setInput( m_InStream, "UTF-8" );

            int event = parser.getEventType();
            while ( event != XmlPullParser.END_DOCUMENT )
            { // 如果事件类型不是文档结束
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                        uuid = "java.lang.String";
                        if( uuid.equals(  parser.getName() )  )
                        {
                            if ( true == flag )
                            {
                                // Ends the group at the next marker exactly as the package reader
                                // does, so both lists stop at the same tag.
                                return temp;
                            }

                            for( int i=0; i<parser.getAttributeCount(); i++ )
                            {
                                if ( parser.getAttributeName(i).equals( "string" ) && parser.getAttributeValue(i).equals(uuidValue) )
                                {
                                    flag = true;
                                }
                            }
                        }

                        if ( "com.sonyericsson.home.data.ActivityInfo".equals( parser.getName() ) && flag == true )
                        {
                            for( int j=0; j<parser.getAttributeCount(); j++ )
                            {
                                if ( parser.getAttributeName(j).equals( "name" ) )
                                {
                                    temp.add( parser.getAttributeValue(j) );
                                }
                            }
                        }

                        if ( "com.sonyericsson.home.data.ShortcutInfo".equals( parser.getName() ) && flag == true )
                        {
                            for( int j=0; j<parser.getAttributeCount(); j++ )
                            {
                                if ( parser.getAttributeName(j).equals( "intent" ) )
                                {
                                    String intentStr = parser.getAttributeValue(j);
                                    // LauncherCommon.SplitActivity takes the activity from the
                                    // same intent text that the package reader splits for the
                                    // package.
                                    temp.add( LauncherCommon.SplitActivity(intentStr) );
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        }
        catch ( Exception e )
        {
            Lg.e( e );
        }
        finally
        {
            if ( m_InStream != null )
            {
                try
                {
                    m_InStream.close();
                }
                catch ( IOException e )
                {
                    Lg.e( e );
                }
            }
        }
        return temp;
    }

    /**
     * Builds the app list from the desktop XML and then appends the stage XML's items.
     * mapNormalUUID maps each desktop folder uuid to its container number, and mapBelowUUID and
     * listBelowFolder are passed on to the stage parser. arrScreenValue is used by
     * LauncherCommon.SwapScreenData to translate pane numbers. bIsSkipSysApp drops system apps and
     * packages the package manager cannot find. Returns null when the desktop file does not exist;
     * otherwise it returns whatever the stage parser returns.
     */
    public List<DesktopCommon.DesktopAppInfo> parsexmlAppLocation( Map<String, Object> mapNormalUUID, Map<String, Object> mapBelowUUID, List<Integer> listBelowFolder, int[] arrScreenValue, boolean bIsSkipSysApp )
    {
        String strAppName               = null;
        String strPkgName               = null;
        String strActivityName          = null;
        // Reset before each lookup; EXCEPTION marks a package that the package manager could not
        // find.
        LauncherGet.IS_SYSTEM_APP eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;
        int nParentFolderCtnID          = 0;
        int nCellX                      = 0;
        int nCellY                      = 0;
        int nSpanX                      = 0;
        int nSpanY                      = 0;
        int nScreen                     = 0;
        String strAppVersion            = null;
        List<DesktopCommon.DesktopAppInfo> listAppInfo = new ArrayListEx<DesktopCommon.DesktopAppInfo>();;

        // 获得XML解析引擎实例
        XmlPullParser parser = Xml.newPullParser();

        File file = new File( m_strDesktopXmlPath );
        // A missing desktop file yields null rather than an empty list, and the stage file is then
        // not read at all.
        if ( file.exists() )
        {
            try
            {
                m_InStream = new FileInputStream( file );
                parser.setInput( m_InStream, "UTF-8" );

                int event = parser.getEventType();
                while ( event != XmlPullParser.END_DOCUMENT )
                { // 如果事件类型不是文档结束
                    switch ( event )
                    {
                        case XmlPullParser.START_TAG:
                            // 获得开始标签的名称
                            if ( "com.sonyericsson.home.layer.desktop.DesktopRect".equals( parser.getName() ) )
                            {
                                // A DesktopRect tag only records position and size. The values
                                // stay in the locals and are used by the next ActivityInfo or
                                // ShortcutInfo tag, so a rect must come before its item in the
                                // file. Attributes missing from a rect keep the previous rect's
                                // values.
                                for ( int i = 0; i < parser.getAttributeCount(); i++ )
                                {
                                    if ( parser.getAttributeName(i).equals( "spanx" ) )
                                    {
                                        nSpanX = Integer.parseInt( parser.getAttributeValue( i ) ) ;
                                    }
                                    else if ( parser.getAttributeName( i ).equals( "spany" ) )
                                    {
                                        nSpanY = Integer.parseInt( parser.getAttributeValue( i ) );
                                    }
                                    else if ( parser.getAttributeName( i ).equals( "cellx" ) )
                                    {
                                        nCellX = Integer.parseInt( parser.getAttributeValue( i ) );
                                    }
                                    else if ( parser.getAttributeName( i ).equals( "celly" ) )
                                    {
                                        nCellY = Integer.parseInt( parser.getAttributeValue( i ) );
                                    }
                                    else if ( parser.getAttributeName(i).equals( "pane" ) )
                                    {
                                        nScreen = Integer.parseInt( parser.getAttributeValue( i ) );
                                    }
                                }
                            }

                            if ( "com.sonyericsson.home.data.ActivityInfo".equals( parser.getName() ) )
                            {
                                for ( int j = 0; j < parser.getAttributeCount(); j++ )
                                {
                                    // If an attribute is missing from this tag, the package or
                                    // activity left by the previous item stays in place.
                                    if ( parser.getAttributeName( j ).equals( "packagename" ) )
                                    {
                                        strPkgName = parser.getAttributeValue( j );
                                    }
                                    if ( parser.getAttributeName( j ).equals( "name" ) )
                                    {
                                        strActivityName = parser.getAttributeValue( j );
                                    }
                                }

                                // Version and system flag are reset for each item, so a failed
                                // lookup does not inherit the previous app's values.
                                strAppVersion   = "";
                                eIsSysApp       = LauncherGet.IS_SYSTEM_APP.NO;

                                try
                                {
                                    // With GET_UNINSTALLED_PACKAGES the lookup also covers
                                    // packages removed while keeping their data directory, so
                                    // those still report a version.
                                    PackageInfo tempInfo = m_PackageMgr.getPackageInfo( strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES );

                                    strAppVersion = tempInfo.versionName;
                                    // FLAG_SYSTEM in applicationInfo.flags marks an app installed
                                    // as part of the system image.
                                    if( ( tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                                        eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                                }
                                catch ( PackageManager.NameNotFoundException e )
                                {
                                    Lg.e( e );
                                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                                }

                                // Keeps every item when bIsSkipSysApp is false. When it is true
                                // only NO passes, so both system apps (YES) and unfound packages
                                // (EXCEPTION) are dropped. && binds tighter than ||, so the test
                                // reads as false-or-(true-and-NO).
                                if ( bIsSkipSysApp==false || bIsSkipSysApp == true && eIsSysApp == LauncherGet.IS_SYSTEM_APP.NO )
                                {
                                    strAppName = LauncherCommon.GetAppNameByPackageNameandactivity( m_Context, strPkgName, strActivityName );

                                    DesktopCommon.DesktopAppInfo location   = new DesktopCommon.DesktopAppInfo();
                                    location.strAppName                     = strAppName;
                                    location.strActivityName                = strActivityName;
                                    // -100 marks items placed directly on a desktop pane. Folder
                                    // members instead take their container from mapNormalUUID, and
                                    // stage items use -101.
                                    location.nParentFolderCtnID             = -100;
                                    location.strPkgName                     = strPkgName;
                                    location.strAppVersion                  = strAppVersion;
                                    location.nScreen                        = LauncherCommon.SwapScreenData( nScreen, arrScreenValue );
                                    location.nCellX                         = nCellX;
                                    location.nCellY                         = nCellY;
                                    location.nSpanX                         = nSpanX;
                                    location.nSpanY                         = nSpanY;

                                    Lg.i( "normal appLocation : "
                                            + "appName=>" + location.strAppName
                                            + " container=>" + location.nParentFolderCtnID
                                            + " pkgName=>" + location.strPkgName
                                            + " activity=>" + location.strActivityName
                                            + " screen=>" + location.nScreen
                                            + " cellX=>"  + location.nCellX
                                            + " cellY=>" + location.nCellY );

                                    listAppInfo.add( location );
                                }
                            }

                            if( "com.sonyericsson.home.data.ShortcutInfo".equals( parser.getName() ) )
                            {
                                for( int k=0; k<parser.getAttributeCount(); k++ )
                                {
                                    if ( parser.getAttributeName(k).equals( "intent" ) )
                                    {
                                        // If the tag has no intent attribute, the package,
                                        // activity and name stay as the previous item left them.
                                        String intentStr = parser.getAttributeValue( k );
                                        strPkgName = LauncherCommon.SplitPackageName( intentStr );
                                        strActivityName = LauncherCommon.SplitActivity( intentStr );
                                        // Here the name is looked up before the system-app filter;
                                        // in the ActivityInfo branch it is looked up only for kept
                                        // items.
                                        strAppName = LauncherCommon.GetAppNameByPackageNameandactivity( m_Context, strPkgName, strActivityName );
                                    }
                                }

                                strAppVersion   = "";
                                eIsSysApp       = LauncherGet.IS_SYSTEM_APP.NO;
                                try
                                {
                                    PackageInfo tempInfo = m_PackageMgr.getPackageInfo( strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES );
                                    strAppVersion = tempInfo.versionName;
                                    if( ( tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                                        eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    Lg.e( e );
                                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                                }

                                if ( bIsSkipSysApp==false || bIsSkipSysApp == true && eIsSysApp == LauncherGet.IS_SYSTEM_APP.NO )
                                {
                                    DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
                                    location.strAppName                     = strAppName;
                                    location.strActivityName                = strActivityName;
                                    location.nParentFolderCtnID             = -100;
                                    location.strPkgName                     = strPkgName;
                                    location.strAppVersion                 = strAppVersion;
                                    location.nScreen                        = LauncherCommon.SwapScreenData( nScreen, arrScreenValue );
                                    location.nCellX                         = nCellX;
                                    location.nCellY                         = nCellY;
                                    location.nSpanX                         = nSpanX;
                                    location.nSpanY                         = nSpanY;

                                    Lg.i( "Shortcut appLocation : "
                                            + "appName=>" + location.strAppName
                                            + " container=>" + location.nParentFolderCtnID
                                            + " pkgName=>" + location.strPkgName
                                            + " activity=>" + location.strActivityName
                                            + " screen=>" + location.nScreen
                                            + " cellX=>"  + location.nCellX
                                            + " cellY=>" + location.nCellY );

                                    listAppInfo.add( location );
                                }
                            }

                            // A desktop folder. Its members are listed in the info-group XML under
                            // this uuid, so both info-group readers reparse that whole file for
                            // each folder, costing two full reads per folder.
                            if ( "com.sonyericsson.home.data.InfoGroup".equals( parser.getName() ) )
                            {
                                for ( int k = 0; k < parser.getAttributeCount(); k++ )
                                {
                                    if ( parser.getAttributeName( k ).equals( "uuid" ) )
                                    {
                                        String uuidValue = parser.getAttributeValue(k);
                                        Lg.e( "uuidValue=" + uuidValue);

                                        List<String> temp           = getPackagenameFrominfogroupXml( uuidValue );
                                        List<String> tempActivity   = getActivitynameFrominfogroupXml( uuidValue);
                                        Lg.e( "temp.size()="+ temp.size() );

                                        // Members are placed by index within the folder: screen 0,
                                        // cellY 0, cellX = m and a 1x1 span, so the third member
                                        // gets cellX 2. The rect values read earlier are not used
                                        // for folder members.
                                        for( int m = 0; m < temp.size(); m++ )
                                        {
                                            strPkgName      = temp.get( m );
                                            strAppVersion   = "";
                                            eIsSysApp       = LauncherGet.IS_SYSTEM_APP.NO;
                                            try
                                            {
                                                PackageInfo tempInfo = m_PackageMgr.getPackageInfo( strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES );
                                                strAppVersion = tempInfo.versionName;
                                                if( ( tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                                                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                                            }
                                            catch( PackageManager.NameNotFoundException e )
                                            {
                                                Lg.e( e );
                                                eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                                            }

                                            if ( bIsSkipSysApp==false || bIsSkipSysApp == true && eIsSysApp == LauncherGet.IS_SYSTEM_APP.NO )
                                            {
                                                // The activity is taken at the same index as the
                                                // package, pairing the two reader results by
                                                // position.
                                                strActivityName         = tempActivity.get( m );
                                                // The map stores Integers as Object, hence the cast.
                                                // With a map from getuuidMapFromDesktopXml, folders
                                                // are numbered 1, 2, 3 and so on in document order.
                                                nParentFolderCtnID      = (Integer)mapNormalUUID.get( uuidValue );
                                                strAppName              = LauncherCommon.GetAppNameByPackageNameandactivity( m_Context, strPkgName, strActivityName );

                                                DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
                                                location.strAppName                     = strAppName;
                                                location.strActivityName                = strActivityName;
                                                location.nParentFolderCtnID             = nParentFolderCtnID;
                                                location.strPkgName                     = strPkgName;
                                                location.strAppVersion                  = strAppVersion;
                                                location.nScreen                        = 0;
                                                location.nCellX                         = m;
                                                location.nCellY                         = 0;
                                                location.nSpanX                         = 1;
                                                location.nSpanY                         = 1;

                                                Lg.w( "appLocation in foler: "
                                                        + "appName=>" + location.strAppName
                                                        + " container=>" + location.nParentFolderCtnID
                                                        + " pkgName=>" + location.strPkgName
                                                        + " activity=>" + location.strActivityName
                                                        + " screen=>" + location.nScreen
                                                        + " cellX=>"  + location.nCellX
                                                        + " cellY=>" + location.nCellY );

                                                listAppInfo.add( location );
                                            }
                                        }
                                    }
                                }
                            }

                            break;
                    }

                    event = parser.next();
                }
            }
            catch ( Exception e )
            {
                // A parse error ends the desktop scan but keeps the items already added, and the
                // stage file is still parsed below.
                Lg.e( e );
            }
            // Stage items are appended to the same list. The returned reference replaces this one,
            // so a missing stage file makes the whole result null.
            listAppInfo = parsestagexmlAppLocation( listAppInfo, mapBelowUUID, listBelowFolder, bIsSkipSysApp );
        }
        else
            listAppInfo = null;

        return listAppInfo;
    }

    /**
     * Appends the stage XML's apps and folder members to listAppInfo and records stage folder
     * numbers in the caller's listBelowFolderID. Stage entries have no rect; position comes from
     * counting ValueObject tags. Direct items get container -101, while folder members get 80 plus
     * their value in mapBelowUUID. Returns null, in place of the list it was given, if the stage
     * file does not exist.
     */
    private List<DesktopCommon.DesktopAppInfo> parsestagexmlAppLocation( List<DesktopCommon.DesktopAppInfo> listAppInfo, Map<String, Object> mapBelowUUID, List<Integer> listBelowFolderID, boolean bIsSkipSysApp )
    {
        String strPkgName               = null;
        String strActivityName          = null;
        int nCellX                      = 0;
        int nCellY                      = 0;
        // Spans stay 1 for every stage entry; nothing in this method changes them.
        int nSpanX                      = 1;
        int nSpanY                      = 1;
        // nScreen and nCellX both start at 0 and are only incremented together, so they always
        // hold the same value.
        int nScreen                     = 0;

        int nFolderID                   = 0;
        String strAppVersion            = null;
        // -101 marks items placed directly in the stage, apart from desktop items (-100) and stage
        // folders (81 and up with a uuid map that starts at 1).
        int container                   = -101;

        // 获得XML解析引擎实例
        XmlPullParser parser = Xml.newPullParser();
        File file = new File( m_strStageXmlPath );
        if ( file.exists() )
        {
            try
            {
                m_InStream = new FileInputStream( file );
                parser.setInput( m_InStream, "UTF-8" );
                int event = parser.getEventType();
                while ( event != XmlPullParser.END_DOCUMENT )
                { // 如果事件类型不是文档结束
                    switch ( event )
                    {
                        case XmlPullParser.START_TAG:
                            if ( "com.sonyericsson.storage.externalfactories.ValueObject".equals( parser.getName() ) )
                            {
                                // The count reaches 1 on the first ValueObject, and entries
                                // subtract 1. Items after the first ValueObject therefore get
                                // screen 0 and cellX 0, and items after the third get 2 and 2. An
                                // item before any ValueObject would get -1.
                                nScreen++;
                                nCellX++;
                            }

                            // Declared inside the case, so it starts as NO at every start tag.
                            LauncherGet.IS_SYSTEM_APP eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;

                            if ( "com.sonyericsson.home.data.ActivityInfo".equals(parser.getName() ) )
                            {
                                for ( int j = 0; j < parser.getAttributeCount(); j++ )
                                {
                                    if ( parser.getAttributeName( j ).equals( "packagename" ) )
                                    {
                                        strPkgName = parser.getAttributeValue(j);
                                    }
                                    if ( parser.getAttributeName( j ).equals(  "name" ) )
                                    {
                                        strActivityName = parser.getAttributeValue( j );
                                    }
                                }

                                strAppVersion = "";
                                eIsSysApp = LauncherGet.IS_SYSTEM_APP.NO;
                                try
                                {
                                    PackageInfo tempInfo = m_PackageMgr.getPackageInfo( strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES );
                                    strAppVersion = tempInfo.versionName;
                                    if( ( tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                                        eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                                }
                                catch (PackageManager.NameNotFoundException e)
                                {
                                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                                    Lg.e( e );
                                }

                                if ( bIsSkipSysApp==false || bIsSkipSysApp == true && eIsSysApp == LauncherGet.IS_SYSTEM_APP.NO )
                                {
                                    DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
                                    location.strAppName                     = LauncherCommon.GetAppNameByPackageNameandactivity( m_Context, strPkgName, strActivityName );
                                    location.strActivityName                = strActivityName;
                                    location.nParentFolderCtnID             = container;
                                    location.strPkgName                     = strPkgName;
                                    location.strAppVersion                 = strAppVersion;
                                    location.nScreen                        = nScreen-1;
                                    location.nCellX                         = nCellX-1;
                                    location.nCellY                         = nCellY;
                                    location.nSpanX                         = nSpanX;
                                    location.nSpanY                         = nSpanY;

                                    Lg.e("快捷栏appLocation: " + "appName=>" + location.strAppName
                                            + " container=>" + location.nParentFolderCtnID
                                            + " pkgName=>" + location.strPkgName
                                            + " activity=>" + location.strActivityName
                                            + " screen=>" + location.nScreen
                                            + " cellX=>"  + location.nCellX
                                            + " cellY=>" + location.nCellY
                                    );

                                    listAppInfo.add( location );
                                }
                            }

                            if ( "com.sonyericsson.home.data.InfoGroup".equals( parser.getName() ) )
                            {
                                for( int k = 0; k < parser.getAttributeCount(); k++ )
                                {
                                    if ( parser.getAttributeName( k ).equals( "uuid" ) )
                                    {
                                        String uuidValue = parser.getAttributeValue( k );
                                        Lg.e( "below uuidValue=" + uuidValue );

                                        List<String> temp           = getPackagenameFrominfogroupXml( uuidValue );
                                        List<String> tempActivity   = getActivitynameFrominfogroupXml( uuidValue);
                                        Lg.e( "below temp.size()="+ temp.size() );

                                        for( int m = 0; m < temp.size(); m++ )
                                        {
                                            strPkgName          = temp.get( m );
                                            strActivityName     = tempActivity.get( m );
                                            // A map value of 1 gives folder 81 and a value of 3
                                            // gives 83. The lookup repeats for each member but
                                            // yields the same number for the whole group.
                                            nFolderID           = 80 + (Integer)mapBelowUUID.get( uuidValue );  // 文件夹序号从 81 开始
                                            strAppVersion       = "";
                                            eIsSysApp           = LauncherGet.IS_SYSTEM_APP.NO;
                                            try
                                            {
                                                PackageInfo tempInfo = m_PackageMgr.getPackageInfo( strPkgName, PackageManager.GET_UNINSTALLED_PACKAGES );
                                                strAppVersion = tempInfo.versionName;
                                                if( ( tempInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) != 0 )
                                                    eIsSysApp = LauncherGet.IS_SYSTEM_APP.YES;
                                            }
                                            catch (PackageManager.NameNotFoundException e)
                                            {
                                                eIsSysApp = LauncherGet.IS_SYSTEM_APP.EXCEPTION;
                                                Lg.e( e );
                                            }

                                            if ( bIsSkipSysApp==false || bIsSkipSysApp == true && eIsSysApp == LauncherGet.IS_SYSTEM_APP.NO )
                                            {
                                                DesktopCommon.DesktopAppInfo location = new DesktopCommon.DesktopAppInfo();
                                                location.strAppName                     = LauncherCommon.GetAppNameByPackageNameandactivity( m_Context, strPkgName, strActivityName );
                                                location.strActivityName                = strActivityName;
                                                location.nParentFolderCtnID             = nFolderID;
                                                location.strPkgName                     = strPkgName;
                                                location.strAppVersion                 = strAppVersion;
                                                // Folder members ignore the ValueObject counters:
                                                // screen and cellY are 0 and cellX is the member's
                                                // index m.
                                                location.nScreen                        = 0;
                                                location.nCellX                         = m;
                                                location.nCellY                         = 0;
                                                location.nSpanX                         = nSpanX;
                                                location.nSpanY                         = nSpanY;

                                                Lg.e("appLocation in 快捷栏foler: "
                                                        + "appName=>" + location.strAppName
                                                        + " container=>" + location.nParentFolderCtnID
                                                        + " pkgName=>" + location.strPkgName
                                                        + " activity=>" + location.strActivityName
                                                        + " screen=>" + location.nScreen
                                                        + " cellX=>"  + location.nCellX
                                                        + " cellY=>" + location.nCellY);

                                                listAppInfo.add( location );
                                            }
                                        }

                                        // Added once per uuid attribute, after the member loop, so
                                        // the caller learns which stage folder numbers this pass
                                        // produced.
                                        listBelowFolderID.add( nFolderID );
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
            catch ( Exception e )
            {
                Lg.e( e );
            }

            // Logging only: it prints every entry in listBelowFolderID, including any the caller
            // added before this call.
            for( int j = 0; j < listBelowFolderID.size(); j++ )
            {
                Lg.d( "listBelowFolderID[" + j + "]" + "="+ listBelowFolderID.get(j) );
            }
        }
        else
            listAppInfo = null;

        return listAppInfo;
    }

    /**
     * Builds one folder record per InfoGroup tag in the desktop XML, then appends stage folders
     * via parseStagexmlFolderLocation. Position comes from the most recent DesktopRect tag and the
     * container from uuidMap; the screen is translated through LauncherCommon.SwapScreenData with
     * screenValue. There is no existence check on the desktop file: a missing file is logged, and
     * the stage folders are added to an empty list.
     */
    public List<DesktopCommon.DesktopFolderInfo> parseInfogroupxmlFolderLocation( Map<String, Object> uuidMap, Map<String, Object> belowuuidMap, int[] screenValue )
    {
        int cellX                           = 0;
        int cellY                           = 0;
        int screen                          = 0;
        int container                       = -100;
        List<DesktopCommon.DesktopFolderInfo> folderList  = new ArrayListEx<DesktopCommon.DesktopFolderInfo>();
        // 获得XML解析引擎实例
        XmlPullParser parser                = Xml.newPullParser();
        File file = new File( m_strDesktopXmlPath );
        try
        {
            m_InStream = new FileInputStream( file );
            parser.setInput( m_InStream, "UTF-8" );
            int event = parser.getEventType();
            while ( event != XmlPullParser.END_DOCUMENT )
            { // 如果事件类型不是文档结束
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                        // 获得开始标签的名称
                        if( "com.sonyericsson.home.layer.desktop.DesktopRect".equals( parser.getName() ) )
                        {
                            // Only position is taken from the rect; folder records have no span
                            // fields set here.
                            for( int i = 0; i < parser.getAttributeCount(); i++ )
                            {
                                if ( parser.getAttributeName( i ).equals( "cellx" ) )
                                {
                                    cellX = Integer.parseInt( parser.getAttributeValue( i ) );
                                }
                                else if ( parser.getAttributeName( i ).equals( "celly" ) )
                                {
                                    cellY = Integer.parseInt( parser.getAttributeValue( i ) );
                                }
                                else if ( parser.getAttributeName( i ).equals( "pane" ) )
                                {
                                    screen = Integer.parseInt( parser.getAttributeValue(i) );
                                }
                            }
                        }

                        if ( "com.sonyericsson.home.data.InfoGroup".equals( parser.getName() ) )
                        {
                            for (int j=0; j<parser.getAttributeCount(); j++ )
                            {
                                if ( parser.getAttributeName(j).equals("uuid") )
                                {
                                    String uuidValue = parser.getAttributeValue( j );
                                    container = (Integer) uuidMap.get( uuidValue );
                                }
                            }
                            // A record is created for each InfoGroup tag, using the rect values
                            // seen last and the container found for its uuid.
                            DesktopCommon.DesktopFolderInfo folder  = new DesktopCommon.DesktopFolderInfo();
                            folder.nContainerID                     = container;
                            folder.nScreen                          = LauncherCommon.SwapScreenData( screen, screenValue );
                            folder.nCellX                           = cellX;
                            folder.nCellY                           = cellY;

                            folderList.add( folder );
                            Lg.d( "normalFolderPara: "
                                    + "containerID=>" + folder.nContainerID
                                    + " screen=>" + folder.nScreen
                                    + " cellX=>"  + folder.nCellX
                                    + " cellY=>" + folder.nCellY );
                        }
                        break;
                }
                event = parser.next();
            }
        }
        catch ( Exception e )
        {
            Lg.e( e );
        }

        // The result comes from the stage parser, so it is null when the stage file is missing
        // even if desktop folders were found.
        return parseStagexmlFolderLocation( folderList, belowuuidMap );
    }

    /**
     * Appends one folder record per InfoGroup tag of the stage XML to folderList and returns it,
     * or returns null if the stage file does not exist. Screen and cellX are the ValueObject count
     * minus 1, and cellY is 0. The container is the uuid's value in belowuuidMap plus 80, matching
     * the nFolderID that parsestagexmlAppLocation gives the folder's members.
     */
    public List<DesktopCommon.DesktopFolderInfo> parseStagexmlFolderLocation(List<DesktopCommon.DesktopFolderInfo> folderList , Map<String, Object> belowuuidMap )
    {
        int cellX                           = 0;
        int screen                          = 0;
        int container                       = -101;
        // 获得XML解析引擎实例
        XmlPullParser parser                = Xml.newPullParser();
        File file = new File( m_strStageXmlPath );
        if ( file.exists() )
        {
            try
            {
                m_InStream = new FileInputStream( file );
                parser.setInput( m_InStream, "UTF-8" );
                int event = parser.getEventType();
                while ( event != XmlPullParser.END_DOCUMENT )
                { // 如果事件类型不是文档结束
                    switch ( event )
                    {
                        case XmlPullParser.START_TAG:
                            // Counted the same way as in parsestagexmlAppLocation, so a folder and
                            // the apps beside it get matching screen and cellX.
                            if ( "com.sonyericsson.storage.externalfactories.ValueObject".equals( parser.getName() ) )
                            {
                                screen++;
                                cellX++;
                            }

                            if ( "com.sonyericsson.home.data.InfoGroup".equals( parser.getName() ) )
                            {
                                for( int k=0; k<parser.getAttributeCount(); k++ )
                                {
                                    if ( parser.getAttributeName(k).equals("uuid") )
                                    {
                                        String uuidValue = parser.getAttributeValue(k);
                                        // A map value of 2 gives 82. The app parser computes 80 +
                                        // value the same way, so folder and member numbers agree.
                                        container        = (Integer) belowuuidMap.get( uuidValue ) + 80;
                                    }
                                }
                                DesktopCommon.DesktopFolderInfo belowfolder  = new DesktopCommon.DesktopFolderInfo();
                                belowfolder.nContainerID                     = container;
                                belowfolder.nScreen                          = screen-1;
                                belowfolder.nCellX                           = cellX-1;
                                belowfolder.nCellY                           = 0;

                                Lg.d( "below FolderPara: " + "containerID=>" + belowfolder.nContainerID
                                        + " screen=>" + belowfolder.nScreen
                                        + " cellX=>"  + belowfolder.nCellX
                                        + " cellY=>" + belowfolder.nCellY );

                                folderList.add( belowfolder );
                            }
                            break;
                        default:
                            break;
                    }
                    event = parser.next();
                }
            }
            catch ( Exception e )
            {
                // A parse error keeps the records already added and returns the list as far as it
                // got.
                Lg.e( e );
            }
        }
        else
            folderList = null;

        return folderList;
    }

    /**
     * Numbers every uuid attribute of InfoGroup tags in the given XML in document order, starting
     * at 1, and returns the numbers keyed by uuid. The TreeMap sorts keys by string order, but the
     * values keep the document order. A uuid seen twice is overwritten with its later number while
     * count still advances, so uuids "b", "a", "b" give a→2 and b→3. Returns an empty or partial
     * map if the file is missing or malformed.
     */
    public Map<String, Object> getuuidMapFromXml( String XmlPath)
    {
        // Starts at 1, which the +80 in the stage parsers turns into folder numbers from 81
        // upward.
        int count    = 1;
        //提供了对uuid值越小排序越考前   用treemap
        Map<String, Object> map = new TreeMap<String, Object>();
        // 获得XML解析引擎实例
        XmlPullParser parser    = Xml.newPullParser();
        File file               = new File( XmlPath );
        try
        {
            m_InStream = new FileInputStream( file );
            parser.setInput( m_InStream, "UTF-8" );
            int event = parser.getEventType();
            while ( event != XmlPullParser.END_DOCUMENT )
            { // 如果事件类型不是文档结束
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                        // 获得开始标签的名称
                        if( "com.sonyericsson.home.data.InfoGroup".equals( parser.getName() ) )
                        {
                            for( int i=0; i < parser.getAttributeCount(); i++ )
                            {
                                if ( parser.getAttributeName(i).equals( "uuid" ) )
                                {
                                    String temp = parser.getAttributeValue( i );
                                    // Values are boxed Integers stored as Object; the parsers cast
                                    // them back with (Integer).
                                    map.put( temp, count );
                                    count++;
                                }
                            }
                        }
                        break;
                }
                event = parser.next();
            }
        }
        catch ( Exception e )
        {
            Lg.e( e );
        }
        return map;
    }

    public Map<String, Object> getuuidMapFromDesktopXml()
    {
        // The resulting numbers serve as desktop folder container IDs in parsexmlAppLocation and
        // parseInfogroupxmlFolderLocation when passed in as their uuid maps.
        return getuuidMapFromXml( m_strDesktopXmlPath );
    }

    public Map<String, Object> getuuidMapFromStageXml()
    {
        // The resulting numbers become stage folder IDs once the stage parsers add 80.
        return getuuidMapFromXml( m_strStageXmlPath );
    }
}
