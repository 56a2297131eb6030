/*
 * Lays a grouped list out as a grid whose span lookup asks the adapter for each position's type.
 * Headers and footers fill the whole row. A child's width comes from getChildSpanSize, called with
 * its group and its index inside that group, and subclasses can override it.
 */
package com.rennorel.android.core.view.stickyrv.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

import com.rennorel.android.core.view.stickyrv.adapter.GroupedRecyclerViewAdapter;

/**
 * A grid for a grouped list: headers and footers take a whole row, children one cell each.
 */
public class GroupedGridLayoutManager extends GridLayoutManager {

    private final GroupedRecyclerViewAdapter mAdapter;

    public GroupedGridLayoutManager(Context context, final int spanCount, GroupedRecyclerViewAdapter adapter) {
        super(context, spanCount);
        mAdapter = adapter;
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = mAdapter.judgeType(position);
                if (type == GroupedRecyclerViewAdapter.TYPE_HEADER || type == GroupedRecyclerViewAdapter.TYPE_FOOTER) {
                    return spanCount;
                }
                // The flat position is turned into a group index first and then into the child's
                // index within that group, because getChildSpanSize works in group terms. With 3
                // spans and the default of 1, three children share a row.
                int group = mAdapter.getGroupPositionForPosition(position);
                int child = mAdapter.getChildPositionForPosition(group, position);
                return getChildSpanSize(group, child);
            }
        });
    }

    /**
     * Cells a child takes; one by default.
     */
    public int getChildSpanSize(int groupPosition, int childPosition) {
        return 1;
    }
}
