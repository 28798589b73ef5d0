/*
 * Builds native library paths from the JVM bit width and the operating system name. The two public
 * path constants are computed once, during class initialization, by getLibsPath.
 */
package com.lorsalix.backuphelper.Base.Common;

import java.util.Properties;

/**
 * 平台工具
 *
 */
public class PlatformTools {

public static final String PATH_ABSTRACT_NETWORK_LIBS = getLibsPath("AbstractNetwork");
public static final String PATH_CRYPT_LIBS = getLibsPath("crypt");

public static int getJVMlength()
{
    // Stays 32 when sun.arch.data.model is neither 32 nor 64, or when it is missing and the VM
    // name lacks 64-Bit.
    int nret = 32;

    Properties props = System.getProperties();      // 系统属性
    String strBitJVM = props.getProperty("sun.arch.data.model"); //获取JVM  64/32 位信息
    String strNameJVM = props.getProperty("java.vm.name");

    if (strBitJVM != null)
    {
        if (strBitJVM.equals("32"))
        {
            nret = 32;
        }
        else if (strBitJVM.equals("64"))
        {
            nret = 64;
        }
    } else
    {
        if (strNameJVM.contains("64-Bit"))
        {
            nret = 64;
        }
    }

    return nret;
}

public static String getOsName()
{
    Properties props = System.getProperties();      // 系统属性

    String strNameOS = props.getProperty("os.name");

    // Any OS name containing neither Win nor Linux yields null.
    String strRet = null;

    if(strNameOS.contains("Win"))
    {
        strRet = "windows";
    }
    else if(strNameOS.contains("Linux"))
    {
        strRet = "linux";
    }

    return strRet;
}

public static String getLibsPath(String path)
{
    // 安卓平台下不进行路径拼凑
    Properties props = System.getProperties();
    String strNameJVM = props.getProperty("java.vm.name");
    // On a Dalvik VM the name is returned unchanged; elsewhere, for example, "crypt" on 64-bit
    // Linux becomes lib/clib/linux/64/crypt.
    if (!strNameJVM.contains("Dalvik"))
    {
        int nJVMlength = getJVMlength();
        String strOSName = getOsName();

        StringBuffer sb = new StringBuffer();
        sb.append("lib/clib/");
        sb.append(strOSName);
        sb.append("/");
        sb.append(nJVMlength);
        sb.append("/");
        sb.append(path);

        path = sb.toString();
    }

    return path;
}

}
