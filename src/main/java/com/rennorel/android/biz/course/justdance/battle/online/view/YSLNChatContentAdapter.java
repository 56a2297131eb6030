/*
 * Binds each string of the list to a chat row and, when a row is tapped, reports that row's
 * position through the OnItemClick listener, if one is set.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

/**
 * 聊天内容适配器
 */

public class YSLNChatContentAdapter extends BaseRVAdapter {

    /**
     * Holds only the view of the most recently bound row; each bind overwrites it.
     */
    private TextView tvChatContent;

    private OnItemClick onItemClick;

    public YSLNChatContentAdapter(Context context, List<String> list) {
        super(context, list);
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        tvChatContent = (TextView) holder.getView(R.id.tv_chat_content);
        tvChatContent.setText((String) mDataList.get(position));
        // A new listener is set on every bind and captures that bind's position; onItemClick is
        // read at tap time, so a listener set later still receives clicks.
        tvChatContent.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (YSLNChatContentAdapter.this.onItemClick != null)
                    YSLNChatContentAdapter.this.onItemClick.onClick(position);
            }
        });
    }

    @Override
    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysln_chat_content;
    }
}
