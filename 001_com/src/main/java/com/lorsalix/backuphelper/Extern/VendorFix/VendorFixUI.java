/*
 * Reports a navigation bar for one device manufacturer only, matched ignoring case; every other
 * device gets false.
 */
package com.lorsalix.backuphelper.Extern.VendorFix;

import android.os.Build;

public class VendorFixUI {
    public static boolean hasNavBar()
    {
        if(Build.MANUFACTURER.compareToIgnoreCase("Meizu") == 0 ) {
            return true;
        }

        return false;
    }

}
