/*
 * Drives a deep junk scan and shows its summary. onCreate registers with the shared message
 * receiver and initializes ClnMgr if needed. scan either starts a deep scan at once or, when
 * ClnMgr is not ready, sets mPreparedForScan and waits for the initialized message. A
 * scan-completed message restarts a loader that reads the result from ClnDeepModel in the
 * background and passes it to the view. onDestroy unregisters from the receiver and destroys the
 * loader.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Presenter;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgMgr;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMsgReceiver;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.Scanner;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanDeepView;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnDeepResultAdapter;

import java.util.List;

/**
 *  Clean Deep View
 *
 *  负责: Deep清理
 *  依赖: ClnMgr ClnMgrAssistant ClnMsgMgr
 * */

public class ClnDeepPresenter extends AbsPresenter
        implements ClnMsgReceiver.OnClnMsgReceiverListener,
            LoaderManager.LoaderCallbacks<Message> {

    private static final String TAG = ClnDeepPresenter.class.getSimpleName();

    private static final int LOAD_SCAN_RESULT = 0x1;            // 查询结果

    private ICleanDeepView              mView;
    /**
     * This is set only when scan() had to start initialization; onClnMsgReceive calls doScan on
     * MESSAGE_INITIALIZED only while it is true.
     */
    private boolean                     mPreparedForScan;       // 标记Activity需要进行Deep扫描
    private ClnMgr                      mClnMgr;                // 清理器Manager
    private ClnMsgReceiver              mClnMsgReceiver;        // ClnMsg Reader
    private ClnDeepModel                mModel;                 // 扫描Model

    public ClnDeepPresenter(ICleanDeepView view) {
        mView = view;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);

        mModel = new ClnDeepModel();

        mClnMsgReceiver = ClnMsgMgr.getReceiver();
        // Registers this presenter for ClnMgr messages; onDestroy calls stop with the same
        // listener.
        mClnMsgReceiver.start(context, this);

        mClnMgr = ClnMgrAssistant.getClnMgr();
        // Initialization here leaves mPreparedForScan false, so its MESSAGE_INITIALIZED starts no
        // scan by itself.
        if (!mClnMgr.isInitialized()) {
            mClnMgr.initialize(context);
        }
    }

    /**
     *  执行扫描任务
     *
     *  - 如果ClnMgr已经初始化, 执行扫描任务
     *  - 如果ClnMgr没有初始化, 执行初始化
     *      1. 初始化完成之后执行扫描任务
     *      2. 完成之后, 修改需要执行状态
     * */
    public void scan() {
        if (!mClnMgr.isInitialized()) {
            mPreparedForScan = true;
            mClnMgr.initialize(getActivity().getApplicationContext());
        } else {
            doScan();
        }
    }

    private void doScan() {
        mPreparedForScan = false;
        // The flag is cleared before this check, so a request made while a task is active is
        // dropped, not retried later.
        if (!mClnMgr.hasActiveTask()) {
            // 深层扫描
            mClnMgr.getScanner().scan(Scanner.SCAN_DEEP);
            // The view is told a scan began only when one was actually started.
            mView.onDeepScanBegin();
        }
    }

    private void doScanCompleted() {
        // Completion messages that arrive after destroy, or when the activity is already gone,
        // load nothing.
        if (!isDestroyed()) {
            Activity activity = getActivity();
            if (activity == null) return;

            // restartLoader runs a fresh query on each completion instead of returning the
            // previous result.
            activity.getLoaderManager().restartLoader(LOAD_SCAN_RESULT, null, this);
        }
    }

    @Override
    public Loader<Message> onCreateLoader(int id, Bundle args) {
        Loader<Message> loader;
        switch (id) {
        case LOAD_SCAN_RESULT:
            loader = new QueryScanResultLoader(getActivity().getApplicationContext(), mModel);
            break;
        default:
            // Unknown ids get no loader.
            loader = null;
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
            int id = loader.getId();
            switch (id) {
            case LOAD_SCAN_RESULT:
                // msg.what is never set by QueryScanResultLoader, so the loader id selects this
                // case, and obj is cast to the model's result type.
                mView.onDeepScanCompleted((ClnDeepModel.DeepScanResultInfo) data.obj);
                break;
            }
        } finally {
            data.recycle();
        }
    }

    @Override
    public void onLoaderReset(Loader<Message> loader) {
    }

    @Override
    public void onClnMsgReceive(Bundle msg) {
        if (isDestroyed()) return;

        // A message without a type key reads as 0; types other than the two handled below are
        // ignored.
        int type = msg.getInt("_message_type", 0);
        switch (type) {
        case ClnMsgMgr.MESSAGE_INITIALIZED: // ClnMgr 初始化完成
            Log.d(TAG, String.format("#onClnMsgReceive ClnMgr initialized, mPreparedForScan:%s",
                    Boolean.toString(mPreparedForScan)));
            if (mPreparedForScan) {
                doScan();
            }
            break;
        case ClnMsgMgr.MESSAGE_SCAN_COMPLETED: // 任务完成
            doScanCompleted();
            break;
        }
    }

    /**
     * 解析深层清理扫描结果
     * @param    typeMetaList 扫描信息 按类型分类列表
     * @return    深层清理数据列表,每个条目分别对应每个元素
     * */
    public ClnDeepResultAdapter.ItemViewData[] obtainCleanDeepData(List<JunkTypeMetaInfo> typeMetaList) {
        // Unlike the scan result, this data is built on the calling thread and returned directly.
        return mModel.obtainCleanDeeepData(typeMetaList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mView = null;
        mClnMgr = null;

        if (mClnMsgReceiver != null) {
            mClnMsgReceiver.stop(this);
            mClnMsgReceiver = null;
        }

        // getActivity() is still valid here, because the base class clears it only after this
        // hook.
        getActivity().getLoaderManager().destroyLoader(LOAD_SCAN_RESULT);
    }

    private static class QueryScanResultLoader extends AsyncTaskLoader<Message> {

        private ClnDeepModel mModel;

        QueryScanResultLoader(Context context, ClnDeepModel mode) {
            super(context);
            this.mModel = mode;
        }

        @Override
        public Message loadInBackground() {
            Message msg = Message.obtain();
            // what stays at its default; onLoadFinished matches on the loader id instead.
            msg.obj = mModel.obtainScanResult();
            return msg;
        }

        @Override
        protected void onStartLoading() {
            // forceLoad is needed, or the AsyncTaskLoader never calls loadInBackground.
            forceLoad();
        }
    }
}
