/*
 * Describes an app icon file: path name, byte size, pixel width and height, and optionally its
 * decoded Bitmap. The constructor runs reset(), so a new instance starts with null name and bitmap
 * and zero numbers. assign() copies every field from another instance.
 */
package com.lorsalix.backuphelper.Midware.AppBrowser.App;

import android.graphics.Bitmap;

import java.io.Serializable;

public class AppIconDesc implements Serializable {
    public String       strName;                                    ///< 文件名
    public long         lSize;                                      ///< 文件大小
    public int          nWidth;                                     ///< 图片宽度
    public int          nHeight;                                    ///< 图片高度
    public Bitmap       bitmap;

    ///////////////////////////////////////////////////////////////////////////
    //	Name:		AppIconDesc::AppIconDesc
    //	Action:		构造函数
    //	Param:
    //		N/A
    //	Return:
    //		N/A
    ///////////////////////////////////////////////////////////////////////////
    public AppIconDesc( )
    {
        // Leaves the name and bitmap null and all sizes zero until assign() or direct field writes
        // fill them in.
        reset();
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		AppIconDesc::reset
    //	Action:		重置结构体
    //	Param:
    //		N/A
    //	Return:
    //		N/A
    ///////////////////////////////////////////////////////////////////////////
    public void reset( )
    {
        strName = null;
        lSize = 0;
        nWidth = 0;
        nHeight = 0;
        bitmap = null;
    }


    ///////////////////////////////////////////////////////////////////////////
    //	Name:		AppIconDesc::assign
    //	Action:		作为=运算符
    //	Param:
    //		[IN] AppIconDesc src
    //	Return:
    //		N/A
    ///////////////////////////////////////////////////////////////////////////
    public void assign( AppIconDesc src )
    {
        strName = src.strName;
        lSize = src.lSize;
        nWidth = src.nWidth;
        nHeight = src.nHeight;
        // Only the reference is copied, so both descriptors then point at the same Bitmap object;
        // src must not be null.
        bitmap = src.bitmap;
    }

}
