/*
 * Shows a two-column grid of image buttons and a round settings button that opens SettingAct. The
 * cells come from two parallel static arrays of resource ids: GridViewAdapter sizes the grid from
 * ITEM_LIST and fills each cell's button from both arrays. Each cell stores its position in a Tag,
 * so a click can be mapped back to its ITEM_LIST entry. The arrays are static, so every adapter
 * instance reads the same entries.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BatteryManageAct;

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

public class BatteryManageAct extends ActivityEx
{
    /**
     * String resource ids for the cell labels; getCount returns this array's length, so the grid
     * has exactly one cell per entry.
     */
    static int[] ITEM_LIST = new int[]{

    };

    /**
     * Image resource ids parallel to ITEM_LIST: entry i pictures cell i, so it needs at least as
     * many entries as ITEM_LIST or getView throws ArrayIndexOutOfBoundsException.
     */
    static int[] ITEM_IMAGE_LIST = new int[]{

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sub_batterymanage);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());

        Bitmap bmp = BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_setting);
        UIWCircleImagePBtn btn = (UIWCircleImagePBtn)this.findViewById(R.id.setting);
        btn.setBitmap(bmp);
        btn.setBitmapColor(0x80FFFFFF);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent itt = new Intent(BatteryManageAct.this, SettingAct.class);
                BatteryManageAct.this.startActivityForResult(itt,0);
            }
        });
    }

    class GridViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {
            return ITEM_LIST.length;
        }

        @Override
        public Object getItem(int position) {
            // Cells have no model object, so the position serves as both item and id.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflation happens only for new cells. A recycled convertView already has the layout
            // but still shows its previous position, which is why the button is refilled below in
            // both cases.
            if( convertView == null )
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                );

                // attachToRoot is false because the GridView adds the returned view itself;
                // passing parent still lets the layout params resolve against it.
                convertView = inflater.inflate(R.layout.widget_main_button, parent, false);
            }

            UIWImagePBtn btn = (UIWImagePBtn)convertView.findViewById(R.id.button);
            btn.setText( BatteryManageAct.this.getResources().getString(ITEM_LIST[position]) );
            // The bitmap is decoded on every call, recycled cells included.
            btn.setBitmap( BitmapFactoryEx.decodeResource(BatteryManageAct.this.getResources(), ITEM_IMAGE_LIST[position]) );
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The index comes from the Tag on the button's parent, so the button must sit
                    // directly inside the cell view that carries the Tag set below.
                    View vparent = (View)v.getParent();
                    Tag tag = (Tag)(vparent.getTag());
                    int nItem = ITEM_LIST[tag.nIndex];
                }
            });

            // A fresh Tag is set on every call, so a recycled cell reports its current position
            // and not the one it was first built for.
            Tag tag = new Tag(position);
            convertView.setTag(tag);

            return convertView;
        }
    }

    /**
     * Carries a cell's position so click handlers can index ITEM_LIST.
     */
    private class Tag
    {
        public Tag(int nIdx)
        {
            nIndex = nIdx;
        }

        public int nIndex;
    }
}
