/*
 * Shows the call history of a single number. onCreate takes a list of HistoryCallInfo from the
 * launching intent's "data" extra or, failing that, from a temp file, and closes if neither yields
 * entries. The first entry supplies the header name, number and photo and the number used by the
 * dial and SMS buttons. The whole list feeds CallDetailAdapter, which draws one row per call.
 * Photos are decoded through getBitMapByHistoryCall and kept in mapHeader by number, a cache
 * shared by the header and the rows.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon.HistoryCallInfo;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

import java.util.ArrayList;
import java.util.HashMap;

public class CalllogDetailAct extends ActivityEx {
    /**
     * Decoded contact photos keyed by phone number. Only getBitMapByHistoryCall fills it and
     * nothing here clears it, so the bitmaps live as long as the activity.
     */
    HashMap<String, Bitmap> mapHeader = new HashMap<String, Bitmap>();

    //------------------------------ SubClass ------------------------------
    private class CallDetailAdapter extends BaseAdapter {
        private LayoutInflater m_inflater;
        private Context m_context;
        /**
         * The same list object onCreate holds in list_infos. Rows follow its order, and the date
         * labels assume calls from the same day sit next to each other.
         */
        private ArrayList<HistoryCallInfo> m_ListData;

        public CallDetailAdapter(Context context, ArrayList<HistoryCallInfo> lsHistoryCallLogInfo) {
            this.m_context = context;
            this.m_ListData = lsHistoryCallLogInfo;
            this.m_inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return m_ListData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Item item;
            // ListView hands back recycled rows. A new row inflates the layout and stores its
            // child views in an Item tag, and a recycled row reads them back, so the findViewById
            // lookups run once per row view.
            if (null == convertView) {
                convertView = m_inflater.inflate(R.layout.adapter_calllog_detail, parent, false);

                item = new Item();

                item.image_rHeader = (ImageView) convertView.findViewById(R.id.image_rheader);
                item.text_Duration = (TextView) convertView.findViewById(R.id.text_duration);
                item.text_date = (TextView) convertView.findViewById(R.id.text_date);
                item.text_time = (TextView) convertView.findViewById(R.id.text_time);
                item.image_state = (ImageView) convertView.findViewById(R.id.image_state);

                convertView.setTag(item);
            } else {
                item = (Item) convertView.getTag();
            }

            // The date label depends on the row above, not only on this entry, so it must be
            // worked out from the position.
            boolean bIsDispalyDate = isDisplayDate(position);

            HistoryCallInfo hlInfo = m_ListData.get(position);
            setItemContent(item, hlInfo, bIsDispalyDate);

            return convertView;
        }

        public boolean setItemContent(Item item, HistoryCallInfo hlInfo,
                                      boolean bIsDispalyDate) {
            if (null == item || null == hlInfo) {
                return false;
            }

            // getDate's result is read as [0] for the date part and [1] for the time part, here
            // and in isDisplayDate.
            String[] _datetime = ContactCommon.getDate(hlInfo.strDate);

            //Display Date
            if (bIsDispalyDate) {
                item.text_date.setVisibility(View.VISIBLE);

                if (ContactCommon.isToday(hlInfo.strDate)) {
                    item.text_date.setText(R.string.today);
                } else {
                    item.text_date.setText(_datetime[0]);
                }
            } else {
                // A recycled row may have shown a date for an earlier position, so the label must
                // be hidden explicitly and not just left alone.
                item.text_date.setVisibility(View.GONE);
            }

            //display time
            item.text_time.setText(_datetime[1]);

            //set duration string
            item.text_Duration.setText(ContactCommon.getTimeStr(hlInfo.lDuration, m_context.getResources()));

            //Set Header
            Bitmap bitPhoto = getBitMapByHistoryCall(hlInfo);
            if (bitPhoto != null) {
                item.image_rHeader.setImageBitmap(bitPhoto);
            }

            //set state image
            int nState = Integer.valueOf(hlInfo.strType);
            // strType holds the numeric call type as text. Integer.valueOf throws on text that is
            // not a number. For example, a value equal to CallLog.Calls.MISSED_TYPE shows the
            // missed icon, and any value other than the three listed falls back to the incoming
            // icon.
            switch (nState) {
                case CallLog.Calls.INCOMING_TYPE:
                    item.image_state.setImageResource(R.mipmap.ic_call_incoming);
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    item.image_state.setImageResource(R.mipmap.ic_call_outgoing);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    item.image_state.setImageResource(R.mipmap.ic_call_missed);
                    break;
                default:
                    item.image_state.setImageResource(R.mipmap.ic_call_incoming);
                    break;
            }

            return true;
        }

        /**
         * True for the first row and whenever the date part differs from the previous entry's. For
         * example, with entries 3 and 4 on the same day, row 4 returns false and hides its date,
         * while row 3 shows it only if entry 2 is from another day.
         */
        public boolean isDisplayDate(int nPosition) {
            if (nPosition == 0) {
                return true;
            }
            HistoryCallInfo InfoLast = m_ListData.get(nPosition - 1);
            HistoryCallInfo InfoCurrent = m_ListData.get(nPosition);

            String[] arrDataLast = ContactCommon.getDate(InfoLast.strDate);
            String[] arrDataCurrent = ContactCommon.getDate(InfoCurrent.strDate);

            return !(arrDataLast[0].equals(arrDataCurrent[0]));
        }

        /**
         * Cached child views of one row, kept as the row view's tag.
         */
        private class Item {
            ImageView image_rHeader;
            TextView text_Duration;
            TextView text_date;
            TextView text_time;
            ImageView image_state;
        }
    }

    //------------------------------ Member ------------------------------
    TextView text_title;
    ImageView image_header;
    TextView text_name;
    TextView text_num;

    ListView listView;
    UIWImagePBtn btnCall;
    UIWImagePBtn btnSMS;

    ArrayListEx<HistoryCallInfo> list_infos;
    CallDetailAdapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_calllog_detail);

        //get Data
        Intent intent = getIntent();
        // Unchecked cast: an extra of another serializable type fails here with
        // ClassCastException.
        list_infos = (ArrayListEx<HistoryCallInfo>) intent.getSerializableExtra("data");
        if (list_infos == null) {
            list_infos = new ArrayListEx<HistoryCallInfo>();
            // Only this fallback path checks for an empty list. A list passed in the extra must
            // already hold at least one entry, because get(0) below reads it. The return keeps the
            // rest of onCreate from running after finish.
            if (!HistoryCallCommon.readInfoFromTempFile(list_infos) || list_infos.isEmpty()) {
                finish();
                return;
            }
        }

        //get view
        text_title = (TextView) findViewById(R.id.customcaptiontext);
        image_header = (ImageView) findViewById(R.id.image_header);
        listView = (ListView) findViewById(R.id.grid_detail);
        btnCall = (UIWImagePBtn) findViewById(R.id.btn_call);
        btnCall.setBorderColor(0xFFFFFF);
        btnCall.setHoldColor(0xFF10C020);
        btnCall.setWaterMarkColor(0x4010FF20);

        // Fetches the first UIPBkgImage presenter (index 0) in the button's container by class
        // name and halves its scale, so the button's icon draws at half size. The SMS button gets
        // the same treatment below.
        UIPBkgImage pbkgCall = (UIPBkgImage) btnCall.getCtn().getPresentByName(UIPBkgImage.class.getName(),0);
        pbkgCall.setScale(0.5f);

        btnSMS = (UIWImagePBtn) findViewById(R.id.btn_sms);
        btnSMS.setBorderColor(0xFFFFFF);
        btnSMS.setHoldColor(0xFF10C020);
        btnSMS.setWaterMarkColor(0x4010FF20);

        UIPBkgImage pbkgSms = (UIPBkgImage) btnSMS.getCtn().getPresentByName(UIPBkgImage.class.getName(),0);
        pbkgSms.setScale(0.5f);

        text_name = (TextView) findViewById(R.id.text_name);
        text_num = (TextView) findViewById(R.id.text_num);

        //set Data;
        text_title.setVisibility(View.GONE);

        HistoryCallInfo info = list_infos.get(0);
        // With a name, the name goes on top and the number below it. Without a name, the number
        // takes the name line and text_num keeps its layout text.
        if (info.strName != null)
        {
            text_name.setText(info.strName);
            text_num.setText(info.strNumber);
        }else {
            text_name.setText(info.strNumber);
        }

        // Goes through the same cache as the rows, so the rows reuse this photo when it decodes.
        Bitmap bitmapHeader = getBitMapByHistoryCall(info);
        if (bitmapHeader != null)
        {
            image_header.setImageBitmap(bitmapHeader);
        }else {
            // When there is no usable photo, the contact icon filled with white stands in.
            Bitmap bitmapHeaderDefault = BitmapFactoryEx.decodeResource(getResources()
                    , R.mipmap.ic_filter_contact);
            bitmapHeaderDefault = BitmapFactoryEx.createFillRGB(bitmapHeaderDefault, Color.WHITE);
            image_header.setImageBitmap(bitmapHeaderDefault);
        }


        adapter = new CallDetailAdapter(this, list_infos);
        listView.setAdapter(adapter);

        Bitmap bitmapCall = BitmapFactoryEx.decodeResource(getResources()
                , R.mipmap.ic_filter_calllog);
        bitmapCall = BitmapFactoryEx.createFillRGB(bitmapCall, Color.WHITE);
        btnCall.setBitmap(bitmapCall);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Both buttons act on the first entry's number. ACTION_DIAL opens the dialer with
                // the number filled in and does not place the call, and ACTION_SENDTO with an
                // smsto: URI opens a messaging app addressed to it.
                intent.setData(Uri.parse("tel:" + list_infos.get(0).strNumber));
                startActivity(intent);
            }
        });

        //sms
        Bitmap bitmapSMS = BitmapFactoryEx.decodeResource(getResources()
                , R.mipmap.ic_filter_sms);
        bitmapSMS = BitmapFactoryEx.createFillRGB(bitmapSMS, Color.WHITE);
        btnSMS.setBitmap(bitmapSMS);
        btnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + list_infos.get(0).strNumber));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns null when the entry has no photo bytes or the bytes fail to decode. Entries without
     * bytes never read the cache, even when another entry with the same number already has a
     * cached photo.
     */
    public Bitmap getBitMapByHistoryCall(HistoryCallInfo historyCallInfo) {
        Bitmap bitPhoto = null;
        if (historyCallInfo.btPhoto != null) {
            // decoded photos are cached per phone number
            bitPhoto = mapHeader.get(historyCallInfo.strNumber);
            // A failed decode is not cached, so the same bytes are decoded again on every later
            // call for that number.
            if (bitPhoto == null) {
                bitPhoto = BitmapFactory.decodeByteArray(historyCallInfo.btPhoto, 0, historyCallInfo.btPhoto.length);
                if (bitPhoto != null) {
                    mapHeader.put(historyCallInfo.strNumber, bitPhoto);
                }
            }
        }

        return bitPhoto;
    }
}
