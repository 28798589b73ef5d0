/*
 * Runs the standard junk scan and clean for the main cleaner view and reports this view's
 * lifecycle to CleanerManager. onCreate initializes ClnMgrAssistant, registers with the shared
 * message receiver, builds the model and an Observable whose only observer is
 * CleanerManager.instance(), then initializes ClnMgr if needed. A scan request waits for
 * MESSAGE_INITIALIZED when ClnMgr is not ready. During the scan each found file goes straight to
 * the view, and the completion message restarts a loader that reads a ScanInfo summary from the
 * model. As a CleanerClient, the presenter keeps the task id given through join and returns it
 * from breakOff.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Presenter;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Message;

import com.lorsalix.backuphelper.Cleaner.Common.CleanerManager;
import com.lorsalix.backuphelper.Cleaner.Framework.Cleaner;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgReceiver;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnStandardModel;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanStandardView;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnStandardAdapter;

import java.util.Observable;
import java.util.Observer;

/**
 * Standard View Presenter
 *
 * 依赖:
 *   Framework 定制
 *     · ClnMgr
 *     · ClnMgrAssistant
 *     · ClnMsgMgr
 * */

public class ClnStandardPresenter extends AbsPresenter
        implements ClnMsgReceiver.OnClnMsgReceiverListener
            , LoaderManager.LoaderCallbacks<Message>
            , CleanerManager.CleanerClient {

    private static final String TAG = ClnStandardPresenter.class.getSimpleName();

    /**
     * This what tag is set on every loader Message; onLoadFinished needs both it and the loader id
     * to match.
     */
    private static final int WHAT_SCAN_DATA = 1;

    private static final int LOADER_SCAN_DATA = 0x1;

    private ICleanStandardView          mView;
    private ClnMgr                      mClnMgr;                // 清理器Manager 清理器管理类
    private ClnStandardModel            mModel;                 // Model
    private ClnMsgReceiver              mClnMsgReceiver;        // 清理器消息接收器
    private boolean                     mPreparedForScan;
    private CleanerViewObservable       mClnMgrObser;
    /**
     * Holds the last id passed to join; breakOff returns it unchanged, or 0 if join was never
     * called.
     */
    private long                        mTaskId;

    public ClnStandardPresenter(ICleanStandardView view) {
        mView = view;
    }

    @Override
    protected void onCreate(Context context) {
        // The assistant is initialized before getClnMgr is read further down.
        ClnMgrAssistant.initialize(context);

        mClnMsgReceiver = ClnMsgMgr.getReceiver();
        // Registration uses the Application context; onDestroy stops the receiver with this same
        // listener.
        mClnMsgReceiver.start(getActivity().getApplication(), this);

        mModel = new ClnStandardModel();

        mClnMgrObser = new CleanerViewObservable(CleanerManager.instance());
        // Announces this client to CleanerManager with ACTION_IN; the matching ACTION_OUT is sent
        // in onDestroy.
        mClnMgrObser.notifyViewCreate(this);

        mClnMgr = ClnMgrAssistant.getClnMgr();
        if (!mClnMgr.isInitialized()) {
            mClnMgr.initialize(context);
        }
    }

    public ClnStandardAdapter.ItemViewData[] getCleanItemData() {
        // Item data is returned directly on the caller's thread, not through the loader.
        return mModel.getCleanItemData(getActivity());
    }

    /**
     * Works like ClnDeepPresenter.scan: when ClnMgr is not ready, the request is kept in
     * mPreparedForScan and run on MESSAGE_INITIALIZED.
     */
    public void scan() {
        if (!mClnMgr.isInitialized()) {
            mPreparedForScan = true;
            mClnMgr.initialize(getActivity().getApplicationContext());
        } else {
            doScan();
        }
    }

    public void cancelScan() {
        // cancel, pause and resume go straight to ClnMgr's scanner, with no check here that a scan
        // is running.
        mClnMgr.getScanner().cancel();
    }

    public void pauseScan() {
        mClnMgr.getScanner().pause();
    }

    public void resumeScan() {
        mClnMgr.getScanner().resume();
    }

    private void doScan() {
        mPreparedForScan = false;
        // No scan starts while ClnMgr has an active task, and mPreparedForScan is cleared either
        // way.
        if (!mClnMgr.hasActiveTask()) {
            // 标准扫描
            mClnMgr.getScanner().scan(Scanner.SCAN_NORMAL);
        }
    }

    /**
     *  执行清理
     *
     *  如果当前没有执行中的任务则开始清理
     * */
    public void clean() {
        if (!mClnMgr.hasActiveTask()) {
            Cleaner cleaner = mClnMgr.getCleaner();
            // The clean runs under ClnMgr's current task id; the second argument is always 0 here.
            cleaner.clean(mClnMgr.getTaskId(), 0);
        }
    }

    @Override
    protected void onPause() {
        // Each pause and resume is reported to CleanerManager for this client, as ACTION_PAUSE or
        // ACTION_RESUME.
        mClnMgrObser.notifyViewPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        mClnMgrObser.notifyViewResume(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is not called, but the base hook is empty; destroy() sets the flag
        // before this runs and clears the activity after it.
        mView = null;
        mClnMgr = null;

        if (mClnMsgReceiver != null) {
            mClnMsgReceiver.stop(this);
            mClnMsgReceiver = null;
        }

        if (mClnMgrObser != null) {
            // ACTION_OUT is sent before the reference is dropped, which ends the registration made
            // in onCreate.
            mClnMgrObser.notifyViewDestroy(this);
            mClnMgrObser = null;
        }

        mModel = null;

        // getActivity() is still non-null here, because AbsPresenter.destroy clears it only after
        // this hook.
        getActivity().getLoaderManager().destroyLoader(LOADER_SCAN_DATA);
    }

    @Override
    public Loader<Message> onCreateLoader(int id, Bundle args) {
        Loader<Message> loader = null;
        if (LOADER_SCAN_DATA == id) {
            loader = new QueryScanDataLoader(getActivity().getApplicationContext(), mModel);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Message> loader, Message data) {
        if (isDestroyed()) {
            data.recycle();
            return;
        }
        try {
            // Both the loader id and the what tag must match before obj is cast to ScanInfo.
            if (LOADER_SCAN_DATA == loader.getId() && WHAT_SCAN_DATA == data.what) {
                mView.onRefreshViewScanCompleted((ClnStandardModel.ScanInfo) data.obj);
            }
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onLoaderReset(Loader<Message> loader) { /*do nothing*/  }

    private void doScanCompleted() {
        // This is reached only from onClnMsgReceive, after its isDestroyed check; restartLoader
        // discards any earlier result for this id.
        getActivity().getLoaderManager().restartLoader(LOADER_SCAN_DATA, null, this);
    }

    @Override
    public void onClnMsgReceive(Bundle msg) {
        if (isDestroyed()) return;

        int type = msg.getInt("_message_type", 0);
        switch (type) {
        case ClnMsgMgr.MESSAGE_INITIALIZED: // ClnMgr 初始化完成
            if (mPreparedForScan) {
                doScan();
            }
            break;
        case ClnMsgMgr.MESSAGE_SCAN_COMPLETED: // 任务完成
            doScanCompleted();
            break;
        // Type 2 messages carry one ClnFileInfo under "_file_info"; each one goes to the view at
        // once, while the scan is still running.
        case 2: // 扫描中发现垃圾文件
            ClnFileInfo fi = msg.getParcelable("_file_info");
            mView.onRefreshViewScanning(fi);
            break;
        }
    }

    // ========================= START implement CleanerClient =========================
    @Override
    public int id() {
        // Identifies this client to CleanerManager as the main view.
        return CleanerManager.CLIENT_VIEW_MAIN;
    }

    @Override
    public void join(long taskId) {
        // Only stores the id; nothing else here reads it except breakOff.
        mTaskId = taskId;
    }

    @Override
    public long breakOff() {
        return mTaskId;
    }
    // ========================= END implement CleanerClient =========================


    private static final class QueryScanDataLoader extends AsyncTaskLoader<Message> {

        private ClnStandardModel    mModel;

        QueryScanDataLoader(Context context, ClnStandardModel model) {
            super(context);
            mModel = model;
        }

        @Override
        public Message loadInBackground() {
            // The model is read on the loader's worker thread.
            ClnStandardModel.ScanInfo scanInfo = mModel.obtainScanResultData();

            Message msg = Message.obtain();
            msg.what = WHAT_SCAN_DATA;
            msg.obj = scanInfo;

            return msg;
        }

        @Override
        protected void onStartLoading() {
            // forceLoad is needed, or the AsyncTaskLoader never calls loadInBackground.
            forceLoad();
        }
    }

    /**
     * Each notify calls setChanged first, because Observable delivers nothing otherwise. trigger
     * is always TRIGGER_ON_USER; action is ACTION_IN on create, ACTION_OUT on destroy,
     * ACTION_PAUSE on pause and ACTION_RESUME on resume.
     */
    private static final class CleanerViewObservable extends Observable {

        public CleanerViewObservable(Observer observer) {
            // This is the only observer added, so every notify below reaches only the
            // CleanerManager passed in.
            addObserver(observer);
        }

        public void notifyViewCreate(CleanerManager.CleanerClient who) {
            setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = who;
            msg.trigger = CleanerManager.TRIGGER_ON_USER;
            msg.action = CleanerManager.ACTION_IN;
            // Observable calls update on the calling thread, so the observer handles each message
            // before the notify method returns.
            notifyObservers(msg);
        }

        public void notifyViewDestroy(CleanerManager.CleanerClient who) {
            setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = who;
            msg.trigger = CleanerManager.TRIGGER_ON_USER;
            msg.action = CleanerManager.ACTION_OUT;
            notifyObservers(msg);
        }

        public void notifyViewPause(CleanerManager.CleanerClient who) {
            setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = who;
            msg.trigger = CleanerManager.TRIGGER_ON_USER;
            msg.action = CleanerManager.ACTION_PAUSE;
            notifyObservers(msg);
        }

        public void notifyViewResume(CleanerManager.CleanerClient who) {
            setChanged();
            CleanerManager.ObservableMsg msg = new CleanerManager.ObservableMsg();
            msg.client = who;
            msg.trigger = CleanerManager.TRIGGER_ON_USER;
            msg.action = CleanerManager.ACTION_RESUME;
            notifyObservers(msg);
        }
    }
}
