package com.lorsalix.backuphelper.Driver.TrackDriver;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Xml;

import com.lorsalix.backuphelper.Act.FunctionAct.SearchPhoneAct.SearchPhoneLockScreenAct;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.NetworkDriver.NetworkDriver;
import com.lorsalix.backuphelper.Driver.TimeDriver.TimeDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * 手机追踪: 开启后定时把本机的信息(位置、IP、号码)和在线状态写入账号服务器的键值存储，
 * 并执行其它设备通过键值存储发来的命令(响铃、锁屏、擦除)，把结果写回
 */
public class TrackDriver extends DriverBase
{
    public static final String  TRACE_UPDATE_ALL            = "All";
    public static final String  TRACE_UPDATE_IPV4           = "IPv4";
    public static final String  TRACE_UPDATE_LOCATION       = "Location";
    public static final String  TRACE_UPDATE_PHONENUMBER    = "PhoneNumber";

    // 命令类型，与寻回手机界面发出的一致
    public static final String  COMMAND_ALARM               = "Alarm";
    public static final String  COMMAND_LOCK                = "Lock";
    public static final String  COMMAND_DESTROY             = "Destroy";

    public static final String  COMMAND_RESULT_SUCCESS      = "Success";
    public static final String  COMMAND_RESULT_FAIL         = "Fail";

    private static final String COMMAND_SPLIT_FLAG          = ";";

    // 追踪线程的周期，在线标记在60秒内有效
    private static final long   TRACK_INTERVAL              = 10 * 1000;
    // 每隔多少个周期更新一次位置
    private static final int    LOCATION_UPDATE_ROUND       = 6;

    /**
     * 设备信息，以XML存入键值存储
     */
    public static class MachineDesc
    {
        public String mMachineId                    = "";
        public String mMachineName                  = "";
        public String mIPv4                         = "";
        public String mIPLastUpdateTime             = "";
        public String mLongitude                    = "0.0";
        public String mLatitude                     = "0.0";
        public String mAltitude                     = "0.0";
        public String mLocationLastUpdateTime       = "";
        public String mPhoneNumber                  = "";
        public String mPhoneNumberLastUpdateTime    = "";

        public void copyFrom(MachineDesc desc)
        {
            mMachineId                  = desc.mMachineId;
            mMachineName                = desc.mMachineName;
            mIPv4                       = desc.mIPv4;
            mIPLastUpdateTime           = desc.mIPLastUpdateTime;
            mLongitude                  = desc.mLongitude;
            mLatitude                   = desc.mLatitude;
            mAltitude                   = desc.mAltitude;
            mLocationLastUpdateTime     = desc.mLocationLastUpdateTime;
            mPhoneNumber                = desc.mPhoneNumber;
            mPhoneNumberLastUpdateTime  = desc.mPhoneNumberLastUpdateTime;
        }

        public String toXML()
        {
            StringWriter writer = new StringWriter();
            try
            {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(writer);
                serializer.startTag(null, "M");
                serializer.attribute(null, "id",  mMachineId);
                serializer.attribute(null, "n",   mMachineName);
                serializer.attribute(null, "ip",  mIPv4);
                serializer.attribute(null, "ipt", mIPLastUpdateTime);
                serializer.attribute(null, "lon", mLongitude);
                serializer.attribute(null, "lat", mLatitude);
                serializer.attribute(null, "alt", mAltitude);
                serializer.attribute(null, "lt",  mLocationLastUpdateTime);
                serializer.attribute(null, "pn",  mPhoneNumber);
                serializer.attribute(null, "pnt", mPhoneNumberLastUpdateTime);
                serializer.endTag(null, "M");
                serializer.endDocument();
            }
            catch (Exception e)
            {
                Lg.e(e);
            }
            return writer.toString();
        }

        public void fromXML(String strXML)
        {
            if (strXML == null)
                return;

            try
            {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(new StringReader(strXML));
                for (int nEvent = parser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = parser.next())
                {
                    if (nEvent != XmlPullParser.START_TAG || !"M".equals(parser.getName()))
                        continue;

                    mMachineId                  = GetAttr(parser, "id");
                    mMachineName                = GetAttr(parser, "n");
                    mIPv4                       = GetAttr(parser, "ip");
                    mIPLastUpdateTime           = GetAttr(parser, "ipt");
                    mLongitude                  = GetAttr(parser, "lon");
                    mLatitude                   = GetAttr(parser, "lat");
                    mAltitude                   = GetAttr(parser, "alt");
                    mLocationLastUpdateTime     = GetAttr(parser, "lt");
                    mPhoneNumber                = GetAttr(parser, "pn");
                    mPhoneNumberLastUpdateTime  = GetAttr(parser, "pnt");
                }
            }
            catch (Exception e)
            {
                Lg.e(e);
            }
        }

        private static String GetAttr(XmlPullParser parser, String strName)
        {
            String strValue = parser.getAttributeValue(null, strName);
            return strValue == null ? "" : strValue;
        }
    }

    /**
     * 发给某台设备的命令: 序号;目标设备ID的MD5;命令UUID;类型;发出时间;附加内容
     */
    public static class Command
    {
        public int    mIndex        = 0;
        public String mMachineMD5   = "";
        public String mUUID         = "";
        public String mType         = "";
        public String mTime         = "";
        public String mAddition     = "";

        public static String getCommandString(int nIndex, String strMachineMD5, String strType, String strAddition)
        {
            AlgoUUID uuid = new AlgoUUID();
            uuid.generate();
            return nIndex + COMMAND_SPLIT_FLAG + strMachineMD5 + COMMAND_SPLIT_FLAG + uuid.toString() + COMMAND_SPLIT_FLAG
                    + strType + COMMAND_SPLIT_FLAG + GetCurrentTime() + COMMAND_SPLIT_FLAG + (strAddition == null ? "" : strAddition);
        }

        public void fromString(String strCommand)
        {
            if (strCommand == null)
                return;

            // 附加内容在最后，其中可以含有分隔符
            String[] arrField = strCommand.split(COMMAND_SPLIT_FLAG, 6);
            if (arrField.length != 6)
                return;

            try
            {
                mIndex = Integer.parseInt(arrField[0]);
            }
            catch (NumberFormatException e)
            {
                Lg.e(e);
            }
            mMachineMD5 = arrField[1];
            mUUID       = arrField[2];
            mType       = arrField[3];
            mTime       = arrField[4];
            mAddition   = arrField[5];
        }
    }

    /**
     * 命令的执行结果: 序号;设备ID的MD5;命令UUID;命令类型;命令发出时间;结果;附加内容
     */
    public static class CommandResult
    {
        public int    mIndex        = 0;
        public String mMachineMD5   = "";
        public String mCmdUUID      = "";
        public String mCmdType      = "";
        public String mCmdTime      = "";
        public String mResult       = "";
        public String mAddition     = "";

        public static String getCommandResultString(int nIndex, String strMachineMD5, String strCmdUUID, String strCmdType,
                                                    String strCmdTime, String strResult, String strAddition)
        {
            return nIndex + COMMAND_SPLIT_FLAG + strMachineMD5 + COMMAND_SPLIT_FLAG + strCmdUUID + COMMAND_SPLIT_FLAG
                    + strCmdType + COMMAND_SPLIT_FLAG + strCmdTime + COMMAND_SPLIT_FLAG + strResult + COMMAND_SPLIT_FLAG
                    + (strAddition == null ? "" : strAddition);
        }

        public void fromString(String strResult)
        {
            if (strResult == null)
                return;

            String[] arrField = strResult.split(COMMAND_SPLIT_FLAG, 7);
            if (arrField.length != 7)
                return;

            try
            {
                mIndex = Integer.parseInt(arrField[0]);
            }
            catch (NumberFormatException e)
            {
                Lg.e(e);
            }
            mMachineMD5 = arrField[1];
            mCmdUUID    = arrField[2];
            mCmdType    = arrField[3];
            mCmdTime    = arrField[4];
            mResult     = arrField[5];
            mAddition   = arrField[6];
        }
    }

    private boolean             m_bInitialized      = false;
    private TrackThread         m_thdTrack          = null;
    private LocationListener    m_LocationListener  = null;
    private Location            m_Location          = null;
    private boolean             m_bLockedNotReported= false;

    public TrackDriver(LogicControlCenter lcc)
    {
        super(lcc);
    }

    @Override
    public boolean initialize()
    {
        if (m_bInitialized)
            return false;

        if (isTrackEnabled())
        {
            startLocatingService();
            StartTrackThread();
        }

        m_bInitialized = true;
        return true;
    }

    @Override
    public boolean release()
    {
        if (!m_bInitialized)
            return false;

        StopTrackThread();
        stopLocatingService();

        m_bInitialized = false;
        return true;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 开关

    public boolean isTrackEnabled()
    {
        return getLCC().getUserSharedPerfs().isTrackEnabled();
    }

    public void setTrackEnabled(boolean bEnable)
    {
        getLCC().getUserSharedPerfs().setTrackEnable(bEnable);

        if (bEnable)
        {
            if (!isLocatingServiceRunning())
                startLocatingService();
            StartTrackThread();
        }
        else
        {
            StopTrackThread();
            stopLocatingService();
        }
    }

    private synchronized void StartTrackThread()
    {
        if (m_thdTrack != null)
            return;

        m_thdTrack = new TrackThread("TrackThread");
        m_thdTrack.start();
    }

    private void StopTrackThread()
    {
        TrackThread thd;
        synchronized (this)
        {
            thd = m_thdTrack;
            m_thdTrack = null;
        }

        if (thd != null)
        {
            thd.stopThd();
            thd.interrupt();
            thd.Join();
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 定位

    public synchronized boolean isLocatingServiceRunning()
    {
        return m_LocationListener != null;
    }

    public synchronized void startLocatingService()
    {
        if (m_LocationListener != null)
            return;

        LocationManager lm = (LocationManager)getLCC().GetContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return;

        m_LocationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                synchronized (TrackDriver.this)
                {
                    m_Location = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        for (String strProvider : lm.getProviders(true))
        {
            try
            {
                lm.requestLocationUpdates(strProvider, TRACK_INTERVAL, 0, m_LocationListener, Looper.getMainLooper());
            }
            catch (SecurityException e)
            {
                Lg.e(e);
            }
        }
    }

    public synchronized void stopLocatingService()
    {
        if (m_LocationListener == null)
            return;

        LocationManager lm = (LocationManager)getLCC().GetContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null)
            lm.removeUpdates(m_LocationListener);
        m_LocationListener = null;
    }

    /**
     * 本机位置: 经度、纬度、海拔；未知时为 "0.0"
     */
    public String[] getLocation()
    {
        Location location;
        synchronized (this)
        {
            location = m_Location;
        }

        if (location == null)
        {
            LocationManager lm = (LocationManager)getLCC().GetContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null)
            {
                for (String strProvider : lm.getProviders(true))
                {
                    try
                    {
                        Location temp = lm.getLastKnownLocation(strProvider);
                        if (temp != null && (location == null || temp.getTime() > location.getTime()))
                            location = temp;
                    }
                    catch (SecurityException e)
                    {
                        Lg.e(e);
                    }
                }
            }
        }

        if (location == null)
            return new String[] { "0.0", "0.0", "0.0" };

        return new String[] { String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), String.valueOf(location.getAltitude()) };
    }

    /**
     * 经纬度对应的地址，取不到时为空串
     */
    public String reverseGeoCoding(String strLongitude, String strLatitude)
    {
        try
        {
            Geocoder geocoder = new Geocoder(getLCC().GetContext(), Locale.getDefault());
            List<Address> listAddress = geocoder.getFromLocation(Double.parseDouble(strLatitude), Double.parseDouble(strLongitude), 1);
            if (listAddress != null && !listAddress.isEmpty())
            {
                Address address = listAddress.get(0);
                StringBuilder sb = new StringBuilder();
                for (int n = 0; n <= address.getMaxAddressLineIndex(); n++)
                    sb.append(address.getAddressLine(n));
                return sb.toString();
            }
        }
        catch (Exception e)
        {
            Lg.e(e);
        }
        return "";
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 本机信息

    public String getMachineId()
    {
        String strId = Settings.Secure.getString(getLCC().GetContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return strId == null ? "" : strId;
    }

    public String getMachineName()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * 设备ID的MD5，与寻回手机界面发送命令时计算的一致
     */
    public String getMachineIdMD5(String strMachineId)
    {
        AlgoMD5 md5 = new AlgoMD5();
        byte[] tmp = strMachineId.getBytes();
        md5.update(tmp, 0, tmp.length);
        return md5.toString();
    }

    public String getLocalMachineIdMD5()
    {
        return getMachineIdMD5(getMachineId());
    }

    public String getIPv4()
    {
        int[] arrIP = Util.GetIP();
        if (arrIP == null)
            return "";
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", arrIP[0], arrIP[1], arrIP[2], arrIP[3]);
    }

    public String getLocalPhoneNumber()
    {
        try
        {
            TelephonyManager tm = (TelephonyManager)getLCC().GetContext().getSystemService(Context.TELEPHONY_SERVICE);
            String strNumber = tm == null ? null : tm.getLine1Number();
            return strNumber == null ? "" : strNumber;
        }
        catch (SecurityException e)
        {
            Lg.e(e);
        }
        return "";
    }

    /**
     * 当前时间(毫秒)，优先取云端时间
     */
    public String getCloudTimeString()
    {
        return GetCurrentTime();
    }

    private static String GetCurrentTime()
    {
        long lTime = TimeDriver.getCurrentTime(TimeDriver.METHOD.CLOUD, null);
        if (lTime == TimeDriver.TIME_INVALID)
            lTime = System.currentTimeMillis();
        return String.valueOf(lTime);
    }

    /**
     * 从某个时间(毫秒的字符串)到现在经过的时间的描述，例如 "5 分钟前"
     */
    public String getUpdateTimeElapse(String strTime)
    {
        try
        {
            long lTime = Long.parseLong(strTime);
            return DateUtils.getRelativeTimeSpanString(lTime, Long.parseLong(GetCurrentTime()), DateUtils.MINUTE_IN_MILLIS).toString();
        }
        catch (NumberFormatException e)
        {
            return "";
        }
    }

//------------------------------------------------------------------------------------------------------------------------------------------------------
// 命令

    /**
     * 锁住本机: 设置锁屏密码并锁屏(需要设备管理权限)，并显示锁屏信息界面
     * @return 是否锁住(没有设备管理权限时为 false，不报告为已锁)
     */
    public boolean lock(String strPassword)
    {
        Context context = getLCC().GetContext();
        DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean bLocked = true;
        try
        {
            if (strPassword != null && !strPassword.isEmpty())
                dpm.resetPassword(strPassword, 0);
            dpm.lockNow();
        }
        catch (SecurityException e)
        {
            Lg.e(e);
            bLocked = false;
        }

        Intent intent = new Intent(context, SearchPhoneLockScreenAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        synchronized (this)
        {
            if (bLocked)
                m_bLockedNotReported = true;
        }
        return bLocked;
    }

    private boolean Alarm()
    {
        Context context = getLCC().GetContext();
        AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (ringtone == null)
            return false;
        // 在调到最大音量的闹钟音频流上播放
        ringtone.setStreamType(AudioManager.STREAM_ALARM);
        ringtone.play();
        return true;
    }

    private boolean Destroy()
    {
        DevicePolicyManager dpm = (DevicePolicyManager)getLCC().GetContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        try
        {
            dpm.wipeData(0);
            return true;
        }
        catch (SecurityException e)
        {
            Lg.e(e);
        }
        return false;
    }

    /**
     * 执行一条命令，返回结果
     */
    private String ExecuteCommand(Command cmd)
    {
        boolean bSuccess = false;
        if (COMMAND_ALARM.equals(cmd.mType))
        {
            bSuccess = Alarm();
        }
        else if (COMMAND_LOCK.equals(cmd.mType))
        {
            // 附加内容为 密码|号码|留言，没有的部分为 "null"，当作空
            String[] arrAddition = cmd.mAddition.split("\\|", 3);
            for (int i = 0; i < arrAddition.length; i++)
                if ("null".equals(arrAddition[i]))
                    arrAddition[i] = "";
            UserSharedPrefs usp = getLCC().getUserSharedPerfs();
            if (arrAddition.length > 1)
                usp.setLockScreenPhoneNumber(arrAddition[1]);
            if (arrAddition.length > 2)
                usp.setLockScreenMessage(arrAddition[2]);
            bSuccess = lock(arrAddition[0]);
        }
        else if (COMMAND_DESTROY.equals(cmd.mType))
        {
            bSuccess = Destroy();
        }
        return bSuccess ? COMMAND_RESULT_SUCCESS : COMMAND_RESULT_FAIL;
    }

    /**
     * 执行发给本机、尚无结果的命令，并写回结果
     */
    private void HandleCommand(NetworkDriver nd, String strMachineMD5)
    {
        ArrayList<Command> listCommand = nd.enumControlCommand(strMachineMD5);
        if (listCommand == null)
            return;

        TreeSet<Integer> setDone = new TreeSet<Integer>();
        ArrayList<CommandResult> listResult = nd.enumControlCommandResult(strMachineMD5);
        if (listResult != null)
        {
            for (CommandResult temp : listResult)
                setDone.add(temp.mIndex);
        }

        for (Command cmd : listCommand)
        {
            if (setDone.contains(cmd.mIndex) || !strMachineMD5.equals(cmd.mMachineMD5))
                continue;

            String strResult = ExecuteCommand(cmd);
            nd.sendControlCommandResult(strMachineMD5, cmd.mIndex, cmd.mUUID, cmd.mType, cmd.mTime, strResult, null);
        }
    }

    /**
     * 追踪线程: 登录后定时更新本机信息与在线状态，并处理命令
     */
    private class TrackThread extends ThreadEx
    {
        private volatile boolean    m_bStop     = false;

        public TrackThread(String strName)
        {
            super(strName);
        }

        public void stopThd()
        {
            m_bStop = true;
        }

        @Override
        public void run()
        {
            super.run();

            int nRound = 0;
            while (!m_bStop)
            {
                if (getLCC().getUserSharedPerfs().getSignin())
                {
                    NetworkDriver   nd              = getLCC().GetNetworkDv();
                    String          strMachineMD5   = getLocalMachineIdMD5();

                    if (nRound == 0)
                        nd.updateMachineInfo(TRACE_UPDATE_ALL);
                    else if (nRound % LOCATION_UPDATE_ROUND == 0)
                        nd.updateMachineInfo(TRACE_UPDATE_LOCATION);
                    nRound++;

                    nd.updateOnlineStatus(strMachineMD5);

                    boolean bReportLocked;
                    synchronized (TrackDriver.this)
                    {
                        bReportLocked = m_bLockedNotReported;
                    }
                    if (bReportLocked && nd.updateLockedStatus(strMachineMD5, true))
                    {
                        synchronized (TrackDriver.this)
                        {
                            m_bLockedNotReported = false;
                        }
                    }

                    HandleCommand(nd, strMachineMD5);
                }

                if (!m_bStop && !ThreadEx.Sleep(TRACK_INTERVAL))
                    break;
            }
        }
    }
}
