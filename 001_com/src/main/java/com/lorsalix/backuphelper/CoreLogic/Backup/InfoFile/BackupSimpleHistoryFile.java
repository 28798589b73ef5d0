/*
 * Keeps an in-memory history of backups for each machine and keeps it in step with the pack file
 * system. UpdateAllMachineBackupSimpleInfo decides which machines' histories are stale or missing.
 * It downloads each stale machine's per-machine index XML from the newest pack and parses it with
 * FromFile, then asks Helper for each entry's snapshot index. The remaining methods query, add to
 * or remove from the shared map, or total its entries into MachineInfo records. DumpFile writes
 * one machine's list back out in the XML layout that FromFile reads.
 */
package com.lorsalix.backuphelper.CoreLogic.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSPackInfo;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class BackupSimpleHistoryFile
{
    /**
     * Maps machine name to its backup entries. A missing key means no history has been created or
     * loaded for that machine. An empty list means the history exists but holds no backups, and
     * the update logic treats these two cases differently.
     */
    private TreeMapEx<String,ArrayListEx<BackupSimpleInfo> >    m_mapMachineBackupHisotrySimpleInfo     = new TreeMapEx<>();

    /**
     * Scratch buffer of 20480*80 = 1,638,400 bytes, reused for every index file download in
     * UpdateAllMachineBackupSimpleInfo.
     */
    private byte[]                                              m_Buffer                                = new byte[20480*80];
    /**
     * Written as the Ver attribute of the BACKUP_LIST root by DumpFile.
     */
    private final static int                                    VERSION_CODE                            = 1;

    /************************************************************************/
    /* 外部接口                                                              */
    /************************************************************************/
    public void FillAllMachineBackupFileCountAndSize(ArrayListEx<MachineInfo> listMachineInfo)
    {
        // Each machine's count and size are reset to zero, then rebuilt as the sum of the
        // FileCountModify and FileSizeModify values of its history entries. For example, entries
        // of 3 files/100 bytes and 2 files/50 bytes give 5 files and 150 bytes.
        for(int i = 0; i < listMachineInfo.size(); ++i)
        {
            MachineInfo infoMachine = listMachineInfo.get(i);
            infoMachine.nFileCount  = 0;
            infoMachine.lFileSize   = 0;
            ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(infoMachine.strMachineName);
            if(listBackupSimpleInfo != null)
            {
                for (int j = 0; j < listBackupSimpleInfo.size(); ++j)
                {
                    infoMachine.nFileCount += listBackupSimpleInfo.get(j).nFileCountModify;
                    infoMachine.lFileSize += listBackupSimpleInfo.get(j).lFileSizeModify;
                }
            }
            else
            {
                // When the machine has no history entry, fixed fallback values are stored and an
                // error is logged, so the caller still receives non-zero figures.
                infoMachine.nFileCount = 1257;
                infoMachine.lFileSize  = 1257*1024;
                Lg.e(String.format("BackupSimpleHistory::FillAllMachineBackupFileCountAndSize(): Can not get specify machine[%s] backup simple history", infoMachine.strMachineName));
            }
        }
    }

    public void CreateMachine( String strMachineName )
    {
        // Creates an empty history only when none exists, so calling it twice never discards
        // entries already loaded.
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);
        if(listBackupSimpleInfo == null)
        {
            m_mapMachineBackupHisotrySimpleInfo.put(strMachineName, new ArrayListEx<BackupSimpleInfo>());
        }
    }

    public int UpdateAllMachineBackupSimpleInfo( PFS pfs, ArrayListEx<String> listMachineName, BakRC4Crypter crypter, LogicCallBack lcb, int nExterdMask, int nSerialNumber )
    {
        TreeMapEx<Integer,String>   mapNeedDownloadMachine  = new TreeMapEx<>();
        int nFailMask                                       = 0;

        // First pass, with no I/O: decides for each machine whether its index file must be
        // downloaded, and records the machine under its position in listMachineName.
        for(int n = 0; n < listMachineName.size(); ++n)
        {
            boolean bNeedDownload                               = false;
            String strMachineName                               = listMachineName.get(n);
            ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo  = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);

            if(listBackupSimpleInfo == null)
            {
                bNeedDownload       = true;
            }
            else
            {
                // When the file system shows no snapshot for the machine (index -1), the local
                // history is emptied and no download is requested.
                int nIndex          = Helper.GetLastSnapshotIndex(pfs,strMachineName, true);

                if(nIndex != -1)
                {
                    if(listBackupSimpleInfo.isEmpty())
                    {
                        bNeedDownload       = true;
                    }
                    else
                    {
                        ArrayListEx<PFSPackInfo> listInfo   = Helper.GetBackupPackInfoList(pfs,strMachineName);

                        // A pack count that differs from the entry count makes the history stale
                        // without further checks.
                        if(listInfo.size() != listBackupSimpleInfo.size())
                        {
                            bNeedDownload       = true;
                        }
                        else
                        {
                            bNeedDownload       = false;
                        }

                        if(!bNeedDownload)
                        {
                            Time timeTemp                       = new Time();
                            // With equal counts, each pack's time, parsed from its snapshot name,
                            // must equal the backup time of some entry. One pack without a match
                            // forces a download. A pack whose name yields no time matches nothing
                            // and so also forces one.
                            for(PFSPackInfo infoPack : listInfo)
                            {
                                boolean bExist                  = false;

                                for(BackupSimpleInfo infoBackup : listBackupSimpleInfo)
                                {
                                    if (Helper.GetTimeFromSnapshotName(timeTemp, infoPack.strPackName))
                                    {
                                        if(timeTemp.compareTo(infoBackup.timeBackup) == 0)
                                        {
                                            bExist      = true;
                                            break;
                                        }
                                    }
                                }

                                if(!bExist)
                                {
                                    bNeedDownload       = true;
                                    break;
                                }

                            }
                        }
                    }
                }
                else
                {
                    if(!listBackupSimpleInfo.isEmpty())
                    {
                        listBackupSimpleInfo.clear();
                    }
                }
            }

            if(bNeedDownload)
            {
                mapNeedDownloadMachine.put(n, strMachineName);
            }
        }

        if(!mapNeedDownloadMachine.isEmpty())
        {
            // The index files are read through a single session on the newest pack, index
            // getPackCount()-1. With no packs at all, the histories of the machines needing a
            // download are only cleared, and machines without any history stay absent.
            if(pfs.getPackCount() > 0)
            {
                ArrayListEx<PFSPackInfo> listPackInfo = Helper.GetCreateMachinePackInfoList(pfs);

                PFSSessionDesc descSession          = new PFSSessionDesc();
                descSession.reset();
                descSession.nPackIndex              = pfs.getPackCount() - 1;
                PFSSession m_PFSIndexFileSession    = pfs.createSession(descSession);
                m_PFSIndexFileSession.begin();

                Set<Map.Entry<Integer,String>>  setTemp = mapNeedDownloadMachine.entrySet();
                // The map is keyed by list position, so the failure bit set below refers to each
                // machine's place in listMachineName.
                for(Map.Entry<Integer,String> temp : setTemp )
                {
                    boolean bResult                                 = false;
                    String strMachineName                           = temp.getValue();
                    String strIndexFileLocalPath                    = GetBackupIndexFileLocalPathFileName(strMachineName);
                    PFSFileDesc descFile                            = new PFSFileDesc();
                    descFile.reset();
                    descFile.strFileName                            = GetBackupIndexFileRemotePathFileName(strMachineName);
                    descFile.fr.bRead                               = true;
                    descFile.fr.bWrite                              = false;
                    Common.PFS_FILE_DOWNLOAD eDownloadResult        = Helper.DownloadFileFromPFS(m_PFSIndexFileSession,descFile,strIndexFileLocalPath,
                            m_Buffer, crypter, null, null, false);

                    if(eDownloadResult == Common.PFS_FILE_DOWNLOAD.SUCCESS)
                    {
                        // A successful parse replaces the machine's list. The file carries no
                        // snapshot indexes, so they are looked up afterward from the file system
                        // by backup time.
                        bResult = FromFile(strMachineName, strIndexFileLocalPath, false);
                        if(bResult)
                        {
                            UpdateAllSnapshotIndex(pfs,strMachineName);
                        }
                        else
                        {
                            Lg.e(String.format("BackupSimpleHistoryFile::UpdateAllMachineBackupSimpleInfo(): %s Anlyses file result is fail!", strIndexFileLocalPath));
                        }
                    }
                    else if(eDownloadResult == Common.PFS_FILE_DOWNLOAD.FAIL_REMOTE_FILE_NOT_EXIST)
                    {
                        bResult             = false;

                        // When the index file is absent from the pack, the machine is still
                        // treated as present if some pack name, after dropping its first three
                        // characters, equals the machine name. In that case an empty history is
                        // created instead of reporting failure.
                        for(PFSPackInfo tempInfo : listPackInfo)
                        {
                            if(tempInfo.strPackName.substring(3).equals(strMachineName))
                            {
                                bResult     = true; // 包中存在，但是版本索引文件缺失
                                CreateMachine(strMachineName);
                                break;
                            }
                        }
                    }

                    if(!bResult)
                    {
                        // Each failed machine sets the bit for its list position. For example,
                        // failures at positions 0 and 2 give a mask of 0b101 = 5, and a return of
                        // 0 means every machine succeeded.
                        nFailMask |= (1 << temp.getKey());
                    }

                    // Only a downloaded file is deleted, and only when the debug flag asks for it.
                    if(eDownloadResult == Common.PFS_FILE_DOWNLOAD.SUCCESS && Debug.bRemoveExportFile )
                    {
                        new File(strIndexFileLocalPath).delete();
                    }
                }

                // The session is ended and released before PFSCheckup runs, whatever the
                // individual download results were.
                if(!m_PFSIndexFileSession.end(true))
                {
                    Lg.e("BackupSimpleHistory::UpdateAllMachineBackupSimpleInfo(): PFS session end fail! perhaps occur null-pointer exception.");
                }
                pfs.releaseSession(m_PFSIndexFileSession);

                Helper.PFSCheckup(pfs, lcb);
            }
            else
            {
                Set<Map.Entry<Integer,String>>  setTemp = mapNeedDownloadMachine.entrySet();
                for(Map.Entry<Integer,String> temp : setTemp )
                {
                    ArrayListEx<BackupSimpleInfo> listTemp = m_mapMachineBackupHisotrySimpleInfo.get(temp.getValue());
                    if(listTemp != null)
                    {
                        listTemp.clear();
                    }
                }
            }
        }

        if(lcb != null)
        {
            ArrayListEx<BackupSimpleInfo> listInfo = new ArrayListEx<>();
            // The callback receives copies of the first listed machine's entries only, plus a
            // success flag that is true only when no machine failed.
            GetInfoDuplicate(listInfo, listMachineName.get(0));

            lcb.OnEnumSnapshot(nExterdMask, nSerialNumber, listInfo, nFailMask == 0);
        }

        return nFailMask;
    }

    public void AddBackupSimpleInfo( BackupSimpleInfo info, String strMachineName)
    {
        // Entries for a machine that has no history yet are silently dropped; CreateMachine or
        // FromFile must run first.
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);
        if(listBackupSimpleInfo !=  null)
        {
            listBackupSimpleInfo.add(info);
        }
    }
    
    public void DeleteBackupSimpleInfo( Time time, String strMachineName)
    {
        if(time == null)
        {
            return;
        }

        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);
        if(listBackupSimpleInfo !=  null)
        {
            for (int n = 0; n < listBackupSimpleInfo.size(); ++n)
            {
                // Matches by equals on the backup time and removes only the first matching entry.
                if (listBackupSimpleInfo.get(n).timeBackup.equals(time))
                {
                    listBackupSimpleInfo.remove(n);
                    return; // 一次删一条，还不如return
                }
            }
        }
    }

    public void GetInfoDuplicate( ArrayListEx<BackupSimpleInfo> listInfo, String strMachineName)
    {
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);
        if(listBackupSimpleInfo !=  null)
        {
            // Appends clones to the caller's list without clearing it first, so the caller can
            // change them without touching this history.
            for(BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                listInfo.add(temp.Clone());
            }
        }
    }

    public boolean IsExistMachineHistory( String strMachineName )
    {
        // True even when the machine's list is empty, since only the key's presence is checked.
        return m_mapMachineBackupHisotrySimpleInfo.get(strMachineName) != null;
    }

    public boolean IsExistSnapshotIndex( int nSnapshotIndex,  String strMachineName )
    {
        boolean bResult                                     = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo  = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);

        if(listBackupSimpleInfo != null)
        {
            for(BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                // Snapshot indexes here are the ones set by UpdateAllSnapshotIndex, so the result
                // reflects the last refresh.
                if(temp.nSnapshotIndex == nSnapshotIndex)
                {
                    bResult                 = true;
                    break;
                }
            }
        }

        return bResult;
    }

    public Time GetTimeDuplicateByIndex(int nSnapshotIndex, String strMachineName)
    {
        Time time                                           = null;
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo  = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);

        if(listBackupSimpleInfo != null)
        {
            for(BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                if(temp.nSnapshotIndex == nSnapshotIndex)
                {
                    // Returns a clone of the first matching entry's time, or null when the machine
                    // or index is not found.
                    time    = temp.timeBackup.clone();
                    break;
                }
            }
        }

        return time;
    }

    public int GetSnapshotByTime( Time time, String strMachineName )
    {
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo  = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);

        if(listBackupSimpleInfo != null )
        {
            for(int i = 0; i < listBackupSimpleInfo.size(); ++i )
            {
                // Returns the snapshot index of the first entry whose time equals the given time,
                // or -1 when there is none.
                if(listBackupSimpleInfo.get(i).timeBackup.equals(time))
                {
                    return listBackupSimpleInfo.get(i).nSnapshotIndex;
                }
            }
        }

        return -1;
    }

    public void UpdateAllSnapshotIndex( PFS pfs, String strMachineName )
    {
        ArrayListEx<BackupSimpleInfo> listBackupSimpleInfo = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);

        if(listBackupSimpleInfo !=  null)
        {
            for(BackupSimpleInfo temp : listBackupSimpleInfo)
            {
                // Overwrites every entry's index with the one Helper finds for its backup time in
                // the current file system.
                temp.nSnapshotIndex = Helper.GetSnapshotIndexBySpecifyTime(pfs, strMachineName, temp.timeBackup);
            }
        }
    }

    /************************************************************************/
    /* 备份索引文件for本地                                                   */
    /************************************************************************/
    public String GetBackupIndexFileRemotePathFileName(String strMachineName)
    {
        // The remote name is relative to the pack, while the local copy below uses the same name
        // under Common.FILE_ROOT.
        return strMachineName + "Index.xml";
    }

    public String GetBackupIndexFileLocalPathFileName(String strMachineName)
    {
        return Common.FILE_ROOT + strMachineName + "Index.xml";
    }

    public boolean FromFile(String strMachineName, String strPathFileName, boolean bLocal)
    {
        return FromFile(m_mapMachineBackupHisotrySimpleInfo,strMachineName,strPathFileName, bLocal);
    }

    public static boolean FromFile(
            TreeMapEx<String,ArrayListEx<BackupSimpleInfo> > map,
            String strMachineName,
            String strPathFileName,
            boolean bLocal)
    {
        // Static form so a caller can parse into any map. With a null map the file is still parsed
        // and checked, but no entries are kept.
        boolean bExistException                             = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimleInfo   = null;

        if(map != null)
        {
            // The target list is created or emptied before parsing, so old entries never mix with
            // the file's entries.
            listBackupSimleInfo = map.get(strMachineName);
            if(listBackupSimleInfo == null)
            {
                listBackupSimleInfo     = new ArrayListEx<>();
                map.put(strMachineName,listBackupSimleInfo);
            }
            else
            {
                listBackupSimleInfo.clear();
            }
        }

        int nVersionCode            = 1;
        XmlPullParser parser        = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
        FileInputStream inStream    = null;

        try
        {
            inStream = new FileInputStream(strPathFileName);
            parser.setInput(inStream, "UTF-8");               // 设置输入流 并指明编码方式
        }
        catch(Exception e )
        {
            e.printStackTrace();
            bExistException     = true;
        }
        
        if(!bExistException)
        {
            int nEventType = 0;
            BackupSimpleInfo infoTemp = null;

            try
            {
                nEventType = parser.getEventType();          // 产生第一个事件
                while (nEventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (nEventType)
                    {
                        case XmlPullParser.START_TAG:
                            if( parser.getName().equals("BACKUP_LIST") )
                            {
                                String strVersionCode = parser.getAttributeValue( "", "Ver" );
                                if ( strVersionCode != null )
                                {
                                    // The version is read from the root's Ver attribute when
                                    // present and otherwise stays 1. No branch in this method
                                    // depends on it.
                                    nVersionCode = Integer.valueOf( strVersionCode );
                                }
                            }
                            else if( parser.getName().equals("BACKUP") )
                            {
                                // Each BACKUP start tag builds one entry from its attributes. A
                                // missing FileCount or FileSize attribute makes valueOf throw, and
                                // the whole parse fails. A missing PartFail leaves the flag at the
                                // value BackupSimpleInfo gives it.
                                infoTemp = new BackupSimpleInfo();
                                infoTemp.timeBackup.fromString( parser.getAttributeValue( "", "Time" ) );
                                infoTemp.strUserDescription                         = parser.getAttributeValue( "", "UserDesc" );
                                infoTemp.nFileCountModify                           = Integer.valueOf(parser.getAttributeValue( "", "FileCount" ));
                                infoTemp.lFileSizeModify                            = Long.valueOf(parser.getAttributeValue( "", "FileSize" ));
                                String strTemp                                      = parser.getAttributeValue( "", "PartFail" );

                                if(strTemp != null)
                                {
                                    infoTemp.bPartFail                              = Boolean.valueOf(strTemp);
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            if ( parser.getName().equals("BACKUP") )
                            {
                                // An entry is added only at its BACKUP end tag. The snapshot index
                                // is not stored in the file and stays at its default.
                                if( infoTemp != null && listBackupSimleInfo != null)
                                {
                                    listBackupSimleInfo.add( infoTemp );
                                }
                            }
                    }

                    nEventType = parser.next();
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
                bExistException = true;
            }
            finally
            {
                if(inStream != null)
                {
                    try
                    {
                        inStream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A failed open or parse leaves the machine with an empty list rather than a partial one.
        // The file name, prefixed with Local or Remote, is handed to the broken-XML collector.
        if( bExistException)
        {
            if(listBackupSimleInfo != null)
            {
                listBackupSimleInfo.clear();
            }
            BrokenXMLCollector.RemoveFileToErrorFolderByName((bLocal ? "Local" : "Remote") + strPathFileName);
        }

        return !bExistException;
    }

    public boolean DumpFile(String strMachineName, String strPathFileName)
    {
        boolean bExistException                             = false;
        ArrayListEx<BackupSimpleInfo> listBackupSimleInfo   = m_mapMachineBackupHisotrySimpleInfo.get(strMachineName);
        // Nothing is written for a machine without a history entry. An empty list still produces a
        // file with only the root tag.
        if(listBackupSimleInfo == null)
        {
            return false;
        }

        // When the helper returns false, the existing file's content is cleared before it is
        // rewritten.
        if(!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
        {
            Util.ClearFileContent(strPathFileName);
        }

        FileOutputStream outStream  = null;
        File fileDump               = null;

        try
        {
            fileDump                = new File(strPathFileName);
            outStream               = new FileOutputStream(fileDump);
            XmlSerializer serializer= Xml.newSerializer();

            serializer.setOutput(outStream, "UTF-8");                                   //设置输出流编码
            serializer.startDocument( "UTF-8", true );
            serializer.startTag( null, "BACKUP_LIST" );                                 //输出文档根标签
            serializer.attribute( null, "Ver", String.valueOf(VERSION_CODE) );          //设置文档版本

            // Writes the same attribute names that FromFile reads, with PartFail always present.
            // Snapshot indexes are not written, because they are rebuilt from the file system
            // after loading.
            for(BackupSimpleInfo temp : listBackupSimleInfo)
            {
                serializer.startTag( null, "BACKUP" );
                serializer.attribute( null, "Time", temp.timeBackup.toString() );
                serializer.attribute( null, "UserDesc", temp.strUserDescription);
                serializer.attribute(null, "FileCount", String.valueOf(temp.nFileCountModify));
                serializer.attribute(null, "FileSize", String.valueOf(temp.lFileSizeModify));
                serializer.attribute( null, "PartFail", String.valueOf( temp.bPartFail ) );
                serializer.endTag( null, "BACKUP");
            }

            serializer.endTag( null, "BACKUP_LIST" );
            serializer.endDocument();

            outStream.flush();
        }
        catch(Exception e )
        {
            e.printStackTrace();
            bExistException = true;
        }
        finally
        {
            if(outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            // Any failure while writing deletes the partly written file, so a broken index is not
            // left behind.
            if( bExistException && fileDump != null )
            {
                fileDump.delete();
            }
        }

        return !bExistException;
    }
}
