/*
 * Application subclass that publishes itself through a static accessor in onCreate, sizes
 * AS.MAX_ALLOC_MEMORY_SIZE from the large-heap memory class, and builds and initializes the
 * LogicControlCenter that the rest of the app reaches through getLCC. In debug builds it also
 * starts a background thread that writes stack dumps while a trigger file exists. exitCleanly
 * tears down in a fixed order: finish activities, mark signatures for saving, stop the listed
 * services, release the control center, stop the debug thread, then kill the process.
 */
package com.lorsalix.backuphelper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorsalix.backuphelper.Act.ActivityStack;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.CloudStorage.SignatureMgr;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Common.Time;
import com.lorsalix.backuphelper.Cleaner.Framework.Internal.SimpleClnService;
import com.lorsalix.backuphelper.Cleaner.Service.CleanerBgService;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Extern.InfoCollector.CrashDumpCollector;
import com.lorsalix.backuphelper.Extern.InfoCollector.CrashHandler;
import com.lorsalix.backuphelper.Extern.SMSAdapter.MessageSystemService;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.Midware.AVBrowser.Service.AVService;
import com.lorsalix.backuphelper.SelfUpdate.UpdateService;
import com.lorsalix.backuphelper.Service.AutoCompleteService;
import com.lorsalix.backuphelper.Service.BackupService;
import com.lorsalix.backuphelper.Service.TransferService;

import java.io.File;

public class AppMain extends Application
{
	/**
	 * Set only in onCreate, so GetApplication returns null until the framework has created the
	 * application.
	 */
	private static AppMain s_App = null;

	public static AppMain GetApplication()
	{
		return s_App;
	}

	private LogicControlCenter				m_LCC;
	public boolean	    					bUIExisted  = false;
	CrashHandler							m_CrashHandler = new CrashHandler();
	public CrashDumpCollector				m_DumpCollector = new CrashDumpCollector();

	InfoCollectorThread threadInfoCollector;

	// Dumps all thread stacks every 5 seconds while the trigger file exists
	class InfoCollectorThread extends ThreadEx
	{
		/**
		 * Checked on every pass, so creating this file at runtime starts dumping and deleting it
		 * stops dumping, with no restart of the thread.
		 */
		public String	strFileName = Common.FILE_ROOT + "infocoll.info";
		
		public InfoCollectorThread(String strThreadName)
		{
			super(strThreadName);
		}
		
		@Override
		public void run()
		{
			super.run();
			// If the root directory cannot be ensured the thread ends at once and never dumps.
			if(	!Util.MakeSureExistPath(Common.FILE_ROOT) )
				return;
			
			// The loop repeats only while ThreadEx.Sleep returns true, so one check happens
			// roughly every 5000 ms.
			do
			{
				File file = new File(strFileName);
				if(  file.exists() )
				{
					Time time = new Time();
					time.fillBySystemTime();
					// The timestamp in the name gives each dump its own file instead of
					// overwriting the previous one.
					String strPathFileName = Common.FILE_ROOT + "DumpStack_" + Util.TimeToString(time) + ".txt";
					Util.DumpAllStack(strPathFileName);
				}
				
			} while( ThreadEx.Sleep(5000L) );
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		s_App = this;

		ActivityManager am = (ActivityManager)GetApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// getLargeMemoryClass is in megabytes, so a class of 512 becomes 512*1024*1024 = 536870912
		// bytes, computed in int arithmetic.
		AS.MAX_ALLOC_MEMORY_SIZE =am.getLargeMemoryClass() * 1024*1024;

		// The constructor already starts services and copies assets; initialize then brings up the
		// drivers.
		m_LCC = new LogicControlCenter(getApplicationContext());
		m_LCC.initialize();

		if(Debug.bEnableDebug)
		{
			threadInfoCollector = new InfoCollectorThread("infoCollectorThread");
			threadInfoCollector.start();
		}

	}

	public void exit()
	{
		bUIExisted = false;
		ActivityStack.finishAllActivity();
	}

	public void exitCleanly(int nExistCode)
	{
		bUIExisted = false;
		exit();
		SignatureMgr.getInstance().setNeedSave();

		Intent intent = null;
		// Each service is stopped by its own intent; stopService on a service that is not running
		// just returns false.
		intent = new Intent(m_LCC.GetContext(), BackupService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), UpdateService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), TransferService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), SimpleClnService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), CleanerBgService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), AVService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), MessageSystemService.class);
		stopService(intent);
		intent = new Intent(m_LCC.GetContext(), AutoCompleteService.class);
		stopService(intent);

		// Released only after the services above are stopped.
		m_LCC.release();

		// Interrupting and then joining waits for the dump thread to finish before the process is
		// killed.
		if(Debug.bEnableDebug && threadInfoCollector != null && threadInfoCollector.isAlive())
		{
			threadInfoCollector.interrupt();
			threadInfoCollector.Join();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(nExistCode);
	}
	
	public LogicControlCenter getLCC()
	{
		return m_LCC;
	}
}
