/*
 * Lists the files of one junk type. The type comes from the launch extras, or after recreation
 * from saved state, both under EXTRA_ITEM_INFO, and onSaveInstanceState writes it back. When a
 * type is present, onCreate sets up a linear RecyclerView with dividers and asks the presenter to
 * load the list. The presenter hands the files back through onRefreshListData, which creates the
 * adapter on the first delivery and updates it afterwards.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lorsalix.backuphelper.Cleaner.Framework.ClnFileInfo;
import com.lorsalix.backuphelper.Cleaner.Framework.JunkTypeMetaInfo;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.AbsPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.ClnDeepDetailPresenter;
import com.lorsalix.backuphelper.Cleaner.UI.View.ICleanDeepDetailView;
import com.lorsalix.backuphelper.Cleaner.Widget.ClnDeepDetailAdapter;
import com.lorsalix.backuphelper.Cleaner.Widget.LinearDividerItemDecoration;
import com.lorsalix.backuphelper.R;

import java.util.List;

public class ClnDeepDetailActivity extends AbsActivity implements ICleanDeepDetailView
{
    public static final String EXTRA_ITEM_INFO = "_item";

    private ClnDeepDetailPresenter mPresenter   = null;
    private RecyclerView mRecyclerView          = null;
    private ClnDeepDetailAdapter mAdapter       = null;

    private JunkTypeMetaInfo mTypeMetaInfo;

    public static void launch(Activity activity, JunkTypeMetaInfo typeMetaInfo, int requestCode)
    {
        Intent intent = new Intent(activity.getApplicationContext(), ClnDeepDetailActivity.class);
        // A null type is left out of the intent, so the started screen finds no key and skips its
        // list setup.
        if(typeMetaInfo != null)
            intent.putExtra(EXTRA_ITEM_INFO, typeMetaInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void createPresenters()
    {
        mPresenter = new ClnDeepDetailPresenter(this);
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
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_sub_cleanup_deep_detail);

        // Saved state takes priority over the intent extras. Both use the same key, and the saved
        // copy is the one onSaveInstanceState wrote.
        final Bundle data = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        if(data != null && data.containsKey(EXTRA_ITEM_INFO))
        {
            mTypeMetaInfo = data.getParcelable(EXTRA_ITEM_INFO);
        }

        // Without a type the RecyclerView is never configured and mRecyclerView stays null.
        if(mTypeMetaInfo != null)
        {
            Context context = getApplicationContext();

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cln_deep_detail_recyclerView);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
            RecyclerView.ItemDecoration itemDecoration = new LinearDividerItemDecoration(getResources(), R.drawable.divider_list);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);

            mRecyclerView = recyclerView;
            // Must follow the mRecyclerView assignment, because the presenter replies through
            // onRefreshListData, which attaches the adapter to that field.
            loadListData(mTypeMetaInfo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(mTypeMetaInfo != null)
            outState.putParcelable(EXTRA_ITEM_INFO, mTypeMetaInfo);
    }

    @Override
    public void loadListData(JunkTypeMetaInfo typeMetaInfo)
    {
        mPresenter.loadListData(typeMetaInfo);
    }

    @Override
    public void onRefreshListData(List<ClnFileInfo> junkFileList)
    {
        ClnDeepDetailAdapter adapter = mAdapter;
        // The first delivery creates and attaches the adapter. Later ones reuse it through update,
        // so the RecyclerView keeps the same adapter.
        if(adapter == null)
        {
            adapter = new ClnDeepDetailAdapter(junkFileList);
            mRecyclerView.setAdapter(adapter);

            mAdapter = adapter;
        }
        else
        {
            adapter.update(junkFileList);
        }
    }
}
