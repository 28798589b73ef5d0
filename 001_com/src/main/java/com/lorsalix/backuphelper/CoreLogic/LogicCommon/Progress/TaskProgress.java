/*
 * Collects progress for a backup, restore or device-copy task and reports it to a
 * DataOperationLogicCallBack, choosing the callback by the current work state. The step, backup
 * type, item name and state setters report only when their value changes. The Forward methods
 * report only when the completed ratio moves past a threshold. Between BeginTrans and EndTrans a
 * background thread derives a speed from lCurrentProgress, and OnExecute publishes the latest
 * speed on the caller's thread. Nothing is reported until SetWorkState picks BACKUP, RESTORE or
 * DEVICE_COPY.
 */
package com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress;

import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataOperationLogicCallBack;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

public class TaskProgress implements TaskProgressCallBack
{
    /**
     * Receives every progress and speed report; only the constructor assigns it.
     */
    private DataOperationLogicCallBack              m_LogicCB;
    /**
     * A single ProgressParam that every setter mutates in place and every report is built from.
     */
    private ProgressParam                           m_progressParam		=	new ProgressParam();
    /**
     * Ratio of current to total at the last report from a Forward method; it is the baseline for
     * the change thresholds and goes back to 0 in Reset.
     */
    private double                                  m_dbProgressRatio;

    /**
     * Echoed as the first argument of every callback, next to the serial number; only
     * SetMaskAndSerialNumber sets it and Reset clears it to 0.
     */
    private int                                     m_nExterdMask;
    private int                                     m_nSerialNumber;

    //当前传输速度，由速度线程更新
    private long                                    m_lSpeed;
    /**
     * Raised by the speed thread each time it computes m_lSpeed, and cleared by OnExecute when it
     * sends the value.
     */
    private boolean                                 m_bNeedUpdateSpeed;
    /**
     * Selects the callback group for Notify and OnExecute; INVALID or any unlisted state sends
     * nothing.
     */
    private Common.CORE_LOGIC_WORK_STATE            m_eWorkState;
    /**
     * Non-null only between BeginTrans and EndTrans; OnExecute reports speed only while it is set.
     */
    private WorkSpeedUpdateThread                   m_speedthread;

    public TaskProgress( DataOperationLogicCallBack cb )
    {
        m_LogicCB   =   cb;
        // Reset leaves the work state at INVALID, so no report goes out until SetWorkState is
        // called.
        Reset();
    }


    /**
     * Clears counters, tips, item name, mask and serial number, and returns the work state to
     * INVALID; the speed thread, m_lSpeed and m_LogicCB are left as they are.
     */
    public void Reset()
    {
        m_nExterdMask				=	0;
        m_nSerialNumber             =   0;
        m_dbProgressRatio			=	0;
        m_progressParam.lTotalProgress      =	0;
        m_progressParam.lCurrentProgress	=	0;
        m_progressParam.eStep               =	ProgressParam.PROGRESS_TIPS.INVALID;
        m_progressParam.eBakType            =	Common.BAK_TYPE.INVALID;
        m_progressParam.strItemName			=	null;
        m_progressParam.eState				=	ProgressParam.PROGRESS_TIPS.INVALID;
        m_eWorkState                        =   Common.CORE_LOGIC_WORK_STATE.INVALID;
    }

    public void SetWorkState( Common.CORE_LOGIC_WORK_STATE eState )
    {
        m_eWorkState	=	eState;
    }

    public void SetMaskAndSerialNumber( int nExterdMask, int nSerialNumber )
    {
        m_nExterdMask	=	nExterdMask;
        m_nSerialNumber	=	nSerialNumber;
    }
    /**
     *
     * used to init the cal speed thread
     **/
    public synchronized void BeginTrans(){
        // Each call starts a fresh thread; EndTrans stops and joins it.
        m_speedthread = new WorkSpeedUpdateThread("WorkSpeedUpdateThread");
        m_speedthread.start();
    }

    /**
     * Zeroes the speed, asks the thread to stop, waits in Join, then drops the reference so
     * OnExecute no longer reports speed.
     */
    public void EndTrans(){
        m_lSpeed    =   0;
        if(m_speedthread!=null){
            m_speedthread.setStopCmd();
            m_speedthread.Join();
            m_speedthread = null;
        }

    }
    public void OnExecute( long lDeltaTime )
    {
        // The flag is cleared before dispatching, so each computed speed is sent at most once,
        // however often OnExecute runs before the thread's next update.
        if(m_bNeedUpdateSpeed && m_speedthread!=null) {
            m_bNeedUpdateSpeed = false;
            switch(m_eWorkState){
                case  BACKUP:
                    m_LogicCB.OnBackupUploadSpeed(m_nExterdMask, m_nSerialNumber, m_lSpeed);
                    break;
                case RESTORE:
                    m_LogicCB.OnRestoreDownloadSpeed(m_nExterdMask, m_nSerialNumber, m_lSpeed);
                    break;
                case DEVICE_COPY:
                    m_LogicCB.OnDeviceCopyClientDownloadSpeed(m_nExterdMask, m_nSerialNumber, m_lSpeed);
                    break;
            }
        }
    }

    @Override
    public void SetStepTips( ProgressParam.PROGRESS_TIPS eTips )
    {
        // Null is mapped to INVALID so that null and INVALID compare as the same value below.
        if( eTips == null )
            eTips	=	ProgressParam.PROGRESS_TIPS.INVALID;
        if( m_progressParam.eStep != eTips )
        {
            m_progressParam.eStep		=	eTips;
            // A new step clears the item name to an empty string, so the report does not carry the
            // previous step's item.
            m_progressParam.strItemName	=	"";
            Notify();
        }
    }

    @Override
    public void SetBakType( Common.BAK_TYPE eType )
    {
        if( eType == null )
            eType	=	Common.BAK_TYPE.INVALID;
        if( m_progressParam.eBakType != eType )
        {
            m_progressParam.eBakType	=	eType;
            m_progressParam.strItemName	=	"";
            Notify();
        }
    }

    @Override
    public void SetItemNameString( String strItemName )
    {
        // Only what AlgoPath.getRight returns is stored and compared, so two inputs that reduce to
        // the same value cause no report.
        strItemName		=   AlgoPath.getRight( strItemName );
        if( AlgoString.isEqual( m_progressParam.strItemName, strItemName ) == false )
        {
            m_progressParam.strItemName	=	strItemName;
            // A new item resets the state tip to INVALID, so a state set for the previous item is
            // not carried over.
            m_progressParam.eState		=	ProgressParam.PROGRESS_TIPS.INVALID;
            Notify();
        }
    }

    @Override
    public void SetStateTips( ProgressParam.PROGRESS_TIPS eTips )
    {
        if( eTips == null )
            eTips	=	ProgressParam.PROGRESS_TIPS.INVALID;
        if( m_progressParam.eState != eTips )
        {
            m_progressParam.eState	=	eTips;
            Notify();
        }
    }

    @Override
    public void SetTotalProgress( long lTotalPgr )
    {
        // Setting the total or current value directly never notifies and never updates
        // m_dbProgressRatio, so the next Forward call compares against the older baseline.
        m_progressParam.lTotalProgress	=	lTotalPgr;
    }

    @Override
    public long GetTotalProgress()
    {
        return m_progressParam.lTotalProgress;
    }

    @Override
    public void ForwardTotalProgress( long lForwardPgr )
    {
        // A zero step returns at once without recomputing the ratio.
        if( lForwardPgr == 0 )
            return;

        m_progressParam.lTotalProgress	+=	lForwardPgr;

        // Growing the total lowers the ratio, so both directions are checked. Example: current 50
        // and total 100 were reported at 0.5. Forwarding 10 gives 50/110 ≈ 0.4545, a drop of
        // 0.045, which exceeds 0.01 and notifies.
        double				dbTemp	=	(double)m_progressParam.lCurrentProgress / (double)m_progressParam.lTotalProgress;
        double				dbVariety	=	0.01;
        // Above 0.95 the threshold narrows to 0.001, so the last stretch is reported in finer
        // steps.
        if (dbTemp > 0.95) {
            dbVariety = 0.001;
        }

        if( dbTemp - m_dbProgressRatio > dbVariety || dbTemp - m_dbProgressRatio<-dbVariety || dbTemp >= 1.0 )
        {
            m_dbProgressRatio	=	dbTemp;
            Notify();
        }

    }

    @Override
    public void SetCurrentProgress( long lCurPgr )
    {
        m_progressParam.lCurrentProgress	=	lCurPgr;
    }

    @Override
    public long GetCurrentProgress()
    {
        return m_progressParam.lCurrentProgress;
    }

    @Override
    public void ForwardCurProgress( long lForwardPgr )
    {
        // With a total of 0 the step is dropped entirely, leaving lCurrentProgress unchanged; this
        // also keeps the division below from dividing by zero.
        if( lForwardPgr == 0 || m_progressParam.lTotalProgress == 0 )
            return;

        m_progressParam.lCurrentProgress	+=	lForwardPgr;

        double				dbTemp	=	(double)m_progressParam.lCurrentProgress / (double)m_progressParam.lTotalProgress;
        // Only a rise is tested here. Example: total 1000 and a last reported ratio of 0.20.
        // Moving current to 205 gives 0.205 and stays silent, while 211 gives 0.211 and notifies.
        // Above 0.95, every call with a nonzero step notifies.
        if( dbTemp - m_dbProgressRatio > 0.01 || dbTemp > 0.95 )
        {
            m_dbProgressRatio	=	dbTemp;
            Notify();
        }

    }

    /**
     * Each callback gets m_progressParam.Clone() rather than the live field, which the setters
     * keep mutating.
     */
    private void Notify()
    {
        switch(m_eWorkState){
            case  BACKUP:
                m_LogicCB.OnBackupProgress(m_nExterdMask,m_nSerialNumber,m_progressParam.Clone());
                break;
            case RESTORE:
                m_LogicCB.OnRestoreProgress(m_nExterdMask,m_nSerialNumber,m_progressParam.Clone());
                break;
            case DEVICE_COPY:
                m_LogicCB.OnDeviceCopyClientProgress(m_nExterdMask, m_nSerialNumber, m_progressParam.Clone());
                break;
        }
    }
    /*
    * 线程，用于定期更新传输速度
    * */
    private class WorkSpeedUpdateThread extends ThreadEx
    {
        /**
         * Set by setStopCmd, from EndTrans or from the loop itself, and checked between sleeps;
         * run clears it again on exit.
         */
        private boolean	        m_bStopCmd;
        public WorkSpeedUpdateThread(String strThreadName){
            super(strThreadName);
        }
        /**
         * 设置停止标志
         */
        public void setStopCmd()
        {
            m_bStopCmd	=	true;
        }
        @Override
        public void run(){
            super.run();
            // Runs on its own thread and reads lCurrentProgress, which the progress methods update
            // on the caller's thread. The first pass only records this baseline and computes no
            // speed.
            long	    lSpeedLastUpdateProgress	=	m_progressParam.lCurrentProgress;
            long	    lSpeedLastUpdateTime		=	Util.GetSystemRunTime();
            boolean     bFirstTime                  =   true;

            while( !m_bStopCmd )
            {
                long	lCurrentTime= Util.GetSystemRunTime();
                long	lDeltaTime	=	lCurrentTime - lSpeedLastUpdateTime;

                //根据上次更新以来的进度差和时间差计算传输速度
                if( lDeltaTime !=0 && ( !bFirstTime ) )
                {
                    // Takes the progress gained since the last computation, divides it by the
                    // elapsed run time, multiplies by 1000 and divides by 10, all in integer
                    // arithmetic. Example: 5000 gained over 1000 elapsed gives 5000/1000 = 5, then
                    // 5*1000/10 = 500.
                    m_lSpeed					=	((m_progressParam.lCurrentProgress - lSpeedLastUpdateProgress ) / lDeltaTime)*1000 /10;

                    lSpeedLastUpdateProgress	=	m_progressParam.lCurrentProgress;
                    lSpeedLastUpdateTime		=	lCurrentTime;
                    m_bNeedUpdateSpeed			=	true;
                }
                if( bFirstTime )
                {
                    bFirstTime	=	false;
                }

                // Between computations come ten rounds of 100 calls to ThreadEx.Sleep(10). Each
                // round averages m_lSpeed with the gain since the last computation divided by the
                // round number, then raises the flag so OnExecute sends it. Example: speed 500 and
                // 300 gained in round y=2 give (500 + 300/3)/2 = 300.
                for (int y=0; y<10; y++) {
                    m_lSpeed = (m_lSpeed + (m_progressParam.lCurrentProgress - lSpeedLastUpdateProgress) / (y+1))/2;
                    m_bNeedUpdateSpeed	=	true;
                    for( int x=0; x<100; x++ )
                    {
                        // The break leaves only the sleep loop; the remaining rounds pass without
                        // sleeping, and then the while condition ends the thread.
                        if( m_bStopCmd == true )
                        {
                            break;
                        }

                        // A false return from ThreadEx.Sleep is handled like a stop request.
                        if( !ThreadEx.Sleep( 10 ) )
                            setStopCmd();
                    }
                }
            }
            m_bStopCmd		=	false;
        }
    }

}
