/*
 * Plain value holder whose public fields are cleared by reset, validated by check and copied from
 * another instance by assign.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.AV;

public class AVDesc{
    /*
     * AVBrowser使用此类用以保存音视频文件的相关信息
     */

    public String               strName;
    public String               strLocation;
    public long                 lCreateTime;
    public long                 nSize;
    public int                  nWidth;
    public int                  nHeight;

    public AVDesc() {
        reset();
    }

    public void reset() {
        strName                                         = null;
        strLocation                                     = null;
        lCreateTime                                     = 0;
        nSize                                           = 0;
        nWidth                                          = 0;
        nHeight                                         = 0;
    }

    /**
     * Requires a non-empty name and a positive size, width and height. Location and creation time
     * are not checked. A freshly reset instance fails, since its name is null and its numbers are
     * zero.
     */
    public boolean check()
    {
        if(strName == null
                || strName.isEmpty()
                || nSize <= 0
                || nWidth <= 0
                || nHeight <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * Copies all six fields; the String references are shared rather than duplicated, and desc
     * must not be null.
     */
    public void assign(AVDesc desc)
    {
        strName                                         = desc.strName;
        strLocation                                     = desc.strLocation;
        lCreateTime                                     = desc.lCreateTime;
        nSize                                           = desc.nSize;
        nWidth                                          = desc.nWidth;
        nHeight                                         = desc.nHeight;
    }
}
