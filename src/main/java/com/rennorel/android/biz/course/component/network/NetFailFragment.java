/*
 * Shows the failure layout, tints it with a stored colour, and routes taps on the refresh text to
 * a listener the caller supplies. The colour can be set before the view exists: setBgColor records
 * the value and a flag, and initView applies them when the view is built. A later call paints the
 * live view directly.
 */
package com.rennorel.android.biz.course.component.network;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 网络失败页：提示加载失败，点刷新交给 RefreshListener 重新请求
 */
public class NetFailFragment extends BaseFragment {

    public interface RefreshListener {
        void refresh();
    }

    private RefreshListener refreshListener;
    private int bgColor;
    /**
     * Separates "no colour set" from a colour whose int value is 0, so initView leaves the
     * layout's own background untouched unless setBgColor was called.
     */
    private boolean hasBgColor;

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
        this.hasBgColor = true;
        if (getView() != null) {
            getView().setBackgroundColor(color);
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_net_fail;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        if (hasBgColor) {
            rootView.setBackgroundColor(bgColor);
        }
        // 盖住下面的页面，点击不穿透
        rootView.setClickable(true);
        rootView.findViewById(R.id.tv_net_fail_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Fast repeated taps are dropped, so one refresh does not start several requests.
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }
                if (refreshListener != null) {
                    refreshListener.refresh();
                }
            }
        });
    }
}
