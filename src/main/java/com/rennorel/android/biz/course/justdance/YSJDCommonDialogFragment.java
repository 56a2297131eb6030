/*
 * Shows a confirmation dialog whose title, message and image come from setters, and calls back
 * when its confirm button is pressed. The setters only store values and onViewCreated reads them
 * once, so they must be called before the dialog's view is created to take effect.
 */
package com.rennorel.android.biz.course.justdance;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.view.BizDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class YSJDCommonDialogFragment extends BizDialogFragment {
    /**
     * Optional; when null, the confirm button only dismisses the dialog.
     */
    private ConfirmListener mConfirmListener;

    private String title;
    private String content;
    /**
     * Zero means no image was set, which leaves the layout's own image in place.
     */
    private int imageId=0;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_after_pay;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView ysjd_after_pay_confirm = view.findViewById(R.id.tv_alert_after_pay_confirm);
        TextView tv_alert_after_pay_title = view.findViewById(R.id.tv_alert_after_pay_title);
        TextView tv_alert_after_pay_tip = view.findViewById(R.id.tv_alert_after_pay_tip);

        // Title and content are applied together and only when both are non-empty; otherwise the
        // layout's default texts stay.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content)) {
            tv_alert_after_pay_tip.setText(content);
            tv_alert_after_pay_title.setText(title);
        }

        if (imageId != 0){
            ImageView imageView = view.findViewById(R.id.iv_image);
            imageView.setImageResource(imageId);
        }
        ysjd_after_pay_confirm.setOnClickListener(new View.OnClickListener() {
            // Dismisses first, allowing state loss so dismissal does not fail after the state is
            // saved, then notifies the listener.
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO analytics agent.
                VdsAgent.onClick(this, v);
                dismissAllowingStateLoss();
                if (mConfirmListener != null) mConfirmListener.onConfirm();
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImage(int img) {
        this.imageId = img;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.mConfirmListener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm();

    }
}
