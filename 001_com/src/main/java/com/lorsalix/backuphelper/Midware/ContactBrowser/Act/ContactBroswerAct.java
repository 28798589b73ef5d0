/*
 * Activity that lists the contacts of a backup, with name search, per-row and select-all
 * checkboxes, and an OK button whose action depends on the ShareDriver work state. onCreate gets
 * the contact source and any earlier selection from the ShareDriver, fills listAllInfos and
 * listDispaly, binds the adapter and switches select mode on. In BROWSE state, OK copies the
 * selected contacts on a worker thread and passes them to the contact UI implementation for
 * import. Progress and cancellation reach the modal dialog through the handler and the shared
 * keep-working flag. In any other state, OK stores the selection in the ShareDriver and finishes
 * with RESULT_OK.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.KeepWorkCallBack;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Progress.TaskProgressCallBack;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Impl.ContactUIInterfaceImpl;
import com.lorsalix.backuphelper.Midware.ContactBrowser.Interface.TelBookUIInterface;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.util.HashMap;

public class ContactBroswerAct extends ActivityEx
{
	//公共数据
	ArrayListEx<ContactCommon.ContactInfo>		listAllInfos		= new ArrayListEx<>();
	/**
	 * Selected contacts, shared by the row checkboxes, the select-all box and the OK button; rows
	 * call contains before adding, so the row checkboxes never add a contact twice.
	 */
	ArrayListEx<ContactCommon.ContactInfo>		listInfosSelect		= new ArrayListEx<>();
	/**
	 * Contacts currently shown; each search replaces this list with a new one, so the adapter must
	 * be handed the new reference through setData.
	 */
	ArrayListEx<ContactCommon.ContactInfo>		listDispaly			= new ArrayListEx<>();
	/**
	 * Decoded photos keyed by the MD5 of the photo bytes, so contacts with identical photos share
	 * one bitmap and rebinding a row does not decode it again.
	 */
	HashMap<String, Bitmap>						mapHeader			= new HashMap<>();
	boolean										m_bIsSelectMode		= false;

	//UI控件
	private TextView							m_text_title;
	private Button								m_btn_select;
	private CheckBox							m_checkbox;
	private Button								btn_ok;
	private ViewGroup							lay_bottom;
	private EditText							m_editSerch;
	private ListView							m_listSummary;

	//streamHelper
	private TelBookUIInterface<ContactCommon.ContactInfo>		m_contactUICallbackIml	 = new ContactUIInterfaceImpl();

	//进度保持类
	private TaskProgressCallBack				m_progressCallBack			= new ContactTaskProgreessCallBack();
	/**
	 * Cancellation flag shared by the import thread and the dialog's back-key listener.
	 */
	private ContactKeepWorkCallBack				m_workSetter				= new ContactKeepWorkCallBack();
	/**
	 * Receives the Notify messages posted by sendNotify from the worker thread and the progress
	 * callback.
	 */
	private ActCmn.CmnHandler					m_handler					= new ActCmn.CmnHandler();

	//
	// 页面生存期管理
	//
	/* 页面创建 */
	@Override
	protected void					onCreate(Bundle savedInstanceState)
	{
		//界面布局加载
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_contact_broswer);

		LayoutInflater m_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		ViewGroup root = (ViewGroup)findViewById(R.id.root);
		// Passing root supplies layout parameters, but attachToRoot is false; the view is added to
		// customLayRight explicitly on the next lines.
		View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default, root, false);

		ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
		customLayRight.addView(lay_titlebar_right);

		m_text_title = (TextView)findViewById(R.id.customcaptiontext);
		m_btn_select = (Button) lay_titlebar_right.findViewById(R.id.btn_select);
		m_checkbox = (CheckBox) lay_titlebar_right.findViewById(R.id.checkbox_all);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		lay_bottom = (ViewGroup) findViewById(R.id.lay_bottom);
		m_editSerch = (EditText) findViewById(R.id.edit_search);
		m_listSummary = (ListView) findViewById(R.id.list_summary);

		m_text_title.setText(R.string.title_activity_contact);

		m_btn_select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This button can only enter select mode; leaving it goes through changeSelectMode
				// elsewhere.
				if(!m_bIsSelectMode) {
					changeSelectMode();
				}
			}
		});

		m_checkbox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Select-all copies only the displayed contacts: with 10 contacts and a filter
				// showing 3, checking it selects those 3. Unchecking it clears the whole
				// selection, including contacts hidden by the filter.
				if (m_checkbox.isChecked()) {
					listInfosSelect.clear();
					for (int i = 0;i < listDispaly.size();i++)
					{
						listInfosSelect.add(listDispaly.get(i));
					}
				}
				else {
					listInfosSelect.clear();
				}
				// Rebinds the rows so each row's checkbox matches the new selection.
				m_adapter.notifyDataSetChanged();
			}
		});

		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// While a query is typed, OK only clears the search; a second press then performs
				// the real action.
				if (m_editSerch.getText().length() > 0) {
					m_editSerch.setText("");
				}
				else {

					ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

					// BROWSE records a statistic and imports the selection; every other state
					// returns the selection to the caller.
					switch (sd.getBRWorkState())
					{
					case BROWSE:
					{
						StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
						switch (sd.getBRMethod())
						{
						case LOCAL:
							// Each browse method records its own result path, always with a count
							// of 1.
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\local_browse\\export", 1));
							break;
						case CLOUD:
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\export", 1));
							break;
						case PC:
							statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\export", 1));
							break;
						default:
							break;
						}
						// With nothing selected, the BROWSE branch just closes the screen.
						if (listInfosSelect.size() > 0)
						{
							// The dialog is created on the UI thread before the worker starts, so
							// the progress callbacks have a dialog to update.
							showImportDialog();
							ThreadEx m_importThread = new ThreadEx("contact Import") {
								@Override
								public void run()
								{
									super.run();
									// The flag is reset on each run because the back key may have
									// cleared it during an earlier import.
									m_workSetter.bKeepWorking = true;
									ArrayListEx<ContactCommon.ContactInfo> listEx = new ArrayListEx<>();
									// The import works on clones, so later edits the UI makes to
									// the selection list do not reach it.
									for (int i = 0;i < listInfosSelect.size();i++) {
										listEx.add(listInfosSelect.get(i).clone());
									}
									m_contactUICallbackIml.importInfo(ContactBroswerAct.this, listEx, m_workSetter, m_progressCallBack);

									class NotifyImpl extends ActCmn.Notify
									{
										@Override
										public void onNotify()
										{
											hideImportDialog();
										}
									}
									// The dialog is hidden only after importInfo returns, and the
									// hide is posted through sendNotify rather than called from
									// this worker thread.
									sendNotify(new NotifyImpl());
								}
							};
							m_importThread.start();
							// This break skips finish(), so the screen stays open while the import
							// runs.
							break;
						}
						finish();
						break;
					}
					default:
						// The key matches the one onCreate reads, so reopening this screen
						// restores the same selection.
						sd.putShareData(ContactBroswerAct.class.getName() + "select", listInfosSelect);
						setResult(RESULT_OK);
						finish();
						break;
					}
				}
			}
		});

		m_editSerch.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String strQuery = s.toString();
				notifyCheckBox();
				// QueryByName builds a new list from listAllInfos; the selection is left
				// untouched, so checked contacts survive a search.
				listDispaly = ContactCommon.QueryByName(strQuery, listAllInfos);
				( (ContactSummaryAdapter)m_listSummary.getAdapter() ).setData(listDispaly);
				( (ContactSummaryAdapter)m_listSummary.getAdapter() ).notifyDataSetChanged();
				UIWRLayout rl = (UIWRLayout)getRootView().findViewById(R.id.root);
				// An empty result shows a no-matching-contact background text, and a non-empty one
				// clears it.
				if (listDispaly.isEmpty())
				{
					rl.setBackgroundText(getResources().getString(R.string.bkg_nosearchedcontact));
				}
				else
				{
					rl.setBackgroundText("");
				}
			}
		});

		// The working dialog covers the load that runs synchronously inside onCreate and is hidden
		// at its end.
		showWorkingDlg(getResources().getString(R.string.pgr_tips_getdata));

		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

		//联系人数据在本窗口为静态方法实现
		Common.SingleInfo srcInfo = (Common.SingleInfo)sd.popShareData(ContactBroswerAct.class.getName() + "allInfo");
		// Contacts are built from the popped source using the current locale; if this returns
		// false, the display list stays empty.
		if (ContactCommon.GetInfoFromBKDV(srcInfo, listAllInfos, getResources().getConfiguration().locale))
		{
			listDispaly.addAll(listAllInfos);
		}

		Object obj = sd.popShareData(ContactBroswerAct.class.getName() + "select");
		if(obj != null)
		{
			listInfosSelect.clear();
			// A selection saved earlier under the class name plus "select" is restored here with
			// an unchecked cast.
			listInfosSelect.addAll((ArrayListEx<ContactCommon.ContactInfo>) obj);
		}

		// The adapter keeps a reference to listDispaly; initDisplayMode uses m_adapter, so it must
		// run after this assignment.
		m_adapter = new ContactSummaryAdapter(this, listDispaly);
		m_listSummary.setAdapter(m_adapter);

		initDisplayMode();

		// After a restored selection, the select-all box is checked if the selection is as large
		// as the displayed list.
		notifyCheckBox();

		if (listDispaly.isEmpty())
		{
			UIWRLayout rl = (UIWRLayout)getRootView().findViewById(R.id.root);
			rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupcontact));//当联系人为空时候再次另行设置背景
			// initDisplayMode has just turned select mode on, so this first branch is the one
			// taken here.
			if (m_bIsSelectMode)
			{
				m_checkbox.setVisibility(View.GONE);
				lay_bottom.setVisibility(View.GONE);
			}
			else
			{
				m_btn_select.setVisibility(View.GONE);
			}
		}

		hideWorkingDlg();
	}

	/**
	 * Forces select mode whatever the previous state was, and labels OK as import in BROWSE state
	 * or as OK otherwise.
	 */
	public void			initDisplayMode()
	{

		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

		m_bIsSelectMode = true;
		m_checkbox.setVisibility(View.VISIBLE);
		lay_bottom.setVisibility(View.VISIBLE);
		m_btn_select.setVisibility(View.GONE);

		switch (sd.getBRWorkState())
		{
		case BROWSE:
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
	 * Toggles select mode; both directions clear the selection, and only entering the mode
	 * recomputes the select-all box.
	 */
	public void			changeSelectMode()
	{
		m_bIsSelectMode = !m_bIsSelectMode;
		if (m_bIsSelectMode)
		{
			m_checkbox.setVisibility(View.VISIBLE);
			lay_bottom.setVisibility(View.VISIBLE);
			m_btn_select.setVisibility(View.GONE);
			listInfosSelect.clear();
			notifyCheckBox();
		}
		else
		{
			m_checkbox.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			m_btn_select.setVisibility(View.VISIBLE);
			listInfosSelect.clear();
		}
		( (ContactSummaryAdapter)m_listSummary.getAdapter() ).setIsSelectMode(m_bIsSelectMode);
		( (ContactSummaryAdapter)m_listSummary.getAdapter() ).notifyDataSetChanged();
	}

	/**
	 * Compares sizes only: 5 displayed and 5 selected checks the box, while an empty display list
	 * always unchecks it. setChecked does not fire the box's click listener, so the selection is
	 * not rebuilt here.
	 */
	public void			notifyCheckBox()
	{
		if (m_bIsSelectMode)
		{
			if (listDispaly.size() == listInfosSelect.size() && listDispaly.size() > 0)
			{
				if (!m_checkbox.isChecked())
				{
					m_checkbox.setChecked(true);
				}
			}
			else
			{
				if (m_checkbox.isChecked())
				{
					m_checkbox.setChecked(false);
				}
			}
		}
	}

	/**
	 * Returns null when the contact has no photo or decoding fails; otherwise returns the cached
	 * or newly decoded bitmap.
	 */
	public Bitmap		getBitMap(ContactCommon.ContactInfo info)
	{
		Bitmap bitmap = null;
		if (info.btPhoto == null)
		{
			bitmap = null;
		}
		else
		{
			AlgoMD5 md5 = new AlgoMD5();
			md5.update(info.btPhoto, 0, info.btPhoto.length);
			String strKey = md5.toString();
			bitmap = mapHeader.get(strKey);
			if (bitmap == null)
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// First pass reads only the bounds, so a sample size can be computed for a 64 by
				// 64 target before the real decode.
				opts.inJustDecodeBounds = true;
				BitmapFactoryEx.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, opts);
				opts.inSampleSize = Util.getSampleSize(opts, 64, 64);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, opts);
				// Failed decodes are not cached, so they are tried again on the next bind.
				if (bitmap != null)
				{
					mapHeader.put(strKey, bitmap);
				}
			}
		}
		return bitmap;
	}

	/**
	 * Message.obtain takes a pooled message; the Notify rides in obj for the handler.
	 */
	public void			sendNotify(ActCmn.Notify n)
	{
		Message msg = Message.obtain();
		msg.obj = n;
		m_handler.sendMessage(msg);
	}

	//适配器
	ContactSummaryAdapter m_adapter;
	/**
	 * getItem returns null and getItemId returns 0, so rows reach their contact by position only.
	 */
	private class ContactSummaryAdapter extends BaseAdapter
	{
		private Context m_context;
		private LayoutInflater m_inflater;
		private ArrayListEx<ContactCommon.ContactInfo> m_listInfo;
		private boolean m_bAdapterIsSelectMode;
		public ContactSummaryAdapter(Context context, ArrayListEx<ContactCommon.ContactInfo> listInfos)
		{
			m_context = context;
			m_listInfo = listInfos;
			m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged afterwards.
		 */
		public void setData(ArrayListEx<ContactCommon.ContactInfo> infos)
		{
			m_listInfo = infos;
		}

		public void setIsSelectMode(boolean bIsSelectMode)
		{
			m_bAdapterIsSelectMode = bIsSelectMode;
		}

		@Override
		public int getCount()
		{
			return m_listInfo.size();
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
			Item item = null;
			// View-holder pattern: child views are looked up once per inflated row and kept in the
			// tag for recycled views.
			if (convertView == null)
			{
				convertView = m_inflater.inflate(R.layout.adapter_contact_summary, parent, false);
				item = new Item();
				item.lay_root = (ViewGroup)convertView.findViewById(R.id.lay_root);
				item.image_header = (ImageView)convertView.findViewById(R.id.image_header);
				item.text_name = (TextView)convertView.findViewById(R.id.text_name);
				item.checkbox_select = (CheckBox)convertView.findViewById(R.id.checkbox_select);
				convertView.setTag(item);
			}
			else
			{
				item = (Item)convertView.getTag();
			}
			final ContactCommon.ContactInfo info = m_listInfo.get(position);

			setItemContent(item, info, m_bAdapterIsSelectMode);

			return convertView;
		}

		/**
		 * Listeners are set again on every bind because a recycled row may still carry handlers
		 * for another contact.
		 */
		public void setItemContent(final Item item, final ContactCommon.ContactInfo info, boolean bIsSelectMode)
		{
			Bitmap bitmap = getBitMap(info);
			if (bitmap != null) {
				item.image_header.setImageBitmap(bitmap);
			}
			else {
				item.image_header.setImageResource(R.mipmap.icon_user_cricle);
			}

			if (!AlgoString.isEmpty(info.strDisplayName)) {
				item.text_name.setText(info.strDisplayName);
			} else {
				item.text_name.setText(R.string.historycall_name_none);
			}

			item.lay_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
					// The detail screen gets the contact through the ShareDriver under its own
					// class name.
					sd.putShareData(ContactDetailAct.class.getName(), info);
					Intent intent = new Intent (ContactBroswerAct.this, ContactDetailAct.class);
					startActivity(intent);

				}
			});

			if (!bIsSelectMode)
			{
				item.checkbox_select.setVisibility(View.GONE);
			}
			else
			{
				item.checkbox_select.setVisibility(View.VISIBLE);
				// The checked state is recomputed from the selection on every bind, since a
				// recycled checkbox keeps its old state.
				boolean bIsSelect = listInfosSelect.contains(info);
				item.checkbox_select.setChecked(bIsSelect);
				item.checkbox_select.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The click has already toggled the box; its new state decides between add
						// and remove, and the contains checks prevent duplicates.
						if (item.checkbox_select.isChecked())
						{
							if (!listInfosSelect.contains(info)) {
								listInfosSelect.add(info);
							}
						}
						else
						{
							if (listInfosSelect.contains(info)) {
								listInfosSelect.remove(info);
							}
						}
						// Keeps the select-all box in step after each row change.
						notifyCheckBox();
					}
				});
			}
		}

		private class Item
		{
			ViewGroup lay_root;
			ImageView image_header;
			TextView text_name;
			CheckBox checkbox_select;
		}
	}

	//
	// 联系人导入对话框
	//
	DialogEx m_DialogImport;
	/* 显示导入对话框 */
	public void			showImportDialog()
	{
		// Any existing dialog is dismissed first, so only one import dialog exists at a time.
		if(m_DialogImport != null)
		{
			hideImportDialog();
		}

		m_DialogImport = DialogEx.createModalDialog(this, R.layout.lay_telbook_progress, false);
		TextView textView = (TextView)m_DialogImport.findViewById(R.id.text_title);
		textView.setText(R.string.dlg_title_import_contact);
		m_DialogImport.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Only the key release clears the flag; returning false leaves the key unconsumed
				// so normal handling goes on.
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					if(event.getAction()==KeyEvent.ACTION_UP)
					{
						m_workSetter.bKeepWorking = false;
					}
				}
				return false;
			}
		});
		m_DialogImport.show();
	}

	/* 设置导入进度条 */
	public void			setImportProgress(int nProgress)
	{
		if(m_DialogImport != null)
		{
			ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
			TextView text_pro = (TextView)m_DialogImport.findViewById(R.id.text_process);
			// Updates only when the value changes; the text shows progress over the bar's maximum,
			// for example 3/10.
			if(pargressBar.getProgress()!=nProgress)
			{
				text_pro.setText(nProgress + "/" + pargressBar.getMax());
				pargressBar.setProgress(nProgress);
			}
		}
	}

	/* 隐藏导入进度条 */
	public void			hideImportDialog()
	{
		if(m_DialogImport != null)
		{
			m_DialogImport.dismiss();
			// Clearing the field makes later calls see no dialog; GetTotalProgress then returns 0.
			m_DialogImport = null;
		}
	}

	// 导入进度条回调类
	class ContactTaskProgreessCallBack implements TaskProgressCallBack
	{
		@Override
		public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips)
		{
		}

		@Override
		public void SetBakType(Common.BAK_TYPE eType)
		{
		}

		@Override
		public void SetItemNameString(String strFileName)
		{
		}

		@Override
		public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips)
		{
		}

		/**
		 * Sets the bar's maximum, which setImportProgress shows as the denominator.
		 */
		@Override
		public void SetTotalProgress(final long lTotalPgr)
		{
			ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
			pargressBar.setMax((int) lTotalPgr);
		}

		@Override
		public long GetTotalProgress()
		{
			long l;
			if (m_DialogImport == null)
			{
				l = 0;
			}
			else
			{
				ProgressBar pargressBar = (ProgressBar) m_DialogImport.findViewById(R.id.progressbar);
				l = pargressBar.getMax();
			}
			return l;
		}

		@Override
		public void ForwardTotalProgress(long lForwardPgr)
		{
		}

		@Override
		public void SetCurrentProgress(final long lCurPgr)
		{
			// The progress value is delivered through sendNotify instead of touching the dialog
			// directly, and it is cast to int on the way.
			class NotifyImp extends ActCmn.Notify
			{
				@Override
				public void onNotify()
				{
					setImportProgress((int) lCurPgr);
				}
			}
			sendNotify(new NotifyImp());
		}

		/**
		 * Always reports 0; the current value is kept only by the progress bar.
		 */
		@Override
		public long GetCurrentProgress()
		{
			return 0;
		}

		@Override
		public void ForwardCurProgress(long lForwardPgr) {
		}

		@Override
		public void BeginTrans()
		{
		}

		@Override
		public void EndTrans()
		{
		}
	}

	//中断操作指针
	class ContactKeepWorkCallBack implements KeepWorkCallBack
	{
		public boolean bKeepWorking;

		/**
		 * Starts true; the import thread sets it to true again on each run.
		 */
		public ContactKeepWorkCallBack()
		{
			bKeepWorking = true;
		}

		@Override
		public boolean CheckNeedKeepWorking()
		{
			return bKeepWorking;
		}
	}

}
