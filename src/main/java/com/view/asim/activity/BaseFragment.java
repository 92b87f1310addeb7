/*
 * Base fragment that hands itself to the application's leak watcher on destroy, so a retained
 * instance gets reported.
 */
package com.view.asim.activity;

import android.support.v4.app.Fragment;

import com.squareup.leakcanary.RefWatcher;

/**
 * Parent fragment of the app
 */
public class BaseFragment extends Fragment {

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefWatcher refWatcher = AsimApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }
}
