/*
 * Shows a caller-supplied title and tip and closes when confirm is tapped. title and tip are
 * public fields read once in initView, so they must be set before the dialog is shown; a null
 * value leaves its text view empty.
 */
package com.rennorel.android.biz.task.view;

import android.view.View;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 报名成功提示：标题与说明由调用方填入。
 */
public class AfterApplyDialogFragment extends AnimDialogFragment {

    public String title;
    public String tip;

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_after_apply_dialog;
    }

    @Override
    protected void initView(View rootView) {
        ((TextView) rootView.findViewById(R.id.tv_after_apply_title)).setText(title);
        ((TextView) rootView.findViewById(R.id.tv_after_apply_tip)).setText(tip);
        rootView.findViewById(R.id.tv_after_apply_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Dismissing with state loss allowed means a tap after the host has saved its
                // state does not throw.
                dismissAllowingStateLoss();
            }
        });
    }
}
