/*
 * Works out the current time from the device clock, a cloud server or a service server, and
 * remembers the last network time so later calls can extrapolate it without a network round trip.
 * getCurrentTime picks the source. Both network paths go through getTime, which first tries the
 * cache and only then getTimeFromServer. getTimeFromServer opens a UDP link and runs a RecvThread
 * that sends requests and parses replies, while the caller polls the thread's bSucceed flag. All
 * state is static and shared by every caller, so setAddr must be called before the cloud path can
 * work.
 */
package com.lorsalix.backuphelper.Driver.TimeDriver;

import android.os.SystemClock;

import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkCreator;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMessage;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.AbstractStorage.ServiceCommunicate;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Driver.NetworkDriver.MsgID;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * @file        	TimeDriver
 * @Description    	获得时间
 */

public class TimeDriver
{
	private static final int VERSION = 0;
	//迭代次数
	private static final int COUNT_TRY = 10;
	/**
	 * Used only for SERVICE requests; when it is set, links come from it and getTimeFromServer
	 * does not release them.
	 */
	private static ANLinkCreator s_creatorForService=null;

	public static void SetCreatorForService(ANLinkCreator obj)
	{
		s_creatorForService=obj;
	}

	public static final int    TIME_INVALID     =   -1;	//无效的时间

	//获得时间的方式
	public enum METHOD{
		LOCAL,		//本机
		CLOUD,		//云
		SERVICE,	//服务器
	}

	//超时时间
	private static int	TIME_OUT	= 	15000;

	//允许误差(单向延迟) 毫秒
	private static long ACCURACY	=	1000	;

	//允许误差(缓存数据可信度)毫秒
	private static long CACLOFFSET	=	500	;

	//云端的地址
	private static String strCloudAddr;

	/**
	 * All sixteen bytes are set to 1 by the static block below. The same array tags outgoing
	 * SERVICE requests and filters the replies read back.
	 */
	static byte[] MSGID=new byte[16];		//网络传输ID

	static{
		for(int i=0; i < MSGID.length; i++){
			MSGID[i]	=	1;
		}
	}

	//缓存的相关数据
	public static long lCacheBoot		=	0	;	//缓存时的开机时长
	/**
	 * The four cache fields use 0 or null to mean empty, which is what resetCache writes and
	 * checkCacheValid tests.
	 */
	public static long lCacheSystem		=	0	; 	//缓存的本机时间
	public static long lCacheServer		=	0	;	//缓存的网络时间
	public static String strCacheServerAddr= null;	//缓存的服务器地址

	/**
	 * @fun  			getCurrentTime
	 * @brief   		获取当前的时间
	 * @param   		method(获取的方式，类型为METHOD 分为CLOUD LOCAL SERVICE类型)
	 *                  strAddr(SERVICE 方式下的服务器地址)
	 * @return  		返回当前的时间 long类型
	 * @note    		strAddr仅对SERVICE类型有效,当是SERVICE方式的时候strAddr 为NULL默认是用LOCAL 方式获取
	 */
	public static long getCurrentTime(METHOD method,String strAddr)
	{
		long lTime = TIME_INVALID;

		// Any case not matched here leaves TIME_INVALID (-1) as the result.
		switch(method) {
			case LOCAL:
				lTime = getLocalTime();
				break;
			case SERVICE:
				lTime = getServiceTime(strAddr);
				break;
			case CLOUD:
				lTime = getCloudTime();
				break;
			default:
				break;
		}

		return lTime;
	}

	/**
	 * @fun  			getCloudTime
	 * @brief   		获取云端时间
	 * @param   		void
	 * @return  		返回云端时间 long类型
	 */
	public static long getCloudTime()
	{
		long lTime = TIME_INVALID;

		// Without a prior setAddr call there is no cloud address, so no network attempt is made.
		if (strCloudAddr == null) {
			Lg.e("TimeDriver getCloudTime error straddr null");
			return lTime;
		}

		lTime = getTime(strCloudAddr, METHOD.CLOUD);
		if (lTime == TIME_INVALID) {
			Lg.e("TimeDriver getCloudTime error getTime ");
			lTime = TIME_INVALID;
		}

		return lTime;
	}

	/**
	 * @fun  			getServiceTime
	 * @brief   		获取服务器端的时间
	 * @param   		strAddr(服务器地址)
	 * @return  		成功返回获取的时间 类型为long,返回服务器时间,当服务器没有开启或者没有准备好时会使用LOCAL方式获取
	 */
	public static long getServiceTime(String strAddr)
	{
		long lTime = TIME_INVALID;

		// A null address skips the network entirely. A failed network lookup also falls back to
		// the device clock, so this method always returns a usable value.
		if (strAddr == null) {
			lTime = getLocalTime();
		} else {
			lTime = getTime(strAddr, METHOD.SERVICE);
			//服务器没有准备好或者没有开启使用LOCAla获取
			if (lTime == TIME_INVALID) {
				lTime = getLocalTime();
				lCacheBoot 			=	SystemClock.elapsedRealtime();
				lCacheSystem		=	System.currentTimeMillis();
				lCacheServer		=	lTime;
				strCacheServerAddr	=	strAddr;
			}
		}

		return lTime;
	}

	/**
	 * @fun  			getLocalTime
	 * @brief   		获取本机的时间,默认的获取方式
	 * @param   		void
	 * @return  		返回当前的时间 long类型
	 */
	public static long getLocalTime()
	{
		return System.currentTimeMillis();
	}

	private static long getTime(String strAddr,METHOD method) {
		long lTime = TIME_INVALID;

		// A cached value for the same address is tried first; only when it is rejected does a
		// network request happen.
		lTime = getTimeFromLocalCahe(strAddr);

		//本机缓存无法获取
		if (lTime == TIME_INVALID) {
			lTime =  getTimeFromServer(strAddr, method);
			Lg.e("time is "+lTime);
			// On success both clocks are captured at this moment, so later calls can measure the
			// elapsed time against the stored server time.
			if (lTime != TIME_INVALID) {
                lCacheServer 		= lTime;
				lCacheSystem 		= System.currentTimeMillis();
				lCacheBoot			= SystemClock.elapsedRealtime();
                strCacheServerAddr	= strAddr;
			}
		}

		return lTime;
	}

	public static void setAddr(String strAddr)
	{
		strCloudAddr = strAddr;
	}

	//获得缓存的时间数据
	private static long getTimeFromLocalCahe(String strAddr) {
		long 	lNow			=	TIME_INVALID;
		long 	lBoot			=	SystemClock.elapsedRealtime();
		long 	lSystem			=	System.currentTimeMillis();
		long 	lOffSetBoot		=	0;
		long 	lOffSetSystem	=	0;

		// Each check that fails clears the cache: the entry is empty, it is for another address,
		// or either clock now reads earlier than when the entry was stored.
		if(checkCacheValid() == false)
		{
			resetCache();
		}
		else if(AlgoString.isEqual(strCacheServerAddr,strAddr) == false)
		{
			resetCache();
		}
		else if(lSystem < lCacheSystem)
		{
			resetCache();
		}
		else if(lBoot < lCacheBoot)
		{
			resetCache();
		}
		else {
			lOffSetBoot 	= 	lBoot 		-  	lCacheBoot;
			lOffSetSystem 	= 	lSystem 	- 	lCacheSystem;

			// Wall-clock and boot-clock elapsed times must agree within CACLOFFSET (500 ms). For
			// example, boot offset 60000 and system offset 60200 differ by 200, so the result is
			// lCacheServer+60200. A manual clock change of 2 s gives a difference of 2000, so the
			// cache is reset.
			if (Math.abs(lOffSetBoot - lOffSetSystem) < CACLOFFSET)
			{
				lNow = lCacheServer + lOffSetSystem;
			}
			else
			{
				resetCache();
			}
		}
		return lNow;
	}

	public static void resetCache()
	{
		lCacheBoot 			=	0		;
		lCacheSystem 		= 	0		;
		lCacheServer 		= 	0		;
		strCacheServerAddr 	= 	null	;
	}

	private static boolean checkCacheValid()
	{
		if(	lCacheBoot 		!= 	0	&&
			lCacheSystem 	!= 	0	&&
			lCacheServer 	!= 	0	&&
			strCacheServerAddr 	!= null)
		{
			return true;
		}

		return false;
	}



	/**
	 * 获取时间
	 * @param strAddr 地址
	 * @return 时间
	 */
	private static long getTimeFromServer(String strAddr,METHOD method) {
		long lBegin = SystemClock.elapsedRealtime();
		long lTime = TIME_INVALID;
		boolean bLoop = true;

		AN an = new AN();
		ANDesc desc = new ANDesc();
		desc.reset();

		if(an.initialize(desc) == false)
			return lTime;

		// The inner loop polls until success or until the shared 15000 ms deadline ends, so both
		// loops stop at the same deadline.
		while( (SystemClock.elapsedRealtime() - lBegin < TIME_OUT) && (bLoop) ){



			ANLinkDesc descLink = new ANLinkDesc();
			descLink.reset();
			descLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
			descLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			descLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			descLink.m_nRecvDataCacheTime = 0;
			descLink.m_nSendDataCacheTime = 0;

			descLink.m_selfAddr = new ANAddress();
			descLink.m_selfAddr.reset();

			//Service模式下
			ANLink anLink;
			if(method==METHOD.SERVICE&&s_creatorForService!=null)
				anLink=s_creatorForService.CreateANLink(an,descLink);
			else
				anLink = an.createLink(descLink);

			ANAddress addserver = new ANAddress();
			addserver.fromString(strAddr);
			RecvThread threadRecv = new RecvThread(anLink,addserver,method);
			threadRecv.start();
			while (SystemClock.elapsedRealtime() - lBegin < TIME_OUT)
			{
				if(threadRecv.bSucceed)
				{
					lTime = threadRecv.lTime;
					bLoop = false;
					break;
				}
				else
				{
					// An interrupted sleep aborts the whole lookup with TIME_INVALID.
					if(ThreadEx.Sleep(1) == false)
					{
						return TIME_INVALID;
					}
				}
			}

			//关闭线程
			long lThread;
			lThread = SystemClock.elapsedRealtime();
			threadRecv.bStop = true;
			// Joining can take time, and that time is added to the server time so the value
			// reflects the moment this method returns.
			threadRecv.Join();
			lThread = SystemClock.elapsedRealtime() - lThread;
			if (lTime != TIME_INVALID) {
				lTime += lThread;
			}
			//非默认情况，不会释放此对象
			if(s_creatorForService==null)
				an.releaseLink(anLink);
		}
		an.release();

		return lTime;
	}

	// 获得long类型的可读时间
	public static long getCanReadLongDate(long lTime)
	{
		Date date = new Date(lTime);
		// The result is the date as a 17-digit decimal in the default time zone (year down to
		// milliseconds), which fits easily in a long.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateNowStr = sdf.format(date);
		return Long.parseLong(dateNowStr);
	}

	// 发送时间请求并接收时间信息的线程
	static class RecvThread extends ThreadEx{
		/**
		 * bSucceed and lTime are read by the polling thread; bStop is written by it to end the
		 * receive loop early.
		 */
		public long lTime = TIME_INVALID;
		boolean bSucceed = false;
		public boolean bStop = false;

		METHOD method;
		ANLink anLink = null;
		ANAddress addserver = null;


		// 线程传送参数定义
		public RecvThread(ANLink anLink,ANAddress addctcserver,METHOD method){
			super("RecvThread");
			this.anLink = anLink;
			this.method = method;
			addserver = addctcserver;
		}


		//获取时间
		@Override
		public void run() {
			super.run();
			AN an = new AN();

			ANDesc Desc = new ANDesc();
			Desc.reset();


			if(an.initialize(Desc) == false)
				return ;

			// All COUNT_TRY (10) requests are sent before any reply is read. Each request carries
			// the current boot-clock time so the reply can echo it back.
			for(int i = 0 ; i < COUNT_TRY; i++)
			{
				switch (method)
				{
					case SERVICE:
						ANMessage anMsg = ANMessage.obtainMessage(MSGID);
						anMsg.msg.push((byte)0x32);
						anMsg.msg.push(SystemClock.elapsedRealtime());
						ServiceCommunicate.sendMsg(anMsg, anLink, addserver);
						break;
					case CLOUD:
						ANMsg msg = new ANMsg();
						msg.reserve(200);
						msg.push(MsgID.TIMESVR_QEQUEST_TIME);
						msg.push(SystemClock.elapsedRealtime());
						anLink.sendMsg(addserver, msg);
						break;
					default:
						break;
				}
			}

			for (int i = 0; i < COUNT_TRY && !bStop; i++){
				switch (method) {
					case SERVICE:
						ANMessage anMessage = ServiceCommunicate.recvMsg(anLink, addserver, MSGID);
						if(anMessage == null){
							continue;
						}
						ANMsg anMsg = anMessage.msg;
						try
						{
							// A reply holds a type byte, the echoed send time and the server time.
							// The server time is a yyyyMMddHHmmssSSS decimal number read as GMT+8,
							// and it is converted here to epoch milliseconds.
							if (anMsg.popByte() == 0x33) {
								long lSend = anMsg.popLong();
								long lServer = anMsg.popLong();
								SimpleDateFormat std = new SimpleDateFormat("yyyyMMddHHmmssSSS");
								TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
								std.setTimeZone(timeZone);
								try{
									lServer = (std.parse(lServer + "")).getTime();
								}catch (ParseException e){
									Lg.e(e);
									continue;
								}
								// Only replies whose round trip is under ACCURACY (1000 ms) are
								// accepted. For example, a request sent at elapsed time 5000 and
								// handled at 5600 gives 600, which is accepted. The first accepted
								// reply wins.
								if(Math.abs(SystemClock.elapsedRealtime() - lSend) < ACCURACY && !bSucceed)
								{
									lTime = lServer;
									bSucceed = true;
								}
							}
						}
						catch (IllegalAccessException e){
							Lg.e(e);
						}
						break;
					case CLOUD:
						// This blocking receive returns null when nothing arrives, which ends that
						// attempt without parsing.
						ANMsg msg = anLink.recvMsgBlock(addserver);
						if(msg == null){
							break;
						}
						try
						{
							if (msg.popByte() == MsgID.TIMESVR_QEQUEST_TIME_RESULT) {
								long lSend = msg.popLong();
								long lServer = msg.popLong();
								try{
									SimpleDateFormat std = new SimpleDateFormat("yyyyMMddHHmmssSSS");
									TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
									std.setTimeZone(timeZone);
									lServer = (std.parse(lServer + "")).getTime();
								}catch (ParseException e){
									Lg.e(e);
									continue;
								}
								if(Math.abs(SystemClock.elapsedRealtime() - lSend) < ACCURACY && !bSucceed)
								{
									lTime = lServer;
									bSucceed = true;
								}
							}
						}catch (IllegalAccessException e){
							Lg.e(e);
						}
						break;
					default:
						break;
				}

				// An interrupted sleep sets bStop, which ends the receive loop after this attempt.
				if(ThreadEx.Sleep(1) == false)
				{
					bStop = true;
				}
			}
			an.release();
		}
	};
}
