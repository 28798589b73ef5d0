/*
 * Counts named events and sums times per name in a lazily created singleton. execute and
 * execute_time both lock the map, do nothing when Debug.bEnableStat is off or the name is null or
 * empty, and create a zeroed Node the first time a name is used.
 */
package com.lorsalix.backuphelper.Base.Test;

import com.lorsalix.backuphelper.Base.Common.Debug;

import java.util.TreeMap;

/********************************************************************
*   Desc:   统计数据类，包括统计某个事件的发生次数，统计某项功能执行的时间总共是多少
*********************************************************************/
public class TestStat extends TestBase
{
    private static TestStat s_TestStat;

    private TreeMap<String,Node>    m_nodes         =   new TreeMap<String, Node>();

    /**
     * Totals for one name: lCount grows by one on each execute, and lTime by each amount passed to
     * execute_time.
     */
    public class Node
    {
        public long lCount;
        public long lTime;
    }

    public synchronized static TestStat getInstance()
    {
        if(null == s_TestStat)
            s_TestStat = new TestStat();
        return s_TestStat;
    }

    public void execute(String strName)
    {
        if(!Debug.bEnableStat)
            return;

        if(strName==null || strName.isEmpty())
            return;

        synchronized(m_nodes)
        {
            Node n = m_nodes.get(strName);
            if(n==null)
            {
                n = new Node();
                m_nodes.put(strName,n);
            }
            n.lCount += 1;
        }
    }
    public void execute_time(String strName, long lTime)
    {
        if(!Debug.bEnableStat)
            return;

        if(strName==null || strName.isEmpty())
            return;

        synchronized(m_nodes)
        {
            Node n = m_nodes.get(strName);
            if(n==null)
            {
                n = new Node();
                m_nodes.put(strName,n);
            }
            n.lTime += lTime;
        }
    }
    /**
     * Returns the map itself, the same object that execute and execute_time synchronize on.
     */
    public TreeMap<String,Node> getNodes()
    {
        return m_nodes;
    }
}
