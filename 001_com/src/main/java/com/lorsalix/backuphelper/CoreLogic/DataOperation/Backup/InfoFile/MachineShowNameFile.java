/*
 * Holds the display names of machines (machine name, show name, machine code), reads and writes
 * them as an XML file, and can refresh them from the newest pack of a pack file system.
 * UpdateMachineShowName downloads the remote XML from the last pack into a local file. It parses
 * that file into a temporary instance with LoadFile and replaces its own list only when parsing
 * succeeds. LoadFile and DumpFile share one format: a SHOW_NAME_LIST root carrying a ver
 * attribute, and one NODE element per entry with MachineName, ShowName and MachineCode attributes.
 * A file that fails to parse is moved to the error folder, and a failed write deletes the partial
 * output.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.InfoFile;

import android.util.Xml;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.PackFileSys.PFS;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSFileDesc;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSession;
import com.lorsalix.backuphelper.Base.PackFileSys.PFSSessionDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

//机器显示名称文件，记录机器的显示名称
public class MachineShowNameFile
{
    /**
     * LoadFile rejects any file whose ver attribute differs from this value or is missing, since
     * the version then stays at -1.
     */
    public static final int    VERSION_CODE                = 1;
    private ArrayListEx<MachineShowName>    m_listMachineShowName   = new ArrayListEx<MachineShowName>();

    /**
     * Returns the index of the stored entry, or -1 when info is null. A name that already exists
     * returns -1 unless bCover is set; with bCover, info is copied into the existing entry and
     * that entry's index is returned. A new info object is stored by reference.
     */
    public int AddMachineShowName(MachineShowName info, boolean bCover)
    {
        if(info == null)
        {
            Assert.AST(false);
            return -1;
        }

        for(int n = 0; n < m_listMachineShowName.size(); n++)
        {
            MachineShowName temp = m_listMachineShowName.get(n);
            if(temp.strMachineName.equals(info.strMachineName))
            {
                if(bCover)
                {
                    temp.copyFrom(info);
                    return n;
                }
                return -1;
            }
        }

        m_listMachineShowName.add(info);

        return m_listMachineShowName.size() - 1;
    }

    public MachineShowName DeleteMachineShowName(String strMachineName)
    {
        return DeleteMachineShowName(GetIndexByName(strMachineName));
    }

    /**
     * Out-of-range indexes give null. This covers the -1 that GetIndexByName returns for an
     * unknown name.
     */
    public MachineShowName DeleteMachineShowName(int nIndex)
    {
        if(nIndex < 0 || nIndex >= m_listMachineShowName.size())
            return null;

        return m_listMachineShowName.remove(nIndex);
    }

    /**
     * Appends clones to the caller's list without clearing it.
     */
    public void GetInfoDuplicate(ArrayListEx<MachineShowName> list)
    {
        for(MachineShowName temp: m_listMachineShowName)
        {
            MachineShowName info = temp.Clone();
            list.add(info);
        }
    }

    /**
     * Returns true whenever a session on the last pack could be created and begun, whatever the
     * download or parse outcome. abLoadSuccess reports whether the data was acceptable: it is set
     * true when there are no packs, when the remote file is absent, or when the downloaded file
     * parses. It is never cleared, so on failure it keeps whatever value the caller passed in.
     */
    public boolean UpdateMachineShowName(PFS pfs, final AtomicBoolean abLoadSuccess)
    {
        // Only the last pack is read; an empty pfs gives index -1, counts as a successful load,
        // and returns false.
        int nPackIndex = pfs.getPackCount() - 1;
        if(nPackIndex < 0)
        {
            abLoadSuccess.set(true);
            return false;
        }

        LogicControlCenter lcc = AppMain.GetApplication().getLCC();
        // The callback is registered for the duration of this call. Its WorkRequest answers true
        // only for BROWSER_DOWNLOAD and BROWSER_EXPORT_FILE_DOWNLOAD, and false for every other
        // function.
        lcc.RegisterFunctionCallBack(Common.LOGIC_FUNCTION.UPDATE_MACHINE_SHOW_NAME, new LogicControlCenter.LogicFunctionWorkCallBack()
        {
            @Override
            public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object param)
            {

            }

            @Override
            public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param)
            {
                switch (eFunction)
                {
                    case BROWSER_DOWNLOAD:
                    case BROWSER_EXPORT_FILE_DOWNLOAD:
                        return true;

                    default:
                        return false;
                }
            }

            @Override
            public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result)
            {
            }
        });
        lcc.WorkPreStart(Common.LOGIC_FUNCTION.UPDATE_MACHINE_SHOW_NAME, null);

        boolean bRet = false;
        PFSSessionDesc desc = new PFSSessionDesc();
        desc.reset();
        desc.nPackIndex = nPackIndex;
        // A null session skips the download entirely and leaves bRet false.
        PFSSession session = pfs.createSession(desc);
        if(session != null)
        {
            if (session.begin())
            {
                // A 1,638,400-byte (1600 × 1024) buffer is handed to DownloadFileFromPFS for the
                // transfer.
                byte packet[] = new byte[1638400];

                PFSFileDesc descFile = new PFSFileDesc();
                descFile.reset();
                descFile.fr.bRead = true;
                descFile.fr.bWrite = false;
                descFile.strFileName = GetRemotePathFileName();

                // A pack without the file is not an error: the current list is kept and the load
                // counts as successful.
                if(session.existFile(descFile.strFileName))
                {
                    Common.FILE_DOWNLOAD eRet = Helper.DownloadFileFromPFS(session, descFile, GetLocalPathFileName(), packet, null, null, null, false);
                    if (eRet == Common.FILE_DOWNLOAD.SUCCESS)
                    {
                        // Parsing into a temporary instance means a broken or partial file leaves
                        // the current list untouched. On success the whole list is replaced by the
                        // parsed one.
                        MachineShowNameFile temp = new MachineShowNameFile();
                        if (LoadFile(temp, GetLocalPathFileName()))
                        {
                            m_listMachineShowName = temp.m_listMachineShowName;
                            abLoadSuccess.set(true);
                        }
                    }
                }
                else
                    abLoadSuccess.set(true);

                // end is called only after a successful begin, while releaseSession below runs for
                // every session that was created.
                session.end(false);

                bRet = true;
            }

            pfs.releaseSession(session);
        }

        // WorkEnd and the unregistration run on every path after registration, including when the
        // session could not be created.
        lcc.WorkEnd(Common.LOGIC_FUNCTION.UPDATE_MACHINE_SHOW_NAME, null);
        lcc.UnregisterFunctionCallBack(Common.LOGIC_FUNCTION.UPDATE_MACHINE_SHOW_NAME);

        return bRet;
    }

    public int GetIndexByName(String strMachineName)
    {
        int n;
        for(n = 0; n < m_listMachineShowName.size(); n++)
        {
            if(m_listMachineShowName.get(n).strMachineName.equals(strMachineName))
                return n;
        }

        return (-1);
    }

    /**
     * Returns a clone, so changes to it do not reach the stored entry; indexes at or past the end
     * give null.
     */
    public MachineShowName GetShowNameDuplicateByIndex(int nIndex)
    {
        return (nIndex >= m_listMachineShowName.size() ? null : m_listMachineShowName.get(nIndex).Clone());
    }


    /**
     * The local copy under Common.FILE_ROOT has the same file name as the remote path inside the
     * pack.
     */
    public static String GetLocalPathFileName()
    {
        return Common.FILE_ROOT + "MachineShowName.xml";
    }

    public static String GetRemotePathFileName()
    {
        return "MachineShowName.xml";
    }

    /**
     * Appends each parsed NODE to file's list without clearing it. file may be null, which only
     * validates strPathFileName. Returns false, and moves the file to the error folder, on a
     * version mismatch, a NODE missing any of its three attributes, or any exception, including a
     * missing file.
     */
    static public boolean LoadFile(MachineShowNameFile file, String strPathFileName)
    {
        boolean bExistException = false;
        FileInputStream inStream = null;
        XmlPullParser parser = Xml.newPullParser();
        try
        {
            int nEventType;
            String strNodeName;
            inStream = new FileInputStream(strPathFileName);
            parser.setInput(inStream, "UTF-8");
            nEventType = parser.getEventType();
            int nVerCode = -1;
            while(nEventType != XmlPullParser.END_DOCUMENT)
            {
                switch(nEventType)
                {
                    case XmlPullParser.START_TAG:
                        strNodeName = parser.getName();
                        if(strNodeName.equals("SHOW_NAME_LIST"))
                        {
                            String strVersionCode = parser.getAttributeValue(null, "ver");
                            if(strVersionCode != null)
                                nVerCode = Integer.parseInt(strVersionCode);
                            // A version mismatch only flags the file; parsing continues and later
                            // nodes are still collected.
                            if(nVerCode != VERSION_CODE)
                            {
                                bExistException = true;
                            }
                        }
                        else
                        {
                            if(strNodeName.equals("NODE"))
                            {
                                MachineShowName info = new MachineShowName();

                                info.strMachineName = parser.getAttributeValue("", "MachineName");
                                if(info.strMachineName == null)
                                {
                                    bExistException = true;
                                    // This break leaves only the switch, so the incomplete node is
                                    // dropped while later nodes are still parsed and added.
                                    break;
                                }

                                info.strShowName = parser.getAttributeValue("", "ShowName");
                                if(info.strShowName == null)
                                {
                                    bExistException = true;
                                    break;
                                }

                                info.strMachineCode = parser.getAttributeValue("", "MachineCode");
                                if(info.strMachineCode == null)
                                {
                                    bExistException = true;
                                    break;
                                }

                                if(file != null)
                                    file.m_listMachineShowName.add(info);
                            }
                        }
                        break;
                }

                nEventType = parser.next();
            }
        }
        catch(Exception e)
        {
            // Catches every exception, including a non-numeric ver, which makes Integer.parseInt
            // throw.
            Lg.e(e);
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
                    Lg.e(e);
                }
            }
        }

        // 文件损坏时移到错误目录
        if(bExistException)
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);

        return !bExistException;
    }

    /**
     * Writes all entries in list order under a root carrying VERSION_CODE, so a later LoadFile
     * accepts the version. Returns false when any step throws.
     */
    static public boolean DumpFile(MachineShowNameFile file, String strPathFileName)
    {
        boolean bExistException = false;
        if(!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            Util.ClearFileContent(strPathFileName);

        FileOutputStream outStream = null;
        File fileDump = null;
        try
        {
            fileDump = new File(strPathFileName);
            outStream = new FileOutputStream(fileDump);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outStream, "UTF-8");
            // The document is written as UTF-8 with standalone="yes" in the declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "SHOW_NAME_LIST");
            serializer.attribute(null, "ver", String.valueOf(VERSION_CODE));

            for(MachineShowName temp: file.m_listMachineShowName)
            {
                serializer.startTag(null, "NODE");
                serializer.attribute(null, "MachineName", temp.strMachineName);
                serializer.attribute(null, "ShowName", temp.strShowName);
                serializer.attribute(null, "MachineCode", temp.strMachineCode);
                serializer.endTag(null, "NODE");
            }

            serializer.endTag(null, "SHOW_NAME_LIST");
            serializer.endDocument();
            // The buffered output is flushed before close, so it reaches the file before the
            // success result is returned.
            outStream.flush();
        }
        catch(Exception e)
        {
            Lg.e(e);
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
                    Lg.e(e);
                }
            }

            // 写入失败时删除不完整的文件
            if(bExistException && fileDump != null)
                fileDump.delete();
        }

        return !bExistException;
    }
}
