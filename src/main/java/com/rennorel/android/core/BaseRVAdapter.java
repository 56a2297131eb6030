/*
 * A RecyclerView adapter with one item layout plus an optional empty layout and foot layout.
 * getItemCount and getItemViewType decide from the data count which rows exist. onCreateViewHolder
 * inflates the matching layout and attaches the click handler only to item holders.
 * onBindViewHolder hands only item holders to the subclass. A null mDataList counts as empty.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A list adapter over mDataList with one item layout. An adapter may also give an empty layout
 * (shown alone while the list is empty) and a foot layout (shown after a non-empty list).
 */
public abstract class BaseRVAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are returned from getItemViewType and picked apart in onCreateViewHolder.
     */
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_EMPTY = 1;
    protected static final int TYPE_FOOT = 2;

    protected Context mContext;
    protected List<T> mDataList;
    /**
     * Read at click time, so setting it after holders exist still takes effect.
     */
    private OnItemClick mItemClick;

    public BaseRVAdapter(Context context, List<T> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    public abstract int getItemLayout();

    public abstract void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position);

    /**
     * Layout shown while the list is empty; 0 = none.
     */
    public int getEmptyLayout() {
        return 0;
    }

    /**
     * Layout shown after the last item; 0 = none.
     */
    public int getFootLayout() {
        return 0;
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        mItemClick = onItemClick;
    }

    private int getDataCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getItemCount() {
        int count = getDataCount();
        if (count == 0) {
            // An empty list shows one empty row when an empty layout exists, otherwise nothing.
            // The foot is never shown with an empty list.
            return getEmptyLayout() != 0 ? 1 : 0;
        }
        // With 5 items and a foot, the count is 6 and position 5 is the foot.
        return getFootLayout() != 0 ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        int count = getDataCount();
        // While the list is empty, every position is the empty row.
        if (count == 0 && getEmptyLayout() != 0) {
            return TYPE_EMPTY;
        }
        // Positions at or past the data count are the foot; without a foot layout they do not
        // occur.
        if (position >= count && getFootLayout() != 0) {
            return TYPE_FOOT;
        }
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_EMPTY) {
            return new ExtraViewHolder(inflater.inflate(getEmptyLayout(), parent, false));
        }
        if (viewType == TYPE_FOOT) {
            return new ExtraViewHolder(inflater.inflate(getFootLayout(), parent, false));
        }
        // The handler is attached once per holder and reads the position when clicked, so it stays
        // right after items move.
        final BaseViewHolder holder = new BaseViewHolder(inflater.inflate(getItemLayout(), parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while a holder is being removed or the layout is pending;
                // such clicks are ignored.
                if (mItemClick != null && position != RecyclerView.NO_POSITION) {
                    mItemClick.onClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Empty and foot holders are not bound, so their layouts show only what they inflate with.
        if (holder instanceof BaseRVAdapter.BaseViewHolder) {
            onBindBaseViewHolder((BaseViewHolder) holder, position);
        }
    }

    public interface OnItemClick {
        void onClick(int position);
    }

    /**
     * Holder of an item; looks views up once by id.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * A cache from view id to view, so repeated binds skip findViewById.
         */
        private final SparseArray<View> mViews = new SparseArray<>();

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * The cast is unchecked; asking for the wrong view type throws ClassCastException at the
         * caller's assignment, not here.
         */
        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                // A missing id stores null, so the next call looks it up again.
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return (V) view;
        }
    }

    /**
     * Holder of the empty and foot layouts.
     */
    public static class ExtraViewHolder extends RecyclerView.ViewHolder {
        public ExtraViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
