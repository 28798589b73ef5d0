/*
 * Collects timing data from paired begin and end calls. Each pair is keyed by its name, by the
 * file, class and method of one stack frame, and by the thread ID, and the node for that key sums
 * call counts and microseconds. The shared singleton guards its node set with its own lock. The
 * dump methods write the totals to a text file that starts with a UTF-8 byte order mark and, if
 * enabled, echo each piece through print; dump also merges nodes of the same name and lays names
 * split on "::" out as columns.
 */
package com.lorsalix.backuphelper.Base.Test;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeSetEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;

import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/********************************************************************
*   Desc:   用于跟踪性能数据的类
*********************************************************************/

public class TestPerf extends TestBase
{
    /**
     * Orders nodes with a name before nodes without one, then by name, file, class and method, and
     * last by thread ID. Node.compareTo uses this order, so it defines which keys m_nodes treats
     * as the same.
     */
    public static class ContentComparator implements Comparator<Node>
    {
        @Override
        public int compare(Node node1, Node node2)
        {
            boolean bNameEmpty1 = AlgoString.isEmpty(node1.strName);
            boolean bNameEmpty2 = AlgoString.isEmpty(node2.strName);

            int nCompare = 0;

            if(!bNameEmpty1 && bNameEmpty2)
            {
                nCompare = -1;
            }
            else if(bNameEmpty1 && !bNameEmpty2)
            {
                nCompare = 1;
            }
            else
            {
                if(!bNameEmpty1 && !bNameEmpty2)
                {
                    nCompare = node1.strName.compareTo(node2.strName);
                    if(nCompare != 0)
                        return nCompare;
                }

                // A field that is null on either side is skipped rather than ordered, so the
                // comparison falls through to the next field.
                if(node1.strFileName!=null && node2.strFileName!=null)
                {
                    nCompare = node1.strFileName.compareTo(node2.strFileName);
                    if(nCompare != 0)
                        return nCompare;
                }
                if(node1.strClassName!=null && node2.strClassName!=null)
                {
                    nCompare = node1.strClassName.compareTo(node2.strClassName);
                    if(nCompare != 0)
                        return nCompare;
                }
                if(node1.strMethodName!=null && node2.strMethodName!=null)
                {
                    nCompare = node1.strMethodName.compareTo(node2.strMethodName);
                    if(nCompare != 0)
                        return nCompare;
                }

                if(node1.lThreadID < node2.lThreadID)
                    nCompare = -1;
                else if(node1.lThreadID > node2.lThreadID)
                    nCompare = 1;
                else
                    nCompare = 0;
            }

            return nCompare;
        }
    }

    public   static   ContentComparator      cmpor              =    new ContentComparator();
    static   TestPerf                        s_TestPerf         =    new TestPerf();

    private   int                            m_nStackDepth        =    3;         // getStackTrace()调用的下标深度，默认为3，实际上这个值的大小不是固定的
    private   TreeSetEx<Node>                m_nodes              =    new TreeSetEx<>();
    /**
     * Only calls whose level is below this value are recorded, so with the default 0 nothing is
     * timed until setLevel raises it. Example: after setLevel(2), levels 0 and 1 are timed and
     * level 2 is not.
     */
    private   int                            m_nLevel             =    0;
    private   boolean                        m_bEnableDumpFile    =    true;
    private   boolean                        m_bEnableDumpPrint   =    true;

    public static TestPerf getInstance()
    {
        return s_TestPerf;
    }

    public synchronized void reset()
    {
        m_nodes.clear();
    }

    public void setLevel(int nLevel)
    {
        m_nLevel = nLevel;
    }

    public int getLevel()
    {
        return m_nLevel;
    }

    /**
     * Marks the start of a timed section. Returns false only when the same key has already begun,
     * which refuses a nested begin with one key on one thread.
     */
    public boolean begin(int nLevel,String strName)
    {
        boolean bResult = true;

        if(!Debug.bEnablePerf)
            return bResult;

        synchronized(this)
        {
            if(nLevel<getLevel())
            {
                Node finder = new Node();
                StackTraceElement[] arrStack = Thread.currentThread().getStackTrace();
                // The frame at m_nStackDepth supplies the file, class and method; if the stack is
                // too short those stay null and the key uses only name and thread.
                if(arrStack!=null && arrStack.length>m_nStackDepth+1)
                {
                    StackTraceElement ste = arrStack[m_nStackDepth];
                    finder.strFileName = ste.getFileName();
                    finder.strClassName = ste.getClassName();
                    finder.strMethodName = ste.getMethodName();
                }
                finder.strName = strName;
                finder.lThreadID = Thread.currentThread().getId();

                Node finded = m_nodes.find(finder);
                // The first use of a key adds a zeroed node.
                if(finded == null)
                {
                    finder.lTimes = 0;
                    finder.lBeginUSecond = 0;
                    finder.lUSecond = 0;
                    m_nodes.add(finder);
                    finded = finder;
                }
                else if(finded.bBegin)
                {
                    Lg.e("TestPerf::begin() finded.bBegin, name = " + strName);
                    return false;
                }

                finded.bBegin = true;
                // Start times are kept in microseconds taken from System.nanoTime.
                finded.lBeginUSecond = System.nanoTime()/1000;
            }
        }

        return bResult;
    }

    /**
     * Must run on the same thread, with the same name and from a frame that gives the same file,
     * class and method as its begin, or the lookup misses and false is returned.
     */
    public boolean end(int nLevel,String strName)
    {
        boolean bResult = true;

        if(!Debug.bEnablePerf)
            return bResult;

        synchronized(this)
        {
            if(nLevel<getLevel())
            {
                // Reading the clock first keeps the stack walk and the lookup out of the measured
                // time.
                long lCurrentTime = System.nanoTime();
                Node finder = new Node();
                StackTraceElement[] arrStack = Thread.currentThread().getStackTrace();
                if(arrStack!=null && arrStack.length>m_nStackDepth+1)
                {
                    StackTraceElement ste = arrStack[m_nStackDepth];
                    finder.strFileName = ste.getFileName();
                    finder.strClassName = ste.getClassName();
                    finder.strMethodName = ste.getMethodName();
                }
                finder.strName = strName;
                finder.lThreadID = Thread.currentThread().getId();

                Node finded = m_nodes.find(finder);
                if(finded == null)
                {
                    Lg.e("TestPerf::end() finded == null, name = " + strName);
                    return false;
                }
                else if(!finded.bBegin)
                {
                    Lg.e("TestPerf::end() !finded.bBegin, name = " + strName);
                    return false;
                }
                else if(finded.lThreadID != finder.lThreadID)
                {
                    Lg.e("TestPerf::end() finded.lThreadID != finder.lThreadID, name = " + strName);
                    return false;
                }
                else if(!AlgoString.isEqual(finder.strName, finded.strName))
                {
                    Lg.e("TestPerf::end() !AlgoString.isEqual(finder.strName, finded.strName), name = " + strName);
                    return false;
                }
                else if(!AlgoString.isEqual(finder.strFileName, finded.strFileName))
                {
                    Lg.e("TestPerf::end() !AlgoString.isEqual(finder.strFileName, finded.strFileName), name = " + strName);
                    return false;
                }
                else if(!AlgoString.isEqual(finder.strClassName, finded.strClassName))
                {
                    Lg.e("TestPerf::end() !AlgoString.isEqual(finder.strClassName, finded.strClassName), name = " + strName);
                    return false;
                }

                // Example: a begin at 1,500,000 µs and an end at 1,503,250 µs add 3250 µs and one
                // call to the node.
                finded.lUSecond += (lCurrentTime/1000 - finded.lBeginUSecond);
                finded.lBeginUSecond = 0;
                finded.lTimes += 1;
                finded.bBegin = false;
            }
        }

        return bResult;
    }

    /**
     * Writes one block of lines per node. The result stays false when the set is empty, and the
     * first failed write stops the loop.
     */
    public synchronized boolean dumpOriginal(String strFileName)
    {
        boolean bResult = false;

        String strPath = AlgoString.isEmpty(strFileName)?"perfdump.txt":strFileName;

        try
        {
            // An empty name falls back to perfdump.txt; the file is truncated and then starts with
            // the UTF-8 byte order mark.
            RandomAccessFile file = new RandomAccessFile(strPath,"rw");
            file.setLength(0);
            file.writeByte(0xEF);
            file.writeByte(0xBB);
            file.writeByte(0xBF);

            ArrayListEx<String> listTemp = new ArrayListEx<String>();
            Iterator<Node> it = m_nodes.iterator();
            while(it.hasNext())
            {
                Node n = it.next();
                if(n==null)
                    continue;

                if(!AlgoString.isEmpty(n.strName))
                {
                    bResult = writeTextLine(file, "[" + n.strName + "]");
                }
                else
                {
                    bResult = writeTextLine(file, "[NoCustomName]");
                }
                if(!bResult)
                    break;

                bResult = writeTextLine(file, "File = " + n.strFileName);
                if(!bResult)
                    break;
                bResult = writeTextLine(file, "Class = " + n.strClassName);
                if(!bResult)
                    break;
                bResult = writeTextLine(file, "Method = " + n.strMethodName);
                if(!bResult)
                    break;
                bResult = writeTextLine(file, "ThreadID = " + n.lThreadID);
                if(!bResult)
                    break;
                bResult = writeTextLine(file, "Times = " + n.lTimes);
                if(!bResult)
                    break;
                bResult = writeTextLine(file, "TotalTime(MS) = " + n.lUSecond/1000);
                if(!bResult)
                    break;
                // A node that was begun but never ended has lTimes and lUSecond of 0, and the
                // double division then prints NaN.
                bResult = writeTextLine(file, "AvgTime(MS) = " + (double)n.lUSecond/1000.0/(double)n.lTimes);
                if(!bResult)
                    break;

                bResult = writeTextEnd(file);
                if(!bResult)
                    break;
            }

            file.close();
        }
        catch(Exception error)
        {
            bResult = false;
        }

        return bResult;
    }
    /**
     * Writes a tab-separated table of per-name totals: the name segments, the call count and the
     * average milliseconds per call.
     */
    public synchronized boolean dump(String strFileName)
    {
        boolean bResult = false;

        String strPath = AlgoString.isEmpty(strFileName)?"perfdump.txt":strFileName;

        try
        {
            RandomAccessFile file = new RandomAccessFile(strPath,"rw");
            file.setLength(0);
            file.writeByte(0xEF);
            file.writeByte(0xBB);
            file.writeByte(0xBF);

            ArrayListEx<Node> listNode = new ArrayListEx<Node>();
            Iterator<Node> it = m_nodes.iterator();
            while(it.hasNext())
            {
                Node n = it.next();
                if(n == null)
                    continue;

                // Clones are sorted and merged, so the stored nodes keep their own counts.
                listNode.add(n.clone());
            }

            // Sorting by name alone puts all nodes of one name next to each other; a node with a
            // null name makes compareTo throw, and the catch returns false.
            Collections.sort(listNode, new Comparator<Node>() {
                @Override
                public int compare(Node lhs, Node rhs)
                {
                    return lhs.strName.compareTo(rhs.strName);
                }
            });

            // 合并同名节点的统计数据
            Node nodeLastOne = null;
            // Walking backwards lets remove(n) drop a merged node without shifting the ones not
            // yet visited. Example: names A, A, B with times 2, 3, 5 end as A with 5 and B with 5,
            // the kept A being the later one in the list.
            for(int n=listNode.size()-1; n>=0; n--)
            {
                Node temp = listNode.get(n);
                if(nodeLastOne==null || !AlgoString.isEqual(nodeLastOne.strName,temp.strName))
                {
                    nodeLastOne = temp;
                }
                else
                {
                    nodeLastOne.lTimes += temp.lTimes;
                    nodeLastOne.lUSecond += temp.lUSecond;
                    listNode.remove(n);
                }
            }


            ArrayListEx<String> listItemName = new ArrayListEx<String>();
            for(Node n:listNode)
            {
                // A segment is printed only when it differs from the segment in the same column of
                // the previous row; otherwise a tab alone holds the column. Example: Net::Send
                // then Net::Recv print "Net\tSend\t" and then "\tRecv\t".
                String [] arrTempItemName = n.strName.split("::");
                for(int x=0; x<arrTempItemName.length; x++)
                {
                    if(x>=listItemName.size())
                    {
                        writeText(file,arrTempItemName[x] + "\t");

                        listItemName.add(arrTempItemName[x]);
                    }
                    else
                    {
                        if(AlgoString.isEqual(arrTempItemName[x],listItemName.get(x)))
                        {
                            writeText(file,"\t");
                        }
                        else
                        {
                            writeText(file,arrTempItemName[x] + "\t");
                            listItemName.set(x, arrTempItemName[x]);
                        }
                    }
                }

                writeText(file, n.lTimes + "\t");
                writeText(file, (double)n.lUSecond/1000.0/(double)n.lTimes + "\t");

                // bResult comes from the line end alone, so the cells written before it do not
                // change it.
                bResult = writeTextEnd(file);
                if(!bResult)
                    break;
            }

            file.close();
        }
        catch(Exception error)
        {
            bResult = false;
        }

        return bResult;
    }

    public void setStackDepth(int nStackDepth)
    {
        m_nStackDepth = nStackDepth;
    }

    public void enableDumpFile(boolean bEnable)
    {
        m_bEnableDumpFile = bEnable;
    }

    public boolean isEnableDumpFile()
    {
        return m_bEnableDumpFile;
    }

    public void enableDumpPrint(boolean bEnable)
    {
        m_bEnableDumpPrint = bEnable;
    }

    public boolean isEnableDumpPrint()
    {
        return m_bEnableDumpPrint;
    }


    /**
     * Holds one key and its totals; bBegin is true between a begin and its matching end.
     */
    private class Node implements Comparable<Node>
    {
        public boolean  bBegin;
        public String   strName;
        public String   strFileName;
        public String   strClassName;
        public String   strMethodName;
        public long     lThreadID;
        public long     lUSecond;
        public long     lBeginUSecond;
        public long     lTimes;

        @Override
        public int compareTo(Node o)
        {
            return cmpor.compare(this,o);
        }
        @Override
        public Node clone()
        {
            Node n = new Node();

            n.bBegin = bBegin;
            n.strName = strName;
            n.strFileName = strFileName;
            n.strClassName = strClassName;
            n.strMethodName = strMethodName;
            n.lThreadID = lThreadID;
            n.lUSecond = lUSecond;
            n.lBeginUSecond = lBeginUSecond;
            n.lTimes = lTimes;

            return n;
        }
    }

    /**
     * With file output on, writes the text's bytes in the default charset and fails on empty text;
     * with print output on, also sends the text through print. Returns true when the enabled steps
     * succeed.
     */
    private boolean writeText(RandomAccessFile file,String strText)
    {
        boolean bResult = false;

        if(isEnableDumpFile())
        {
            Assert.AST(file!=null);
            if(file==null || AlgoString.isEmpty(strText))
                return bResult;

            try
            {
                file.write(strText.getBytes());
            }
            catch(Exception error)
            {
                return bResult;
            }
        }

        if(isEnableDumpPrint())
        {
            print(strText);
        }

        bResult = true;

        return bResult;
    }
    private boolean writeTextEnd(RandomAccessFile file)
    {
        boolean bResult = false;

        if(!writeText(file,"\r\n"))
            return bResult;

        bResult = true;

        return bResult;
    }
    private boolean writeTextLine(RandomAccessFile file,String strText)
    {
        boolean bResult = false;

        if(!writeText(file,strText))
            return bResult;
        if(!writeTextEnd(file))
            return bResult;

        bResult = true;

        return bResult;
    }
}
