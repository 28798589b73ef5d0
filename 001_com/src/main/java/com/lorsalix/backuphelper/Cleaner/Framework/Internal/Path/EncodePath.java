/*
 * Path that also carries a readable and settable encode-path string.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.Path;

public interface EncodePath extends Path {

    String getEncodePath();

    void setEncodePath(String encodePath);
}
