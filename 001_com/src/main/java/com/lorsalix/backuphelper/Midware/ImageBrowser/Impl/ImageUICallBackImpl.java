/*
 * Builds download tasks for the selected images and queues them as one batch. For each index it
 * requests the full file's transfer info and, optionally, a thumbnail's. It wraps these in a task
 * tagged with the backup method, a server address and an account. The tasks go to the transfer
 * driver, and the per-task results are tallied into succeeded, existing and failed counts.
 */
package com.lorsalix.backuphelper.Midware.ImageBrowser.Impl;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Stream.ImageStreamDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.UICallBack.ImageUICallBack;

public class ImageUICallBackImpl extends ImageUICallBack
{
    @Override
    public boolean addDownload(ArrayListEx<Integer> listSelectIndexs, ImageLoader loader, ResultAddDownLoad resultAddDownLoad)
    {
        // Counters start at zero, so the caller receives totals for this call only.
        resultAddDownLoad.nSucceedCount = 0;
        resultAddDownLoad.nExistCount = 0;
        resultAddDownLoad.nFailedCount = 0;

        int nSelectCount = listSelectIndexs.size();

        ShareDriver sd                          = AppMain.GetApplication().getLCC().GetShareDv();
        TransferTaskDriver ttd                  = AppMain.GetApplication().getLCC().GetTransferTaskDv();

        ArrayListEx<TransferTaskCommon.TransferTask> listTaskAdd     = new ArrayListEx<TransferTaskCommon.TransferTask>();

        for (int i = 0; i < nSelectCount; ++i)
        {
            int nIndex = listSelectIndexs.get(i);

            // A null stream descriptor asks for the full file; the non-null descriptor further
            // down asks for the thumbnail.
            TransferTaskCommon.TransferFileInfo fileInfoNormal = loader.getTransferFileInfo(nIndex, null);
            if (fileInfoNormal == null)
            {
                // An index with no file info is counted as failed at once and gets no task.
                ++resultAddDownLoad.nFailedCount;
                continue;
            }

            ImageDesc descNormal                    = loader.getImageDesc(nIndex);
            // Keeps the part after the last slash. Example: "DCIM/a.jpg" gives "a.jpg". With no
            // slash, lastIndexOf returns -1 and the whole name is kept.
            int nIndexMain                          = descNormal.strName.lastIndexOf("/");
            String strMainFileName                  = descNormal.strName.substring(nIndexMain+1);

            String strAddr = null;
            // The address is set only for the PC method when both the scanned IP and port are
            // non-zero; otherwise null is passed on.
            if (sd.getBRMethod() == Common.BAK_METHOD.PC)
            {
                ServerScanHelper scanHelper = ServerScanHelper.getInstance();
                if (scanHelper.getServerIp() != 0
                    && scanHelper.getServicePort() != 0)
                {
                    ANAddress anAddress = new ANAddress();
                    anAddress.m_ip = scanHelper.getServerIp();
                    anAddress.m_port = scanHelper.getServicePort();
                    strAddr = anAddress.toString();
                }
            }

            // The full file is downloaded into Common.TRANSFER_PATH under its base name.
            TransferTaskCommon.TransferInfo infoMain = TransferTaskDriver.obtainTransfer(
                    fileInfoNormal.strFileName,
                    strMainFileName,
                    fileInfoNormal.strRootPath,
                    fileInfoNormal.lSize,
                    fileInfoNormal.lOffset,
                    TransferTaskCommon.TYPE_LOAD.DOWNLOAD,
                    sd.getBRMethod(),
                    fileInfoNormal.type_file,
                    Common.TRANSFER_PATH,
                    fileInfoNormal.md5,
                    fileInfoNormal.btCrypt,
                    strAddr);

            // A failed transfer setup counts as failed and skips this index, so no task and no
            // thumbnail are made for it.
            if (infoMain == null)
            {
                ++resultAddDownLoad.nFailedCount;
                continue;
            }

            ImageStreamDesc descStream = new ImageStreamDesc();
            TransferTaskCommon.TransferFileInfo fileInfoThum = loader.getTransferFileInfo(nIndex, descStream);
            TransferTaskCommon.TransferInfo infoThumb = null;
            // The thumbnail is optional: without its info, infoThumb stays null and the task is
            // still created.
            if (fileInfoThum != null)
            {
                infoThumb = TransferTaskDriver.obtainTransfer(
                        fileInfoThum.strFileName,
                        (strMainFileName+".thum"),
                        fileInfoThum.strRootPath,
                        fileInfoThum.lSize,
                        fileInfoThum.lOffset,
                        TransferTaskCommon.TYPE_LOAD.DOWNLOAD,
                        sd.getBRMethod(),
                        fileInfoThum.type_file,
                        Common.TRANSFER_CACHE_PATH,
                        fileInfoThum.md5,
                        fileInfoThum.btCrypt,
                        strAddr);
            }

            ArrayListEx<TransferTaskCommon.TransferInfo> listEx = new ArrayListEx<TransferTaskCommon.TransferInfo>();
            listEx.add(infoMain);

            UserSharedPrefs userSharedPrefs = AppMain.GetApplication().getLCC().getUserSharedPerfs();
            TransferTaskCommon.TransferTask task = TransferTaskDriver.obtainTransferTask(
                    sd.getBRMethod()==Common.BAK_METHOD.LOCAL ? null : userSharedPrefs.getAccount(),
                    fileInfoNormal.type_file,
                    sd.getBRMethod(),
                    strMainFileName,
                    listEx,
                    infoThumb);

            listTaskAdd.add(task);
        }

        ArrayListEx<TransferTaskCommon.RESULT_ADD> listResut = null;
        // All tasks are submitted in a single call after the loop, so early failures never reach
        // the driver.
        listResut = ttd.addTransferTasks(listTaskAdd);

        if (listResut != null)
        {
            // Only SUCCESS, EXIST_SUCCESS and FAILED are counted; other result values change no
            // counter.
            for (int i = 0; i < listResut.size(); ++i)
            {
                TransferTaskCommon.RESULT_ADD resultAdd = listResut.get(i);

                if (resultAdd == TransferTaskCommon.RESULT_ADD.SUCCESS)
                    ++resultAddDownLoad.nSucceedCount;
                else if (resultAdd == TransferTaskCommon.RESULT_ADD.EXIST_SUCCESS)
                    ++resultAddDownLoad.nExistCount;
                else if (resultAdd == TransferTaskCommon.RESULT_ADD.FAILED)
                    ++resultAddDownLoad.nFailedCount;
            }
        }

        // Returns true regardless of the counts; the outcome is reported only through
        // resultAddDownLoad.
        return true;
    }
}
