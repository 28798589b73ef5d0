/*
 * Turns the user's selected AV entries into download tasks and queues them with the transfer task
 * driver in one batch, tallying outcomes into the caller's result object. For each index the
 * loader supplies transfer file info and a descriptor. The backup method from the share driver
 * decides whether a scanned PC server address and the user account go into the task. Entries that
 * fail before queuing are counted as failed at once; the rest are counted from the driver's
 * per-task results.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.UICallBack.AVUICallBack;

public class AVUICallBackImpl extends AVUICallBack {

    @Override
    public AVLoader getAvLoader() {
        return null;
    }

    @Override
    public boolean addDownload(ArrayListEx<Integer> listSelectIndexs, AVLoader loader, AVUICallBack.ResultAddDownLoad resultAddDownLoad) {

        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

        //初始化界面回调的值
        resultAddDownLoad.nSucceedCount = 0;
        resultAddDownLoad.nExistCount = 0;
        resultAddDownLoad.nFailedCount = 0;

        // The result object must be non-null; its counts are reset because the loop and the batch
        // tally only ever increment them.
        int nSelectCount = listSelectIndexs.size();
        TransferTaskDriver ttd = AppMain.GetApplication().getLCC().GetTransferTaskDv();
        ArrayListEx<TransferTaskCommon.TransferTask> listTaskAdd = new ArrayListEx<>();
        //生成对应的任务到下载列表
        for (int i = 0; i < nSelectCount; i++) {

            int nIndex = listSelectIndexs.get(i);
            //创建转换信息
            TransferTaskCommon.TransferFileInfo fileInfo = loader.getTransferFileInfo(nIndex);
            // Without file info no transfer can be built, so the entry is counted as failed and
            // skipped.
            if (fileInfo == null) {
                resultAddDownLoad.nFailedCount++;
                continue;
            }
            AVDesc desc = loader.getAVDesc(nIndex);
            // Keeps the text after the last slash as the display name, e.g. "/a/b/c.mp4" gives
            // "c.mp4"; with no slash lastIndexOf is -1 and the whole name is kept.
            int nIndexMain = desc.strName.lastIndexOf("/");
            String strMainFileName = desc.strName.substring(nIndexMain + 1);

            //生成的将要作为 传输信息外键 的PC IP
            String strAddr = null;
            // An address string is attached only in PC mode, and only when the scan helper reports
            // both a nonzero IP and a nonzero port; otherwise it stays null.
            if (sd.getBRMethod() == Common.BAK_METHOD.PC) {

                ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                if (scanHelper.getServerIp() != 0 && scanHelper.getServicePort() != 0) {

                    ANAddress anAddress = new ANAddress();
                    anAddress.m_ip = scanHelper.getServerIp();
                    anAddress.m_port = scanHelper.getServicePort();
                    strAddr = anAddress.toString();
                }
            }

            //生成传输信息
            TransferTaskCommon.TransferInfo infoMain = TransferTaskDriver.obtainTransfer(
                    fileInfo.strFileName,
                    strMainFileName,
                    fileInfo.strRootPath,
                    fileInfo.lSize,
                    fileInfo.lOffset,
                    TransferTaskCommon.TYPE_LOAD.DOWNLOAD,
                    sd.getBRMethod(),
                    fileInfo.type_file,
                    Common.TRANSFER_PATH,
                    fileInfo.md5,
                    fileInfo.btCrypt,
                    strAddr);

            // A null transfer info counts as a failure for this entry, and no task is built for
            // it.
            if (infoMain == null) {
                resultAddDownLoad.nFailedCount++;
                continue;
            }

            // Each task carries exactly one transfer info, the main file.
            ArrayListEx<TransferTaskCommon.TransferInfo> listEx = new ArrayListEx<>();
            listEx.add(infoMain);
            UserSharedPrefs userSharedPrefs = AppMain.GetApplication().getLCC().getUserSharedPerfs();
            // Local backups carry no account; every other backup method passes the stored user
            // account.
            TransferTaskCommon.TransferTask task = TransferTaskDriver.obtainTransferTask(
                    sd.getBRMethod() == Common.BAK_METHOD.LOCAL ? null : userSharedPrefs.getAccount(),
                    fileInfo.type_file,
                    sd.getBRMethod(),
                    strMainFileName,
                    listEx, null
            );
            listTaskAdd.add(task);
        }

        // All built tasks are added in one call. Results are tallied per entry, and a RESULT_ADD
        // value other than the three checked adds to no counter.
        ArrayListEx<TransferTaskCommon.RESULT_ADD> listResut = ttd.addTransferTasks(listTaskAdd);
        if (listResut != null) {
            for (int i = 0; i < listResut.size(); i++) {
                TransferTaskCommon.RESULT_ADD resultAdd = listResut.get(i);
                if (resultAdd == TransferTaskCommon.RESULT_ADD.SUCCESS) {
                    resultAddDownLoad.nSucceedCount++;
                } else if (resultAdd == TransferTaskCommon.RESULT_ADD.EXIST_SUCCESS) {
                    resultAddDownLoad.nExistCount++;
                } else if (resultAdd == TransferTaskCommon.RESULT_ADD.FAILED) {
                    resultAddDownLoad.nFailedCount++;
                }
            }
        }

        // Returns true whatever the outcome; callers read success and failure from the counts.
        return true;
    }
}
