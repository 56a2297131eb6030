/*
 * Flattens groups into one RecyclerView list. Each group takes an optional header row, its child
 * rows and an optional footer row, and every list position is found by walking the groups from the
 * start, adding countGroupItem per group. From that walk come the view type of a row, its group
 * and child index, and the position of any header, footer or child. Subclasses supply counts,
 * layouts and binding through the abstract methods and must call the notify helpers after changing
 * data. Each lookup is linear in the number of groups.
 */
package com.rennorel.android.core.view.stickyrv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.core.view.stickyrv.holder.BaseViewHolder;

/**
 * A list made of groups; each group is an optional header, its children and an optional footer,
 * in that order.
 */
public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * View types returned by getItemViewType and passed back to onCreateViewHolder and the layout
     * getters.
     */
    public static final int TYPE_HEADER = 1001;
    public static final int TYPE_FOOTER = 1002;
    public static final int TYPE_CHILD = 1003;

    /**
     * Stored for subclasses; inflation here uses the parent's context instead.
     */
    protected Context mContext;
    private OnChildClickListener mOnChildClickListener;

    public GroupedRecyclerViewAdapter(Context context) {
        mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    /**
     * Called only with TYPE_HEADER, since getLayoutId passes the view type through unchanged; the
     * same holds for the footer and child getters.
     */
    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public interface OnChildClickListener {
        void onChildClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition, int childPosition);
    }

    public void setOnChildClickListener(OnChildClickListener listener) {
        mOnChildClickListener = listener;
    }

    /**
     * Rows the group takes: header, children and footer.
     */
    public int countGroupItem(int groupPosition) {
        // An index outside 0..getGroupCount()-1 counts as an empty group, so callers can loop
        // without extra bounds checks.
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return 0;
        }
        int count = getChildrenCount(groupPosition);
        if (hasHeader(groupPosition)) {
            // E.g. a group with 2 children, a header and a footer takes 4 rows.
            count++;
        }
        if (hasFooter(groupPosition)) {
            count++;
        }
        return count;
    }

    /**
     * List position of the group's first row.
     */
    public int getGroupStartPosition(int groupPosition) {
        int position = 0;
        // Stops at the last group, so an index past the end gives the total row count.
        for (int i = 0; i < groupPosition && i < getGroupCount(); i++) {
            position += countGroupItem(i);
        }
        return position;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        int groups = getGroupCount();
        for (int i = 0; i < groups; i++) {
            count += countGroupItem(i);
        }
        return count;
    }

    /**
     * The group a list position falls in; -1 if none.
     */
    public int getGroupPositionForPosition(int position) {
        // start is the position just after group i; e.g. with group 0 of 4 rows and group 1 of 3
        // rows, position 5 is not below 4 but is below 7, so it belongs to group 1.
        int start = 0;
        int groups = getGroupCount();
        for (int i = 0; i < groups; i++) {
            start += countGroupItem(i);
            if (position < start) {
                return i;
            }
        }
        // Returned for a negative position too, and for any position at or past the total row
        // count.
        return -1;
    }

    /**
     * The child index of a list position inside its group; -1 if the row is no child.
     */
    public int getChildPositionForPosition(int groupPosition, int position) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            return -1;
        }
        // Subtracts the group's first position and one more row when there is a header; position 5
        // in the example gives 5 - 4 - 0 = 1.
        int index = position - getGroupStartPosition(groupPosition) - (hasHeader(groupPosition) ? 1 : 0);
        // Header and footer rows fall outside 0..children-1 and so give -1.
        return index >= 0 && index < getChildrenCount(groupPosition) ? index : -1;
    }

    public int getPositionForGroupHeader(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount() || !hasHeader(groupPosition)) {
            return -1;
        }
        return getGroupStartPosition(groupPosition);
    }

    public int getPositionForGroupFooter(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount() || !hasFooter(groupPosition)) {
            return -1;
        }
        // The footer is always the group's last row, so start plus row count minus one.
        return getGroupStartPosition(groupPosition) + countGroupItem(groupPosition) - 1;
    }

    public int getPositionForChild(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()
                || childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) {
            return -1;
        }
        // E.g. child 1 of group 0 with a header is 0 + 1 + 1 = 2.
        return getGroupStartPosition(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition;
    }

    /**
     * TYPE_HEADER, TYPE_FOOTER or TYPE_CHILD of a list position.
     */
    public int judgeType(int position) {
        int group = getGroupPositionForPosition(position);
        // A position in no group is treated as a child row.
        if (group < 0) {
            return TYPE_CHILD;
        }
        int offset = position - getGroupStartPosition(group);
        // The header check comes first, so offset 0 is a header only when the group has one;
        // otherwise it is the first child.
        if (hasHeader(group) && offset == 0) {
            return TYPE_HEADER;
        }
        if (hasFooter(group) && offset == countGroupItem(group) - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_CHILD;
    }

    @Override
    public int getItemViewType(int position) {
        return judgeType(position);
    }

    private int getLayoutId(int viewType) {
        if (viewType == TYPE_HEADER) {
            return getHeaderLayout(viewType);
        }
        if (viewType == TYPE_FOOTER) {
            return getFooterLayout(viewType);
        }
        return getChildLayout(viewType);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BaseViewHolder holder, int position) {
        // Type and group are computed from the bound position, which can be stale after later
        // inserts; the click handler below looks them up again.
        int type = judgeType(position);
        final int group = getGroupPositionForPosition(position);
        if (type == TYPE_HEADER) {
            onBindHeaderViewHolder(holder, group);
        } else if (type == TYPE_FOOTER) {
            onBindFooterViewHolder(holder, group);
        } else {
            int child = getChildPositionForPosition(group, position);
            // A new listener is set on each child bind; header and footer rows get none, so a
            // listener left by an earlier child bind stays attached.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnChildClickListener == null) {
                        return;
                    }
                    // Reads the holder's current position at click time, so clicks after inserts
                    // or removals report the right group and child.
                    int pos = holder.getAdapterPosition();
                    // NO_POSITION means the row is being removed or the data changed without a
                    // layout yet, so the click is ignored.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    int g = getGroupPositionForPosition(pos);
                    int c = getChildPositionForPosition(g, pos);
                    // Checks that the row is still a child, since a recycled holder may now sit on
                    // another kind of row.
                    if (c >= 0) {
                        mOnChildClickListener.onChildClick(GroupedRecyclerViewAdapter.this, holder, g, c);
                    }
                }
            });
            onBindChildViewHolder(holder, group, child);
        }
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyGroupChanged(int groupPosition) {
        // Positions are computed from the current counts, so call this only when the group's row
        // count has not changed.
        int start = getGroupStartPosition(groupPosition);
        int count = countGroupItem(groupPosition);
        // An invalid or empty group gives a count of 0, and nothing is notified.
        if (count > 0) {
            notifyItemRangeChanged(start, count);
        }
    }

    public void notifyHeaderChanged(int groupPosition) {
        int position = getPositionForGroupHeader(groupPosition);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void notifyFooterChanged(int groupPosition) {
        int position = getPositionForGroupFooter(groupPosition);
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    public void notifyChildrenChanged(int groupPosition) {
        // -1 when the group is invalid or has no children, and then nothing is notified; otherwise
        // the range starts at the first child and spans all children.
        int position = getPositionForChild(groupPosition, 0);
        if (position >= 0) {
            notifyItemRangeChanged(position, getChildrenCount(groupPosition));
        }
    }
}
