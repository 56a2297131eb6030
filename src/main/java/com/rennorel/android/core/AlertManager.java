/*
 * Builds alert dialogs. Every show overload funnels into the seven-argument show, which packs the
 * texts and the cancelable flag into fragment arguments. That overload keeps the listener in a
 * field and shows an AlertDialogFragment. The fragment reads the arguments back in initView, hides
 * empty parts, and wires both buttons to dismiss first and then call the listener. With a Context
 * that is not a live FragmentActivity, the message goes to a toast instead and the listener is
 * never called.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rennorel.android.core.view.AnimDialogFragment;

/**
 * Alert dialogs: a message with one button, or a title/message with a negative (left) and a
 * positive (right) button. Buttons close the dialog and call the listener.
 */
public class AlertManager {

    private static final String TAG = "AlertManager";
    /**
     * Used as the single button's label and as the fallback when the positive label is null or
     * empty.
     */
    private static final String DEFAULT_BUTTON = "确定";

    public interface AlertListener {
        void onPositive();

        void onNegative();
    }

    /**
     * A message with an OK button; on a screen that has no fragment manager it is shown as a toast.
     */
    public static void show(Context context, String msg, AlertListener listener) {
        // A finishing activity is treated like a context without screens, so the message becomes a
        // toast.
        if (context instanceof FragmentActivity && !((FragmentActivity) context).isFinishing()) {
            // Null title and null negative give a one-button dialog that can be cancelled.
            show(((FragmentActivity) context).getSupportFragmentManager(), null, msg, null, DEFAULT_BUTTON, true, listener);
        } else {
            LogHelper.i(TAG, "show without screen: " + msg);
            ToastManager.show(context, msg);
        }
    }

    public static void show(FragmentManager fm, String content, boolean cancelable, AlertListener listener) {
        show(fm, null, content, null, DEFAULT_BUTTON, cancelable, listener);
    }

    public static void show(FragmentManager fm, String content, String button, AlertListener listener) {
        show(fm, null, content, null, button, true, listener);
    }

    /**
     * Title, content and one button; singleButton is always honoured (one button is shown).
     */
    public static void show(FragmentManager fm, String title, String content, String button,
                            boolean cancelable, boolean singleButton, AlertListener listener) {
        // Passes null as the negative label, so the dialog shows only the given button.
        show(fm, title, content, null, button, cancelable, listener);
    }

    public static void show(FragmentManager fm, String content, String negative, String positive,
                            boolean cancelable, AlertListener listener) {
        show(fm, null, content, negative, positive, cancelable, listener);
    }

    /**
     * negative == null shows only the positive button.
     */
    public static void show(FragmentManager fm, String title, String content, String negative, String positive,
                            boolean cancelable, AlertListener listener) {
        // With no usable fragment manager nothing is shown and the listener is never called.
        if (fm == null || fm.isDestroyed()) {
            return;
        }
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("negative", negative);
        args.putString("positive", positive);
        args.putBoolean("cancelable", cancelable);
        dialog.setArguments(args);
        // The listener is held only in this instance's field, not in the arguments. A fragment
        // rebuilt from saved state gets its arguments back but a null listener, and the click
        // handlers check for that.
        dialog.mListener = listener;
        // Matches the dialog's own cancel behaviour to the flag that isCancelableOutside and
        // canKeyBack read from the arguments.
        dialog.setCancelable(cancelable);
        dialog.show(fm, TAG);
    }

    public static class AlertDialogFragment extends AnimDialogFragment {

        AlertListener mListener;

        @Override
        protected int getRootLayout() {
            return R.layout.core_dialog_alert;
        }

        @Override
        protected boolean isCancelableOutside() {
            // The one cancelable argument controls both touches outside the dialog and the back
            // key.
            return getArguments() != null && getArguments().getBoolean("cancelable");
        }

        @Override
        public boolean canKeyBack() {
            return isCancelableOutside();
        }

        @Override
        protected void initView(View rootView) {
            // An empty Bundle makes every getString below return null, so a dialog with no
            // arguments shows no title or content and the default button.
            Bundle args = getArguments() == null ? new Bundle() : getArguments();
            TextView tvTitle = rootView.findViewById(R.id.tv_core_alert_title);
            TextView tvContent = rootView.findViewById(R.id.tv_core_alert_content);
            TextView tvNegative = rootView.findViewById(R.id.tv_core_alert_negative);
            TextView tvPositive = rootView.findViewById(R.id.tv_core_alert_positive);
            View divider = rootView.findViewById(R.id.v_core_alert_button_divider);

            String title = args.getString("title");
            String content = args.getString("content");
            String negative = args.getString("negative");
            String positive = args.getString("positive");

            // The title and content are hidden when null or empty, so a message-only alert has no
            // blank title row.
            tvTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            tvTitle.setText(title);
            tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            tvContent.setText(content);
            tvPositive.setText(TextUtils.isEmpty(positive) ? DEFAULT_BUTTON : positive);
            // Only null hides the negative button and its divider. An empty string still shows a
            // button with no text.
            if (negative == null) {
                tvNegative.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            } else {
                tvNegative.setText(negative);
            }
            tvNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing with state loss allowed keeps a click that arrives after the
                    // activity saved its state from throwing. The dialog closes before the
                    // listener runs.
                    dismissAllowingStateLoss();
                    if (mListener != null) {
                        mListener.onNegative();
                    }
                }
            });
            tvPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                    if (mListener != null) {
                        mListener.onPositive();
                    }
                }
            });
        }
    }
}
