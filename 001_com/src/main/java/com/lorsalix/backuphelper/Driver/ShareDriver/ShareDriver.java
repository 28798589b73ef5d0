/*
 * Keeps the backup and restore choices that several modules read and write during a session, and a
 * synchronized key-to-object map for passing data between them. initialize() fills the selected
 * machine name with the device model plus "$" plus an MD5 of the IMEI and WLAN MAC, and the
 * display name with the model alone. release() only clears the initialized flag, so the stored
 * choices and shared data survive it. Most fields are plain unguarded fields. The work state sits
 * in an AtomicInteger and every shared-data access locks the map itself.
 */
package com.lorsalix.backuphelper.Driver.ShareDriver;

import android.os.Build;

import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

/****************************************************************************************************
 * 为不同模块提供共享数据
 ****************************************************************************************************/
public class ShareDriver extends DriverBase
{
    // 请求状态码
    public static final int ACT_REQUEST_SIGNIN          = 0x11110005;   // 登陆
    public static final int ACT_REQUEST_GESTUREPWD      = 0x11110006;   // 手势密码

    // 结果代码
    public static final int ACT_RESULT_BACKUP           = 0x10110001;
    public static final int ACT_RESULT_RESTORE          = 0x10110002;
    public static final int ACT_RESULT_DEVICECOPY       = 0x10110003;
    public static final int ACT_RESULT_BROWSE           = 0x10110004;   // 浏览文件
    public static final int ACT_RESULT_DEVICECOPY_SENDER= 0x10110005;   // 无线设备拷贝-发送端
    public static final int ACT_RESULT_DEVICECOPY_RECV  = 0x10110006;   // 无线设备拷贝-接收端

    // 键值
    public static final String KEY_CHECKGESPWD          = "checkGespwd";


    // 备份恢复的工作状态
    private Common.CORE_LOGIC_WORK_STATE        m_BRWorkState           = Common.CORE_LOGIC_WORK_STATE.INVALID;

    // 工作状态
    private AtomicInteger                       m_anWorkState           = new AtomicInteger(0);

    // 备份\恢复的方式
    private Common.BAK_METHOD                   m_BRBakMethod           = Common.BAK_METHOD.INVALID;
    /**
     * Restore mode stays MERGE_LOCALRESERVE until setBRRestoreMode replaces it.
     */
    private Common.RESTORE_MODE                 m_BRRestoreMode         = Common.RESTORE_MODE.MERGE_LOCALRESERVE;

    // 当前选择的机器名称(来源+唯一ID)字符串和显示名称，ID由IMEI和WIFIMAC计算出
    private String                              m_strBRMachineName      = null;
    private String                              m_strBRMachineDispalyName  = null;
    /**
     * When non-null, getBRSelectMachineID returns this value as is instead of computing a digest.
     */
    private String                              m_strBRMachineID        = null;

    // 当前选定的SnapshotID
    private int                                 m_nBRSelectSnapshot     = -1;
    // 是否选取解包后的文件列表
    private boolean                             m_bSelectUnpackedFileList = false;

    // 当前选定的编辑类型
    private int                                 m_nBRFilter             = Common.BAK_TYPE.MASK_ALL;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 无线设备拷贝
    //////////////////////////////////////////////////////////////////////////////////////////////

    // 无线拷贝的服务模式，True，服务器模式；False，客户端模式
    private boolean                             m_bBRDeviceCopyModeServer;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 是否需要选择机器
    //////////////////////////////////////////////////////////////////////////////////////////////
    private boolean                             m_bBRNeedSeleteMachine  = true;
    /**
     * Only read through getBRNeedReduceLevel; this class itself leaves it at false.
     */
    private boolean                             m_bBRNeedReduceLevel    = false;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 初始化变量
    //////////////////////////////////////////////////////////////////////////////////////////////
    private boolean                             m_bInitialized;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 为各个模块提供用于传递的数据
    //////////////////////////////////////////////////////////////////////////////////////////////
    private TreeMapEx<String, Object>           m_mapShareData          = new TreeMapEx<>();

    // 默认机器名
    public String                      m_strDefaultMachineName = "Default";

    /**
     * Fields hold their declared defaults until initialize() runs.
     */
    public ShareDriver(LogicControlCenter lcc)
    {
        super(lcc);
    }

    @Override
    public boolean initialize()
    {
        boolean bOK = true;

        do
        {
            // A second initialize() returns false and leaves all fields as they are.
            if(isInitialized())
            {
                bOK = false;
                break;
            }

            // 初始化当前机器名
            m_strBRMachineName = getCurrentMachineUniqueName();

            // 初始化当前机器显示名
            m_strBRMachineDispalyName = Build.MODEL;

            // The machine name set just above overwrites anything an earlier setBRSelectMachine
            // call stored.
            m_bInitialized = true;
        }while(false);

        return bOK;
    }

    @Override
    public boolean release()
    {
        boolean bOK = false;

        do
        {
            if(isInitialized() == false)
                break;

            // Only the flag is reset; machine names, selections and m_mapShareData keep their
            // values.
            m_bInitialized = false;
            bOK = true;
        }while(false);

        return bOK;
    }

    @Override
    public boolean isInitialized()
    {
        return m_bInitialized;
    }

    public void setBRWorkState(Common.CORE_LOGIC_WORK_STATE s)
    {
        m_BRWorkState = s;
    }

    public Common.CORE_LOGIC_WORK_STATE getBRWorkState()
    {
        return m_BRWorkState;
    }

    public void setWorkState(Common.WORK_STATE s)
    {
        // The enum is stored as its integer form, so a thread reading through getWorkState sees
        // the latest value written by another thread; fromInteger maps it back.
        m_anWorkState.set(s.toInteger());
    }

    public Common.WORK_STATE getWorkState()
    {
        return Common.WORK_STATE.fromInteger(m_anWorkState.get());
    }

    public void setBRMethod(Common.BAK_METHOD bakMethod)
    {
        m_BRBakMethod = bakMethod;
    }

    public Common.BAK_METHOD getBRMethod()
    {
        return m_BRBakMethod;
    }

    public void setBRRestoreMode(Common.RESTORE_MODE rm)
    {
        m_BRRestoreMode = rm;
    }

    public Common.RESTORE_MODE getBRRestoreMode()
    {
        return m_BRRestoreMode;
    }

    public void setBRSelectMachine(String strMachineName)
    {
        // Replaces the model-and-digest name that initialize() computed for this device.
        m_strBRMachineName = strMachineName;
    }

    public String getBRSelectMachine()
    {
        return m_strBRMachineName;
    }

    public String getBRMachineDisplayName()
    {
        return m_strBRMachineDispalyName;
    }

    public String getBRSelectMachineID()
    {
        String strAlgro = null;

        // While m_strBRMachineID is null, a fresh MD5 is computed on each call, so repeated calls
        // do repeated work.
        if(m_strBRMachineID == null)
        {
            AlgoMD5 algo = new AlgoMD5();
            algo.reset();

            try
            {
                // 由IMEI和WIFIMAC的MD5生成
                String strIMEI = Util.getIMEI(getLCC().GetContext());
                // A missing identifier is treated as an empty string so hashing still proceeds
                // with the other one.
                if(strIMEI == null)
                    strIMEI = "";
                byte[] btIMEI = strIMEI.getBytes("UTF-16");

                String strWIFIMac = Util.getWLanMac(getLCC().GetContext());
                if(strWIFIMac == null)
                    strWIFIMac = "";
                byte[] btWIFIMac = strWIFIMac.getBytes("UTF-16");

                // IMEI bytes are fed before the MAC bytes; swapping the order would change the
                // digest and so the machine name built from it.
                algo.update(btIMEI, 0, btIMEI.length);
                algo.update(btWIFIMac, 0, btWIFIMac.length);
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-16 is a charset every Java platform must support, so this branch is not
                // expected to run; if it did, the digest would cover only the bytes fed before the
                // failure.
                Lg.e(e);
            }

            strAlgro = algo.toString();
        }
        else
            strAlgro = m_strBRMachineID;

        return strAlgro;
    }

    // 当前机器唯一名称
    public String getCurrentMachineUniqueName()
    {
        // For a model "Pixel 5" the result is "Pixel 5$" followed by the digest text, and each
        // call recomputes that digest.
        return Build.MODEL + "$" + getBRSelectMachineID();
    }

    public void setBRSelectSnapshot(int snapshotID)
    {
        m_nBRSelectSnapshot = snapshotID;
    }

    public int getBRSelectSnapshot()
    {
        return m_nBRSelectSnapshot;
    }

    public void setSelectUnpackedFileList(boolean bSelected)
    {
        m_bSelectUnpackedFileList = bSelected;
    }

    public boolean getSelectUnpackedFileList()
    {
        return m_bSelectUnpackedFileList;
    }

    public void setBRFilter(int nFilter)
    {
        m_nBRFilter = nFilter;
    }

    public int getBRFilter()
    {
        return m_nBRFilter;
    }

    public void setBRDeviceCopyModeServer(boolean bServer)
    {
        m_bBRDeviceCopyModeServer = bServer;
    }

    public boolean getBRDeviceCopyModeServer()
    {
        return m_bBRDeviceCopyModeServer;
    }

    /**************************************************************************************************
     * 是否需要选择机器，默认True，如果不想需要选择机器则可以将该值设为False，
     * 并使用getDefaultMachineName()获取默认的机器名称
     **************************************************************************************************/
    public void setBRNeedSelectMachine(boolean bNeed)
    {
        m_bBRNeedSeleteMachine = bNeed;
    }

    public boolean getBRNeedSelectMachine()
    {
        return m_bBRNeedSeleteMachine;
    }

    /**************************************************************************************************
     * 是否需要降低一档恢复
     **************************************************************************************************/
    public boolean getBRNeedReduceLevel()
    {
        return m_bBRNeedReduceLevel;
    }

    /**************************************************************************************************
     * 获取默认机器名称
     **************************************************************************************************/
    public String getDefaultMachineName()
    {
        return m_strDefaultMachineName;
    }

    /**************************************************************************************************
     * 存入共享数据
     **************************************************************************************************/
    public void putShareData(String strKey, Object value)
    {
        synchronized(m_mapShareData)
        {
            // Putting an existing key replaces its earlier value.
            m_mapShareData.put(strKey, value);
        }
    }

    /**************************************************************************************************
     * 获取共享数据
     **************************************************************************************************/
    public Object getShareData(String strKey)
    {
        synchronized(m_mapShareData)
        {
            return m_mapShareData.get(strKey);
        }
    }

    /**************************************************************************************************
     * 获取共享数据，并清除该条数据
     **************************************************************************************************/
    public Object popShareData(String strKey)
    {
        synchronized(m_mapShareData)
        {
            // Reading and removing under one lock means two modules popping the same key cannot
            // both receive the object.
            Object obj = m_mapShareData.get(strKey);
            m_mapShareData.remove(strKey);
            return obj;
        }
    }

    /***************************************************************************************************
     * 获取文件操作根目录
     ***************************************************************************************************/
    public String getRootPath(Common.BAK_METHOD bm)
    {
        // Stays null for any method value that no case below matches; a null bm throws
        // NullPointerException at the switch.
        String strRootPath = null;

        do
        {
            switch(bm)
            {
                case CLOUD:
                    // Cloud paths depend on the account currently stored in the user preferences,
                    // so they change when the account changes.
                    strRootPath = Util.getUserCloudRoot(getLCC().getUserSharedPerfs().getAccount());
                    break;
                case LOCAL:
                case PHONE:
                    strRootPath = Common.PFS_LOCAL_METHOD_PATH;
                    break;
                case PC:
                case SERVER:
                    // PC and SERVER methods use a relative root rather than a local storage path.
                    strRootPath = "./";
                    break;
            }
        } while(false);

        return strRootPath;
    }

    public synchronized void removeShareData(String strKey)
    {
        // The lock on the map is what excludes the other share-data methods, which lock only the
        // map and not this instance.
        synchronized(m_mapShareData)
        {
            m_mapShareData.remove(strKey);
        }
    }

}
