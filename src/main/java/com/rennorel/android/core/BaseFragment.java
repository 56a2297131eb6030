/*
 * Base fragment. onCreateView inflates getRootLayout, and onViewCreated runs initData before
 * initView. This is the reverse of BaseActivity, so fields set in initData are ready when views
 * are bound. initTitleBar finds the bar within the fragment's own view, using the same search as
 * BaseActivity.
 */
package com.rennorel.android.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.core.view.TitleBarView;

/**
 * Base of the app's fragments: inflates getRootLayout(), then calls initData (arguments, fields)
 * and initView once the view is created.
 */
public abstract class BaseFragment extends Fragment {

    protected TitleBarView titleBarView;

    public abstract int getRootLayout();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        return inflater.inflate(getRootLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before initView, so view setup can rely on data set here.
        initData();
        initView(view, savedInstanceState);
    }

    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
    }

    public void initData() {
    }

    /**
     * Finds the title bar in the fragment's view: id title_bar_view, else the first TitleBarView.
     */
    public void initTitleBar(View rootView) {
        // With a null root view titleBarView keeps its previous value.
        if (rootView == null) {
            return;
        }
        View view = rootView.findViewById(R.id.title_bar_view);
        if (view instanceof TitleBarView) {
            titleBarView = (TitleBarView) view;
        } else {
            // Only the fragment's own view tree is searched, not the host activity's window.
            titleBarView = BaseActivity.findTitleBar(rootView);
        }
    }

    /**
     * Frees what the fragment holds; fragments override it.
     */
    public void release() {
    }
}
