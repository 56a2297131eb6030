/*
 * A single white TextView that cycles through a list of strings. A Handler reposts one Runnable,
 * every mDelayedTime milliseconds, from the call to startLoop onward. Removing the view from its
 * window cancels pending posts. Reattaching it restarts the cycle if startLoop had been called.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LoopTextView extends RelativeLayout {

    private Context mContext;

    private Handler mHandler;
    private Runnable runnable;

    /**
     * current is the index of the next string to show. loopText wraps it to 0 once it reaches the
     * list size.
     */
    private int current;
    private int mDelayedTime;
    private int mTextSize;
    private List<String> mTextList;

    private TextView textView;

    private boolean isLoop;

    public LoopTextView(Context context) {
        super(context);
        init(context);
    }

    public LoopTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTextList = new ArrayList<>();

        textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#ffffff"));
        addView(textView);

        this.mContext = context;
        // The no-argument Handler binds to the looper of the thread that builds the view.
        mHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                loopText();
                if (isLoop) {
                    // Reposts itself while isLoop is true; nothing in this class sets it back to
                    // false, so the loop runs until the view is detached from its window.
                    mHandler.postDelayed(this, mDelayedTime);
                }
            }
        };
    }

    public void setTextSize(int size) {
        mTextSize = size;
        if (mContext != null) {
            textView.setTextSize(this.mTextSize);
        }
    }

    /**
     * A null list is ignored. The list object itself is stored, so later changes the caller makes
     * to it show up in the cycle.
     */
    public void setTextList(List<String> texts) {
        if (texts != null) {
            mTextList = texts;
        }
    }

    /**
     * The delay is in milliseconds and is used for every repost. Call this before startLoop.
     */
    public void setDelayedTime(int time) {
        mDelayedTime = time;
    }

    public void startLoop() {
        if (mHandler != null) {
            isLoop = true;
            // The first string appears without any delay.
            mHandler.postDelayed(runnable, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching waits one full delay before the next string, and removeCallbacks first
        // prevents a duplicate post.
        if (mHandler != null && isLoop) {
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, mDelayedTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Example: with the list [A, B] the view shows A, B, A, and so on. If the list is replaced by
     * a shorter one while current is past its end, the else branch restarts at index 0. An empty
     * list leaves the current text in place.
     */
    private void loopText() {
        if (mTextList.isEmpty()) {
            return;
        }
        if (current < mTextList.size()) {
            textView.setText(mTextList.get(current));
            current++;
        } else {
            current = 0;
            textView.setText(mTextList.get(current));
            current++;
        }
    }
}
