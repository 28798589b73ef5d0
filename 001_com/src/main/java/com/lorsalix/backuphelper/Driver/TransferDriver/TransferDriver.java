/*
 * Keeps a persisted list of file transfer jobs, runs each job on its own worker thread and
 * schedules waiting jobs per queue type. initialize() loads the stored records on a background
 * thread and marks interrupted jobs RESET. It then sets m_bIsInitDone and starts ThreadWork. Every
 * public call first waits for that load, then works on m_listTransferInfos and m_mapTransferInfos,
 * which hold the same TransferInfo objects. Each state change is written through TransferCommon
 * before outside listeners hear of it. TransferThread copies source bytes into a ".temp" file and
 * reports through InsideTransferLinsener, which feeds updateState.
 */
package com.lorsalix.backuphelper.Driver.TransferDriver;

import com.lorsalix.backuphelper.Base.AbstractStorage.AS;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFile;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASFileDesc;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSession;
import com.lorsalix.backuphelper.Base.AbstractStorage.ASSessionDesc;
import com.lorsalix.backuphelper.Base.Algo.AlgoMD5;
import com.lorsalix.backuphelper.Base.Container.ArrayListEx;
import com.lorsalix.backuphelper.Base.Container.TreeMapEx;
import com.lorsalix.backuphelper.Common.Common;
import com.lorsalix.backuphelper.Common.Common.BAK_METHOD;
import com.lorsalix.backuphelper.CoreLogic.Cryptology.BakRC4Crypter;
import com.lorsalix.backuphelper.Driver.DriverBase;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.RESULT_ADD;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_FILE;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_LOAD;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_QUEUE;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_STATE;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TransferInfo;
import com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TransferState;
import com.lorsalix.backuphelper.Extern.ThreadEx;
import com.lorsalix.backuphelper.Extern.Utils.Util;
import com.lorsalix.backuphelper.LogicControlCenter;

import java.io.File;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransferDriver extends DriverBase {

	/**
	 * Set to true as soon as initialize() launches the loader and cleared by release(). Every
	 * public entry point returns a failure value while it is false.
	 */
	private boolean							m_bIsInitialized		= false;

	/**
	 * Set only in the loader's finally block, so callers polling in waitInitDone go on even when
	 * loading threw.
	 */
	private boolean							m_bIsInitDone           = false;

	/**
	 * The list and the map hold the same instances and must always be changed together. List order
	 * drives scheduling: the QUEUE queue scans from the front and NOQUEUE scans from the back. The
	 * map gives lookup by id.
	 */
	private ArrayListEx<TransferInfo>		m_listTransferInfos     = new ArrayListEx<TransferInfo>();
	private TreeMapEx<String, TransferInfo>	m_mapTransferInfos      = new TreeMapEx<String, TransferInfo>();

	private TransferCommon					transferCommon          = new TransferCommon();

	/**
	 * Outside listeners keyed by transfer id, with at most one listener per strClassName for each
	 * id.
	 */
	private TreeMapEx<String, ArrayListEx<TransferLisener>> mapListener         = new TreeMapEx<String, ArrayListEx<TransferLisener>>();

	/**
	 * Live worker threads keyed by transfer id. Entries are removed only by deleteTransfer,
	 * stopTransfer and waitTransfer.
	 */
	private TreeMapEx<String, TransferThread> mapTransferThread   = new TreeMapEx<String, TransferThread>();

	/**
	 * Maximum number of QUEUE jobs that may be PREPARE or ING at the same time.
	 */
	private int                             nAllowQueueCount        = 1;

	/**
	 * Maximum number of NOQUEUE jobs that may be PREPARE or ING at the same time.
	 */
	private int                             nAllowNoQueueCount      = 1;

	/**
	 * The scheduler thread. It is started only from the loader's finally block, so it never runs
	 * against a half-loaded list.
	 */
	ThreadWork                              threadWork              = new ThreadWork(TransferDriver.class.getName());

	public TransferDriver(LogicControlCenter logicControlCenter) {
		
		super(logicControlCenter);
	}

	@Override
	public boolean initialize() {
		
		// Loading runs off the caller's thread so initialize() returns at once. Callers are held
		// back later by waitInitDone.
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				
				try {

					m_listTransferInfos = transferCommon.getTransferInfos();

					int nCount = m_listTransferInfos.size();

					for (int i = 0; i < nCount; i++) {

						TransferInfo transfer = m_listTransferInfos.get(i);
						
						// After a load no worker thread exists, so records stored as ING or
						// PREPARE are rewritten as RESET. getNextTransferInfo prefers RESET, so
						// these jobs are resumed first.
						if (transfer.state.workState == TYPE_STATE.ING || transfer.state.workState == TYPE_STATE.PREPARE) {

							transfer.state.workState = TYPE_STATE.RESET;
							transferCommon.updateTransferInfo(transfer);
						}
						
						m_mapTransferInfos.put(transfer.strTransferId, transfer);						
					}
					
				} catch (Exception e) {
					
				} finally{
					
					m_bIsInitDone = true;
					threadWork.start();
				}
			}
		};

		Thread threadInit = new ThreadEx(TransferDriver.class.getName(), run);

		threadInit.start();
		
		// This becomes true before loading finishes, which is why the public methods also call
		// waitInitDone.
		m_bIsInitialized = true;
		
		return true;
	}

	@Override
	public boolean isInitialized() {
		
		return m_bIsInitialized;
	}

	@Override
	public boolean release() {

		// Stops the scheduler loop at its next check and only sets each worker's stop flag without
		// joining. Workers exit after their current chunk.
		threadWork.bNeedTry = false;

		Set<Entry<String, TransferThread>> set = mapTransferThread.entrySet();

		Iterator<Entry<String, TransferThread>> it = set.iterator();

		while (it.hasNext()) {

			Entry<String, TransferThread> entry = it.next();

			TransferThread thread = entry.getValue();

			if (thread == null) {
				continue;
			}

			thread.stopTransfer();
		}
		
		m_bIsInitialized = false;
		
		return true;
	}

	/**
	 * Finds a match through indexOf, which uses TransferInfo's equality. An existing record is
	 * moved to the end of the list and, unless it is running, set to WAIT; the call returns EXIST.
	 * Otherwise a clone is stored, but only if TransferCommon reports SUCCESS.
	 */
	public synchronized RESULT_ADD addTransfer(TransferInfo infoTransfer) {
		
		RESULT_ADD result = null;
		
		if (!waitInitDone()) {
			
			result = RESULT_ADD.FAILED;
		}else if (!m_bIsInitialized) {
			
			result = RESULT_ADD.FAILED;
		} else {

			int nIndex = m_listTransferInfos.indexOf(infoTransfer);

			if (nIndex != -1) {

				TransferInfo infoInSide = m_listTransferInfos.get(nIndex);

				// Removing and re-adding moves the record to the end of the list. A QUEUE job
				// therefore goes last in line, while a NOQUEUE job becomes the next one picked,
				// because that queue scans from the back.
				m_listTransferInfos.remove(infoInSide);

				if (infoInSide.state.workState != TYPE_STATE.ING && infoInSide.state.workState != TYPE_STATE.PREPARE) {
					infoInSide.state.workState = TYPE_STATE.WAIT;
				}

				m_listTransferInfos.add(infoInSide);

				result = RESULT_ADD.EXIST;

			} else {

				// The clone keeps later changes to the caller's object from reaching the stored
				// record.
				TransferInfo infoInSide = (TransferInfo) infoTransfer.clone();

				// The job's total size starts as the requested transfer size.
				infoInSide.state.lTotallSize = infoInSide.lSizeTrusfer;

				result = transferCommon.addTransferInfo(infoInSide);

				if (result == RESULT_ADD.SUCCESS) {

					m_listTransferInfos.add(infoInSide);

					m_mapTransferInfos.put(infoInSide.strTransferId, infoInSide);
				}
			}
		}

		return result;
	}

	public boolean starTransfer(TransferInfo infoTransfer) {

		boolean bResult = false;

		if (!waitInitDone()) {

			return bResult;
		}

		if (!m_bIsInitialized) {
			return bResult;
		}

		// Starts are serialized with each other through this lock, which is a different lock from
		// the driver monitor used by the synchronized methods.
		synchronized (mapTransferThread) {
		TransferInfo infoInside = m_mapTransferInfos.get(infoTransfer.strTransferId);

		if (infoInside == null) {

			return bResult;
		}

		TYPE_STATE statework = infoInside.state.workState;

		// 判断输入参数的MD5和PFS中的MD5是否匹配，如果一致，则返回成功

		AlgoMD5 md5 = getMd5InPFS(infoTransfer.strDstPath + infoTransfer.strDstName, infoTransfer.btKey, infoTransfer.type_file);

		// The check uses the caller's path, key, type and pfsmd5, not the stored copy. If the file
		// on disk already matches, the job is marked SCUESS without any thread being started.
		if (md5 != null && md5.compareTo(infoTransfer.pfsmd5) == 0) {

			infoInside.state.workState = TYPE_STATE.SCUESS;
			infoInside.state.lLastTransferedSize = infoInside.state.lTransferedSize;
			infoInside.state.lTransferedSize = infoInside.state.lTotallSize;

			// updateState copies this snapshot into the stored record, persists it and notifies
			// outside listeners.
			updateState((TransferInfo) infoInside.clone());

			bResult = true;

		} else {

			// Restarting a finished job keeps the old count in lLastTransferedSize and sets
			// lTransferedSize to 0. In TransferThread, a zero count with an existing temp file
			// picks a new, non-conflicting file name.
			if (statework == TYPE_STATE.SCUESS) {

				infoInside.state.lLastTransferedSize = infoInside.state.lTransferedSize;
				infoInside.state.lTransferedSize = 0;
			}

			// The job already has a thread, so it reports success without starting a second one.
			if (statework == TYPE_STATE.PREPARE || statework == TYPE_STATE.ING) {

				bResult = true;
				
				return bResult;
			}
			
			// WAIT is persisted before any thread starts. If writing fails, the old state is
			// restored and the call returns false.
			infoInside.state.workState = TYPE_STATE.WAIT;

			if (!transferCommon.updateTransferInfo(infoInside)) {

				infoInside.state.workState = statework;

			} else {

				if (infoInside == null) {
					
					return bResult;
				}

				// 判断队列是否有容量
				while (canStartNextWorkCount(infoInside.type_queue) < 1) {

					// 将队列中符合类型、正在传输的最后一个任务转为等待
					TransferInfo trasferTmp = new TransferInfo();
					// Each pass moves the last ING job of the same queue to WAIT; waitTransfer
					// joins that job's thread. Example: with nAllowQueueCount 1 and one ING job,
					// that job is parked and the count becomes 1. If only PREPARE jobs fill the
					// capacity, no ING job is found and the call returns false.
					trasferTmp.state.workState = TYPE_STATE.ING;
					trasferTmp.type_queue = infoInside.type_queue;

					// getInfosByCondition treats null fields of the condition as matching
					// anything.
					ArrayListEx<TransferInfo> list = getInfosByCondition(trasferTmp);

					if (list.size() == 0) {
						
						return bResult;
					}

					TransferInfo trasferStop = list.get(list.size() - 1);

					waitTransfer(trasferStop);
				}

				InsideTransferLinsener listener = new InsideTransferLinsener(TransferDriver.class.getName());

				TransferThread thread = new TransferThread(infoInside, listener);

				// PREPARE is set before the thread starts, so canStartNextWorkCount counts the
				// slot as taken at once.
				infoInside.state.workState = TYPE_STATE.PREPARE;

				thread.start();

				bResult = true;

				// Registering the thread lets stopTransfer, waitTransfer, deleteTransfer and
				// release reach it.
				mapTransferThread.put(infoInside.strTransferId, thread);

			}
		}
		}
		
		return bResult;
	}

	/**
	 * Signals the worker and interrupts it without joining, then deletes the persisted record and,
	 * if asked, the downloaded file. If that deletion fails, null is returned and the in-memory
	 * record stays. On success the listeners and both collections drop the job, and the stored
	 * instance is returned.
	 */
	public synchronized TransferInfo deleteTransfer(TransferInfo infoTransfer, boolean bDeleteDownloadFile) {
		
		TransferInfo infoInSide = null;
		
		if (!waitInitDone()) {
			
			return infoInSide;
		}
		
		if (!m_bIsInitialized) {
			return infoInSide;
		}

		infoInSide = m_mapTransferInfos.get(infoTransfer.strTransferId);

		if (infoInSide == null) {

			return null;
		}
		
		TransferThread thread = mapTransferThread.get(infoTransfer.strTransferId);

		if (thread != null) {

			if (thread.isAlive()) {

				thread.stopTransfer();
				thread.interrupt();
			}

			mapTransferThread.remove(infoTransfer.strTransferId);

		}
		
		boolean bDeleteFileRet = transferCommon.deleteTransferInfo(infoInSide, bDeleteDownloadFile);
		
		if (!bDeleteFileRet) {

			return null;
		}
		
		mapListener.remove(infoInSide.strTransferId);
		
		m_listTransferInfos.remove(infoInSide);
		
		m_mapTransferInfos.remove(infoInSide.strTransferId);
		
		return infoInSide;
	}

	/**
	 * Stops and joins the worker first, so its last callbacks finish before the state is
	 * overwritten. A SCUESS job returns false and an already stopped job returns true.
	 */
	public boolean stopTransfer(TransferInfo infoTransfer) {

		boolean bResult = false;

		if (!waitInitDone()) {

			return bResult;
		}

		if (!m_bIsInitialized) {
			return bResult;
		}

		TransferThread thread = mapTransferThread.get(infoTransfer.strTransferId);

		if (thread != null) {

			if (thread.isAlive()) {

				thread.stopTransfer();
				thread.interrupt();

				thread.Join();
			}

			mapTransferThread.remove(infoTransfer.strTransferId);
		}

		TransferInfo infoInSide = m_mapTransferInfos.get(infoTransfer.strTransferId);

		if (infoInSide == null) {

			return bResult;
		}

		TYPE_STATE statework = infoInSide.state.workState;

		if (statework == TYPE_STATE.SCUESS) {

			return bResult;
		}
		
		if (statework == TYPE_STATE.STOP) {
			bResult = true;
			return bResult;
		}

		// lLastTransferedSize keeps a snapshot of the progress at the moment of the stop.
		infoInSide.state.lLastTransferedSize = infoInSide.state.lTransferedSize;
		infoInSide.state.workState = TYPE_STATE.STOP;

		if (!transferCommon.updateTransferInfo(infoInSide)) {

			infoInSide.state.workState = statework;

		} else {

			// Outside listeners are called directly here because the record was already persisted
			// on the line above.
			outSideListenerCallBack((TransferInfo) infoInSide.clone());

			bResult = true;

		}

		return bResult;
	}

	/**
	 * Works like stopTransfer but sets WAIT, and also moves FAILED or STOP jobs back into the
	 * scheduler's reach. starTransfer uses it to free a slot.
	 */
	public boolean waitTransfer(TransferInfo infoTransfer) {

		boolean bResult = false;

		if (!waitInitDone()) {

			return bResult;
		}

		if (!m_bIsInitialized) {
			return bResult;
		}

		TransferThread thread = mapTransferThread.get(infoTransfer.strTransferId);

		if (thread != null) {

			if (thread.isAlive()) {

				thread.stopTransfer();
				thread.interrupt();

				thread.Join();
			}

			mapTransferThread.remove(infoTransfer.strTransferId);
		}

		TransferInfo infoInSide = m_mapTransferInfos.get(infoTransfer.strTransferId);

		if (infoInSide == null) {

			return bResult;
		}

		TYPE_STATE statework = infoInSide.state.workState;

		if (statework == TYPE_STATE.SCUESS) {

			return bResult;
		}

		infoInSide.state.workState = TYPE_STATE.WAIT;

		if (!transferCommon.updateTransferInfo(infoInSide)) {

			infoInSide.state.workState = statework;

		} else {

			infoInSide.state.lLastTransferedSize = infoInSide.state.lTransferedSize;
			outSideListenerCallBack((TransferInfo) infoInSide.clone());

			bResult = true;

		}

		return bResult;
	}

	/**
	 * Copies the snapshot into the stored instance, so the object held by the list and the map
	 * stays the same, then persists it. Listeners are told only when the write succeeds. A
	 * callback for an id that has been deleted is dropped and returns false.
	 */
	private synchronized boolean updateState(TransferInfo infoTransfer) {
		
		boolean bResult = false;

		TransferInfo infoTmp = m_mapTransferInfos.get(infoTransfer.strTransferId);

		if (infoTmp == null) {

			return bResult;
		}

		infoTmp.copyFrom(infoTransfer);

		if (transferCommon.updateTransferInfo(infoTmp)) {

			outSideListenerCallBack(infoTmp);

			bResult = true;
		}

		return bResult;
	}

	/**
	 * Returns clones in list order, or null before initialization, so callers cannot change the
	 * stored records.
	 */
	public synchronized ArrayListEx<TransferInfo> getTransferInfos() {

		ArrayListEx<TransferInfo> listInfos = null;

		if (!waitInitDone()) {

			return listInfos;
		}

		if (!m_bIsInitialized) {
			return listInfos;
		}

		listInfos = new ArrayListEx<TransferInfo>();

		for (TransferInfo info : m_listTransferInfos) {

			listInfos.add((TransferInfo) info.clone());
		}

		return listInfos;
	}

	/**
	 * A listener replaces any earlier one with the same strClassName for that id. Example:
	 * registering two listeners named "A" leaves only the newer one.
	 */
	public void addTransferListener(TransferInfo info, TransferLisener transferLisener) {

		if (!waitInitDone()) {

			return;
		}

		synchronized (this) {

			if (!m_bIsInitialized) {
				return;
			}

			ArrayListEx<TransferLisener> listInfo = mapListener.get(info.strTransferId);

			if (listInfo == null) {
				listInfo = new ArrayListEx<TransferLisener>();
				mapListener.put(info.strTransferId, listInfo);
				listInfo.add(transferLisener);
			} else {
				int nSize = listInfo.size();
				// Iterating backwards keeps removals from shifting elements that have not been
				// visited yet.
				for (int i = nSize - 1; i >= 0; i--) {
					if (listInfo.get(i).strClassName.equals(transferLisener.strClassName)) {
						listInfo.remove(i);
					}
				}
				listInfo.add(transferLisener);
			}
		}
	}

	public synchronized void removeTransferListener(TransferInfo info, TransferLisener transferLisener) {

		if (!waitInitDone()) {

			return;
		}

		if (!m_bIsInitialized) {
			return;
		}

		ArrayListEx<TransferLisener> listInfo = mapListener.get(info.strTransferId);

		if (listInfo != null) {
			int nSize = listInfo.size();
			for (int i = nSize - 1; i >= 0; i--) {
				if (listInfo.get(i).strClassName.equals(transferLisener.strClassName)) {
					listInfo.remove(i);
				}
			}
		}
	}

	/**
	 * Strings are compared with equals and enums by identity. The results are clones, so state
	 * changes made to them do not reach the driver.
	 */
	public synchronized ArrayListEx<TransferInfo> getInfosByCondition(TransferInfo infoCondition) {
		ArrayListEx<TransferInfo> listInfos = null;

		if (!waitInitDone()) {

			return listInfos;
		}

		if (!m_bIsInitialized) {
			return listInfos;
		}
		listInfos = new ArrayListEx<TransferInfo>();
		TransferInfo info;
		int nSize = m_listTransferInfos.size();
		for (int i = 0; i < nSize; i++) {
			info = m_listTransferInfos.get(i);
			if ((infoCondition.strDstName == null ? true : infoCondition.strDstName.equals(info.strDstName))
					&& (infoCondition.strSrcName == null ? true : infoCondition.strSrcName.equals(info.strSrcName))
					&& (infoCondition.state.workState == null ? true : infoCondition.state.workState == info.state.workState)
					&& (infoCondition.type_queue == null ? true : infoCondition.type_queue == info.type_queue)
					&& (infoCondition.type_load == null ? true : infoCondition.type_load == info.type_load)) {

				listInfos.add((TransferInfo) info.clone());
			}
		}
		return listInfos;
	}

	/**
	 * 获取当前type_queue类型的队列，还可以启动任务的数量，0表示不能再启动新任务
	 * 
	 * @param type_queue
	 *            队列类型，分别由
	 *            {@link com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_QUEUE}
	 *            说明
	 * @return 当前队列中，可以启动任务的数量
	 */
	private synchronized int canStartNextWorkCount(TYPE_QUEUE type_queue) {
		// Example: nAllowQueueCount is 1 and one QUEUE job is PREPARE, so 1 - 1 = 0 and nothing
		// more may start. Queue types other than QUEUE and NOQUEUE always yield 0.
		int nCountCurrent = 0;
		for (TransferInfo info : m_listTransferInfos) {
			if (info.type_queue == type_queue && (info.state.workState == TYPE_STATE.PREPARE || info.state.workState == TYPE_STATE.ING)) {
				nCountCurrent++;
			}
		}

		int nCount = 0;

		if (type_queue == TYPE_QUEUE.QUEUE) {
			nCount = nAllowQueueCount - nCountCurrent;
		} else if (type_queue == TYPE_QUEUE.NOQUEUE) {
			nCount = nAllowNoQueueCount - nCountCurrent;
		}

		if (nCount <= 0) {
			nCount = 0;
		}

		return nCount;
	}

	/**
	 * 获取下一个满足条件的TransferInfo，所谓满足条件，即未完成、未失败、未停止且不在传输中的任务，
	 * 其中优先返回
	 * {@link com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TransferState#workState}
	 * 为 <code>RESET</code> 的 TransferInfo
	 * 
	 * @param type_queue
	 *            队列的类型，参考
	 *            {@link com.lorsalix.backuphelper.Driver.TransferDriver.TransferCommon.TYPE_QUEUE}
	 * @return 满足条件的TransferInfo，没有时返回null
	 */
	private synchronized TransferInfo getNextTransferInfo(TYPE_QUEUE type_queue) {
		// QUEUE scans from the front, oldest first, and NOQUEUE from the back, newest first. The
		// first eligible job is kept unless a RESET job appears later in the scan. Example: for
		// QUEUE, the list [WAIT a, RESET b] returns b. PREPARE and WAIT jobs both count as
		// eligible.
		int nSize = m_listTransferInfos.size();
		TransferInfo infoRet = null;
		TransferInfo info;

		if (type_queue == TYPE_QUEUE.QUEUE) {
			for (int i = 0; i < nSize; i++) {
				info = m_listTransferInfos.get(i);
				if (info.type_queue == type_queue && info.state.workState != TYPE_STATE.SCUESS && info.state.workState != TYPE_STATE.FAILED && info.state.workState != TYPE_STATE.STOP && info.state.workState != TYPE_STATE.ING) {
					if (infoRet == null) {
						infoRet = info;
					}
					
					if (info.state.workState == TYPE_STATE.RESET) {
						
						infoRet = info;
						break;
					}
				}
			}
		} else {
			for (int i = nSize - 1; i >= 0; i--) {
				info = m_listTransferInfos.get(i);
				if (info.type_queue == type_queue && info.state.workState != TYPE_STATE.SCUESS && info.state.workState != TYPE_STATE.FAILED && info.state.workState != TYPE_STATE.STOP && info.state.workState != TYPE_STATE.ING) {
					if (infoRet == null) {
						infoRet = info;
					}
					
					if (info.state.workState == TYPE_STATE.RESET) {
						
						infoRet = info;
						break;
					}
				}
			}
		}

		return infoRet;
	}

	private synchronized void outSideListenerCallBack(TransferInfo info) {

		// Each listener gets its own clone. States without a case, such as RESET, send no
		// callback. Listener code runs while the driver monitor is held.
		ArrayListEx<TransferLisener> listListenerOutSide = mapListener.get(info.strTransferId);

		if (listListenerOutSide != null) {

			for (TransferLisener lisener : listListenerOutSide) {

				switch (info.state.workState) {

				case FAILED:
					lisener.transferFailed((TransferInfo) info.clone());
					break;
				case ING:
					lisener.transferUpdate((TransferInfo) info.clone());
					break;
				case PREPARE:
					lisener.transferBegin((TransferInfo) info.clone());
					break;
				case SCUESS:
					lisener.transferSucceed((TransferInfo) info.clone());
					break;
				case STOP:
					lisener.transferStop((TransferInfo) info.clone());
					break;
				case WAIT:
					lisener.transferWait((TransferInfo) info.clone());
					break;
				}
			}
		}
	}

	public synchronized boolean isExist(TransferInfo info) {
		
		boolean bResult = false;
		
		if (!waitInitDone()) {
			
			return bResult;
		}
		
		if (!m_bIsInitialized) {
			return bResult;
		}
		
		// Membership uses TransferInfo's equality, not only the id.
		bResult = m_listTransferInfos.contains(info);
		
		return bResult;
	}

	/**
	 * Returns a clone of the stored record, or null if the id is unknown.
	 */
	public TransferInfo getTransferInfoById(String strId) {
		TransferInfo info = null;

		if (!waitInitDone()) {

			return info;
		}

		if (!m_bIsInitialized) {
			return info;
		}

		TransferInfo infoStored = m_mapTransferInfos.get(strId);

		if (infoStored != null) {

			info = (TransferInfo) infoStored.clone();
		}
		return info;
	}

	/**
	 * Only the random id and the creation time are set; the caller fills in the rest.
	 */
	public static TransferInfo obtainEmptyTransfer() {
		TransferInfo transferInfo = new TransferInfo();
		transferInfo.strTransferId = UUID.randomUUID().toString();
		transferInfo.lCreateTime = System.currentTimeMillis();

		return transferInfo;
	}

	public static TransferInfo obtainTransfer(String strFileName, String strDstName, String strRootPath, long lSizeTransfer, long loffset, TYPE_LOAD type_load, TYPE_QUEUE type_queue, BAK_METHOD method, TYPE_FILE type_file, String strDstPath, AlgoMD5 md5, byte[] btKey, String strAddr) {

		TransferInfo transferInfo = new TransferInfo();

		transferInfo.strTransferId = UUID.randomUUID().toString();
		transferInfo.lCreateTime = System.currentTimeMillis();

		transferInfo.strSrcName = strFileName;
		transferInfo.strDstName = strDstName;
		transferInfo.strSrcRootPath = strRootPath;
		transferInfo.lSizeTrusfer = lSizeTransfer;
		transferInfo.lOffsetSrc = loffset;

		transferInfo.type_load = type_load;
		transferInfo.type_queue = type_queue;
		transferInfo.method = method;
		transferInfo.type_file = type_file;
		transferInfo.strDstPath = strDstPath;
		transferInfo.strAddr = strAddr;
		transferInfo.pfsmd5 = md5;

		transferInfo.setKey(btKey);

		// A record that fails check() is discarded, so the caller gets null.
		if (!transferInfo.check()) {

			transferInfo = null;

		}

		return transferInfo;

	}

	public synchronized TransferState getStateByTransferInfo(TransferInfo info) {
		
		TransferState state = null;
		
		if (!waitInitDone()) {
			
			return state;
		}
		
		if (!m_bIsInitialized) {
			return state;
		}
		
		TransferInfo infoInSide = m_mapTransferInfos.get(info.strTransferId);
		
		if (infoInSide != null) {
			
			// The state is cloned so the caller cannot change the stored progress.
			state = (TransferState) infoInSide.state.clone();
		}
		
		return state;
	}

	/**
	 * Returns true at once when loading has finished. Otherwise it polls every 300 ms and returns
	 * false when ThreadEx.Sleep reports false.
	 */
	public boolean waitInitDone() {
		
		boolean bResult = true;

		if (!m_bIsInitDone) {
			
			do {
				
				if (m_bIsInitDone) {
					
					return bResult;
				}
			} while (ThreadEx.Sleep(300));
			
			bResult = false;
		}
		
		return bResult;
	}

	public AlgoMD5 getMd5InPFS(String fileName, byte[] btKey, TYPE_FILE type_file) {

		AlgoMD5 md5 = null;

		File file = new File(fileName);

		if (!file.exists()) {

			return md5;
		}

		// The digest is computed over the file through an RC4 crypter built from the job's key.
		BakRC4Crypter crypter = new BakRC4Crypter();

		Util.BuildCrypter(crypter, btKey);

		boolean bIsBlock = false;

		// VIDEO, MUSIC and RINGTONG files are hashed with the block flag set.
		if (type_file == TYPE_FILE.VIDEO || type_file == TYPE_FILE.MUSIC || type_file == TYPE_FILE.RINGTONG) {

			bIsBlock = true;
		}

		md5 = Util.GetFileMD5(file, crypter, null, bIsBlock);
		return md5;
	}

	class ThreadWork extends ThreadEx {
		/**
		 * Cleared by release(). The loop also ends when a sleep reports false.
		 */
		boolean bNeedTry = true;

		public ThreadWork(String strThreadName) {
			super(strThreadName);
		}

		@Override
		public void run() {
			super.run();
			// Each pass starts at most one job per queue type, then sleeps for two seconds.
			// Example: with QUEUE capacity 1 and three WAIT jobs, one starts, and the count then
			// stays at 0 until it leaves PREPARE or ING.
			while (bNeedTry) {

				if (canStartNextWorkCount(TYPE_QUEUE.QUEUE) > 0) {
					TransferInfo info = getNextTransferInfo(TYPE_QUEUE.QUEUE);
					if (info != null) {
						starTransfer(info);
					}
				}

				if (canStartNextWorkCount(TYPE_QUEUE.NOQUEUE) > 0) {
					TransferInfo info = getNextTransferInfo(TYPE_QUEUE.NOQUEUE);
					if (info != null) {
						starTransfer(info);
					}
				}

				if (!ThreadEx.Sleep(2 * 1000)) {
					break;
				}
			}
		}
	}

	/**
	 * Sends every worker event to updateState. Worker progress is therefore copied into the stored
	 * record, persisted, and forwarded to outside listeners according to its state.
	 */
	private class InsideTransferLinsener extends TransferLisener {

		public InsideTransferLinsener(String srtClassName) {
			super(srtClassName);
		}

		@Override
		public void transferUpdate(TransferInfo info) {

			updateState(info);
		}

		@Override
		public void transferBegin(TransferInfo info) {

			updateState(info);
		}

		@Override
		public void transferSucceed(TransferInfo info) {

			updateState(info);
		}

		@Override
		public void transferFailed(TransferInfo info) {

			updateState(info);
		}

		@Override
		public void transferStop(TransferInfo info) {

			updateState(info);
		}

		@Override
		public void transferWait(TransferInfo info) {
			
			updateState(info);
		}

	}

	/**
	 * Holds the stored TransferInfo itself, not a copy. Its field writes change the record seen by
	 * the driver, and snapshots of it go back through updateState.
	 */
	private class TransferThread extends ThreadEx {

		/**
		 * Checked after the source session opens, before seeking, and before each chunk.
		 */
		private boolean bIsStop = false;
		private TransferInfo m_transferInfo;
		private TransferLisener m_listenerInside;

		public TransferThread(TransferInfo transferInfo, TransferLisener listenerInside) {

			super(TransferThread.class.getName());

			this.m_transferInfo = transferInfo;
			this.m_listenerInside = listenerInside;
		}

		@Override
		public void run() {
			super.run();

			// Data goes to name + ".temp" and is renamed to the final name only after a full copy.
			String strTmpDesFile = m_transferInfo.strDstName + ".temp";

			m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
			m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
			m_transferInfo.state.workState = TYPE_STATE.PREPARE;
			if (m_listenerInside != null) {
				m_listenerInside.transferBegin((TransferInfo) m_transferInfo.clone());
			}

			ASSession asSessionDst = null;
			ASFile fileDst = null;
			AS asSrc = null;
			ASSession asSessionSrc = null;
			ASFile fileSrc = null;
			boolean bException = false;

			BAK_METHOD method = m_transferInfo.method;

			// 创建本地路径的AS，继而创建会话，用来表示目标文件所在的AS
			AS asDst = new AS();
			ASDesc asDescDst = new ASDesc();
			asDescDst.reset();
			// A one-pass loop: each break skips the rest of the work and jumps to the failure
			// report and the cleanup code below.
			do {
			if (!asDst.initialize(asDescDst)) {
				bException = true;
				break;
			}
			
			if (m_transferInfo.strDstPath == null) {
				
				m_transferInfo.strDstPath = Common.TRANSFER_PATH;
			}
			
			Util.MakeSureExistPathAndNoExistFile(m_transferInfo.strDstPath);

			ASSessionDesc sessionDescDst = new ASSessionDesc();
			sessionDescDst.method = ASSessionDesc.METHOD.LOCAL;
			sessionDescDst.strRootPath = m_transferInfo.strDstPath;

			asSessionDst = asDst.createSession(sessionDescDst);
			if (asSessionDst == null || !asSessionDst.begin()) {
				bException = true;
				break;
			}

			// 创建带有指定AS属性的AS，继而创建对应的会话，来和远程机器进行通信
			asSrc = new AS();
			ASDesc asDescSrc = new ASDesc();
			asDescSrc.reset();
			if (!asSrc.initialize(asDescSrc)) {
				bException = true;
				break;
			}

			ASSessionDesc sessionDescSrc = new ASSessionDesc();

			// PC and PHONE both use the PC session method with the server address parsed from
			// strAddr; the other methods set no address.
			switch (method) {
			case PC:
			case PHONE:
				sessionDescSrc.method = ASSessionDesc.METHOD.PC;
				sessionDescSrc.serveraddr.fromString(m_transferInfo.strAddr);
				break;
			case CLOUD:
				sessionDescSrc.method = ASSessionDesc.METHOD.CLOUD;
				break;
			case LOCAL:
				sessionDescSrc.method = ASSessionDesc.METHOD.LOCAL;
				break;
			case SERVER:
				sessionDescSrc.method = ASSessionDesc.METHOD.SERVER;
				break;
			}

			sessionDescSrc.strRootPath = m_transferInfo.strSrcRootPath;

			asSessionSrc = asSrc.createSession(sessionDescSrc);
			if (asSessionSrc == null) {
				bException = true;
				break;
			}

			if (!asSessionSrc.begin(false)) {
				bException = true;
				break;
			}

			if (bIsStop) {
				break;
			}

			ASFileDesc fileDescSrc = new ASFileDesc();
			fileDescSrc.strFileName = m_transferInfo.strSrcName;
			fileDescSrc.fr.bRead = true;
			fileDescSrc.fr.bWrite = false;

			fileSrc = asSessionSrc.open(fileDescSrc);
			if (fileSrc == null) {
				bException = true;
				break;
			}

			ASFileDesc fileDescDst = new ASFileDesc();
			fileDescDst.strFileName = strTmpDesFile;
			fileDescDst.fr.bRead = true;
			fileDescDst.fr.bWrite = true;

			fileDst = asSessionDst.open(fileDescDst);
			if (fileDst == null) {
				bException = true;
				break;
			}

			long lDstSize = fileDst.getSize();

			// 如果传输的大小和当前临时文件的大小一致，则直接继续传输；
			// 如果传输大小和文件大小都不为0且不一致，则标记为失败；
			// 如果传输大小为0，文件大小不为0，则换一个不冲突的文件名重新开始传输；
			// 如果传输大小不为0，文件大小为0，则从头开始传输
			if (m_transferInfo.state.lTransferedSize == lDstSize) {

				m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
				m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
				m_transferInfo.state.lTransferedSize = lDstSize;
				m_transferInfo.state.workState = TYPE_STATE.PREPARE;
				if (m_listenerInside != null) {
					m_listenerInside.transferBegin((TransferInfo) m_transferInfo.clone());
				}
			} else if (m_transferInfo.state.lTransferedSize == 0) {

				// The current temp file exists, so genFileName moves past this name.
				m_transferInfo.strDstName = genFileName(m_transferInfo.strDstName, asSessionDst);
				strTmpDesFile = m_transferInfo.strDstName + ".temp";
				
				fileDst.close();
				fileDescDst = new ASFileDesc();
				fileDescDst.strFileName = strTmpDesFile;
				fileDescDst.fr.bRead = true;
				fileDescDst.fr.bWrite = true;

				fileDst = asSessionDst.open(fileDescDst);
				if (fileDst == null) {

					bException = true;
					break;
				}
				
				lDstSize = fileDst.getSize();
				m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
				m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
				m_transferInfo.state.lTransferedSize = lDstSize;
				m_transferInfo.state.workState = TYPE_STATE.PREPARE;
				if (m_listenerInside != null) {
					m_listenerInside.transferBegin((TransferInfo) m_transferInfo.clone());
				}
			} else {

				if (lDstSize != 0) {

					m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
					m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
					m_transferInfo.state.lTransferedSize = 0;
					m_transferInfo.state.workState = TYPE_STATE.FAILED;
					if (m_listenerInside != null) {
						m_listenerInside.transferFailed((TransferInfo) m_transferInfo.clone());
					}

					break;

				} else {

					m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
					m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
					m_transferInfo.state.lTransferedSize = lDstSize;
					m_transferInfo.state.workState = TYPE_STATE.PREPARE;
					if (m_listenerInside != null) {
						m_listenerInside.transferBegin((TransferInfo) m_transferInfo.clone());
					}
				}
			}

			// getSize reports -1 when it fails.
			if (lDstSize == -1) {

				bException = true;
				break;
			}

			if (bIsStop) {
				break;
			}

			// 定位文件到制定的偏移位置
			if (!fileSrc.seek(m_transferInfo.lOffsetSrc + lDstSize, ASFile.SEEK_TYPE.BEGIN)) {
				bException = true;
				break;
			}

			if (!fileDst.seek(m_transferInfo.lOffsetDst + lDstSize, ASFile.SEEK_TYPE.BEGIN)) {
				bException = true;
				break;
			}

			BakRC4Crypter crypter = new BakRC4Crypter();
			Util.BuildCrypter(crypter, m_transferInfo.btKey);

			// Chunk size for each read. IMAGE files use a larger chunk and one continuous cipher
			// stream.
			int nBufferSize = 131072;

			if (m_transferInfo.type_file == TYPE_FILE.IMAGE) {

				nBufferSize = 1638400;
			}

			// In every branch that reaches here, lTransferedSize equals lDstSize.
			long lRemain = m_transferInfo.lSizeTrusfer - m_transferInfo.state.lTransferedSize;

			byte[] buffer = new byte[nBufferSize];

			// The IMAGE cipher runs as one stream over the whole file, so on resume the keystream
			// is moved forward by lDstSize bytes by encrypting scratch data. Example: 200000 bytes
			// with a 1638400 buffer takes one Update. Other types reset after each chunk and need
			// no skip.
			if (m_transferInfo.type_file == TYPE_FILE.IMAGE) {
				for (long lSkip = lDstSize; lSkip > 0; lSkip -= nBufferSize) {
					crypter.Update(buffer, buffer, (int) Math.min(lSkip, nBufferSize));
				}
			}
			long lReadSize;
			while (!bIsStop && lRemain != 0) {

				// Only the last chunk shrinks. Example: 300000 remaining with 131072 gives reads
				// of 131072, 131072 and 37856.
				if (lRemain <= nBufferSize) {

					nBufferSize = (int) lRemain;
				}

				lReadSize = fileSrc.read(buffer, 0, nBufferSize);

				// Bytes are still expected here, so a read of 0 or -1 is treated as a failure.
				if (lReadSize == 0) {

					bException = true;
					break;
				}

				if (lReadSize == -1) {
					bException = true;
					break;
				}

				crypter.Update(buffer, buffer, (int) lReadSize);

				if (m_transferInfo.type_file != TYPE_FILE.IMAGE) {
					crypter.Reset();
				}

				if (fileDst.write(buffer, 0, lReadSize) != lReadSize) {

					bException = true;
					break;
				}

				lDstSize += lReadSize;
				lRemain -= lReadSize;

				m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
				m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
				m_transferInfo.state.lTransferedSize = lDstSize;
				// Progress is reported as ING after every chunk that is written.
				m_transferInfo.state.workState = TYPE_STATE.ING;
				if (m_listenerInside != null) {
					m_listenerInside.transferUpdate((TransferInfo) m_transferInfo.clone());
				}
			}

			// Flushed even after a stop, so the partial temp file holds its data for a later
			// resume.
			if (!fileDst.flush()) {
				bException = true;
			}

			// On a stop no callback is sent; stopTransfer or waitTransfer records the new state.
			if (bException || bIsStop) {
				break;
			}

			// The rename strips the ".temp" suffix and passes true to replace an existing file.
			if (!asSessionDst.moveFile(strTmpDesFile, strTmpDesFile.substring(0, strTmpDesFile.lastIndexOf(".temp")), true)) {

				bException = true;
				break;

			} else {

				m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
				m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;
				m_transferInfo.state.lTransferedSize = lDstSize;
				m_transferInfo.state.workState = TYPE_STATE.SCUESS;
				if (m_listenerInside != null) {
					m_listenerInside.transferSucceed((TransferInfo) m_transferInfo.clone());
				}
			}

			} while (false);

			// The failure report records the bytes actually in the temp file, so the next start
			// finds lTransferedSize equal to the file size and resumes. If getSize fails the count
			// becomes 0. If there is no file, or the flush fails, the last count is kept.
			if (bException && !bIsStop) {

				if (m_listenerInside != null) {

					m_transferInfo.state.lTotallSize = m_transferInfo.lSizeTrusfer;
					m_transferInfo.state.lLastTransferedSize = m_transferInfo.state.lTransferedSize;

					if (fileDst != null && fileDst.flush()) {

						long lSize = fileDst.getSize();

						if (lSize != -1) {

							m_transferInfo.state.lTransferedSize = lSize;
						} else {

							m_transferInfo.state.lTransferedSize = 0;
						}

					}

					m_transferInfo.state.workState = TYPE_STATE.FAILED;
					m_listenerInside.transferFailed((TransferInfo) m_transferInfo.clone());
				}
			}

			// Releases the destination file, session and AS first, then the source ones.
			if (fileDst != null) {
				
				fileDst.close();
			}
			
			if (asSessionDst != null) {
				
				asSessionDst.release();
			}
			
			if (asDst != null) {
				
				asDst.release();
			}
			
			if (fileSrc != null) {
				
				fileSrc.close();
			}
			
			if (asSessionSrc != null) {
				
				asSessionSrc.release();
			}
			
			if (asSrc != null) {
				
				asSrc.release();
			}
		}

		public void stopTransfer() {
			this.bIsStop = true;
		}

		public String genFileName(String strFileName, ASSession session) {

			// Tries the name as given, then "base(1).ext", "base(2).ext" and so on. A name counts
			// as taken if it or its ".temp" file exists. Example: "a.jpg" is taken, so the result
			// is "a(1).jpg"; "a" becomes "a(1)". If an existFile query fails, that name counts as
			// free. The loop ends only when i wraps past Integer.MAX_VALUE.
			String strDstName = strFileName;
			String strFormat;

			int nIndex = strDstName.lastIndexOf(".");

			if (nIndex != -1) {

				strFormat = strDstName.substring(0, nIndex) + "(%d)" + strDstName.substring(nIndex);

			} else {

				strFormat = strDstName + "(%d)";
			}

			for (int i = 1; i > -1; i++) {

				boolean bExist = false;
				AtomicBoolean abExist = new AtomicBoolean();
				bExist = session.existFile(strDstName, abExist);

				if (bExist) {
					bExist = abExist.get();
				}

				if (!bExist && session.existFile(strDstName + ".temp", abExist)) {
					bExist = abExist.get();
				}

				if (!bExist) {

					break;
				}

				strDstName = String.format(strFormat, i);
			}
			
			return strDstName;
		}
	}

	public static abstract class TransferLisener {

		public TransferLisener(String srtClassName) {

			// The name that addTransferListener and removeTransferListener use to find and replace
			// listeners.
			this.strClassName = srtClassName;
		}

		public String strClassName;

		public abstract void transferUpdate(TransferInfo info);

		public abstract void transferBegin(TransferInfo info);

		public abstract void transferSucceed(TransferInfo info);

		public abstract void transferFailed(TransferInfo info);

		public abstract void transferStop(TransferInfo info);

		public abstract void transferWait(TransferInfo info);
	}

}
