/*
 * Static string helpers: null-tolerant equality and ordering, ASCII-only case mapping, padding to
 * a target length, splitting on a literal separator and truncation of decimal text. Several of
 * them return null instead of throwing when their arguments cannot be used.
 */
package com.lorsalix.backuphelper.Base.Algo;

import com.lorsalix.backuphelper.Base.Common.Assert;

public class AlgoString {

    /**
     * Two nulls are equal, and a single null is never equal to a string.
     */
    public static boolean isEqual(String s1, String s2) {
        boolean bResult = false;
        if (s1 == null && s2 == null) {
            bResult = true;
        } else if (s1 != null && s2 != null) {
            bResult = s1.equals(s2);
        }
        return bResult;
    }

    public static boolean isEqualIgnoreCase(String s1, String s2) {

        boolean bResult = false;
        if (s1 == null && s2 == null) {
            bResult = true;
        } else if (s1 != null && s2 != null) {
            bResult = s1.equalsIgnoreCase(s2);
        }

        return bResult;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Only ASCII A-Z is mapped; other letters, including accented ones, pass through unchanged.
     */
    public static char lower(char c) {
        if (c >= 'A' && c <= 'Z') {
            return (char) ((c - 'A') + 'a');
        } else {
            return c;
        }
    }

    public static char upper(char c) {
        if (c >= 'a' && c <= 'z') {
            return (char) ((c - 'a') + 'A');
        } else {
            return c;
        }
    }

    /**
     * Prepends whole copies of strFiller: fillLeft("7", 3, "0") gives "007". Returns null if the
     * gap is not a multiple of the filler length, as with fillLeft("7", 4, "ab"), and returns
     * strSrc unchanged when it is already long enough.
     */
    public static String fillLeft(String strSrc, int nTargetLength, String strFiller) {

        if (isEmpty(strSrc)) return null;
        if (nTargetLength <= 0) return null;
        if (isEmpty(strFiller)) return null;

        if (strSrc.length() >= nTargetLength) return strSrc;

        int nRemainLen = nTargetLength - strSrc.length();
        if (nRemainLen % strFiller.length() != 0) return null;
        int nFillCount = nRemainLen / strFiller.length();

        for (int x = 0; x < nFillCount; x++) {
            strSrc = (strFiller + strSrc);
        }

        return strSrc;
    }

    /**
     * Same rules as fillLeft but appending: fillRight("7", 3, "0") gives "700".
     */
    public static String fillRight(String strSrc, int nTargetLength, String strFiller) {
        if (isEmpty(strSrc)) return null;
        if (nTargetLength <= 0) return null;
        if (isEmpty(strFiller)) return null;
        if (strSrc.length() >= nTargetLength) return strSrc;

        int nRemainLen = nTargetLength - strSrc.length();
        if (nRemainLen % strFiller.length() != 0) return null;
        int nFillCount = nRemainLen / strFiller.length();

        for (int x = 0; x < nFillCount; x++) {
            strSrc = (strSrc + strFiller);
        }

        return strSrc;
    }

    /**
     * A null sorts before any string, and two nulls compare equal.
     */
    public static int compare(String str1, String str2, boolean bIgnoreCase) {
        if (str1 == null && str2 != null) {
            return -1;
        } else if (str1 != null && str2 == null) {
            return 1;
        } else if (str1 == null && str2 == null) {
            return 0;
        }

        if (bIgnoreCase) {
            return str1.compareToIgnoreCase(str2);
        } else {
            return str1.compareTo(str2);
        }
    }

    public static int indexOf(String strSource, String strKey, boolean bIgnoreCase) {
        Assert.AST(strSource != null);
        if (strSource == null) return -1;

        Assert.AST(strKey != null);
        if (strKey == null) return -1;

        if (bIgnoreCase) {
            // Case is ignored by lowercasing both strings with the default locale before a plain
            // indexOf.
            strSource = strSource.toLowerCase();
            strKey = strKey.toLowerCase();
        }

        return strSource.indexOf(strKey);
    }

    /**
     * Splits on strSplit as a literal, not a regular expression. One leading and one trailing
     * separator are ignored, while inner empty parts are kept: ",a,,b," gives ["a", "", "b"]. A
     * source equal to or shorter than the separator yields an empty array, and one without the
     * separator yields a single element.
     */
    public static String[] split(String strSrc, String strSplit) {
        String[] result = new String[0];
        if (strSrc == null || strSplit == null) {
            return null;
        } else if (strSrc.length() < strSplit.length()) {
            return result;
        } else if (strSrc.equals(strSplit)) {
            return result;
        } else if (strSrc.indexOf(strSplit) == -1) {
            result = new String[1];
            result[0] = strSrc;
            return result;
        } else {
            int nCount = 0;
            int nOffset = 0;
            int nOffsetNext = 0;
            // The first pass counts non-overlapping separators; afterwards nOffsetNext points just
            // past the last one.
            while (true) {
                nOffset = strSrc.indexOf(strSplit, nOffsetNext);
                if (nOffset == -1) break;
                nCount++;
                nOffsetNext = nOffset + strSplit.length();
            }

            int nDefaultEnd = strSrc.length();

            int nEnd = nDefaultEnd;
            // A separator at the very end is trimmed from the last part and not counted.
            if (nOffsetNext == nEnd) {
                nEnd -= strSplit.length();
                nCount -= 1;
            }

            int nStart = 0;
            if (strSrc.indexOf(strSplit) == nStart) {
                nStart = strSplit.length();
                nCount -= 1;
            }

            // nCount separators give nCount+1 parts; the last part runs from the final separator
            // to nEnd.
            result = new String[nCount + 1];
            nOffsetNext = nStart;
            for (int x = 0; x < nCount; x++) {
                nOffset = strSrc.indexOf(strSplit, nOffsetNext);
                result[x] = strSrc.substring(nOffsetNext, nOffset);
                nOffsetNext = nOffset + strSplit.length();
            }
            result[nCount] = strSrc.substring(nOffsetNext, nEnd);
            return result;
        }
    }
    /**
     * Truncates rather than rounds the fraction to nMaxLength digits: ("3.14159", 2) gives "3.14",
     * and a limit of 0 gives "3". Text with an exponent is replaced by zeros, so ("1E-9", 2) gives
     * "0.00".
     */
    public static String precision(String str, int nMaxLength)
    {
        int nEIndex = str.indexOf("E");
        if(nEIndex == -1)
        {
            nEIndex = str.indexOf("e");
        }
        if(nEIndex != -1)
        {
            str = "0";
            for(int x = 0; x < nMaxLength; x++)
            {
                if( str == "0" )
                {
                    str += ".";
                }
                str += "0";
            }
        }
        else
        {
            int nIndex = str.indexOf(".");
            if(nIndex != -1)
            {
                if(nMaxLength == 0)
                {
                    str = str.substring(0, nIndex);
                }
                else if(str.length() - nIndex - 1 > nMaxLength)
                {
                    str = str.substring(0, nIndex + 1 + nMaxLength);
                }
            }
        }

        return str;
    }
}
