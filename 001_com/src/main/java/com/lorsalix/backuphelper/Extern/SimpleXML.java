/*
 * Builds an in-memory tree of named nodes with string attributes, saves it as XML with one tag per
 * line, and loads such files back into a tree that can be walked with a cursor. Writing goes
 * through BeginNodeWrite, WriteAttr and EndNodeWrite, which grow the tree under m_nodeCurrent and
 * fix m_nodeRoot; Save then serializes it recursively with tab indentation. Load reads the file
 * through a fixed byte buffer, splits it into tags at each '>' followed by a newline, and rebuilds
 * the tree from opening, closing and self-closing tags. Reading uses BeginNodeRead, ReadNextNode,
 * ReadNextAttr and EndNodeRead, with a stack remembering the nodes descended from. m_nodeCurrent
 * is shared by all three paths; Save and Load reset it to null so that reading starts at the root.
 */
package com.lorsalix.backuphelper.Extern;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.StackEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class SimpleXML
{
    /**
     *   Statement: in order to analysis xml node conveniently, some special char will be
     *              substitute.
     *   [&fer]     instead of char '"'
     *   [&dne]     instead of char '>'
     */

    private final static String START_TAG_PRESUFFXIX       = "<";
    private final static int    START_TAG_PRESUFFIX_LEN    = 1;
    /**
     * Every tag line ends with a newline, and the reader relies on '>' followed by '\n' to find
     * where a tag ends, so the two must stay together.
     */
    private final static String START_TAG_LASTSUFFXIX      = ">\n";
    private final static int    START_TAG_LASTSUFFIX_LEN   = 2;
    private final static String START_END_TAG_LASTSUFFIX   = "/>\n";
    private final static int    START_END_TAG_LASTSUFFIX_LEN = 3;
    private final static String END_TAG_PRESUFFIX          = "</";
    private final static int    END_TAG_PRESUFFIX_LEN      = 2;
    private final static String END_TAG_LASTSUFFIX         = ">\n";
    private final static int    END_TAG_LASTSUFFIX_LEN     = 2;
    private final static String END_TAG                    = ">";
    private final static String LINK_TAG                   = "=\"";
    private final static int    LINK_TAG_LEN               = 2;
    private final static String SPLITER                    = " ";
    private final static int    SPLITER_LEN                = 1;
    private final static String SPLITER_ATTR_END           = "\"";
    /**
     * Two, not the quote's length: after a closing quote Load skips both the quote and the single
     * space the writer puts before the next attribute, landing on that attribute's name.
     */
    private final static int    SPLITER_ATTR_END_LEN       = 2;
    private final static String SPECIAL_TAG                = "\"";
    private final static String SPECIAL_TAG_TRANS          = "[&fer]";
    private final static String END_TAG_TRANS              = "[&dne]";

    /**
     * Root of the tree built by the write calls or by Load; Save needs it to be non-null.
     */
    private XMLNode                 m_nodeRoot          = null;
    /**
     * Single cursor shared by writing, loading and reading: the node that new children or
     * attributes go to, or the node being read. Null means no position, so reading starts at the
     * root.
     */
    private XMLNode                 m_nodeCurrent       = null;

    /**
     * Reused for every tag line by OverlappedWrite; it is emptied before each use and its bytes
     * are written out before recursing, so a nested call never sees a half-built line from its
     * caller.
     */
    private StringBuilder           m_sb                = new StringBuilder();
    /**
     * Cached indentation strings: entry n holds n tabs, added lazily as deeper levels are first
     * written.
     */
    private ArrayListEx<String>     m_listTab           = new ArrayListEx<>();
    /**
     * Index of the attribute that GetAttrName and GetAttrValue return; -1 means none is selected.
     */
    private int                     m_nAttrIndex        = -1;

    /**
     * 1,638,400 bytes; any single tag line must fit, otherwise ReadLine cannot find its end and
     * Load treats that as end of input.
     */
    private byte[]                  m_arrByteBuffer     = new byte[1024*1600];
    private int                     m_nValidBufferSize  = 0;
    /**
     * Position where the next search for a tag starts; bytes before it are already consumed.
     */
    private int                     m_nBufferStartOffset= 0;

    /**
     * Nodes that BeginNodeRead descended from, popped by EndNodeRead to climb back.
     */
    private StackEx<XMLNode>        m_stackRecord       = new StackEx<>();

    /**
     * listAttr and listChildNode stay null until something is added, so every user checks for null
     * as well as for empty.
     */
    private class XMLNode
    {
        public String                   strNodeName;
        public ArrayListEx<XMLAttr>     listAttr;
        public ArrayListEx<XMLNode>     listChildNode;
        public XMLNode                  nodeParent;
    }

    private class XMLAttr
    {
        public String   strAttrName;
        public String   strAttrValue;
    }

    /**
     * Writes the XML declaration and then the whole tree under m_nodeRoot. Returns false without
     * opening the file when there is no root or the file-name part of the path is empty.
     */
    public boolean Save(String strPathFileName)
    {
        boolean         bRet    = false;
        String          strFileName;

        if (m_nodeRoot == null)
            return false;

        strFileName = AlgoPath.getRight(strPathFileName);
        if (AlgoString.isEmpty(strFileName))
            return false;

        // Ensure file path exist!
        String  strPath;
        strPath = strPathFileName.substring(0, strPathFileName.length() - strFileName.length());
        Util.BuildPath(strPath);

        RAFileLocal     fileLocal = new RAFileLocal();

        fileLocal.open(strPathFileName, "rw");
        // Cut to zero length so that no bytes of an earlier, longer document remain after the new
        // one.
        fileLocal.setSize(0);

        // write xml header
        String  strXmlHeader;
        strXmlHeader = new String("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n".getBytes());

        byte[] arrByteXMLHeader;

        try {
            arrByteXMLHeader = strXmlHeader.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Lg.e(e);
            return false;
        }

        fileLocal.write(arrByteXMLHeader, 0, arrByteXMLHeader.length);

        OverlappedWrite(m_nodeRoot, fileLocal, 0);

        fileLocal.flush();
        fileLocal.close();

        // Cleared so that a following BeginNodeRead starts at the root.
        m_nodeCurrent = null;
        bRet = true;

        return bRet;
    }

    // Recursive
    private void OverlappedWrite(XMLNode node, RAFileLocal file, int nGen)
    {
        // Writes one node as a start tag line, then its children one level deeper, then a closing
        // tag if it had children. For example, a root with a=1 and one empty child yields <root
        // a="1">, then a tab and <child/>, then </root>, each on its own line.
        boolean         bExistChild = true;
        XMLAttr         attrTemp;
        XMLNode         nodeTemp;
        byte[]          arrTemp     = null;

        // Depths are first reached in the order 0, 1, 2, and so on, so a missing entry is always
        // exactly the next one and is built from the previous entry plus a tab.
        if (nGen >= m_listTab.size()) {
            if (nGen == 0) {
                m_listTab.add("");
            }
            else {
                m_listTab.add(m_listTab.get(nGen-1) + "\t");
            }
        }

        m_sb.setLength(0);
        m_sb.append(m_listTab.get(nGen));
        m_sb.append(START_TAG_PRESUFFXIX);
        // Names and values are escaped so that no '"' or '>' appears inside them, because the
        // reader splits attributes on quotes and lines on '>' plus newline.
        m_sb.append(SpecialCharTrans(node.strNodeName, true));

        if (node.listAttr != null) {
            for (int i = 0; i < node.listAttr.size(); i++) {
                attrTemp = node.listAttr.get(i);
                m_sb.append(SPLITER);
                m_sb.append(SpecialCharTrans(attrTemp.strAttrName, true));
                m_sb.append(LINK_TAG);
                m_sb.append(SpecialCharTrans(attrTemp.strAttrValue, true));
                m_sb.append(SPLITER_ATTR_END);
            }
        }

        bExistChild = true;
        if (node.listChildNode == null || node.listChildNode.isEmpty())
            bExistChild = false;

        // A node without children becomes self-closing with "/>", which Load takes as a leaf that
        // does not move its cursor.
        if (bExistChild)
            m_sb.append(START_TAG_LASTSUFFXIX);
        else
            m_sb.append(START_END_TAG_LASTSUFFIX);

        try {
            arrTemp = m_sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Lg.e(e);
        }

        file.write(arrTemp, 0, arrTemp.length);

        if (node.listChildNode != null) {
            ++nGen;
            for (int i = 0; i < node.listChildNode.size(); i++) {
                nodeTemp = node.listChildNode.get(i);
                OverlappedWrite(nodeTemp, file, nGen);
            }
        }

        if (bExistChild) {
            m_sb.setLength(0);
            // nGen was incremented for the children, so nGen-1 is this node's own depth and the
            // closing tag lines up with its start tag.
            m_sb.append(m_listTab.get(nGen-1));
            m_sb.append(END_TAG_PRESUFFIX);
            m_sb.append(node.strNodeName);
            m_sb.append(END_TAG_LASTSUFFIX);

            try {
                arrTemp = m_sb.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Lg.e(e);
            }

            file.write(arrTemp, 0, arrTemp.length);
        }
    }

    /**
     * Replaces the tree with the one read from the file. Returns false if the file does not exist
     * or an attribute value lacks its closing quote; in the latter case the cursor's node at that
     * point becomes m_nodeRoot. Throws when a tag's '<' comes after its end in the buffer.
     */
    public boolean Load(String strPathFileName) throws SimpleXMLAnalysisExcpetion
    {
        if (!new File(strPathFileName).exists())
            return false;

        m_nodeRoot = null;

        boolean bExistException =false;
        RAFileLocal fileLocal = new RAFileLocal();
        fileLocal.open(strPathFileName, "rw");
        m_nBufferStartOffset = 0;
        // The first chunk is read here; ReadLine refills the buffer as lines are consumed.
        m_nValidBufferSize = fileLocal.read(m_arrByteBuffer, 0, m_arrByteBuffer.length);

        // Read xml header first line.
        for (int n = 0; n < 1024*1600; n++) {
            // Skips past the first "?>", which ends the XML declaration; if none is found, parsing
            // starts at offset 0.
            if (m_arrByteBuffer[n] == '>'
            &&  n > 0
            &&  m_arrByteBuffer[n-1] == '?') {
                m_nBufferStartOffset = n+1;
                break;
            }
        }

        //
        //    Addition Statement
        //    1. bNodeEnd && bNoChild == true:  <xx/>
        //    2. bNodeEnd && bNoChild == false: </xx>
        //

        String          strLine;
        boolean         bNodeEnd;
        boolean         bNoChild;
        XMLNode         noteTemp;
        int             nTempAttrLinkIndex;
        int             nTempAttrEndIndex;
        XMLAttr         attr;
        int             nSpliterIndex;

        lineLoop:
        while (true) {
            strLine = ReadLine(fileLocal);
            if (strLine == null)
                break;

            bNodeEnd = false;
            bNoChild = false;
            noteTemp = new XMLNode();

            // Closing tag: the name is the text between "</" and ">\n".
            if (strLine.startsWith(END_TAG_PRESUFFIX)) {
                noteTemp.strNodeName = strLine.substring(END_TAG_PRESUFFIX_LEN, strLine.length()-END_TAG_LASTSUFFIX_LEN);
                bNodeEnd = true;
            }
            else if (strLine.startsWith(START_TAG_PRESUFFXIX)) {
                // A self-closing tag counts as both the start and the end of a leaf.
                if (strLine.endsWith(START_END_TAG_LASTSUFFIX)) {
                    bNodeEnd = true;
                    bNoChild = true;
                }

                // The first space separates the node name from its attributes; for example, <item
                // size="12" ok="true"/> gives the name item, and attribute parsing starts at size.
                nSpliterIndex = strLine.indexOf(SPLITER);
                if (nSpliterIndex != -1) {
                    noteTemp.strNodeName = strLine.substring(START_TAG_PRESUFFIX_LEN, nSpliterIndex);
                    noteTemp.listAttr = new ArrayListEx<>();

                    // Add new attr
                    nSpliterIndex += SPLITER_LEN;
                    while (true) {
                        // Each attribute has the form name="value": the name runs from the scan
                        // position to '="', and the value runs to the next quote. Escaped quotes
                        // inside values cannot end it early.
                        nTempAttrLinkIndex = strLine.indexOf(LINK_TAG, nSpliterIndex);
                        if (nTempAttrLinkIndex != -1) {
                            nTempAttrEndIndex = strLine.indexOf(SPLITER_ATTR_END, nTempAttrLinkIndex + LINK_TAG_LEN);
                            if(nTempAttrEndIndex != -1) {
                                attr = new XMLAttr();
                                attr.strAttrName  = SpecialCharTrans(strLine.substring(nSpliterIndex, nTempAttrLinkIndex), false);
                                attr.strAttrValue = SpecialCharTrans(strLine.substring(nTempAttrLinkIndex + LINK_TAG_LEN, nTempAttrEndIndex), false);
                                noteTemp.listAttr.add(attr);
                                // Skips the closing quote and the separating space; for example,
                                // in a="1" b="2", scanning resumes at b after a's value.
                                nSpliterIndex = nTempAttrEndIndex + SPLITER_ATTR_END_LEN;
                            }
                            else
                                bExistException = true;
                        }
                        else
                            break;

                        // Unterminated attribute value: stop reading the file
                        if (bExistException)
                            break lineLoop;
                    }
                }
                else {
                    // Without a space there are no attributes, so the name ends before "/>\n" or
                    // ">\n".
                    if (bNodeEnd)
                        noteTemp.strNodeName = strLine.substring(START_TAG_PRESUFFIX_LEN, strLine.length()-START_END_TAG_LASTSUFFIX_LEN);
                    else
                        noteTemp.strNodeName = strLine.substring(START_TAG_PRESUFFIX_LEN, strLine.length()-START_TAG_LASTSUFFIX_LEN);
                }
                // Escapes are undone only for start and self-closing tags; a closing tag's name is
                // not used when building the tree.
                noteTemp.strNodeName = SpecialCharTrans(noteTemp.strNodeName, false);
            }

            // Build nodeTree
            if (!bNodeEnd) {
                // An opening tag with children: the first one becomes the root, and later ones are
                // appended to the cursor node, with the cursor descending into them.
                if (m_nodeCurrent == null) {
                    m_nodeCurrent = noteTemp;
                }
                else {
                    if (m_nodeCurrent.listChildNode == null)
                        m_nodeCurrent.listChildNode = new ArrayListEx<>();

                    noteTemp.nodeParent = m_nodeCurrent;
                    m_nodeCurrent.listChildNode.add(noteTemp);
                    m_nodeCurrent = noteTemp;
                }
            }
            else {
                // No cursor yet: a self-closing tag here is a root without children.
                if (m_nodeCurrent == null) {
                    m_nodeCurrent = noteTemp;
                }
                else {
                    // A leaf is appended but the cursor stays, so following siblings attach to the
                    // same parent. A closing tag moves the cursor up; at the root there is no
                    // parent, so the cursor stays on the root.
                    if (bNoChild) {
                        if (m_nodeCurrent.listChildNode == null)
                            m_nodeCurrent.listChildNode = new ArrayListEx<>();

                        noteTemp.nodeParent = m_nodeCurrent;
                        m_nodeCurrent.listChildNode.add(noteTemp);
                    }
                    else if (m_nodeCurrent.nodeParent != null)
                        m_nodeCurrent = m_nodeCurrent.nodeParent;
                }
            }
        }

        // m_nodeRoot was cleared at the start, so the cursor's node is taken as the root; in a
        // file where every tag is closed, the closing tags have climbed back to the top node.
        if (m_nodeRoot == null)
            m_nodeRoot = m_nodeCurrent;

        // Cleared so that reading starts at the root.
        m_nodeCurrent = null;
        fileLocal.close();
        return !bExistException;
    }

    // Returns the next line ending with ">\n", or null at end of file.
    private String ReadLine(RAFileLocal fileLocal) throws SimpleXMLAnalysisExcpetion
    {
        int     nLineEndIndex;
        int     nLineStartIndex;
        String  strRet;

        // Fast path: a complete tag already lies in the unconsumed part of the buffer.
        nLineEndIndex = AnalysisLineEndIndex();
        if (nLineEndIndex != -1) {
            nLineStartIndex = AnalysisLineStartIndex();
        }
        else {
            // Otherwise the unconsumed tail is moved to the front of the buffer and the rest is
            // refilled from the file, so a tag cut by the previous read is completed. For example,
            // with 1,638,400 valid bytes and offset 1,638,390, 10 bytes move and up to 1,638,390
            // more are read.
            int     nRemainBytes = m_nValidBufferSize-m_nBufferStartOffset;
            for (int i = 0; i < nRemainBytes; i++)
                m_arrByteBuffer[i] = m_arrByteBuffer[m_nBufferStartOffset+i];

            m_nBufferStartOffset = 0;
            m_nValidBufferSize = nRemainBytes+fileLocal.read(m_arrByteBuffer, nRemainBytes, m_arrByteBuffer.length-nRemainBytes);
            nLineEndIndex = AnalysisLineEndIndex();

            // Still no end after refilling means the file is exhausted or a single tag exceeds the
            // buffer; both end Load's loop.
            if (nLineEndIndex != -1)
                nLineStartIndex = AnalysisLineStartIndex();
            else
                return null;
        }

        // The offset moves to the newline, not past it; the next searches skip it because it is
        // neither '>' nor '<'.
        m_nBufferStartOffset = nLineEndIndex;
        try {
            // Happens when the first '<' after the offset lies beyond the first '>' plus newline,
            // for example with the text abc>\n before the next tag.
            if (nLineEndIndex < nLineStartIndex)
                throw new SimpleXMLAnalysisExcpetion();

            // The length end-start+1 keeps the trailing newline, which the caller's suffix checks
            // and substring lengths count on.
            strRet = new String(m_arrByteBuffer,nLineStartIndex,nLineEndIndex - nLineStartIndex + 1, "UTF-8");

         } catch (UnsupportedEncodingException e) {
             Lg.e(e);
             strRet = null;
         }

        return strRet;
    }

    /**
     * Index of the first '<' at or after the offset, or -1; the leading tabs of indented lines are
     * skipped this way.
     */
    private int AnalysisLineStartIndex()
    {
        int     nLineStartIndex = -1;

        for (int n = m_nBufferStartOffset; n < m_nValidBufferSize; n++) {
            if (m_arrByteBuffer[n] == '<') {
                nLineStartIndex = n;
                break;
            }
        }

        return nLineStartIndex;
    }

    /**
     * Index of the '\n' in the first '>' and '\n' pair at or after the offset, or -1. A '>' in the
     * last valid byte does not count, because its newline may not have been read yet.
     */
    private int AnalysisLineEndIndex()
    {
        int     nLineEndIndex = -1;

        for (int n = m_nBufferStartOffset; n < m_nValidBufferSize; n++) {
            if (   m_arrByteBuffer[n] == '>'
                && n+1<m_nValidBufferSize
                && m_arrByteBuffer[n+1] == '\n') {

                nLineEndIndex = n+1;
                break;
            }
        }

        return nLineEndIndex;
    }

    /**
     * Creates a node under the cursor, or a parentless node when there is no cursor, and moves the
     * cursor into it. Following WriteAttr and BeginNodeWrite calls target this node until
     * EndNodeWrite.
     */
    public void BeginNodeWrite(String strNodeName)
    {
        XMLNode   nodeTemp;

        nodeTemp = new XMLNode();
        nodeTemp.nodeParent = m_nodeCurrent;
        nodeTemp.strNodeName = strNodeName;

        if (m_nodeCurrent != null) {
            if (m_nodeCurrent.listChildNode == null)
                m_nodeCurrent.listChildNode = new ArrayListEx<>();

            m_nodeCurrent.listChildNode.add(nodeTemp);
        }

        m_nodeCurrent = nodeTemp;
    }

    /**
     * Moves the cursor up one level; on a parentless node it stays put. m_nodeRoot is fixed the
     * first time the cursor rests on a parentless node, for example after ending the first child
     * or the root itself, and later calls do not replace it.
     */
    public void EndNodeWrite()
    {
        Assert.AST(m_nodeCurrent != null);

        if (m_nodeCurrent.nodeParent != null)
            m_nodeCurrent = m_nodeCurrent.nodeParent;

        if (m_nodeRoot == null) {
            if (m_nodeCurrent.nodeParent == null)
                m_nodeRoot = m_nodeCurrent;
        }
    }

    /**
     * Appends to the cursor node, keeping call order and duplicates; Save writes the attributes in
     * that order.
     */
    public void WriteAttr(String strAttrName, String strValue)
    {
        Assert.AST(m_nodeCurrent != null);
        if (m_nodeCurrent.listAttr == null)
            m_nodeCurrent.listAttr = new ArrayListEx<>();

        XMLAttr     attr = new XMLAttr();

        attr.strAttrName = strAttrName;
        attr.strAttrValue = strValue;

        m_nodeCurrent.listAttr.add(attr);
    }

    /**
     * Stored as text, so true becomes "true"; the int, long and byte overloads likewise use
     * decimal text, so byte -1 becomes "-1".
     */
    public void WriteAttr(String strAttrName, boolean bValue)
    {
        WriteAttr(strAttrName, String.valueOf(bValue));
    }

    public void WriteAttr(String strAttrName, int nValue)
    {
        WriteAttr(strAttrName, String.valueOf(nValue));
    }

    public void WriteAttr(String strAttrName, long lValue)
    {
        WriteAttr(strAttrName, String.valueOf(lValue));
    }

    public void WriteAttr(String strAttrName, byte byValue)
    {
        WriteAttr(strAttrName, String.valueOf(byValue));
    }

    // Re-entrant
    public String BeginNodeRead()
    {
        // The first call, with no cursor, moves to the root. Later calls push the cursor and move
        // to its first child, or return null without moving or pushing when there is none; in that
        // case no EndNodeRead is due.
        if (m_nodeCurrent == null)
            m_nodeCurrent = m_nodeRoot;
        else {
            if (m_nodeCurrent.listChildNode == null || m_nodeCurrent.listChildNode.isEmpty())
                return null;

            m_stackRecord.add(m_nodeCurrent);
            m_nodeCurrent = m_nodeCurrent.listChildNode.get(0);
        }

        // Each newly entered node starts with no attribute selected, so the next ReadNextAttr
        // yields index 0.
        m_nAttrIndex = -1;

        return m_nodeCurrent.strNodeName;
    }

    /**
     * Returns to the node that BeginNodeRead descended from, whichever sibling ReadNextNode moved
     * to. With an empty stack the cursor is cleared, which ends the walk at the root level.
     */
    public void EndNodeRead()
    {
        if (m_stackRecord.isEmpty())
            m_nodeCurrent = null;
        else
            m_nodeCurrent = m_stackRecord.pop();
    }

    /**
     * Moves to the next sibling by locating the cursor in its parent's child list, and returns
     * null at the last child without moving. It needs a parent, so it applies only after
     * BeginNodeRead has descended. The attribute index is left as it was.
     */
    public String ReadNextNode()
    {
        int     nIndex;

        nIndex = m_nodeCurrent.nodeParent.listChildNode.indexOf(m_nodeCurrent);
        if (nIndex >= m_nodeCurrent.nodeParent.listChildNode.size()-1)
            return null;

        m_nodeCurrent = m_nodeCurrent.nodeParent.listChildNode.get(nIndex+1);

        return m_nodeCurrent.strNodeName;
    }

    // return true:have attr.
    public  boolean ReadNextAttr()
    {
        // Steps through the cursor node's attributes. For example, with two attributes, successive
        // calls give true (index 0), true (index 1), then false, and the index resets to -1 so the
        // next loop starts over.
        if (m_nodeCurrent.listAttr == null || m_nodeCurrent.listAttr.isEmpty()) {
            m_nAttrIndex = -1;
            return false;
        }

        m_nAttrIndex++;
        if (m_nodeCurrent.listAttr.size() <= m_nAttrIndex) {
            m_nAttrIndex = -1;
            return false;
        }
        else
            return true;
    }

    public String GetAttrName()
    {
        // Valid only after ReadNextAttr returned true; returns null otherwise.
        return m_nAttrIndex == -1? null:m_nodeCurrent.listAttr.get(m_nAttrIndex).strAttrName;
    }

    public String GetAttrValue()
    {
        return m_nAttrIndex == -1? null:m_nodeCurrent.listAttr.get(m_nAttrIndex).strAttrValue;
    }

    /**
     * The write direction replaces '"' and '>' with their markers and the read direction restores
     * them, so a"b>c is stored as a[&fer]b[&dne]c. Keeping '>' out of text means ">\n" only ever
     * marks a tag end. Null passes through unchanged.
     */
    private String SpecialCharTrans(String str, boolean bWrite)
    {
        if (str == null)
            return null;

        if (bWrite)
            return str.replace(SPECIAL_TAG, SPECIAL_TAG_TRANS).replace(END_TAG, END_TAG_TRANS);
        else
            return str.replace(SPECIAL_TAG_TRANS, SPECIAL_TAG).replace(END_TAG_TRANS, END_TAG);
    }

    /**
     * Thrown by ReadLine and passed out of Load; as a non-static inner class it needs an enclosing
     * SimpleXML instance to be constructed.
     */
    public class SimpleXMLAnalysisExcpetion extends Exception {

        private static final long serialVersionUID = -3631242322648785956L;

        @Override
        public String getMessage() {

            return "SimpleXML read xml occur exception, line end index < start index";
        }
    }
}
