/*
 * Shows one contact's details: a header with name and photo, and a list of phone numbers, email
 * addresses and organizations. onCreate reads a serialized ContactInfo from the launching intent,
 * fills the header and attaches a ContactDetailAdapter. The adapter's genData flattens the
 * contact's three lists into typed DataItem rows once, at construction. getView inflates one
 * layout per row type and caches its views in a holder stored as the view tag. setItemContent then
 * fills the row and, for phone rows, wires buttons that open the dialer or the messaging app.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

public class ContactDetailAct extends ActivityEx
{
    /**
     * Built in onCreate from m_info; it owns the flattened row list shown by m_listView.
     */
    ContactDetailAdapter        m_adapter;
    ContactCommon.ContactInfo   m_info;
    ListView                    m_listView;

    TextView                    text_title;
    ImageView                   image_header;
    TextView                    text_name;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_contact_detail);

        // m_info is used below without a null check, so the starting intent must carry a
        // ContactInfo under the key "data".
        m_info      = (ContactCommon.ContactInfo) getIntent().getSerializableExtra("data");
        text_title  = (TextView) findViewById(R.id.customcaptiontext);
        image_header = (ImageView) findViewById(R.id.image_header);
        text_name   = (TextView) findViewById(R.id.text_name);
        m_listView  = (ListView)findViewById(R.id.list_detail);

        text_title.setVisibility(View.GONE);
        // If the display name is empty, the name view keeps whatever text the layout gives it.
        if(!AlgoString.isEmpty(m_info.strDisplayName))
        {
            text_name.setText(m_info.strDisplayName);
        }

        // The default icon is used only when there are no photo bytes; if the bytes are present
        // but fail to decode, the header image is left as the layout set it.
        if(m_info.btPhoto != null)
        {
            Bitmap bmp = BitmapFactory.decodeByteArray(m_info.btPhoto,0,m_info.btPhoto.length);
            if( null!=bmp )
            {
                image_header.setImageBitmap(bmp);
            }
        }
        else
        {
            Bitmap btDefault = BitmapFactoryEx.decodeResource( getResources(), R.mipmap.ic_filter_contact );
            // createFillRGB is passed opaque white (ARGB 0xFFFFFFFF), and its result replaces the
            // decoded icon before it is shown.
            btDefault = BitmapFactoryEx.createFillRGB(btDefault, 0xFFFFFFFF);
            image_header.setImageBitmap(btDefault);
        }

        m_adapter = new ContactDetailAdapter(this,m_info);
        m_listView.setAdapter(m_adapter);
    }

    /**
     * Presents the contact's phones, emails and organizations as one list with three row layouts,
     * using recycled views.
     */
    class ContactDetailAdapter extends BaseAdapter
    {

        private ArrayListEx<DataItem> m_listInfo;
        private Context m_context;
        private LayoutInflater m_inflate;
        private ContactCommon.ContactInfo m_info;

        /**
         * getViewTypeCount returns TYPE_COUNT, and every nType from getItemViewType must lie in
         * 0..TYPE_COUNT-1, which the three constants below satisfy.
         */
        private final int TYPE_COUNT    = 3;
        private final int TYPE_PHONE    = 0;
        private final int TYPE_EMAIL    = 1;
        private final int TYPE_ORG      = 2;

        public ContactDetailAdapter(Context context,ContactCommon.ContactInfo info)
        {
            m_context = context;
            m_info = info;
            m_inflate = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are generated once here, so changes made to info afterwards are not shown
            // unless a new adapter is created.
            m_listInfo = genData(m_info);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Reporting the type per row makes ListView hand back only convertViews inflated for
            // the same type, which keeps the holder cast in getView valid.
            return m_listInfo.get(position).nType;
        }

        @Override
        public int getViewTypeCount()
        {
            return TYPE_COUNT;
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
            Item item=null;
            DataItem dataItem = m_listInfo.get(position);
            int nType = dataItem.nType;

            // A new view is inflated only when ListView has nothing to recycle; its child views
            // are looked up once and kept in a type-specific holder.
            if(convertView==null)
            {
                switch(nType)
                {
                case TYPE_PHONE:
                    convertView = m_inflate.inflate(R.layout.adapter_contactdetail_phone,parent,false);
                    item = new ItemPhone();
                    ((ItemPhone) item).image_dail    = (UIWImagePBtn)convertView.findViewById(R.id.image_dail);
                    ((ItemPhone)item).image_sms     = (UIWImagePBtn)convertView.findViewById(R.id.btn_sms);
                    ((ItemPhone)item).text_num      = (TextView)convertView.findViewById(R.id.text_num);
                    ((ItemPhone)item).text_type     = (TextView)convertView.findViewById(R.id.text_type);
                    break;

                case TYPE_EMAIL:
                    convertView = m_inflate.inflate(R.layout.adapter_contactdetail_email,parent,false);
                    item = new ItemEmail();
                    ((ItemEmail) item).text_addr = (TextView)convertView.findViewById(R.id.text_addr);
                    break;

                case TYPE_ORG:
                    convertView = m_inflate.inflate(R.layout.adapter_contactdetail_ori,parent,false);
                    item = new ItemOri();
                    ((ItemOri)item).text_commpany = (TextView)convertView.findViewById(R.id.text_company);
                    ((ItemOri)item).text_postion = (TextView)convertView.findViewById(R.id.text_position);
                    break;

                }

                // Storing the holder in the tag lets recycled rows skip findViewById.
                convertView.setTag(item);
            }
            else
            {
                item = (Item)convertView.getTag();
            }

            // Binding runs for both fresh and recycled views, so every row is refilled from its
            // own DataItem.
            setItemContent(m_context,dataItem,item);

            return convertView;
        }

        public void setItemContent(Context context,DataItem data,Item item)
        {

            switch (data.nType)
            {
                case TYPE_PHONE:
                {
                    final ContactCommon.ContactInfo.PhoneInfo phoneInfo = (ContactCommon.ContactInfo.PhoneInfo)data.obj;
                    // Phone rows with an empty number get no listeners, icons or text from this
                    // call.
                    if(!AlgoString.isEmpty(phoneInfo.strNumber))
                    {
                        ((ItemPhone)item).image_dail.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    // ACTION_DIAL with a "tel:" URI opens the dialer with the
                                    // number filled in; it does not place the call.
                                    intent.setData(Uri.parse("tel:" + phoneInfo.strNumber));
                                    startActivity(intent);
                                }
                            });
                        ((ItemPhone)item).image_dail.setBitmap(BitmapFactoryEx.decodeResource( ContactDetailAct.this.getResources(), R.mipmap.ic_filter_calllog ));
                        // Finds the first UIPBkgImage presenter in the button's container and sets
                        // its scale to 0.75; the cast assumes the container has one.
                        UIPBkgImage pimage = (UIPBkgImage)((ItemPhone)item).image_dail.getCtn().getPresentByName(UIPBkgImage.class.getName(), 0) ;
                        pimage.setScale(0.75f);
                        ((ItemPhone)item).image_sms.setOnClickListener(
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    // ACTION_SENDTO with an "smsto:" URI opens a messaging app
                                    // addressed to this number.
                                    intent.setData(Uri.parse("smsto:"+phoneInfo.strNumber));
                                    ContactDetailAct.this.startActivity(intent);
                                }

                            }
                        );
                        ((ItemPhone)item).image_sms.setBitmap(BitmapFactoryEx.decodeResource( ContactDetailAct.this.getResources(), R.mipmap.ic_filter_sms ));
                        UIPBkgImage pimage1 = (UIPBkgImage)((ItemPhone)item).image_sms.getCtn().getPresentByName(UIPBkgImage.class.getName(), 0) ;
                        pimage1.setScale(0.75f);

                        ((ItemPhone)item).text_num.setText(phoneInfo.strNumber);
                        // The shown label comes from the phone type code together with the custom
                        // label, and is resolved by ContactCommon using the app's resources.
                        String strLable = ContactCommon.getPhoneTypeStr(context.getResources(), phoneInfo.nType, phoneInfo.strLable);
                        ((ItemPhone)item).text_type.setText(strLable);
                    }
                    break;
                }

                case TYPE_EMAIL:
                {
                    ContactCommon.ContactInfo.EmailInfo emailInfo = (ContactCommon.ContactInfo.EmailInfo) data.obj;
                    // Only a non-empty address is written into the row.
                    if(!AlgoString.isEmpty(emailInfo.strEmail))
                        ((ItemEmail)item).text_addr.setText(emailInfo.strEmail);
                    break;
                }

                case TYPE_ORG:
                {
                    // Company and position are checked one at a time, so a row can show one
                    // without the other.
                    ContactCommon.ContactInfo.OrganizationInfo oriInfo = (ContactCommon.ContactInfo.OrganizationInfo)data.obj;
                    if(!AlgoString.isEmpty(oriInfo.strName))
                        ((ItemOri)item).text_commpany.setText(oriInfo.strName);

                    if(!AlgoString.isEmpty(oriInfo.strPosition))
                        ((ItemOri)item).text_postion.setText(oriInfo.strPosition);
                    break;
                }
            }

         }

        /**
         * Rows are ordered with all phones first, then emails, then organizations, and each list
         * keeps its own order. For example, 2 phones, 1 email and 1 org give positions 0–1 phone,
         * 2 email and 3 org. Null or empty lists add no rows.
         */
        public ArrayListEx<DataItem> genData(ContactCommon.ContactInfo info)
        {
            ArrayListEx<DataItem> listInfos = new ArrayListEx<DataItem>();

            if(info.listPhones != null && info.listPhones.size()>0)
            {
                for(int i=0;i<info.listPhones.size();i++)
                {
                    DataItem data = new DataItem();
                    data.nType = TYPE_PHONE;
                    data.obj = info.listPhones.get(i);
                    listInfos.add(data);
                }
            }

            if(info.listEmails != null && info.listEmails.size()>0)
            {
                for(int i=0;i<info.listEmails.size();i++)
                {
                    DataItem data = new DataItem();
                    data.nType = TYPE_EMAIL;
                    data.obj = info.listEmails.get(i);
                    listInfos.add(data);
                }
            }

            if(info.listOrgs != null && info.listOrgs.size()>0)
            {
                for(int i=0;i<info.listOrgs.size();i++)
                {
                    DataItem data = new DataItem();
                    data.nType = TYPE_ORG;
                    data.obj = info.listOrgs.get(i);
                    listInfos.add(data);
                }
            }

            return  listInfos;
        }

        /**
         * Pairs a row type with its source object; obj must be the info class that matches nType,
         * because setItemContent casts it by type.
         */
        private class DataItem
        {
            int     nType;
            Object  obj;
        }

        /**
         * Empty common base, so that one tag and one local variable can hold any of the three
         * holder kinds.
         */
        private class Item
        {
        }

        /**
         * Holds the dial and SMS buttons and the number and label views of a phone row.
         */
        private class ItemPhone extends Item
        {

            UIWImagePBtn image_dail;
            UIWImagePBtn image_sms;
            TextView    text_num;
            TextView    text_type;

        }

        private class ItemEmail extends Item
        {
            TextView text_addr;
        }

        /**
         * Holds the company and position views of an organization row.
         */
        private class ItemOri extends Item
        {
            TextView text_commpany;
            TextView text_postion;
        }
    }
}
