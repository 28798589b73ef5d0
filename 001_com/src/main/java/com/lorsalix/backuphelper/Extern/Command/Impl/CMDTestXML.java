package com.lorsalix.backuphelper.Extern.Command.Impl;

import android.util.Xml;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.Command.Command;
import com.lorsalix.backuphelper.Extern.Command.CommandSender;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SimpleXML;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CMDTestXML extends Command {
    private static final int    TEST_NODE_COUNT = 1000;                 // 测试写入的节点数
    private static final String NODE_ROOT       = "TEST_XML";
    private static final String NODE_ITEM       = "ITEM";

    //-----------------------------------------------------------------------------------------
    // 函数：OnCommand()
    //   参数: classic_xml/simple_xml(true/false) write/read(true/false) file_path_name
    //   以经典XML(XmlSerializer/XmlPullParser)或SimpleXML写入或读取测试文件, 返回耗时与节点数
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean OnCommand(LogicControlCenter lcc, ArrayListEx<String> listParam, CommandSender sender) {
        boolean bResult;
        switch(listParam == null ? 0 : listParam.size()) {
            //-----------------------------------------------------------------------------
            case 3: {
                boolean bClassic = Boolean.valueOf(listParam.get(0));
                boolean bWrite = Boolean.valueOf(listParam.get(1));
                String strPathFileName = Common.FILE_ROOT + listParam.get(2);

                long lTimeBegin = Util.GetSystemRunTime();
                int nCount;
                if (bWrite)
                    nCount = bClassic ? WriteClassic(strPathFileName) : WriteSimple(strPathFileName);
                else
                    nCount = bClassic ? ReadClassic(strPathFileName) : ReadSimple(strPathFileName);
                long lCostTime = Util.GetSystemRunTime() - lTimeBegin;

                bResult = nCount >= 0;
                sender.Result(String.format("%s %s %s: %s, node count %d, cost time %d ms",
                        bClassic ? "classic_xml" : "simple_xml",
                        bWrite ? "write" : "read",
                        strPathFileName,
                        bResult ? "success" : "fail",
                        nCount, lCostTime));
                break;
            }
            //-----------------------------------------------------------------------------
            default:
                sender.Result(  "CMDTestXML::OnCommand(): UNCATCH PARAM");
                bResult = false;
        }
        //-------------------------------------------------------------------------------------
        return bResult;
    }

    // 返回写入的节点数, 失败返回-1
    private int WriteClassic(String strPathFileName) {
        if (!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            return -1;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strPathFileName);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, NODE_ROOT);
            for (int n = 0; n < TEST_NODE_COUNT; n++) {
                serializer.startTag(null, NODE_ITEM);
                serializer.attribute(null, "Index", String.valueOf(n));
                serializer.attribute(null, "Name", Common.BAK_TYPE.STRING[n % 16]);
                serializer.attribute(null, "Time", String.valueOf(System.currentTimeMillis()));
                serializer.endTag(null, NODE_ITEM);
            }
            serializer.endTag(null, NODE_ROOT);
            serializer.endDocument();
            serializer.flush();
            return TEST_NODE_COUNT;
        } catch (Exception e) {
            Lg.e(e);
            return -1;
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception e) { Lg.e(e); }
        }
    }

    // 返回读到的ITEM节点数, 失败返回-1
    private int ReadClassic(String strPathFileName) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(strPathFileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "UTF-8");
            int nCount = 0;
            int nEvent = parser.getEventType();
            while (nEvent != XmlPullParser.END_DOCUMENT) {
                if (nEvent == XmlPullParser.START_TAG && NODE_ITEM.equals(parser.getName())) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        parser.getAttributeName(i);
                        parser.getAttributeValue(i);
                    }
                    nCount++;
                }
                nEvent = parser.next();
            }
            return nCount;
        } catch (Exception e) {
            Lg.e(e);
            return -1;
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception e) { Lg.e(e); }
        }
    }

    private int WriteSimple(String strPathFileName) {
        if (!Util.MakeSureExistPathAndNoExistFile(strPathFileName))
            return -1;

        SimpleXML xml = new SimpleXML();
        xml.BeginNodeWrite(NODE_ROOT);
        for (int n = 0; n < TEST_NODE_COUNT; n++) {
            xml.BeginNodeWrite(NODE_ITEM);
            xml.WriteAttr("Index", n);
            xml.WriteAttr("Name", Common.BAK_TYPE.STRING[n % 16]);
            xml.WriteAttr("Time", System.currentTimeMillis());
            xml.EndNodeWrite();
        }
        xml.EndNodeWrite();
        return xml.Save(strPathFileName) ? TEST_NODE_COUNT : -1;
    }

    private int ReadSimple(String strPathFileName) {
        SimpleXML xml = new SimpleXML();
        try {
            if (!xml.Load(strPathFileName))
                return -1;
        } catch (SimpleXML.SimpleXMLAnalysisExcpetion e) {
            Lg.e(e);
            return -1;
        }

        int nCount = 0;
        if (xml.BeginNodeRead() == null)
            return nCount;
        String strNode = xml.BeginNodeRead();
        while (strNode != null) {
            while (xml.ReadNextAttr()) {
                xml.GetAttrName();
                xml.GetAttrValue();
            }
            nCount++;
            strNode = xml.ReadNextNode();
        }
        xml.EndNodeRead();
        xml.EndNodeRead();
        return nCount;
    }
}
