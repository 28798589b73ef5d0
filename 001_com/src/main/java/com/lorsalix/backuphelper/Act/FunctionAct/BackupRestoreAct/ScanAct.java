/*
 * Runs a server discovery scan on a background thread, draws each server found as a track on a
 * scanner widget, and connects to the one the user taps. ServerScanHelper reports results to
 * ScanListener on the scan thread. ScanListener keeps up to four distinct results in listScanRet
 * and posts Notify objects through HandlerEx, so the widget changes run on the main thread. A tap
 * stops the scan thread and calls onRet, which connects on another thread and finishes with result
 * -1 on success or 0 otherwise. onStop stops the scan thread and onRestart starts a new one.
 */
package com.lorsalix.backuphelper.Act.FunctionAct.BackupRestoreAct;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.backuphelper.Act.ActCmn;
import com.lorsalix.backuphelper.Act.ActCmn.Notify;
import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper;
import com.lorsalix.backuphelper.CoreLogic.LogicCommon.Utils.ServerScanHelper.ScanResult;
import com.lorsalix.backuphelper.Driver.UIDriver.UIDriver;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.R;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Cmn.UIPBkgImage;
import com.lorsalix.backuphelper.UIExt.UIPresent.Component.Bkg.Special.UIPBkgScannerContral;
import com.lorsalix.backuphelper.UIExt.UIRender.BitmapFactoryEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWCircleImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Button.PushBtn.UIWImagePBtn;
import com.lorsalix.backuphelper.UIExt.UIWidget.Dialog.DialogEx;
import com.lorsalix.backuphelper.UIExt.UIWidget.WatchView.UIWWatchView;

import java.lang.ref.WeakReference;

public class ScanAct extends ActivityEx
{
	/**
	 * The adapter reads this array at position+1 and getCount returns 1, so only index 1, the stop
	 * entry, is displayed.
	 */
	static  int[]           WORKING_ITEM_LIST =
		{
			R.string.item_backuprestore_pause,
			R.string.item_backuprestore_stop
		};
	/**
	 * Parallel to WORKING_ITEM_LIST: the same index gives the icon for that caption.
	 */
	static  int[]           WORKING_ITEMIMAGE_LIST =
		{
			R.mipmap.ic_btn_pause,
			R.mipmap.ic_btn_stop
		};

	/**
	 * Written by ScanListener.onFound on the scan thread and read by the touch listener on the
	 * main thread. It holds at most four entries, with no two sharing both IP and communication
	 * port.
	 */
	public ArrayListEx<ScanResult>		listScanRet		= new ArrayListEx<ScanResult>();
	/**
	 * Created in onCreate, so sendNotify works only after onCreate has run.
	 */
	private HandlerEx                   m_h;
	private ServerScanHelper            scanHelper		= ServerScanHelper.getInstance();
	/**
	 * Set to null once the thread has been interrupted and joined; each stop path checks for null
	 * and isAlive first.
	 */
	ThreadEx                            m_scanThread	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bak_scan);

		// Built on the main thread before the scan starts, so the handler is bound to the main
		// looper and exists when the first result is posted.
		m_h             = new HandlerEx(this);

		//////////////////////////////////////////////////////////////////////////
		//注册按钮GridView的适配器
		UIDriver uidv = AppMain.GetApplication().getLCC().GetUIDv();
		uidv.pushAniPanel(DeviceCopyAct.class.getName(), new ServerPauseStopResumeGridViewAdapter(), (GridView)findViewById(R.id.gridview),1);


		UIWCircleImagePBtn      btn         = (UIWCircleImagePBtn)findViewById(R.id.back);
		btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), R.mipmap.ic_btn_back),UIPBkgImage.ImageMode.NO_CAPTION_ICON);
		btn.setBitmapColor(0x80ffffff);
		btn.setBorderColor(0x00ffffff);
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showExitDialog();
			}
		});

		//开启服务器扫描界面
		UIWWatchView            w           = (UIWWatchView)findViewById(R.id.watchview);
		w.setTitle(getResources().getString(R.string.notify_scan_searchbegin));

		// The scanner presenter is looked up by class name at index 0; enableDraw(true) turns on
		// its drawing.
		UIPBkgScannerContral    pscanner    = (UIPBkgScannerContral)w.getCtn().getPresentByName(UIPBkgScannerContral.class.getName(), 0);
		pscanner.enableDraw(true);
		w.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// onTouchListener returns the id of the touched track, or null when no track was
				// hit.
				UIPBkgScannerContral pscanner = (UIPBkgScannerContral)(((UIWWatchView)findViewById(R.id.watchview)).getCtn()).getPresentByName(UIPBkgScannerContral.class.getName(), 0);
				String strId = pscanner.onTouchListener(event);
				if(strId!=null)
				{
					for(ScanResult ret : listScanRet)
					{
						if(ret.strId.equals(strId))
						{
							// The scan is interrupted and joined before connecting, so scanning
							// and connecting never run at the same time.
							if(m_scanThread!=null&&m_scanThread.isAlive())
							{
								m_scanThread.interrupt();
								m_scanThread.Join();
								m_scanThread = null;
							}
							onRet(ret);
							break;
						}
					}
				}

				// Returning false leaves the event unconsumed, so other handlers still receive it.
				return false;
			}
		});

		/******************** 首次扫描的使用提示 **************************/
		UserSharedPrefs sp 	=	AppMain.GetApplication().getLCC().getUserSharedPerfs();
		if(sp.getFirstScan())
		{
			final DialogEx dlg =
				DialogEx.createModalDialog(this,
					R.layout.dialog_ok,
					false);
			View    dlgview	= dlg.getContentView();
			TextView tv = (TextView)dlgview.findViewById(R.id.text_caption);
			tv.setText(R.string.dlg_text_cmn_notify);
			TextView tv1 = (TextView)dlgview.findViewById(R.id.text_content);
			String stringTips = getString(R.string.dlg_scan_firsttips);
			String WebAddr = getString(R.string.dlg_scan_firsttips_webaddr);
			// The address string must occur inside the tip text; otherwise nIndex is -1 and
			// setSpan gets a negative start.
			int  nIndex  = stringTips.indexOf(WebAddr);

			SpannableString spannableString = new SpannableString(stringTips);
			// Only the address is colored. For example, if the address "abc" starts at index 6,
			// characters 6 to 8 turn blue.
			spannableString.setSpan(new ForegroundColorSpan(Color.BLUE),nIndex, nIndex+WebAddr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			tv1.setText(spannableString);

			Button btn_ok = (Button)dlgview.findViewById(R.id.btn_ok);
			btn_ok.setText(R.string.widget_text_close);
			btn_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					dlg.cancel();
				}
			});

			dlg.show();
			// The flag is cleared as soon as the dialog is shown, so the tip appears on the first
			// scan only, however it is dismissed.
			sp.setFirstScan(false);
		}

		// The callback is registered before the scan thread starts, so the first results are not
		// missed.
		scanHelper.addScanCallBack(new ScanListener());

		m_scanThread	= new ThreadEx("scanThread")
		{
			@Override
			public void run()
			{
				super.run();
				// startScan runs on this thread. Interrupting the thread is how onStop, the exit
				// dialog and a tap end the scan.
				scanHelper.startScan();
			}
		};
		m_scanThread.start();
	}

	/**
	 * May be called from any thread. The Notify travels as msg.obj, and its onNotify runs later in
	 * HandlerEx.dispatchMessage on the main looper.
	 */
	public void sendNotify(Notify notify)
	{
		Message msg = m_h.obtainMessage();
		msg.obj   = notify;
		m_h.sendMessage(msg);
	}

	@Override
	protected void onStop()
	{
		// Join blocks the main thread until the scan thread ends, so the scan is stopped before
		// the activity goes to the background.
		if(m_scanThread!=null&&m_scanThread.isAlive())
		{
			m_scanThread.interrupt();
			m_scanThread.Join();
			m_scanThread = null;
		}
		super.onStop();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The scan stopped in onStop starts again when the activity comes back.
		m_scanThread	= new ThreadEx("scanThread")
		{
			@Override
			public void run()
			{
				super.run();
				scanHelper.startScan();
			}
		};
		m_scanThread.start();
	}

	/*按键事件监听*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The back key opens the confirm dialog and is consumed; every other key goes to the
		// superclass.
		boolean fbHandle;

		fbHandle = false;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
				showExitDialog();
				fbHandle = true;
				break;

		}
		if (!fbHandle)
		{
			fbHandle = super.onKeyUp(keyCode, event);
		}
		return fbHandle;
	}

	public void onRet(final ScanResult scanRet)
	{
		// A null result means the user chose to exit, and the activity finishes with result 0.
		if(scanRet == null)
		{
			ScanAct.this.setResult(0);
			ScanAct.this.finish();
			return;
		}

		// A result with IP or communication port 0 cannot be connected, so it also ends with
		// result 0.
		if(scanRet.nServerIp==0 || scanRet.nConmunicatePort==0)
		{
			ScanAct.this.setResult(0);
			ScanAct.this.finish();
			return;
		}

		final ThreadEx th = new ThreadEx("GetServerPortThread")
		{
			@Override
			public void run()
			{
				super.run();

				// connectTo runs on this worker thread; a false return is treated as a failure.
				final boolean fbException = !scanHelper.connectTo(scanRet);

				// The outcome is handled in a Notify so hiding the dialog, setResult and finish
				// run on the main thread.
				class NotifyImpl extends Notify
				{
					@Override
					public void onNotify()
					{
						if(fbException)
						{
						ScanAct.this.hideWorkingDlg();
						// The error notice appears only when the service port is still 0 after the
						// failed connect.
						if(scanRet.nServicePort==0)	AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(ScanAct.this,getString(R.string.sysnotify_scan_getserviceporterror));
						ScanAct.this.setResult(0);
						ScanAct.this.finish();
						}
						else
						{
							// A successful connect that leaves the service port at 0 is reported
							// as another device being connected, with result 0. A nonzero port
							// gives -1, the value of Activity.RESULT_OK.
							if(scanRet.nServicePort==0)
							{
								AppMain.GetApplication().getLCC().GetUIDv().popSysNotify(ScanAct.this,getString(R.string.sysnotify_scan_another_device_connected));
								ScanAct.this.setResult(0);
							}
							else
							{
								ScanAct.this.setResult(-1);

							}
							ScanAct.this.hideWorkingDlg();
							ScanAct.this.finish();
						}
					}
				}

				sendNotify(new NotifyImpl());
			}
		};
		// Back on the working dialog interrupts and joins the connect thread. Returning false lets
		// the dialog still handle the key itself.
		showCancelAbleWorkingDlg(getString(R.string.dlg_scan_getserverPort),new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					th.interrupt();
					th.Join();
				}

				return false;
			}
		});
		th.start();

	}

	public void showExitDialog()
	{
		Util.ShowOKCancelDialog(this, R.string.dlg_scan_searchstop, new Util.OKCancelDialogOnClickListener()
		{
			@Override
			public void OnOKClick(DialogEx dlg, View view)
			{
				// OK stops the scan first, then onRet(null) finishes with result 0; Cancel keeps
				// the scan running.
				if(m_scanThread!=null&&m_scanThread.isAlive())
				{
					m_scanThread.interrupt();
					m_scanThread.Join();
					m_scanThread = null;
				}
				onRet(null);
			}

			@Override
			public void OnCancelClick(DialogEx dlg, View view)
			{

			}
		});
	}

	/**
	 * Supplies the single stop button in the grid; that button opens the same exit dialog as the
	 * back key.
	 */
	class ServerPauseStopResumeGridViewAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{

			return 1;
		}

		@Override
		public Object getItem(int position)
		{

			return position;
		}

		@Override
		public long getItemId(int position)
		{

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View 		retView = convertView;
			Tag			tag;

			if(convertView==null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				retView = inflater.inflate(R.layout.widget_main_button,parent,false);
			}

			UIWImagePBtn btn = (UIWImagePBtn)retView.findViewById(R.id.button);
			btn.setText(getResources().getString(WORKING_ITEM_LIST[position+1]));
			btn.setBitmap(BitmapFactoryEx.decodeResource(getResources(), WORKING_ITEMIMAGE_LIST[position+1]), UIPBkgImage.ImageMode.MAIN_ITEM);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showExitDialog();
				}
			});


			// Holds the array index the view was built from, position+1, so position 0 maps to
			// index 1.
			tag = new Tag(position+1);
			retView.setTag(tag);

			return retView;
		}

	}

	private class Tag
	{
		public int              nIndex;

		public Tag(int _nIndex)
		{
			nIndex      = _nIndex;
		}
	}

	/**
	 * Only onFound does any work; the start, finish and error callbacks are left empty.
	 */
	private class ScanListener implements ServerScanHelper.ScanCallBack
	{
		@Override
		public void onStart()
		{

		}

		@Override
		public void onFound(ScanResult another)
		{

			// After four results, further servers are ignored. A result matching an earlier one on
			// both IP and communication port is dropped as a duplicate.
			if(listScanRet.size()>=4)
			{
				return;
			}
			for(int i=0;i<listScanRet.size();i++)
			{
				ScanResult ret = listScanRet.get(i);
				if(ret.nServerIp==another.nServerIp && ret.nConmunicatePort==another.nConmunicatePort)
				{
					return;
				}
			}
			// Added on the scan thread before posting, so a tap can match the result as soon as
			// its track is drawn.
			listScanRet.add(another);
			class NotifyImpl extends Notify
			{
				ScanResult ret;
				public NotifyImpl(ScanResult scanRet)
				{
					ret = scanRet;
				}

				@Override
				public void onNotify()
				{
					UIPBkgScannerContral pscanner = (UIPBkgScannerContral)(((UIWWatchView)findViewById(R.id.watchview)).getCtn()).getPresentByName(UIPBkgScannerContral.class.getName(), 0);
					Bitmap bitmap	= BitmapFactoryEx.decodeResource(getResources(), R.mipmap.icon_pc_scan);
					pscanner.setTrackInfo(ret.strId, ret.strName, bitmap);
					// listScanRet is read when the notify runs, so endScan fires at the first
					// notify handled after the fourth result was added.
					if(listScanRet.size()==4)
					{
						pscanner.endScan();
					}
				}
			}

			// The widget update receives a clone, not the object stored in listScanRet.
			sendNotify(new NotifyImpl((ScanResult)another.clone()));
		}

		@Override
		public void onFinish()
		{

		}

		@Override
		public void onException(int ErrorCode)
		{

		}
	}

	/**
	 * Static with a weak reference, so queued messages do not keep the activity alive; if it has
	 * been collected, the notify is dropped.
	 */
	static class HandlerEx extends Handler
	{
		private WeakReference<ScanAct> m_scanActReference;

		public HandlerEx(ScanAct scanAct)
		{
			m_scanActReference = new WeakReference<ScanAct>(scanAct);
		}

		@Override
		public void dispatchMessage(Message msg)
		{
			// The default dispatch runs first. A Notify carried in msg.obj then has its onNotify
			// called.
			super.dispatchMessage(msg);

			ScanAct scanAct = m_scanActReference.get();
			if (scanAct == null)	return;

			if (msg.obj != null && ActCmn.Notify.class.isInstance(msg.obj))
			{
				Notify n = (Notify) msg.obj;
				n.onNotify();
			}
		}
	};
}
