/*
 * Forwards the activity lifecycle to presenters supplied by the subclass. onCreate first calls
 * createPresenters, then calls create on each presenter from getPresenters. Pause and resume go
 * out after the superclass call. Destroy goes out before the superclass teardown.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Activity;

import android.os.Bundle;

import com.lorsalix.backuphelper.Act.ActivityEx;
import com.lorsalix.backuphelper.Cleaner.UI.Presenter.AbsPresenter;

public abstract class AbsActivity extends ActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before getPresenters, because subclasses build that array from the fields set
        // here.
        createPresenters();

        AbsPresenter[] ps = getPresenters();
        for(AbsPresenter p : ps)
            p.create(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        AbsPresenter[] ps = getPresenters();
        for(AbsPresenter p : ps)
            p.pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AbsPresenter[] ps = getPresenters();
        for (AbsPresenter p : ps)
            p.resume();
    }

    @Override
    protected void onDestroy()
    {
        AbsPresenter[] ps = getPresenters();
        for (AbsPresenter p : ps)
            p.destroy();

        super.onDestroy();
    }

    protected abstract void createPresenters();
    protected abstract AbsPresenter[] getPresenters();
}
