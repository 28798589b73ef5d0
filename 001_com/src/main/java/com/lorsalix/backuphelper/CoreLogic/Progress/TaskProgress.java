/*
 * Tracks one transfer's progress and speed and reports both through a LogicCallBack, choosing the
 * backup, restore or device-copy callback from the work state. The step, backup-type, item-name
 * and state setters notify only when the value changes. Counter advances notify when the completed
 * ratio moves past a threshold. BeginTrans starts a background thread that samples the current
 * counter and leaves a speed and a flag behind; OnExecute, called from outside, forwards that
 * speed and clears the flag. While the work state is INVALID, as after Reset, nothing is reported.
 */
package com.lorsalix.backuphelper.CoreLogic.Progress;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.Extern.ThreadEx;

public class TaskProgress implements TaskProgressCallBack
{
    /**
     * Shared snapshot of step, type, item, state and counters; Notify passes the result of Clone()
     * rather than this object.
     */
    private ProgressParam				m_progressParam;

    private LogicCallBack				m_LogicCB;
    private int							m_nExterdMask;
    private int							m_nSerialNumber;

    /**
     * Ratio current/total at the last counter-driven notification, used as the baseline for the
     * change threshold.
     */
    private double						m_dbProgressRatio;
    private Common.CORE_LOGIC_WORK_STATE	m_eWorkState;

    /**
     * Set by the speed thread and cleared by OnExecute; m_lSpeed holds the value to report.
     */
    private boolean						m_bNeedUpdateSpeed;
    private long						m_lSpeed;

    private WorkSpeedUpdateThread		m_speedthread;

    /**
     * Reset leaves the work state INVALID, so nothing is reported until SetWorkState selects
     * backup, restore or device copy.
     */
    public TaskProgress(LogicCallBack cb)
    {
        m_progressParam = new ProgressParam();
        m_LogicCB		= cb;

        Reset();
    }

    /**
     * Clears counters, labels, mask, serial number and ratio; it does not stop a running speed
     * thread or clear m_lSpeed.
     */
    public void Reset()
    {
        m_nExterdMask		= 0;
        m_nSerialNumber		= 0;

        m_dbProgressRatio	= 0;

        m_progressParam.lTotalProgress = 0;
        m_progressParam.lCurrentProgress = 0;
        m_progressParam.eStep		= ProgressParam.PROGRESS_TIPS.INVALID;
        m_progressParam.eBakType	= Common.BAK_TYPE.INVALID;
        m_progressParam.strItemName = null;
        m_progressParam.eState		= ProgressParam.PROGRESS_TIPS.INVALID;
        m_eWorkState				= Common.CORE_LOGIC_WORK_STATE.INVALID;
    }

    public void SetWorkState(Common.CORE_LOGIC_WORK_STATE eState)
    {
        m_eWorkState = eState;
    }

    /**
     * Both values are passed unchanged as the first two arguments of every callback this class
     * makes.
     */
    public void SetMaskAndSerialNumber(int nExterdMask,int nSerialNumber)
    {
        m_nExterdMask	= nExterdMask;
        m_nSerialNumber = nSerialNumber;
    }

    /**
     * Starts a fresh speed thread on each call; EndTrans is the matching call that stops and joins
     * it.
     */
    public synchronized void BeginTrans()
    {
        m_speedthread = new WorkSpeedUpdateThread("WorkSpeedUpdateThread");
        m_speedthread.start();
    }

    /**
     * Zeroes the speed, asks the thread to stop and waits for it; the sleep loop checks the stop
     * flag every 10 ms, so the join does not wait out a full second; an exception during join is
     * ignored.
     */
    public void EndTrans()
    {
        m_lSpeed = 0;

        if (m_speedthread != null)
        {
            m_speedthread.setStopCmd();

            try
            {
                m_speedthread.join();
            }
            catch (Exception ex)
            {
            }

            m_speedthread = null;
        }
    }

    /**
     * Forwards one speed report per flag set by the thread, and does nothing once EndTrans has
     * cleared m_speedthread.
     */
    public void OnExecute(long lDeltaTime)
    {
        if (m_bNeedUpdateSpeed && m_speedthread != null)
        {
            m_bNeedUpdateSpeed = false;

            switch (m_eWorkState)
            {
                case BACKUP:
                    m_LogicCB.OnBackupUploadSpeed(m_nExterdMask,m_nSerialNumber,m_lSpeed);
                    break;
                case RESTORE:
                    m_LogicCB.OnRestoreDownloadSpeed(m_nExterdMask,m_nSerialNumber,m_lSpeed);
                    break;
                case DEVICE_COPY:
                    m_LogicCB.OnDeviceCopyClientDownloadSpeed(m_nExterdMask,m_nSerialNumber,m_lSpeed);
                    break;
            }
        }
    }

    public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips)
    {
        // A null tip is treated as INVALID, so clearing a step that was set still fires a
        // notification.
        if (eTips == null)
            eTips = ProgressParam.PROGRESS_TIPS.INVALID;

        if (m_progressParam.eStep != eTips)
        {
            m_progressParam.eStep = eTips;
            Notify();
        }
    }

    public void SetBakType(Common.BAK_TYPE eType)
    {
        if (eType == null)
            eType = Common.BAK_TYPE.INVALID;

        if (m_progressParam.eBakType != eType)
        {
            m_progressParam.eBakType = eType;
            // Changing the backup type also clears the item name, so the snapshot never pairs a
            // new type with an old item.
            m_progressParam.strItemName = null;

            Notify();
        }
    }

    public void SetItemNameString(String strItemName)
    {
        // The name is reduced by AlgoPath.getRight before comparison, so change detection works on
        // that result.
        strItemName = AlgoPath.getRight(strItemName);

        if (!AlgoString.isEqual(m_progressParam.strItemName,strItemName))
        {
            m_progressParam.strItemName = strItemName;
            // A new item starts with no state tip, so the previous item's state is not shown
            // against it.
            m_progressParam.eState = ProgressParam.PROGRESS_TIPS.INVALID;

            Notify();
        }
    }

    public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips)
    {
        if (eTips == null)
            eTips = ProgressParam.PROGRESS_TIPS.INVALID;

        if (m_progressParam.eState != eTips)
        {
            m_progressParam.eState = eTips;
            Notify();
        }
    }

    public void SetTotalProgress(long lTotalPgr)
    {
        // Sets the total without notifying and without resetting m_dbProgressRatio.
        m_progressParam.lTotalProgress = lTotalPgr;
    }

    public long GetTotalProgress()
    {
        return m_progressParam.lTotalProgress;
    }

    public void ForwardTotalProgress(long lForwardPgr)
    {
        if (lForwardPgr == 0)
            return;

        // Growing the total lowers the ratio, hence the two-sided check below. Example: current
        // 50, total 100, last ratio 0.5; forward 10 gives 50/110 ≈ 0.4545, a change of −0.0455
        // beyond −0.01, so it notifies.
        m_progressParam.lTotalProgress += lForwardPgr;

        double dbTemp = (double)m_progressParam.lCurrentProgress/m_progressParam.lTotalProgress;

        double dbThreshold;
        // Above 0.95 the threshold shrinks from 1% to 0.1%, so the last stretch is reported in
        // finer steps.
        if (dbTemp > 0.95)
        {
            dbThreshold = 0.001;
        }
        else
        {
            dbThreshold = 0.01;
        }

        // 1%就通知一次
        if (dbTemp - m_dbProgressRatio > dbThreshold
        ||  dbTemp - m_dbProgressRatio < -dbThreshold
        ||  dbTemp >= 1)
        {
            m_dbProgressRatio = dbTemp;

            Notify();
        }
    }

    public void SetCurrentProgress(long lCurPgr)
    {
        m_progressParam.lCurrentProgress = lCurPgr;
    }

    public long GetCurrentProgress()
    {
        return m_progressParam.lCurrentProgress;
    }

    public void ForwardCurProgress(long lForwardPgr)
    {
        // Ignored while the total is 0, which also keeps the division below from dividing by zero.
        if (lForwardPgr == 0 || m_progressParam.lTotalProgress == 0)
            return;

        m_progressParam.lCurrentProgress += lForwardPgr;

        double dbTemp = (double)m_progressParam.lCurrentProgress/m_progressParam.lTotalProgress;

        // 1%就通知一次
        if (dbTemp - m_dbProgressRatio > 0.01 || dbTemp > 0.95)
        {
            m_dbProgressRatio = dbTemp;

            Notify();
        }
    }

    /**
     * For INVALID or any other unlisted work state the switch matches nothing, so no callback is
     * made.
     */
    private void Notify()
    {
        switch (m_eWorkState)
        {
            case BACKUP:
                m_LogicCB.OnBackupProgress(m_nExterdMask,m_nSerialNumber,m_progressParam.Clone());
                break;
            case RESTORE:
                m_LogicCB.OnRestoreProgress(m_nExterdMask,m_nSerialNumber,m_progressParam.Clone());
                break;
            case DEVICE_COPY:
                m_LogicCB.OnDeviceCopyClientProgress(m_nExterdMask,m_nSerialNumber,m_progressParam.Clone());
                break;
        }
    }

    /**
     * Samples the current counter while the transfer runs and leaves the result in m_lSpeed and
     * m_bNeedUpdateSpeed for OnExecute.
     */
    private class WorkSpeedUpdateThread extends ThreadEx
    {
        private boolean		m_bStopCmd;

        public WorkSpeedUpdateThread(String strThreadName)
        {
            super(strThreadName);
        }

        public void setStopCmd()
        {
            m_bStopCmd = true;
        }

        @Override
        public void run()
        {
            super.run();

            // Each outer pass is split into 10 slices of about one second each (100 sleeps of 10
            // ms).
            int		nTimeDiv		= 10;

            long			lSpeedLastUpdateProgress = m_progressParam.lCurrentProgress;
            long			lSpeedLastUpdateTime	= System.currentTimeMillis();
            boolean		bFirstTime				= true;

            while (m_bStopCmd == false)
            {
                long	lCurrentTime	= System.currentTimeMillis();
                long	lDeltaTime = lCurrentTime-lSpeedLastUpdateTime;

                // The first pass only records the start; later passes compute units per
                // millisecond ×1000 / nTimeDiv. Example: 50,000 units over 10,000 ms gives
                // 50000/10000*1000/10 = 500. Integer division runs first, so fewer units than
                // elapsed milliseconds yields 0.
                if (lDeltaTime != 0 && bFirstTime==false )
                {
                    m_lSpeed = (m_progressParam.lCurrentProgress-lSpeedLastUpdateProgress)/lDeltaTime*1000/nTimeDiv;
                    lSpeedLastUpdateProgress = m_progressParam.lCurrentProgress;
                    lSpeedLastUpdateTime = lCurrentTime;

                    m_bNeedUpdateSpeed = true;
                }

                if (bFirstTime)
                    bFirstTime = false;

                for (int y=0; y<nTimeDiv; y++)
                {
                    // Each slice averages the previous speed with the progress since the last
                    // sample divided by the slices so far. Example: speed 500 and 1,200 new units
                    // at y=1 give lPreSpeed 600 and a new speed of 550.
                    long lPreSpeed = (m_progressParam.lCurrentProgress-lSpeedLastUpdateProgress)/(y+1);
                    m_lSpeed = (m_lSpeed + lPreSpeed)/2;
                    m_bNeedUpdateSpeed = true;

                    // Sleeping in 10 ms steps lets setStopCmd end the wait quickly; interrupted
                    // sleeps are ignored.
                    for (int x = 0; x < 100 && !m_bStopCmd; x++)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (Exception ex)
                        {}
                    }
                }
            }

            // Clears the stop flag as the thread exits.
            m_bStopCmd = false;
        }
    }
}
