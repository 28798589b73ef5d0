/*
 * Builds download tasks for the selected app indexes and submits them together. For each index,
 * the loader's APK transfer info becomes a transfer named after the package into TRANSFER_PATH. If
 * icon transfer info exists, it becomes a thumbnail transfer into TRANSFER_CACHE_PATH. Both go
 * into one task. After addTransferTasks, each per-task result is tallied into resultAddDownLoad,
 * which is zeroed first.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.UICallBack.AppUiCallBack;

public class AppUiCallBackImpl extends AppUiCallBack {
    @Override
    public boolean addDownload(ArrayListEx<Integer> listSelectInfos,
                               AppLoader loader, ResultAddDownLoad resultAddDownLoad) {

        // Counters are reset because the caller's result object may carry counts from an earlier
        // call.
        resultAddDownLoad.nSucceedCount = 0;
        resultAddDownLoad.nExistCount = 0;
        resultAddDownLoad.nFailedCount = 0;

        int nSelectCount = listSelectInfos.size();
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        TransferTaskDriver ttd = AppMain.GetApplication().getLCC().GetTransferTaskDv();

        // The address stays null unless the backup method is PC and the scan helper reports both a
        // nonzero server IP and port.
        String strAddr = null;
        if( sd.getBRMethod() == Common.BAK_METHOD.PC )		///< 选择的是PC
        {
            ServerScanHelper scanHelper = ServerScanHelper.getInstance();

            if( scanHelper.getServerIp() != 0 && scanHelper.getServicePort() != 0 )
            {
                ANAddress anAddress = new ANAddress();
                anAddress.m_ip = scanHelper.getServerIp();
                anAddress.m_port = scanHelper.getServicePort();
                strAddr = anAddress.toString();
            }
        }

        ArrayListEx<TransferTaskCommon.TransferTask>  listTaskAdd;

        listTaskAdd = new ArrayListEx<>();

        for( int i=0; i<nSelectCount; i++ )
        {
            int nIndex = listSelectInfos.get( i );
            AppDesc appDesc = loader.getAppDesc( nIndex );
            TransferTaskCommon.TransferFileInfo fileInfoApp = loader.getTransferAppFileInfo( nIndex );
            TransferTaskCommon.TransferFileInfo fileInfoThum;
            TransferTaskCommon.TransferInfo infoThumb = null;
            TransferTaskCommon.TransferInfo infoApp;
            TransferTaskCommon.TransferTask task;

            // Apps without APK transfer info are counted as failed and produce no task.
            if( fileInfoApp == null )
            {
                resultAddDownLoad.nFailedCount++;
                continue;
            }

            // The package name is the base for both target files: package p gives p.apk and
            // p.thum.
            String strMainFileName = appDesc.strPackageName;

            // 创建APK下载任务
            infoApp = TransferTaskDriver.obtainTransfer( fileInfoApp.strFileName, strMainFileName+".apk", fileInfoApp.strRootPath, fileInfoApp.lSize, fileInfoApp.lOffset,
                    TransferTaskCommon.TYPE_LOAD.DOWNLOAD, sd.getBRMethod(), fileInfoApp.type_file,
                    Common.TRANSFER_PATH, fileInfoApp.md5, fileInfoApp.btCrypt, strAddr);

            if( infoApp == null )
            {
                resultAddDownLoad.nFailedCount++;
                continue;
            }
            else
            {
                // 创建thum下载任务
                fileInfoThum = loader.getTransferIconFileInfo( nIndex );

                // The thumbnail is optional; without icon info, infoThumb stays null and the task
                // is still created.
                if( fileInfoThum != null )
                {
                    infoThumb = TransferTaskDriver.obtainTransfer( fileInfoThum.strFileName, strMainFileName+".thum", fileInfoThum.strRootPath, fileInfoThum.lSize, fileInfoThum.lOffset,
                            TransferTaskCommon.TYPE_LOAD.DOWNLOAD, sd.getBRMethod(), fileInfoThum.type_file,
                            Common.TRANSFER_CACHE_PATH, fileInfoThum.md5, fileInfoThum.btCrypt, strAddr);
                }

                ArrayListEx<TransferTaskCommon.TransferInfo> listEx = new ArrayListEx<>();

                // Only the APK transfer goes in the list; the thumbnail is passed to the task
                // separately.
                listEx.add( infoApp );

                UserSharedPrefs userSharedPrefs = AppMain.GetApplication().getLCC().getUserSharedPerfs();
                // LOCAL backups get no account; other methods use the signed-in user's account
                // from the shared prefs.
                task = TransferTaskDriver.obtainTransferTask(sd.getBRMethod() == Common.BAK_METHOD.LOCAL ? null : userSharedPrefs.getAccount(), fileInfoApp.type_file, sd.getBRMethod(), appDesc.strAppName, listEx, infoThumb);
                listTaskAdd.add( task );
            }
        }

        ArrayListEx<TransferTaskCommon.RESULT_ADD>    listResut;

        // All tasks are submitted in one call after the loop, so failed apps never reach the
        // driver.
        listResut = ttd.addTransferTasks( listTaskAdd );

        // Each result is counted by its value, so nFailedCount may mix pre-submit failures with
        // driver failures. If the driver returns null, no success or exist counts are added.
        if( listResut != null )
        {
            for( int i=0; i<listResut.size(); i++ )
            {
                TransferTaskCommon.RESULT_ADD resultAdd = listResut.get(i);

                if( resultAdd == TransferTaskCommon.RESULT_ADD.SUCCESS )
                    resultAddDownLoad.nSucceedCount++;
                else if( resultAdd == TransferTaskCommon.RESULT_ADD.EXIST_SUCCESS )
                    resultAddDownLoad.nExistCount++;
                else if( resultAdd == TransferTaskCommon.RESULT_ADD.FAILED )
                    resultAddDownLoad.nFailedCount++;
            }
        }

        // Always true; callers read the outcome from the three counters.
        return true;
    }
}
