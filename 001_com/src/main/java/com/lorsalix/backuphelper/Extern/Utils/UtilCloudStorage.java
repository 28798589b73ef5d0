/*
 * Builds a cloud storage path for one account by putting the account name under a fixed user root,
 * ending with a slash.
 */
package com.lorsalix.backuphelper.Extern.Utils;

public class UtilCloudStorage {

    private static final String ROOT_APP            = "Shared/App/";
    private static final String ROOT_USER           = "Users/";

    public static String getUserPath(String strAccount)
    {
        return ROOT_USER + strAccount + "/";
    }

}
