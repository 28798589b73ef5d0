/*
 * Holds the fields of a permission record and whether it is tied to a file: the record counts as
 * valid only while asFile is set, and reset clears just that link, leaving the other fields as
 * they were.
 */
package com.lorsalix.backuphelper.Base.AbstractStorage;

public class ASPermissionDesc
{
	/////////////////////////////////////////////////////////
	//////  Class static variable
	/////////////////////////////////////////////////////////
	public static int 		nUpdateInterval			= 15 * 1000;
	public static int		nDelayTime				= 15 * 1000;

	/////////////////////////////////////////////////////////
	//////  Class export member variable
	/////////////////////////////////////////////////////////
	public ASFile 			asFile					= null;						//	当前资源的描述
	public byte[] 			btUuid					= new byte[16];				//	系统的UUID
	public short			nSign					= 1;						//	权限文件的签名
	public short			nCode					= 1;						//	权限文件的代码版本
	public long				lAuthorizationTime		= -1;						//	本地权限的有效截止时间
	public byte				btExpirTime				= 30;						//	有效期（天）
	/**
	 * 16 + 2 + 2 + 8 + 1 = 29 bytes, the sizes of btUuid, the two shorts, the long and the byte in
	 * declaration order.
	 */
	public final int 		FILE_SIZE				= 16 + 2 + 2 + 8 + 1;

	/////////////////////////////////////////////////////////
	//////  Export functions
	/////////////////////////////////////////////////////////
	public boolean isValid()
	{
		return asFile != null;
	}

	public void reset()
	{
		asFile = null;
	}
}
