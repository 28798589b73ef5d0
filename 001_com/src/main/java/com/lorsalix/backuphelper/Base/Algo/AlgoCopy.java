/*
 * Bounds-checked byte copying and resizing built on System.arraycopy.
 */
package com.lorsalix.backuphelper.Base.Algo;

public class AlgoCopy {

    public static boolean copyBytes(byte[] dstData, int nDstOffset, byte[] srcData, int nSrcOffset, int nSize)
    {
        // Null arrays or out-of-range offsets give false instead of an exception, and both ranges
        // are checked before anything is copied.
        if(dstData == null || nDstOffset < 0 || nDstOffset+nSize > dstData.length)
            return  false;

        if(srcData == null || nSrcOffset < 0 || nSrcOffset+nSize > srcData.length)
            return  false;

        System.arraycopy(srcData, nSrcOffset, dstData, nDstOffset, nSize);
        return  true;
    }

    public static boolean copyBytes(byte[] dstData, byte[] srcData, int nSize)
    {
        return  copyBytes(dstData, 0, srcData, 0, nSize);
    }


    public static byte[]    resizeBytes(byte[] src, int nNewSize)
    {
        // An equal length returns the very same array, not a copy.
        if(src != null && src.length == nNewSize)
            return  src;

        byte[]  ret = new byte[nNewSize];

        // A null src yields a zero-filled array; otherwise the part that fits is copied, so 4
        // bytes resized to 6 keep all 4 plus 2 zeros.
        if(src != null)
            copyBytes(ret, src, Math.min(src.length, nNewSize));

        return  ret;
    }

}
