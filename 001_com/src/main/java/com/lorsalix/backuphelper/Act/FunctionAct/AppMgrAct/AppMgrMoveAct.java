/*
 * Shows the user's movable apps in two tabs, one for apps on phone storage and one for apps on the
 * SD card, and moves a single app or a selected group to the other location. Loading runs on an
 * UpdateThread that waits for the package preload, fetches the user app info and posts message 1
 * to HandlerEx. The handler groups the apps into mRomAppList and mSDAppList and gives the current
 * tab's list to AppListAdapter. With root access, moves run on background threads through
 * PackageManagerEx. The move observer posts each result to the main thread, where the app changes
 * lists, leaves the selection, and message 2 or 3 updates the progress dialog or shows a notice.
 * Without root access, each move opens the system app details screen instead.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.Base.AppUtils.PermissonManagerEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UITabSlideLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppMgrMoveAct extends ActivityEx
{

    /********************************************************************
    *                               成员变量
    ********************************************************************/
    private ViewGroup           mRootLayout         = null;
    private TextView            mEmptyView          = null;

    private Button              mRightButton        = null;
    private CheckBox            mRightCheckbox      = null;

    private ListView            mListView           = null;


    /**
     * True while rows show checkboxes instead of move buttons; the bottom move-all button and the
     * select-all checkbox are visible only then.
     */
    private boolean             mIsSelectMode       = false;
    /**
     * Read once in initComponents; it decides between moving packages directly with a progress
     * dialog and opening the system settings screen for each app.
     */
    private boolean             mIsRootAvailale     = false;
    private LayoutInflater      mInflater           = null;

    private DialogEx            mDialogEx           = null;
    private TextView            mDlgCaption         = null;
    private ProgressBar         mDlgProgress        = null;

    private UITabSlideLayout    mSlideLayout        = null;
    private UIWImagePBtn        mTabBtnRom          = null;
    private UIWImagePBtn        mTabBtnSD           = null;

    private static final int    TAB_INDEX_ROM       = 0;
    private static final int    TAB_INDEX_SD        = 1;

    private UIWRRPBtn           mLayBottomButton    = null;
    /**
     * Size of the current move batch: 1 for a single move, or the selection count for moveAll. The
     * dialog's dismiss listener resets it to 0. In select mode, progress is this value minus the
     * apps still selected.
     */
    private int                 mPackageMoved       = 0;


    /**
     * Empty starting list for the adapter; the handler replaces the adapter's data with
     * mRomAppList or mSDAppList after the first load.
     */
    private List<PackageManagerEx.AppInfo>		mPkgInfoList        = null;
    private AppListAdapter      mListViewAdapter    = null;
    private PackageManagerEx.PackageMoveObserver mMoveObserver       = null;

    /**
     * Last full user app list delivered by an UpdateThread; doFilter splits it into the two tab
     * lists below.
     */
    List<PackageManagerEx.AppInfo>   mUserAppList = null;
    /**
     * Movable apps grouped by install location, phone storage here and SD card in the next list; a
     * successful move transfers the entry from one list to the other.
     */
    List<PackageManagerEx.AppInfo>   mRomAppList = null;
    List<PackageManagerEx.AppInfo>   mSDAppList = null;


    // 自定义View的实例
    private ViewGroup           mCustomLayBottom    = null;
    /**
     * mCustomLayRight holds the title-bar select controls and mCustomLayBottom is the parent of
     * the bottom bar; both are shown only when the current tab has items.
     */
    private ViewGroup           mCustomLayRight     = null;



    /********************************************************************
    *                               初始函数
    ********************************************************************/
    private Handler     mHandler    = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_app_mgr_move);
        // The handler must exist before initComponents, because that method starts the first
        // UpdateThread, which posts its result to mHandler.
        mHandler = new HandlerEx(this);

        initComponents(this);

        AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "appmgrmove", "");
    }

    /**
     * Static, and holds the activity through a weak reference, so queued messages do not keep a
     * finished activity reachable; messages that arrive after it is collected are dropped.
     */
    static private class HandlerEx extends Handler
    {
        private WeakReference<AppMgrMoveAct> m_ActReference = null;

        public HandlerEx(AppMgrMoveAct activity)
        {
            m_ActReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            AppMgrMoveAct appMgrMoveAct = m_ActReference.get();
            if(appMgrMoveAct == null)
                return;

            // Message 1 carries the loaded user app list, and a null list leaves the grouped lists
            // as they are. The selection is cleared because the rows may have changed, and the
            // loading dialog closes.
            if(msg.what == 1) { // 用户应用信息加载完成
                if(msg.obj != null){
                    appMgrMoveAct.mUserAppList = (List<PackageManagerEx.AppInfo>)msg.obj;
                    appMgrMoveAct.doFilter(appMgrMoveAct.mUserAppList);
                }
                appMgrMoveAct.mListViewAdapter.mSelectedList.clear();
                appMgrMoveAct.hideWorkingDlg();

            }
            else if(msg.what == 2) {//  应用转移成功
                // Outside select mode a single app was moved, so the dialog shows 1/1. In select
                // mode the observer has already dropped the moved app from the selection: with 3
                // selected, the first success leaves 2, so the dialog shows 3 - 2 = 1 of 3.
                if(!appMgrMoveAct.mIsSelectMode) {
                    appMgrMoveAct.showProgressDialog(1, 1);
                }
                else{
                    appMgrMoveAct.showProgressDialog(appMgrMoveAct.mPackageMoved - appMgrMoveAct.mListViewAdapter.getSelectedItemCount(), appMgrMoveAct.mPackageMoved);
                }
            }
            else if(msg.what == 3){
                String errText = String.format(appMgrMoveAct.getResources().getString(
                         R.string.appmgr_text_app_move_failed), (Integer)msg.obj);
                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(appMgrMoveAct, errText);
            }

            // Runs after every message, including what 0, which the observer sends when the moved
            // package is not in the shown list. Once nothing is left selected the batch is over,
            // so the progress dialog closes; without root it was never shown.
            if(appMgrMoveAct.mListViewAdapter.getSelectedItemCount() == 0 && appMgrMoveAct.mIsRootAvailale){
                appMgrMoveAct.hideProgressDialog();
            }

            // Rebinds the adapter to the current tab's list, since a move or a reload may have
            // changed which entries belong there.
            if(appMgrMoveAct.mSlideLayout.getCurIndex() == TAB_INDEX_ROM){
                appMgrMoveAct.mListViewAdapter.setData(appMgrMoveAct.mRomAppList);
            }
            else {
                appMgrMoveAct.mListViewAdapter.setData(appMgrMoveAct.mSDAppList);
            }

            // The select controls and the bottom bar are hidden when the tab has no apps.
            appMgrMoveAct.showSelectModeViews(appMgrMoveAct.mListViewAdapter.getItemCount() != 0);


            // The empty-view text is set only here, after a load or move result has arrived.
            appMgrMoveAct.mEmptyView.setText(appMgrMoveAct.getResources().getString(R.string.appmgr_text_app_nodata));
            appMgrMoveAct.mListViewAdapter.notifyDataSetChanged();
            appMgrMoveAct.notifyCheckbox();

        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Without root, moves happen in the system settings screen, so the list reloads each time
        // the activity becomes visible again. Clearing both lists lets doFilter regroup the apps
        // by their fresh install locations. UpdateThread polls bit 1 of the preloading mask before
        // it fetches.
        if(!mIsRootAvailale) {
            showWorkingDlg(getResources().getString(R.string.appmgr_text_uninstall_loading));
            PackageManagerEx.getInstance().preload(1);
            mRomAppList.clear();
            mSDAppList.clear();
            new UpdateThread("UPDATE_USER_APPINFO").update();
        }
    }

    private void initComponents(final Context context)
    {
        mIsRootAvailale = PermissonManagerEx.getInstance().isRootAccessEnabled();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The branch below treats errorCode 1 as success. Only a package found in the adapter's
        // shown list is handled: on success it moves between mRomAppList and mSDAppList according
        // to the current tab, and on either outcome it leaves the selection, which is what
        // advances the batch progress.
        mMoveObserver = new PackageManagerEx.PackageMoveObserver()
        {
            @Override
            public void onPackageMoved(final String packageName, final int installLocation, final int errorCode)
            {
                // This callback runs on the mover's thread. It hands the list changes and the UI
                // work to mHandler, so both run on the main thread.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                // msg.what stays 0 when the package is not in the shown list, so the handler only
                // refreshes the view.
                Message msg = new Message();
                Lg.e("PACKAGE MOVING CALLBACK: package= " + packageName + ", location= " + installLocation + ", errorCode= " + errorCode);
                List<PackageManagerEx.AppInfo> data = mListViewAdapter.getItemList();
                for (PackageManagerEx.AppInfo info : data)
                {
                    if (info.mPackageName.equals(packageName))
                    {
                        if (errorCode == 1)
                        {
                            // The tab decides the direction: an app on the phone tab went to the
                            // SD card, and an app on the SD tab came back to the phone. The
                            // contains check stops a repeated callback from adding the entry
                            // twice.
                            if(mSlideLayout.getCurIndex() == TAB_INDEX_ROM){
                                if(mRomAppList.contains(info)){
                                    mRomAppList.remove(info);
                                    mSDAppList.add(info);
                                }
                            }
                            else{
                                if(mSDAppList.contains(info)){
                                    mSDAppList.remove(info);
                                    mRomAppList.add(info);
                                }
                            }

                            msg.what = 2;
                        }
                        else
                        {
                            msg.what = 3;
                            msg.obj = errorCode;
                        }
                        // Removed on failure too, so the handler's count of remaining selections
                        // still reaches 0 and the dialog closes.
                        if(mListViewAdapter.mSelectedList.contains(info)){
                            mListViewAdapter.mSelectedList.remove(info);
                        }
                        break;
                    }
                }
                mHandler.sendMessage(msg);
                    }
                });
            }
        };


        mRootLayout = (ViewGroup) findViewById(R.id.root);

        // The select button and the select-all checkbox are inflated from their own layout into
        // the title bar's right slot.
        View checkbox = mInflater.inflate(R.layout.lay_titlebar_select_right_default, mRootLayout, false);
        mCustomLayRight = (ViewGroup) findViewById(R.id.customLayRight);
        mCustomLayRight.addView(checkbox);
        // Visibility is toggled on the parent of lay_bottom, so the whole container around the
        // button bar hides with it.
        mCustomLayBottom = (ViewGroup)findViewById(R.id.lay_bottom).getParent();

        ((TextView)findViewById(R.id.customcaptiontext)).setText(R.string.appmgr_text_app_move_acttitle);
        mRightButton = (Button)findViewById(R.id.btn_select);
        mRightCheckbox = (CheckBox)findViewById(R.id.checkbox_all);

        mTabBtnRom = (UIWImagePBtn)findViewById(R.id.button1);
        mTabBtnRom.setText(context.getResources().getString(R.string.appmgr_text_app_move_rom));
        mTabBtnRom.setBorderColor(0x00FFFFFF);
        mTabBtnSD = (UIWImagePBtn)findViewById(R.id.button2);
        mTabBtnSD.setText(context.getResources().getString(R.string.appmgr_text_app_move_sd));
        mTabBtnSD.setBorderColor(0x00FFFFFF);


        mSlideLayout = (UITabSlideLayout)findViewById(R.id.tabctrl);

        ViewTreeObserver vto = mSlideLayout.getViewTreeObserver();
        // Measured width is known only after layout has run, so the tab layout is described on the
        // first pre-draw; the listener removes itself first so this happens once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mSlideLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                mSlideLayout.setTabDesc(mSlideLayout.getMeasuredWidth(), 2);
                return true;
            }
        });
        // Reloads only when the checked index differs from the layout's current index, and sets
        // the bottom button to the opposite location. The reload fetches the user apps again.
        // While either tab list holds entries doFilter leaves them, so the handler only rebinds to
        // the new current tab's list.
        mSlideLayout.addIndexChangeCallBack(new UITabSlideLayout.CheckIndexChangeCallBack() {
            @Override
            public void onIndexChecked(int cIndx) {
                if(cIndx == TAB_INDEX_ROM) {
                    if(cIndx != mSlideLayout.getCurIndex()) {
                        mLayBottomButton.setText(context.getResources().getString(R.string.appmgr_text_app_move_all_sd));
                        new UpdateThread("UPDATE_ROM_APPINFO").update();
                        showWorkingDlg(context.getResources().getString(R.string.appmgr_text_uninstall_loading));
                        AppMain.GetApplication().getLCC().GetStatDriver().record("msg",
                                "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\appmgrmove\\phone", 1));
                    }
                }
                else {
                    if(cIndx != mSlideLayout.getCurIndex()) {
                        mLayBottomButton.setText(context.getResources().getString(R.string.appmgr_text_app_move_all_phone));
                        new UpdateThread("UPDATE_SD_APPINFO").update();
                        showWorkingDlg(context.getResources().getString(R.string.appmgr_text_uninstall_loading));
                        AppMain.GetApplication().getLCC().GetStatDriver().record("msg",
                                "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\appmgrmove\\sd", 1));
                    }
                }
            }
        });
        // Tab buttons check their own index and start the same reload, loading dialog and stats
        // record as the index callback.
        mTabBtnRom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.checkIndex(TAB_INDEX_ROM);
                mLayBottomButton.setText(context.getResources().getString(R.string.appmgr_text_app_move_all_sd));
                new UpdateThread("UPDATE_ROM_APPINFO").update();
                showWorkingDlg(context.getResources().getString(R.string.appmgr_text_uninstall_loading));
                AppMain.GetApplication().getLCC().GetStatDriver().record("msg",
                        "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\appmgrmove\\phone", 1));
            }
        });
        mTabBtnSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.checkIndex(TAB_INDEX_SD);
                mLayBottomButton.setText(context.getResources().getString(R.string.appmgr_text_app_move_all_phone));
                new UpdateThread("UPDATE_SD_APPINFO").update();
                showWorkingDlg(context.getResources().getString(R.string.appmgr_text_uninstall_loading));
                AppMain.GetApplication().getLCC().GetStatDriver().record("msg",
                        "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\appmgrmove\\sd", 1));
            }
        });


        mRightButton.setVisibility(View.VISIBLE);
        // This button only enters select mode; select mode is left through the back button or the
        // back key.
        mRightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!mIsSelectMode)
                    toggleSelectMode();
            }
        });

        mRightCheckbox.setVisibility(View.GONE);
        // Selects or clears every row of the current tab; setCheckListView does nothing outside
        // select mode.
        mRightCheckbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCheckListView(mRightCheckbox.isChecked());
            }
        });

        mLayBottomButton = (UIWRRPBtn) findViewById(R.id.btn_ok);

        // Hidden until select mode; its text names the target location for the current tab.
        mLayBottomButton.setVisibility(View.GONE);
        mLayBottomButton.setText(context.getResources().getString(R.string.appmgr_text_app_move_all_phone));
        mLayBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveAll();
            }
        });

        // The earlier listener is replaced, so back first leaves select mode and closes the
        // activity only from normal mode.
        View v = findViewById(R.id.custombtnback);
        v.setOnClickListener(null);
        v.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsSelectMode)
                    toggleSelectMode();
                else
                    finish();
            }
        });

        mListView = (ListView) findViewById(R.id.list_summary);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        // Hidden at start; once it is set as the empty view, ListView shows it only while the
        // adapter is empty.
        mEmptyView.setVisibility(View.GONE);
        mListView.setEmptyView(mEmptyView);

        mPkgInfoList = new ArrayList<>();

        mRomAppList = new ArrayList<>();
        mSDAppList = new ArrayList<>();


        // The adapter starts on the empty mPkgInfoList, and the first load message rebinds it to a
        // tab list.
        mListViewAdapter = new AppListAdapter(this, mPkgInfoList);
        mListView.setAdapter(mListViewAdapter);
        // First load, shown behind the loading dialog that message 1 hides.
        showWorkingDlg(context.getResources().getString(R.string.appmgr_text_uninstall_loading));
        new UpdateThread("UPDATE_USER_APPINFO").update();

    }

    private void showSelectModeViews(boolean vis)
    {
        int inVis = vis ? View.VISIBLE : View.GONE;
        mCustomLayRight.setVisibility(inVis);
        mCustomLayBottom.setVisibility(inVis);
        // requestLayout lets the root measure again after the title and bottom areas change
        // visibility.
        mRootLayout.requestLayout();
    }

    /**
     * Does nothing without root. The dialog is built once per batch and cannot be cancelled by the
     * user; dismissing it clears mDialogEx and mPackageMoved, so the next batch starts fresh.
     */
    private void showProgressDialog(int current, int total)
    {
        if(!mIsRootAvailale)
            return;

        if(mDialogEx == null)
        {
            mDialogEx = new DialogEx(this);
            View dlgview = mInflater.inflate(R.layout.dialog_progress, null, false);
            mDialogEx.setContentView(dlgview);
            mDialogEx.setCancelable(false);
            mDialogEx.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialogInterface)
                {
                    mDialogEx = null;
                    mPackageMoved = 0;
                }
            });
            mDlgCaption = (TextView) dlgview.findViewById(R.id.content);
            mDlgProgress = (ProgressBar) dlgview.findViewById(R.id.progress);
        }

        String text = String.format(getResources().getString(R.string.appmgr_text_app_move_moving) + " " + current + "/" + total);
        mDlgCaption.setText(text);



        // Percent of the batch done: 1 of 3 gives (int)(0.333 * 100) = 33.
        int progress = (int)(((float)current / (float)total) * 100);
        mDlgProgress.setProgress(progress);

        if(!mDialogEx.isShowing())
            mDialogEx.show();
    }

    private void hideProgressDialog()
    {
        // Closes the dialog after a 200 ms countdown with no work per tick. The local copy keeps
        // the timer on the dialog that was showing, since the dismiss listener sets mDialogEx to
        // null.
        if(mDialogEx != null && mDialogEx.isShowing())
        {
            final DialogEx dialog = mDialogEx;
            CountDownTimer timer = new CountDownTimer(200, 100)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                }

                @Override
                public void onFinish()
                {
                    dialog.cancel();
                }
            };
            timer.start();
        }
    }



    /********************************************************************
    *                               操作处理
    ********************************************************************/
    private void toggleSelectMode()
    {
        // Each switch clears the selection, so entering or leaving select mode always starts with
        // nothing checked.
        mIsSelectMode = !mIsSelectMode;
        mListViewAdapter.mSelectedList.clear();


        if (mIsSelectMode)
        {
            mLayBottomButton.setVisibility(View.VISIBLE);

            mRightCheckbox.setVisibility(View.VISIBLE);
            mRightButton.setVisibility(View.GONE);
            // Sets select-all to match the selection that is now empty.
            notifyCheckbox();
        }
        else
        {
            mLayBottomButton.setVisibility(View.GONE);
            mRightCheckbox.setVisibility(View.GONE);
            mRightButton.setVisibility(View.VISIBLE);
        }

        mListViewAdapter.enableSelectMode(mIsSelectMode);
    }

    private void notifyCheckbox()
    {
        if (mIsSelectMode)
        {
            // Checked only when every row is selected and there is at least one row: 0 of 0 shows
            // unchecked, and 5 of 5 shows checked.
            mRightCheckbox.setChecked(
                    mListViewAdapter.getSelectedItemCount() == mListViewAdapter.getItemCount() &&
                    mListViewAdapter.getItemCount() != 0
            );
        }
    }

    private void setCheckListView(boolean isChecked)
    {
        if (mIsSelectMode)
            mListViewAdapter.setCheckAllItems(isChecked);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // In select mode the back key leaves select mode and is consumed instead of closing the
        // activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && mIsSelectMode)
        {
            toggleSelectMode();
            return true;
        }
        else{
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Runs only while both tab lists are empty, so reloads that find either list filled add no
     * duplicates. Apps that cannot move, or that have any other location, go into neither list.
     */
    private void doFilter(List<PackageManagerEx.AppInfo> data){


        // 只保留可移动的应用，并按安装位置(103: 手机, 104: SD卡)分组
        if(mRomAppList.size() == 0 && mSDAppList.size() == 0) {
            for (PackageManagerEx.AppInfo info : data) {
                    if(info.mCanMove) {
                        if (info.mInstallLocation == PackageManagerEx.APP_LOCATION_INTERNAL) {
                            mRomAppList.add(info);
                        }
                        if (info.mInstallLocation == PackageManagerEx.APP_LOCATION_EXTERNAL) {
                            mSDAppList.add(info);
                        }
                    }
            }
        }
    }


    /********************************************************************
    *                             其 它
    ********************************************************************/
    public void moveApp(final String packageName, final int location){

        // Without root the app is moved from its system details screen. With root a one-app batch
        // starts at 0/1 and the move runs on its own thread; location values other than the two
        // move codes start no move.
        if(!mIsRootAvailale){
            showAppSettingPanel(packageName);
        }
        else {
            mPackageMoved = 1;
            showProgressDialog(0, 1);
            new ThreadEx("SingleMoving") {
                @Override
                public void run() {
                    super.run();
                    if (location == PackageManagerEx.APP_MOVE_INTERNAL || location == PackageManagerEx.APP_MOVE_EXTERNAL_MEDIA) {
                        PackageManagerEx.getInstance().movePackage(packageName, location, mMoveObserver);
                    }
                }
            }.start();
        }
    }

    public void moveAll(){

        // The batch size is fixed here and drives the handler's progress arithmetic until the
        // dialog is dismissed.
        mPackageMoved = mListViewAdapter.getSelectedItemCount();
        if(mPackageMoved == 0){
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(AppMgrMoveAct.this,
                    AppMgrMoveAct.this.getResources().getString(R.string.appmgr_text_uninstall_selecttip));

            return;
        }

        if(!mIsRootAvailale){
            // Without root, one details screen is started for each selected app.
            for(final PackageManagerEx.AppInfo info : mListViewAdapter.getSelectedItemList()) {
                showAppSettingPanel(info.mPackageName);
            }
        }
        else {

            showProgressDialog(0, mPackageMoved);

            new ThreadEx("MultMoving") {
                @Override
                public void run() {
                    super.run();
                    // Copied, because the observer removes moved apps from the live selection on
                    // the main thread while this loop runs.
                    List<PackageManagerEx.AppInfo> list = new ArrayList<>(mListViewAdapter.getSelectedItemList());
                    // 在手机页时移到SD卡(301)，否则移回手机(300)
                    int installLocation = mSlideLayout.getCurIndex() == TAB_INDEX_ROM?
                            PackageManagerEx.APP_MOVE_EXTERNAL_MEDIA : PackageManagerEx.APP_MOVE_INTERNAL;
                    for(final PackageManagerEx.AppInfo info : list) {
                        PackageManagerEx.getInstance().movePackage(
                                info.mPackageName,
                                installLocation,
                                mMoveObserver);
                    }
                }
            }.start();
        }
    }

    public void showAppSettingPanel(String packageName){
        Intent detailIntent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // API 9 and later open the app details settings with a package URI; older versions start
        // the settings component directly, with the extra key chosen by API level.
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD)
        {
            detailIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            detailIntent.setData(uri);
        }
        else
        {
            // 2.2 or before
            String packageStr = apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
            detailIntent.setAction(Intent.ACTION_VIEW);
            detailIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            detailIntent.putExtra(packageStr, packageName);
        }
        startActivity(detailIntent);
    }

    /**
     * Fetches the user app list off the main thread and posts it as message 1; each instance runs
     * once, since update() starts the thread.
     */
    private class UpdateThread extends ThreadEx
    {
        private int     mCommand        = 0;

        public UpdateThread(String strThreadName)
        {
            super(strThreadName);
        }

        public UpdateThread(String strThreadName, Runnable runnable)
        {
            super(strThreadName, runnable);
        }

        public void update()
        {
            this.start();
        }

        @Override
        public void run()
        {
            Message msg = new Message();
            msg.what = 1;
            // 等待预加载完成
            while ((PackageManagerEx.getInstance().getPreloadingMask() & 1) != 0)
            {
                // Polls until bit 1 of the preloading mask clears, so the fetch below reads
                // completed preload data.
                ThreadEx.Sleep(3);
            }

            // The result, possibly null, goes straight into msg.obj, and the handler ignores a
            // null list.
            msg.obj = PackageManagerEx.getInstance().getInstalledAppInfoAsync(PackageManagerEx.APP_USER);
            mHandler.sendMessage(msg);
        }
    }




    /********************************************************************
    *                             适配器类
    ********************************************************************/
    private class AppListAdapter extends BaseAdapter
    {
        private Context				        mContext		= null;
        private LayoutInflater			    mInflater		= null;
        private boolean				        mIsSelectMode	= false;
        /**
         * The list shown. setData swaps in a tab list, which the adapter then shares with the
         * activity.
         */
        private List<PackageManagerEx.AppInfo>     mAppList        = null;
        /**
         * Selected entries of the shown list; the move observer removes entries from it as each
         * move finishes.
         */
        private List<PackageManagerEx.AppInfo>     mSelectedList   = null;

        public AppListAdapter(Context context, List<PackageManagerEx.AppInfo> appList)
        {
            mContext = context;
            mAppList = appList;
            mSelectedList = new ArrayListEx<>();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * This returns the live list, not a copy. The move callback iterates it on the main
         * thread, through mHandler.
         */
        public List<PackageManagerEx.AppInfo> getItemList(){
            return mAppList;
        }

        public int getItemCount()
        {
            return mAppList.size();
        }

        public int getSelectedItemCount()
        {
            return mSelectedList.size();
        }

        public final List<PackageManagerEx.AppInfo> getSelectedItemList()
        {
            return mSelectedList;
        }

        /**
         * The nested call on mListViewAdapter, the activity's only adapter, finds the flag already
         * equal and returns, so the rows redraw once.
         */
        public void enableSelectMode(boolean enable)
        {
            if (mIsSelectMode != enable)
            {
                mIsSelectMode = enable;
                mListViewAdapter.enableSelectMode(enable);
                notifyDataSetChanged();
            }
        }

        public boolean isSelectMode()
        {
            return mIsSelectMode;
        }

        /**
         * Select-all copies the whole current list into a new selection list, while clearing keeps
         * the same list object.
         */
        public void setCheckAllItems(boolean isCheckedAll)
        {
            if (mIsSelectMode)
            {
                if (isCheckedAll)
                    mSelectedList = new ArrayList<>(mAppList);
                else
                    mSelectedList.clear();

                notifyDataSetChanged();
            }
        }

        public void setItemContent(final ListItem item, final PackageManagerEx.AppInfo info, final boolean selectMode)
        {
            item.mIcon.setImageDrawable(info.mIcon);
            item.mName.setText(info.mLabel);
            item.mDesc.setVisibility(View.GONE);
            item.mButton.setText(mContext.getResources().getString(R.string.appmgr_text_app_move_perform));


            // Rows are recycled, so every bind resets visibility and listeners. The row's button
            // moves the app away from the current tab's location.
            if (!selectMode)
            {
                item.mCheckbox.setVisibility(View.GONE);
                item.mButton.setVisibility(View.VISIBLE);
                item.mButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(mSlideLayout.getCurIndex() == TAB_INDEX_ROM)
                            moveApp(info.mPackageName, PackageManagerEx.APP_MOVE_EXTERNAL_MEDIA);
                        else
                            moveApp(info.mPackageName, PackageManagerEx.APP_MOVE_INTERNAL);
                    }
                });
            }
            else
            {
                item.mCheckbox.setVisibility(View.VISIBLE);
                item.mButton.setVisibility(View.GONE);
                boolean selState = mSelectedList.contains(info);
                item.mCheckbox.setChecked(selState);
                // Keeps the selection in step with the checkbox, never adds an entry twice, and
                // refreshes the select-all state.
                item.mCheckbox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (item.mCheckbox.isChecked())
                        {
                            if (!mSelectedList.contains(info))
                                mSelectedList.add(info);
                        }
                        else
                        {
                            if (mSelectedList.contains(info))
                                mSelectedList.remove(info);
                        }
                        notifyCheckbox();
                    }

                });
            }

            // Tapping anywhere on the row acts as a tap on its move button or its checkbox.
            item.mRoot.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!selectMode)
                    {
                        item.mButton.performClick();
                    }
                    else
                    {
                        item.mCheckbox.performClick();
                    }
                }
            });

        }

        /**
         * The adapter keeps the given list object, so later changes to mRomAppList or mSDAppList
         * appear after notifyDataSetChanged.
         */
        public void setData(List<PackageManagerEx.AppInfo> data){
            mAppList = data;
        }


        @Override
        public int getCount()
        {
            return mAppList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Views are inflated only for new rows; the ListItem tag holds their child views for
            // reuse.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.adapter_appmgr_listitem_common, parent, false);
                ListItem item = new ListItem();

                item.mRoot = (ViewGroup) convertView.findViewById(R.id.root);
                item.mIcon = (ImageView) convertView.findViewById(R.id.icon);
                item.mName = (TextView) convertView.findViewById(R.id.name);
                item.mDesc = (TextView) convertView.findViewById(R.id.desc);
                item.mCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox_select);
                item.mButton    = (UIWRRPBtn)convertView.findViewById(R.id.button_select);

                convertView.setTag(item);
            }
            ListItem item = (ListItem) convertView.getTag();
            PackageManagerEx.AppInfo info = mAppList.get(position);
            setItemContent(item, info, mIsSelectMode);

            return convertView;
        }
    }

    /**
     * Child views of one row, cached in the row's tag by getView.
     */
    private class ListItem
    {
        ViewGroup					mRoot = null;
        ImageView					mIcon = null;
        TextView					mName = null;
        TextView					mDesc = null;
        CheckBox					mCheckbox = null;
        UIWRRPBtn                   mButton = null;
    }


}
