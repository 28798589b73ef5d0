/*
 * Hands out integer slots for objects. push fills a freed slot before growing the list, and either
 * pop form nulls the slot and records its index in a free stack for reuse. Objects are matched by
 * reference, so lookups by object scan the whole list. An index stays tied to its object until
 * that object is popped or clear drops the list and the free stack together.
 */
package com.lorsalix.backuphelper.Base.Container;

// 记录一些对象，主要是用于创建一个对象并获取索引，接口与删除时传递索引或对象
// 传递对象时较慢，因为需要先通过遍历找到对象的索引
public class ObjRecorder
{
    private ArrayListEx<Object>   m_objs = new ArrayListEx<Object>(); // 对象列表
    private StackEx<Integer>      m_free = new StackEx<Integer>();    // 空闲索引

    // 将对象存入该管理器
    // 参数:
    //   (in) o：待管理的对象
    // 返回值:
    //   对象的Index
    public int push(Object o)
    {
        int nFreeIndex = -1;
        if(m_free.size() == 0)
        {
            m_objs.add(o);
            nFreeIndex = m_objs.size()-1;
        }
        else
        {
            // The most recently freed index is reused first; e.g. after pop(1) then pop(3), the
            // next push returns 3.
            nFreeIndex = m_free.peek(); m_free.pop();
            m_objs.set(nFreeIndex, o);
        }
        return nFreeIndex;
    }

    // 根据索引移除对象
    // 参数:
    //   (in) nIndex：对象的Index
    // 返回值:
    //   该位置有对象并已移除时返回true
    public boolean pop(int nIndex)
    {
        // A slot that already holds null returns false here, so the same index is not pushed onto
        // the free stack twice; an index outside the list throws from get.
        if(m_objs.get(nIndex) == null)
            return false;

        m_objs.set(nIndex, null);
        m_free.push(nIndex);

        return true;
    }

    // 根据对象移除对象
    // 参数:
    //   (in) o：待移除的对象
    // 返回值:
    //   对象的Index，未找到时返回-1
    public int pop(Object o)
    {
        for(int x=0; x<m_objs.size(); ++x)
        {
            // Reference equality and first match only; if the same object sits in two slots, only
            // the lower one is freed per call.
            if(m_objs.get(x) == o)
            {
                m_objs.set(x, null);
                m_free.push(x);
                return x;
            }
        }
        return -1;
    }

    public void clear()
    {
        m_objs.clear();
        m_free.clear();
    }

    public boolean isEmpty()
    {
        // Empty when every slot is free; e.g. three pushes then three pops give 3 == 3, while size
        // still reports 3.
        return m_objs.size() == m_free.size();
    }

    public int size()
    {
        return m_objs.size();
    }

    public Object get(int nIndex)
    {
        return m_objs.get(nIndex);
    }

    public boolean exist(Object o)
    {
        for(int x=0; x<m_objs.size(); ++x)
            if(m_objs.get(x) == o)
                return true;

        return false;
    }

    public int getIndex(Object o)
    {
        for(int x=0; x<m_objs.size(); ++x)
            if(m_objs.get(x) == o)
                return x;

        return -1;
    }
}
