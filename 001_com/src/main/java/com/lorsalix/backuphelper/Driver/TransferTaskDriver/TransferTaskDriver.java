/*
 * Queues, runs and stores file transfer tasks that copy data from cloud, PC, phone, server or
 * local sources into local files, with optional RC4 decryption. Task rows live in a
 * TransferDataBase. A ThreadWork loop polls every 2000 ms and starts the oldest eligible task on
 * its own TransferThread while fewer than nAllowTask tasks are PREPARE or ING. Each thread resumes
 * from a ".temp" file, writes progress to the database, notifies per-task and global listeners,
 * then renames the temp file. lock_Transfer guards the database and the thread map, and
 * globalTaskState holds the byte totals sent to global listeners.
 */
package com.lorsalix.backuphelper.Driver.TransferTaskDriver;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Common.Copyable;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.BinFileHelper;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Service.TransferService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Driver owned by a LogicControlCenter. initialize must run before the public task methods, which
 * otherwise return FAILED, false or null, or do nothing. Legacy ".td" and ".task" files are
 * imported into the database once, when the worker thread first runs.
 */
public class TransferTaskDriver extends DriverBase
{
    private TransferTaskCommon                              transferTaskCommon            = new TransferTaskCommon();
    /**
     * Listener lists keyed by strTransferTaskId. addTransferTaskListener keeps at most one
     * listener per strClassName in each list, so registering the same class again replaces the
     * earlier instance.
     */
    private TreeMapEx<String, ArrayListEx<TransferTaskListener>> mapOutSideListener       = new TreeMapEx<>();
    /**
     * Global listeners keyed by strClassName, so a second listener added under the same name
     * replaces the first. Each callback iterates this map under the driver's monitor.
     */
    private TreeMapEx<String, GlobalTransferTaskListener>   mapGolbalListener             = new TreeMapEx<>();
    /**
     * Live transfer threads keyed by task id. The start, stop and wait methods first stop, join
     * and remove any existing entry under lock_Transfer, so each task id maps to at most one
     * thread.
     */
    private TreeMapEx<String, TransferThread>               mapTransferThread             = new TreeMapEx<>();
    /**
     * Becomes true only at the end of initialize and false in release. The public task methods
     * test it first and return their failure value while it is false.
     */
    private boolean                                         m_bIsInitialized;
    /**
     * Byte totals of all tasks in the current scope. getSumSize recomputes them from the database
     * after deletions and account changes. Additions and transfer threads adjust them by deltas
     * between those recomputations. Global listeners receive a clone.
     */
    GlobalTaskState                                         globalTaskState               = new GlobalTaskState();
    private LogicControlCenter.LogicFunctionWorkCallBack    lcCallBack                    = new LogicFunctionWorkCallBackImpl();
    /**
     * Reentrant because nested calls take it again on the same thread: addTransferTask calls
     * deleteTransferTask, which calls stopTransferTask. Each of them locks lock_Transfer.
     */
    ReentrantLock                                           lock_Transfer                 = new ReentrantLock();
    /**
     * Concurrency limit read by canStartNextWorkCount. With the value 1, a new task starts only
     * when no PREPARE or ING row exists for the current account or for a non-cloud method.
     */
    private int                                             nAllowTask                    = 1;
    TransferDataBase dbTransfer;
    /**
     * Account captured in WorkEnd after a sign-in and cleared in WorkPreStart. It is used only to
     * choose which running threads to pause. The SQL queries read the account from the preferences
     * through getAccountName instead.
     */
    private String strAccountName                       = null;
    /**
     * Background loop that imports legacy data, then starts eligible tasks. release stops it.
     */
    ThreadWork                                              threadWork;

    /**
     * Stores only the control center. The database, service, callback and worker are created
     * later, in initialize.
     */
    public TransferTaskDriver(LogicControlCenter polc){
        super(polc);
        m_bIsInitialized                                = false;
    }

    /**
     * Opens the database, starts TransferService, registers the logic callback and launches the
     * worker. The method always returns true.
     */
    public boolean initialize()
    {
        dbTransfer                = new TransferDataBase(getLCC().GetContext());
        // After a process restart no TransferThread exists. Rows left in ING or PREPARE would
        // still count as running in canStartNextWorkCount and would block the only slot. Changing
        // them to RESET frees that slot, and getCanStarNextTask selects RESET rows before any
        // other row.
        dbTransfer.resetState("" + TransferTaskCommon.TYPE_STATE.ING.getValue(),"" + TransferTaskCommon.TYPE_STATE.RESET.getValue());
        dbTransfer.resetState("" + TransferTaskCommon.TYPE_STATE.PREPARE.getValue(),"" + TransferTaskCommon.TYPE_STATE.RESET.getValue());
        Intent intentBackupService          = new Intent(getLCC().GetContext(), TransferService.class);
        getLCC().GetContext().startService(intentBackupService);
        // Callbacks reach LogicFunctionWorkCallBackImpl, which acts on the eFunction value it
        // receives in each call.
        getLCC().RegisterFunctionCallBack(Common.LOGIC_FUNCTION.BROWSER_DOWNLOAD, lcCallBack);
        threadWork                          = new ThreadWork("transferWork");
        threadWork.start();
        m_bIsInitialized                    = true;
        return true;
    }

    /**
     * Clears bNeedTry so the loop will not start another round, interrupts the 2000 ms sleep and
     * waits for the worker to end. TransferThreads that are already running are not stopped here.
     */
    public boolean release()
    {
        if (threadWork != null) {
            threadWork.bNeedTry             = false;
            threadWork.interrupt();
            threadWork.Join();
        }

        m_bIsInitialized                    = false;
        return true;
    }

    public boolean isInitialized()
    {
        return m_bIsInitialized;
    }

    /**
     * Adds one task, keyed by account plus strMd5. An unfinished duplicate gives EXIST. A finished
     * duplicate whose files are intact gives EXIST_SUCCESS. A finished duplicate with missing or
     * resized files is deleted together with its files, and the task is then added again. A new
     * task gives SUCCESS, and count and progress callbacks fire.
     */
    public TransferTaskCommon.RESULT_ADD addTransferTask(TransferTaskCommon.TransferTask task)
    {
        TransferTaskCommon.RESULT_ADD hr = TransferTaskCommon.RESULT_ADD.FAILED;
        do
        {
            if (!m_bIsInitialized) {
                hr                              = TransferTaskCommon.RESULT_ADD.FAILED;
                break;
            }

            lock_Transfer.lock();
            try {
                // The duplicate key is the pair of account and strMd5. strMd5 is a digest over the
                // task's file digests, so the same set of files queued again for the same account
                // matches the existing row.
                ArrayListEx<TransferTaskCommon.TransferTask> listTasks = dbTransfer.queryTransTasks(null,
                        new String[] {TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,TransferDataBase.ROWNAME.TASK_NUM_MD5},
                        new String[] {task.strAccount,task.strMd5},true);
                boolean bIsExist            = (listTasks != null && listTasks.size() > 0) ? true : false;
                if (bIsExist) {
                    TransferTaskCommon.TransferTask taskExist = listTasks.get(0);
                    // A duplicate that is queued, running, stopped or failed is left untouched and
                    // reported as EXIST.
                    if (!isTaskScucessed(taskExist)) {
                        hr                  = TransferTaskCommon.RESULT_ADD.EXIST;
                        break;
                    }
                    else {
                        // For a finished duplicate, every main file must exist at strDstPath +
                        // strDstName with exactly lSizeTrusfer bytes. For example, an image of
                        // 10,000 bytes found at 9,500 bytes fails this check.
                        boolean bIsExit     = true;
                        ArrayListEx<TransferTaskCommon.TransferInfo> listInfos = taskExist.getMainTransferInfos();
                        for (int i = 0; i < listInfos.size(); i++) {
                            TransferTaskCommon.TransferInfo info =  listInfos.get(i);
                            File file       = new File(info.strDstPath + info.strDstName);
                            if (!file.exists() || file.length() != info.lSizeTrusfer) {
                                bIsExit     = false;
                                break;
                            }
                        }
                        if (bIsExit)  return TransferTaskCommon.RESULT_ADD.EXIST_SUCCESS;
                        // Deletes the stale row and its files, then calls this method again. The
                        // lock is reentrant, so the nested call does not block. The nested call
                        // finds no row and goes on to insert.
                        if (!deleteTransferTask(taskExist,true)) return TransferTaskCommon.RESULT_ADD.FAILED;
                        return addTransferTask(task);
                    }
                }

                hr                          = TransferTaskCommon.RESULT_ADD.FAILED;
                if (dbTransfer.addTransferTask(task,true)) {
                    hr                      = TransferTaskCommon.RESULT_ADD.SUCCESS;
                    // Only the total grows here. Transferred bytes for a newly created task come
                    // later from its TransferThread.
                    globalTaskState.lTotalSize += task.state.lTotallSize;
                    outsideGolbalCallBackCountChange(true,task);
                    outsideGolbalCallBackProgressChange(task);
                }
            } finally {
                lock_Transfer.unlock();
            }
        } while (false);

        return hr;
    }

    /**
     * Batch form of addTransferTask. It checks duplicates against existing rows and within the
     * list, then inserts the remaining tasks in one database call. It returns null when not
     * initialized or after an exception. Entries are appended in processing order, not at input
     * positions: results for skipped tasks come first (in reverse input order), then one result
     * for each inserted task. The argument list is changed in place.
     */
    public ArrayListEx<TransferTaskCommon.RESULT_ADD> addTransferTasks(ArrayListEx<TransferTaskCommon.TransferTask> listTasksAdd)
    {
        ArrayListEx<TransferTaskCommon.RESULT_ADD> listResult = null;
        do {
            if (!m_bIsInitialized) {
                listResult = null;
                break;
            }
            lock_Transfer.lock();
            int nSizeAdd                            = listTasksAdd.size();
            // Start time for the statistic recorded in the finally block; nSizeAdd is the size of
            // the list before any removal.
            long    lBeginTime                      = Util.GetSystemRunTime();
            try
            {
                listResult                          = new ArrayListEx<>();
                // Existing tasks of the current account and all non-cloud tasks, indexed by
                // account + strMd5. Cloud tasks of other accounts are not part of this lookup.
                ArrayListEx<TransferTaskCommon.TransferTask> listTasksLocal = getTransferTasksByTime();
                TreeMapEx<String, TransferTaskCommon.TransferTask> mapLocal = new TreeMapEx<>();
                for (TransferTaskCommon.TransferTask task : listTasksLocal) {
                    String strKey = task.strAccount + task.strMd5;
                    mapLocal.put(strKey, task);
                }
                int nAddSize = listTasksAdd.size();
                // Runs backwards so that listTasksAdd.remove(index) only shifts entries that have
                // already been visited.
                for (int nAddTaskListIndex = nAddSize - 1; nAddTaskListIndex >= 0; nAddTaskListIndex--)
                {
                    TransferTaskCommon.TransferTask taskAdd = listTasksAdd.get(nAddTaskListIndex);
                    String strAddKey            = taskAdd.strAccount + taskAdd.strMd5;
                    TransferTaskCommon.TransferTask taskExist  = mapLocal.get(strAddKey);
                    if (taskExist != null) {
                        if (isTaskScucessed(taskExist)) {
                            boolean bFileIsExit = true;
                            ArrayListEx<TransferTaskCommon.TransferInfo> listInfos = taskExist.getMainTransferInfos();
                            for (int nIndexInnerTask = 0; nIndexInnerTask < listInfos.size(); nIndexInnerTask++) {
                                TransferTaskCommon.TransferInfo info = listInfos.get(nIndexInnerTask);
                                File file = new File(info.strDstPath + info.strDstName);
                                if (!file.exists() || file.length() != info.lSizeTrusfer) {
                                    bFileIsExit = false;
                                    break;
                                }
                            }
                            if (bFileIsExit)
                            {
                                listResult.add(TransferTaskCommon.RESULT_ADD.EXIST_SUCCESS);
                                listTasksAdd.remove(nAddTaskListIndex);
                                continue;
                            }
                            else
                            {
                                // When the stale row and its files are deleted, the task stays in
                                // the list and is inserted below. Only a failed delete removes it
                                // with a FAILED result.
                                if (!deleteTransferTask(taskExist, true))
                                {
                                    listResult.add(TransferTaskCommon.RESULT_ADD.FAILED);
                                    listTasksAdd.remove(nAddTaskListIndex);
                                }
                                continue;
                            }
                        } else {
                            listResult.add(TransferTaskCommon.RESULT_ADD.EXIST);
                            listTasksAdd.remove(nAddTaskListIndex);
                            continue;
                        }
                    }
                }
                // Sorts by strMd5, then by account, so tasks with equal keys end up next to each
                // other for the pass that follows.
                Collections.sort(listTasksAdd,new Comparator<TransferTaskCommon.TransferTask>() {
                    @Override public int compare(TransferTaskCommon.TransferTask lhs,
                            TransferTaskCommon.TransferTask rhs) {
                        int nTmp    = lhs.strMd5.compareTo(rhs.strMd5);
                        if (nTmp == 0) nTmp = AlgoString.compare(lhs.strAccount,rhs.strAccount,false);
                        return nTmp;
                    }
                });
                int nNeedAddSize = listTasksAdd.size();
                // Replaces the first of each equal neighbouring pair with null, which keeps the
                // size and indices stable. Three copies A, A, A become null, null, A, so only the
                // last copy stays.
                for (int i = 0; i < nNeedAddSize; i++) {
                    if (i < nNeedAddSize - 1) {
                        TransferTaskCommon.TransferTask taskFround = listTasksAdd.get(i);
                        TransferTaskCommon.TransferTask taskBehind = listTasksAdd.get(i + 1);
                        if (AlgoString.isEqual(taskFround.strMd5, taskBehind.strMd5) && AlgoString.isEqual(taskFround.strAccount,taskBehind.strAccount)) {
                            listTasksAdd.remove(i);
                            listTasksAdd.add(i,null);
                        }
                    }
                }
                // Removes the null placeholders backwards so that removals do not shift entries
                // still to be checked.
                for (int i = nNeedAddSize-1 ; i>= 0 ; i--)
                {
                    if (listTasksAdd.get(i) == null)
                    {
                        listTasksAdd.remove(i);
                    }
                }
                int nFactAddSize = listTasksAdd.size();
                // One bulk insert. All remaining tasks get SUCCESS, or all of them get FAILED.
                if (dbTransfer.addTransferTask(listTasksAdd)) {
                    for (int i = 0; i < nFactAddSize; i++) {
                        listResult.add(TransferTaskCommon.RESULT_ADD.SUCCESS);
                        TransferTaskCommon.TransferTask task = listTasksAdd.get(i);
                        globalTaskState.lTotalSize += task.state.lTotallSize;
                        // Transferred bytes are added as well, since tasks built from legacy files
                        // can already carry progress.
                        globalTaskState.lTransferedSize += task.state.lTransferedSize;
                        outsideGolbalCallBackCountChange(true, listTasksAdd.get(i));
                        outsideGolbalCallBackProgressChange(task);
                    }
                } else {
                    for (int i = 0; i < nFactAddSize; i++) {
                        listResult.add(TransferTaskCommon.RESULT_ADD.FAILED);
                    }
                }

            } catch (Exception e) {
                // On an exception the whole result becomes null, even for tasks inserted before
                // the failure. The finally block still records the statistic and releases the
                // lock.
                Lg.e(e);
                listResult = null;
            } finally {
                // Records the backup method in lower case, the number of tasks submitted and the
                // elapsed GetSystemRunTime difference.
                getLCC().GetStatDriver().record("msg","download",String.format("\"downloadtype=\"%s\" count=\"%d\" usetime=\"%d\"",getLCC().GetShareDv().getBRMethod().toString().toLowerCase(),nSizeAdd,Util.GetSystemRunTime()-lBeginTime));
                lock_Transfer.unlock();
            }
        } while (false);

        return listResult;
    }

    /**
     * Removes one task row and, if bDeleteFile is set, its destination files and display file. It
     * returns false when not initialized, when the stop fails or when the database delete fails.
     * Totals are then recomputed from the database, and a progress callback with a null task is
     * sent.
     */
    public boolean deleteTransferTask(
            TransferTaskCommon.TransferTask task, boolean bDeleteFile)
    {
        boolean lRet                            = false;
        do {
            if (!m_bIsInitialized) {
                lRet                            = false;
                break;
            }

            lock_Transfer.lock();
            try
            {
                // A task that is not finished is stopped first, so that no thread writes to the
                // row or the temp file while they are being deleted.
                if (!isTaskScucessed(task))
                {
                    if (!stopTransferTask(task))
                    {
                        break;
                    }
                }

                if (!dbTransfer.deleteTransferTask(task, true))
                    break;
                if (bDeleteFile)
                {
                    ArrayListEx<TransferTaskCommon.TransferInfo> listInfo = task.getMainTransferInfos();
                    for (TransferTaskCommon.TransferInfo info : listInfo) {
                        File file;
                        // Finished tasks keep their data under the final name. Any other state
                        // still has it under the name with ".temp" appended.
                        if (task.state.workState == TransferTaskCommon.TYPE_STATE.SCUESS) {
                            file = new File(info.strDstPath + info.strDstName);
                        } else {
                            file = new File(info.strDstPath + info.strDstName + ".temp");
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    TransferTaskCommon.TransferInfo infoDisplay = task.getDisplayInfo();
                    if (infoDisplay != null) {
                        // The display file sits in strDstPath under the digest text followed by
                        // strDstName.
                        File file = new File(infoDisplay.strDstPath + infoDisplay.pfsmd5.toString() + infoDisplay.strDstName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                // Totals are rebuilt from the database rather than reduced by this task's sizes.
                long[] lSizes = getSumSize();
                globalTaskState.lTotalSize     = lSizes[0];
                globalTaskState.lTransferedSize = lSizes[1];
                outsideGolbalCallBackProgressChange(null);
            } finally {
                lock_Transfer.unlock();
            }

            lRet = true;
        } while (false);

        return lRet;
    }

    /**
     * Deletes a list of tasks. Unfinished tasks are stopped, their rows deleted and their temp and
     * display files removed. Finished tasks lose only their rows; their downloaded files stay. A
     * failing step returns false, and earlier steps are not undone.
     */
    public boolean deleteTransferTasks(ArrayListEx<TransferTaskCommon.TransferTask> listTasks)
    {
        boolean lRet                            = false;
        do {
            if (!m_bIsInitialized) {
                lRet                            = false;
                break;
            }
            lock_Transfer.lock();

            try
            {
                ArrayListEx<TransferTaskCommon.TransferTask> listSucceed = new ArrayListEx<TransferTaskCommon.TransferTask>();
                ArrayListEx<TransferTaskCommon.TransferTask> listUnSucceed = new ArrayListEx<TransferTaskCommon.TransferTask>();
                for (int i = 0; i < listTasks.size(); i++) {
                    if (isTaskScucessed(listTasks.get(i)))
                    {
                        listSucceed.add(listTasks.get(i));
                    }
                    else
                    {
                        listUnSucceed.add(listTasks.get(i));
                    }
                }

                // STOP is written before the threads are joined and again after. A thread that is
                // still running between the two writes can store its own state, and the second
                // write puts STOP back.
                if (!updateTransfersState(listUnSucceed, TransferTaskCommon.TYPE_STATE.STOP))
                    break;
                for (int i = 0; i < listUnSucceed.size(); i++) {
                    TransferTaskCommon.TransferTask task = listUnSucceed.get(i);
                    TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                    if (thread != null) {
                        if (thread.isAlive()) {
                            thread.setStop(true);
                            thread.interrupt();
                            thread.Join();
                        }
                        mapTransferThread.remove(task.strTransferTaskId);
                    }
                }

                if (!updateTransfersState(listUnSucceed, TransferTaskCommon.TYPE_STATE.STOP))
                    break;
                for (TransferTaskCommon.TransferTask task : listUnSucceed) {
                    // Because workState is set to STOP here, the file loop below always takes the
                    // ".temp" branch for these tasks.
                    task.state.workState = TransferTaskCommon.TYPE_STATE.STOP;
                    outSideListenerCallBack(task);
                }

                if (!dbTransfer.deleteTransferTask(listUnSucceed))
                    break;
                for (TransferTaskCommon.TransferTask task : listUnSucceed) {
                    ArrayListEx<TransferTaskCommon.TransferInfo> listInfo = task.getMainTransferInfos();
                    for (TransferTaskCommon.TransferInfo info : listInfo) {
                        File file;
                        if (task.state.workState == TransferTaskCommon.TYPE_STATE.SCUESS) {
                            file = new File(info.strDstPath + info.strDstName);
                        } else {
                            file = new File(info.strDstPath + info.strDstName + ".temp");
                        }
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    TransferTaskCommon.TransferInfo infoDisplay = task.getDisplayInfo();
                    if (infoDisplay != null) {
                        File file = new File(infoDisplay.strDstPath + infoDisplay.pfsmd5.toString() + infoDisplay.strDstName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }

                // Rows of finished tasks are deleted without touching their files.
                if (!dbTransfer.deleteTransferTask(listSucceed))
                    break;
                // A decrease is reported for every task in the input, finished or not.
                for (TransferTaskCommon.TransferTask task : listTasks) {
                    outsideGolbalCallBackCountChange(false, task);
                }

                long[] lSizes                        = getSumSize();
                globalTaskState.lTotalSize             = lSizes[0];
                globalTaskState.lTransferedSize         = lSizes[1];
                outsideGolbalCallBackProgressChange(null);
            } finally {
                lock_Transfer.unlock();
            }

            lRet                                = true;
        } while (false);

        return lRet;
    }

    /**
     * Stops and joins the thread of each task, writes STOP for all of them in one update and
     * notifies listeners. It returns false when not initialized or when the state update fails;
     * the threads stay stopped either way.
     */
    public boolean stopTransferTasks(ArrayListEx<TransferTaskCommon.TransferTask> listTasks)
    {
        boolean bRet                            = false;
        do {
            if (!m_bIsInitialized) {
                break;
            }

            lock_Transfer.lock();
            try
            {
                for (TransferTaskCommon.TransferTask task : listTasks) {
                    TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                    if (thread != null) {
                        if (thread.isAlive()) {
                            thread.setStop(true);
                            thread.interrupt();
                            thread.Join();
                        }
                        mapTransferThread.remove(task.strTransferTaskId);
                    }
                }

                if (!updateTransfersState(listTasks, TransferTaskCommon.TYPE_STATE.STOP))
                    break;
                for (TransferTaskCommon.TransferTask task : listTasks) {
                    task.state.workState = TransferTaskCommon.TYPE_STATE.STOP;
                    outSideListenerCallBack(task);
                }
            } finally {
                lock_Transfer.unlock();
            }

            bRet                                = true;
        } while (false);

        return bRet;
    }

    /**
     * Stops and joins the task's thread, then stores STOP. It returns true whenever the driver is
     * initialized, even when the database write fails; in that case listeners are not told.
     */
    public boolean stopTransferTask(TransferTaskCommon.TransferTask task)
    {
        boolean bRet                            = true;
        do {
            if (!m_bIsInitialized) {
                bRet                            = false;
                break;
            }

            lock_Transfer.lock();
            try
            {
                TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                if (thread != null)
                {
                    if (thread.isAlive()) {
                        thread.setStop(true);
                        thread.interrupt();
                        thread.Join();
                    }
                    mapTransferThread.remove(task.strTransferTaskId);
                }
                task.state.workState = TransferTaskCommon.TYPE_STATE.STOP;
                if (updateTransfer(task))
                    outSideListenerCallBack(task);
            } finally {
                lock_Transfer.unlock();
            }
        } while (false);

        return bRet;
    }

    /**
     * Same as stopTransferTask, but it leaves the task in WAIT. getCanStarNextTask does not
     * exclude WAIT, so the worker can pick the task up again. Listeners are notified whether or
     * not the database write succeeds.
     */
    public boolean waitTransferTask(TransferTaskCommon.TransferTask task)
    {
        boolean lRet                            = true;
        do {
            if (!m_bIsInitialized) {
                lRet                            = false;
                break;
            }

            lock_Transfer.lock();
            try
            {
                TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                if (thread != null)
                {
                    if (thread.isAlive())
                    {
                        thread.setStop(true);
                        thread.interrupt();
                        thread.Join();
                    }

                    mapTransferThread.remove(task.strTransferTaskId);
                }

                task.state.workState = TransferTaskCommon.TYPE_STATE.WAIT;
                updateTransfer(task);
                outSideListenerCallBack(task);
            } finally {
                lock_Transfer.unlock();
            }
        } while (false);

        return lRet;
    }

    /**
     * List form of waitTransferTask. All states are written in one update, and listeners are
     * notified only when that update succeeds.
     */
    public boolean waitTransferTasks(ArrayListEx<TransferTaskCommon.TransferTask> listTasks)
    {
        boolean bRet                            = false;
        do {
            if (!m_bIsInitialized) {
                break;
            }

            lock_Transfer.lock();
            try
            {
                for (TransferTaskCommon.TransferTask task : listTasks) {
                    TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                    if (thread != null) {
                        if (thread.isAlive()) {
                            thread.setStop(true);
                            thread.interrupt();
                            thread.Join();
                        }
                        mapTransferThread.remove(task.strTransferTaskId);
                    }
                }

                if (!updateTransfersState(listTasks, TransferTaskCommon.TYPE_STATE.WAIT))
                    break;

                for (TransferTaskCommon.TransferTask task : listTasks) {
                    task.state.workState = TransferTaskCommon.TYPE_STATE.WAIT;
                    outSideListenerCallBack(task);
                }
            } finally {
                lock_Transfer.unlock();
            }

            bRet                                = true;
        } while (false);

        return bRet;
    }

    /**
     * Replaces any thread of this task with a new TransferThread and starts it. It returns false
     * only when not initialized.
     */
    public boolean starTransferTask(TransferTaskCommon.TransferTask task)
    {
        boolean bRet                            = true;

        do {
            if (!m_bIsInitialized) {
                bRet                            = false;
                break;
            }

            lock_Transfer.lock();
            try
            {
                TransferThread thread = mapTransferThread.get(task.strTransferTaskId);
                if (thread != null) {
                    if (thread.isAlive()) {
                        thread.setStop(true);
                        thread.interrupt();
                        thread.Join();
                    }
                    mapTransferThread.remove(task.strTransferTaskId);
                }
                // Each thread gets its own TaskCondition, so stopping an old thread through
                // setStop cannot stop the new one.
                TransferThread threadStar   = new TransferThread(task,
                        new TaskCondition(task.method));

                // PREPARE is stored before the thread starts, so canStartNextWorkCount counts the
                // task right away and the worker does not start a second task. The thread stores
                // PREPARE again when run begins.
                task.state.workState        = TransferTaskCommon.TYPE_STATE.PREPARE;
                updateTransfer(task);
                outSideListenerCallBack(task);
                // The thread is put into the map before it starts, so a stop request during
                // startup still finds it.
                mapTransferThread.put(task.strTransferTaskId, threadStar);
                threadStar.start();
            } finally {
                lock_Transfer.unlock();
            }

            bRet                                = true;

        } while (false);

        return bRet;
    }

    /**
     * Synchronized on the driver, the same monitor that outSideListenerCallBack holds. A listener
     * list is therefore never changed while it is being dispatched.
     */
    public synchronized void addTransferTaskListener(TransferTaskCommon.TransferTask task, TransferTaskListener listener)
    {
        do {
            if (!m_bIsInitialized) {
                break;
            }

            ArrayListEx<TransferTaskListener> listTaskListener = mapOutSideListener.get(task.strTransferTaskId);
            if (listTaskListener == null) {
                listTaskListener            = new ArrayListEx<TransferTaskListener>();
                mapOutSideListener.put(task.strTransferTaskId, listTaskListener);
                listTaskListener.add(listener);
            } else {
                int nSize = listTaskListener.size();
                // Removes any listener with the same class name, scanning backwards so removal
                // does not skip entries, then appends the new one.
                for (int i = nSize - 1; i >= 0; i--) {
                    if (listTaskListener.get(i).strClassName.equals(listener.strClassName)) {
                        listTaskListener.remove(i);
                    }
                }
                listTaskListener.add(listener);
            }
        } while (false);
    }

    /**
     * Removes every listener of the task whose strClassName matches. Does nothing when the task
     * has no listener list.
     */
    public synchronized void removeTransferTaskListener(TransferTaskCommon.TransferTask task, String strClassName)
    {
        do {
            if (!m_bIsInitialized) {
                break;
            }

            ArrayListEx<TransferTaskListener> listTaskListener = mapOutSideListener.get(task.strTransferTaskId);
            if (listTaskListener != null) {
                int nSize = listTaskListener.size();
                for (int i = nSize - 1; i >= 0; i--) {
                    if (listTaskListener.get(i).strClassName.equals(strClassName)) {
                        listTaskListener.remove(i);
                    }
                }
            }
        } while (false);
    }

    /**
     * Returns the tasks of the signed-in account plus all non-cloud tasks, ordered by the
     * creation-time column. Returns null when not initialized.
     */
    public ArrayListEx<TransferTaskCommon.TransferTask> getTransferTasksByTime()
    {
        ArrayListEx<TransferTaskCommon.TransferTask> listTasks = null;
        do
        {
            if (!m_bIsInitialized)
            {
                break;
            }

            // sqlValue doubles single quotes so that the account text stays inside its quoted
            // literal.
            String strWhereSelection = String.format("%s = '%s' or %s != '%s'"
                    ,TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(getAccountName())
                    ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger());
            listTasks = dbTransfer.queryTransferTasks(strWhereSelection,null,TransferDataBase.ROWNAME.TASK_NUM_CREATE_TIME);
        } while (false);

        return listTasks;
    }

    /**
     * Builds one of four filters. Cloud tasks always need a matching account. bIncludeLocal adds
     * every non-cloud task. Clearing bIncludeSucceed drops rows whose state is SCUESS. For
     * example, with (false, false) the filter keeps only the account's unfinished cloud tasks.
     */
    public ArrayListEx<TransferTaskCommon.TransferTask> getTransferTasksByAccount(String strAccountName,boolean bIncludeLocal, boolean bIncludeSucceed)
    {
        ArrayListEx<TransferTaskCommon.TransferTask> listTasks = null;
        do
        {
            if (!m_bIsInitialized) {
                break;
            }
            String strSqlWhere = null;
            if (bIncludeSucceed)
            {
                if (!bIncludeLocal)
                {
                    strSqlWhere = String.format("%s = '%s' and %s = '%s'",TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger());
                }
                else
                {
                    strSqlWhere = String.format("(%s = '%s' and %s = '%s') or %s != '%s'"
                            ,TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger()
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger());
                }
            }
            else
            {
                if (!bIncludeLocal)
                {
                    strSqlWhere = String.format("%s = '%s' and %s = '%s' and %s !='%s'",TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger()
                            ,TransferDataBase.ROWNAME.TASK_NUM_STATE,""+TransferTaskCommon.TYPE_STATE.SCUESS.getValue());
                }
                else
                {
                    strSqlWhere = String.format("((%s = '%s' and %s = '%s') or %s != '%s') and %s !='%s'"
                            ,TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger()
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+Common.BAK_METHOD.CLOUD.toInteger()
                            ,TransferDataBase.ROWNAME.TASK_NUM_STATE,""+TransferTaskCommon.TYPE_STATE.SCUESS.getValue());
                }
            }
            listTasks = dbTransfer.queryTransferTasks(strSqlWhere,null,TransferDataBase.ROWNAME.TASK_NUM_CREATE_TIME);
        } while (false);

        return listTasks;
    }

    /**
     * For the cloud method the filter also requires the account. For any other method only the
     * method column is compared, so strAccountName may be null there. Clearing bIncludeSucceed
     * drops SCUESS rows.
     */
    public ArrayListEx<TransferTaskCommon.TransferTask> getTransferTasksByMethod(String strAccountName,int method , boolean bqueryChild,boolean bIncludeSucceed)
    {
        ArrayListEx<TransferTaskCommon.TransferTask> listTasks = null;
        do
        {
            if (!m_bIsInitialized) {
                break;
            }
            String strSqlWhere = null;
            if (bIncludeSucceed)
            {

                if (method == Common.BAK_METHOD.CLOUD.toInteger())
                {
                   strSqlWhere = String.format("%s = '%s' and %s = '%s'",TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+method);
                }
                else
                {
                    strSqlWhere = String.format(" %s = '%s'",TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+method);
                }

            } else
            {
                if (method == Common.BAK_METHOD.CLOUD.toInteger())
                {
                    strSqlWhere = String.format("%s = '%s' and %s = '%s' and %s !='%s'",TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,sqlValue(strAccountName)
                            ,TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+method
                            ,TransferDataBase.ROWNAME.TASK_NUM_STATE,""+TransferTaskCommon.TYPE_STATE.SCUESS.getValue());
                }
                else
                {
                    strSqlWhere = String.format(" %s = '%s'  and %s !='%s' ",TransferDataBase.ROWNAME.TASK_NUM_METHOD,""+method
                            ,TransferDataBase.ROWNAME.TASK_NUM_STATE,""+TransferTaskCommon.TYPE_STATE.SCUESS.getValue());
                }
            }
            listTasks = dbTransfer.queryTransferTasks(strSqlWhere,null,TransferDataBase.ROWNAME.TASK_NUM_CREATE_TIME);
        } while (false);

        return listTasks;
    }

    /**
     * Receives driver-wide events: task count changes, progress, and state changes of individual
     * tasks. Each call gets its own clone of globalTaskState. The task argument is null after a
     * total is recomputed.
     */
    public abstract static class GlobalTransferTaskListener {
        public String strClassName;

        public GlobalTransferTaskListener(String srtClassName)
        {
            strClassName = srtClassName;
        }

        public abstract void taskCountChange
                (boolean bIncrease, TransferTaskCommon.TransferTask infoTask, GlobalTaskState state);
        public abstract void taskProcessChange
                (TransferTaskCommon.TransferTask infoTask, GlobalTaskState state);
        public abstract void taskStateChange
                (TransferTaskCommon.TransferTask infoTask, GlobalTaskState state);
    }

    /**
     * Per-task listener. outSideListenerCallBack calls exactly one method per state change:
     * PREPARE goes to Begin, ING to Update, FAILED to Failed, STOP to Stop, WAIT to Wait and
     * SCUESS to Succeed.
     */
    public abstract static class TransferTaskListener {
        public String strClassName;
        public TransferTaskListener(String srtClassName) {
            strClassName = srtClassName;
        }

        public abstract void transferTaskUpdate(TransferTaskCommon.TransferTask infoTask);
        public abstract void transferTaskFailed(TransferTaskCommon.TransferTask infoTask);
        public abstract void transferTaskBegin(TransferTaskCommon.TransferTask infoTask);
        public abstract void transferTaskWait(TransferTaskCommon.TransferTask infoTask);
        public abstract void transferTaskStop(TransferTaskCommon.TransferTask infoTask);
        public abstract void transferTaskSucceed(TransferTaskCommon.TransferTask infoTask);
    }

    /**
     * Pair of byte totals: bytes to transfer and bytes already transferred, across the tasks in
     * scope.
     */
    public static class GlobalTaskState implements Cloneable
    {
        public long lTotalSize                  = 0;
        public long lTransferedSize             = 0;

        /**
         * The shallow copy of the two long fields gives each listener a snapshot that later
         * changes do not alter. The class implements Cloneable, so the catch branch does not run
         * for this class.
         */
        @Override
        protected Object clone()
        {
            GlobalTaskState state = null;
            try
            {
                state = (GlobalTaskState) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                Lg.e(e);
                state = null;
            }
            return state;
        }
    }

    /**
     * Reacts to logic-center events. PFS_DELETE deletes tasks. Sign-out and auto sign-in pause the
     * old account's running threads. Sign-in records the account and recomputes totals.
     */
    public class LogicFunctionWorkCallBackImpl implements LogicControlCenter.LogicFunctionWorkCallBack {
        @Override public boolean WorkRequest(Common.LOGIC_FUNCTION eFunction, Object param)
        {
            ShareDriver sd = getLCC().GetShareDv();
            UserSharedPrefs userSharedPrefs = getLCC().getUserSharedPerfs();
            boolean bRet = true;

            switch (eFunction)
            {
                case PFS_DELETE:
                {
                    // In cloud mode this deletes every task of the signed-in account, finished
                    // tasks and local tasks included. In any other mode it deletes every task of
                    // the current method, regardless of account.
                    if (Common.BAK_METHOD.CLOUD == sd.getBRMethod()) {
                        ArrayListEx<TransferTaskCommon.TransferTask> listEx = getTransferTasksByAccount(userSharedPrefs.getAccount(),true,true);
                        if (!deleteTransferTasks(listEx))
                            bRet = false;
                    }
                    else {
                        ArrayListEx<TransferTaskCommon.TransferTask> listEx = getTransferTasksByMethod(null,sd.getBRMethod().toInteger(),true,true);
                        if (!deleteTransferTasks(listEx))
                            bRet = false;
                    }
                } break;

                default:
                    break;
            }
            return bRet;
        }

        @Override public void WorkPreStart(Common.LOGIC_FUNCTION eFunction, Object result)
        {
            switch (eFunction)
            {
                case SIGN_OUT:
                case AUTO_SIGN_IN:
                {
                    // The remembered account is cleared before the running threads of the old
                    // account are paused. The queries read the account from the preferences: a
                    // first sign-in stores it only after WorkEnd.
                    String strtmp = strAccountName;
                    strAccountName = null;
                    ArrayListEx<TransferTaskCommon.TransferTask> listEx = new ArrayListEx<>();
                    Iterator<Map.Entry<String, TransferThread>> iter = mapTransferThread.entrySet().iterator();
                    while (iter.hasNext())
                    {
                        Map.Entry<String, TransferThread> entry = iter.next();
                        String key = entry.getKey();
                        TransferThread thread = entry.getValue();
                        // Only threads that are still alive and whose task belongs to the previous
                        // account are collected. Nothing is collected when no account was
                        // remembered.
                        if (strtmp != null && thread.isAlive() && AlgoString.isEqual(strtmp,thread.m_transferTask.strAccount))
                            listEx.add(thread.m_transferTask);
                    }
                    // The paused tasks go to WAIT, so the worker can restart them once their
                    // account is in scope again.
                    waitTransferTasks(listEx);
                    long[] lSizes = getSumSize();
                    globalTaskState.lTotalSize     = lSizes[0];
                    globalTaskState.lTransferedSize = lSizes[1];
                    outsideGolbalCallBackProgressChange(null);
                } break;

                default:
                    break;
            }
        }

        @Override public void WorkEnd(Common.LOGIC_FUNCTION eFunction, Object result)
        {
            switch (eFunction)
            {
                case SIGN_IN:
                case AUTO_SIGN_IN:
                {
                    // Records the new account, then rebuilds the totals for the new scope and
                    // sends them to global listeners.
                    strAccountName = getLCC().getUserSharedPerfs().getAccount();
                    long[] lSizes = getSumSize();
                    globalTaskState.lTotalSize     = lSizes[0];
                    globalTaskState.lTransferedSize = lSizes[1];
                    outsideGolbalCallBackProgressChange(null);
                } break;

                default:
                    break;
            }
        }
    }

    /**
     * Per-thread gate. bStop ends work once setStop is called. waitToContinue blocks until the
     * network check allows the transfer.
     */
    static class TaskCondition
    {
        boolean                                 bStop       = false;
        Common.BAK_METHOD                       m_method;
        LogicControlCenter                      lcc;

        public TaskCondition(Common.BAK_METHOD method)
        {
            m_method                            = method;
            lcc                                 = AppMain.GetApplication().getLCC();
        }

        /**
         * Returns true at once for LOCAL and PC transfers. For other methods it checks every 2000
         * ms and returns true once the check with THREE_STATE_BOOL.TRUE passes. It returns false
         * when ThreadEx.Sleep returns false.
         */
        public boolean waitToContinue()
        {
            boolean bRet                        = false;
            while (!bRet)
            {
                // no network check for local and PC transfers
                if (m_method == Common.BAK_METHOD.LOCAL || m_method == Common.BAK_METHOD.PC)
                {
                    bRet                        = true;
                    break;
                }
                if (!Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.INVALID))
                {
                    bRet                        = false;
                }
                else
                {
                    if (Util.checkNetworkConnection(lcc.GetContext(), Common.THREE_STATE_BOOL.TRUE))
                        return true;
                    if (lcc.getUserSharedPerfs().getOnlyWiFiBackupRestore())
                        bRet                    = false;
                }
                if (!ThreadEx.Sleep(2000))
                {
                    bRet                        = false;
                    break;
                }
            }
            return bRet;
        }

        /**
         * Becomes false once setStop(true) runs. The copy loop tests it before every buffer.
         */
        public boolean keepWorking()
        {
            return !bStop;
        }
    }

    /**
     * Copies each main TransferInfo of one task into its destination, one after another. Each file
     * is written to a ".temp" file that is resumed on the next start. The thread returns after the
     * first failed file without marking the task finished.
     */
    private class TransferThread extends ThreadEx
    {
        private TransferTaskCommon.TransferTask m_transferTask;
        private TaskCondition                   m_condition;
        /**
         * Set by interrupt. A stop or wait request interrupts the thread, and this flag keeps the
         * failure path from storing FAILED over the STOP or WAIT state that the caller writes.
         */
        private boolean                         bInterrputed = false;
        public TransferThread(TransferTaskCommon.TransferTask task, TaskCondition condition)
        {
            super(TransferThread.class.getName());
            m_transferTask                      = task;
            m_condition                         = condition;
        }

        public void setStop(boolean b)
        {
            m_condition.bStop                   = b;
        }
        
        @Override public void interrupt()
        {
            bInterrputed                        = true;
            super.interrupt();    
        }
        
        @Override
        public void run()
        {
            super.run();

            // Marks the task as starting. Listeners hear of it only if the database update
            // succeeds; this pattern repeats throughout run.
            m_transferTask.state.workState      = TransferTaskCommon.TYPE_STATE.PREPARE;
            if(updateTransfer(m_transferTask))
                outSideListenerCallBack(m_transferTask);

            ArrayListEx<TransferTaskCommon.TransferInfo> listEx = m_transferTask.getMainTransferInfos();
            for (TransferTaskCommon.TransferInfo transferInfo : listEx) {

                // If the final file already exists and its digest, decrypted with the key when
                // there is one, matches pfsmd5, this info is counted as complete and skipped. This
                // is what happens when a finished file survives a reset.
                AlgoMD5 md5 = getMd5InPFS(transferInfo.strDstPath + transferInfo.strDstName,
                                          transferInfo.btKey,
                                          transferInfo.type_file);
                if (md5 != null && md5.compareTo(transferInfo.pfsmd5) == 0)
                {
                    // The progress delta is added to the task and to the global total. For
                    // example, with 3,000 of 10,000 bytes recorded, 7,000 is added to both.
                    long lTmp                                   = transferInfo.state.lTransferedSize;
                    transferInfo.state.lTransferedSize          = transferInfo.state.lTotallSize;
                    m_transferTask.state.lTransferedSize        += (transferInfo.state.lTransferedSize - lTmp);
                    globalTaskState.lTransferedSize             += (transferInfo.state.lTransferedSize - lTmp);
                    m_transferTask.state.workState              = TransferTaskCommon.TYPE_STATE.ING;

                    if(updateTransfer(m_transferTask))
                        outSideListenerCallBack(m_transferTask);
                    continue;
                }

                AS                                  asDst                       = null;
                ASSession                           asSessionDst                = null;
                ASFile                              fileDst                     = null;
                AS                                  asSrc                       = null;
                ASSession                           asSessionSrc                = null;
                ASFile                              fileSrc                     = null;

                boolean                             bException                   = false;
                Common.BAK_METHOD method = transferInfo.method;
                do
                {
                    // Waits for the network before any session is opened. A failure here counts as
                    // an error for this info.
                    if (!m_condition.waitToContinue()) {
                        bException                      = true;
                        break;
                    }
                    {
                        asDst                       = new AS();
                        ASDesc                      asDescDst = new ASDesc();
                        asDescDst.reset();
                        if (!asDst.initialize(asDescDst)) {
                            bException              = true;
                            break;
                        }
                        // Prepare destination session
                        {
                            // A missing destination directory defaults to Common.TRANSFER_PATH,
                            // and the info keeps that value.
                            if( transferInfo.strDstPath == null )
                                transferInfo.strDstPath = Common.TRANSFER_PATH;
                            if( !Util.MakeSureExistPath(transferInfo.strDstPath) ) // engine would not make sure the existence
                            {
                                bException                          = true;
                                break;
                            }

                            ASSessionDesc sessionDescDst = new ASSessionDesc();

                            // The destination is always a local session rooted at strDstPath.
                            sessionDescDst.method       = ASSessionDesc.METHOD.LOCAL;
                            sessionDescDst.strRootPath  = transferInfo.strDstPath;

                            asSessionDst                = asDst.createSession(sessionDescDst);
                            if (asSessionDst == null || !asSessionDst.begin()) {
                                bException              = true;
                                break;
                            }

                        }
                    }

                    asSrc                           = new AS();
                    ASDesc                          asDescSrc = new ASDesc();
                    asDescSrc.reset();
                    if (!asSrc.initialize(asDescSrc)) {
                        bException                  = true;
                        break;
                    }
                    // Prepare source session
                    {
                        ASSessionDesc               sessionDescSrc = new ASSessionDesc();

                        // Maps the backup method to a session type. PHONE and PC both use a PC
                        // session, and PC and SERVER parse strAddr into the server address. Any
                        // other method leaves the session description's default.
                        switch (method) {
                            case CLOUD: {
                                sessionDescSrc.method = ASSessionDesc.METHOD.CLOUD;
                            }
                            break;
                            case PHONE:
                            case PC:{
                                sessionDescSrc.method = ASSessionDesc.METHOD.PC;
                                sessionDescSrc.serveraddr.fromString(transferInfo.strAddr);
                            }
                            break;
                            case LOCAL:{
                                sessionDescSrc.method       = ASSessionDesc.METHOD.LOCAL;
                            }
                            break;
                            case SERVER: {
                                sessionDescSrc.method = ASSessionDesc.METHOD.SERVER;
                                sessionDescSrc.serveraddr.fromString(transferInfo.strAddr);
                            }
                            break;
                            default:
                                break;
                        }
                        sessionDescSrc.strRootPath      = transferInfo.strSrcRootPath;

                        asSessionSrc                    = asSrc.createSession(sessionDescSrc);
                        if (asSessionSrc == null) {
                            bException                  = true;
                            break;
                        }
                        if (!asSessionSrc.begin(false)) {
                            bException                  = true;
                            break;
                        }
                    }

                    // Ends this info without marking an error when stopped, or when waitToContinue
                    // returns false. Files are then released and the loop moves on to the next
                    // info.
                    if (!m_condition.keepWorking() || !m_condition.waitToContinue()) {
                        break;
                    }
                    // Prepare source file
                    {
                        ASFileDesc                  fileDescSrc     = new ASFileDesc();
                        fileDescSrc.strFileName     = transferInfo.strSrcName;
                        fileDescSrc.fr.bRead        = true;
                        fileDescSrc.fr.bWrite       = false;
                        fileDescSrc.bShare          = (transferInfo.btKey == null);
                        fileSrc                     = asSessionSrc.open(fileDescSrc);
                        if (fileSrc == null) {
                            bException              = true;
                            break;
                        }
                    }

                    // Prepare destination file
                    String                          strTmpDesFile = transferInfo.strDstName + ".temp";

                    {
                        ASFileDesc                  fileDescDst = new ASFileDesc();
                        fileDescDst.strFileName     = strTmpDesFile;
                        fileDescDst.fr.bRead        = true;
                        fileDescDst.fr.bWrite       = true;
                        // Opens the temp file read-write. Its current size is the progress that
                        // actually reached the disk.
                        fileDst                     = asSessionDst.open(fileDescDst);
                        if (fileDst == null) {
                            bException              = true;
                            break;
                        }
                    }

                    long                            lDstSize = fileDst.getSize();

                    // Compares the stored progress with the temp file size. Equal values resume
                    // directly. Stored nonzero and file nonzero but different marks a conflict.
                    // Stored nonzero with an empty file restarts from zero. Stored zero with a
                    // nonzero file means the name is taken, so a fresh name is chosen.
                    if (transferInfo.state.lTransferedSize != lDstSize) {
                        if (transferInfo.state.lTransferedSize != 0 ) {

                            // Stored progress and the temp file disagree while both are nonzero.
                            // Progress is reset to zero and FAILED is stored before the failure
                            // path runs.
                            if (lDstSize != 0 ) {
                                long lTmp                                           = transferInfo.state.lTransferedSize;
                                transferInfo.state.lTransferedSize                  = 0;
                                m_transferTask.state.lTransferedSize                += (transferInfo.state.lTransferedSize - lTmp);
                                globalTaskState.lTransferedSize                     += (transferInfo.state.lTransferedSize - lTmp);
                                m_transferTask.state.workState                      = TransferTaskCommon.TYPE_STATE.FAILED;

                                if(updateTransfer(m_transferTask))
                                    outSideListenerCallBack(m_transferTask);
                                bException                  = true;
                                break;
                            }
                            else
                            {
                                // The temp file is empty, so stored progress drops to zero and the
                                // copy restarts from the beginning.
                                long lTmp                                           = transferInfo.state.lTransferedSize;
                                transferInfo.state.lTransferedSize                  = lDstSize;
                                m_transferTask.state.lTransferedSize                += (transferInfo.state.lTransferedSize - lTmp);
                                globalTaskState.lTransferedSize                     += (transferInfo.state.lTransferedSize - lTmp);
                                m_transferTask.state.workState                      = TransferTaskCommon.TYPE_STATE.ING;

                                if(updateTransfer(m_transferTask))
                                    outSideListenerCallBack(m_transferTask);
                            }
                        }
                        else {
                            // A non-empty temp file does not belong to this fresh transfer. For
                            // example, "a.jpg" with an existing "a.jpg.temp" becomes "a(1).jpg",
                            // written through "a(1).jpg.temp".
                            transferInfo.strDstName         = genFileName(transferInfo.strDstName, asSessionDst);
                            strTmpDesFile                   = transferInfo.strDstName + ".temp";

                            fileDst.close();
                            ASFileDesc fileDescDst = new ASFileDesc();
                            fileDescDst.strFileName = strTmpDesFile;
                            fileDescDst.fr.bRead = true;
                            fileDescDst.fr.bWrite = true;
                            fileDst = asSessionDst.open(fileDescDst);
                            if (fileDst == null) {
                                bException          = true;
                                break;
                            }
                            lDstSize = fileDst.getSize();

                            long lTmp                                               = transferInfo.state.lTransferedSize;
                            transferInfo.state.lTransferedSize                      = lDstSize;
                            m_transferTask.state.lTransferedSize                    += (transferInfo.state.lTransferedSize - lTmp);
                            globalTaskState.lTransferedSize                         += (transferInfo.state.lTransferedSize - lTmp);
                            m_transferTask.state.workState                          = TransferTaskCommon.TYPE_STATE.ING;

                            if(updateTransfer(m_transferTask))
                                outSideListenerCallBack(m_transferTask);
                        }
                    }

                    // A size of -1 from getSize means the size could not be read, so this info
                    // fails.
                    if (lDstSize == -1 ) {
                        bException                                              = true;
                        break;
                    }

                    if (m_condition.keepWorking() && m_condition.waitToContinue())
                    {
                        int nBufferSize = 0;
                        // Uses 1024 * 1600 = 1,638,400-byte buffers unless the file type is marked
                        // in TransferTaskCommon.BLOCK, which gets 1024 * 128 = 131,072 bytes. For
                        // BLOCK types the cipher is reset after each read, so the buffer size
                        // affects the decrypted output.
                        if (!TransferTaskCommon.BLOCK[transferInfo.type_file.getValue()])
                        {
                            nBufferSize         = 1024 * 1600;
                        }
                        else
                        {
                            nBufferSize         = 1024 * 128;
                        }

                        BakRC4Crypter           rc4 = null;
                        // When resuming an encrypted file, the bytes already written are read
                        // again and run through rc4, and the output is thrown away. This moves the
                        // cipher state to the resume offset, with the same per-buffer resets for
                        // BLOCK types.
                        if (transferInfo.btKey != null) {
                            rc4                 = new BakRC4Crypter();
                            Util.BuildCrypter(rc4, transferInfo.btKey);
                            if (lDstSize != 0)
                            {
                                byte[]          buffer = new byte[nBufferSize];
                                long            lReadSize;
                                long            lReadBytes;
                                while (true)
                                {
                                    lReadSize                   = nBufferSize;
                                    lReadBytes                  = fileDst.read(buffer, 0, lReadSize);
                                    if (lReadBytes <= 0) {
                                        break;
                                    }
                                    rc4.Update(buffer, buffer, (int)lReadBytes);
                                    if (TransferTaskCommon.BLOCK[transferInfo.type_file.getValue()])
                                    {
                                        rc4.Reset();
                                    }
                                }
                            }
                        }

                        // Both files are positioned past the bytes already copied, relative to
                        // their own offsets. For example, lOffsetSrc 4,096 with 1,000 bytes on
                        // disk seeks the source to 5,096.
                        if (!fileSrc.seek(transferInfo.lOffsetSrc + lDstSize, ASFile.SEEK_TYPE.BEGIN)) {
                            bException              = true;
                            break;
                        }
                        if (!fileDst.seek(transferInfo.lOffsetDst + lDstSize, ASFile.SEEK_TYPE.BEGIN)) {
                            bException              = true;
                            break;
                        }

                        // Prepare buffer
                        long                        lReadSize;
                        long                        lReadBytes;
                        // Bytes still to copy for this info. For example, lSizeTrusfer 10,000 with
                        // 3,000 transferred leaves 7,000, which one 131,072-byte buffer reads at
                        // once.
                        long                        lRemain = transferInfo.lSizeTrusfer - transferInfo.state.lTransferedSize;
                        byte[]                      buffer  = new byte[nBufferSize];

                        // Each round reads at most one buffer and never past lRemain, so the copy
                        // stops exactly at lSizeTrusfer.
                        while (m_condition.keepWorking() && m_condition.waitToContinue() && lRemain != 0) {
                            if( lRemain > nBufferSize )
                                lReadSize               = nBufferSize;
                            else
                                lReadSize               = (int)lRemain;
                            lReadBytes                  = fileSrc.read(buffer, 0, lReadSize);
                            // A zero-length read before the expected size ends the copy as a
                            // failure, so the short temp file is not renamed to the final name.
                            if (lReadBytes == 0) {
                                bException              = true;
                                break;
                            }
                            if (lReadBytes == -1) {
                                bException              = true;
                                break;
                            }

                            // Decrypt data
                            if (rc4 != null) {
                                rc4.Update(buffer, buffer, (int)lReadBytes);
                                if (TransferTaskCommon.BLOCK[transferInfo.type_file.getValue()])
                                    rc4.Reset();
                            }
                            // A short write counts as a failure. The bytes of that round are not
                            // added to progress.
                            if (fileDst.write(buffer, 0, lReadBytes) != lReadBytes) {
                                bException                  = true;
                                break;
                            }

                            lDstSize                        += lReadBytes;
                            lRemain                         -= lReadBytes;

                            // Progress is stored after every buffer, so a crash loses at most the
                            // last round. For example, a step from 3,000 to 4,500 bytes adds 1,500
                            // to the task total and to the global total.
                            long lTmp                       = transferInfo.state.lTransferedSize;
                            transferInfo.state.lTransferedSize                  = lDstSize;
                            m_transferTask.state.lTransferedSize                += (transferInfo.state.lTransferedSize - lTmp);
                            globalTaskState.lTransferedSize                     += (transferInfo.state.lTransferedSize - lTmp);
                            m_transferTask.state.workState                      = TransferTaskCommon.TYPE_STATE.ING;
                            if(updateTransfer(m_transferTask))
                                outSideListenerCallBack(m_transferTask);
                        }

                        if (!fileDst.flush()) {
                            bException              = true;
                        }
                        // A stop request leaves the temp file in place for a later resume and
                        // skips the rename.
                        if (bException || !m_condition.keepWorking()) {
                            break;
                        }

                        AtomicBoolean bExist = new AtomicBoolean(false);
                        // An existing final file is never overwritten. A free name is chosen
                        // first, and a failed existence check fails this info.
                        if (!asSessionDst.existFile(transferInfo.strDstName, bExist)) {
                            bException              = true;
                            break;
                        }
                        if (bExist.get()) {
                            transferInfo.strDstName = genFileName(transferInfo.strDstName, asSessionDst);
                        }

                        if (!asSessionDst.moveFile(strTmpDesFile, transferInfo.strDstName, true)) {
                            bException              = true;
                            break;
                        }
                        // The delta is normally zero here. The write stores the task after the
                        // rename.
                        long lTmp                   = transferInfo.state.lTransferedSize;
                        transferInfo.state.lTransferedSize              = lDstSize;
                        m_transferTask.state.lTransferedSize            += (transferInfo.state.lTransferedSize - lTmp);
                        globalTaskState.lTransferedSize                 += (transferInfo.state.lTransferedSize - lTmp);

                        m_transferTask.state.workState                  = TransferTaskCommon.TYPE_STATE.ING;
                        if(updateTransfer(m_transferTask))
                            outSideListenerCallBack(m_transferTask);
                    }
                } while (false);
                // On a failure that was not caused by interrupt, progress is reset to the temp
                // file's size after a flush. If the size cannot be read it becomes 0; if the flush
                // fails, the stored value stays. The difference is applied to the task and global
                // totals, and the task is marked FAILED.
                if (bException && !bInterrputed )
                {
                    long lTmpInfo                           = transferInfo.state.lTransferedSize;
                    if (fileDst != null)
                    {
                        if (fileDst.flush())
                        {
                            long lSize                      = fileDst.getSize();
                            if (lSize != -1)
                            {
                                transferInfo.state.lTransferedSize = lSize;
                            }
                            else
                            {
                                transferInfo.state.lTransferedSize = 0;
                            }
                        }
                        
                    }
                    m_transferTask.state.lTransferedSize    += (transferInfo.state.lTransferedSize - lTmpInfo);
                    globalTaskState.lTransferedSize        += (transferInfo.state.lTransferedSize - lTmpInfo);
                    m_transferTask.state.workState          = TransferTaskCommon.TYPE_STATE.FAILED;
                    if(updateTransfer(m_transferTask))
                        outSideListenerCallBack(m_transferTask);
                }
                // Files, sessions and storage objects are released on every path, including
                // success, stop and failure.
                if (fileDst != null) {
                    fileDst.close();
                }
                if (asSessionDst != null) {
                    asSessionDst.release();
                }
                if (asDst != null) {
                    asDst.release();
                }
                if (fileSrc != null) {
                    fileSrc.close();
                }
                if (asSessionSrc != null) {
                    asSessionSrc.release();
                }
                if (asSrc != null) {
                    asSrc.release();
                }
                // After a failed info the remaining infos are skipped and the task is not marked
                // finished.
                if (bException)
                {
                    return;
                }
            }

            do
            {
                // The task counts as finished only when every byte of every main info is accounted
                // for and no stop was requested. A stopped task keeps its stored state.
                if (m_transferTask.state.lTransferedSize != m_transferTask.state.lTotallSize || !m_condition.keepWorking())
                {
                    break;
                }
                m_transferTask.state.workState                      = TransferTaskCommon.TYPE_STATE.SCUESS;
                m_transferTask.lCommpleteTime = System.currentTimeMillis();
                if(updateTransfer(m_transferTask))
                    outSideListenerCallBack(m_transferTask);
            } while (false);
        }

        /**
         * Returns the first name the session reports as absent, its ".temp" too: the given name,
         * then "a(1).jpg", "a(2).jpg" for "a.jpg", or "a(1)" without a dot. A failed existence
         * query is treated as "does not exist". The loop also ends if i overflows to a negative value.
         */
        public String genFileName(String strFileName, ASSession                       asSession) {
            String                          strDstName = strFileName;

            String                          strFormat;
            int nIndex = strDstName.lastIndexOf(".");
            if (nIndex != -1) {
                strFormat = strDstName.substring(0, nIndex) + "(%d)" + strDstName.substring(nIndex);
            }
            else {
                strFormat = strDstName + "(%d)";
            }
            for (int i = 1; i > -1; i++) {
                AtomicBoolean abExist = new AtomicBoolean();
                boolean bExist = asSession.existFile(strDstName, abExist);
                if (bExist) {
                    bExist = abExist.get();
                }
                // A name whose ".temp" file exists also counts as taken, so two transfers never
                // share a temp file.
                if (!bExist && asSession.existFile(strDstName + ".temp", abExist)) {
                    bExist = abExist.get();
                }
                if (!bExist)
                    break;
                // make sure file name is not existed
                strDstName = String.format(strFormat, i);

            }
            return strDstName;
        }
    }

    /**
     * Notifies the task's listeners of its current workState, then sends progress and state
     * changes to the global listeners. The driver's monitor is held throughout.
     */
    private synchronized void outSideListenerCallBack(TransferTaskCommon.TransferTask infoTask)
    {
        ArrayListEx<TransferTaskListener> listListenerOutSide = mapOutSideListener.get(infoTask.strTransferTaskId);
        if (listListenerOutSide != null)
        {
            for (TransferTaskListener listener : listListenerOutSide)
            {
                switch (infoTask.state.workState)
                {
                    case PREPARE:
                        listener.transferTaskBegin(infoTask);
                        break;
                    case FAILED:
                        listener.transferTaskFailed(infoTask);
                        break;
                    case ING:
                        listener.transferTaskUpdate(infoTask);
                        break;
                    case SCUESS:
                        listener.transferTaskSucceed(infoTask);
                        // onSucceed runs once for each listener registered for the task, and not
                        // at all when the task has none.
                        infoTask.onSucceed();
                        break;
                    case STOP:
                        listener.transferTaskStop(infoTask);
                        break;
                    case WAIT:
                        listener.transferTaskWait(infoTask);
                        break;
                    default:
                        break;
                }
            }
        }
        outsideGolbalCallBackProgressChange(infoTask);
        outsideGolbalCallBacStateChange(infoTask);
        // A PC task that ends FAILED is deleted with its files, judged by the method of its first
        // main info, so a failed PC download does not stay in the queue.
        if (infoTask.state.workState == TransferTaskCommon.TYPE_STATE.FAILED
                && infoTask.getMainTransferInfos().get(0).method == Common.BAK_METHOD.PC)
        {
            deleteTransferTask(infoTask, true);
        }
    }
    
    /**
     * Builds an unsaved task with a new UUID. The total size is the sum of the main infos'
     * lSizeTrusfer. strMd5 is a digest of the main file digests in list order, followed by the
     * display digest. Returns null for file types other than IMAGE, MUSIC, VIDEO and APP.
     */
    public static TransferTaskCommon.TransferTask obtainTransferTask(
            String strAcc,
            TransferTaskCommon.TYPE_FILE type_file,
            Common.BAK_METHOD method,
            String strName,
            ArrayListEx<TransferTaskCommon.TransferInfo> listMain,
            TransferTaskCommon.TransferInfo infoDisplay)
    {
        TransferTaskCommon.TransferTask trasferTask = null;
        do
        {
            switch (type_file)
            {
                case IMAGE:
                {
                    trasferTask = new TransferTaskCommon.TransferImageTask();
                }
                break;
                case MUSIC:
                case VIDEO:
                {
                    trasferTask = new TransferTaskCommon.TransferAVTask();
                }
                break;
                case APP:
                {
                    trasferTask = new TransferTaskCommon.TransferAppTask();
                }
                break;    
                default:
                    break;
            }
            if (trasferTask == null)
            { trasferTask = null; break; }
            trasferTask.strTransferTaskId       = UUID.randomUUID().toString();
            trasferTask.strAccount              = strAcc;
            trasferTask.fileType                = type_file;
            trasferTask.strName                 = strName;
            trasferTask.state                   = new TransferTaskCommon.TransferTaskSate();
            trasferTask.lCreateTime             = System.currentTimeMillis();
            trasferTask.listMain                = new ArrayListEx<TransferTaskCommon.TransferInfo>();
            trasferTask.method                  = method;

            // Equal file lists in the same order give equal strMd5 values, which is how
            // addTransferTask and addTransferTasks recognise duplicates. Changing the order
            // changes the key.
            AlgoMD5 md5 = new AlgoMD5();
            for (TransferTaskCommon.TransferInfo info : listMain)
            {
                trasferTask.listMain.add(info);
                AlgoMD5 md5Tmp                  = info.pfsmd5;
                byte[] btMd5 = md5Tmp.getResult();
                md5.update(btMd5, 0, btMd5.length);
                // Two infos of 100 and 250 bytes give lTotallSize 350. The display info is hashed
                // but its size is not counted.
                trasferTask.state.lTotallSize   += info.lSizeTrusfer;
            }
            trasferTask.displayInfo             = infoDisplay;
            if (infoDisplay != null)
            {
                AlgoMD5 md5Tmp                  = infoDisplay.pfsmd5;
                byte[] btMd5                    = md5Tmp.getResult();
                md5.update(btMd5, 0, btMd5.length);
            }
            trasferTask.strMd5                  = md5.toString();
        } while (false);

        return trasferTask;
    }

    /**
     * Builds one TransferInfo with a new UUID from the given source, destination, size, offset,
     * digest, key and address. Returns null when transferInfo.check() rejects the result.
     */
    public static TransferTaskCommon.TransferInfo obtainTransfer(String strFileName,
            String strDstName,
            String strRootPath,
            long   lSizeTransfer,
            long   loffset,
            TransferTaskCommon.TYPE_LOAD type_load,
            Common.BAK_METHOD method,
            TransferTaskCommon.TYPE_FILE type_file,
            String strDstPath,
            AlgoMD5 md5,
            byte[] btKey,
            String strAdr)
    {
        TransferTaskCommon.TransferInfo transferInfo = null;
        do {
            transferInfo                        = new TransferTaskCommon.TransferInfo();
            transferInfo.strTransferId          = UUID.randomUUID().toString();
            transferInfo.strSrcName             = strFileName;
            transferInfo.strDstName             = strDstName;
            transferInfo.strSrcRootPath         = strRootPath;
            transferInfo.lSizeTrusfer           = lSizeTransfer;
            transferInfo.lOffsetSrc             = loffset;
            transferInfo.type_load              = type_load;
            transferInfo.method                 = method;
            transferInfo.type_file              = type_file;
            transferInfo.strDstPath             = strDstPath;
            transferInfo.pfsmd5                 = md5;
            transferInfo.setKey(btKey);
            transferInfo.strAddr                = strAdr;

            if (!transferInfo.check())
            {transferInfo = null;}
        } while (false);

        return transferInfo;
    }

    /**
     * Returns the task's listener whose strClassName equals strName, or null when there is none or
     * when not initialized.
     */
    public synchronized TransferTaskListener getListenerByName(TransferTaskCommon.TransferTask task,String strName)
    {
        TransferTaskListener listener = null;
        do
        {
            if (!m_bIsInitialized) {
                break;
            }
            ArrayListEx<TransferTaskListener> listListenerOutSide = mapOutSideListener.get(task.strTransferTaskId);

            if (listListenerOutSide != null) {
                for (int i = 0; i < listListenerOutSide.size(); i++) {
                    listener        = listListenerOutSide.get(i);
                    if (listener.strClassName.equals(strName))
                    {
                        return listener;
                    }
                }
            }
            listener = null;
        } while(false);

        return listener;
    }

    /**
     * Registers or replaces the global listener stored under its strClassName. Does nothing while
     * not initialized.
     */
    public synchronized void addGolbalListener(GlobalTransferTaskListener listener)
    {
        do
        {
            if (!m_bIsInitialized) {
                break;
            }
            mapGolbalListener.put(listener.strClassName,listener);
        } while(false);
    }

    public synchronized void removeGolbalListener(String strName)
    {
        do
        {
            if (!m_bIsInitialized) {
                break;
            }
            mapGolbalListener.remove(strName);

        } while(false);
    }

    /**
     * Sends each global listener its own clone of the totals, so a listener cannot change the
     * shared state.
     */
    private synchronized void outsideGolbalCallBackCountChange(boolean bIncrease,TransferTaskCommon.TransferTask infoTask)
    {
        Set<Map.Entry<String, GlobalTransferTaskListener>> set =mapGolbalListener.entrySet();
        Iterator<Map.Entry<String, GlobalTransferTaskListener>> it = set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, GlobalTransferTaskListener> entry = it.next();
            entry.getValue().taskCountChange(bIncrease, infoTask, (GlobalTaskState)globalTaskState.clone());
        }
    }

    private synchronized void outsideGolbalCallBackProgressChange(TransferTaskCommon.TransferTask infoTask)
    {
        Set<Map.Entry<String, GlobalTransferTaskListener>> set =mapGolbalListener.entrySet();
        Iterator<Map.Entry<String, GlobalTransferTaskListener>> it = set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, GlobalTransferTaskListener> entry = it.next();
            entry.getValue().taskProcessChange(infoTask,(GlobalTaskState)globalTaskState.clone());
        }
    }

    private synchronized void outsideGolbalCallBacStateChange(TransferTaskCommon.TransferTask infoTask)
    {
        Set<Map.Entry<String, GlobalTransferTaskListener>> set =mapGolbalListener.entrySet();
        Iterator<Map.Entry<String, GlobalTransferTaskListener>> it = set.iterator();
        while(it.hasNext())
        {
            Map.Entry<String, GlobalTransferTaskListener> entry = it.next();
            entry.getValue().taskStateChange(infoTask, (GlobalTaskState) globalTaskState.clone());
        }
    }

    /**
     * True only when initialized and the task's state is SCUESS. A null state counts as not
     * finished.
     */
    public boolean isTaskScucessed(TransferTaskCommon.TransferTask task )
    {
        boolean bRet                            = false;
        do
        {
            if (!m_bIsInitialized)
            {
                break;
            }
            bRet                                = true;
            if (task.state == null || task.state.workState != TransferTaskCommon.TYPE_STATE.SCUESS)
            {
                bRet                            = false;
                break;
            }
        } while (false);

        return bRet;
    }

    /**
     * Picks the next task to start. A RESET row in scope wins first. Otherwise it takes the row
     * with the earliest creation time among rows in scope whose state is none of SCUESS, FAILED,
     * STOP and ING. Returns null when nothing qualifies or the query fails.
     */
    public TransferTaskCommon.TransferTask getCanStarNextTask()
    {
        TransferTaskCommon.TransferTask task    = null;
        Cursor                                  cursorException = null;
        Cursor                                  cursorNormal = null;
        SQLiteDatabase db = null;
        lock_Transfer.lock();
        // The lock is held across both queries and released in finally, including on the early
        // returns.
        db                                      = dbTransfer.dbHepler.getReadableDatabase();
        try {
            // RESET rows are tasks that were interrupted by a restart. They are resumed before
            // waiting tasks, whatever their age.
            String strSqlException              = String.format(
                    "select * from %s where %s = '%s' and ((%s = '%s') or (%s != '%s'))",
                    "transfertask", TransferDataBase.ROWNAME.TASK_NUM_STATE,
                    "" + TransferTaskCommon.TYPE_STATE.RESET.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,
                    sqlValue(getAccountName()),
                    TransferDataBase.ROWNAME.TASK_NUM_METHOD,
                    "" + Common.BAK_METHOD.CLOUD.toInteger());
            cursorException                     = db.rawQuery(strSqlException, null);
            if (cursorException != null && cursorException.moveToNext())
            {
                return dbTransfer.getTaskFromCursor(cursorException,true);
            }
            // The inner query finds the minimum creation time under the same filter as the outer
            // one. When several rows share that time, the first row returned is used.
            String strSql                       = "select * from %s where %s = (select min(%s)  from %s where %s !='%s' and %s !='%s' and %s !='%s' and %s !='%s' and ((%s = '%s') or (%s != '%s'))) and %s !='%s' and %s !='%s' and %s !='%s' and %s !='%s'and ((%s = '%s') or (%s != '%s'))";
            strSql                              = String.format(strSql,
                    "transfertask", TransferDataBase.ROWNAME.TASK_NUM_CREATE_TIME,TransferDataBase.ROWNAME.TASK_NUM_CREATE_TIME,
                    "transfertask",
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.SCUESS.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.FAILED.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.STOP.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.ING.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT, sqlValue(getAccountName()),
                    TransferDataBase.ROWNAME.TASK_NUM_METHOD, ""+Common.BAK_METHOD.CLOUD.toInteger(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.SCUESS.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.FAILED.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.STOP.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_STATE, ""+ TransferTaskCommon.TYPE_STATE.ING.getValue(),
                    TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT, sqlValue(getAccountName()),
                    TransferDataBase.ROWNAME.TASK_NUM_METHOD, ""+Common.BAK_METHOD.CLOUD.toInteger());
            cursorNormal                        = db.rawQuery(strSql, null);
            if (cursorNormal == null || !cursorNormal.moveToNext())
            {
                return task;
            }

            task = dbTransfer.getTaskFromCursor(cursorNormal, true);

        } catch (Exception e)
        {
            Lg.e(e);
        } finally {
            if (cursorException != null)
            {
                cursorException.close();
            }
            if (cursorNormal != null)
                cursorNormal.close();
            lock_Transfer.unlock();
        }

        return task;
    }

    /**
     * Worker loop. It imports legacy files and publishes totals once, then every 2000 ms starts at
     * most one task while a slot is free. The loop ends when bNeedTry is cleared or ThreadEx.Sleep
     * returns false.
     */
    class ThreadWork extends ThreadEx{
        boolean bNeedTry                        = true;
        public ThreadWork(String strThreadName)
        {
            super(strThreadName);
        }

        @Override
        public void run() {
            super.run();
            OldTansfer oldTansfer = new OldTansfer();
            oldTansfer.update();

            long[] lSizes                        = getSumSize();
            globalTaskState.lTotalSize             = lSizes[0];
            globalTaskState.lTransferedSize         = lSizes[1];
            outsideGolbalCallBackProgressChange(null);

            while (bNeedTry){
                // Asks for a free slot before picking a task, so that with nAllowTask at 1 the
                // worker starts nothing while any task is PREPARE or ING.
                if (canStartNextWorkCount() > 0 ) {
                    TransferTaskCommon.TransferTask task = getCanStarNextTask();
                    if (task != null)
                        starTransferTask(task);
                }
                if (!ThreadEx.Sleep(2000))
                {
                    break;
                }
            }
        }
    }

    /**
     * Returns how many more tasks may start: nAllowTask minus the PREPARE and ING rows in scope,
     * never below zero. For example, with nAllowTask 1 this gives 1 when nothing runs and 0
     * otherwise.
     */
    public int canStartNextWorkCount()
    {
        int nRemain                             = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        lock_Transfer.lock();
        db                                      = dbTransfer.dbHepler.getReadableDatabase();
        try {
            do {
                String sql                          = String.format(
                        "select %s from %s where (%s = '%s' or  %s = '%s')and ((%s = '%s') or (%s != '%s'))",
                        TransferDataBase.ROWNAME.TASK_NUM_INFO_ID,
                        "transfertask",
                        TransferDataBase.ROWNAME.TASK_NUM_STATE, "" + TransferTaskCommon.TYPE_STATE.PREPARE.getValue(),
                        TransferDataBase.ROWNAME.TASK_NUM_STATE, "" + TransferTaskCommon.TYPE_STATE.ING.getValue(),
                        TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,
                        sqlValue(getAccountName()),
                        TransferDataBase.ROWNAME.TASK_NUM_METHOD,
                        "" + Common.BAK_METHOD.CLOUD.toInteger());
                cursor                              = db.rawQuery(sql, null);
                if (cursor == null)
                    break;
                if (cursor.getCount() >= nAllowTask)
                {
                    break;
                }
                nRemain  = nAllowTask - cursor.getCount();
            } while (false);
        } finally {
            if (cursor != null)
                cursor.close();
            lock_Transfer.unlock();
        }

        return nRemain;
    }

    /**
     * Imports the legacy transfer format into the database. Standalone ".td" files hold
     * TransferInfo records, and ".task" files hold tasks with embedded child infos.
     */
    class OldTansfer {
        /**
         * Loads legacy infos and tasks and merges them, converts them to the new task classes and
         * inserts them. The legacy files are deleted when there was nothing to import or the
         * insert returned a result list. It always returns true.
         */
        public boolean update()
        {
            ArrayListEx<TransferInfoOld> listTransferInfos = getTransferInfos();
            TreeMapEx<String, TransferInfoOld> mapTransferInfos = new TreeMapEx<String, TransferInfoOld>();
            int nCount = listTransferInfos.size();
            for (int i = 0; i < nCount; i++) {
                TransferInfoOld info = listTransferInfos.get(i);
                // As in initialize, an interrupted legacy transfer becomes RESET so that it is
                // resumed first.
                if (info.state.workState == TransferTaskCommon.TYPE_STATE.ING || info.state.workState ==TransferTaskCommon.TYPE_STATE.PREPARE) {
                    info.state.workState = TransferTaskCommon.TYPE_STATE.RESET;
                }
                mapTransferInfos.put(info.strTransferId, info);
            }
            ArrayListEx<TransferTaskOld> listTransferTasks = getTransferTasks();
            int nTasksSize = listTransferTasks.size();
            for (int i = nTasksSize - 1; i >= 0; i--) {
                TransferTaskOld task = listTransferTasks.get(i);
                // A task with any child missing from the ".td" files is dropped whole. The break
                // stops the inner loop right after removal, so the removed index is not used
                // again.
                for (int j = task.listTransferChilds.size() - 1; j >= 0; j--) {
                    TransferInfoOld info = mapTransferInfos.get(task.listTransferChilds.get(j).strTransferId);
                    if (info == null) {
                        listTransferTasks.remove(i);
                        break;
                    }
                    // The copy embedded in the task is overwritten by the standalone ".td" record,
                    // which carries the stored progress.
                    task.listTransferChilds.get(j).copyFrom(mapTransferInfos.get(task.listTransferChilds.get(j).strTransferId));
                }
            }
            ArrayListEx<TransferTaskCommon.TransferTask> listNewTransferTask = new ArrayListEx<TransferTaskCommon.TransferTask>();
            nTasksSize = listTransferTasks.size();
            for (int i = 0; i < nTasksSize; i++) {
                TransferTaskCommon.TransferTask taskNew = null;
                TransferTaskOld taskOld = listTransferTasks.get(i);
                // A single child becomes the main info, with no display info.
                if (taskOld.listTransferChilds.size() == 1) {
                    TransferInfoOld infoMainOld = taskOld.listTransferChilds.get(0);
                    switch (infoMainOld.type_file) {
                        case IMAGE: {
                            taskNew = new TransferTaskCommon.TransferImageTask();
                        }
                        break;
                        case MUSIC:
                        case VIDEO:
                        case RINGTONG: {
                            taskNew = new TransferTaskCommon.TransferAVTask();
                        }
                        break;
                        case APP: {
                            taskNew = new TransferTaskCommon.TransferAppTask();
                        }
                        break;
                        default:
                            break;
                    }
                    taskNew.strAccount = null;
                    if (infoMainOld.method == Common.BAK_METHOD.CLOUD) {
                        // For cloud tasks the account is the path segment containing '@', taken
                        // between the nearest slashes around it. For example, "/data/a@b/img"
                        // gives "a@b".
                        int nEmailFlag = infoMainOld.strSrcRootPath.indexOf("@");
                        int nSlashForund = infoMainOld.strSrcRootPath.lastIndexOf("/", nEmailFlag);
                        int nSlashEnd = infoMainOld.strSrcRootPath.indexOf("/", nEmailFlag);
                        taskNew.strAccount = infoMainOld.strSrcRootPath.substring(nSlashForund + 1, nSlashEnd);
                    }
                    taskNew.method = infoMainOld.method;
                    taskNew.fileType = infoMainOld.type_file;
                    taskNew.strTransferTaskId = taskOld.strTransferTaskId;
                    taskNew.strName = infoMainOld.strDstName;
                    taskNew.state.workState = infoMainOld.state.workState;
                    taskNew.lCreateTime = infoMainOld.lCreateTime;
                    taskNew.displayInfo = null;
                    taskNew.strMd5 = infoMainOld.pfsmd5.toString();
                    TransferTaskCommon.TransferInfo infoNew = getNewTransferInfo(infoMainOld);
                    taskNew.listMain.add(infoNew);

                } else {
                    // With two or more children, child 0 becomes the main info and child 1 the
                    // display info. Further children are not imported.
                    TransferInfoOld infoDisplayOld = taskOld.listTransferChilds.get(1);
                    TransferInfoOld infoMainOld = taskOld.listTransferChilds.get(0);
                    switch (infoMainOld.type_file) {
                        case IMAGE: {
                            taskNew = new TransferTaskCommon.TransferImageTask();
                        }
                        break;
                        case MUSIC:
                        case VIDEO:
                        case RINGTONG: {
                            taskNew = new TransferTaskCommon.TransferAVTask();
                        }
                        break;
                        case APP: {
                            taskNew = new TransferTaskCommon.TransferAppTask();
                        }
                        break;
                        default:
                            break;
                    }
                    taskNew.strAccount = null;
                    if (infoMainOld.method == Common.BAK_METHOD.CLOUD) {
                        int nEmailFlag = infoMainOld.strSrcRootPath.indexOf("@");
                        int nSlashForund = infoMainOld.strSrcRootPath.lastIndexOf("/", nEmailFlag);
                        int nSlashEnd = infoMainOld.strSrcRootPath.indexOf("/", nEmailFlag);
                        taskNew.strAccount = infoMainOld.strSrcRootPath.substring(nSlashForund + 1, nSlashEnd);
                    }
                    taskNew.method = infoMainOld.method;
                    taskNew.fileType = infoMainOld.type_file;
                    taskNew.strTransferTaskId = taskOld.strTransferTaskId;
                    taskNew.strName = infoMainOld.strDstName;
                    taskNew.state.workState = infoMainOld.state.workState;
                    taskNew.lCreateTime = infoMainOld.lCreateTime;
                    taskNew.strMd5 = infoMainOld.pfsmd5.toString();
                    taskNew.displayInfo = getNewTransferInfo(infoDisplayOld);
                    TransferTaskCommon.TransferInfo infoNew = getNewTransferInfo(infoMainOld);
                    taskNew.listMain.add(infoNew);
                }
                listNewTransferTask.add(taskNew);
            }
            // A null result from addTransferTasks keeps the legacy files, so the import is tried
            // again on the next start.
            if (listNewTransferTask.size() == 0 || addTransferTasks(listNewTransferTask) != null) {
                File filetransferRoot = new File(Common.TRANSFER_TD_PATH);
                if (filetransferRoot.exists()) {
                    FilenameFilter filetransfernameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Matches any name containing ".td", not only names ending in it.
                            return filename.contains(".td");
                        }
                    };
                    File[] filestransfer = filetransferRoot.listFiles(filetransfernameFilter);
                    for (File file : filestransfer) {
                        file.delete();
                    }
                    FilenameFilter filetransferTasknameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.contains(".task");
                        }
                    };
                    File[] filestransferTask = filetransferRoot.listFiles(filetransferTasknameFilter);
                    for (File file : filestransferTask) {
                        file.delete();
                    }
                }
            }

            return true;
        }

        /**
         * Copies every field the new TransferInfo uses. The digest is copied into the new info's
         * own pfsmd5 object, while btKey shares the same array.
         */
        public TransferTaskCommon.TransferInfo getNewTransferInfo(TransferInfoOld infoMainOld)
        {
            TransferTaskCommon.TransferInfo infoNew = new TransferTaskCommon.TransferInfo();
            infoNew.strTransferId = infoMainOld.strTransferId;
            infoNew.strSrcName = infoMainOld.strSrcName;
            infoNew.strSrcRootPath = infoMainOld.strSrcRootPath;
            infoNew.strDstName = infoMainOld.strDstName;
            infoNew.strDstPath = infoMainOld.strDstPath;
            infoNew.lOffsetSrc = infoMainOld.lOffsetSrc;
            infoNew.lSizeTrusfer = infoMainOld.lSizeTrusfer;
            infoNew.lOffsetDst = infoMainOld.lOffsetDst;
            infoNew.pfsmd5.copyFrom(infoMainOld.pfsmd5);
            infoNew.type_load = infoMainOld.type_load;
            infoNew.method = infoMainOld.method;
            infoNew.type_file = infoMainOld.type_file;
            infoNew.state.lTotallSize = infoMainOld.state.lTotallSize;
            infoNew.state.lTransferedSize = infoMainOld.state.lTransferedSize;
            infoNew.btKey = infoMainOld.btKey;
            infoNew.strAddr = infoMainOld.strAddr;
            return infoNew;
        }

        /**
         * Reads each ".td" file under TRANSFER_TD_PATH as a version int followed by one info
         * record. Files that fail to read are logged and skipped.
         */
        protected ArrayListEx<TransferInfoOld> getTransferInfos()
        {
            ArrayListEx<TransferInfoOld> list = new ArrayListEx<TransferInfoOld>();
            {
                File filetransferRoot = new File(Common.TRANSFER_TD_PATH);
                if (filetransferRoot.exists()) {
                    FilenameFilter filenameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.contains(".td");
                        }
                    };
                    File[] files = filetransferRoot.listFiles(filenameFilter);
                    for (File file : files) {
                        FileInputStream fis = null;
                        BufferedInputStream bis = null;
                        do {
                            try {
                                fis = new FileInputStream(file);
                                bis = new BufferedInputStream(fis);

                                TransferVersionOld version = readTransferVersion(bis);
                                if (version == null)
                                    break;
                                TransferInfoOld infoSummary = null;
                                infoSummary = readTransferInfo(bis,version.nVersion);

                                if (infoSummary == null)
                                    break;
                                list.add(infoSummary);
                            } catch (Exception e) {
                                Lg.e(e);
                            } finally {
                                try {
                                    if (bis != null) bis.close();
                                    if (fis != null) fis.close();
                                } catch (Exception e) {
                                    Lg.e(e);
                                }
                            }
                        } while (false);
                    }
                }
            }

            return list;
        }

        /**
         * Reads the leading version int of a ".task" file. Returns null on an IOException.
         */
        private TransferTaskVersionOld readTransferTaskVersion(InputStream is)
        {
            do {
                try {
                    int nVersion = BinFileHelper.ReadInt(is);

                    TransferTaskVersionOld taskVersion = new TransferTaskVersionOld();
                    taskVersion.nVersion = nVersion;

                    return taskVersion;
                } catch (IOException e) {
                    Lg.e(e);
                }
            } while (false);

            return null;
        }

        private TransferVersionOld readTransferVersion(InputStream is)
        {
            do {
                try {
                    int nVersion = BinFileHelper.ReadInt(is);

                    TransferVersionOld version = new TransferVersionOld();
                    version.nVersion = nVersion;

                    return version;
                } catch (IOException e) {
                    Lg.e(e);
                }
            } while (false);

            return null;
        }

        /**
         * Reads the legacy state in this order: total size, transferred size, last transferred
         * size, then the state code as an int.
         */
        private TransferStateOld readState(InputStream is)
        {
            do
            {
                try
                {
                    TransferStateOld state = new TransferStateOld();
                    state.lTotallSize = BinFileHelper.ReadLong(is);
                    state.lTransferedSize = BinFileHelper.ReadLong(is);
                    state.lLastTransferedSize = BinFileHelper.ReadLong(is);
                    state.workState = TransferTaskCommon.TYPE_STATE.getType(BinFileHelper
                            .ReadInt(is));
                    return state;
                }
                catch (IOException e)
                {
                    Lg.e(e);
                }
            } while (false);

            return null;
        }

        private class TransferStateOld {
            public long lTotallSize;
            public long lTransferedSize            = 0;
            public long lLastTransferedSize        = 0;
            public TransferTaskCommon.TYPE_STATE workState             = TransferTaskCommon.TYPE_STATE.WAIT;
        }

        /**
         * Legacy info record, mirroring the fields of the legacy binary layout.
         */
        private class TransferInfoOld implements Copyable
        {
            public String strTransferId;
            public String strParentId;
            public String strSrcName;
            public String strSrcRootPath;
            public String strDstName;
            public String strDstPath;
            public long   lOffsetSrc;
            public long   lOffsetDst;
            public long   lSizeTrusfer;
            public Common.BAK_METHOD method;
            public TransferTaskCommon.TYPE_LOAD type_load;
            public TransferTaskCommon.TYPE_FILE type_file;
            public AlgoMD5 pfsmd5                  = new AlgoMD5();
            protected long lCreateTime;
            public String strAddr;
            protected byte[] btKey;
            protected TransferStateOld state       = new TransferStateOld();

            /**
             * Copies all fields from another TransferInfoOld. The cast fails for any other
             * Copyable type. The key array is shared, and the digest is copied into this record's
             * own object.
             */
            @Override
            public boolean copyFrom(Copyable src)
            {
                TransferInfoOld infoSrc = (TransferInfoOld)src;
                strTransferId = infoSrc.strTransferId;
                strParentId = infoSrc.strParentId;
                strSrcName = infoSrc.strSrcName;
                strSrcRootPath = infoSrc.strSrcRootPath;
                strDstName = infoSrc.strDstName;
                strDstPath = infoSrc.strDstPath;
                lOffsetSrc = infoSrc.lOffsetSrc;
                lSizeTrusfer = infoSrc.lSizeTrusfer;
                lOffsetDst = infoSrc.lOffsetDst;

                type_load = infoSrc.type_load;
                type_file = infoSrc.type_file;
                method = infoSrc.method;

                lCreateTime    = infoSrc.lCreateTime;
                state.lTransferedSize = infoSrc.state.lTransferedSize;
                state.lLastTransferedSize = infoSrc.state.lLastTransferedSize;
                state.lTotallSize       = infoSrc.state.lTotallSize;
                state.workState         = infoSrc.state.workState;

                pfsmd5.copyFrom(infoSrc.pfsmd5);
                btKey       = infoSrc.btKey;
                strAddr     = infoSrc.strAddr;
                return true;
            }
        }

        private class TransferTaskVersionOld
        {
            int nVersion;
        }

        public class TransferVersionOld
        {
            int nVersion;
        }

        
        /**
         * Reads the digest as a string. A null string leaves a fresh AlgoMD5. Returns null only on
         * an IOException.
         */
        private AlgoMD5 readMD5(InputStream is)
        {
            do
            {
                try
                {
                    AlgoMD5 md5 = new AlgoMD5();
                    String str = BinFileHelper.ReadString(is);
                    if (str != null)
                        md5.fromString(str);
                    return md5;
                }
                catch (IOException e)
                {
                    Lg.e(e);
                }
            } while (false);

            return null;
        }

        /**
         * Reads one legacy info in a fixed field order. The address is present only from version 2
         * on. Returns null on an IOException, and the caller then drops that file or task.
         */
        public TransferInfoOld readTransferInfo(InputStream is, int nVersion)
        {
            do {
                try {
                    TransferInfoOld info = new TransferInfoOld();
                    info.strTransferId      = BinFileHelper.ReadString(is);
                    info.strParentId        = BinFileHelper.ReadString(is);
                    info.strSrcName         = BinFileHelper.ReadString(is);
                    info.strSrcRootPath     = BinFileHelper.ReadString(is);
                    info.strDstName         = BinFileHelper.ReadString(is);
                    info.strDstPath         = BinFileHelper.ReadString(is);
                    info.lOffsetSrc         = BinFileHelper.ReadLong(is);
                    info.lOffsetDst         = BinFileHelper.ReadLong(is);
                    info.lSizeTrusfer       = BinFileHelper.ReadLong(is);
                    // skipped field
                    BinFileHelper.ReadInt(is);
                    info.type_load      = TransferTaskCommon.TYPE_LOAD.getType(BinFileHelper.ReadInt(is));
                    info.type_file      = TransferTaskCommon.TYPE_FILE.getType(BinFileHelper.ReadInt(is));
                    info.method             = Common.BAK_METHOD.fromInteger(BinFileHelper.ReadInt(is));
                    info.lCreateTime        = BinFileHelper.ReadLong(is);
                    info.btKey              = BinFileHelper.ReadBytes(is);

                    info.pfsmd5             = readMD5(is);
                    info.state              = readState(is);

                    if (nVersion >= 2) {
                        info.strAddr        = BinFileHelper.ReadString(is);
                    }

                    return info;
                } catch (IOException e) {
                    Lg.e(e);
                }

            } while (false);

            return null;
        }

        /**
         * Legacy task layout: file type, task id, a count followed by that many main indices, then
         * a count followed by that many infos. One unreadable info discards the whole task.
         */
        private TransferTaskOld readTransferTask(InputStream is, int nVersion)
        {
            do {
                try {
                    TransferTaskOld task = new TransferTaskOld();

                    task.fileType       = TransferTaskCommon.TYPE_FILE.getType(BinFileHelper.ReadInt(is));
                    task.strTransferTaskId = BinFileHelper.ReadString(is);
                    int nMainIndexCount = BinFileHelper.ReadInt(is);
                    for (int i = 0; i < nMainIndexCount; i++) {
                        int nIndex = BinFileHelper.ReadInt(is);
                        task.listMainIndex.add(nIndex);
                    }
                    int nChildCount = BinFileHelper.ReadInt(is);
                    for (int i = 0; i < nChildCount; i++) {
                        TransferInfoOld info = readTransferInfo(is, nVersion);
                        if (info == null)
                            return null;
                        task.listTransferChilds.add(info);
                    }
                    return task;
                } catch (IOException e) {
                    Lg.e(e);
                }

            } while (false);
            return null;
        }

        /**
         * Reads each ".task" file under TRANSFER_TASK_PATH. Files that fail to read are logged and
         * skipped.
         */
        public ArrayListEx<TransferTaskOld> getTransferTasks()
        {
            ArrayListEx<TransferTaskOld> list = new ArrayListEx<TransferTaskOld>();
            {
                File filetransferRoot = new File(Common.TRANSFER_TASK_PATH);
                if (filetransferRoot.exists()) {
                    FilenameFilter filenameFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.contains(".task");
                        }
                    };
                    File[] files = filetransferRoot.listFiles(filenameFilter);
                    for (File file : files) {
                        FileInputStream fis = null;
                        BufferedInputStream bis = null;
                        do {
                            try {
                                fis = new FileInputStream(file);
                                bis = new BufferedInputStream(fis);

                                TransferTaskVersionOld version = readTransferTaskVersion(bis);
                                if (version == null)
                                    break;
                                TransferTaskOld taskSummary = null;
                                taskSummary = readTransferTask(bis,version.nVersion);

                                if (taskSummary == null)
                                    break;
                                list.add(taskSummary);
                            } catch (Exception e) {
                                Lg.e(e);
                            } finally {
                                try {
                                    if (bis != null) bis.close();
                                    if (fis != null) fis.close();
                                } catch (Exception e) {
                                    Lg.e(e);
                                }
                            }
                        } while (false);
                    }
                }
            }
            return list;
        }

        private class TransferTaskOld
        {
            public TransferTaskCommon.TYPE_FILE                    fileType;
            public String                               strTransferTaskId;
            public ArrayListEx<TransferInfoOld>         listTransferChilds      = new ArrayListEx<TransferInfoOld>();
            public ArrayListEx<Integer>                 listMainIndex           = new ArrayListEx<Integer>();
        }
    }

    /**
     * Always returns true, so the two update helpers report only the database result.
     */
    private boolean bUpdateDate()
    {
        return true;
    }

    /**
     * Stores the whole task. Callers notify listeners only when this returns true.
     */
    protected boolean updateTransfer(TransferTaskCommon.TransferTask task)
    {
        boolean nRet = false;
        do {
            nRet        = true;
            if ( !dbTransfer.updateTransferTask(task,true) )
            {
                nRet = false;
            }
        } while (false);
        nRet            = nRet & bUpdateDate();
        return nRet;
    }

    /**
     * Writes one state to all the listed tasks in a single database call.
     */
    protected boolean updateTransfersState(ArrayListEx<TransferTaskCommon.TransferTask> listTask ,TransferTaskCommon.TYPE_STATE type_state)
    {
        boolean nRet = false;
        do {
            nRet        = true;
            if ( !dbTransfer.updateTransferTaskState(listTask,type_state) )
            {
                nRet = false;
            }
        } while (false);
        nRet            = nRet & bUpdateDate();
        return nRet;
    }

    /**
     * Sums the size and transferred-size columns of info rows referenced by any of the three
     * transfer-id columns of tasks in scope. Scope means the signed-in account or a non-cloud
     * method. Returns {0, 0} when there are no such rows.
     */
    protected long[] getSumSize()
    {
        String strSqlOri                        = "select sum(a.%s),sum(a.%s) from %s a where a.%s in (select b.%s from %s b where (b.%s = '%s' or b.%s !='%s' )) or a.%s in (select b.%s from %s b where (b.%s = '%s' or b.%s !='%s' )) or a.%s in (select b.%s from %s b where (b.%s = '%s' or b.%s !='%s' ))";
        strSqlOri                               = String.format(strSqlOri,
                TransferDataBase.ROWNAME.INFO_NUM_SIZE,
                TransferDataBase.ROWNAME.INFO_NUM_TRANSFERED_SIZE,
                "transferinfo",
                TransferDataBase.ROWNAME.INFO_NUM_INFO_ID,
                TransferDataBase.ROWNAME.TASK_NUM_TRANSFERID1,
                "transfertask",
                TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,
                sqlValue(getAccountName()),
                TransferDataBase.ROWNAME.TASK_NUM_METHOD, ""+Common.BAK_METHOD.CLOUD.toInteger(),
                TransferDataBase.ROWNAME.INFO_NUM_INFO_ID,
                TransferDataBase.ROWNAME.TASK_NUM_TRANSFERID2,
                "transfertask",
                TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,
                sqlValue(getAccountName()),
                TransferDataBase.ROWNAME.TASK_NUM_METHOD, ""+Common.BAK_METHOD.CLOUD.toInteger(),
                TransferDataBase.ROWNAME.INFO_NUM_INFO_ID,
                TransferDataBase.ROWNAME.TASK_NUM_TRANSFERID3,
                "transfertask",
                TransferDataBase.ROWNAME.TASK_NUM_ACCOUNT,
                sqlValue(getAccountName()),
                TransferDataBase.ROWNAME.TASK_NUM_METHOD, ""+ Common.BAK_METHOD.CLOUD.toInteger()
                );
        long[]      arrSize                     = {0,0};
        Cursor cursor = null;
        SQLiteDatabase dbRead = dbTransfer.dbRead;
        try {
            cursor = dbRead.rawQuery(strSqlOri, null);
            if (cursor == null)
                return arrSize;
            if (cursor.moveToFirst()) {
                String strSumSize = cursor.getString(0);
                String strSumTransferedSize = cursor.getString(1);
                // SQL sum over zero rows yields NULL, and the {0, 0} defaults are then kept.
                if (strSumSize != null) {
                    arrSize[0] = Long.parseLong(strSumSize);
                    arrSize[1] = Long.parseLong(strSumTransferedSize);
                }
            }
        }   finally {
            if (cursor != null)
                cursor.close();
        }

        return arrSize;
    }

    public boolean updateDataFromSDCard()
    {
        return true;
    }


    /**
     * Returns the digest of the file at fileName, decrypting through rc4 when a key is given, or
     * null when the file does not exist. The BLOCK entry for the file type is passed on to
     * Util.GetFileMD5.
     */
    public AlgoMD5 getMd5InPFS(String fileName,byte[] btKey,TransferTaskCommon.TYPE_FILE type_file) {
        AlgoMD5                                 md5                         = null;
        do {
        File                                    file                        = new File(fileName);
        if( !file.exists() )
            break;

        BakRC4Crypter                              rc4                         = null;

        if( btKey != null )
        {
            rc4                                 = new BakRC4Crypter();
            Util.BuildCrypter(rc4, btKey);
        }

        boolean                                 bIsBlock                    = TransferTaskCommon.BLOCK[type_file.getValue()];

        md5                                     = Util.GetFileMD5(file, rc4, null, bIsBlock, btKey == null);
        } while (false);
        return md5;
    }


    /**
     * Reads the signed-in account from the user preferences on every call, so queries follow the
     * account even before WorkEnd stores it.
     */
    private String  getAccountName()
    {
        return getLCC().getUserSharedPerfs().getAccount();
    }

    // escapes a value for use inside a single-quoted SQL literal
    private static String sqlValue(Object value)
    {
        // For example, "it's" becomes "it''s". A null value becomes the text "null" through string
        // concatenation.
        return ("" + value).replace("'", "''");
    }
}
