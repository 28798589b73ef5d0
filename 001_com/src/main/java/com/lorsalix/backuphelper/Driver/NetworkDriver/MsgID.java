/*
 * Lists the message IDs, as single bytes, for the account, UBS, logic, time, statistics and list
 * servers, plus a separate set of short IDs for messages between the PC and the phone. Apart from
 * STATSVR_LOG2 and STATSVR_LOG3, each server request has an odd value and its reply constant is
 * the request plus one, e.g. ACCSVR_SIGNUP 0x01 is answered by ACCSVR_SIGNUP_RESULT 0x02.
 * Constants are grouped by server rather than sorted by value, and every byte value is distinct,
 * so a new ID has to be checked against the whole list.
 */
package com.lorsalix.backuphelper.Driver.NetworkDriver;

public class MsgID
{
	// ----帐号服务器消息-----------------------------------------
	public static final byte					ACCSVR_SIGNUP									= 0x01;		// 注册
	/**
	 * By value the account-server IDs fill 0x01–0x12, 0x1b–0x2e, 0xb5–0xc4 and 0xcd–0xce, spread
	 * across the listing rather than in one run.
	 */
	public static final byte					ACCSVR_SIGNUP_RESULT							= 0x02;		// 注册结果
	public static final byte					ACCSVR_BIND_PHONENUMBER							= 0x03;		// 绑定手机号
	public static final byte					ACCSVR_BIND_PHONENUMBER_RESULT					= 0x04;		// 绑定手机号结果
	public static final byte					ACCSVR_VERIFY_PHONENUMBER						= 0x05;		// 手机验证
	public static final byte					ACCSVR_VERIFY_PHONENUMBER_RESULT				= 0x06;		// 手机验证结果
	public static final byte					ACCSVR_BIND_MAILADDRESS							= 0x07;		// 绑定邮箱
	public static final byte					ACCSVR_BIND_MAILADDRESS_RESULT					= 0x08;		// 绑定邮箱结果
	public static final byte					ACCSVR_VERIFY_MAILADDRESS						= 0x09;		// 邮箱验证
	public static final byte					ACCSVR_VERIFY_MAILADDRESS_RESULT				= 0x0a;		// 邮箱验证结果
	public static final byte					ACCSVR_SIGNDOWN									= 0x0b;		// 注销
	public static final byte					ACCSVR_SIGNDOWN_RESULT							= 0x0c;		// 注销结果
	public static final byte					ACCSVR_UPDATE_ACCOUNT							= 0x0d;		// 修改帐号
	public static final byte					ACCSVR_UPDATE_ACCOUNT_RESULT					= 0x0e;		// 修改帐号结果
	public static final byte					ACCSVR_UPDATE_PASSWORD							= 0x0f;		// 修改密码
	public static final byte					ACCSVR_UPDATE_PASSWORD_RESULT					= 0x10;		// 修改密码结果
	public static final byte					ACCSVR_CHECK									= 0x11;		// 帐号验证
	public static final byte					ACCSVR_CHECK_RESULT								= 0x12;		// 帐号验证结果
	/**
	 * The numbering jumps here from 0x12 to 0x1d. The values 0x1b and 0x1c in between are taken
	 * further down by ACCSVR_GET_MONEY and its reply.
	 */
	public static final byte					ACCSVR_BIND_PUBLICKEY							= 0x1d;		// 绑定公钥
	public static final byte					ACCSVR_BIND_PUBLICKEY_RESULT					= 0x1e;		// 绑定公钥结果
	public static final byte					ACCSVR_REQUEST_PUBLICKEY						= 0x1f;		// 查询公钥
	public static final byte					ACCSVR_REQUEST_PUBLICKEY_RESULT					= 0x20;		// 查询公钥结果
	public static final byte					ACCSVR_BIND_PRIVATEKEY							= 0x21;		// 绑定私钥
	public static final byte					ACCSVR_BIND_PRIVATEKEY_RESULT					= 0x22;		// 绑定私钥结果
	public static final byte					ACCSVR_REQUEST_PRIVATEKEY						= 0x23;		// 查询私钥
	public static final byte					ACCSVR_REQUEST_PRIVATEKEY_RESULT				= 0x24;		// 查询私钥结果
	public static final byte					ACCSVR_REQUEST_PHONENUMBER						= 0x25;		// 查询手机号
	public static final byte					ACCSVR_REQUEST_PHONENUMBER_RESULT				= 0x26;		// 查询手机号结果
	public static final byte					ACCSVR_PRERESET_PASSWORD						= 0x27;		// 发送重置密码的验证码
	public static final byte					ACCSVR_PRERESET_PASSWORD_RESULT					= 0x28;		// 发送重置密码的验证码结果
	public static final byte					ACCSVR_RESET_PASSWORD							= 0x29;		// 重置密码
	public static final byte					ACCSVR_RESET_PASSWORD_RESULT					= 0x2a;		// 重置密码结果
	public static final byte					ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER		= 0x2b;		// 获取半匿名手机号
	public static final byte					ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER_RESULT = 0x2c;		// 获取半匿名手机号结果
	public static final byte					ACCSVR_REQUEST_VERSION							= 0x2d;		// 获取服务器版本
	public static final byte					ACCSVR_REQUEST_VERSION_RESULT					= 0x2e;		// 获取服务器版本结果
	/**
	 * This pair is listed out of order: by value 0x1b and 0x1c fall between ACCSVR_CHECK_RESULT
	 * and ACCSVR_BIND_PUBLICKEY.
	 */
	public static final byte					ACCSVR_GET_MONEY								= 0x1b;		// 获取奖励积分
	public static final byte					ACCSVR_GET_MONEY_RESULT							= 0x1c;		// 获取奖励积分结果
	/**
	 * Values above 0x7f need the (byte) cast because Java bytes are signed, so 0xbd (189) is
	 * stored as 189 - 256 = -67. A byte holding this ID therefore compares unequal to the int
	 * literal 0xbd, so comparisons use the constant or mask with & 0xff.
	 */
	public static final byte					ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS			= (byte)0xbd;		// 发送重置密码的验证码
	public static final byte					ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS_RESULT	= (byte)0xbe;		// 发送重置密码的验证码结果
	public static final byte					ACCSVR_RESET_PASSWORD_BYMAILADDRESS				= (byte)0xbf;		// 重置密码
	public static final byte					ACCSVR_RESET_PASSWORD_BYMAILADDRESS_RESULT		= (byte)0xc0;		// 重置密码结果
	public static final byte					ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS	  	= (byte)0xc1;		// 获取半匿名邮箱
	public static final byte					ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS_RESULT	= (byte)0xc2;		// 获取半匿名邮箱结果
	/**
	 * The account ID pair 0xcd/0xce is listed ahead of the KV messages, though by value it comes
	 * after them. The KV IDs themselves are listed as enum, get, set, delete, not in value order.
	 */
	public static final byte					ACCSVR_REQUSET_ACCOUNT_ID					= (byte)0xcd;			// 获取帐号ID
	public static final byte					ACCSVR_REQUSET_ACCOUNT_ID_RESULT			= (byte)0xce;			// 获取帐号ID结果
	public static final byte					ACCSVR_ENUM_KV						= (byte)0xc3;			// 枚举KV
	public static final byte					ACCSVR_ENUM_KV_RESULT				= (byte)0xc4;			// 枚举KV结果
	public static final byte					ACCSVR_GET_KV						= (byte)0xb7;			// 获取KV
	public static final byte					ACCSVR_GET_KV_RESULT				= (byte)0xb8;			// 获取KV结果
	public static final byte					ACCSVR_SET_KV						= (byte)0xb5;			// 设置KV
	public static final byte					ACCSVR_SET_KV_RESULT				= (byte)0xb6;			// 设置KV结果
	public static final byte					ACCSVR_DEL_KV						= (byte)0xb9;			// 删除KV
	public static final byte					ACCSVR_DEL_KV_RESULT				= (byte)0xba;			// 删除KV结果

	/**
	 * The mail address query pair 0xbb/0xbc sits by value between the KV delete reply 0xba and the
	 * mail-based reset codes that start at 0xbd.
	 */
	public static final byte					ACCSVR_REQUEST_MAILADDRESS						= (byte)0xbb;
	public static final byte					ACCSVR_REQUEST_MAILADDRESS_RESULT               = (byte)0xbc;

	// ----UBS服务器消息-----------------------------------------
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION				 = 0x33;       // 请求授权密钥
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION_RESULT          = 0x34;
	/**
	 * Listed out of numeric order: the authorization list pair 0x37/0x38 comes before the public
	 * key pair 0x35/0x36.
	 */
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION_LIST			 = 0x37;
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION_LIST_RESULT     = 0x38;
	public static final byte					UBSSVR_REQUEST_PUBLICKEY					 = 0x35;
	public static final byte					UBSSVR_REQUEST_PUBLICKEY_RESULT				 = 0x36;
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION_SN              = 0x39;
	public static final byte					UBSSVR_REQUEST_AUTHORIZATION_SN_RESULT       = 0x3a;

	// ----逻辑服务器消息-----------------------------------------
	public static final byte					LOGICSVR_USE_INVATION_CODE					= (byte)0x51;
	/**
	 * The logic server IDs 0x51–0x58 fit in a positive byte, so the (byte) casts in this block
	 * leave their values unchanged.
	 */
	public static final byte					LOGICSVR_USE_INVATION_CODE_RESULT			= (byte)0x52;
	public static final byte					LOGICSVR_REQUEST_INVATION_DESC				= (byte)0x53;
	public static final byte					LOGICSVR_REQUEST_INVATION_DESC_RESULT		= (byte)0x54;
	public static final byte					LOGICSVR_REQUEST_USED_ITEM					= (byte)0x57;//APP询问自己使用过的邀请码
	public static final byte					LOGICSVR_REQUEST_USED_ITEM_RESULT			= (byte)0x58;

	// ----时间服务器消息-----------------------------------------
	public static final byte					TIMESVR_QEQUEST_TIME						= (byte)0x65;
	public static final byte					TIMESVR_QEQUEST_TIME_RESULT					= (byte)0x66;//获取时间结果

	// ----统计服务器消息-----------------------------------------
	public static final byte					STATSVR_LOG  										= (byte)0x97;
	public static final byte					STATSVR_LOG_RESULT									= (byte)0x98;//总记所有操作并且返回结果
	/**
	 * STATSVR_LOG2 (0x99) and STATSVR_LOG3 (0x9a) have no reply constant. LOG3 takes the even
	 * value that would otherwise be LOG2's reply.
	 */
	public static final byte					STATSVR_LOG2 										= (byte)0x99;
	public static final byte					STATSVR_LOG3  										= (byte)0x9a;

	// ----列表服务器消息-----------------------------------------
	public static final byte					LISTSVR_ENUMNODE									= (byte)0xf5;
	/**
	 * The list server pair, 0xf5/0xf6, has the highest values here; stored as bytes they are -11
	 * and -10.
	 */
	public static final byte					LISTSVR_ENUMNODE_RESULT								= (byte)0xf6;

	// ---PC与手机端通信----------------------------------------------------------------------
	public static final short MSG_TYPE_PCCOM_WORK_INVALID							= 0x0000; //无效消息值
	public static final short MSG_TYPE_PCCOM_WORK_BACKUP_BEGIN						= 0x0001; //开始备份。自动备份里面一个备份项开启，必須回复执行。自动备份的里面，序号，目的，文件夹列表，手工还是自动这些都有。
	public static final short MSG_TYPE_PCCOM_WORK_PAUSE								= 0x0002; //停止执行
	public static final short MSG_TYPE_PCCOM_WORK_RESUME							= 0x0003; //继续执行
	/**
	 * WORK_END takes 0x0005 and no constant has 0x0004, so these IDs cannot be treated as a
	 * contiguous range.
	 */
	public static final short MSG_TYPE_PCCOM_WORK_END								= 0x0005; //执行完毕。
	public static final short MSG_TYPE_PCCOM_WORK_EXCEPTION							= 0x0006; //异常的情况，APP或PC端主动发送发送端出现直接的设备异常或者外部条件不符合备份。
	public static final short MSG_TYPE_PCCOM_WORK_PROGRESS							= 0x0007; //工作进度。手机向pc发送超过一定的进度请求，由pc确认是否满足备份，如果电量不满足，非wifi网络等条件，pc回应存在异常的信息，请求工作清理异常后回复工作。
	public static final short MSG_TYPE_PCCOM_WORK_SCAN								= 0x0008; //pc/app扫描信息
	public static final short MSG_TYPE_PCCOM_WORK_SCAN_RESULT						= 0x0009; //扫描结果
	public static final short MSG_TYPE_PCCOM_WORK_QES_SERVICEPORT					= 0x000a; //询问服务器端口,一般为恢复备份数据的时候，北端（手机）在扫描之前就询问（Ps qes_serviceport就是询问端口，ret_serviceport就是回应端口），
	public static final short MSG_TYPE_PCCOM_WORK_HEARTBEAT							= 0x000b; //心跳包。无进度改变的情况下发送。
	public static final short MSG_TYPE_PCCOM_WORK_RESOTRE_BEGIN						= 0x000c; //恢复开始。
	public static final short MSG_TYPE_PCCOM_WORK_HEARTBEAT_OVER					= 0x000d; //心跳超时
	/**
	 * This is the answer to QES_SERVICEPORT (0x000a), so unlike the server IDs a reply here is not
	 * the request value plus one.
	 */
	public static final short MSG_TYPE_PCCOM_WORK_RET_SERVICEPORT					= 0x000e; //服务器端口回应
	public static final short MSG_TYPE_PCCOM_WORK_NOTIFY							= 0x000f; //通知消息
	public static final short MSG_TYPE_PCCOM_WORK_RESULT_SUCCEED					= 0x0010; //用户标记为成功结束
	public static final short MSG_TYPE_PCCOM_WORK_RESULT_FAILED						= 0x0011; //用户标记为失败结束

}
