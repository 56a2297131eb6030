/*
 * Bottom sheet with two share targets, WeChat friend and Moments. The host sets the listener
 * before showing it. Each target tap first passes the click to VdsAgent, skips rapid repeats,
 * calls the matching listener method if one is set, and then dismisses. Cancel only dismisses.
 */
package com.rennorel.android.biz.coach;

import android.view.Gravity;
import android.view.View;

import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 分享到微信的底部弹窗：微信好友、朋友圈或取消。选中后先回调再关闭。
 */
public class ShareWxDialog extends AnimDialogFragment {

    /**
     * Optional; with none set, the target buttons only close the dialog.
     */
    private onChooseListener listener;

    public interface onChooseListener {
        void onWeChatClick();

        void onWeChatMomentsClick();
    }

    public void setOnChooseListener(onChooseListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.layout_share_wx_dialog;
    }

    @Override
    protected void initView(View rootView) {
        View wechat = rootView.findViewById(R.id.tv_share_wx_friend);
        View moments = rootView.findViewById(R.id.tv_share_wx_moments);
        wechat.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(wechat.getId())) {
                return;
            }
            if (listener != null) listener.onWeChatClick();
            // dismissAllowingStateLoss avoids an exception when the tap comes after the host has
            // saved its state.
            dismissAllowingStateLoss();
        });
        moments.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            if (DisplayUtils.isFastDoubleClickNew(moments.getId())) {
                return;
            }
            if (listener != null) listener.onWeChatMomentsClick();
            dismissAllowingStateLoss();
        });
        rootView.findViewById(R.id.tv_share_wx_cancel).setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dismissAllowingStateLoss();
        });
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.animate_dialog;
    }
}
