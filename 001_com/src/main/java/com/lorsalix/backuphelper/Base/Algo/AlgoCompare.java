/*
 * Byte-array comparisons: a single-byte fill test, an equality test, and an ordering in which
 * length decides first.
 */
package com.lorsalix.backuphelper.Base.Algo;

import java.util.Arrays;

public class AlgoCompare {

    // Compare byte array with a single byte
    public static boolean isBytesAllMatch( byte[] data, byte charSingle)
    {
        boolean ret = false;
        // Null or empty input gives false, not a vacuous true.
        if(data != null && data.length > 0)
        {
            for( int x = 0; x < data.length; x++ )
            {
                if( data[x] != charSingle )
                {
                    return false;
                }
            }
            ret = true;
        }
        return  ret;
    }

    public static boolean equalsBytes(byte[] bytes1, byte[] bytes2)
    {
        // The same reference, including both null, counts as equal; otherwise both must be
        // non-null, or the length access throws.
        if(bytes1 == bytes2)
            return  true;


        if(bytes1.length != bytes2.length)
            return false;

        return Arrays.equals(bytes1, bytes2);
    }

    /**
     * Shorter arrays sort first whatever their content; equal lengths compare signed bytes, so
     * {(byte)0x80} sorts before {0x01} because -128 < 1.
     */
    public static int compareBytes(byte[] bytes1, byte[] bytes2)
    {
        if( bytes1.length < bytes2.length )
            return  -1;

        if( bytes1.length > bytes2.length  )
            return 1;

        for( int x = 0; x < bytes1.length; x++ )
        {
            if( bytes1[x] < bytes2[x] )
                return -1;

            if( bytes1[x] > bytes2[x] )
                return 1;
        }

        return 0;
    }


}
