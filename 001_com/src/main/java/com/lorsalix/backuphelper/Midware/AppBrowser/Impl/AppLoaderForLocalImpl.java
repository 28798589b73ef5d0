/*
 * Serves app entries from a list that setAppDescList fills, answering index queries from it. Icon
 * streams are opened on the icon file path of an entry. All three transfer-file-info queries
 * return null, so addDownload in AppUiCallBackImpl counts every selected app as failed with this
 * loader.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Impl;

import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDataDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppIconDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Stream.AppIconStream;

public class AppLoaderForLocalImpl extends AppLoader {
    private ArrayListEx<AppDesc>    m_listDesc;

    public AppLoaderForLocalImpl( )
    {
        m_listDesc = new ArrayListEx<>();
    }


    @Override
    public int getAppCount( )
    {
        return m_listDesc.size();
    }


    @Override
    public AppDesc getAppDesc( int nIndex)
    {
        // Indexes at or beyond the list size give null instead of an exception.
        return m_listDesc.size() <= nIndex ? null : m_listDesc.get( nIndex );
    }


    @Override
    public AppDataDesc getAppDataDesc( int nIndex )
    {
        return m_listDesc.size() <= nIndex ? null : m_listDesc.get( nIndex ).appDataDesc;
    }


    @Override
    public AppIconDesc getAppIconDesc( int nIndex )
    {
        return m_listDesc.size() <= nIndex ? null : m_listDesc.get( nIndex ).iconDesc;
    }

    @Override
    public AppIconStream createAppIconStream(int nIndex) {
        AppIconStreamImpl stm;

        // Negative indexes give null. An index past the end yields a null icon descriptor, and
        // create() then fails inside its try block, so that also gives null.
        if( nIndex < 0 )
            stm = null;
        else
        {
            stm = new AppIconStreamImpl();
            // create() opens the icon file read-only; a missing or unreadable file makes it return
            // false and the stream is dropped.
            if (!stm.create(getAppIconDesc(nIndex)))
                stm = null;
        }

        return stm;
    }

    @Override
    public boolean releaseAppIconStream(AppIconStream stm) {
        boolean b;

        // The cast means only streams made by createAppIconStream may be passed in. The result is
        // true for any non-null stream, even if closing the file failed.
        if( stm == null )
            b = false;
        else
        {
            ((AppIconStreamImpl)stm).destroy();
            b = true;
        }

        return b;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferAppFileInfo(int nIndex) {
        return null;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferDataFileInfo(int nIndex) {
        return null;
    }

    @Override
    public TransferTaskCommon.TransferFileInfo getTransferIconFileInfo(int nIndex) {
        return null;
    }


    @Override
    public void setAppDescList( ArrayListEx<AppDesc> listDesc )
    {
        // Entries are copied into this loader's own list, so later changes to the caller's list
        // don't affect it; the AppDesc objects themselves are shared.
        m_listDesc.clear();

        for( int x=0; x<listDesc.size(); x++)
            m_listDesc.add( listDesc.get( x));
    }
}
