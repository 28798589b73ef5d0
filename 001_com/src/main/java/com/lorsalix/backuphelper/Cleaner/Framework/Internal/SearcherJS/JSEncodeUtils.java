/*
 * Hashes strings with MD5 and renders the digest in the forms the searcher uses as keys. Directory
 * names are lowercased and salted before hashing and returned as uppercase hex, while package
 * names are hashed unsalted and returned either as hex or as a long built from the first eight
 * digest bytes. Every method shares one per-thread AlgoMD5 instance, which is reset before each
 * use.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal.SearcherJS;

import android.support.annotation.NonNull;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;

import java.io.UnsupportedEncodingException;

/**
 * Package file path encode util.
 */
public class JSEncodeUtils {

    /**
     * Uppercase hex digits, indexed by a nibble value from 0 to 15.
     */
    private final static char hexChars[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8',
        '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * One digest object per thread, so concurrent callers never share hashing state.
     */
    private final static ThreadLocal<AlgoMD5> MD5_THREAD_SESSION = new ThreadLocal<AlgoMD5>() {
        @Override
        protected AlgoMD5 initialValue() {
            return new AlgoMD5();
        }
    };

    public static String encodeDirInJS(@NonNull String path) {
        // Case is folded first, so MicroMsg and micromsg give the same result; the fixed suffix is
        // appended after lowercasing.
        String format = String.format("%1$s%2$s", path.toLowerCase(), "ijinshan");
        return JSEncodeUtils.bytes2String(md5InJs(format));
    }

    public static String calcPkgInJSAsString(@NonNull String pkgName) {
        return bytes2String(md5InJs(pkgName));
    }

    public static long calcPkgIdInJSAsLong(@NonNull String pkgName) {
        return bytes2Long(md5InJs(pkgName));
    }

    public static byte[] md5InJs(@NonNull String cryptData) {
        AlgoMD5 md5 = MD5_THREAD_SESSION.get();
        // Reset clears whatever an earlier call on this thread left in the digest.
        md5.reset();
        byte [] data;
        try {
            // UTF-8 is requested explicitly; if it is reported unsupported, the platform default
            // charset is used instead.
            data = cryptData.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // 默认转换.
            data = cryptData.getBytes();
        }
        boolean isOk = md5.update(data, 0, data.length);
        if (!isOk) {
            throw new IllegalStateException(String.format("Update the string[%1$s] was failed", cryptData));
        }
        return md5.getResult();
    }

    private static long bytes2Long(byte[] mds) {
        // Big-endian: digest bytes 01 02 03 04 05 06 07 08 give 0x0102030405060708; masking with
        // 0xff stops sign extension, and bytes after the eighth are ignored.
        return ((((long)(mds[0] & 0xff)) << 56) |
                (((long)(mds[1] & 0xff)) << 48) |
                (((long)(mds[2] & 0xff)) << 40) |
                (((long)(mds[3] & 0xff)) << 32) |
                (((long)(mds[4] & 0xff)) << 24) |
                (((long)(mds[5] & 0xff)) << 16) |
                (((long)(mds[6] & 0xff)) << 8) |
                (((long)(mds[7] & 0xff)) << 0));
    }

    private static String bytes2String(byte[] mds) {
        final int len = mds.length;
        final char dsts[] = new char[len * 2];
        for (int index = 0; index < len; index++) {
            // position holds the sign-extended byte, but the masks keep only its low eight bits:
            // byte -1 gives nibbles 15 and 15, written as FF.
            int position = mds[index];
            dsts[2 * index + 0] = JSEncodeUtils.hexChars[(position & 0xf0) >> 4];
            dsts[2 * index + 1] = JSEncodeUtils.hexChars[(position & 0x0f) >> 0];
        }
        return new String(dsts);
    }

    /**
     * Prints a sample package id, the encoding of each path segment, and unsalted hashes of one
     * name in two cases for comparison.
     */
    public static void main(String args[]) {
        final String pkgName = "com.tencent.mm";
        final long pkgId = JSEncodeUtils.calcPkgIdInJSAsLong(pkgName);
        System.out.println(String.format("PkgId:%1$d", pkgId));

        final String testDirectories = "tencent/MicroMsg/xlog";
        final String directories[] = testDirectories.split("/");
        for (String directory : directories) {
            System.out.println(String.format("Dir:%1$s, Decode's Dir:%2$s", directory, JSEncodeUtils.encodeDirInJS(directory)));
        }

        String dir = "MicroMsg";
        String lowerCaseDir = "micromsg";
        String dirEncode = bytes2String(md5InJs(dir));
        String lowerCaseDirEncode = bytes2String(md5InJs(lowerCaseDir));
        System.out.println(String.format("dir:%1$s, " +
                "lowerCaseDir:%2$s, " +
                "dirEncode:%3$s, " +
                "lowerCaseDirEncode:%4$s",
                dir, lowerCaseDir, dirEncode, lowerCaseDirEncode));
    }
}
