/*
 * Writes a list of string maps to an XML file and reads such files back into a list of maps.
 * CreateXml sorts the list by map size, then writes one "item" element per map with the map's
 * entries as attributes; AnalysisXml builds one TreeMap from the attributes of each "item" element
 * it meets. Both methods convert keys the same way: COMMON keeps them as they are, while CALLS and
 * SMS write a key as "_" plus its index in the matching LOCAL_KEY array and turn that index back
 * into the key when reading. StringFilter removes characters that XML 1.0 does not allow before a
 * value is written.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlHandler
{
    private static final String ATTR_PREFFIX = "_" ;
    /**
     * Must equal the length of ATTR_PREFFIX, because AnalysisXml drops this many characters before
     * it parses the index.
     */
    private static final int    ATTR_PREFFIX_LEN = 1 ;

    //Xml解析转换规则
    //分为两种情况
    //1.COMMON：Map中的Key直接原样输出。
    //2.CALLS/SMS：Map中的Key转换成"_"+本地Key索引 方式输出。

    public enum KEY_TRANSFORM_METHOD
    {
        COMMON ,
        CALLS  ,
        SMS
    }
    /**
     * One shared instance, used to sort the list in CreateXml.
     */
    private static IntenalComparator s_Comparator = new IntenalComparator();




    //将数据写入xml文件
    public static boolean CreateXml(String strTagName, String strPathFileName, ArrayListEx<Map<String,String>>    listDataSource, KEY_TRANSFORM_METHOD eMethod, KeepWorkCallBack kwcb, TaskProgressCallBack pgr)
    {
        boolean bRet = true ;
        boolean bException = false ;
        boolean bIterruptWorking = false ;
        // Sorts the caller's list in place, with nulls first and then smaller maps first; equal
        // sizes keep their order because Collections.sort is stable.
        Collections.sort(listDataSource,s_Comparator);

        FileOutputStream outputFile = null ;

        String[]    arrLocalKey = null ;
        String      strMapKey = null ;
        // arrLocalKey stays null for COMMON, and that null is what chooses plain keys below.
        switch (eMethod)
        {
            case COMMON:
                break;
            case CALLS:
                arrLocalKey = HistoryCallCommon.LOCAL_KEY ;
                strMapKey = "number";
                break;
            case SMS:
                arrLocalKey = HistorySMSCommon.LOCAL_KEY ;
                strMapKey = HistorySMSCommon.ADDRESS;
                break ;
        }


        try
        {
            // FileOutputStream overwrites any file already at this path.
            outputFile = new FileOutputStream(new File(strPathFileName)) ;
            XmlSerializer xs = Xml.newSerializer() ;
            xs.setOutput(outputFile, "UTF-8");
            xs.startDocument("UTF-8", true); //写xml的声明开始
            String nameSpace = null;
            xs.startTag(nameSpace,strTagName) ;
            for(int i = 0; i< listDataSource.size(); i++)
            {
                xs.startTag(nameSpace,"item") ;

                Map<String,String>  map  = listDataSource.get(i) ;

                if( arrLocalKey != null )
                {
                    for( Map.Entry<String,String> it : map.entrySet() )
                    {
                        // A key found at index 4 of arrLocalKey is written as the attribute "_4".
                        xs.attribute(nameSpace, ATTR_PREFFIX + String.valueOf(Helper.GetKeyIndexInArr(arrLocalKey, it.getKey())), StringFilter(it.getValue().toString()));
                    }
                }
                else
                {
                    for( Map.Entry<String,String> it : map.entrySet() )
                    {
                        xs.attribute(nameSpace, it.getKey(), StringFilter(it.getValue().toString()));
                    }
                }
                //检测是否需要继续工作
                if(kwcb != null && !kwcb.CheckNeedKeepWorking())
                {
                    // The check comes after an item's attributes are written, so the stop happens
                    // with that item's tag still open.
                    bIterruptWorking = true ;
                    break;
                }
                if(pgr != null)
                {
                    // Progress shows the phone-number value for CALLS and the ADDRESS value for
                    // SMS.
                    pgr.SetItemNameString(map.get(strMapKey));
                }
                xs.endTag(nameSpace,"item") ;
            }
            xs.endTag(nameSpace,strTagName) ;
            xs.endDocument();


              /*
              * 清空数据到文件
              * */
            outputFile.flush() ;
        }
        catch (Exception e)
        {
            Lg.e(e) ;
            bException = true ;
        }
        finally {
            if (outputFile != null) {
                try
                {
                    // A failure while closing is only logged; it does not change the return value.
                    outputFile.close() ;
                } catch (IOException e)
                {
                    Lg.e(e) ;
                    Lg.e(strTagName + " backup error");
                }
            }
        }
        //如果设置中规定移除中断的文件,则移除该文件
        if( bIterruptWorking && Debug.bRemoveExportFile )
        {
            // Only an interrupted export is deleted, and only when Debug.bRemoveExportFile is set;
            // a file left after an exception stays on disk.
            File file   = new File(strPathFileName);
            file.delete() ;
        }
        //成功履行
        if( bException || bIterruptWorking )
        {
            // Returns false if any exception occurred or the work was stopped.
            bRet = false ;
        }
        return  bRet ;
    }

    //过滤xml中的非法字符
    private  static  String   StringFilter(String   in)
    {
        String  str ;
        // Returns an empty string for null or empty input.
        if(in==null || ("".equals(in)))
        {
            return "";
        }

        StringBuffer    out = new StringBuffer() ;
        int current;
        for(int i=0; i<in.length(); i+=Character.charCount(current))
        {
            current = in.codePointAt(i);
            // Characters outside the XML 1.0 allowed ranges are dropped. The string is read by
            // code point, so paired surrogates are kept as one character outside the BMP, and
            // unpaired surrogate halves (0xD800 to 0xDFFF) are removed.
            if( (current == 0x9) ||
                    (current == 0xA) ||
                    (current == 0xD) ||
                    ((current >= 0x20) && (current <= 0xD7FF)) ||
                    ((current >= 0xE000) && (current <= 0xFFFD)) ||
                    ((current >= 0x10000) && (current <= 0x10FFFF)))
            {
                out.appendCodePoint(current);
            }
        }
        str = out.toString() ;
        return  str ;
    }

    //解析xml文件
    public static ArrayListEx<Map<String,String>> AnalysisXml(String strPathFileName,KEY_TRANSFORM_METHOD eMethod, TaskProgressCallBack pgr)
    {
        ArrayListEx<Map<String,String>> listDataSource = null ;
        Map<String,String>  map = null ;
        String[]    arrLocalKey = null ;
        switch (eMethod)
        {
            case COMMON:
                break;
            case CALLS:
                arrLocalKey = HistoryCallCommon.LOCAL_KEY ;
                break;
            case SMS:
                arrLocalKey = HistorySMSCommon.LOCAL_KEY ;
                break ;
        }
        listDataSource = new ArrayListEx<>() ;
        XmlPullParser pull = Xml.newPullParser() ;
        FileInputStream inputFile = null ;
        try
        {
            inputFile = new FileInputStream(strPathFileName) ;
            pull.setInput(inputFile,"UTF-8") ;
            int eventCode = pull.getEventType() ;
            while (eventCode != XmlPullParser.END_DOCUMENT)
            {
                switch (eventCode)
                {
                    case XmlPullParser.START_TAG:
                        String  strStartTagName = pull.getName() ;
                        // Any element named "item" produces a map, at whatever depth it sits; the
                        // root tag name is not checked.
                        if( "item".equals(strStartTagName) )
                        {
                            map = new TreeMap<>() ;
                            int nAttrCount = pull.getAttributeCount() ;
                            int nIndex ;
                            String  strValue ;
                            if( arrLocalKey != null )
                            {
                                for( int i = 0; i < nAttrCount; i++ )
                                {
                                    // "_4" gives substring "4" and then the key arrLocalKey[4]. A
                                    // name that is not a number, or an index past the array's end,
                                    // throws, and the whole read fails.
                                    nIndex = Integer.valueOf(pull.getAttributeName(i).substring(ATTR_PREFFIX_LEN)) ;
                                    strValue = pull.getAttributeValue(i) ;
                                    // A TreeMap returns its keys in sorted order, whatever order
                                    // the attributes had in the file.
                                    map.put(arrLocalKey[nIndex], strValue) ;
                                    if( pgr != null )
                                        pgr.SetItemNameString(strValue);
                                }
                            }
                            else
                            {
                                for( int i = 0; i < nAttrCount; i++ )
                                {
                                    strValue = pull.getAttributeValue(i) ;
                                    map.put(pull.getAttributeName(i), strValue);
                                    if( pgr != null )
                                        pgr.SetItemNameString(strValue);
                                }
                            }
                            listDataSource.add(map) ;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventCode = pull.next() ;
            }
        }
        catch (Exception e)
        {
            Lg.e(e) ;
            // Any exception discards the items already read, so the caller gets either the full
            // list or null; a document with no "item" elements gives an empty list.
            listDataSource = null ;
        }
        finally
        {
            if( inputFile != null )
            {
                try {
                    inputFile.close();
                } catch (IOException e) {
                    Lg.e(e);
                }
            }

        }
        if( listDataSource == null )
        {
            // A file that failed to parse is handed to BrokenXMLCollector by its path.
            BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
        }
        return listDataSource ;
    }

    public static class IntenalComparator implements Comparator<Map<String,String>>
    {
        @Override
        public int compare(Map<String, String> e1, Map<String, String> e2) {
            // Orders null maps before non-null ones and otherwise compares only sizes: sizes 3, 1
            // and 2 sort to 1, 2, 3.
            int nRet = 0 ;
            if( e1 == null && e2 == null )
            {
                return nRet ;
            }
            else if(e1 != null && e2 == null )
            {
                nRet = 1 ;
                return nRet ;
            }
            else if(e1 == null && e2 != null)
            {
                nRet = -1 ;
                return nRet ;
            }
            else if(e1 != null && e2 != null )
            {
                int nSize1 = e1.size() ;
                int nSize2 = e2.size() ;
                if(nSize1 < nSize2)
                {
                    nRet = -1 ;
                }
                else if(nSize1 > nSize2)
                {
                    nRet = 1 ;
                }
                return nRet ;
            }
            return nRet ;
        }
    }
}
