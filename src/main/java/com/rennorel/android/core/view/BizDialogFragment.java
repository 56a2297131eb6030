/*
 * Minimal dialog base that inflates getRootLayout() without a title bar and clears the window
 * background in onStart. Unlike AnimDialogFragment it sets no gravity, size, dim or animation, so
 * those stay at the dialog theme's defaults.
 */
package com.rennorel.android.core.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.core.BaseDialogFragment;

/**
 * A dialog showing the layout of getRootLayout(); subclasses bind it in onViewCreated.
 */
public abstract class BizDialogFragment extends BaseDialogFragment {

    public abstract int getRootLayout();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Requested before inflating, since window features cannot be requested after content
            // is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(getRootLayout(), container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Both dialog and window are checked, so a fragment used without a dialog skips the
        // styling.
        if (dialog != null && dialog.getWindow() != null) {
            // Lets the inflated layout's own background show instead of the theme's dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
