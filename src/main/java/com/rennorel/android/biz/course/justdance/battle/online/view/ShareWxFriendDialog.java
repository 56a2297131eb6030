/*
 * Builds a two-button share dialog from its own layout on top of ShareWxDialog. Cancel only
 * dismisses, while the share button notifies the onShareListener and then dismisses. Each click is
 * passed to VdsAgent.lambdaOnClick first.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.view.View;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.ShareWxDialog;
import com.rennorel.android.core.DisplayUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class ShareWxFriendDialog extends ShareWxDialog {

    private TextView tvShareWechat;
    private TextView tvShareCancel;

    private onShareListener listener;

    @Override
    protected int getRootLayout() {
        return R.layout.layout_share_wxfriend_dialog;
    }

    @Override
    protected void initView(View dlgView) {
        tvShareWechat = dlgView.findViewById(R.id.tv_share_wechat_friend);
        tvShareCancel = dlgView.findViewById(R.id.tv_share_wechat_cancel);

        tvShareCancel.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dismissAllowingStateLoss();
        });
        tvShareWechat.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // A tap that DisplayUtils.isFastDoubleClickNew flags returns early, without notifying
            // the listener or dismissing.
            if (DisplayUtils.isFastDoubleClickNew(tvShareWechat.getId())) {
                return;
            }
            // The listener is optional; without one the share button still dismisses the dialog.
            if (listener != null) listener.onWeChatClick();
            dismissAllowingStateLoss();
        });
    }

    public interface onShareListener {
        void onWeChatClick();
    }

    public void setOnShareListener(onShareListener listener) {
        this.listener = listener;
    }
}
