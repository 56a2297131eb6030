/*
 * Owns at most one loading dialog fragment at a time. show() creates it and adds it under a fixed
 * tag unless one is already showing, and dismiss() removes it and forgets it, so the next show()
 * builds a fresh one. Back-key handling is passed to the fragment through its package-visible
 * mCancelable field before show().
 */
package com.rennorel.android.core;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.rennorel.android.core.view.AnimDialogFragment;

/**
 * A loading dialog over the screen until dismiss().
 */
public class LoadingHelper {

    private static final String TAG = "LoadingHelper";

    private LoadingDialogFragment mDialog;

    public LoadingHelper() {
    }

    public void show(FragmentManager fm) {
        show(fm, false);
    }

    /**
     * cancelable: the back key closes the loading dialog.
     */
    public void show(FragmentManager fm, boolean cancelable) {
        // Showing on a destroyed FragmentManager would throw IllegalStateException, so that case
        // is skipped.
        if (fm == null || fm.isDestroyed() || isShowing()) {
            return;
        }
        mDialog = new LoadingDialogFragment();
        mDialog.mCancelable = cancelable;
        mDialog.setCancelable(cancelable);
        mDialog.show(fm, TAG);
    }

    public void dismiss() {
        if (mDialog != null) {
            // With no FragmentManager the dialog was never added or is already gone.
            // dismissAllowingStateLoss also works after onSaveInstanceState.
            if (mDialog.getFragmentManager() != null) {
                mDialog.dismissAllowingStateLoss();
            }
            mDialog = null;
        }
    }

    public boolean isShowing() {
        return mDialog != null && !mDialog.isRemoving() && !mDialog.isDetached();
    }

    public static class LoadingDialogFragment extends AnimDialogFragment {

        boolean mCancelable;

        @Override
        protected int getRootLayout() {
            return R.layout.core_dialog_loading;
        }

        @Override
        protected void initView(View rootView) {
        }

        @Override
        protected boolean isCancelableOutside() {
            return false;
        }

        @Override
        public boolean canKeyBack() {
            return mCancelable;
        }

        @Override
        public float getDimAmount() {
            return 0.2f;
        }
    }
}
