/*
 * Base for dialogs that inflate their own layout and style their window when started. onCreateView
 * drops the title bar and inflates getRootLayout(), and onViewCreated hands the root to initView.
 * onStart applies the window settings: outside-touch and back-key behaviour, transparent
 * background, gravity-based width, dim amount and optional animation style. Subclasses change the
 * look only by overriding the small getters, which onStart reads on each start.
 */
package com.rennorel.android.core.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.core.BaseDialogFragment;

/**
 * A dialog with its own layout, placed at getGravity() and shown with the window animation
 * style of getDialogAnimationRes().
 */
public abstract class AnimDialogFragment extends BaseDialogFragment {

    protected abstract int getRootLayout();

    protected abstract void initView(View rootView);

    /**
     * Read in onStart; a vertical part of TOP or BOTTOM makes the window full width.
     */
    public int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Window animation style; 0 = none.
     */
    protected int getDialogAnimationRes() {
        return 0;
    }

    /**
     * Read in onStart and passed to setCanceledOnTouchOutside.
     */
    protected boolean isCancelableOutside() {
        return true;
    }

    /**
     * Whether the back key closes the dialog.
     */
    public boolean canKeyBack() {
        return true;
    }

    /**
     * Passed to the window with FLAG_DIM_BEHIND, from 0 for no dimming to 1 for fully dark.
     */
    public float getDimAmount() {
        return 0.5f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Requested before the layout is inflated and set, because a window feature cannot be
            // requested once content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(getRootLayout(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Without a dialog, as when the fragment is used as an embedded view, no window styling
        // applies.
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(isCancelableOutside());
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Returns true, consuming the event, only for the back key while canKeyBack() is
                // false; every other key goes on to the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK && !canKeyBack();
            }
        });
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // A transparent window background lets the layout's own background and corners show
        // instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        int gravity = getGravity();
        params.gravity = gravity;
        // Masks off the horizontal bits: Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL gives BOTTOM,
        // so width is MATCH_PARENT; Gravity.CENTER gives CENTER_VERTICAL, so width wraps content.
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        params.width = (vertical == Gravity.BOTTOM || vertical == Gravity.TOP)
                ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = getDimAmount();
        // The flag is needed for dimAmount to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With 0 the window keeps the animation its theme already sets.
        if (getDialogAnimationRes() != 0) {
            params.windowAnimations = getDialogAnimationRes();
        }
        window.setAttributes(params);
    }
}
