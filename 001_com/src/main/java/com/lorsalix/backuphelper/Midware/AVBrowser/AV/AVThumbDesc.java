/*
 * Holds only a thumbnail's width and height, both zero by default.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.AV;

public class AVThumbDesc {
    /*
     * AVBrowser使用此类用以保存音视频的文件的缩略图相关信息
     */

    public int                  nWidth;

    public int                  nHeight;
}
