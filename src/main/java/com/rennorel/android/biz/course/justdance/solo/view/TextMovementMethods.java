/*
 * Tracks one TextClickSpan per touch. ACTION_DOWN finds the span under the finger, selects its
 * text as a highlight and notes the time; ACTION_UP then calls a click, or for spans that allow it
 * a long click, depending on how long the press lasted. Any action other than down, move or up
 * drops the span and the selection. Every event is finally passed to Touch.onTouchEvent, whose
 * result is returned.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 支持TextClickSpan点击与长按的MovementMethod
 */
public class TextMovementMethods extends LinkMovementMethod {
    /**
     * Press length in milliseconds below which a long-clickable span gets onClick instead of
     * onLongClick.
     */
    private static final long CLICK_DELAY = 500L;

    private long lastClickTime;
    private TextClickSpan mTextClickSpan;
    /**
     * True while the current press started on a TextClickSpan; it is set again on each
     * ACTION_DOWN.
     */
    private boolean isSpanClick;

    public boolean isSpanClick() {
        return isSpanClick;
    }

    public void setSpanClick(boolean spanClick) {
        isSpanClick = spanClick;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mTextClickSpan = getTextSpan(widget, buffer, event);
            lastClickTime = System.currentTimeMillis();

            if (mTextClickSpan != null) {
                setSpanClick(true);
                Selection.setSelection(buffer, buffer.getSpanStart(mTextClickSpan), buffer.getSpanEnd(mTextClickSpan));
            } else {
                setSpanClick(false);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            //移动时保持当前状态
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            //抬起时按按下时长分发点击或长按
            if (mTextClickSpan != null) {
                if (mTextClickSpan.canLongClick()) {
                    // Example: down at 1000 ms and up at 1300 ms gives 300 ms, under 500, so
                    // onClick runs; up at 1800 ms gives 800 ms, so onLongClick runs.
                    if (System.currentTimeMillis() - lastClickTime < CLICK_DELAY) {
                        mTextClickSpan.onClick(widget);
                    } else {
                        mTextClickSpan.onLongClick(widget);
                    }
                } else {
                    mTextClickSpan.onClick(widget);
                }
                // Reset so that a later up or cancel without a fresh down dispatches nothing.
                mTextClickSpan = null;
            }
            Selection.removeSelection(buffer);
        } else {
            if (mTextClickSpan != null) {
                mTextClickSpan = null;
            }
            Selection.removeSelection(buffer);
        }

        return Touch.onTouchEvent(widget, buffer, event);
    }

    private TextClickSpan getTextSpan(TextView widget, Spannable buffer, MotionEvent event) {
        // Turns the touch point into layout coordinates: with x at 120, left padding 20 and
        // scrollX 0, the layout x is 100.
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // With start and end both equal to off, this returns the spans that cover that character;
        // only the first is used.
        TextClickSpan[] links = buffer.getSpans(off, off, TextClickSpan.class);
        if (links.length > 0) {
            return links[0];
        }

        return null;
    }
}
