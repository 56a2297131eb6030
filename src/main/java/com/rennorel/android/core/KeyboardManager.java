/*
 * Shows and hides the soft keyboard for an input field. Showing is posted with a delay on the
 * field itself. Hiding is driven from an activity's touch events: a touch-down outside the given
 * EditText's bounds dismisses the keyboard and then notifies a HideSoftListener.
 */
package com.rennorel.android.core;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardManager {
    private static final String TAG = "KeyboardManager";

    public static void showSoftInput(final EditText etView, final InputMethodManager imm) {
        if (imm != null && etView != null) {
            // The request runs 100 ms later on the view's message queue, not right away.
            etView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(etView, 0);
                }
            }, 100);
        }
    }

    /**
     * Only ACTION_DOWN events are checked. The listener is called only when the input service is
     * found, so it must be non-null in that case.
     */
    public static void hideSoftInput(MotionEvent ev, Activity context, View etView, HideSoftListener listener) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isShouldHideInput(etView, ev)) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(etView.getWindowToken(), 0);
                    listener.onHide();
                }
            }
        }
    }

    private static boolean isShouldHideInput(View v, MotionEvent event) {
        // A view that is not an EditText never triggers hiding.
        if (v instanceof EditText) {
            int[] leftTop = {0, 0};
            //获取输入框当前的位置
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int left = leftTop[0];
            int right = left + v.getWidth();

            // The inequalities are strict, so a touch exactly on an edge counts as outside. For
            // example, a view at (10,100) sized 200x50 gives left 10, right 210, top 100 and
            // bottom 150, so a touch at y=160 returns true.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }

        return false;
    }

    public interface HideSoftListener {
        void onHide();
    }
}
