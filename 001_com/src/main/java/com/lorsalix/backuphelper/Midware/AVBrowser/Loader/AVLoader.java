/*
 * Index-based source of AV entries: callers query the count and descriptors, open a content or
 * thumbnail stream for an index, and hand each stream back to the matching release method. An
 * index also maps to transfer file info for downloads.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Loader;

import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

public abstract class AVLoader {

    public abstract int getAVCount();

    public abstract AVDesc getAVDesc(int nIndex);

    public abstract AVThumbDesc getAVThumbDesc(int nIndex);

    public abstract AVStream createAVStream(int nIndex);

    public abstract boolean releaseAVStream(AVStream stm);

    public abstract AVStream createAVThumbStream(int nIndex);

    public abstract boolean releaseAVThumbStream(AVStream stm);

    public abstract TransferTaskCommon.TransferFileInfo getTransferFileInfo(int nIndex);
}
