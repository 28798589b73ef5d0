/*
 * Lists backed-up call history grouped by phone number, lets the user tick numbers, and either
 * imports the chosen calls onto the device or hands them back to the calling screen. onCreate
 * reads the full data and any earlier selection from the ShareDriver under keys built from this
 * class name, fills mapInfoAll and listInfoDisplay, and binds the inner adapter to them. The
 * selection is kept as phone-number strings in listSelectInfoNum, which the row checkboxes, the
 * select-all checkbox and the OK button all read and write. Import runs on a worker thread.
 * Progress and completion reach the UI through Notify messages posted to m_handler, and the back
 * key on the progress dialog clears the flag handed to the import call.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.provider.CallLog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Impl.HistoryCallUIInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the screen's widgets plus the shared selection state that the adapter, listeners and
 * import thread use.
 */
public class HistoryCallBroswerAct extends ActivityEx {

    ViewGroup lay_bottom;

	/**
	 * 选择按钮
	 */
	Button btn_select;

	/**
	 * 确定按钮
	 */
	Button btn_ok;

	/**
	 * 全选复选框
	 */
	CheckBox m_checkbox;

	/**
	 * 通话记录列表
	 */
	ListView m_listSummary;

	/**
	 * 标题
	 */
	TextView text_title;

	/**
	 * 数据备份适配器
	 */
	HistoryCallSummaryAdapter m_adapter;

	/**
	 * 当前视图的模式，true 为选择模式 ，false 为浏览模式
	 */
	boolean m_bIsSelectMode;

	/**
	 * 获取到的所有备份数据
	 */
	HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> mapInfoAll = new HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>>();
	/**
	 * Source of the list rows: getView takes the row's strNumber and looks up that number's full
	 * call list in mapInfoAll.
	 */
	ArrayListEx<HistoryCallCommon.HistoryCallInfo>		   listInfoDisplay = new ArrayListEx<HistoryCallCommon.HistoryCallInfo>();

	/**
	 * 存储所有电话号码
	 */
	ArrayListEx<String> listAllInfoNum = new ArrayListEx<String>();

	/**
	 * 存储已选择的电话号码
	 */
	ArrayListEx<String> listSelectInfoNum = new ArrayListEx<String>();

	/**
	 * 存储电话号码所对应的图片 （key 电话号码， value 为 bitmap），同时缓存通话状态图标
	 */
	HashMap<String, Bitmap> mapBitmap = new HashMap<String, Bitmap>();

	/**
	 * 进度的对话框
	 */
	DialogEx m_DialogImport;

	/**
	 * sendNotify posts Notify objects here so the import thread hands its UI work to this handler.
	 */
	private ActCmn.CmnHandler m_handler = new ActCmn.CmnHandler();

	/**
	 * 历史通话 UI 接口 实现类
	 */
	private TelBookUIInterface<HistoryCallCommon.HistoryCallInfo> historyCallUIinterfaceImpl = new HistoryCallUIInterfaceImpl();

	/**
	 * LCC 到UI
	 */
	private TaskProgressCallBack progressCallBack = new HistoryCallTaskProgreessCallBack();

	/**
	 * 导入和导出 线程中断回调接口
	 */
	private HistoryCallKeepWorkCallBack m_workSetter = new HistoryCallKeepWorkCallBack();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The select button, the select-all checkbox and the OK button are found by id only after
		// the right-hand title bar layout is inflated and added into customLayRight.
		setContentView(R.layout.act_historycall_broswer);
		final LayoutInflater m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup root = (ViewGroup)findViewById(R.id.root);
		final View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default,
				root, false);

		final ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
		customLayRight.addView(lay_titlebar_right);

		text_title   = (TextView)findViewById(R.id.customcaptiontext);
		btn_select   = (Button)findViewById(R.id.btn_select);
		m_checkbox   = (CheckBox)findViewById(R.id.checkbox_all);
		btn_ok 		 = (Button)findViewById(R.id.btn_ok);
		lay_bottom   = (ViewGroup)findViewById(R.id.lay_bottom);
		m_listSummary = (ListView)findViewById(R.id.list_summary);

		text_title.setText(R.string.title_activity_historycall);

		// Only works from browse mode, where changeSelectMode switches to select mode. A second
		// click in select mode does nothing.
		btn_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_bIsSelectMode == true)
					return;

				changeSelectMode();
			}
		});

		// Select-all copies every known number into the selection, and unticking empties it. The
		// adapter is redrawn so that each row checkbox shows the new state.
		m_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(m_checkbox.isChecked())
				{
					listSelectInfoNum.clear();
					listSelectInfoNum.addAll(listAllInfoNum);
				}
				else {
					listSelectInfoNum.clear();
				}

				m_adapter.notifyDataSetChanged();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Flattens the selection into every call stored for each ticked number, so three
				// ticked numbers with 2, 1 and 4 calls give 7 entries.
				final ArrayListEx<HistoryCallCommon.HistoryCallInfo> listSelectInfos = getAllSelectInfo(listSelectInfoNum);
				Log.e("202", "" + listSelectInfos.size());
				ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
				// In BROWSE state the calls are imported here. In any other state the list is
				// stored under the same "select" key that onCreate reads, so the next time this
				// screen opens the ticks come back.
				switch(sd.getBRWorkState())
				{
					case BROWSE: //浏览模式，导入选中的数据
						StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
						// The statistics path is filled with "local", "cloud" or "pc" from the
						// backup method and recorded with a count of 1. Any other method records
						// nothing.
						String ui = "\\open_software\\backup_and_restore\\my_backup\\%s_browse\\export";
						switch(sd.getBRMethod()) {
							case LOCAL:
								ui = String.format(ui, "local");
								statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", ui, 1));
								break;
							case CLOUD:
								ui = String.format(ui, "cloud");
								statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", ui, 1));
								break;
							case PC:
								ui = String.format(ui, "pc");
								statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", ui, 1));
								break;
							default:
								break;
						}

						// With nothing selected, the screen just closes without showing the import
						// dialog.
						if(listSelectInfos.size() > 0) {
							showImportDialog();
							new ThreadEx("contact Import") {
								@Override
								public void run() {
									super.run();
									// The flag is reset before each import so that a back-key
									// cancel from an earlier run does not stop this one.
									m_workSetter.bKeepWorking = true;
									historyCallUIinterfaceImpl
											.importInfo(HistoryCallBroswerAct.this,
												  		listSelectInfos,
												  		m_workSetter,
												  		progressCallBack);

									// importInfo returns on the worker thread, so the dialog is
									// closed through the handler and not directly from here.
									class NotifyImpl extends ActCmn.Notify{
										@Override
										public void onNotify()
										{
											hideImportDialog();
										}
									}
									sendNotify(new NotifyImpl());
								}
							}.start();
						}
						else{
							finish();
						}
						break;
					default:
						sd.putShareData(HistoryCallBroswerAct.class.getName()+"select", listSelectInfos);
						setResult(RESULT_OK);
						finish();
				}
			}
		});

		// Loading below happens inside this working dialog, which is hidden at the end of
		// onCreate.
		showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));

		// 获取展示的数据
		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
		Common.SingleInfo<HistoryCallCommon.HistoryCallInfo> broswerInfo = (Common.SingleInfo<HistoryCallCommon.HistoryCallInfo>)
				sd.popShareData(HistoryCallBroswerAct.class.getName() + "allInfo");

		// listAllInfoNum is rebuilt only when GetInfoFromBKDV reports success. Otherwise it stays
		// empty and the select-all box can never become checked.
		if(HistoryCallCommon.GetInfoFromBKDV(broswerInfo, mapInfoAll, listInfoDisplay)) {
			listAllInfoNum = getAllNumList(mapInfoAll);
		}

		// An earlier selection arrives as call entries and is reduced to unique numbers, because
		// several calls share one number.
		Object obj = sd.popShareData(HistoryCallBroswerAct.class.getName() + "select");
		if(obj != null )
		{
			listSelectInfoNum.clear();
			ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfosSelect = (ArrayListEx<HistoryCallCommon.HistoryCallInfo>)obj;
			int nSize = listInfosSelect.size();
			for(int i = 0; i < nSize; i++)
			{
				if(!listSelectInfoNum.contains(listInfosSelect.get(i).strNumber))
					listSelectInfoNum.add(listInfosSelect.get(i).strNumber);
			}
		}

		// The adapter keeps references to these same map and list objects, so later changes to
		// them show after notifyDataSetChanged.
		m_adapter = new HistoryCallSummaryAdapter(HistoryCallBroswerAct.this, mapInfoAll, listInfoDisplay);
		m_listSummary.setAdapter(m_adapter);

		// Must run after the adapter exists, because initDisplayMode calls m_adapter.
		initDisplayMode();
		notifyCheckBox();

		// initDisplayMode has just set select mode, so with no rows the first branch runs: it
		// hides the select-all box and the bottom bar, and the background shows the no-data text.
		if(listInfoDisplay.isEmpty()) {
			UIWRLayout rl = (UIWRLayout) getRootView();
			rl.setBackgroundText(getResources().getString(R.string.bkg_nobackuphistorycall));

			if (m_bIsSelectMode) {
				m_checkbox.setVisibility(View.GONE);
				lay_bottom.setVisibility(View.GONE);
			} else {
				btn_select.setVisibility(View.GONE);
			}
		}

		hideWorkingDlg();
	}

	/**
	 * 初始化 界面显示的模式
	 */
	public void initDisplayMode(){
		// Always starts in select mode. Only the OK button label depends on the work state:
		// "import" for BROWSE, "ok" otherwise.
		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
		m_bIsSelectMode = true;
		m_checkbox.setVisibility(View.VISIBLE);
		lay_bottom.setVisibility(View.VISIBLE);
		btn_select.setVisibility(View.GONE);

		switch(sd.getBRWorkState())
		{
			case BROWSE: // 浏览模式，点击确定按钮出现导入对话框，导入数据到真机
				btn_ok.setText(R.string.widget_text_import);
				break;
			default:
				btn_ok.setText(R.string.widget_text_ok);
				break;
		}

		m_adapter.setIsSelectMode(m_bIsSelectMode);
		m_adapter.notifyDataSetChanged();
	}

	/**
	 * 改变选择模式
	 */
	public void changeSelectMode()
	{
		// Both branches clear the selection, so switching modes always starts with nothing ticked.
		// On entering select mode, notifyCheckBox then unticks select-all.
		m_bIsSelectMode = !m_bIsSelectMode;
		if(m_bIsSelectMode)
		{
			m_checkbox.setVisibility(View.VISIBLE);
			lay_bottom.setVisibility(View.VISIBLE);
			btn_select.setVisibility(View.GONE);
			listSelectInfoNum.clear();
			notifyCheckBox();
		}
		else{
			m_checkbox.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			btn_select.setVisibility(View.VISIBLE);
			listSelectInfoNum.clear();
		}

		((HistoryCallSummaryAdapter) m_listSummary.getAdapter()).setIsSelectMode(m_bIsSelectMode);
		((HistoryCallSummaryAdapter) m_listSummary.getAdapter()).notifyDataSetChanged();

	}


	/**
	 * 根据选择情况同步全选复选框的状态
	 */
	public void notifyCheckBox()
	{
		// Compares sizes only, which matches the meaning because both lists hold unique numbers.
		// With 3 numbers and 3 selected the box is ticked. With 3 and 2, or with 0 numbers, it is
		// unticked. In browse mode it is left unchanged.
		if(m_bIsSelectMode){
			if(listAllInfoNum.size() == listSelectInfoNum.size() && listAllInfoNum.size() > 0){
				if(m_checkbox.isChecked() == false)
					m_checkbox.setChecked(true);
			}
			else {
				if (m_checkbox.isChecked() == true)
					m_checkbox.setChecked(false);
			}
		}
	}

	/**
	 * 发送消息通知 主界面更新
	 * @param n 消息对象
	 */
	private void sendNotify(ActCmn.Notify n)
	{
		// Message.obtain reuses a pooled Message, and the Notify travels in obj.
		Message	msg = Message.obtain();
		msg.obj = n;
		m_handler.sendMessage(msg);
	}

	/**
	 * 获取所有电话号码
	 */
	public ArrayListEx<String> getAllNumList(HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> mapInfos)
	{
		// Returns the map's keys in HashMap iteration order, which has no defined order. A null
		// map gives an empty list.
		ArrayListEx<String> list = new ArrayListEx<String>();
		if(mapInfos != null )
		{
			Set<String> ketSet = mapInfos.keySet();
			Iterator<String> iterator = ketSet.iterator();

			while(iterator.hasNext())
			{
				String strKey =	iterator.next();
				list.add(strKey);
			}
		}

		return list;
	}

	/**
	 * 获取选中的备份信息
	 * @param listSelect 电话号码
	 * @return 选中号码对应的所有备份信息
	 */
	private ArrayListEx<HistoryCallCommon.HistoryCallInfo> getAllSelectInfo(ArrayListEx<String> listSelect)
	{
		// Numbers missing from mapInfoAll are skipped. Calls are appended in selection order, with
		// each number's calls in their stored order.
		ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfos = new ArrayListEx<HistoryCallCommon.HistoryCallInfo>();
		for(int i = 0; i < listSelect.size(); i++)
		{
			String strKey = listSelect.get(i);
			if(mapInfoAll.containsKey(strKey))
			{
				ArrayListEx<HistoryCallCommon.HistoryCallInfo> listCalls = mapInfoAll.get(strKey);
				listInfos.addAll(listCalls);
			}
		}

		return listInfos;
	}

	/**
	 * 通过电话号码获取对应的bitmap 头像
	 * @param info 备份数据
	 * @return bitmap
	 */
	public Bitmap getBitMap(HistoryCallCommon.HistoryCallInfo info)
	{
		// Returns null when the entry has no photo bytes, and the caller then shows the default
		// user icon. Decoded photos are cached by phone number.
		Bitmap bitmap = null;
		if(info.btPhoto == null){
			return null;
		}

		bitmap = mapBitmap.get(info.strNumber);
		if(bitmap == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this pass only fills the image size into opts, so the
			// sample size can be chosen before any pixels are decoded.
			BitmapFactoryEx.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, opts);

			//对位图进行采样压缩
			int nWidth = 64;
			int nHeight = 64;
			// Util.getSampleSize picks the downsampling factor from the real size and the 64x64
			// target. The second decode then uses it with real pixel output.
			opts.inSampleSize = Util.getSampleSize(opts, nWidth, nHeight);

			opts.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, opts);

			// A failed decode is not cached, so it is tried again on the next bind.
			if(bitmap != null)
			{
				mapBitmap.put(info.strNumber, bitmap);
			}
		}

		return bitmap;
	}

	public void showImportDialog()
	{
		// Any dialog already showing is dismissed first, so only one import dialog exists at a
		// time.
		if(m_DialogImport != null)
		{
			hideImportDialog();
		}

		m_DialogImport = DialogEx.createModalDialog(HistoryCallBroswerAct.this, R.layout.lay_telbook_progress, false);
		TextView text_title = (TextView)m_DialogImport.findViewById(R.id.text_title);
		text_title.setText(R.string.dlg_title_import_historycall);
		// The back key only clears the keep-working flag handed to importInfo. Returning false
		// leaves the key to the dialog's normal handling.
		m_DialogImport.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				//当点击返回键时中断当前的导入或导出线程
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					m_workSetter.bKeepWorking = false;
				}
				return false;
			}
		});
		m_DialogImport.show();
	}

	/**
	 * Runs on the UI thread through NotifyImp. The text shows progress over the bar maximum, e.g.
	 * 5/20, and is redrawn only when the value changes.
	 */
	public void setImportProgress(int nProgress)
	{
		if(m_DialogImport != null)
		{
			ProgressBar pargressBar = (ProgressBar)m_DialogImport.findViewById(R.id.progressbar);
			TextView text_pro = (TextView)m_DialogImport.findViewById(R.id.text_process);
			if(pargressBar.getProgress() != nProgress ) {
				text_pro.setText(nProgress + "/" + pargressBar.getMax());
				pargressBar.setProgress(nProgress);
			}
		}
	}

	/**
	 * Clearing the field lets showImportDialog and setImportProgress tell that no dialog is open.
	 */
	public void hideImportDialog()
	{

		if(m_DialogImport != null)
		{
			m_DialogImport.dismiss();
			m_DialogImport = null;
		}
	}

	/**
	 * Progress sink passed to importInfo. Only SetTotalProgress, GetTotalProgress and
	 * SetCurrentProgress act. GetCurrentProgress returns 0 and the other methods have empty
	 * bodies.
	 */
	class HistoryCallTaskProgreessCallBack implements TaskProgressCallBack{

		@Override
		public void SetBakType(Common.BAK_TYPE eType) {

		}

		@Override
		public void SetItemNameString(String strFileName) {

		}

		@Override
		public void SetTotalProgress(long lTotalPgr) {
			// Sets the bar maximum, which setImportProgress then shows as the denominator.
			ProgressBar pargressBar = (ProgressBar)m_DialogImport.findViewById(R.id.progressbar);
			pargressBar.setMax((int)lTotalPgr);
		}

		@Override
		public void ForwardTotalProgress(long lForwardPgr) {

		}

		@Override
		public long GetTotalProgress() {
			// Reports 0 when no import dialog is open.
			if(m_DialogImport == null )
			{
				return 0;
			}
			ProgressBar pargressBar = (ProgressBar)m_DialogImport.findViewById(R.id.progressbar);
			return pargressBar.getMax();
		}

		@Override
		public void SetCurrentProgress(final long lCurPgr)
		{

			// The long value is captured and narrowed to int when the handler runs it on the UI
			// thread.
			class NotifyImp extends ActCmn.Notify{
				@Override
				public void onNotify()
				{
					setImportProgress((int)lCurPgr);
				}
			}

			sendNotify(new NotifyImp());
		}

		@Override
		public long GetCurrentProgress() {
			return 0;
		}

		@Override
		public void ForwardCurProgress(long lForwardPgr) {

		}

		@Override
		public void BeginTrans() {

		}

		@Override
		public void EndTrans() {

		}

		@Override
		public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips) {

		}

		@Override
		public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips) {

		}
	}

	class HistoryCallKeepWorkCallBack implements KeepWorkCallBack {

		/**
		 * Written by the back-key listener and by the import thread, and read by the import
		 * through CheckNeedKeepWorking.
		 */
		public boolean bKeepWorking = true;

		@Override
		public boolean CheckNeedKeepWorking() {
			return bKeepWorking;
		}
	}

	/**
	 * 备份数据的适配器
	 */
	private class HistoryCallSummaryAdapter extends BaseAdapter{

		/**
		 * Changed through setIsSelectMode. Callers then call notifyDataSetChanged so visible rows
		 * show or hide their checkboxes.
		 */
		private boolean m_bAdapterSelectMode = false;
		private Context m_context;
		private LayoutInflater m_inflater;
		private HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> m_mapInfos;
		private ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfoDispaly;

		/**
		 * HistoryCallSummaryAdapter
		 * @param mapInfo 电话号码对应的历史通话数据
		 * @param listInfoDisplay 用于展示的历史通话数据
		 */
		public HistoryCallSummaryAdapter(Context context ,
										 HashMap<String, ArrayListEx<HistoryCallCommon.HistoryCallInfo>> mapInfo,
										 ArrayListEx<HistoryCallCommon.HistoryCallInfo> listInfoDisplay) {
			m_mapInfos = mapInfo;
			m_context  = context;
			m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listInfoDispaly = listInfoDisplay;

		}

		public void setIsSelectMode(boolean bIsSelectMode){
			m_bAdapterSelectMode = bIsSelectMode;
		}

		@Override
		public int getCount() {
			return listInfoDispaly.size();
		}

		/**
		 * Rows are resolved by position inside getView, so getItem returns null and getItemId
		 * returns 0.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view keeps its Item holder in the tag, so findViewById runs only when a
			// row view is first inflated.
			Item item = null;
			if(convertView == null )
			{
				convertView = m_inflater.inflate(R.layout.adapter_historycall_summary, parent, false);
				item = new Item();

				item.image_header = (ImageView)convertView.findViewById(R.id.image_header);
				item.text_cuDate = (TextView)convertView.findViewById(R.id.text_cutime);
				item.text_num = (TextView)convertView.findViewById(R.id.text_num);
				item.text_times = (TextView)convertView.findViewById(R.id.text_times);
				item.text_name = (TextView)convertView.findViewById(R.id.text_name);
				item.image_state = (ImageView)convertView.findViewById(R.id.image_state);
				item.checkbox_select= (CheckBox)convertView.findViewById(R.id.checkbox_select);
				item.lay_root = (ViewGroup)convertView.findViewById(R.id.lay_root);

				convertView.setTag(item);
			}
			else{
				item = (Item)convertView.getTag();
			}

			// The row's number selects its whole call list. The first entry supplies the shown
			// number, name and photo.
			ArrayListEx<HistoryCallCommon.HistoryCallInfo> listItemInfos =
					m_mapInfos.get(listInfoDispaly.get(position).strNumber);
			setItemContent(item, listItemInfos.get(0).strNumber, listItemInfos, m_bAdapterSelectMode);

			return convertView;
		}

		/**
		 *
		 * @param item adapter对应的项
		 * @param strKey 对应的电话号码
		 * @param infos 备份信息数据
		 * @param bIsSelectMode 是否选择模式
		 */
		public boolean setItemContent(Item item, String strKey,
									  ArrayListEx<HistoryCallCommon.HistoryCallInfo> infos,
									  boolean bIsSelectMode)
		{
			// Display fields come from the first call, and the call count comes from the list
			// size.
			HistoryCallCommon.HistoryCallInfo info = infos.get(0);
			if(item == null || info == null )
				return false;

			// Bitmap
			Bitmap bitmap = getBitMap(info);
			if(bitmap != null) {
				item.image_header.setImageBitmap(bitmap);
			}
			else{
				item.image_header.setImageResource(R.mipmap.icon_user_cricle);
			}

			// 电话姓名
			if(info.strName == null){
				item.text_num.setText(R.string.historycall_name_none);
				item.text_name.setText(info.strNumber);
			}
			else {
				item.text_name.setText(info.strName);
				item.text_num.setText(info.strNumber);
			}

			// 通话状态
			Bitmap btDst ;
			// strType holds the CallLog call type as a decimal string.
			switch(Integer.valueOf(info.strType))
			{
				case CallLog.Calls.INCOMING_TYPE:		//已接来电
					// Status icons share mapBitmap with the photos under fixed string keys, so
					// each icon resource is decoded once and reused.
					btDst = mapBitmap.get("2130903056");
					if(btDst == null )
					{
						Bitmap bt = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_incoming);
						btDst = bt;
						mapBitmap.put("2130903056", btDst);
					}
					break;
				case CallLog.Calls.OUTGOING_TYPE:		//拨出
					btDst = mapBitmap.get("2130903058");
					if(btDst == null){
						Bitmap bt = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_outgoing);
						btDst = bt;
						mapBitmap.put("2130903058", btDst);
					}
					break;
				case CallLog.Calls.MISSED_TYPE:		//未接来电
					btDst = mapBitmap.get("2130903057");
					if(btDst == null){
						Bitmap bt = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_missed);
						btDst = bt;
						mapBitmap.put("2130903057", btDst);
					}
					break;
				// Types other than incoming, outgoing and missed show the missed-call icon.
				default:
					Bitmap bt = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_missed);
					btDst = bt;
					mapBitmap.put("2130903057", btDst);
					break;
			}
			item.image_state.setImageBitmap(btDst);

			// 通话次数
			String str = "(%d)";
			// Shows the number of stored calls for this number, e.g. 4 calls gives "(4)".
			str = String.format(str, infos.size());
			item.text_times.setText(str);

			// 通话时间
			String arrDate[] = ContactCommon.GetDate(info.strDate);
			if(ContactCommon.IsToday(info.strDate)) {
				item.text_cuDate.setText(arrDate[1]);
			}
			else{
				item.text_cuDate.setText(arrDate[0]);
			}

			// A row click stores this number's full call list under HistoryCallDetailAct's class
			// name and then opens that screen, which reads it.
			item.lay_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShareDriver sd = ((AppMain) getApplication()).getLCC().GetShareDv();
					sd.putShareData(HistoryCallDetailAct.class.getName(), infos);
					Intent intent = new Intent(m_context, HistoryCallDetailAct.class);
					m_context.startActivity(intent);
				}
			});

			// Recycled views carry old state, so each bind sets the checkbox visibility, its
			// ticked state from listSelectInfoNum, and a new listener for the current number.
			if(bIsSelectMode == false) {
				item.checkbox_select.setVisibility(View.GONE);
			}
			else{
				item.checkbox_select.setVisibility(View.VISIBLE);
				boolean bIsSelect = listSelectInfoNum.contains(strKey);
				item.checkbox_select.setChecked(bIsSelect);

				// Updates the selection without redrawing the list. The click has already changed
				// this checkbox, and notifyCheckBox brings select-all into line.
				item.checkbox_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(item.checkbox_select.isChecked()){
							if(!listSelectInfoNum.contains(strKey)) {
								listSelectInfoNum.add(strKey);
							}
						}
						else{
							if(listSelectInfoNum.contains(strKey)) {
								listSelectInfoNum.remove(strKey);
							}
						}

						notifyCheckBox();
					}
				});
			}

			return true;
		}

		/**
		 * View holder kept in each row view's tag so recycled rows skip findViewById lookups.
		 */
		private class Item{
			ImageView image_header;
			TextView  text_cuDate;
			TextView  text_num;
			TextView  text_times;
			TextView  	text_name;
			CheckBox	checkbox_select;
			ViewGroup   lay_root;
			ImageView   image_state;
		}
	}


}
