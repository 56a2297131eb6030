/*
 * A bottom bar for a comment list, built from an inflated layout that holds an avatar and a text
 * line. Tapping the text reports the click to VdsAgent and then calls the single
 * OnInputClickListener directly. Set that listener with setInputClickListener before the view can
 * be tapped.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.core.ImageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.makeramen.roundedimageview.RoundedImageView;

/*
* 评论列表界面 底部评论输入View
* */

public class CommentInputView extends LinearLayout {

    private RoundedImageView rivAvatar;
    private TextView tvInput;
    private OnInputClickListener mListener;

    public CommentInputView(Context context) {
        this(context, null);
    }

    public CommentInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_ysjd_comment_input, this);
        rivAvatar = findViewById(R.id.riv_comment_input_avatar);
        tvInput = findViewById(R.id.tv_comment_input);
        tvInput.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            // The listener is read when the tap happens, so a listener set after init still
            // receives clicks.
            mListener.onClick();
        });
    }

    public void setAvatar(String avatar) {
        // ImageManager shows avatar_male as the placeholder image for the avatar string.
        ImageManager.loadPlaceHolder(getContext(), avatar, rivAvatar, R.drawable.avatar_male);
    }

    public void setInputHint(String hint) {
        tvInput.setHint(hint);
    }

    /**
     * This sets the visible text, unlike setInputHint, even though the parameter is named hint.
     */
    public void setInputText(String hint) {
        tvInput.setText(hint);
    }

    public void setInputClickListener(OnInputClickListener listener) {
        mListener = listener;
    }

    public interface OnInputClickListener {
        void onClick();
    }
}
