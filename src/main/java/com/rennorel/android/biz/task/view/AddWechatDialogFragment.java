/*
 * Shows a title and text taken from an EnrollPopupModel and closes when confirm is tapped. The
 * caller must set enrollPopupModel before the view is built, because initView reads it only once;
 * if it is null, the layout's own texts stay. Touching outside the dialog does not close it.
 */
package com.rennorel.android.biz.task.view;

import android.view.View;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.model.EnrollPopupModel;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 报名成功但还未分配助教：提示用户添加助教微信（文案来自报名结果的 enrollPopup）。
 */
public class AddWechatDialogFragment extends AnimDialogFragment {

    public EnrollPopupModel enrollPopupModel;

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_add_wechat_dialog;
    }

    @Override
    protected void initView(View rootView) {
        TextView tvTitle = rootView.findViewById(R.id.tv_add_wechat_title);
        TextView tvContent = rootView.findViewById(R.id.tv_add_wechat_content);
        if (enrollPopupModel != null) {
            tvTitle.setText(enrollPopupModel.enrollPopupTitle);
            tvContent.setText(enrollPopupModel.enrollPopupContent);
        }
        rootView.findViewById(R.id.tv_add_wechat_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // dismissAllowingStateLoss avoids the IllegalStateException that dismiss() throws
                // after the host has saved its state.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected boolean isCancelableOutside() {
        return false;
    }
}
