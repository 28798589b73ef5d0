/*
 * Keeps a list of path or file name strings, answers membership queries by binary search, and
 * saves and loads the list as XML. Lookups depend on call order: Optimize sorts the list and picks
 * a case-sensitive or case-insensitive comparator, and Find returns false until Optimize has run
 * on a non-empty list. DumpFile writes one WHITE_LIST element with a NODE element per entry.
 * LoadFile scans a file for WHITE_LIST elements and hands each to LoadFromXML, which appends the
 * entries and reports the event it stopped on.
 */
package com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.SystemFileSnapshot.Filter;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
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

public class WhiteList implements Cloneable, Copyable, Comparable<WhiteList>
{
    // 版本 1
    static public final int VERSION_CODE = 1;

    /**
     * Entries stay in insertion order until Optimize sorts them; entries added after Optimize
     * break the order that Find's binary search relies on.
     */
    public ArrayListEx<String>    whiteList;
    /**
     * Set by Optimize and used by Find; while it is null, Find always returns false. copyFrom and
     * clone do not copy it.
     */
    private Comparator<String>        cmp;
    private static CMPString          s_cmpString     = new CMPString();
    private static CMPStringI         s_cmpStringI    = new CMPStringI();


    public WhiteList()
    {
        whiteList = new ArrayListEx<String>();
    }

    /**
     * An empty list returns before cmp is set, so a list that was never optimized keeps answering
     * false in Find.
     */
    public void Optimize(boolean bCaseSensitive)
    {
        if(whiteList.isEmpty())
            return;

        cmp = bCaseSensitive ? s_cmpString : s_cmpStringI;
        Collections.sort(whiteList, cmp);
    }

    public boolean Find(String strPathFileName)
    {
        if(cmp == null)
            return false;

        // binarySearch returns the index when the value is found and a negative insertion point
        // otherwise, so any non-negative result means present. With the case-insensitive
        // comparator, '/A/b' finds '/a/B'.
        return (Collections.binarySearch(whiteList, strPathFileName, cmp) < 0) ? false : true;
    }

    @Override
    public boolean copyFrom(Copyable src)
    {
        if(src==null)
            return false;
        WhiteList srcInfo=(WhiteList)src;

        whiteList.copyHalfFrom(srcInfo.whiteList);

        return true;
    }

    @Override
    public WhiteList clone()
    {
        // The new object's cmp is null, so Find on the clone returns false until Optimize is
        // called on it.
        WhiteList temp = new WhiteList();
        temp.copyFrom(this);
        return temp;
    }

    public void SyncToServer(boolean bTransToServer)
    {
    }

    static public void DumpToBin(FileOutputStream fos, WhiteList info) throws IOException
    {
    }

    static public boolean LoadFromBin(FileInputStream fis, WhiteList info) throws IOException
    {
        return false;
    }


    static public void DumpToXML(XmlSerializer serializer,WhiteList info) throws IOException
    {
        // Writes a WHITE_LIST element holding one NODE element per entry, in list order, with the
        // entry in its Elem attribute; this is the layout LoadFromXML reads back.
        serializer.startTag(null, "WHITE_LIST");
        {
            for(String temp : info.whiteList)
            {
                serializer.startTag(null,"NODE");
                serializer.attribute(null,"Elem",temp );
                serializer.endTag(null, "NODE");
            }
        }
        serializer.endTag(null,"WHITE_LIST");
    }

    /**
     * Expects the parser to be on a WHITE_LIST start tag. It adds the Elem attribute of each NODE
     * start tag to info.whiteList, which is null if the attribute is absent. It passes over NODE
     * end tags and events such as text. It stops on any other start or end tag, including the
     * closing WHITE_LIST, or at end of document, and leaves that event in anEventType so the
     * caller can resume without advancing the parser.
     */
    static public boolean LoadFromXML(XmlPullParser parser,WhiteList info,AtomicInteger anEventType)throws IOException
    {
        int nEventType;
        boolean bLoadData = false;
        while (true) {
            try
            {
                nEventType = parser.next();
                anEventType.set(nEventType);
            }
            catch (XmlPullParserException e)
            {
                throw new IOException(e.getMessage());
            }

            switch (nEventType)
            {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                {
                    String tagName = parser.getName();
                    if(tagName.equals("NODE"))
                    {
                        info.whiteList.add(parser.getAttributeValue(null,"Elem"));
                        break;
                    }
                    return bLoadData;
                }
                case XmlPullParser.END_TAG:
                {
                    String tagName = parser.getName();
                    if(tagName.equals("NODE"))
                    {
                        break;
                    }
                    return bLoadData;

                }
                case XmlPullParser.END_DOCUMENT:
                    return bLoadData;
            }
        }

    }


    static public boolean DumpFile(WhiteList wl,String strPathFileName)
    {
        // When the helper reports false, the existing file's contents are cleared before the file
        // is reopened for writing.
        if(!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            Util.ClearFileContent(strPathFileName);

        boolean bExistException = false;

        File dumpFile=null;
        FileOutputStream  outStream=null;
        try
        {
            dumpFile = new File(strPathFileName);
            outStream = new FileOutputStream(dumpFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(outStream, "UTF-8");
            serializer.startDocument("UTF-8",  true);
            DumpToXML(serializer,wl);
            serializer.endDocument();
            outStream.flush();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            bExistException=true;
        }
        finally
        {
            if(outStream!=null)
            {
                try {
                    outStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }

            // The stream is closed first; then a file left by a failed write is deleted so no
            // partial XML is kept, and the method returns false.
            if(bExistException&&dumpFile!=null)
            {
                dumpFile.delete();
            }
        }

        return !bExistException;
    }

    /**
     * Appends to wl.whiteList without clearing it and does not sort, so Optimize must follow
     * before Find. Every WHITE_LIST element in the file is read. Any failure, including a file
     * that cannot be opened, makes the method return false and hands the path to
     * BrokenXMLCollector.
     */
    static public boolean LoadFile(WhiteList wl, String strPathFileName)
    {
        FileInputStream inStream =null;
        XmlPullParser parser = Xml.newPullParser();
        // Stays END_DOCUMENT when opening fails, so parsing is skipped
        int nEventType = XmlPullParser.END_DOCUMENT;
        boolean bExistException = false;
        try
        {
            inStream = new FileInputStream(strPathFileName);
            parser.setInput(inStream, "UTF-8");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            bExistException=true;
        }

        if(!bExistException)
        {
            try
            {
                nEventType = parser.getEventType();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                bExistException=true;
            }
        }

        while(nEventType != XmlPullParser.END_DOCUMENT)
        {
            try
            {
                switch (nEventType)
                {
                    case XmlPullParser.START_TAG:
                    {
                        String strName = parser.getName();
                        if(strName.equals("WHITE_LIST"))
                        {
                            AtomicInteger anEventType = new AtomicInteger(nEventType);
                            // LoadFromXML has consumed events up to the one it stopped on.
                            // continue re-examines that event instead of calling next, so a
                            // WHITE_LIST start tag that follows is not skipped.
                            LoadFromXML(parser,wl,anEventType);
                            nEventType = anEventType.get();
                            continue;
                        }
                    }
                    break;
                    default:
                }
                nEventType = parser.next();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                bExistException=true;
                break;
            }

        }

        if(inStream!=null)
        {
            try{
                inStream.close();
            }catch (IOException ioe){
                ioe.printStackTrace();
            }
        }

        if(bExistException)
        {
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }

        return !bExistException;
    }

    /**
     * A null list sorts after a non-null one, and two null lists compare equal. Longer lists sort
     * first. Lists of equal length are ordered element by element with the operands reversed,
     * giving descending order: for this ['b'] and another ['a'], 'a'.compareTo('b') is negative,
     * so this sorts first.
     */
    @Override
    public int compareTo(WhiteList another)
    {
        if(another.whiteList != null || whiteList == null)
        {
            if(another.whiteList != null && whiteList == null)
                return 1;
        }
        else
        {
            return -1;
        }

        if(another.whiteList != null && whiteList != null)
        {
            if(another.whiteList.size() < whiteList.size())
                return -1;

            if(another.whiteList.size() > whiteList.size())
                return 1;

            int nCount = whiteList.size();
            for(int n=0; n<nCount; ++n)
            {
                int nCmpResult = another.whiteList.get(n).compareTo(whiteList.get(n));
                if(nCmpResult != 0)
                    return nCmpResult;
            }
        }

        return 0;
    }

    private static class CMPString implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs)
        {
            return lhs.compareTo(rhs);
        }
    }
    /**
     * Case-insensitive ordering, used when Optimize is called with bCaseSensitive false.
     */
    private static class CMPStringI implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs)
        {
            return lhs.compareToIgnoreCase(rhs);
        }
    }

    /**
     * Replaces the list with a new one holding only the translated Common.FILE_ROOT. cmp is left
     * as it was, so Find still returns false if Optimize never ran.
     */
    public void DefaultSetting()
    {
        whiteList = new ArrayListEx<String>();
        whiteList.add( FilterCommon.TransPath(Common.FILE_ROOT));
    }


}
