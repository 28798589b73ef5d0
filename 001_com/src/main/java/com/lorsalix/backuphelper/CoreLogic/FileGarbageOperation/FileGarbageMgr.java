package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.Filters;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.ProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon.SCAN_TYPE;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CleanupResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.FileSnapshotSet;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.FileSnapshotTree;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 垃圾文件管理器: 载入过滤表(官方特殊表、用户特殊表、策略)，在 sdcard 的文件快照上收集垃圾文件并清理它们
 */
public class FileGarbageMgr
{
    /**
     * 垃圾类型，BlackList 以其名称作为各段的标签
     */
    public enum GARBAGE_TYPE
    {
        INVALID(0),
        AD(1),
        CACHE(2),
        RESIDUE_APP_DATA(3),
        COUNT(4),
        ;

        public static final String[] STRING =
        {
            "INVALID",
            "AD",
            "CACHE",
            "RESIDUE_APP_DATA",
            "COUNT",
        };

        private int m_nValue     = 0;

        GARBAGE_TYPE( int nValue )
        {
            m_nValue = nValue;
        }

        public int  toInteger()
        {
            return m_nValue;
        }

        public static GARBAGE_TYPE fromInteger( int nValue )
        {
            switch( nValue )
            {
                case 1:     return AD;
                case 2:     return CACHE;
                case 3:     return RESIDUE_APP_DATA;
                default:    return INVALID;
            }
        }

        @Override
        public String toString()
        {
            return STRING[m_nValue];
        }
    }

    /**
     * 收集与清理时对每个垃圾文件的回调；返回 false 停止工作，abDrop 置 true 跳过该文件
     */
    public interface FileGarbageCallBack
    {
        boolean OnCollectGarbageFile( GarbageFileInfo gfi, AtomicBoolean abDrop );
        boolean OnCleanupGarbageFile( GarbageFileInfo gfi, AtomicBoolean abDrop );
    }

    /**
     * 管理器的初始化参数
     */
    public static class FileGarbageDesc
    {
        public String       strFilterPath   = Common.FILE_ROOT + "GarbageClean/";      // 过滤表所在目录
    }

    private boolean                 m_bInitialized  = false;
    private Filters                 m_filters       = null;
    private FileSnapshotSet         m_fss           = null;
    private FileGarbageCallBack     m_cb            = null;

    public boolean Initialize( FileGarbageDesc desc )
    {
        if( m_bInitialized )
            return false;

        boolean bNeedDecode = false;
        try
        {
            AppMain am  = AppMain.GetApplication();
            int     nVer = am.getPackageManager().getPackageInfo( am.getPackageName(), 0 ).versionCode;
            bNeedDecode = nVer >= FileGarbageCommon.SPECIALLIST_FORMAT_CHANGE_APP_VER;
        }
        catch( Exception ex ) {}

        m_filters = new Filters();

        // 官方特殊表，缺失时使用默认设置
        m_filters.slOfficial = new SpecialList();
        if( !SpecialList.LoadFile( m_filters.slOfficial, desc.strFilterPath + "OfficialSpecialList.db", true, bNeedDecode ) )
            m_filters.slOfficial.DefaultSetting();

        // 用户特殊表，可没有
        String strUserSpecialList = desc.strFilterPath + "UserSpecialList.db";
        if( new File( strUserSpecialList ).exists() )
        {
            m_filters.slUser = new SpecialList();
            if( !SpecialList.LoadFile( m_filters.slUser, strUserSpecialList, true, bNeedDecode ) )
                m_filters.slUser = null;
        }

        // 策略，缺失时使用默认设置
        m_filters.policy = new Policy();
        if( !Policy.LoadFile( m_filters.policy, desc.strFilterPath + "Policy.xml" ) )
            m_filters.policy.DefaultSetting();
        m_filters.policy.Optimize( true );

        m_fss = new FileSnapshotSet();
        // 树根以分隔符结尾，与 Util.GetPathFileName 给出的目录名一致
        m_fss.AddTree( Common.SDCARD_PATH + Common.FOLDER_FLAG );

        m_bInitialized = true;
        return true;
    }

    public boolean Release()
    {
        if( !m_bInitialized )
            return false;

        m_fss           = null;
        m_filters       = null;
        m_cb            = null;
        m_bInitialized  = false;
        return true;
    }

    public boolean IsInitialized()
    {
        return m_bInitialized;
    }

    public void RegisterCallBack( FileGarbageCallBack cb )
    {
        m_cb = cb;
    }

    /**
     * 导出应用数据时用来排除垃圾路径的官方特殊表
     */
    public SpecialList GetSpecialList()
    {
        return m_bInitialized ? m_filters.slOfficial : null;
    }

    /**
     * 收集垃圾文件: 按特殊表扫描整个快照(深度扫描时再按策略扫描)，然后收集安装包与图库缩略图;
     * listSpecifyPath 不为空时另外按策略扫描其中的各路径
     */
    public boolean Collect( CollectParam param, ArrayListEx<String> listSpecifyPath, CollectResult res,
                            KeepWorkCallBack kwcb, ProgressCallBack pcb, SCAN_TYPE eScanType )
    {
        if( !m_bInitialized )
            return false;

        if( res.listGarbageFile == null )
            res.listGarbageFile = new ArrayListEx<GarbageFileInfo>();

        if( !m_fss.ScanAll( m_filters, FileSnapshotSet.SCAN_MODEL.NORMAL, kwcb, pcb, eScanType, param, res, m_cb ) )
            return false;

        if( listSpecifyPath != null )
        {
            for( String strPath : listSpecifyPath )
            {
                if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                    return false;
                int nIndex = m_fss.BelongTree( strPath );
                if( nIndex != -1 && !m_fss.ScanByPolicy( nIndex, strPath, m_filters, FileSnapshotSet.SCAN_MODEL.NORMAL, kwcb, pcb, null, param, res, m_cb ) )
                    return false;
            }
        }

        // 安装包
        ArrayListEx<AppCommon.AppInfo> listInstallAppSortByPackageName = AppCommon.GetLocalInfos( AppMain.GetApplication(), false, true );
        ArrayListEx<AppCommon.AppInfo> listInstallAppSortByAppName     = new ArrayListEx<AppCommon.AppInfo>();
        listInstallAppSortByAppName.copyHalfFrom( listInstallAppSortByPackageName );
        Collections.sort( listInstallAppSortByPackageName, AppCommon.AppInfo.s_cmpPackageName );
        Collections.sort( listInstallAppSortByAppName, AppCommon.AppInfo.s_cmpAppName );

        for( int n = 0; n < m_fss.GetTreeCount(); n++ )
        {
            FileSnapshotTree tree = m_fss.GetTree( n );
            if( tree == null )
                continue;
            m_fss.ScanApkPath( tree, m_filters.slOfficial.m_listApkPath, kwcb, pcb,
                               listInstallAppSortByPackageName, listInstallAppSortByAppName, res );
        }
        if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
            return false;

        // 图库缩略图
        ArrayListEx<GarbageFileInfo> listThumbnails = m_fss.ScanThumbnailsPath( kwcb, pcb );
        if( listThumbnails != null )
        {
            for( GarbageFileInfo gfi : listThumbnails )
            {
                res.listGarbageFile.add( gfi );
                res.lTotalSize += gfi.lSize;
                res.nTotalFileCount ++;
            }
        }

        return kwcb == null || kwcb.CheckNeedKeepWorking();
    }

    /**
     * 清理收集到的垃圾文件；不可删除的类型(系统缓存、进程内存、图片优化等)由各自的功能处理，这里跳过;
     * 删除失败的文件记入 clr
     */
    public void Cleanup( CollectResult cr, CleanupResult clr, SCAN_TYPE eScanType, KeepWorkCallBack kwcb, ProgressCallBack pcb )
    {
        if( !m_bInitialized || cr.listGarbageFile == null )
            return;

        if( clr.listFailedCleanupFile == null )
            clr.listFailedCleanupFile = new ArrayListEx<GarbageFileInfo>();

        for( GarbageFileInfo gfi : cr.listGarbageFile )
        {
            if( kwcb != null && !kwcb.CheckNeedKeepWorking() )
                break;

            if( m_cb != null )
            {
                AtomicBoolean abDrop = new AtomicBoolean( false );
                if( !m_cb.OnCleanupGarbageFile( gfi, abDrop ) )
                    break;
                if( abDrop.get() )
                    continue;
            }

            if( !FileGarbageCommon.NODE_TYPE.Deleteable( gfi.nNodeType ) )
                continue;

            if( pcb != null )
                pcb.CurrentWorkItemName( gfi.strPath );

            // A file's entry holds its folder in strPath and its name in strBigName and strExtName;
            // only a folder's entry names the folder to delete.
            String strPathFileName = gfi.strBigName == null ? gfi.strPath
                    : gfi.strPath + gfi.strBigName + ( gfi.strExtName == null || gfi.strExtName.isEmpty() ? "" : "." + gfi.strExtName );
            File file = new File( strPathFileName );
            m_fss.DeleteNode( strPathFileName );
            Util.DeletePath( file );

            if( file.exists() )
            {
                clr.listFailedCleanupFile.add( gfi );
                clr.nCleanupFailedFileCount ++;
                clr.lNotCleanupTotalSize += gfi.lSize;
                Lg.e( String.format( "FileGarbageMgr::Cleanup(): [%s]delete fail, %s", eScanType.toString(), gfi.strPath ) );
            }
            else if( pcb != null )
            {
                pcb.ForwardGarbageSize( gfi.nNodeType, gfi.lSize );
                pcb.ForwardGarbageCount( 1 );
            }
        }
    }
}
