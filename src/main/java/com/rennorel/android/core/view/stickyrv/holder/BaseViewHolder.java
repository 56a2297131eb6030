/*
 * Wraps a list row's view and caches its child views by id, so get runs findViewById only once per
 * id and later calls read the SparseArray. setText goes through get and returns the holder, so
 * calls can be chained.
 */
package com.rennorel.android.core.view.stickyrv.holder;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a grouped list row (header, child or footer); looks views up once by id.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> mViews = new SparseArray<>();

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T get(int id) {
        // A miss, including an id the row does not have, stores null, so that id is searched again
        // on every call.
        View view = mViews.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            mViews.put(id, view);
        }
        return (T) view;
    }

    public BaseViewHolder setText(int id, CharSequence text) {
        TextView textView = get(id);
        if (textView != null) {
            textView.setText(text);
        }
        return this;
    }
}
