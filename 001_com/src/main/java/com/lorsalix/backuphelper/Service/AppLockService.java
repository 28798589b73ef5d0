/*
 * Watches which app is in the foreground and, when a lockable app needs locking, broadcasts a
 * signal that shows the lock popup. onHandleIntent polls every 50 ms on the IntentService worker
 * thread, applies the current lock mode and then calls checkAndTryLock. ScreenLockThread polls in
 * parallel: it wakes the screen-lock timer once the screen is unlocked and, in exit-immediately
 * mode, re-locks lockable apps that stopped running. mLock and its condition coordinate the timed
 * wait between the worker, the poller, the mode-change callback and onDestroy, while mLockInfoLock
 * keeps access to lock info one thread at a time.
 */
package com.lorsalix.backuphelper.Service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorsalix.backuphelper.Act.PopupObsAct;
import com.lorsalix.backuphelper.Base.AppLock.AppLockUtil;
import com.lorsalix.backuphelper.Base.AppLock.RunningTaskManager;
import com.lorsalix.backuphelper.Base.PopSys.PopWindowUtils;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class AppLockService extends IntentService
{
    /**
     * Its isAtSysDlgClosedOccasion flag is cleared at the start of each worker pass and read again
     * before checkAndTryLock.
     */
    private PopWindowUtils.HomeKeyReceiver mHomeKeyReceiver;

    private ActivityManager             mAm;
    private AppLockUtil                 mAppLockUtil;
    /**
     * Set by the worker in exit-immediately mode and cleared by the mode-change callback; the
     * poller only re-locks while it is true.
     */
    private boolean                     mImmediatelyCheck;
    private ScreenLockThread            mScreenLockThread;
    /**
     * Guards only mScreenLockTimerCondition, the timed wait used by the after-N-minutes modes.
     */
    private ReentrantLock               mLock = new ReentrantLock();
    private ReentrantLock               mLockInfoLock = new ReentrantLock();
    private Condition                   mScreenLockTimerCondition = mLock.newCondition();
    private PopupObsAct.PopSignalReceiver         mPopSignalReceiver;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker loop reads it.
     */
    private volatile boolean            mStopped;

    public AppLockService()
    {
        super("AppLockService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mAm = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        mAppLockUtil = AppLockUtil.getInstance( this );
        // Signalling ends a pending timed wait early, so less than the full time has passed and
        // the wait does not reset lock info.
        mAppLockUtil.setLockedModeChangedCallBack(
            new AppLockUtil.LockedModeChangedCallBack() {
                @Override
                public void lockedModeChanged() {
                    mLock.lock();
                    try {
                        mImmediatelyCheck = false;
                        mScreenLockTimerCondition.signal();
                    } finally {
                        mLock.unlock();
                    }
                }
            }
        );

        // Starts with lock info reset and no app recorded as the current locked one.
        mAppLockUtil.resetLockInfoState( true );
        mAppLockUtil.setCurLockedApp( "" );

        mScreenLockThread = new ScreenLockThread("AppScreenLockThread");
        mScreenLockThread.start();

        mHomeKeyReceiver = new PopWindowUtils.HomeKeyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Maximum priority puts this receiver first among ordered receivers of the
        // close-system-dialogs broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, intentFilter);

        mPopSignalReceiver = new PopupObsAct.PopSignalReceiver();
        IntentFilter filter = new IntentFilter();
        // Same action that checkAndTryLock broadcasts, so its signal reaches PopSignalReceiver.
        filter.addAction("com.lorsalix.action.PopSignalReceiver.POP_ACTION_APP_LOCK");
        registerReceiver(mPopSignalReceiver, filter);
    }

    /**
     * onDestroy also unregisters both receivers and catches IllegalArgumentException in case this
     * method already did.
     */
    public boolean stopService(Intent name) {
        unregisterReceiver(mHomeKeyReceiver);
        unregisterReceiver(mPopSignalReceiver);
        return super.stopService(name);
    }

    private class ScreenLockThread extends ThreadEx
    {
        /**
         * Set by setStopCmd from onDestroy; the loop also ends when ThreadEx.Sleep returns false.
         */
        boolean stopCmd;
        public ScreenLockThread(String strThreadName) {super(strThreadName);}
        public void run()
        {
            super.run();
            while( !stopCmd ) {
                // Wake the waiting screen-lock timer once the screen is unlocked
                if (!AppLockUtil.isScreenLocked(AppLockService.this)) {
                    mLock.lock();
                    try {
                        mScreenLockTimerCondition.signal();
                    } finally {
                        mLock.unlock();
                    }
                }

                // mLockInfoLock keeps this re-lock pass from running at the same time as
                // checkAndTryLock, which refreshes and reads the same lock info.
                mLockInfoLock.lock();
                if( mImmediatelyCheck && mAppLockUtil.getLockMode()==AppLockUtil.LOCK_MODE.AT_EXIT_IMMEDIATELY ) {
                    List<AndroidAppProcess> processes = AndroidProcesses.getRunningAppProcesses();
                    List<ActivityManager.RunningAppProcessInfo> processInfos = AndroidProcesses.getRunningAppProcessInfo(AppLockService.this);
                    List<String> runningPackages = new ArrayList<String>();
                    List<String> processInfoPkges = new ArrayList<String>();
                    for( AndroidAppProcess process : processes )
                        runningPackages.add( process.getPackageName() );
                    for( ActivityManager.RunningAppProcessInfo processInfo : processInfos )
                        processInfoPkges.add( processInfo.processName );
                    // Re-lock every lockable app that is no longer running
                    for( String lockPackageName : mAppLockUtil.getLockableList() ) {
                        // These two entries are skipped so they are never passed to updateLockInfo
                        // as packages.
                        if( lockPackageName.equals("key_lock_mode")
                                || lockPackageName.equals("key_cur_locked_app") )
                            continue;
                        // A package counts as running if it appears in either list. For example,
                        // if a lockable package is missing from both lists,
                        // updateLockInfo(package, true) is called for it.
                        if( !runningPackages.contains(lockPackageName)
                                && !processInfoPkges.contains(lockPackageName))
                            mAppLockUtil.updateLockInfo( lockPackageName, true );
                    }
                }
                mLockInfoLock.unlock();

                if( !ThreadEx.Sleep(50) )
                    break;
            }
        }
        public void setStopCmd() {
            stopCmd = true;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // This loop ends only when the service is destroyed or ThreadEx.Sleep returns false, so
        // this IntentService runs one intent for its whole life.
        while(!mStopped) {
            // A flag set during this pass is still seen below, so checkAndTryLock is skipped for
            // that pass.
            if (mHomeKeyReceiver.isAtSysDlgClosedOccasion.get()) {
                mHomeKeyReceiver.isAtSysDlgClosedOccasion.set(false);
            }

            // continue bypasses the 50 ms sleep at the bottom, so the loop re-checks right away
            // until the popup closes.
            if( PopWindowUtils.isPopShown(PopWindowUtils.PopId.LOCK_GST) )
                continue;

            ComponentName componentName = RunningTaskManager.getTopActivity(this, mAm);
            // Skips this app's own activities and a missing top activity, again without sleeping.
            if (null == componentName || getPackageName().equals(componentName.getPackageName())) continue;

            switch( mAppLockUtil.getLockMode() ) {
            case AT_EXIT_IMMEDIATELY:
                // This only turns on the poller's exit check. The poller does the re-locking under
                // mLockInfoLock.
                mImmediatelyCheck = true;
                break;
            case AT_SCREEN_LOCK:
                if( AppLockUtil.isScreenLocked(this) )
                    mAppLockUtil.resetLockInfoState( true );
                break;
            case AFTER_5MIN_SCREEN_LOCK:
            case AFTER_15MIN_SCREEN_LOCK:
            case AFTER_30MIN_SCREEN_LOCK:
            case AFTER_60MIN_SCREEN_LOCK:
                // The wait ends early when the poller sees the screen unlocked, the lock mode
                // changes or onDestroy signals. Lock info is reset only if the full time passed.
                // For example, with getTimeToLock() at 300000 and an unlock after 120000 ms,
                // 120000 < 300000, so nothing is reset.
                if( AppLockUtil.isScreenLocked(this) ) {
                    try {
                        mLock.lockInterruptibly();
                        long mStart = System.currentTimeMillis();
                        mScreenLockTimerCondition.await(mAppLockUtil.getTimeToLock(), TimeUnit.MILLISECONDS);
                        long mFinish = System.currentTimeMillis();
                        if (mFinish - mStart >= mAppLockUtil.getTimeToLock())
                            mAppLockUtil.resetLockInfoState(true);
                    } catch (InterruptedException e) {
                    } finally {
                        // Unlock also runs after an interrupt. lockInterruptibly succeeds before
                        // await can be interrupted, so the lock is held here.
                        mLock.unlock();
                    }
                }
                break;
            }

            if( !mHomeKeyReceiver.isAtSysDlgClosedOccasion.get() ) {
                checkAndTryLock();
            }
            if( !ThreadEx.Sleep(50) )
                break;
        }
    }

    @Override
    public void onDestroy() {
        mAppLockUtil.exitReset();
        // signalAll then wakes a worker blocked in the timed wait, so it sees mStopped instead of
        // waiting out the full time.
        mStopped = true;
        mLock.lock();
        try {
            mScreenLockTimerCondition.signalAll();
        } finally {
            mLock.unlock();
        }
        try {
            unregisterReceiver(mHomeKeyReceiver);
            unregisterReceiver(mPopSignalReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Join blocks until the poller's loop sees stopCmd, which takes at most about one 50 ms
        // sleep.
        if( mScreenLockThread!=null ) {
            mScreenLockThread.setStopCmd();
            mScreenLockThread.Join();
            mScreenLockThread = null;
        }
        super.onDestroy();
    }

    /**
     * Holding mLockInfoLock keeps refreshLockInfo and the lock-need checks from overlapping the
     * poller's updateLockInfo calls. The top activity is read again here because the lock-mode
     * step may have waited minutes.
     */
    private void checkAndTryLock() {
        mLockInfoLock.lock();
        if( mAppLockUtil.isLockInfoChanged() )
            mAppLockUtil.refreshLockInfo( this );
        ComponentName topComponentName = RunningTaskManager.getTopActivity(this, mAm);
        if( topComponentName!=null ) {
            String topPackageName = topComponentName.getPackageName();
            if( mAppLockUtil.isLockable( topPackageName ) && mAppLockUtil.isRightNowLockNeeded( topPackageName ) ) {
                // Records the app before broadcasting so the popup can tell which app it is
                // locking.
                mAppLockUtil.setCurLockedApp( topPackageName );
                // The broadcast is skipped while the lock popup is already shown, so one locking
                // event gives one popup.
                if( !PopWindowUtils.isPopShown( PopWindowUtils.PopId.LOCK_GST ) ) {
                    Intent startLockIntent = new Intent("com.lorsalix.action.PopSignalReceiver.POP_ACTION_APP_LOCK");
                    sendBroadcast( startLockIntent );
                }
            }
        }
        mLockInfoLock.unlock();
    }
}
