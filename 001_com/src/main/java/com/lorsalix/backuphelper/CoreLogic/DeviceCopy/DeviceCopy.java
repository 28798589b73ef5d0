/*
 * Copies data from one device to another over a Wi-Fi hotspot, with one device acting as server
 * and the other as client. StartServer launches a ServerThread that turns Wi-Fi off, enables a
 * hotspot named DEFAULT_HOT_POT_NAME through reflection, exports the selected data types and
 * writes a menu file listing them, then runs an ASService while a ServerMsgThread answers UDP
 * messages on port 13826. StartClient launches a ClientThread that joins that hotspot and sends
 * NAME# to the DHCP server address. It then waits until its ClientMsgThread has parsed the
 * server's right-file and menu paths, downloads the menu, and calls AsyncDeviceCopy to download
 * each listed file and install only what differs from local data. On each side, the worker thread
 * and its message thread share one WorkingStepGetterImpl; its eWorkState drives suspend and stop,
 * and its eEndReason is reported through LogicCallBack and chooses the final message sent.
 */
package com.lorsalix.backuphelper.CoreLogic.DeviceCopy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import com.lorsalix.backuphelper.AppMain;
import com.lorsalix.backuphelper.Base.AbstractNetwork.AN;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANAddress;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANDesc;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLink;
import com.lorsalix.backuphelper.Base.AbstractNetwork.ANLinkDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASService;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASServiceDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoPath;
import com.lorsalix.backuphelper.Base.Algo.AlgoString;
import com.lorsalix.backuphelper.Base.Algo.AlgoUUID;
import com.lorsalix.backuphelper.Base.Common.Assert;
import com.lorsalix.backuphelper.Base.Common.Debug;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.RAFile.RAFileLocal;
import com.lorsalix.backuphelper.Common.BackupInfo.DeviceCopyServerDesc;
import com.lorsalix.backuphelper.Common.BackupInfo.ProgressParam;
import com.lorsalix.backuphelper.Common.BackupInfo.RestoreFileInfo;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Interface.WorkingStepGetter;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.AppCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.ContactCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.DesktopCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistoryCallCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.HistorySMSCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WallPaperCommon;
import com.lorsalix.backuphelper.CoreLogic.DataCommon.WifiCommon;
import com.lorsalix.backuphelper.CoreLogic.DataGetter.Desktop.GetLauncherData;
import com.lorsalix.backuphelper.CoreLogic.Interface.TaskProgressCallBack;
import com.lorsalix.backuphelper.CoreLogic.LogicCallBack;
import com.lorsalix.backuphelper.CoreLogic.Progress.TaskProgress;
import com.lorsalix.backuphelper.CoreLogic.Utils.InstallHelper;
import com.lorsalix.backuphelper.Extern.Log.Lg;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceCopy
{
	/**
	 * SSID of the server's hotspot. The client adds a network under this name, wrapped in quotes,
	 * and accepts a connection only when the connected SSID contains it.
	 */
	public static final String DEFAULT_HOT_POT_NAME = "202BackupWIFIHotpot";
	
	/**
	 * Shared stop and suspend state for one side of a copy. It is written by the worker thread,
	 * the message thread and SetWorkState from outside, and polled by every long loop through
	 * CheckNeedKeepWorking.
	 */
	private class WorkingStepGetterImpl implements WorkingStepGetter
	{
		/**
		 * WORK means keep going, SUSPEND makes CheckNeedKeepWorking block, and any other value
		 * stops work. The owning thread sets it to WORK at the start of run and to INVALID at the
		 * end.
		 */
		public Common.WORK_STATE		eWorkState;
		/**
		 * Why the copy ended. It is passed to OnDeviceCopyServerEnd or OnDeviceCopyClientEnd, and
		 * ClientThread uses it to choose between sending WORK_END, WORK_END_INTERRUPT or nothing.
		 * It stays null until some step assigns it.
		 */
		public Common.DEVICE_COPY_END_REASON 	eEndReason;		

		/**
		 * Blocks in 50 ms polls while the state is SUSPEND, and returns false straight away if
		 * ThreadEx.Sleep reports failure. Otherwise it returns true only for WORK. For example,
		 * SUSPEND followed by SetWorkState(WORK) returns true, while SUSPEND followed by
		 * SetWorkState(INTERRUPT) returns false.
		 */
		@Override
		public boolean CheckNeedKeepWorking()
		{
			while ( eWorkState == Common.WORK_STATE.SUSPEND )
			{
				if ( !ThreadEx.Sleep(50) )
					return false;
			}

			return eWorkState == Common.WORK_STATE.WORK;
		}
	}
	
	/**
	 * Server-side UDP responder. "HI" gets the reply "HEY". "NAME#..." gets the server name, right
	 * path and menu path joined by '?', and the sender is recorded. "WORK_START" fires a callback.
	 * "WORK_END" or "WORK_END_INTERRUPT" removes the sender, sets the end reason and switches the
	 * shared state to INTERRUPT, which ends ServerThread's keep-alive loop.
	 */
	private class ServerMsgThread extends ThreadEx
	{
		/**
		 * Set by ServerThread through SetStopCmd before Join. The receive loop checks it once per
		 * message or once per one-second idle sleep.
		 */
		private boolean m_bStop;
		/**
		 * Addresses that sent NAME# and have not yet sent an end message. ServerThread reads this
		 * list to send WORK_END_INTERRUPT to unfinished clients. AddClient and RemoveClient lock
		 * on the list itself.
		 */
		private ArrayListEx<ANAddress> m_listClient;
		private AN m_AN;
		private WorkingStepGetterImpl m_stepGetter;
		
		public ServerMsgThread( String strThreadName, AN an,WorkingStepGetterImpl stepgetter )
		{
			super(strThreadName);
			
			m_listClient = new ArrayListEx<ANAddress>();
			
			m_AN = an;
			m_stepGetter = stepgetter;
		}
		
		/**
		 * Returns the live list rather than a copy.
		 */
		public ArrayListEx<ANAddress> GetClientList()
		{
			return m_listClient;
		}
		
		@Override
		public void run()
		{
			super.run();
			
			ANLinkDesc descANLink = new ANLinkDesc();
			descANLink.reset();
			descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
			descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			// Binds every local interface on port 13826, the same port the client addresses its
			// NAME# message to, so requests arriving over the hotspot are received.
			descANLink.m_selfAddr.fromString("0.0.0.0:13826");
			descANLink.m_nSendDataCacheTime = 0;
			
			ANLink al = m_AN.createLink(descANLink);
			
			ANAddress addr = new ANAddress();
			addr.reset();
			
			byte[] buf = new byte[2048];
			
			while ( !m_bStop )
			{
				// recv overwrites addr with the sender of each datagram, so the same object is
				// reused as the reply target. A result of zero or less is treated as idle and
				// leads to a one-second sleep.
				int nRecv = al.recv(addr, buf);
				if ( nRecv > 0 )
				{
					// Decodes only the nRecv bytes received, using the platform default charset.
					String strRecv = new String(buf,0,nRecv);
					if ( strRecv.compareTo("HI") == 0 )
					{
						al.send(addr, "HEY".getBytes());
					}
					else if ( strRecv.startsWith("NAME#") )
					{
						Util.MakeSureExistPathAndNoExistFile(DeviceCopyCommon.DEVICE_COPY_AS_RIGHT_PATH);

						// The reply has the form name?rightPath?menuPath. ClientMsgThread accepts
						// it only if it ends with "Menu.xml", and splits it at the first two '?'
						// characters, so a '?' inside the server name would shift both paths.
						String strContent = String.format("%s%s%s%s%s",
								m_ServerExternParam.strName, "?",
								DeviceCopyCommon.DEVICE_COPY_AS_RIGHT_PATH, "?",
								DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME);

						al.send(addr, strContent.getBytes());	
						// Recorded after replying so this client is among those sent
						// WORK_END_INTERRUPT if the server stops first.
						AddClient(addr);
					}
					else if ( strRecv.equals("WORK_START") )
					{
						// Sent by the client once the menu has been downloaded. It only forwards
						// the event to the callback.
						m_LogicCB.OnDeviceCopyServerStart(
								m_ServerExternParam.nExterdMask,
								m_ServerExternParam.nSerialNumber);
					}
					else if ( strRecv.equals("WORK_END") || strRecv.equals("WORK_END_INTERRUPT") )
					{
						RemoveClient(addr);

						// WORK_END maps to WORK_COMPLETE and WORK_END_INTERRUPT maps to
						// CLIENT_INTTERUPT. Setting INTERRUPT afterwards makes ServerThread leave
						// its loop and tear everything down.
						m_stepGetter.eEndReason = strRecv.equals("WORK_END") ?
							Common.DEVICE_COPY_END_REASON.WORK_COMPLETE : Common.DEVICE_COPY_END_REASON.CLIENT_INTTERUPT;
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						
						m_LogicCB.OnDeviceCopyServerEnd(
								m_ServerExternParam.nExterdMask,
								m_ServerExternParam.nSerialNumber,
								m_stepGetter.eEndReason);
					}
				}
				else
				{
					if ( !ThreadEx.Sleep(1000) )
						break;
				}
			}
			
			// Clears the flag after the loop so a later start of this object does not exit at
			// once.
			m_bStop = false;
			
			if ( al != null )
			{
				m_AN.releaseLink(al);
				al = null;
			}
		}
		
		public void SetStopCmd()
		{
			m_bStop = true;
		}
		
		/**
		 * Drops the earlier entry for the same address and then appends a clone. The clone is
		 * needed because run() reuses one ANAddress for every recv, and storing that object itself
		 * would let the next datagram overwrite the saved entry.
		 */
		public void AddClient( ANAddress addr )
		{
			synchronized( m_listClient )
			{
				for ( int x=0; x<m_listClient.size(); x++ )
				{
					ANAddress t = m_listClient.get(x);
					if ( t.compareTo(addr) == 0 )
					{
						m_listClient.remove(x);
					}
				}
				
				m_listClient.add(addr.clone());
			}
		}
		
		/**
		 * Removes the entry matching addr, if any, under the list lock.
		 */
		public void RemoveClient( ANAddress addr )
		{
			synchronized ( m_listClient )
			{
				for ( int x=0; x<m_listClient.size(); x++ )
				{
					ANAddress t = m_listClient.get(x);
					if ( t.compareTo(addr) == 0 )
					{
						m_listClient.remove(x);
					}
				}
			}
		}
	};

	/**
	 * Client-side UDP loop. Each pass sends "HI", then reads one reply. A reply ending in
	 * "Menu.xml" is parsed for the server's right-file path and menu path, which ClientThread
	 * polls through the getters. "WORK_END_INTERRUPT" only records SERVER_INTTERUPT as the end
	 * reason.
	 */
	private class ClientMsgThread extends ThreadEx
	{
		private boolean 	m_bStopCmd;
		private AN 			m_AN;
		private String 		m_strServerASRightPathFileName;	// AS存放服务器读取密钥的路径文件名
		private String 		m_strServerMenuPathFileName;	// AS需要导入的Menu文件路径文件名
		/**
		 * Guards both path fields, since they are written on this thread and read on ClientThread.
		 */
		private final Object m_lockPath = new Object();

		private WorkingStepGetterImpl m_stepgetter;
		
		public ClientMsgThread( String strThreadName, AN an, WorkingStepGetterImpl stepgetter )
		{
			super(strThreadName);
			
			m_AN = an;
			m_stepgetter = stepgetter;
		}
		
		@Override
		public void run()
		{
			super.run();

			ANLinkDesc descANLink = new ANLinkDesc();
			descANLink.reset();
			descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
			descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
			descANLink.m_selfAddr.fromString("127.0.0.1:13826");
			descANLink.m_nSendDataCacheTime = 0;
			
			ANLink al = m_AN.createLink(descANLink);
				
			// Starts in its reset state and is then overwritten by each recv with the sender, so
			// later "HI" messages go to whoever replied last.
			ANAddress addr = new ANAddress();
			addr.reset();
			
			byte[] buf = new byte[2048];

			while ( !m_bStopCmd )
			{
				al.send(addr,"HI".getBytes());
				
				int nRecv = al.recv(addr, buf);
				if ( nRecv > 0 )
				{
					String strRecv = new String(buf,0,nRecv);
					// Only the end reason changes here. The loop keeps running until setStopCmd,
					// and the work state is left for other code to change.
					if ( strRecv.compareTo("WORK_END_INTERRUPT") == 0 )
					{
						m_stepgetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT;
						continue;
					}
					
					if ( strRecv.endsWith("Menu.xml") )
					{
						// Worked example: "Dev?/a/right?/b/Menu.xml" gives nNameIndex 3 and
						// nRightPathIndex 12. That yields the name "Dev", the right path
						// "/a/right" (characters 4 to 11) and the menu path "/b/Menu.xml" (from
						// character 13).
						int nNameIndex = strRecv.indexOf("?");
						int nRightPathIndex = strRecv.indexOf("?", nNameIndex+1);
						
						if ( nNameIndex != -1 && nRightPathIndex != -1 && nNameIndex != nRightPathIndex )
						{
							String strServerName = strRecv.substring(0,nNameIndex);
							String strServerASRightPathFileName = strRecv.substring(nNameIndex+1, nRightPathIndex);
							String strServerMenuPathFileName = strRecv.substring( nRightPathIndex+1 , strRecv.length() );

							// Both paths are stored under m_lockPath, and ClientThread waits until
							// neither is empty.
							setASRightPathFileName(strServerASRightPathFileName);
							setMenuPathFileName(strServerMenuPathFileName);
						}
					}
				}
				else
				{
					// A failed sleep marks the shared state INTERRUPT, so ClientThread stops at
					// its next check.
					if ( !ThreadEx.Sleep(1000) )
					{
						m_stepgetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						break;
					}
				}
			}
			
			// Reset after the loop so a later run does not stop at once.
			m_bStopCmd = false;
			
			if ( al != null )
			{
				m_AN.releaseLink(al);
				al = null;
			}
		}
		
		public void setStopCmd()
		{
			m_bStopCmd = true;
		}
		
		public void setASRightPathFileName( String strFileName)
		{
			synchronized ( m_lockPath )
			{
				m_strServerASRightPathFileName = strFileName;
			}
		}
		
		/**
		 * Returns null until a menu reply has been parsed.
		 */
		public String getASRightPathFileName()
		{
			synchronized ( m_lockPath )
			{
				return m_strServerASRightPathFileName;
			}
		}
		
		public void setMenuPathFileName( String strFileName)
		{
			synchronized ( m_lockPath )
			{
				m_strServerMenuPathFileName = strFileName;
			}
		}
		
		public String getMenuPathFileName()
		{
			synchronized ( m_lockPath )
			{
				return m_strServerMenuPathFileName;
			}
		}
	};

	/**
	 * Server worker. It sets up the AN instance and starts ServerMsgThread. It disables station
	 * Wi-Fi and waits for the DISABLED state, enables the hotspot and exports the selected data
	 * with ServerExportPrepareData. It then waits for the hotspot to report enabled, binds a link
	 * and an ASService to the local address, and idles in one-second steps until the shared state
	 * stops being WORK.
	 */
	private class ServerThread extends ThreadEx
	{
		private WorkingStepGetterImpl m_stepGetter;
		
		public ServerThread( String strThreadName )
		{
			super(strThreadName);
			
			// A fresh step getter for each thread object. The same instance is handed to
			// ServerMsgThread, so an end message from a client stops this thread's loop.
			m_stepGetter = new WorkingStepGetterImpl();
		}
		
		@Override
		public void run()
		{
			super.run();
			
			// Set before anything else. CheckNeedKeepWorking returns false for any other state, so
			// every later check depends on this line.
			m_stepGetter.eWorkState = Common.WORK_STATE.WORK;
			
			Context context = AppMain.GetApplication().getApplicationContext();
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			ASService m_ASService = null;
			ServerMsgThread thdMsg = null;
			ANLink al = null;
			AN an = null;
			
			// A do/while(false) block used for early exits. Every break jumps to the teardown code
			// after it, which releases only what was created.
			do 
			{
				an = new AN();
				
				ANDesc descAN = new ANDesc();
				descAN.reset();
				descAN.m_bMultiThread = 1;
				descAN.m_uWorkThreadCount = 4;
				
				if ( !an.initialize(descAN) )
					break;
				if ( !an.begin() )
					break;
				
				// Started before the hotspot exists, so it is already listening when a client
				// joins.
				thdMsg = new ServerMsgThread("ServerMsgThread", an, m_stepGetter);
				thdMsg.start();

				// The hotspot is requested only after getWifiState reports DISABLED.
				if ( wm.isWifiEnabled() == true )
				{
					wm.setWifiEnabled(false);

					final ReentrantLock		lr = new ReentrantLock();
					final Condition cond = lr.newCondition();
					// Signals the condition when a WIFI_STATE_CHANGED broadcast reports DISABLED.
					// The wait loop below also re-reads getWifiState every 100 ms, so a missed
					// broadcast only delays the wait.
					BroadcastReceiver br = new BroadcastReceiver()
					{
						public void onReceive(Context context, Intent intent)
						{
							switch( intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN) )
							{
							case WifiManager.WIFI_STATE_DISABLED:
								lr.lock();
								cond.signal();
								lr.unlock();
								break;
							}
						}
					};
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
					context.registerReceiver( br, filter );
					
					lr.lock();
					try
					{
						while ( wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED )
							cond.await(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e)
					{
						// Restores the thread's interrupt flag and marks the work interrupted. The
						// break leaves the outer do block, and the finally clause still releases
						// the lock.
						Thread.currentThread().interrupt();
						
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						break;
					} finally
					{
						lr.unlock();
					}

					context.unregisterReceiver(br);
				}
				
				// Open network settings with KeyMgmt.NONE. Unlike the client's config, the SSID is
				// not wrapped in quotes here.
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = DEFAULT_HOT_POT_NAME;
				config.wepKeys[0] = "\"\""; 
				config.priority = 0;
				config.wepTxKeyIndex = 0;
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				try
				{
					// setWifiApEnabled is not part of the public WifiManager API, so it is looked
					// up and invoked by reflection. A false result or any exception ends the run
					// with SERVER_EXCEPTION.
					Method method = wm.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
					Boolean rt = (Boolean) method.invoke(wm, config, true);
					if ( rt.booleanValue() == false )
					{
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
						break;
					}
				} catch ( Exception e )
				{
					m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
					m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
					break;
				}
				
				// Exports the data and writes the menu while the hotspot comes up. It returns
				// false if work was stopped partway or the menu could not be written.
				if ( !ServerExportPrepareData(m_ServerExternParam.descDeviceCopy, m_stepGetter) )
					break;
				
				boolean bAPEnable = false;
				
				// Polls isWifiApEnabled until it reports true. Any reflection failure ends the run
				// with SERVER_EXCEPTION and leaves bAPEnable false.
				do 
				{ 
					try 
					{ 
						Method method = wm.getClass().getMethod("isWifiApEnabled"); 
						method.setAccessible(true); 
						Boolean rt = (Boolean) method.invoke(wm); 
						if ( rt.booleanValue() == true )
						{
							bAPEnable = true;
							break;
						}
					} catch (Exception e) 
					{ 
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
						break;
					}
				} while (true); 
				
				if ( !bAPEnable )
					break;
				
				// A null result means no usable local address, which ends the run with
				// SERVER_EXCEPTION. The same string is parsed into both the link's own address and
				// the ASService's address.
				String strIP = Util.GetIPString(4678);
				if ( strIP == null )
				{
					m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
					m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
					break;
				}

				ANLinkDesc descANLink = new ANLinkDesc();
				descANLink.reset();
				descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
				descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
				descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
				descANLink.m_nSendDataCacheTime = 0;
				descANLink.m_selfAddr.fromString(strIP);
				
				// This link is used only to send WORK_END_INTERRUPT to the clients still recorded
				// when work stops.
				al = an.createLink(descANLink);
				
				ANAddress addrSelf = new ANAddress();
				addrSelf.fromString(strIP);
				
				do
				{
					// The service receives the local address as userobj, accepts up to 4
					// connections and uses "./" as its root path. Client sessions connect to the
					// server address on port 4678.
					ASServiceDesc desc = new ASServiceDesc();
					desc.reset();
					desc.userobj 			= addrSelf;
					desc.nMaxConnCount 		= 4;
					desc.strRootPath 		= "./";

					m_ASService = new ASService();
					
					if ( !m_ASService.initialize(desc) )
					{
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
						break;
					}
					
					if ( !m_ASService.begin() )
					{
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_EXCEPTION;
						break;
					}
					
					// Keep-alive loop. It leaves when a client's end message,
					// SetWorkState(INTERRUPT) or a failed sleep changes the shared state.
					while ( true )
					{
						// 工作结束时通知所有尚未结束的客户端
						if ( !m_stepGetter.CheckNeedKeepWorking() )
						{
							for ( ANAddress t : thdMsg.GetClientList() )
								al.send(t, "WORK_END_INTERRUPT".getBytes());
							break;
						}
						
						// A failed sleep sets INTERRUPT and leaves without sending any end message
						// to clients.
						if ( !ThreadEx.Sleep(1000) )
						{
							m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
							break;
						}
					}
				} while ( false );

			} while ( false );
			
			// The message thread is stopped and joined before the AN instance is released, because
			// that thread releases its own link through m_AN when its loop ends.
			if ( thdMsg != null )
			{
				thdMsg.SetStopCmd();
				thdMsg.Join();
				thdMsg = null;
			}
			
			// The link is released before end() and release(), and the whole block is skipped if
			// initialize never succeeded.
			if ( an != null && an.isInitialized() )
			{
				if ( al != null )
				{
					an.releaseLink(al);
					al = null;
				}

				if ( an.isBegin() )
					an.end();

				an.release();
				an = null;
			}
			
			// The service is ended only if begin succeeded, and released only if initialize
			// succeeded.
			if ( m_ASService != null )
			{
				if ( m_ASService.isInitialized() )
				{
					if ( m_ASService.isBegin() )
						m_ASService.end();
					
					m_ASService.release();
					m_ASService = null;
				}
			}

			// Clearing this field lets StartServer launch a new run, and GetWorkState stops
			// reporting this thread.
			m_thdServer = null;
			m_stepGetter.eWorkState = Common.WORK_STATE.INVALID;
		}
		
		/**
		 * Used by SetWorkState and GetWorkState to reach this run's shared state from other
		 * threads.
		 */
		public WorkingStepGetterImpl getStepGetter()
		{
			return m_stepGetter;
		}
	};

	/**
	 * Client worker. It sets up the AN instance and a link, enables Wi-Fi if needed, joins the
	 * server's hotspot and sends NAME# to the DHCP server address. It then waits for
	 * ClientMsgThread to learn the server paths, retries the menu download until it works or work
	 * stops, sends WORK_START and runs AsyncDeviceCopy. Afterwards it always reports the end
	 * through OnDeviceCopyClientEnd and releases its resources.
	 */
	private class ClientThread extends ThreadEx
	{
		private WorkingStepGetterImpl m_stepGetter;
		
		public ClientThread( String strThreadName )
		{
			super(strThreadName);
			
			m_stepGetter = new WorkingStepGetterImpl();
		}
		
		@Override
		public void run()
		{
			super.run();
			
			m_stepGetter.eWorkState = Common.WORK_STATE.WORK;

            final Context context 			= AppMain.GetApplication().getApplicationContext();
            WifiManager wm 					= (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ClientMsgThread thdMsg 			= null;
            ANLink al 						= null;
            ANAddress serveraddr 			= null;
            AS as							= null;
            AN an							= null;

			do
			{
				an = new AN();
				
				ANDesc descAN = new ANDesc();
				descAN.reset();
				descAN.m_bMultiThread = 1;
				descAN.m_uWorkThreadCount = 4;
				
				if ( !an.initialize(descAN) )
					break;
				if ( !an.begin() )
					break;
				
				// No own address is set on this link. It sends NAME#, WORK_START and the final end
				// message to the server.
				ANLinkDesc descANLink = new ANLinkDesc();
				descANLink.reset();
				descANLink.m_alf = ANLinkDesc.AN_LINK_FUNCTION.ALF_UDP;
				descANLink.m_smode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
				descANLink.m_rmode = ANLinkDesc.AN_LINK_MODE.ALM_SYNC;
				descANLink.m_nSendDataCacheTime = 0;
				
				al = an.createLink(descANLink);
				{
					// Mirrors the server's wait, but waits for WIFI_STATE_ENABLED, again
					// re-checking every 100 ms in case a broadcast is missed.
					if ( wm.isWifiEnabled() == false )
					{
						wm.setWifiEnabled(true);
						
						final ReentrantLock lr = new ReentrantLock();
						final Condition cond = lr.newCondition();
						
						BroadcastReceiver br = new BroadcastReceiver()
						{
							public void onReceive(Context context, Intent intent)
							{
								switch( intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN) )
								{
								case WifiManager.WIFI_STATE_ENABLED:
									lr.lock();
									cond.signal();
									lr.unlock();
									break;
								}
							}
						};
						IntentFilter filter = new IntentFilter();
						filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
						context.registerReceiver( br, filter );
						
						lr.lock();
						try
						{
							while ( wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED )
								cond.await(100, TimeUnit.MILLISECONDS);
	        			} catch (InterruptedException e)
	        			{
							Thread.currentThread().interrupt();
							
	        				m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
	        				break;
						} finally
						{
							lr.unlock();
						}
	        			
						context.unregisterReceiver(br);
					}
	                
					if ( !m_stepGetter.CheckNeedKeepWorking() )
						break;
	                
	                WifiConfiguration config = new WifiConfiguration();
	                // WifiManager.addNetwork expects the SSID in double quotes. The network is
	                // open, with KeyMgmt.NONE.
	                config.SSID = "\"" + DEFAULT_HOT_POT_NAME + "\"";
	                config.wepKeys[0] = "\"\"";
	                config.priority = 0;
	                config.wepTxKeyIndex = 0;
	                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	                
	                // A negative network id means the configuration was rejected, and the run ends
	                // with CLIENT_EXCEPTION.
	                int nNetworkID = wm.addNetwork(config);
	                if ( nNetworkID < 0 )
	                {
	                	m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
	    				m_stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.CLIENT_EXCEPTION;
        				break;
	                }
	                
	                final ReentrantLock lrEnableHotpot = new ReentrantLock();
	                final Condition condEnableHotpot = lrEnableHotpot.newCondition();
	                
	                // Signals on any NETWORK_STATE_CHANGED broadcast whose NetworkInfo is
	                // CONNECTED, whichever network that is. The SSID check below confirms the
	                // right network was joined.
	                BroadcastReceiver brEnableHotpot = new BroadcastReceiver()
	        		{  
	        			@Override  
	        			public void onReceive(Context context, Intent intent)
	        			{
	        				if ( WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()) )
	        				{
	        					Parcelable pe = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	        					if ( pe != null )
	        					{
		        					NetworkInfo ni = (NetworkInfo)pe; 
		        					switch ( ni.getState() )
		        					{
		        					case CONNECTED:
		        						lrEnableHotpot.lock();
		        						condEnableHotpot.signal();
		        						lrEnableHotpot.unlock();
		        						break;
		        					}
	        					}
	        				}
	        			}
	        		};
	        		
	                // Retry loop. It registers the receiver and repeats enableNetwork with 100 ms
	                // waits until a CONNECTED signal arrives, then checks the SSID. If the device
	                // joined another network, it sleeps 500 ms and tries again; a failed sleep
	                // ends the run as INTERRUPT.
	                while ( true )
	                {
	                	IntentFilter filter = new IntentFilter();
	                	filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	                	context.registerReceiver(brEnableHotpot, filter);
	                	
	                	boolean bSuccess = true;
	                	while ( true )
	                	{
	                		wm.enableNetwork(nNetworkID, true);
	                		
	                		lrEnableHotpot.lock();
	                		try
	                		{
	                			// Condition.await with a timeout returns true only if it was
	                			// signalled before the 100 ms ran out. A timeout falls through to
	                			// the stop check and another enableNetwork call.
	                			if ( condEnableHotpot.await(100,TimeUnit.MILLISECONDS) )
	                				break;
		        			} catch (InterruptedException e)
		        			{
								Thread.currentThread().interrupt();
								
		        				m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
		        				bSuccess = false;
		        				break;
							} finally
							{
								lrEnableHotpot.unlock();
							}
		        			
							if ( !m_stepGetter.CheckNeedKeepWorking() )
							{
								bSuccess = false;
								break;
							}
	                	}

	                	context.unregisterReceiver(brEnableHotpot);
	                	
	                	if ( !bSuccess )
	                		break;
	        			if ( !m_stepGetter.CheckNeedKeepWorking() )
	        				break;
	                	// getSSID may return the name wrapped in quotes, so contains is used
	                	// rather than equals.
	                	if ( wm.getConnectionInfo().getSSID().contains(DEFAULT_HOT_POT_NAME) )
	                		break;
	        			
	        			if ( ThreadEx.Sleep(500) )
						{
							continue;
						}
	        			
		                m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
		                break;
	                }

	                if ( !m_stepGetter.CheckNeedKeepWorking() )
	                	break;
					
					// On the hotspot network, the DHCP server address is taken as the server
					// device's address.
					DhcpInfo dhcpInfo = wm.getDhcpInfo();
					
					serveraddr = new ANAddress();
					serveraddr.m_ip = dhcpInfo.serverAddress;
					// The port matches the one ServerMsgThread binds.
					serveraddr.m_port = 13826;
					
					// The server only checks the NAME# prefix. Its reply carrying the paths is
					// picked up by ClientMsgThread, which is started just below.
					al.send(serveraddr, ("NAME#" + m_ClientExternParam.strName).getBytes());
				}

				if ( !m_stepGetter.CheckNeedKeepWorking() )
					break;
				
				thdMsg = new ClientMsgThread("ClientMsgThread", an, m_stepGetter);
				thdMsg.start();

				// Polls every 100 ms until both paths have been parsed. Stop requests and failed
				// sleeps end the wait.
				while ( AlgoString.isEmpty(thdMsg.getASRightPathFileName()) ||
						AlgoString.isEmpty(thdMsg.getMenuPathFileName()) )
				{
					if ( !ThreadEx.Sleep(100) )
					{
						m_stepGetter.eWorkState = Common.WORK_STATE.INTERRUPT;
						break;
					}
					
					if ( !m_stepGetter.CheckNeedKeepWorking() )
						break;
				}
				
				if ( !m_stepGetter.CheckNeedKeepWorking() )
					break;
				
				as = new AS();
				
				ASDesc descAS = new ASDesc();
				descAS.reset();

				if ( !as.initialize(descAS) )
					break;

				// Retries indefinitely, building a new session on each attempt, until the menu has
				// been read or work stops.
				MenuFile.MenuDesc serverMenuFileDesc = null;
				while ( m_stepGetter.CheckNeedKeepWorking() )
				{
					serverMenuFileDesc = ClientImportPrepareData(serveraddr,
							thdMsg.getASRightPathFileName(),
							thdMsg.getMenuPathFileName(),
							m_ClientExternParam.nExterdMask,
							m_ClientExternParam.nSerialNumber,
							as,
							m_stepGetter);
					if ( serverMenuFileDesc != null )
						break;
				}

				if ( !m_stepGetter.CheckNeedKeepWorking() )
					break;
				
				// Lets the server fire OnDeviceCopyServerStart.
				al.send(serveraddr, "WORK_START".getBytes());

				// Runs the whole transfer on this thread and returns when it is done. The server
				// address is passed as a clone.
				AsyncDeviceCopy( m_ClientExternParam,
						serveraddr.clone(),
						serverMenuFileDesc,
						as,
						m_stepGetter,
						thdMsg.getASRightPathFileName());
			} while ( false );

			// Runs only if the hotspot was joined. WORK_COMPLETE sends WORK_END and
			// CLIENT_INTTERUPT sends WORK_END_INTERRUPT, so the server removes this client and
			// ends its own run. Any other reason sends nothing.
			if ( serveraddr != null )
			{
				if ( m_stepGetter.eEndReason == Common.DEVICE_COPY_END_REASON.WORK_COMPLETE )
					al.send(serveraddr, "WORK_END".getBytes());
				else if ( m_stepGetter.eEndReason == Common.DEVICE_COPY_END_REASON.CLIENT_INTTERUPT )
					al.send(serveraddr, "WORK_END_INTERRUPT".getBytes());
			}

			// Called on every path out of the do block, including early failures, with whatever
			// reason was recorded, which may be null.
			m_LogicCB.OnDeviceCopyClientEnd(
					m_ClientExternParam.nExterdMask,
					m_ClientExternParam.nSerialNumber,
					m_stepGetter.eEndReason);

			if ( as != null && as.isInitialized() )
			{
				as.release();
				as = null;
			}
			
			// Stopped before the AN instance is released, because the message thread releases its
			// own link through that instance.
			if ( thdMsg != null )
			{
				thdMsg.setStopCmd();
				thdMsg.Join();
				thdMsg = null;
			}

			if ( an != null && an.isInitialized() )
			{
				if ( al != null )
				{
					an.releaseLink(al);
					al = null;
				}

				if ( an.isBegin() )
					an.end();

				an.release();
				an = null;
			}
			
			// Clearing this field lets StartClient launch a new run.
			m_thdClient = null;

			m_stepGetter.eWorkState = Common.WORK_STATE.INVALID;
		}
		
		public WorkingStepGetterImpl getStepGetter()
		{
			return m_stepGetter;
		}
	};

	/**
	 * Progress sink for the server's export phase. Numeric progress is ignored and always reads as
	 * 0. Each change to step, backup type, item name or state sends a cloned ProgressParam to
	 * OnDeviceCopyServerPrepareProgerss; setting a value equal to the current one sends nothing.
	 */
	private class ExportProgress implements TaskProgressCallBack
	{
		private ProgressParam m_progressParam;
		
		public ExportProgress()
		{
			m_progressParam = new ProgressParam();
		}
		
		@Override
		public void SetTotalProgress(long lTotalPgr) {
		}

		@Override
		public long GetTotalProgress() {
			return 0;
		}

		@Override
		public void ForwardTotalProgress(long lForwardPgr) {
		}

		@Override
		public void SetCurrentProgress(long lCurPgr) {
		}

		@Override
		public long GetCurrentProgress() {
			return 0;
		}

		@Override
		public void ForwardCurProgress(long lForwardPgr) {
		}

		@Override
		public void BeginTrans() {
		}

		@Override
		public void EndTrans() {
		}

		@Override
		public void SetStepTips(ProgressParam.PROGRESS_TIPS eTips) {
			if ( m_progressParam.eStep != eTips )
			{
				m_progressParam.eStep = eTips;
				Notify();
			}
		}

		@Override
		public void SetBakType(Common.BAK_TYPE eType) {
			if ( m_progressParam.eBakType != eType )
			{
				m_progressParam.eBakType = eType;
				Notify();
			}
		}

		@Override
		public void SetItemNameString(String strFileName) {
			if ( !AlgoString.isEqual( m_progressParam.strItemName, strFileName) )
			{
				m_progressParam.strItemName = strFileName;
				Notify();
			}
		}

		@Override
		public void SetStateTips(ProgressParam.PROGRESS_TIPS eTips) {
			if ( m_progressParam.eState != eTips )
			{
				m_progressParam.eState = eTips;
				Notify();
			}
		}
		
		/**
		 * Sends a clone, so the receiver gets a snapshot that later setters do not change.
		 */
		public void Notify()
		{
			m_LogicCB.OnDeviceCopyServerPrepareProgerss(
					m_ServerExternParam.nExterdMask, 
					m_ServerExternParam.nSerialNumber,
					m_progressParam.Clone());
		}
	};
	
	/**
	 * Arguments of the current StartServer call, read by ServerThread, ServerMsgThread and
	 * ExportProgress. Reset clears them before each start.
	 */
	private class ServerExternParam
	{
		public int 					nExterdMask;
		public int 					nSerialNumber;
		public String 				strName;  
		public DeviceCopyServerDesc descDeviceCopy;
		
		public void Reset()
		{
			nExterdMask = 0;
			nSerialNumber = 0;
			strName = null;
			descDeviceCopy = null;
		}
		
		public ServerExternParam() 
		{
			nExterdMask = 0;
			nSerialNumber = 0;
			strName = null;
		}
	};
	
	/**
	 * Arguments of the current StartClient call. AsyncDeviceCopy may add the APP bit to
	 * nBackupTypeMask during a run.
	 */
	private class ClientExternParam
	{
		public int 					nExterdMask;
		public int 					nSerialNumber;
		public String 				strName;
		public Common.RESTORE_MODE[]	arrRestoreMode;
		public int					nBackupTypeMask;
		public boolean				bNeedRestoreAppData;
		
		public void Reset()
		{
			nExterdMask = 0;
			nSerialNumber = 0;
			strName = null;
			arrRestoreMode = null;
			nBackupTypeMask = 0;
			bNeedRestoreAppData = false;
		}
		
		public ClientExternParam() 
		{
			nExterdMask = 0;
			nSerialNumber = 0;
			strName = null;
			arrRestoreMode = null;
			nBackupTypeMask = 0;
			bNeedRestoreAppData = false;
		}
	};

	private LogicCallBack 		m_LogicCB;
	private ServerExternParam 	m_ServerExternParam;
	private ClientExternParam 	m_ClientExternParam;
	/**
	 * Non-null while a run is in progress. The thread clears its own field at the end of run,
	 * which is what allows the next Start call.
	 */
	private ServerThread 		m_thdServer;
	private ClientThread 		m_thdClient;

	public DeviceCopy( LogicCallBack lcb )
	{
		m_thdServer	= null;
		m_thdClient	= null;
		
		m_ServerExternParam = new ServerExternParam();
		m_ClientExternParam = new ClientExternParam();
		m_LogicCB = lcb;
	}
	
	/**
	*  功能
	*	启动客户端服务
	*  参数
	*	nExterdMask					[in]扩展屏蔽位
	*	nSerialNumber				[in]回调序列号
	*	strName						[in]设备名称
	*	arrRestoreMode				[in]还原模式
	*	nBackupTypeMask				[in]BAK_TYPE的掩码
	*	bNeedRestoreAppData        	[in]是否还原程序数据	
	*  返回值
	*	true 成功;false失败
	*  说明
	*	失败情况：已有客户端服务被启动还没结束
	*/	
	public boolean StartClient(
			int  nExterdMask,
			int  nSerialNumber,
			String strName,
			Common.RESTORE_MODE[]	arrRestoreMode,
			int  nBackupTypeMask,
			boolean bNeedRestoreAppData)
	{
		// Only a running client blocks this call; a running server does not.
		if ( m_thdClient != null )
			return false;
		
		m_ClientExternParam.Reset();
		m_ClientExternParam.nExterdMask = nExterdMask;
		m_ClientExternParam.nSerialNumber = nSerialNumber;
		m_ClientExternParam.strName = strName;
		m_ClientExternParam.arrRestoreMode = arrRestoreMode;
		m_ClientExternParam.nBackupTypeMask = nBackupTypeMask;
		m_ClientExternParam.bNeedRestoreAppData = bNeedRestoreAppData;
		
		m_thdClient = new ClientThread("ClientThread");
		m_thdClient.start();
		
		return true;
	}

	/**
	*  功能
	*	启动服务器端服务
	*  参数
	*	nExterdMask			[in]扩展屏蔽位
	*	nSerialNumber		[in]回调序列号
	*	strName				[in]设备名称
	*	descDeviceCopy		[in]设备拷贝服务器的设置数据
	*  返回值
	*	true 服务启动成功;false服务启动失败
	*  说明
	*	失败情况：1.已有服务端服务被启动还没结束
	*/	
	public boolean StartServer(
			int nExterdMask,
			int nSerialNumber,
			String strName,
			DeviceCopyServerDesc descDeviceCopy )
	{
		// Only a running server blocks this call; a running client does not.
		if ( m_thdServer != null )
			return false;
		
		m_ServerExternParam.Reset();
		m_ServerExternParam.nExterdMask = nExterdMask;
		m_ServerExternParam.nSerialNumber = nSerialNumber;
		m_ServerExternParam.strName = strName;
		m_ServerExternParam.descDeviceCopy = descDeviceCopy;
		
		m_thdServer = new ServerThread("ServerThread");
		m_thdServer.start();
		
		return true;
	}
	
	/**
	*  功能
	*	设置当前设备拷贝的状态
	*  参数
	*  	eState				[in]表示设备拷贝的状态
	*  说明
	*	NONE
	*/	
	public void SetWorkState( Common.WORK_STATE eState )
	{
		// When a client run exists, only the client is affected. INTERRUPT also records the end
		// reason and interrupts the worker thread, which wakes any blocked Condition.await so the
		// waits in run notice the stop.
		if ( m_thdClient != null )
		{
			WorkingStepGetterImpl stepGetter = m_thdClient.getStepGetter();
			stepGetter.eWorkState = eState;
			if ( eState == Common.WORK_STATE.INTERRUPT )
			{
				stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.CLIENT_INTTERUPT;
				m_thdClient.interrupt();
			}
		}
		else if ( m_thdServer != null )
		{
			WorkingStepGetterImpl stepGetter = m_thdServer.getStepGetter();
			stepGetter.eWorkState = eState;
			if ( eState == Common.WORK_STATE.INTERRUPT )
			{
				stepGetter.eEndReason = Common.DEVICE_COPY_END_REASON.SERVER_INTTERUPT;
				m_thdServer.interrupt();
			}
		}
	}

	/**
	*  功能
	*	获得当前设备拷贝的状态
	*  返回值
	*	返回表示设备拷贝的状态
	*  说明
	*	NONE
	*/	
	public Common.WORK_STATE GetWorkState()
	{
		// Uses the same client-first order as SetWorkState, and returns INVALID when neither side
		// is running.
		if ( m_thdClient != null )
			return m_thdClient.getStepGetter().eWorkState;
		else if ( m_thdServer != null )
			return m_thdServer.getStepGetter().eWorkState;
		
		return Common.WORK_STATE.INVALID;
	}

	/**
	 * The size comes from File.length, which gives 0 for a path that does not exist.
	 */
	private void FillFileInfo( 
			MenuFile.SingleFileDesc desc,
			String strPathFileName)
	{
		desc.strPathFileName = strPathFileName;
		desc.lFileSize = new File(strPathFileName).length();
	}
	
	/**
	 * Makes at most 3 attempts, and retries only on FAIL_DOWNLOAD_DATA_BROKEN; any other failure
	 * returns at once. After a broken attempt the total progress grows by the bytes that attempt
	 * counted. For example, a 400-byte file that broke after 250 bytes adds 250 to the total, so
	 * the full re-download still fits. A file that ends in failure is deleted.
	 */
	private static Common.DATA_SET_RESULT DownloadFromAS(
			byte[] 				buffer,
			ASSession 			session,
			ASFileDesc 			descFile,
			String 				strLocalPathFileName,
			TaskProgressCallBack pgr,
			WorkingStepGetter	stepGetter)
	{
		Common.DATA_SET_RESULT eResult;
		int nReDoCounter = 0;
		while ( true )
		{
			long lCurPgr = 0;
			if ( pgr != null )
				lCurPgr = pgr.GetCurrentProgress();
			eResult = InternalDownloadFromAS(buffer,session,descFile,strLocalPathFileName,pgr,stepGetter);
			if ( eResult == Common.DATA_SET_RESULT.SUCCESS )
				break;
			
			Lg.e(String.format(Locale.ENGLISH, "Helper::DownloadFromAS() download fail, file: %s, reason: %s, redo: %d."
				, descFile.strFileName, eResult.toString(), nReDoCounter));

			if ( eResult != Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN )
				break;

			if ( pgr != null )
			{
				long lCurPgr2 = pgr.GetCurrentProgress();
				pgr.ForwardTotalProgress(lCurPgr2 - lCurPgr);
			}
			
			nReDoCounter ++;
			if ( nReDoCounter >= 3 )
				break;
		}
		
		if ( eResult != Common.DATA_SET_RESULT.SUCCESS )
			new File(strLocalPathFileName).delete();

		return eResult;
	}
	
	/**
	 * The buffer must hold at least 1638400 bytes, the chunk size requested from each read; both
	 * callers allocate exactly that. The result is SUCCESS only when the bytes written equal the
	 * remote size. Otherwise it is FAIL_INTERRUPT if work was stopped, or
	 * FAIL_DOWNLOAD_DATA_BROKEN. A session that cannot open the file gives
	 * FAIL_REMOTE_FILE_NOT_EXIST.
	 */
	private static Common.DATA_SET_RESULT InternalDownloadFromAS(
			byte[] 				buffer,
			ASSession 			session,
			ASFileDesc 			descFile,
			String 				strLocalPathFileName,
			TaskProgressCallBack pgr,
			WorkingStepGetter	stepGetter)
	{
		ASFile fileRemote = session.open(descFile);
		if ( fileRemote != null )
		{
			Util.MakeSureExistPathAndNoExistFile(strLocalPathFileName);

			RAFileLocal fileLocal = new RAFileLocal();
			fileLocal.open(strLocalPathFileName,"rw");
			// Truncates the local file, so a shorter download cannot leave the old file's tail
			// behind.
			fileLocal.setSize(0);
			
			if ( pgr != null )
			{
				pgr.BeginTrans();
			}
			
			long lTotal = 0;
			while ( true )
			{
				// A read of zero or less ends the loop. The size check after it decides whether
				// that was the real end of the file.
				long lLength = fileRemote.read(buffer, 0, 1638400);
				if ( lLength <= 0 )
					break;
				
				if ( pgr != null )
					pgr.ForwardCurProgress(lLength);
				
				long lWrite = fileLocal.write(buffer, 0, (int)lLength);
				// A short write stops the copy. lTotal then falls below the remote size, and the
				// result becomes a broken or interrupted download.
				if ( lWrite != lLength )
					break;
				
				lTotal += lLength;
				
				if ( stepGetter != null && !stepGetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( pgr != null )
				pgr.EndTrans();
			
			fileLocal.flush();
			fileLocal.close();
			fileLocal = null;

			long lSize = fileRemote.getSize();
			
			fileRemote.close();
			fileRemote = null;
			
			if ( lTotal == lSize )
				return Common.DATA_SET_RESULT.SUCCESS;
			else if ( stepGetter != null && !stepGetter.CheckNeedKeepWorking() )
				return Common.DATA_SET_RESULT.FAIL_INTERRUPT;
			else
				return Common.DATA_SET_RESULT.FAIL_DOWNLOAD_DATA_BROKEN;
		}
		else
		{
			return Common.DATA_SET_RESULT.FAIL_REMOTE_FILE_NOT_EXIST;
		}
	}
	
	/**
	 * Fills a MenuDesc for each type bit set in descDeviceCopy.nTypeMask, in a fixed order, and
	 * then writes it to MENU_FULL_PATH_FILE_NAME. Exported types get an entry only when their
	 * export succeeds; media, ringtones and APKs are listed by path and size without copying.
	 * BLUE_TOOTH, HOT_POT, MEMO and VOICE_MEMO only update the progress type. A stop request skips
	 * the menu write, so false is returned. OnDeviceCopyServerPrepareEnd is sent with the result
	 * on every path.
	 */
	private boolean ServerExportPrepareData( 
			DeviceCopyServerDesc descDeviceCopy,
			WorkingStepGetterImpl stepgetter )
	{
		Context context = AppMain.GetApplication().getApplicationContext();
		boolean bResult = false;

		m_LogicCB.OnDeviceCopyServerPrepareStart(
				m_ServerExternParam.nExterdMask, 
				m_ServerExternParam.nSerialNumber);
		
		do 
		{
			ExportProgress exportPgr = new ExportProgress();
			exportPgr.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);
			
			MenuFile.MenuDesc descXML = new MenuFile.MenuDesc();
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[1]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.CONTACT);
				
				String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.CONTACT);
				int nContact = ContactCommon.ExportFile(context, strExportPath, exportPgr );
				// The export reports failure as -1, and a failed type is simply left out of the
				// menu.
				if ( nContact != -1 )
				{
					descXML.descContact = new MenuFile.SingleFileDesc();
					FillFileInfo(descXML.descContact,strExportPath);
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[2]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.HISTORY_CALL);

				String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.HISTORY_CALL);
				// Call and SMS exports also receive the step getter, so a stop request can end
				// them partway.
				int nHistoryCall = HistoryCallCommon.ExportFile(context, strExportPath, stepgetter, exportPgr );
				if ( nHistoryCall != -1 )
				{
					descXML.descHistoryCall = new MenuFile.SingleFileDesc();
					FillFileInfo(descXML.descHistoryCall,strExportPath);
				}

				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[3]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.HISTORY_SMS);
				
				String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.HISTORY_SMS);
				int nHistorySMS = HistorySMSCommon.ExportFile(context, strExportPath, stepgetter, exportPgr );
				if ( nHistorySMS != -1 )
				{
					descXML.descHistorySMS = new MenuFile.SingleFileDesc();
					FillFileInfo(descXML.descHistorySMS,strExportPath);
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[4]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.BLUE_TOOTH);
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[5]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.WIFI);
				
				String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.WIFI);

				if ( WifiCommon.ExportFile(context, strExportPath, exportPgr) )
				{
					descXML.descWifi = new MenuFile.SingleFileDesc();
					FillFileInfo(descXML.descWifi,strExportPath);
				}

				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[6]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.HOT_POT);
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[7]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.RINGTONE);
				descXML.listRingtoneDesc = new ArrayListEx<MenuFile.SingleRingtoneFileDesc>();

				// Only existing regular files are listed, and each keeps the ringtone type
				// supplied by the caller.
				for ( DeviceCopyServerDesc.RingtoneInfo temp : descDeviceCopy.listRingtonePathFileName )
				{
					File file = new File(temp.strPathFileName);
					if ( file.isFile() && file.exists() )
					{
						MenuFile.SingleRingtoneFileDesc descTemp = new MenuFile.SingleRingtoneFileDesc();
						FillFileInfo(descTemp,temp.strPathFileName);
						descTemp.nRingtoneType = temp.nType;
						descXML.listRingtoneDesc.add(descTemp);
						exportPgr.SetItemNameString(temp.strPathFileName);
						
						// The inner break only stops the file loop. The check after the loop then
						// leaves the whole export.
						if ( !stepgetter.CheckNeedKeepWorking() )
							break;
					}
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[8]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.MEMO);
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[9]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.VOICE_MEMO);
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[10]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.MUSIC);
				descXML.listMusicDesc = new ArrayListEx<MenuFile.SingleFileDesc>();

				// No existence check is made here, so a missing file is listed with size 0.
				for ( String temp : descDeviceCopy.listMusicPathFileName  )
				{
					MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
					FillFileInfo(descTemp,temp);
					descXML.listMusicDesc.add(descTemp);
					
					exportPgr.SetItemNameString(descTemp.strPathFileName);
					
					if ( !stepgetter.CheckNeedKeepWorking() )
						break;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[11]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.PICTURE);
				descXML.listPictureDesc = new ArrayListEx<MenuFile.SingleFileDesc>();

				for ( String temp : descDeviceCopy.listPicturePathFileName  )
				{
					MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
					FillFileInfo(descTemp,temp);
					descXML.listPictureDesc.add(descTemp);
					
					exportPgr.SetItemNameString(descTemp.strPathFileName);
					
					if ( !stepgetter.CheckNeedKeepWorking() )
						break;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[12]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.VIDEO);
				descXML.listVideoDesc = new ArrayListEx<MenuFile.SingleFileDesc>();

				for ( String temp : descDeviceCopy.listVideoPathFileName  )
				{
					MenuFile.SingleFileDesc descTemp = new MenuFile.SingleFileDesc();
					FillFileInfo(descTemp,temp);
					descXML.listVideoDesc.add(descTemp);
					
					exportPgr.SetItemNameString(descTemp.strPathFileName);
					
					if ( !stepgetter.CheckNeedKeepWorking() )
						break;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[13]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.WALL_PAPER);
				
				String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.WALL_PAPER);
				if ( WallPaperCommon.ExportFile(context, strExportPath, exportPgr) )
				{
					descXML.descWallPaper = new MenuFile.SingleFileDesc();
					FillFileInfo(descXML.descWallPaper,strExportPath);
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}
			
			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[14]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.APP);
				descXML.listAppApkDesc = new ArrayListEx<MenuFile.SingleAppFileDesc>();
				
				int nIndex = 0;
				
				int nMaxCount1 = descDeviceCopy.listAppApkPathFileName.size();
				int nMaxCount2 = descDeviceCopy.listAppPackageName.size();
				
				// Pairs APK paths with package names by index, up to the shorter list. For
				// example, 3 APK paths and 2 package names give 2 entries.
				for ( nIndex = 0; nIndex < nMaxCount1 && nIndex < nMaxCount2; nIndex ++ )
				{
					MenuFile.SingleAppFileDesc descTemp = new MenuFile.SingleAppFileDesc();
					FillFileInfo(descTemp, descDeviceCopy.listAppApkPathFileName.get(nIndex));
					descTemp.strPackageName = descDeviceCopy.listAppPackageName.get(nIndex);
					
					descXML.listAppApkDesc.add(descTemp);

					exportPgr.SetItemNameString(descTemp.strPathFileName);
					
					if ( !stepgetter.CheckNeedKeepWorking() )
						break;
				}

				if ( !stepgetter.CheckNeedKeepWorking() )
					break;

				if ( descDeviceCopy.bIncludeAppData )
				{
					descXML.listAppDataDesc = new ArrayListEx<MenuFile.SingleFileDesc>();
					
					// Adds one entry per package, using null when that package's data export
					// fails. Positions therefore stay aligned with listAppPackageName, and the
					// client skips the null entries.
					for ( String temp : descDeviceCopy.listAppPackageName )
					{
						MenuFile.SingleFileDesc descTemp = null;
						
						String strExportPath = DeviceCopyCommon.GetAppDataExportPathFileName(temp);
						if ( AppCommon.ExportFile(context,temp,strExportPath,exportPgr) )
						{
							descTemp = new MenuFile.SingleFileDesc();
							FillFileInfo(descTemp,strExportPath);
						}
						
						descXML.listAppDataDesc.add(descTemp);
						
						if ( !stepgetter.CheckNeedKeepWorking() )
							break;
					}
					
					if ( !stepgetter.CheckNeedKeepWorking() )
						break;
				}
			}

			if ( (descDeviceCopy.nTypeMask & Common.BAK_TYPE_MASK[15]) > 0 )
			{
				exportPgr.SetBakType(Common.BAK_TYPE.DESKTOP);
				GetLauncherData m_LaunCherData = new GetLauncherData(context);
				m_LaunCherData.CollectData();
				
				// The layout is exported only when m_nRomSuportFlag is 0.
				if ( m_LaunCherData.m_nRomSuportFlag == 0 )
				{
					DesktopCommon.DesktopInfo infoTemp = new DesktopCommon.DesktopInfo();
					infoTemp.nIconMaxCntX 		= m_LaunCherData.GetCellXCount();
					infoTemp.nIconMaxCntY 		= m_LaunCherData.GetCellYCount();
					infoTemp.nScreenCnt 		= m_LaunCherData.GetScreenCount();
					infoTemp.listAppInfos 		= m_LaunCherData.GetAppInfos();
					infoTemp.listFolderInfos 	= m_LaunCherData.GetFolerInfos();
					infoTemp.listBelowFolderIDs	= m_LaunCherData.GetBelowFolderIDs();
					
					String strExportPath = DeviceCopyCommon.GetExportPathFileName(Common.BAK_TYPE.DESKTOP);
					if ( DesktopCommon.ExportFile(strExportPath, infoTemp, exportPgr) )
					{
						descXML.descDesktop = new MenuFile.SingleFileDesc();
						FillFileInfo(descXML.descDesktop,strExportPath);
					}
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			exportPgr.SetItemNameString(DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME);
			// Reached only when no stop was requested, so the menu written always reflects a full
			// pass.
			bResult = MenuFile.DumpToFile(descXML, DeviceCopyCommon.MENU_FULL_PATH_FILE_NAME);
			exportPgr.SetItemNameString("Export complete.");
		} while ( false );
		
		m_LogicCB.OnDeviceCopyServerPrepareEnd(
				m_ServerExternParam.nExterdMask, 
				m_ServerExternParam.nSerialNumber,
				bResult );
		
		return bResult;
	}
	
	/**
	 * Opens a session to the server on port 4678, passing the right-file path as the session's
	 * userobj, then downloads the menu file and parses it. Returns null if the session cannot be
	 * created or begun, the download fails or work stops. The prepare start and end callbacks fire
	 * only after a session was created. A created session is always released.
	 */
	private MenuFile.MenuDesc ClientImportPrepareData(
			ANAddress 			addrServerIP,
			String 				strASRightPathFileName,
			String 				strServerMenuPathFileName,
			int 				nExterdMask,
			int 				nSerialNumber,
			AS 					as,
			WorkingStepGetterImpl stepgetter)
	{
		ASSession session = null;
		boolean bSessionESucceed = false;
		boolean bSuccess = false;
		MenuFile.MenuDesc menudesc = null;

		ASSessionDesc desc = new ASSessionDesc();
		desc.reset();
		desc.serveraddr.copyFrom( addrServerIP );
		desc.serveraddr.m_port = 4678;
		desc.method = ASSessionDesc.METHOD.SERVER;

		desc.strCachePath = DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH;
		desc.userobj = strASRightPathFileName;

		Util.MakeSureExistPathAndNoExistFile(DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH);

		do 
		{
			if ( !stepgetter.CheckNeedKeepWorking() )
				break;
			
			session = as.createSession(desc);
			if ( session == null )
				break;
			if ( !stepgetter.CheckNeedKeepWorking() )
				break;
			
			m_LogicCB.OnDeviceCopyClientPrepareStart(nExterdMask,nSerialNumber);
			
			bSessionESucceed = session.begin();
			if ( bSessionESucceed )
			{
				ASFileDesc descFile = new ASFileDesc();
				descFile.reset();
				descFile.fr.bRead = true;
				descFile.fr.bWrite = false;
				descFile.strFileName = strServerMenuPathFileName;
				
				// 获取相对与"202Backup/"的路径，作为导出路径
				int nIndex = strServerMenuPathFileName.indexOf("202Backup/");
				// The server's menu path must contain "202Backup/"; otherwise indexOf returns -1
				// and substring throws. Example: "/x/202Backup/DC/Menu.xml" with a local SD card
				// root of "/a" gives "/a/202Backup/DC/Menu.xml".
				String strTemp = Common.SDCARD_PATH + "/" + strServerMenuPathFileName.substring(nIndex);
				// 实际要导入的MENU文件
				String strImportPathFileName = DeviceCopyCommon.ExportPathToImportPath(strTemp);
				
				byte[] buf = new byte[1638400];
				// No progress sink is used for the menu download.
				if ( DownloadFromAS(buf, session, descFile, strImportPathFileName,null,stepgetter) == Common.DATA_SET_RESULT.SUCCESS )
				{
					menudesc = MenuFile.ReadFromFile(strImportPathFileName);
					if ( Debug.bRemoveExportFile )
					{
						File file = new File(strImportPathFileName);			
						file.delete();
						file = null;
					}
				}
				
				bSessionESucceed = session.end(true);
			}
			
			if ( menudesc != null )
				bSuccess = true;
			else
				bSuccess = false;
			
			m_LogicCB.OnDeviceCopyClientPrepareEnd(nExterdMask,nSerialNumber,bSuccess);
		} while( false );

		if ( session != null )
		{
			as.releaseSession(session);
			session = null;
		}
		
		return menudesc;
	}

	/**
	 * Tests the mask entry at index eType.GetValue() against lMask.
	 */
	private boolean IsExistBackupType( long lMask, Common.BAK_TYPE eType )
	{
		if ( (Common.BAK_TYPE_MASK[eType.GetValue()] & lMask) == 0 )
			return false;
		else
			return true;
	}

	/**
	 * Builds one download task and appends it to list. bIsExportFile marks data that is compared
	 * against a fresh local export rather than a file path. The remote path is kept as the server
	 * wrote it. For the local path, the server's SD card prefix is swapped for this device's root.
	 * Example: strSDCardPath "/s1" with nSDCardPathLength 3, path "/s1/Music/a.mp3" and local root
	 * "/s2" give "/s2/Music/a.mp3" before ExportPathToImportPath. Each task gets a new UUID, which
	 * is later used in OnDeviceCopyClientSingleTaskResult.
	 */
	private RestoreFileInfo FillRestoreFileInfo(
			Common.BAK_TYPE			eType,
			MenuFile.SingleFileDesc desc,
			ArrayListEx<RestoreFileInfo> list,
			boolean					bIsAppData,
			MenuFile.MenuDesc		menudesc)
	{
		RestoreFileInfo info = new RestoreFileInfo();
		info.bIsExportFile = bIsAppData || 
				eType == Common.BAK_TYPE.CONTACT ||
				eType == Common.BAK_TYPE.HISTORY_CALL ||
				eType == Common.BAK_TYPE.HISTORY_SMS ||
				eType == Common.BAK_TYPE.WIFI ||
				eType == Common.BAK_TYPE.WALL_PAPER ||
				eType == Common.BAK_TYPE.DESKTOP;
				
		info.eType = eType;
		
		String strPathFileName = desc.strPathFileName;

		if ( strPathFileName.startsWith(menudesc.strSDCardPath) )
		{
			strPathFileName = Common.SDCARD_PATH + strPathFileName.substring(menudesc.nSDCardPathLength);
		}

		info.strRemotePathFileName = desc.strPathFileName;
		info.strLocalPathFileName = DeviceCopyCommon.ExportPathToImportPath(strPathFileName); 
		info.lSize = desc.lFileSize;
		
		info.uuidTask = new AlgoUUID();
		info.uuidTask.generate();

		list.add(info);
		
		return info;
	}
	
	/**
	 * Turns the menu into a list of download tasks limited to the types the user selected, and
	 * reports the list and its total size. Over one session, each file is downloaded to a single
	 * temp file and compared with the current local data; it is installed only when it differs.
	 * WORK_COMPLETE is recorded only if the work state is still WORK at the end.
	 */
	private boolean AsyncDeviceCopy( 
			ClientExternParam clientexternparam, 
			ANAddress addrASServer,
			MenuFile.MenuDesc menudesc,
			AS as,
			WorkingStepGetterImpl stepgetter,
			String strServerASRightPathFileName )
	{
		// Progress for the whole transfer goes through TaskProgress to the logic callback, tagged
		// with this run's mask and serial number.
		TaskProgress		taskprogress = new TaskProgress(m_LogicCB);
		taskprogress.Reset();
		taskprogress.SetWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
		taskprogress.SetMaskAndSerialNumber(clientexternparam.nExterdMask,clientexternparam.nSerialNumber);
		taskprogress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);
		
		// The installer applies each file that needs importing, using the restore modes passed to
		// StartClient.
		InstallHelper		installer = new InstallHelper();
		installer.Initialize(AppMain.GetApplication().getLCC().GetCoreLogic());
		installer.SetWorkState(Common.CORE_LOGIC_WORK_STATE.DEVICE_COPY);
		installer.SetExterdMask(clientexternparam.nExterdMask);
		installer.SetRestoreMode(clientexternparam.arrRestoreMode);
		
		m_LogicCB.OnDeviceCopyClientStart(clientexternparam.nExterdMask,clientexternparam.nSerialNumber);

        Util.MakeSureExistPathAndNoExistFile(Common.FILE_ROOT + "DeviceCopy/");
        
		boolean bResult = false;
		do
		{
			if ( menudesc == null )
				break;
			
			// 选择了桌面时同时还原程序
			if ( IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.DESKTOP) )
			{
				clientexternparam.nBackupTypeMask |= Common.BAK_TYPE_MASK[14];
			}
			
			if ( !stepgetter.CheckNeedKeepWorking() )
				break;
			
			// The total is the sum of the listed sizes. For example, a 2 000-byte contact file and
			// two 5 000-byte pictures give 12 000, which becomes the total progress.
			long 							   lTotalSize = 0L;
			ArrayListEx<RestoreFileInfo>   	   listTask = new ArrayListEx<RestoreFileInfo>();

			if ( menudesc.descContact != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.CONTACT) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.CONTACT,menudesc.descContact,listTask,false,menudesc);
				lTotalSize += menudesc.descContact.lFileSize;
			}
			
			if ( menudesc.descHistoryCall != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.HISTORY_CALL) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_CALL,menudesc.descHistoryCall,listTask,false,menudesc);
				lTotalSize += menudesc.descHistoryCall.lFileSize;
			}
			
			if ( menudesc.descHistorySMS != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.HISTORY_SMS) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.HISTORY_SMS,menudesc.descHistorySMS,listTask,false,menudesc);
				lTotalSize += menudesc.descHistorySMS.lFileSize;
			}
			
			if ( menudesc.descBlueTooth != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.BLUE_TOOTH) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.BLUE_TOOTH,menudesc.descBlueTooth,listTask,false,menudesc);
				lTotalSize += menudesc.descBlueTooth.lFileSize;
			}
			
			if ( menudesc.descWifi != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.WIFI) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.WIFI,menudesc.descWifi,listTask,false,menudesc);
				lTotalSize += menudesc.descWifi.lFileSize;
			}
			
			if ( menudesc.descHotPot != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.HOT_POT) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.HOT_POT,menudesc.descHotPot,listTask,false,menudesc);
				lTotalSize += menudesc.descHotPot.lFileSize;
			}
			
			if ( menudesc.listRingtoneDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.RINGTONE) )
			{
				for ( MenuFile.SingleRingtoneFileDesc temp : menudesc.listRingtoneDesc )
				{
					RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.RINGTONE,temp,listTask,false,menudesc);
					info.nRingtoneType = temp.nRingtoneType;
					lTotalSize += temp.lFileSize;
				}
			}
			
			if ( menudesc.descMemo != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.MEMO) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.MEMO,menudesc.descMemo,listTask,false,menudesc);
				lTotalSize += menudesc.descMemo.lFileSize;
			}
			
			if ( menudesc.descVoiceMemo != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.VOICE_MEMO) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.VOICE_MEMO,menudesc.descVoiceMemo,listTask,false,menudesc);
				lTotalSize += menudesc.descVoiceMemo.lFileSize;
			}

			if ( !stepgetter.CheckNeedKeepWorking() )
				break;

			if ( menudesc.listMusicDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.MUSIC) )
			{
				for ( MenuFile.SingleFileDesc temp : menudesc.listMusicDesc )
				{
					FillRestoreFileInfo(Common.BAK_TYPE.MUSIC,temp,listTask,false,menudesc);
					lTotalSize += temp.lFileSize;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( menudesc.listPictureDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.PICTURE) )
			{
				for ( MenuFile.SingleFileDesc temp : menudesc.listPictureDesc )
				{
					FillRestoreFileInfo(Common.BAK_TYPE.PICTURE,temp,listTask,false,menudesc);
					lTotalSize += temp.lFileSize;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( menudesc.listVideoDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.VIDEO) )
			{
				for ( MenuFile.SingleFileDesc temp : menudesc.listVideoDesc )
				{
					FillRestoreFileInfo(Common.BAK_TYPE.VIDEO,temp,listTask,false,menudesc);
					lTotalSize += temp.lFileSize;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( menudesc.descWallPaper != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.WALL_PAPER) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.WALL_PAPER,menudesc.descWallPaper,listTask,false,menudesc);
				lTotalSize += menudesc.descWallPaper.lFileSize;
			}

			if ( menudesc.listAppApkDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.APP) )
			{
				for ( MenuFile.SingleAppFileDesc temp : menudesc.listAppApkDesc )
				{
					RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP,temp,listTask,false,menudesc);
					info.strPackageName = temp.strPackageName;
					lTotalSize += temp.lFileSize;
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( menudesc.listAppDataDesc != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.APP) )
			{
				// Null entries mark packages whose data export failed on the server, and they are
				// skipped. The package name is recovered from the data file's path with
				// AlgoPath.getBigFileName.
				for ( MenuFile.SingleFileDesc temp : menudesc.listAppDataDesc )
				{
					if ( temp != null )
					{
						RestoreFileInfo info = FillRestoreFileInfo(Common.BAK_TYPE.APP,temp,listTask,true,menudesc);
						info.strPackageName = AlgoPath.getBigFileName(temp.strPathFileName);
						lTotalSize += temp.lFileSize;
					}
				}
				
				if ( !stepgetter.CheckNeedKeepWorking() )
					break;
			}

			if ( menudesc.descDesktop != null && IsExistBackupType(clientexternparam.nBackupTypeMask, Common.BAK_TYPE.DESKTOP) )
			{
				FillRestoreFileInfo(Common.BAK_TYPE.DESKTOP,menudesc.descDesktop,listTask,false,menudesc);
				lTotalSize += menudesc.descDesktop.lFileSize;
			}

			taskprogress.SetTotalProgress(lTotalSize);
			
			// The full task list is reported before any download begins.
			m_LogicCB.OnDeviceCopyClientNotifyTaskInfo(clientexternparam.nExterdMask, clientexternparam.nSerialNumber, listTask);

			if ( !stepgetter.CheckNeedKeepWorking() )
				break;
			
			// Uses the same server address, port, cache path and right-file path as the menu
			// session.
			ASSessionDesc desc = new ASSessionDesc();
			desc.reset();
			desc.serveraddr.copyFrom(addrASServer);
			desc.serveraddr.m_port = 4678;
			desc.method = ASSessionDesc.METHOD.SERVER;
			desc.strCachePath = DeviceCopyCommon.DEVICE_COPY_AS_CACHE_PATH;
			desc.userobj = strServerASRightPathFileName;
			
			boolean 	bSessionESucceed = false;
			ASSession 	session = as.createSession(desc);
			if ( session != null )
			{
				bSessionESucceed = session.begin();
				if ( bSessionESucceed )
				{
					byte[] arrBuffer = new byte[1638400];
					Common.DATA_SET_RESULT result = Common.DATA_SET_RESULT.INVALID;
					ASFileDesc descFile = new ASFileDesc();

					boolean bCancel = false;
					// A breakable block rather than a real loop: a complete pass over the tasks
					// ends with a break.
					while ( stepgetter.CheckNeedKeepWorking() )
					{
						taskprogress.BeginTrans();

						Context ctx = AppMain.GetApplication().getApplicationContext();
						
						for ( RestoreFileInfo info : listTask )
						{
							descFile.reset();
							descFile.fr.bRead = true;
							descFile.fr.bWrite = false;
							descFile.strFileName = info.strRemotePathFileName;
							
							taskprogress.SetBakType(info.eType);
							taskprogress.SetItemNameString(info.strRemotePathFileName);
							taskprogress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_DOWNLOAD);
							
							// Every task downloads to the same temp file. DownloadFromAS truncates
							// it first, so each task overwrites the one before.
							Common.DATA_SET_RESULT eDownloadResult =
									DownloadFromAS(arrBuffer,
											session,
											descFile,
											Common.RESTORE_DOWNLOAD_TEMP_FILE,
											taskprogress,
											stepgetter);
							if ( eDownloadResult == Common.DATA_SET_RESULT.SUCCESS )
							{
								info.strTempPathFileName = Common.RESTORE_DOWNLOAD_TEMP_FILE;

								boolean bNeedImport;

								// For these types, the current local state is exported to
								// RESTORE_EXPORT_TEMP_FILE and compared with the download, and the
								// item is imported only if they differ. If the local export fails,
								// nothing is imported. DESKTOP exports nothing here, so
								// bSuccessExport stays false and it is not imported.
								if ( info.bIsExportFile )
								{
									taskprogress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_EXPORT);
									boolean bSuccessExport = false;
								 	switch ( info.eType )
								 	{
								 	case CONTACT:
								 		{
								 			int nContact = ContactCommon.ExportFile(ctx, Common.RESTORE_EXPORT_TEMP_FILE, taskprogress );
								 			if ( nContact != -1 )
								 				bSuccessExport = true;
								 		}
								 		break;
								 	case HISTORY_CALL:
								 		{
								 			int nHistoryCall = HistoryCallCommon.ExportFile(ctx, Common.RESTORE_EXPORT_TEMP_FILE, stepgetter, taskprogress );
								 			if ( nHistoryCall != -1 )
								 				bSuccessExport = true;
								 		}
								 		break;
								 	case HISTORY_SMS:
								 		{
								 			int nHistorySMS = HistorySMSCommon.ExportFile(ctx, Common.RESTORE_EXPORT_TEMP_FILE, stepgetter, taskprogress );
								 			if ( nHistorySMS != -1 )
								 				bSuccessExport = true;
								 		}
								 		break;
								 	case WIFI:
								 		{
								 			bSuccessExport = WifiCommon.ExportFile(ctx, Common.RESTORE_EXPORT_TEMP_FILE, taskprogress);
								 		}
								 		break;
								 	case WALL_PAPER:
								 		{
								 			bSuccessExport = WallPaperCommon.ExportFile(ctx, Common.RESTORE_EXPORT_TEMP_FILE, taskprogress);
								 		}
								 		break;
								 	case APP:
								 		{
								 			bSuccessExport = AppCommon.ExportFile(ctx, info.strPackageName, Common.RESTORE_EXPORT_TEMP_FILE, taskprogress);
								 		}
								 		break;
								 	case DESKTOP:
								 		break;
								 	default:
								 		{
								 			Lg.e("DeviceCopyClient::AsyncDeviceCopy(): Uncatch export type:" + info.eType);
								 			Assert.AST(false);
								 		}
								 		break;
								 	}
								 	
							 		// A stop during the export leaves the task loop.
							 		if ( !stepgetter.CheckNeedKeepWorking() )
							 			break;

								 	taskprogress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5);
								 	if ( bSuccessExport )
								 	{
								 		// Each type's entry in BAK_TYPE_BLOCK_CRYPTE is passed to
								 		// the comparison.
								 		bNeedImport = !Util.FileIsEqual(
								 				Common.RESTORE_EXPORT_TEMP_FILE,
								 				info.strTempPathFileName, stepgetter, Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);

										if ( Debug.bRemoveExportFile )
										{
											File file = new File(Common.RESTORE_EXPORT_TEMP_FILE);
											
											// 导出文件仅作为比较文件
											file.delete();
											file = null;
										}
								 	}
									else
									{
										bNeedImport = false;
									}
								}
								else
								{
									taskprogress.SetStepTips(ProgressParam.PROGRESS_TIPS.STEP_CHECK_MD5);
									// An APK is compared with the installed package's sourceDir. A
									// package that is not installed is always imported, and an
									// entry with no package name is skipped.
									if ( info.eType == Common.BAK_TYPE.APP )
									{
										if ( info.strPackageName == null )
										{
											bNeedImport = false;
										}
										else
										{
											ApplicationInfo appInfo = null;
											try 
											{
												appInfo = ctx.getPackageManager().getApplicationInfo(info.strPackageName, 0);
										    } catch (PackageManager.NameNotFoundException e) 
										    {
										        e.printStackTrace();
										    }

											if ( appInfo != null && appInfo.sourceDir != null )
											{
												taskprogress.SetItemNameString(appInfo.packageName);
												
												bNeedImport = !Util.FileIsEqual(
														appInfo.sourceDir,
														info.strTempPathFileName,
														stepgetter,
														Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);
											}
											else
											{
												bNeedImport = true;
											}
										}
									}
									else
									{
										// Other files are compared with the local path they would
										// be restored to.
										bNeedImport = !Util.FileIsEqual(
												info.strLocalPathFileName,
												info.strTempPathFileName,
												stepgetter,
												Common.BAK_TYPE_BLOCK_CRYPTE[info.eType.GetValue()]);
									}
								}

								if ( bNeedImport )
								{
									// On API 19 and later, SMS import pauses the run. The state is
									// set to SUSPEND, the callback is asked to register the SMS
									// app, and CheckNeedKeepWorking blocks until some other code
									// changes the state.
									if ( info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= 19 )
									{
										stepgetter.eWorkState = Common.WORK_STATE.SUSPEND;
										
										m_LogicCB.OnRegisterSMSApp(clientexternparam.nExterdMask,clientexternparam.nSerialNumber);

										// 挂起期间等待恢复
										stepgetter.CheckNeedKeepWorking();
									}
									
									installer.InstallFileAndData(info,stepgetter,taskprogress);

									if ( info.eType == Common.BAK_TYPE.HISTORY_SMS && Build.VERSION.SDK_INT >= 19 )
									{
										// Unregistration mirrors the registration above and runs
										// only for SMS on API 19 and later.
										m_LogicCB.OnUnregisterSMSApp(clientexternparam.nExterdMask,clientexternparam.nSerialNumber);
									}
								}
							}
							else
							{
								// A failed download is reported per task with its UUID and the
								// loop moves on to the next task, unless work has stopped.
								if ( !stepgetter.CheckNeedKeepWorking() )
									break;
								
								m_LogicCB.OnDeviceCopyClientSingleTaskResult( 
										clientexternparam.nExterdMask, 
										info.uuidTask, 
										eDownloadResult);
							}
						}
						
			    		if ( bCancel )
			    			break;
			    		
			    		// Failures on single tasks do not change bResult; they are reported
			    		// through OnDeviceCopyClientSingleTaskResult instead.
			    		bResult = true;
			    		break;
					}
					
				}
			
				// The session is ended only if begin succeeded, and released only when end reports
				// success.
				if ( bSessionESucceed && session != null )
				{
					bSessionESucceed = session.end(true);
				}
				
				if ( bSessionESucceed )
				{
					as.releaseSession(session);
				}
			}
		} while ( false );
		
		// The shared download temp file is removed only when Debug.bRemoveExportFile is set.
		if ( Debug.bRemoveExportFile )
		{
			File file = new File(Common.RESTORE_DOWNLOAD_TEMP_FILE);
			file.delete();
			file = null;
		}

		// A stop requested earlier keeps its own reason, such as CLIENT_INTTERUPT from
		// SetWorkState. ClientThread reads the reason to choose the end message it sends.
		if ( stepgetter.CheckNeedKeepWorking() )
		{
			stepgetter.eEndReason = Common.DEVICE_COPY_END_REASON.WORK_COMPLETE;
		}
		
		// Closes the progress transaction and returns the progress state to INVALID, whether or
		// not the copy succeeded.
		taskprogress.EndTrans();
		taskprogress.SetWorkState(Common.CORE_LOGIC_WORK_STATE.INVALID);
		
		return bResult;
	}
}
