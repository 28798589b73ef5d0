/*
 * Records which files on the device a cleaner app treats as junk, by comparing file-system scans
 * taken before and after the cleaner runs and storing the results through JSSQLiteHelper DAOs.
 * scanAndTransform saves the finder's app list, calls scanAndSave to replace the stored snapshot,
 * then classifies each scanned path as ext data, cache or ad and saves the matches as junk rows.
 * scanAndConfirm reads that snapshot back and rescans. For each path that has vanished, it writes
 * a history row for the given cleaner and adds a verified entry to any junk row with that path.
 * merge copies apps, junk and confirm history from each .db file in a source directory into one
 * target database, remapping app and junk ids by key.
 */
package com.lorsalix.backuphelper.Cleaner.Tools;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppDao;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSAppInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSCleanerInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSHistoryDao;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSHistoryInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkDao;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSJunkInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSSQLiteHelper;
import com.lorsalix.backuphelper.Cleaner.Tools.database.JSVerifiedInfo;
import com.lorsalix.backuphelper.Cleaner.Tools.database.sqlite.ExtensibleDatabaseContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ToolsLogic {

    /**
     * Confirm type codes: scanAndConfirm stores the given one as the flag of each new history row
     * and as the junkType of each verified entry, and merge copies only history rows whose flag is
     * one of these three values.
     */
    public static final int FLAG_CONFIRM_AD = 0x1;

    public static final int FLAG_CONFIRM_CACHE = 0x2;

    public static final int FLAG_CONFIRM_EXT_DATA = 0x3;

    private static final String TAG = ToolsLogic.class.getSimpleName();

    /**
     * 每次扫描的快照
     */
    private static final int FLAG_SNAPSHOOT = 0xf;

    /**
     * 单例
     */
    private static JSJunkFinder finder;

    /**
     * 单例
     * @param context 上下文
     * @return JSJunkFinder
     */
    private static JSJunkFinder getJSJunkFinder(Context context) {

        // The finder is built only on the first call; later calls ignore their context and reuse
        // the first instance.
        if (finder == null) {

            // The local variable shadows the static field, so the field is set only after
            // initialize returns; if initialize throws, the field stays null and the next call
            // tries again.
            JSJunkFinder finder = new JSJunkFinder();
            finder.initialize(context);

            ToolsLogic.finder = finder;
        }

        return finder;
    }

    /**
     * 完成文件扫描，并且将结果转换为格式化数据
     * @param context 上下文
     * @return 垃圾对象个数, 含AD/CACHE/EXT_DATA
     */
    public int scanAndTransform(final Context context) {

        JSJunkFinder finder = getJSJunkFinder(context);
        JSSQLiteHelper helper = JSSQLiteHelper.getSQLiteHelper(context);

        {
            // The app list is committed in its own transaction before the scan, so it stays
            // written even if a later step throws.
            List<JSAppInfo> appList = finder.listAppOnJS();
            try {

                helper.beginTransaction(true);
                JSAppDao dao = helper.getJSAppDao();
                dao.create(appList);
                helper.setTransactionSuccessful();
            } finally {

                helper.endTransaction();
            }
        }

        // Scanning here also replaces the stored snapshot, which scanAndConfirm later compares
        // against.
        Set<FileScanAndComparator.ComparedFileInfo> fileInfoSet = scanAndSave(context);
        List<JSJunkInfo> junkList;
        {

            junkList = new ArrayList<>(fileInfoSet.size());

            JSJunkInfo junkInfo;
            for (FileScanAndComparator.ComparedFileInfo fileInfo : fileInfoSet) {

                JSJunkInfo newer = null;
                JSPathTransverter.JSPath path = new JSPathTransverter.JSPath(fileInfo.path);

                // Lookups run in the order ext data, cache, ad, and the first non-null result
                // wins, so a path matching both ext data and cache is saved only as ext data; a
                // path matching none is skipped.
                junkInfo = finder.findAsExtData(path);
                if (junkInfo == null) {

                    junkInfo = finder.findAsCache(path);
                    if (junkInfo == null)
                        newer = finder.findAsAD(path);
                    else
                        newer = junkInfo;
                } else
                    newer = junkInfo;

                if (newer != null) {

                    // Each junk row saved by this method gets from = 1 before it is written.
                    newer.from = 1;

                    junkList.add(newer);
                }
            }
        }

        // With no matches the method returns 0 and opens no transaction; otherwise the returned
        // count is whatever dao.create reports, not the list size.
        int count = junkList.size();
        if (count > 0) {

            try {

                helper.beginTransaction(true);
                JSJunkDao dao = helper.getJSJunkDao();
                count = dao.create(junkList);

                helper.setTransactionSuccessful();
            } finally {

                helper.endTransaction();
            }
        }

        return count;
    }

    /**
     * 将文件扫描结果保存起来
     * @param context 上下文
     * @return 垃圾对象
     */
    public Set<FileScanAndComparator.ComparedFileInfo> scanAndSave(final Context context) {

        Set<FileScanAndComparator.ComparedFileInfo> fileInfoSet;
        // scanFirst must run before getFirstSet, which returns that scan's result.
        FileScanAndComparator fsc = new FileScanAndComparator();
        fsc.scanFirst();

        fileInfoSet = fsc.getFirstSet();
        {

            // One timestamp is shared by every row of this snapshot, so a whole snapshot can be
            // told apart by createAt.
            long createAt = System.currentTimeMillis();
            JSHistoryInfo historyInfo;
            List<JSHistoryInfo> historyList = new ArrayList<>(fileInfoSet.size());

            for (FileScanAndComparator.ComparedFileInfo fileInfo : fileInfoSet) {

                historyInfo = new JSHistoryInfo();
                historyInfo.path = fileInfo.path;
                historyInfo.flag = FLAG_SNAPSHOOT;
                historyInfo.createAt = createAt;

                historyList.add(historyInfo);
            }

            JSSQLiteHelper helper = JSSQLiteHelper.getSQLiteHelper(context);
            try {

                // The delete of the old snapshot and the insert of the new one sit in one
                // transaction, marked successful only after both have run.
                helper.beginTransaction(true);
                final String where = " WHERE flag=?";
                final String[] args = { Integer.toString(FLAG_SNAPSHOOT) };

                JSHistoryDao dao = helper.getJSHistoryDao();
                dao.remove(where, args); // 删除原来的快照
                dao.create(historyList);

                helper.setTransactionSuccessful();
            } finally {

                helper.endTransaction();
            }
        }

        return fileInfoSet;
    }

    /**
     *
     * @param context 上下文
     * @param cleaner 当前清理软件
     * @param confirmType confirm by AD/Cache/EXT_DATA
     */
    public int[] scanAndConfirm(final Context context, final JSCleanerInfo cleaner
                            , final int confirmType) {

        // Returns {confirmCount, diffCount}: confirmCount is what junkDao.update reports for the
        // touched junk rows, and diffCount counts those whose stored junkType differs from the
        // confirm type; e.g. two vanished junk paths stored as AD, confirmed as CACHE, give
        // diffCount 2.
        JSSQLiteHelper helper = JSSQLiteHelper.getSQLiteHelper(context);
        List<JSHistoryInfo> oldList;
        {

            try {

                // The stored snapshot is read before rescanning, so it reflects the last
                // scanAndSave, not the current disk.
                helper.beginTransaction(false);
                JSHistoryDao dao = helper.getJSHistoryDao();
                final String where = " WHERE flag=?";
                final String[] args = { Integer.toString(FLAG_SNAPSHOOT) };

                oldList = dao.list(where, args);

                helper.setTransactionSuccessful();
            } finally {

                helper.endTransaction();
            }
        }

        // 读取最新的快照
        Set<FileScanAndComparator.ComparedFileInfo> newlySet = null;
        {

            // The rescan uses the same scanner call as scanAndSave, so both sets are built the
            // same way before being compared.
            FileScanAndComparator fsc = new FileScanAndComparator();
            fsc.scanFirst();

            newlySet = fsc.getFirstSet();
        }

        int confirmCount;
        int diffCount = 0;
        {

            try {

                helper.beginTransaction(true);
                final String where = " WHERE path=?";
                final String[] args = new String[1];

                JSJunkDao junkDao = helper.getJSJunkDao();
                long updateAt = System.currentTimeMillis();
                // One probe object is reused with only its path set, so the contains check depends
                // on how ComparedFileInfo defines equality.
                FileScanAndComparator.ComparedFileInfo oldFileInfo = new FileScanAndComparator.ComparedFileInfo();
                List<JSJunkInfo> updateJunkList = new ArrayList<>(64);
                List<JSHistoryInfo> deletedHistoryList = new ArrayList<>(64);
                // Only paths in the old snapshot and missing from the new scan are handled; files
                // that appeared since are ignored. With no stored snapshot, oldList is empty and
                // nothing is written beyond the empty update and create calls.
                for (JSHistoryInfo history : oldList) {

                    oldFileInfo.path = history.path;
                    if (!newlySet.contains(oldFileInfo)) {

                        args[0] = history.path;
                        JSJunkInfo junkInfo = junkDao.findBy(where, args);
                        // A history row is written for every vanished path, even one with no junk
                        // row; in that case junkId is left unset.
                        JSHistoryInfo deletedHistoryInfo = new JSHistoryInfo();
                        deletedHistoryInfo.path = history.path;
                        deletedHistoryInfo.flag = confirmType;
                        if (junkInfo != null)
                            deletedHistoryInfo.junkId = junkInfo.id;
                        // cleaner.id is read for every vanished path, so cleaner must be non-null
                        // whenever any path vanished.
                        deletedHistoryInfo.cleanerId = cleaner.id;
                        deletedHistoryInfo.createAt = updateAt;

                        deletedHistoryList.add(deletedHistoryInfo);

                        String log = String.format("%s, junkInfo:%s", history.path
                                                , junkInfo == null ? "null" : junkInfo.toString());
                        Log.d(TAG, log);

                        if (junkInfo != null) {

                            int confirmJunkType;
                            // Any confirmType outside the three codes is recorded on the junk as
                            // CACHE, while the history row above keeps the raw value.
                            switch (confirmType) {
                                case FLAG_CONFIRM_AD:
                                    confirmJunkType = FLAG_CONFIRM_AD;
                                    break;
                                case FLAG_CONFIRM_CACHE:
                                    confirmJunkType = FLAG_CONFIRM_CACHE;
                                    break;
                                case FLAG_CONFIRM_EXT_DATA:
                                    confirmJunkType = FLAG_CONFIRM_EXT_DATA;
                                    break;
                                default:
                                    confirmJunkType = FLAG_CONFIRM_CACHE;
                                    break;
                            }

                            JSVerifiedInfo verified = new JSVerifiedInfo();
                            verified.junkType = confirmJunkType;
                            verified.cleanerInfo = cleaner;

                            // verified behaves like a set: a new entry is appended only when no
                            // existing entry equals it under JSVerifiedInfo.equals; e.g. [A] plus
                            // A stays [A], while [A] plus B becomes [A, B].
                            JSVerifiedInfo[] oldVerifieds = junkInfo.verified;
                            int oldVerifiedSize = oldVerifieds == null ? 0 : oldVerifieds.length;
                            if (oldVerifiedSize != 0) {

                                boolean hasContains = false;

                                for (JSVerifiedInfo oldVerified : oldVerifieds) {

                                    if (oldVerified.equals(verified)) {

                                        hasContains = true;
                                        break;
                                    }
                                }

                                if (!hasContains) {

                                    JSVerifiedInfo[] newVerifieds = new JSVerifiedInfo[oldVerifiedSize + 1];
                                    System.arraycopy(oldVerifieds, 0, newVerifieds, 0, oldVerifiedSize);
                                    newVerifieds[oldVerifiedSize] = verified;

                                    junkInfo.verified = newVerifieds;
                                }
                            } else
                                junkInfo.verified = new JSVerifiedInfo[] { verified };

                            // diffCount rises even when the verified entry was already present, so
                            // repeating a run with the same cleaner counts the same junk again.
                            if (junkInfo.junkType != confirmJunkType)
                                diffCount ++;

                            // Every matched junk row is rewritten with the new timestamp,
                            // including ones whose verified array did not change.
                            junkInfo.updateAt = updateAt;

                            updateJunkList.add(junkInfo);
                        }
                    }
                }

                // The junk update and the history insert share one transaction.
                confirmCount = junkDao.update(updateJunkList);
                helper.getJSHistoryDao().create(deletedHistoryList);

                helper.setTransactionSuccessful();
            } finally {

                helper.endTransaction();
            }
        }

        return new int[] { confirmCount, diffCount };
    }

    /**
     * 合并数据
     * @param context 上下文
     */
    public void merge(final Context context) {

        final String dbDirPath = "/mnt/sdcard/lorsalix/databases";
        File sDir = new File(dbDirPath, "source");
        if (!sDir.exists())
            return;

        String sources[];
        sources = sDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return filename.endsWith(".db");
            }
        });
        if (sources == null || sources.length == 0)
            return;

        // Resolves to dbDirPath followed by "/target".
        final String targetDirPath = String.format("%1$s/target", dbDirPath);
        if (!new File(targetDirPath).exists())
            return;

        // The target helper is opened through a context given the target directory, and is closed
        // by the outer finally after every source has been processed.
        ExtensibleDatabaseContext dbContext = new ExtensibleDatabaseContext(context);
        dbContext.setExtDatabaseDirPath(targetDirPath);

        JSSQLiteHelper helper = JSSQLiteHelper.instance(dbContext
                , "cleaner_tools.db", 1);
        try {

            JSAppDao appdao = helper.getJSAppDao();
            JSJunkDao junkDao = helper.getJSJunkDao();
            JSHistoryDao historyDao = helper.getJSHistoryDao();

            ExtensibleDatabaseContext dbContextSource = new ExtensibleDatabaseContext(context);
            dbContextSource.setExtDatabaseDirPath(sDir.getPath());

            for (String source : sources) {

                Log.d(TAG, String.format("%s, %s", sDir.getPath(), source));

                // Each source database gets its own helper, closed in the finally below even when
                // merging that source throws.
                JSSQLiteHelper jss = JSSQLiteHelper.instance(dbContextSource
                        , source, 1);

                try {

                    List<JSAppInfo> sourceAppList;
                    List<JSJunkInfo> sourceJunkList;
                    List<JSHistoryInfo> sourceHistoryList;
                    LongSparseArray<JSJunkInfo> historyArray;
                    try {

                        // All reads from a source finish inside one transaction on that source
                        // before any write to the target starts.
                        jss.beginTransaction(false);

                        JSAppDao sourceAppDao = jss.getJSAppDao();
                        JSJunkDao sourceJunkDao = jss.getJSJunkDao();
                        JSHistoryDao sourceHistoryDao = jss.getJSHistoryDao();

                        sourceAppList = sourceAppDao.listAll();
                        sourceJunkList = sourceJunkDao.listAll();

                        // Only confirm history rows (flags AD, CACHE, EXT_DATA) are copied;
                        // snapshot rows stay behind. The flag values are inlined, so no arguments
                        // are passed.
                        sourceHistoryList = sourceHistoryDao.list(
                                String.format(" WHERE flag in(%1$d,%2$d,%3$d)"
                                        , FLAG_CONFIRM_AD, FLAG_CONFIRM_CACHE, FLAG_CONFIRM_EXT_DATA)
                                , null);

                        // Maps each source junk id referenced by history to its source junk row,
                        // so the HISTORY step can find that junk's path. A dangling id throws,
                        // which stops the whole merge; sources already merged stay written.
                        historyArray = new LongSparseArray<>(32);
                        for (JSHistoryInfo history : sourceHistoryList) {

                            if (0L < history.junkId) {

                                JSJunkInfo historyJunkInfo = sourceJunkDao.findById(history.junkId);
                                if (historyJunkInfo == null) {

                                    throw new IllegalStateException(String.format("Can not found "
                                            + "historyJunkInfo[%d] in source db:%s"
                                            , history.junkId, source));
                                }

                                historyArray.put(history.junkId, historyJunkInfo);
                            }
                        }

                        jss.setTransactionSuccessful();
                    } finally {

                        jss.endTransaction();
                    }

                    Log.d(TAG, String.format("# sourceAppList:%d, sourceJunkList:%d", sourceAppList.size()
                            , sourceJunkList.size()));

                    // APP
                    try {

                        // Apps, junk and history are written in three separate target
                        // transactions, so a failure in a later stage leaves the earlier stages of
                        // the same source committed.
                        helper.beginTransaction(true);

                        appdao.create(sourceAppList);

                        helper.setTransactionSuccessful();
                    } finally {

                        helper.endTransaction();
                    }

                    // JUNK
                    try {

                        helper.beginTransaction(true);

                        // Each app a junk refers to is swapped for the target row with the same
                        // version code and package name. This relies on the apps inserted just
                        // above, and it throws if no such row is found.
                        final String where = " WHERE version_code=? AND package_name=?";
                        final String[] args = new String[2];

                        List<JSJunkInfo> writeJunkList = new ArrayList<>(sourceJunkList.size());
                        for (JSJunkInfo junkInfo : sourceJunkList) {

                            JSAppInfo[] apps = junkInfo.apps;
                            if (apps != null && apps.length > 0) {

                                // Example: a source junk listing an app with id 7 (package p,
                                // version 3) is written with the target's row for p at version 3,
                                // whatever id that row has, e.g. 12.
                                JSAppInfo[] replaceApps = new JSAppInfo[apps.length];
                                for (int i = 0; i < apps.length; i ++) {

                                    args[0] = Integer.toString(apps[i].versionCode);
                                    args[1] = apps[i].packageName;

                                    JSAppInfo replaceApp = appdao.findBy(where, args);
                                    if (replaceApp == null) {

                                        throw new IllegalStateException(String.format("Can not found APP "
                                                + "in target databases:%s", apps[i].toString()));
                                    }

                                    Log.d(TAG, String.format("#Replace# %s, %s, %d, oldId:%d, newId:%d"
                                            , junkInfo.path, apps[i].packageName, apps[i].versionCode
                                            , apps[i].id, replaceApp.id));
                                    replaceApps[i] = replaceApp;
                                }

                                junkInfo.apps = replaceApps;
                            }

                            writeJunkList.add(junkInfo);
                        }

                        junkDao.create(writeJunkList);

                        helper.setTransactionSuccessful();
                    } finally {

                        helper.endTransaction();
                    }

                    // HISTORY
                    try {

                        helper.beginTransaction(true);

                        // A history junkId is remapped through the path: source junk id, then the
                        // source junk's path from historyArray, then the target junk with that
                        // path, then its id. E.g. source junkId 5 with path /x becomes the id of
                        // the target junk at /x.
                        final String where = " WHERE path=? ";
                        final String[] args = new String[1];

                        List<JSHistoryInfo> targetHistoryList = new ArrayList<>(sourceHistoryList.size());
                        for (JSHistoryInfo sourceHistory : sourceHistoryList) {

                            // Rows with junkId 0 or below reference no junk and are copied
                            // unchanged.
                            if (0L < sourceHistory.junkId) {

                                JSJunkInfo sourceHistoryJunkInfo = historyArray.get(sourceHistory.junkId);
                                if (sourceHistoryJunkInfo == null) {

                                    throw new IllegalStateException(String.format("Can not found historyJunkInfo[%d] "
                                            + "in historyArray, db:%s", sourceHistory.junkId, source));
                                }

                                args[0] = sourceHistoryJunkInfo.path;

                                JSJunkInfo targetJunkInfo = junkDao.findBy(where, args);
                                if (targetJunkInfo == null) {

                                    throw new IllegalStateException(String.format("Can not found junk[%s] "
                                            + "in target database.", args[0]));
                                }

                                sourceHistory.junkId = targetJunkInfo.id;
                            }


                            targetHistoryList.add(sourceHistory);
                        }

                        historyDao.create(targetHistoryList);

                        helper.setTransactionSuccessful();
                    } finally {

                        helper.endTransaction();
                    }
                } finally {

                    jss.close();
                }
            }
        } finally {

            helper.close();
        }
    }
}
