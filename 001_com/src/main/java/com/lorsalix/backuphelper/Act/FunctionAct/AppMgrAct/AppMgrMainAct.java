/*
 * An activity that shows four app-management entries as a one-column grid and opens the matching
 * screen when one is tapped. onCreate sets the layout, and initUIComponents configures the watch
 * view and back button before attaching GridViewAdapter. The adapter builds each row from two
 * parallel resource arrays and stores the row's position as a Tag on the row view. Each click
 * listener reads that Tag back through the button's parent, logs a stat record, and then starts
 * the matching activity or, for notification access, takes a branch that depends on the OS
 * version.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.AppMgrAct;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingNotificationAccessAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AppUtils.PackageManagerEx;
import com.lorsalix.backuphelper.Base.AppUtils.PermissonManagerEx;
import com.lorsalix.backuphelper.Base.NotificationAccess.NotificationAccessUtil;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.LogicControlCenter;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgBubble;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgFlightInstrument;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScanner;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchViewDataProcessing;

public class AppMgrMainAct extends ActivityEx {
	/**
	 * Carries a row's adapter position, so a shared click handler can tell which entry was
	 * pressed.
	 */
	private class Tag {
		public int nIndex = 0;

		public Tag(int nIndex) {
			this.nIndex = nIndex;
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// 常量定义
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final int                    ITEM_LIST[] =
	{
		R.string.item_appmgr_uninstall,
		R.string.item_appmgr_app2sd,
		R.string.item_appmgr_apkmgr,
		R.string.item_appmgr_notifications_access
	};

	/**
	 * Must keep the same length and order as ITEM_LIST, because index i in both arrays describes
	 * the same row; getCount uses only ITEM_LIST's length, so a shorter image array would throw
	 * ArrayIndexOutOfBoundsException in getView.
	 */
	private static final int                    ITEM_IMAGE_LIST[] =
	{
		R.mipmap.ic_func_appmgr_uninstall,
		R.mipmap.ic_func_appmgr_app2sd,
		R.mipmap.ic_func_appmgr_apkmgr,
		R.mipmap.ic_func_appmgr_notification
	};

	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ITEM_LIST.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and a new row is inflated only when none is
			// passed in; the text, icon, listener and Tag below are all reset, so stale values
			// from another position never remain.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) AppMgrMainAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.widget_main_button_list, parent, false);
			}

			UIWImagePBtn btn = (UIWImagePBtn) convertView.findViewById(R.id.button);
			btn.setLayAtLeft(true);
			// Only the notification-access entry gets the extra requirement text appended to its
			// label.
			if(ITEM_LIST[position]== R.string.item_appmgr_notifications_access){
				btn.setText(AppMgrMainAct.this.getResources().getString(ITEM_LIST[position]) + AppMgrMainAct.this.getResources().getString(R.string.notifications_access_os_require));
			}else {
				btn.setText(AppMgrMainAct.this.getResources().getString(ITEM_LIST[position]));
			}
			btn.setBitmap(BitmapFactoryEx.decodeResource(AppMgrMainAct.this.getResources(), ITEM_IMAGE_LIST[position]), UIPBkgImage.ImageMode.MAIN_ITEM);


			// -------------
			// 处理响应函数
			// -------------
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The Tag is set on the inflated row view, not on the button, so this lookup
					// works only while the button is a direct child of that row view.
					View vparent = (View) v.getParent();
					Tag tag = (Tag) vparent.getTag();

					// 记入日志
					AppMain am = (AppMain) AppMgrMainAct.this.getApplication();
					LogicControlCenter lcc = am.getLCC();
					lcc.GetUIDv();
					StatDriver statDriver = lcc.GetStatDriver();

					// The switch is on the string resource id rather than on the index, so
					// reordering both arrays together still opens the right screen.
					switch (ITEM_LIST[tag.nIndex]) {
						case R.string.item_appmgr_apkmgr: {
							// Each branch records its own path with a count of 1, for example
							// result="\open_software\software_management\appmgrapk" count="1".
							String strPath = "\\open_software\\software_management\\appmgrapk";	// 获得适合statDriver的路径
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strPath, 1));

							Intent itt = new Intent(AppMgrMainAct.this, AppMgrApkAct.class);
							AppMgrMainAct.this.startActivityForResult(itt, 0);
							break;
						}
						case R.string.item_appmgr_app2sd: {
							String strPath = "\\open_software\\software_management\\appmgrmove";	// 获得适合statDriver的路径
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strPath, 1));

							Intent itt = new Intent(AppMgrMainAct.this, AppMgrMoveAct.class);
							AppMgrMainAct.this.startActivityForResult(itt, 0);
							break;
						}
						case R.string.item_appmgr_uninstall: {
							String strPath = "\\open_software\\software_management\\appmgruninstall";	// 获得适合statDriver的路径
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strPath, 1));

							Intent itt = new Intent(AppMgrMainAct.this, AppMgrUninstallAct.class);
							AppMgrMainAct.this.startActivityForResult(itt,0);
							break;
						}
						case R.string.item_appmgr_notifications_access: {
							String strPath = "\\open_software\\software_management\\appmgrnotification";	// 获得适合statDriver的路径
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", strPath, 1));

							// Notification access needs API 18 (JELLY_BEAN_MR2) or higher; older
							// systems only get a toast. On newer systems the stored grant is
							// cleared first, then the app's settings screen opens if access is
							// already enabled, and otherwise the system access page opens.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								NotificationAccessUtil.clearNotificationGrant(AppMgrMainAct.this);
								if(NotificationAccessUtil.isNotifyAccessEnabled(AppMgrMainAct.this)) {
									Intent itt = new Intent(AppMgrMainAct.this, SettingNotificationAccessAct.class);
									AppMgrMainAct.this.startActivityForResult(itt, 0);
								}else{
									NotificationAccessUtil.openNotificationAccess(AppMgrMainAct.this);
								}
							}else{
								Toast.makeText(AppMgrMainAct.this,AppMgrMainAct.this.getResources().getString(R.string.notifications_access_toast),Toast.LENGTH_SHORT).show();
							}
							break;
						}
						default:
							break;
					}
				}
			});

			// The Tag is replaced on every call, because a recycled row may still carry the
			// position it had before.
			Tag tag = new Tag(position);
			convertView.setTag(tag);

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.act_app_mgr_main);
		initUIComponents();

		// Root access is requested again each time the activity is created, after the UI has been
		// built.
		PermissonManagerEx.getInstance().requestRootAccess();

		// 记入日志
		AppMain.GetApplication().getLCC().GetStatDriver().record("msg", "appmgrmain", "");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, including when the user returns from a sub-screen started by this
		// activity.
		PackageManagerEx.getInstance().preload(11);
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	// 界面初始化
	// --------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void initUIComponents() {

		// 初始化WatchView
		UIWWatchViewDataProcessing w = (UIWWatchViewDataProcessing) this.findViewById(R.id.watchview);
		w.setTitle	(this.getResources().getString(R.string.item_main_appmgr));

		// 插入一个新的表现器
		w.insertPresent(new UIPBkgBubble());

		// 重新设置表现器中的一些值
		UIPBkgScanner pscanner = (UIPBkgScanner) w.getCtn().getPresentByName(UIPBkgScanner.class.getName(), 0);
		pscanner.enableDraw(false);
		UIPBkgFlightInstrument pflight = (UIPBkgFlightInstrument) w.getCtn().getPresentByName(UIPBkgFlightInstrument.class.getName(), 0);
		pflight.enableDraw(false);

		// 后退按钮
		UIWCircleImagePBtn btn = (UIWCircleImagePBtn) this.findViewById(R.id.back);
		btn.setBitmap(BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_btn_back), UIPBkgImage.ImageMode.NO_CAPTION_ICON);
		// ARGB values: 0x80 alpha makes the icon half-transparent white, and 0x00 alpha makes the
		// border fully invisible.
		btn.setBitmapColor(0x80FFFFFF);
		btn.setBorderColor(0x00FFFFFF);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppMgrMainAct.this.finish();
			}
		});

		// 功能表
		GridView gv = (GridView) this.findViewById(R.id.gridview);
		// A single column makes the grid behave as a vertical list of full-width buttons.
		gv.setNumColumns(1);
		gv.setAdapter(new GridViewAdapter());
	}
}
