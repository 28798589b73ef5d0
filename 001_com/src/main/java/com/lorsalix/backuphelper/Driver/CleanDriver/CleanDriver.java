/*
 * CleanDriver runs one file-garbage scan at a time on a background thread and exposes the scan's
 * live progress. BeginCollect builds a FileGarbageCollectThread whose CollectContext holds the
 * parameters, result object, keep-working flag and counters. The thread hands
 * FileGarbageMgr.Collect a progress callback that adds sizes, counts and item names into the
 * context's CollectStepResult. It sets bComplete on success and then clears m_thdCollect, which is
 * what IsCollecting reports. Callers poll GetCollectContext for progress and use InterruptWorking
 * and KeepOnWorking to flip the shared keep-working flag.
 */
package com.lorsalix.backuphelper.Driver.CleanDriver;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageCommon;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.FileGarbageMgr;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectParam;
import com.lorsalix.backuphelper.CoreLogic.FileGarbageOperation.PublicSymbol.CollectResult;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CleanDriver extends DriverBase
{
    private boolean                 m_bInitialized  = false;
    /**
     * Non-null from BeginCollect until the scan thread finishes run, so it is both the
     * running-scan handle and the busy marker.
     */
    private FileGarbageCollectThread m_thdCollect   = null;

    public CleanDriver(LogicControlCenter lcc)
    {
        super(lcc);
    }

//******************************************************************************************************************************************************
// 对外接口
//******************************************************************************************************************************************************

    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    /**
     * Returns true only on the change from initialized to not; a second call returns false and
     * does nothing.
     */
    public boolean release()
    {
        boolean bResult = false;
        if (m_bInitialized)
        {
            m_bInitialized = false;
            bResult = true;
        }
        return bResult;
    }

    /**
     * Returns false and changes nothing if already initialized, so a repeated call does not count
     * as a fresh start.
     */
    public boolean initialize()
    {
        boolean bResult = true;
        if (m_bInitialized)
        {
            bResult = false;
        }
        else
        {
            m_bInitialized = true;
        }

        return bResult;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------

    public boolean IsCollecting()
    {
        return m_thdCollect != null;
    }

    public FileGarbageCommon.SCAN_TYPE GetCurrentCleanType()
    {
        // Reads the field once into a local so the null check and the read use the same thread
        // even if the scan thread clears the field in between.
        FileGarbageCollectThread thd = m_thdCollect;
        return thd != null ? thd.m_collectctx.eScanType : FileGarbageCommon.SCAN_TYPE.INVALID;
    }

    public void InterruptWorking()
    {
        // Only sets the shared flag to false; the thread is not stopped here, so any effect comes
        // through the callback handed to FileGarbageMgr.Collect.
        FileGarbageCollectThread thd = m_thdCollect;
        if (thd != null)
            thd.m_collectctx.kwcb.end();
    }

    public void KeepOnWorking()
    {
        // Sets the running scan's flag back to true, undoing InterruptWorking.
        m_thdCollect.m_collectctx.kwcb.goOn();
    }

    public SimKeepWorkCallBack GetKeepWorkCallBack()
    {
        // Returns a new callback that is not tied to any running scan; its flag starts as true.
        return new SimKeepWorkCallBack();
    }

    public CollectContext GetCollectContext()
    {
        FileGarbageCollectThread thd = m_thdCollect;
        return thd != null ? thd.m_collectctx : null;
    }

//******************************************************************************************************************************************************
// 常规扫描
//******************************************************************************************************************************************************

    public boolean BeginCollect(CollectParam param, ArrayListEx<String> listSpecifyPath, FileGarbageCommon.SCAN_TYPE eScanType, CollectResult res)
    {
        boolean bResult = false;

        // Refuses to start while another scan is running or before the garbage manager is
        // initialized; returns false in both cases.
        if (AppMain.GetApplication().getLCC().GetFileGarbageMgr().IsInitialized() && !IsCollecting())
        {
            // The field is assigned before start(), so IsCollecting is already true when run
            // begins and later sets the field back to null.
            m_thdCollect = new FileGarbageCollectThread(param, listSpecifyPath, eScanType, res);
            m_thdCollect.start();

            bResult = true;
        }

        return bResult;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------

    public class FileGarbageCollectThread extends ThreadEx
    {
        private CollectContext  m_collectctx = new CollectContext();
        private ArrayListEx<String> m_listSpecifyPath;

        public FileGarbageCollectThread(CollectParam param,ArrayListEx<String> listSpecifyPath,FileGarbageCommon.SCAN_TYPE eScanType,CollectResult res)
        {
            super("FileGarbageCollectThread");
            m_listSpecifyPath = listSpecifyPath;
            m_collectctx.param = param;
            m_collectctx.eScanType = eScanType;
            m_collectctx.res = res;
            m_collectctx.kwcb = new SimKeepWorkCallBack();
        }

        public void run()
        {
            FileGarbageMgr fgm = AppMain.GetApplication().getLCC().GetFileGarbageMgr();

            // FileGarbageMgr calls these methods during Collect; the counters are atomics, and the
            // name list is updated under its own lock, so readers should lock it as well.
            class InternalProgressCB implements FileGarbageCommon.ProgressCallBack
            {
                public void ForwardGarbageSize(int nGarbageType,long lGarbageSize)
                {
                    m_collectctx.ctrCollect.alGarbageSize.addAndGet(lGarbageSize);
                    // nGarbageType indexes the 26-slot detail array and must be 0..25; for
                    // example, ForwardGarbageSize(3, 4096) adds 4096 both to the total and to slot
                    // 3.
                    m_collectctx.ctrCollect.arrGarbageSizeDetail[nGarbageType].addAndGet(lGarbageSize);
                }
                public void ForwardGarbageCount(int nItemCount)
                {
                    m_collectctx.ctrCollect.alGarbageCount.addAndGet(nItemCount);
                }
                public void CurrentWorkItemName(String strFileName)
                {
                    synchronized (m_collectctx.ctrCollect.listItemName)
                    {
                        m_collectctx.ctrCollect.listItemName.add(strFileName);
                    }
                }
            }

            // On failure only a log line is written and bComplete stays false, so pollers see an
            // unfinished scan with no running thread.
            if (!fgm.Collect(m_collectctx.param,m_listSpecifyPath,m_collectctx.res,m_collectctx.kwcb,new InternalProgressCB(),m_collectctx.eScanType))
            {
                Lg.e("CleanDriver$FileGarbageCollectThread::run() Execute FileGarbageMgr::collect() fail!");
            }
            else
            {
                synchronized (m_collectctx)
                {
                    m_collectctx.ctrCollect.bComplete = true;
                }
            }

            // Cleared on both success and failure, so a later BeginCollect can start a new scan.
            m_thdCollect = null;
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------

    public class CollectContext
    {
        public CollectParam         param;
        public CollectResult        res;
        public SimKeepWorkCallBack  kwcb;
        /**
         * Each context gets fresh zeroed counters, so one scan's totals never carry over into the
         * next.
         */
        public CollectStepResult    ctrCollect   = new CollectStepResult();
        public FileGarbageCommon.SCAN_TYPE eScanType;
    }

    public class CollectStepResult
    {
        /**
         * Grows by one entry per CurrentWorkItemName call; nothing in this class removes entries.
         */
        public ArrayListEx<String>  listItemName        = new ArrayListEx<String>();
        public AtomicLong           alGarbageCount      = new AtomicLong(0);
        public AtomicLong           alGarbageSize       = new AtomicLong(0);
        public AtomicLong[]         arrGarbageSizeDetail= new AtomicLong[26];
        public boolean              bComplete           = false;

        public CollectStepResult()
        {
            // Every slot is filled up front so addAndGet in ForwardGarbageSize never meets a null
            // element.
            for (int x=0;x<arrGarbageSizeDetail.length;x++)
                arrGarbageSizeDetail[x] = new AtomicLong();
        }
    }

    public class SimKeepWorkCallBack implements KeepWorkCallBack
    {
        /**
         * Starts true; CheckNeedKeepWorking reads it, end sets it false and goOn sets it true
         * again.
         */
        private AtomicBoolean m_ab_KeepWorking = new AtomicBoolean(true);

        public boolean CheckNeedKeepWorking()
        {
            return m_ab_KeepWorking.get();
        }

        public void end()
        {
            m_ab_KeepWorking.set(false);
        }

        public void goOn()
        {
            m_ab_KeepWorking.set(true);
        }
    }
}
