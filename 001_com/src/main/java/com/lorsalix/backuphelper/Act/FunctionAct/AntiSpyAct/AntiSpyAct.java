/*
 * Shows a two-column grid of image buttons built from the ITEM_LIST string resources and
 * ITEM_IMAGE_LIST drawable resources, plus a circular settings button that opens SettingAct for a
 * result. Each cell stores its position in a Tag so its click handler can map back to the array
 * entry. With both arrays empty, getCount returns 0 and the grid has no cells.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.AntiSpyAct;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingAct;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;

public class AntiSpyAct extends ActivityEx {

    /**
     * Parallel arrays: cell i uses entry i of each, so ITEM_IMAGE_LIST needs at least as many
     * entries as ITEM_LIST or getView throws.
     */
    static int[] ITEM_LIST = {};
    static int[] ITEM_IMAGE_LIST = {};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sub_antispy);

        // 初始化GridView列表
        {
            GridView gv = (GridView) findViewById(R.id.gridview);
            gv.setNumColumns(2);
            gv.setAdapter(new GridViewAdapter());
        }

        Bitmap bmp = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting);
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn) findViewById(R.id.setting);
        btn.setBitmap(bmp);
        btn.setBitmapColor(0x80ffffff);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itt = new Intent(AntiSpyAct.this, SettingAct.class);
                // Opens settings with request code 0.
                startActivityForResult(itt, 0);
            }
        });
    }

    /**
     * Records a cell's grid position on its view so the click handler can find the array index.
     */
    private class Tag {
        public int nIndex;

        public Tag(int nIndex) {
            this.nIndex = nIndex;
        }
    }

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
            if (convertView == null) {
                convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn) convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEM_IMAGE_LIST[position]));
            // A fresh listener replaces the old one on every bind, so a recycled view never keeps
            // a listener from its previous position.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on the button's direct parent being the inflated cell root, which
                    // carries the Tag set below.
                    View vparent = (View) view.getParent();
                    Tag tag = (Tag) vparent.getTag();
                    int i = ITEM_LIST[tag.nIndex];
                }
            });

            Tag tag = new Tag(position);
            // The tag is reset on every bind, so a recycled view always carries its current
            // position.
            convertView.setTag(tag);

            return convertView;
        }


    }

}
