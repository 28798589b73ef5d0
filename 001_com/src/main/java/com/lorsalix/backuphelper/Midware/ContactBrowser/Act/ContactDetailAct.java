/*
 * Shows one contact's details. onCreate takes a ContactInfo handed over through the app's share
 * driver. It fills in the name, and it shows either the stored photo, decoded with a sample size
 * worked out for 64x64, or a default icon. It then attaches an inner adapter to the list. The
 * adapter flattens the contact's phones, emails and organizations once, in that order, into typed
 * rows. getView inflates one of three layouts per row type and caches the views it finds in a
 * holder kept as the row's tag. Phone rows get dial and SMS buttons that start system intents with
 * that row's number.
 */
package com.lorsalix.backuphelper.Midware.ContactBrowser.Act;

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
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.EmailInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.OrganizationInfo;
import com.lorsalix.backuphelper.CoreLogic.DataOperation.DataCommon.ContactCommon.ContactInfo.PhoneInfo;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

/**
 * 联系人详细信息
 * Activity
 */

public class ContactDetailAct extends ActivityEx {

    ContactInfo           m_info;           //联系人信息
    ImageView             image_header;     //联系人头像
    TextView              text_name;        //联系人名字
    ListView              m_listView;       //详细联系信息列表
    ContactDetailAdapter  m_adapter;        //列表适配器

    /**
     * Caption text view from the layout; onCreate only hides it and never sets its text.
     */
    TextView              text_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_detail);

        //联系人数据信息
        ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
        // The contact is taken from the share driver under this class name, and popShareData
        // removes it; a recreated activity gets null and, having no contact to show, closes.
        m_info = (ContactInfo) sd.popShareData(ContactDetailAct.class.getName());
        if (m_info == null) {
            finish();
            return;
        }

        text_title = (TextView) findViewById(R.id.customcaptiontext);
        image_header = (ImageView) findViewById(R.id.image_header);
        text_name = (TextView) findViewById(R.id.text_name);
        m_listView = (ListView) findViewById(R.id.list_detail);
        // The caption is hidden, so the contact is shown only through the name, header photo and
        // list below.
        text_title.setVisibility(View.GONE);

        //名字
        if ( !AlgoString.isEmpty(m_info.strDisplayName) )
        {
            // When the display name is empty, text_name keeps whatever text the layout gave it.
            text_name.setText( m_info.strDisplayName );
        }

        if (m_info.btPhoto != null)
        {
            // 第一次解析将inJustDecodeBounds设置为true，来获取图片大小
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode fills opts.outWidth and opts.outHeight without allocating
            // pixels, so the sample size can be computed before any real bitmap exists.
            opts.inJustDecodeBounds = true;
            // The return value is ignored; only the sizes this call writes into opts are used.
            BitmapFactoryEx.decodeByteArray(m_info.btPhoto, 0, m_info.btPhoto.length, opts);
            // 按64x64计算取样比例
            opts.inSampleSize = Util.getSampleSize(opts, 64, 64);
            // 这次再真正地生成一个有像素的，经过缩放了的bitmap
            opts.inJustDecodeBounds = false;
            // With inSampleSize n, BitmapFactory decodes every nth pixel per axis, so an
            // inSampleSize of 4 turns a 256x256 photo into 64x64. If the bytes cannot be decoded
            // the result is null and the header keeps its layout image.
            Bitmap photoBitmap = BitmapFactory.decodeByteArray(m_info.btPhoto, 0, m_info.btPhoto.length, opts);
            if ( photoBitmap != null ) {
                image_header.setImageBitmap(photoBitmap);
            }
        }
        else
        {
            //默认头像
            Bitmap bitmap = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.icon_user_cricle);
            image_header.setImageBitmap( bitmap );
        }

        // The adapter is built only after m_info is known to be non-null, since genData reads its
        // lists right away.
        m_adapter = new ContactDetailAdapter(ContactDetailAct.this,m_info);
        m_listView.setAdapter(m_adapter);
    }

    /**
     *
     *联系人详细信息适配器
     */
    class ContactDetailAdapter extends BaseAdapter
    {
        /**
         * ListView needs getItemViewType to return a value from 0 to getViewTypeCount()-1, so the
         * three TYPE_ values must stay 0, 1 and 2 while TYPE_COUNT stays 3.
         */
        private final int TYPE_COUNT = 3;
        private final int TYPE_PHONE = 0;
        private final int TYPE_EMAIL = 1;
        private final int TYPE_ORG   = 2;

        private Context                         m_context;
        private ContactInfo                     m_info;
        /**
         * Built once in the constructor, so later changes to the contact's lists do not show until
         * a new adapter is made.
         */
        private ArrayListEx<DataItem>           m_listInfo;
        private LayoutInflater                  m_inflate;

        //数据项,(电话，邮箱，单位等)
        private class DataItem
        {
            /**
             * nType picks both the layout and the class that obj is cast to in setItemContent:
             * PhoneInfo, EmailInfo or OrganizationInfo.
             */
            int          nType;
            Object       obj;
        }

        public ContactDetailAdapter(Context context,ContactInfo contactInfo)
        {
            m_context = context;
            m_info    = contactInfo;

            m_inflate         = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_listInfo        = genData( m_info ); //一次性全部得到
        }

        @Override
        public int getItemViewType(int position)
        {
            // ListView only passes in a recycled convertView whose type matches this value, which
            // makes the holder casts in setItemContent line up with the inflated layout.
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
            // Rows carry no item object or stable id; every position gives null here and 0 from
            // getItemId.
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
            Item     item     = null;
            DataItem dataItem = m_listInfo.get(position);
            int nType = dataItem.nType;
            // A view is inflated and its holder built only when nothing is recycled; otherwise the
            // holder stored in the tag is reused, so findViewById is not repeated.
            if ( convertView == null )
            {
                switch ( nType )
                {
                    case TYPE_PHONE:
                    {
                        convertView = m_inflate.inflate(R.layout.adapter_contactdetail_phone, parent, false);

                        ItemPhone listItem    = new ItemPhone();
                        listItem.image_dail   = (UIWImagePBtn) convertView.findViewById(R.id.image_dail);
                        listItem.image_sms    = (UIWImagePBtn) convertView.findViewById(R.id.btn_sms);
                        listItem.text_num     = (TextView)convertView.findViewById( R.id.text_num );
                        listItem.text_type    = (TextView)convertView.findViewById( R.id.text_type );
                        item  = listItem;
                        break;
                    }
                    case TYPE_EMAIL:
                    {
                        convertView = m_inflate.inflate(R.layout.adapter_contactdetail_email, parent, false);
                        ItemEmail listItem = new ItemEmail();
                        listItem.text_addr = (TextView)convertView.findViewById( R.id.text_addr );
                        item = listItem;
                        break;
                    }
                    case TYPE_ORG:
                    {
                        convertView = m_inflate.inflate(R.layout.adapter_contactdetail_ori, parent, false);
                        ItemOri listItem = new ItemOri();
                        listItem.text_commpany = (TextView)convertView.findViewById( R.id.text_company );
                        listItem.text_postion = (TextView)convertView.findViewById( R.id.text_position );
                        item = listItem;
                        break;
                    }
                    default:
                        break;
                }
                // Storing the holder as the tag lets a recycled view skip the view lookups on
                // later binds.
                convertView.setTag( item );
            }
            else
                item = (Item) convertView.getTag();

            // Content is bound on every call, because a recycled view still shows the row it last
            // held.
            setItemContent( m_context, dataItem, item );

            return convertView;
        }

        //设置不同类型的item显示
        public void setItemContent(Context context,DataItem data,Item item)
        {
            switch ( data.nType )
            {
                case TYPE_PHONE:
                {
                    final PhoneInfo phoneInfo = (PhoneInfo)data.obj;
                    // When the number is empty, none of the row's views or listeners are touched.
                    if ( !AlgoString.isEmpty( phoneInfo.strNumber ) )
                    {
                        ((ItemPhone)item).image_dail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call.
                                Intent dial = new Intent(Intent.ACTION_DIAL);
                                dial.setData(Uri.parse("tel:"+phoneInfo.strNumber));
                                startActivity(dial);
                            }
                        });
                        // The dial icon is decoded again from resources each time a phone row is
                        // bound.
                        Bitmap bitmapDail = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_dial);
                        ((ItemPhone)item).image_dail.setBitmap( bitmapDail );
                        ((ItemPhone)item).image_dail.setNormalColor( 0xFFFFFFFF );
                        ((ItemPhone)item).image_dail.setBorderColor( 0xFFFFFFFF );
                        // The button's background image presenter is looked up by its class name
                        // at index 0 and scaled to 0.65, which draws the icon smaller than the
                        // button.
                        UIPBkgImage pBkgImageDail = (UIPBkgImage) ((ItemPhone)item).image_dail.getCtn().getPresentByName( UIPBkgImage.class.getName(), 0 );
                        pBkgImageDail.setScale( 0.65f );

                        ((ItemPhone)item).image_sms.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ACTION_SENDTO with an smsto: URI opens a messaging app addressed
                                // to this number.
                                Intent sms = new Intent(Intent.ACTION_SENDTO);
                                sms.setData(Uri.parse("smsto:"+phoneInfo.strNumber));
                                startActivity(sms);
                            }
                        });
                        Bitmap bitmapSms = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_filter_sms);
                        ((ItemPhone)item).image_sms.setBitmap( bitmapSms );
                        ((ItemPhone)item).image_sms.setNormalColor( 0xFFFFFFFF );
                        ((ItemPhone)item).image_sms.setBorderColor( 0xFFFFFFFF );
                        // Same 0.65 scaling as the dial button, so the two buttons look alike.
                        UIPBkgImage pBkgImageSms = (UIPBkgImage) ((ItemPhone)item).image_sms.getCtn().getPresentByName( UIPBkgImage.class.getName(), 0 );
                        pBkgImageSms.setScale( 0.65f );

                        ((ItemPhone)item).text_num.setText( phoneInfo.strNumber );
                        // The shown label comes from ContactCommon, which is given the phone's
                        // type code and its custom label text.
                        String strLable = ContactCommon.GetPhoneTypeStr( context.getResources(), phoneInfo.nType, phoneInfo.strLable );
                        ((ItemPhone)item).text_type.setText( strLable );
                    }
                    break;
                }
                case TYPE_EMAIL:
                {
                    // An empty address leaves text_addr unchanged.
                    EmailInfo emailInfo = (EmailInfo)data.obj;
                    if ( !AlgoString.isEmpty( emailInfo.strEmail ) )
                    {
                        ((ItemEmail)item).text_addr.setText( emailInfo.strEmail );
                    }
                    break;
                }
                case TYPE_ORG:
                {
                    OrganizationInfo oriInfo = (OrganizationInfo)data.obj;
                    // Company name and position are checked and set on their own, so either one
                    // may be blank while the other is shown.
                    if ( !AlgoString.isEmpty( oriInfo.strName ) )
                    {
                        ((ItemOri)item).text_commpany.setText( oriInfo.strName );
                    }
                    if ( !AlgoString.isEmpty( oriInfo.strPosition ) )
                    {
                        ((ItemOri)item).text_postion.setText( oriInfo.strPosition );
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Rows are added in a fixed order: all phones, then all emails, then all organizations,
         * and null or empty lists add nothing. For example, two phones, no emails and one
         * organization give [PHONE, PHONE, ORG] at positions 0 to 2.
         */
        public ArrayListEx<DataItem> genData(ContactInfo info)
        {
            ArrayListEx<DataItem> listInfos  = new ArrayListEx<>();
            DataItem item;

            if ( info.listPhones != null && info.listPhones.size() > 0 )
            {
                for ( int i = 0; i < info.listPhones.size(); ++ i )
                {
                    item = new DataItem();
                    item.nType = TYPE_PHONE;
                    item.obj   = info.listPhones.get( i );
                    listInfos.add( item );
                }
            }
            if ( info.listEmails != null && info.listEmails.size() > 0 )
            {
                for ( int i = 0; i < info.listEmails.size(); ++ i )
                {
                    item = new DataItem();
                    item.nType = TYPE_EMAIL;
                    item.obj   = info.listEmails.get(i);
                    listInfos.add( item );
                }
            }
            if ( info.listOrgs != null && info.listOrgs.size() > 0 )
            {
                for ( int i = 0; i < info.listOrgs.size(); ++ i )
                {
                    item = new DataItem();
                    item.nType = TYPE_ORG;
                    item.obj   = info.listOrgs.get(i);
                    listInfos.add( item );
                }
            }

            return listInfos;
        }

        /**
         * An empty base type lets getView hold any of the three holders in one variable and one
         * tag; setItemContent casts it back based on the row's nType.
         */
        private class Item
        {
        }

        private class ItemPhone extends Item
        {
            UIWImagePBtn    image_dail;
            UIWImagePBtn    image_sms;
            TextView        text_num;
            TextView        text_type;
        }

        private class ItemOri extends Item
        {
            TextView        text_commpany;
            TextView        text_postion;
        }

        private class ItemEmail extends Item
        {
            TextView        text_addr;
        }
    }

}
