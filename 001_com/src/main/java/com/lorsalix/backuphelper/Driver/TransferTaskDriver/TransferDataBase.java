/*
 * Stores backup transfer tasks and the per-file transfer records they point to in a two-table
 * SQLite database on Android. A task row refers to its records only through id strings: up to
 * three main ids (transferID1 to transferID3) and one display id (displayID1). Writes turn objects
 * into ContentValues through the getContentValue overloads, and reads rebuild objects through
 * getTaskFromCursor and getTransferInfoByCursour. Most data methods are synchronized on the
 * instance and share the one read handle and one write handle opened in the constructor. The list
 * methods always run inside a transaction, while the single-task methods open one only when asked,
 * so a caller can group several calls in its own transaction.
 */
package com.lorsalix.backuphelper.Driver.TransferTaskDriver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TYPE_FILE;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TYPE_LOAD;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TYPE_STATE;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferAVTask;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferAppTask;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferImageTask;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferInfo;
import com.lorsalix.backuphelper.Driver.TransferTaskDriver.TransferTaskCommon.TransferTask;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Test.PerformanceUtil;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Wraps one database file that holds two tables: task rows, and transfer records that each
 * describe one file copy, with its offsets, sizes, key blob and server address.
 */
public class TransferDataBase
{
    /**
     * The file name, schema version and the two table names used in every statement below;
     * DBVERSION also selects the branch taken in onCreate.
     */
    protected static final String TRANSFER_DB_NAME  = "transfer.db";
    protected static final int    DBVERSION          = 1;
    protected static final String TASK_TABLENAME     = "transfertask";
    protected static final String TRANSFER_TABLE  = "transferinfo";

    /**
     * Column names for both tables. Both tables share the _id primary key, and both use "md5" and
     * "method", which is harmless because each name is always used with one table at a time.
     */
    static class ROWNAME
    {
        /**
         * An autoincrement row id that nothing in this class reads or writes; rows are always
         * found through the string ids below.
         */
        static String COMMON_NUM_ID_DB              = BaseColumns._ID;

        /**
         * Holds the record's own id string (strTransferId); every update, delete and lookup of a
         * transfer record matches on this column.
         */
        static String INFO_NUM_INFO_ID              = "infoid";
        static String INFO_NUM_SRC_NAME             = "srcFileName";
        static String INFO_NUM_SRC_ROOTPATH         = "srcRootPath";
        static String INFO_NUM_DST_NAME             = "dstFileName";
        static String INFO_NUM_DST_PATH             = "dsrFilePath";
        static String INFO_NUM_OFFSET_SRC           = "srcOffset";
        static String INFO_NUM_SIZE                 = "size";
        static String INFO_NUM_OFFSET_DST           = "dstOffset";
        static String INFO_NUM_MD5                  = "md5";
        static String INFO_NUM_TYPE_LOAD            = "loadType";
        static String INFO_NUM_TYPE_FILE            = "file_type";
        static String INFO_NUM_TRANSFERED_SIZE      = "transferedSize";
        static String INFO_NUM_RC4                  = "rc4";
        static String INFO_NUM_SERVER_ADDR          = "serveraddress";
        static String INFO_NUM_METHOD               = "method";

        /**
         * Holds the task's own id string (strTransferTaskId), not a record id; task updates,
         * deletes and state changes match on this column.
         */
        static String TASK_NUM_INFO_ID              = "taskId";
        static String TASK_NUM_DISPALYID1           = "displayID1";
        static String TASK_NUM_DISPALYID2           = "displayID2";
        /**
         * The prefix of the numbered main-id columns: the code appends 1, 2 or 3 to it, and the
         * schema has no column with this bare name.
         */
        static String TASK_NUM_TRANSFERIDDEFAULT    = "transferID";
        static String TASK_NUM_TRANSFERID1          = "transferID1";
        static String TASK_NUM_TRANSFERID2          = "transferID2";
        static String TASK_NUM_TRANSFERID3          = "transferID3";
        static String TASK_NUM_CREATE_TIME          = "createTime";
        static String TASK_NUM_COMPLETE_TIME        = "completeTime";
        static String TASK_NUM_STATE                = "state";
        static String TASK_NUM_FILE_TYPE            = "task_type";
        static String TASK_NUM_NAME                 = "name";
        static String TASK_NUM_ACCOUNT              = "account";
        static String TASK_NUM_MD5                  = "md5";
        static String TASK_NUM_METHOD                  = "method";

        /**
         * The number of transferIDn columns, and so the most main records a task can reference;
         * read loops run from 1 to this count.
         */
        static int NUM_TASK_MAIN_INFO               = 3;

    }

    /**
     * Creates the schema the first time the database file is opened. It is an inner class, so it
     * reads the outer constants directly.
     */
    class TransferDatabaseHelper extends SQLiteOpenHelper
    {
        public TransferDatabaseHelper(Context context, String name, CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        public TransferDatabaseHelper(Context context, String name, CursorFactory factory, int version, DatabaseErrorHandler errorHandler)
        {
            super(context, name, factory, version, errorHandler);
        }

        /**
         * Runs once, when the database has no schema yet; later opens skip it.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Only version 1 has a branch, so the CREATE statements run only while DBVERSION stays
            // 1.
            switch (DBVERSION)
            {
            case 1:
                {
                    // Task table: times, type, state and method stored as numbers, plus the task
                    // id, name, account, md5, and the display and three main record ids stored as
                    // text.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TASK_TABLENAME + "("
                                 + ROWNAME.COMMON_NUM_ID_DB + " integer primary key autoincrement,"
                                 + ROWNAME.TASK_NUM_CREATE_TIME + " long,"
                                 + ROWNAME.TASK_NUM_COMPLETE_TIME + " long,"
                                 + ROWNAME.TASK_NUM_DISPALYID1 + " varchar,"
                                 + ROWNAME.TASK_NUM_DISPALYID2 + " varchar,"
                                 + ROWNAME.TASK_NUM_FILE_TYPE + " int,"
                                 + ROWNAME.TASK_NUM_INFO_ID + " varchar,"
                                 + ROWNAME.TASK_NUM_NAME + " varchar,"
                                 + ROWNAME.TASK_NUM_STATE + " int,"
                                 + ROWNAME.TASK_NUM_TRANSFERID1 + " varchar,"
                                 + ROWNAME.TASK_NUM_TRANSFERID2 + " varchar,"
                                 + ROWNAME.TASK_NUM_TRANSFERID3 + " varchar,"
                                 + ROWNAME.TASK_NUM_ACCOUNT + " varchar,"
                                 + ROWNAME.TASK_NUM_MD5 + " varchar,"
                                 + ROWNAME.TASK_NUM_METHOD + " int )");

                    // Transfer-record table: names, paths, offsets, sizes, type codes, the server
                    // address and a blob key column. Its columns match the keys written by
                    // getContentValue(TransferInfo) one for one.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + TRANSFER_TABLE + "("
                                 + ROWNAME.COMMON_NUM_ID_DB + " integer primary key autoincrement,"
                                 + ROWNAME.INFO_NUM_DST_NAME + " varchar,"
                                 + ROWNAME.INFO_NUM_DST_PATH + " varchar,"
                                 + ROWNAME.INFO_NUM_INFO_ID + " varchar,"
                                 + ROWNAME.INFO_NUM_MD5 + " varchar,"
                                 + ROWNAME.INFO_NUM_METHOD + " int,"
                                 + ROWNAME.INFO_NUM_OFFSET_DST + " long,"
                                 + ROWNAME.INFO_NUM_OFFSET_SRC + " long,"
                                 + ROWNAME.INFO_NUM_RC4 + " blob,"
                                 + ROWNAME.INFO_NUM_SERVER_ADDR + " varchar,"
                                 + ROWNAME.INFO_NUM_SIZE + " long,"
                                 + ROWNAME.INFO_NUM_SRC_NAME + " varchar,"
                                 + ROWNAME.INFO_NUM_SRC_ROOTPATH + " varchar,"
                                 + ROWNAME.INFO_NUM_TRANSFERED_SIZE + " long,"
                                 + ROWNAME.INFO_NUM_TYPE_FILE + " int,"
                                 + ROWNAME.INFO_NUM_TYPE_LOAD + " int)");
                }
                break;
            }
        }

        /**
         * Left empty, so raising DBVERSION changes no existing table on a device.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
        {
        }
    }
    /**
     * One helper and two handles, opened once in the constructor and shared by every method; no
     * method here closes them.
     */
    TransferDatabaseHelper dbHepler;
    SQLiteDatabase      dbRead;
    SQLiteDatabase      dbWrite;

    /**
     * Opens the database during construction, so creating the schema happens on the caller's
     * thread and a failure to open surfaces here.
     */
    public TransferDataBase(Context context)
    {


        // A null factory means the default cursor factory.
        dbHepler = new TransferDatabaseHelper(context, TRANSFER_DB_NAME, null, DBVERSION);
        dbRead = dbHepler.getReadableDatabase();
        dbWrite = dbHepler.getWritableDatabase();

    }

    /**
     * Does no work and always returns true; the constructor has already opened the database.
     */
    public boolean init()
    {
        return true;
    }

    /**
     * Inserts a task row, then its display record if there is one, then each main record. Any
     * failed insert throws and the method returns false.
     */
    synchronized public boolean addTransferTask(TransferTask task, boolean bTransction)
    {
        boolean bRet = true;
        // With bTransction false, no transaction is opened here, so inserts that already succeeded
        // stay in place when a later one fails, unless the caller's own transaction rolls them
        // back.
        if (bTransction)
            dbWrite.beginTransaction();

        try
        {
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so each result is
            // checked and turned into an exception to reach the catch.
            if (dbWrite.insert(TASK_TABLENAME, null, getContentValue(task)) == -1)
                throw new SQLException();

            if (task.getDisplayInfo() != null)
                if (dbWrite.insert(TRANSFER_TABLE, null, getContentValue(task.getDisplayInfo())) == -1)
                    throw new SQLException();

            // The task row stores the ids of at most three main records, so a task with more main
            // records makes getContentValue name a column the schema lacks, and the first insert
            // fails.
            for (int i = 0; i < task.getMainTransferInfos().size(); i++)
                if (dbWrite.insert(TRANSFER_TABLE, null, getContentValue(task.getMainTransferInfos().get(i))) == -1)
                    throw new SQLException();

            // Marking success is what makes endTransaction commit; when the code jumps to the
            // catch, this is skipped and endTransaction rolls the transaction back.
            if (bTransction)
                dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            // The finally block still runs after this return, so the transaction is always closed.
            return false;
        } finally
        {
            if (bTransction)
                dbWrite.endTransaction();
        }

        return bRet;
    }

    /**
     * The batch form of the insert above, run in a single transaction: one failed insert for any
     * task rolls back every task in the list.
     */
    synchronized public boolean addTransferTask(ArrayListEx<TransferTask> listTransferTasks)
    {

        boolean bRet = true;
        // Always opens its own transaction, so it can be nested inside a caller's transaction but
        // never goes without one.
        dbWrite.beginTransaction();

        try
        {
            // The order per task matches the single form: the task row first, then the display
            // record, then the main records.
            for (TransferTask task : listTransferTasks)
            {

                if (dbWrite.insert(TASK_TABLENAME, null, getContentValue(task)) == -1)
                    throw new SQLException("insert task error");

                if (task.getDisplayInfo() != null)
                    if (dbWrite.insert(TRANSFER_TABLE, null, getContentValue(task.getDisplayInfo())) == -1)
                        throw new SQLException("insert display error");

                for (int i = 0; i < task.getMainTransferInfos().size(); i++)
                {
                    if (dbWrite.insert(TRANSFER_TABLE, null, getContentValue(task.getMainTransferInfos().get(i))) == -1)
                        throw new SQLException("insert mainInfo error");
                }

            }

            // Reached only after every insert in every task has returned a row id other than -1.
            dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            // The messages passed to the SQLException constructor above are dropped here; the
            // caller only sees false.
            return false;
        } finally
        {
            dbWrite.endTransaction();
        }

        return bRet;
    }

    /**
     * Sets one state value on every task in the list, matching on the task id column, with the ids
     * written into IN lists in batches.
     */
    synchronized public boolean updateTransferTaskState(ArrayListEx<TransferTask> tasks, TYPE_STATE type_state)
    {
        boolean bRet = true;
        dbWrite.beginTransaction();

        try
        {

            // Ids are sent in batches of nMaxCount per statement, then the remainder
            int nSize = tasks.size();
            // The batch size caps how many ids go into one statement. For example, 4500 tasks
            // gives nTimes 2 and nRemain 500: two statements of 2000 ids, then one of 500.
            int nMaxCount = 2000;
            int nTimes = nSize / nMaxCount;
            int nRemain = nSize % nMaxCount;
            int i = 0;
            for (i = 0; i < nTimes; i++)
            {
                int nIndexStar = i * nMaxCount;
                StringBuffer strSql = new StringBuffer();
                // The state is written as its integer value, and each id is quoted into the SQL
                // text rather than bound as an argument.
                strSql.append("update " + TASK_TABLENAME + " set " + ROWNAME.TASK_NUM_STATE + "=" + type_state.getValue() + " where " + ROWNAME.TASK_NUM_INFO_ID + " in(");
                int j;
                for (j = 0; j < nMaxCount; j++)
                {
                    strSql.append("\'");
                    strSql.append(tasks.get(nIndexStar + j).strTransferTaskId);
                    strSql.append("\'");
                    // Adds a comma after every id but the last, so for a batch of ids a, b, c the
                    // list reads 'a','b','c'.
                    if (j < nMaxCount - 1)
                        strSql.append(",");
                }
                strSql.append(")");

                // Each full batch is sent as its own statement inside the one transaction opened
                // above.
                dbWrite.execSQL(strSql.toString());
            }

            // The remainder statement is always sent, even when nRemain is 0 (for example with
            // exactly 4000 tasks or an empty list); its id list is then empty.
            StringBuffer strSql = new StringBuffer();
            strSql.append("update " + TASK_TABLENAME + " set " + ROWNAME.TASK_NUM_STATE + "=" + type_state.getValue() + " where " + ROWNAME.TASK_NUM_INFO_ID + " in(");
            // The remainder starts right after the last full batch: with 4500 tasks that is index
            // 4000.
            int nIndexStar = nTimes * nMaxCount;
            for (i = 0; i < nRemain; i++)
            {
                strSql.append("\'");
                strSql.append(tasks.get(nIndexStar + i).strTransferTaskId);
                strSql.append("\'");
                if (i < nRemain - 1)
                    strSql.append(",");
            }
            strSql.append(")");

            // A failure in any of the statements throws, skips setTransactionSuccessful and rolls
            // back every batch.
            dbWrite.execSQL(strSql.toString());

            dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            return false;
        } finally
        {
            dbWrite.endTransaction();
        }

        return bRet;
    }

    /**
     * Rewrites a task row and every record it references from the objects' current fields,
     * matching on their id strings.
     */
    synchronized public boolean updateTransferTask(TransferTask task, boolean bTransction)
    {

        // Starts a timer named updateTransferTaskDB; the finally block below stops the same name.
        PerformanceUtil.getInstences().begin("updateTransferTaskDB");
        if (task == null)
        {
            return false;
        }

        boolean bRet = true;
        if (bTransction)
            dbWrite.beginTransaction();

        try
        {
            ContentValues contentValuesTask = getContentValue(task);
            // The task update must change exactly one row: zero (an unknown id) or more than one
            // (a duplicate id) is treated as failure.
            if (dbWrite.update(TASK_TABLENAME, contentValuesTask, ROWNAME.TASK_NUM_INFO_ID + " = ?", new String[] { task.strTransferTaskId }) != 1)
                throw new SQLException();

            TransferInfo displayInfo = task.getDisplayInfo();
            if (displayInfo != null)
            {
                ContentValues contentValuesDisplay = getContentValue(displayInfo);
                // updateTransferInfo returns true even when zero rows match, so a record id
                // missing from the table is not a failure here.
                if (!updateTransferInfo(displayInfo.strTransferId, contentValuesDisplay))
                    throw new SQLException();
            }

            ArrayListEx<TransferInfo> listEx = task.getMainTransferInfos();
            Iterator<TransferInfo> it = listEx.iterator();
            // The main records are updated in list order; the task row written above already holds
            // their ids in the same order.
            while (it.hasNext())
            {
                TransferInfo info = it.next();
                ContentValues contentValuesInfo = getContentValue(info);
                if (!updateTransferInfo(info.strTransferId, contentValuesInfo))
                    throw new SQLException();
            }

            if (bTransction)
                dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            // Unlike the add and delete methods, this one sets the result and falls through, so
            // the timer is still stopped in the finally block.
            bRet = false;
        } finally
        {
            if (bTransction)
                dbWrite.endTransaction();

            PerformanceUtil.getInstences().end("updateTransferTaskDB");
        }

        return bRet;
    }

    /**
     * Deletes a task row and the records it references; each delete must remove at least one row,
     * or the method returns false.
     */
    synchronized public boolean deleteTransferTask(TransferTask task, boolean bTransction)
    {

        boolean bRet = true;
        if (bTransction)
            dbWrite.beginTransaction();

        try
        {
            // A task id that matches no row counts as failure; with a transaction this undoes
            // nothing yet, since nothing was deleted.
            if (dbWrite.delete(TASK_TABLENAME, ROWNAME.TASK_NUM_INFO_ID + "=?", new String[] { task.strTransferTaskId }) == 0)
            {
                throw new SQLException();
            }

            TransferInfo infoTmp = task.getDisplayInfo();
            // The display record is deleted only when the task has one, and then at least one row
            // must go.
            if (infoTmp != null && dbWrite.delete(TRANSFER_TABLE, ROWNAME.INFO_NUM_INFO_ID + "=?", new String[] { infoTmp.strTransferId }) == 0)
            {
                throw new SQLException();
            }

            ArrayListEx<TransferInfo> listMain = task.getMainTransferInfos();
            // With bTransction true, a main record that is already missing rolls back the task and
            // display deletes made above.
            for (int j = 0; j < listMain.size(); j++)
            {
                infoTmp = listMain.get(j);
                if (dbWrite.delete(TRANSFER_TABLE, ROWNAME.INFO_NUM_INFO_ID + "=?", new String[] { infoTmp.strTransferId }) == 0)
                    throw new SQLException();
            }

            if (bTransction)
                dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            return false;
        } finally
        {
            if (bTransction)
                dbWrite.endTransaction();
        }

        return bRet;
    }

    /**
     * Deletes the task rows and all their referenced records for a whole list, in batches of 2000
     * tasks, inside one transaction.
     */
    synchronized public boolean deleteTransferTask(ArrayListEx<TransferTask> tasks)
    {
        boolean bRet = true;
        dbWrite.beginTransaction();

        try
        {
            // Ids are sent in batches of nMaxCount per statement, then the remainder
            int nSize = tasks.size();
            // The same batch split as updateTransferTaskState: 4500 tasks give two full batches
            // and a remainder of 500.
            int nMaxCount = 2000;
            int nTimes = nSize / nMaxCount;
            int nRemain = nSize % nMaxCount;
            int nOutterIndex;

            for (nOutterIndex = 0; nOutterIndex < nTimes; nOutterIndex++)
            {
                int nInnerIndex;
                int nIndexStar = nOutterIndex * nMaxCount;
                StringBuffer strSqlTask = new StringBuffer();
                // The first statement of each batch removes the task rows by task id.
                strSqlTask.append("delete from " + TASK_TABLENAME + " where " + ROWNAME.TASK_NUM_INFO_ID + " in(");
                for (nInnerIndex = 0; nInnerIndex < nMaxCount; nInnerIndex++)
                {
                    TransferTask task = tasks.get(nIndexStar + nInnerIndex);
                    strSqlTask.append("\'");
                    strSqlTask.append(task.strTransferTaskId);
                    strSqlTask.append("\'");
                    if (nInnerIndex < nMaxCount - 1)
                        strSqlTask.append(",");
                }
                strSqlTask.append(")");

                dbWrite.execSQL(strSqlTask.toString());

                StringBuffer strSqlTransfer = new StringBuffer();
                // The second statement of each batch removes the records: for each task its main
                // record ids, then its display id.
                strSqlTransfer.append("delete from " + TRANSFER_TABLE + " where " + ROWNAME.INFO_NUM_INFO_ID + " in(");
                for (nInnerIndex = 0; nInnerIndex < nMaxCount; nInnerIndex++)
                {
                    TransferTask task = tasks.get(nIndexStar + nInnerIndex);
                    ArrayListEx<TransferInfo> listEx = task.getMainTransferInfos();
                    int nTransferInnerListIndex;
                    for (nTransferInnerListIndex = 0; nTransferInnerListIndex < listEx.size(); nTransferInnerListIndex++)
                    {
                        // A comma goes in only when the last character is not the opening
                        // parenthesis, which means an id already precedes this one.
                        if (strSqlTransfer.charAt(strSqlTransfer.length() - 1) != '(')
                            strSqlTransfer.append(",");
                        strSqlTransfer.append("\'");
                        strSqlTransfer.append(listEx.get(nTransferInnerListIndex).strTransferId);
                        strSqlTransfer.append("\'");
                    }

                    TransferInfo infoDisplay = task.getDisplayInfo();
                    if (infoDisplay != null)
                    {
                        // The display id is added after the main ids, with a comma only when an
                        // id already precedes it in the list.
                        if (strSqlTransfer.charAt(strSqlTransfer.length() - 1) != '(')
                            strSqlTransfer.append(",");
                        strSqlTransfer.append("\'");
                        strSqlTransfer.append(infoDisplay.strTransferId);
                        strSqlTransfer.append("\'");
                    }

                    // Each id brings its own separator, so a task that contributed no ids adds
                    // nothing to the id list.
                }
                strSqlTransfer.append(")");

                // If no task in the batch has any record, this statement has an empty IN list and
                // removes nothing.
                dbWrite.execSQL(strSqlTransfer.toString());
            }

            // The remainder tasks are handled the same way; for an exact multiple of 2000 both
            // remainder statements carry an empty id list.
            StringBuffer strSqlTask = new StringBuffer();
            strSqlTask.append("delete from " + TASK_TABLENAME + " where " + ROWNAME.TASK_NUM_INFO_ID + " in(");
            int i;
            int nIndexStar = nTimes * nMaxCount;
            for (i = 0; i < nRemain; i++)
            {
                TransferTask task = tasks.get(nIndexStar + i);
                strSqlTask.append("\'");
                strSqlTask.append(task.strTransferTaskId);
                strSqlTask.append("\'");
                if (i < nRemain - 1)
                    strSqlTask.append(",");
            }
            strSqlTask.append(")");

            dbWrite.execSQL(strSqlTask.toString());

            StringBuffer strSqlTransfer = new StringBuffer();
            // Collects the remainder's record ids with the same comma rule as the full batches.
            strSqlTransfer.append("delete from " + TRANSFER_TABLE + " where " + ROWNAME.INFO_NUM_INFO_ID + " in(");
            for (i = 0; i < nRemain; i++)
            {
                TransferTask task = tasks.get(nIndexStar + i);
                ArrayListEx<TransferInfo> listEx = task.getMainTransferInfos();
                int nTransferInnerListIndex;
                for (nTransferInnerListIndex = 0; nTransferInnerListIndex < listEx.size(); nTransferInnerListIndex++)
                {
                    if (strSqlTransfer.charAt(strSqlTransfer.length() - 1) != '(')
                        strSqlTransfer.append(",");
                    strSqlTransfer.append("\'");
                    strSqlTransfer.append(listEx.get(nTransferInnerListIndex).strTransferId);
                    strSqlTransfer.append("\'");
                }

                TransferInfo infoDisplay = task.getDisplayInfo();
                if (infoDisplay != null)
                {
                    if (strSqlTransfer.charAt(strSqlTransfer.length() - 1) != '(')
                        strSqlTransfer.append(",");
                    strSqlTransfer.append("\'");
                    strSqlTransfer.append(infoDisplay.strTransferId);
                    strSqlTransfer.append("\'");
                }
            }
            strSqlTransfer.append(")");

            dbWrite.execSQL(strSqlTransfer.toString());

            dbWrite.setTransactionSuccessful();
        } catch (Exception e)
        {
            return false;
        } finally
        {
            dbWrite.endTransaction();
        }

        return bRet;
    }

    /**
     * Loads tasks that match a caller-given WHERE clause (with ? placeholders and values) together
     * with their records. It uses two queries, the records first and then the tasks, and joins
     * them in memory by id.
     */
    synchronized public ArrayListEx<TransferTask> queryTransferTasks(String whereSelection, String[] whereValue, String strOrderBy)
    {

        ArrayListEx<TransferTask> listEx = new ArrayListEx<TransferTask>();
        Cursor cursorInfo = null;
        Cursor cursorTask = null;
        TreeMapEx<String, TransferInfo> mapAllInfos = new TreeMapEx<String, TransferTaskCommon.TransferInfo>();

        try
        {
            // Each of the four sub-selects picks record ids from one task column (transferID1,
            // transferID2, transferID3, displayID1) among the tasks matching whereSelection. A
            // record is returned if its id appears in any of them.
            String strSqlOri = "select * from %s a where a.%s in (select b.%s from %s b where %s )" + " or a.%s in (select b.%s from %s b where %s)" + " or a.%s in (select b.%s from %s b where %s)"
                                 + " or a.%s in (select b.%s from %s b where %s)";
            // whereSelection is formatted into the SQL text four times, so whereValue is repeated
            // four times as the arguments of this raw query.
            strSqlOri = String.format(strSqlOri, TRANSFER_TABLE, ROWNAME.INFO_NUM_INFO_ID, ROWNAME.TASK_NUM_TRANSFERID1, TASK_TABLENAME, whereSelection, ROWNAME.INFO_NUM_INFO_ID, ROWNAME.TASK_NUM_TRANSFERID2,
                                               TASK_TABLENAME, whereSelection, ROWNAME.INFO_NUM_INFO_ID, ROWNAME.TASK_NUM_TRANSFERID3, TASK_TABLENAME, whereSelection, ROWNAME.INFO_NUM_INFO_ID, ROWNAME.TASK_NUM_DISPALYID1,
                                               TASK_TABLENAME, whereSelection);

            String[] infoArgs = null;
            if (whereValue != null)
            {
                infoArgs = new String[whereValue.length * 4];
                for (int k = 0; k < 4; k++)
                    System.arraycopy(whereValue, 0, infoArgs, k * whereValue.length, whereValue.length);
            }

            // Every record used by any matching task is read in this single query, so there is no
            // query per task.
            cursorInfo = dbRead.rawQuery(strSqlOri, infoArgs);
            // The tasks come back in strOrderBy order, and the returned list keeps that order.
            cursorTask = dbRead.query(TASK_TABLENAME, null, whereSelection, whereValue, null, null, strOrderBy);

            if (cursorTask != null && cursorInfo != null)
            {
                // The map is keyed by record id; if two rows share an id, the later row replaces
                // the earlier one.
                while (cursorInfo.moveToNext())
                {
                    TransferInfo info = getTransferInfoByCursour(cursorInfo);
                    mapAllInfos.put(info.strTransferId, info);

                }

                // getTaskFromCursor is called with false, so it issues no record queries of its
                // own; the records are attached from the map below instead.
                while (cursorTask.moveToNext())
                {
                    TransferTask transferTask = getTaskFromCursor(cursorTask, false);

                    // Main records are attached in column order transferID1, transferID2,
                    // transferID3. An empty column is logged and skipped, and an id with no
                    // matching record is skipped without a log.
                    for (int i = 1; i <= ROWNAME.NUM_TASK_MAIN_INFO; i++)
                    {
                        String strId = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_TRANSFERIDDEFAULT + i));
                        if (AlgoString.isEmpty(strId))
                        {
                            Lg.e("TransferDataBase::queryTransferTasks strId is null");
                            continue;
                        }

                        TransferInfo infoTmp = mapAllInfos.get(strId);
                        if (infoTmp != null)
                        {
                            transferTask.getMainTransferInfos().add(infoTmp);
                            // Task totals are built by adding each attached record's size and
                            // transferred bytes. For example, records of 100 and 50 bytes with 30
                            // and 0 transferred add 150 to the total and 30 to the transferred
                            // count.
                            transferTask.state.lTotallSize += infoTmp.lSizeTrusfer;
                            transferTask.state.lTransferedSize += infoTmp.state.lTransferedSize;
                        }

                    }

                    // The display record is looked up in the same map, so it is also covered by
                    // the fourth sub-select above.
                    String strDisplayId = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_DISPALYID1));
                    if (!AlgoString.isEmpty(strDisplayId))
                    {
                        TransferInfo infoTmp = mapAllInfos.get(strDisplayId);
                        if (infoTmp != null)
                            transferTask.displayInfo = infoTmp;

                    }

                    listEx.add(transferTask);
                }

            }
            else
                Lg.e("TransferDataBase::queryTransferTasks  cursorTask is null and  cursorInfo is null");

        } finally
        {

            // Both cursors are closed even when reading throws; exceptions are not caught here and
            // reach the caller.
            if (cursorInfo != null)
                cursorInfo.close();

            if (cursorTask != null)
                cursorTask.close();
        }

        return listEx;
    }

    /**
     * Reports whether any task row has the same md5 and account as the given task; the task id is
     * not compared.
     */
    synchronized public boolean transferTaskExist(TransferTask task)
    {
        boolean bRet = true;
        // Both values are bound as arguments, so a null md5 or account in the task makes the
        // binding fail.
        Cursor cursorTmp = dbRead.query(TASK_TABLENAME, null, ROWNAME.TASK_NUM_MD5 + "=? and " + ROWNAME.TASK_NUM_ACCOUNT + " = ?", new String[] { task.strMd5, task.strAccount }, null, null, null);
        // Returns false only when the cursor is non-null and has no rows; a null cursor leaves the
        // result true.
        if (cursorTmp != null && cursorTmp.getCount() <= 0)
            bRet = false;

        if (cursorTmp != null)
            cursorTmp.close();

        return bRet;
    }

    /**
     * Inserts one record on its own, outside any transaction started here; -1 from insert maps to
     * false.
     */
    synchronized public boolean addTransferInfo(TransferInfo info)
    {
        return (dbWrite.insert(TRANSFER_TABLE, null, getContentValue(info)) != -1);
    }

    /**
     * Overwrites the columns in values for every record with this id, and returns the result as a
     * success flag.
     */
    synchronized public boolean updateTransferInfo(String strID, ContentValues values)
    {
        int nRet = dbWrite.update(TRANSFER_TABLE, values, ROWNAME.INFO_NUM_INFO_ID + " = ?", new String[] { strID });

        // A count of 0, where no record has this id, is still reported as success.
        return nRet >= 0;
    }

    /**
     * Deletes one record by id, and succeeds only when exactly one row was removed.
     */
    synchronized public boolean deleteTransfer(TransferInfo transferInfo)
    {
        // Zero rows (an unknown id) and more than one row (a duplicate id) both give false,
        // although every matching row has already been deleted.
        return dbWrite.delete(TRANSFER_TABLE, ROWNAME.INFO_NUM_INFO_ID + " = ?", new String[] { transferInfo.strTransferId }) == 1;
    }

    /**
     * Builds a SELECT over the task table from optional column names and pairs of column and value
     * joined with "and". Each row is rebuilt through getTaskFromCursor, with or without its
     * records.
     */
    synchronized public ArrayListEx<TransferTask> queryTransTasks(String[] columns, String[] strWhere, String[] values, boolean bQueryChild)
    {

        ArrayListEx<TransferTask> listEx = null;

        StringBuffer sb = new StringBuffer();
        // A null columns array selects every column, which getTaskFromCursor needs, since it reads
        // every task column by name.
        if (columns == null)
            sb.append("select * ");
        else
        {
            sb.append("select ");
            for (int i = 0; i < columns.length; i++)
            {
                // Column names are appended as given, so each selected column yields the stored
                // value.
                sb.append(columns[i]);
                if (i < columns.length - 1)
                    sb.append(",");
            }
        }

        // A space precedes "from", so it stays apart from the last column name.
        sb.append(" from " + TASK_TABLENAME);

        String[] selectionArgs = null;
        // The WHERE clause is added only when both arrays are given; if either is null, every task
        // row is returned.
        if (strWhere != null && values != null)
        {
            // Arrays of different lengths return null without running a query, which the caller
            // must tell apart from an empty list.
            if (strWhere.length != values.length)
                return listEx;

            sb.append(" where ");
            selectionArgs = new String[values.length];
            for (int i = 0; i < strWhere.length; i++)
            {
                // Column names are written into the SQL text, and only the values are bound; for
                // example, {state, account} gives "where state=? and account=?".
                sb.append(strWhere[i] + "=?");
                selectionArgs[i] = String.valueOf(values[i]);

                if (i < strWhere.length - 1)
                    sb.append(" and ");
            }
        }

        // Records are rebuilt one row at a time. With bQueryChild true, each row costs up to two
        // more queries in getTaskFromCursor.
        Cursor cursor = dbRead.rawQuery(sb.toString(), selectionArgs);
        if (cursor != null)
        {
            listEx = new ArrayListEx<TransferTask>();
            while (cursor.moveToNext())
            {
                TransferTask task = getTaskFromCursor(cursor, bQueryChild);

                if (task != null)
                    listEx.add(task);
            }
            cursor.close();
        }

        return listEx;
    }

    /**
     * Runs a caller-supplied SELECT on the task table and rebuilds each row as a task; the SQL
     * must return the task columns that getTaskFromCursor reads.
     */
    synchronized public ArrayListEx<TransferTask> queryTransTasks(String sql, boolean bQueryChild)
    {

        ArrayListEx<TransferTask> listEx = null;

        // The SQL takes no bound arguments, so every value has to be inside the caller's string.
        Cursor cursor = dbRead.rawQuery(sql, null);
        if (cursor != null)
        {
            listEx = new ArrayListEx<TransferTask>();
            while (cursor.moveToNext())
            {
                TransferTask task = getTaskFromCursor(cursor, bQueryChild);

                if (task != null)
                    listEx.add(task);
            }
            cursor.close();
        }

        return listEx;
    }

    /**
     * Reads every record in the table, with no filter and no order, and returns null only when the
     * cursor itself is null.
     */
    synchronized public ArrayListEx<TransferInfo> queryTransferInfos()
    {
        ArrayListEx<TransferInfo> listEx = null;
        Cursor cursorInfos = dbRead.query(TRANSFER_TABLE, null, null, null, null, null, null);
        if (cursorInfos != null)
        {
            listEx = new ArrayListEx<TransferInfo>();
            while (cursorInfos.moveToNext())
            {
                TransferInfo info = getTransferInfoByCursour(cursorInfos);
                listEx.add(info);
            }

            cursorInfos.close();
        }

        return listEx;
    }

    /**
     * Does no work and always returns true; the database handles remain open.
     */
    public boolean release()
    {
        return true;
    }

    /**
     * Maps a task to task-table columns, including the ids of the records it references, which
     * link the task to its records.
     */
    public ContentValues getContentValue(TransferTask task)
    {
        ContentValues contentValues = null;

        // A null task gives null, and passing that to insert or update would store an empty row or
        // no change.
        if (task == null)
            return null;

        contentValues = new ContentValues();

        contentValues.put(ROWNAME.TASK_NUM_INFO_ID, task.strTransferTaskId);
        contentValues.put(ROWNAME.TASK_NUM_NAME, task.strName);
        // Enums are stored as their integer codes and read back through TYPE_STATE.getType and
        // TYPE_FILE.getType in getTaskFromCursor.
        contentValues.put(ROWNAME.TASK_NUM_STATE, task.state.workState.getValue());
        contentValues.put(ROWNAME.TASK_NUM_FILE_TYPE, task.fileType.getValue());
        contentValues.put(ROWNAME.TASK_NUM_ACCOUNT, task.strAccount);
        // Calling toString on strMd5 means a null md5 throws here instead of being stored as null.
        contentValues.put(ROWNAME.TASK_NUM_MD5, task.strMd5.toString());
        contentValues.put(ROWNAME.TASK_NUM_CREATE_TIME, task.lCreateTime);
        contentValues.put(ROWNAME.TASK_NUM_COMPLETE_TIME, task.lCommpleteTime);
        contentValues.put(ROWNAME.TASK_NUM_METHOD, task.method.toInteger());

        // Without a display record, displayID1 is left out of the values, so an update keeps
        // whatever id was stored before.
        if (task.getDisplayInfo() != null)
            contentValues.put(ROWNAME.TASK_NUM_DISPALYID1, task.getDisplayInfo().strTransferId);

        // Main records go to transferID1, transferID2, and so on, in list order. For example, two
        // records fill transferID1 and transferID2, and an update leaves transferID3 as it was.
        ArrayListEx<TransferInfo> listEx = task.getMainTransferInfos();
        for (int i = 0; i < listEx.size(); i++)
            contentValues.put(ROWNAME.TASK_NUM_TRANSFERIDDEFAULT + (i + 1), listEx.get(i).strTransferId);

        return contentValues;
    }

    /**
     * Pairs column names with values by index; arrValue must be at least as long as arrColumn, and
     * every value is stored as text.
     */
    public ContentValues getContentValue(String[] arrColumn, String[] arrValue)
    {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < arrColumn.length; i++)
        {
            contentValues.put(arrColumn[i], arrValue[i]);
        }

        return contentValues;
    }

    /**
     * Maps a record to the record-table columns; getTransferInfoByCursour reads the same keys
     * back.
     */
    public ContentValues getContentValue(TransferInfo info)
    {
        if (info == null)
            return null;

        ContentValues contentValues = new ContentValues();

        contentValues.put(ROWNAME.INFO_NUM_INFO_ID, info.strTransferId);
        contentValues.put(ROWNAME.INFO_NUM_SRC_NAME, info.strSrcName);
        contentValues.put(ROWNAME.INFO_NUM_SRC_ROOTPATH, info.strSrcRootPath);
        contentValues.put(ROWNAME.INFO_NUM_DST_NAME, info.strDstName);
        contentValues.put(ROWNAME.INFO_NUM_DST_PATH, info.strDstPath);
        contentValues.put(ROWNAME.INFO_NUM_OFFSET_SRC, info.lOffsetSrc);
        contentValues.put(ROWNAME.INFO_NUM_SIZE, info.lSizeTrusfer);
        contentValues.put(ROWNAME.INFO_NUM_OFFSET_DST, info.lOffsetDst);
        // The md5 object is stored as its string form, and getTransferInfoByCursour rebuilds it
        // through AlgoMD5.fromString.
        contentValues.put(ROWNAME.INFO_NUM_MD5, info.pfsmd5.toString());
        contentValues.put(ROWNAME.INFO_NUM_TYPE_LOAD, info.type_load.getValue());
        contentValues.put(ROWNAME.INFO_NUM_METHOD, info.method.toInteger());
        contentValues.put(ROWNAME.INFO_NUM_TYPE_FILE, info.type_file.getValue());
        contentValues.put(ROWNAME.INFO_NUM_TRANSFERED_SIZE, info.state.lTransferedSize);
        // The key bytes go into the blob column as they are.
        contentValues.put(ROWNAME.INFO_NUM_RC4, info.btKey);
        contentValues.put(ROWNAME.INFO_NUM_SERVER_ADDR, info.strAddr);

        return contentValues;
    }

    /**
     * Builds a task object from the current cursor row, and when bQueryChilds is set, loads its
     * main and display records with extra queries. It returns null for a null cursor or a null
     * record cursor.
     */
    synchronized public TransferTask getTaskFromCursor(Cursor cursorTask, boolean bQueryChilds)
    {
        if (cursorTask == null)
            return null;

        TransferTask task = null;
        Cursor cursorMainTransfer = null;
        Cursor cursorDisplay = null;

        try
        {
            // The stored file type picks the task subclass: IMAGE gives TransferImageTask, VIDEO
            // and MUSIC both give TransferAVTask, and APP gives TransferAppTask.
            TYPE_FILE type_file = TYPE_FILE.getType(cursorTask.getInt(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_FILE_TYPE)));

            switch (type_file)
            {
            case IMAGE:
                task = new TransferImageTask();
                break;
            case VIDEO:
                task = new TransferAVTask();
                break;
            case MUSIC:
                task = new TransferAVTask();
                break;
            case APP:
                task = new TransferAppTask();
                break;
            }

            // The fields are read by column name, so the cursor must contain every task column
            // named here.
            task.fileType = type_file;
            task.strName = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_NAME));
            task.method = Common.BAK_METHOD.fromInteger(cursorTask.getInt(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_METHOD)));
            task.strTransferTaskId = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_INFO_ID));
            task.strAccount = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_ACCOUNT));
            task.strMd5 = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_MD5));
            task.state.workState = TYPE_STATE.getType(cursorTask.getInt(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_STATE)));
            task.lCreateTime = cursorTask.getLong(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_CREATE_TIME));
            task.lCommpleteTime = cursorTask.getLong(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_COMPLETE_TIME));

            // Skipped by queryTransferTasks, which attaches records from its own joined query;
            // with false, the returned task has no records and no totals added here.
            if (bQueryChilds)
            {
                ArrayListEx<String> listTransferId = new ArrayListEx<String>();
                // Collects the non-empty ids from transferID1 to transferID3; for example, a task
                // with only transferID1 and transferID3 set yields two ids.
                for (int i = 1; i <= ROWNAME.NUM_TASK_MAIN_INFO; i++)
                {
                    String strId = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_TRANSFERIDDEFAULT + i));
                    if (!AlgoString.isEmpty(strId))
                    {
                        listTransferId.add(strId);
                    }
                }

                // The where clause is built from literal ids joined by "or "; each id is quoted
                // directly into the SQL text. With no ids the clause is "0" and the query
                // returns no info row.
                StringBuffer sbWhere = new StringBuffer();
                for (int i = 0; i < listTransferId.size(); i++)
                {
                    sbWhere.append(ROWNAME.INFO_NUM_INFO_ID);
                    sbWhere.append("= \'");
                    sbWhere.append(listTransferId.get(i));
                    sbWhere.append("\'");
                    if (i != listTransferId.size() - 1)
                        sbWhere.append("or ");

                }

                // With no ids the where clause is the constant 0, so the query still runs and
                // returns no rows.
                if (sbWhere.length() == 0)
                    sbWhere.append("0");

                // Rows come back in the table's order, not in the order of transferID1 to
                // transferID3, so listMain may differ in order from the stored columns.
                cursorMainTransfer = dbRead.query(TRANSFER_TABLE, null, sbWhere.toString(), null, null, null, null);

                // The display lookup runs only inside this branch, after the main records have
                // been read.
                if (cursorMainTransfer != null)
                {
                    while (cursorMainTransfer.moveToNext())
                    {
                        TransferInfo info = getTransferInfoByCursour(cursorMainTransfer);
                        task.listMain.add(info);

                        // Task totals are the sums over the main records: size into lTotallSize
                        // and transferred bytes into lTransferedSize.
                        task.state.lTotallSize += info.lSizeTrusfer;
                        task.state.lTransferedSize += info.state.lTransferedSize;
                    }

                    // The display record is fetched by its own bound-argument query; if several
                    // rows share the id, the last one read wins.
                    String strDisplayId = cursorTask.getString(cursorTask.getColumnIndex(ROWNAME.TASK_NUM_DISPALYID1));
                    if (!AlgoString.isEmpty(strDisplayId))
                    {
                        // An empty or null displayID1 skips this query and leaves displayInfo as
                        // the task was constructed.
                        cursorDisplay = dbRead.query(TRANSFER_TABLE, null, ROWNAME.INFO_NUM_INFO_ID + "=?", new String[] { strDisplayId }, null, null, null);

                        if (cursorDisplay != null)
                        {
                            while (cursorDisplay.moveToNext())
                            {
                                TransferInfo info = getTransferInfoByCursour(cursorDisplay);
                                task.displayInfo = info;
                            }

                        }
                    }
                }
                else
                    return null;
            }
        } finally
        {

            // Both child cursors are closed on every path, including the early null return and any
            // exception.
            if (cursorMainTransfer != null)
                cursorMainTransfer.close();

            if (cursorDisplay != null)
                cursorDisplay.close();
        }

        return task;
    }

    /**
     * Rebuilds one record from the current cursor row, reading every record column by name.
     */
    synchronized public TransferInfo getTransferInfoByCursour(Cursor cursor)
    {
        if (cursor == null)
            return null;

        TransferInfo info = new TransferInfo();
        info.strTransferId = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_INFO_ID));
        info.strSrcName = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_SRC_NAME));
        info.strSrcRootPath = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_SRC_ROOTPATH));
        info.strDstName = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_DST_NAME));
        info.strDstPath = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_DST_PATH));
        info.lOffsetSrc = cursor.getLong(cursor.getColumnIndex(ROWNAME.INFO_NUM_OFFSET_SRC));
        info.lSizeTrusfer = cursor.getLong(cursor.getColumnIndex(ROWNAME.INFO_NUM_SIZE));
        info.lOffsetDst = cursor.getLong(cursor.getColumnIndex(ROWNAME.INFO_NUM_OFFSET_DST));

        // The stored md5 string is parsed back into a new AlgoMD5 object.
        AlgoMD5 md5 = new AlgoMD5();
        md5.fromString(cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_MD5)));
        info.pfsmd5 = md5;
        info.type_load = TYPE_LOAD.getType(cursor.getInt(cursor.getColumnIndex(ROWNAME.INFO_NUM_TYPE_LOAD)));
        info.type_file = TYPE_FILE.getType(cursor.getInt(cursor.getColumnIndex(ROWNAME.INFO_NUM_TYPE_FILE)));
        info.method = Common.BAK_METHOD.fromInteger(cursor.getInt(cursor.getColumnIndex(ROWNAME.INFO_NUM_METHOD)));
        // A record's total size comes from the stored size column, since no separate total is
        // stored.
        info.state.lTotallSize = info.lSizeTrusfer;
        info.state.lTransferedSize = cursor.getLong(cursor.getColumnIndex(ROWNAME.INFO_NUM_TRANSFERED_SIZE));
        info.btKey = cursor.getBlob(cursor.getColumnIndex(ROWNAME.INFO_NUM_RC4));
        info.strAddr = cursor.getString(cursor.getColumnIndex(ROWNAME.INFO_NUM_SERVER_ADDR));

        return info;
    }

    /**
     * Changes every task whose state equals stateSrc to stateDst, in one update with no
     * transaction of its own and no result returned.
     */
    public void resetState(String stateSrc, String stateDst)
    {

        ContentValues contentValues = new ContentValues();

        contentValues.put(ROWNAME.TASK_NUM_STATE, stateDst);

        // Both states are passed as strings, the source as a bound argument and the target through
        // ContentValues.
        dbWrite.update(TASK_TABLENAME, contentValues, ROWNAME.TASK_NUM_STATE + "=?", new String[] { stateSrc });
    }

    /**
     * Returns the sum of one numeric record column over the whole table, for example the
     * transferred-size column for all bytes sent so far.
     */
    public long getTransferSum(String strColumn)
    {
        long lTotal = 0;

        // The column name is written into the SQL text, and the result column gets the expression
        // text as its name, which the lookup below relies on.
        String strSql = "select sum(" + strColumn + ") from " + TRANSFER_TABLE;
        Cursor cursor = dbRead.rawQuery(strSql, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // The aggregate gives a single row, so the loop reads one value.
                lTotal = cursor.getLong(cursor.getColumnIndex("sum(" + strColumn + ")"));
            }
        }

        cursor.close();

        return lTotal;
    }
}
