/*
 * Bottom-anchored dialog with a single delete action. Tapping tv_delete first calls the registered
 * onDeleteListener and then dismisses the dialog. setOnDeleteListener must be called before the
 * user can tap, because the click handler calls the listener directly.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class DeleteDialog extends AnimDialogFragment {

    private onDeleteListener listener;

    @Override
    protected void initView(View view) {
        TextView tvDelete = view.findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The callback runs before dismissal, so if onDeleteClick throws, the dismiss on
                // the next line is not reached.
                listener.onDeleteClick();
                dismissAllowingStateLoss();
            }
        });
    }

    public void setOnDeleteListener(onDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getRootLayout() {
        return R.layout.layout_delete_dialog;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getDialogAnimationRes() {
        // The slide animation style pairs with the BOTTOM gravity above.
        return R.style.animate_dialog;
    }

    /**
     * Single-method callback, fired once per tap on tv_delete.
     */
    public interface onDeleteListener {
        void onDeleteClick();
    }

}
