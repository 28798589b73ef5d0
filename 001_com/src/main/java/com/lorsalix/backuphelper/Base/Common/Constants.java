/*
 * Shared byte type codes for primitive values and their extension forms, plus a line separator
 * string.
 */
package com.lorsalix.backuphelper.Base.Common;

/**
 * 一些常量
 *
 */
public class Constants {

// ============================================================================
//                      原始数据类型定义
// ============================================================================
public final static byte TYPE_PRIMITIVE_BOOLEAN = 1;
public final static byte TYPE_PRIMITIVE_BYTE    = 2;
public final static byte TYPE_PRIMITIVE_SHORT   = 3;
public final static byte TYPE_PRIMITIVE_INT     = 4;
public final static byte TYPE_PRIMITIVE_LONG    = 5;
public final static byte TYPE_PRIMITIVE_FLOAT   = 6;
public final static byte TYPE_PRIMITIVE_DOUBLE  = 7;
public final static byte TYPE_PRIMITIVE_CHAR    = 8;

// ============================================================================
//                      原始扩展类型定义
// ============================================================================
public final static byte TYPE_EXTENSION_BOOLEAN = 11;
/**
 * Each extension code is its primitive counterpart plus 10, for example INT is 4 and 14; STRING at
 * 19 has no primitive partner.
 */
public final static byte TYPE_EXTENSION_BYTE    = 12;
public final static byte TYPE_EXTENSION_SHORT   = 13;
public final static byte TYPE_EXTENSION_INT     = 14;
public final static byte TYPE_EXTENSION_LONG    = 15;
public final static byte TYPE_EXTENSION_FLOAT   = 16;
public final static byte TYPE_EXTENSION_DOUBLE  = 17;
public final static byte TYPE_EXTENSION_CHAR    = 18;
public final static byte TYPE_EXTENSION_STRING  = 19;

/**
 * Carriage return plus line feed. Unlike the codes above it is not final, so any code can reassign
 * it at runtime.
 */
public static String LINE_BREAK = "\r\n";
}
