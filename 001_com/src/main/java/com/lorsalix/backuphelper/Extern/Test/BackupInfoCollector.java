/*
 * Records, for each backup category, the local path, MD5 digest and remote backup state of the
 * files reported through the BackupInfoListener callbacks, and can write that record to an XML
 * file or rebuild it from one. Start and End take run-time stamps, and their difference becomes
 * the CostTime attribute. The private AddInfo stores single-file categories in one slot each and
 * list categories in lists created on first use, while AddAppInfo keeps an APK record and its data
 * record together as one entry. DumpFile visits the stored fields in a fixed order through
 * WriteHelper. FromFile walks the XML node tree and sends each entry back through ReadHelper into
 * the same private AddInfo, or through ReadAppHelper for app entries.
 */
package com.lorsalix.backuphelper.Extern.Test;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupCellBaseInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupInfoListener;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.BAK_TYPE;
import com.lorsalix.backuphelper.Common.Common.FILE_REMOTE_BAK_STATE;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SimpleXML;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class BackupInfoCollector implements BackupInfoListener
{
    // 私有类 ==============================================================================================================

    private class FileBaseInfo
    {
        public String                       strPathFileName     = null;             // strPathFileName:  本地文件路径 + 本地文件名
        public AlgoMD5                      md5File             = null;             // md5File:          文件的MD5信息摘要
        public Common.FILE_REMOTE_BAK_STATE eDetailState        = null;             // eDetailState:     备份状态
    }

    /**
     * Holds the APK file and the data file of one app; either half stays null when it was not
     * provided.
     */
    private class AppInfo
    {
        public FileBaseInfo                 infoApk             = null;
        public FileBaseInfo                 infoData            = null;
    }

    /**
     * Every slot and list starts null and is only allocated when something of that category
     * arrives, so DumpFile can skip absent categories with a null check alone.
     */
    private class DetailDesc
    {
        public FileBaseInfo                 infoContact         = null;
        public FileBaseInfo                 infoHistoryCall     = null;
        public FileBaseInfo                 infoHistorySMS      = null;
        public FileBaseInfo                 infoBlueTooth       = null;
        public FileBaseInfo                 infoWifi            = null;
        public FileBaseInfo                 infoHotPot          = null;
        public ArrayListEx<FileBaseInfo>    listRingtoneInfo    = null;
        public FileBaseInfo                 infoMemo            = null;
        public FileBaseInfo                 infoVoiceMemo       = null;
        public ArrayListEx<FileBaseInfo>    listMusicInfo       = null;
        public ArrayListEx<FileBaseInfo>    listPictureInfo     = null;
        public ArrayListEx<FileBaseInfo>    listVideoInfo       = null;
        public FileBaseInfo                 infoWallPaper       = null;
        public ArrayListEx<AppInfo>         listAppInfo         = null;
        public FileBaseInfo                 infoDesktop         = null;
    }

    // 成员变量 ============================================================================================================

    private DetailDesc  m_desc              = new DetailDesc();

    /**
     * Start sets this and clears m_lEndSystemTime to 0, so until End is called the CostTime
     * difference is negative.
     */
    private long        m_lStartSystemTime  = 0;
    private long        m_lEndSystemTime    = 0;

    // 成员函数 ============================================================================================================

    @Override
    public void Start()
    {
        // Clearing the end stamp here keeps an end stamp from an earlier run from being paired
        // with the new start.
        m_lStartSystemTime  = Util.GetSystemRunTime();
        m_lEndSystemTime    = 0;
    }

    @Override
    public void End()
    {
        m_lEndSystemTime = Util.GetSystemRunTime();
    }

    @Override
    public void AddInfo(BAK_TYPE eType, BackupCellBaseInfo info)
    {
        // info must not be null, because its fields are read directly before delegating.
        AddInfo( eType, info.strLocalPathFileName, info.md5, info.eState );
    }

    /**
     * Also called by ReadHelper while loading, so reported and reloaded entries are stored the
     * same way; APP entries never take this path.
     */
    private void AddInfo(BAK_TYPE eType, String strPathFileName, AlgoMD5 md5, FILE_REMOTE_BAK_STATE eState)
    {
        switch (eType)
        {
        // 这些需要备份的文件不使用列表记录 ==============================
        case CONTACT:
        case HISTORY_CALL:
        case HISTORY_SMS:
        case BLUE_TOOTH:
        case WIFI:
        case HOT_POT:
        case MEMO:
        case VOICE_MEMO:
        case WALL_PAPER:
        case DESKTOP:
        {
            // 分配空间
            FileBaseInfo temp = null;
            // Each call allocates a new FileBaseInfo, so a second report for the same category
            // replaces the first rather than adding to it.
            switch ( eType )
            {
            case CONTACT:
                temp = m_desc.infoContact = new FileBaseInfo();
                break;
            case HISTORY_CALL:
                temp = m_desc.infoHistoryCall = new FileBaseInfo();
                break;
            case HISTORY_SMS:
                temp = m_desc.infoHistorySMS = new FileBaseInfo();
                break;
            case BLUE_TOOTH:
                temp = m_desc.infoBlueTooth = new FileBaseInfo();
                break;
            case WIFI:
                temp = m_desc.infoWifi = new FileBaseInfo();
                break;
            case HOT_POT:
                temp = m_desc.infoHotPot = new FileBaseInfo();
                break;
            case MEMO:
                temp = m_desc.infoMemo = new FileBaseInfo();
                break;
            case VOICE_MEMO:
                temp = m_desc.infoVoiceMemo = new FileBaseInfo();
                break;
            case WALL_PAPER:
                temp = m_desc.infoWallPaper = new FileBaseInfo();
                break;
            case DESKTOP:
                temp = m_desc.infoDesktop = new FileBaseInfo();
                break;
            }

            // 写入数据
            if ( temp != null )
            {
                temp.strPathFileName    = strPathFileName;
                temp.md5File            = md5;
                temp.eDetailState       = eState;
            }

            break;
        }

        // 这些需要备份的文件使用列表记录 ================================
        case RINGTONE:
        case MUSIC:
        case PICTURE:
        case VIDEO:
        {
            // List categories append on every call, duplicates included: reporting the same
            // picture path twice gives two entries and a Picture Count of 2.
            ArrayListEx<FileBaseInfo> listTemp = null;

            // 寻找指定列表
            switch ( eType )
            {
            case RINGTONE:
                if ( m_desc.listRingtoneInfo == null ) m_desc.listRingtoneInfo = new ArrayListEx<FileBaseInfo>();
                listTemp = m_desc.listRingtoneInfo;
                break;
            case MUSIC:
                if ( m_desc.listMusicInfo == null ) m_desc.listMusicInfo = new ArrayListEx<FileBaseInfo>();
                listTemp = m_desc.listMusicInfo;
                break;
            case PICTURE:
                if ( m_desc.listPictureInfo == null ) m_desc.listPictureInfo = new ArrayListEx<FileBaseInfo>();
                listTemp = m_desc.listPictureInfo;
                break;
            case VIDEO:
                if ( m_desc.listVideoInfo == null ) m_desc.listVideoInfo = new ArrayListEx<FileBaseInfo>();
                listTemp = m_desc.listVideoInfo;
                break;
            }

            // 创建并添加到列表中
            if ( listTemp != null )
            {
                FileBaseInfo temp       = new FileBaseInfo();
                temp.strPathFileName    = strPathFileName;
                temp.md5File            = md5;
                temp.eDetailState       = eState;
                listTemp.add(temp);
            }

            break;
        }

        // 备份程序APP信息使用AppInfo来实现 ===============================
        case APP:
            // App records must arrive through AddAppInfo so the APK and data stay paired; reaching
            // this branch fails the assertion.
            Assert.AST(false);
            break;
        }
    }

    @Override
    public void AddAppInfo(BackupCellBaseInfo infoApk, BackupCellBaseInfo infoData)
    {
        // One AppInfo is appended per call, even when both arguments are null; such an entry is
        // written as an empty Item node.
        if ( m_desc.listAppInfo == null )
            m_desc.listAppInfo = new ArrayListEx<AppInfo>();

        AppInfo info = new AppInfo();

        // Only the fields of the cell are taken over into a new FileBaseInfo; a null argument
        // leaves that half of the pair null, and DumpFile then leaves out its Apk or Data child.
        if ( infoApk != null )
        {
            info.infoApk = new FileBaseInfo();
            info.infoApk.strPathFileName    = infoApk.strLocalPathFileName;
            info.infoApk.md5File            = infoApk.md5;
            info.infoApk.eDetailState       = infoApk.eState;
        }

        if ( infoData != null )
        {
            info.infoData = new FileBaseInfo();
            info.infoData.strPathFileName   = infoData.strLocalPathFileName;
            info.infoData.md5File           = infoData.md5;
            info.infoData.eDetailState      = infoData.eState;
        }

        m_desc.listAppInfo.add(info);
    }

    /**
     * 将收集到的文件信息导出到strPathFileName指定的文件中
     * @param strPathFileName - 导出目标文件
     */
    public void DumpFile(String strPathFileName)
    {
        // Writes a BackupInfo root whose children are named after their categories; FromFile
        // expects exactly these node names.
        SimpleXML xml = new SimpleXML();

        xml.BeginNodeWrite("BackupInfo");
            // CostTime is in the units returned by Util.GetSystemRunTime.
            xml.WriteAttr("CostTime",m_lEndSystemTime - m_lStartSystemTime );
            // Each single-file slot counts 1, each list adds its size, and each app counts 1 even
            // when it has both an APK and data. For example, a contact, 3 pictures and 2 apps give
            // a Count of 6.
            int nTotalFileCount = 0;
            if ( m_desc.infoContact != null )
                { WriteHelper( "Contact", m_desc.infoContact,    xml ); ++nTotalFileCount; }
            if ( m_desc.infoHistoryCall != null )
                { WriteHelper( "HistoryCall", m_desc.infoHistoryCall, xml ); ++nTotalFileCount; }
            if ( m_desc.infoHistorySMS != null )
                { WriteHelper( "HistorySMS", m_desc.infoHistorySMS, xml ); ++nTotalFileCount; }
            if ( m_desc.infoBlueTooth != null )
                { WriteHelper( "BlueTooth",  m_desc.infoBlueTooth, xml ); ++nTotalFileCount; }
            if ( m_desc.infoWifi != null )
                { WriteHelper( "Wifi",       m_desc.infoWifi, xml ); ++nTotalFileCount; }
            if ( m_desc.infoHotPot != null )
                { WriteHelper( "HotPot",     m_desc.infoHotPot, xml ); ++nTotalFileCount; }
            // Ringtone is written between HotPot and Memo instead of next to the other lists;
            // FromFile matches nodes by name, so the order does not affect reading.
            if ( m_desc.listRingtoneInfo != null )
            {
                nTotalFileCount += m_desc.listRingtoneInfo.size();
                xml.BeginNodeWrite("Ringtone");
                xml.WriteAttr("Count",m_desc.listRingtoneInfo.size());
                for ( FileBaseInfo temp : m_desc.listRingtoneInfo )
                    WriteHelper( "Item", temp, xml );
                xml.EndNodeWrite();
            }
            if ( m_desc.infoMemo != null )
                { WriteHelper( "Memo",       m_desc.infoMemo, xml ); ++nTotalFileCount; }
            if ( m_desc.infoVoiceMemo != null )
                { WriteHelper( "VoiceMemo",  m_desc.infoVoiceMemo, xml ); ++nTotalFileCount; }
            if ( m_desc.infoWallPaper != null )
                { WriteHelper( "WallPaper",  m_desc.infoWallPaper, xml ); ++nTotalFileCount; }
            if ( m_desc.infoDesktop != null )
                { WriteHelper( "Desktop", m_desc.infoDesktop, xml ); ++nTotalFileCount; }
            if ( m_desc.listMusicInfo != null )
            {
                nTotalFileCount += m_desc.listMusicInfo.size();
                xml.BeginNodeWrite("Music");
                xml.WriteAttr("Count",m_desc.listMusicInfo.size());
                for ( FileBaseInfo temp : m_desc.listMusicInfo )
                    WriteHelper( "Item", temp, xml );
                xml.EndNodeWrite();
            }
            if ( m_desc.listPictureInfo != null )
            {
                nTotalFileCount += m_desc.listPictureInfo.size();
                xml.BeginNodeWrite("Picture");
                xml.WriteAttr("Count",m_desc.listPictureInfo.size());
                for ( FileBaseInfo temp : m_desc.listPictureInfo )
                    WriteHelper( "Item", temp, xml );
                xml.EndNodeWrite();
            }
            if ( m_desc.listVideoInfo != null )
            {
                nTotalFileCount += m_desc.listVideoInfo.size();
                xml.BeginNodeWrite("Video");
                xml.WriteAttr("Count",m_desc.listVideoInfo.size());
                for ( FileBaseInfo temp : m_desc.listVideoInfo )
                    WriteHelper( "Item", temp, xml );
                xml.EndNodeWrite();
            }
            if ( m_desc.listAppInfo != null )
            {
                nTotalFileCount += m_desc.listAppInfo.size();
                xml.BeginNodeWrite("App");
                xml.WriteAttr("Count",m_desc.listAppInfo.size());
                // Each app gets its own Item node with Apk and Data as children, not attributes;
                // FromFile therefore reads app items one level deeper than other items.
                for ( AppInfo temp : m_desc.listAppInfo )
                {
                    xml.BeginNodeWrite("Item");
                    // APK或数据可能未提供
                    if ( temp.infoApk != null )
                        WriteHelper( "Apk",  temp.infoApk,  xml );
                    if ( temp.infoData != null )
                        WriteHelper( "Data", temp.infoData, xml );
                    xml.EndNodeWrite();
                }
                xml.EndNodeWrite();
            }
        // Written after the child nodes, because the total is only known once every category has
        // been visited.
        xml.WriteAttr("Count",nTotalFileCount);
        xml.EndNodeWrite();
        xml.Save(strPathFileName);
    }

    /**
     * Writes one node carrying the three attributes that ReadHelper and ReadAppHelper parse back.
     */
    private void WriteHelper(String strNodeName, FileBaseInfo info, SimpleXML xml)
    {
        xml.BeginNodeWrite(strNodeName);
            xml.WriteAttr("PathFileName",info.strPathFileName);
            // A missing digest is written as the text null, and on reload that text is passed to
            // AlgoMD5.fromString like any other value.
            xml.WriteAttr("MD5",info.md5File == null ? "null" : info.md5File.toString());
            // eDetailState must not be null, since toInteger is called on it; the STRING entry
            // written here is what FILE_REMOTE_BAK_STATE.fromString turns back into a state when
            // the file is read.
            xml.WriteAttr("DetailState",Common.FILE_REMOTE_BAK_STATE.STRING[info.eDetailState.toInteger()]);
        xml.EndNodeWrite();
    }

    /**
     * Entries are added to whatever the collector already holds, except app entries, which replace
     * the app list.
     */
    public void FromFile(String strPathFileName)
    {
        SimpleXML xml = new SimpleXML();
        try
        {
            xml.Load(strPathFileName);
        }
        catch ( SimpleXML.SimpleXMLAnalysisExcpetion e)
        {
            // The exception is logged and the file is moved to the error folder but not rethrown,
            // so the node reads below still run on this SimpleXML instance.
            Lg.e(e);
            BrokenXMLCollector.RemoveFileToErrorFolderByName( strPathFileName );
        }

        // BackupInfo
        String strNodeName = xml.BeginNodeRead();
        // Each level follows the same pattern: BeginNodeRead steps into the children and returns
        // the first name, ReadNextNode returns the next sibling's name until null, and EndNodeRead
        // is called only when BeginNodeRead returned a name.
        if ( strNodeName != null )
        {
            if( strNodeName.equals("BackupInfo") )
            {
                strNodeName = xml.BeginNodeRead();
                if ( strNodeName != null )
                {
                    do
                    {
                        // Single-file categories keep their data in attributes of the current
                        // node, so ReadHelper reads them without stepping into children; names
                        // that match no category are skipped.
                        if( strNodeName.equals("Contact") )
                            ReadHelper(BAK_TYPE.CONTACT,xml);
                        else if( strNodeName.equals("HistoryCall") )
                            ReadHelper(BAK_TYPE.HISTORY_CALL,xml);
                        else if( strNodeName.equals("HistorySMS") )
                            ReadHelper(BAK_TYPE.HISTORY_SMS,xml);
                        else if( strNodeName.equals("BlueTooth") )
                            ReadHelper(BAK_TYPE.BLUE_TOOTH,xml);
                        else if( strNodeName.equals("Wifi") )
                            ReadHelper(BAK_TYPE.WIFI,xml);
                        else if( strNodeName.equals("HotPot") )
                            ReadHelper(BAK_TYPE.HOT_POT,xml);
                        else if( strNodeName.equals("Memo") )
                            ReadHelper(BAK_TYPE.MEMO,xml);
                        else if( strNodeName.equals("VoiceMemo") )
                            ReadHelper(BAK_TYPE.VOICE_MEMO,xml);
                        else if( strNodeName.equals("WallPaper") )
                            ReadHelper(BAK_TYPE.WALL_PAPER,xml);
                        else if ( strNodeName.equals("Desktop") )
                            ReadHelper(BAK_TYPE.DESKTOP, xml);
                        else if( strNodeName.equals("Ringtone") )
                        {
                            // The Count attribute is not read; the items are counted by walking
                            // them, and children not named Item are ignored.
                            strNodeName = xml.BeginNodeRead();
                            if ( strNodeName != null )
                            {
                                do
                                {
                                    if ( strNodeName.equals("Item") )
                                        ReadHelper(BAK_TYPE.RINGTONE,xml);
                                    strNodeName     = xml.ReadNextNode();
                                }
                                while( strNodeName != null );
                                // After this inner loop strNodeName is null, but it is set again
                                // at the outer level before the outer loop tests it.
                                xml.EndNodeRead();
                            }
                        }
                        else if( strNodeName.equals("Music") )
                        {
                            strNodeName = xml.BeginNodeRead();
                            if ( strNodeName != null )
                            {
                                do
                                {
                                    if ( strNodeName.equals("Item") )
                                        ReadHelper(BAK_TYPE.MUSIC,xml);
                                    strNodeName     = xml.ReadNextNode();
                                }
                                while( strNodeName != null );
                                xml.EndNodeRead();
                            }
                        }
                        else if( strNodeName.equals("Picture") )
                        {
                            strNodeName = xml.BeginNodeRead();
                            if ( strNodeName != null )
                            {
                                do
                                {
                                    if ( strNodeName.equals("Item") )
                                        ReadHelper(BAK_TYPE.PICTURE,xml);
                                    strNodeName     = xml.ReadNextNode();
                                }
                                while( strNodeName != null );
                                xml.EndNodeRead();
                            }
                        }
                        else if ( strNodeName.equals("Video") )
                        {
                            strNodeName = xml.BeginNodeRead();
                            if ( strNodeName != null )
                            {
                                do
                                {
                                    if ( strNodeName.equals("Item") )
                                        ReadHelper(BAK_TYPE.VIDEO,xml);
                                    strNodeName     = xml.ReadNextNode();
                                }
                                while( strNodeName != null );
                                xml.EndNodeRead();
                            }
                        }
                        else if( strNodeName.equals("App") )
                        {
                            strNodeName = xml.BeginNodeRead();
                            if ( strNodeName != null )
                            {
                                // Unlike the other lists, the app list is replaced rather than
                                // appended to, so app entries added before loading are dropped.
                                m_desc.listAppInfo = new ArrayListEx<AppInfo>();
                                do
                                {
                                    if ( strNodeName.equals("Item") )
                                    {
                                        // Apk and Data are child nodes of each Item. An Item with
                                        // no children adds nothing, so an app written with neither
                                        // half does not come back on reload.
                                        strNodeName = xml.BeginNodeRead();
                                        if ( strNodeName != null )
                                        {
                                            AppInfo infoApp = new AppInfo();
                                            do
                                            {
                                                if(strNodeName.equals("Apk"))
                                                    infoApp.infoApk = ReadAppHelper(xml);
                                                else if(strNodeName.equals("Data"))
                                                    infoApp.infoData = ReadAppHelper(xml);
                                                strNodeName = xml.ReadNextNode();
                                            }
                                            while(strNodeName!=null);
                                            // Added only after both children have been read, so
                                            // each AppInfo is complete when it enters the list.
                                            m_desc.listAppInfo.add(infoApp);
                                            xml.EndNodeRead();
                                        }
                                    }
                                    strNodeName     = xml.ReadNextNode();
                                }
                                while( strNodeName != null );
                                xml.EndNodeRead();
                            }
                        }
                        // Inner loops overwrite strNodeName, so the next sibling at the BackupInfo
                        // level must be fetched here for the outer loop to continue.
                        strNodeName = xml.ReadNextNode();
                    }
                    while( strNodeName != null );
                    xml.EndNodeRead();
                }
            }
            xml.EndNodeRead();
        }
    }

    /**
     * Attributes may come in any order; one that is absent stays null and is passed as null to
     * AddInfo.
     */
    private void ReadHelper(BAK_TYPE eType, SimpleXML xml)
    {
        String                  strTemp = null;
        AlgoMD5                 md5     = null;
        FILE_REMOTE_BAK_STATE   eState  = null;
        while ( xml.ReadNextAttr() )
        {
            String strAttrName = xml.GetAttrName();
            if        ( strAttrName.equals("PathFileName") )
            {
                strTemp = xml.GetAttrValue();
            }
            else if   ( strAttrName.equals("MD5") )
            {
                // A fresh AlgoMD5 is filled from the text, so each entry owns its own digest
                // object.
                md5 = new AlgoMD5();
                md5.fromString( xml.GetAttrValue() );
            }
            else if ( strAttrName.equals("DetailState") )
            {
                eState = FILE_REMOTE_BAK_STATE.fromString( xml.GetAttrValue() );
            }
        }

        // For a single-file category this replaces any slot already set; for a list category it
        // appends.
        AddInfo( eType, strTemp, md5, eState );
    }

    /**
     * Parses the same three attributes as ReadHelper, but returns the result so the caller can put
     * it into an AppInfo, since AddInfo rejects APP.
     */
    private FileBaseInfo ReadAppHelper(SimpleXML xml)
    {
        FileBaseInfo info = new FileBaseInfo();
        while ( xml.ReadNextAttr() )
        {
            String strAttrName = xml.GetAttrName();
            if        ( strAttrName.equals("PathFileName") )
                info.strPathFileName    = xml.GetAttrValue();
            else if   ( strAttrName.equals("MD5") )
            {
                info.md5File      = new AlgoMD5();
                info.md5File.fromString( xml.GetAttrValue() );
            }
            else if ( strAttrName.equals("DetailState") )
            {
                info.eDetailState = FILE_REMOTE_BAK_STATE.fromString( xml.GetAttrValue() );
            }
        }
        return info;
    }
}
