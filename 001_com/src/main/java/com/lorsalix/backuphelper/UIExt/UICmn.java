/*
 * Holds shared byte constants for direction, alignment and table border flags, plus helpers that
 * convert between a packed alignment byte and a simple -1/0/1 value per axis. Horizontal alignment
 * lives in the low nibble and vertical alignment in the high nibble, so setAlignX and setAlignY
 * each rewrite one nibble and keep the other.
 */
package com.lorsalix.backuphelper.UIExt;

/**
 * 自定义的UI类中的公用定义
 */

public class UICmn
{
	// 方向以及位置等定义
	public static final byte DIR_LEFT2RIGHT 					= 0x01;
	public static final byte DIR_TOP2BOTTOM	 					= 0x02;
	/**
	 * The masks split an alignment byte into its horizontal part (low nibble) and its vertical
	 * part (high nibble).
	 */
	public static final byte ALIGN_TYPE_XMASK            		= (byte)0x0F;
	public static final byte ALIGN_TYPE_YMASK            		= (byte)0xF0;

	/**
	 * With no bits set, getAlignX and getAlignY both return 0, so the default reads as centered on
	 * each axis.
	 */
	public static final byte ALIGN_TYPE_DEFAULT					= (byte)0x00;

	public static final byte ALIGN_TYPE_LEFT 					= 0x01;
	public static final byte ALIGN_TYPE_HCENTER 				= 0x02;
	public static final byte ALIGN_TYPE_RIGHT 					= 0x04;

	public static final byte ALIGN_TYPE_TOP            			= 0x10;
	public static final byte ALIGN_TYPE_VCENTER            		= 0x20;
	public static final byte ALIGN_TYPE_BOTTOM             	   	= 0x40;

	/**
	 * Each combined value is the OR of one horizontal and one vertical flag; for example LEFT_TOP
	 * is 0x01 | 0x10 = 0x11.
	 */
	public static final byte ALIGN_TYPE_LEFT_TOP 				= ALIGN_TYPE_LEFT 		| ALIGN_TYPE_TOP;
	public static final byte ALIGN_TYPE_LEFT_CENTER 			= ALIGN_TYPE_LEFT 		| ALIGN_TYPE_VCENTER;
	public static final byte ALIGN_TYPE_LEFT_BOTTOM 			= ALIGN_TYPE_LEFT 		| ALIGN_TYPE_BOTTOM;
	public static final byte ALIGN_TYPE_CENTER_TOP 				= ALIGN_TYPE_HCENTER 	| ALIGN_TYPE_TOP;
	public static final byte ALIGN_TYPE_CENTER_CENTER 			= ALIGN_TYPE_HCENTER 	| ALIGN_TYPE_VCENTER;
	public static final byte ALIGN_TYPE_CENTER_BOTTOM 			= ALIGN_TYPE_HCENTER 	| ALIGN_TYPE_BOTTOM;
	public static final byte ALIGN_TYPE_RIGHT_TOP 				= ALIGN_TYPE_RIGHT 		| ALIGN_TYPE_TOP;
	public static final byte ALIGN_TYPE_RIGHT_CENTER 			= ALIGN_TYPE_RIGHT 		| ALIGN_TYPE_VCENTER;
	public static final byte ALIGN_TYPE_RIGHT_BOTTOM  	        = ALIGN_TYPE_RIGHT 		| ALIGN_TYPE_BOTTOM;

	/**
	 * Border flags are independent bits and may be ORed together.
	 */
	public static final byte TABLE_BORDER_LEFT          		= (byte)0x01;
	public static final byte TABLE_BORDER_RIGHT         		= (byte)0x02;
	public static final byte TABLE_BORDER_TOP          	   		= (byte)0x04;
	public static final byte TABLE_BORDER_BOTTOM          		= (byte)0x08;
	public static final byte TABLE_BORDER_VERTICAL          	= (byte)0x10;
	public static final byte TABLE_BORDER_HORIZON           	= (byte)0x20;

//===================================================================================================================
//	功  能：设定水平方向对齐类型
//  参  数：[I]originType	原始对齐方式
//  参  数：[I]xType		对齐方式。-1：靠左；0：居中；1：靠右
//  返回值：新的对齐方式
//===================================================================================================================
	public static byte setAlignX( byte originType, byte xType )
	{
		// Clearing the low nibble first drops any old horizontal flag; for example RIGHT_BOTTOM
		// 0x44 with xType -1 becomes 0x40, then 0x41, which is LEFT_BOTTOM. Any positive xType
		// means right.
		originType &= ~ALIGN_TYPE_XMASK;
		if( xType < 0 ) 		return (byte)( originType | ALIGN_TYPE_LEFT );
		else if( xType == 0 ) 	return (byte)( originType | ALIGN_TYPE_HCENTER );
		else					return (byte)( originType | ALIGN_TYPE_RIGHT );
	}

//===================================================================================================================
//	功  能：设定竖直方向对齐类型
//  参  数：[I]originType	原始对齐方式
//  参  数：[I]yType		对齐方式。-1：靠上；0：居中；1：靠下
//  返回值：新的对齐方式
//===================================================================================================================
	public static byte setAlignY( byte originType, byte yType )
	{
		// ~ALIGN_TYPE_YMASK is 0x0F, so only the horizontal nibble survives before the new
		// vertical flag is ORed in; for example 0x41 with yType 0 gives 0x01 | 0x20 = 0x21.
		originType &= ~ALIGN_TYPE_YMASK;
		if( yType < 0 ) 		return (byte)( originType | ALIGN_TYPE_TOP );
		else if( yType == 0 ) 	return (byte)( originType | ALIGN_TYPE_VCENTER );
		else					return (byte)( originType | ALIGN_TYPE_BOTTOM );
	}

//===================================================================================================================
//	功  能：获取水平方向对齐方式
//  参  数：[I]originType	原始对齐方式
//  返回值：-1：靠左；0：居中；1：靠右
//===================================================================================================================
	public static byte getAlignX( byte originType )
	{
		byte xType = 0;
		// Flags are tested in the order left, center, right, so when several are set the first one
		// wins; for example 0x03 gives -1. If none is set the result stays 0.
		if( (originType & ALIGN_TYPE_LEFT) != 0 ) 				xType = -1;
		else if( (originType & ALIGN_TYPE_HCENTER) != 0 ) 		xType = 0;
		else if( (originType & ALIGN_TYPE_RIGHT) != 0 ) 		xType = 1;

		return xType;
	}

//===================================================================================================================
//	功  能：获取竖直方向对齐方式
//  参  数：[I]originType	原始对齐方式
//  返回值：-1：靠上；0：居中；1：靠下
//===================================================================================================================
	public static byte getAlignY( byte originType )
	{
		byte yType = 0;

		// Uses the same priority as getAlignX: top, then center, then bottom, with 0 when no
		// vertical flag is set.
		if( (originType & ALIGN_TYPE_TOP) != 0 ) 				yType = -1;
		else if( (originType & ALIGN_TYPE_VCENTER) != 0 ) 		yType = 0;
		else if( (originType & ALIGN_TYPE_BOTTOM) != 0 ) 		yType = 1;

		return yType;
	}
}
