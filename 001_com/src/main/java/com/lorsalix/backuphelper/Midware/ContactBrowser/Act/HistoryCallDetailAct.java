/*
 * Shows the call history of one number. onCreate pops a list of call records from the shared
 * store, fills the header from the first record's name, number and photo, and shows every record
 * through CallDetailAdapter. The activity and the adapter share mapBitmap, a cache of decoded
 * bitmaps. Contact photos are keyed there by phone number, and call-state icons by the decimal
 * text of their resource id. The call and SMS buttons open the dialer or a messaging app for the
 * first record's number. A null or empty list ends the activity before any view is looked up.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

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
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryCallDetailAct extends ActivityEx
{
    /**
     * Records to show. Index 0 drives the header and both buttons, and the adapter reads this same
     * list object row by row.
     */
    ArrayListEx<HistoryCallCommon.HistoryCallInfo>  list_infos;
    CallDetailAdapter                               adapter;

    UIWImagePBtn                                    btnCall;
    UIWImagePBtn                                    btnSMS;
    ImageView                                       image_header;
    TextView                                        text_name;
    TextView                                        text_title;
    TextView                                        text_num;
    ListView                                        listView;

    /**
     * Filled on demand by getBitMap and setItemContent. A photo that fails to decode is not
     * stored, so it is decoded again on the next request.
     */
    HashMap<String, Bitmap>                         mapBitmap   = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_historycall_detail);
        ShareDriver sd = ((AppMain) getApplication()).getLCC().GetShareDv();
        // The shared data is taken with pop, keyed by this class name, so the list is removed on
        // read; a recreated activity gets null and, having no record to show, closes.
        list_infos = (ArrayListEx<HistoryCallCommon.HistoryCallInfo>) sd.popShareData( HistoryCallDetailAct.class.getName());
        // This guard is what makes every later get(0), including the ones inside the click
        // listeners, safe.
        if( list_infos == null || list_infos.isEmpty() ) {
            finish();
            return;
        }

        text_title = (TextView)findViewById(R.id.customcaptiontext);
        image_header = (ImageView)findViewById(R.id.image_header);
        listView = (ListView)findViewById(R.id.grid_detail);
        btnCall = (UIWImagePBtn)findViewById( R.id.btn_call );

        // Colours are ARGB: 0x00FFFFFF has alpha 0, so the border is transparent; the hold colour
        // is opaque green and the watermark is green at alpha 0x40.
        btnCall.setBorderColor( 0x00FFFFFF );
        btnCall.setHoldColor( 0xFF10C020 );
        btnCall.setWaterMarkColor( 0x4010FF20 );
        // The cast assumes the button's container holds a UIPBkgImage presenter under that class
        // name at index 0.
        UIPBkgImage pbkgCall = (UIPBkgImage) btnCall.getCtn().getPresentByName(UIPBkgImage.class.getName(), 0);
        pbkgCall.setScale( 0.5f );

        btnSMS = (UIWImagePBtn)findViewById( R.id.btn_sms );
        btnSMS.setBorderColor( 0x00FFFFFF );
        btnSMS.setHoldColor( 0xFF10C020 );
        btnSMS.setWaterMarkColor( 0x4010FF20 );
        UIPBkgImage pbkgSMS = (UIPBkgImage) btnSMS.getCtn().getPresentByName(UIPBkgImage.class.getName(), 0);
        pbkgSMS.setScale( 0.5f );

        text_name = (TextView)findViewById(R.id.text_name);
        text_num = (TextView)findViewById(R.id.text_num);

        text_title.setVisibility( View.GONE );

        HistoryCallCommon.HistoryCallInfo info = list_infos.get(0);
        // With a name, the name goes on top and the number below. Without one, the number takes
        // the name slot and text_num keeps whatever the layout gives it.
        if( info.strName != null ){
            text_name.setText( info.strName );
            text_num.setText( info.strNumber );
        }
        else{
            text_name.setText( info.strNumber );
        }

        // Falls back to the bundled user icon when the record has no photo bytes or the bytes do
        // not decode.
        Bitmap bitmapHeader = getBitMap( info );
        if( bitmapHeader != null ) {
            image_header.setImageBitmap(bitmapHeader);
        }
        else {
            bitmapHeader = BitmapFactoryEx.decodeResource( getResources(), R.mipmap.icon_user_cricle );
            image_header.setImageBitmap( bitmapHeader );
        }

        adapter = new CallDetailAdapter( this, list_infos );
        listView.setAdapter( adapter );

        Bitmap bitmapCall = BitmapFactoryEx.decodeResource( getResources(), R.mipmap.ic_dial );
        bitmapCall = BitmapFactoryEx.createFillRGB(bitmapCall, Color.WHITE);
        btnCall.setBitmap( bitmapCall );
        btnCall.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + list_infos.get(0).strNumber ));
                startActivity(intent);
            }
        });

        Bitmap bitmapSMS = BitmapFactoryEx.decodeResource( getResources(), R.mipmap.ic_filter_sms );
        bitmapSMS = BitmapFactoryEx.createFillRGB(bitmapSMS, Color.WHITE);
        btnSMS.setBitmap( bitmapSMS );
        btnSMS.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with the smsto: scheme opens a messaging app addressed to the
                // first record's number.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + list_infos.get(0).strNumber ));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns null when the record carries no photo bytes. Otherwise the bitmap is cached by
     * strNumber, so all records with the same number get the first bitmap decoded for it, even if
     * their bytes differ. A decode failure yields null and leaves the cache unchanged.
     */
    public Bitmap getBitMap( HistoryCallCommon.HistoryCallInfo info )
    {
        Bitmap bitmap = null;
        if(info.btPhoto == null){
            return null;
        } else{
            bitmap = mapBitmap.get(info.strNumber);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeByteArray(info.btPhoto, 0, info.btPhoto.length);
                if( bitmap != null )
                    mapBitmap.put(info.strNumber, bitmap);
            }
        }

        return bitmap;

    }


    /**
     * Feeds one row per call record to the ListView, reading the list handed in by the activity
     * and sharing its bitmap cache.
     */
    private class CallDetailAdapter extends BaseAdapter
    {
        private ArrayList<HistoryCallCommon.HistoryCallInfo> m_ListData;
        private LayoutInflater m_inflater;
        private Context m_context;

        public CallDetailAdapter(Context c, ArrayList<HistoryCallCommon.HistoryCallInfo> ListData)
        {
            m_context = c;
            m_ListData = ListData;
            m_inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return m_ListData.size();
        }

        /**
         * getItem returns null and getItemId returns 0 for every position, so the list relies on
         * getView alone for its content.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Holder pattern: a new row is inflated and its child views are found once and kept in an
         * Item tag. A recycled row reuses that tag, so findViewById runs only for new rows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Item item = null;
            if( convertView == null ) {
                convertView = m_inflater.inflate(R.layout.adapter_historycall_detail, parent, false );
                item = new Item();

                item.image_rHeader = ( ImageView )convertView.findViewById( R.id.image_rheader );
                item.text_Duration = (TextView)convertView.findViewById( R.id.text_duration );
                item.text_date = (TextView)convertView.findViewById( R.id.text_date );
                item.text_time = (TextView)convertView.findViewById( R.id.text_time );
                item.image_state = ( ImageView )convertView.findViewById( R.id.image_state );

                convertView.setTag( item );
            }
            else {
                item = ( Item ) convertView.getTag();
            }

            // Worked out per position from the previous record, so a recycled row still gets the
            // right date visibility for its new position.
            boolean bIsDispalyDate = isDisplayDate( position );
            HistoryCallCommon.HistoryCallInfo info = m_ListData.get( position );

            setItemContent( item, info, bIsDispalyDate );

            return convertView;
        }


        /**
         * Returns false and touches no view when the holder or the record is null; otherwise it
         * fills every field and returns true.
         */
        public boolean setItemContent( Item item, HistoryCallCommon.HistoryCallInfo info, boolean bIsDispalyDate )
        {
            boolean bResult = false;

            if( item != null && info != null ) {
                bResult = true;

                // GetDate's result is used here as date text at index 0 and time text at index 1.
                String[] arrDate = ContactCommon.GetDate(info.strDate);

                if(bIsDispalyDate) {
                    item.text_date.setVisibility( View.VISIBLE );

                    // A record dated today shows the localized "today" string instead of its date.
                    if( ContactCommon.IsToday( info.strDate ) ) {
                        item.text_date.setText( R.string.today );
                    }
                    else {
                        item.text_date.setText( arrDate[0] );
                    }
                }
                else {
                    //隐藏
                    item.text_date.setVisibility( View.GONE );
                }

                item.text_time.setText( arrDate[1] );
                // The duration text comes from ContactCommon.GetTimeStr, which gets lDuration and
                // the app resources.
                item.text_Duration.setText( ContactCommon.GetTimeStr( info.lDuration, m_context.getResources() ) );

                Bitmap bitmap = getBitMap( info );
                if( bitmap != null ) {
                    item.image_rHeader.setImageBitmap(bitmap);
                }

                // strType must be numeric text, or Integer.valueOf throws NumberFormatException.
                // It is compared with the CallLog.Calls types; for example "2" equals
                // OUTGOING_TYPE and picks the outgoing icon.
                int nState = Integer.valueOf(info.strType);
                Bitmap btDst = null;

                switch( nState ){
                    case CallLog.Calls.INCOMING_TYPE://呼入
                    {
                        // The resource id is turned into a string key so icons can live in the
                        // same String-keyed map as contact photos.
                        btDst = mapBitmap.get(R.mipmap.ic_call_incoming + "");
                        if(btDst == null){
                            btDst = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_incoming);
                            mapBitmap.put((R.mipmap.ic_call_incoming + ""), btDst);
                        }
                        break;
                    }
                    case CallLog.Calls.OUTGOING_TYPE://呼出
                    {
                        btDst = mapBitmap.get(R.mipmap.ic_call_outgoing + "");

                        if(btDst == null){
                            btDst = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_outgoing);
                            mapBitmap.put((R.mipmap.ic_call_outgoing + ""), btDst);
                        }
                        break;
                    }
                    case CallLog.Calls.MISSED_TYPE://未接
                    {
                        btDst = mapBitmap.get(R.mipmap.ic_call_missed + "");
                        if(btDst == null){
                            btDst = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_missed);
                            mapBitmap.put((R.mipmap.ic_call_missed + ""), btDst);
                        }
                        break;
                    }
                    // Any other type, such as rejected or voicemail, decodes the missed-call icon
                    // again each time and overwrites its cache entry.
                    default:
                    {
                        btDst = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_call_missed);
                        mapBitmap.put((R.mipmap.ic_call_missed + ""), btDst);
                    }
                }

                // Runs in every case, so a recycled row always gets the state icon of its current
                // record.
                item.image_state.setImageBitmap(btDst);
            }

            return bResult;
        }

        /**
         * Row 0 always shows its date. Any other row hides it when its date part equals that of
         * the row above. For example, two calls on the same day at positions 3 and 4 show the date
         * only on row 3. Grouping therefore holds only if same-day records sit next to each other
         * in the list.
         */
        public boolean isDisplayDate( int nPosition )
        {
            boolean bIsDisplay = true;

            if( nPosition != 0 ) {
                HistoryCallCommon.HistoryCallInfo infoLast = m_ListData.get(nPosition -1);
                HistoryCallCommon.HistoryCallInfo infoCurrent = m_ListData.get(nPosition);

                String[] arrDataLast = ContactCommon.GetDate(infoLast.strDate);
                String[] arrDataCurrent = ContactCommon.GetDate(infoCurrent.strDate);
                if( arrDataLast[0].equals( arrDataCurrent[0] ) == true )
                    bIsDisplay = false;
            }

            return bIsDisplay;
        }

        /**
         * View holder kept in each row's tag, so getView skips findViewById when a row is
         * recycled.
         */
        private class Item
        {
            ImageView image_rHeader;
            ImageView image_state;
            TextView text_time;
            TextView text_date;
            TextView text_Duration;
        }
    }

}
