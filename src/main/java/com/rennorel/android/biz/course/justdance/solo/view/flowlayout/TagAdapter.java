/*
 * Wraps the caller's list as-is, without copying it, and builds one tag view per item on request.
 * notifyDataChanged forwards to the single registered listener, which TagFlowLayout sets to itself
 * so that it rebuilds every tag.
 */
package com.rennorel.android.biz.course.justdance.solo.view.flowlayout;

import android.view.View;

import java.util.List;

/**
 * TagFlowLayout 的数据适配器。数据列表被原地修改后调用 notifyDataChanged 重新生成标签。
 */
public abstract class TagAdapter<T> {

    private final List<T> mTagDatas;
    private OnDataChangedListener mOnDataChangedListener;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    /**
     * Only one listener is held, and a later registration replaces the earlier one.
     */
    interface OnDataChangedListener {
        void onChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    public int getCount() {
        // A null list reports zero items, so the layout adds no tags.
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public void notifyDataChanged() {
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onChanged();
        }
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
