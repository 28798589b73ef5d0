/*
 * Serves a list of image descriptors by index and opens file-backed streams for them. Callers set
 * the list first, then ask for counts and descriptors and create streams. Each stream is passed
 * back to releaseImageStream to close its file. The stream-descriptor and transfer-info queries
 * return null.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Impl;

import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStream;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;

import java.util.ArrayList;

public class ImageLoaderImpl extends ImageLoader
{
    private ArrayList<ImageDesc> m_ImageDescList = new ArrayList<ImageDesc>();

    /**
     * Replaces the current list with the same descriptor objects, not copies, so changes to them
     * show through here.
     */
    public void setImageDescList(ArrayList<ImageDesc> listImageDesc)
    {
        m_ImageDescList.clear();

        for (int x = 0; x < listImageDesc.size(); ++x)
        {
            m_ImageDescList.add(listImageDesc.get(x));
        }
    }

    // 总共可以加载的图片数量
    @Override
    public int                  getImageCount()
    {
        return m_ImageDescList.size();
    }

    // 图片描述(包含非流信息)
    @Override
    public ImageDesc            getImageDesc(int nIndex)
    {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside 0..count-1.
        return m_ImageDescList.get(nIndex);
    }

    @Override
    public ImageDesc            getDescByImageStream(int nIndex, ImageStreamDesc desc)
    {
        return null;
    }

    @Override
    public ImageStream          createImageStream(int nIndex, ImageStreamDesc desc)
    {
        // Rejects a negative index or a missing or invalid stream descriptor before any file is
        // opened.
        if (    nIndex < 0
                ||desc == null
                ||!desc.check() )
            return null;

        ImageStreamImpl stm = new ImageStreamImpl();
        // Returns null when the file named by the descriptor cannot be opened.
        if (!stm.create(getImageDesc(nIndex), desc))
            return null;

        return stm;
    }

    @Override
    public boolean              releaseImageStream(ImageStream stm)
    {
        // stm must be one this loader created, because the cast below requires an ImageStreamImpl.
        if (stm == null)
            return false;

        ((ImageStreamImpl)stm).destroy();

        return true;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex, ImageStreamDesc desc)
    {
        return null;
    }

}
