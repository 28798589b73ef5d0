/*
 * Screen for a deep junk scan. On a fresh start it adds a scan-progress fragment and asks its
 * presenter to scan. The presenter calls back onDeepScanBegin and onDeepScanCompleted, which
 * switch the content area between the progress fragment and a result fragment. mViewMode records
 * which fragment is shown, so a second completed result refreshes the existing result fragment
 * instead of replacing it. Picking a junk type opens ClnDeepDetailActivity for that type.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Fragment.AbsFragment;
import com.lorsalix.backuphelper.Cleaner.UI.Fragment.ClnDeepResultFragment;
import com.lorsalix.backuphelper.Cleaner.UI.Fragment.ClnDeepScanProgressFragment;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnDeepModel;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.AbsPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.ClnDeepPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanDeepView;
import com.lorsalix.backuphelper.R;

public class ClnDeepActivity extends AbsActivity implements ICleanDeepView, AbsFragment.PresenterCallback<ClnDeepPresenter>
{
    private static final String TAG = ClnDeepActivity.class.getSimpleName();

    private static final int SHOW_MODE_SCANNING     = 1;
    private static final int SHOW_MODE_RESULT       = 2;

    /**
     * Starts at 0, which matches neither mode, so the first doShowScanningView call on a new
     * instance adds the progress fragment.
     */
    private int mViewMode;
    private ClnDeepPresenter mPresenter;

    public ClnDeepActivity()
    {
    }

    public static void launch(Activity activity, int requestCode)
    {
        Intent intent = new Intent(activity, ClnDeepActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void createPresenters()
    {
        mPresenter = new ClnDeepPresenter(this);
    }

    @Override
    protected AbsPresenter[] getPresenters()
    {
        return new AbsPresenter[]
        {
            mPresenter
        };
    }

    @Override
    public ClnDeepPresenter getPresenter()
    {
        return mPresenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sub_cleanup_deep);

        // Skipped when restoring, because the fragment manager brings back the fragments it held
        // and adding another here would stack them.
        if(savedInstanceState == null)
        {
            doShowScanningView();
            scan();
        }
    }

    private void doShowScanningView()
    {
        if(SHOW_MODE_SCANNING != mViewMode)
        {
            mViewMode= SHOW_MODE_SCANNING;

            ClnDeepScanProgressFragment frg = new ClnDeepScanProgressFragment();
            getFragmentManager().beginTransaction().add(R.id.content, frg).commit();
        }
    }

    private void doShowResultView(ClnDeepModel.DeepScanResultInfo resultInfo)
    {
        Log.d(TAG, String.format("#doShowResultView totalCount:%d, TypeMetaList.Size:%d",
                                 resultInfo.globalMetaInfo.fileCount, resultInfo.typeMetaList.size()));

        int oldShowMode = mViewMode;
        mViewMode = SHOW_MODE_RESULT;

        FragmentManager fm = getFragmentManager();
        // When a result is already shown, the existing fragment is updated in place. If the
        // content area holds anything else, nothing changes.
        if(SHOW_MODE_RESULT == oldShowMode)
        {
            Fragment frg = fm.findFragmentById(R.id.content);
            if(frg != null && frg instanceof ClnDeepResultFragment)
            {
                ClnDeepResultFragment rstFrg = (ClnDeepResultFragment)frg;
                rstFrg.refreshResultData(resultInfo);
            }
        }
        else
        {
            FragmentTransaction transaction = fm.beginTransaction();
            ClnDeepResultFragment rstFrg = new ClnDeepResultFragment();

            Bundle args = new Bundle();
            // Passed as a Parcelable fragment argument under "_result", so the fragment can read
            // it again after being recreated.
            args.putParcelable("_result", resultInfo);
            rstFrg.setArguments(args);

            // commitAllowingStateLoss lets the swap go through even if the scan completes after
            // the activity's state has been saved.
            transaction.replace(R.id.content, rstFrg).commitAllowingStateLoss();
        }
    }

    @Override
    public void scan()
    {
        mPresenter.scan();
    }

    @Override
    public void showDetail(JunkTypeMetaInfo typeMetaInfo)
    {
        ClnDeepDetailActivity.launch(this, typeMetaInfo, 0);
    }

    @Override
    public void onDeepScanBegin()
    {
        doShowScanningView();
    }

    @Override
    public void onDeepScanCompleted(ClnDeepModel.DeepScanResultInfo resultInfo)
    {
        doShowResultView(resultInfo);
    }
}
