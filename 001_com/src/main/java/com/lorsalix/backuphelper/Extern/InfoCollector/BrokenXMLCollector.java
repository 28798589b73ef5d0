package com.lorsalix.backuphelper.Extern.InfoCollector;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;

/**
 * Keeps the info files that failed to parse: the file is moved out of the way, into
 * Common.FILE_ROOT + "BrokenXML/", so the next load starts clean and the broken copy can still be
 * looked at.
 */
public class BrokenXMLCollector
{
    public static final String  BROKEN_XML_PATH     = Common.FILE_ROOT + "BrokenXML/";

    /**
     * Moves the file into the error folder under its name and the time; nothing happens when the
     * file is not there.
     */
    public static void RemoveFileToErrorFolderByName( String strPathFileName )
    {
        File file = new File( strPathFileName );
        if( !file.isFile() )
            return;

        Time time = new Time();
        time.fillBySystemTime();
        File fileDst = new File( BROKEN_XML_PATH + AlgoPath.getRight( strPathFileName ) + "_" + Util.TimeToString( time ) );

        Lg.e( "BrokenXMLCollector::RemoveFileToErrorFolderByName(): " + strPathFileName + " -> " + fileDst.getAbsolutePath() );
        if( !Util.MoveFile( file, fileDst, null ) )
            file.delete();
    }
}
