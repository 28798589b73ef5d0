/*
 * Loads the package-query tables of an SQLite database into in-memory structures: directory query
 * records with parsed package ids, child dirs and alerts, package records keyed by package id, and
 * id-to-text arrays for language names and alerts. Each static method runs one raw query, resolves
 * column indexes once, walks the cursor, and closes it in a finally block or just before returning
 * null. An empty result gives null, not an empty collection. loadPkgInfo also records every
 * package code it reads into a set the caller supplies.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 应用查询数据库查询
 * */
class DPkgQuery {

    private DPkgQuery() {}


    public static List<JSSearcherConfig.ExtDataInfo> loadExtData(SQLiteDatabase database) {

        // Only rows with a non-zero cleantype and a queryresult of 2, 3, 4 or 5 are loaded, and
        // dir comes back as hex text rather than the stored blob.
        String sql = "SELECT dirid, hex(dir) dir, queryresult, cleantype, contenttype, cmtype, dirs, pkgs, langnamealert, subdirs, cleantime, suffixinfo, unincleantime FROM dirquery WHERE cleantype<>0 AND queryresult in(2,3,4,5)";

        Cursor cursor = database.rawQuery(
                sql,
                null);

        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return null;
        }

        try {
            int dirid_column_index          = cursor.getColumnIndexOrThrow("dirid");
            int dir_column_index            = cursor.getColumnIndexOrThrow("dir");
            int queryresult_column_index    = cursor.getColumnIndexOrThrow("queryresult");
            int cleantype_column_index      = cursor.getColumnIndexOrThrow("cleantype");
            int dirs_column_index           = cursor.getColumnIndexOrThrow("dirs");
            int pkgs_column_index           = cursor.getColumnIndexOrThrow("pkgs");
            int langnamealert_column_index  = cursor.getColumnIndexOrThrow("langnamealert");

            List<JSSearcherConfig.ExtDataInfo> extInfoList = new ArrayList<>(count);

            while (cursor.moveToNext()) {
                int id                  = cursor.getInt(dirid_column_index);
                String dir              = cursor.getString(dir_column_index);
                int query_type          = cursor.getInt(queryresult_column_index);
                int clean_type          = cursor.getInt(cleantype_column_index);
                String dirs             = cursor.getString(dirs_column_index);
                String pkgs             = cursor.getString(pkgs_column_index);
                String langnamealert    = cursor.getString(langnamealert_column_index);

                // queryresult becomes queryType, and the three text columns are parsed by JSUtils
                // into package ids, child dirs and alert entries stored under each entry's key.
                int[] pkgArray = JSUtils.parsePkgIds(pkgs);
                String[] childDir = JSUtils.parseDirs(dirs);
                List<JSSearcherConfig.LangNameDescInfo> list = JSUtils.parseLangNameDesc(langnamealert);

                JSSearcherConfig.ExtDataInfo edi = new JSSearcherConfig.ExtDataInfo();
                edi.pathId          = id;
                edi.dir             = dir;
                edi.queryType       = query_type;
                edi.cleanType       = clean_type;
                edi.childDirs       = childDir;
                edi.pkgs            = pkgArray;
                for(JSSearcherConfig.LangNameDescInfo italian : list)
                    edi.langNameAlerts.put(italian.key, italian);

                extInfoList.add(edi);
            }

            return extInfoList;
        }
        finally {
            cursor.close();
        }

    }


    /**
     * @param packageCodeSet 会把查询到的包md5记录到这个set中
     */
    public static SparseArray<JSPkgInfo> loadPkgInfo(SQLiteDatabase database, Set<Long> packageCodeSet) {

        // Unlike DPkgCache.loadCachePkg, this reads every pkgquery row, including those with empty
        // or NULL dirs, and keeps the raw dirs text on each JSPkgInfo instead of splitting it.
        Cursor cursor = database.rawQuery(
                "SELECT pkgid, pkg, dirs FROM pkgquery",
                null);

        int count = cursor.getCount();
        if(count == 0)
        {
            cursor.close();
            return null;
        }

        try {
            int pkgid_column_index  = cursor.getColumnIndexOrThrow("pkgid");
            int pkg_column_index    = cursor.getColumnIndexOrThrow("pkg");
            int dirs_column_index   = cursor.getColumnIndexOrThrow("dirs");

            SparseArray<JSPkgInfo> pkgAndDirMap = new SparseArray<>(count);

            while (cursor.moveToNext())
            {
                int pkg_id = cursor.getInt(pkgid_column_index);
                long pkg_md5_code = cursor.getLong(pkg_column_index);
                String dirs = cursor.getString(dirs_column_index);

                JSPkgInfo pi = new JSPkgInfo(pkg_id, pkg_md5_code, dirs);

                // SparseArray.put replaces an existing entry, so a repeated pkgid keeps its last
                // row, while each row's code still goes into packageCodeSet, which must be
                // non-null.
                pkgAndDirMap.put(pkg_id, pi);

                packageCodeSet.add(pkg_md5_code);
            }

            return pkgAndDirMap;
        }
        finally {
            cursor.close();
        }
    }


    /**
     * Reads the same langqueryname rows as DPkgCache.loadCacheName, since SQL keywords ignore
     * case, giving id to non-empty name, or null when there are none.
     */
    public static SparseArray<String> loadLangName(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery(
                "SELECT _id id, name FROM langqueryname WHERE name not null and name<>''",
                null);

        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return null;
        }

        try {
            int _id_column_index    = cursor.getColumnIndexOrThrow("id");
            int name_column_index   = cursor.getColumnIndexOrThrow("name");

            SparseArray<String> nameArray = new SparseArray<>(count);
            while (cursor.moveToNext()) {
                int     id = cursor.getInt(_id_column_index);
                String  name = cursor.getString(name_column_index);

                // A repeated id keeps its last name, because SparseArray.put overwrites.
                nameArray.put(id, name);
            }

            return nameArray;
        }
        finally {
            cursor.close();
        }

    }


    /**
     * Same pattern against langqueryalert, mapping id to non-empty alert text; the early return
     * closes the cursor itself because it sits outside the try.
     */
    public static SparseArray<String> loadLangAlert(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery(
                "SELECT _id id, alert FROM langqueryalert WHERE alert not null and alert<>''",
                null);

        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return null;
        }

        try {
            int _id_column_index    = cursor.getColumnIndexOrThrow("id");
            int alert_column_index  = cursor.getColumnIndexOrThrow("alert");

            SparseArray<String> alertArray = new SparseArray<>(count);
            while (cursor.moveToNext()) {
                int     id = cursor.getInt(_id_column_index);
                String  alert = cursor.getString(alert_column_index);

                alertArray.put(id, alert);
            }

            return alertArray;
        }
        finally {
            cursor.close();
        }
    }

}
