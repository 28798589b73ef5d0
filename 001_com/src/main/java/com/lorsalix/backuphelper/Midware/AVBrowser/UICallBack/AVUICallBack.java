package com.lorsalix.backuphelper.Midware.AVBrowser.UICallBack;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;

import java.io.Serializable;

/**
 * UI callback of the audio/video browser; the list screen hands the selected indexes of its
 * loader to addDownload.
 */
public abstract class AVUICallBack implements Serializable
{
    /**
     * Counters start at zero and are filled by addDownload, split into succeeded, already existing
     * and failed.
     */
    public static class ResultAddDownLoad
    {
        public int                      nSucceedCount;
        public int                      nExistCount;
        public int                      nFailedCount;

        public ResultAddDownLoad()
        {
            nSucceedCount   = 0;
            nExistCount     = 0;
            nFailedCount    = 0;
        }
    }

    abstract public AVLoader        getAvLoader         ( );

    /**
     * Each entry of listSelectIndexs is an index into loader; the outcome per index is tallied in
     * result.
     */
    abstract public boolean         addDownload         ( ArrayListEx<Integer> listSelectIndexs, AVLoader loader, ResultAddDownLoad result );
}
