/*
 * Moves an installed package to another storage location through the hidden package manager binder
 * interface, then prints one integer result code and ends the process. handleCommand gets the
 * "package" service by calling ServiceManager reflectively, then dispatches to doMovePackage.
 * doMovePackage starts the move and blocks on the observer's monitor. Either the binder callback
 * or a timer thread sets finished and result under that monitor and wakes the waiter. Every path
 * ends in returnCommand.
 */
package com.velmelio.utils;

import android.content.pm.IPackageManager;
import android.content.pm.IPackageMoveObserver;
import android.os.IBinder;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * A simple utility used to wrap IPackageManager interfaces that are not
 * available via public API.
 */
public final class AppMgr {

    private static final String TAG = ">>>>>DEX_APP_MGR>>>>>";

    /**
     * Matched case-insensitively against the first argument.
     */
    public static final String COMMAND_MOVE_PACKAGE = "movePackage";

    public final static int MOVE_SUCCEEDED = 1;
    /* Call FAILED Results */
    public final static int MOVE_FAILED_INSUFFICIENT_STORAGE = -1;
    public final static int MOVE_FAILED_DOESNT_EXIST = -2;
    public final static int MOVE_FAILED_SYSTEM_PACKAGE = -3;
    public final static int MOVE_FAILED_FORWARD_LOCKED = -4;
    public final static int MOVE_FAILED_INVALID_LOCATION = -5;
    public final static int MOVE_FAILED_INTERNAL_ERROR = -6;
    public final static int MOVE_FAILED_OPERATION_PENDING = -7;

    /* Locally defined FAILED Results */
    public final static int MOVE_FAILED_TIMEOUT = -8;
    /**
     * Reported for a null service, an unknown command or any exception.
     */
    public final static int MOVE_FAILED_CUSTOM_ERROR = -9;

    public final static int MOVE_INTERNAL = 1;
    public final static int MOVE_EXTERNAL_MEDIA = 2;

    /**
     * In milliseconds. The timer checks elapsed time once per second, so a timeout is reported
     * roughly 20 to 21 seconds after the move starts.
     */
    private static final long TIMEOUT = 20000;

    private IPackageManager mPackageManager = null;
    private PackageMoveObserver mMoveObserver = null;

    /**
     * Writes the code and a newline to standard output for the caller to parse, then exits with
     * status 0 whatever the code. Exiting also stops the timer thread.
     */
    private static void returnCommand(int iResult) {
        System.out.print(iResult + "\n");
        System.exit(0);
    }

    public static void main(String[] args) {
        new AppMgr().handleCommand(args);
    }

    public void handleCommand(String[] args) {
        try {
            final String command = args[0];

            /*
             * Get packagemanager wrapper
             */
            Class<?>[] pmRTypes = new Class<?>[1];
            pmRTypes[0] = String.class;
            // "package" is passed as the service name to ServiceManager.getService(String).
            Method getService = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", pmRTypes);

            Object[] pmRArgs = new Object[1];
            pmRArgs[0] = "package";

            mPackageManager = IPackageManager.Stub
                    .asInterface((IBinder) getService.invoke(null, pmRArgs));
            // returnCommand exits, so the null manager is never used.
            if (mPackageManager == null) {
                returnCommand(MOVE_FAILED_CUSTOM_ERROR);
            }

            // Expects arguments in the order command, package name, numeric location. Missing
            // arguments raise an exception, which is caught below.
            if (command.equalsIgnoreCase(COMMAND_MOVE_PACKAGE) && args.length >= 2) {
                doMovePackage(args[1], args[2]);
            } else {
                returnCommand(MOVE_FAILED_CUSTOM_ERROR);
            }
        } catch (Exception e) {
            returnCommand(MOVE_FAILED_CUSTOM_ERROR);
        }
    }

    private void doMovePackage(String packageName, String location) {
        try {
            // A non-numeric location throws, which is reported as MOVE_FAILED_CUSTOM_ERROR.
            int iPlace = Integer.parseInt(location);

            mMoveObserver = new PackageMoveObserver();
            mPackageManager.movePackage(packageName, mMoveObserver, iPlace);

            // finished is checked while holding the lock, so a callback that arrived before wait
            // starts is not missed. For a fast move, this skips both the timer and the wait.
            synchronized (mMoveObserver) {
                if (!mMoveObserver.finished) {
                    mTimerThread.start();
                    mMoveObserver.wait();
                }
            }

            if (!mTimerThread.isAlive()) {
                mTimerThread.interrupt();
            }

            // Holds either the callback's status or MOVE_FAILED_TIMEOUT.
            returnCommand(mMoveObserver.result);
        } catch (Exception e) {
            returnCommand(MOVE_FAILED_CUSTOM_ERROR);
        }
    }

    // Reports a timeout to the waiting caller if no move result arrives in time
    private Thread mTimerThread = new Thread() {
        public void run() {
            super.run();
            long firstTime = System.currentTimeMillis();
            long secondTime = firstTime;

            // Sleeps 1000 ms on each pass. An interrupt ends the thread without reporting
            // anything.
            while (secondTime - firstTime <= TIMEOUT) {
                secondTime = System.currentTimeMillis();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }

            // Sets the same fields the callback sets, so doMovePackage resumes with the timeout
            // code.
            synchronized (mMoveObserver) {
                mMoveObserver.finished = true;
                mMoveObserver.result = MOVE_FAILED_TIMEOUT;

                mMoveObserver.notifyAll();
            }
        }
    };

    class PackageMoveObserver extends IPackageMoveObserver.Stub {
        public boolean finished = false;
        public int result;

        /**
         * The package manager calls this with the move status, and it wakes the thread waiting in
         * doMovePackage.
         */
        public void packageMoved(String packageName, int status)
                throws RemoteException {
            synchronized (this) {
                finished = true;
                result = status;
                this.notifyAll();
            }
        }
    }
}
