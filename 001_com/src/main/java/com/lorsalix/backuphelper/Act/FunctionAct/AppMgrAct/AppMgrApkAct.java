/*
 * Lists APK files in two tabs and lets the user install or delete them, either one row at a time
 * or in batches through a select mode. Index 0 of the slide layout shows files whose package is
 * not installed, and index 1 shows files whose package is installed. UpdateThread waits for
 * PackageManagerEx to finish preloading, then posts both lists to HandlerEx as message 0; the
 * handler shows the list for the current tab. Deletes run on worker threads and post message 1
 * with each deleted path. Installs report back through mPackageObserver. Both paths remove the
 * matching row and compute progress as the run total (mPackageInstall or mPackageDelete) minus the
 * rows still selected.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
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
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx.ApkInfo;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppMgrApkAct extends ActivityEx {
    private final static int TAB_INDEX_INSTALLED     = 0;
    private final static int TAB_INDEX_UNINSTALLED   = 0;

	/**
	 * Created in onCreate, so worker threads use it to hand scan results and deleted paths back to
	 * the thread that created the activity.
	 */
	private Handler mHandler ;

	/**
	 * Non-null while a confirmation dialog is open. showOKCancelDialog checks it to ignore new
	 * requests until that dialog is closed.
	 */
	private DialogEx mOkCancelDlg = null;
	private ViewGroup mCustomLayBottom = null;	// 底部嵌入控件，列表为空时隐藏
	private ViewGroup mCustomLayRight = null;	// 右侧嵌入控件，列表为空时隐藏
	private ViewGroup mRootLayout = null;
	private TextView mEmptyView = null;
	private Button mRightButton = null;
	private CheckBox mRightCheckbox = null;
	private View mLayBottomRoot = null;
	private UIWRRPBtn mLayBottomBtnLeft = null;
	private UIWRRPBtn mLayBottomBtnRight = null;
	private ListView mListView = null;
	
	/**
	 * When true, rows show checkboxes and the bottom buttons act on the adapter's selection. The
	 * back key and the title back button then leave this mode instead of finishing the activity.
	 */
	private boolean mIsSelectMode = false;
    /**
     * Read once in initComponents. When false, showProgressDialog does nothing.
     */
    private boolean mIsRootAvailale = false;
    
	private LayoutInflater mInflater = null;
	/**
	 * Progress dialog that showProgressDialog creates lazily. Its dismiss listener sets it back to
	 * null and zeroes both run counters.
	 */
	private DialogEx mDialogEx = null;
	private TextView mDlgCaption = null;
	private ProgressBar mDlgProgress = null;

	private UITabSlideLayout mSlideLayout  = null;
    private UIWImagePBtn mTabBtnNotInstalled = null;
    private UIWImagePBtn mTabBtnInstalled = null;

    private ApkListAdapter mListViewAdapter = null;
	/**
	 * The last list that the handler placed in the adapter for each tab. Only the list for the tab
	 * that is current when a scan arrives gets replaced.
	 */
	private List<ApkInfo> mInstalledApkInfoList = new ArrayList<>();
	private List<ApkInfo> mNotInstalledApkInfoList = new ArrayList<>();
	
	/**
	 * Total number of items in the current install or delete run, used as the denominator of the
	 * progress caption. For example, a delete of 3 selected files with 1 still selected shows 2/3.
	 */
	private int mPackageInstall  = 0;
	private int mPackageDelete   = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mHandler must exist before initComponents, because initComponents starts an UpdateThread
		// that posts to it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_app_mgr_apk);
		mHandler = new HandlerEx(this);
		initComponents(this);
	    AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "appmgrapk", "");
	}

	@SuppressWarnings("deprecation")
	private void initComponents(final Context context) {
		mIsRootAvailale = PermissonManagerEx.getInstance().isRootAccessEnabled();
		
		// 右侧多选框，默认隐藏
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootLayout = (ViewGroup)findViewById(R.id.root);

		// The view is inflated with its parent for layout params but not attached, and is then
		// added to the right-hand container explicitly.
		View checkbox = mInflater.inflate(R.layout.lay_titlebar_select_right_default, mRootLayout, false);
		mCustomLayRight = (ViewGroup)findViewById(R.id.customLayRight);
		mCustomLayRight.addView(checkbox);
		
		// 底部菜单，默认隐藏
		mCustomLayBottom = (ViewGroup)findViewById(R.id.lay_bottom).getParent();

        TextView title= (TextView) findViewById(R.id.customcaptiontext);
        title.setText(R.string.appmgr_text_apk_acttitle);
		
		mRightButton = (Button)findViewById(R.id.btn_select);
		mRightCheckbox = (CheckBox)findViewById(R.id.checkbox_all);

		// Tab Control
        mTabBtnNotInstalled = (UIWImagePBtn) findViewById(R.id.button1);
        mTabBtnNotInstalled.setText(context.getResources().getString(R.string.appmgr_text_apk_not_installed));
        mTabBtnNotInstalled.setBorderColor(0x00ffffff);
        mTabBtnInstalled = (UIWImagePBtn) findViewById(R.id.button2);
        mTabBtnInstalled.setText(context.getResources().getString(R.string.appmgr_text_apk_installed));
        mTabBtnInstalled.setBorderColor(0x00ffffff);

        mSlideLayout = (UITabSlideLayout) findViewById(R.id.tabctrl);
        // The measured width is only known once layout has run. The listener removes itself so
        // setTabDesc is called once, splitting that width into 2 tabs.
        ViewTreeObserver vto = mSlideLayout.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mSlideLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                mSlideLayout.setTabDesc(mSlideLayout.getMeasuredWidth(), 2);
                return true;
            }
        });
        // Starts a rescan, shows the scanning dialog and records a stat event only when
        // nCheckedIndex differs from getCurIndex(). Re-showing the bottom panel in select mode
        // lets showBottomPanel pick which buttons the new tab gets.
        mSlideLayout.addIndexChangeCallBack(new UITabSlideLayout.CheckIndexChangeCallBack() {
            @Override
            public void onIndexChecked(int nCheckedIndex) {
                if (nCheckedIndex == 0) {
                    if(nCheckedIndex != mSlideLayout.getCurIndex() ){
                        new UpdateThread("UPDATE_NOT_INSTALLED_APK").update();
                        showWorkingDlg(context.getResources().getString(R.string.appmgr_text_apk_scanning));
                        String strResult="\\open_software\\software_management\\appmgrapk\\not_installed";
                        AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strResult, 1));
                        if(mIsSelectMode){
                            showBottomPanel(true);
                        }
                    }
                } else {
                    if(nCheckedIndex != mSlideLayout.getCurIndex()){
                        new UpdateThread("UPDATE_INSTALLED_APK").update();
                        showWorkingDlg(context.getResources().getString(R.string.appmgr_text_apk_scanning));
                        String strResult="\\open_software\\software_management\\appmgrapk\\installed";
                        AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strResult, 1));
                        if(mIsSelectMode){
                            showBottomPanel(true);
                        }
                    }
                }
            }
        });

        // Unlike the index callback, this click rescans every time, even when tab 0 is already
        // current.
        mTabBtnNotInstalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.checkIndex(0);
                new UpdateThread("UPDATE_NOT_INSTALLED_APK").update();
                showWorkingDlg(context.getResources().getString(R.string.appmgr_text_apk_scanning));

                if(mIsSelectMode){
                    showBottomPanel(true);
                }
            }
        });

        mTabBtnInstalled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSlideLayout.checkIndex(1);
                new UpdateThread("UPDATE_INSTALLED_APK").update();
                showWorkingDlg(context.getResources().getString(R.string.appmgr_text_apk_scanning));

                if(mIsSelectMode){
                    showBottomPanel(true);
                }
            }
        });

		// 显示多选底栏
		mRightButton.setVisibility(View.VISIBLE);
		// Only enters select mode. Leaving it goes through the back key or the title back button.
		mRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(! mIsSelectMode) {
                        toggleSelectMode();
                    }

                }
            });
		
		// 点击全选
		mRightCheckbox.setVisibility( View.GONE );
		// Applies the checkbox's new state to every row. setCheckListView ignores it outside
		// select mode.
		mRightCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCheckListView(mRightCheckbox.isChecked());
                }
            });
		
		// 底栏按钮
		mLayBottomRoot = findViewById(R.id.lay_bottom);
		// The bottom bar and both of its buttons stay hidden until showBottomPanel runs.
		mLayBottomRoot.setVisibility(View.GONE);
		
		mLayBottomBtnLeft = (UIWRRPBtn)findViewById(R.id.btn_cancel);
		mLayBottomBtnLeft.setVisibility(View.GONE);
		// The button with id btn_cancel serves as batched install, and btn_ok below serves as
		// batched delete.
		mLayBottomBtnLeft.setText(context.getResources().getString(R.string.appmgr_text_apk_batched_install));
		mLayBottomBtnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                installAll();
            }
        });
		
		mLayBottomBtnRight = (UIWRRPBtn)findViewById(R.id.btn_ok);
		mLayBottomBtnRight.setVisibility(View.GONE);
		mLayBottomBtnRight.setText(context.getResources().getString(R.string.appmgr_text_apk_batched_delete));
		mLayBottomBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteAll();
            }
        });
		
		// 标题栏返回键
		View v=findViewById(R.id.custombtnback);
		// Clears any listener already on the view before installing this one.
		v.setOnClickListener(null);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
    			if( mIsSelectMode ){
    				toggleSelectMode();
    			} else {
    				finish();
    			}
			}
		});
		
		mListView = (ListView)findViewById(R.id.list_summary);
		
		mEmptyView = (TextView)findViewById(R.id.empty_view);
		mEmptyView.setVisibility(View.GONE);
		// The ListView shows mEmptyView whenever the adapter count is 0. Its text is only set once
		// the first scan result arrives.
		mListView.setEmptyView(mEmptyView);
		
		// Starts with an empty list so the adapter count is 0 until the first scan is delivered.
		mListViewAdapter = new ApkListAdapter(this, new ArrayList<ApkInfo>());
		mListView.setAdapter(mListViewAdapter);
		
		// The handler hides this working dialog when the scan result (message 0) arrives.
		showWorkingDlg(context.getResources().getString(R.string.appmgr_text_apk_scanning));
		new UpdateThread("UPDATE_APK_INFO").update();
	}

	/**
	 * Shows or hides the right-hand select controls and the bottom container together. The handler
	 * passes false when the list is empty, so an empty list offers no selection controls.
	 */
	private void showSelectModeViews(boolean bShow) {
		int iVisibility = bShow?View.VISIBLE:View.GONE;
		mCustomLayRight.setVisibility(iVisibility);
		mCustomLayBottom.setVisibility(iVisibility);
		
		mRootLayout.requestLayout();
	}

	/**
	 *  显示 安装/删除 进度框
     */
	private void showProgressDialog(int done, int total){
        if(mIsRootAvailale){
            if(done < 0)    done = 0;
            if(done > total)    done = total;

            if(mDialogEx==null){
                mDialogEx = new DialogEx(this);
                View dlgview= mInflater.inflate(R.layout.dialog_progress,null,false);
                mDialogEx.setContentView(dlgview);
                mDialogEx.setCancelable(false);
                // Resetting the counters here means the next run starts from zero, and the next
                // call rebuilds the dialog.
                mDialogEx.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mDialogEx = null;
                        mPackageDelete  = 0;
                        mPackageInstall = 0;
                    }
                });

                mDlgCaption = (TextView) dlgview.findViewById(R.id.content);
                mDlgProgress = (ProgressBar) dlgview.findViewById(R.id.progress);
            }

            int  iRes  = R.string.appmgr_text_apk_do_installing;
            // Uses the deleting text on the installed tab, or whenever a delete count is set.
            // Otherwise it uses the installing text.
            if ( mSlideLayout.getCurIndex() != 0 || mPackageDelete != 0){
                iRes = R.string.appmgr_text_apk_do_deleting;
            }

            String strText = String.format( getResources().getString(iRes) + "  " + done + "/" + total );
            mDlgCaption.setText(strText);

            int  progress   = (int) ( (float)done / (float)total * 100 );
            mDlgProgress.setProgress(progress);

            if(! mDialogEx.isShowing()) {
                mDialogEx.show();
            }
        }
	}


	/**
	 * Closes the progress dialog 200 ms later rather than at once, so the final count stays
	 * visible briefly. The 100 ms ticks do nothing.
	 */
	private void hideProgressDialog(){
		if(mDialogEx != null  &&  mDialogEx.isShowing()){
			//延迟200ms强制终止
			new CountDownTimer(200,100){
					@Override
					public void onTick(long millisUntilFinished){
					}

					@Override
					public void onFinish(){
						mDialogEx.cancel();
					}
				}.start();
		}
	}
	
	/** Delete a single apk file after confirmation */
	public void deleteApk(final ApkInfo apkInfo) {
		String strText = String.format(getResources().getString(R.string.appmgr_text_apk_delete_single_caution), apkInfo.mFileName);

		//显示对话框确定对话框
		showOKCancelDialog(strText, new DialogClickCallback() {
			@Override
			public void onOk() {
				//将要删除1个
				mPackageDelete=1;
				showProgressDialog(0, mPackageDelete);

				new ThreadEx("SingleDelete"){
						@Override
						public void run() {
							super.run();

							File file=new File(apkInfo.mFilePath);

							if (file.exists() && file.isFile()) {
								file.delete();
							}

							Message msg=new Message();
							msg.what = 1;
							msg.obj = apkInfo.mFilePath;
							mHandler.sendMessage(msg);
						}
					}.start();
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Proceeds only when root is enabled or checkFirstUseAppManagement returns false. The result
	 * arrives through mPackageObserver's onPackageAdded, which removes the row and advances the
	 * progress.
	 */
	public void installApk(final ApkInfo apkInfo) {
	    if( PermissonManagerEx.getInstance().isRootAccessEnabled() || ! AutoCompleteService.checkFirstUseAppManagement(this) ){
			//设置为1
			mPackageInstall=1;
			showProgressDialog(0, mPackageInstall);
			new ThreadEx("SingleInstall"){
					@Override
					public void run() {
						super.run();
						PackageManagerEx.getInstance().installPackage(apkInfo.mFilePath, mPackageObserver);
					}
				}.start();
		}
	}
	
	/** Batched install all selected items */
	public void installAll() {

		if( PermissonManagerEx.getInstance().isRootAccessEnabled() || ! AutoCompleteService.checkFirstUseAppManagement(this) ){
			mPackageInstall = mListViewAdapter.getSelectedItemCount();
			//无选择项
			if( mPackageInstall == 0 ){
				AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(this,getResources().getString(R.string.appmgr_text_uninstall_selecttip));
			}else{
				showProgressDialog(0, mPackageInstall);
				new ThreadEx("BatchedInstall"){
						@Override
						public void run() {
							super.run();
							// Iterates a copy, because onPackageAdded removes entries from the
							// adapter's selection as installs complete.
							List<ApkInfo> selInfoList = new ArrayList<ApkInfo>(mListViewAdapter.getSelectedItemList());
							for(ApkInfo selectedObj : selInfoList){
								PackageManagerEx.getInstance().installPackage(selectedObj.mFilePath, mPackageObserver);
							}
						}
					}.start();
			}
		}
	}
	
	/** Batched delete all selected items */
	public void deleteAll() {
		// The count is checked before the confirmation dialog, so an empty selection only shows
		// the notice.
		mPackageDelete = mListViewAdapter.getSelectedItemCount();
		if(mPackageDelete == 0){
			AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(this,getResources().getString(R.string.appmgr_text_uninstall_selecttip));
			return;
		}

		int  selectedCount	= mListViewAdapter.getSelectedItemCount();
		String strText = String.format(getResources().getString(R.string.appmgr_text_apk_delete_all_caution), selectedCount);
		showOKCancelDialog(strText, new DialogClickCallback() {
			@Override
			public void onOk() {
				showProgressDialog(0, mPackageDelete);
				new ThreadEx("BatchedDelete"){
						@Override
						public void run() {
							super.run();
							// Deletes each selected file from a copy of the selection and posts
							// one message 1 per file. The handler removes the row and its
							// selection entry, which moves the progress forward by one each time.
							List<ApkInfo> selInfoList = new ArrayList<ApkInfo>(mListViewAdapter.getSelectedItemList());
							for (ApkInfo selectedObj : selInfoList) {
								String path=selectedObj.mFilePath;
								File file=new File(path);

								if (file.exists() && file.isFile()) {
									file.delete();
								}
								
								Message msg=new Message();
								msg.what = 1;
								msg.obj = selectedObj.mFilePath;
								mHandler.sendMessage(msg);
							}
						}
					}.start();
			}

			@Override
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Clears the selection both on entering and on leaving, so a mode switch never carries checked
	 * rows over. Entering swaps the select button for the select-all checkbox and syncs that
	 * checkbox. enableSelectMode then redraws the rows.
	 */
	private void toggleSelectMode() {
		mIsSelectMode = !mIsSelectMode;
		mListViewAdapter.mSelectedList.clear();
		if(mIsSelectMode) {
			showBottomPanel(true);
			mRightCheckbox.setVisibility(View.VISIBLE);
			mRightButton.setVisibility(View.GONE);
			//checkbox response totoal view
			notifyCheckbox();
		} else {
			showBottomPanel(false);
			mRightCheckbox.setVisibility(View.GONE);
			mRightButton.setVisibility(View.VISIBLE);
		}
		mListViewAdapter.enableSelectMode(mIsSelectMode);
	}

	/**
	 * Checks the select-all box only when every row is selected and the list is not empty. With 0
	 * rows and 0 selected the box stays unchecked.
	 */
	private void notifyCheckbox() {
		if(mIsSelectMode) {
			mRightCheckbox.setChecked( (mListViewAdapter.getSelectedItemCount() == mListViewAdapter.getItemCount())
                    && (mListViewAdapter.getItemCount() != 0));
		}
	}
	
	private void setCheckListView(boolean isChecked) {
		if(mIsSelectMode) {
			mListViewAdapter.setCheckAllItems(isChecked);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mIsSelectMode) {
				toggleSelectMode();
			} else {
				ret = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}
	
	/**
	 * Tab 0 gets both the install and delete buttons, while other tabs get only delete. bShow
	 * decides whether the bar as a whole is visible.
	 */
	private void showBottomPanel(boolean bShow)
	{
	    if(mSlideLayout.getCurIndex() == 0){
	        mLayBottomBtnLeft.setVisibility(View.VISIBLE);
	        mLayBottomBtnRight.setVisibility(View.VISIBLE);
	    } else{
	        mLayBottomBtnLeft.setVisibility(View.GONE);
	        mLayBottomBtnRight.setVisibility(View.VISIBLE);
	    }
	    
	    int iVisibility = bShow?View.VISIBLE:View.GONE;
	    mLayBottomRoot.setVisibility( iVisibility );
	    mLayBottomRoot.requestLayout();
	}
	
	/**
	 * Waits while bit value 8 of the preloading mask is set, sleeping between checks. It then
	 * fetches both lists and posts them as message 0 in one bundle.
	 */
	private class UpdateThread extends ThreadEx {
		public UpdateThread(String strThreadName, Runnable runnable) {
			super(strThreadName, runnable);
		}
		
		public UpdateThread(String strThreadName) {
			super(strThreadName);
		}

		public void update() {
			start();
		}
		
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 0;

			// 等待 apk 信息预加载完成
			while(  (PackageManagerEx.getInstance().getPreloadingMask() & 8) != 0){
				Sleep(3);
			}

			ApkInfoListBundle bundle=new ApkInfoListBundle();

			bundle.mInstalledApkInfoList= PackageManagerEx.getInstance().getApkInfoAsync(PackageManagerEx.APK_INSTALLED);
			bundle.mNotInstalledApkInfoList= PackageManagerEx.getInstance().getApkInfoAsync(PackageManagerEx.APK_UNINSTALLED);

			msg.obj = bundle;
			mHandler.sendMessage(msg);
		}
	}

	// for get install and uninstalled package safe
	private class ApkInfoListBundle{
		public List<ApkInfo> mInstalledApkInfoList    =   null;
		public List<ApkInfo> mNotInstalledApkInfoList   =   null;
	}

	/**
	 * Holds the activity only weakly, so a queued message does not keep a finished activity alive.
	 * Messages are dropped once the activity is collected. Message 0 carries a scan bundle, and
	 * message 1 carries a deleted file path.
	 */
	private static class HandlerEx extends Handler {
		private WeakReference<AppMgrApkAct> m_ActReference;
		public HandlerEx(AppMgrApkAct activity){
			m_ActReference = new WeakReference<AppMgrApkAct>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AppMgrApkAct appAct = m_ActReference.get();
			if (appAct != null){
				if(msg.what == 0){
					ApkInfoListBundle  bundle=(ApkInfoListBundle)msg.obj;

					// The list shown is chosen by the tab that is current when the message is
					// handled, not when the scan began.
					if (appAct.mSlideLayout.getCurIndex()==0)
					{
						if (bundle.mNotInstalledApkInfoList != null) {
							appAct.mNotInstalledApkInfoList = bundle.mNotInstalledApkInfoList;
							appAct.mListViewAdapter.setData(appAct.mNotInstalledApkInfoList);
						}
					} else {
						if (bundle.mInstalledApkInfoList != null) {
							appAct.mInstalledApkInfoList = bundle.mInstalledApkInfoList;
							appAct.mListViewAdapter.setData(appAct.mInstalledApkInfoList);
						}
					}

					appAct.mEmptyView.setText(appAct.getResources().getString(R.string.appmgr_text_app_nodata));
					// The selection is cleared because it refers to rows of the list that was just
					// replaced.
					appAct.mListViewAdapter.mSelectedList.clear();
					appAct.hideWorkingDlg();
					Lg.e("...........................SCAN SD CARD COMPLETELY.");
				}else if(msg.what==1){

					// Outside select mode, a single delete is complete when its message arrives,
					// so the dialog shows 1/1.
					if (! (appAct.mIsSelectMode)) {
						appAct.showProgressDialog(1, 1);
						appAct.showProgressDialog(1, 1);
					}


					//删除的apk路径
					String apkFilePath=(String) msg.obj;

					List<ApkInfo> list=appAct.mListViewAdapter.getItemList();

					// Removes the first row with the deleted path. The break right after the
					// removal stops the for-each before it would advance over the modified list.
					for (ApkInfo apkinfo : list) {
						if (apkinfo.mFilePath.equals(apkFilePath)){
							list.remove(apkinfo);

							if ( appAct.mListViewAdapter.mSelectedList.contains(apkinfo) ){
								appAct.mListViewAdapter.mSelectedList.remove(apkinfo);
								// Done is the run total minus what is still selected. For example,
								// mPackageDelete 3 with 1 row still selected gives 2/3.
								appAct.showProgressDialog( (appAct.mPackageDelete - appAct.mListViewAdapter.getSelectedItemCount()), appAct.mPackageDelete );
							}

							Lg.e(">>>>>>>>>>>msg.what==1,delete apkinfo.mFilePath="+apkFilePath);

							break;
						}

					}

					// Once nothing is left selected (always the case after a single delete), the
					// progress dialog is closed.
					if(appAct.mListViewAdapter.getSelectedItemCount() == 0){
						appAct.hideProgressDialog();
					}
				}

				// Runs after either message: redraws the rows, hides the select controls if the
				// list is now empty, and re-syncs the select-all box.
				appAct.mListViewAdapter.notifyDataSetChanged();
				appAct.showSelectModeViews(appAct.mListViewAdapter.getItemCount() == 0 ? false : true);
				//update view total when absence app delete dialog
				appAct.notifyCheckbox();
			}
		}
	}

	/**
	 * Shows the current tab's list and keeps a separate selection holding the same ApkInfo
	 * objects. Membership checks use List.contains and remove, so they depend on ApkInfo equality.
	 */
	private class ApkListAdapter extends BaseAdapter{
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		private boolean mIsSelectMode = false;

		private List<ApkInfo> mApkList = null;
		/**
		 * The activity reads and clears this list directly, in addition to the methods below.
		 */
		private List<ApkInfo> mSelectedList    = null;

		public ApkListAdapter(Context context, List<ApkInfo> objList) {
			mContext = context;
			mApkList = objList;
			mSelectedList = new ArrayListEx<ApkInfo>();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public List<ApkInfo> getItemList() {	return mApkList;   }
		
		public int getItemCount() {	
			return mApkList.size();
		}
		public int getSelectedItemCount() {	
			return mSelectedList.size();
		}

		public final List<ApkInfo> getSelectedItemList() {	return mSelectedList;   }
		
		/**
		 * Redraws only when the mode actually changes.
		 */
		public void enableSelectMode(boolean enable) {
			if(mIsSelectMode != enable) {
				mIsSelectMode = enable;	
				notifyDataSetChanged();
			}
		}
		
		public boolean isSelectMode() {
			return mIsSelectMode;
		}
		
		/**
		 * Selecting all replaces the selection with a copy of the whole current list. Unselecting
		 * clears it in place.
		 */
		public void setCheckAllItems(boolean isChecked) {
			if(mIsSelectMode) {
				if(isChecked) {
					mSelectedList = new ArrayList<ApkInfo>(mApkList);
					Lg.e("--------->Check all list items");
				} else {
					mSelectedList.clear();
					Lg.e("--------->UnCheck all list items");
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Tab 0 hides the description and labels the button install. Other tabs show the installed
		 * version (empty when no app info exists for the package) next to the APK version, and
		 * label the button delete. Each click reads the current tab again when choosing between
		 * installApk and deleteApk.
		 */
		public void setItemContent(ListItem item, final ApkInfo obj, final boolean isSelectMode) {
			item.mIcon.setImageDrawable( obj.mIcon );
			item.mName.setText( obj.mLabel );
			if (mSlideLayout.getCurIndex()==0)
			{
				item.mDesc.setVisibility(View.GONE);
				item.mButton.setText( mContext.getResources().getString( R.string.appmgr_text_apk_do_install ) );
			}else{
				AppInfo installedApp = PackageManagerEx.getInstance().getAppInfo(obj.mPackageName);
				String installedVersion = installedApp == null ? "" : installedApp.mVersionName;

				String apkVersion= obj.mVersionName;
				String strDesc = String.format(mContext.getResources().getString(R.string.appmgr_text_apk_version), installedVersion, apkVersion);

				item.mDesc.setVisibility(View.VISIBLE);
				item.mDesc.setText(strDesc);
				item.mButton.setText( mContext.getResources().getString( R.string.appmgr_text_apk_do_delete ) );
			}

			if(! isSelectMode) {
				item.mCheckbox.setVisibility(View.GONE);
				item.mButton.setVisibility( View.VISIBLE );
				item.mButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mSlideLayout.getCurIndex()==0) {
								installApk(obj);
							} else {
								deleteApk(obj);
							}
						}
					});
			} else {
				item.mCheckbox.setVisibility( View.VISIBLE );
				item.mButton.setVisibility( View.GONE );
				boolean isChecked = mSelectedList.contains(obj);
				item.mCheckbox.setChecked(isChecked);
				item.mCheckbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// By the time this listener runs, the click has already toggled the
							// box, so isChecked is the new state. The contains checks keep
							// duplicates out of the selection.
							if(item.mCheckbox.isChecked()) {
								if(!mSelectedList.contains(obj))
									mSelectedList.add(obj);
							} else {
								if(mSelectedList.contains(obj))
									mSelectedList.remove(obj);
							}
							notifyCheckbox();
						}
					});
			}

			// Makes the whole row act as its button or checkbox. The mode is the one captured when
			// the row was bound, and rows are rebound on each notifyDataSetChanged.
			item.mRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(! isSelectMode) {
							item.mButton.performClick();
						} else {
							item.mCheckbox.performClick();
						}
					}
				});
		}
		
		public void setData(List<ApkInfo> objList){
			// Only swaps the reference without notifying. The handler calls notifyDataSetChanged
			// after every message.
			mApkList = objList;
		}

		public int getCount() {	
			return mApkList.size();
		}

		/**
		 * getView reads mApkList directly, so these two methods are not used for binding.
		 */
		public Object getItem(int position) {	return null;   }

		public long getItemId(int position) {	return 0;   }

		/**
		 * Reuses recycled rows: the ListItem holder is stored as the view tag, so findViewById
		 * runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = null;
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.adapter_appmgr_listitem_common, parent, false);
				item = new ListItem();
				item.mRoot = (ViewGroup)convertView.findViewById(R.id.root);
				item.mIcon  = (ImageView)convertView.findViewById(R.id.icon);
				item.mName = (TextView)convertView.findViewById(R.id.name);
				item.mDesc    = (TextView)convertView.findViewById(R.id.desc);
				item.mCheckbox   = (CheckBox)convertView.findViewById(R.id.checkbox_select);
				item.mButton   = (UIWRRPBtn)convertView.findViewById(R.id.button_select);
				convertView.setTag(item);
			} else {
				item = (ListItem)convertView.getTag();
			}

			ApkInfo obj = mApkList.get(position);
			setItemContent(item, obj, mIsSelectMode);
			return convertView;
		}
	}
	
	private class ListItem {
		ViewGroup mRoot   = null;
		ImageView  mIcon   = null;
		TextView     mName = null;
		TextView     mDesc    = null;
		CheckBox    mCheckbox    = null;
		UIWRRPBtn	mButton          = null;
	}

	/**
	 * Called by showOKCancelDialog after the dialog has been dismissed and mOkCancelDlg cleared.
	 */
	private interface DialogClickCallback {
		void onOk();
		void onCancel();
	}
	
	/**
	 * Builds and shows a dialog only when none is open; otherwise the request and its callback are
	 * dropped. Each button dismisses the dialog and clears mOkCancelDlg before calling the
	 * callback, so the callback can open another dialog.
	 */
	public void showOKCancelDialog( String strText, final DialogClickCallback callback ) {
		if(mOkCancelDlg == null) {
			mOkCancelDlg = DialogEx.createModalDialog(this, R.layout.dialog_okcancel, false);
			View dlgview = mOkCancelDlg.getContentView();
			
			TextView text = (TextView)dlgview.findViewById(R.id.text_content);
			text.setText(strText);
			
			Button btn = (Button)dlgview.findViewById(R.id.btn_ok);
			btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mOkCancelDlg.dismiss();
						mOkCancelDlg = null;
						callback.onOk();
					}
				});
			
			Button btn1 = (Button)dlgview.findViewById(R.id.btn_cancel);
			btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mOkCancelDlg.dismiss();
						mOkCancelDlg = null;
						callback.onCancel();
					}
				});
			mOkCancelDlg.show();
		}
	}

	/**
	 * onPackageAdded moves the first row with that package name from the shown list into
	 * mInstalledApkInfoList. If that row was selected, it drops it from the selection and updates
	 * the progress. The dialog closes once no selection remains and root is available. Removed
	 * packages and install errors are not handled here.
	 */
	private PackageInstallObserver mPackageObserver = new PackageInstallObserver() {
		@Override
		public void onPackageAdded(String packageName) {
			Lg.e("------------------------------------------------------------------------------------>Package Added: " + packageName);

			// Searches the list currently in the adapter, so the row is only found while the
			// not-installed tab is showing.
			List<ApkInfo> list=mListViewAdapter.getItemList();
			for (ApkInfo apkinfo : list) {
				if (apkinfo.mPackageName.equals(packageName)){
					list.remove(apkinfo);

					//从未安装列表中移除
					mInstalledApkInfoList.add(apkinfo);

					if ( mListViewAdapter.mSelectedList.contains(apkinfo) ){
						mListViewAdapter.mSelectedList.remove(apkinfo);
						showProgressDialog( (mPackageInstall - mListViewAdapter.getSelectedItemCount()), mPackageInstall );
					}

					break;
				}

			}
			
			// A single install outside select mode counts as complete here, so the dialog shows
			// 1/1 before being closed below.
			if ( ! (mIsSelectMode) ){
				showProgressDialog(1, 1);
			}
			
			if( mListViewAdapter.getSelectedItemCount() == 0 && mIsRootAvailale ){
				hideProgressDialog();
			}
			
			mListViewAdapter.notifyDataSetChanged();
			showSelectModeViews(mListViewAdapter.getItemCount() == 0 ? false : true);
		}

		@Override
		public void onPackageRemoved(String packageName) {
		}

		@Override
		public void onInstallError(String errorCode){
		}
	};
}
