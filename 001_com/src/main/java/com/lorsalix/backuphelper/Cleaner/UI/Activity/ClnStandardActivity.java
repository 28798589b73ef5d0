/*
 * Standard junk-scan screen. onCreate builds a sticky-header list whose adapter wraps the
 * presenter's clean-item data, hides the clean button, shows the deep-clean button and starts a
 * scan. During the scan the presenter reports each file through onRefreshViewScanning and the
 * final totals through onRefreshViewScanCompleted, which reveals both buttons. The deep-clean
 * button toggles between pausing and resuming the scan, and the clean button asks the presenter to
 * clean. launch opens the screen only when ClnMgrAssistant.isEnable() returns true.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.ClnMgrAssistant;
import com.lorsalix.backuphelper.Cleaner.UI.Model.ClnStandardModel;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.AbsPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.ClnStandardPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanStandardView;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnStandardAdapter;
import com.lorsalix.backuphelper.Cleaner.Widget.LinearDividerItemDecoration;
import com.lorsalix.backuphelper.R;
import com.privetix.recycler.StickyHeadersView;

public class ClnStandardActivity extends AbsActivity implements ICleanStandardView, View.OnClickListener
{

    private static final String TAG = ClnStandardActivity.class.getSimpleName();
    private ClnStandardPresenter presenter;
    private Button cleanBtn;
    private Button deepCleanBtn;
    private StickyHeadersView stickyHeadersView;
    private ClnStandardAdapter adapter;
    /**
     * Kept as a field because the adapter's refresh calls take it on every scan callback.
     */
    private RecyclerView.LayoutManager layoutManager;

    public static void launch(Activity activity, Bundle args, int requestCode)
    {
        // When cleaning is not enabled nothing is started, so the caller gets no activity result
        // for this request code.
        if(ClnMgrAssistant.isEnable())
        {
            Intent intent = new Intent(activity.getApplicationContext(), ClnStandardActivity.class);
            // Null args are allowed and simply add no extras.
            if(null != args)
                intent.putExtras(args);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void createPresenters()
    {
        presenter = new ClnStandardPresenter(this);
    }

    @Override
    protected AbsPresenter[] getPresenters()
    {
        return new AbsPresenter[]
                {
                    presenter
                };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sub_cleanup_standard);

        cleanBtn        = (Button) findViewById(R.id.clean_btn);
        deepCleanBtn    = (Button) findViewById(R.id.cln_deep_btn);

        // Both buttons share this activity as their click listener.
        cleanBtn.setOnClickListener(this);
        deepCleanBtn.setOnClickListener(this);

        stickyHeadersView   = (StickyHeadersView) findViewById(R.id.container);
        // presenter is already set here, because AbsActivity.onCreate ran createPresenters inside
        // super.onCreate.
        adapter             = new ClnStandardAdapter(presenter.getCleanItemData());
        stickyHeadersView.setAdapter(adapter);

        RecyclerView recyclerView = stickyHeadersView.getRecyclerView();
        layoutManager = new LinearLayoutManager(getApplicationContext());
        RecyclerView.ItemDecoration itemDecoration = new LinearDividerItemDecoration(getResources(), R.drawable.divider_list);

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        doShowDeepCleanButton();
        // The clean button stays hidden until a scan completes.
        doHideCleanButton();

        scan();
    }

    private void doHideCleanButton()
    {
        cleanBtn.setVisibility(View.GONE);
    }

    private void doShowCleanButton()
    {
        cleanBtn.setVisibility(View.VISIBLE);
    }

    private void doHideDeepCleanButton()
    {
        deepCleanBtn.setVisibility(View.GONE);
    }

    private void doShowDeepCleanButton()
    {
        deepCleanBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cln_deep_btn:
            {
                // The tag toggles between paused (1) and running (0)
                Integer flag = (Integer)v.getTag();
                // A missing tag counts as running, so the first tap pauses. Null or 0 sets 1 and
                // pauses; 1 sets 0 and resumes.
                if(flag == null || flag == 0)
                {
                    v.setTag(1);
                    presenter.pauseScan();
                }
                else
                {
                    v.setTag(0);
                    presenter.resumeScan();
                }
            }
            break;
            case R.id.clean_btn:
                clean();
                break;
        }
    }

    @Override
    public void onRefreshViewScanning(ClnFileInfo fileInfo)
    {
        adapter.refreshScanProgress(layoutManager, fileInfo);
    }

    @Override
    public void onRefreshViewScanCompleted(ClnStandardModel.ScanInfo scanInfo)
    {
        adapter.refreshViewScanCompleted(layoutManager, scanInfo);
        // Results are in, so cleaning is now offered alongside the deep-clean button.
        doShowCleanButton();
        doShowDeepCleanButton();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        presenter.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        presenter.resume();
    }

    @Override
    public void scan()
    {
        // startLoadData runs before presenter.scan, so any progress report from the scan reaches
        // an adapter that has already started loading.
        adapter.startLoadData(layoutManager);
        presenter.scan();
    }

    @Override
    public void clean()
    {
        presenter.clean();
    }

    @Override
    protected void onDestroy()
    {
        // super.onDestroy first destroys the presenters through AbsActivity; after that the
        // adapter is released and cleared.
        super.onDestroy();

        if(adapter != null)
        {
            adapter.destroy();
            adapter = null;
        }
    }
}
