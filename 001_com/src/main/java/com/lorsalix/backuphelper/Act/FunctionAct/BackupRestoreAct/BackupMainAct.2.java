package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingBackupRestoreAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.Helper;
import com.lorsalix.backuphelper.Driver.BackupDriver.BackupDriver;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.UserKeyCheck;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWNoScrollListView;
import com.lorsalix.backuphelper.UIExt.UIWidget.Composite.UIWSwipeListViewInScorll;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWSwipeviewLayoutInScroll;

public class BackupMainAct extends ActivityEx {

    // 种类、方式、机器、内容
    static int[] ITEMS_BAK = {1, 2, 3, 6};
    private static final long[] FILTER_LIST;

    DataPrepare dataPrepare;
    /**储存当前任务*/
    ThreadEx m_thdCurrent;

    /**
     * 当前选择了的内容
     */
    int nCurrentFilter;
    private int[] m_currentUI = ITEMS_BAK;            //用以标识当前正在显示的东西
    NotifyListenerCommon notifyListenerCommon = new NotifyListenerCommon(this);
    /**
     * Both arrays have size 7, so they can be indexed directly by item type 1 to 6. Slot 0 is
     * never filled.
     */
    Item[] m_items = new Item[7];
    BakData[] m_arrBakData = new BakData[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataPrepare = new DataPrepare();

        setContentView(R.layout.act_bak_main);

        /*------------------设置the setting按钮-----------------*/
        {
            UIWImagePBtn btn = (UIWImagePBtn) findViewById(R.id.image_setting);
            // Alpha 0x00 makes the border fully transparent; the hold and watermark colors give
            // the touch feedback.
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
                    // Request code 0 is used when the settings screen is started, so its result
                    // can be told apart when it returns.
                    startActivityForResult(itt, 0);
                }
            });
        }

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

        setGroupClickListener(item_type.lay_group, item_type.gridViewContent, item_type.image_arrow);
        setGroupClickListener(item_method.lay_group, item_method.gridViewContent, item_method.image_arrow);
        setGroupClickListener(item_machine.lay_group, item_machine.gridViewContent, item_machine.image_arrow);
        setGroupClickListener(item_snapshot.lay_group, item_snapshot.gridViewContent, item_snapshot.image_arrow);
        setGroupClickListener(item_content.lay_group, item_content.gridViewContent, item_content.image_arrow);
        setGroupClickListener(item_devicecopy.lay_group, item_devicecopy.gridViewContent, item_devicecopy.image_arrow);

        // Slots follow the setItemType values, so device copy is at 5 and content at 6, even
        // though they were built in the other order.
        m_items[1] = item_type;
        m_items[2] = item_method;
        m_items[3] = item_machine;
        m_items[4] = item_snapshot;
        m_items[5] = item_devicecopy;
        m_items[6] = item_content;

        //********************初始化全选按钮***********************//
        item_content.text_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ORs every flag in FILTER_LIST into the current filter, so all content kinds
                // become selected. The cast keeps only the low 32 bits of each long flag.
                for (int i = 0; i < FILTER_LIST.length; i++)
                    nCurrentFilter = (int) (nCurrentFilter | FILTER_LIST[i]);

                // Walks the first 16 children of the content data (index 6). The content list must
                // already hold at least 16 DataChildContent entries when this is clicked.
                for (int i = 0; i < 16; i++) {
                    DataChildContent data = (DataChildContent) m_arrBakData[6].childs.get(i);
                    Common.SingleInfo single = data.infoSelectSummary;
                    Common.SingleInfo singleSrc = data.infoSrc;
                    // A child is only marked fully selected when both its source info and its
                    // summary exist. The summary is cleared first, then takes the whole source
                    // count.
                    if (single != null && singleSrc != null) {
                        single.clear();
                        single.nCount = singleSrc.nCount;
                    }
                }

                updateUI();
            }
        });

        //********************初始化全否按钮***********************//
        item_content.text_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nCurrentFilter = 0;

                // Clearing every summary, together with the zero filter, leaves no content
                // selected before the UI is redrawn.
                for (int i = 0; i < 16; i++) {
                    DataChildContent data = (DataChildContent) m_arrBakData[6].childs.get(i);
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
                                // An account is only needed for cloud storage; local destruction
                                // passes an empty account.
                                if (sharedv.getBRMethod() == Common.BAK_METHOD.CLOUD)
                                    account = lcc.getUserSharedPerfs().getAccount();
                                else
                                    account = "";

                                // On success the activity finishes after the notice, since the
                                // storage it was showing no longer exists. On failure it stays
                                // open.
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

                                // Hiding the working dialog is a separate notify sent after the
                                // result notify, so it runs in both the success and the failure
                                // case.
                                class NotifyImpl extends ActCmn.Notify {
                                    @Override
                                    public void onNotify() {
                                        hideWorkingDlg();
                                    }
                                }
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

        // The type item starts with backup as its displayed choice, and all four work states are
        // offered in its grid.
        m_arrBakData[1] = new BakData();
        m_arrBakData[1].nImageResource = R.mipmap.ic_func_backuprestore_backup;
        m_arrBakData[1].objDisplay = dataChildTypeBAK;
        m_arrBakData[1].childs.add(dataChildTypeBAK);
        m_arrBakData[1].childs.add(dataChildTypeRestore);
        m_arrBakData[1].childs.add(dataChildTypeBroswer);
        m_arrBakData[1].childs.add(dataChildTypeDeviceCopy);

        AppMain.GetApplication().getLCC().getUserSharedPerfs();

        //设置每个Item的显示情况
        hideGrid(ITEMS_BAK, 1, false);

        //启动线程，调用dataPrepare准备种类数据
        m_thdCurrent = new ThreadEx("dataPrepare") {
            private Runnable m_r = new Runnable() {
                @Override
                public void run() {
                    UserSharedPrefs sp = AppMain.GetApplication().getLCC().getUserSharedPerfs();
                    ConditionParam user = new ConditionParam();
                    user.state = Common.CORE_LOGIC_WORK_STATE.BACKUP;
                    user.act = BackupMainAct.this;

                    // Cloud is chosen only when the user is signed in and the user key has been
                    // checked. If the key is unchecked, a check runs here on the worker thread and
                    // the flag is read again; any other case falls back to local.
                    if (!sp.getSignin()) {
                        user.method = Common.BAK_METHOD.LOCAL;
                    } else {
                        if (!sp.hasUserKeyChecked()) {
                            UserKeyCheck.check();

                            if (sp.hasUserKeyChecked())
                                user.method = Common.BAK_METHOD.CLOUD;
                            else
                                user.method = Common.BAK_METHOD.LOCAL;
                        } else
                            user.method = Common.BAK_METHOD.CLOUD;
                    }

                    // obtion returns null for CONTRAL_INVALIAD, so only the concrete kinds may be
                    // passed here.
                    DataPrepareMrg dataPrepareMrg = dataPrepare.obtion(TYPE_CONTRAL.CONTRAL_TYPE);
                    dataPrepareMrg.refreshData(m_arrBakData, user, notifyListenerCommon);

                    // Stops the looper this thread prepared in run(), so Looper.loop() returns and
                    // the thread can end after this one task. quitSafely() exists only from API
                    // 18, so older devices fall back to quit().
                    Looper looper = Looper.myLooper();
                    if (Build.VERSION.SDK_INT >= 18)
                        looper.quitSafely();
                    else
                        looper.quit();

                    // Flags the signature manager to save once the category data has been
                    // refreshed.
                    SignatureMgr.getInstance().setNeedSave();

                    class NotifyImp extends ActCmn.Notify {
                        @Override
                        public void onNotify() {
                            updateUI();
                            hideWorkingDlg();
                        }
                    }
                    sendNotify(new NotifyImp());
                }
            };

            @Override
            public void run() {
                super.run();
                // The worker gets its own Looper and runs m_r through a Handler on it.
                // Looper.loop() blocks until m_r quits the looper itself.
                Looper.prepare();
                Handler handler = new Handler(Looper.myLooper());
                handler.post(m_r);
                Looper.loop();
            }
        };
        // The loading dialog is shown before the thread starts, because the thread's final notify
        // hides it together with updateUI().
        showCancelAbleWorkingDlg(getString(R.string.workingdlg_cmn_loading), null);
        m_thdCurrent.start();
        // The threshold is 50 * 1024 * 1024 = 52,428,800 bytes of free SD space. The long literal
        // keeps the product in long arithmetic.
        if (Helper.GetSdFreeSpace() < 50L * 1024 * 1024)
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(this, getResources().getString(R.string.sysnotify_cmn_low_sdcard_space));
    }

    /**
     * Slot 0 is skipped because it holds no item. Each other slot is hidden unless its index
     * appears in items. A shown item gets its header, grid and shared-state values refreshed from
     * the BakData at the same index.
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
                // Header content, grid adapter and shared state are all refreshed from the same
                // BakData, so they stay consistent with each other.
                m_items[i].setItemContent(m_arrBakData[i]);
                m_items[i].setGridContent(m_arrBakData[i]);
                m_items[i].setItemDataToShared(m_arrBakData[i]);
            }
        }
        // Remembers which item indexes are now displayed.
        m_currentUI = items;
    }

    static class DataChildType extends DataChildCommon {
        int nImageResource;
        int nTitleResource;
        Common.CORE_LOGIC_WORK_STATE state;
    }

    static class DataChildContent extends DataChildCommon {
        int nImageResource;
        int nTitleResource;
        int nType;
        boolean bHasDetail;

        Common.SingleInfo infoSrc;
        Common.SingleInfo infoSelectSummary;
    }

    /**
     * One BakData per item slot. objDisplay holds the single currently shown choice, while childs
     * holds every choice offered in that item's grid.
     */
    static class BakData {
        /**头部图标*/
        int nImageResource;
        /**用于储存显示内容的描述信息，每个版块有点不同*/
        Object objDisplay;
        /**用于储存显示内容，list中的内容会转化成Grid中的内容，而objDisplay中的内容只有一个*/
        ArrayListEx childs = new ArrayListEx();
    }

    static class ConditionParam {
        Common.BAK_METHOD method;
        Common.CORE_LOGIC_WORK_STATE state;
        String strMachineName;
        DeviceCopyRole deviceCopyRole;
        ParamSnapshot paramSnapshot = new ParamSnapshot();
        BackupMainAct act = null;

    }

    /**
     * Each implementation fills the BakData array for one kind of item, based on the user's
     * conditions, and reports through the notify listener.
     */
    static abstract class DataPrepareMrg {
        abstract boolean refreshData(final BakData[] arrBakData, final ConditionParam user, NotifyListener notifyListener);
    }

    static class DataPrepare {
        /**
         * Maps a control kind to its data preparer, creating a new preparer on each call.
         */
        public DataPrepareMrg obtion(TYPE_CONTRAL flag) {
            DataPrepareMrg mrg = null;
            switch (flag) {
                case CONTRAL_TYPE:
                    mrg = new BackupMainAct.DataPrepareMrgType();
                    break;
                case CONTRAL_METHOD:
                    mrg = new BackupMainAct.DataPrepareMrgMethod();
                    break;
                case CONTRAL_SNAPSHOT:
                    mrg = new BackupMainAct.DataPrepareMrgSnapshot();
                    break;
                case CONTRAL_DEVOCE_COPY:
                    mrg = new BackupMainAct.DataPrepareMrgDeviceCopy();
                    break;
                case CONTRAL_MACHINE:
                    mrg = new BackupMainAct.DataPrepareMrgMachine();
                    break;
            }
            return mrg;
        }
    }

    /**
     * The numeric values match the item indexes used in m_items and m_arrBakData. CONTRAL_INVALIAD
     * (0) has no preparer.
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

    class ItemType extends Item {

        @Override
        void setGridContent(BakData data) {
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this, m_itemType, data.childs));
        }

        @Override
        void setItemContent(BakData data) {
            DataChildType child = (DataChildType) data.objDisplay;
            // With no current choice, the header shows empty text and no image instead of stale
            // values.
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

            // Unlike setItemContent, this assumes objDisplay is already set to a DataChildType.
            // The chosen work state is written to the share driver for the rest of the flow.
            DataChildType child = (DataChildType) data.objDisplay;
            sharedv.setBRWorkState(child.state);
        }
    }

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
            // The backup method is only written to the share driver once a method choice exists.
            // With none, the previous shared value remains.
            if (data.objDisplay != null) {
                ShareDriver sharedv = AppMain.GetApplication().getLCC().GetShareDv();

                DataChildMethod child = (DataChildMethod) data.objDisplay;
                sharedv.setBRMethod(child.method);
            }
        }
    }

}
