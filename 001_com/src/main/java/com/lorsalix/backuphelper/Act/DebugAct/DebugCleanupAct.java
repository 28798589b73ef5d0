/*
 * A debug screen that shows one button per entry in ITEM_LIST in a grid, and runs a cleanup-engine
 * test or tool when a button is tapped. The tools translate a path list against a SQLite cache,
 * generate lists, and dump the file system. The tests classify XML-listed paths by special list
 * and policy, or run a quick garbage collect and export the results as tab-separated UTF-16 text.
 * Other buttons open further debug activities. The adapter stores each item's position in a Tag on
 * the inflated item view, and the click handler reads it back through the button's parent to
 * choose the action. Every action runs synchronously inside the click handler.
 */
package com.lorsalix.backuphelper.Act.DebugAct;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS.JSEncodeUtils;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSHistoryInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.GarbageFileInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.Policy;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter.SpecialList;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.Tools.FileGarbageExportTool;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.Tools.FileSystemDumpTool;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SimpleXML;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DebugCleanupAct extends ActivityEx {

    /**
     * Button captions in grid order. The click handler switches on the resource id stored at the
     * tapped position, not on the position itself, so reordering entries moves buttons without
     * changing what they do. An id with no matching case produces a button that does nothing.
     */
    static int[] ITEM_LIST = {
        R.string.widget_text_debug_cleanup_tool_collectdata,
        R.string.widget_text_debug_cleanup_tool_comparefile,
        R.string.widget_text_debug_cleanup_test_collect,
        R.string.widget_text_debug_cleanup_test_policyfilte,
        R.string.widget_text_debug_cleanup_test_dumpfilesystem,
        R.string.widget_text_debug_cleanup_test_genfilesystem_garbagerepo,
        R.string.widget_text_debug_cleanup_gen_special_list,
        R.string.widget_text_debug_cleanup_gen_suspicious_list,
        R.string.widget_text_debug_cleanup_translate_path,
    };

    /**
     * Builds the intent from the application context and starts this screen with request code 0.
     */
    public static void launch( Activity activity ) {
        Intent i = new Intent( activity.getApplicationContext(), DebugCleanupAct.class);
        activity.startActivityForResult( i, 0 );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_debug_cleanup);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setAdapter( new GridViewAdapter() );

    }

    /**
     * Adapter whose items are simply the indices into ITEM_LIST; getItem and getItemId both return
     * the position.
     */
    class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles convertView when one is given, but still resets the caption, listener and Tag
         * on every bind. This way a reused view always acts on its current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if( convertView == null ) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.widget_debug_mainitem,parent,false);
            }

            Button btn = (Button)convertView.findViewById( R.id.button );
            btn.setText( ITEM_LIST[position] );
            btn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Tag is read from the button's parent, which must be the inflated item
                    // root that receives setTag at the end of getView. If the button were nested
                    // deeper, this parent would carry no Tag and the cast result would be null.
                    Tag tag = (Tag)((View)v.getParent()).getTag();

                    switch( ITEM_LIST[tag.nIndex] ) {
                    case R.string.widget_text_debug_cleanup_translate_path : {
                        // Translation tool: for each line of FileSystemPathList.txt it writes the
                        // original path, its encoded form and, when the cache table has a match,
                        // an ExistInDB marker, tab-separated, to the "(Trans)" file.
                        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase( Common.FILE_ROOT + "clearpath_cache.db", null );
                        if( db == null ) {
                            break;
                        }

                        RandomAccessFile fileSrc = null;
                        RandomAccessFile fileDst = null;
                        try {
                            // Only select queries run inside this transaction.
                            // setTransactionSuccessful is not called, so endTransaction rolls
                            // back, which leaves the database unchanged.
                            db.beginTransaction();

                            // The source is opened "rw", which creates an empty file if it is
                            // missing and then yields no lines. The destination uses "rwd", so
                            // every write is synced to storage before returning.
                            fileSrc = new RandomAccessFile( Common.FILE_ROOT + "FileSystemPathList.txt", "rw" );
                            fileDst = new RandomAccessFile( Common.FILE_ROOT + "FileSystemPathList(Trans).txt", "rwd" );

                            String strSrc;
                            // RandomAccessFile.readLine maps each byte to one char, so a line in a
                            // multi-byte encoding arrives as one char per byte rather than decoded
                            // text.
                            while( null != ( strSrc = fileSrc.readLine() ) ) {

                                // Lines starting with '#' are copied through untranslated and skip
                                // the database lookup.
                                if( strSrc.startsWith( "#" ) ) {
                                    // Java's "utf-16" encoder prefixes a byte-order mark on every
                                    // getBytes call, so each line written here carries its own
                                    // mark.
                                    fileDst.write( ( strSrc + "\r\n" ).getBytes( "utf-16" ) );
                                    continue;
                                }

                                String strDst = JSEncodeUtils.encodeDirInJS( strSrc );

                                // The encoded path is the LIKE pattern itself, so any '%' or '_'
                                // it contains acts as a wildcard. A single returned row is enough
                                // to mark the line ExistInDB.
                                Cursor temp = db.rawQuery( "select * from advfolder where path like ?", new String[] { strDst } );
                                if( temp != null && temp.moveToNext() ){
                                    fileDst.write( ( strSrc + "\t" + strDst + "\tExistInDB\r\n" ).getBytes( "utf-16" ) );
                                }
                                else {
                                    fileDst.write( ( strSrc + "\t" + strDst + "\r\n" ).getBytes( "utf-16" ) );
                                }
                                // The cursor is closed on each iteration, so open cursors don't
                                // pile up over a long path list.
                                if( temp != null )
                                    temp.close();
                            }
                        }
                        catch( Exception e ) {
                        }
                        finally {
                            try {
                                if( fileSrc != null )
                                    fileSrc.close();

                                if( fileDst != null )
                                    fileDst.close();
                            }
                            catch( Exception e2 ) {
                            }
                            // Runs after both files are closed, whether the loop finished or
                            // threw.
                            db.endTransaction();
                        }

                        // Shown whether or not the translation finished.
                        Util.SystemDialog( "Generate Complete", null );
                    }
                        break;
                    case R.string.widget_text_debug_cleanup_gen_suspicious_list :
                        FileGarbageExportTool.GenSuspiciousList();
                        break;
                    case R.string.widget_text_debug_cleanup_gen_special_list :
                        FileGarbageExportTool.GenSpecialList();
                        break;
                    case R.string.widget_text_debug_cleanup_test_genfilesystem_garbagerepo :
                        FileSystemDumpTool.GenGarbageRepo();
                        break;
                    case R.string.widget_text_debug_cleanup_test_dumpfilesystem : {
                        // The dialog picks the dump mode. OK does a full-info dump and then offers
                        // a text dump; Cancel does a folder-only dump. Both write the same
                        // FileSystem.bin under SDCARD_PATH.
                        Util.ShowOKCancelDialog( DebugCleanupAct.this, R.string.dlg_debug_dump_filesystem_mode,
                            new Util.OKCancelDialogOnClickListener() {
                            @Override
                            public void OnOKClick( DialogEx dlg, View view ) {
                                FileSystemDumpTool.FileNode nodeRoot;
                                // A non-null root node means the binary dump succeeded. The node
                                // is kept so that the nested dialog can render the same tree as
                                // text without scanning again.
                                if( ( nodeRoot = FileSystemDumpTool.DumpFileSystemToBin( Common.SDCARD_PATH + Common.FOLDER_FLAG + "FileSystem.bin", FileSystemDumpTool.DUMP_MODE.FULL_INFO ) ) != null ) {
                                    Util.SystemDialog( "Dump File System Success", null );
                                    Util.ShowOKCancelDialog( DebugCleanupAct.this, R.string.dlg_debug_dump_filesystem_txt,
                                        new Util.OKCancelDialogOnClickListener() {
                                            @Override
                                            public void OnOKClick( DialogEx dlg, View view ) {
                                                // Uses the root node captured from the enclosing OK
                                                // handler, so the text matches the binary dump just
                                                // written.
                                                FileSystemDumpTool.DumpFileSystemToText( nodeRoot );
                                            }
                                            @Override
                                            public void OnCancelClick( DialogEx dlg, View view ) {

                                            }
                                        } );
                                }
                                else
                                    Util.SystemDialog( "Dump File System Fail", null );
                            }

                            @Override
                            public void OnCancelClick( DialogEx dlg, View view ) {
                                // Folder-only dump; the returned tree is used just as a success
                                // test and then dropped.
                                String strPathFileName = Common.SDCARD_PATH + Common.FOLDER_FLAG + "FileSystem.bin";
                                if( FileSystemDumpTool.DumpFileSystemToBin( strPathFileName, FileSystemDumpTool.DUMP_MODE.SIMPLE_ONLY_FOLDER ) != null )
                                    Util.SystemDialog( "Dump File System Success", null );
                                else
                                    Util.SystemDialog( "Dump File System Fail", null );
                            }
                        }
                        );

                    }
                        break;
                    case R.string.widget_text_debug_cleanup_test_policyfilte : {
                        // Policy-filter test. The input test_filter.xml is expected as a root List
                        // with Node children whose Path attribute names a file or folder. Each
                        // path is classified and written to test_filter_result.xml with a Result
                        // attribute.
                        String strPathFileNameRead = Common.FILE_ROOT + "test_filter.xml";
                        SimpleXML xmlRead = new SimpleXML();
                        try {
                            // If Load returns false, break leaves the whole case, so no result
                            // file and no dialog follow. A parse exception instead moves the
                            // broken file aside and carries on with whatever xmlRead holds.
                            if( !xmlRead.Load( strPathFileNameRead ) )
                                break;
                        }
                        catch ( SimpleXML.SimpleXMLAnalysisExcpetion excpetion) {
                            Lg.e( excpetion );
                            BrokenXMLCollector.RemoveFileToErrorFolderByName( strPathFileNameRead );
                        }

                        CollectParam param = new CollectParam();
                        param.nCollectMaxFileCount = -1;
                        param.lCollectMaxFileSize  = -1;

                        Policy policy = new Policy();
                        SpecialList sl = new SpecialList();

                        ArrayListEx<AppCommon.AppInfo> m_listInstallAppSortByPackageName;
                        ArrayListEx<AppCommon.AppInfo> m_listInstallAppSortByAppName;
                        // Installed apps are fetched once, and a second list is filled from the
                        // first. Each list is then sorted by its own comparator, by package name
                        // and by app name, because SpecialList.Match receives both lists.
                        m_listInstallAppSortByPackageName = AppCommon.GetLocalInfos( AppMain.GetApplication(), true, true );
                        m_listInstallAppSortByAppName = new ArrayListEx<>();
                        m_listInstallAppSortByAppName.copyHalfFrom( m_listInstallAppSortByPackageName );

                        Collections.sort( m_listInstallAppSortByPackageName, AppCommon.AppInfo.s_cmpPackageName );
                        Collections.sort( m_listInstallAppSortByAppName, AppCommon.AppInfo.s_cmpAppName );

                        // Both the policy XML and the special-list database must load. If either
                        // fails, no result file is written, but "Test Complete" is still shown.
                        if( Policy.LoadFile( policy, Common.FILE_ROOT + "GarbageClean/Policy.xml" )
                            && SpecialList.LoadFormDB( sl, Common.FILE_ROOT + "GarbageClean/OfficialSpecialList.db", false, true ) ) {
                            policy.Optimize( false );

                            String strPathFileNameWrite = Common.FILE_ROOT + "test_filter_result.xml";
                            SimpleXML xmlWrite = new SimpleXML();

                            // The result root is opened before reading, so each classified path
                            // becomes a Node child of this single List.
                            xmlWrite.BeginNodeWrite( "List" );

                            // Only the List to Node shape is walked: non-List roots produce an
                            // empty result, non-Node children are skipped, and attributes other
                            // than Path are ignored.
                            String strNodeName = xmlRead.BeginNodeRead();
                            if( strNodeName != null ) {
                                if( strNodeName.equals( "List" ) ) {
                                    strNodeName = xmlRead.BeginNodeRead();
                                    if( strNodeName != null ) {
                                        do {
                                            if( strNodeName.equals( "Node" ) ) {
                                                // One result Node is emitted per Path attribute, so
                                                // a Node carrying two Path attributes yields two
                                                // result entries.
                                                while( xmlRead.ReadNextAttr() ) {
                                                    String strAttrName, strAttrValue;
                                                    strAttrName = xmlRead.GetAttrName();
                                                    if( strAttrName.equals( "Path" ) ) {
                                                        strAttrValue = xmlRead.GetAttrValue();

                                                        xmlWrite.BeginNodeWrite( "Node" );
                                                        xmlWrite.WriteAttr( "Path", strAttrValue );

                                                        // INVALID is kept when the special list gives none
                                                        // of the four handled types and no policy rule below
                                                        // matches, or when the path doesn't exist on disk.
                                                        String strResult = "INVALID";
                                                        // The raw path is passed through TransPath before
                                                        // matching; only AD, CACHE, RESIDUE_APP_DATA and
                                                        // WHITE are turned into labels.
                                                        switch( sl.Match( m_listInstallAppSortByPackageName, m_listInstallAppSortByAppName, FileGarbageCommon.TransPath( strAttrValue ), null, true ) ) {
                                                        case AD :
                                                            strResult = "BlackList-AD";
                                                            break;
                                                        case CACHE :
                                                            strResult = "BlackList-Cache";
                                                            break;
                                                        case RESIDUE_APP_DATA :
                                                            strResult = "BlackList-Data";
                                                            break;
                                                        case WHITE :
                                                            strResult = "WhiteList";
                                                            break;
                                                        default :
                                                            break;
                                                        }

                                                        // Policy rules are tried only when the special list
                                                        // gave no label, and only for paths that exist as a
                                                        // file or directory.
                                                        if( strResult.equals( "INVALID" ) ) {
                                                            File file = new File( strAttrValue );
                                                            if( file.isFile() || file.isDirectory() ) {
                                                                File[] arrChildes;
                                                                // The else-if chain is the priority order and the
                                                                // first rule that holds wins. A path matching both
                                                                // white and black features is therefore reported as
                                                                // WhiteFeature.
                                                                if( policy.listWhiteFeature != null && Policy.CheckMatchFeature( policy.listWhiteFeature, true, file ) ) {
                                                                    strResult = "WhiteFeature";
                                                                }
                                                                else if( policy.listBlackFeature != null && Policy.CheckMatchFeature( policy.listBlackFeature, true, file ) ) {
                                                                    strResult = "BlackFeature";
                                                                }
                                                                else if( policy.lMaxCollectFileSize != -1 && file.isFile() && file.length() > policy.lMaxCollectFileSize ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_MAX_COLLECT_FILE_SIZE.toString();
                                                                }
                                                                else if( policy.lMinCollectFileSize != -1 && file.isFile() && file.length() < policy.lMinCollectFileSize ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_MIN_COLLECT_FILE_SIZE.toString();
                                                                }
                                                                // 检查单目录相同扩展名最大文件数量
                                                                else if( policy.nCollectSinglePathSameExtCount != -1 && file.isDirectory()
                                                                    && ( arrChildes = file.listFiles() ) != null && arrChildes.length >= policy.nCollectSinglePathSameExtCount
                                                                    && Policy.CheckExistSameExtFileCount( arrChildes, policy.nCollectSinglePathSameExtCount ) ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_SINGLE_PATH_SAME_EXT_COUNT.toString();
                                                                }
                                                                // 检查单目录相似名称最大文件数量
                                                                else if( policy.nCollectSinglePathSimilarNameCount != -1 && file.isDirectory()
                                                                    && ( arrChildes = file.listFiles() ) != null && arrChildes.length >= policy.nCollectSinglePathSimilarNameCount
                                                                    && Policy.CheckExistSimilarFileCount( arrChildes, policy.nCollectSinglePathSimilarNameCount ) ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_SINGLE_PATH_SIMILAR_NAME_COUNT.toString();
                                                                }
                                                                // 检查空文件
                                                                else if( policy.bCollectEmptyFile && file.isFile() && file.length() == 0 ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_EMPTY_FILE.toString();
                                                                }
                                                                // 检查空目录
                                                                else if( policy.bCollectEmptyPath && file.isDirectory()
                                                                    && ( file.listFiles() == null || file.listFiles().length == 0 ) ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_EMPTY_PATH.toString();
                                                                }
                                                                // 文件名为随机字符
                                                                else if( policy.bCollectRandomIDBigName && file.isFile() && Policy.CheckIsRandomID( AlgoPath.getBigFileName( strAttrValue ) ) ) {
                                                                    strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_RANDOM_ID_BIG_NAME.toString();
                                                                }
                                                                // 路径名为随机字符
                                                                else if( policy.bCollectRandomIDPathName ) {
                                                                    String strPath = null;
                                                                    if( file.isFile() ) {
                                                                        strPath = AlgoPath.getPath( strAttrValue );
                                                                    }
                                                                    else {
                                                                        strPath = strAttrValue;
                                                                    }
                                                                    String[] arrChild = strPath.split( "/" );
                                                                    if( arrChild != null ) {
                                                                        boolean bFind = false;
                                                                        for( String temp : arrChild ) {
                                                                            if( Policy.CheckIsRandomID( temp ) ) {
                                                                                strResult = FileGarbageCommon.NODE_TYPE.POLICY_COLLECT_RANDOM_ID_PATH_NAME.toString();
                                                                                bFind = true;
                                                                                break;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // Every result Node gets a Result attribute, INVALID
                                                        // included, before the node is closed.
                                                        xmlWrite.WriteAttr( "Result", strResult );
                                                        xmlWrite.EndNodeWrite();


                                                    }
                                                }
                                            }
                                            // Moves to the next sibling at the Node level; the
                                            // loop ends when no sibling is left.
                                            strNodeName = xmlRead.ReadNextNode();
                                        } while( ( strNodeName != null ) );

                                        // Closes the Node level opened by the second
                                        // BeginNodeRead; the call below closes the List level,
                                        // keeping reads balanced.
                                        xmlRead.EndNodeRead();
                                    }
                                }

                                xmlRead.EndNodeRead();
                            }

                            // Closes the List root before saving, so the written document is
                            // complete.
                            xmlWrite.EndNodeWrite();

                            xmlWrite.Save( strPathFileNameWrite );
                        }
                        Util.SystemDialog( "Test Complete", null );
                    }
                        break;
                    case R.string.widget_text_debug_cleanup_test_collect : {
                        // Collect test: a quick scan with count and size limits set to -1. The
                        // result is then written as a tab-separated report with a summary footer.
                        CollectParam fgcp = new CollectParam();
                        fgcp.nCollectMaxFileCount = -1;
                        fgcp.lCollectMaxFileSize  = -1;
                        CollectResult fgcr = new CollectResult();
                        fgcr.listGarbageFile = new ArrayListEx<>();

                        FileGarbageMgr fgm = AppMain.GetApplication().getLCC().GetFileGarbageMgr();
                        // The registered callback clears the drop flag for every collected file
                        // and returns true; the cleanup callback always returns false.
                        fgm.RegisterCallBack( new FileGarbageMgr.FileGarbageCallBack() {
                            @Override
                            public boolean OnCollectGarbageFile( GarbageFileInfo gfi, AtomicBoolean abDrop ) {
                                abDrop.set( false );
                                return true;
                            }

                            @Override
                            public boolean OnCleanupGarbageFile( GarbageFileInfo gfi, AtomicBoolean abDrop ) {
                                return false;
                            }
                        });
                        // The elapsed milliseconds around Collect become the "cost time" value in
                        // the report footer.
                        long lStart = System.currentTimeMillis();
                        fgm.Collect( fgcp, null, fgcr, null, null, FileGarbageCommon.SCAN_TYPE.QUICK );
                        long lEnd = System.currentTimeMillis();

                        Time time = new Time();
                        time.fillBySystemTime();

                        // The file name carries a timestamp, so each run writes a new report. The
                        // content is tab-separated UTF-16 text despite the .xls extension.
                        String strTempPathFileName = Common.FILE_ROOT + "GarbageClean/Collect_" + Util.TimeToString( time ) + ".xls";
                        Util.MakeSureExistPathAndNoExistFile( strTempPathFileName );

                        try {
                            // Rows are batched in a 1600 KB buffer and flushed only when the next
                            // row won't fit. Example: with 1,638,000 of 1,638,400 bytes used and a
                            // 600-byte row, the buffer is written out and the row is copied in at
                            // offset 0. Any single row must fit in the buffer.
                            byte[] buffer = new byte[1600 * 1024];
                            int nLength = 0;
                            RandomAccessFile file = new RandomAccessFile( strTempPathFileName, "rwd" );
                            long lTotalSize = 0;

                            for( GarbageFileInfo temp : fgcr.listGarbageFile ) {
                                // Columns are the quoted path, name and extension, the byte size,
                                // a display size, and the node type name. nNodeType must be a
                                // valid index into NODE_TYPE.STRING.
                                String strLine = String.format( "\"%s\"\t\"%s\"\t\"%s\"\t%d Byte\t%s\t%s\n",
                                    temp.strPath, temp.strBigName, temp.strExtName, temp.lSize, Util.getSizeDisplayString( temp.lSize ), FileGarbageCommon.NODE_TYPE.STRING[temp.nNodeType] );
                                // As with the path tool, each row is encoded separately and
                                // carries its own byte-order mark.
                                byte[] arrtemp = strLine.getBytes( Charset.forName( "utf-16" ) );

                                if( buffer.length - nLength < arrtemp.length ) {
                                    file.write( buffer, 0, nLength );
                                    nLength = 0;
                                }

                                System.arraycopy( arrtemp, 0, buffer, nLength, arrtemp.length );
                                nLength += arrtemp.length;
                                lTotalSize += temp.lSize;
                            }
                            // Writes whatever is left in the buffer after the last row.
                            if( nLength != 0 )
                                file.write( buffer, 0, nLength );

                            // The footer has the '#Debug#' prefix and gives the file count, the
                            // summed size of all rows and the scan time in milliseconds; it has no
                            // trailing newline.
                            String strLine = String.format( "#Debug#Total file count: %s, total size: %s, cost time: %d",
                                Util.getCountDisplayString( fgcr.listGarbageFile.size() ),
                                Util.getSizeDisplayString( lTotalSize ), lEnd - lStart );
                            file.write( strLine.getBytes(Charset.forName( "utf-16" ) ) );

                            file.close();
                        }
                        catch( Exception e ) {
                            // On any failure while writing, the partial report file is deleted.
                            new File( strTempPathFileName ).delete();
                        }

                        Util.SystemDialog( "Collect Complete", null );
                    }
                        break;
                    case R.string.widget_text_debug_cleanup_tool_comparefile :
                        // Opens the compare-file tool with that activity's own request code.
                        DebugCleanupCompareFileAct.launch( DebugCleanupAct.this, DebugCleanupCompareFileAct.REQUEST_CODE );
                        break;
                    case R.string.widget_text_debug_cleanup_tool_collectdata :
                        DebugCleanupCorrectionAct.launch( DebugCleanupAct.this );
                        break;
                    }
                }
            } );

            // The Tag with the current position is set on the item root on every bind; the click
            // handler reads it from there.
            convertView.setTag( new Tag( position ) );
            return convertView;
        }

    }

    /**
     * Builds a sorted list of clean paths from the history table. It keeps rows with flag 1, 2 or
     * 3, drops duplicates and anything under an already kept path, and rewrites the "/mnt/sdcard/"
     * prefix to SDCARD_PATH plus FOLDER_FLAG.
     */
    private ArrayListEx<String> GetKingSoftCleanPathList() {
        ArrayListEx<String> listCleanPath = new ArrayListEx<>();
        JSSQLiteHelper sqlitehelper = JSSQLiteHelper.getSQLiteHelper( AppMain.GetApplication() );

        try {
            sqlitehelper.beginTransaction( false );

            // Sorting by path puts duplicates and nested paths right after their parent. The
            // single strLastOne comparison below depends on that order.
            class CMPHistoryInfo implements Comparator<JSHistoryInfo> {
                @Override
                public int compare( JSHistoryInfo lhs, JSHistoryInfo rhs ) {
                    return lhs.path.compareTo( rhs.path );
                }
            }

            CMPHistoryInfo cmpForHistoryInfo = new CMPHistoryInfo();
            List<JSHistoryInfo> listHistoryInfo = sqlitehelper.getJSHistoryDao().listAll();
            Collections.sort( listHistoryInfo, cmpForHistoryInfo );

            // Length of the "/mnt/sdcard/" prefix (12), used to cut it off in the rewrite below.
            int nSDCardPathLength = "/mnt/sdcard/".length();
            String strLastOne = null;
            for( JSHistoryInfo temp : listHistoryInfo ) {
                // Rows with other flags are skipped before deduplication, so they never become
                // strLastOne and never hide later paths.
                if( temp.flag != 1 && temp.flag != 2 && temp.flag != 3 )
                    continue;
                if( AlgoString.isEqual( strLastOne, temp.path ) ) // 去除重复
                    continue;
                else if( strLastOne != null && temp.path.startsWith( strLastOne ) )
                    continue;

                // strLastOne is updated before the prefix check, so a path outside "/mnt/sdcard/"
                // is rejected but still hides the paths under it.
                strLastOne = temp.path;
                if( !temp.path.startsWith( "/mnt/sdcard/" ) ) {
                    Lg.e( "#DEBUG# eixst unaccept path: " + temp.path );
                    continue;
                }

                // Example: "/mnt/sdcard/DCIM/.thumb" becomes SDCARD_PATH + FOLDER_FLAG +
                // "DCIM/.thumb".
                listCleanPath.add( Common.SDCARD_PATH + Common.FOLDER_FLAG + temp.path.substring( nSDCardPathLength ) );
            }
            // Marked successful only when the loop finishes; the finally block ends the
            // transaction even if listing or sorting throws.
            sqlitehelper.setTransactionSuccessful();
        } finally {
            sqlitehelper.endTransaction();
        }

        return listCleanPath;
    }

    /**
     * Holds the grid position of an item view, so the shared click handler knows which ITEM_LIST
     * entry was tapped.
     */
    private class Tag {
        public int nIndex;

        public Tag( int index ) {
            nIndex = index;
        }
    }

}
