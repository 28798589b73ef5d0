/*
 * Fills a byte array with one value, returning false for a null or empty array.
 */
package com.lorsalix.backuphelper.Base.Algo;

import java.util.Arrays;

public class AlgoReset {

    static public boolean resetBytes(byte[] ori, byte value) {
        if (ori == null || ori.length == 0) return false;
        Arrays.fill(ori, value);
        return true;
    }

}
