/*
 * Shows a list of preset chat messages in a RecyclerView and, when one is tapped, passes its text
 * to the onSendMessageListener. setChatContent builds the adapter and maps a tapped position back
 * to its string; show and hide only toggle visibility.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.LogHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.List;

/**
 * 游戏内聊天界面
 */

public class YSLNChatView extends RelativeLayout {

    private static final String TAG = YSLNChatView.class.getSimpleName();

    private List<String> mContentList;

    private RecyclerView rvChart;

    private onSendMessageListener mListener;

    public YSLNChatView(Context context) {
        super(context);
        init(context);
    }

    public YSLNChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YSLNChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated with this view as parent, so the chat layout is attached here at construction.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ysln_chat, this);
        rvChart = (RecyclerView) view.findViewById(R.id.rv_chat);
        LogHelper.i(TAG, "init");
    }

    /**
     * Each call replaces the layout manager and adapter, and rows appear only after it is called;
     * the click callback looks up the tapped position in the same list passed here.
     */
    public YSLNChatView setChatContent(List<String> chatContentList) {
        mContentList = chatContentList;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        YSLNChatContentAdapter chatContentAdapter = new YSLNChatContentAdapter(getContext(), mContentList);
        BaseRVAdapter.OnItemClick onItemClick = new BaseRVAdapter.OnItemClick() {
            @Override
            public void onClick(int pos) {
                // mListener is read at tap time, so setSendMessageListener may be called before or
                // after setChatContent; with no listener, taps are dropped.
                if (mListener != null && mContentList != null)
                    mListener.onSendMessage(mContentList.get(pos));
            }
        };
        chatContentAdapter.setOnItemClick(onItemClick);
        rvChart.setLayoutManager(linearLayoutManager);
        rvChart.setAdapter(chatContentAdapter);
        return this;
    }

    public void show() {
        setVisibility(VISIBLE);
        VdsAgent.onSetViewVisibility(this, VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
        VdsAgent.onSetViewVisibility(this, GONE);
    }

    public void setSendMessageListener(onSendMessageListener listener){
        this.mListener = listener;
    }

    /**
     * Receives the full text of the tapped message.
     */
    public interface onSendMessageListener{
        void onSendMessage(String message);
    }

}
