/*
 * Progress report for backup, restore and device-copy work: current and total amounts, a step, a
 * backup type and, for the UI, an item name and a state. PROGRESS_TIPS ties each step or state to
 * an Android string resource, and GetTipsForUI joins the type label, item name and state label
 * into one line through Resources. Clone copies the six public fields.
 */
package com.lorsalix.backuphelper.Common.BackupInfo;

import android.content.res.Resources;

import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.R;

public class ProgressParam
{
    /**
     * Each constant holds the string resource id shown for it; INVALID and COUNT hold 0 instead of
     * a real id, and GetTipsForUI skips INVALID before looking text up.
     */
    public enum PROGRESS_TIPS
    {
        INVALID(0),                             // 无效
        STEP_EXPORT(R.string.pgr_tips_export),                   // 正在导出
        STEP_EXPORT_FAIL(R.string.pgr_tips_export_fail),            // 导出文件失败
        STEP_IMPORT(R.string.pgr_tips_import),                   // 正在恢复
        STEP_UPLOAD(R.string.pgr_tips_upload),                   // 正在上传
        STEP_DELETE_REMOTE(R.string.pgr_tips_delete_remote),             // 正在删除远程文件
        STEP_ENUM_FILE(R.string.pgr_tips_enum_file),                 // 正在枚举文件信息
        STEP_CHECK_MD5(R.string.pgr_tips_check_md5),                 // 正在校验MD5
        STEP_DELETE_LOCAL(R.string.pgr_tips_delete_local),              // 正在删除本地文件
        STEP_DOWNLOAD(R.string.pgr_tips_download),                 // 正在下载
        STEP_ENDING(R.string.pgr_tips_ending),                   // 正在结束任务
        STEP_PREPARE(R.string.pgr_tips_prepare),                  // 准备关联服务
        STEP_DC_SEARCH_BEGIN(R.string.notify_copydevice_searchbegin),           // 搜索数据源设备
        STEP_DC_SEARCH_FAIL(R.string.notify_copydevice_searchfailed),                // 搜索源设备失败
        STEP_DC_SERVICE_BEGIN(R.string.notify_copydevice_servicebegin),           // 设备正在相互关联服务
        STEP_DC_SERVICE_FAIL(R.string.notify_copydevice_servicefailed),                // 设备相互关联失败
        STEP_DC_SERVICE_FAIL_NO_IP(R.string.notify_copydevice_servicefailed_noip),                // 设备相互关联失败(没连接wifi)
        STEP_DC_DOWNLOAD_MENU_BEGIN(R.string.notify_copydevice_download_menu_begin),        // 数据拷贝：下载目录开始
        STEP_DC_DOWNLOAD_MENU_FAIL(R.string.notify_copydevice_download_menu_fail),        // 数据拷贝：下载目录失败
        STEP_DC_STORAGE_HAVE_NO_ENOUGH_SPACE(R.string.notify_copydevice_have_no_enough_space),
        STEP_DC_CLONE_BEGIN(R.string.notify_devicecopy_begin),            // 正在进行数据拷贝
        STEP_DC_CLONE_END(R.string.notify_copydevice_end),                // 数据拷贝完成
        STEP_DC_CLONE_FAIL(R.string.notify_devicecopy_failed),                // 数据拷贝失败
        STEP_DC_SERVER_EXCPTION(R.string.notify_copydevice_serveexception),            // 内部服务出错导致数据拷贝失败
        STEP_DC_INTERRUPT(R.string.notify_devicecopy_interrupt),                // 用户人为中断数据拷贝
        STEP_DC_LOST_NETWORK(R.string.notify_copydevice_networklost),//网络中断找不到另一台手机了
        STATE_CLOSE_FILE(R.string.pgr_tips_close_file),                // 正在等待文件关闭
        STATE_OPEN_FILE(R.string.pgr_tips_open_file),                 // 正在等待打开文件
        STATE_CALC_MD5(R.string.pgr_tips_calc_md5),                  // 正在计算MD5值
        STATE_COLLECTING(R.string.pgr_tips_collecting),                // 正在收集文件信息
        STATE_GEN_THUMB(R.string.pgr_tips_gen_thumb),                 // 正在等待生成缩略图
        STATE_ANALYSE(R.string.pgr_tips_analyse),                   // 正在分析文件
        STATE_TRANS(R.string.pgr_tips_trans),                     // 正在传输数据
        COUNT(0);

        private int m_nResID;

        PROGRESS_TIPS(int nResID)
        {
            m_nResID = nResID;
        }

        /**
         * Returns the id passed to Resources.getString.
         */
        public int GetResID(){ return m_nResID; }
    }

    /**
     * Neither amount is range-checked here; Clone copies both as they are.
     */
    public long lCurrentProgress;
    public long lTotalProgress;

    /**
     * eStep is copied by Clone but not read by GetTipsForUI.
     */
    public PROGRESS_TIPS     eStep;
    public Common.BAK_TYPE   eBakType;

    // 以下是供UI特殊使用的
    public String           strItemName;
    public PROGRESS_TIPS     eState;

    /**
     * strItemName starts null and both progress amounts start at 0.
     */
    public ProgressParam()
    {
        eStep           = PROGRESS_TIPS.INVALID;
        eBakType        = Common.BAK_TYPE.INVALID;
        eState          = PROGRESS_TIPS.INVALID;
    }

    /**
     * Strings and enum constants are immutable, so sharing them keeps the copy independent of
     * later changes to this object.
     */
    public ProgressParam Clone()
    {
        ProgressParam temp = new ProgressParam();

        temp.lCurrentProgress   = lCurrentProgress;
        temp.lTotalProgress     = lTotalProgress;
        temp.eStep              = eStep;
        temp.eBakType           = eBakType;
        temp.strItemName        = strItemName;
        temp.eState             = eState;

        return temp;
    }

    /**
     * Label ids indexed by BAK_TYPE.toInteger()-1, so the type whose integer is 1 maps to element
     * 0 (contact, per its comment) and 15 to element 14 (desktop). The order must match BAK_TYPE's
     * numbering; inserting or reordering an entry shifts every later label. Being an instance
     * field, it is built for each ProgressParam.
     */
    private final int[] BAK_TYPE_STRING_ID_LIST =
            {
                    R.string.browse_contact,          // CONTACT
                    R.string.browse_historycall,      // HISTORY_CALL
                    R.string.browse_sms,              // SMS
                    R.string.browse_bluetooth,        // BLUETOOTH
                    R.string.browse_wifi,             // WIFI
                    R.string.browse_hotpot,           // HOTPOT
                    R.string.browse_ringtone,         // RINGTONE
                    R.string.browse_memo,             // MEMO
                    R.string.browse_voice_memo,       // VOICE_MEMO
                    R.string.browse_music,            // MUSIC
                    R.string.browse_picture,          // PICTURE
                    R.string.browse_video,            // VIDEO
                    R.string.browse_wallpaper,        // WALLPAPER
                    R.string.browse_app,              // APP
                    R.string.browse_desktop           // DESKTOP
            };

    /**
     * Joins up to three parts with ':' and adds the separator only when text precedes it. Example:
     * PICTURE, item "a.jpg", STATE_TRANS gives picture label + ":a.jpg:" + transfer label; with
     * type INVALID and no item, only the state label; with nothing set, an empty string.
     */
    public String GetTipsForUI(Resources r)
    {
        String strTips = "";

        if (eBakType != Common.BAK_TYPE.INVALID)
            strTips = r.getString(BAK_TYPE_STRING_ID_LIST[eBakType.toInteger()-1]);

        if (!AlgoString.isEmpty(strItemName))
        {
            if (strTips.length() != 0)
                strTips += ":";

            strTips += strItemName;
        }

        if (eState != PROGRESS_TIPS.INVALID)
        {
            if (strTips.length() != 0)
                strTips += ":";

            strTips += r.getString(eState.GetResID());
        }

        return strTips;
    }
};
