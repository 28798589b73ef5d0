/*
 * Shows the device's user apps or system apps in a two-tab list and uninstalls them one at a time
 * or as a checked batch. Each tab loads its app list on an UpdateThread, which posts the list to
 * HandlerEx; the handler hands it to AppListAdapter and refreshes the title-bar and bottom views.
 * Uninstalls run on ThreadEx workers and report back through one PackageInstallObserver, which
 * prunes the list and selection and drives the progress dialog. That dialog appears only when root
 * access was reported at startup. mPackageDeleted holds the batch size shared by the uninstall
 * starters, the observer and the dialog. A back press first leaves select mode and only then
 * finishes the activity.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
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
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx.AppInfo;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx.PackageInstallObserver;
import com.lorsalix.backuphelper.Base.AppUtils.PermissonManagerEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.Service.AutoCompleteService;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWRRPBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UITabSlideLayout;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UITabSlideLayout.CheckIndexChangeCallBack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppMgrUninstallAct extends ActivityEx
{
    private final static int TAB_INDEX_USER = 0;
    private final static int TAB_INDEX_SYSTEM = 1;

    /**
     * Confirmation dialog; it is non-null only while shown, and ShowOKCancelDialog uses that to
     * refuse to stack a second one.
     */
    private DialogEx                            mOkCancelDlg                       = null;
    /**
     * Parent of the bottom button bar; hidden together with mCustomLayRight whenever the list is
     * empty.
     */
    private ViewGroup                           mCustomLayBottom                   = null;
    private ViewGroup                           mCustomLayRight                    = null;
    private ViewGroup                           mRootLayout                        = null;

    private TextView                            mEmptyView                         = null;
    private Button                              mRightButton                       = null;
    private CheckBox                            mRightCheckbox                     = null;
    private UIWRRPBtn                           mLayBottomButton                   = null;
    private ListView                            mListView                          = null;
    /**
     * Activity-level select-mode flag; toggleSelectMode keeps it in step with the adapter's own
     * copy.
     */
    private boolean                             mIsSelectMode                      = false;
    /**
     * Read once in initComponents; it gates system uninstalls and every progress dialog, so a
     * change in root state later is not seen.
     */
    private boolean                             mIsRootAvailale                    = false;
    private LayoutInflater                      mInflater                          = null;
    /**
     * Uninstall progress dialog, created lazily by showProgressDialog and reset to null by its
     * dismiss listener so the next batch builds a fresh one.
     */
    private DialogEx                            mDialogEx                          = null;
    private TextView                            mDlgCaption                        = null;
    private ProgressBar                         mDlgProgress                       = null;
    /**
     * Size of the current uninstall batch, used as the progress denominator; it is set before each
     * uninstall starts and reset to 0 when the progress dialog is dismissed.
     */
    private int                                 mPackageDeleted                    = 0;

    private UITabSlideLayout                    mSlideLayout                       = null;
    private UIWImagePBtn                        mTabBtnUser                        = null;
    private UIWImagePBtn                        mTabBtnSystem                      = null;

    /**
     * Initial empty backing list for the adapter; the first loaded list replaces it through
     * setData.
     */
    private List<AppInfo>                       mPkgInfoList                       = null;
    private AppListAdapter                      mListViewAdapter                   = null;
    private PackageInstallObserver              mPackageObserver                   = null;
    /**
     * Cache of the user app list, filled once by UpdateThread and reused on later tab switches
     * without querying again.
     */
    List<AppInfo>                               mUserAppInfoList                   = null;
    /**
     * Cache of the system app list, filled the same way as mUserAppInfoList.
     */
    List<AppInfo>                               mSysAppInfoList                    = null;

    /**
     * Not started by any of the code here; uninstall workers are anonymous ThreadEx instances.
     */
    private ThreadEx                            mUninstallThread                   = null;
    private Handler                             mHandler;

    /**
     * The handler must exist before initComponents runs, because initComponents starts an
     * UpdateThread whose result is posted to mHandler.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_app_mgr_uninstall );
        mHandler = new HandlerEx( this );
        initComponents( this );
        // 定义事件
        AppMain.GetApplication().getLCC().GetStatDriver().record( "msg", "appmgruninstall", "" );
    }

    /**
     * Wires the uninstall observer, title bar, tabs, buttons and list, then shows the loading
     * dialog and starts loading the user app tab.
     */
    private void initComponents( final Context context )
    {
        //初始化变量
        mIsRootAvailale = PermissonManagerEx.getInstance().isRootAccessEnabled();
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Shared by every uninstall call, so its callbacks cannot tell a single uninstall from a
        // batch and rely on mIsSelectMode and the selection size instead.
        mPackageObserver = new PackageInstallObserver()
        {
            @Override
            public void onPackageAdded( String packageName )
            {
            }

            // Removes the package's entry from the shown list and the selection, then advances the
            // progress. Example: with 3 selected and mPackageDeleted = 3, the first removal leaves
            // 2 selected and shows 3 - 2 = 1, that is "1/3".
            @Override
            public void onPackageRemoved( String packageName )
            {
                Lg.e( "------------------------------------------------------------------------------------>"
                        + "Package removed: " + packageName );
                // This is the same list object the adapter renders, so removing from it changes
                // the visible rows once notifyDataSetChanged runs.
                List<AppInfo> data = mListViewAdapter.getItemList();
                for( AppInfo appinfo : data )
                {
                    if( appinfo.mPackageName.equals( packageName ) )
                    {
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is never advanced after the change.
                        data.remove( appinfo );
                        if( mListViewAdapter.mSelectedList.contains( appinfo ) )
                        {
                            mListViewAdapter.mSelectedList.remove( appinfo );
                            showProgressDialog( mPackageDeleted - mListViewAdapter.getSelectedItemCount(), mPackageDeleted );
                        }
                        break;
                    }
                }
                // Outside select mode the uninstall was a single one started from a row button, so
                // the dialog jumps straight to 1/1.
                if( !mIsSelectMode )
                {
                    showProgressDialog( 1, 1 );
                }
                // The selection empties either when a batch finishes or when a single uninstall
                // completes (its selection was cleared on entering or leaving select mode).
                // Without root no dialog was shown, so there is nothing to hide.
                if( ( mListViewAdapter.getSelectedItemCount() == 0&&mIsRootAvailale ) )
                {
                    hideProgressDialog();
                }
                mListViewAdapter.notifyDataSetChanged();
                // Hides the select button and bottom bar once the last app is gone.
                showSelectModeViews( mListViewAdapter.getItemCount() == 0 ? false: true );
            }

            // A failed uninstall leaves the app in the list but drops it from the selection, so
            // the batch still counts down and the dialog can close; the user then gets a failure
            // notice.
            @Override
            public void onInstallError( String packageName )
            {
                Lg.e( "--------------------->onInstallError() called." );
                List<AppInfo> data = mListViewAdapter.getItemList();
                for( AppInfo appinfo : data )
                {
                    if( appinfo.mPackageName.equals( packageName ) )
                    {
                        if( mListViewAdapter.mSelectedList.contains( appinfo ) )
                        {
                            mListViewAdapter.mSelectedList.remove( appinfo );
                            //传进去的是卸载成功的应用数目和应用总数，而不是失败数目和失败总数。
                            showProgressDialog( mPackageDeleted - mListViewAdapter.getSelectedItemCount(), mPackageDeleted );
                        }
                        break;
                    }
                }
                if( !mIsSelectMode )
                {
                    Lg.e( "--------------------->onInstallError()->showProgressDialog(1,1)." );
                    showProgressDialog( 1, 1 );
                }
                if( mListViewAdapter.getSelectedItemCount() == 0&&mIsRootAvailale )
                {
                    Lg.e( "--------------------->onInstallError()->hideProgressDialog()." );
                    hideProgressDialog();
                }
                // The failed item is no longer selected, so the select-all checkbox may need to
                // change state.
                notifyCheckbox();
                mListViewAdapter.notifyDataSetChanged();
                showSelectModeViews( mListViewAdapter.getItemCount() == 0 ? false: true );
                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify( AppMgrUninstallAct.this, getResources().getString( R.string.appmgr_text_uninstall_failed ) );
            }
        };

        //查找ui控件
        mRootLayout = (ViewGroup) findViewById( R.id.root );
        // The right-hand title-bar content is inflated from a separate layout and attached to
        // customLayRight; it provides btn_select and checkbox_all, which are looked up next.
        final View view = mInflater.inflate( R.layout.lay_titlebar_select_right_default, mRootLayout, false );
        mCustomLayRight = (ViewGroup) findViewById( R.id.customLayRight );
        mCustomLayRight.addView( view );
        // The view that gets hidden is the parent of lay_bottom, not lay_bottom itself.
        mCustomLayBottom = (ViewGroup) findViewById( R.id.lay_bottom ).getParent();
        final TextView title = (TextView) findViewById( R.id.customcaptiontext );
        title.setText( R.string.appmgr_text_uninstall_acttitle );
        mRightButton = (Button) findViewById( R.id.btn_select );
        mRightCheckbox = (CheckBox) findViewById( R.id.checkbox_all );
        //设置tab
        mTabBtnUser = (UIWImagePBtn) findViewById( R.id.button1 );
        mTabBtnUser.setText( context.getResources().getString( R.string.appmgr_text_uninstall_userapp ) );
        mTabBtnUser.setBorderColor( 0x00000000FFFFFF );
        mTabBtnSystem = (UIWImagePBtn) findViewById( R.id.button2 );
        mTabBtnSystem.setText( context.getResources().getString( R.string.appmgr_text_uninstall_systemapp ) );
        mTabBtnSystem.setBorderColor( 0x00000000FFFFFF );
        mSlideLayout = (UITabSlideLayout) findViewById( R.id.tabctrl );
        //在各控件layout完成后设置tab宽度
        final ViewTreeObserver vto = mSlideLayout.getViewTreeObserver();
        // Tab width depends on the slide layout's measured width, which is only known once layout
        // has run, so setting it is deferred to the first pre-draw pass.
        final OnPreDrawListener preDrawListener = new OnPreDrawListener()//最后移除绘制监听
        {
            @Override
            public boolean onPreDraw()
            {
                // Unregistering first makes setTabDesc run exactly once rather than before every
                // frame.
                mSlideLayout.getViewTreeObserver().removeOnPreDrawListener( this );
                //2是tab数目
                mSlideLayout.setTabDesc( mSlideLayout.getMeasuredWidth(), 2 );
                return true;
            }
        };
        vto.addOnPreDrawListener( preDrawListener );
        //注册监听
        mSlideLayout.addIndexChangeCallBack( new CheckIndexChangeCallBack()
        {
            @Override
            public void onIndexChecked( int index )
            {
                // A reload starts only when the checked index differs from the current one, so
                // re-checking the tab already shown does nothing.
                if( index == TAB_INDEX_USER )
                {
                    if( index != mSlideLayout.getCurIndex() )
                    {
                        new UpdateThread( "UPDATE_USER_APPINFO" ).update( PackageManagerEx.APP_USER );
                        showWorkingDlg( context.getResources().getString( R.string.appmgr_text_uninstall_loading ) );
                        AppMain.GetApplication().getLCC().GetStatDriver().record( "msg", "ui", String.format( "result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\personal_software", 1 ) );
                    }
                }
                else
                {
                    if( index != mSlideLayout.getCurIndex() )
                    {
                        new UpdateThread( "UPDATE_SYSTEM_APPINFO" ).update( PackageManagerEx.APP_SYSTEM );
                        showWorkingDlg( context.getResources().getString( R.string.appmgr_text_uninstall_loading ) );
                        AppMain.GetApplication().getLCC().GetStatDriver().record( "msg", "ui", String.format( "result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\system_software", 1 ) );
                    }
                }
            }
        } );
        //注册监听
        mTabBtnUser.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )//这里是否需要考虑当前已经在user tab了？
            {
                // Unlike the index callback, the tab buttons always start a reload; once a tab's
                // list is cached, the thread just re-posts that cache.
                mSlideLayout.checkIndex( TAB_INDEX_USER );
                new UpdateThread( "UPDATE_USER_APPINFO" ).update( PackageManagerEx.APP_USER );
                showWorkingDlg( context.getResources().getString( R.string.appmgr_text_uninstall_loading ) );
                AppMain.GetApplication().getLCC().GetStatDriver().record( "msg", "ui", String.format( "result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\personal_software", 1 ) );
            }
        } );
        //注册监听
        mTabBtnSystem.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                mSlideLayout.checkIndex( TAB_INDEX_SYSTEM );
                new UpdateThread( "UPDATE_SYSTEM_APPINFO" ).update( PackageManagerEx.APP_SYSTEM );
                showWorkingDlg( context.getResources().getString( R.string.appmgr_text_uninstall_loading ) );
                AppMain.GetApplication().getLCC().GetStatDriver().record( "msg", "ui", String.format( "result=\"%s\" count=\"%d\"", "\\open_software\\software_management\\system_software", 1 ) );
            }
        } );
        //选择按钮
        mRightButton.setVisibility( View.VISIBLE );
        mRightButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The select button only enters select mode; leaving it is handled by the back
                // button and the back key.
                if( !mIsSelectMode )
                {
                    toggleSelectMode();
                }
            }
        } );
        // The select-all checkbox starts hidden and appears in place of the select button while in
        // select mode.
        mRightCheckbox.setVisibility( View.GONE );
        mRightCheckbox.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The checkbox's new state decides whether everything is selected or the selection
                // is cleared.
                setCheckListView( mRightCheckbox.isChecked() );
            }
        } );
        mLayBottomButton = (UIWRRPBtn) findViewById( R.id.btn_ok );
        mLayBottomButton.setVisibility( View.GONE );
        mLayBottomButton.setText( context.getResources().getString( R.string.appmgr_text_uninstall_unload_all ) );
        mLayBottomButton.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // The bottom button acts on the tab currently shown; the system path asks for
                // confirmation first, the user path does not.
                if( mSlideLayout.getCurIndex() == TAB_INDEX_USER )
                {
                    uninstallAllUserApp();
                }
                else
                {
                    uninstallAllSystemApp();
                }
            }
        } );
        final View v = findViewById( R.id.custombtnback );
        // Any listener set on the shared back button before this one is dropped.
        v.setOnClickListener( null );
        v.setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Back from select mode only leaves that mode; otherwise the activity closes.
                if( mIsSelectMode )
                {
                    toggleSelectMode();
                }
                else
                {
                    finish();
                }
            }
        } );
        //list 相关
        mListView = (ListView) findViewById( R.id.list_summary );
        // Hidden until the first list arrives; HandlerEx then sets the no-data text so the empty
        // view only says so after loading.
        mEmptyView = (TextView) findViewById( R.id.empty_view );
        mEmptyView.setVisibility( View.GONE );
        mListView.setEmptyView( mEmptyView );
        mPkgInfoList = new ArrayListEx<AppInfo>();
        // The adapter keeps its own reference to its list; later lists come in through setData,
        // not through mPkgInfoList.
        mListViewAdapter = new AppListAdapter( this, mPkgInfoList );
        mListView.setAdapter( mListViewAdapter );
        //先显示个loading..，再尝试获取用户app信息
        showWorkingDlg( context.getResources().getString( R.string.appmgr_text_uninstall_loading ) );
        new UpdateThread( "UPDATE_USER_APPINFO" ).update( PackageManagerEx.APP_USER );
    }

    /**
     * Shows or hides the select controls and bottom bar together; callers pass false when the list
     * has no items, so an empty tab shows only the empty view.
     */
    private void showSelectModeViews( boolean visible )
    {
        int visibility = visible ? View.VISIBLE: View.GONE;
        mCustomLayRight.setVisibility( visibility );
        mCustomLayBottom.setVisibility( visibility );
        mRootLayout.requestLayout();
    }

    /**
     * Creates the progress dialog if needed and updates it to progress/countSum. Without root it
     * does nothing, so non-root uninstalls show no progress at all.
     */
    private void showProgressDialog( int progress, int countSum )
    {
        if( mIsRootAvailale == false )
            return;
        // The clamps keep the caption within 0..countSum when the subtraction in the observer
        // lands outside that range.
        if( progress < 0 )
            progress = 0;
        if( progress > countSum )
            progress = countSum;
        if( mDialogEx == null )
        {
            mDialogEx = new DialogEx( this );
            View dlgview = mInflater.inflate( R.layout.dialog_progress, null, false );
            mDialogEx.setContentView( dlgview );
            mDialogEx.setCancelable( false );
            // Resetting both fields on dismiss lets the next uninstall start from a fresh dialog
            // and a zero batch size.
            mDialogEx.setOnDismissListener( new OnDismissListener()
            {
                @Override
                public void onDismiss( DialogInterface dialogInterface )
                {
                    mDialogEx = null;
                    mPackageDeleted = 0;
                }
            } );
            mDlgCaption = (TextView) dlgview.findViewById( R.id.content );
            mDlgProgress = (ProgressBar) dlgview.findViewById( R.id.progress );
        }
        // The number is appended after the resource string, so the caption reads like "<text>
        // 2/5".
        String text = String.format( getResources().getString( R.string.appmgr_text_uninstall_unloading ) + " " + progress + "/" + countSum );
        mDlgCaption.setText( text );
        // Percentage in float then truncated: 1 of 3 gives 33.33, stored as 33; 3 of 3 gives 100.
        int per = (int) (((float) progress)/((float) countSum)*100);
        mDlgProgress.setProgress( per );
        // show is called only once per dialog; later calls just update the caption and bar.
        if( !mDialogEx.isShowing() )
        {
            mDialogEx.show();
        }
    }

    /**
     * Dismisses the progress dialog after a short delay, and only if it is currently showing.
     */
    private void hideProgressDialog()
    {
        Lg.e( "--------------------->hideProgressDialog() called." );
        if( mDialogEx != null&&mDialogEx.isShowing() )
        {
            // 200 ms total with a 100 ms tick; onTick is unused and only onFinish matters.
            new CountDownTimer( 200, 100 )//多显示一会儿进度，防止闪过去
            {
                public void onTick( long millisUntilFinished )
                {
                }

                public void onFinish()
                {
                    Lg.e( "--------------------->mDialog.cancel()." );
                    mDialogEx.dismiss();
                }
            }.start();
        }
    }

    /**
     * Flips select mode and swaps the row buttons for checkboxes or back. The selection is cleared
     * both ways, so each entry into select mode starts with nothing chosen.
     */
    private void toggleSelectMode()
    {
        mIsSelectMode = !mIsSelectMode;
        mListViewAdapter.mSelectedList.clear();
        if( mIsSelectMode )
        {
            mLayBottomButton.setVisibility( View.VISIBLE );
            mRightCheckbox.setVisibility( View.VISIBLE );
            mRightButton.setVisibility( View.GONE );
            // Sets the select-all checkbox from the now-empty selection, which normally unchecks
            // it.
            notifyCheckbox();
        }
        else
        {
            mLayBottomButton.setVisibility( View.GONE );
            mRightCheckbox.setVisibility( View.GONE );
            mRightButton.setVisibility( View.VISIBLE );
        }
        // The adapter redraws its rows only when its own flag actually changes.
        mListViewAdapter.enableSelectMode( mIsSelectMode );
    }

    /**
     * Batch uninstall for the system tab: needs root, needs a non-empty selection, and asks for
     * confirmation before starting.
     */
    private void uninstallAllSystemApp()
    {
        if( !mIsRootAvailale )
        {
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify( this, getResources().getString( R.string.appmgr_text_uninstall_noroot ) );
        }
        else
        {
            // The batch size is recorded before confirmation, so the observer can compute progress
            // as items leave the selection.
            mPackageDeleted = mListViewAdapter.getSelectedItemCount();
            if( mPackageDeleted == 0 )
            {
                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify( this, getResources().getString( R.string.appmgr_text_uninstall_selecttip ) );
            }
            else
            {
                ShowOKCancelDialog( R.string.appmgr_text_app_caution, new DialogClickCallback()
                {

                    @Override
                    public void onOk()
                    {
                        // Shows 0/N before the worker thread starts any uninstall.
                        showProgressDialog( 0, mPackageDeleted );
                        new ThreadEx( "MultipleUninstall" )
                        {
                            @Override
                            public void run()
                            {
                                super.run();
                                // Iterates a copy because the observer removes entries from the
                                // live selection while uninstalls complete.
                                List<AppInfo> list = new ArrayList<AppInfo>( mListViewAdapter.getSelectedItemList() );
                                for( AppInfo appinfo : list )
                                {
                                    // 102 表示用户应用
                                    if( appinfo.mFlag == PackageManagerEx.APP_USER )
                                    {
                                        PackageManagerEx.getInstance().uninstallPackage( appinfo.mPackageName, mPackageObserver );//包管理，不需要加错误码，异步处理
                                    }
                                    else
                                    {
                                        // Non-user entries are passed by source directory rather
                                        // than by package name.
                                        PackageManagerEx.getInstance().uninstallSystemApp( appinfo.mSourceDir, mPackageObserver );
                                    }
                                }
                            }
                        }.start();
                    }

                    @Override
                    public void onCancel()
                    {
                    }
                } );
            }
        }
    }

    /**
     * Batch uninstall for the user tab, started without confirmation. It proceeds if root is
     * available or AutoCompleteService.checkFirstUseAppManagement returns false; otherwise this
     * method does nothing.
     */
    private void uninstallAllUserApp()
    {
        if( PermissonManagerEx.getInstance().isRootAccessEnabled() || !AutoCompleteService.checkFirstUseAppManagement( this ) )
        {
            mPackageDeleted = mListViewAdapter.getSelectedItemCount();
            if( mPackageDeleted == 0 )
            {
                AppMain.GetApplication().getLCC().GetUIDv().popSysNotify( this, getResources().getString( R.string.appmgr_text_uninstall_selecttip ) );
            }
            else
            {
                // Without root this call returns at once, so progress is shown only on rooted
                // devices.
                showProgressDialog( 0, mPackageDeleted );
                new ThreadEx( "MultipleUninstall" )
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        // Same copy-before-iterate as the system batch, for the same reason.
                        List<AppInfo> list = new ArrayList<AppInfo>( mListViewAdapter.getSelectedItemList() );
                        for( AppInfo appinfo : list )
                        {
                            if( appinfo.mFlag == PackageManagerEx.APP_USER )
                            {
                                PackageManagerEx.getInstance().uninstallPackage( appinfo.mPackageName, mPackageObserver );//包管理，不需要加错误码，异步处理
                            }
                            else
                            {
                                PackageManagerEx.getInstance().uninstallSystemApp( appinfo.mSourceDir, mPackageObserver );
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Uninstalls one user app from its row button, under the same root-or-first-use condition as
     * the batch path.
     */
    private void uninstallUserApp( final String packageName )
    {
        if( PermissonManagerEx.getInstance().isRootAccessEnabled() || !AutoCompleteService.checkFirstUseAppManagement( this ) )
        {
            // A batch of one, so the observer's 1/1 and hide logic apply.
            mPackageDeleted = 1;
            showProgressDialog( 0, 1 );
            new ThreadEx( "SingleUninstall" )
            {
                @Override
                public void run()
                {
                    super.run();
                    PackageManagerEx.getInstance().uninstallPackage( packageName, mPackageObserver );
                }
            }.start();
        }
    }

    /**
     * Uninstalls one system app by its source directory; it needs root and confirmation, and
     * apkName is what setItemContent passes from mSourceDir.
     */
    private void uninstallSystemApp( final String apkName )
    {
        if( !mIsRootAvailale )
        {
            AppMain.GetApplication().getLCC().GetUIDv().popSysNotify( this, getResources().getString( R.string.appmgr_text_uninstall_noroot ) );
        }
        else
        {
            //确认框
            ShowOKCancelDialog( R.string.appmgr_text_app_caution, new DialogClickCallback()
            {

                @Override
                public void onOk()
                {
                    // The batch size is set only after OK, so a cancelled dialog leaves the
                    // previous value untouched.
                    mPackageDeleted = 1;
                    showProgressDialog( 0, 1 );
                    new ThreadEx( "SingleUninstall" )
                    {
                        @Override
                        public void run()
                        {
                            super.run();
                            PackageManagerEx.getInstance().uninstallSystemApp( apkName, mPackageObserver );
                        }
                    }.start();
                }

                @Override
                public void onCancel()
                {
                }
            } );
        }
    }

    /**
     * Checks the select-all box only when every item is selected and the list is not empty; for
     * example 3 of 3 checks it, while 0 of 0 leaves it unchecked.
     */
    private void notifyCheckbox()
    {
        if( mIsSelectMode )
            mRightCheckbox.setChecked( mListViewAdapter.getSelectedItemCount() == mListViewAdapter.getItemCount() && mListViewAdapter.getItemCount() != 0 );
    }

    /**
     * Selects or clears all rows, and does nothing outside select mode.
     */
    private void setCheckListView( boolean isactive )
    {
        if( mIsSelectMode )
            mListViewAdapter.setCheckAllItems( isactive );
    }

    /**
     * The hardware back key mirrors the title-bar back button: in select mode it is consumed to
     * leave that mode, and otherwise it is passed to the superclass.
     */
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        boolean handled = false;
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
            {
                if( mIsSelectMode )
                {
                    toggleSelectMode();
                    handled = true;
                }
                break;
            }
        }
        if( !handled )
        {
            handled = super.onKeyUp( keyCode, event );
        }
        return handled;
    }

    /**
     * View holder cached in each row's tag so recycled rows skip findViewById.
     */
    private class ListItem
    {
        ViewGroup root     = null;
        ImageView icon     = null;
        TextView  name     = null;
        TextView  desc     = null;
        CheckBox  checkbox = null;
        UIWRRPBtn button   = null;
    }

    /**
     * Binds AppInfo rows and owns the selection. The selection is kept separate from the item list
     * and is read directly by the activity.
     */
    private class AppListAdapter extends BaseAdapter
    {
        private Context            mContext     = null;
        private LayoutInflater     mInflater    = null;
        /**
         * Adapter-side copy of select mode, read by getView to choose between the row button and
         * the checkbox.
         */
        private boolean            mIsSelectMode = false;
        private List<AppInfo>      mAppList     = null;
        /**
         * Checked items; contains/remove use AppInfo.equals, and setCheckAllItems may replace this
         * list with a new one.
         */
        private List<AppInfo>      mSelectedList = null;

        public AppListAdapter( Context context, List<AppInfo> appList )
        {
            this.mContext = context;
            this.mAppList = appList;
            this.mSelectedList = new ArrayListEx<AppInfo>();
            this.mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        }

        public List<AppInfo> getItemList()
        {
            return mAppList;
        }

        public int getItemCount()
        {
            return this.mAppList.size();
        }

        public int getSelectedItemCount()
        {
            return this.mSelectedList.size();
        }

        public final List<AppInfo> getSelectedItemList()
        {
            return this.mSelectedList;
        }

        /**
         * Updates the flag and redraws, but only when the state changes. The nested call through
         * the activity's adapter field reaches this same adapter and returns immediately, because
         * the flag already matches.
         */
        public void enableSelectMode( boolean isActive )
        {
            if( this.mIsSelectMode != isActive )
            {
                this.mIsSelectMode = isActive;
                mListViewAdapter.enableSelectMode( isActive );
                this.notifyDataSetChanged();
            }
        }

        public boolean isSelectMode()
        {
            return this.mIsSelectMode;
        }

        /**
         * Select-all copies the whole item list into a new selection list; deselect-all clears the
         * existing one. Outside select mode the call is ignored.
         */
        public void setCheckAllItems( boolean isActive )
        {
            if( this.mIsSelectMode )
            {
                if( isActive )
                {
                    mSelectedList = new ArrayList<AppInfo>( mAppList );
                    Lg.e( "--------->Check all list items" );
                }
                else
                {
                    mSelectedList.clear();
                    Lg.e( "--------->UnCheck all list items" );
                }
                this.notifyDataSetChanged();
            }
        }

        /**
         * Fills one row and rebinds its listeners every time, because recycled rows would
         * otherwise keep listeners that capture an earlier AppInfo.
         */
        public void setItemContent( final ListItem item, final AppInfo info, final boolean SelectMode )
        {
            item.icon.setImageDrawable( info.mIcon );
            item.name.setText( info.mLabel );
            item.desc.setVisibility( View.GONE );
            item.button.setText( mContext.getResources().getString( R.string.appmgr_text_uninstall_unload ) );
            // Normal mode shows a per-row uninstall button that picks the user or system path from
            // mFlag; select mode shows a checkbox instead.
            if( !SelectMode )
            {
                item.checkbox.setVisibility( View.GONE );
                item.button.setVisibility( View.VISIBLE );
                item.button.setOnClickListener( new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( info.mFlag == PackageManagerEx.APP_USER )
                        {
                            uninstallUserApp( info.mPackageName );
                        }
                        else
                        {
                            uninstallSystemApp( info.mSourceDir );
                        }
                    }
                } );
            }
            else
            {
                item.checkbox.setVisibility( View.VISIBLE );
                item.button.setVisibility( View.GONE );
                // The checkbox state is rebuilt from the selection so a recycled row does not
                // carry another app's check.
                boolean isSelect = this.mSelectedList.contains( info );
                item.checkbox.setChecked( isSelect );
                // Adds or removes on click, avoiding duplicates, and then refreshes the select-all
                // box.
                item.checkbox.setOnClickListener( new OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        if( item.checkbox.isChecked() )
                        {
                            if( !mSelectedList.contains( info ) )
                                mSelectedList.add( info );
                        }
                        else
                        {
                            if( mSelectedList.contains( info ) )
                                mSelectedList.remove( info );
                        }
                        notifyCheckbox();
                    }
                } );
            }
            // Tapping anywhere on the row forwards to the visible control, so a row tap acts like
            // pressing its button or checkbox.
            item.root.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if( !SelectMode )
                        item.button.performClick();
                    else
                        item.checkbox.performClick();
                }
            } );
        }

        /**
         * Swaps the list reference only; the caller must call notifyDataSetChanged to redraw.
         */
        public void setData( List<AppInfo> list )
        {
            this.mAppList = list;
        }

        @Override
        public int getCount()
        {
            return this.mAppList.size();
        }

        /**
         * Rows are looked up by position in getView, not through getItem or getItemId.
         */
        @Override
        public Object getItem( int position )
        {
            return null;
        }

        @Override
        public long getItemId( int position )
        {
            return 0;
        }

        /**
         * Reuses convertview and its tagged ListItem when one is given; otherwise it inflates a
         * new row and tags it.
         */
        @Override
        public View getView( int position, View convertview, ViewGroup parent )
        {
            View view = null;
            ListItem item = null;
            if( convertview == null )
            {
                view = this.mInflater.inflate( R.layout.adapter_appmgr_listitem_common, parent, false );
                item = new ListItem();
                item.root = (ViewGroup) view.findViewById( R.id.root );
                item.icon = (ImageView) view.findViewById( R.id.icon );
                item.name = (TextView) view.findViewById( R.id.name );
                item.desc = (TextView) view.findViewById( R.id.desc );
                item.checkbox = (CheckBox) view.findViewById( R.id.checkbox_select );
                item.button = (UIWRRPBtn) view.findViewById( R.id.button_select );
                view.setTag( item );
            }
            else
            {
                view = convertview;
                item = (ListItem) view.getTag();
            }
            AppInfo info = this.mAppList.get( position );
            setItemContent( item, info, this.mIsSelectMode );
            return view;
        }
    }

    /**
     * Receives loaded app lists on the main thread. It holds the activity through a WeakReference,
     * so a message arriving after the activity is gone is dropped.
     */
    private static class HandlerEx extends Handler
    {
        private WeakReference<AppMgrUninstallAct> m_ActReference;

        public HandlerEx( AppMgrUninstallAct activity )
        {
            this.m_ActReference = new WeakReference<AppMgrUninstallAct>( activity );
        }

        @Override
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            AppMgrUninstallAct appMgrUninstallAct = m_ActReference.get();
            if( appMgrUninstallAct != null )
            {

                // msg.what says which tab's list arrived; the list is stored as that tab's cache
                // and shown.
                if( msg.what == PackageManagerEx.APP_USER )
                {
                    appMgrUninstallAct.mUserAppInfoList = (List<AppInfo>) msg.obj;
                    appMgrUninstallAct.mListViewAdapter.setData( appMgrUninstallAct.mUserAppInfoList );
                }
                else if( msg.what == PackageManagerEx.APP_SYSTEM )
                {
                    appMgrUninstallAct.mSysAppInfoList = (List<AppInfo>) msg.obj;
                    appMgrUninstallAct.mListViewAdapter.setData( appMgrUninstallAct.mSysAppInfoList );
                }
                // The no-data text is set only now, so an empty view seen while loading does not
                // claim there are no apps.
                appMgrUninstallAct.mEmptyView.setText( appMgrUninstallAct.getResources().getString( R.string.appmgr_text_app_nodata ) );
                // A new list invalidates the old selection, for example after switching tabs.
                appMgrUninstallAct.mListViewAdapter.mSelectedList.clear();
                //这里调用notifyDataSetChanged得考虑更新adapter,比如切换tab
                appMgrUninstallAct.mListViewAdapter.notifyDataSetChanged();
                appMgrUninstallAct.showSelectModeViews( appMgrUninstallAct.mListViewAdapter.getItemCount() == 0 ? false: true );
                appMgrUninstallAct.notifyCheckbox();
                //隐藏目录加载，包括首次加载和切换tab时的加载
                appMgrUninstallAct.hideWorkingDlg();
            }
        }
    }

    /**
     * Background loader for one tab's list; each instance is started once via update and posts its
     * result to mHandler.
     */
    private class UpdateThread extends ThreadEx
    {
        /**
         * Which list to load: PackageManagerEx.APP_USER or APP_SYSTEM. Any other value sends a
         * message with no list, which only refreshes the views.
         */
        private int mCommand = 0;

        public UpdateThread( String strThreadName )
        {
            super( strThreadName );
        }

        public UpdateThread( String strThreadName, Runnable runnable )
        {
            super( strThreadName, runnable );
        }

        /**
         * Sets the command before start so run reads it on the new thread.
         */
        public void update( int command )
        {
            this.mCommand = command;
            this.start();
        }

        @Override
        public void run()
        {
            // 102: 用户应用列表, 101: 系统应用列表
            Message msg = new Message();
            if( this.mCommand == PackageManagerEx.APP_USER )
            {
                msg.what = PackageManagerEx.APP_USER;
                // Polls getInstalledAppInfoAsync until it returns non-null, sleeping between
                // tries. Once the cache is filled, later loads reuse it without asking again.
                if( mUserAppInfoList == null )
                    while( ( mUserAppInfoList = PackageManagerEx.getInstance().getInstalledAppInfoAsync( this.mCommand ) ) == null )
                    {
                        ThreadEx.Sleep( 3 );
                    }
                msg.obj = mUserAppInfoList;
            }
            else if( this.mCommand == PackageManagerEx.APP_SYSTEM )
            {
                msg.what = PackageManagerEx.APP_SYSTEM;
                if( mSysAppInfoList == null )
                    while( ( mSysAppInfoList = PackageManagerEx.getInstance().getInstalledAppInfoAsync( this.mCommand ) ) == null )
                    {
                        ThreadEx.Sleep( 3 );
                    }
                msg.obj = mSysAppInfoList;
            }
            // Hands the list to the main thread, where HandlerEx updates the adapter.
            mHandler.sendMessage( msg );
        }
    }

    /**
     * OK/cancel result of ShowOKCancelDialog.
     */
    private interface DialogClickCallback
    {
        void onOk();

        void onCancel();
    }

    /**
     * Shows a modal OK/cancel dialog with the given text. If one is already open, the call is
     * ignored and its callback never runs.
     */
    public void ShowOKCancelDialog( int strid, final DialogClickCallback callback )
    {
        if( mOkCancelDlg == null ) // 确保只有一个对话框被创建
        {
            mOkCancelDlg = DialogEx.createModalDialog( this, R.layout.dialog_okcancel, false );

            View dlgview = mOkCancelDlg.getContentView();
            TextView contentView = (TextView) dlgview.findViewById( R.id.text_content );
            contentView.setText( strid );
            Button btn = (Button) dlgview.findViewById( R.id.btn_ok );
            btn.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The dialog is dismissed and the field cleared before the callback runs, so
                    // the callback can open another dialog.
                    mOkCancelDlg.dismiss();
                    mOkCancelDlg = null;
                    callback.onOk();
                }
            } );
            Button btnCancel = (Button) dlgview.findViewById( R.id.btn_cancel );
            btnCancel.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    mOkCancelDlg.dismiss();
                    mOkCancelDlg = null;
                    callback.onCancel();
                }
            } );

            mOkCancelDlg.show();
        }
    }
}
