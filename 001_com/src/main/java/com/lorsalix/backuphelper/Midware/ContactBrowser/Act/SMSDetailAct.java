/*
 * Shows one conversation's SMS messages as a chat-style list, using the message list taken from
 * the shared driver under this activity's class name. onCreate points the title bar's call and SMS
 * buttons at the first message's address, and initDisplayMode decides from the shared work state
 * whether selection controls appear. In select mode, the adapter's row and checkbox listeners keep
 * listInfosSelect in step and call notifyCheckBox to sync the select-all box. changeSelectMode
 * toggles the mode and clears the selection, and the back key leaves select mode instead of
 * closing. Sender photos are decoded once per address and cached in mapHeader.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistorySMSCommon.SmsInfo;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

import java.util.ArrayList;
import java.util.HashMap;

public class SMSDetailAct extends ActivityEx{

	Button	btn_edit;
	Button	btn_ok;
	UIWImagePBtn		m_btnCall;
	UIWImagePBtn		m_btnSMS;
	ListView m_listView;
	CheckBox m_checkbox;
	TextView m_textTitle;
    ViewGroup lay_bottom;
	SMSDetailAdapter			m_adapter;
	boolean					m_bIsSelectMode = false;		// true多选模式，false单选模式
	ArrayListEx<SmsInfo>		listAllInfos;
	/**
	 * Selected messages, shared by the adapter's listeners, the select-all checkbox and the ok
	 * button; changeSelectMode clears it on both transitions.
	 */
	ArrayListEx<SmsInfo>		listInfosSelect = new ArrayListEx<SmsInfo>();
	/**
	 * Photo cache keyed by strAddress; only successful decodes are stored, so a photo that fails
	 * to decode is tried again each time its row binds.
	 */
	HashMap<String, Bitmap> mapHeader = new HashMap<String, Bitmap>();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sms_detail);
		ShareDriver sd = ((AppMain) getApplication()).getLCC().GetShareDv();
		listAllInfos = (ArrayListEx<SmsInfo>) sd.popShareData(SMSDetailAct.class.getName());
		// A null result becomes an empty list, so later size checks and the select-all copy work
		// on a real list.
		if (listAllInfos == null) {
			listAllInfos = new ArrayListEx<SmsInfo>();
		}
		
		// TitleBar
		LayoutInflater m_inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_contact_detail_right, (ViewGroup)findViewById(R.id.root),false);
		ViewGroup customLayRight = (ViewGroup) findViewById(R.id.customLayRight);
		customLayRight.addView(lay_titlebar_right);
		m_textTitle = (TextView)findViewById(R.id.customcaptiontext);
		btn_edit = (Button)customLayRight.findViewById(R.id.btn_select);
		m_checkbox = (CheckBox)customLayRight.findViewById(R.id.checkbox_all);
		m_btnCall = (UIWImagePBtn)customLayRight.findViewById(R.id.btn_call);
		m_btnCall.setBorderColor(0xFFFFFF);
		m_btnCall.setHoldColor(0xFF10C020);
		m_btnCall.setWaterMarkColor(0x4010FF20);
		UIPBkgImage uipbi =(UIPBkgImage)(m_btnCall.getCtn().getPresentByName(UIPBkgImage.class.getName(),0));
		// Shrinks the button's background image to half scale; the SMS button gets the same
		// styling below.
		uipbi.setScale(0.5f);
		m_btnSMS = (UIWImagePBtn)customLayRight.findViewById(R.id.btn_sms);
		m_btnSMS.setBorderColor(0xFFFFFF);
		m_btnSMS.setHoldColor(0xFF10C020);
		m_btnSMS.setWaterMarkColor(0x4010FF20);
		uipbi =(UIPBkgImage)(m_btnSMS.getCtn().getPresentByName(UIPBkgImage.class.getName(),0));
		uipbi.setScale(0.5f);
		Bitmap bitmapCall = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_dial);
		// Recolors the dial icon to white before it is set on the button.
		bitmapCall = BitmapFactoryEx.createFillRGB(bitmapCall, Color.WHITE);
		m_btnCall.setBitmap(bitmapCall);
		Bitmap bitmapSMS = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_filter_sms);
		bitmapSMS = BitmapFactoryEx.createFillRGB(bitmapSMS, Color.WHITE);
		m_btnSMS.setBitmap(bitmapSMS);

		// Content
		btn_ok = (Button)findViewById(R.id.btn_ok);
		lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
		m_listView = (ListView)findViewById(R.id.list_detail);
		// Only a non-empty list gets an adapter and button listeners; the first message supplies
		// the address for dialing and texting and the name for the title.
		if (null != listAllInfos && listAllInfos.size() > 0) {
			final SmsInfo info = listAllInfos.get(0);
			m_adapter = new SMSDetailAdapter(this, listAllInfos);
			m_listView.setAdapter(m_adapter);
			m_btnCall.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					intent.setData(Uri.parse("tel:"+info.strAddress));
					startActivity(intent);
				}
			});
			m_btnSMS.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("smsto:"+info.strAddress));
					startActivity(intent);
				}
			});
			// Falls back to the raw address when the message carries no contact name.
			if (AlgoString.isEmpty(info.strName)) {
				m_textTitle.setText(info.strAddress);
			} else {
				m_textTitle.setText(info.strName);
			}
		}
		
		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!m_bIsSelectMode) {		// 单选模式
					changeSelectMode();
				}
			}
		});
		// Hidden at first; initDisplayMode at the end of onCreate shows it again for work states
		// outside the browse, backup, restore and copy group.
		btn_edit.setVisibility(View.GONE);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ok button only logs how many messages are selected.
				Log.e("202", listInfosSelect.size()+"");
			}
		});
		m_checkbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already flipped when onClick runs; checked selects every
				// message and unchecked clears all, then the redraw makes each row's checkbox read
				// the new selection.
				if (m_checkbox.isChecked()) {
					listInfosSelect.clear();
					listInfosSelect.addAll(listAllInfos);
				} else {
					listInfosSelect.clear();
				}
				m_adapter.notifyDataSetChanged();
			}
		});
		initDisplayMode();
	}

	public void initDisplayMode() {
		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
		// BROWSE, BACKUP, RESTORE and DEVICE_COPY hide every selection control whatever
		// m_bIsSelectMode holds; any other state follows the flag.
		switch (sd.getBRWorkState()) {
			case BROWSE:
			case BACKUP:
			case RESTORE:
			case DEVICE_COPY: {
				// 不带“编辑”、“多选”
				m_checkbox.setVisibility(View.GONE);
				lay_bottom.setVisibility(View.GONE);
				btn_edit.setVisibility(View.GONE);
			}
				break;
			default: {
				if (m_bIsSelectMode) {
					m_checkbox.setVisibility(View.VISIBLE);
					lay_bottom.setVisibility(View.VISIBLE);
					btn_edit.setVisibility(View.GONE);
				} else {
					m_checkbox.setVisibility(View.GONE);
					lay_bottom.setVisibility(View.GONE);
					btn_edit.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Both directions clear the selection. Entering also calls notifyCheckBox, which unchecks
	 * select-all because the selection is now empty. The adapter receives the new mode before the
	 * redraw, so rows rebind with the right listeners and checkbox visibility.
	 */
	public void changeSelectMode() {
		m_bIsSelectMode = !m_bIsSelectMode;

		if (m_bIsSelectMode) {
			m_checkbox.setVisibility(View.VISIBLE);
			lay_bottom.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.GONE);
			listInfosSelect.clear();
			notifyCheckBox();
		} else {
			m_checkbox.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
			listInfosSelect.clear();
		}

		((SMSDetailAdapter) m_listView.getAdapter()).setIsSelectMode(m_bIsSelectMode);
		((SMSDetailAdapter) m_listView.getAdapter()).notifyDataSetChanged();
	}

	public void notifyCheckBox() {
		if (!m_bIsSelectMode) {
			return;
		}
		// Select-all is checked only when every message is selected and there is at least one;
		// with 3 messages, 3 selected checks it, 2 selected unchecks it, and 0 of 0 stays
		// unchecked. Comparing sizes works because the listeners never add a message twice.
		if (listAllInfos.size() != listInfosSelect.size() || listInfosSelect.size() <= 0) {
			if (m_checkbox.isChecked()) {
				m_checkbox.setChecked(false);
			}
		} else {
			if (!m_checkbox.isChecked()) {
				m_checkbox.setChecked(true);
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// In select mode the back key is consumed and only leaves select mode.
		if (keyCode == KeyEvent.KEYCODE_BACK && m_bIsSelectMode) {
			changeSelectMode();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Uses two row layouts, picked by message type, and a date header that appears only where the
	 * day changes.
	 */
	private class SMSDetailAdapter extends BaseAdapter {
		private Context m_context;
		private LayoutInflater m_inflater;
		private ArrayList<SmsInfo> m_ListData;
        private boolean m_bAdapterIsSelectMode;
		private final int TYPE_COUNT = 2;
		private final int TYPE_LEFT = 0;
		private final int TYPE_RIGHT = 1;

		public SMSDetailAdapter(Context context, ArrayList<SmsInfo> list) {
			super();
			m_context = context;
			m_ListData = list;
			m_inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
        public void setIsSelectMode(boolean bIsSelectMode) {
            m_bAdapterIsSelectMode = bIsSelectMode;
        }

		@Override
		public int getItemViewType(int position) {
			// strType "1" picks the left layout; any other value picks the right one.
			return m_ListData.get(position).strType.equals("1") ? TYPE_LEFT : TYPE_RIGHT;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getCount() {
			return m_ListData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; getView reads m_ListData directly by
			// position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = null;
			final SmsInfo info = m_ListData.get(position);
			// Same test as getItemViewType; since the ListView recycles views only within a type,
			// a reused convertView always carries the holder class that matches this row.
			int nType = m_ListData.get(position).strType.equals("1")?TYPE_LEFT:TYPE_RIGHT;
			if (convertView == null) {
				switch (nType) {
				case TYPE_LEFT: {
					item = new ItemLeft();
					convertView = m_inflater.inflate(R.layout.adapter_smsdetail_left, parent,false);
					((ItemLeft)item).lay_root = (ViewGroup) convertView.findViewById(R.id.lay_root);
					((ItemLeft)item).lay_middle = (ViewGroup) convertView.findViewById(R.id.lay_middle);
					((ItemLeft)item).text_middleDate = (TextView) convertView.findViewById(R.id.text_date_middle);
					((ItemLeft)item).lay_info = (ViewGroup) convertView.findViewById(R.id.lay_info);
					((ItemLeft)item).image_header = (ImageView) convertView.findViewById(R.id.image_header);
					((ItemLeft)item).text_body = (TextView) convertView.findViewById(R.id.text_body);
					((ItemLeft)item).text_time = (TextView) convertView.findViewById(R.id.text_time);
					((ItemLeft)item).checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
					break;
				}
				case TYPE_RIGHT: {
					item = new ItemRight();
					convertView = m_inflater.inflate(R.layout.adapter_smsdetail_right, parent,false);
					((ItemRight)item).lay_root = (ViewGroup) convertView.findViewById(R.id.lay_root);
					((ItemRight)item).lay_middle = (ViewGroup) convertView.findViewById(R.id.lay_middle);
					((ItemRight)item).text_middleDate = (TextView) convertView.findViewById(R.id.text_date_middle);
					((ItemRight)item).lay_info = (ViewGroup) convertView.findViewById(R.id.lay_info);
					((ItemRight)item).image_header = (ImageView) convertView.findViewById(R.id.image_header);
					((ItemRight)item).text_body = (TextView) convertView.findViewById(R.id.text_body);
					((ItemRight)item).text_time = (TextView) convertView.findViewById(R.id.text_time);
					((ItemRight)item).checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
					break;
				}
				}
				// The holder travels in the view's tag so recycled rows skip the findViewById
				// lookups.
				convertView.setTag(item);
			} else {
				item = (Item) convertView.getTag();
			}
			boolean bDisplayDate = isDisplayTime(position);
			setItemContent(item, info, bDisplayDate, m_bAdapterIsSelectMode);
			return convertView;
		}
		
		/**
		 * The first row always shows a date header; a later row shows one only when the first part
		 * of GetDate differs from the previous row's. If rows 4 and 5 share that part, row 5 hides
		 * its header.
		 */
		public boolean isDisplayTime(int nPosition) {
			boolean result = true;
			if(nPosition != 0){
				SmsInfo infoLast = m_ListData.get(nPosition - 1);
				SmsInfo infoCurrent = m_ListData.get(nPosition);
				String[] arrDataLast = ContactCommon.GetDate(infoLast.strDate);
				String[] arrDataCurrent = ContactCommon.GetDate(infoCurrent.strDate);
				if(arrDataLast[0].equals(arrDataCurrent[0])){
					result = false;
				}
			}
			return result;
		}
		
		/**
		 * Returns false without touching the view when item or info is null; otherwise fills the
		 * row and returns true.
		 */
		public boolean setItemContent(final Item item, final SmsInfo info, boolean bDisplayDate, final boolean bIsSelectMode) {
			if (item == null || info == null) {
				return false;
			}
			String[] arrDate = ContactCommon.GetDate(info.strDate);
			if (bDisplayDate) { // 加载中间时间
				item.lay_middle.setVisibility(View.VISIBLE);
				item.text_middleDate.setText(arrDate[0]);
			} else {
				item.lay_middle.setVisibility(View.GONE);
			}
			item.text_body.setText(info.strBody);
			item.text_time.setText(arrDate[1]);
			// 加载checkbox和item点击
			item.lay_root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bIsSelectMode) {
						// A row tap flips the checkbox by hand from its current state and updates
						// the selection to match, checking contains so the list never holds
						// duplicates.
						if (item.checkbox_select.isChecked()) {
							if (listInfosSelect.contains(info)) {
								listInfosSelect.remove(info);
							}
							item.checkbox_select.setChecked(false);
						} else {
							if (!listInfosSelect.contains(info)) {
								listInfosSelect.add(info);
							}
							item.checkbox_select.setChecked(true);
						}
						notifyCheckBox();
					}
				}
			});
			if (!bIsSelectMode) {
				item.checkbox_select.setVisibility(View.GONE);
			} else {
				item.checkbox_select.setVisibility(View.VISIBLE);
				// A recycled checkbox may still show another message's state, so it is reset from
				// the selection list.
				boolean bIsSelect = listInfosSelect.contains(info);
				item.checkbox_select.setChecked(bIsSelect);
				item.checkbox_select.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The checkbox has already flipped by the time onClick runs, so its new
						// state decides whether to add or remove.
						if (item.checkbox_select.isChecked()) {
							if (!listInfosSelect.contains(info)) {
								listInfosSelect.add(info);
							}
						} else {
							if (listInfosSelect.contains(info)) {
								listInfosSelect.remove(info);
							}
						}
						notifyCheckBox();
					}
				});
			}

			// Only right-type rows (strType not "1") set a header image; left rows leave
			// image_header as it is.
			int nType = info.strType.equals("1") ? TYPE_LEFT : TYPE_RIGHT;
			switch (nType) {
			case TYPE_RIGHT: {
				Bitmap bitmap = getBitMap(info);
				if(bitmap!=null){
					item.image_header.setImageBitmap(bitmap);
				}else{
					// No photo bytes, or a failed decode, shows the default user icon.
					item.image_header.setImageResource(R.mipmap.icon_user_cricle);
				}
			}
			}
			return true;
		}
		
		private class Item {
			ViewGroup lay_root;
			ViewGroup lay_middle;
			TextView text_middleDate;
			ViewGroup lay_info;
			ImageView image_header;
			TextView text_body;
			TextView text_time;
			CheckBox checkbox_select;
		}
		
		private class ItemLeft extends Item{}
		private class ItemRight extends Item{}
		
	}
	
	/**
	 * Returns null when the message has no photo bytes. Otherwise it returns the cached bitmap for
	 * the address or decodes one in two passes. All messages from one address share the first
	 * photo decoded for it.
	 */
	public Bitmap getBitMap(SmsInfo info){
		if(info.btPhoto == null){
			return null;
		}
		Bitmap bitmap = mapHeader.get(info.strAddress);
		if(bitmap == null){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the first decode fills only the image size in options,
			// and getSampleSize turns that into a sample size aimed at 64 by 64.
			options.inJustDecodeBounds = true;
			BitmapFactoryEx.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, options);
			options.inSampleSize = Util.getSampleSize(options, 64 , 64);
			// Must be cleared before the second decode, or that decode would measure the image
			// again instead of returning a bitmap.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length, options);
			if(bitmap != null){
				mapHeader.put(info.strAddress, bitmap);
			}
		}
		return bitmap;
	}

}
