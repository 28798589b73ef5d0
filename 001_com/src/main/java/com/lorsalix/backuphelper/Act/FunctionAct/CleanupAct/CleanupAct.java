/*
 * Shows a two-column grid whose cells come from two parallel arrays, ITEM_LIST of string resource
 * ids and ITEM_IMAGE_LIST of image resource ids, plus a round settings button that opens
 * SettingAct. GridViewAdapter inflates or reuses a cell for each position. It stores the position
 * in a Tag on the cell so the click handler can map back to the item. Both arrays are empty as
 * written, so getCount returns zero and the grid shows no cells.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.CleanupAct;

import android.content.Context;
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

public class CleanupAct extends ActivityEx
{
    /**
     * Index i here must line up with index i of ITEM_IMAGE_LIST, and both arrays need the same
     * length, because getView reads both at the same position.
     */
    static int[] ITEM_LIST = new int[]
    {

    };

    static int[] ITEM_IMAGE_LIST = new int[]
    {

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sub_cleanup);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());

                Bitmap bmp = BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_setting);
                UIWCircleImagePBtn btn = (UIWCircleImagePBtn)findViewById(R.id.setting);
                btn.setBitmap(bmp);
                // The high byte 0x80 is alpha 128 of 255, which gives about half-transparent
                // white.
                btn.setBitmapColor(0x80FFFFFF);
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent itt = new Intent(CleanupAct.this, SettingAct.class);
                        // Request code 0 identifies this launch when a result comes back.
                        startActivityForResult(itt, 0);
                    }
                });
    }

    class GridViewAdapter extends BaseAdapter
    {
        public int getCount()
        {
            return ITEM_LIST.length;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            btn.setText(getResources().getString(ITEM_LIST[position]));
            btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), ITEM_IMAGE_LIST[position]));

            btn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The tag is read from the button's parent, so this relies on the button
                    // sitting directly inside the inflated cell root that receives setTag below.
                    View vparent = (View)v.getParent();
                    Tag tag = (Tag)vparent.getTag();
                    int resID = ITEM_LIST[tag.nIndex];
                }
            });

            // A fresh Tag is set on every call, so a recycled cell always carries its current
            // position rather than the one it was first built for.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    private class Tag
    {
        public int nIndex;

        public Tag(int nIndex)
        {
            this.nIndex = nIndex;
        }
    }
}
