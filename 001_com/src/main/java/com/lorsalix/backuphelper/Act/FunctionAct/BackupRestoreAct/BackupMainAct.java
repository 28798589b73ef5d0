package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.AccountAct.AccountSigninAct;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingBackupRestoreAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.BackupSnapshotInfo;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserApp;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserContact;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserHistoryCall;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserImage;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserMusic;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserSMS;
import com.lorsalix.backuphelper.Common.Message.CLMBrowserVideo;
import com.lorsalix.backuphelper.Common.Message.CLMEnumMachine;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshot;
import com.lorsalix.backuphelper.Common.Message.CLMEnumSnapshotDetail;
import com.lorsalix.backuphelper.Common.Message.CLMEnumUserBakMgr;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.MachineShowName;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.MusicLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForSnapshot;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.Backup.Browser.Video.VideoLoaderForUnpackedFile;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.MusicCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.PictureCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.RingtoneCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.VideoCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Act.AVListAct;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVLoaderImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AppBrowser.Act.AppListAct;
import com.lorsalix.backuphelper.Midware.AppBrowser.App.AppDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.AppBrowserDesc;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppInterfaceImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Impl.AppLoaderForLocalImpl;
import com.lorsalix.backuphelper.Midware.AppBrowser.Loader.AppLoader;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.ContactBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.HistoryCallBroswerAct;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Act.SMSBroswerAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Act.ImageListAct;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Image.ImageDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.ImageBrowserDesc;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Impl.ImageLoaderImpl;
import com.lorsalix.backuphelper.Midware.ImageBrowser.Loader.ImageLoader;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWNoScrollListView;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWSwipeListViewInScorll;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWLLayoutClick;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayoutClick;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWSwipeviewLayoutInScroll;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The static nested classes below have no outer instance, so they reach this activity through
 * ConditionParam.act or their own act field, and through it dataPrepare, m_arrBakData, m_items,
 * nCurrentFilter and m_bIsInterrupt.
 */
public class BackupMainAct extends ActivityEx
{
    private static final int    DURATION_AN = 1000;

    /**
     * Bitmask of the content types currently ticked; the bit of a type is
     * Common.BAK_TYPE.MASK[type]. The all and none buttons, content row taps and browser results
     * change it, ContentGridAdaper reads it to draw rows, and the main button refuses to start
     * backup, restore or device copy while it is 0.
     */
    int                 nCurrentFilter;
    /**
     * True from the moment a content browser screen is started until ThreadRelease in
     * onActivityResult finishes. While it is true, taps on content rows do nothing, so only one
     * browser can be opened at a time.
     */
    boolean             m_bBrowsing;
    /**
     * Whether createBkMgr currently holds a user backup manager that releaseBkMgr still has to
     * delete. It stays true after a failed delete, so the next release tries again.
     */
    boolean             m_bIsCreateBKM;
    /**
     * Set by createBkMgr: true only when the manager was created and the machine list could be
     * read. The browser threads test it right after calling createBkMgr and, when it is false,
     * just hide the loading dialog and stop.
     */
    boolean             m_bIsInitEnv;
    /**
     * The worker thread that exitDataThread stops. The grid taps, the browser threads and
     * onActivityResult each replace it with the thread they start, so only the latest one can be
     * stopped from here.
     */
    ThreadEx            m_thdCurrent;

    /**
     * Attached to the cancelable loading dialogs. Releasing the back key stops the running data
     * thread; returning false leaves the key unconsumed, so the dialog still gets its normal back
     * handling after the stop.
     */
    private DialogInterface.OnKeyListener m_dialogKeyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Only the key release is handled, so one back press stops the thread once and not a
            // second time for the key press.
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
            {
                exitDataThread();
            }

            return false;
        }
    };

    /**
     * Error sink handed to every DataPrepareMrg that onCreate and the grid adapters run. Errors
     * reported to it reach the user through sendNotify, and are silenced while m_bIsInterrupt is
     * true.
     */
    NotifyListenerCommon notifyListenerCommon = new NotifyListenerCommon(this);

    /**
     * Data of one level: nImageResource is the header icon, objDisplay the child currently shown
     * as chosen (null when none), and childs the entries offered in that level's grid.
     */
    static class BakData
    {
        int                 nImageResource;
        Object              objDisplay;
        ArrayListEx         childs  = new ArrayListEx();
    }

    /**
     * Base of every grid child entry (DataChildType, DataChildMethod, DataChildMachine,
     * DataChildSnapshot, DataChildDeviceCopyRoles, DataChildContent); each kind adds its own
     * fields, and BakData.childs holds them under this one type.
     */
    static class DataChildCommon
    {
    }

    /**
     * One content type. nType equals its index in the content slot's childs, so childs.get(type)
     * finds it. Types outside CONTENT_TYPE_LIST keep zero resources and null SingleInfo objects,
     * and every caller tests the SingleInfo for null before use.
     */
    static class DataChildContent extends DataChildCommon
    {
        /**
         * Copied from DETAIL by fillContentData: true for the types whose row opens a browser in
         * which single items can be picked.
         */
        boolean             bHasDetail;

        int                 nImageResource;
        int                 nTitleResource;
        int                 nType;
        /**
         * What the user picked for this type. nCount above 0 with an empty listInfo means the
         * whole type is chosen, as set by the all buttons; a non-empty listInfo holds the picked
         * records (contacts, calls, SMS) or indexes into infoSrc (pictures, music, video, apps).
         */
        Common.SingleInfo   infoSelectSummary;
        /**
         * Everything available for this type, filled by DataPrepareMrgSnapshot or by
         * initDetailData when a browser opens. Its nCount is the total shown after the dash in a
         * content row.
         */
        Common.SingleInfo   infoSrc;
    }

    /**
     * Factory from a refresh level to the DataPrepareMrg that rebuilds that level and the levels
     * below it.
     */
    static class DataPrepare
    {
        /**
         * Returns a new object on each call; CONTRAL_INVALIAD matches no case and yields null.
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

    /**
     * Created at the start of onCreate; the DataPrepareMrg classes reach it through
     * ConditionParam.act to chain into the next level.
     */
    DataPrepare dataPrepare;

    /**
     * Indexed by content type 0 to 16 and copied into DataChildContent.bHasDetail by
     * fillContentData. It is true for 1, 2, 3, 10, 11, 12 and 14, exactly the types whose title
     * ContentGridAdaper maps to a browser screen.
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

    /**
     * Slot indexes into m_items and m_arrBakData, in cascade order. Slot 0 is never filled and
     * every loop skips it. The values equal the TYPE_CONTRAL values, the item types set in
     * onCreate and the cases of GridAdapterEx.obtain, so all four must change together.
     */
    static final int    ITEM_IVALIAD      = 0;
    static final int    ITEM_BAK_TYPE     = 1;
    static final int    ITEM_BAK_METHOD   = 2;
    static final int    ITEM_MECHINE      = 3;
    static final int    ITEM_SNAPSHOT     = 4;
    static final int    ITEM_DEVICE_COPY_ROLE   = 5;
    static final int    ITEM_CONTENT      = 6;
    /**
     * Length of m_items and m_arrBakData, one past the last slot; loops that use the literal 7
     * rely on this value.
     */
    static final int    ITEM_COUNT        = 7;

    /**
     * Same text as the literal suffixes the browser threads append to a browser class name when
     * they put the source list ("allInfo") or the pick list ("select") into the ShareDriver.
     */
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

    /**
     * Row titles, parallel to CONTENT_TYPE_LIST and FILTER_LIST: entry j belongs to type
     * CONTENT_TYPE_LIST[j]. ContentGridAdaper's tap handler switches on these ids to pick a
     * browser, so a change here must be matched there.
     */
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

    /**
     * Row icons, parallel to CONTENT_ITEM_LIST; position 3, for example, pairs type 11 with the
     * picture icon and the picture title.
     */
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
     * Slots currently displayed; updateUI redraws exactly these. It starts as ITEMS_BAK because
     * onCreate prepares the backup type first.
     */
    private int[] m_currentUI = ITEMS_BAK;
    /**
     * View wrappers per slot, filled in onCreate; index 0 stays null.
     */
    Item[]   m_items     = new Item[ITEM_COUNT];
    /**
     * Data per slot. Worker threads replace whole slots here when a refresh commits, and the UI
     * side reads them to draw, so code must never hold on to an old slot object expecting it to
     * change.
     */
    BakData[]m_arrBakData= new BakData[ITEM_COUNT];

    /**
     * Slots shown per mode. Backup has no snapshot level; restore and browse show it; the
     * device-copy receiver shows only type and role, the sender also content.
     */
    static int[] ITEMS_BAK           = new int[]{ITEM_BAK_TYPE, ITEM_BAK_METHOD, ITEM_MECHINE, ITEM_CONTENT};
    static int[] ITEMS_RESTORE_BROWSER = new int[]{ITEM_BAK_TYPE, ITEM_BAK_METHOD, ITEM_MECHINE, ITEM_SNAPSHOT, ITEM_CONTENT};
    static int[] ITEMS_DEVICE_COPY_CLIENT  = new int[]{ITEM_BAK_TYPE, ITEM_DEVICE_COPY_ROLE};
    static int[] ITEMS_DEVICE_COPY_SERVER  = new int[]{ITEM_BAK_TYPE, ITEM_DEVICE_COPY_ROLE, ITEM_CONTENT};

    /**
     * Request codes for startActivityForResult. onActivityResult maps 0 to 6 back to the content
     * type whose pick came back: contact 1, call history 2, SMS 3, image 11, music 10, video 12,
     * app 14.
     */
    private static final int ACT_REQUESTCODE_CONTACT    = 0;
    private static final int ACT_REQUESTCODE_HISTORYCALL= 1;
    private static final int ACT_REQUESTCODE_SMS        = 2;
    private static final int ACT_REQUESTCODE_IMAGE      = 3;
    private static final int ACT_REQUESTCODE_MUSIC      = 4;
    private static final int ACT_REQUESTCODE_VIDEO      = 5;
    private static final int ACT_REQUESTCODE_APP        = 6;
    /**
     * Codes of the backup/restore and device-copy screens; an OK result from either closes this
     * activity.
     */
    public static final int ACT_REQUEST_CODE_BAK        = 7;
    public static final int ACT_REQUEST_CODE_DEVICE_COPY= 8;
    /**
     * The scan result feeds retPc, which the method-grid worker thread polls; the sign-in code is
     * used when cloud is picked while signed out.
     */
    public static final int ACT_REQUESTCODE_SCAN        = 9;
    public static final int ACT_REQUESTCODE_SETTING     = 10;
    public static final int ACT_REQUESTCODE_SINGIN      = 11;

    /**
     * Set while exitDataThread stops a data thread, and by a failed PC scan. Refreshes test it
     * before copying their results into m_arrBakData, and the error notices here are skipped while
     * it is true.
     */
    private boolean m_bIsInterrupt = false;
    /**
     * Handshake between the method-grid thread and onActivityResult: the thread resets it to
     * INVALID, starts the scan screen and sleeps until onActivityResult sets SUCCEED or FAILED.
     */
    private RESULT_PCSACN retPc = RESULT_PCSACN.INVALID;   ///<设备是否与PC连接
    static enum RESULT_PCSACN{INVALID, SUCCEED, FAILED};

    /**
     * Receives the ActCmn.Notify messages built by sendNotify. The notify bodies change views,
     * dialogs and activities, so worker threads route them here instead of running them
     * themselves.
     */
    private ActCmn.CmnHandler m_h = new ActCmn.CmnHandler();

    /**
     * Appends 17 DataChildContent entries, types 0 to 16, to arrBakData[ITEM_CONTENT].childs, so
     * the caller must have created that BakData first, as every DataPrepareMrg does. A type found
     * at position j of CONTENT_TYPE_LIST gets icon and title from position j and fresh SingleInfo
     * objects; for example i = 10 matches j = 4 and becomes the music row. Other types keep null
     * infos.
     */
    public static void fillContentData(BakData[] arrBakData)
    {
        // The childs index must equal the type, which every childs.get(type) elsewhere relies on,
        // so entries are added in type order with no gaps.
        for (int i = 0; i <= 16; ++i)
        {
            DataChildContent data = new DataChildContent();
            data.bHasDetail = DETAIL[i];
            data.nType = i;
            for(int j=0; j<CONTENT_TYPE_LIST.length; ++j)
            {
                if(i != CONTENT_TYPE_LIST[j])
                {
                    continue;
                }

                data.nImageResource = CONTENT_ITEM_IMAGE_LIST[j];
                data.nTitleResource = CONTENT_ITEM_LIST[j];
                data.infoSelectSummary = new Common.SingleInfo<>();
                data.infoSrc = new Common.SingleInfo<>();
                break;
            }
            // Added even for types without a row, keeping index and type aligned.
            arrBakData[BackupMainAct.ITEM_CONTENT].childs.add(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataPrepare = new DataPrepare();

        setContentView(R.layout.act_bak_main);

        /*------------------设置the setting按钮-----------------*/
        {
            UIWImagePBtn btn = (UIWImagePBtn) findViewById(R.id.image_setting);
            btn.setBorderColor(0x00FFFFFF);
            btn.setHoldColor(0xFF10C020);
            btn.setWaterMarkColor(0x4010FF20);
            btn.setBitmap(BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_setting),
                    UIPBkgImage.ImageMode.NO_CAPTION_ICON);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //跳转到备份恢复设置
                    Intent itt = new Intent(BackupMainAct.this, SettingBackupRestoreAct.class);
                    startActivityForResult(itt, 0);
                }
            });
        }

        // Each Item gets the views of its level and an item type equal to its slot index; that
        // number later chooses the grid adapter in GridAdapterEx.obtain.
        ItemType item_type = new ItemType();
        {
            item_type.text_name = (TextView) findViewById(R.id.textView_type);
            item_type.image_header = (ImageView) findViewById(R.id.image_type);
            item_type.image_arrow = (ImageView) findViewById(R.id.image_type_arrow);
            item_type.gridViewContent = (GridView) findViewById(R.id.gridview_baktype);
            item_type.lay_group = (RelativeLayout) findViewById(R.id.lay_type_group);
            item_type.lay_item = (LinearLayout) findViewById(R.id.lay_type_item);
            item_type.setItemType(1);
        }
        ItemMethod item_method = new ItemMethod();
        {
            item_method.text_name = (TextView) findViewById(R.id.textView_method);
            item_method.image_header = (ImageView) findViewById(R.id.image_method);
            item_method.image_arrow = (ImageView) findViewById(R.id.image_method_arrow);
            item_method.gridViewContent = (GridView) findViewById(R.id.gridview_method);
            item_method.lay_group = (RelativeLayout) findViewById(R.id.lay_method_group);
            item_method.lay_item = (LinearLayout) findViewById(R.id.lay_method_item);
            item_method.setItemType(2);
        }
        ItemMachine item_machine = new ItemMachine();
        {
            item_machine.text_name = (TextView) findViewById(R.id.textView_machine);
            item_machine.text_machineinfo = (TextView) findViewById(R.id.textView_machine_info);
            item_machine.image_header = (ImageView) findViewById(R.id.image_machine);
            item_machine.image_arrow = (ImageView) findViewById(R.id.image_machine_arrow);
            item_machine.gridViewContent = (UIWNoScrollListView) findViewById(R.id.gridview_machine);
            item_machine.lay_group = (UIWSwipeviewLayoutInScroll) findViewById(R.id.lay_machine_group);
            item_machine.lay_item = (LinearLayout) findViewById(R.id.lay_machine_item);
            item_machine.text_machine_destory = (TextView) findViewById(R.id.text_machine_destory);//销毁机器
            item_machine.setItemType(3);
        }
        ItemSnapshot item_snapshot = new ItemSnapshot();
        {
            item_snapshot.text_name = (TextView) findViewById(R.id.textView_snapshot);
            item_snapshot.textFileInfo = (TextView) findViewById(R.id.textView_fileInfo);
            item_snapshot.image_header = (ImageView) findViewById(R.id.image_snapshot);
            item_snapshot.image_arrow = (ImageView) findViewById(R.id.image_snapshot_arrow);
            item_snapshot.gridViewContent = (UIWNoScrollListView) findViewById(R.id.gridview_snapshot);
            item_snapshot.lay_item = (LinearLayout) findViewById(R.id.lay_snapshot_item);
            item_snapshot.setItemType(4);
            item_snapshot.lay_group = (RelativeLayout) findViewById(R.id.lay_snapshot_group);
        }
        ItemContent item_content = new ItemContent();
        {
            item_content.text_name = (TextView) findViewById(R.id.textView_content);
            item_content.text_info = (TextView) findViewById(R.id.textView_content_info);
            item_content.image_arrow = (ImageView) findViewById(R.id.image_content_arrow);
            item_content.gridViewContent = (UIWSwipeListViewInScorll) findViewById(R.id.gridview_content);
            item_content.lay_group = (UIWSwipeviewLayoutInScroll) findViewById(R.id.lay_content_group);
            item_content.lay_item = (LinearLayout) findViewById(R.id.lay_content_item);
            item_content.text_all = (TextView) findViewById(R.id.text_content_all);
            item_content.text_none = (TextView) findViewById(R.id.text_content_none);
            item_content.setItemType(6);
        }
        ItemDeviceCopy item_devicecopy = new ItemDeviceCopy();
        {
            item_devicecopy.text_name = (TextView) findViewById(R.id.textView_devicecopy_role);
            item_devicecopy.image_header = (ImageView) findViewById(R.id.image_devicecopy_role);
            item_devicecopy.image_arrow = (ImageView) findViewById(R.id.image_devicecopy_role_arrow);
            item_devicecopy.gridViewContent = (GridView) findViewById(R.id.gridview_devicecopy_role);
            item_devicecopy.lay_group = (RelativeLayout) findViewById(R.id.lay_devicecopy_role_group);
            item_devicecopy.lay_item = (LinearLayout) findViewById(R.id.lay_devicecopyrole_item);
            item_devicecopy.setItemType(5);
        }

        // Tapping a level's header folds or unfolds its grid; see setGroupClickListener.
        setGroupClickListener(item_type.lay_group, item_type.gridViewContent, item_type.image_arrow);
        setGroupClickListener(item_method.lay_group, item_method.gridViewContent, item_method.image_arrow);
        setGroupClickListener(item_machine.lay_group, item_machine.gridViewContent, item_machine.image_arrow);
        setGroupClickListener(item_snapshot.lay_group, item_snapshot.gridViewContent, item_snapshot.image_arrow);
        setGroupClickListener(item_content.lay_group, item_content.gridViewContent, item_content.image_arrow);
        setGroupClickListener(item_devicecopy.lay_group, item_devicecopy.gridViewContent, item_devicecopy.image_arrow);

        // Slot 0 stays null; every loop over m_items starts above it or skips it.
        m_items[ITEM_BAK_TYPE] = item_type;
        m_items[ITEM_BAK_METHOD] = item_method;
        m_items[ITEM_MECHINE] = item_machine;
        m_items[ITEM_SNAPSHOT] = item_snapshot;
        m_items[ITEM_DEVICE_COPY_ROLE] = item_devicecopy;
        m_items[ITEM_CONTENT] = item_content;

        //********************初始化全选按钮***********************//
        item_content.text_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticks every type in FILTER_LIST, then marks each type as wholly chosen: clearing
                // the pick list and copying the source count gives the form (nCount above 0, empty
                // list) that getSelectList and FillInfo read as the whole type.
                for (int i = 0; i < FILTER_LIST.length; i++)
                    nCurrentFilter = (int) (nCurrentFilter | FILTER_LIST[i]);

                // Indexes 0 to 15 are types; types without SingleInfo objects are passed over by
                // the null test.
                for (int i = 0; i < 16; i++) {
                    DataChildContent data = (DataChildContent) m_arrBakData[ITEM_CONTENT].childs.get(i);
                    Common.SingleInfo single = data.infoSelectSummary;
                    Common.SingleInfo singleSrc = data.infoSrc;
                    if (single != null && singleSrc != null) {
                        single.clear();
                        single.nCount = singleSrc.nCount;
                    }
                }

                // Redraws the visible levels so every ticked row with detail shows total - total,
                // e.g. 30 - 30 for 30 pictures.
                updateUI();
            }
        });

        //********************初始化全否按钮***********************//
        item_content.text_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every type bit and every pick list, so the content header counts zero and
                // the main button will refuse to start backup, restore or device copy until
                // something is ticked again.
                nCurrentFilter = 0;

                for (int i = 0; i < 16; i++) {
                    DataChildContent data = (DataChildContent) m_arrBakData[ITEM_CONTENT].childs.get(i);
                    Common.SingleInfo single = data.infoSelectSummary;
                    if (single != null)
                        single.clear();
                }

                updateUI();
            }
        });


        //************************销毁PFS******************************//
        item_machine.text_machine_destory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; the destroy itself runs on ThreadDestroyPFS, away
                // from the thread that handles the tap.
                Util.ShowOKCancelDialog(BackupMainAct.this, R.string.dlg_text_content_destroy, new Util.OKCancelDialogOnClickListener() {
                    @Override
                    public void OnOKClick(DialogEx dlg, View view) {
                        showWorkingDlg(getResources().getString(R.string.workingdlg_cmn_destroy));
                        //启动线程销毁PFS，成功后关闭本页面
                        class ThreadDestroyPFS extends ThreadEx {
                            public ThreadDestroyPFS() {
                                super("ThreadDestroyPFS");
                            }

                            @Override
                            public void run() {
                                LogicControlCenter lcc = AppMain.GetApplication().getLCC();
                                BackupDriver backupdv = lcc.GetBackupDv();
                                ShareDriver sharedv = lcc.GetShareDv();
                                UIDriver uidv = lcc.GetUIDv();
                                Common.BAK_METHOD bakmethod = sharedv.getBRMethod();
                                String account;
                                // Only the cloud method passes the signed-in account; the other
                                // methods pass an empty string.
                                if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                                    account = lcc.getUserSharedPerfs().getAccount();
                                else
                                    account = "";

                                // On success the notice is shown and this activity finishes; on
                                // failure only the notice is shown. Both are queued before the
                                // dialog-hiding notify, so they run before it.
                                if (backupdv.destroyPFS(Common.BAK_EXTERD.UI, bakmethod, account)) {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.sysnotify_destroy_pfs_success));
                                            BackupMainAct.this.finish();
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                } else {
                                    class NotifyImpl extends ActCmn.Notify {
                                        @Override
                                        public void onNotify() {
                                            uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.sysnotify_destroy_pfs_fail));
                                        }
                                    }
                                    sendNotify(new NotifyImpl());
                                }

                                class NotifyImpl extends ActCmn.Notify {
                                    @Override
                                    public void onNotify() {
                                        hideWorkingDlg();
                                    }
                                }
                                // Sent on both paths and always last, so the working dialog is
                                // hidden after the outcome notice.
                                sendNotify(new NotifyImpl());
                            }
                        }
                        //启动销毁线程
                        ThreadDestroyPFS thd = new ThreadDestroyPFS();
                        thd.start();
                    }

                    @Override
                    public void OnCancelClick(DialogEx dlg, View view) {

                    }
                });
            }
        });

        //1.设置种类

        DataChildType dataChildTypeBAK = new DataChildType();
        // The four work types offered at the top. Their add order is the grid order, and state is
        // what ItemType writes into the ShareDriver when the type is shown.
        dataChildTypeBAK.nImageResource = R.mipmap.ic_func_backuprestore_backup;
        dataChildTypeBAK.nTitleResource = R.string.item_backuprestore_backup;
        dataChildTypeBAK.state = Common.CORE_LOGIC_WORK_STATE.BACKUP;

        DataChildType dataChildTypeRestore = new DataChildType();
        dataChildTypeRestore.nImageResource = R.mipmap.ic_func_backuprestore_restore;
        dataChildTypeRestore.nTitleResource = R.string.item_backuprestore_restore;
        dataChildTypeRestore.state = Common.CORE_LOGIC_WORK_STATE.RESTORE;

        DataChildType dataChildTypeBroswer = new DataChildType();
        dataChildTypeBroswer.nImageResource = R.mipmap.ic_func_backuprestore_mybackup;
        dataChildTypeBroswer.nTitleResource = R.string.item_backuprestore_mybackup;
        dataChildTypeBroswer.state = Common.CORE_LOGIC_WORK_STATE.BROWSE;

        DataChildType dataChildTypeDeviceCopy = new DataChildType();
        dataChildTypeDeviceCopy.nImageResource = R.mipmap.ic_func_backuprestore_devicecopy;
        dataChildTypeDeviceCopy.nTitleResource = R.string.item_backuprestore_devicecopy;
        dataChildTypeDeviceCopy.state = Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY;

        // Backup is the initial choice, matching the BACKUP state the first load uses.
        m_arrBakData[ITEM_BAK_TYPE] = new BakData();
        m_arrBakData[ITEM_BAK_TYPE].nImageResource = R.mipmap.ic_func_backuprestore_backup;
        m_arrBakData[ITEM_BAK_TYPE].objDisplay = dataChildTypeBAK;
        m_arrBakData[ITEM_BAK_TYPE].childs.add(dataChildTypeBAK);
        m_arrBakData[ITEM_BAK_TYPE].childs.add(dataChildTypeRestore);
        m_arrBakData[ITEM_BAK_TYPE].childs.add(dataChildTypeBroswer);
        m_arrBakData[ITEM_BAK_TYPE].childs.add(dataChildTypeDeviceCopy);

        AppMain.GetApplication().getLCC().getUserSharedPerfs();

        //设置每个Item的显示情况
        hideGrid(ITEMS_BAK, 1, false);

        //启动线程，调用dataPrepare准备种类数据
        m_thdCurrent = new ThreadEx("dataPrepare") {
            // The first load. It decides the method from the sign-in state: cloud only when signed
            // in and the user key check passes, possibly after running UserKeyCheck.check() here;
            // local otherwise. DataPrepareMrgType then rebuilds every lower slot.
            private Runnable m_r = new Runnable() {
                @Override
                public void run() {
                    UserSharedPrefs sp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
                    ConditionParam user = new ConditionParam();
                    user.state = Common.CORE_LOGIC_WORK_STATE.BACKUP;
                    user.act = BackupMainAct.this;

                    if (!sp.getSignin()) {
                        user.method = Common.BAK_METHOD.LOCAL;
                    } else {
                        // UserKeyCheck.check() can change hasUserKeyChecked, so the flag is read
                        // again after it.
                        if (!sp.hasUserKeyChecked()) {
                            UserKeyCheck.check();

                            if (sp.hasUserKeyChecked())
                                user.method = Common.BAK_METHOD.CLOUD;
                            else
                                user.method = Common.BAK_METHOD.LOCAL;
                        } else
                            user.method = Common.BAK_METHOD.CLOUD;
                    }

                    // Runs the whole cascade for the backup type; the result is not tested because
                    // errors already went through notifyListenerCommon.
                    DataPrepareMrg dataPrepareMrg = dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_TYPE);
                    dataPrepareMrg.refreshData(m_arrBakData, user, notifyListenerCommon);

                    // Quitting this thread's Looper lets Looper.loop() in run() return once this
                    // message finishes, so the thread ends. quitSafely needs API level 18; older
                    // devices use quit.
                    Looper looper = Looper.myLooper();
                    if (Build.VERSION.SDK_INT >= 18)
                        looper.quitSafely();
                    else
                        looper.quit();

                    // Calls SignatureMgr.setNeedSave() after the load, as every data thread in
                    // this class does when its work ends.
                    SignatureMgr.getInstance().setNeedSave();

                    class NotifyImp extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            updateUI();
                            hideWorkingDlg();
                        }
                    }
                    // updateUI runs only after the slots are filled, then the loading dialog shown
                    // just before start() is hidden.
                    sendNotify(new NotifyImp());
                }
            };

            @Override
            public void run() {
                super.run();
                // The work is posted as a message to a Looper prepared on this thread and runs
                // inside Looper.loop().
                Looper.prepare();
                Handler handler = new Handler(Looper.myLooper());
                handler.post(m_r);
                Looper.loop();
            }
        };
        // Shown before start(), so the thread's closing notify always finds a dialog to hide. No
        // key listener is passed, so back does not stop this first load.
        showCancelAbleWorkingDlg(getString(R.string.workingdlg_cmn_loading), null);
        m_thdCurrent.start();
        // 50L * 1024 * 1024 = 52,428,800; a free-space figure below that pops the low-storage
        // notice, without stopping the load.
        if (Helper.GetSdFreeSpace() < 50L * 1024 * 1024)
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.sysnotify_cmn_low_sdcard_space));
    }

    /**
     * Redraws every slot in items without animation: it is shown, then its header, grid and shared
     * value are set from m_arrBakData; all other slots are hidden. Example: ITEMS_BAK {1, 2, 3, 6}
     * shows type, method, machine and content and hides snapshot and role.
     */
    public void refreshGird(int[] items) {
        for (int i = 0; i < m_items.length; i++) {
            if (i == 0)
                continue;
            boolean bneedDisplay = false;
            for (int j = 0; j < items.length; j++) {
                if (i == items[j]) {
                    bneedDisplay = true;
                    break;
                }
            }
            if (!bneedDisplay) {
                boolean bNeedDisplay = false;
                m_items[i].hideItem(bNeedDisplay);
            } else {
                boolean bNeedDisplay = false;
                m_items[i].displayItem(bNeedDisplay);
                m_items[i].setItemContent(m_arrBakData[i]);
                m_items[i].setGridContent(m_arrBakData[i]);
                // Shared values written here are read by later slots of the same loop: ItemMachine
                // reads the method written at slot 2, and ItemContent reads the work state written
                // at slot 1.
                m_items[i].setItemDataToShared(m_arrBakData[i]);
            }
        }
        // Remembered so updateUI can redraw the same set later.
        m_currentUI = items;
    }

    /**
     * One work-type entry: icon, title and the work state it selects.
     */
    static class DataChildType extends DataChildCommon {
        int nImageResource;
        int nTitleResource;
        Common.CORE_LOGIC_WORK_STATE state;
    }

    /**
     * Inputs handed down the refresh cascade. The type, method and machine levels build a new one
     * for the next level, copying state, method and act and adding what they chose (machine name,
     * snapshot), while the device-copy level passes its own param on unchanged.
     */
    static class ConditionParam {
        Common.BAK_METHOD method;
        Common.CORE_LOGIC_WORK_STATE state;
        String strMachineName;
        DeviceCopyRole deviceCopyRole;
        /**
         * Read only by the snapshot level; its callers fill it before calling
         * DataPrepareMrgSnapshot.
         */
        ParamSnapshot paramSnapshot = new ParamSnapshot();
        /**
         * Gives the static classes the activity: dataPrepare for chaining, m_bIsInterrupt for the
         * commit test, and the context for resources and local data reads.
         */
        BackupMainAct act = null;

    }

    /**
     * A level refresher. Each subclass builds fresh BakData slots for its level and those below,
     * calls the next level, copies the slots into arrBakData unless a stop is in progress, calls
     * onCommplete and returns false after any reported error.
     */
    static abstract class DataPrepareMrg {
        abstract boolean refreshData(final BakData[] arrBakData, final ConditionParam user, NotifyListener notifyListener);
    }

    /**
     * Refresh levels. Each value equals the matching ITEM_* slot, which is why callers index
     * m_arrBakData with getValue().
     */
    enum TYPE_CONTRAL {
        CONTRAL_INVALIAD(0),
        CONTRAL_TYPE(1),
        CONTRAL_METHOD(2),
        CONTRAL_MACHINE(3),
        CONTRAL_SNAPSHOT(4),
        CONTRAL_DEVOCE_COPY(5);

        int m_nValue = -1;

        TYPE_CONTRAL(int nValue) {
            m_nValue = nValue;
        }

        public int getValue() {
            return m_nValue;
        }
    }

    /**
     * The work-type level.
     */
    class ItemType extends Item {

        @Override
        void setGridContent(BakData data) {
            // m_itemType is 1 here, so GridAdapterEx.obtain returns a TypeGridAdaper over the four
            // type entries.
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            // A null objDisplay clears the header; otherwise the chosen type's title and icon are
            // shown.
            DataChildType child = (DataChildType) data.objDisplay;
            if (child == null) {
                text_name.setText("");
                image_header.setImageBitmap(null);
            } else {
                text_name.setText(child.nTitleResource);
                image_header.setImageResource(child.nImageResource);
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            ShareDriver sharedv = AppMain.GetApplication().getLCC().GetShareDv();

            DataChildType child = (DataChildType) data.objDisplay;
            // Writes the shown work state into the ShareDriver; the later slots, updateUI and the
            // main button read it back from there.
            sharedv.setBRWorkState(child.state);
        }
    }

    /**
     * The storage-method level: local, cloud or PC.
     */
    class ItemMethod extends Item {


        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            DataChildMethod child = (DataChildMethod) data.objDisplay;
            if (child == null) {
                text_name.setText("");
                image_header.setImageBitmap(null);
            } else {
                text_name.setText(child.nTitleResource);
                image_header.setImageResource(((DataChildMethod) data.objDisplay).nImageResource);
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            // Nothing is written while no method is chosen.
            if (data.objDisplay != null) {
                ShareDriver sharedv = AppMain.GetApplication().getLCC().GetShareDv();

                DataChildMethod child = (DataChildMethod) data.objDisplay;
                sharedv.setBRMethod(child.method);
            }
        }
    }

    // Hides every grid item that follows nType; item 0 is never touched.
    public void hideGrid(int[] items, int nType, boolean bNeedAn)
    {
        // Example: nType 2, a method tap, hides slots 3 to 6 (machine, snapshot, role, content)
        // and leaves the type and method levels as they are.
        for (int i = nType + 1; i < 7; ++i) {
            if (i == 0) {
                continue;
            }
            m_items[i].hideItem(bNeedAn);
        }
    }

    /**
     * Called after a level's refresh. Slots in items are shown with new grids, the slot at nType,
     * the level that was tapped, only gets its header and shared value updated so its open grid is
     * not rebuilt, and slots outside items are hidden. items becomes m_currentUI.
     */
    public void displayGird(int[] items, int nType, boolean bNeedAn)
    {
        for (int i = 0; i < 7; ++i) {
            if (i == 0) {
                continue;
            }
            boolean bneedDisplay = false;
            for (int j = 0; j < items.length; ++j) {
                if (i == items[j]) {
                    bneedDisplay = true;
                    break;
                }
            }
            if (bneedDisplay == false)
                m_items[i].hideItem(bNeedAn);
            else {
                // The tapped level already shows its choices, so only its header and shared value
                // change.
                if (i == nType) {
                    m_items[i].setItemContent(m_arrBakData[i]);
                    m_items[i].setItemDataToShared(m_arrBakData[i]);
                } else {
                    // Lower levels were hidden by hideGrid before the refresh, so they are shown
                    // again and get new adapters over the new slots.
                    m_items[i].displayItem(bNeedAn);
                    m_items[i].setGridContent(m_arrBakData[i]);
                    m_items[i].setItemContent(m_arrBakData[i]);
                    m_items[i].setItemDataToShared(m_arrBakData[i]);
                }
            }
        }
        m_currentUI = items;
    }

    /**
     * Redraws the current slots, then sets the caption and the main button text from the shared
     * work state and method, and binds the main button's tap handler again on every call.
     */
    public void updateUI()
    {
        refreshGird(m_currentUI);
        AppMain am = (AppMain)getApplication();
        LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();
        TextView tv;
        Button btn = (Button)findViewById(R.id.button);

        // Restore, backup and browse captions also depend on the method; browsing unpacked files
        // has its own caption whatever the method.
        switch (sharedv.getBRWorkState()) {
            case BACKUP:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_backuplocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_backupcloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_backuppc);
                        break;
                }
                btn.setText(R.string.widget_text_beginbackup);
            }
            break;
            case RESTORE:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                switch (sharedv.getBRMethod()) {
                    case LOCAL:
                        tv.setText(R.string.title_act_contentfilter_restorelocal);
                        break;
                    case CLOUD:
                        tv.setText(R.string.title_act_contentfilter_restorecloud);
                        break;
                    case PC:
                        tv.setText(R.string.title_act_contentfilter_restorepc);
                        break;
                }
                btn.setText(R.string.widget_text_beginrestore);
            }
            break;
            case BROWSE:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                if (sharedv.getSelectUnpackedFileList())
                    tv.setText(R.string.title_act_contentfilter_unpackedfile);
                else {

                    switch (sharedv.getBRMethod()) {
                        case LOCAL:
                            tv.setText(R.string.title_act_contentfilter_browselocal);
                            break;
                        case CLOUD:
                            tv.setText(R.string.title_act_contentfilter_browsecloud);
                            break;
                        case PC:
                            tv.setText(R.string.title_act_contentfilter_browsepc);
                            break;
                    }
                }
                btn.setText(R.string.widget_text_exitbrowse);
            }
            break;
            case DEVICE_COPY:
            {
                tv = (TextView)findViewById(R.id.customcaptiontext);
                tv.setText(R.string.title_act_contentfilter_devicecopy);
                btn.setText(R.string.widget_text_begindevicecopy);
            }
            break;
        }
        // The handler reads the ShareDriver again at tap time, so it acts on the state current
        // when tapped, not when bound.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain am = (AppMain) getApplication();
                LogicControlCenter lcc = am.getLCC();
                ShareDriver sharedv = lcc.GetShareDv();
                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                UIDriver uidv = lcc.GetUIDv();
                // The device-copy receiver has no content to pick, so it goes straight to
                // DeviceCopyDisplayAct without the filter check.
                if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getBRDeviceCopyModeServer() == false) {
                    Intent intentDeviceCopy = new Intent(BackupMainAct.this, DeviceCopyDisplayAct.class);
                    int nRequestCode = 269549574;
                    intentDeviceCopy.putExtra("requestcode", nRequestCode);
                    startActivityForResult(intentDeviceCopy, ACT_REQUEST_CODE_DEVICE_COPY);
                    return;
                }
                // Every mode except browse needs at least one type ticked; with nCurrentFilter 0 a
                // notice is shown and nothing starts.
                if (sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE && nCurrentFilter == 0) {
                    uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.sysnotify_contentfilter_selectnothing));
                    return;
                }
                // Builds the detail of what is picked for types 0 to 15 and stores it in the
                // ShareDriver under the name of ContentFilterAct.SelectDetailInfo for the next
                // screen.
                SelectDetailInfo selectDetailInfo = new SelectDetailInfo();
                for (int i = 0; i < 16; ++i) {
                    DataChildContent data = (DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(i);
                    // Each call sets the same filter; types without SingleInfo objects are skipped
                    // inside FillInfo.
                    selectDetailInfo.FillInfo(i, nCurrentFilter, data.infoSelectSummary, data.infoSrc);
                }
                sharedv.putShareData(ContentFilterAct.SelectDetailInfo.class.getName(), selectDetailInfo);
                Intent intentBak = null;
                int nRequestCode = -1;
                // Backup, restore and device copy set the filter in the ShareDriver and save it in
                // the user prefs under the current method, or under the current device-copy side.
                switch (sharedv.getBRWorkState()) {
                    case BACKUP:
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                            usp.setLastBackupLocalFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                            usp.setLastBackupCloudFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                            usp.setLastBackupPCFilter(nCurrentFilter);
                        nRequestCode = 269549569;
                        intentBak = new Intent(BackupMainAct.this, BackupRestoreDisplayAct.class);
                        break;
                    case RESTORE:
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRMethod() == Common.BAK_METHOD.LOCAL)
                            usp.setLastRestoreLocalFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                            usp.setLastRestoreCloudFilter(nCurrentFilter);
                        else if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
                            usp.setLastRestorePCFilter(nCurrentFilter);
                        intentBak = new Intent(BackupMainAct.this, BackupRestoreDisplayAct.class);
                        nRequestCode = 269549570;
                        break;
                    case BROWSE:
                        break;
                    case DEVICE_COPY:
                        sharedv.setBRFilter(nCurrentFilter);
                        if(sharedv.getBRDeviceCopyModeServer())
                            usp.setLastDeviceCopyServerFilter(nCurrentFilter);
                        else
                            usp.setLastDeviceCopyClientFilter(nCurrentFilter);
                        intentBak = new Intent(BackupMainAct.this, DeviceCopyDisplayAct.class);
                        nRequestCode = 269549573;
                        break;
                }
                // Browse builds no intent, so it gets no extra.
                if (intentBak != null)
                    intentBak.putExtra("requestcode", nRequestCode);
                // Browse just closes this screen; the other modes start their screen, restore only
                // after the restore-mode dialog.
                switch (sharedv.getBRWorkState()) {
                    case BROWSE:
                        finish();
                        break;
                    case RESTORE:
                    {
                        // Modal dialog for the restore mode; its radio button starts on the mode
                        // saved in the ShareDriver, with the matching tip.
                        final DialogEx dlg = DialogEx.createModalDialog(BackupMainAct.this, R.layout.dialog_selectrestoremode, false);
                        final View dlgview = dlg.getContentView();
                        TextView tv = (TextView) dlgview.findViewById(R.id.text_caption);
                        tv.setText(R.string.dlg_text_content_restoremodetip);
                        TextView tvTips = (TextView)dlgview.findViewById(R.id.tips);
                        switch (sharedv.getBRRestoreMode()) {
                            case REPLACE:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.replace);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_replace);
                            }
                                break;
                            case MERGE_LOCALRESERVE:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.mergelocalreserve);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                            }
                                break;
                            case MERGE_LOCALDISCARD:
                            {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.mergelocaldiscard);
                                rbtn.setChecked(true);
                                tvTips.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                            }
                                break;
                        }
                        final Intent inetntBakRestore = intentBak;
                        Button btn = (Button) dlgview.findViewById(R.id.btn_ok);
                        // Reads the three radio buttons in turn; if several report checked the
                        // last one read wins, and if none does the mode stays INVALID.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RadioButton rbtn = (RadioButton) dlgview.findViewById(R.id.replace);
                                Common.RESTORE_MODE rm = Common.RESTORE_MODE.INVALID;
                                if (rbtn.isChecked())
                                    rm = Common.RESTORE_MODE.REPLACE;
                                RadioButton rbtn1 = (RadioButton) dlgview.findViewById(R.id.mergelocalreserve);
                                if (rbtn1.isChecked())
                                    rm = Common.RESTORE_MODE.MERGE_LOCALRESERVE;
                                RadioButton rbtn2 = (RadioButton) dlgview.findViewById(R.id.mergelocaldiscard);
                                if (rbtn2.isChecked())
                                    rm = Common.RESTORE_MODE.MERGE_LOCALDISCARD;
                                AppMain am = (AppMain) getApplication();
                                LogicControlCenter lcc = am.getLCC();
                                BackupDriver backupdv = lcc.GetBackupDv();
                                ShareDriver sharedv = lcc.GetShareDv();
                                // The chosen mode is saved, the backup driver is told to interrupt
                                // work on the selected machine, and only then does the restore
                                // screen start.
                                sharedv.setBRRestoreMode(rm);
                                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                                dlg.cancel();
                                startActivityForResult(inetntBakRestore, ACT_REQUEST_CODE_BAK);
                            }
                        });
                        Button btn1 = (Button) dlgview.findViewById(R.id.btn_cancel);
                        btn1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.cancel();
                            }
                        });
                        // Tapping a mode changes the tip text and its colour at once, before OK is
                        // pressed.
                        Button btn2 = (Button) dlgview.findViewById(R.id.mergelocalreserve);
                        btn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_mergelocalreserve);
                                tv.setTextColor(0xff10a020);
                            }
                        });
                        Button btn3 = (Button) dlgview.findViewById(R.id.mergelocaldiscard);
                        btn3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_mergelocaldiscard);
                                tv.setTextColor(0xffa08010);
                            }
                        });
                        Button btn4 = (Button) dlgview.findViewById(R.id.replace);
                        btn4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tv = (TextView) dlgview.findViewById(R.id.tips);
                                tv.setText(R.string.widget_text_restoremodetips_replace);
                                tv.setTextColor(0xffa00000);
                            }
                        });
                        dlg.show();
                    }
                        break;
                    case BACKUP:
                        // Backup needs no further choice.
                        startActivityForResult(intentBak, ACT_REQUEST_CODE_BAK);
                        break;
                    case DEVICE_COPY:
                        startActivityForResult(intentBak, ACT_REQUEST_CODE_DEVICE_COPY);
                        break;
                }
            }
        });
    }

    private void sendNotify(ActCmn.Notify n)
    {
        // The Message comes from the shared pool and carries the notify as obj; this is the only
        // way worker threads in this class reach views.
        Message msg = Message.obtain();
        msg.obj = n;
        m_h.sendMessage(msg);
    }

    /**
     * Called by the browser threads before a loader is made from a backup. Deletes any existing
     * user backup manager for the current method, creates a new one and checks that machines can
     * be listed; m_bIsInitEnv tells the caller whether that worked. Each failure pops a notice
     * unless a stop is in progress.
     */
    private void createBkMgr()
    {
        AppMain am = AppMain.GetApplication();
        final LogicControlCenter lcc = am.getLCC();
        ShareDriver sharedv = lcc.GetShareDv();
        BackupDriver backupdv = lcc.GetBackupDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();
        final UIDriver uidv = lcc.GetUIDv();

        CLMEnumUserBakMgr.Core2Ex clm = backupdv.enumUserBkMgr(Common.BAK_EXTERD.UI);
        // A null enumeration means the state of the managers is unknown, so nothing is created.
        if (clm == null) {
            class NotifyImpl extends ActCmn.Notify
            {
                public void onNotify()
                {
                    if (m_bIsInterrupt == false)
                        uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_enumbackupmgr_failed));
                }
            }
            sendNotify(new NotifyImpl());
            m_bIsInitEnv = false;
        } else {
            String strAccount;
            // 有些方法不用account
            if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                strAccount = usp.getAccount();
            else
                strAccount = "";
            // arrExist is indexed by method.toInteger(). An existing manager is first told to
            // interrupt work on the selected machine and then deleted; a failed delete ends the
            // attempt with m_bIsInitEnv false.
            if (clm.arrExist[sharedv.getBRMethod().toInteger()] == true) {
                backupdv.setWorkState(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT);
                if (backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                    class NotifyImpl extends ActCmn.Notify
                    {
                        public void onNotify()
                        {
                            if (m_bIsInterrupt == false)
                                uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                    m_bIsInitEnv = false;
                    return;
                }
            }
            AtomicBoolean abSuccess = new AtomicBoolean();
            // On failure the driver returns the string id of the notice to show, which the notify
            // carries in nStrID.
            int nStrID = backupdv.createUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), strAccount, null, abSuccess);
            if (abSuccess.get() == false) {
                class NotifyImpl extends ActCmn.Notify {
                    int nStrID;

                    public void onNotify() {
                        if (m_bIsInterrupt == false)
                            uidv.popSysNotify(BackupMainAct.this, getResources().getString(nStrID));
                    }
                }
                NotifyImpl ntf = new NotifyImpl();
                ntf.nStrID = nStrID;
                sendNotify(ntf);
                m_bIsInitEnv = false;
                m_bIsCreateBKM = false;
            } else {
                // From here on releaseBkMgr has a manager to delete.
                m_bIsCreateBKM = true;
                CLMEnumMachine.Core2Ex clmEnumMachine = backupdv.enumMachine(Common.BAK_EXTERD.UI, sharedv.getBRMethod(), null);
                if (clmEnumMachine == null) {
                    class NotifyImpl extends ActCmn.Notify {
                        public void onNotify() {
                            if (m_bIsInterrupt == false)
                                uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_enummachine_failed));
                        }
                    }
                    sendNotify(new NotifyImpl());
                    // A failed machine listing gives the new manager back at once.
                    releaseBkMgr();
                } else {
                    m_bIsInitEnv = true;
                }
            }
        }
    }

    /**
     * Deletes the manager that createBkMgr made, if any. m_bIsCreateBKM is cleared only on
     * success, so after a failed delete the next call tries again.
     */
    private void releaseBkMgr()
    {
        if (m_bIsCreateBKM) {
            AppMain am = AppMain.GetApplication();
            final LogicControlCenter lcc = am.getLCC();
            ShareDriver sharedv = lcc.GetShareDv();
            BackupDriver backupdv = lcc.GetBackupDv();
            final UIDriver uidv = lcc.GetUIDv();

            class NotifyImpl extends ActCmn.Notify {
                public void onNotify() {
                    if (m_bIsInterrupt == false)
                        uidv.popSysNotify(BackupMainAct.this, getResources().getString(R.string.notify_deleteuserbackupmgr_failed));
                }
            }
            if (backupdv.deleteUserBkMgr(Common.BAK_EXTERD.UI, sharedv.getBRMethod()) == false) {
                sendNotify(new NotifyImpl());
            } else
                m_bIsCreateBKM = false;
        }
    }

    /**
     * Stops m_thdCurrent if it is still running and returns true only in that case. m_bIsInterrupt
     * stays true while the thread is joined, so a refresh finishing during the stop skips its
     * commit and its error notices stay silent. The data operation logic is interrupted before the
     * join, and the UI's interrupt flag is removed from the backup driver after it.
     */
    public boolean exitDataThread()
    {
        boolean bExit = false;
        if (m_thdCurrent == null || m_thdCurrent.isAlive() == false) {
        } else {
            m_bIsInterrupt = true;
            AppMain.GetApplication().getLCC().GetDataOperationLogic().interrupt();
            m_thdCurrent.Join();
            AppMain.GetApplication().getLCC().GetBackupDv().removeDataOperationLogicInterruptFlag(Common.BAK_EXTERD.UI);
            bExit = true;
            m_bIsInterrupt = false;
        }
        return bExit;
    }

    /**
     * Refills info from a loader for the types browsed through loaders: 11 images, 10 and 12 audio
     * and video, 14 apps. Every description is added, nCount becomes their number and info.object
     * the loader. A null info or any other type leaves info unchanged and returns true; a null
     * loader for a handled type returns false. Example: a loader with 3 images gives 3 ImageDesc
     * entries and nCount 3.
     */
    public boolean initDetailData(int nType, Common.SingleInfo info, Object loader)
    {
        boolean bOK;
        bOK = true;
        if (info == null)
            return bOK;
        switch (nType) {
            case 11: {
                ImageLoader imageLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                imageLoader = (ImageLoader)loader;
                // Cleared first so that opening the browser again does not append to the earlier
                // list.
                info.clear();
                for (int i = 0; i < imageLoader.getImageCount(); ++i)
                    info.listInfo.add(imageLoader.getImageDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
            case 10:
            case 12:
            {
                AVLoader avLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                avLoader = (AVLoader)loader;
                info.clear();
                for (int i = 0; i < avLoader.getAVCount(); ++i)
                    info.listInfo.add(avLoader.getAVDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
            case 14:
            {
                AppLoader appLoader;
                if (loader == null) {
                    bOK = false;
                    break;
                }
                appLoader = (AppLoader)loader;
                info.clear();
                for (int i = 0; i < appLoader.getAppCount(); ++i)
                    info.listInfo.add(appLoader.getAppDesc(i));
                info.nCount = info.listInfo.size();
                info.object = loader;
            }
            break;
        }
        return bOK;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        AppMain                 am              = (AppMain) getApplication();
        LogicControlCenter      lcc             = am.getLCC();
        BackupDriver            backupdv        = lcc.GetBackupDv();
        UIDriver                uidv            = lcc.GetUIDv();
        ShareDriver             sharedv         = lcc.GetShareDv();
        UserSharedPrefs usp = lcc.getUserSharedPerfs();

        switch (requestCode)
        {
            case ACT_REQUESTCODE_SCAN:
                // A successful scan starts matching with the PC server; either way retPc wakes the
                // waiting method-grid thread. Nothing else is done for a scan result.
                if(resultCode == RESULT_OK){
                    ServerScanHelper.getInstance().beginMatch();
                    retPc = RESULT_PCSACN.SUCCEED;
                }
                else{
                    retPc = RESULT_PCSACN.FAILED;
                }
                return;

            case ACT_REQUESTCODE_SETTING:
                // Coming back from settings while signed out closes this screen.
                if(!usp.getSignin()){
                    finish();
                    return;
                }
                break;
            case ACT_REQUEST_CODE_BAK:
            case ACT_REQUEST_CODE_DEVICE_COPY:
                // finish() only schedules the close; the release below still runs.
                if(resultCode ==  RESULT_OK){
                    finish();
                }
                break;
        }
        // Gives back the loaders the browser threads made in restore and browse modes, using the
        // release call that fits how each was made (unpacked file or snapshot, video or music). It
        // then clears the loaders from the UI driver, releases the backup manager and ends
        // browsing. In backup and device copy the loaders wrapped local lists, so only the
        // clearing is done.
        class ThreadRelease extends ThreadEx
        {
            /**
             * Set last in run(); the code after start() polls it.
             */
            public  boolean bWorkDone = false;

            public  ThreadRelease(String strThreadName)
            {
                super(strThreadName);
            }

            @Override
            public void run()
            {
                super.run();
                if(sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY && sharedv.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BACKUP)
                {
                    if(sharedv.getSelectUnpackedFileList())
                    {
                        if(uidv.getImageLoader() != null)
                        {
                            backupdv.releaseImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                        if(uidv.getAVLoader() != null)
                        {
                            // The audio/video loader slot can hold either kind, so the concrete
                            // class picks the release call.
                            if(uidv.getAVLoader() instanceof VideoLoaderForUnpackedFile)
                            {
                                backupdv.releaseVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                            else if(uidv.getAVLoader() instanceof MusicLoaderForUnpackedFile)
                            {
                                backupdv.releaseMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }
                        if(uidv.getAppLoader() != null)
                        {
                            backupdv.releaseAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                    }
                    else
                    {
                        if(uidv.getImageLoader() != null)
                        {
                            backupdv.releaseImageLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }
                        if(uidv.getAVLoader() != null)
                        {
                            if(uidv.getAVLoader() instanceof VideoLoaderForSnapshot)
                            {
                                backupdv.releaseVideoLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                            else if(uidv.getAVLoader() instanceof MusicLoaderForSnapshot)
                            {
                                backupdv.releaseMusicLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                            }
                        }
                        if(uidv.getAppLoader() != null)
                        {
                            backupdv.releaseAppLoaderForSnapshot(Common.BAK_EXTERD.UI, sharedv.getBRMethod());
                        }

                    }
                }
                uidv.setImageLoader(null);
                uidv.setAVLoader(null);
                uidv.setAppLoader(null);

                if(m_bIsCreateBKM){
                    releaseBkMgr();
                }
                m_bBrowsing     = false;
                bWorkDone       = true;
            }
        }

        ThreadRelease td = new ThreadRelease("releaseBkMgr");
        td.start();
        // Made current so that exitDataThread stops this release thread if it runs too long.
        m_thdCurrent = td;

        // wait at most 3 seconds for the release, then force the data thread to exit
        long lBeginTime = System.currentTimeMillis();
        // Polls every 10 ms; once 3000 ms have passed, exitDataThread interrupts and joins it. The
        // final Join covers both ways out of the loop.
        while(false == td.bWorkDone)
        {
            if(System.currentTimeMillis() - lBeginTime >= 3000L)
            {
                exitDataThread();
                break;
            }
            ThreadEx.Sleep(10);
        }
        td.Join();

        // A cancelled screen keeps the old pick; otherwise the pick returned by a browser replaces
        // the one for its type.
        if(resultCode != RESULT_CANCELED) {

            Common.SingleInfo singleInfoSelect = null;
            // Maps the request code to the content child: contact 1, call history 2, SMS 3, image
            // 11, music 10, video 12, app 14. Other codes leave singleInfoSelect null, and then
            // nothing is merged or redrawn.
            switch(requestCode)
            {
                case ACT_REQUESTCODE_CONTACT:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(1)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_HISTORYCALL:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(2)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_SMS:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(3)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_IMAGE:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(11)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_MUSIC:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(10)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_VIDEO:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(12)).infoSelectSummary;
                    break;
                case ACT_REQUESTCODE_APP:
                    singleInfoSelect = ((DataChildContent)m_arrBakData[ITEM_CONTENT].childs.get(14)).infoSelectSummary;
                    break;
            }

            if(singleInfoSelect != null)
            {
                switch(requestCode)
                {
                    case ACT_REQUESTCODE_CONTACT:
                        {
                            // The browser's list is popped, so it is read once. It replaces the
                            // pick list, nCount becomes its size, and the type's bit follows: at
                            // least one pick ticks the type, zero picks untick it. With no list
                            // stored, everything stays as it was.
                            Object listRet = sharedv.popShareData(ContactBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[1];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[1];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_HISTORYCALL:
                        {
                            Object listRet = sharedv.popShareData(HistoryCallBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[2];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[2];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_SMS:
                        {
                            Object listRet = sharedv.popShareData(SMSBroswerAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[3];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[3];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_IMAGE:
                        {
                            // Kept in the form FillInfo reads: for pictures, music, video and apps
                            // the entries are indexes into infoSrc, for contacts, calls and SMS
                            // they are the records.
                            Object listRet = sharedv.popShareData(ImageListAct.class.getName() + "select");
                            if (listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if (singleInfoSelect.nCount > 0) {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[11];
                                } else {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[11];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_MUSIC:
                        {
                            Object listRet = sharedv.popShareData(AVListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[10];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[10];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_VIDEO:
                        {
                            Object listRet = sharedv.popShareData(AVListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[12];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[12];
                                }
                            }
                        }
                        break;
                    case ACT_REQUESTCODE_APP:
                        {
                            Object listRet = sharedv.popShareData(AppListAct.class.getName() + "select");
                            if(listRet != null)
                            {
                                singleInfoSelect.listInfo.clear();
                                singleInfoSelect.listInfo.addAll((ArrayListEx)listRet);
                                singleInfoSelect.nCount = singleInfoSelect.listInfo.size();
                                if(singleInfoSelect.nCount > 0)
                                {
                                    nCurrentFilter = nCurrentFilter | Common.BAK_TYPE.MASK[14];
                                }
                                else
                                {
                                    nCurrentFilter = nCurrentFilter & ~Common.BAK_TYPE.MASK[14];
                                }
                            }
                        }
                        break;
                }
                // Redraws the rows and the content header with the merged counts.
                updateUI();
            }
        }
    }

    /**
     * Returns the pick list to hand to a browser, and may fill it in place. The list comes back
     * unchanged when the type is unticked, when nothing is picked, or when it already holds picks.
     * For a type ticked as a whole (nCount above 0, empty list) it is first expanded: contacts,
     * calls and SMS get every source record, types 10, 11, 12 and 14 get indexes 0 to nCount - 1,
     * and other types give null. Example: type 11 with source nCount 4 becomes [0, 1, 2, 3].
     */
    public static ArrayListEx getSelectList(int nType, int nCurrentFilter, Common.SingleInfo singleInfoSelect, Common.SingleInfo singleInfoSrc)
    {
        ArrayListEx listRet = null;
        if(singleInfoSelect != null)
        {
            if((Common.BAK_TYPE.MASK[nType] & nCurrentFilter) == 0)
            {
                listRet = singleInfoSelect.listInfo;
            }
            else if(singleInfoSelect.nCount == 0)
            {
                listRet = singleInfoSelect.listInfo;
            }
            else if(singleInfoSelect.listInfo.size() == 0)
            {
                // nothing picked individually: select everything from the source
                switch(nType)
                {
                    case 1:
                    case 2:
                    case 3:
                        singleInfoSelect.listInfo.addAll(singleInfoSrc.listInfo);
                        listRet = singleInfoSelect.listInfo;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                        // Indexes, not records, matching how FillInfo resolves these types through
                        // infoSrc.
                        for(int i = 0; i < singleInfoSrc.nCount; i++)
                        {
                            singleInfoSelect.listInfo.add(Integer.valueOf(i));
                        }
                        listRet = singleInfoSelect.listInfo;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                listRet = singleInfoSelect.listInfo;
            }
        }
        return listRet;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ShareDriver sharedv = AppMain.GetApplication().getLCC().GetShareDv();
        if(sharedv.getBRMethod() == Common.BAK_METHOD.PC)
        {
            ServerScanHelper.getInstance().endMatch();
            ServerScanHelper.getInstance().disconnect();
        }
    }

    /**
     * Folds or unfolds one level's grid. The arrow's tag holds whether the grid is open, and a
     * missing tag counts as open, so the first tap folds it.
     */
    private void setGroupClickListener(View vGroup, final View vChild, final ImageView imageArrow)
    {
        vGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Object obj = imageArrow.getTag();
                boolean bIsExplan;
                if(obj == null)
                {
                    bIsExplan = true;
                }
                else
                {
                    bIsExplan = (Boolean) imageArrow.getTag();
                }
                if(bIsExplan)
                {
                    vChild.setVisibility(View.GONE);
                    imageArrow.setImageResource(R.mipmap.icon_arrow_up);
                    imageArrow.setTag(Boolean.valueOf(false));
                }
                else
                {
                    vChild.setVisibility(View.VISIBLE);
                    imageArrow.setImageResource(R.mipmap.icon_arrow_down);
                    imageArrow.setTag(Boolean.valueOf(true));
                }
            }
        });
    }

    /**
     * Per-type detail of the pick, built by the main button and stored in the ShareDriver for the
     * next screen. Each list holds the picked records (contacts, calls, SMS), names (pictures,
     * music, video) or app package names, and nCurrentFilter keeps the filter it was built with.
     */
    public static class SelectDetailInfo
    {
        protected  ArrayListEx<ContactCommon.ContactInfo>         infoContact     = new ArrayListEx<>();
        protected  ArrayListEx<HistoryCallCommon.HistoryCallInfo> infoHistoryCall = new ArrayListEx<>();
        protected  ArrayListEx<HistorySMSCommon.SmsInfo>          infoSMS         = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoImage       = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoMusic       = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoVideo       = new ArrayListEx<>();

        protected  ArrayListEx<String>          infoApp         = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoWallpaper   = new ArrayListEx<>();
        protected  ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> infoRingtone    = new ArrayListEx<>();
        protected  ArrayListEx<String>          infoWifi        = new ArrayListEx<>();

        /**
         * Same value after every FillInfo call of one build; for a type whose list ends up null it
         * is the only record of whether the type was ticked.
         */
        protected  int                          nCurrentFilter;
        /**
         * Fills the list for nType from one content child. An unticked type and a type ticked as a
         * whole (empty pick list) both set the list to null, so the two differ only in
         * nCurrentFilter. Otherwise contacts, calls and SMS copy the picked records, and for 10,
         * 11, 12 and 14 each picked index is looked up in infoSrc and the name, or an app's
         * package name, is added. Null SingleInfo objects, as types outside CONTENT_TYPE_LIST
         * have, skip all of this.
         */
        public void FillInfo(int nType,int nFilter,Common.SingleInfo singleInfoSelect,Common.SingleInfo singleInfoSrc)
        {
            nCurrentFilter = nFilter;
            // Fetched before the branches; it is written only in the record and index cases, where
            // it is still the empty list the constructor made.
            ArrayListEx listDetailInfo = getInfoByType(nType);
            if(singleInfoSelect != null  && singleInfoSrc != null)
            {
                if((nCurrentFilter & Common.BAK_TYPE.MASK[nType]) == 0) // 不包含这种类别
                {
                    setInfoByType(nType,null);
                }
                else
                {
                    if(singleInfoSelect.listInfo.size() == 0) // 选择列表中没有具体的项目
                    {
                        setInfoByType(nType,null);
                    }
                    else
                    {
                        switch(nType)
                        {
                            // 这些表示的是真实的数据，选择列表保存的就是他们
                            case 1:
                            case 2:
                            case 3:
                                listDetailInfo.addAll(singleInfoSelect.listInfo);
                                break;
                            // 这些表示的没有意义的数字，或者是多媒体文件的数据，需要到大列表中去取真实的数据，选择列表保存的是索引
                            case 10:
                            case 11:
                            case 12:
                            case 14:
                            {
                                int nSelectCount = singleInfoSelect.listInfo.size();
                                for(int j=0; j<nSelectCount; j++)
                                {
                                    // Example: picks [2, 5] over image descriptions add the names
                                    // of the third and sixth images; a null entry in infoSrc adds
                                    // nothing.
                                    int nIndex = (Integer)singleInfoSelect.listInfo.get(j);
                                    Object obj = singleInfoSrc.listInfo.get(nIndex);
                                    if(obj != null)
                                    {
                                        if(obj instanceof ImageDesc)
                                        {
                                            listDetailInfo.add(((ImageDesc)obj).strName);
                                        }
                                        else if(obj instanceof AVDesc)
                                        {
                                            listDetailInfo.add(((AVDesc)obj).strName);
                                        }
                                        else if(obj instanceof AppDesc)
                                        {
                                            listDetailInfo.add(((AppDesc)obj).strPackageName);
                                        }
                                    }
                                }
                                break;
                            }

                            default:
                                setInfoByType(nType,null);
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Maps a type to its list field; types 0, 4, 6, 8, 9, 15, 16 and any other value give
         * null.
         */
        public ArrayListEx getInfoByType(int nType)
        {
            switch(nType)
            {
                case 1:
                    return infoContact;
                case 2:
                    return infoHistoryCall;
                case 3:
                    return infoSMS;
                case 5:
                    return infoWifi;
                case 7:
                    return infoRingtone;
                case 10:
                    return infoMusic;
                case 11:
                    return infoImage;
                case 12:
                    return infoVideo;
                case 13:
                    return infoWallpaper;
                case 14:
                    return infoApp;
            }
            return null;
        }
        /**
         * A non-null source is appended to the type's current list, if it has one; null replaces
         * the field itself with null rather than emptying it.
         */
        public void setInfoByType(int nType, ArrayListEx infoSrc)
        {
            if(infoSrc != null)
            {
                ArrayList infoDst = getInfoByType(nType);
                if(infoDst != null)
                {
                    infoDst.addAll(infoSrc);
                }
            }
            else
            {
                switch(nType)
                {
                    case 1:
                         infoContact = infoSrc;
                        break;
                    case 2:
                         infoHistoryCall = infoSrc;
                        break;
                    case 3:
                         infoSMS = infoSrc;
                        break;
                    case 5:
                         infoWifi = infoSrc;
                        break;
                    case 7:
                         infoRingtone = infoSrc;
                        break;
                    case 10:
                        infoMusic = infoSrc;
                        break;
                    case 11:
                        infoImage = infoSrc;
                        break;
                    case 12:
                        infoVideo = infoSrc;
                        break;
                    case 13:
                        infoWallpaper = infoSrc;
                        break;
                    case 14:
                         infoApp = infoSrc;
                        break;
                }
            }
        }

    }

    /**
     * Role level of device copy. The receiver has no content to count; the sender runs the
     * snapshot level with the same param, which in DEVICE_COPY state counts this device's local
     * data.
     */
    static class DataPrepareMrgDeviceCopy extends DataPrepareMrg
    {
        @Override
        boolean refreshData(BakData[] arrBakData, ConditionParam param, NotifyListener notifyListener)
        {
            boolean bRefreshed = false;

            if(param.deviceCopyRole == DeviceCopyRole.RECVER)
            {
                bRefreshed = true;
            }
            else
            {
                DataPrepareMrg dataPrepareMrg = param.act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_SNAPSHOT);
                bRefreshed = dataPrepareMrg.refreshData(arrBakData, param, notifyListener);
            }
            return bRefreshed;
        }
    }

    enum DeviceCopyRole {
        RECVER,
        SENDER
    }

    /**
     * Error and completion callbacks that the refreshers call from their worker thread; an int
     * error is a string resource id.
     */
    static interface NotifyListener {
        void OnError(int nStrId);

        void OnError(String strError);

        void onCommplete();
    }

    /**
     * Which backup the snapshot level reads: a snapshot index, or -1 with bSelectUnpackedFileList
     * true for the unpacked files.
     */
    static class ParamSnapshot {
        int nSnapshotIndex;
        boolean bSelectUnpackedFileList;
    }

    /**
     * Rebuilds only the content slot. For backup and device copy it counts the local data on this
     * device; for browse and restore it opens the chosen backup through a fresh user backup
     * manager and counts what that backup holds per type. The temporary manager is deleted before
     * returning, and the new content slot replaces the old one unless a stop is in progress.
     */
    static class DataPrepareMrgSnapshot extends DataPrepareMrg {

        @Override
        boolean refreshData(BakData[] arrBakData, ConditionParam param, NotifyListener notifyListener) {

            // slot 6 holds the browse content
            BakData arrBkData[] = new BakData[ITEM_COUNT];
            arrBkData[ITEM_CONTENT] = new BakData();

            // The counts below go into these fresh children, so earlier picks are dropped together
            // with the old slot.
            fillContentData(arrBkData);

            AppMain application = AppMain.GetApplication();
            LogicControlCenter lcc = application.getLCC();
            BackupDriver bkDriver = lcc.GetBackupDv();
            UserSharedPrefs usp = lcc.getUserSharedPerfs();
            lcc.GetUIDv();

            Common.BAK_METHOD method = param.method;
            Common.CORE_LOGIC_WORK_STATE state = param.state;
            String strMachineName = param.strMachineName;
            ParamSnapshot paramSnapshot = param.paramSnapshot;
            boolean bException = false;
            boolean bIsCreateBKM = false; //需额外执行删除用户备份管理器操作

            /////////////////////////////////////////////////////////////////
            //外部调用操作
            BackupSnapshotInfo.BackupSingleTypeInfo arrBakTypeInfoSrc[] = null;

            // Unpacked files only need the manager; no machine or snapshot lookup is done for
            // them.
            if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE && paramSnapshot.bSelectUnpackedFileList) {
                CLMEnumUserBakMgr.Core2Ex clm = bkDriver.enumUserBkMgr(Common.BAK_EXTERD.UI);
                if (null == clm) {
                    notifyListener.OnError(R.string.notify_enumbackupmgr_failed);
                    bException = true;
                } else {
                    String strAccount = "";
                    if (method == Common.BAK_METHOD.CLOUD) {
                        strAccount = usp.getAccount();
                    }

                    // Same rule as createBkMgr: an existing manager is stopped and deleted before
                    // a new one is made.
                    if (clm.arrExist[method.toInteger()]) {
                        bkDriver.setWorkState(Common.BAK_EXTERD.UI, method, strMachineName, Common.WORK_STATE.INTERRUPT);

                        boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, method);
                        if (!bSuccess) {

                            notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                            bException = true;
                        }
                    }

                    // no new manager is created once the old one could not be deleted
                    if (!bException) {
                        AtomicBoolean abSuccess = new AtomicBoolean();
                        int nStrID = bkDriver.createUserBkMgr(Common.BAK_EXTERD.UI, method, strAccount, null, abSuccess);
                        if (!abSuccess.get()) {
                            notifyListener.OnError(nStrID);
                            bException = true;
                        } else {
                            bIsCreateBKM = true;
                        }
                    }
                }

                SignatureMgr.getInstance().setNeedSave();

                Lg.d("===UITHD Enum summary End===");
            } else if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                Lg.d("===UITHD Enum summary Begin===");

                // A snapshot read needs both a machine name and a snapshot index; -1 here means no
                // snapshot was chosen.
                if (AlgoString.isEmpty(strMachineName)) {
                    notifyListener.OnError(R.string.notify_invalidmachine_failed);
                    bException = true;
                } else if (paramSnapshot.nSnapshotIndex == -1) {
                    notifyListener.OnError(R.string.notify_invalidsnapshot);
                    bException = true;
                } else {
                    //在UI模块注册一个用户备份管理器
                    CLMEnumUserBakMgr.Core2Ex clm = bkDriver.enumUserBkMgr(Common.BAK_EXTERD.UI);
                    if (null == clm) {
                        notifyListener.OnError(R.string.notify_enumbackupmgr_failed);
                        bException = true;
                    } else {
                        String strAccount = "";
                        if (method == Common.BAK_METHOD.CLOUD) {
                            strAccount = usp.getAccount();
                        }

                        if (clm.arrExist[method.toInteger()]) {
                            bkDriver.setWorkState(Common.BAK_EXTERD.UI, method, strMachineName, Common.WORK_STATE.INTERRUPT);

                            boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, method);
                            if (!bSuccess) {
                                notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                                bException = true;
                            }
                        }

                        // no new manager is created once the old one could not be deleted
                        if (!bException) {
                            AtomicBoolean abSuccess = new AtomicBoolean();
                            int nStrID = bkDriver.createUserBkMgr(Common.BAK_EXTERD.UI, method, strAccount, null, abSuccess);
                            if (!abSuccess.get()) {
                                notifyListener.OnError(nStrID);
                                bException = true;
                            } else {
                                bIsCreateBKM = true;

                                // The chain runs in this order: machine list, machine selection,
                                // then the snapshot detail whose per-type info drives the counts
                                // below.
                                CLMEnumMachine.Core2Ex clmEnumMachie = bkDriver.enumMachine(Common.BAK_EXTERD.UI, method, null);
                                if (null == clmEnumMachie) {
                                    notifyListener.OnError(R.string.notify_enummachine_failed);
                                    bException = true;
                                } else {
                                    boolean bSuccess = bkDriver.selectMachine(Common.BAK_EXTERD.UI, method, strMachineName);
                                    if (!bSuccess) {
                                        notifyListener.OnError(R.string.notify_selectmachine_failed);
                                        bException = true;
                                    } else {
                                        CLMEnumSnapshotDetail.Core2Ex clmEnumSnapShotDetail = bkDriver.enumDetail(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex);
                                        if (null == clmEnumSnapShotDetail) {
                                            notifyListener.OnError(R.string.notify_enumsnapshotdetail_failed);
                                            bException = true;
                                        } else {
                                            BackupSnapshotInfo bakSnapShotInfo = clmEnumSnapShotDetail.info;
                                            arrBakTypeInfoSrc = bakSnapShotInfo.arrSingleTypeInfo;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                SignatureMgr.getInstance().setNeedSave();

                Lg.d("===UITHD Enum summary End===");
            }

            /////////////////////////////////////////////////////////////////
            //统计本地数据

            if (!bException) {

                // Passed to the long unpacked-file and snapshot reads; it returns m_bKeepWorking,
                // which starts true.
                KeepWorkCallBack kwcb = new KeepWorkCallBack() {
                    public boolean CheckNeedKeepWorking() {
                        return m_bKeepWorking;
                    }
                };

                //本地操作
                if (state == Common.CORE_LOGIC_WORK_STATE.BACKUP || state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                    // Types 0 to 15; types without a row have a null infoSrc and are skipped.
                    for (int nType = 0; nType < 16; nType++) {
                        Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSrc;
                        Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSelectSummary;
                        if (null == singleInfoSrc) {
                            continue;
                        }

                        switch (nType) {
                        case 14: {
                            ArrayListEx<AppDesc> listApp = AppCommon.GetLocalDescs(param.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listApp);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 11: {
                            ArrayListEx<ImageDesc> listDesc = PictureCommon.GetLocalInfos(param.act, 0, -1, "2eXp0OrT2/");
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 10: {
                            ArrayListEx<AVDesc> listDesc = MusicCommon.GetLocalInfos(param.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 12: {
                            ArrayListEx<AVDesc> listDesc = VideoCommon.GetLocalInfos(param.act, 0, -1);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listDesc);
                            singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            break;
                        }
                        case 1: {
                            ArrayListEx<ContactCommon.ContactInfo> listContact = ContactCommon.GetLocalInfos(param.act);
                            // When a read returns null the old, empty list is kept, leaving nCount
                            // 0.
                            if (null != listContact) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listContact);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        case 2: {
                            ArrayListEx<HistoryCallCommon.HistoryCallInfo> listHistoryCall = HistoryCallCommon.GetLocalInfos(param.act);
                            if (null != listHistoryCall) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listHistoryCall);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        case 3: {
                            ArrayListEx<HistorySMSCommon.SmsInfo> listSMS = HistorySMSCommon.GetLocalInfos(param.act);
                            if (null != listSMS) {
                                singleInfoSrc.listInfo.clear();
                                singleInfoSrc.listInfo.addAll(listSMS);
                                singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                            }
                            break;
                        }
                        case 7: {
                            ArrayListEx<DeviceCopyServerDesc.RingtoneInfo> listRington = RingtoneCommon.GetLocalInfos(param.act);
                            singleInfoSrc.listInfo.clear();
                            singleInfoSrc.listInfo.addAll(listRington);
                            singleInfoSrc.nCount = listRington.size();

                            break;
                        }
                        // The remaining listed types, wifi (5) and wallpaper (13), count as one
                        // entry on this device.
                        default:
                            singleInfoSrc.nCount = 1;
                            break;
                        }
                    }
                } else if (state == Common.CORE_LOGIC_WORK_STATE.BROWSE || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                    //有勾选展开
                    if (paramSnapshot.bSelectUnpackedFileList) {
                        // Counts come from the unpacked-file summary; contacts, calls and SMS are
                        // read in full so they can be browsed and picked later.
                        CLMGetUnpackedFileInfo.Core2Ex clm = bkDriver.getUnpackedFileInfo(Common.BAK_EXTERD.UI, method, strMachineName);
                        for (int nType = 0; nType < 16; nType++) {
                            Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSrc;
                            Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSelectSummary;
                            if (null == singleInfoSrc) {
                                continue;
                            }

                            switch (nType) {

                            case 2: {
                                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo res = bkDriver.getHistoryCallInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 1: {
                                CLMBrowserContact.Core2ExGetContactInfo res = bkDriver.getContactInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 3: {
                                CLMBrowserSMS.Core2ExGetSMSInfo res = bkDriver.getHistorySMSInfoListFromUnpackedFile(Common.BAK_EXTERD.UI, method, strMachineName, kwcb);

                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 5:
                            case 13:
                                // Wifi and wallpaper count as present (1) or absent (0), whatever
                                // their file count.
                                singleInfoSrc.nCount = clm.arrTypeFileCount[nType] == 0 ? 0 : 1;
                                break;
                            default:
                                // Other types take the file count of their type, e.g. 20 picture
                                // files give nCount 20.
                                singleInfoSrc.nCount = clm.arrTypeFileCount[nType];
                                break;
                            }
                        }
                    }
                    //无勾选展开
                    else if (null != arrBakTypeInfoSrc) {
                        for (int nType = 0; nType < 16; nType++) {
                            Common.SingleInfo singleInfoSrc = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSrc;
                            Common.SingleInfo singleInfoSelectedSummary = ((BackupMainAct.DataChildContent) arrBkData[ITEM_CONTENT].childs.get(nType)).infoSelectSummary;
                            // Types the snapshot has no info for keep nCount 0.
                            if (null == arrBakTypeInfoSrc[nType]) {
                                continue;
                            }

                            int nFileCount = 0;
                            BackupSnapshotInfo.BackupSingleTypeInfo bkinfo = arrBakTypeInfoSrc[nType];
                            if (bkinfo != null && bkinfo.listFileInfo != null) {
                                // All files count when inherited browsing is on or when restoring;
                                // otherwise files with bInherit set are left out. Example: 10
                                // files of which 4 are inherited count 10 in restore and 6 in a
                                // browse without inherit. The browser threads use the same rule
                                // for bInnerBroswer.
                                if (usp.getInheritBrowse() || state == Common.CORE_LOGIC_WORK_STATE.RESTORE) {
                                    nFileCount = bkinfo.listFileInfo.size();
                                } else {
                                    for (int x = 0; x < bkinfo.listFileInfo.size(); x++) {
                                        if (!bkinfo.listFileInfo.get(x).bInherit) {
                                            nFileCount++;
                                        }
                                    }
                                }
                            }

                            switch (nType) {
                            case 2: {
                                // No files means nothing to read, so the record read is skipped.
                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserHistoryCall.Core2ExGetHistoryCallInfo res = bkDriver.getHistoryInfoInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 1: {
                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserContact.Core2ExGetContactInfo res = bkDriver.getContactInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);
                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            case 3: {

                                if (nFileCount == 0) {
                                    singleInfoSrc.nCount = 0;
                                    break;
                                }
                                CLMBrowserSMS.Core2ExGetSMSInfo res = bkDriver.getHistorySMSInfoListFromSnapshot(Common.BAK_EXTERD.UI, method, strMachineName, paramSnapshot.nSnapshotIndex, kwcb);

                                if (null != res && res.listInfo != null) {

                                    singleInfoSrc.listInfo.clear();
                                    singleInfoSrc.listInfo.addAll(res.listInfo);
                                    singleInfoSrc.nCount = singleInfoSrc.listInfo.size();
                                }
                                break;
                            }
                            default:
                                singleInfoSrc.nCount = nFileCount;
                                break;
                            }
                        }
                    }
                }
            }

            // The temporary manager is deleted before the commit; if that fails the method returns
            // false without committing and without onCommplete.
            if (bIsCreateBKM) {
                boolean bSuccess = bkDriver.deleteUserBkMgr(Common.BAK_EXTERD.UI, param.method);
                if (!bSuccess) {
                    notifyListener.OnError(R.string.notify_deleteuserbackupmgr_failed);
                    return false;
                }
            }
            // A stopped run leaves m_arrBakData as it was.
            if (!param.act.m_bIsInterrupt) {
                arrBakData[ITEM_CONTENT] = arrBkData[ITEM_CONTENT];
            }
            notifyListener.onCommplete();

            // False when any step reported an error, even though the partly filled content slot
            // was committed.
            return !bException;
        }

        /**
         * Read by the KeepWorkCallBack given to the long reads; it starts true.
         */
        private boolean m_bKeepWorking = true;
    }

	/**
	 * Rebuilds the snapshot and content slots for one machine. It lists that machine's snapshots
	 * through a temporary user backup manager, adds an unpacked-files entry outside restore,
	 * deletes the manager and then lets the snapshot level, which makes its own manager, count the
	 * content.
	 */
	static class DataPrepareMrgMachine extends DataPrepareMrg
	{
		@Override
		boolean refreshData( BakData[] arrBakData, ConditionParam conditionParam, NotifyListener listener )
		{
			BakData[]	arrBakDataTmp = new BakData[ITEM_COUNT];

			arrBakDataTmp[ITEM_SNAPSHOT]	= new BakData();
			arrBakDataTmp[ITEM_CONTENT]	= new BakData();

			BackupMainAct.fillContentData( arrBakDataTmp );

			AppMain					am			= AppMain.GetApplication();
			LogicControlCenter		lcc			= am.getLCC();
			BackupDriver			backupdv	= lcc.GetBackupDv();
			UserSharedPrefs			usp			= lcc.getUserSharedPerfs();
			lcc.GetUIDv();


			Common.BAK_METHOD	bakmethod		= conditionParam.method;
			String				strMachineName	= conditionParam.strMachineName;
			boolean				bCreateUserBkMgr= false;
			boolean				bException		= false;

			// Labelled block: each failure breaks out to the shared cleanup and commit below.
			l1:
			if( AlgoString.isEmpty( strMachineName ) )
			{
				listener.OnError( R.string.notify_invalidmachine_failed );
				bException	= true;
			}
			else
			{
				CLMEnumUserBakMgr.Core2Ex	clm	= backupdv.enumUserBkMgr( Common.BAK_EXTERD.UI );
				if( clm == null )
				{
					listener.OnError( R.string.notify_enumbackupmgr_failed );
					bException	= true;
				}
				else
				{
					String	strAccount	= "";

					if( conditionParam.method == Common.BAK_METHOD.CLOUD )
					{
						strAccount	= usp.getAccount();
					}

					if( clm.arrExist[bakmethod.toInteger()] )
					{
						// As in createBkMgr, work on this machine is interrupted and the old
						// manager deleted before a new one is made.
						backupdv.setWorkState( Common.BAK_EXTERD.UI, bakmethod, strMachineName, Common.WORK_STATE.INTERRUPT );
						if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
						{
							listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
							bException	= true;
							break l1;
						}
					}

					AtomicBoolean	abSuccess	= new AtomicBoolean();
					int nStrID		= backupdv.createUserBkMgr( Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess );
					if( abSuccess.get() == false )
					{
						listener.OnError( nStrID );
						bException	= true;
						break l1;
					}

					bCreateUserBkMgr	= true;

					CLMEnumMachine.Core2Ex	clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
					if( clm1 == null )
					{
						listener.OnError( R.string.notify_enummachine_failed );
						bException	= true;
						break l1;
					}

					// A machine name not in the list ends the block with no error and no exception
					// flag, leaving the snapshot slot empty and the refresh reported as
					// successful.
					boolean	bExistMachine	= false;
					for( int x = 0; x < clm1.listInfo.size(); x++ )
					{
						if( clm1.listInfo.get( x ).strMachineName.compareTo( strMachineName ) == 0 )
						{
							bExistMachine	= true;
							break;
						}
					}

					if( bExistMachine == false )
					{
						break l1;
					}

					// The machine is selected before its snapshots are listed.
					if( backupdv.selectMachine( Common.BAK_EXTERD.UI, bakmethod, strMachineName ) == false )
					{
						listener.OnError( R.string.notify_selectmachine_failed );
						bException	= true;
						break l1;
					}

					CLMEnumSnapshot.Core2Ex	clm2	= backupdv.enumSnapshot( Common.BAK_EXTERD.UI, bakmethod, strMachineName );
					// A missing snapshot list is an error; an empty one is not.
					if( clm2 == null || clm2.listInfo == null )
					{
						listener.OnError( R.string.notify_enumsnapshot_failed );
						bException	= true;
						break l1;
					}

					// Snapshot names are the backup time strings, in the order the driver lists
					// them.
					synchronized( arrBakDataTmp[ITEM_SNAPSHOT].childs )
					{
						arrBakDataTmp[ITEM_SNAPSHOT].childs.clear();

						for( int x = 0; x < clm2.listInfo.size(); x++ )
						{
							BackupSimpleInfo	si	= clm2.listInfo.get( x );
							DataChildSnapshot	ds	= new DataChildSnapshot();

							ds.strName	= si.timeBackup.toString();
							ds.object	= si;
							arrBakDataTmp[ITEM_SNAPSHOT].childs.add( ds );
						}
					}

					// 非恢复状态下，在首位加入未打包文件（快速备份）节点
					if( conditionParam.state != Common.CORE_LOGIC_WORK_STATE.RESTORE )
					{
						CLMGetUnpackedFileInfo.Core2Ex	msgUnpackFileInfo	= backupdv.getUnpackedFileInfo( Common.BAK_EXTERD.UI, bakmethod, strMachineName );
						// Added first, and only when the unpacked files total more than zero
						// bytes.
						if( msgUnpackFileInfo != null && msgUnpackFileInfo.lFileTotalSize > 0 )
						{
							DataChildSnapshot	dataChild	= new DataChildSnapshot();
							dataChild.strName	= conditionParam.act.getString( R.string.widget_text_setting_autobackupquick_title );
							dataChild.object	= msgUnpackFileInfo;
							arrBakDataTmp[ITEM_SNAPSHOT].childs.add( 0, dataChild );
						}
					}

					// The manager is deleted before the snapshot level runs, and the flag is
					// cleared so the cleanup below does not delete it twice.
					if( bCreateUserBkMgr == true )
					{
						if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
						{
							listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						}
					}

					bCreateUserBkMgr	= false;

					// 设置下一节点参数
					ConditionParam	paramEnumSnapshot	= new ConditionParam();
					paramEnumSnapshot.state	= conditionParam.state;
					paramEnumSnapshot.method	= conditionParam.method;
					paramEnumSnapshot.strMachineName	= conditionParam.strMachineName;
					paramEnumSnapshot.act	= conditionParam.act;

					// 直接调用下一节点
					if( conditionParam.state == Common.CORE_LOGIC_WORK_STATE.BACKUP || conditionParam.state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY )
					{
						// Backup and device copy count local data once; which snapshot is listed
						// does not matter for them.
						DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_SNAPSHOT );
						if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumSnapshot, listener ) == false )
						{
							bException	= true;
							break l1;
						}
					}
					else
					{
						// Restore and browse run the snapshot level for every entry in turn, each
						// time making that entry the shown one. Every run replaces the content
						// slot, so the last entry processed wins: for [unpacked, A, B] the slot
						// ends showing B with B's counts. A failing run stops the loop with that
						// entry shown.
						if( arrBakDataTmp[ITEM_SNAPSHOT].childs.size() > 0 )
						{
							for( int i = 0; i < arrBakDataTmp[ITEM_SNAPSHOT].childs.size();i++ )
							{
								DataChildSnapshot child	= (DataChildSnapshot)arrBakDataTmp[ITEM_SNAPSHOT].childs.get( i );

								arrBakDataTmp[ITEM_SNAPSHOT].objDisplay	= child;

								if( child.object instanceof CLMGetUnpackedFileInfo.Core2Ex )
								{
									// The unpacked entry is read only in browse mode.
									if( conditionParam.state != Common.CORE_LOGIC_WORK_STATE.BROWSE )
									{
										continue;
									}

									arrBakDataTmp[ITEM_SNAPSHOT].nImageResource	= R.mipmap.ic_snapshot;
									paramEnumSnapshot.paramSnapshot.bSelectUnpackedFileList	= true;
									paramEnumSnapshot.paramSnapshot.nSnapshotIndex			= -1;
								}
								else
								{
									BackupSimpleInfo	bakinfo	= (BackupSimpleInfo)child.object;
									paramEnumSnapshot.paramSnapshot.bSelectUnpackedFileList	= false;
									paramEnumSnapshot.paramSnapshot.nSnapshotIndex			= bakinfo.nSnapshotIndex;
									// A partly failed backup gets the broken-snapshot icon.
									if( bakinfo.bPartFail )
									{
										arrBakDataTmp[ITEM_SNAPSHOT].nImageResource	= R.mipmap.ic_snapshot_broken;
									}
									else
									{
										arrBakDataTmp[ITEM_SNAPSHOT].nImageResource	= R.mipmap.ic_snapshot;
									}
								}

								DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_SNAPSHOT );
								if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumSnapshot, listener ) == false )
								{
									bException	= true;
									break;
								}
							}
						}
					}
				}
			}

			// Reached with the flag still set only when a break left the manager alive.
			if( bCreateUserBkMgr == true )
			{
				if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
				{
					listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
				}
			}

			/* 填充数据 */
			listener.onCommplete();

			// Snapshot and content are committed together so the shown snapshot and the counts
			// belong to each other.
			if( !conditionParam.act.m_bIsInterrupt )
			{
				arrBakData[ITEM_SNAPSHOT]	= arrBakDataTmp[ITEM_SNAPSHOT];
				arrBakData[ITEM_CONTENT]	= arrBakDataTmp[ITEM_CONTENT];
			}

			return !bException;
		}
	}

	/**
	 * Rebuilds the machine, snapshot and content slots for one storage method. Through a temporary
	 * user backup manager it makes sure every relevant machine has a show name, creates this
	 * device's machine on first use, pairs machines with show names, and then cascades into the
	 * first machine.
	 */
	static class DataPrepareMrgMethod extends DataPrepareMrg
	{
		@Override
		boolean refreshData( BakData[] arrBakData, ConditionParam conditionParam, NotifyListener listener )
		{
			BakData[]	arrBakDataTmp	= new BakData[ITEM_COUNT];

			arrBakDataTmp[ITEM_MECHINE]	= new BakData();
			arrBakDataTmp[ITEM_SNAPSHOT]	= new BakData();
			arrBakDataTmp[ITEM_CONTENT]	= new BakData();

			BackupMainAct.fillContentData( arrBakDataTmp );

			AppMain					am				= AppMain.GetApplication();
			LogicControlCenter		lcc				= am.getLCC();
			BackupDriver			backupdv		= lcc.GetBackupDv();
			ShareDriver				sd				= lcc.GetShareDv();
			UserSharedPrefs			usp				= lcc.getUserSharedPerfs();
			lcc.GetUIDv();

			Common.BAK_METHOD				bakmethod		= conditionParam.method;
			Common.CORE_LOGIC_WORK_STATE	status			= conditionParam.state;
			Context					context			= conditionParam.act;
			String					strAccount		= "";
			boolean					bException		= false;
			boolean					bCreateUserBkMgr= false;

			CLMEnumUserBakMgr.Core2Ex	clm	= backupdv.enumUserBkMgr( Common.BAK_EXTERD.UI );
			l1:
			if( clm == null )
			{
				listener.OnError( R.string.notify_enumbackupmgr_failed );
				bException	= true;
			}
			else
			{
				if( bakmethod == Common.BAK_METHOD.CLOUD )
				{
					strAccount	= usp.getAccount();
				}

				if( clm.arrExist[bakmethod.toInteger()] )
				{
					// The machine passed is the one currently selected in the ShareDriver.
					backupdv.setWorkState( Common.BAK_EXTERD.UI, bakmethod, sd.getBRSelectMachine(), Common.WORK_STATE.INTERRUPT );
					if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
					{
						listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						bException	= true;
						break l1;
					}
				}

				AtomicBoolean	abSuccess	= new AtomicBoolean();
				int nStrID		= backupdv.createUserBkMgr( Common.BAK_EXTERD.UI, bakmethod, strAccount, null, abSuccess );
				if( abSuccess.get() == false )
				{
					listener.OnError( nStrID );
					bException	= true;
					break l1;
				}
				bCreateUserBkMgr	= true;

				ArrayList<MachineShowName>			listShowName;
				AtomicBoolean						bRet	= new AtomicBoolean(false);
				// bRet, not the list, says whether the call worked; a null list with bRet true is
				// treated as empty.
				listShowName	= backupdv.enumMachineShowName( Common.BAK_EXTERD.UI, bakmethod, bRet );
				if( bRet.get() == false )
				{
					listener.OnError( R.string.notify_enummachinename_failed );
					bException	= true;
					break l1;
				}
				if( listShowName == null )
				{
					listShowName	= new ArrayList<MachineShowName>();
				}

				CLMEnumMachine.Core2Ex			clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
				if( clm1 == null )
				{
					listener.OnError( R.string.notify_enummachine_failed );
					bException	= true;
					break l1;
				}

				boolean	bExistMachine	= false;
				if( clm1.listInfo != null )
				{
					// A machine without a show name gets one only if it is the default machine (a
					// new random code and the localized machine label) or this device's machine
					// (its ID and display name); other machines stay without one.
					for( MachineInfo temp : clm1.listInfo )
					{
						boolean	bExistShowName= false;
						for( int i = 0;i < listShowName.size();i++ )
						{
							MachineShowName	showName	= listShowName.get( i );
							if( showName.strMachineName.equals( temp.strMachineName ) )
							{
								bExistShowName	= true;
								break;
							}
						}

						if( !bExistShowName )
						{
							MachineShowName	showName;
							if( temp.strMachineName.equals( sd.getDefaultMachineName() ) )
							{
								showName				= new MachineShowName();
								showName.strMachineName	= temp.strMachineName;

								AlgoUUID	uuid	= new AlgoUUID();
								uuid.generate();
								showName.strMachineCode	= uuid.toString();
								showName.strShowName	= context.getResources().getString( R.string.widget_text_machine );
							}
							else if( temp.strMachineName.equals( sd.getCurrentMachineUniqueName() ) )
							{
								showName				= new MachineShowName();
								showName.strMachineName	= temp.strMachineName;
								showName.strMachineCode	= sd.getBRSelectMachineID();
								showName.strShowName	= sd.getBRMachineDisplayName();
							}
							else
							{
								continue;
							}

							if( backupdv.addMachineShowName( Common.BAK_EXTERD.UI, bakmethod, showName, true ) == false )
							{
								listener.OnError( R.string.notify_alter_enummachinename_failed );
								bException	= true;
								break;
							}

							listShowName.add( showName );
						}
					}

					// 判断当前机器是否存在，当设备首次登陆时需要先建立
					for( int i = 0;i < listShowName.size();i++ )
					{
						MachineShowName	showName	= listShowName.get( i );

						// This device counts as present when some show name carries its machine ID
						// as code.
						if( AlgoString.isEqual( showName.strMachineCode, sd.getBRSelectMachineID() ) )
						{
							bExistMachine	= true;
						}
					}
				}

				// 新设备登陆的情况处理
				if( !bExistMachine )
				{
					// Creates this device's machine and its show name, so a first sign-in on a new
					// device still lists the device.
					if( backupdv.createMachine( Common.BAK_EXTERD.UI, bakmethod, sd.getCurrentMachineUniqueName() ) == false )
					{
						listener.OnError( R.string.notify_createmachine_failed );
						bException	= true;
						break l1;
					}

					MachineShowName	showName	= new MachineShowName();
					showName.strMachineName	= sd.getCurrentMachineUniqueName();
					showName.strMachineCode	= sd.getBRSelectMachineID();
					showName.strShowName	= sd.getBRMachineDisplayName();
					if( backupdv.addMachineShowName( Common.BAK_EXTERD.UI, bakmethod, showName, true ) == false )
					{
						listener.OnError( R.string.notify_alter_enummachinename_failed );
						bException	= true;
						break l1;
					}
				}

				AtomicBoolean	bRet1	= new AtomicBoolean(false);
				// Listed again to include the names added above; a null list ends the block
				// without an error.
				listShowName	= backupdv.enumMachineShowName( Common.BAK_EXTERD.UI, bakmethod, bRet1 );
				if( bRet1.get() == false )
				{
					listener.OnError( R.string.notify_enummachinename_failed );
					bException	= true;
					break l1;
				}
				if( listShowName == null )
				{
					break l1;
				}

				// 设置默认本机显示名称
				for( int i = 0;i < listShowName.size();i++ )
				{
					MachineShowName	showName	= listShowName.get( i );
					// Changes only this local copy, so the default machine is shown with the
					// localized label.
					if( AlgoString.isEqual( showName.strMachineName, sd.getDefaultMachineName() ) )
					{
						showName.strShowName	= context.getResources().getString( R.string.widget_text_machine );
					}
				}

				// Machines are listed again after a possible createMachine.
				clm1	= backupdv.enumMachine( Common.BAK_EXTERD.UI, bakmethod, null );
				if( clm1 == null )
				{
					listener.OnError( R.string.notify_enummachine_failed );
					bException	= true;
					break l1;
				}

				ArrayList<MachineInfo>		machines;
				machines	= new ArrayListEx<MachineInfo>();

				synchronized( machines )
				{
					machines.clear();

					for( int x = 0; x < clm1.listInfo.size(); x++ )
					{
						MachineInfo	mi	= clm1.listInfo.get( x );

						machines.add( mi );
					}
				}

				// 机器名称匹配
				for( int i = 0;i < listShowName.size();i++ )
				{
					MachineShowName	michineName	= listShowName.get( i );

					// Entries follow show-name order; a machine without a matching show name gets
					// no entry.
					for( MachineInfo machineInfo : machines )
					{
						if( AlgoString.isEqual( michineName.strMachineName, machineInfo.strMachineName ) )
						{
							DataChildMachine	dataChild	= new DataChildMachine();
							dataChild.info		= machineInfo;
							dataChild.showName	= michineName;

							arrBakDataTmp[ITEM_MECHINE].nImageResource	= R.mipmap.ic_machine;
							arrBakDataTmp[ITEM_MECHINE].childs.add( dataChild );
						}
					}
				}

				// Deleted before the machine level runs, since that level makes its own manager.
				if( bCreateUserBkMgr == true )
				{
					if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
					{
						listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
						bException	= true;
						break l1;
					}
				}

				bCreateUserBkMgr	= false;

				// The first machine becomes the shown one and the machine level refreshes
				// snapshots and content for it; with no machines the lower slots stay empty.
				if( arrBakDataTmp[ITEM_MECHINE].childs.size() > 0 )
				{
					// 设置下一节点参数
					ConditionParam	paramEnumMachine	= new ConditionParam();
					paramEnumMachine.state	= conditionParam.state;
					paramEnumMachine.method	= conditionParam.method;
					paramEnumMachine.strMachineName	= ((DataChildMachine)arrBakDataTmp[ITEM_MECHINE].childs.get(0)).info.strMachineName;
					paramEnumMachine.act		= conditionParam.act;

					arrBakDataTmp[ITEM_MECHINE].nImageResource	= R.mipmap.ic_machine;
					arrBakDataTmp[ITEM_MECHINE].objDisplay		= arrBakDataTmp[ITEM_MECHINE].childs.get( 0 );

					DataPrepareMrg	dataPrepareMrg= conditionParam.act.dataPrepare.obtion( TYPE_CONTRAL.CONTRAL_MACHINE );

					if( dataPrepareMrg.refreshData( arrBakDataTmp, paramEnumMachine, listener ) == false )
					{
						bException	= true;
						break l1;
					}
				}
			}

			if( bCreateUserBkMgr == true )
			{
				if( backupdv.deleteUserBkMgr( Common.BAK_EXTERD.UI, bakmethod ) == false )
				{
					listener.OnError( R.string.notify_deleteuserbackupmgr_failed );
					bException	= true;
				}
			}

			/* 填充数据 */
			if( !conditionParam.act.m_bIsInterrupt )
			{
				// The three lower slots are replaced together unless a stop is in progress.
				arrBakData[ITEM_MECHINE]	= arrBakDataTmp[ITEM_MECHINE];
				arrBakData[ITEM_SNAPSHOT]	= arrBakDataTmp[ITEM_SNAPSHOT];
				arrBakData[ITEM_CONTENT]	= arrBakDataTmp[ITEM_CONTENT];
			}

			listener.onCommplete();

			return !bException;
		}
	}

	/**
	 * object is either a BackupSimpleInfo for a snapshot or a CLMGetUnpackedFileInfo.Core2Ex for
	 * the unpacked files; every reader tells them apart with instanceof.
	 */
	static class DataChildSnapshot extends DataChildCommon
	{
		String		strName;
		Object		object;
	}

	/**
	 * A machine and the show name it is listed under.
	 */
	static class DataChildMachine extends DataChildCommon
	{
		MachineInfo				info;
		MachineShowName			showName;
	}

    static class DataChildMethod extends DataChildCommon{
        int nTitleResource;
        int nImageResource;
        Common.BAK_METHOD method;
    }

    /**
     * bIsServer is true for the sender role.
     */
    static class DataChildDeviceCopyRoles extends DataChildCommon {
        int nTitleResource;
        int nImageResource;
        boolean bIsServer;
    }

    /**
     * Posts int errors to the UI through the activity's sendNotify.
     */
    static class NotifyListenerCommon implements BackupMainAct.NotifyListener {
        public NotifyListenerCommon(BackupMainAct context) {
            act = context;
        }
        @Override
        public void OnError(String strNotify) {

        }

        @Override
        public void OnError(int nError) {

            class NotifyImp extends ActCmn.Notify {
                @Override
                public void onNotify() {
                    AppMain             am      = (AppMain)act.getApplication();
                    LogicControlCenter  lcc     = am.getLCC();
                    lcc.GetShareDv();
                    lcc.GetBackupDv();
                    lcc.getUserSharedPerfs();
                    UIDriver            uidv    = lcc.GetUIDv();
                    // Tested when the notify runs, not when the error was raised.
                    if(!act.m_bIsInterrupt) {
                        uidv.popSysNotify(act,act.getResources().getString(nError));
                    }
                }
            }
            act.sendNotify(new NotifyImp());
        }

        @Override
        public void onCommplete() {
        }

        BackupMainAct act;
    }

    /**
     * Top level: rebuilds all five lower slots for a work state. For backup, restore and browse it
     * offers local, cloud and PC, shows local and cascades into the method level; for device copy
     * it offers receiver and sender with the receiver shown, and nothing lower is prepared.
     */
    static class DataPrepareMrgType extends DataPrepareMrg {

        @Override
        boolean refreshData(BakData[] arrBakData, BackupMainAct.ConditionParam param, BackupMainAct.NotifyListener notifyListener) {
            BakData[] arrBakDataTmp = new BakData[ITEM_COUNT];
            arrBakDataTmp[ITEM_BAK_METHOD] = new BakData();
            arrBakDataTmp[ITEM_MECHINE] = new BakData();
            arrBakDataTmp[ITEM_SNAPSHOT] = new BakData();
            arrBakDataTmp[ITEM_CONTENT] = new BakData();
            arrBakDataTmp[ITEM_DEVICE_COPY_ROLE] = new BakData();

            fillContentData(arrBakDataTmp);

            boolean             bException = false;
            AppMain             am      = AppMain.GetApplication();
            LogicControlCenter  lcc     = am.getLCC();
            UserSharedPrefs     usp     = lcc.getUserSharedPerfs();
            Common.CORE_LOGIC_WORK_STATE state = param.state;

            if(param.state != Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                // param.method is set from the sign-in flag; the cascade itself uses the first
                // method entry, local.
                if (usp.getSignin()) {
                    param.method = Common.BAK_METHOD.CLOUD;
                } else {
                    param.method = Common.BAK_METHOD.LOCAL;
                }

                {
                    ArrayListEx<DataChildMethod> dataMethods = arrBakDataTmp[ITEM_BAK_METHOD].childs;
                    dataMethods.clear();
                    DataChildMethod methodLocal = new DataChildMethod();
                    methodLocal.method = Common.BAK_METHOD.LOCAL;
                    DataChildMethod methodCloud = new DataChildMethod();
                    methodCloud.method = Common.BAK_METHOD.CLOUD;
                    DataChildMethod methodPC = new DataChildMethod();
                    methodPC.method = Common.BAK_METHOD.PC;
                    dataMethods.add(methodLocal);
                    dataMethods.add(methodCloud);
                    dataMethods.add(methodPC);
                    // Titles and icons depend on the state; MethodGridAdaper reads both the method
                    // and the mode back from these title ids.
                    switch (state) {
                        case BACKUP:
                            methodLocal.nImageResource = R.mipmap.ic_solu_backup_local;
                            methodLocal.nTitleResource = R.string.widget_text_backuplocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_backup_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_backupcloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_backup_pc;
                            methodPC.nTitleResource = R.string.widget_text_backuppc;
                            break;
                        case RESTORE:
                            methodLocal.nImageResource = R.mipmap.ic_solu_restore_local;
                            methodLocal.nTitleResource = R.string.widget_text_restorelocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_restore_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_restorecloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_restore_pc;
                            methodPC.nTitleResource = R.string.widget_text_restorepc;
                            break;
                        case BROWSE:
                            methodLocal.nImageResource = R.mipmap.ic_solu_browse_local;
                            methodLocal.nTitleResource = R.string.widget_text_browselocal;
                            methodCloud.nImageResource = R.mipmap.ic_solu_browse_cloud;
                            methodCloud.nTitleResource = R.string.widget_text_browsecloud;
                            methodPC.nImageResource = R.mipmap.ic_solu_browse_pc;
                            methodPC.nTitleResource = R.string.widget_text_browsepc;
                            break;
                    }
                }
                if (arrBakDataTmp[ITEM_BAK_METHOD].childs.size() > 0) {
                    DataChildMethod dataMethod = null;
                    dataMethod = (DataChildMethod) arrBakDataTmp[ITEM_BAK_METHOD].childs.get(0);
                    ConditionParam paramEnumMachine = new ConditionParam();
                    paramEnumMachine.state = param.state;
                    paramEnumMachine.method = dataMethod.method;
                    paramEnumMachine.act = param.act;
                    arrBakDataTmp[ITEM_BAK_METHOD].nImageResource = dataMethod.nImageResource;
                    arrBakDataTmp[ITEM_BAK_METHOD].objDisplay = arrBakDataTmp[ITEM_BAK_METHOD].childs.get(0);
                    DataPrepareMrg dataPrepareMrg = param.act.dataPrepare.obtion(BackupMainAct.TYPE_CONTRAL.CONTRAL_METHOD);
                    if (!dataPrepareMrg.refreshData(arrBakDataTmp, paramEnumMachine, notifyListener)) {
                        bException = true;
                    }
                }
            } else {
                ArrayListEx<DataChildDeviceCopyRoles> dataDeviceCopyRoles = arrBakDataTmp[ITEM_DEVICE_COPY_ROLE].childs;
                dataDeviceCopyRoles.clear();
                DataChildDeviceCopyRoles deviceCopyRolesSend = new DataChildDeviceCopyRoles();
                deviceCopyRolesSend.nImageResource = R.mipmap.ic_devicecopy_sender;
                deviceCopyRolesSend.bIsServer = true;
                deviceCopyRolesSend.nTitleResource = R.string.item_devicecopy_sender;
                DataChildDeviceCopyRoles deviceCopyRolesRecv = new DataChildDeviceCopyRoles();
                deviceCopyRolesRecv.nImageResource = R.mipmap.ic_devicecopy_receiver;
                deviceCopyRolesRecv.bIsServer = false;
                deviceCopyRolesRecv.nTitleResource = R.string.item_devicecopy_receiver;
                // The receiver is added first, so it is the first grid entry and the one shown.
                dataDeviceCopyRoles.add(deviceCopyRolesRecv);
                dataDeviceCopyRoles.add(deviceCopyRolesSend);
                if(state == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                    arrBakDataTmp[ITEM_DEVICE_COPY_ROLE].nImageResource = deviceCopyRolesRecv.nImageResource;
                    arrBakDataTmp[ITEM_DEVICE_COPY_ROLE].objDisplay = deviceCopyRolesRecv;
                }
            }
            // All five slots are replaced together, so nothing from the previous work state stays
            // behind.
            if(!param.act.m_bIsInterrupt) {
                arrBakData[ITEM_BAK_METHOD] = arrBakDataTmp[ITEM_BAK_METHOD];
                arrBakData[ITEM_MECHINE] = arrBakDataTmp[ITEM_MECHINE];
                arrBakData[ITEM_SNAPSHOT] = arrBakDataTmp[ITEM_SNAPSHOT];
                arrBakData[ITEM_CONTENT] = arrBakDataTmp[ITEM_CONTENT];
                arrBakData[ITEM_DEVICE_COPY_ROLE] = arrBakDataTmp[ITEM_DEVICE_COPY_ROLE];
            }
            notifyListener.onCommplete();
            return !bException;
        }
    }

    class ItemMachine extends Item{
        TextView text_machineinfo;

        TextView text_machine_destory;

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            Common.BAK_METHOD eMethod = AppMain.GetApplication().getLCC().GetShareDv().getBRMethod();
            // Local and cloud hide the file-count line; only PC shows it.
            if(eMethod == Common.BAK_METHOD.CLOUD || eMethod == Common.BAK_METHOD.LOCAL){
                text_machineinfo.setVisibility(View.GONE);
            }else{
                text_machineinfo.setVisibility(View.VISIBLE);
            }
            BackupMainAct.DataChildMachine dataChildMachine = (BackupMainAct.DataChildMachine)data.objDisplay;
            if(dataChildMachine == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
                text_machineinfo.setText("");
            }else{
                MachineInfo mi = dataChildMachine.info;
                text_name.setText(dataChildMachine.showName.strShowName);
                image_header.setImageResource(data.nImageResource);
                // The info line is the file count, the files unit, the separator string and the
                // size text from Util.getSizeDisplayString; e.g. 120 files give 120 followed by
                // those strings.
                text_machineinfo.setText(String.valueOf(mi.nFileCount) + BackupMainAct.this.getResources().getString(R.string.combine_unit_files) + BackupMainAct.this.getResources().getString(R.string.combine_mid_stick) + Util.getSizeDisplayString(mi.lFileSize));
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            AppMain am = AppMain.GetApplication();
            LogicControlCenter lcc = am.getLCC();
            ShareDriver sd = lcc.GetShareDv();
            BackupMainAct.DataChildMachine dataChildType = (BackupMainAct.DataChildMachine)data.objDisplay;
            if(dataChildType != null){
                // Stores the machine name, not the show name, as the selected machine.
                sd.setBRSelectMachine(dataChildType.showName.strMachineName);
            }
        }

    }

    class ItemContent extends Item{

        TextView text_info;
        TextView text_all;
        TextView text_none;

        @Override
        void setGridContent(BakData data) {
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            // Swiping is turned off in browse mode and on otherwise.
            if (sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE) {
                (( UIWSwipeListViewInScorll) gridViewContent).enableSwipte(false);
            }else{
                (( UIWSwipeListViewInScorll) gridViewContent).enableSwipte(true);
            }
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            // Contacts, calls and SMS add one when anything is picked; other types add their
            // nCount. Example: 120 contacts and 30 pictures picked give 1 + 30 = 31. Types without
            // SingleInfo objects are skipped.
            int nCount = 0;
            for(int i = 0; i < data.childs.size(); i++){
                BackupMainAct.DataChildContent dataChildContent = (BackupMainAct.DataChildContent)data.childs.get(i);
                if (dataChildContent != null &&  dataChildContent.infoSelectSummary != null) {
                    switch (dataChildContent.nType) {
                        // these content types count as one entry each when selected
                        case 1:
                        case 2:
                        case 3:
                            if (dataChildContent.infoSelectSummary.nCount > 0) {
                                nCount++;
                            }
                            break;
                        default:
                            nCount += dataChildContent.infoSelectSummary.nCount;
                            break;
                    }
                }
            }
            String strContent = "";
            String strInfo = "";
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            switch (sd.getBRWorkState()) {
                case BACKUP:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_backup);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                    break;
                case RESTORE:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_restore);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                    break;
                // Browse shows no count.
                case BROWSE:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_browser);
                    break;
                case DEVICE_COPY:
                    strContent = BackupMainAct.this.getString(R.string.widget_text_content_devicecopy);
                    strInfo = "(" + nCount + BackupMainAct.this.getString(R.string.notify_operate_result_file_count) + ")";
                default:
                    break;
            }
            text_info.setText(strInfo);
            text_name.setText(strContent);
            if (sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE) {
                ((UIWSwipeviewLayoutInScroll)lay_group).enableSwipe(false);
            }else{
                ((UIWSwipeviewLayoutInScroll)lay_group).enableSwipe(true);
            }
        }

        /**
         * The content slot has nothing to share; picks travel through nCurrentFilter and
         * SelectDetailInfo instead.
         */
        @Override
        public void setItemDataToShared(BakData data) {

        }

    }

    class ItemDeviceCopy extends Item{

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            BackupMainAct.DataChildDeviceCopyRoles dataChildDeviceCopyRoles = (BackupMainAct.DataChildDeviceCopyRoles)data.objDisplay;
            if(dataChildDeviceCopyRoles == null){
                text_name.setText("");
                image_header.setImageBitmap(null);
            }else{
                text_name.setText(dataChildDeviceCopyRoles.nTitleResource);
                image_header.setImageResource(data.nImageResource);
            }
        }

        @Override
        public void setItemDataToShared(BakData data) {
            ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
            BackupMainAct.DataChildDeviceCopyRoles dataChildDeviceCopyRoles = (BackupMainAct.DataChildDeviceCopyRoles)data.objDisplay;
            // The work state is set to DEVICE_COPY even with no role shown; the server flag the
            // main button reads comes from the shown role.
            sd.setBRWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
            if(dataChildDeviceCopyRoles != null){
                sd.setBRDeviceCopyModeServer(dataChildDeviceCopyRoles.bIsServer);
            }
        }
    }

	static class Point
	{
		private float x;
		private float y;
		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
		public float getX(){return x;}
		public float getY(){return y;}
	}

	/**
	 * Interpolates both coordinates linearly: fraction 0.25 from (0, 0) to (100, 40) gives (25,
	 * 10).
	 */
	static class PointEvaluator implements TypeEvaluator
	{

		@Override
		public Object evaluate(float fraction, Object startValue, Object endValue)
		{
			Point startPoint = (Point)startValue;
			Point endPoint = (Point)endValue;
			float x = startPoint.getX() + fraction * (endPoint.getX() - startPoint.getX());
			float y = startPoint.getY() + fraction * (endPoint.getY() - startPoint.getY());
			return new Point(x, y);
		}

	}

	/**
	 * Views and show/hide behaviour for one level; subclasses fill the header, the grid and the
	 * shared value from a BakData.
	 */
	abstract static class Item
	{
		Item()
		{
		}

		public void setItemType(int nItemType)
		{
			m_itemType = nItemType;
		}

		public int getItemType()
		{
			return m_itemType;
		}

		abstract void setItemContent(BakData data);

		abstract public void setItemDataToShared(BakData data);

		abstract void setGridContent(BakData data);

		/**
		 * Does nothing when the level is already gone. With animation the level shrinks vertically
		 * to 10% over 1000 ms and becomes GONE only when the animation ends, so it keeps its place
		 * in the layout until then.
		 */
		void hideItem(boolean bAn)
		{
			if (lay_item.getVisibility() != View.GONE)
			{
				if (!bAn)
				{
					lay_item.setVisibility(View.GONE);
				}
				else
				{
					Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.1f);
					scaleAnimation.setDuration(1000);

					scaleAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							lay_item.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					lay_item.startAnimation(scaleAnimation);
				}
			}
		}

		/**
		 * Does nothing when the level is already visible. Without animation it is just made
		 * visible; with it, the level grows vertically from 10% over 1000 ms.
		 */
		void displayItem(boolean bAn)
		{
			if (lay_item.getVisibility() != View.VISIBLE)
			{
				if (!bAn)
				{
					lay_item.setVisibility(View.VISIBLE);
				}
				else
				{
					// 动画期间把高度临时设为宽度的布局参数，动画结束后再设置一次
					ViewGroup.LayoutParams pold = lay_item.getLayoutParams();
					final int nLayHeight = pold.width;
					final int height = pold.height;
					ViewGroup.LayoutParams p = lay_item.getLayoutParams();
					p.height = nLayHeight;
					lay_item.setLayoutParams(p);
					lay_item.setVisibility(View.VISIBLE);

					Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f);
					scaleAnimation.setDuration(1000);

					scaleAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							ViewGroup.LayoutParams p = lay_item.getLayoutParams();
							p.height = nLayHeight;
							lay_item.setLayoutParams(p);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					lay_item.startAnimation(scaleAnimation);
				}
			}
		}

		public void hideChild()
		{
			gridViewContent.setVisibility(View.GONE);
		}

		public void displayChild()
		{
			gridViewContent.setVisibility(View.VISIBLE);
		}

		/**
		 * Item type equal to the slot index; it chooses the grid adapter.
		 */
		int								m_itemType;

		/**
		 * lay_group is the header that setGroupClickListener toggles, lay_item the whole level
		 * that hideItem and displayItem change, and gridViewContent the list of choices.
		 */
		View							lay_group;
		LinearLayout					lay_item;
		AbsListView						gridViewContent;
		ImageView						image_header;
		TextView						text_name;
		ImageView						image_arrow;
	}

	class ItemSnapshot extends Item
	{
		void setGridContent(BakData data)
		{
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this,m_itemType,data.childs));
		}

		TextView						textFileInfo = null;

		void setItemContent(BakData data)
		{
			DataChildSnapshot dataChildSnapshot = (DataChildSnapshot) data.objDisplay;

			if (dataChildSnapshot == null)
			{
				text_name.setText("");
				image_header.setImageBitmap(null);
				textFileInfo.setText("");
			}
			else
			{
				if (dataChildSnapshot.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
				{
					CLMGetUnpackedFileInfo.Core2Ex msgUnpackFileInfo = (CLMGetUnpackedFileInfo.Core2Ex) dataChildSnapshot.object;
					text_name.setText(R.string.unpack_file_title);

					// 这些类型只按有无计为一项，其余类型按文件数累加
					int nTotalCount = 0;
					// Example: 500 contact files, 20 pictures and 3 music files give 1 + 20 + 3 =
					// 24.
					for (int n = 1; n < 16; n++)
					{
						if (n == 1 || n == 2 || n == 3 || n == 5 || n == 13)
							nTotalCount += (msgUnpackFileInfo.arrTypeFileCount[n] > 0 ? 1 : 0);
						else
							nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n];
					}

					String strInfo = "(%s%s,%s)";
					strInfo = String.format(strInfo, String.valueOf(nTotalCount), getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(msgUnpackFileInfo.lFileTotalSize));

					textFileInfo.setText(strInfo);
				}
				else
				{
					BackupSimpleInfo si = (BackupSimpleInfo) dataChildSnapshot.object;
					// The first 19 characters of the time string are shown, so the string must be
					// at least that long.
					text_name.setText(si.timeBackup.toString().substring(0, 19));

					int nFileCount;
					long lFileSize;
					// Version 2 and later show the counts of files in the backup; older versions
					// the counts of modified files.
					if (si.nVersionCode >= 2)
					{
						nFileCount = si.nFileInCount;
						lFileSize = si.lFileInSize;
					}
					else
					{
						nFileCount = si.nFileCountModify;
						lFileSize = si.lFileSizeModify;
					}

					String strInfo = "(%s%s,%s)";
					strInfo = String.format(strInfo, String.valueOf(nFileCount), getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(lFileSize));

					textFileInfo.setText(strInfo);
				}

				image_header.setImageResource(data.nImageResource);
			}
		}

		/**
		 * Choosing the unpacked files stores snapshot -1; a snapshot stores its index. The browser
		 * threads and ThreadRelease read these values back.
		 */
		public void setItemDataToShared(BakData data)
		{
			if (data.objDisplay != null)
			{
				DataChildSnapshot dataChildSnapshot = (DataChildSnapshot) data.objDisplay;
				ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

				if (dataChildSnapshot.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
				{
					sd.setSelectUnpackedFileList(true);
					sd.setBRSelectSnapshot(-1);
				}
				else
				{
					BackupSimpleInfo si = (BackupSimpleInfo) dataChildSnapshot.object;
					sd.setSelectUnpackedFileList(false);
					sd.setBRSelectSnapshot(si.nSnapshotIndex);
				}
			}
		}
	}

    /**
     * View holder kept in a content row's tag.
     */
    static class ItemViewChildContent {
        TextView textTitle;
        ImageView imageIcon;
        ImageView imageDetail;
        View viewParent;

        TextView textAll;
        TextView textNone;
        TextView textDetail;
    }

    abstract static class GridAdapterEx extends BaseAdapter {
        /**
         * Picks the adapter for an item type 1 to 6, the same numbering as the slots; other values
         * give null.
         */
        public static GridAdapterEx obtain(BackupMainAct act, int nType, ArrayListEx listData) {
            GridAdapterEx dapater = null;
            switch (nType) {
                case 1:
                    dapater = new TypeGridAdaper(act, listData);
                    break;
                case 2:
                    dapater = new MethodGridAdaper(act, listData);
                    break;
                case 3:
                    dapater = new MachineGridAdaper(act, listData);
                    break;
                case 4:
                    dapater = new SnapshotGridAdaper(act, listData);
                    break;
                case 5:
                    dapater = new DeviceCopyRoleGridAdaper(act, listData);
                    break;
                case 6:
                    dapater = new ContentGridAdaper(act, listData);
                    break;
                default:
                    break;
            }
            return dapater;
        }

        public GridAdapterEx(BackupMainAct act, ArrayListEx listData) {}
    }

    /**
     * Shows the ten content types in CONTENT_TYPE_LIST order; position p shows child
     * CONTENT_TYPE_LIST[p], so position 3 shows type 11, pictures.
     */
    static class ContentGridAdaper extends GridAdapterEx{
        ArrayListEx<DataChildContent> listEx;
        BackupMainAct act;

        public ContentGridAdaper(BackupMainAct act, ArrayListEx listData) {
            super(act, listData);
            this.act = act;
            this.listEx = listData;
        }

        @Override
        public int getCount() {
            // Fixed at ten rows, although the slot holds seventeen children, including types
            // without a row.
            return CONTENT_TYPE_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            return listEx.get(CONTENT_TYPE_LIST[position]);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView==null)
            {
                convertView = ((LayoutInflater)act.getSystemService("layout_inflater"))
                        .inflate(R.layout.lay_backupmain_child_content, parent, false);
            }

            // Views are looked up once per recycled row and kept in its tag.
            ItemViewChildContent itemViewChildContent = (ItemViewChildContent)convertView.getTag();
            if(itemViewChildContent==null)
            {
                itemViewChildContent = new ItemViewChildContent();
                itemViewChildContent.textTitle = (TextView)convertView.findViewById(R.id.text_name);
                itemViewChildContent.imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
                itemViewChildContent.imageDetail = (ImageView)convertView.findViewById(R.id.image_detail);
                itemViewChildContent.viewParent = convertView.findViewById(R.id.swipe_lay_top);

                itemViewChildContent.textAll = (TextView)convertView.findViewById(R.id.text_all);
                itemViewChildContent.textNone = (TextView)convertView.findViewById(R.id.text_none);
                itemViewChildContent.textDetail = (TextView)convertView.findViewById(R.id.text_detail);

                convertView.setTag(itemViewChildContent);
            }

            ((UIWRLayoutClick)itemViewChildContent.viewParent).setNormalColor(0xf5f5f5);

            final DataChildContent data = listEx.get(CONTENT_TYPE_LIST[position]);

            itemViewChildContent.imageIcon.setImageResource(data.nImageResource);
            itemViewChildContent.textTitle.setText(data.nTitleResource);

            // FILTER_LIST[position] is the bit of this row's type. Ticked rows with a detail
            // screen show picked - total, e.g. 5 - 30; ticked rows without one show total - total;
            // unticked rows show 0 - total.
            boolean bSelect = (act.nCurrentFilter&FILTER_LIST[position])!=0;
            String strTitle;
            if(bSelect) {
                if(data.bHasDetail) {
                    strTitle = String.format("%d - %d", data.infoSelectSummary.nCount, data.infoSrc.nCount);
                }else{
                    strTitle = String.format("%d - %d", data.infoSrc.nCount, data.infoSrc.nCount);
                }
            }else{
                strTitle = String.format("%d - %d", 0, data.infoSrc.nCount);
            }

            itemViewChildContent.textDetail.setText(strTitle);

            if(data.bHasDetail) {
                itemViewChildContent.imageDetail.setVisibility(View.VISIBLE);
            }else{
                itemViewChildContent.imageDetail.setVisibility(View.INVISIBLE);
            }

            // The all button ticks the type and, unless the pick already equals the total, resets
            // it to the whole type; the none button unticks it and clears the pick. Both redraw
            // only this list and the content header.
            itemViewChildContent.textAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.nCurrentFilter |= FILTER_LIST[position];
                    if(data.infoSelectSummary.nCount!=data.infoSrc.nCount) {
                        data.infoSelectSummary.clear();
                        data.infoSelectSummary.nCount = data.infoSrc.nCount;
                    }

                    notifyDataSetChanged();
                    act.m_items[ITEM_CONTENT].setItemContent(act.m_arrBakData[ITEM_CONTENT]);
                }
            });

            itemViewChildContent.textNone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.nCurrentFilter &= ~FILTER_LIST[position];
                    data.infoSelectSummary.clear();

                    notifyDataSetChanged();
                    act.m_items[ITEM_CONTENT].setItemContent(act.m_arrBakData[ITEM_CONTENT]);
                }
            });

            // Row tap, ignored while a browser is open. Types with detail start a loading thread
            // that opens their browser; other types toggle their tick, except in browse mode where
            // a notice is shown instead.
            itemViewChildContent.viewParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    AppMain am = AppMain.GetApplication();
                    final LogicControlCenter lcc = am.getLCC();
                    final ShareDriver sharedv = lcc.GetShareDv();
                    final BackupDriver backupdv = lcc.GetBackupDv();
                    final UIDriver uidv = lcc.GetUIDv();

                    if(!act.m_bBrowsing) {
                        if(data.bHasDetail) {

                            // Switches on the title id, which ties this code to CONTENT_ITEM_LIST.
                            switch (data.nTitleResource) {
                                case R.string.browse_app: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    // App browser thread. In backup and device copy the apps were
                                    // read from this device, so a local loader wraps infoSrc's
                                    // list; otherwise createBkMgr runs first and a loader is
                                    // created over the chosen backup.
                                    final ThreadEx thd = new ThreadEx("StartAppBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            final AppBrowserDesc descAppBrowser = new AppBrowserDesc();
                                            descAppBrowser.iinterface = new AppInterfaceImpl();
                                            descAppBrowser.nLoadingBitmap = R.mipmap.ic_filter_app;

                                            AppLoader loader = null;

                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                                                loader = new AppLoaderForLocalImpl();
                                                ((AppLoaderForLocalImpl) loader).setAppDescList(data.infoSrc.listInfo);
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserApp.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                // Same rule as the counts in DataPrepareMrgSnapshot:
                                                // all files in restore or with inherited browsing
                                                // on.
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    // Unpacked files and snapshots have separate loader
                                                    // calls; the snapshot call also takes the snapshot
                                                    // index from the ShareDriver.
                                                    res = backupdv.createAppLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createAppLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(),
                                                            sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;
                                            }

                                            // Kept in the UI driver for the browser and for
                                            // ThreadRelease, which releases it when the browser
                                            // returns.
                                            uidv.setAppLoader(loader);
                                            // infoSrc is refilled from the loader, so the indexes
                                            // in the pick list refer to the loader's order.
                                            if (!act.initDetailData(14, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                // The pick list goes to the browser as its starting
                                                // selection; onActivityResult pops the list the
                                                // browser returns.
                                                sharedv.putShareData(AppListAct.class.getName() + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AppListAct.class);
                                                        itt.putExtra("AppBrowserDesc", descAppBrowser);
                                                        act.startActivityForResult(itt, ACT_REQUESTCODE_APP);
                                                        // Set when the browser starts, so a second row tap
                                                        // cannot open another one.
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_picture: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    // Picture browser thread: the same steps as the app thread
                                    // with image loaders; the browser description is made only
                                    // after the data has loaded.
                                    final ThreadEx thd = new ThreadEx("StartPictureBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            ImageLoader imageLoader = null;
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {

                                                imageLoader = new ImageLoaderImpl();
                                                ((ImageLoaderImpl) imageLoader).setImageDescList(data.infoSrc.listInfo);
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserImage.Core2ExCreateLoader res;

                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createImageLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createImageLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                imageLoader = res.loader;
                                            }

                                            uidv.setImageLoader(imageLoader);
                                            if (!act.initDetailData(11, data.infoSrc, imageLoader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                final ImageBrowserDesc descImageBrowser = new ImageBrowserDesc();
                                                descImageBrowser.iinterface = new ImageInterfaceImpl();

                                                sharedv.putShareData(ImageListAct.class.getName() + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, ImageListAct.class);
                                                        itt.putExtra("ImageBrowserDesc", descImageBrowser);
                                                        act.startActivityForResult(itt, ACT_REQUESTCODE_IMAGE);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_music: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    // Music browser thread: the same steps as the picture thread
                                    // with an audio/video loader.
                                    final ThreadEx thd = new ThreadEx("StartMusicBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AVLoader loader = null;

                                            // 如果是备份或者复制，直接使用本地列表
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(data.infoSrc.listInfo);

                                                // 不是备份或者复制
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserMusic.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                // 如果是解包文件
                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createMusicLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), false);
                                                } else {
                                                    res = backupdv.createMusicLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), false, bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;
                                            }

                                            uidv.setAVLoader(loader);
                                            if (!act.initDetailData(10, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {
                                                final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                                descAVBrowser.iinterface = new AVInterfaceImpl();
                                                descAVBrowser.bIsVideo = false;
                                                descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_music;

                                                // The key includes bIsVideo, false here and true in
                                                // the video thread.
                                                sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AVListAct.class);
                                                        itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                        act.startActivityForResult(itt, ACT_REQUESTCODE_MUSIC);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_video: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);
                                    // Video browser thread: the same steps as the music thread,
                                    // with bIsVideo true and video loaders.
                                    final ThreadEx thd = new ThreadEx("StartVideoBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            final AVBrowserDesc descAVBrowser = new AVBrowserDesc();
                                            descAVBrowser.iinterface = new AVInterfaceImpl();
                                            descAVBrowser.bIsVideo = true;
                                            descAVBrowser.nLoadingBitmap = R.mipmap.ic_filter_video;

                                            AVLoader loader = null;

                                            // 如果是备份或者复制，直接使用本地列表
                                            if (sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BACKUP
                                                    || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY) {
                                                loader = new AVLoaderImpl();
                                                ((AVLoaderImpl) loader).setAVDescList(data.infoSrc.listInfo);
                                            } else {

                                                act.createBkMgr();
                                                if (!act.m_bIsInitEnv) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                CLMBrowserVideo.Core2ExCreateLoader res;
                                                UserSharedPrefs usp = lcc.getUserSharedPerfs();
                                                boolean bInnerBroswer = usp.getInheritBrowse() || sharedv.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.RESTORE;

                                                if (sharedv.getSelectUnpackedFileList()) {
                                                    res = backupdv.createVideoLoaderForUnpackedFile(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine());
                                                } else {
                                                    res = backupdv.createVideoLoaderForSnapshot(Common.BAK_EXTERD.UI_THREAD_2, sharedv.getBRMethod(), sharedv.getBRSelectMachine(), sharedv.getBRSelectSnapshot(), bInnerBroswer);
                                                }

                                                if (res == null) {
                                                    class NotifyImpl extends ActCmn.Notify {
                                                        @Override
                                                        public void onNotify() {
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_loader_loaderror));
                                                            act.hideWorkingDlg();
                                                        }
                                                    }
                                                    act.sendNotify(new NotifyImpl());
                                                    return;
                                                }

                                                loader = res.loader;
                                            }

                                            uidv.setAVLoader(loader);
                                            if (!act.initDetailData(12, data.infoSrc, loader)) {
                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        if (!act.m_bIsInterrupt)
                                                            uidv.popSysNotify(act, act.getResources().getString(R.string.notify_data_loaderror));
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());

                                            } else {

                                                sharedv.putShareData(AVListAct.class.getName() + descAVBrowser.bIsVideo + "select",
                                                        getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                                class NotifyImpl extends ActCmn.Notify {
                                                    @Override
                                                    public void onNotify() {
                                                        act.hideWorkingDlg();
                                                        Intent itt = new Intent(act, AVListAct.class);
                                                        itt.putExtra("AVBrowserDesc", descAVBrowser);
                                                        act.startActivityForResult(itt, ACT_REQUESTCODE_VIDEO);
                                                        act.m_bBrowsing = true;
                                                    }
                                                }
                                                act.sendNotify(new NotifyImpl());
                                            }
                                        }
                                    };

                                    thd.start();
                                    act.m_thdCurrent = thd;
                                }
                                break;

                                case R.string.browse_contact: {

                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    // Contacts, call history and SMS were read in full by the
                                    // snapshot level, so no loader is needed: the whole list and
                                    // the pick go into the ShareDriver and the browser opens.
                                    final ThreadEx thd = new ThreadEx("StartContactBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            sharedv.putShareData(ContactBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sharedv.putShareData(ContactBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify
                                            {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();
                                                    Intent intent = new Intent(act, ContactBroswerAct.class);
                                                    act.startActivityForResult(intent,ACT_REQUESTCODE_CONTACT);
                                                    act.m_bBrowsing = true;
                                                }
                                            }

                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    act.m_thdCurrent = thd;
                                    thd.start();
                                    break;
                                }

                                case R.string.browse_sms: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    final ThreadEx thd = new ThreadEx("StartSMSBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AppMain am = AppMain.GetApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            ShareDriver sd = lcc.GetShareDv();

                                            sd.putShareData(SMSBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sd.putShareData(SMSBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify
                                            {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();

                                                    Intent intent = new Intent(act, SMSBroswerAct.class);
                                                    act.startActivityForResult(intent, ACT_REQUESTCODE_SMS);
                                                    act.m_bBrowsing = true;
                                                }
                                            }
                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    act.m_thdCurrent = thd;
                                    break;
                                }

                                case R.string.browse_historycall: {
                                    act.showCancelAbleWorkingDlg(act.getResources().getString(R.string.workingdlg_cmn_loading), act.m_dialogKeyListener);

                                    final ThreadEx thd = new ThreadEx("StartHistoryCallBrowserThread") {
                                        @Override
                                        public void run() {
                                            super.run();

                                            AppMain am = AppMain.GetApplication();
                                            LogicControlCenter lcc = am.getLCC();
                                            ShareDriver sd = lcc.GetShareDv();

                                            sd.putShareData(HistoryCallBroswerAct.class.getName() + "allInfo", data.infoSrc);
                                            sd.putShareData(HistoryCallBroswerAct.class.getName() + "select", getSelectList(data.nType, act.nCurrentFilter, data.infoSelectSummary, data.infoSrc));

                                            class NotifyImpl extends ActCmn.Notify {
                                                @Override
                                                public void onNotify() {
                                                    act.hideWorkingDlg();

                                                    Intent intent = new Intent(act, HistoryCallBroswerAct.class);
                                                    act.startActivityForResult(intent, ACT_REQUESTCODE_HISTORYCALL);
                                                    act.m_bBrowsing = true;
                                                }
                                            }
                                            act.sendNotify(new NotifyImpl());
                                        }
                                    };
                                    thd.start();
                                    act.m_thdCurrent = thd;
                                    break;
                                }
                            }
                        }else{
                            // Types without a detail screen.
                            switch (sharedv.getBRWorkState()) {
                                case BROWSE: {
                                    uidv.popSysNotify(act, act.getResources().getString(R.string.sysnotify_thisfunctionnotreleased));
                                    break;
                                }

                                default:
                                    // Toggles the type's bit; the header count follows.
                                    if ((act.nCurrentFilter & FILTER_LIST[position])!=0)
                                        act.nCurrentFilter &= ~FILTER_LIST[position];
                                    else
                                        act.nCurrentFilter |= FILTER_LIST[position];

                                    act.m_items[ITEM_CONTENT].setItemContent(act.m_arrBakData[ITEM_CONTENT]);
                                    break;
                            }
                        }

                        // Redraws every visible level, also after a browser thread has been
                        // started.
                        act.updateUI();
                    }
                }
            });

            return convertView;
        }

    }

    //-------------------------------------------------------------------
    //
    // DeviceCopyRoleGridAdaper
    //
    //-------------------------------------------------------------------
    static class ItemViewChildDeviceCopy
    {
        View        viewParent;

        TextView    text_name;
        ImageView   image_header;
    }

    /**
     * Shows the two device-copy roles; a tap prepares that role's data and shows the levels the
     * role uses.
     */
    static class DeviceCopyRoleGridAdaper extends GridAdapterEx
    {
        BackupMainAct           act;
        ArrayListEx<DataChildDeviceCopyRoles> listEx;

        public DeviceCopyRoleGridAdaper(BackupMainAct act, ArrayListEx listData)
        {
            super(act,listData);
            listEx =                listData;
            this.act =              act;
        }

        @Override
        public int getCount()
        {
            return listEx.size();
        }

        @Override
        public Object getItem(int position)
        {
            return listEx.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return listEx.get(position).hashCode();
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            if( null == convertView )
                convertView = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_devicecopy,parent,false);

            ItemViewChildDeviceCopy itemViewChildDeviceCopy = (ItemViewChildDeviceCopy)convertView.getTag();

            if( null == itemViewChildDeviceCopy )
            {
                itemViewChildDeviceCopy = new ItemViewChildDeviceCopy();

                itemViewChildDeviceCopy.text_name =     (TextView)convertView.findViewById(R.id.text_name);
                itemViewChildDeviceCopy.image_header =  (ImageView)convertView.findViewById(R.id.image_header);
                itemViewChildDeviceCopy.viewParent =    convertView.findViewById(R.id.root);

                convertView.setTag(itemViewChildDeviceCopy);
            }
            else
                itemViewChildDeviceCopy = (ItemViewChildDeviceCopy)convertView.getTag();

            final DataChildDeviceCopyRoles data = listEx.get(position);

            itemViewChildDeviceCopy.text_name.setText(data.nTitleResource);
            itemViewChildDeviceCopy.image_header.setImageResource(data.nImageResource);

            UIWLLayoutClick wlayout = (UIWLLayoutClick)itemViewChildDeviceCopy.viewParent;
            wlayout.setNormalColor(0xf0f0f0);
            itemViewChildDeviceCopy.viewParent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The receiver shows type and role only; the sender adds content.
                    final ConditionParam param = new ConditionParam();
                    int[] typeUI = null;
                    ShareDriver shareDeiver = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = shareDeiver.getBRWorkState();
                    param.act = act;

                    switch( data.nTitleResource )
                    {
                        case R.string.item_devicecopy_receiver :
                            param.deviceCopyRole = DeviceCopyRole.RECVER;
                            typeUI = ITEMS_DEVICE_COPY_CLIENT;
                            break;
                        case R.string.item_devicecopy_sender :
                            param.deviceCopyRole = DeviceCopyRole.SENDER;
                            typeUI = ITEMS_DEVICE_COPY_SERVER;
                            break;
                    }

                    final int[] typeuiTmp = typeUI;

                    // nType 5 hides only the content slot while loading.
                    act.hideGrid(typeUI, TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue(), true);

                    act.m_thdCurrent = new ThreadEx("GetDataByMethod")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }

                        private Runnable m_r = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_DEVOCE_COPY);

                                    // Only a failed refresh during a stop goes back to updateUI;
                                    // any other outcome, including a failure already reported
                                    // through notifyListenerCommon, shows the chosen role.
                                    if( !dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt )
                                    {
                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                    }
                                    else
                                    {
                                        // Slot 5 is the role slot.
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue()].objDisplay = data;
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue()].nImageResource = data.nImageResource;

                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.displayGird(typeuiTmp, TYPE_CONTRAL.CONTRAL_DEVOCE_COPY.getValue(), true);
                                                act.hideWorkingDlg();
                                            }
                                        }

                                        act.sendNotify(new NotifyImp());
                                    }
                                }
                                finally
                                {
                                    // Quits this thread's Looper whether or not the work threw, so
                                    // Looper.loop() returns and the thread ends.
                                    if( Build.VERSION.SDK_INT >= 18 )
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();

                                    SignatureMgr mgr = SignatureMgr.getInstance();
                                    mgr.setNeedSave();
                                }
                            }
                        };
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

    static class ItemViewChildSnapShot
    {
        View        viewParent;
        TextView    textTitle;
        TextView    textInfo;
    }

    static class SnapshotGridAdaper extends GridAdapterEx
    {
        BackupMainAct       act;
        ArrayListEx<DataChildSnapshot>  listEx;

        public SnapshotGridAdaper(BackupMainAct act,ArrayListEx listData)
        {
            super(act,listData);
            listEx =                    listData;
            this.act =                  act;
        }

        @Override
        public int getCount()
        {
            // A null first entry is not counted when others follow it.
            int nSize = listEx.size();

            if(nSize > 1 && listEx.get(0) == null)
                nSize--;

            return nSize;
        }

        @Override
        public Object getItem(int position)
        {
            return listEx.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return listEx.get(position).hashCode();
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            if (null == convertView)
                convertView = ((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_snapshot,parent,false);

            ItemViewChildSnapShot itemChildCommon = (ItemViewChildSnapShot)convertView.getTag();

            if( null == itemChildCommon )
            {
                itemChildCommon = new ItemViewChildSnapShot();

                itemChildCommon.textTitle =     (TextView)convertView.findViewById(R.id.text_name);
                itemChildCommon.textInfo =      (TextView)convertView.findViewById(R.id.text_info);
                itemChildCommon.viewParent =    convertView.findViewById(R.id.root);

                convertView.setTag(itemChildCommon);
            }
            else
                itemChildCommon = (ItemViewChildSnapShot)convertView.getTag();

            UIWLLayoutClick wlayout = (UIWLLayoutClick)itemChildCommon.viewParent;
            wlayout.setNormalColor(0xf0f0f0);

            final DataChildSnapshot data = listEx.get(position);

            // A null entry shows an empty row.
            if(data == null)
            {
                itemChildCommon.textTitle.setText("");
                itemChildCommon.textInfo.setText("");
            }
            else if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
            {
                CLMGetUnpackedFileInfo.Core2Ex msgUnpackFileInfo = (CLMGetUnpackedFileInfo.Core2Ex)data.object;

                itemChildCommon.textTitle.setText(R.string.unpack_file_title);

                int nTotalCount = 0;

                // some file types count as one item when they have any files
                for( int n = 1; n < 16; ++n )
                {
                    if( n == 1 ||
                            n == 2 ||
                            n == 3 ||
                            n == 5 ||
                            n == 13)
                        nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n] > 0 ? 1 : 0;
                    else
                        nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n];
                }

                String strInfo = "(%s%s,%s)";
                strInfo = String.format(strInfo,String.valueOf(nTotalCount),act.getResources().getString(R.string.combine_unit_files),Util.getSizeDisplayString(msgUnpackFileInfo.lFileTotalSize));
                itemChildCommon.textInfo.setText(strInfo);
            }
            else
            {
                BackupSimpleInfo si = (BackupSimpleInfo)data.object;

                itemChildCommon.textTitle.setText(si.timeBackup.toString().substring(0,19));

                int nFileCount;
                long lFileSize;

                if(si.nVersionCode >= 2)
                {
                    nFileCount = si.nFileInCount;
                    lFileSize = si.lFileInSize;
                }
                else
                {
                    nFileCount = si.nFileCountModify;
                    lFileSize = si.lFileSizeModify;
                }
                String strInfo = "(%s%s,%s)";
                strInfo = String.format(strInfo, String.valueOf(nFileCount),act.getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(lFileSize));
                itemChildCommon.textInfo.setText(strInfo);
            }

            itemChildCommon.viewParent.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // param carries the shared state, method and selected machine; the snapshot
                    // level then reads the tapped backup.
                    final ConditionParam    param = new ConditionParam();
                    int[] itemUI = null;
                    ShareDriver shareDeiver = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = shareDeiver.getBRWorkState();
                    param.method = shareDeiver.getBRMethod();
                    param.strMachineName = shareDeiver.getBRSelectMachine();
                    param.act = act;

                    // Backup uses ITEMS_BAK, restore and browse ITEMS_RESTORE_BROWSER.
                    switch( param.state )
                    {
                        case BACKUP :
                            itemUI = ITEMS_BAK;
                            break;
                        case RESTORE :
                        case BROWSE :
                            itemUI = ITEMS_RESTORE_BROWSER;
                            break;
                    }

                    final int[] itemUi = itemUI;

                    // nType 4 hides slots 5 and 6 while loading.
                    act.hideGrid(itemUI, TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue(), true);

                    act.m_thdCurrent = new ThreadEx("GetDataBysnapshot")
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }

                        private Runnable m_r = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // The unpacked entry passes index -1 with the unpacked flag; a
                                    // snapshot passes its own index.
                                    if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
                                    {
                                        param.paramSnapshot.nSnapshotIndex = -1;
                                        param.paramSnapshot.bSelectUnpackedFileList = true;
                                    }
                                    else if(data.object instanceof BackupSimpleInfo)
                                    {
                                        param.paramSnapshot.nSnapshotIndex = ((BackupSimpleInfo)data.object).nSnapshotIndex;
                                        param.paramSnapshot.bSelectUnpackedFileList = false;
                                    }

                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_SNAPSHOT);

                                    if (!dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt)
                                    {
                                        ThreadEx.Sleep(1000);

                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                    } else
                                    {
                                        // Slot 4 is the snapshot slot; it shows the tapped entry,
                                        // with the broken icon for a partly failed backup.
                                        act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].objDisplay = data;

                                        if(data.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
                                            act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot;
                                        else
                                        {
                                            BackupSimpleInfo si = (BackupSimpleInfo)data.object;

                                            if(si.bPartFail)
                                                act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot_broken;
                                            else
                                                act.m_arrBakData[TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue()].nImageResource = R.mipmap.ic_snapshot;
                                        }

                                        ThreadEx.Sleep(1000);

                                        class NotifyImp extends ActCmn.Notify
                                        {
                                            @Override
                                            public void onNotify()
                                            {
                                                act.displayGird(itemUi, TYPE_CONTRAL.CONTRAL_SNAPSHOT.getValue(), true);
                                                act.hideWorkingDlg();
                                            }
                                        }

                                        act.sendNotify(new NotifyImp());
                                    }
                                }
                                finally
                                {
                                    if( Build.VERSION.SDK_INT >= 18 )
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();

                                    SignatureMgr mgr = SignatureMgr.getInstance();
                                    mgr.setNeedSave();
                                }
                            }
                        };
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

    static class ItemViewChildMethod
    {
        ImageView   image_header;
        TextView    text_name;
        View        viewParent;
    }

    static class ItemViewChildMachine
    {
        TextView    textName;
        View        viewParent;
    }

    /**
     * Grid of work types (backup, restore, browse, device copy). A click prepares the data of the
     * chosen type on a worker thread and then shows the grids that type uses.
     */
    static class TypeGridAdaper extends GridAdapterEx
    {
        ArrayListEx<DataChildType> listEx;
        BackupMainAct       act;
        public TypeGridAdaper(final BackupMainAct act, final ArrayListEx listData )
        {
            super(act,listData);
            listEx  = listData;
            this.act= act;
        }
        @Override
        public int getCount() { return listEx.size(); }
        @Override
        public Object getItem(int position) { return listEx.get(position); }
        @Override
        public long getItemId(int position) { return listEx.get(position).hashCode(); }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A type row has the same icon and title as a method row, so it uses the method row
            // layout and holder.
            if (convertView == null)
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_method, parent, false);

            ItemViewChildMethod item = (ItemViewChildMethod) convertView.getTag();
            if (item == null) {
                item = new ItemViewChildMethod();
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.viewParent = convertView.findViewById(R.id.root);
                convertView.setTag(item);
            }

            final DataChildType data = listEx.get(position);
            item.text_name.setText(data.nTitleResource);
            item.image_header.setImageResource(data.nImageResource);
            ((UIWLLayoutClick)item.viewParent).setNormalColor(0xF0F0F0);
            item.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    int[] typeUI = null;

                    param.state = data.state;
                    param.act = act;

                    // The chosen work state decides which grid columns follow: backup uses
                    // ITEMS_BAK, restore and browse ITEMS_RESTORE_BROWSER, and device copy starts
                    // as receiver, the role DataPrepareMrgType shows first.
                    switch (data.state)
                    {
                        case BACKUP     : typeUI = ITEMS_BAK;                 break;
                        case RESTORE    :
                        case BROWSE     : typeUI = ITEMS_RESTORE_BROWSER;     break;
                        case DEVICE_COPY: typeUI = ITEMS_DEVICE_COPY_CLIENT;  break;
                    }
                    final int[] typeUItmp = typeUI;
                    // Hides slots 2 to 6 before the refresh.
                    act.hideGrid(typeUItmp, 1, true);

                    act.m_thdCurrent = new ThreadEx("GetDataByType")
                    {
                        private Runnable m_r = new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_TYPE);
                                    // Only a failed run during a stop returns early to updateUI;
                                    // any other result shows the tapped type.
                                    if(!dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt)
                                    {
                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify{
                                            @Override
                                            public void onNotify() {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                        return;
                                    }

                                    // Slot 1 of m_arrBakData takes the chosen type and its icon.
                                    act.m_arrBakData[ITEM_BAK_TYPE].objDisplay = data;
                                    act.m_arrBakData[ITEM_BAK_TYPE].nImageResource = data.nImageResource;

                                    ThreadEx.Sleep(1000);
                                    class NotifyImp extends ActCmn.Notify{
                                        @Override
                                        public void onNotify() {
                                            act.displayGird(typeUItmp, 1, true);
                                            act.hideWorkingDlg();
                                        }
                                    }
                                    act.sendNotify(new NotifyImp());
                                    return;
                                }
                                finally
                                {
                                    // Runs on every path, so the Looper always quits and the
                                    // thread ends.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();
                                    SignatureMgr.getInstance().setNeedSave();
                                }
                            }
                        };
                        @Override
                        public void run()
                        {
                            super.run();
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

    /**
     * Shows the three storage methods. A tap checks the method's precondition on a worker thread
     * (PC scan, cloud sign-in and key check), then refreshes machines, snapshots and content.
     */
    static class MethodGridAdaper extends GridAdapterEx
        {
            ArrayListEx<DataChildMethod> listEx;
            BackupMainAct       act;
            public MethodGridAdaper(final BackupMainAct act, final ArrayListEx listData )
            {
                super(act,listData);
                listEx  = listData;
                this.act= act;


            }
            @Override
            public int getCount() { return listEx.size(); }
            @Override
            public Object getItem(int position) { return listEx.get(position); }
            @Override
            public long getItemId(int position) { return listEx.get(position).hashCode(); }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_method, parent, false);

            ItemViewChildMethod item = (ItemViewChildMethod) convertView.getTag();
            if (item == null) {
                item = new ItemViewChildMethod();
                item.text_name = (TextView) convertView.findViewById(R.id.text_name);
                item.image_header = (ImageView) convertView.findViewById(R.id.image_header);
                item.viewParent = convertView.findViewById(R.id.root);
                convertView.setTag(item);
            }

            final DataChildMethod data = listEx.get(position);
            item.text_name.setText(data.nTitleResource);
            item.image_header.setImageResource(data.nImageResource);
            ((UIWLLayoutClick)item.viewParent).setNormalColor(0xF0F0F0);
            item.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    int[] typeUI = null;
                    ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();



                    param.state = sd.getBRWorkState();
                    param.act = act;

                    // The title id encodes both method and mode, as set by DataPrepareMrgType.
                    switch (data.nTitleResource)
                    {
                        case R.string.widget_text_browselocal   : param.method  = Common.BAK_METHOD.LOCAL; typeUI  = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_browsecloud   : param.method  = Common.BAK_METHOD.CLOUD; typeUI  = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_browsepc      : param.method  = Common.BAK_METHOD.PC; typeUI      = ITEMS_RESTORE_BROWSER;  break;
                        case R.string.widget_text_backuplocal   : param.method  = Common.BAK_METHOD.LOCAL; typeUI = ITEMS_BAK; break;
                        case R.string.widget_text_backupcloud   : param.method  = Common.BAK_METHOD.CLOUD; typeUI = ITEMS_BAK; break;
                        case R.string.widget_text_backuppc      : param.method  = Common.BAK_METHOD.PC; typeUI    = ITEMS_BAK; break;
                        case R.string.widget_text_restorelocal  : param.method  = Common.BAK_METHOD.LOCAL; typeUI = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_restorecloud  : param.method  = Common.BAK_METHOD.CLOUD; typeUI = ITEMS_RESTORE_BROWSER; break;
                        case R.string.widget_text_restorepc     : param.method  = Common.BAK_METHOD.PC; typeUI   = ITEMS_RESTORE_BROWSER; break;
                    }
                    final int[] typeUItmp = typeUI;
                    // Hides slots 3 to 6 while loading.
                    act.hideGrid(typeUItmp, 2, true);

                    act.m_thdCurrent = new ThreadEx("GetDataByMethod")
                    {
                        private Runnable m_r = new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    UserSharedPrefs usp = AppMain.GetApplication().getLCC().getUserSharedPerfs();

                                    // PC: starts the scan screen and waits for onActivityResult to
                                    // set retPc; any result but SUCCEED marks the run interrupted
                                    // and skips the refresh.
                                    if (param.method == Common.BAK_METHOD.PC )
                                    {
                                        act.retPc  = RESULT_PCSACN.INVALID;
                                        Intent intent = new Intent(act, ScanAct.class);
                                        act.startActivityForResult(intent, ACT_REQUESTCODE_SCAN);
                                        // Wait until the scan activity reports its result
                                        while (act.retPc == RESULT_PCSACN.INVALID) ThreadEx.Sleep(1000);
                                        if (act.retPc != RESULT_PCSACN.SUCCEED)
                                        {
                                            act.m_bIsInterrupt = true;
                                            act.retPc  = RESULT_PCSACN.INVALID;
                                            return;
                                        }
                                        act.retPc  = RESULT_PCSACN.INVALID;
                                    }
                                    else if(param.method == Common.BAK_METHOD.CLOUD )
                                    {
                                        // Cloud without sign-in opens the sign-in screen and skips
                                        // the refresh; the finally block still posts its redraw.
                                        if (!usp.getSignin())
                                        {
                                            class NotifyImp extends ActCmn.Notify{
                                                @Override
                                                public void onNotify()
                                                {
                                                    Intent intent = new Intent(act, AccountSigninAct.class);
                                                    act.startActivityForResult(intent, ACT_REQUESTCODE_SINGIN);
                                                }
                                            }
                                            act.sendNotify(new NotifyImp());
                                            return;
                                        }
                                        // The user key is checked again here; a failed check
                                        // reports an error and skips the refresh.
                                        if (!usp.hasUserKeyChecked())
                                        {

                                            UserKeyCheck.check();
                                            if (!usp.hasUserKeyChecked())
                                            {
                                                act.notifyListenerCommon.OnError(R.string.sysnotify_main_bakres_exception);
                                                return;
                                            }
                                        }
                                    }

                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_METHOD);
                                    // Its result is not used; the finally block decides what to
                                    // show from m_bIsInterrupt alone.
                                    dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon);
                                    return;
                                }
                                finally
                                {
                                    // Runs on every path: waits one second, quits the Looper,
                                    // calls setNeedSave, then posts the redraw.
                                    ThreadEx.Sleep(1000);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();
                                    SignatureMgr.getInstance().setNeedSave();

                                    class NotifyImp extends ActCmn.Notify{
                                        @Override
                                        public void onNotify()
                                        {
                                            // An interrupted run only redraws; otherwise the
                                            // tapped method becomes the shown one and the lower
                                            // levels are displayed.
                                            if (act.m_bIsInterrupt) act.updateUI();
                                            else
                                            {
                                                act.m_arrBakData[ITEM_BAK_METHOD].nImageResource = data.nImageResource;
                                                act.m_arrBakData[ITEM_BAK_METHOD].objDisplay = data;
                                                act.displayGird(typeUItmp, 2, true);
                                            }
                                            act.hideWorkingDlg();
                                        }
                                    }
                                    act.sendNotify(new NotifyImp());

                                }
                            }
                        };
                        @Override
                        public void run()
                        {
                            super.run();
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }
                    };
                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });

            return convertView;
        }
    }

    static class MachineGridAdaper extends GridAdapterEx
    {
        ArrayListEx<DataChildMachine> listEx;
        BackupMainAct       act;
        public MachineGridAdaper(final BackupMainAct act, ArrayListEx listData )
        {
            super(act,listData);
            listEx = listData;
            this.act= act;
        }
        @Override
        public int getCount() { return listEx.size(); }
        @Override
        public Object getItem(int position) { return listEx.get(position); }
        @Override
        public long getItemId(int position) { return listEx.get(position).hashCode(); }

        @Override
        public View getView(final int position, View convertView,ViewGroup parent)
        {
            if (convertView == null)
                convertView = ((LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.lay_backupmain_child_machine, parent, false);

            ItemViewChildMachine item = (ItemViewChildMachine) convertView.getTag();
            if(item == null)
            {
                item = new ItemViewChildMachine();
                item.textName 		= (TextView) 	convertView.findViewById(R.id.text_name);
                item.viewParent     = convertView.findViewById(R.id.root);
                convertView.setTag(item);
            }

            ((UIWLLayoutClick)item.viewParent).setNormalColor(0xF5F5F5);
            final DataChildMachine data = listEx.get(position);
            // The row shows the show name; the tap passes the machine name.
            item.textName.setText(data.showName.strShowName);
            item.viewParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final ConditionParam param = new ConditionParam();
                    ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

                    param.state = sd.getBRWorkState();
                    param.method= sd.getBRMethod();
                    param.strMachineName = listEx.get(position).info.strMachineName;             // 指定机器名(被选中的)
                    param.act   = act;
                    int[] itemUiTmp = null;
                    switch (param.state)
                    {
                        case BACKUP : itemUiTmp  = ITEMS_BAK;                break;
                        case RESTORE:
                        case BROWSE : itemUiTmp  = ITEMS_RESTORE_BROWSER ;   break;
                    }
                    final int[] itemUi = itemUiTmp;
                    // Hides slots 4 to 6 while loading.
                    act.hideGrid(itemUi, 3, true);

                    act.m_thdCurrent = new ThreadEx("GetDataByMechine")
                    {
                        private Runnable m_r = new Runnable() {
                            @Override
                            public void run() {
                                try
                                {
                                    DataPrepareMrg dataPrepareMrg = act.dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_MACHINE);
                                    if(!dataPrepareMrg.refreshData(act.m_arrBakData, param, act.notifyListenerCommon) && act.m_bIsInterrupt)
                                    {
                                        ThreadEx.Sleep(1000);
                                        class NotifyImp extends ActCmn.Notify{
                                            @Override
                                            public void onNotify() {
                                                act.updateUI();
                                                act.hideWorkingDlg();
                                            }
                                        }
                                        act.sendNotify(new NotifyImp());
                                        return;
                                    }

                                    // Slot 3 shows the tapped machine.
                                    act.m_arrBakData[ITEM_MECHINE].objDisplay = data;
                                    act.m_arrBakData[ITEM_MECHINE].nImageResource = R.mipmap.ic_machine;

                                    ThreadEx.Sleep(1000);
                                    class NotifyImp extends ActCmn.Notify{
                                        @Override
                                        public void onNotify() {
                                            act.displayGird(itemUi, 3, true);
                                            act.hideWorkingDlg();
                                        }
                                    }
                                    act.sendNotify(new NotifyImp());
                                    return;
                                }
                                finally
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                                        Looper.myLooper().quitSafely();
                                    else
                                        Looper.myLooper().quit();
                                    SignatureMgr.getInstance().setNeedSave();
                                }

                            }
                        };
                        @Override
                        public void run()
                        {
                            super.run();
                            Looper.prepare();
                            Handler h = new Handler(Looper.myLooper());
                            h.post(m_r);
                            Looper.loop();
                        }
                    };

                    act.showCancelAbleWorkingDlg(act.getString(R.string.workingdlg_cmn_loading),act.m_dialogKeyListener);
                    act.m_thdCurrent.start();
                }
            });
            return convertView;
        }
    }
}
