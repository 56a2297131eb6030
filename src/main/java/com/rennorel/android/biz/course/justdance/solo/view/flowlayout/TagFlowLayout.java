/*
 * Fills the flow layout with views built by a TagAdapter and rebuilds all of them whenever the
 * adapter reports a change. setAdapter registers this layout as the adapter's listener and builds
 * at once. Every rebuild first removes all children, so views added by other means are discarded.
 */
package com.rennorel.android.biz.course.justdance.solo.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 标签流式布局：由 TagAdapter 生成标签，点击标签回调 OnTagClickListener
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {

    private TagAdapter mTagAdapter;
    private OnTagClickListener mOnTagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface OnTagClickListener {
        void onTagClick(View view, int position, FlowLayout parent);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mOnTagClickListener = listener;
    }

    public void setAdapter(TagAdapter adapter) {
        mTagAdapter = adapter;
        // This replaces any listener the adapter already had, so an adapter shared by two layouts
        // refreshes only the last one set.
        mTagAdapter.setOnDataChangedListener(this);
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return mTagAdapter;
    }

    @Override
    public void onChanged() {
        changeAdapter();
    }

    @SuppressWarnings("unchecked")
    private void changeAdapter() {
        removeAllViews();
        if (mTagAdapter == null) {
            return;
        }
        for (int i = 0; i < mTagAdapter.getCount(); i++) {
            final View tagView = mTagAdapter.getView(this, i, mTagAdapter.getItem(i));
            // Because null views are skipped, a child's index can differ from its adapter
            // position. The click callback therefore uses the captured position.
            if (tagView == null) {
                continue;
            }
            final int position = i;
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set before or after
                    // setAdapter.
                    if (mOnTagClickListener != null) {
                        mOnTagClickListener.onTagClick(tagView, position, TagFlowLayout.this);
                    }
                }
            });
            addView(tagView);
        }
    }
}
