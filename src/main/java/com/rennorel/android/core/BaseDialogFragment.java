/*
 * Shows this dialog by adding it through a fragment transaction that is committed allowing state
 * loss. Callers can pass a FragmentManager, a host fragment or an activity; the host overloads
 * find a FragmentManager and hand off to the manager-based show, or do nothing when the host is
 * missing or gone.
 */
package com.rennorel.android.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.growingio.android.sdk.autoburry.VdsAgent;

public class BaseDialogFragment extends DialogFragment {

    private static final String TAG = BaseDialogFragment.class.getSimpleName();

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        // ft.add(this, tag) runs as an argument, so the dialog is already in the transaction when
        // VdsAgent is told of it.
        VdsAgent.onFragmentTransactionAdd(ft, BaseDialogFragment.this, tag, ft.add(this, tag));
        // The commit goes through even after the host has saved its state, so the dialog may be
        // lost if that state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * 如果参数的fragment已经被添加，那么获取它的子FragmentManager然后再show
     */
    public void show(Fragment fragment, String tag) {
        // A fragment that is not attached has no child manager to show into, so this case only
        // logs.
        if (fragment != null && fragment.isAdded()) {
            FragmentManager manager = fragment.getChildFragmentManager();
            show(manager, tag);

        } else {
            LogHelper.i(TAG, "fragment == null");
        }
    }

    public void show(AppCompatActivity activity, String tag) {
        if (activity != null && !activity.isDestroyed()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            show(manager, tag);
        }
    }
}
