/*
 * Adds to EncodePath a boolean cache-convert-all flag and a directory-name array, each with a
 * getter and setter.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path.EncodePath;

public interface JSEncodePath extends EncodePath {
    boolean isCacheConvertAll();
    void setCacheConvertAll(boolean cacheConvertAll);
    String[] getDirectories();
    void setDirectories(String[] directories);
}
