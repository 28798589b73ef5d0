package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.animation.TypeEvaluator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Message.CLMGetUnpackedFileInfo;
import com.lorsalix.backuphelper.Common.SummaryInfo.BackupSimpleInfo;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;

public class BackupMainAct extends ActivityEx
{

	private static final int[]			CONTENT_TYPE_LIST;

	static class Point
	{
		private float x;
		private float y;
		public Point(float x, float y)
		{
			this.x = x;
			this.y = y;
		}
		public float getX(){return x;}
		public float getY(){return y;}
	}

	static class PointEvaluator implements TypeEvaluator
	{

		@Override
		public Object evaluate(float fraction, Object startValue, Object endValue)
		{
			Point startPoint = (Point)startValue;
			Point endPoint = (Point)endValue;
			// This is linear interpolation on each axis. For example, from (0,10) to (100,20) at
			// fraction 0.25 it gives (25,12.5).
			float x = startPoint.getX() + fraction * (endPoint.getX() - startPoint.getX());
			float y = startPoint.getY() + fraction * (endPoint.getY() - startPoint.getY());
			Point point = new Point(x, y);
			return point;
		}

	}

	static class BakData
	{
		int					nImageResource;
		Object				objDisplay;
		ArrayListEx			childs = new ArrayListEx();
	}

	static class DataChildContent extends DataChildCommon
	{
		int					nImageResource;
		int					nType;
		int					nTitleResource;
		boolean				bHasDetail;
		Common.SingleInfo	infoSrc;
		Common.SingleInfo	infoSelectSummary;
	}

	static class DataChildSnapshot extends DataChildCommon
	{
		Object object;		//BackupSimpleInfo 或者 CLMGetUnpackedFileInfo.Core2Ex
		String strName;
	}

	abstract static class Item
	{
		Item()
		{
		}

		public void setItemType(int nItemType)
		{
			m_itemType = nItemType;
		}

		public int getItemType()
		{
			return m_itemType;
		}

		abstract void setItemContent(BakData data);

		abstract public void setItemDataToShared(BakData data);

		abstract void setGridContent(BakData data);

		void hideItem(boolean bAn)
		{
			// Calling this on an item that is already GONE does nothing, so repeated calls do not
			// restart the animation.
			if (lay_item.getVisibility() != View.GONE)
			{
				if (!bAn)
				{
					lay_item.setVisibility(View.GONE);
				}
				else
				{
					// The row shrinks vertically to 10% over one second and is only set GONE when
					// the animation ends, so it stays visible while it collapses.
					Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.1f);
					scaleAnimation.setDuration(1000);

					scaleAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							lay_item.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					lay_item.startAnimation(scaleAnimation);
				}
			}
		}

		void displayItem(boolean bAn)
		{
			// Calling this on an item that is already VISIBLE does nothing, so no second grow
			// animation starts.
			if (lay_item.getVisibility() != View.VISIBLE)
			{
				if (!bAn)
				{
					lay_item.setVisibility(View.VISIBLE);
				}
				else
				{
					// 动画期间把高度临时设为宽度的布局参数，动画结束后再设置一次
					ViewGroup.LayoutParams pold = lay_item.getLayoutParams();
					final int nLayHeight = pold.width;
					final int height = pold.height;
					ViewGroup.LayoutParams p = lay_item.getLayoutParams();
					p.height = nLayHeight;
					lay_item.setLayoutParams(p);
					lay_item.setVisibility(View.VISIBLE);

					// The row grows vertically from 10% to full size over one second.
					Animation scaleAnimation = new ScaleAnimation(1.0f, 1.0f, 0.1f, 1.0f);
					scaleAnimation.setDuration(1000);

					scaleAnimation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							ViewGroup.LayoutParams p = lay_item.getLayoutParams();
							p.height = nLayHeight;
							lay_item.setLayoutParams(p);
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});

					lay_item.startAnimation(scaleAnimation);
				}
			}
		}

		public void hideChild()
		{
			gridViewContent.setVisibility(View.GONE);
		}

		public void displayChild()
		{
			gridViewContent.setVisibility(View.VISIBLE);
		}

		int								m_itemType;

		View							lay_group;
		LinearLayout					lay_item;
		AbsListView						gridViewContent;
		ImageView						image_header;
		TextView						text_name;
		ImageView						image_arrow;
	}


	class ItemSnapshot extends Item
	{
		void setGridContent(BakData data)
		{
            // The adapter kind follows m_itemType, so the item type must be set before this is
            // called.
            gridViewContent.setAdapter(GridAdapterEx.obtain(BackupMainAct.this,m_itemType,data.childs));
		}

		TextView						textFileInfo = null;

		void setItemContent(BakData data)
		{
			DataChildSnapshot dataChildSnapshot = (DataChildSnapshot) data.objDisplay;

			// With no snapshot data, the name, icon and info text are all cleared so the row shows
			// no leftover values.
			if (dataChildSnapshot == null)
			{
				text_name.setText("");
				image_header.setImageBitmap(null);
				textFileInfo.setText("");
			}
			else
			{
				// object holds either a Core2Ex or a BackupSimpleInfo; anything that is not a
				// Core2Ex is cast to BackupSimpleInfo.
				if (dataChildSnapshot.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
				{
					CLMGetUnpackedFileInfo.Core2Ex msgUnpackFileInfo = (CLMGetUnpackedFileInfo.Core2Ex) dataChildSnapshot.object;
					text_name.setText(R.string.unpack_file_title);

					// 这些类型只按有无计为一项，其余类型按文件数累加
					int nTotalCount = 0;
					// Index 0 is skipped. Types 1, 2, 3, 5 and 13 add at most one each, whatever
					// their file count; all other types add their full count. For example,
					// arr[1]=40, arr[4]=3 and the rest 0 gives 1 + 3 = 4.
					for (int n = 1; n < 16; n++)
					{
						if (n == 1 || n == 2 || n == 3 || n == 5 || n == 13)
							nTotalCount += (msgUnpackFileInfo.arrTypeFileCount[n] > 0 ? 1 : 0);
						else
							nTotalCount += msgUnpackFileInfo.arrTypeFileCount[n];
					}

					String strInfo = "(%s%s,%s)";
					strInfo = String.format(strInfo, String.valueOf(nTotalCount), getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(msgUnpackFileInfo.lFileTotalSize));

					textFileInfo.setText(strInfo);
				}
				else
				{
					BackupSimpleInfo si = (BackupSimpleInfo) dataChildSnapshot.object;
					// This takes the first 19 characters of the time string, so toString() must
					// return at least 19 characters or substring throws.
					text_name.setText(si.timeBackup.toString().substring(0, 19));

					int nFileCount;
					long lFileSize;
					// Snapshots with version code 2 or higher report the "in" count and size.
					// Older ones only have the modify count and size, so those stand in for them.
					if (si.nVersionCode >= 2)
					{
						nFileCount = si.nFileInCount;
						lFileSize = si.lFileInSize;
					}
					else
					{
						nFileCount = si.nFileCountModify;
						lFileSize = si.lFileSizeModify;
					}

					String strInfo = "(%s%s,%s)";
					strInfo = String.format(strInfo, String.valueOf(nFileCount), getResources().getString(R.string.combine_unit_files), Util.getSizeDisplayString(lFileSize));

					textFileInfo.setText(strInfo);
				}

				image_header.setImageResource(data.nImageResource);
			}
		}

		public void setItemDataToShared(BakData data)
		{
			// When nothing is displayed, the shared selection is left exactly as it was.
			if (data.objDisplay != null)
			{
				DataChildSnapshot dataChildSnapshot = (DataChildSnapshot) data.objDisplay;
				ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();

				if (dataChildSnapshot.object instanceof CLMGetUnpackedFileInfo.Core2Ex)
				{
					sd.setSelectUnpackedFileList(true);
					// An unpacked file list has no snapshot index, so -1 marks that no snapshot is
					// selected.
					sd.setBRSelectSnapshot(-1);
				}
				else
				{
					BackupSimpleInfo si = (BackupSimpleInfo) dataChildSnapshot.object;
					sd.setSelectUnpackedFileList(false);
					sd.setBRSelectSnapshot(si.nSnapshotIndex);
				}
			}
		}
	}

    abstract static class GridAdapterEx extends BaseAdapter
    {
        /**
         * Types outside 1 to 6 return null, and the caller passes that straight to setAdapter.
         */
        public static GridAdapterEx obtain(BackupMainAct act,int nType, ArrayListEx listData)
        {
            GridAdapterEx dapater = null;
            switch (nType)
            {
                case 1:       dapater = new TypeGridAdaper(act, listData);        break;
                case 2:       dapater = new MethodGridAdaper(act, listData);      break;
                case 3:       dapater = new MachineGridAdaper(act, listData);     break;
                case 4:       dapater = new SnapshotGridAdaper(act, listData);    break;
                case 5:       dapater = new DeviceCopyRoleGridAdaper(act, listData);   break;
                case 6:       dapater = new ContentGridAdaper(act, listData);     break;
            }
            return dapater;
        }

        public GridAdapterEx(BackupMainAct act,ArrayListEx listData)
        {
        }
    }

	static class ContentGridAdaper extends GridAdapterEx
	{
		ArrayListEx<DataChildContent> listEx;
        BackupMainAct act;

		public ContentGridAdaper(BackupMainAct act,ArrayListEx listData)
		{
            super(act,listData);
            this.listEx = listData;
            this.act = act;
		}

		@Override
		public int getCount()
		{
			// The count comes from CONTENT_TYPE_LIST, not from listEx, so listEx must hold an
			// entry at every index that the table names.
			return CONTENT_TYPE_LIST.length;
		}

		@Override
		public Object getItem(int position)
		{
			// position is first mapped through CONTENT_TYPE_LIST, and the result is used as the
			// index into listEx.
			return listEx.get(CONTENT_TYPE_LIST[position]);
		}

		@Override
		public long getItemId(int position)
		{
			return listEx.get(CONTENT_TYPE_LIST[position]).hashCode();
		}
    }
}
