/*
 * Converts between XML files and lists of string maps, one map per "item" element. AnalysisXml
 * reads each item element's attributes into a TreeMap, so keys come out in natural order.
 * CreateXml sorts the list by map size and writes each map as an item element under a root tag the
 * caller names. For CALLS and SMS, an attribute name is "_" plus the key's index in that type's
 * LOCAL_KEY array, so a file reads back correctly only with the same method; COMMON uses the map
 * keys themselves as attribute names.
 */
package com.lorsalix.backuphelper.CoreLogic.Utils;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.Helper;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.Extern.InfoCollector.BrokenXMLCollector;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class XmlHandler {
	
	/**
	 * The writer prepends ATTR_PREFFIX and the reader strips ATTR_PREFFIX_LEN characters, so the
	 * two constants must stay in step; for example "_3" becomes "3", which selects LOCAL_KEY[3].
	 */
	private static final String					ATTR_PREFFIX			= "_";
	private static final int					ATTR_PREFFIX_LEN		= 1;
	
	public enum KEY_TRANSFORM_METHOD {
		COMMON,
		CALLS,
		SMS,
	};
	
	/**
	 * A single shared instance; it holds no state.
	 */
	private static IntenalComparator			s_Comparator			= new IntenalComparator();

	/**
	 * Returns one map per item element, or null if opening or parsing fails, in which case the
	 * path is also passed to BrokenXMLCollector. The progress callback receives every attribute
	 * value as it is read.
	 */
	public static ArrayListEx<Map<String, String>> AnalysisXml(String strPathFileName, KEY_TRANSFORM_METHOD eMethod, TaskProgressCallBack pgr) {
		String[] arrLocalKey = null;
		switch(eMethod) {
		case CALLS:	arrLocalKey = HistoryCallCommon.LOCAL_KEY;	break;
		case SMS:	arrLocalKey = HistorySMSCommon.LOCAL_KEY;	break;
		default:	break;
		}
		FileInputStream inStream = null;
		ArrayListEx<Map<String, String>> list = new ArrayListEx<Map<String,String>>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			inStream = new FileInputStream(strPathFileName);
			parser.setInput(inStream, "UTF-8");
			int eventType = parser.getEventType();
			String tag;
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if ("item".equals(tag)) {
						Map<String, String> map = new TreeMap<String, String>();
						String strValue;
						if(arrLocalKey != null) {
							for(int i=0; i<parser.getAttributeCount(); i++) {
								// An attribute name that is not the prefix plus a valid index
								// throws here, so the whole parse ends and returns null.
								int nIndex = Integer.valueOf(parser.getAttributeName(i).substring(ATTR_PREFFIX_LEN));
								strValue = parser.getAttributeValue(i);
								map.put(arrLocalKey[nIndex], strValue);
								if(pgr != null)
									pgr.SetItemNameString(strValue);
							}
						}
						else {
							for(int i=0; i<parser.getAttributeCount(); i++)	{
								strValue = parser.getAttributeValue(i);
								map.put(parser.getAttributeName(i), strValue);
								if(pgr != null)
									pgr.SetItemNameString(strValue);
							}
						}
						list.add(map);
					}
					break;
				}
				// Advancing after every event, including ones that are skipped, keeps the loop
				// going until END_DOCUMENT.
				eventType = parser.next();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Null tells the caller that parsing failed, and it triggers the error handling after
			// the stream is closed.
			list = null;
		}
		finally {
			if(inStream != null) {
				try {
					inStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		if(list == null) {
			BrokenXMLCollector.RemoveFileToErrorFolderByName(strPathFileName);
		}
		return list;
	}
	
	/***
	 * 创建xml文件
	 * param: list 要存为xml的map数据的List
	 * 
	 */
	public static boolean CreateXml(String tag, String path, ArrayListEx<Map<String,String>> list, KEY_TRANSFORM_METHOD method, WorkingStepGetter stepGetter, TaskProgressCallBack pgr) {
		// Sorts the caller's list in place, so smaller maps are written first. Collections.sort is
		// stable, so maps of equal size keep their order.
		Collections.sort(list, s_Comparator);
		String[] arrLocalKey = null;
		String strMapKey = null;
		switch(method) {
		case CALLS:
			arrLocalKey = HistoryCallCommon.LOCAL_KEY;
			// Names the map entry whose value is reported to the progress callback for each item;
			// COMMON reports null.
			strMapKey = "number";
			break;
		case SMS:
			arrLocalKey = HistorySMSCommon.LOCAL_KEY;
			strMapKey = HistorySMSCommon.ADDRESS;
			break;
		default:
			break;
		}
		FileOutputStream outStream = null;
		boolean bInterrupt			= false;
		boolean bExistException		= false;
		try {
			File f = new File(path);
			outStream = new FileOutputStream(f);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(outStream, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, tag);
			for (int i=0; i<list.size(); i++) {
				serializer.startTag(null, "item");
				Map<String, String> map = list.get(i);
				if(arrLocalKey != null) {
					for(Entry<String, String> entry : map.entrySet())
						serializer.attribute(null, ATTR_PREFFIX+String.valueOf(Helper.GetKeyIndexInArr(arrLocalKey, entry.getKey())), StringFilter(entry.getValue().toString()));
				}
				else {
					for(Entry<String, String> entry : map.entrySet())
						serializer.attribute(null, entry.getKey(), StringFilter(entry.getValue().toString()));
				}
				// Cancellation is checked after an item's attributes are written. The break skips
				// endTag and endDocument, leaving the file incomplete; it is deleted only when
				// Debug.bRemoveExportFile is set.
				if(stepGetter != null && stepGetter.CheckNeedKeepWorking() == false) {
					bInterrupt = true;
					break;
				}
				if(pgr!=null)
					pgr.SetItemNameString(strMapKey != null ? map.get(strMapKey) : null);
				serializer.endTag(null, "item");
			}
			serializer.endTag(null, tag);
			serializer.endDocument();
			outStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			bExistException = true;
		}finally{
			if(outStream != null){
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Lg.e(tag + " backup error");
				}
			}
		}
		if(bInterrupt == true)
			if(Debug.bRemoveExportFile == true)
				new File(path).delete();
		// True only when no exception occurred and the loop ran to the end.
		return (bExistException == false) && (bInterrupt == false);
	}
	
	// Keeps only characters that are valid in XML 1.0
	private static String StringFilter(String str) {
		StringBuffer sb = new StringBuffer();
		String strFormated;
		if (str != null && !"".equals(str)) {
			int current;
			// Stepping by Character.charCount reads a surrogate pair as one code point, so
			// characters above U+FFFF pass the range test whole.
			for (int i = 0; i < str.length(); i += Character.charCount(current)) {
				current = str.codePointAt(i);
				if (current == 0x9 || current == 0xA || current == 0xD
						|| current >= 0x20 && current <= 0xD7FF
						|| current >= 0xE000 && current <= 0xFFFD
						|| current >= 0x10000 && current <= 0x10FFFF) {
					sb.appendCodePoint(current);
				}
			}
			strFormated = sb.toString();
		} else {
			strFormated = "";
		}
		return strFormated;
	}

	/**
	 * Places null maps before non-null ones and smaller maps before larger ones. Maps of equal
	 * size compare as 0, whatever their contents.
	 */
	public static class IntenalComparator implements Comparator<Map<String, String>> {
		@Override
		public int compare(Map<String, String> map1, Map<String, String> map2) {
			int result = 0;
			if((map1 == null) && (map2 == null)) {
				result = 0;
			}
			else if((map1 != null) && (map2 == null)) {
				result = 1;
			}
			else if((map1 == null) && (map2 != null)) {
				result = -1;
			}
			else {
				int nSize1 = map1.size();
				int nSize2 = map2.size();
				if(nSize1 < nSize2) {
					result = -1;
				}
				else if(nSize1 > nSize2) {
					result = 1;
				}
			}
			return result;
		}
	}
}
