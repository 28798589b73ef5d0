/*
 * Reads the ad-folder rows of an SQLite database into a list of JSSearcherConfig.AdCacheInfo
 * through one static method, and the private constructor keeps the class from being instantiated.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 广告缓存数据库查询
 * */
class DAdCache {

    private DAdCache() {}


    /**
     * Returns one AdCacheInfo per advfolder row whose path is neither NULL nor empty, in cursor
     * order, or null rather than an empty list when no row matches, so callers must check for
     * null.
     */
    public static List<JSSearcherConfig.AdCacheInfo> loadAdCache(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery(
                "SELECT _id id, path, describeinfo descinfo, srsid FROM advfolder WHERE path<>'' AND path NOT NULL",
                null);

        int count = cursor.getCount();
        // This early return closes the cursor itself because it sits outside the try whose finally
        // closes it on every other path.
        if(count == 0) {
            cursor.close();
            return null;
        }

        try{
            int idColumnIndex       = cursor.getColumnIndexOrThrow("id");
            int pathColumnIndex     = cursor.getColumnIndexOrThrow("path");
            int descColumnIndex     = cursor.getColumnIndexOrThrow("descinfo");
            int srsIdColumnIndex    = cursor.getColumnIndexOrThrow("srsid");

            List<JSSearcherConfig.AdCacheInfo> cacheInfoList = new ArrayList<>(count);

            while (cursor.moveToNext())
            {
                int     id      = cursor.getInt(idColumnIndex);
                String  path    = cursor.getString(pathColumnIndex);
                // Paths are stored upper-cased with the fixed US locale, so any lookup against
                // them must upper-case its input the same way; a default-locale conversion could
                // map letters differently, such as the Turkish dotted i.
                path            = path.toUpperCase(Locale.US);
                String  desc    = cursor.getString(descColumnIndex);
                int     srsid   = cursor.getInt(srsIdColumnIndex);

                JSSearcherConfig.AdCacheInfo p = new JSSearcherConfig.AdCacheInfo(id, path, desc, srsid);
                cacheInfoList.add(p);
            }

            return cacheInfoList;
        }
        finally
        {
            cursor.close();
        }

    }

}
