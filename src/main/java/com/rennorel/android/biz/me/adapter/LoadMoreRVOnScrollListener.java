/*
 * Subclasses implement onLoadMore; this class only decides when to call it, checking each scroll
 * step of a list laid out by a LinearLayoutManager.
 */
package com.rennorel.android.biz.me.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表滑到底部时回调 onLoadMore，用于分页加载更多。
 * Fires only while scrolling down (dy > 0) with the last item on screen; the callers guard
 * against a request already in flight.
 */
public abstract class LoadMoreRVOnScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy <= 0) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Other layout managers never trigger loading. GridLayoutManager passes, because it
        // extends LinearLayoutManager.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int itemCount = layoutManager.getItemCount();
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // With 20 items it fires once index 19 is visible, and again on every further downward
        // step; an empty list never fires.
        if (itemCount > 0 && lastVisible >= itemCount - 1) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
