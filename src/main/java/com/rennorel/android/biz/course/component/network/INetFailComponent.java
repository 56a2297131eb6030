/*
 * Contract for components that accept a NetFailFragment refresh listener.
 */
package com.rennorel.android.biz.course.component.network;

public interface INetFailComponent {
    void setRefreshListener(NetFailFragment.RefreshListener refreshListener);
}
