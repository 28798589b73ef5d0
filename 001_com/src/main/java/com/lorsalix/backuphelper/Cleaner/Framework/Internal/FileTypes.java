/*
 * Packs three classifications of a file into one int. The junk kind takes the high 16 bits, the
 * data format bits 4 to 15, and the file kind the low 4 bits. Each getter masks out its own
 * section. Each setter clears that section before OR-ing in the new value, so the other two
 * sections stay unchanged.
 */
package com.lorsalix.backuphelper.Cleaner.Framework.Internal;

/**
 * 文件的类型
 * //-----------------------------------------------------------------------------------------------//
 *
 * 将types分为三个部分：
 *  垃圾的类型：cache/residual/ad/apk等；
 *  垃圾的格式：xml/text/image/audio/video
 *  文件的类型：file/dir
 *
 * //-----------------------------------------------------------------------------------------------//
 */
public abstract class FileTypes {
    //0xFFFF0000
    public static final int JUNK_TYPE_CACHE       		= 1 << 16;    //缓存
    public static final int JUNK_TYPE_RESIDUAL    	    = 1 << 17;	 //卸载残余
    public static final int JUNK_TYPE_AD          		= 1 << 18;	 //广告
    public static final int JUNK_TYPE_OTHER           	= 1 << 20;    //其他垃圾
    public static final int JUNK_TYPE_APK         		= 1 << 19;	 //apk文件
    public static final int JUNK_TYPE_BIG_FILE    		= 1 << 21;	 //大文件
    public static final int JUNK_TYPE_EMPTY       		= 1 << 22;	 //空文件夹
    public static final int JUNK_TYPE_THUMBNAIL			= 1 << 23;	 //缩略图
    /**
     * 1 << 31 is the sign bit, so this constant, and any types value carrying it, is a negative
     * int; test it with masks, not with < or >.
     */
    public static final int JUNK_TYPE_NOT_CLEAN		    = 1 << 31;	 //不可清理

    public static final int JUNK_TYPE_MASK		   		= 0xFFFF << 16; // 0xFFFF0000

    //0x0000FFF0
    public static final int DATA_TYPE_TEXT		= 1 << 4;			// 文本
    public static final int DATA_TYPE_XML		= 1 << 6;			// xml
    public static final int DATA_TYPE_BINARY	= 1 << 5;			// 二进制
    public static final int DATA_TYPE_IMAGE		= 1 << 7;			// 图片
    public static final int DATA_TYPE_AUDIO		= 1 << 9;			//音频
    public static final int DATA_TYPE_VIDEO		= 1 << 8;			// 视频
    public static final int DATA_TYPE_JSON		= 1 << 10;		// JSON
    public static final int DATA_TYPE_APK		= 1 << 11;			// Android application package
    public static final int DATA_TYPE_OTHER     = 1 << 12;	    //其他

    public static final int DATA_TYPE_MASK		= 0xFFF0;		// 0x0000FFF0

    //0x0000000F
    public static final int FILE_TYPE_FILE	   	= 1;
    public static final int FILE_TYPE_DIRECTORY	= 1 << 1;
    public static final int FILE_TYPE_OTHER	   	= 1 << 3;         // 其他类型（包括块设备、字符设备、符号链接、socket文件 和 未知类型）

    public static final int FILE_TYPE_MASK		= 0x0000000F;
    /**
     * 文件类型
     */
    private int types;
    public int getJunkType() 		{ return types & JUNK_TYPE_MASK;	}
    /**
     * The argument is not masked, so it must lie within JUNK_TYPE_MASK or it will change the other
     * sections. Example: types 0x00000011 (a text file) with setJunkType(JUNK_TYPE_CACHE) gives
     * 0x00010011, and getJunkType then returns 0x00010000.
     */
    public void setJunkType(int junkType) {	types = (types & ~JUNK_TYPE_MASK) | junkType;  }

    public int getDataType() 		{ return types & DATA_TYPE_MASK;	}
    public void setDataType(int dataType) { types = (types & ~DATA_TYPE_MASK) | dataType; }

    public int getFileType() 	    { return types & FILE_TYPE_MASK;	}
    public void setFileType(int fileType) { types = (types & ~FILE_TYPE_MASK) | fileType; }

    /**
     * Replaces all three sections at once, with no masking.
     */
    protected void setTypes(int types) { this.types = types; }
    protected int getTypes() { return types; }
}
