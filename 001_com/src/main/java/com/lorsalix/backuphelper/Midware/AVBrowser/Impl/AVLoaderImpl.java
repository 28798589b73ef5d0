/*
 * Serves a list of AV descriptors by index and opens each entry's file as a read-only stream,
 * which the caller must hand back to releaseAVStream. The list is filled by setAVDescList. The
 * thumbnail and transfer-info methods return null or false.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Impl;

import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

import java.util.ArrayList;

public class AVLoaderImpl extends AVLoader {

    /**
     * Initialized here and afterwards only cleared or appended to, so it is never null in the
     * shown code.
     */
    private ArrayList<AVDesc>   m_AVDescList = new ArrayList<>();

    @Override
    public int getAVCount() {
        return m_AVDescList == null ? 0 : m_AVDescList.size();
    }

    @Override
    public AVDesc getAVDesc(int nIndex) {
        // An index at or past the end gives null instead of throwing, e.g. with 3 entries index 3
        // returns null.
        return nIndex >= m_AVDescList.size() ? null : m_AVDescList.get(nIndex);
    }

    @Override
    public AVThumbDesc getAVThumbDesc(int nIndex) {
        return null;
    }

    @Override
    public AVStream createAVStream(int nIndex) {
        if(m_AVDescList == null) {
            return null;
        }
        AVDesc desc = getAVDesc(nIndex);
        if(desc == null) {
            return null;
        }
        AVStreamImpl stm = new AVStreamImpl();
        // The descriptor name is used as the file path; if opening fails the stream object is
        // dropped and null is returned.
        return stm.open(desc.strName) ? stm : null;
    }

    @Override
    public boolean releaseAVStream(AVStream stm) {

        // Assumes the stream came from createAVStream, since it is cast to AVStreamImpl.
        return stm == null ? false : ((AVStreamImpl)stm).close();
    }

    @Override
    public AVStream createAVThumbStream(int nIndex) {
        return null;
    }

    @Override
    public boolean releaseAVThumbStream(AVStream stm) {
        return false;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex) {
        return null;
    }

    public void setAVDescList(ArrayList<AVDesc> listAVDesc) {
        // Copies the element references into the existing list, so later changes to the caller's
        // list do not reach this loader.
        m_AVDescList.clear();
        for(int x = 0; x < listAVDesc.size(); x++) {
            m_AVDescList.add(listAVDesc.get(x));
        }
    }
}
