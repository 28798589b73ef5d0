/*
 * Loads the app-cache tables of an SQLite database into in-memory lookups: hex MD5 to id,
 * directory records with their grouped path rules, id to name, and directory id to package. Each
 * static method runs one raw query, resolves its column indexes once, walks the cursor and closes
 * it in a finally block or before an early return. Every method returns null, not an empty
 * collection, when its query yields no rows. loadCachePkg also fills a caller-supplied set with
 * package codes, using transfCacheDirId to turn each dirs string into an int array.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.lorsalix.backuphelper.Base.Container.TreeMapEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 应用缓存缓存数据库查询
 * */
class DPkgCache {

    private DPkgCache(){}


    /**
     * @return key: dirmd5, value: id
     * */
    public static Map<String, Integer> loadPathQueryDirMd5(SQLiteDatabase database) {
        // hex() turns the dirmd5 blob into hexadecimal text, and the WHERE clause drops NULL blobs
        // and blobs whose hex form is empty, so each key put into the map is a non-empty string.
        Cursor cursor = database.rawQuery(
                "SELECT _id id, hex(dirmd5) dirmd5 FROM pathquerydirmd5 WHERE dirmd5 not null and hex(dirmd5)<>''",
                null);

        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return null;
        }

        try {
            int id_column_index         = cursor.getColumnIndexOrThrow("id");
            int dirmd5_column_index     = cursor.getColumnIndexOrThrow("dirmd5");

            Map<String, Integer> mapPathDirMd5 = new TreeMapEx<>();
            while (cursor.moveToNext()) {
                int     id      = cursor.getInt(id_column_index);
                String  dirmd5  = cursor.getString(dirmd5_column_index);

                mapPathDirMd5.put(dirmd5, id);
            }

            return mapPathDirMd5;
        }
        finally {
            cursor.close();
        }
    }


    /**
     * Builds one ExtCacheEncodeDirInfo per distinct pathquerydir id, each holding every joined
     * pathquery rule keyed by pathid, or returns null when the join yields no rows.
     */
    public static List<JSSearcherConfig.ExtCacheEncodeDirInfo> loadPathQueryDir(SQLiteDatabase database) {

        StringBuilder sb = new StringBuilder(256);
        sb.append("SELECT a._id id, a.dir dir, b.pathid pathid, b.pathtype pathtype, b. cleantype cleantype, b.contenttype contenttype, b.langnamedesc langnamedesc ");
        // The subquery drops dirs that contain a comma but no '//', plus empty or NULL dirs; the
        // join then gives one row per directory and pathquery rule whose path equals the directory
        // id, so one id can span several rows.
        sb.append("FROM (SELECT _id, dir FROM pathquerydir WHERE _id NOT IN(SELECT _id FROM pathquerydir WHERE (dir NOT LIKE '%//%' AND dir LIKE'%,%')) AND dir <>'' AND dir NOT NULL) a JOIN pathquery b ON(a._id=b.path) ");
        // Ascending id order makes listDirInfo come out sorted by id; the grouping does not depend
        // on it, because tempMap finds an existing record wherever its rows fall.
        sb.append("ORDER BY a._id ASC");
        String sql = sb.toString();
        Cursor cursor = database.rawQuery(sql, null);

        int count = cursor.getCount();
        if(count == 0) {
            cursor.close();
            return null;
        }

        try {
            Log.d("ConfigManager",String.format("#loadPathQueryDir count:%d",count));

            int id_column_index         = cursor.getColumnIndexOrThrow("id");
            int dir_column_index        = cursor.getColumnIndexOrThrow("dir");
            int pathid_column_index     = cursor.getColumnIndexOrThrow("pathid");
            int pathtype_column_index   = cursor.getColumnIndexOrThrow("pathtype");
            int cleantype_column_index  = cursor.getColumnIndexOrThrow("cleantype");
            int contenttype_column_index= cursor.getColumnIndexOrThrow("contenttype");
            int langnamedesc_column_index=cursor.getColumnIndexOrThrow("langnamedesc");

            // tempMap finds the record already made for an id, while listDirInfo keeps the same
            // records in first-seen order.
            SparseArray<JSSearcherConfig.ExtCacheEncodeDirInfo> tempMap = new SparseArray<>(count);
            List<JSSearcherConfig.ExtCacheEncodeDirInfo> listDirInfo = new ArrayList<>(count);

            while(cursor.moveToNext()) {
                int     id              = cursor.getInt(id_column_index);
                String  dir             = cursor.getString(dir_column_index);
                int     pathid          = cursor.getInt(pathid_column_index);
                short   pathtype        = cursor.getShort(pathtype_column_index);
                short   cleantype       = cursor.getShort(cleantype_column_index);
                short   contenttype     = cursor.getShort(contenttype_column_index);
                String  langnamedesc    = cursor.getString(langnamedesc_column_index);

                // Only the first row for an id creates and appends the record, so later rows only
                // add rules to it. Example: rows (id 5, pathid 10), (5, 11), (7, 12) yield two
                // records: id 5 with path ids 10 and 11, and id 7 with 12.
                JSSearcherConfig.ExtCacheEncodeDirInfo dirInfo = tempMap.get(id);
                if(dirInfo == null) {
                    dirInfo = new JSSearcherConfig.ExtCacheEncodeDirInfo(id, dir);
                    listDirInfo.add(dirInfo);
                    tempMap.put(id, dirInfo);
                }

                JSSearcherConfig.ExtCachePathInfo pathInfo = new JSSearcherConfig.ExtCachePathInfo();
                pathInfo.pathId = pathid;
                pathInfo.pathType = pathtype;
                pathInfo.cleanType = cleantype;
                pathInfo.contentType = contenttype;
                List<JSSearcherConfig.LangNameDescInfo> listNameDesc = JSUtils.parseLangNameDesc(langnamedesc);
                for(JSSearcherConfig.LangNameDescInfo info : listNameDesc)
                    pathInfo.langNameDescs.put(info.key, info);

                dirInfo.pathIds.put(pathid, pathInfo);
            }

            // Only the lookup index is emptied; the records stay reachable through listDirInfo.
            tempMap.clear();

            return listDirInfo;
        }
        finally {
           cursor.close();
        }
    }


    /**
     * Maps langqueryname ids to their non-empty names; the count check sits inside the try, so the
     * finally also closes the cursor on the null return.
     */
    public static SparseArray<String> loadCacheName(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery(
                "SELECT _id id, name FROM langqueryname WHERE name NOT NULL AND name<>''",
                null);

        try {
            int count = cursor.getCount();
            if(count == 0)
                return null;

            int idColumnIndex = cursor.getColumnIndexOrThrow("id");
            int nameColumnIndex = cursor.getColumnIndexOrThrow("name");

            SparseArray<String> cacheNameMap = new SparseArray<>(count);
            while(cursor.moveToNext())
            {
                int     id      = cursor.getInt(idColumnIndex);
                String  name    = cursor.getString(nameColumnIndex);

                cacheNameMap.put(id, name);
            }
            return cacheNameMap;
        }
        finally {
            cursor.close();
        }
    }


    /**
     * @param packageCodeSet 会把查询到的包md5记录到这个set中
     * */
    public static SparseArray<JSSearcherConfig.ExtCachePkgInfo> loadCachePkg(SQLiteDatabase db, Set<Long> packageCodeSet) {

        // Maps each directory id to the package whose dirs list names it, built from pkgquery rows
        // with non-empty dirs, or returns null when there are none; packageCodeSet must be
        // non-null because each kept row's code is added to it.
        Cursor cache_pkg_cursor = db.rawQuery(
        "SELECT pkgid, pkg, sysflag, is_integrity, dirs FROM pkgquery WHERE dirs<>''",
                null);

        try {
            int count = cache_pkg_cursor.getCount();
            if(count == 0)
                return null;

            SparseArray<JSSearcherConfig.ExtCachePkgInfo> cachePkgArray = new SparseArray<>(count);
            int pkgid_column_index      = cache_pkg_cursor.getColumnIndexOrThrow("pkgid");
            int pkg_column_index        = cache_pkg_cursor.getColumnIndexOrThrow("pkg");
            int sysflag_column_index    = cache_pkg_cursor.getColumnIndexOrThrow("sysflag");
            int is_integrity_index      = cache_pkg_cursor.getColumnIndexOrThrow("is_integrity");
            int dirs_column_index       = cache_pkg_cursor.getColumnIndexOrThrow("dirs");

            while(cache_pkg_cursor.moveToNext()) {
                int     pkgid           = cache_pkg_cursor.getInt(pkgid_column_index);
                // The pkg column is read as a long code, which is stored on the record and also
                // added to packageCodeSet.
                long    pkg_md5_code    = cache_pkg_cursor.getLong(pkg_column_index);
                int     sysflag         = cache_pkg_cursor.getInt(sysflag_column_index);
                int     is_integrity    = cache_pkg_cursor.getInt(is_integrity_index);
                String  dirs            = cache_pkg_cursor.getString(dirs_column_index);

                // The SQL already excludes empty dirs and NULL ones, since NULL<>'' is not true,
                // so this check repeats that rule in Java.
                if(dirs==null || dirs.length()<=0)
                    continue;

                int[] dir_id_array = transfCacheDirId(dirs);

                JSSearcherConfig.ExtCachePkgInfo pi = new JSSearcherConfig.ExtCachePkgInfo();
                pi.pathIds          = dir_id_array;
                pi.pkgId            = pkgid;
                pi.pkgCode          = pkg_md5_code;
                pi.systemFlag       = sysflag;
                pi.isIntegrity      = is_integrity;

                // Each directory id keeps the first package that lists it. Example: package A with
                // directory ids {3,4}, then B with {4,5}, gives 3→A, 4→A, 5→B, while both records
                // keep their full pathIds arrays.
                for(int idArrayIndex : dir_id_array) {
                    int idIndex = cachePkgArray.indexOfKey(idArrayIndex);
                    if (idIndex < 0)
                        cachePkgArray.put(idArrayIndex, pi);
                }

                // The code is added even when every directory id of this package was already
                // taken, so the set covers each row kept.
                packageCodeSet.add(pkg_md5_code);
            }

            return cachePkgArray;
        }
        finally {
            if(cache_pkg_cursor!=null)
                cache_pkg_cursor.close();
        }
    }


    /**
     * Splits dirs with JSUtils.PATTERN_COMMA and parses each piece with Integer.parseInt in order;
     * a piece that is empty or not a plain integer throws NumberFormatException, which leaves
     * loadCachePkg after its finally closes the cursor.
     */
    private static int[] transfCacheDirId(String dirs) {
        String[] idStrArray = JSUtils.PATTERN_COMMA.split(dirs);
        int arrayLen = idStrArray.length;
        int[] idArray = new int[arrayLen];
        for(int i=0; i < arrayLen; i++)
            idArray[i] = Integer.parseInt(idStrArray[i]);
        return idArray;
    }
}
