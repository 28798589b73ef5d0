/*
 * Holds three groups of deletable paths: ad paths, cache paths and per-package leftover data
 * paths. It tells which group a given path falls into. Optimize sorts every list with the chosen
 * comparator and must run before Find, whose lookups are binary searches that rely on that order.
 * DumpFile and LoadFile move the lists to and from an XML file in the layout given in the format
 * comment, through DumpToXML and LoadFromXML; LoadFromXML stops at the closing BLACK_LIST tag.
 * copyFrom, clone and compareTo let lists be duplicated and compared entry by entry.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon.AppInfo;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr.GARBAGE_TYPE;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/*
格式：
<?xml version="1.0" encoding="utf-8"?>
<BLACK_LIST>
  <AD>
    <NODE Elem="<PATH SECRET>"/>
    ...
  </AD>
  <CACHE>
    <NODE Elem="<PATH SECRET>"/>
    ...
  </CACHE>
  <RESIDUE_APP_DATA>
    <NODE PackageName="<Package Secret>">
      <DATA Path="<PATH SECRET>"/>
      ...
    </NODE>
    ...
  </RESIDUE_APP_DATA>
</BLACK_LIST>
*/
public class BlackList implements Cloneable, Copyable, Comparable<BlackList> {

    public static final int VERSION_CODE = 1;

    public ArrayListEx<String> listAD;                          ///< AD可删除目录列表
    public ArrayListEx<String> listCache;                       ///< 缓存可删除目录列表
    public ArrayListEx<AppDataMap> listAppData;                 ///< 残留应用数据目录列表

    /**
     * Stateless comparators shared by all instances; Optimize picks one of them as cmp.
     */
    private static CMPString s_cmpString = new CMPString();
    private static CMPStringI s_cmpStringI = new CMPStringI();

    /**
     * Comparator the lists were last sorted with. It stays null until Optimize runs, and with a
     * null comparator Collections.binarySearch in Find falls back to natural String order.
     */
    private Comparator<String> cmp;

    public BlackList() {
        listAD = new ArrayListEx<>();
        listCache = new ArrayListEx<>();
        listAppData = new ArrayListEx<>();
    }

    /**
     * Sorts the ad and cache lists and each package's own path list with the chosen comparator,
     * and keeps that comparator for Find. With bCaseSensitive false, "/A/b" and "/a/B" compare
     * equal, so Find matches either spelling. The order of listAppData itself is left alone
     * because Find walks it linearly. Any list added to after this call must be sorted again
     * before Find.
     */
    public void Optimize(boolean bCaseSensitive) {
        cmp = bCaseSensitive ? s_cmpString : s_cmpStringI;
        if (!listAD.isEmpty()) Collections.sort(listAD, cmp);
        if (!listCache.isEmpty()) Collections.sort(listCache, cmp);
        if (!listAppData.isEmpty()) {
            for (AppDataMap temp : listAppData) {
                if (temp != null && temp.listDataPath != null) {
                    Collections.sort(temp.listDataPath, cmp);
                }
            }
        }
    }

    /**
     * Classifies a path by exact match in the order ad list, cache list, then leftover data, and
     * the first hit decides. A leftover match counts only when its package is absent from
     * listAppInfo, which must be sorted by AppInfo.s_cmpPackageName for the binary search there.
     * Anything else, including a path whose owning package is still listed, yields INVALID.
     */
    public GARBAGE_TYPE Find(ArrayListEx<AppInfo> listAppInfo, String strPathFileName) {
        if (Collections.binarySearch(listAD, strPathFileName, cmp) >= 0) return GARBAGE_TYPE.AD;
        if (Collections.binarySearch(listCache, strPathFileName, cmp) >= 0) return GARBAGE_TYPE.CACHE;
        // With no package list the leftover check is skipped entirely, so only AD, CACHE or
        // INVALID can come back.
        if (listAppInfo != null) {
            for (AppDataMap temp : listAppData) {
                if (temp != null && temp.listDataPath != null) {
                    if (Collections.binarySearch(temp.listDataPath, strPathFileName, cmp) >= 0) {
                        // A throwaway AppInfo carrying only the package name serves as the search
                        // key.
                        AppInfo finder = new AppInfo();
                        finder.strPkName = temp.strPackageName;
                        if (Collections.binarySearch(listAppInfo, finder, AppInfo.s_cmpPackageName) < 0) {
                            return GARBAGE_TYPE.RESIDUE_APP_DATA;
                        }
                        // The first map whose list holds the path decides. If its package is
                        // present, the loop stops and INVALID is returned, even when a later map
                        // lists the same path.
                        break;
                    }
                }
            }
        }
        return GARBAGE_TYPE.INVALID;
    }

    public void Save(boolean bTransToServer) {
    }


    public static void DumpToBin(FileOutputStream fos, BlackList info) throws IOException {
    }

    public static boolean LoadFromBin(FileInputStream fis, BlackList info) throws IOException {
        return false;
    }

    /**
     * Writes the BLACK_LIST element and its three sections. A null list leaves its section out,
     * while an empty list writes an empty section. Section tags come from GARBAGE_TYPE's toString,
     * but LoadFromXML recognises them through GARBAGE_TYPE.STRING, so reading a file back depends
     * on both giving the same names.
     */
    public static void DumpToXML(XmlSerializer serializer, BlackList info) throws IOException {
        serializer.startTag(null, "BLACK_LIST");
        {
            if (info.listAD != null) {
                serializer.startTag(null, GARBAGE_TYPE.AD.toString());
                for (String temp : info.listAD) {
                    serializer.startTag(null, "NODE");
                    serializer.attribute(null, "Elem", temp);
                    serializer.endTag(null, "NODE");
                }
                serializer.endTag(null, GARBAGE_TYPE.AD.toString());
            }
            if (info.listCache != null) {
                serializer.startTag(null, GARBAGE_TYPE.CACHE.toString());
                for (String temp : info.listCache) {
                    serializer.startTag(null, "NODE");
                    serializer.attribute(null, "Elem", temp);
                    serializer.endTag(null, "NODE");
                }
                serializer.endTag(null, GARBAGE_TYPE.CACHE.toString());
            }
            if (info.listAppData != null) {
                serializer.startTag(null, GARBAGE_TYPE.RESIDUE_APP_DATA.toString());
                for (AppDataMap temp : info.listAppData) {
                    // Entries without a path list are skipped, so their package name is not
                    // written at all.
                    if (temp != null && temp.listDataPath != null) {
                        serializer.startTag(null, "NODE");
                        serializer.attribute(null, "PackageName", temp.strPackageName);
                        for (String string : temp.listDataPath) {
                            serializer.startTag(null, "DATA");
                            serializer.attribute(null, "Path", string);
                            serializer.endTag(null, "DATA");
                        }
                        serializer.endTag(null, "NODE");
                    }
                }
                serializer.endTag(null, GARBAGE_TYPE.RESIDUE_APP_DATA.toString());
            }
        }
        serializer.endTag(null, "BLACK_LIST");
    }

    /**
     * Reads the sections that follow the parser's current BLACK_LIST start tag and appends their
     * entries to info's lists without clearing them. It stops at the end of the document, or at
     * the first start or end tag that is neither NODE, DATA nor a known section name, normally the
     * closing BLACK_LIST tag. anEventType then holds that last event so the caller can continue
     * from it. Parser errors are rethrown as IOException carrying only the message.
     */
    public static boolean LoadFromXML(XmlPullParser parser, BlackList info, AtomicInteger anEventType) throws IOException {
        boolean bLoadData = false;
        // eType tracks the section currently open and is INVALID between sections.
        GARBAGE_TYPE eType = GARBAGE_TYPE.INVALID;
        AppDataMap tempMap = null;
        while (true) {
            try {
                anEventType.set(parser.next());
            }
            catch (XmlPullParserException e) {
                throw new IOException(e.getMessage());
            }
            switch (anEventType.get()) {
                case XmlPullParser.START_TAG: {
                    String strNodeName = parser.getName();
                    // A NODE's meaning depends on the open section. Ad and cache nodes add their
                    // Elem attribute at once. A leftover-data node starts a new map that its DATA
                    // children fill. A NODE outside any known section is ignored.
                    if (strNodeName.equals("NODE")) {
                        switch (eType) {
                            case RESIDUE_APP_DATA: {
                                tempMap = new AppDataMap();
                                tempMap.strPackageName = parser.getAttributeValue(null, "PackageName");
                                tempMap.listDataPath = new ArrayListEx<String>();
                                break;
                            }
                            case AD: {
                                info.listAD.add(parser.getAttributeValue(null, "Elem"));
                                break;
                            }
                            case CACHE: {
                                info.listCache.add(parser.getAttributeValue(null, "Elem"));
                                break;
                            }
                        }
                    }
                    else if (strNodeName.equals("DATA")) {
                        // Adds the path to the map opened by the enclosing NODE, so DATA is
                        // expected only inside a RESIDUE_APP_DATA node.
                        tempMap.listDataPath.add(parser.getAttributeValue(null, "Path"));
                    }else {
                        // Any other tag name is matched against the first four GARBAGE_TYPE.STRING
                        // names. A match opens that section, and an unknown name ends loading with
                        // the parser left on that tag.
                        boolean bMatch = false;
                        for (int n = 0; n < 4; n++) {
                            if (GARBAGE_TYPE.STRING[n].equals(strNodeName)) {
                                bMatch = true;
                                eType = GARBAGE_TYPE.fromInteger(n);
                                break;
                            }
                        }
                        if (bMatch) {
                            break;
                        }else
                            return bLoadData;
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    String strNodeName = parser.getName();
                    if (strNodeName.equals("NODE")) {
                        // The leftover-data map is stored only when its NODE closes, so a map cut
                        // off by the end of the document is never added.
                        if (eType == GARBAGE_TYPE.RESIDUE_APP_DATA) {
                            if (tempMap != null)
                                info.listAppData.add(tempMap);
                            tempMap = null;
                        }
                    }else if (strNodeName.equals("DATA")) {
                        // Closing DATA needs no action; continue goes straight to the next event.
                        continue;
                    }else {
                        // Closing a known section resets eType to INVALID. An unknown closing tag,
                        // normally BLACK_LIST, ends loading, and anEventType keeps END_TAG for the
                        // caller.
                        boolean bMatch = false;
                        for (int n = 0; n < 4; n++) {
                            if (GARBAGE_TYPE.STRING[n].equals(strNodeName)) {
                                bMatch = true;
                                eType = GARBAGE_TYPE.INVALID;
                                break;
                            }
                        }
                        if (bMatch) {
                            break;
                        }else
                            return bLoadData;
                    }
                    break;
                }
                case XmlPullParser.END_DOCUMENT: {
                    return bLoadData;
                }
            }// End Of Switch
        }

    }

    /**
     * Serializes bl to strPathFileName as UTF-8 XML and returns true on success. Any exception is
     * printed, the partly written file is deleted after the stream is closed, and the method
     * returns false.
     */
    public static boolean DumpFile(BlackList bl, String strPathFileName) {
        File file = null;
        FileOutputStream outStream = null;
        boolean bExistException = false;
        if (!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            Util.ClearFileContent(strPathFileName);
        try {
            file = new File(strPathFileName);
            outStream = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outStream, "UTF-8");
            serializer.startDocument("UTF-8", true);
            DumpToXML(serializer, bl);
            serializer.endDocument();
            outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            bExistException = true;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Deletion waits until close so the stream no longer holds the file. A failure before
            // the File object exists leaves nothing to delete.
            if (bExistException && file != null) {
                file.delete();
            }
        }
        return !bExistException;
    }

    /**
     * Loads bl from a UTF-8 XML file, appending to whatever bl already holds, and returns true
     * when no exception occurred. Failures in opening or parsing are printed rather than thrown,
     * and the path is then passed to BrokenXMLCollector.RemoveFileToErrorFolderByName. Entries
     * read before a parse error stay in bl.
     */
    public static boolean LoadFile(BlackList bl, String strPathFileName) {
        FileInputStream inStream = null;
        boolean bExistException = false;
        XmlPullParser parser = Xml.newPullParser();
        try {
            inStream = new FileInputStream(strPathFileName);
            parser.setInput(inStream, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            bExistException = true;
        }
        if (!bExistException) {
            try {
                int nEventType = parser.getEventType();
                while (nEventType != XmlPullParser.END_DOCUMENT) {
                    switch (nEventType) {
                        case XmlPullParser.START_TAG: {
                            // Events are scanned until a BLACK_LIST start tag appears, and
                            // LoadFromXML then consumes its contents. The event LoadFromXML
                            // stopped on is taken over, and continue skips parser.next() so that
                            // event is examined first. A closing BLACK_LIST falls through to
                            // next(), while END_DOCUMENT ends the loop.
                            if (parser.getName().equals("BLACK_LIST")) {
                                AtomicInteger anEventType = new AtomicInteger(nEventType);
                                LoadFromXML(parser, bl, anEventType);
                                nEventType = anEventType.get();
                                continue;
                            }
                        }
                    }// End Of Switch
                    nEventType = parser.next();
                }// End Of While
            } catch (Exception e) {
                e.printStackTrace();
                bExistException = true;
            }
        }
        // The stream is closed on both outcomes before the file may be moved away as broken.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (bExistException)
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        return !bExistException;
    }

    /**
     * Appends src's contents to this object rather than replacing them. A null src returns false,
     * and a src that is not a BlackList throws ClassCastException at the cast.
     */
    @Override
    public boolean copyFrom(Copyable src) {
        if (null == src) return false;
        BlackList srcInfo = (BlackList)src;
        listAD.copyHalfFrom(srcInfo.listAD);
        listCache.copyHalfFrom(srcInfo.listCache);
        // Each leftover-data entry is cloned into a new AppDataMap with its own path-list object
        // instead of sharing the source's map.
        for (AppDataMap temp : srcInfo.listAppData) {
            listAppData.add(temp.clone());
        }
        return true;
    }

    /**
     * Builds a fresh BlackList and fills it through copyFrom. cmp is not copied, so the clone
     * needs its own Optimize call before Find.
     */
    @Override
    public BlackList clone() {
        BlackList temp = new BlackList();
        temp.copyFrom(this);
        return temp;
    }

    /**
     * Compares the ad list, then the cache list, then leftover data, deciding at the first
     * difference. In each pair a non-null list comes before a null one, and a longer list before a
     * shorter one: 3 ad entries here against 2 in another gives -1. Equal lengths fall back to
     * element comparisons with another's element as receiver, so "b" here against "a" there is
     * negative and this sorts first. A null argument also gives -1.
     */
    @Override
    public int compareTo(BlackList another) {
        int ck = 0;
        if (another == null)
            return -1;
        if (another.listAD == null && listAD != null)
            return -1;
        else if (another.listAD != null && listAD == null)
            return 1;
        if (another.listAD != null && listAD != null) {
            if (another.listAD.size() < listAD.size())
                return -1;
            if (another.listAD.size() > listAD.size())
                return 1;
            int nCount = listAD.size();
            for (int n = 0; n < nCount; n++) {
                ck = another.listAD.get(n).compareTo(listAD.get(n));
                if (ck != 0)
                    return ck;
            }
        }
        if (another.listCache == null && listCache != null)
            return -1;
        else if (another.listCache != null && listCache == null)
            return 1;
        if (another.listCache != null && listCache != null) {
            if (another.listCache.size() < listCache.size())
                return -1;
            if (another.listCache.size() > listCache.size())
                return 1;
            int nCount = listCache.size();
            for (int n = 0; n < nCount; n++) {
                ck = another.listCache.get(n).compareTo(listCache.get(n));
                if (ck != 0)
                    return ck;
            }
        }
        if (another.listAppData == null && listAppData != null)
            return -1;
        else if (another.listAppData != null && listAppData == null)
            return 1;
        if (another.listAppData != null && listAppData != null) {
            if (another.listAppData.size() < listAppData.size())
                return -1;
            if (another.listAppData.size() > listAppData.size())
                return 1;
            int nCount = listAppData.size();
            for (int n = 0; n < nCount; n++) {
                ck = another.listAppData.get(n).compareTo(listAppData.get(n));
                if (ck != 0)
                    return ck;
            }
        }
        return 0;
    }


    /**
     * Appends eight fixed cache paths to listCache, each passed through FilterCommon.TransPath
     * first. They are not sorted here, so Optimize must follow before Find.
     */
    public void DefaultSetting() {
        String strTemp;
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/.prenew/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/Android/data/com.tencent.qqlive/files/.info/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/tencent/MobileQQ/head/_hd/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/page/infopage/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/.weibo_pic_new/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/.interest/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/.portraitnew/");
        listCache.add(strTemp);
        strTemp = FilterCommon.TransPath("/storage/emulated/0/sina/weibo/page/profile_header/");
        listCache.add(strTemp);
    }


    /**
     * Case-insensitive order, chosen by Optimize when bCaseSensitive is false; CMPString below
     * gives plain String order.
     */
    private static class CMPStringI implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    }

    private static class CMPString implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Ties one package name to the data paths it leaves behind. Find reports a path from
     * listDataPath as leftover data only while that package is absent from the supplied app list.
     */
    public static class AppDataMap implements Cloneable, Copyable, Comparable<AppDataMap> {
        public String strPackageName;
        public ArrayListEx<String> listDataPath;

        /**
         * Replaces this map's fields from src. A null source list makes this list null; otherwise
         * the existing list is reused, or created if missing, and filled through copyHalfFrom.
         */
        @Override
        public boolean copyFrom(Copyable src) {
            if (null == src) return false;
            AppDataMap srcInfo = (AppDataMap)src;
            strPackageName = srcInfo.strPackageName;
            if (srcInfo.listDataPath == null)
                listDataPath = null;
            else {
                if (listDataPath == null)
                    listDataPath = new ArrayListEx<>();
                listDataPath.copyHalfFrom(srcInfo.listDataPath);
            }
            return true;
        }

        @Override
        public AppDataMap clone() {
            AppDataMap temp = new AppDataMap();
            temp.copyFrom(this);
            return temp;
        }

        /**
         * Follows the same scheme as BlackList.compareTo. A non-null name sorts first, then names
         * compare with another's as receiver. Path lists then compare by nullness, with the longer
         * list first, and finally element by element. A null argument raises NullPointerException
         * on the first field read.
         */
        @Override
        public int compareTo(AppDataMap another) {
            int ck = 0;
            if (another.strPackageName == null && strPackageName != null) {
                return -1;
            }else if (another.strPackageName != null && strPackageName == null) {
                return 1;
            }
            if (another.strPackageName != null && strPackageName != null) {
                ck = another.strPackageName.compareTo(strPackageName);
                if (ck != 0)
                    return ck;
            }
            if (another.listDataPath == null && listDataPath != null)
                return -1;
            else if (another.listDataPath != null && listDataPath == null)
                return 1;
            if (another.listDataPath != null && listDataPath != null) {
                if (another.listDataPath.size() < listDataPath.size())
                    return -1;
                if (another.listDataPath.size() > listDataPath.size())
                    return 1;
                int nCount = listDataPath.size();
                for (int n = 0; n < nCount; n++) {
                    ck = another.listDataPath.get(n).compareTo(listDataPath.get(n));
                    if (ck != 0)
                        return ck;
                }
            }
            return 0;
        }
    }
}
