/*
 * Pins a copy of the current group's header over a RecyclerView. The first RecyclerView added
 * becomes the list, and a FrameLayout laid over it holds one header holder made by the adapter.
 * updateStickyView does all the work and runs after every scroll and every layout, and is posted
 * after any data change. It moves the data observer when the adapter is swapped and rebinds the
 * header only when the top group changes. It then shifts the container so the next group's header
 * pushes it up.
 */
package com.rennorel.android.core.view.stickyrv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.core.view.stickyrv.adapter.GroupedRecyclerViewAdapter;
import com.rennorel.android.core.view.stickyrv.holder.BaseViewHolder;

/**
 * Holds a RecyclerView with a GroupedRecyclerViewAdapter and keeps the header of the group at
 * the top of the list pinned above it; the next group's header pushes it up as it arrives.
 */
public class StickyHeaderLayout extends FrameLayout {

    private RecyclerView mRecyclerView;
    private FrameLayout mStickyContainer;
    private BaseViewHolder mStickyHolder;
    /**
     * The group last bound into mStickyHolder, or -1 when none is bound. Setting it to -1 forces
     * the next update to rebind.
     */
    private int mStickyGroup = -1;
    private boolean mSticky = true;

    /**
     * Any content or structural change may move groups or change header text, so each callback
     * drops the bound group and schedules a refresh.
     */
    private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            resetSticky();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            resetSticky();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            resetSticky();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            resetSticky();
        }
    };
    /**
     * The adapter that mDataObserver is registered with, compared against the RecyclerView's
     * current adapter on each update.
     */
    private RecyclerView.Adapter<?> mObservedAdapter;

    public StickyHeaderLayout(@NonNull Context context) {
        super(context);
    }

    public StickyHeaderLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderLayout(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the first RecyclerView is taken over; later ones and other children are added as
        // usual. The container is added after the list with index -1, so it draws on top of it.
        if (mRecyclerView == null && child instanceof RecyclerView) {
            super.addView(child, index, params);
            mRecyclerView = (RecyclerView) child;
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    updateStickyView();
                }
            });
            mStickyContainer = new FrameLayout(getContext());
            super.addView(mStickyContainer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }
        super.addView(child, index, params);
    }

    public void setSticky(boolean sticky) {
        mSticky = sticky;
        resetSticky();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateStickyView();
    }

    private void resetSticky() {
        mStickyGroup = -1;
        // The update runs on a later pass of the UI thread instead of inside the observer
        // callback.
        post(new Runnable() {
            @Override
            public void run() {
                updateStickyView();
            }
        });
    }

    private void updateStickyView() {
        if (mRecyclerView == null || mStickyContainer == null) {
            return;
        }
        RecyclerView.Adapter<?> raw = mRecyclerView.getAdapter();
        // When the list's adapter has changed, the observer moves to the new one and the old
        // header holder is dropped, since the old adapter made it.
        if (raw != mObservedAdapter) {
            if (mObservedAdapter != null) {
                mObservedAdapter.unregisterAdapterDataObserver(mDataObserver);
            }
            mObservedAdapter = raw;
            mStickyHolder = null;
            mStickyGroup = -1;
            if (raw != null) {
                raw.registerAdapterDataObserver(mDataObserver);
            }
        }
        if (!(raw instanceof GroupedRecyclerViewAdapter) || !mSticky || mRecyclerView.getVisibility() != VISIBLE
                || mRecyclerView.getChildCount() == 0) {
            mStickyContainer.setVisibility(GONE);
            return;
        }
        GroupedRecyclerViewAdapter adapter = (GroupedRecyclerViewAdapter) raw;
        // The group of the RecyclerView's first child decides which header is pinned. A row with
        // no adapter position gives -1 and hides the container.
        int firstPosition = mRecyclerView.getChildAdapterPosition(mRecyclerView.getChildAt(0));
        int group = firstPosition == RecyclerView.NO_POSITION ? -1 : adapter.getGroupPositionForPosition(firstPosition);
        if (group < 0 || !adapter.hasHeader(group)) {
            mStickyContainer.setVisibility(GONE);
            return;
        }
        // The holder is created once per adapter and reused; only the binding below changes when
        // the group changes.
        if (mStickyHolder == null) {
            mStickyHolder = adapter.onCreateViewHolder(mStickyContainer, GroupedRecyclerViewAdapter.TYPE_HEADER);
            mStickyContainer.removeAllViews();
            mStickyContainer.addView(mStickyHolder.itemView);
            mStickyGroup = -1;
        }
        if (mStickyGroup != group) {
            adapter.onBindHeaderViewHolder(mStickyHolder, group);
            mStickyGroup = group;
        }
        mStickyContainer.setVisibility(VISIBLE);
        if (mStickyContainer.isLayoutRequested() || mStickyContainer.getHeight() == 0) {
            // The header was just bound (maybe inside a layout pass): size it now so the push-up
            // below knows its height.
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mStickyContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mStickyContainer.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width,
                    getPaddingTop() + mStickyContainer.getMeasuredHeight());
        }

        // The next group's header pushes the pinned one up once it reaches it.
        int offset = 0;
        int stickyHeight = mStickyContainer.getHeight();
        // Scans the rows for the first header of a later group. If its top is above the pinned
        // header's bottom, offset becomes the negative overlap. For example, stickyHeight 60 and a
        // next-header top of 20 give an offset of -40, so the pinned header moves up 40 pixels.
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            int position = mRecyclerView.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (adapter.judgeType(position) == GroupedRecyclerViewAdapter.TYPE_HEADER
                    && adapter.getGroupPositionForPosition(position) > group) {
                if (child.getTop() < stickyHeight) {
                    offset = child.getTop() - stickyHeight;
                }
                break;
            }
        }
        // The translation carries the container from its laid-out top to the list's top plus
        // offset, so it follows the RecyclerView's position inside this layout.
        mStickyContainer.setTranslationY(offset + mRecyclerView.getTop() - mStickyContainer.getTop());
    }
}
