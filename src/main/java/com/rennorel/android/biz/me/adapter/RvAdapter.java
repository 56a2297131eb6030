/*
 * Lists five fixed rows from item_show_phone, each labelled with its position. Each row's delete
 * button takes two steps: the first tap relabels the button to confirm-delete, widens it, and
 * gives the row's RvSlideLayout a custom click listener that calls delete(). The adapter also
 * holds an open and a scrolling RvSlideLayout for callers, and closeOpenMenu closes the held open
 * one.
 */
package com.rennorel.android.biz.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.core.DisplayUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class RvAdapter extends RecyclerView.Adapter {

    private RvSlideLayout mOpenMenu;
    private RvSlideLayout mScrollingMenu;
    private Context context;

    public RvAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_show_phone, parent, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewholder = (ViewHolder) holder;
        viewholder.mTextView.setText(position + "");
    }

    @Override
    public int getItemCount() {
        // The count is fixed; no data list backs the rows.
        return 5;
    }
    class ViewHolder extends RecyclerView.ViewHolder {
        RvSlideLayout slidlayouts;
        TextView mTextView;
        Button mButton;

        public ViewHolder(View itemView) {
            super(itemView);
            slidlayouts = (RvSlideLayout) itemView.findViewById(R.id.slidlayout);
            mTextView = (TextView) itemView.findViewById(R.id.tv);
            mButton = (Button) itemView.findViewById(R.id.btn_dele);

            // The listener is set once per holder, in its constructor, so it stays with the holder
            // across rebinds.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    mButton.setText("确认删除");
                    // The width is 120 dp converted to pixels with the application instance as
                    // context.
                    mButton.setWidth(DisplayUtils.dp2px(BizApplication.getInstance(), 120));

                    slidlayouts.setCustomOnClickListener(new RvSlideLayout.CustomOnClickListener() {
                        @Override
                        public void onClick() {
                            //删除确认
                            slidlayouts.delete();
                        }
                    });
                }
            });
        }

    }

    public void setScrollingMenu(RvSlideLayout menu) {
        this.mScrollingMenu = menu;
    }
    public RvSlideLayout getScrollingMenu() {
        return this.mScrollingMenu;
    }
    public void closeOpenMenu() {
        // Closes and forgets the held menu only while it reports open; a held menu that is already
        // closed stays held.
        if (mOpenMenu != null && mOpenMenu.isOpen()) {
            mOpenMenu.closeMenu();
            mOpenMenu = null;
        }
    }
    public void holdOpenMenu(RvSlideLayout menu) {
        this.mOpenMenu = menu;
    }


}
