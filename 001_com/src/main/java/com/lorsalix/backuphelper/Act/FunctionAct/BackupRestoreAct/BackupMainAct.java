package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.DialogInterface;
import android.view.KeyEvent;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;

public class BackupMainAct extends ActivityEx
{
    /**
     * Duration in milliseconds.
     */
    private static final int    DURATION_AN = 1000;

    int                 nCurrentFilter;
    boolean             m_bBrowsing;
    boolean             m_bIsCreateBKM;
    boolean             m_bIsInitEnv;
    ThreadEx            m_thdCurrent;

    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Reacts only on key release, so one back press runs exitDataThread once instead of on
            // both down and up.
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                exitDataThread();
            }

            // Returning false leaves the back key unconsumed, so the dialog still handles it in
            // its usual way after the thread is told to exit.
            return false;
        }
    };

    NotifyListenerCommon notifyListenerCommon = new NotifyListenerCommon(this);

    static class BakData
    {
        int                 nImageResource;
        Object              objDisplay;
        ArrayListEx<Object> childs  = new ArrayListEx<>();
    }

    static class DataChildContent extends DataChildCommon
    {
        boolean             bHasDetail;

        int                 nImageResource;
        int                 nTitleResource;
        int                 nType;
        Common.SingleInfo   infoSelectSummary;
        Common.SingleInfo   infoSrc;
    }

    static class DataPrepare
    {
        /**
         * Returns null for any type_contral value without a case here, so callers get no manager
         * for it.
         */
        public DataPrepareMrg obtion(TYPE_CONTRAL type_contral)
        {
            DataPrepareMrg dataPrepareMrg = null;
            switch (type_contral)
            {
                case CONTRAL_TYPE:
                    dataPrepareMrg = new DataPrepareMrgType();
                    break;
                case CONTRAL_METHOD:
                    dataPrepareMrg = new DataPrepareMrgMethod();
                    break;
                case CONTRAL_SNAPSHOT:
                    dataPrepareMrg = new DataPrepareMrgSnapshot();
                    break;
                case CONTRAL_DEVOCE_COPY:
                    dataPrepareMrg = new DataPrepareMrgDeviceCopy();
                    break;
                case CONTRAL_MACHINE:
                    dataPrepareMrg = new DataPrepareMrgMachine();
                    break;
            }
            return dataPrepareMrg;
        }
    }

    DataPrepare dataPrepare;

    /**
     * Indexed by type number 0..16, the same numbering fillContentData uses for nType; each value
     * becomes that child's bHasDetail.
     */
    private static boolean[] DETAIL = new boolean[17];
    static
    {
        DETAIL[0]  = false;
        DETAIL[1]  = true;
        DETAIL[2]  = true;
        DETAIL[3]  = true;
        DETAIL[4]  = false;
        DETAIL[5]  = false;
        DETAIL[6]  = false;
        DETAIL[7]  = false;
        DETAIL[8]  = false;
        DETAIL[9]  = false;
        DETAIL[10] = true;
        DETAIL[11] = true;
        DETAIL[12] = true;
        DETAIL[13] = false;
        DETAIL[14] = true;
        DETAIL[15] = false;
        DETAIL[16] = false;
    };

    static final int    ITEM_IVALIAD      = 0;
    static final int    ITEM_BAK_TYPE     = 1;
    static final int    ITEM_BAK_METHOD   = 2;
    static final int    ITEM_MECHINE      = 3;
    static final int    ITEM_SNAPSHOT     = 4;
    static final int    ITEM_DEVICE_COPY_ROLE   = 5;
    static final int    ITEM_CONTENT      = 6;
    static final int    ITEM_COUNT        = 7;

    public static final String KEY_SELECT       = "select";
    public static final String KEY_ALL_INFO     = "allInfo";

    /** Backup type masks, in the same order as CONTENT_TYPE_LIST */
    private static final long[] FILTER_LIST =
    {
            Common.BAK_TYPE.MASK[1],
            Common.BAK_TYPE.MASK[2],
            Common.BAK_TYPE.MASK[3],
            Common.BAK_TYPE.MASK[11],
            Common.BAK_TYPE.MASK[10],
            Common.BAK_TYPE.MASK[12],
            Common.BAK_TYPE.MASK[14],
            Common.BAK_TYPE.MASK[13],
            Common.BAK_TYPE.MASK[7],
            Common.BAK_TYPE.MASK[5]
    };

    /** 内容 */
    private static final int[] CONTENT_TYPE_LIST =
    {
            1,
            2,
            3,
            11,
            10,
            12,
            14,
            13,
            7,
            5
    };

    private static final int[] CONTENT_ITEM_LIST =
            {
                    R.string.browse_contact,
                    R.string.browse_historycall,
                    R.string.browse_sms,
                    R.string.browse_picture,
                    R.string.browse_music,
                    R.string.browse_video,
                    R.string.browse_app,
                    R.string.browse_wallpaper,
                    R.string.browse_ringtone,
                    R.string.browse_wifi
            };

    private static final int[] CONTENT_ITEM_IMAGE_LIST =
            {
                    R.mipmap.ic_filter_contact,
                    R.mipmap.ic_filter_historycall,
                    R.mipmap.ic_filter_sms,
                    R.mipmap.ic_filter_picture,
                    R.mipmap.ic_filter_music,
                    R.mipmap.ic_filter_video,
                    R.mipmap.ic_filter_app,
                    R.mipmap.ic_filter_wallpaper,
                    R.mipmap.ic_filter_ringtone,
                    R.mipmap.ic_filter_wifi,
            };

    /**
     * Chooses which item slots this screen shows; each ITEMS_* array below lists slots in display
     * order.
     */
    private int[] m_currentUI = ITEMS_BAK;
    /**
     * Both arrays are indexed by the ITEM_* constants, so ITEM_COUNT must stay one past the
     * highest of them.
     */
    Item[]   m_items     = new Item[ITEM_COUNT];
    BakData[]m_arrBakData= new BakData[ITEM_COUNT];

    static int[] ITEMS_BAK           = new int[]{ITEM_BAK_TYPE, ITEM_BAK_METHOD, ITEM_MECHINE, ITEM_CONTENT};
    static int[] ITEMS_RESTORE_BROWSER = new int[]{ITEM_BAK_TYPE, ITEM_BAK_METHOD, ITEM_MECHINE, ITEM_SNAPSHOT, ITEM_CONTENT};
    static int[] ITEMS_DEVICE_COPY_CLIENT  = new int[]{ITEM_BAK_TYPE, ITEM_DEVICE_COPY_ROLE};
    static int[] ITEMS_DEVICE_COPY_SERVER  = new int[]{ITEM_BAK_TYPE, ITEM_DEVICE_COPY_ROLE, ITEM_CONTENT};

    private static final int ACT_REQUESTCODE_CONTACT    = 0;
    private static final int ACT_REQUESTCODE_HISTORYCALL= 1;
    private static final int ACT_REQUESTCODE_SMS        = 2;
    private static final int ACT_REQUESTCODE_IMAGE      = 3;
    private static final int ACT_REQUESTCODE_MUSIC      = 4;
    private static final int ACT_REQUESTCODE_VIDEO      = 5;
    private static final int ACT_REQUESTCODE_APP        = 6;
    public static final int ACT_REQUEST_CODE_BAK        = 7;
    public static final int ACT_REQUEST_CODE_DEVICE_COPY= 8;
    public static final int ACT_REQUESTCODE_SCAN        = 9;
    public static final int ACT_REQUESTCODE_SETTING     = 10;
    public static final int ACT_REQUESTCODE_SINGIN      = 11;

    private boolean m_bIsInterrupt = false;
    /**
     * Stays INVALID until a scan reports SUCCEED or FAILED.
     */
    private RESULT_PCSACN retPc = RESULT_PCSACN.INVALID;   ///<设备是否与PC连接
    static enum RESULT_PCSACN{INVALID, SUCCEED, FAILED};

    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Appends one child per type index 0..16 to the content item, so arrBakData[ITEM_CONTENT] must
     * already exist; each call adds another 17 children.
     */
    public static void fillContentData(BakData[] arrBakData)
    {
        // The bound 16 matches the size of DETAIL; raising it without growing DETAIL throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i <= 16; ++i)
        {
            DataChildContent data = new DataChildContent();
            data.bHasDetail = DETAIL[i];
            data.nType = i;
            // Only indexes found in CONTENT_TYPE_LIST get an icon, a title and info objects; for
            // the rest (e.g. 0, 4, 6) those stay 0 or null, yet the child is still added.
            for(int j=0; j<CONTENT_TYPE_LIST.length; ++j)
            {
                if(i != CONTENT_TYPE_LIST[j])
                {
                    continue;
                }

                // j indexes FILTER_LIST, CONTENT_TYPE_LIST, CONTENT_ITEM_LIST and
                // CONTENT_ITEM_IMAGE_LIST in parallel, so all four must keep the same length and
                // order; for type 11, j is 3, giving the picture title and icon.
                data.nImageResource = CONTENT_ITEM_IMAGE_LIST[j];
                data.nTitleResource = CONTENT_ITEM_LIST[j];
                data.infoSelectSummary = new Common.SingleInfo<>();
                data.infoSrc = new Common.SingleInfo<>();
                break;
            }
            arrBakData[BackupMainAct.ITEM_CONTENT].childs.add(data);
        }
    }
}
