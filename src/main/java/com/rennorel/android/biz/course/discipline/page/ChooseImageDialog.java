/*
 * Bottom-anchored dialog offering camera, album or cancel. Each tap is reported to VdsAgent and
 * dismisses the dialog, then calls the matching ChooseImageListener method if one is set. The
 * listener is read at click time.
 */
package com.rennorel.android.biz.course.discipline.page;

import android.view.Gravity;
import android.view.View;


import com.rennorel.android.R;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 选择图片的底部弹窗：拍照、从相册选择、取消
 */
public class ChooseImageDialog extends AnimDialogFragment {

    public interface ChooseImageListener {
        void onTakePhoto();

        void onChooseAlbum();
    }

    private ChooseImageListener listener;

    public void setListener(ChooseImageListener listener) {
        this.listener = listener;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.dialog_choose_image;
    }

    @Override
    public int getGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    protected void initView(View rootView) {
        rootView.findViewById(R.id.tv_choose_image_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Dismissed before the callback, using the state-loss variant so the dismissal is
                // not refused after the host has saved its state.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onTakePhoto();
                }
            }
        });
        rootView.findViewById(R.id.tv_choose_image_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onChooseAlbum();
                }
            }
        });
        rootView.findViewById(R.id.tv_choose_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Cancel only closes the dialog; no listener method is called.
                dismissAllowingStateLoss();
            }
        });
    }
}
