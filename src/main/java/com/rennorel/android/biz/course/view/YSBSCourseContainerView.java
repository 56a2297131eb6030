/*
 * A frame layout that overlays coach tip bubbles. Each drawBubbleV2 call inflates a new bubble,
 * pins it to the bottom-start corner, and runs a rise, hold and fade animation that removes the
 * bubble when it ends. Bubbles do not know about each other, so calls made close together add
 * several bubbles with the same layout params at the same spot, stacked in the order they were
 * added.
 */
package com.rennorel.android.biz.course.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;

/**
 * 伴练课程主界面的效果层：铺满视频之上（点击打开更多菜单），教练的提示以气泡（头像 + 文字）
 * 从左下方升起，停留后淡出。
 */
public class YSBSCourseContainerView extends FrameLayout {

    /**
     * Timeline: a 600 ms rise with fade-in, a 3000 ms hold, then a 600 ms fade, about 4.2 s in
     * all.
     */
    private static final long BUBBLE_RISE_MS = 600;
    private static final long BUBBLE_STAY_MS = 3000;
    private static final long BUBBLE_FADE_MS = 600;

    public YSBSCourseContainerView(Context context) {
        super(context);
    }

    public YSBSCourseContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YSBSCourseContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 显示一条提示气泡
     *
     * @param activity   所在页面，已关闭时不显示
     * @param content    提示文字
     * @param imageModel 教练头像，url 为空时用默认头像
     */
    public void drawBubbleV2(Activity activity, String content, ImageModel imageModel) {
        // A finishing activity is skipped because the avatar load is bound to it; empty text
        // produces no bubble.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(content)) {
            return;
        }
        // Inflated against this parent without attaching, so XML layout attributes resolve but the
        // view is added later with explicit params.
        final View bubble = LayoutInflater.from(getContext()).inflate(R.layout.view_ysbs_course_bubble, this, false);
        TextView tvContent = bubble.findViewById(R.id.tv_ysbs_bubble_content);
        ImageView ivAvatar = bubble.findViewById(R.id.iv_ysbs_bubble_avatar);
        tvContent.setText(content);
        if (imageModel != null && !TextUtils.isEmpty(imageModel.url)) {
            // The default avatar is passed here as well as set directly in the else branch.
            ImageManager.loadCircle(activity, imageModel.url, ivAvatar, R.drawable.hd_default_avatar);
        } else {
            ivAvatar.setImageResource(R.drawable.hd_default_avatar);
        }
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        // A 24 dp margin on the start, end and bottom sides.
        int margin = DisplayUtils.dp2px(getContext(), 24);
        lp.setMargins(margin, 0, margin, margin);
        addView(bubble, lp);

        // Positive translationY is downward, so the bubble starts 40 dp below its resting place
        // and slides up into it.
        float rise = DisplayUtils.dp2px(getContext(), 40);
        ObjectAnimator up = ObjectAnimator.ofFloat(bubble, "translationY", rise, 0f);
        ObjectAnimator show = ObjectAnimator.ofFloat(bubble, "alpha", 0f, 1f);
        ObjectAnimator hide = ObjectAnimator.ofFloat(bubble, "alpha", 1f, 0f);
        up.setDuration(BUBBLE_RISE_MS);
        show.setDuration(BUBBLE_RISE_MS);
        hide.setDuration(BUBBLE_FADE_MS);
        hide.setStartDelay(BUBBLE_STAY_MS);
        AnimatorSet set = new AnimatorSet();
        set.play(up).with(show);
        // The fade starts after the rise ends, and its start delay adds the hold time on top.
        set.play(hide).after(up);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the bubble in onAnimationEnd means finished bubbles do not pile up as
                // hidden children.
                removeView(bubble);
            }
        });
        set.start();
    }
}
