package com.lorsalix.backuphelper.Midware.AXML;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Pull parser for Android binary XML (the compiled AndroidManifest.xml inside an APK).
 *
 * The file is a chunk tree in little-endian order: an XML chunk (type 0x0003) holding a string
 * pool (0x0001), an optional resource-id map (0x0180), and then one chunk per node: namespace
 * start/end (0x0100/0x0101, skipped), element start (0x0102), element end (0x0103) and text
 * (0x0104). Event types are those of XmlPullParser: START_DOCUMENT after open, then START_TAG,
 * END_TAG and TEXT, and END_DOCUMENT at the end. A chunk that runs past the end of the data gives
 * EOFException.
 */
public class AXmlResourceParser
{
    private static final int    CHUNK_XML               = 0x0003;
    private static final int    CHUNK_STRING_POOL       = 0x0001;
    private static final int    CHUNK_RESOURCE_MAP      = 0x0180;
    private static final int    CHUNK_START_NAMESPACE   = 0x0100;
    private static final int    CHUNK_END_NAMESPACE     = 0x0101;
    private static final int    CHUNK_START_TAG         = 0x0102;
    private static final int    CHUNK_END_TAG           = 0x0103;
    private static final int    CHUNK_TEXT              = 0x0104;

    private static final int    UTF8_FLAG               = 0x0100;

    // Res_value data types
    private static final int    TYPE_REFERENCE          = 0x01;
    private static final int    TYPE_ATTRIBUTE          = 0x02;
    private static final int    TYPE_STRING             = 0x03;
    private static final int    TYPE_FLOAT              = 0x04;
    private static final int    TYPE_FIRST_INT          = 0x10;
    private static final int    TYPE_INT_HEX            = 0x11;
    private static final int    TYPE_INT_BOOLEAN        = 0x12;
    private static final int    TYPE_LAST_INT           = 0x1f;

    private ByteBuffer          m_Data;
    private int                 m_nEnd;                 // 数据结束位置
    private String[]            m_arrStrings;

    private int                 m_nEventType;
    private String              m_strName;
    private String              m_strText;
    // 当前开始标签的属性：每个属性 5 个 int（命名空间、名称、原始值、类型、数据）
    private int[]               m_arrAttributes         = new int[0];

    public AXmlResourceParser()
    {
    }

    /**
     * Reads the whole stream and checks the file header; the stream is not closed.
     */
    public void open(InputStream input) throws IOException, XmlPullParserException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = input.read(buf)) != -1)
            out.write(buf, 0, n);

        m_Data = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (m_Data.remaining() < 8)
            throw new EOFException("binary XML header missing");

        int nType = m_Data.getShort(0) & 0xFFFF;
        int nHeaderSize = m_Data.getShort(2) & 0xFFFF;
        int nSize = m_Data.getInt(4);
        if (nType != CHUNK_XML)
            throw new XmlPullParserException("not a binary XML file");
        if (nSize > m_Data.limit())
            throw new EOFException("binary XML file is cut short");

        m_nEnd = nSize;
        m_Data.position(nHeaderSize);
        m_arrStrings = new String[0];
        m_nEventType = XmlPullParser.START_DOCUMENT;
    }

    public void close()
    {
        m_Data = null;
        m_arrStrings = null;
        m_arrAttributes = new int[0];
        m_strName = null;
        m_strText = null;
    }

    public int getEventType()
    {
        return m_nEventType;
    }

    /**
     * Moves to the next element start, element end or text; END_DOCUMENT once the data is used up.
     */
    public int next() throws XmlPullParserException, IOException
    {
        if (m_Data == null)
            throw new XmlPullParserException("parser is not open");
        if (m_nEventType == XmlPullParser.END_DOCUMENT)
            return m_nEventType;

        m_strName = null;
        m_strText = null;
        m_arrAttributes = new int[0];

        while (true)
        {
            int nStart = m_Data.position();
            if (nStart + 8 > m_nEnd)
            {
                m_nEventType = XmlPullParser.END_DOCUMENT;
                return m_nEventType;
            }

            int nType = m_Data.getShort(nStart) & 0xFFFF;
            int nHeaderSize = m_Data.getShort(nStart + 2) & 0xFFFF;
            int nSize = m_Data.getInt(nStart + 4);
            if (nSize < 8 || nHeaderSize < 8)
                throw new XmlPullParserException("bad chunk at " + nStart);
            if (nStart + nSize > m_nEnd)
                throw new EOFException("chunk at " + nStart + " runs past the end");

            // The next chunk starts right after this one, whatever is read from it.
            m_Data.position(nStart + nSize);

            switch (nType)
            {
                case CHUNK_STRING_POOL:
                    readStringPool(nStart);
                    break;
                case CHUNK_START_TAG:
                {
                    // Node header (type, size, line, comment) is followed by the element ext.
                    int nExt = nStart + nHeaderSize;
                    m_strName = getString(m_Data.getInt(nExt + 4));
                    int nAttrStart = m_Data.getShort(nExt + 8) & 0xFFFF;
                    int nAttrSize = m_Data.getShort(nExt + 10) & 0xFFFF;
                    int nAttrCount = m_Data.getShort(nExt + 12) & 0xFFFF;
                    m_arrAttributes = new int[nAttrCount * 5];
                    for (int i = 0; i < nAttrCount; i++)
                    {
                        int nAttr = nExt + nAttrStart + i * nAttrSize;
                        m_arrAttributes[i * 5] = m_Data.getInt(nAttr);                      // ns
                        m_arrAttributes[i * 5 + 1] = m_Data.getInt(nAttr + 4);              // name
                        m_arrAttributes[i * 5 + 2] = m_Data.getInt(nAttr + 8);              // raw value
                        m_arrAttributes[i * 5 + 3] = m_Data.get(nAttr + 15) & 0xFF;         // data type
                        m_arrAttributes[i * 5 + 4] = m_Data.getInt(nAttr + 16);             // data
                    }
                    m_nEventType = XmlPullParser.START_TAG;
                    return m_nEventType;
                }
                case CHUNK_END_TAG:
                    m_strName = getString(m_Data.getInt(nStart + nHeaderSize + 4));
                    m_nEventType = XmlPullParser.END_TAG;
                    return m_nEventType;
                case CHUNK_TEXT:
                    m_strText = getString(m_Data.getInt(nStart + nHeaderSize));
                    m_nEventType = XmlPullParser.TEXT;
                    return m_nEventType;
                case CHUNK_RESOURCE_MAP:
                case CHUNK_START_NAMESPACE:
                case CHUNK_END_NAMESPACE:
                default:
                    break;
            }
        }
    }

    /**
     * Tag name at START_TAG and END_TAG, otherwise null.
     */
    public String getName()
    {
        return m_strName;
    }

    public String getText()
    {
        return m_strText;
    }

    /**
     * Attribute count of the current START_TAG, -1 at any other event.
     */
    public int getAttributeCount()
    {
        if (m_nEventType != XmlPullParser.START_TAG)
            return -1;
        return m_arrAttributes.length / 5;
    }

    public String getAttributeName(int nIndex)
    {
        return getString(m_arrAttributes[nIndex * 5 + 1]);
    }

    /**
     * The attribute as text: its raw string if it has one, otherwise its typed value written out
     * (decimal or hex number, true/false, @reference, ?attribute, float).
     */
    public String getAttributeValue(int nIndex)
    {
        int nRaw = m_arrAttributes[nIndex * 5 + 2];
        int nType = m_arrAttributes[nIndex * 5 + 3];
        int nData = m_arrAttributes[nIndex * 5 + 4];

        if (nRaw != -1)
            return getString(nRaw);

        switch (nType)
        {
            case TYPE_STRING:
                return getString(nData);
            case TYPE_REFERENCE:
                return String.format("@%08X", nData);
            case TYPE_ATTRIBUTE:
                return String.format("?%08X", nData);
            case TYPE_FLOAT:
                return String.valueOf(Float.intBitsToFloat(nData));
            case TYPE_INT_HEX:
                return String.format("0x%08X", nData);
            case TYPE_INT_BOOLEAN:
                return nData != 0 ? "true" : "false";
            default:
                return String.valueOf(nData);
        }
    }

    /**
     * The attribute's number when it is stored as an integer type, otherwise nDefault.
     */
    public int getAttributeIntValue(int nIndex, int nDefault)
    {
        int nType = m_arrAttributes[nIndex * 5 + 3];
        if (nType >= TYPE_FIRST_INT && nType <= TYPE_LAST_INT)
            return m_arrAttributes[nIndex * 5 + 4];
        return nDefault;
    }

    //-----------------------------------------------------------
    // 字符串池
    //-----------------------------------------------------------
    private String getString(int nIndex)
    {
        if (nIndex < 0 || m_arrStrings == null || nIndex >= m_arrStrings.length)
            return null;
        return m_arrStrings[nIndex];
    }

    private void readStringPool(int nChunk) throws XmlPullParserException
    {
        int nCount = m_Data.getInt(nChunk + 8);
        int nFlags = m_Data.getInt(nChunk + 16);
        int nStringsStart = m_Data.getInt(nChunk + 20);
        int nHeaderSize = m_Data.getShort(nChunk + 2) & 0xFFFF;
        boolean bUtf8 = (nFlags & UTF8_FLAG) != 0;

        String[] arrStrings = new String[nCount];
        for (int i = 0; i < nCount; i++)
        {
            int nOffset = nChunk + nStringsStart + m_Data.getInt(nChunk + nHeaderSize + i * 4);
            if (nOffset < 0 || nOffset >= m_nEnd)
                throw new XmlPullParserException("bad string offset");
            arrStrings[i] = bUtf8 ? readUtf8(nOffset) : readUtf16(nOffset);
        }
        m_arrStrings = arrStrings;
    }

    /**
     * UTF-16: the length in units (one unit, or two with the top bit set), then the units.
     */
    private String readUtf16(int nOffset)
    {
        int nLen = m_Data.getShort(nOffset) & 0xFFFF;
        nOffset += 2;
        if ((nLen & 0x8000) != 0)
        {
            nLen = ((nLen & 0x7FFF) << 16) | (m_Data.getShort(nOffset) & 0xFFFF);
            nOffset += 2;
        }
        char[] chars = new char[nLen];
        for (int i = 0; i < nLen; i++)
            chars[i] = m_Data.getChar(nOffset + i * 2);
        return new String(chars);
    }

    /**
     * UTF-8: the length in characters, then in bytes (each one byte, or two with the top bit set),
     * then the bytes.
     */
    private String readUtf8(int nOffset)
    {
        int nLen = m_Data.get(nOffset) & 0xFF;
        nOffset += ((nLen & 0x80) != 0) ? 2 : 1;
        int nBytes = m_Data.get(nOffset) & 0xFF;
        if ((nBytes & 0x80) != 0)
        {
            nBytes = ((nBytes & 0x7F) << 8) | (m_Data.get(nOffset + 1) & 0xFF);
            nOffset += 2;
        }
        else
            nOffset += 1;
        byte[] bytes = new byte[nBytes];
        for (int i = 0; i < nBytes; i++)
            bytes[i] = m_Data.get(nOffset + i);
        return new String(bytes, Charset.forName("UTF-8"));
    }
}
