/*
 * Shows a deep-scan result as a full-screen vertical RecyclerView list. In onAttach the host
 * activity is kept both as the view that opens detail screens and as the source of the
 * ClnDeepPresenter. refreshResultData asks that presenter to turn the result's type list into row
 * data and feeds it to a ClnDeepResultAdapter, which is created on first use and updated after
 * that. Initial data comes through the argument bundle, and row clicks are passed on to the host.
 * The adapter and the host references are released in onDestroy and onDetach.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.ClnDeepPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanDeepView;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnDeepResultAdapter;

public class ClnDeepResultFragment extends AbsFragment implements ClnDeepResultAdapter.EventCallback
{
    public static final String EXTRA_RESULT_INFO = "_result";
    private RecyclerView                                mRecyclerView;
    private ClnDeepResultAdapter                        mAdapter;
    private ICleanDeepView                              mView;
    private PresenterCallback<ClnDeepPresenter>         mPresenterCallback;

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Both casts require the host activity to implement ICleanDeepView and PresenterCallback;
        // otherwise attaching throws ClassCastException.
        mView               = (ICleanDeepView)activity;
        mPresenterCallback  = (PresenterCallback)activity;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list is built in code, with its context taken from the parent container, rather than
        // inflated from a layout.
        Context context = container.getContext();
        RecyclerView rView = new RecyclerView(context);
        ViewGroup.LayoutParams lp = rView.getLayoutParams();
        // A newly created view normally has no layout params, so this branch sets new match-parent
        // params; the else branch only matters if some were already present.
        if(lp == null)
        {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rView.setLayoutParams(lp);
        }
        else
        {
            lp.width    = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height   = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rView.setLayoutManager(layoutManager);

        mRecyclerView = rView;
        return rView;
    }

    @SuppressWarnings("unchecked") @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Without the result key no adapter is set, and the list stays empty until
        // refreshResultData is called.
        if(args.containsKey(EXTRA_RESULT_INFO))
        {
            ClnDeepModel.DeepScanResultInfo scanResult;
            scanResult = args.getParcelable(EXTRA_RESULT_INFO);
            refreshResultData(scanResult);
        }
    }

    public void refreshResultData(ClnDeepModel.DeepScanResultInfo resultInfo)
    {
        // Needs the fragment to be attached, since the presenter callback is cleared in onDetach,
        // and needs onCreateView to have run so that mRecyclerView exists.
        ClnDeepPresenter presenter = mPresenterCallback.getPresenter();
        ClnDeepResultAdapter.ItemViewData[] datas;
        datas = presenter.obtainCleanDeepData(resultInfo.typeMetaList);
        // The first call creates and attaches the adapter; later calls reuse it and only replace
        // its data.
        if(mAdapter == null)
        {
            mAdapter = new ClnDeepResultAdapter(datas, this);
            mRecyclerView.setAdapter(mAdapter);
        }
        else
        {
            mAdapter.updateData(datas);
        }
    }

    @Override public void onItemDetailClicked(JunkTypeMetaInfo typeMetaInfo)
    {
        // Clicks that arrive after detach are dropped instead of reaching a released host.
        if(mView != null)
        {
            mView.showDetail(typeMetaInfo);
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        if(mAdapter != null)
        {
            mAdapter.destroy();
            // Cleared so that a later refreshResultData builds a new adapter instead of updating
            // the destroyed one.
            mAdapter = null;
        }
    }

    @Override public void onDetach()
    {
        super.onDetach();
        // Dropping the activity references keeps the fragment from holding on to the host after it
        // detaches.
        mView               = null;
        mPresenterCallback  = null;
    }
}
