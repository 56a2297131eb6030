/*
 * Shows an app update prompt built from an UpdateAppInfo, which must be set before the view is
 * created. The title and description come from that info. When the update is forced, the later
 * button is made invisible and the update button leaves the dialog open after its callback;
 * otherwise either button closes the dialog. If no info was set, no text or click handlers are
 * applied.
 */
package com.rennorel.android.biz.login;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.common.UpdateAppInfo;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.view.AnimDialogFragment;

public class UpdateAppDialog extends AnimDialogFragment {
    private TextView tvUpdateNow, tvUpdateNextTime;
    private UpdateAppInfo mUpdateInfo;
    private UpdateDialogOperaterCallback mCallback;

    public void setUpdateAppInfo(UpdateAppInfo updateInfo) {
        mUpdateInfo = updateInfo;
    }

    @Override
    protected void initView(View rootView) {
        TextView tvUpdateTitle = rootView.findViewById(R.id.tv_update_dialog_title);
        TextView tvUpdateDesc = rootView.findViewById(R.id.tv_update_dialog_content);
        tvUpdateNow = rootView.findViewById(R.id.tv_update_dialog_confirm);
        tvUpdateNextTime = rootView.findViewById(R.id.tv_update_dialog_cancel);
        if (mUpdateInfo != null) {
            tvUpdateTitle.setText(mUpdateInfo.updateTitle);
            tvUpdateDesc.setText(mUpdateInfo.updateDesc);
            // INVISIBLE, not GONE, so the hidden later button still takes up its space in the
            // layout.
            int visibility = mUpdateInfo.isForceUpdate ? View.INVISIBLE : View.VISIBLE;
            tvUpdateNextTime.setVisibility(visibility);
            tvUpdateNow.setOnClickListener(v -> {
                // A tap that DisplayUtils reports as a fast repeat for this view id is ignored
                // before the callback runs.
                if (DisplayUtils.isFastDoubleClickNew(tvUpdateNow.getId())) return;
                if (mCallback != null) {
                    mCallback.onUpdateNowClick();
                }
                // For a forced update the dialog stays on screen after the callback has run.
                if (!mUpdateInfo.isForceUpdate) {
                    dismissAllowingStateLoss();
                }
            });
            tvUpdateNextTime.setOnClickListener(v -> {
                if (DisplayUtils.isFastDoubleClickNew(tvUpdateNextTime.getId())) return;
                dismissAllowingStateLoss();
            });
        }
    }

    /**
     * The click handler reads mCallback at tap time, so it can be set any time before a tap; if it
     * is null, the update button only handles dismissal.
     */
    public void setOnUpdateDialogOperaterCallback(UpdateDialogOperaterCallback callback) {
        mCallback = callback;
    }


    public interface UpdateDialogOperaterCallback {
        void onUpdateNowClick();
    }

    @Override
    public boolean canKeyBack() {
        return false;
    }

    @Override
    protected int getDialogAnimationRes() {
        return R.style.style_growth_splash_dialog;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_update_app_dialog;
    }

    @Override
    protected boolean isCancelableOutside() {
        return false;
    }
}
