/*
 * Static string helpers for slash-separated paths, where a trailing '/' marks a directory and
 * anything else a file. The toStandard family converts backslashes to '/', appends a slash for
 * directories and strips "./" sequences. The get/drop helpers split a path at its first or last
 * separator, skipping the slash of a leading "./", and getExt and getBigFileName split the last
 * component at its last dot. String-returning helpers give null for null input and "" for empty
 * input.
 */
package com.lorsalix.backuphelper.Base.Algo;

import com.lorsalix.backuphelper.Base.Common.Assert;

/*
    c:/
    ../a.txt
    ./a.txt
    a/b/../
    a/b.txt
    ../a/../../
    a.txt
 */
public class AlgoPath
{

    /**
     * Only the last character decides: "a/" is a directory, while "a" and "a\\" are not.
     */
    public static boolean isPath(String strPath)
    {
        if(strPath == null || strPath.isEmpty()) return false;
        return strPath.charAt(strPath.length() - 1) == '/';
    }

    public static boolean isValidPath(String strPath)
    {
        if(AlgoString.isEmpty(strPath)) return false;

        try
        {
            if(strPath.charAt(strPath.length() - 1) != '/') return false;
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * Complement of isValidPath for non-empty input: "a/b.txt" passes, "a/" fails.
     */
    public static boolean isValidFile(String strPath)
    {
        if(AlgoString.isEmpty(strPath)) return false;

        try
        {
            if(strPath.charAt(strPath.length() - 1) == '/') return false;
        }
        catch(Exception e)
        {
            return false;
        }
        return true;
    }

    /**
     * True only for directory strings made of dots and slashes, such as "../../" or "./"; "../a/"
     * is false.
     */
    public static boolean isPureRelationPath(String strPath)
    {
        if(! isValidPath(strPath)) return false;
        int nLen = strPath.length();
        for(int x = 0; x < nLen; x++)
        {
            char c = strPath.charAt(x);
            if(c == '.' || c == '/')
            {
                continue;
            }
            return false;
        }
        return true;
    }

    public static boolean hasRelationPath(String strPath)
    {
        if(AlgoString.isEmpty(strPath)) return false;

        // Because "../" contains "./", this single test also catches parent references such as
        // "../a.txt".
        if(strPath.indexOf("./") != -1)
        {
            return true;
        }

        if(strPath.indexOf("../") != -1)
        {
        }
        return false;
    }

    public static String dropInvalidRelationPath(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";
        // Removes every "./" occurrence until none is left
        while(true)
        {
            int nOffset = strPath.indexOf("./");
            if(nOffset == -1) break;

            // A leading "./" is cut off: "./a/./b.txt" becomes "a/./b.txt", and the general case
            // below then joins "a/" and "b.txt" into "a/b.txt".
            if(nOffset == 0)
            {
                strPath = strPath.substring(2);
                continue;
            }

            // A trailing "./" is dropped: "a/./" becomes "a/".
            if(nOffset == strPath.length() - 2)
            {
                strPath = strPath.substring(0, nOffset);
                continue;
            }

            String strLeft = strPath.substring(0, nOffset);
            String strRight = strPath.substring(nOffset + 2);

            strPath = strLeft + strRight;
        }

        return strPath;
    }

    public static String toStandard(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        // The branch is chosen before backslashes are converted, so "a\\" goes to toStandardFile,
        // which still yields "a/".
        if(AlgoPath.isPath(strPath))
        {
            return toStandardPath(strPath);
        }
        else
        {
            return toStandardFile(strPath);
        }
    }

    public static String toStandardPath(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        try
        {
            // Example: "c:\\data" becomes "c:/data/", then any "./" is stripped.
            strPath = strPath.replace('\\', '/');

            if(strPath.charAt(strPath.length() - 1) != '/')
            {
                strPath = strPath.concat("/");
            }
        }
        catch(Exception e)
        {
            return null;
        }

        strPath = dropInvalidRelationPath(strPath);

        return strPath;
    }

    public static String toStandardFile(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        try
        {
            strPath = strPath.replace('\\', '/');
        }
        catch(Exception e)
        {
            return null;
        }

        strPath = dropInvalidRelationPath(strPath);

        return strPath;
    }

    public static String getLeft(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        for(int x = 0; x < nLen; x++)
        {
            // ./
            if(strPath.charAt(x) == '/')
            {
                // "a/b/" gives "a/", while "./a/b" skips the slash at index 1 and gives "./a/";
                // with no slash the whole string is returned.
                if(x == 1 && strPath.charAt(0) == '.' ) continue;

                strPath = strPath.substring(0, x + 1);
                break;
            }
        }

        return strPath;
    }

    public static String getRight(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        // Scanning starts at nLen-2 so a trailing slash stays with the last component: "a/b/"
        // gives "b/". A string with no other usable slash is returned whole.
        for(int x = nLen - 2; x >= 0; x--)
        {
            // ./
            if(strPath.charAt(x) == '/')
            {
                if(x == 1 && strPath.charAt(0) == '.' ) continue;

                strPath = strPath.substring(x + 1, nLen);
                break;
            }
        }

        return strPath;
    }

    public static String dropLeft(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        for(int x = 0; x < nLen; x++)
        {
            if(strPath.charAt(x) == '/')
            {
                // "a/b/c" gives "b/c" and "./a/b" gives "b"; without a usable slash the result is
                // "".
                if(x == 1 && strPath.charAt(0) == '.') continue;
                return strPath.substring(x + 1);
            }
        }

        return "";
    }

    public static String dropRight(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        // The last character is skipped, so "a/b/" gives "a/" and "a/b/c.txt" gives "a/b/"; with
        // no earlier slash the result is "".
        for(int x = nLen - 2; x >= 0; x--)
        {
            if(strPath.charAt(x) == '/')
            {
                if(x == 1 && strPath.charAt(0) == '.') continue;
                return strPath.substring(0, x + 1);
            }
        }

        return "";
    }

    public static String getExt(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        for(int x = nLen - 1; x >= 0; x--)
        {
            char c = strPath.charAt(x);
            // A slash found before any dot means the last component has no extension: "a.b/c"
            // gives "", "a/b.tar.gz" gives "gz".
            if(c == '/')
            {
                return "";
            }

            if(c == '.')
            {
                return strPath.substring(x + 1, nLen);
            }
        }

        return "";
    }

    public static String getPath(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLen = strPath.length();
        // Keeps everything up to and including the last slash: "a/b.txt" gives "a/", "b.txt" gives
        // "".
        for(int x = nLen - 1; x >= 0; x--)
        {
            char c = strPath.charAt(x);
            if(c == '/')
            {
                return strPath.substring(0, x + 1);
            }
        }

        return "";
    }

    public static String getBigFileName(String strPath)
    {
        if(strPath == null) return null;
        if(strPath.isEmpty()) return "";

        int nLeft = -1;
        int nRight = -1;
        int nLen = strPath.length();
        // The first pass finds where the name ends: at the last dot, or at the end of the string
        // when a slash comes first.
        for(int x = nLen - 1; x >= 0; x--)
        {
            char c = strPath.charAt(x);
            if(c == '/')
            {
                nRight = nLen;
                break;
            }
            if(c == '.')
            {
                nRight = x;
                break;
            }
        }

        // With neither a dot nor a slash, the whole string is the name.
        if(nRight == -1) return strPath;


        // The second pass finds where the last component starts. Example: "a/b.tar.gz" has nRight
        // 7 and nLeft 2, giving "b.tar"; "a/b" gives "b".
        for(int x = nRight - 1; x >= 0; x--)
        {
            char c = strPath.charAt(x);
            if(c == '/')
            {
                nLeft = x + 1;
                break;
            }
        }

        if(nLeft == -1) nLeft = 0;

        Assert.AST(nLeft <= nRight);

        // An empty name results, for example, from ".bashrc" (dot at index 0) or from a trailing
        // slash as in "a/".
        if(nLeft == nRight) return "";

        return strPath.substring(nLeft, nRight);
    }
}
