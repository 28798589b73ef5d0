/*
 * Loads the file list for one junk type off the UI thread and hands it to the detail view.
 * loadListData packs the type into a Bundle and restarts a loader. onCreateLoader builds a
 * QueryDeepDetailLoader, which asks ClnDeepModel for the files and wraps them in a pooled Message.
 * onLoadFinished passes the list to the view and recycles the Message. create must run before
 * loadListData, because the model and the activity are set there.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Presenter;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Message;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanDeepDetailView;

import java.util.List;

/**
 * Clean DeepView深层清理详细内容
 *
 */

public class ClnDeepDetailPresenter extends AbsPresenter
    implements LoaderManager.LoaderCallbacks<Message> {

    /**
     * This what tag is set on every Message that loadInBackground returns, and onLoadFinished
     * checks it before casting obj.
     */
    private static final int WHAT_DETAIL_DATA = 0X101;
    private static final int LOADER_DETAIL_DATA = 0x1;

    private ICleanDeepDetailView mView;
    private ClnDeepModel mModel;

    public ClnDeepDetailPresenter(ICleanDeepDetailView view) {
        mView = view;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        mModel = new ClnDeepModel();
    }

    public void loadListData(JunkTypeMetaInfo typeMetaInfo) {
        Bundle argument = new Bundle();
        // The key must match the one read back in onCreateLoader.
        argument.putParcelable("_item", typeMetaInfo);
        // restartLoader drops any earlier load for this id, so choosing a new type replaces the
        // previous list instead of reusing a cached result.
        getActivity().getLoaderManager().restartLoader(LOADER_DETAIL_DATA, argument, this);
    }

    @Override
    public Loader<Message> onCreateLoader(int id, Bundle args) {
        Loader<Message> loader = null;
        if (LOADER_DETAIL_DATA == id) {
            JunkTypeMetaInfo typeMetaInfo = args.getParcelable("_item");
            loader = new QueryDeepDetailLoader(getActivity().getApplicationContext(), mModel, typeMetaInfo);
        }
        return  loader;
    }

    @Override
    public void onLoadFinished(Loader<Message> loader, Message data) {
        // Results that arrive after destroy are dropped, but the pooled Message is still recycled.
        if (isDestroyed()) {
            data.recycle();
            return;
        }
        try {
            if (WHAT_DETAIL_DATA == data.what) {
                @SuppressWarnings("unchecked")
                List<ClnFileInfo> fileInfoList = (List<ClnFileInfo>)data.obj;
                mView.onRefreshListData(fileInfoList);
            }
        } finally {
            // Recycling in finally returns the Message to the pool even if the view call throws.
            data.recycle();
        }
    }

    @Override
    public void onLoaderReset(Loader<Message> loader) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mView = null;
        // getActivity() is still set here, because AbsPresenter.destroy clears it only after
        // onDestroy returns.
        getActivity().getLoaderManager().destroyLoader(LOADER_DETAIL_DATA);
    }

    private static class QueryDeepDetailLoader extends AsyncTaskLoader<Message> {

        private ClnDeepModel    mModel;
        private JunkTypeMetaInfo  mTypeMetaInfo;

        QueryDeepDetailLoader(Context context, ClnDeepModel model, JunkTypeMetaInfo typeItemInfo) {
            super(context);
            mModel = model;
            mTypeMetaInfo = typeItemInfo;
        }

        @Override
        public Message loadInBackground() {
            List<ClnFileInfo> fileInfoList = mModel.obtainDetailData(mTypeMetaInfo);

            Message msg = Message.obtain();
            msg.what = WHAT_DETAIL_DATA;
            msg.obj = fileInfoList;
            return msg;
        }

        @Override
        protected void onStartLoading() {
            // Without forceLoad, an AsyncTaskLoader does nothing when it starts, so
            // loadInBackground would never run.
            forceLoad();
        }

    }

}
