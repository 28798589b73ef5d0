/*
 * Keeps decoded bitmaps in memory under a byte budget and evicts the least recently stamped ones
 * first. Each stored node is indexed twice under one lock: by image name for lookup, and by a
 * unique timestamp for age order. regist stores a node and adds its bitmap size to a running
 * total, then recycle drops the oldest entries until the total fits the limit from the descriptor.
 * update moves an already cached name to the newest end without changing its bitmap.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Cache;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageCache
{
    /**
     * Set by initialize and cleared by release, so a second initialize fails until release is
     * called.
     */
    private boolean                                 m_bInitialize;
    private ImageCacheDesc                          m_desc                  = new ImageCacheDesc();

    private Lock                                    m_lr                    = new ReentrantLock();
    /**
     * Both maps hold the same nodes: every node appears here under its name and in m_imagebytime
     * under its lTime. newestTime keeps the lTime keys unique, so no node can overwrite another in
     * the time map.
     */
    private TreeMap<String, ImageCacheNode>         m_imagebyname           = new TreeMap<String, ImageCacheNode>();
    private TreeMap<Long, ImageCacheNode>           m_imagebytime           = new TreeMap<Long, ImageCacheNode>();

    /**
     * Sum of bmp.getByteCount() over the cached nodes. regist adds to it, and replacement or
     * eviction subtracts from it.
     */
    private long                                    m_lCurrentCacheSize     = 0;

    public ImageCache()
    {
        m_desc.reset();
    }

    /**
     * Copies the settings field by field into the cache's own descriptor, so later changes to desc
     * do not move the limit.
     */
    public boolean initialize(ImageCacheDesc desc)
    {
        boolean bSucceed = true;

        if (isInitialized())
            bSucceed = false;
        else
        {
            m_desc.assign(desc);
            m_bInitialize = true;
        }

        return bSucceed;
    }

    /**
     * Empties both indexes and the size total and restores the default settings; returns false if
     * the cache was not initialized.
     */
    public boolean release()
    {
        boolean bSucceed = false;

        if (isInitialized())
        {
            m_imagebyname.clear();
            m_imagebytime.clear();
            m_lCurrentCacheSize = 0;

            m_desc.reset();
            m_bInitialize = false;

            bSucceed = true;
        }

        return bSucceed;
    }

    public boolean isInitialized()
    {
        return m_bInitialize;
    }

    /**
     * Returns false for a null or empty name and true otherwise; the cache contents are not read.
     */
    public boolean save(String strFileName)
    {
        if (      strFileName == null
                ||strFileName.isEmpty())
            return false;

        return true;
    }

    public boolean load(String strFileName)
    {
        if (      strFileName == null
                ||strFileName.isEmpty())
            return false;

        return true;
    }

    /**
     * Returns the stored node itself rather than a copy. Returns null for a null or empty name or
     * for a name not cached.
     */
    public ImageCacheNode request(String strFileName)
    {
        ImageCacheNode result = null;

        if (      strFileName == null
                ||strFileName.isEmpty())
            return result;

        m_lr.lock();
        result = m_imagebyname.get(strFileName);
        m_lr.unlock();

        return result;
    }

    /**
     * Looks up the cached node with the same name and re-stamps it as newest. The bitmap passed in
     * is not stored. Returns true whenever the node passes check, even if the name was not cached.
     */
    public boolean update(ImageCacheNode node)
    {
        boolean bSucceed = false;

        if (      node == null
                ||!node.check())
            return bSucceed;

        m_lr.lock();

        ImageCacheNode oldnode = m_imagebyname.get(node.strImageName);
        if  (oldnode != null)
        {
            // The node must leave the time map under its old key before lTime changes; otherwise
            // the old key would stay behind pointing at it.
            m_imagebyname.remove(oldnode.strImageName);
            m_imagebytime.remove(oldnode.lTime);

            oldnode.lTime = newestTime();

            m_imagebyname.put(oldnode.strImageName, oldnode);
            m_imagebytime.put(oldnode.lTime, oldnode);
        }

        m_lr.unlock();

        bSucceed = true;

        return bSucceed;
    }

    /**
     * Stores a copy of node stamped as newest, replacing any entry with the same name, and then
     * trims the cache to its limit.
     */
    public boolean regist(ImageCacheNode node)
    {
        boolean bSucceed = false;

        if (      node != null
                &&node.check() )
        {
            m_lr.lock();

            ImageCacheNode oldnode = m_imagebyname.get(node.strImageName);
            if (oldnode != null)
            {
                // Subtracting the replaced bitmap's size keeps the total equal to the sum over the
                // nodes that remain.
                m_imagebytime.remove(oldnode.lTime);
                m_imagebyname.remove(node.strImageName);
                m_lCurrentCacheSize -= oldnode.bmp.getByteCount();
            }

            // assign copies the name and bitmap references, so the cache keeps its own node object
            // while sharing the caller's Bitmap.
            ImageCacheNode newnode = new ImageCacheNode();

            newnode.assign(node);
            newnode.lTime = newestTime();

            m_imagebyname.put(newnode.strImageName, newnode);
            m_imagebytime.put(newnode.lTime, newnode);

            m_lCurrentCacheSize += newnode.bmp.getByteCount();

            // Released before recycle, which takes the lock itself.
            m_lr.unlock();

            recycle();

            bSucceed = true;
        }

        return bSucceed;
    }

    /**
     * The current time, or one past the newest key when that is not earlier, so two nodes stamped
     * in the same millisecond never share a key and the newest node always sorts last. Called
     * under the lock.
     */
    private long newestTime()
    {
        long lTime = System.currentTimeMillis();
        if (!m_imagebytime.isEmpty() && m_imagebytime.lastKey() >= lTime)
            lTime = m_imagebytime.lastKey() + 1;
        return lTime;
    }

    // Evicts the oldest images until the cache fits its size limit
    private long recycle()
    {
        m_lr.lock();

        long lRet = 0;

        try
        {

        // Example: with the 4194304-byte default, 4000000 bytes cached and a 500000-byte regist,
        // the total is 4500000, so the oldest nodes go until the total is at or below 4194304.
        while (m_lCurrentCacheSize > m_desc.lMaxCacheSize)
        {
            // A TreeMap iterates keys in ascending order, so the first entry has the smallest
            // timestamp, which is the oldest node.
            Iterator<Map.Entry<Long, ImageCacheNode>> it = m_imagebytime.entrySet().iterator();
            Map.Entry<Long, ImageCacheNode> entry = it.next();
            ImageCacheNode node = entry.getValue();

            m_lCurrentCacheSize -= node.bmp.getByteCount();

            m_imagebytime.remove(entry.getKey());
            m_imagebyname.remove(node.strImageName);
        }
        }
        finally
        {
            m_lr.unlock();
        }

        return lRet;
    }
}
