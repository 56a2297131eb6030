/*
 * Non-cancelable dialog showing a round progress bar from 0 to 100 that can only increase.
 * setProgress drops calls made while the host activity is gone or before initView has found the
 * view, and ignores any value not above the current one. initView applies the stored value to the
 * new view.
 */
package com.rennorel.android.biz.course.view;

import android.view.Gravity;
import android.view.View;

import com.rennorel.android.R;
import com.rennorel.android.core.view.AnimDialogFragment;

/**
 * 文字圆形进度条弹窗
 */

public class TextRoundProgressDialogV2 extends AnimDialogFragment {

    private TextRoundProgress textRoundProgress;
    // 新版进度条, 只升不降
    private int curProgress = 0;

    /**
     * Together with canKeyBack, this means neither an outside touch nor the back key dismisses the
     * dialog.
     */
    @Override
    protected boolean isCancelableOutside() {
        return false;
    }

    @Override
    protected void initView(View view) {
        textRoundProgress = view.findViewById(R.id.textRoundProgress);
        textRoundProgress.setMax(100);
        textRoundProgress.setProgress(curProgress);
    }

    /**
     * A call made before the view exists is dropped, not stored. Sending 30 and then 20 leaves the
     * bar at 30.
     */
    public void setProgress(final int progress) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().isFinishing()
                || getActivity().isDestroyed()) {
            return;
        }
        if (textRoundProgress == null
                || progress <= curProgress) {
            return;
        }

        curProgress = progress;
        textRoundProgress.setProgress(curProgress);
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getRootLayout() {
        return R.layout.text_round_progress_dialog_layout_v2;
    }

    @Override
    public boolean canKeyBack() {
        return false;
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.style_growth_splash_dialog;
    }
}
