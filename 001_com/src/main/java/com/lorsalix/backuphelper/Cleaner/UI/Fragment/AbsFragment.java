/*
 * Base fragment type declaring the callback through which a host activity hands out its presenter,
 * typed to an AbsPresenter subclass.
 */
package com.lorsalix.backuphelper.Cleaner.UI.Fragment;

import android.app.Fragment;

import com.lorsalix.backuphelper.Cleaner.UI.Presenter.AbsPresenter;

public class AbsFragment extends Fragment
{
    public interface PresenterCallback<P extends AbsPresenter> {
        /**
         * 获取Presenter
         * @return P extends AbsPresenter
         */
        P getPresenter();
    }
}
