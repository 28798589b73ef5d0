/*
 * Pings two hosts about once a second on a background thread and logs each failed ping with its
 * duration, but only when Debug.bEnableNetworkMonitor is set. The constructor builds the thread
 * and initialize starts it. release sets the stop flag, interrupts and joins; the loop checks the
 * flag every 10 ms.
 */
package com.lorsalix.backuphelper.Driver.NetworkDriver;

import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.SharedPrefs.UserSharedPrefs;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkMonitorDriver extends DriverBase
{
	private boolean m_bInitialized;
	private PingThread m_pingThread;

	public NetworkMonitorDriver( LogicControlCenter l )
	{
		super(l);
		m_pingThread = new PingThread("NetworkMonitorThread");
	}

	@Override
	public boolean initialize()
	{
		if(Debug.bEnableNetworkMonitor) m_pingThread.start();

		m_bInitialized = true;

		return true;
	}

	@Override
	public boolean release()
	{
		if(Debug.bEnableNetworkMonitor)
		{
			m_pingThread.stopThd();
			m_pingThread.interrupt();
			m_pingThread.Join();
			m_pingThread = null;
		}

		m_bInitialized = false;

		return true;
	}

	@Override
	public boolean isInitialized()
	{
		return m_bInitialized;
	}

	private void ping(String strHost)
	{
		Process p;

		// Stays -1 when exec or waitFor throws, so that case is also logged as a failure.
		int nRet = -1;
		long lStartTime, lEndTime, lTime;

		lStartTime = System.nanoTime();

		Runtime rt = Runtime.getRuntime();
		// -c 1 sends one echo request and -w 2 caps the run at two seconds, so an unreachable host
		// costs about two seconds per round.
		String pingCmd = "/system/bin/ping -c 1 -w 2 " + strHost;

		try
		{
			p = rt.exec(pingCmd);

			nRet = p.waitFor();
		}
		catch (Exception e){}

		lEndTime = System.nanoTime();

		// Converts nanoseconds to milliseconds, e.g. 2,031,000,000 ns becomes 2031 ms.
		lTime = (lEndTime - lStartTime) / 1000 / 1000;	// ms

		// 打印结果
		if(Debug.bEnableNetworkMonitor && (nRet != 0))
		{
			Lg.e(String.format(Locale.ENGLISH, "NetworkMonitor::ping() fail, addr:%s, ret val:%d, cost time:%dms.", strHost, nRet, lTime));
		}
	}

	private class PingThread extends ThreadEx
	{
		private boolean m_bIsStop = false;

		public PingThread(String strThreadName)
		{
			super(strThreadName);
		}

		@Override
		public void run()
		{
			super.run();

			String strHostOSS = "storage-bucket.oss.example";

			UserSharedPrefs usp = getLCC().getUserSharedPerfs();
			// Read once when the thread starts, so a later change to the stored UBS address is not
			// seen by this loop.
			String strHostUBS = usp.getUBSSvrAddr();
			if(strHostUBS.contains(":"))
			{
				// The stored address can carry a port, which ping does not take. Keeping the text
				// before the last colon turns "host:8080" into "host".
				strHostUBS = strHostUBS.substring(0, strHostUBS.lastIndexOf(":"));
			}

			while(m_bIsStop == false)
			{
				List<String> listHost = new ArrayList<>();
				listHost.add(strHostOSS);
				listHost.add(strHostUBS);

				for(String strHost : listHost)
				{
					ping(strHost);
				}

				int nSleepCnt = 100;
				int nInterval = 10;

				// 100 slices of 10 ms give about one second between rounds, while a stop request
				// ends the wait within one slice. Sleep returning false also stops the thread.
				for(int i=0; i<nSleepCnt; i++)
				{
					if(Sleep(nInterval) == false) stopThd();
					if(m_bIsStop == true) break;
				}
			}
		}

		public void stopThd()
		{
			m_bIsStop = true;
		}
	}
}
