/*
 * Reads and writes an XML manifest of backed-up files, grouped by category: single files such as
 * contacts or wifi, file lists such as music or pictures, ringtones that carry a type, and apps
 * made of an apk entry plus an optional data entry. ReadFromFile loads the file with SimpleXML and
 * walks it with BeginNodeRead, ReadNextNode and EndNodeRead. It dispatches on element names into a
 * MenuDesc, and any category that never appears stays null. DumpToFile goes the other way with
 * BeginNodeWrite, WriteAttr, EndNodeWrite and Save. MenuDesc.GetTotalSize adds up the recorded
 * byte sizes, and the app data list shares its indexes with the apk list, holding null for apps
 * that have no data entry.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.DeviceCopy;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SimpleXML;

public class MenuFile
{
    /**
     * Base entry for one file, filled from the Path and Size attributes; when an attribute is
     * missing the field keeps null or 0.
     */
    static public class SingleFileDesc
    {
        public String strPathFileName = null;
        public long lFileSize = 0;
    }

    /**
     * Apk entry, which adds the value of the PackageName attribute to the path and size.
     */
    static public class SingleAppFileDesc extends SingleFileDesc
    {
        public String strPackageName = null;
    }

    static public class SingleRingtoneFileDesc extends SingleFileDesc
    {
        /**
         * Stays -1 when the Item has no Type attribute; it is written back as its decimal string
         * and parsed again with Integer.valueOf.
         */
        public int nRingtoneType = -1;
    }

    /**
     * In-memory form of the manifest; every category field is null when the manifest had no
     * element for it, so callers must null-check before use.
     */
    static public class MenuDesc
    {
        /**
         * Taken from the Root element's SDCard attribute, with its length stored in
         * nSDCardPathLength; both keep their defaults (null and 0) when the attribute is absent,
         * and DumpToFile writes Common.SDCARD_PATH rather than this field.
         */
        public String strSDCardPath;
        public int nSDCardPathLength;

        public SingleFileDesc descContact = null;
        public SingleFileDesc descHistoryCall = null;
        public SingleFileDesc descHistorySMS = null;
        public SingleFileDesc descBlueTooth = null;
        public SingleFileDesc descWifi = null;
        public SingleFileDesc descHotPot = null;
        public ArrayListEx<SingleRingtoneFileDesc> listRingtoneDesc = null;
        public SingleFileDesc descMemo = null;
        public SingleFileDesc descVoiceMemo = null;
        public ArrayListEx<SingleFileDesc> listMusicDesc = null;
        public ArrayListEx<SingleFileDesc> listPictureDesc = null;
        public ArrayListEx<SingleFileDesc> listVideoDesc = null;
        public SingleFileDesc descWallPaper = null;
        /**
         * Index i of listAppDataDesc belongs to index i of listAppApkDesc; listAppDataDesc stays
         * null when the manifest's App flag did not say data was included.
         */
        public ArrayListEx<SingleAppFileDesc> listAppApkDesc = null;
        public ArrayListEx<SingleFileDesc> listAppDataDesc = null;
        public SingleFileDesc descDesktop = null;

        /**
         * @return 元数据的总大小，单位字节
         */
        public long GetTotalSize()
        {
            // Adds lFileSize of every non-null single entry and of every list element; for
            // example, a 100-byte contact plus pictures of 200 and 300 bytes gives 600. Only
            // listAppDataDesc has its elements null-checked.
            long lSize = 0;

            if(descContact != null)
                lSize += descContact.lFileSize;

            if(descHistoryCall != null)
                lSize += descHistoryCall.lFileSize;

            if(descHistorySMS != null)
                lSize += descHistorySMS.lFileSize;

            if(descBlueTooth != null)
                lSize += descBlueTooth.lFileSize;

            if(descWifi != null)
                lSize += descWifi.lFileSize;

            if(descHotPot != null)
                lSize += descHotPot.lFileSize;

            if(listRingtoneDesc != null)
                for(SingleFileDesc temp : listRingtoneDesc)
                    lSize += temp.lFileSize;

            if(descMemo != null)
                lSize += descMemo.lFileSize;

            if(descVoiceMemo != null)
                lSize += descVoiceMemo.lFileSize;

            if(listMusicDesc != null)
                for(SingleFileDesc temp : listMusicDesc)
                    lSize += temp.lFileSize;

            if(listPictureDesc != null)
                for(SingleFileDesc temp : listPictureDesc)
                    lSize += temp.lFileSize;

            if(listVideoDesc != null)
                for(SingleFileDesc temp : listVideoDesc)
                    lSize += temp.lFileSize;

            if(descWallPaper != null)
                lSize += descWallPaper.lFileSize;

            if(listAppApkDesc != null)
                for(SingleFileDesc temp : listAppApkDesc)
                    lSize += temp.lFileSize;

            // Apps without data are kept as null placeholders
            if(listAppDataDesc != null)
                for(SingleFileDesc temp : listAppDataDesc)
                    if(temp != null)
                        lSize += temp.lFileSize;

            if(descDesktop != null)
                lSize += descDesktop.lFileSize;

            return lSize;
        }
    }

    /**
     * Returns null when the file cannot be loaded or fails to parse (the parse exception is
     * logged), and an empty MenuDesc when the document has no root node. A Size or Type value that
     * is not a number makes Long.valueOf or Integer.valueOf throw NumberFormatException, and
     * nothing here catches it.
     */
    static public MenuDesc ReadFromFile(String strPathFileName)
    {
        SimpleXML xml = new SimpleXML();
        try
        {
            if(!xml.Load(strPathFileName))
            {
                return null;
            }
        }
        catch (SimpleXML.SimpleXMLAnalysisExcpetion e)
        {
            Lg.e(e);
            return null;
        }

        MenuDesc desc = new MenuDesc();

        // Every BeginNodeRead that yields a name is paired with exactly one EndNodeRead at the
        // same level; when it yields null, no EndNodeRead is issued, as in this early return.
        String strNodeName = xml.BeginNodeRead();
        if(strNodeName == null)
        {
            return desc;
        }

        // A root element with any name other than Root is ignored, so the result holds only
        // default values.
        if(strNodeName.equals("Root"))
        {
            // Scans Root's attributes until SDCard is found and skips all others.
            while(xml.ReadNextAttr())
            {
                String strAttrName = xml.GetAttrName();
                if (strAttrName.equals("SDCard"))
                {
                    desc.strSDCardPath = xml.GetAttrValue();
                    desc.nSDCardPathLength = desc.strSDCardPath.length();
                    break;
                }
            }

            strNodeName = xml.BeginNodeRead();
            if(strNodeName != null)
            {
                // Dispatches on each child's name, so the order of children does not matter, and
                // unknown names fall through to ReadNextNode. Every branch allocates a new object
                // or list, so a repeated element replaces whatever the earlier one produced.
                do
                {
                    if (strNodeName.equals("Contact"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.CONTACT, xml, desc);
                    }
                    else if (strNodeName.equals("HistoryCall"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.HISTORY_CALL, xml, desc);
                    }
                    else if (strNodeName.equals("HistorySMS"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.HISTORY_SMS, xml, desc);
                    }
                    else if (strNodeName.equals("BlueTooth"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.BLUE_TOOTH, xml, desc);
                    }
                    else if (strNodeName.equals("Wifi"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.WIFI, xml, desc);
                    }
                    else if (strNodeName.equals("HotPot"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.HOT_POT, xml, desc);
                    }
                    else if (strNodeName.equals("Memo"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.MEMO, xml, desc);
                    }
                    else if (strNodeName.equals("VoiceMemo"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.VOICE_MEMO, xml, desc);
                    }
                    else if (strNodeName.equals("WallPaper"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.WALL_PAPER, xml, desc);
                    }
                    else if (strNodeName.equals("Desktop"))
                    {
                        ReadSingleFileDesc(Common.BAK_TYPE.DESKTOP, xml, desc);
                    }
                    else if(strNodeName.equals("Ringtone"))
                    {
                        // Steps into the Ringtone children; a Ringtone element with no children
                        // leaves listRingtoneDesc null.
                        strNodeName = xml.BeginNodeRead();
                        if(strNodeName != null)
                        {
                            // RINGTONE has no case in ReadSingleFileDescList, so this call returns
                            // at its default branch without reading nodes; the loop below does the
                            // actual reading.
                            ReadSingleFileDescList(Common.BAK_TYPE.RINGTONE, xml, strNodeName, desc);
                            desc.listRingtoneDesc = new ArrayListEx<>();

                            do
                            {
                                // Only Item children become ringtone entries, and attributes other
                                // than Path, Type and Size are ignored.
                                if(strNodeName.equals("Item"))
                                {
                                    SingleRingtoneFileDesc descSingleFile = new SingleRingtoneFileDesc();

                                    while(xml.ReadNextAttr())
                                    {
                                        String strAttrName = xml.GetAttrName();
                                        if(strAttrName.equals("Path"))
                                        {
                                            descSingleFile.strPathFileName = xml.GetAttrValue();
                                        }
                                        else if(strAttrName.equals("Type"))
                                        {
                                            descSingleFile.nRingtoneType = Integer.valueOf(xml.GetAttrValue());
                                        }
                                        else if(strAttrName.equals("Size"))
                                        {
                                            descSingleFile.lFileSize = Long.valueOf(xml.GetAttrValue());
                                        }
                                    }

                                    desc.listRingtoneDesc.add(descSingleFile);
                                }

                                strNodeName = xml.ReadNextNode();
                            }while(strNodeName != null);

                            xml.EndNodeRead();
                        }
                    }
                    else if(strNodeName.equals("Music"))
                    {
                        // Music, Picture and Video share one shape: enter the children, let
                        // ReadSingleFileDescList collect the Item nodes into a new list on desc,
                        // then step back out.
                        strNodeName = xml.BeginNodeRead();
                        if(strNodeName != null)
                        {
                            ReadSingleFileDescList(Common.BAK_TYPE.MUSIC, xml, strNodeName, desc);

                            xml.EndNodeRead();
                        }
                    }
                    else if(strNodeName.equals("Picture"))
                    {
                        strNodeName = xml.BeginNodeRead();
                        if(strNodeName != null)
                        {
                            ReadSingleFileDescList(Common.BAK_TYPE.PICTURE, xml, strNodeName, desc);

                            xml.EndNodeRead();
                        }
                    }
                    else if(strNodeName.equals("Video"))
                    {
                        strNodeName = xml.BeginNodeRead();
                        if(strNodeName != null)
                        {
                            ReadSingleFileDescList(Common.BAK_TYPE.VIDEO, xml, strNodeName, desc);

                            xml.EndNodeRead();
                        }
                    }
                    else if(strNodeName.equals("App"))
                    {
                        // Only the first attribute of App is read and treated as the include-data
                        // flag, whatever its name. Boolean.valueOf returns true only for "true" in
                        // any letter case, so any other value leaves listAppDataDesc null.
                        if(xml.ReadNextAttr())
                        {
                            String strAttrValue = xml.GetAttrValue();
                            if (Boolean.valueOf(strAttrValue))
                            {
                                desc.listAppDataDesc = new ArrayListEx<>();
                            }
                        }

                        strNodeName = xml.BeginNodeRead();
                        if(strNodeName != null)
                        {
                            // The apk list is created as soon as App has any child, even when none
                            // of the children is an Item.
                            desc.listAppApkDesc = new ArrayListEx<>();

                            do
                            {
                                if(strNodeName.equals("Item"))
                                {
                                    // Each Item is entered separately and may hold an Apk child
                                    // and a Data child in either order.
                                    strNodeName = xml.BeginNodeRead();
                                    if (strNodeName != null)
                                    {
                                        do
                                        {
                                            if (strNodeName.equals("Apk"))
                                            {
                                                SingleAppFileDesc descSingleFile = new SingleAppFileDesc();

                                                while (xml.ReadNextAttr())
                                                {
                                                    String strAttrName = xml.GetAttrName();
                                                    if (strAttrName.equals("Path"))
                                                    {
                                                        descSingleFile.strPathFileName = xml.GetAttrValue();
                                                    }

                                                    if (strAttrName.equals("PackageName"))
                                                    {
                                                        descSingleFile.strPackageName = xml.GetAttrValue();
                                                    }
                                                    else if (strAttrName.equals("Size"))
                                                    {
                                                        descSingleFile.lFileSize = Long.valueOf(xml.GetAttrValue());
                                                    }
                                                }

                                                desc.listAppApkDesc.add(descSingleFile);
                                            }
                                            else if (strNodeName.equals("Data"))
                                            {
                                                SingleFileDesc descSingleFile = new SingleFileDesc();

                                                while (xml.ReadNextAttr())
                                                {
                                                    String strAttrName = xml.GetAttrName();
                                                    if (strAttrName.equals("Path"))
                                                    {
                                                        descSingleFile.strPathFileName = xml.GetAttrValue();
                                                    }
                                                    else if (strAttrName.equals("Size"))
                                                    {
                                                        descSingleFile.lFileSize = Long.valueOf(xml.GetAttrValue());
                                                    }
                                                }

                                                desc.listAppDataDesc.add(descSingleFile);
                                            }

                                            strNodeName = xml.ReadNextNode();
                                        } while (strNodeName != null);

                                        // Keep data entries aligned with apk entries
                                        if (desc.listAppDataDesc != null && desc.listAppApkDesc.size() > desc.listAppDataDesc.size())
                                        {
                                            // Adds at most one null per Item. For example, an Item
                                            // holding only an Apk makes the sizes 1 and 0, so one
                                            // null is appended and both sizes become 1.
                                            desc.listAppDataDesc.add(null);
                                        }

                                        xml.EndNodeRead();
                                    }
                                }

                                strNodeName = xml.ReadNextNode();
                            }while(strNodeName != null);

                            xml.EndNodeRead();
                        }
                    }

                    // Moves on to Root's next child; a null return ends the loop.
                    strNodeName = xml.ReadNextNode();
                }while(strNodeName!=null);

                xml.EndNodeRead();
            }
        }

        xml.EndNodeRead();

        return desc;
    }

    /**
     * Allocates a new entry and stores it on the MenuDesc field chosen by eType before reading
     * attributes. A type without a case here, such as the list categories, returns without reading
     * or storing anything.
     */
    static private void ReadSingleFileDesc(Common.BAK_TYPE eType, SimpleXML xml, MenuDesc desc)
    {
        SingleFileDesc descSingleFile;
        switch(eType)
        {
            case CONTACT:
                descSingleFile = new SingleFileDesc();
                desc.descContact = descSingleFile;
                break;
            case HISTORY_CALL:
                descSingleFile = new SingleFileDesc();
                desc.descHistoryCall = descSingleFile;
                break;
            case HISTORY_SMS:
                descSingleFile = new SingleFileDesc();
                desc.descHistorySMS = descSingleFile;
                break;
            case BLUE_TOOTH:
                descSingleFile = new SingleFileDesc();
                desc.descBlueTooth = descSingleFile;
                break;
            case WIFI:
                descSingleFile = new SingleFileDesc();
                desc.descWifi = descSingleFile;
                break;
            case HOT_POT:
                descSingleFile = new SingleFileDesc();
                desc.descHotPot = descSingleFile;
                break;
            case MEMO:
                descSingleFile = new SingleFileDesc();
                desc.descMemo = descSingleFile;
                break;
            case VOICE_MEMO:
                descSingleFile = new SingleFileDesc();
                desc.descVoiceMemo = descSingleFile;
                break;
            case WALL_PAPER:
                descSingleFile = new SingleFileDesc();
                desc.descWallPaper = descSingleFile;
                break;
            case DESKTOP:
                descSingleFile = new SingleFileDesc();
                desc.descDesktop = descSingleFile;
                break;
            default:
                return;
        }

        // Attributes other than Path and Size are skipped; a node with neither still leaves an
        // entry with a null path and size 0.
        while(xml.ReadNextAttr())
        {
            String strAttrName = xml.GetAttrName();
            if(strAttrName.equals("Path"))
            {
                descSingleFile.strPathFileName = xml.GetAttrValue();
            }
            else if(strAttrName.equals("Size"))
            {
                descSingleFile.lFileSize = Long.valueOf(xml.GetAttrValue());
            }
        }
    }

    /**
     * strNodeName is the first child name that the caller's BeginNodeRead already returned. This
     * method walks the siblings with ReadNextNode until it gets null, and leaves the matching
     * EndNodeRead to the caller.
     */
    static private void ReadSingleFileDescList(Common.BAK_TYPE eType, SimpleXML xml, String strNodeName, MenuDesc desc)
    {
        ArrayListEx<SingleFileDesc> listDesc;

        switch(eType)
        {
            case MUSIC:
                // The new list replaces any earlier one on desc before reading, so a category with
                // no Item children still ends up as an empty, non-null list.
                listDesc = new ArrayListEx<>();
                desc.listMusicDesc = listDesc;
                break;
            case PICTURE:
                listDesc = new ArrayListEx<>();
                desc.listPictureDesc = listDesc;
                break;
            case VIDEO:
                listDesc = new ArrayListEx<>();
                desc.listVideoDesc = listDesc;
                break;
            default:
                return;
        }

        do
        {
            // Siblings that are not named Item are skipped and do not add to the list.
            if(strNodeName.equals("Item"))
            {
                SingleFileDesc descSingleFile = new SingleFileDesc();

                while(xml.ReadNextAttr())
                {
                    String strAttrName = xml.GetAttrName();
                    if(strAttrName.equals("Path"))
                    {
                        descSingleFile.strPathFileName = xml.GetAttrValue();
                    }
                    else if(strAttrName.equals("Size"))
                    {
                        descSingleFile.lFileSize = Long.valueOf(xml.GetAttrValue());
                    }
                }

                listDesc.add(descSingleFile);
            }

            strNodeName = xml.ReadNextNode();
        }while(strNodeName != null);
    }

    /**
     * Returns false for a null desc and otherwise the result of xml.Save; bResult briefly holds
     * the App include-data flag before Save's result replaces it.
     */
    static public boolean DumpToFile(MenuDesc desc, String strPathFileName)
    {
        boolean bResult = false;

        if(desc == null)
        {
            return bResult;
        }

        SimpleXML xml = new SimpleXML();
        xml.BeginNodeWrite("Root");
        xml.WriteAttr("SDCard", Common.SDCARD_PATH);

        // Elements are written in a fixed order and null fields are left out, which ReadFromFile
        // turns back into null fields.
        if(desc.descContact != null)
            WriteSingleFileDesc(xml, "Contact", desc.descContact);
        
        if(desc.descHistoryCall != null)
            WriteSingleFileDesc(xml, "HistoryCall", desc.descHistoryCall);
        
        if(desc.descHistorySMS != null)
            WriteSingleFileDesc(xml, "HistorySMS", desc.descHistorySMS);
        
        if(desc.descBlueTooth != null)
            WriteSingleFileDesc(xml, "BlueTooth", desc.descBlueTooth);
        
        if(desc.descWifi != null)
            WriteSingleFileDesc(xml, "Wifi", desc.descWifi);
        
        if(desc.descHotPot != null)
            WriteSingleFileDesc(xml, "HotPot", desc.descHotPot);
        
        if(desc.listRingtoneDesc != null)
        {
            // The Ringtone element is written even when the list is empty, and each Item path is
            // written as stored, without Helper.CheckAndReplaceEmulatedPath.
            xml.BeginNodeWrite("Ringtone");

            for(int i = 0; i < desc.listRingtoneDesc.size(); ++i)
            {
                SingleRingtoneFileDesc descTemp = desc.listRingtoneDesc.get(i);
                xml.BeginNodeWrite("Item");
                xml.WriteAttr("Path", descTemp.strPathFileName);
                xml.WriteAttr("Type",String.valueOf(descTemp.nRingtoneType));
                xml.WriteAttr("Size", descTemp.lFileSize);
                xml.EndNodeWrite();
            }

            xml.EndNodeWrite();
        }

        if(desc.descMemo != null)
            WriteSingleFileDesc(xml, "Memo", desc.descMemo);
        
        if(desc.descVoiceMemo != null)
            WriteSingleFileDesc(xml, "VoiceMemo", desc.descVoiceMemo);
        
        // WriteSingleFileDescList writes nothing for an empty list, so an empty Music, Picture or
        // Video list reads back as null.
        if(desc.listMusicDesc != null)
            WriteSingleFileDescList(xml, "Music", desc.listMusicDesc);
        
        if(desc.listPictureDesc != null)
            WriteSingleFileDescList(xml, "Picture", desc.listPictureDesc);
        
        if(desc.listVideoDesc != null)
            WriteSingleFileDescList(xml, "Video", desc.listVideoDesc);
        
        if(desc.descWallPaper != null)
            WriteSingleFileDesc(xml, "WallPaper", desc.descWallPaper);
        
        if(desc.listAppApkDesc != null)
        {
            xml.BeginNodeWrite("App");

            // IncludeData records whether listAppDataDesc exists; ReadFromFile reads this first
            // App attribute back as the include-data flag.
            bResult = (desc.listAppDataDesc != null);

            xml.WriteAttr("IncludeData", bResult);

            for(int i = 0; i < desc.listAppApkDesc.size(); ++i)
            {
                xml.BeginNodeWrite("Item");

                WriteSingleApkFileDesc(xml, "Apk", desc.listAppApkDesc.get(i));

                // Index i pairs the data entry with the i-th apk. A missing index or a null
                // placeholder produces an Item with no Data child, which ReadFromFile pads back to
                // null.
                if(desc.listAppDataDesc != null && i < desc.listAppDataDesc.size())
                {
                    SingleFileDesc descData = desc.listAppDataDesc.get(i);
                    if (descData != null)
                    {
                        WriteSingleFileDesc(xml, "Data", descData);
                    }
                }

                xml.EndNodeWrite();
            }

            xml.EndNodeWrite();
            xml.EndNodeWrite();
        }
        
        if(desc.descDesktop != null)
            WriteSingleFileDesc(xml, "Desktop", desc.descDesktop);

        xml.EndNodeWrite();

        bResult = xml.Save(strPathFileName);

        return bResult;
    }

    /**
     * Null entries are skipped; the path goes through Helper.CheckAndReplaceEmulatedPath before it
     * is written, and the size is written as a long.
     */
    static private void WriteSingleFileDesc(SimpleXML xml, String strNodeName, SingleFileDesc desc)
    {
        if(desc != null)
        {
            xml.BeginNodeWrite(strNodeName);
            xml.WriteAttr("Path", Helper.CheckAndReplaceEmulatedPath(desc.strPathFileName));
            xml.WriteAttr("Size", desc.lFileSize);
            xml.EndNodeWrite();
        }
    }

    /**
     * Same as WriteSingleFileDesc, with a PackageName attribute written between Path and Size.
     */
    static private void WriteSingleApkFileDesc(SimpleXML xml, String strNodeName, SingleAppFileDesc desc)
    {
        if(desc != null)
        {
            xml.BeginNodeWrite(strNodeName);
            xml.WriteAttr("Path", Helper.CheckAndReplaceEmulatedPath(desc.strPathFileName));
            xml.WriteAttr("PackageName", desc.strPackageName);
            xml.WriteAttr("Size", desc.lFileSize);
            xml.EndNodeWrite();
        }
    }

    static private void WriteSingleFileDescList(SimpleXML xml, String strName, ArrayListEx<SingleFileDesc> listDesc)
    {
        // A null or empty list writes no element at all; otherwise each entry becomes an Item with
        // its path as stored and its size, and entries are not null-checked.
        if(listDesc == null || listDesc.isEmpty())
            return;

        xml.BeginNodeWrite(strName);
        for(int i = 0; i < listDesc.size(); ++i)
        {
            xml.BeginNodeWrite("Item");
            xml.WriteAttr("Path", listDesc.get(i).strPathFileName);
            xml.WriteAttr("Size", listDesc.get(i).lFileSize);
            xml.EndNodeWrite();
        }

        xml.EndNodeWrite();
        xml.EndNodeWrite();
    }
}
