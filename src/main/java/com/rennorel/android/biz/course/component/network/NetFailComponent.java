/*
 * Owns a NetFailFragment created at construction and forwards the refresh listener and background
 * colour to it, so callers can configure the failure page before or after adding it to a
 * container.
 */
package com.rennorel.android.biz.course.component.network;

import com.rennorel.android.biz.course.component.BaseComponent;

/**
 * 网络失败组件：加进页面的容器里显示失败页，刷新成功后移除
 */
public class NetFailComponent extends BaseComponent implements INetFailComponent {

    public NetFailComponent() {
        fragment = new NetFailFragment();
    }

    @Override
    public void setRefreshListener(NetFailFragment.RefreshListener refreshListener) {
        ((NetFailFragment) fragment).setRefreshListener(refreshListener);
    }

    public void setNetFailBgColor(int color) {
        ((NetFailFragment) fragment).setBgColor(color);
    }
}
