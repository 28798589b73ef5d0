/*
 * Shows the audio or video items of the AVLoader carried in the "AVBrowserDesc" intent extra as a
 * grid of thumbnails that the user can tick. Each row bind queues a thumbnail task on one of
 * several LoadThumbThread workers, and each worker posts its cropped bitmap back to MyHandler on
 * the main thread. MyHandler compares timestamps so that a result reaches only a row that has not
 * been rebound since. Workers start in onStart and are stopped and joined in onStop, on back, on
 * item click and before transfers open. The OK button either hands the selected positions over
 * through ShareDriver and finishes, or, in BROWSE state, adds downloads on a background thread and
 * reports the outcome through HandlerEx.
 */
package com.lorsalix.backuphelper.Midware.AVBrowser.Act;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Act.SettingAct.SettingTransferAct;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Driver.ShareDriver.ShareDriver;
import com.lorsalix.backuphelper.Driver.StatDriver.StatDriver;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AV.AVThumbDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.AVBrowserDesc;
import com.lorsalix.backuphelper.Midware.AVBrowser.Common.AVUtil;
import com.lorsalix.backuphelper.Midware.AVBrowser.Impl.AVUICallBackImpl;
import com.lorsalix.backuphelper.Midware.AVBrowser.Loader.AVLoader;
import com.lorsalix.backuphelper.Midware.AVBrowser.Stream.AVStream;
import com.lorsalix.backuphelper.Midware.AVBrowser.UICallBack.AVUICallBack;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Layout.UIWRLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AVListAct extends ActivityEx
{
	/**
	 * One worker per slot, or null while stopped; getView queues tasks only while this is non-null
	 * and non-empty.
	 */
	private LoadThumbThread[]       m_thdLoadThumb;
	private MyHandler               m_h                             = new MyHandler(this);
	boolean                         m_bIsSelectMode                 = false;

	/**
	 * Grid positions the user has ticked, with no duplicates; row checkboxes, checkbox_all and the
	 * OK button all work on this list.
	 */
	private ArrayListEx<Integer>    listSelectInfos                 = new ArrayListEx<Integer>();
	private AVUICallBackImpl        avuiCallBackImpl                = new AVUICallBackImpl();
	Handler                         mHandler                        = new HandlerEx(this);
	/**
	 * True only while the grid may launch the browse screen; an item click clears it so a second
	 * tap cannot start a second activity.
	 */
	private boolean                 m_bIsVisiable                   = false;
	/**
	 * Serializes item clicks so the visibility check and the launch happen as one step.
	 */
	private ReentrantLock           m_lock                          = new ReentrantLock();

	/**
	 * Pending tasks of one worker, guarded by lr because getView adds tasks on the main thread
	 * while the worker removes them.
	 */
	private class LoadThumbContext
	{
		ArrayList<LoadThumbTask>    tasks   = new ArrayList<LoadThumbTask>();
		Lock lr   = new ReentrantLock();
	}

	private class LoadThumbTask
	{
		public int                  nIndex;
		public View                 v;
		/**
		 * System.nanoTime at enqueue, compared against the row's Tag to discard stale results.
		 */
		public long                 lUpdateTime;
	}

	private class LoadThumbResult
	{
		Bitmap bmp;
		LoadThumbTask t;
	}

	/**
	 * Per-row state set on each bind: the position shown and the nanoTime of that bind.
	 */
	class Tag
	{
		public int                  nIndex;
		public long                 lLastUpdateTime;
	}

	/**
	 * Walks up from v through its parents to the first view that has a tag, so a click on a child
	 * still finds the row Tag; returns null if no view in the chain has a tag.
	 */
	public Tag getViewTag(View v)
	{
		Object tagobj = null;
		View vtemp = v;
		while (vtemp!=null)
		{
			tagobj = vtemp.getTag();
			if(tagobj!=null)
				break;

			vtemp = (View)vtemp.getParent();
		}
		if(tagobj==null)
		{
			return null;
		}
		else
		{
			return (Tag)tagobj;
		}
	}

	private class LoadThumbThread extends ThreadEx
	{
		private LoadThumbContext    m_ctx   = new LoadThumbContext();
		private boolean             m_bStopCmd;

		public LoadThumbThread(String strName)
		{
			super(strName);
		}

		public void setStopCmd()
		{
			m_bStopCmd = true;
		}

		/**
		 * Keeps one pending task per view and per index, so fast scrolling cannot pile up loads
		 * for rows that were rebound; returns false only for a null task.
		 */
		public boolean pushTask(LoadThumbTask t)
		{
			if( null == t )
				return false;

			m_ctx.lr.lock();

			// Drop queued tasks for the same view or the same index
			for(Iterator<LoadThumbTask> it = m_ctx.tasks.iterator(); it.hasNext();)
			{
				LoadThumbTask told = it.next();
				if( told.v == t.v || told.nIndex == t.nIndex )
				{
					it.remove();
				}
			}

			m_ctx.tasks.add(t);

			m_ctx.lr.unlock();

			return true;
		}

		/**
		 * Pops the newest task first (LIFO), so the rows bound most recently load first; when the
		 * queue is empty it sleeps 10 ms and stops itself if ThreadEx.Sleep returns false.
		 */
		@Override
		public void run()
		{
			super.run();

			AVBrowserDesc
				avdesc = (AVBrowserDesc)AVListAct.this.getIntent().getSerializableExtra("AVBrowserDesc");

			AVLoader loader = avdesc.iinterface.getAVLoader();

			while(m_bStopCmd==false)
			{
				m_ctx.lr.lock();

				LoadThumbTask t = null;
				if(m_ctx.tasks.isEmpty()==false)
				{
					// Take from the tail, the most recently pushed task, and release the lock
					// before the slow decode so getView is not blocked.
					t = m_ctx.tasks.get(m_ctx.tasks.size()-1);
					m_ctx.tasks.remove(m_ctx.tasks.size()-1);
				}

				m_ctx.lr.unlock();

				if(t!=null)
				{
					AVStream
						stm = loader.createAVThumbStream(t.nIndex);
					if(stm!=null)
					{
						AVThumbDesc
							descImage = loader.getAVThumbDesc(t.nIndex);

						// Scale that fits the source size to the thumbnail size; its int value is
						// passed on to the decoder.
						float
							fScale = AVUtil.getImageFitToSizeScale(descImage.nWidth, descImage.nHeight, avdesc.nThumbWidth, avdesc.nThumbHeight);

						Bitmap bmp = AVUtil.createBitmapFromImageStream(stm, (int)fScale);
						if( bmp != null )
						{
							// Centre crop: the offsets are half the excess clamped to zero and the
							// sizes are capped by the bitmap. For example, a 200x150 bitmap with a
							// 120x120 thumbnail gives offsets 40 and 15 and a 120x120 clip.
							bmp = AVUtil.clipBitmap(bmp,
								Math.max((bmp.getWidth()-avdesc.nThumbWidth)/2,0),
								Math.max((bmp.getHeight()-avdesc.nThumbHeight)/2,0),
								Math.min(avdesc.nThumbWidth,bmp.getWidth()),
								Math.min(avdesc.nThumbHeight,bmp.getHeight()));

							LoadThumbResult res  = new LoadThumbResult();
							res.t   = t;
							res.bmp = bmp;

							Message
								msg = new Message();
							msg.obj= res;
							m_h.sendMessage(msg);
						}

						// The stream is released whether or not decoding gave a bitmap.
						loader.releaseAVThumbStream(stm);
					}
				}
				else
				{
					if(ThreadEx.Sleep(10)==false)
						setStopCmd();
				}
			}

			// Leftover tasks are dropped and the stop flag reset, so the thread object ends in its
			// initial state.
			m_ctx.tasks.clear();

			m_bStopCmd = false;
		}
	}

	class MyHandler extends Handler
	{
		public WeakReference<AVListAct>
			m_act;

		public MyHandler(AVListAct act)
		{
			m_act = new WeakReference<AVListAct>(act);
		}

		/**
		 * Runs on the main thread. getView stamps the Tag before it stamps the task, so the task
		 * of the latest bind is newer than its Tag. If the row was rebound to another position
		 * later, the Tag is newer and the old bitmap is dropped. This also covers tasks left in
		 * another worker's queue.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			if( msg.obj != null )
			{
				LoadThumbResult res = (LoadThumbResult)msg.obj;
				Tag tag = getViewTag(res.t.v);

				if(res.t.lUpdateTime>tag.lLastUpdateTime)
				{
					ImageView iv = (ImageView)res.t.v.findViewById(R.id.imageview);
					iv.setImageBitmap(res.bmp);
				}
			}
		}
	}

	/**
	 * Reports no rows; dealBeforeFinish installs it so the grid stops calling the loader while the
	 * activity finishes.
	 */
	class EmptyAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return 0;
		}

		@Override
		public Object getItem( int position )
		{
			return null;
		}

		@Override
		public long getItemId( int position )
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return null;
		}
	}

	class GridViewAdapter extends BaseAdapter
	{
		private boolean m_bIsAdapterSelectMode;

		public void setIsSelectMode(boolean bIsSelectMode)
		{
			m_bIsAdapterSelectMode = bIsSelectMode;
		}


		/**
		 * Returns 0 when the extra or its loader is missing.
		 */
		@Override
		public int getCount()
		{
			int
				nCount = 0;

			AVBrowserDesc
				vbdesc = (AVBrowserDesc)getIntent().getSerializableExtra("AVBrowserDesc");
			if(vbdesc!=null)
			{
				AVLoader loader = vbdesc.iinterface.getAVLoader();
				if( loader != null )
					nCount = loader.getAVCount();
			}

			return nCount;
		}

		@Override
		public Object getItem( int position )
		{
			return position;
		}

		@Override
		public long getItemId( int position )
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			AVBrowserDesc
				vbdesc = (AVBrowserDesc)getIntent().getSerializableExtra("AVBrowserDesc");

			AVLoader
				loader = vbdesc.iinterface.getAVLoader();

			// Listener and Tag are attached once per inflated row; recycled rows keep them and
			// only their Tag fields change below.
			if(convertView==null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.widget_avthumbnail, parent, false);

				convertView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						m_lock.lock();
						try
						{
							// Ignores clicks while another screen is launching or showing; onStart
							// and onActivityResult set the flag back.
							if( !m_bIsVisiable )
								return;

							// Workers are stopped before leaving so no thumbnail decoding runs
							// behind the browse screen.
							endThread();
							AVListAct.Tag
								tag = getViewTag(v);

							Intent
								itt = new Intent(AVListAct.this, AVBrowseAct.class);

							itt.putExtra("AVBrowserDesc", AVListAct.this.getIntent().getSerializableExtra("AVBrowserDesc"));
							itt.putExtra("CurrentAVIndex", tag.nIndex);

							startActivityForResult(itt, 0);
							m_bIsVisiable = false;
						}finally
						{
							m_lock.unlock();
						}
					}
				});

				convertView.setTag(new Tag());
			}

			Tag tag = (Tag)convertView.getTag();
			tag.nIndex = position;
			// Must be stamped before the task below so that this bind's own result passes the
			// check in MyHandler.
			tag.lLastUpdateTime = System.nanoTime();

			// A value of -1 means no placeholder; otherwise the recycled row's old thumbnail is
			// replaced right away.
			if(vbdesc.nLoadingBitmap!=-1)
			{
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageview);
				iv.setImageBitmap(BitmapFactoryEx.decodeResource(getResources(),vbdesc.nLoadingBitmap));
			}

			if(m_thdLoadThumb!=null && m_thdLoadThumb.length>0)
			{
				LoadThumbTask t = new LoadThumbTask();
				t.nIndex = position;
				t.v = convertView;
				t.lUpdateTime = System.nanoTime();
				// Positions are spread over workers by modulo; with 3 workers, position 7 goes to
				// worker 1.
				m_thdLoadThumb[position%m_thdLoadThumb.length].pushTask(t);
			}

			AVDesc
				descAV = loader.getAVDesc(position);

			TextView
				tv = (TextView)convertView.findViewById(R.id.name);

			// Shows only the part after the last '/'; with no '/', lastIndexOf gives -1 and the
			// whole name is kept, for example "dir/a.mp4" gives "a.mp4".
			int nIndex = descAV.strName.lastIndexOf("/");
			String strFileName = descAV.strName.substring(nIndex+1); 		
			tv.setText(strFileName);

			tv = (TextView)convertView.findViewById(R.id.size);
			tv.setText(Util.getSizeDisplayString(descAV.nSize));

			tv = (TextView)convertView.findViewById(R.id.resolution);
			// For audio the resolution view is removed from the row, so on a recycled row
			// findViewById returns null and this branch is skipped.
			if(tv!=null)
			{
				if(vbdesc.bIsVideo)
				{
					tv.setText(String.valueOf(descAV.nWidth)+"x"+String.valueOf(descAV.nHeight));
				}
				else
				{
					ViewGroup
						vparent = (ViewGroup)tv.getParent();
					vparent.removeView(tv);
				}
			}

			final CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkbox_select);
			if(!m_bIsAdapterSelectMode)
			{
				checkBox.setVisibility(View.GONE);
			}
			else
			{
				final int nPosition = position;
				checkBox.setVisibility(View.VISIBLE);
				boolean bIsSelect = listSelectInfos.contains(nPosition);
				checkBox.setChecked(bIsSelect);
				// The listener is replaced on each bind so it holds the row's current position
				// rather than the position of the row's first bind.
				checkBox.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(checkBox.isChecked())
						{
							if(!listSelectInfos.contains(nPosition))
							{
								listSelectInfos.add(nPosition);
							}
						}
						else
						{
							if(listSelectInfos.contains(nPosition))
							{
								// Boxed so that the call removes the value rather than the element
								// at that index.
								listSelectInfos.remove(Integer.valueOf(nPosition));
							}
						}

						// Keeps checkbox_all in step with the row ticks.
						notifyCheckBox();
					}
				});
			}

			return convertView;
		}
	}

	static class HandlerEx extends Handler
	{
		private WeakReference<AVListAct>
			reference;

		public HandlerEx(AVListAct act)
		{
			reference = new WeakReference<AVListAct>(act);
		}

		/**
		 * Drops all messages once the activity has been collected and runs ActCmn.Notify objects
		 * on this handler's thread, the main thread where the activity built it.
		 */
		@Override
		public void dispatchMessage(Message msg)
		{
			if(reference.get()==null)
				return;

			if(msg.obj!=null && ActCmn.Notify.class.isInstance(msg.obj))
			{
				ActCmn.Notify
					n = (ActCmn.Notify)msg.obj;

				n.onNotify();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_avlist);
		LayoutInflater
			m_inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		ViewGroup parent = (ViewGroup)findViewById(R.id.customLayRight);
		View
			lay_titlebar_right = m_inflater.inflate(R.layout.lay_titlebar_select_right_default, parent, false);

		ViewGroup customLayRight = (ViewGroup)findViewById(R.id.customLayRight);
		customLayRight.addView(lay_titlebar_right);

		Intent
			itt = getIntent();

		final AVBrowserDesc
			vbdesc = (AVBrowserDesc)itt.getSerializableExtra("AVBrowserDesc");

		final AVLoader loader = vbdesc.iinterface.getAVLoader();

		ShareDriver sd = AppMain.GetApplication().getLCC().GetShareDv();
		// Restores a selection saved under a key made of the class name, the media kind and
		// "select"; popping it consumes it.
		Object obj = sd.popShareData(AVListAct.class.getName()+vbdesc.bIsVideo+"select");
		if( obj != null )
		{
			listSelectInfos.clear();
			listSelectInfos.addAll((ArrayListEx<Integer>)obj);
		}

		final GridView
			gv = (GridView)findViewById(R.id.gridview);
		gv.setAdapter(new GridViewAdapter());

		UIWRLayout
			layParent = (UIWRLayout)gv.getParent();
		layParent.setNormalColor(0xfff0f0f0);

		Button
			btn_select = (Button)findViewById(R.id.btn_select);
		btn_select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_bIsSelectMode == false)
				{
					changeSelectMode();
				}
			}
		});

		final Button
			btn_ok = (Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final ShareDriver
					sd = AppMain.GetApplication().getLCC().GetShareDv();

				// Outside BROWSE the selection is handed back under the class name plus "select"
				// and the activity finishes with RESULT_OK.
				if( sd.getBRWorkState() != Common.CORE_LOGIC_WORK_STATE.BROWSE)
				{
					sd.putShareData(AVListAct.class.getName()+"select", listSelectInfos);

					setResult(RESULT_OK);
					endThread();
					dealBeforeFinish();

					finish();
				}
				else
				{
					StatDriver statDriver = AppMain.GetApplication().getLCC().GetStatDriver();
					switch ( sd.getBRMethod() )
					{
					case LOCAL:
						statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\local_browse\\download", 1));
						break;
					case CLOUD:
						statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\cloud_browse\\download", 1));
						break;
					case PC:
						statDriver.record("msg", "ui", String.format("result=\"%s\" count=\"%d\"", "\\open_software\\backup_and_restore\\my_backup\\pc_browse\\download", 1));
						break;
					}

					showWorkingDlg(getResources().getString(R.string.dlg_item_transfer_add_ing));

					// addDownload runs off the main thread while the working dialog shows. The
					// tips text and the transfer decision are worked out here, and the UI steps
					// are posted back through sendNotify.
					new ThreadEx("AVListDownLoad")
					{
						@Override
						public void run()
						{
							super.run();

							AVUICallBack.ResultAddDownLoad
								resultAddDownLoad = new AVUICallBack.ResultAddDownLoad();

							avuiCallBackImpl.addDownload(listSelectInfos, loader, resultAddDownLoad);

							String
								strTips = "";
							boolean
								bNeedTransfer = true;
							int nSelectCount = listSelectInfos.size();
							// Tips cases: no selection, so no transfer; all failed; all succeeded;
							// otherwise a mixed message. For example, 5 selected with 3 succeeded
							// and 2 existing gives the mixed message with 3 and 2.
							if(nSelectCount == 0)
							{
								strTips = getResources().getString(R.string.sysnotify_setting_transfer_havenot_select);
								bNeedTransfer = false;
							}
							else
							{
								if(resultAddDownLoad.nFailedCount == nSelectCount)
								{
									strTips = getResources().getString(R.string.sysnotify_setting_transfer_addfailed);
								}
								else if(resultAddDownLoad.nSucceedCount == nSelectCount)
								{
									strTips = String.format(getResources().getString(R.string.sysnotify_setting_transfer_addscuess), resultAddDownLoad.nSucceedCount);
								}
								else
								{
									strTips = String.format(getResources().getString(R.string.sysnotify_setting_transfer_addtips), resultAddDownLoad.nSucceedCount, resultAddDownLoad.nExistCount);
								}
							}

							final String tmpTips = strTips;
							final boolean bTmpNeedTransfer = bNeedTransfer;

							class NotifyImpl extends ActCmn.Notify
							{
								@Override
								public void onNotify()
								{
									hideWorkingDlg();
									((AppMain)getApplication()).getLCC().GetUIDv().popSysNotify(AVListAct.this, tmpTips);
									// Transfer settings open for any non-empty selection,
									// including when every add failed.
									if(bTmpNeedTransfer)
									{
										endThread();
										Intent intent = new Intent(AVListAct.this, SettingTransferAct.class);
										startActivityForResult(intent, 0);
									}
								}
							}

							sendNotify(new NotifyImpl());
						}
					}.start();
				}
			}
		});

		View
			v = findViewById(R.id.custombtnback);
		if( v != null )
		{
			v.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						endThread();
						dealBeforeFinish();

						finish();
					}

				});
		}

		final CheckBox
			checkBox = (CheckBox)findViewById(R.id.checkbox_all);
		checkBox.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Ticking selects every position from 0 to the loader's count; unticking clears
				// all; the grid is then rebound so the row checkboxes follow.
				if(checkBox.isChecked())
				{
					listSelectInfos.clear();
					int
						nCount = 0;
					if(loader != null)
					{
						nCount = loader.getAVCount();
					}

					for( int i=0; i<nCount; i++)
					{
						listSelectInfos.add(i);
					}
				}
				else
				{
					listSelectInfos.clear();
				}

				((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
			}
		});

		// Runs after the adapter is set because it casts and updates the grid's adapter.
		initDisplayMode();

		notifyCheckBox();

		UIWRLayout rl = (UIWRLayout)getRootView();

		// With no items, a background text replaces the grid. Select mode is already on from
		// initDisplayMode, so checkbox_all and the bottom bar are hidden.
		if(loader == null || loader.getAVCount() == 0)
		{
			if(vbdesc.bIsVideo)
			{
				rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupvideo));
			}
			else
			{
				rl.setBackgroundText(getResources().getString(R.string.bkg_nobackupmusic));
			}

			if(m_bIsSelectMode)
			{
				checkBox.setVisibility(View.GONE);
				ViewGroup
					lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);
				lay_bottom.setVisibility(View.GONE);
			}
			else
			{
				btn_select.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Workers are started before the flag is set, and the rebind inside startThread queues
	 * thumbnails for visible rows.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		startThread();
		m_bIsVisiable = true;
	}

	/**
	 * Sets select mode on, so checkbox_all and the bottom bar show and the select button hides; in
	 * BROWSE state the OK button reads as download.
	 */
	public void initDisplayMode()
	{
		ShareDriver
			sd = AppMain.GetApplication().getLCC().GetShareDv();

		CheckBox
			checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);

		ViewGroup
			lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);

		Button
			btn_edit = (Button)findViewById(R.id.btn_select);

		m_bIsSelectMode = true;

		if(m_bIsSelectMode)
		{
			checkbox_all.setVisibility(View.VISIBLE);
			lay_bottom.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.GONE);

		}
		else
		{
			checkbox_all.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
		}

		if( sd.getBRWorkState() == Common.CORE_LOGIC_WORK_STATE.BROWSE )
		{
			Button
				btn_ok = (Button)findViewById(R.id.btn_ok);
			btn_ok.setText(R.string.widget_text_download);
		}

		GridView
			gv = (GridView)findViewById(R.id.gridview);

		((GridViewAdapter)gv.getAdapter()).setIsSelectMode(m_bIsSelectMode);
		((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Flips select mode and clears the selection both ways; only entering it resyncs checkbox_all.
	 */
	public void changeSelectMode()
	{
		CheckBox
			checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);

		ViewGroup
			lay_bottom = (ViewGroup)findViewById(R.id.lay_bottom);

		Button
			btn_edit = (Button)findViewById(R.id.btn_select);

		m_bIsSelectMode = !m_bIsSelectMode;

		if(m_bIsSelectMode)
		{
			checkbox_all.setVisibility(View.VISIBLE);
			lay_bottom.setVisibility(View.VISIBLE);
			btn_edit.setVisibility(View.GONE);
			listSelectInfos.clear();
			notifyCheckBox();

		}
		else
		{
			checkbox_all.setVisibility(View.GONE);
			lay_bottom.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
			listSelectInfos.clear();
		}

		GridView
			gv = (GridView)findViewById(R.id.gridview);

		GridViewAdapter
			adapter = (GridViewAdapter)gv.getAdapter();

		adapter.setIsSelectMode(m_bIsSelectMode);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Ticks checkbox_all only when every item is selected and the list is not empty, so an empty
	 * grid never shows it ticked; does nothing outside select mode or without a loader.
	 */
	public void notifyCheckBox()
	{
		if(m_bIsSelectMode)
		{
			AVBrowserDesc vbdesc = (AVBrowserDesc)getIntent().getSerializableExtra("AVBrowserDesc");

			AVLoader loader = vbdesc.iinterface.getAVLoader();
			if(loader == null)
			{
				return;
			}

			CheckBox
				checkbox_all = (CheckBox)findViewById(R.id.checkbox_all);
			if(loader.getAVCount() == listSelectInfos.size() && loader.getAVCount() > 0)
			{
				if(!checkbox_all.isChecked())
				{
					checkbox_all.setChecked(true);
				}
			}
			else
			{
				if(checkbox_all.isChecked())
				{
					checkbox_all.setChecked(false);
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		endThread();
		m_bIsVisiable = false;
	}

	@Override
	public void onBackPressed()
	{
		endThread();
		dealBeforeFinish();

		super.onBackPressed();
	}

	private void startThread()
	{
		AVBrowserDesc
			avdesc = (AVBrowserDesc)getIntent().getSerializableExtra("AVBrowserDesc");

		// A count of 0 gives an empty array, and getView then queues no thumbnails.
		m_thdLoadThumb = new LoadThumbThread[ avdesc.nMultiThreadCount ];
		for( int x=0; x<avdesc.nMultiThreadCount; x++)
		{
			m_thdLoadThumb[x] = new LoadThumbThread("AVLoadThumbThread");
			m_thdLoadThumb[x].start();
		}

		// Rebinds visible rows so they queue tasks on the new workers; rows bound while stopped
		// had none queued.
		GridView
			gv = (GridView)findViewById(R.id.gridview);
		((GridViewAdapter)gv.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Synchronized so two callers cannot join and null the same array; each worker is told to stop
	 * and joined before the array is cleared, so getView stops queueing.
	 */
	private synchronized void endThread()
	{
		AVBrowserDesc
			avdesc = (AVBrowserDesc)getIntent().getSerializableExtra("AVBrowserDesc");

		if(m_thdLoadThumb!=null)
		{
			for(int x=0; x<avdesc.nMultiThreadCount; x++)
			{
				if(m_thdLoadThumb[x]!=null)
				{
					m_thdLoadThumb[x].setStopCmd();
					m_thdLoadThumb[x].Join();

					m_thdLoadThumb[x] = null;
				}
			}

			m_thdLoadThumb = null;
		}
	}

	/**
	 * Detaches the loader-backed adapter before finish so no further row binds reach the loader.
	 */
	public void dealBeforeFinish()
	{
		GridView gv = (GridView)findViewById(R.id.gridview);
		gv.setAdapter(new EmptyAdapter());
	}

	private void sendNotify(ActCmn.Notify n)
	{
		// The message comes from the shared pool; HandlerEx runs its Notify on the main thread.
		Message
			msg = Message.obtain();
		msg.obj = n;
		mHandler.sendMessage( msg );
	}

	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from a child screen makes item clicks work again.
		m_bIsVisiable = true;
	}
}
