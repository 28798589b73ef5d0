package com.lorsalix.backuphelper.Driver.NetworkDriver;

import android.content.Context;
import android.content.IntentFilter;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANMsg;
import com.lorsalix.backuphelper.Base.Algo.AlgoCopy;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Driver.TrackDriver.TrackDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkDriver extends DriverBase
{
	// 返回值定义
	public enum SIGNUP_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		REPEAT
	}

	public enum SIGNIN_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		PASSWORDERROR,
		INVALIDACC
	}

	public enum REQUEST_PHONE_NUMBER_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALID_ACCOUNT,
		NOT_EXIST
	}

	public enum REQUEST_EMAIL_ADDRESS_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALID_ACCOUNT,
		NOT_EXIST
	}

	public enum CHANGE_PASSWORD_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALIDACC,
		PASSWORDERROR
	}

	public enum RESET_PASSWORD_RES
	{
		OK,
		INVALIDACC,
		NOT_BINDED,
		NBAD,
		UNKNOWN
	}

	public enum VERIFY_RESET_PASSWORD_RES
	{
		OK,
		OVERTIME,
		INVALIDSERIALNO,
		NBAD,
		UNKNOWN,
	}

	public enum BIND_PHONE_NUMBER_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		REPEAT_PHONENUMBER,
		INVALID_PARAM,
		INVALID_ACCOUNT
	}

	public enum VERIFY_BIND_PHONE_NUMBER_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		OVERTIME,
		INVALID_PARAM
	}

	public enum BIND_EMAIL_ADDRESS_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		REPEAT_MAILADDRESS,
		INVALID_PARAM,
		INVALID_ACCOUNT
	}

	public enum VERIFY_BIND_EMAIL_ADDRESS_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		OVERTIME,
		INVALID_PARAM
	}

	public enum BINDPPKEY_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALIDACC,
		REPEAT
	}

	public enum REQPPKEY_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALIDACC,
		NOTEXIST
	}

	public enum QUEUPDATEINFO_RES
	{
		OK,
		UNKNOWN
	}

	public enum QUETIME_RES
	{
		OK,
		UNKNOWN
	}

	public enum REQUEST_ACCOUNTID_RES
	{
		OK,
		NBAD,
		INVALID_PARAM,
		INVALID_ACCOUNT,
		PASSWORD_ERROR,
		UNKNOWN,
	}

	public enum REQUEST_INVATION_DESC_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALID_PARAM,
		INVALID_ACCOUNT,
		PASSWORD_ERROR,
	}

	public enum REQUEST_ACCOUNT_USEDITEM_RES
	{
		OK,
		NBAD,
		UNKNOWN,
		INVALID_PARAM,
		INVALID_ACCOUNT,
		PASSWORD_ERROR,
	}

	public enum UPLOAD_ACCOUNTID_RES
	{
		OK,
		NBAD,
		INVALID_PARAM,
		INVALID_ACCOUNT,
		PASSWORD_ERROR,
		NOBINDED_PHONENUMBER,
		ALREADY_BE_INVITIED,
		CANNOT_INVATE_SELF,
		UNKNOWN
	}

	public NetworkDriver(LogicControlCenter lcc)
	{
		super(lcc);
	}

	// 初始化，可以多次调用
	public boolean initialize()
	{
		if(isInitialized())
			return false;

		ANDesc descAN = new ANDesc();
		descAN.reset();
		if(!m_an.initialize(descAN) || !m_an.begin())
			return false;

        ThreadEx thdInit= new ThreadEx("NetWorkDriverInitThread")
        {
            @Override
            public void run()
            {
                super.run();

                if(!updateAllSvrAddrFromListSvr()) // 调用下面的updateAllSvrAddrFromListSvr()
                {
                    NetWorkBroadcastReceiver networkBR = new NetWorkBroadcastReceiver(NetworkDriver.this);
                    LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                    Context context = lcc.GetContext();
                    context.registerReceiver(networkBR,new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        };
        thdInit.start();

		m_bInitialized = true;
		return true;
	}

	// 释放，可以多次调用
	public boolean release()
	{
		if(!isInitialized())
			return false;

		if(m_an != null)
		{
			m_an.end();
			m_an.release();
			m_an = null;
		}

		m_bInitialized = false;
		return true;
	}

	// 是否已完成初始化
	public boolean isInitialized()
	{
		return m_bInitialized;
	}

	public ANAddress getListSvrAddr()
	{
		ANAddress addr = new ANAddress();
		addr.fromString(getLCC().getUserSharedPerfs().getListSvrAddr());
		return addr;
	}

	public ANAddress getAccSvrAddr()
	{
		waitForUpdateIPFromListServer();
		ANAddress addr = new ANAddress();
		addr.fromString(getLCC().getUserSharedPerfs().getAccSvrAddr());
		return addr;
	}

	public ANAddress getLogicAddr()
	{
		waitForUpdateIPFromListServer();
		ANAddress addr = new ANAddress();
		addr.fromString(getLCC().getUserSharedPerfs().getLogicAddr());
		return addr;
	}

	public ANAddress getUBSSvrAddr()
	{
		waitForUpdateIPFromListServer();
		ANAddress addr = new ANAddress();
		addr.fromString(getLCC().getUserSharedPerfs().getUBSSvrAddr());
		return addr;
	}

	public ANAddress getStatSvrAddr()
	{
		waitForUpdateIPFromListServer();
		ANAddress addr = new ANAddress();
		addr.fromString(getLCC().getUserSharedPerfs().getStatSvrAddr());
		return addr;
	}

	public String getUpdateSvrAddr()
	{
		waitForUpdateIPFromListServer();
		return getLCC().getUserSharedPerfs().getUpdateSvrAddr();
	}

	public String getTimeSvrAddr()
	{
		waitForUpdateIPFromListServer();
		return getLCC().getUserSharedPerfs().getTimeSvrAddr();
	}

    public String getResUpdateAddr()
    {
        waitForUpdateIPFromListServer();
        return getLCC().getUserSharedPerfs().getResUpdateAddr();
    }

	public SIGNUP_RES signup(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);
		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return SIGNUP_RES.NBAD;

		ANMsg msg	= allocMsg();
		msg.push(MsgID.ACCSVR_SIGNUP);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return SIGNUP_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return SIGNUP_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_SIGNUP_RESULT)
			{
				m_an.releaseLink(link);
				return SIGNUP_RES.UNKNOWN;
			}

			byte[] bytesAcc	= msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				getLCC().GetStatDriver().updateAccount(strAccount);
				getLCC().GetStatDriver().record("msg","account","type=\"regist\"");
				m_an.releaseLink(link);
				return SIGNUP_RES.OK;
			}
			if(sStatus==21)
			{
				m_an.releaseLink(link);
				return SIGNUP_RES.REPEAT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return SIGNUP_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return SIGNUP_RES.UNKNOWN;
	}

	public SIGNIN_RES signin(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);
		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return SIGNIN_RES.NBAD;

		ANMsg msg	= allocMsg();
		msg.push(MsgID.ACCSVR_CHECK);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return SIGNIN_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return SIGNIN_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_CHECK_RESULT)
			{
				m_an.releaseLink(link);
				return SIGNIN_RES.UNKNOWN;
			}

			byte[] bytesAcc	= msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==1)
			{
				m_an.releaseLink(link);
				return SIGNIN_RES.OK;
			}
			if(sStatus==0)
			{
				m_an.releaseLink(link);
				return SIGNIN_RES.PASSWORDERROR;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return SIGNIN_RES.INVALIDACC;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return SIGNIN_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return SIGNIN_RES.UNKNOWN;
	}

	public boolean requestPhoneNumber(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pwd	= Util.getStringMD5(strPassword);

		ANAddress svraddr  = getAccSvrAddr();
		ANLink link        = createLink();
		if(link == null)
			return false;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_REQUEST_PHONENUMBER);
			msg.push8(acc,0,acc.length);
			msg.push8(pwd,0,pwd.length);

			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_PHONENUMBER_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				byte[] phonerecv = msgrecv.popBytes8();
				if(phonerecv != null && phonerecv.length > 0)
				{
					UserSharedPrefs usp = getLCC().getUserSharedPerfs();
					usp.setPhoneNumber(new String(phonerecv));
				}
				return true;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
                return false;
			}
			if(sStatus==28)
			{
				m_an.releaseLink(link);
                return false;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return false;
		}

		m_an.releaseLink(link);
		return false;
	}

	public boolean requestEmailAddress(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pwd	= Util.getStringMD5(strPassword);

		ANAddress svraddr  = getAccSvrAddr();
		ANLink link        = createLink();
		if(link == null)
			return false;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_REQUEST_MAILADDRESS);
			msg.push8(acc,0,acc.length);
			msg.push8(pwd,0,pwd.length);

			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_MAILADDRESS_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				byte[] recvEmail = msgrecv.popBytes8();
				if(recvEmail != null && recvEmail.length > 0)
				{
					UserSharedPrefs usp = getLCC().getUserSharedPerfs();
					usp.setEmailAddress(new String(recvEmail));
				}
				return true;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
                return false;
			}
			if(sStatus==28)
			{
				m_an.releaseLink(link);
                return false;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return false;
		}

		m_an.releaseLink(link);
		return false;
	}

	public REQUEST_PHONE_NUMBER_RES requestBlurPhoneNumber(String strAccount)
	{
		byte[] acc	= Util.getStringMD5(strAccount);

		ANAddress svraddr  = getAccSvrAddr();
		ANLink link        = createLink();
		if(link == null)
			return REQUEST_PHONE_NUMBER_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER);
		msg.push8(acc,0,acc.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return REQUEST_PHONE_NUMBER_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQUEST_PHONE_NUMBER_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_HALFANONYMOUS_PHONENUMBER_RESULT)
			{
				m_an.releaseLink(link);
				return REQUEST_PHONE_NUMBER_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				byte[] phonerecv = msgrecv.popBytes8();
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				usp.setBlurPhoneNumber(new String(phonerecv));

				m_an.releaseLink(link);
				return REQUEST_PHONE_NUMBER_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return REQUEST_PHONE_NUMBER_RES.INVALID_ACCOUNT;
			}
			if(sStatus==28)
			{
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				usp.setBlurPhoneNumber("NotExist");

				m_an.releaseLink(link);
				return REQUEST_PHONE_NUMBER_RES.NOT_EXIST;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQUEST_PHONE_NUMBER_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return REQUEST_PHONE_NUMBER_RES.UNKNOWN;
	}

	public REQUEST_EMAIL_ADDRESS_RES requestBlurEmailAddress(String strAccount)
	{
		byte[] acc	= Util.getStringMD5(strAccount);

		ANAddress svraddr  = getAccSvrAddr();
		ANLink link        = createLink();
		if(link == null)
		{
			m_an.releaseLink(link);
			return REQUEST_EMAIL_ADDRESS_RES.NBAD;
		}

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS);
		msg.push8(acc,0,acc.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return REQUEST_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQUEST_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_HALFANONYMOUS_MAILADDRESS_RESULT)
			{
				m_an.releaseLink(link);
				return REQUEST_EMAIL_ADDRESS_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				byte[] phonerecv = msgrecv.popBytes8();
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				usp.setBlurEmailAddress(new String(phonerecv));

				m_an.releaseLink(link);
				return REQUEST_EMAIL_ADDRESS_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return REQUEST_EMAIL_ADDRESS_RES.INVALID_ACCOUNT;
			}
			if(sStatus==28)
			{
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				usp.setBlurEmailAddress("NotExist");

				m_an.releaseLink(link);
				return REQUEST_EMAIL_ADDRESS_RES.NOT_EXIST;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQUEST_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return REQUEST_EMAIL_ADDRESS_RES.UNKNOWN;
	}

	public CHANGE_PASSWORD_RES changePassword(String strAccount, String strPasswordOld, String strPasswordNew)
	{
		byte[] acc		= Util.getStringMD5(strAccount);
		byte[] passold	= Util.getStringMD5(strPasswordOld);
		byte[] passnew	= Util.getStringMD5(strPasswordNew);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return CHANGE_PASSWORD_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_UPDATE_PASSWORD);
		msg.push8(acc,0,acc.length);
		msg.push8(passold,0,passold.length);
		msg.push8(passnew,0,passnew.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return CHANGE_PASSWORD_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return CHANGE_PASSWORD_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_UPDATE_PASSWORD_RESULT)
			{
				m_an.releaseLink(link);
				return CHANGE_PASSWORD_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return CHANGE_PASSWORD_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return CHANGE_PASSWORD_RES.INVALIDACC;
			}
			if(sStatus==26)
			{
				m_an.releaseLink(link);
				return CHANGE_PASSWORD_RES.PASSWORDERROR;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return CHANGE_PASSWORD_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return CHANGE_PASSWORD_RES.UNKNOWN;
	}

	public RESET_PASSWORD_RES resetPasswordByPhone(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pwd	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return RESET_PASSWORD_RES.NBAD;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_PRERESET_PASSWORD);
			msg.push8(acc,0,acc.length);
			msg.push8(pwd,0,pwd.length);
			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_PRERESET_PASSWORD_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.INVALIDACC;
			}
			if(sStatus==29)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.NOT_BINDED;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return RESET_PASSWORD_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return RESET_PASSWORD_RES.UNKNOWN;
	}

	public RESET_PASSWORD_RES resetPasswordByEmail(String strAccount, String strPassword)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pwd	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return RESET_PASSWORD_RES.NBAD;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS);
			msg.push8(acc,0,acc.length);
			msg.push8(pwd,0,pwd.length);
			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_PRERESET_PASSWORD_BYMAILADDRESS_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.INVALIDACC;
			}
			if(sStatus==30)
			{
				m_an.releaseLink(link);
				return RESET_PASSWORD_RES.NOT_BINDED;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return RESET_PASSWORD_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return RESET_PASSWORD_RES.UNKNOWN;
	}

	public VERIFY_RESET_PASSWORD_RES verifyResetPasswordByPhone(String strAccount, String strVerifyCode)
	{
		byte[] acc	= Util.getStringMD5(strAccount);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return VERIFY_RESET_PASSWORD_RES.NBAD;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_RESET_PASSWORD);
			msg.push8(acc,0,acc.length);
			msg.push8_ascii(strVerifyCode);
			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_RESET_PASSWORD_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.OK;
			}
			if(sStatus==4)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.OVERTIME;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.INVALIDSERIALNO;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return VERIFY_RESET_PASSWORD_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return VERIFY_RESET_PASSWORD_RES.UNKNOWN;
	}

	public VERIFY_RESET_PASSWORD_RES verifyResetPasswordByEmail(String strAccount, String strVerifyCode)
	{
		byte[] acc	= Util.getStringMD5(strAccount);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return VERIFY_RESET_PASSWORD_RES.NBAD;

		try
		{
			ANMsg msg = allocMsg();
			msg.push(MsgID.ACCSVR_RESET_PASSWORD_BYMAILADDRESS);
			msg.push8(acc,0,acc.length);
			msg.push8_ascii(strVerifyCode);
			if(!link.sendMsg(svraddr,msg))
				throw new Exception();

			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if(msgrecv == null)
				throw new Exception();

			if(msgrecv.popByte() != MsgID.ACCSVR_RESET_PASSWORD_BYMAILADDRESS_RESULT)
				throw new Exception();

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.OK;
			}
			if(sStatus==4)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.OVERTIME;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return VERIFY_RESET_PASSWORD_RES.INVALIDSERIALNO;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return VERIFY_RESET_PASSWORD_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return VERIFY_RESET_PASSWORD_RES.UNKNOWN;
	}

	public BIND_PHONE_NUMBER_RES bindPhoneNumber(String strAccount, String strPassword, String strPhoneNumber)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr  = getAccSvrAddr();
		ANLink link        = createLink();
		if(link == null)
			return BIND_PHONE_NUMBER_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_BIND_PHONENUMBER);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8_ascii(strPhoneNumber);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_PHONENUMBER_RESULT)
			{
				m_an.releaseLink(link);
				return BIND_PHONE_NUMBER_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BIND_PHONE_NUMBER_RES.OK;
			}
			if(sStatus==22)
			{
				m_an.releaseLink(link);
				return BIND_PHONE_NUMBER_RES.REPEAT_PHONENUMBER;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return BIND_PHONE_NUMBER_RES.INVALID_PARAM;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BIND_PHONE_NUMBER_RES.INVALID_ACCOUNT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return BIND_PHONE_NUMBER_RES.UNKNOWN;
	}

	public VERIFY_BIND_PHONE_NUMBER_RES verifyBindPhoneNumber(String strAccount, String strPassword, String strVerifyCode)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return VERIFY_BIND_PHONE_NUMBER_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_VERIFY_PHONENUMBER);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8_ascii(strVerifyCode);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_VERIFY_PHONENUMBER_RESULT)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_PHONE_NUMBER_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_PHONE_NUMBER_RES.OK;
			}
			if(sStatus==4)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_PHONE_NUMBER_RES.OVERTIME;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_PHONE_NUMBER_RES.INVALID_PARAM;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_PHONE_NUMBER_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return VERIFY_BIND_PHONE_NUMBER_RES.UNKNOWN;
	}

	public BIND_EMAIL_ADDRESS_RES bindEmailAddress(String strAccount, String strPassword, String strEmailAddress)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return BIND_EMAIL_ADDRESS_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_BIND_MAILADDRESS);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8_ascii(strEmailAddress);
		if(!link.sendMsg(svraddr,msg)){m_an.releaseLink(link);return BIND_EMAIL_ADDRESS_RES.UNKNOWN;}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BIND_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_MAILADDRESS_RESULT)
			{
				m_an.releaseLink(link);
				return BIND_EMAIL_ADDRESS_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BIND_EMAIL_ADDRESS_RES.OK;
			}
			if(sStatus==23)
			{
				m_an.releaseLink(link);
				return BIND_EMAIL_ADDRESS_RES.REPEAT_MAILADDRESS;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return BIND_EMAIL_ADDRESS_RES.INVALID_PARAM;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BIND_EMAIL_ADDRESS_RES.INVALID_ACCOUNT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BIND_EMAIL_ADDRESS_RES.UNKNOWN;
		}
		m_an.releaseLink(link);
		return BIND_EMAIL_ADDRESS_RES.UNKNOWN;
	}

	public VERIFY_BIND_EMAIL_ADDRESS_RES verifyBindEmailAddress(String strAccount, String strPassword, String strVerifyCode)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return VERIFY_BIND_EMAIL_ADDRESS_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_VERIFY_MAILADDRESS);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8_ascii(strVerifyCode);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_VERIFY_MAILADDRESS_RESULT)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_EMAIL_ADDRESS_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus   = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_EMAIL_ADDRESS_RES.OK;
			}
			if(sStatus==4)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_EMAIL_ADDRESS_RES.OVERTIME;
			}
			if(sStatus==24)
			{
				m_an.releaseLink(link);
				return VERIFY_BIND_EMAIL_ADDRESS_RES.INVALID_PARAM;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return VERIFY_BIND_EMAIL_ADDRESS_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return VERIFY_BIND_EMAIL_ADDRESS_RES.UNKNOWN;
	}

	public BINDPPKEY_RES bindPublicKey(String strAccount, String strPassword, byte[] pubkey)
	{
		byte[] acc = Util.getStringMD5(strAccount);
		byte[] pass = Util.getStringMD5(strPassword);

		ANAddress svraddr = getAccSvrAddr();
		ANLink link = createLink();
		if(link == null)
			return BINDPPKEY_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_BIND_PUBLICKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8(pubkey,0,pubkey.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_PUBLICKEY_RESULT)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus = msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.INVALIDACC;
			}
			if(sStatus==27)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.REPEAT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}
		m_an.releaseLink(link);
		return BINDPPKEY_RES.UNKNOWN;
	}

	public BINDPPKEY_RES bindPrivateKey(String strAccount, String strPassword, byte[] prikey)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return BINDPPKEY_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_BIND_PRIVATEKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push16(prikey,0,prikey.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_PRIVATEKEY_RESULT)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.INVALIDACC;
			}
			if(sStatus==27)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.REPEAT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}
		m_an.releaseLink(link);
		return BINDPPKEY_RES.UNKNOWN;
	}

	public BINDPPKEY_RES bindPublicPrivateKey(String strAccount, String strPassword, byte[] pubkey, byte[] prikey)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return BINDPPKEY_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_BIND_PUBLICKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push8(pubkey,0,pubkey.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		msg.clear();
		msg.push(MsgID.ACCSVR_BIND_PRIVATEKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		msg.push16(prikey,0,prikey.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_PUBLICKEY_RESULT)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.INVALIDACC;
			}
			if(sStatus==27)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.REPEAT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_BIND_PRIVATEKEY_RESULT)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.INVALIDACC;
			}
			if(sStatus==27)
			{
				m_an.releaseLink(link);
				return BINDPPKEY_RES.REPEAT;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return BINDPPKEY_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return BINDPPKEY_RES.UNKNOWN;
	}

	public REQPPKEY_RES requestPublicPrivateKey(String strAccount, String strPassword, byte[] pubkey, byte[] prikey)
	{
		byte[] acc	= Util.getStringMD5(strAccount);
		byte[] pass	= Util.getStringMD5(strPassword);

		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return REQPPKEY_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_REQUEST_PUBLICKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		msg.clear();
		msg.push(MsgID.ACCSVR_REQUEST_PRIVATEKEY);
		msg.push8(acc,0,acc.length);
		msg.push8(pass,0,pass.length);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_PUBLICKEY_RESULT)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				byte[] pubkeyres = msgrecv.popBytes8();
				if(pubkeyres == null)
				{
					m_an.releaseLink(link);
					return REQPPKEY_RES.NOTEXIST;
				}

				AlgoCopy.copyBytes(pubkey,0,pubkeyres,0,pubkeyres.length);
			}
			else if(sStatus==25)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.INVALIDACC;
			}
			else if(sStatus==28)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.NOTEXIST;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_REQUEST_PRIVATEKEY_RESULT)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus	= msgrecv.popShort();

			if(sStatus==2)
			{
				byte[] prikeyres = msgrecv.popBytes16();
				if(prikeyres == null)
				{
					m_an.releaseLink(link);
					return REQPPKEY_RES.NOTEXIST;
				}

				AlgoCopy.copyBytes(prikey,0,prikeyres,0,prikeyres.length);

				m_an.releaseLink(link);
				return REQPPKEY_RES.OK;
			}
			if(sStatus==25)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.INVALIDACC;
			}
			if(sStatus==28)
			{
				m_an.releaseLink(link);
				return REQPPKEY_RES.NOTEXIST;
			}
		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQPPKEY_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return REQPPKEY_RES.UNKNOWN;
	}

	// 线程锁，保证IP更新函数只执行一份
	private ReentrantLock m_lockUpdateAddrList	= new ReentrantLock();
	private ThreadEx m_thdUpdateAddrList		= null;
	final boolean updateAllSvrAddrFromListSvr()
	{
		final AtomicBoolean abResult = new AtomicBoolean(false);
		boolean bResult	= false;

		try
		{
			if(m_lockUpdateAddrList.tryLock(1, TimeUnit.SECONDS))
			{
				if(m_thdUpdateAddrList == null)
				{
                    class UpdateAllSvrAddrFromListSvrThread extends ThreadEx
                    {
                        public UpdateAllSvrAddrFromListSvrThread()
                        {
                            super("UpdateAllSvrAddrFromListSvr");
                        }

                        @Override
                        public void run()
                        {
                            super.run();

                            ANLink  link    = createLink();
                            UserSharedPrefs usp= AppMain.GetApplication().getLCC().getUserSharedPerfs();
                            ANAddress   svraddr;

                            svraddr = getListSvrAddr();
                            if(link == null)
                            {
                                abResult.set(false);
                            }
                            else
                            {
                                ANMsg msg = allocMsg();
                                msg.push(MsgID.LISTSVR_ENUMNODE);
                                msg.push((short)1);
                                msg.push((short)0);
                                msg.push((short)0xFFFF);
                                msg.push8_ascii("AccSvr");
                                msg.push((byte)0);
                                msg.push((byte)0);

                                if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                {
                                    abResult.set(false);
                                }
                                else
                                {
                                    msg = allocMsg();
                                    msg.push(MsgID.LISTSVR_ENUMNODE);
                                    msg.push((short)3);
                                    msg.push((short)0);
                                    msg.push((short)0xFFFF);
                                    msg.push8_ascii("LogicSvr");
                                    msg.push((byte)0);
                                    msg.push((byte)0);

                                    if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                    {
                                        abResult.set(false);
                                    }
                                    else
                                    {
                                        msg = allocMsg();
                                        msg.push(MsgID.LISTSVR_ENUMNODE);
                                        msg.push((short)2);
                                        msg.push((short)0);
                                        msg.push((short)0xFFFF);
                                        msg.push8_ascii("UBSSvr");
                                        msg.push((byte)0);
                                        msg.push((byte)0);

                                        if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                        {
                                            abResult.set(false);
                                        }
                                        else
                                        {
                                            msg = allocMsg();
                                            msg.push(MsgID.LISTSVR_ENUMNODE);
                                            msg.push((short)7);
                                            msg.push((short)0);
                                            msg.push((short)0xFFFF);
                                            msg.push8_ascii("StatSvr");
                                            msg.push((byte)0);
                                            msg.push((byte)0);

                                            if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                            {
                                                abResult.set(false);
                                            }
                                            else
                                            {
                                                msg = allocMsg();
                                                msg.push(MsgID.LISTSVR_ENUMNODE);
                                                msg.push((short)9);
                                                msg.push((short)0);
                                                msg.push((short)0xFFFF);
                                                msg.push8_ascii("UpdateSvrAddress");
                                                msg.push((byte)1);
                                                msg.push((byte)0);

                                                if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                                {
                                                    abResult.set(false);
                                                }
                                                else
                                                {
                                                    msg = allocMsg();
                                                    msg.push(MsgID.LISTSVR_ENUMNODE);
                                                    msg.push((short)8);
                                                    msg.push((short)0);
                                                    msg.push((short)0xFFFF);
                                                    msg.push8_ascii("TimeSvr");
                                                    msg.push((byte)1);
                                                    msg.push((byte)0);

                                                    if (!link.send(svraddr,msg.getBytes(),0,msg.size()))
                                                    {
                                                        abResult.set(false);
                                                    }
                                                    else
                                                    {
                                                        for (int x = 0; x < 6; x++)
                                                        {
                                                            msg = allocMsg();
                                                            if (recv(link, svraddr, msg) <= 0)
                                                            {
                                                                abResult.set(false);
                                                                break;
                                                            }
                                                            try
                                                            {
                                                                if (msg.popByte() == MsgID.LISTSVR_ENUMNODE_RESULT)
                                                                {
                                                                    msg.popShort();
                                                                    String strServerName = msg.popString8_ascii();
                                                                    msg.popBoolean();
                                                                    msg.popShort();

                                                                    ANAddress targetsvraddr = new ANAddress();
                                                                    targetsvraddr.m_ip = msg.popInt();
                                                                    targetsvraddr.m_port = msg.popShort();

                                                                    if (strServerName.compareTo("AccSvr") == 0)
                                                                    {
                                                                        usp.setAccSvrAddr(targetsvraddr.toString());
                                                                    }
                                                                    else if (strServerName.compareTo("UBSSvr") == 0)
                                                                    {
                                                                        SignatureMgr.getInstance().setUBSSvrAddr(targetsvraddr);
                                                                        usp.setUBSSvrAddr(targetsvraddr.toString());
                                                                    }
                                                                    else if (strServerName.compareTo("StatSvr") == 0)
                                                                    {
                                                                        usp.setStatSvrAddr(targetsvraddr.toString());
                                                                    }
                                                                    else if (strServerName.startsWith("UpdateSvrAddress"))
                                                                    {
                                                                        usp.setUpdateSvrAddr(strServerName.split("=")[1]);
                                                                    }
                                                                    else if (strServerName.startsWith("ResourceUpdateAddress"))
                                                                    {
                                                                        usp.setResUpdateAddr(strServerName.split("=")[1]);
                                                                    }
                                                                    else if (strServerName.compareTo("TimeSvr") == 0)
                                                                    {
                                                                        usp.setTimeSvrAddr(targetsvraddr.toString());
                                                                    }
                                                                    else if (strServerName.compareTo("LogicSvr") == 0)
                                                                    {
                                                                        usp.setLogicAddr(targetsvraddr.toString());
                                                                    }
                                                                }
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                abResult.set(false);
                                                                break;
                                                            }

                                                            abResult.set(true);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                            if(link != null)m_an.releaseLink(link);

                            m_thdUpdateAddrList = null;
                        }
                    }

                    m_thdUpdateAddrList = new UpdateAllSvrAddrFromListSvrThread();
                    m_thdUpdateAddrList.start();
                    if(m_thdUpdateAddrList.Join())
                    {
                        bResult = abResult.get();
                    }
					m_lrUpdateIPFlag.lock();
					m_bIPUpdateThreadComplete=true;
					m_lrUpdateIPFlag.unlock();
					// 时间驱动那用的TimeSvr地址，当IPList更新完成后再更新
					TimeDriver.setAddr(getTimeSvrAddr());
				}
				m_lockUpdateAddrList.unlock();
			}
		}
		catch(InterruptedException ie)
		{
			ThreadEx.currentThread().interrupt();
		}

		return bResult;
	}


	// 更新用户信息的时间戳
	public boolean setCommitUserInfoTime(final String strAccount, final String strPassword, String strMachineName, Time time)
	{
		if(strAccount == null || strPassword == null)
			return false;

		try
		{
			return SetKeyValue(strAccount, strPassword, (strMachineName+"_CommitUserInfoTime").getBytes("UTF-8"), time.toString().getBytes("UTF-8"));
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public Time getCommitUserInfoTime(final String strAccount, final String strPassword, String strMachineName)
	{
		byte[] value = null;
		try
		{
			value = GetKeyValue(strAccount, strPassword, (strMachineName+"_CommitUserInfoTime").getBytes("UTF-8"));
			if(value == null)
				return null;
		}
		catch(Exception e)
		{
			return null;
		}

		Time time = new Time();
		time.fromString(new String(value));
		return time;
	}

	public boolean setUserDataSize(final String strAccount, final String strPassword, long lDataSize)
	{
		if(strAccount == null || strPassword == null || lDataSize < 0)
			return false;

		try
		{
			return SetKeyValue(strAccount,strPassword,"PFSDataSize".getBytes("UTF-8"),String.valueOf(lDataSize).getBytes("UTF-8"));
		}
		catch(Exception e)
		{
		}
		return false;
	}

	public long getUserDataSize(final String strAccount, final String strPassword)
	{
		byte[] value = null;
		try
		{
			value = GetKeyValue(strAccount,strPassword,"PFSDataSize".getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			return -1;
		}

		if(value == null)
			return 0;

		return Long.valueOf(new String(value));
	}

	public TrackDriver.MachineDesc getCloudMachineDesc() {
		AppMain app= AppMain.GetApplication();
		LogicControlCenter lcc=app.getLCC();
		TrackDriver td=lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();

		byte[] key = null;
		try {
			key = new String("MachineInfo_Dev" + td.getLocalMachineIdMD5()).getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Lg.e(e);
		}
		byte[] result = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
		if(result == null) {
			Lg.e("Account:"+usp.getAccount());
			Lg.e("GetKeyValue() return null");
		}
		TrackDriver.MachineDesc md = null;
		if(result != null) {
			String infoXml = null;
			try
			{
				infoXml = new String(result, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Lg.e(e);
			}
			Lg.e("getCloudMachineDesc->" + infoXml);

			md = new TrackDriver.MachineDesc();
			md.fromXML(infoXml);
		}

		return md;
	}

	public ArrayList<TrackDriver.MachineDesc> enumCloudMachineDesc() {
		AppMain app= AppMain.GetApplication();
		LogicControlCenter lcc=app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] keyPrefix=null;

		try
		{
			keyPrefix = new String("MachineInfo_Dev").getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Lg.e(e);
		}
		ArrayList<byte[]> keys=this.EnumKey(usp.getAccount(), usp.getPassword(),keyPrefix,true,false);
		if(keys == null || keys.isEmpty())
			return null;

		ArrayList<TrackDriver.MachineDesc> descList = new ArrayList<TrackDriver.MachineDesc>();
		for (int i = 0; i < keys.size(); ++i) {
			byte[] key = keys.get(i);
			if(key == null) {
				return null;
			}
			byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
			if(value == null) {
				return null;
			}
			TrackDriver.MachineDesc desc = new TrackDriver.MachineDesc();
			String xml = null;
			try
			{
				xml = new String(value, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				Lg.e(e);
			}
			desc.fromXML(xml);
			descList.add(desc);
		}

		return descList;
	}

	public boolean updateMachineInfo(String updateName) {
		TrackDriver.MachineDesc lastDesc = getCloudMachineDesc();
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		TrackDriver td = lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		TrackDriver.MachineDesc curDesc = new TrackDriver.MachineDesc();
		byte[] key = null;
		try {
			key = new String("MachineInfo_Dev" + td.getLocalMachineIdMD5()).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}
		if (updateName.equals(TrackDriver.TRACE_UPDATE_ALL) || lastDesc == null) {
			String[] location = td.getLocation();

			curDesc.mMachineId = td.getMachineId();
			curDesc.mMachineName = td.getMachineName();
			curDesc.mIPv4 = td.getIPv4();
			curDesc.mIPLastUpdateTime = td.getCloudTimeString();
			curDesc.mLongitude = location[0];
			curDesc.mLatitude = location[1];
			curDesc.mAltitude = location[2];
			curDesc.mLocationLastUpdateTime = td.getCloudTimeString();
			curDesc.mPhoneNumber = td.getLocalPhoneNumber();
			curDesc.mPhoneNumberLastUpdateTime = td.getCloudTimeString();
		}
		else {
			if (updateName.equals(TrackDriver.TRACE_UPDATE_IPV4)) {
				curDesc.copyFrom(lastDesc);
				curDesc.mIPv4 = td.getIPv4();
				curDesc.mIPLastUpdateTime = td.getCloudTimeString();
			} else if (updateName.equals(TrackDriver.TRACE_UPDATE_LOCATION)) {
				curDesc.copyFrom(lastDesc);
				String[] location = td.getLocation();
				curDesc.mLongitude = location[0];
				curDesc.mLatitude = location[1];
				curDesc.mAltitude = location[2];
				curDesc.mLocationLastUpdateTime = td.getCloudTimeString();
			} else if (updateName.equals(TrackDriver.TRACE_UPDATE_PHONENUMBER)) {
				curDesc.copyFrom(lastDesc);
				curDesc.mPhoneNumber = td.getLocalPhoneNumber();
				curDesc.mPhoneNumberLastUpdateTime = td.getCloudTimeString();
			}
			else
				return false;
		}
		String value = curDesc.toXML();
		byte[] send = null;
		try
		{
			send = value.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Lg.e(e);
		}
		return this.SetKeyValue(usp.getAccount(), usp.getPassword(),key,send);
	}

	// 对设备在线状态的标记。设备上线的时候更新，下线时可以不用通知。
	// 查看某个设备是否在线，得到时间戳跟当前时间比较就行。如果超过60秒就是离线。
	public boolean updateOnlineStatus(String machineIdMD5) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		TrackDriver td = lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] key = null;
		byte[] value = null;
		try {
			key = new String("MachineInfo_Online" + machineIdMD5).getBytes("utf-8");
			value = String.valueOf(TimeDriver.getCurrentTime(TimeDriver.METHOD.CLOUD,null)).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}
		return this.SetKeyValue(usp.getAccount(), usp.getPassword(), key, value);
	}

	public boolean isMachineOnline(String machineIdMD5) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		TrackDriver td = lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();

		long updateTime;
		try {
			byte[] key = new String("MachineInfo_Online" + machineIdMD5).getBytes("utf-8");
			byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
			updateTime = Long.parseLong(new String(value, "utf-8"));
		} catch (Exception e)
		{
			Lg.e(e);
			return false;
		}

		long nowTime = TimeDriver.getCurrentTime(TimeDriver.METHOD.CLOUD,null);

		return nowTime - updateTime < 60 * 1000;
	}

	// 对设备锁屏状态的标记。
	public boolean updateLockedStatus(String machineIdMD5, boolean locked) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		TrackDriver td = lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] key = null;
		byte[] value = null;
		try {
			key = new String("MachineInfo_Locked" + machineIdMD5).getBytes("utf-8");
			value = String.valueOf(locked).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}
		return this.SetKeyValue(usp.getAccount(), usp.getPassword(), key, value);
	}

	public boolean isMachineLocked(String machineIdMD5) {
		boolean locked = false;
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		TrackDriver td = lcc.getTrackDriver();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		try {
			byte[] key = new String("MachineInfo_Locked" + machineIdMD5).getBytes("utf-8");
			byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
			if(value != null)
				locked = Boolean.parseBoolean(new String(value,"utf-8"));
		} catch (Exception e) {
			Lg.e(e);
		}
		return locked;
	}

	public int getOnlineMachineCount() {
		int sum = 0;
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] keyPrefix = null;

		try {
			keyPrefix = new String("MachineInfo_Online").getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}
		ArrayList<byte[]> keys = this.EnumKey(usp.getAccount(), usp.getPassword(), keyPrefix, true, false);
		if(keys == null || keys.isEmpty())
			return 1;

		for (int i = 0; i < keys.size(); ++i) {
			byte[] key = keys.get(i);
			byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
			if(value == null || value.length == 0)
				continue;

			long updateTime = 0;
			try
			{
				updateTime = Long.parseLong(new String(value, "utf-8"));
			}
			catch (Exception e)
			{
				Lg.e(e);
			}
			long nowTime = TimeDriver.getCurrentTime(TimeDriver.METHOD.CLOUD,null);
			if(nowTime - updateTime < 60 * 1000)
				++sum;
		}

		if(sum == 0) sum = 1;

		return sum;
	}

	public ArrayList<TrackDriver.Command> enumControlCommand(String machineIdMD5) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] keyPrefix = null;
		try {
			keyPrefix = new String("MachineInfo_Cmd" + machineIdMD5).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}

		ArrayList<byte[]> keys = this.EnumKey(usp.getAccount(), usp.getPassword(), keyPrefix, true, false);
		if (keys == null || keys.isEmpty())
			return null;

		ArrayList<TrackDriver.Command> cmdList = new ArrayList<TrackDriver.Command>();
		for (int i = 0; i < keys.size(); ++i) {
			byte[] key = keys.get(i);
			if (key == null) {
				return null;
			}
			byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
			if (value == null) {
				return null;
			}
			String cmd = null;
			try {
				cmd = new String(value, "utf-8");
			} catch (UnsupportedEncodingException e) {
				Lg.e(e);
			}
			TrackDriver.Command command = new TrackDriver.Command();
			command.fromString(cmd);
			cmdList.add(command);
		}

		return cmdList;
	}

	public Map<String, Object> enumCommand(String targetMD5) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();

		byte[] keyPrefix;
		ArrayList<byte[]> keys;
		Map<String, Object> map;

		try {
			keyPrefix = new String("MachineInfo_Cmd").getBytes("utf-8");
			keys = this.EnumKey(usp.getAccount(), usp.getPassword(), keyPrefix, true, false);
			if (keys == null || keys.isEmpty()) {
				return null;
			}

			map = new HashMap<>();
			for (int i = 0; i < keys.size(); ++i) {
				byte[] key = keys.get(i);
				if (key == null) {
					return null;
				}

				byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
				if (value == null) {
					return null;
				}

				String cmdKey = new String(key, "utf-8");
				String cmdValue = new String(value, "utf-8");

				if (!cmdKey.contains("MachineInfo_Cmd_Result")) {
					TrackDriver.Command command = new TrackDriver.Command();
					command.fromString(cmdValue);
					if (targetMD5.equals(command.mMachineMD5)) {
						map.put(cmdKey, command);
					}
				} else {
					TrackDriver.CommandResult result = new TrackDriver.CommandResult();
					result.fromString(cmdValue);
					if (targetMD5.equals(result.mMachineMD5)) {
						map.put(cmdKey, result);
					}
				}
			}

			return map;
		} catch (Exception e) {
		}

		return null;
	}

	public int getControlCommandCount(String machineIdMD5) {
		int i = 0;
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] keyPrefix = null;
		try {
			keyPrefix = new String("MachineInfo_Cmd" + machineIdMD5).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return 0;
		}
		ArrayList<byte[]> keys = this.EnumKey(usp.getAccount(), usp.getPassword(), keyPrefix, true, false);
		if (keys != null) {
			i = keys.size();
		}

		return i;
	}

	public ArrayList<TrackDriver.CommandResult> enumControlCommandResult(String machineIdMD5) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		try {
			byte[] keyPrefix = new String("MachineInfo_Cmd_Result" + machineIdMD5).getBytes("utf-8");
			ArrayList<byte[]> keys = this.EnumKey(usp.getAccount(), usp.getPassword(), keyPrefix, true, false);
			if (keys == null)
				return null;

			ArrayList<TrackDriver.CommandResult> rstList = new ArrayList<TrackDriver.CommandResult>();
			for (int i = 0; i < keys.size(); ++i) {
				byte[] key = keys.get(i);
				if (key == null) {
					return null;
				}
				byte[] value = this.GetKeyValue(usp.getAccount(), usp.getPassword(), key);
				if (value == null) {
					return null;
				}
				TrackDriver.CommandResult cmdResult = new TrackDriver.CommandResult();
				String xml = new String(value, "utf-8");
				cmdResult.fromString(xml);
				rstList.add(cmdResult);
			}
			return rstList;
		} catch (Exception e) {
		}

		return null;
	}

	public boolean sendControlCommand(String targetMachineIdMD5, String cmdType, String cmdAddition) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();

        int cmdCount = getControlCommandCount(targetMachineIdMD5);
		byte[] key = null;
		byte[] value = null;
		try {
			key = new String("MachineInfo_Cmd" + targetMachineIdMD5 + "_" + cmdCount).getBytes("utf-8");
			value = TrackDriver.Command.getCommandString(cmdCount, targetMachineIdMD5, cmdType, cmdAddition).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Lg.e(e);
		}

		return SetKeyValue(usp.getAccount(), usp.getPassword(), key, value);
	}

	public boolean sendControlCommandResult(String targetMachineIdMD5, int cmdIndex, String cmdUUID, String cmdType, String cmdTime, String result, String rstAddition) {
		AppMain app = AppMain.GetApplication();
		LogicControlCenter lcc = app.getLCC();
		UserSharedPrefs usp = lcc.getUserSharedPerfs();
		byte[] key;
		byte[] value;
		try {
			key = new String("MachineInfo_Cmd_Result" + targetMachineIdMD5 + "_" + cmdIndex).getBytes("utf-8");
			long rstTime = TimeDriver.getCurrentTime(TimeDriver.METHOD.CLOUD,null);
			if(rstTime == -1) rstTime = System.currentTimeMillis();
			value = TrackDriver.CommandResult.getCommandResultString(cmdIndex, targetMachineIdMD5, cmdUUID, cmdType, cmdTime,  result, rstAddition).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		return SetKeyValue(usp.getAccount(), usp.getPassword(), key, value);
	}

	// 设置任意值
	private boolean SetKeyValue(final String strAccount, final String strPassword, byte[] key, byte[] value)
	{
		if(strAccount==null || strAccount.isEmpty() || strPassword==null || strPassword.isEmpty())
			return false;

		byte[] acc			= Util.getStringMD5(strAccount);
		byte[] pass			= Util.getStringMD5(strPassword);
		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return false;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_SET_KV);			// 类型
		msg.push8(acc,0,acc.length);	// 账号
		msg.push8(pass,0,pass.length);	// 密码
		msg.push8(key,0,key.length);	// Key
		msg.push8(value,0,value.length);// Value
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return false;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return false;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_SET_KV_RESULT)	// 类型
			{
				m_an.releaseLink(link);
				return false;
			}

			byte[] bytesAcc = msgrecv.popBytes8();	// 账号
			short sStatus	= msgrecv.popShort();	// 返回值
			if(sStatus==2)
			{
				m_an.releaseLink(link);
				return true;
			}
			else
			{
				m_an.releaseLink(link);
				return false;
			}
		}
		catch(Exception e)
		{
		}

		m_an.releaseLink(link);
		return false;
	}

	// 获取任意值
	private byte[] GetKeyValue(final String strAccount, final String strPassword, byte[] key)
	{
		if(strAccount==null || strAccount.isEmpty() || strPassword==null || strPassword.isEmpty())
			return null;

		byte[] acc			= Util.getStringMD5(strAccount);
		byte[] pass			= Util.getStringMD5(strPassword);
		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return null;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_GET_KV);			// 类型
		msg.push8(acc,0,acc.length);	// 账号
		msg.push8(pass,0,pass.length);	// 密码
		msg.push8(key,0,key.length);	// Key
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return null;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return null;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_GET_KV_RESULT)	// 类型
			{
				m_an.releaseLink(link);
				return null;
			}

			byte[] bytesAcc = msgrecv.popBytes8();	// 账号
			short sStatus	= msgrecv.popShort();	// 返回值
			if(sStatus==2)
			{
				byte[] kres = msgrecv.popBytes8();	// Key
				byte[] vres = msgrecv.popBytes8();	// Value
				m_an.releaseLink(link);
				return vres;
			}
			else
			{
				m_an.releaseLink(link);
				return null;
			}
		}
		catch(Exception e)
		{
		}

		m_an.releaseLink(link);
		return null;
	}

	// 删除一对任意值
	private boolean DelKeyValue(final String strAccount, final String strPassword, byte[] key) {
		if (strAccount == null || strAccount.isEmpty() || strPassword == null || strPassword.isEmpty())
			return false;

		byte[] acc = Util.getStringMD5(strAccount);
		byte[] pass = Util.getStringMD5(strPassword);
		ANAddress svraddr = getAccSvrAddr();
		ANLink link = createLink();
		if (link == null)
			return false;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_DEL_KV);            // 类型
		msg.push8(acc, 0, acc.length);    // 账号
		msg.push8(pass, 0, pass.length);  // 密码
		msg.push8(key, 0, key.length);    // Key
		if (!link.sendMsg(svraddr, msg)) {
			m_an.releaseLink(link);
			return false;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if (msgrecv == null) {
			m_an.releaseLink(link);
			return false;
		}

		try {
			if (msgrecv.popByte() != MsgID.ACCSVR_DEL_KV_RESULT)    // 类型
			{
				m_an.releaseLink(link);
				return false;
			}

			byte[] bytesAcc = msgrecv.popBytes8();    // 账号
			short sStatus = msgrecv.popShort();    // 返回值
			if (sStatus == 2) {
				m_an.releaseLink(link);
				return true;
			} else {
				m_an.releaseLink(link);
				return false;
			}
		} catch (Exception e) {
		}

		m_an.releaseLink(link);
		return false;
	}

	// 枚举
	public ArrayList<byte[]> EnumKey(final String strAccount, final String strPassword, byte[] symbols, boolean beginWidth, boolean endWidth)
	{
		if(strAccount==null || strAccount.isEmpty() || strPassword==null || strPassword.isEmpty())
			return null;

		if(symbols == null || strAccount.isEmpty() || strPassword.isEmpty())
			return null;

		byte[] acc			= Util.getStringMD5(strAccount);
		byte[] pass			= Util.getStringMD5(strPassword);
		ANAddress svraddr	= getAccSvrAddr();
		ANLink link			= createLink();
		if(link == null)
			return null;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_ENUM_KV);			// 类型
		msg.push8(acc,0,acc.length);	// 账号
		msg.push8(pass,0,pass.length);	// 密码
		msg.push8(symbols,0,symbols.length);
		msg.push(beginWidth);
		msg.push(endWidth);
		if(!link.sendMsg(svraddr,msg))
		{
			m_an.releaseLink(link);
			return null;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if(msgrecv == null)
		{
			m_an.releaseLink(link);
			return null;
		}

		try
		{
			if(msgrecv.popByte() != MsgID.ACCSVR_ENUM_KV_RESULT)	// 类型
			{
				m_an.releaseLink(link);
				return null;
			}

			byte[] bytesAcc = msgrecv.popBytes8();	// 账号
			byte[] bytesPass = msgrecv.popBytes8();	// 密码
			boolean beginNode = msgrecv.popBoolean();
			boolean endNode = msgrecv.popBoolean();
			short sStatus	= msgrecv.popShort();	// 返回值
			if(sStatus==2)
			{
				ArrayList<byte[]> list = new ArrayList<byte[]>();
				int keyCount = msgrecv.popInt();
				for(int n=0;n<keyCount;n++)
				{
					byte[] key = msgrecv.popBytes8();
					list.add(key);
				}
				m_an.releaseLink(link);
				return list;
			}
			else
			{
				m_an.releaseLink(link);
				return null;
			}
		}
		catch(Exception e)
		{
		}

		m_an.releaseLink(link);
		return null;
	}

	public REQUEST_ACCOUNTID_RES requestAccoutID(String strAccount, String strPasswordOld)
	{
		byte[] acc = Util.getStringMD5(strAccount);
		byte[] passold = Util.getStringMD5(strPasswordOld);

		ANAddress svraddr = getAccSvrAddr();
		ANLink link = createLink();
		if (link == null)
			return REQUEST_ACCOUNTID_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.ACCSVR_REQUSET_ACCOUNT_ID);
		msg.push8(acc, 0, acc.length);
		msg.push8(passold, 0, passold.length);
		try {
			if (!link.sendMsg(svraddr, msg)) {
				return REQUEST_ACCOUNTID_RES.UNKNOWN;
			}
			ANMsg msgrecv = link.recvMsgBlock(svraddr);
			if (msgrecv == null) {
				return REQUEST_ACCOUNTID_RES.UNKNOWN;
			}
			if (msgrecv.popByte() != MsgID.ACCSVR_REQUSET_ACCOUNT_ID_RESULT) {
				return REQUEST_ACCOUNTID_RES.UNKNOWN;
			}
			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus = msgrecv.popShort();
			if (sStatus == 2) {
				int nAccID = msgrecv.popInt();
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				usp.setInviteCode(Util.toCustomNumericString(1000000+nAccID,Util.DIGITS.length));
				return REQUEST_ACCOUNTID_RES.OK;
			}
			if (sStatus == 25) {
				return REQUEST_ACCOUNTID_RES.INVALID_ACCOUNT;
			}
			if (sStatus == 24) {
				return REQUEST_ACCOUNTID_RES.INVALID_PARAM;
			}
			if (sStatus == 26) {
				return REQUEST_ACCOUNTID_RES.PASSWORD_ERROR;
			}
		} catch (Exception e) {
			return REQUEST_ACCOUNTID_RES.UNKNOWN;
		} finally {
			m_an.releaseLink(link);
		}

		return REQUEST_ACCOUNTID_RES.UNKNOWN;
	}

	public  REQUEST_INVATION_DESC_RES requestInvationDesc(String strAccount, String strPassword){
		byte[] acc = Util.getStringMD5(strAccount);
		byte[] passold = Util.getStringMD5(strPassword);

		ANAddress svraddr = getLogicAddr();
		ANLink link = createLink();
		if (link == null)
		{
			m_an.releaseLink(link);
			return REQUEST_INVATION_DESC_RES.NBAD;
		}

		ANMsg msg = allocMsg();
		msg.push(MsgID.LOGICSVR_REQUEST_INVATION_DESC);
		msg.push8(acc, 0, acc.length);
		msg.push8(passold, 0, passold.length);
		if (!link.sendMsg(svraddr, msg))
		{
			m_an.releaseLink(link);
			return REQUEST_INVATION_DESC_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if (msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQUEST_INVATION_DESC_RES.UNKNOWN;
		}

		try {
			if (msgrecv.popByte() != MsgID.LOGICSVR_REQUEST_INVATION_DESC_RESULT)
			{
				m_an.releaseLink(link);
				return REQUEST_INVATION_DESC_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus = msgrecv.popShort();

			if (sStatus == 2) {
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				int nInvitationCount = msgrecv.popInt();
				usp.setUseInviteNumber(nInvitationCount);
				m_an.releaseLink(link);
				return REQUEST_INVATION_DESC_RES.OK;
			}
			if (sStatus == 24)
			{
				m_an.releaseLink(link);
				return REQUEST_INVATION_DESC_RES.INVALID_PARAM;
			}
			if (sStatus == 25)
			{
				m_an.releaseLink(link);
				return REQUEST_INVATION_DESC_RES.INVALID_ACCOUNT;
			}
			if (sStatus == 26)
			{
				m_an.releaseLink(link);
				return REQUEST_INVATION_DESC_RES.PASSWORD_ERROR;
			}

		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQUEST_INVATION_DESC_RES.UNKNOWN;
		}

		m_an.releaseLink(link);
		return REQUEST_INVATION_DESC_RES.UNKNOWN;
	}

	public REQUEST_ACCOUNT_USEDITEM_RES requestAccountUsedItem(String strAccount,String strPassword){

		byte[] acc = Util.getStringMD5(strAccount);
		byte[] passold = Util.getStringMD5(strPassword);

		ANAddress svraddr = getLogicAddr();
		ANLink link = createLink();
		if (link == null)
		{
			m_an.releaseLink(link);
			return REQUEST_ACCOUNT_USEDITEM_RES.NBAD;
		}

		ANMsg msg = allocMsg();
		msg.push(MsgID.LOGICSVR_REQUEST_USED_ITEM);
		msg.push8(acc, 0, acc.length);
		msg.push8(passold, 0, passold.length);
		int nUsedFlag = 1;
		msg.push(nUsedFlag);
		int nItemID = 1;//接收流量的id = 1
		msg.push(nItemID);
		if (!link.sendMsg(svraddr, msg))
		{
			m_an.releaseLink(link);
			return REQUEST_ACCOUNT_USEDITEM_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if (msgrecv == null)
		{
			m_an.releaseLink(link);
			return REQUEST_ACCOUNT_USEDITEM_RES.UNKNOWN;
		}

		try {
			if (msgrecv.popByte() != MsgID.LOGICSVR_REQUEST_USED_ITEM_RESULT)
			{
				m_an.releaseLink(link);
				return REQUEST_ACCOUNT_USEDITEM_RES.UNKNOWN;
			}

			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus = msgrecv.popShort();

			if (sStatus == 2) {
                msgrecv.popInt();
                msgrecv.popInt();
				int count = msgrecv.popInt();
				UserSharedPrefs usp = getLCC().getUserSharedPerfs();
				if(count == 1)
					usp.setReceiveTraffic(true);
				if(count == 0)
					usp.setReceiveTraffic(false);

				m_an.releaseLink(link);
				return REQUEST_ACCOUNT_USEDITEM_RES.OK;
			}
			if (sStatus == 24)
			{
				m_an.releaseLink(link);
				return REQUEST_ACCOUNT_USEDITEM_RES.INVALID_PARAM;
			}
			if (sStatus == 25)
			{
				m_an.releaseLink(link);
				return REQUEST_ACCOUNT_USEDITEM_RES.INVALID_ACCOUNT;
			}
			if (sStatus == 26)
			{
				m_an.releaseLink(link);
				return REQUEST_ACCOUNT_USEDITEM_RES.PASSWORD_ERROR;
			}

		}
		catch(Exception e)
		{
			m_an.releaseLink(link);
			return REQUEST_ACCOUNT_USEDITEM_RES.UNKNOWN;
		}
		m_an.releaseLink(link);
		return REQUEST_ACCOUNT_USEDITEM_RES.UNKNOWN;
	}

	public UPLOAD_ACCOUNTID_RES uploadAccountID(String strAccount, String strPassword, int Accounid){
		byte[] acc = Util.getStringMD5(strAccount);
		byte[] passold = Util.getStringMD5(strPassword);

		ANAddress svraddr = getLogicAddr();
		ANLink link = createLink();
		if (link == null)
			return UPLOAD_ACCOUNTID_RES.NBAD;

		ANMsg msg = allocMsg();
		msg.push(MsgID.LOGICSVR_USE_INVATION_CODE);
		msg.push8(acc, 0, acc.length);
		msg.push8(passold, 0, passold.length);
		msg.push(Accounid);
		if (!link.sendMsg(svraddr, msg)) {
			m_an.releaseLink(link);
			return UPLOAD_ACCOUNTID_RES.UNKNOWN;
		}

		ANMsg msgrecv = link.recvMsgBlock(svraddr);
		if (msgrecv == null) {
			m_an.releaseLink(link);
			return UPLOAD_ACCOUNTID_RES.UNKNOWN;
		}
		try {
			if (msgrecv.popByte() != MsgID.LOGICSVR_USE_INVATION_CODE_RESULT) {
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.UNKNOWN;
			}
			byte[] bytesAcc = msgrecv.popBytes8();
			short sStatus = msgrecv.popShort();

			if (sStatus == 2) {
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.OK;
			}

			if (sStatus == 24){
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.INVALID_PARAM;
			}

			if (sStatus == 25){
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.INVALID_ACCOUNT;
			}

			if (sStatus == 26){
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.PASSWORD_ERROR;
			}

			if (sStatus == 29){
				m_an.releaseLink(link);
				return UPLOAD_ACCOUNTID_RES.NOBINDED_PHONENUMBER;
			}

		} catch (Exception e) {
			m_an.releaseLink(link);
			return UPLOAD_ACCOUNTID_RES.UNKNOWN;
		}
		m_an.releaseLink(link);
		return UPLOAD_ACCOUNTID_RES.UNKNOWN;
	}

	public ANLink createLink()	//	创建新连接，为NULL时即创建失败
	{
		ANLinkDesc descLink = new ANLinkDesc();
		descLink.reset();
		descLink.m_alf					= ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
		descLink.m_nRecvDataCacheTime	= 0;
		descLink.m_nSendDataCacheTime	= 0;
		descLink.m_selfAddr				= new ANAddress();
		descLink.m_selfAddr.reset();
		return m_an.createLink(descLink);
	}

	public void releaseLink(ANLink link)	//	释放连接
	{
		m_an.releaseLink(link);
	}

	private ANMsg allocMsg()
	{
		ANMsg msg = new ANMsg();
		msg.reserve(m_nDefaultMsgBufferSize);
		return msg;
	}

	private int recv(ANLink link, ANAddress addr, ANMsg msg)
	{
		msg.reserve(m_nDefaultMsgBufferSize);
		msg.seek(0);

		int nRecv = link.recvBlock(addr,msg.getBytes(),0,msg.capacity(),m_lTimeoutTime);
		msg.resize(nRecv);
		return nRecv;
	}

	private void waitForUpdateIPFromListServer()
	{
		while(true)
		{
			m_lrUpdateIPFlag.lock();
			boolean bComplete =m_bIPUpdateThreadComplete;
			m_lrUpdateIPFlag.unlock();

			if(!bComplete)
			{
				if(!ThreadEx.Sleep(20))
					break;
			}
			else
			{
				break;
			}
		}
	}

	private boolean		m_bInitialized;				//	是否已完成初始化
	private AN			m_an						= new AN();		//	AbstractNetwork
	private int			m_nDefaultMsgBufferSize		= 256;			// 默认消息缓存大小
	private long        m_lTimeoutTime				= 10000;
	private boolean 	m_bIPUpdateThreadComplete;

	private ReentrantLock m_lrUpdateIPFlag = new ReentrantLock();
}
