/*
 * Exposes a remote file as an AVStream by opening it read-only through RAFileCloud and passing
 * seek, tell, read and size queries on to it. Initialize must run first and Release last. Between
 * those two calls the stream owns the RAFileCloud, and any query made while uninitialized returns
 * -1 or false without touching the file.
 */
package com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video;

import com.lorsalix.backuphelper.Base.RAFile.RAFileCloud;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;

public class AVStreamForShareStorage extends AVStream {

    //-----公共接口---------------------------------------------------------
    public AVStreamForShareStorage() {
        reset();
    }

    /**
     * Returns false without reopening when already initialized. Otherwise it opens the path for
     * reading, marks the stream ready and returns true.
     */
    public synchronized boolean Initialize(String strRemotePathFileName) {
        boolean bResult = true;

        if(m_bInitialized) {
            bResult = false;
        } else {
            m_File  = new RAFileCloud();
            m_File.open(strRemotePathFileName, "r");

            m_bInitialized = true;
        }

        return bResult;
    }

    /**
     * Closes and drops the owned file, so a later Initialize starts with a fresh RAFileCloud.
     * Returns false when nothing was open.
     */
    public synchronized boolean Release() {
        boolean bResult = false;

        if(m_bInitialized) {
            reset();
            m_File.close();
            m_File = null;

            m_bInitialized = false;

            bResult = true;
        }

        return bResult;
    }

    public boolean IsInitialized() { return m_bInitialized; }

    @Override
    public boolean seek(long lOffset) {
        boolean bResult;

        if(false == m_bInitialized) {
            bResult = false;
        } else {
            m_File.seek(lOffset);
            bResult = true;
        }

        return bResult;
    }

    @Override
    public long tell() {
        return false == m_bInitialized ? -1 : m_File.tell();
    }

    @Override
    public int read(byte[] buf, int nOffset, int nSize) {
        return false == m_bInitialized ? -1 : m_File.read(buf, nOffset, nSize);
    }

    @Override
    public long getTotalSize() {
        return false == m_bInitialized ? -1 : m_File.getSize();
    }

    @Override
    public long getRemainSize() {
        // Remaining bytes are the cloud file's size minus its current position, so each read
        // brings this count down.
        return false == m_bInitialized ? -1 : getTotalSize() - m_File.tell();
    }

    //-----私有方法 ---------------------------------------------------------
    private void reset() {
        m_bInitialized = false;
    }

    //-----数据成员 ---------------------------------------------------------
    private boolean     m_bInitialized;
    private RAFileCloud m_File;
}
