/*
 * Shows a two-column grid of image buttons, one per entry in ITEM_LIST, plus a round settings
 * button that opens SettingAct. GridViewAdapter builds each cell from the string and image
 * resources at the same index in ITEM_LIST and ITEM_IMAGE_LIST. It tags the cell with its position
 * so a click can recover that position.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.GPRSManageAct;

import android.app.Service;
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

public class GPRSManageAct extends ActivityEx {

	/**
	 * String resource ids for the cell captions. Its length sets the number of grid cells, so
	 * ITEM_IMAGE_LIST must hold at least as many entries, because getView indexes both arrays with
	 * the same position.
	 */
	static int ITEM_LIST[] = {

	};

	static int ITEM_IMAGE_LIST[] = {

	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sub_gprsmanage);

        GridView gv = (GridView)findViewById(R.id.gridview);
        gv.setNumColumns(2);
        gv.setAdapter(new GridViewAdapter());

		{
            Bitmap bmp = BitmapFactoryEx.decodeResource(this.getResources(), R.mipmap.ic_setting);
            UIWCircleImagePBtn btn = (UIWCircleImagePBtn)(this.findViewById(R.id.setting));
            btn.setBitmap(bmp);
			btn.setBitmapColor(0x80FFFFFF);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent itt = new Intent(GPRSManageAct.this, SettingAct.class);
					startActivityForResult(itt, 0);
				}
			});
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
			// A recycled cell is reused when the grid passes one, and only a fresh cell is
			// inflated. Text, image, listener and tag are set again on every call, so a reused
			// cell shows the new position's data.
			if (convertView == null) {
				LayoutInflater	layoutInflater	= (LayoutInflater)getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.widget_main_button, parent, false);
			}

			UIWImagePBtn btn = (UIWImagePBtn)(convertView.findViewById(R.id.button));
			btn.setText(GPRSManageAct.this.getResources().getString(ITEM_LIST[position]));
			btn.setBitmap( BitmapFactoryEx.decodeResource(GPRSManageAct.this.getResources(), ITEM_IMAGE_LIST[position]) );
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks up the position through the button's parent, which is expected to be
					// the cell view tagged below.
					View vparent = (View)v.getParent();
					Tag tag = (Tag)vparent.getTag();
					int i = ITEM_LIST[tag.nIndex];
				}
			});

			Tag tag = new Tag(position);
			convertView.setTag(tag);

			return convertView;
		}

	}

	/**
	 * Holds a cell's grid position so click handlers can map back to ITEM_LIST.
	 */
	private class Tag {
		public Tag(int nIndex) {
			this.nIndex = nIndex;
		}
		public int		nIndex;
	}

}
