/*
 * Defines the status codes, as shorts, that the network driver layer uses for results. The values
 * run from 0 to 31 with no gaps and no repeats, so a received code matches exactly one constant
 * here.
 */
package com.lorsalix.backuphelper.Driver.NetworkDriver;

public class ErrorCode
{	
	/**
	 * FALSE, TRUE and OK are numbered in the same space as the errors, so a result is read by
	 * comparing it with the exact constant. A result of 0 means FALSE, not success.
	 */
	public static final short FALSE					= 0;
	public static final short TRUE					= 1;
	public static final short OK					= 2;
	public static final short UNKNOW				= 3;
	public static final short OVERTIME				= 4;
	public static final short NOT_SUPPORT			= 5;
	public static final short REPEAT_PEER			= 6;
	public static final short NEEDUPDATE			= 7;
	public static final short COMMAND_INVALID		= 8;
	public static final short NO_ACCESS				= 9;
	public static final short NO_FORBIDDEN			= 10;
	public static final short REPEAT_GROUP			= 11;
	public static final short INVALID_GROUP			= 12;
	public static final short INITED_ALREADY		= 13;
	public static final short NOT_INITED			= 14;
	public static final short BEGINED_ALREADY		= 15;
	public static final short NOT_BEGINED			= 16;
	public static final short LISTSVR_LISTNODE_SAME_NAME		= 17;
	public static final short LISTSVR_LISTNODE_FULL_IN_ONE_TYPE	= 18;
	public static final short LISTSVR_NOT_FIND_LISTNODE_BY_NAME	= 19;
	public static final short LISTSVR_ENUMDESC_ERROR			= 20;
	public static final short REPEAT_ACCOUNT						 = 21;			// 账号重复
	public static final short REPEAT_PHONENUMBER					 = 22;			// 手机号重复
	public static final short REPEAT_MAILADDRESS					 = 23;			// 邮件重复
	public static final short INVALID_PARAM							 = 24;			// 参数无效
	public static final short INVALID_ACCOUNT						 = 25;			// 账号无效
	public static final short PASSWORD_ERROR						 = 26;			// 密码错误
	public static final short CONTENT_REPEAT						 = 27;			// 指定内容重复
	public static final short NOT_EXIST								 = 28;			// 指定内容不存在
	public static final short NOBINDED_PHONENUMBER					 = 29;			// 尚未绑定手机
	public static final short NOBINDED_MAILADDRESS					 = 30;			// 尚未绑定邮箱
    /**
     * MAX_COUNT holds the highest value, 31, so a new code must take a value above it to stay
     * unique.
     */
    public static final short MAX_COUNT                              = 31;          // 达到最大，如最大次数什么的（邀请码如果次数用完了也是这个错误码）
};
