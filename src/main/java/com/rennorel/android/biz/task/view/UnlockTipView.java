/*
 * Banner that slides in to show unlock progress in days and a popup message, and slides out when
 * dismissed. showUnLockTip fills the texts and runs the show animation, or runs the exit animation
 * when the banner is visible but should hide. Tapping the banner and tapping its close icon both
 * store the "unlock_is_show" flag. Only the banner tap sets isToUnLock, which the exit animation's
 * end listener reads to open CourseUnLockActivity once the banner is gone. The two animator sets
 * are built once on first use, and each cancels the other before starting.
 */
package com.rennorel.android.biz.task.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.plan.model.TodayScheduleModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.SPManager;

public class UnlockTipView extends RelativeLayout {

    private Context context;

    private RelativeLayout rvUnLockTip;
    private TextView tvUnLockDay;
    private TextView tvUnLockCurrentDay;
    private TextView tvUnLockPopup;

    /**
     * Read when the exit animation ends: true opens the unlock page, false only hides the banner.
     * Every path that starts the exit animation sets it first.
     */
    private boolean isToUnLock;

    private AnimatorSet exitAnimatorSet;
    private AnimatorSet showAnimatorSet;

    public UnlockTipView(Context context) {
        this(context, null);
    }

    public UnlockTipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlockTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_task_page_unlock_tip, this);
        this.context = context;

        rvUnLockTip = findViewById(R.id.rl_guide_unlock);
        rvUnLockTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SPManager.getInstance().putBoolean(getContext(), "unlock_is_show", true);
                isToUnLock = true;
                unLockExitAnimator();
            }
        });

        tvUnLockDay = findViewById(R.id.tv_unLock_day);
        tvUnLockCurrentDay = findViewById(R.id.tv_unLock_current_day);
        tvUnLockPopup = findViewById(R.id.tv_unLock_pop_up);

        // 退出
        ImageView ivExit = findViewById(R.id.iv_exit);
        ivExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SPManager.getInstance().putBoolean(getContext(), "unlock_is_show", true);
                isToUnLock = false;
                unLockExitAnimator();
            }
        });
    }

    /**
     * 显示解锁课程
     *
     * @param isShow
     */
    public void showUnLockTip(boolean isShow, TodayScheduleModel todaySchedule) {
        // todaySchedule is read only when isShow is true, so it may be null when hiding. For
        // example, unLockCurrentDay 3 and unLockDay 7 show as "3" and "/7". An empty popup text
        // hides the banner instead of showing it.
        if (isShow && !TextUtils.isEmpty(todaySchedule.unLockPopup)) {
            // 显示
            tvUnLockDay.setText("/" + todaySchedule.unLockDay);
            tvUnLockCurrentDay.setText(String.valueOf(todaySchedule.unLockCurrentDay));
            tvUnLockPopup.setText(todaySchedule.unLockPopup);
            unLockShowAnimator();
        } else {
            if (rvUnLockTip.getVisibility() == View.VISIBLE) {
                isToUnLock = false;
                unLockExitAnimator();
            }
        }
    }

    /**
     * 退出动画
     */
    private void unLockExitAnimator() {
        if (exitAnimatorSet == null) {
            exitAnimatorSet = new AnimatorSet();
            ObjectAnimator translationY = ObjectAnimator.ofFloat(rvUnLockTip, "translationY", 0,
                    DisplayUtils.dp2px(context, 10));
            ObjectAnimator alpha = ObjectAnimator.ofFloat(rvUnLockTip, "Alpha", 1f, 0f);
            exitAnimatorSet.setDuration(100);
            exitAnimatorSet.play(translationY).with(alpha);
            exitAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rvUnLockTip.setVisibility(View.GONE);
                    if (isToUnLock) {
                        CourseUnLockActivity.start(getContext());
                    }
                }
            });
        }
        // Cancelling a running show animation leaves the banner VISIBLE, because its start
        // listener already ran, so the visibility check below still lets the exit start.
        if (showAnimatorSet != null && showAnimatorSet.isRunning()) {
            showAnimatorSet.cancel();
        }
        // A running exit is not restarted, and a banner that is already gone is not animated
        // again. The exit drops the banner 10dp while fading it out over 100 ms.
        if (exitAnimatorSet.isRunning()) {
            return;
        }
        if (rvUnLockTip.getVisibility() == View.VISIBLE) {
            exitAnimatorSet.start();
        }
    }

    /**
     * 进入动画
     */
    private void unLockShowAnimator() {
        if (showAnimatorSet == null) {
            showAnimatorSet = new AnimatorSet();
            // The banner moves from 20dp below its place to 20dp above and settles at 0 while
            // fading in over 500 ms; the overshoot interpolator adds a further bounce past the end
            // value.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(rvUnLockTip, "translationY",
                    DisplayUtils.dp2px(context, 20), DisplayUtils.dp2px(context, -20), 0);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(rvUnLockTip, "Alpha", 0f, 1f);
            showAnimatorSet.setDuration(500);
            showAnimatorSet.play(translationY).with(alpha);
            showAnimatorSet.setInterpolator(new OvershootInterpolator());
            showAnimatorSet.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    rvUnLockTip.setVisibility(View.VISIBLE);
                }
            });
        }

        // Cancelling an AnimatorSet also fires its end callback, so a running exit first sets the
        // banner GONE, which lets the check below start the show animation.
        if (exitAnimatorSet != null && exitAnimatorSet.isRunning()) {
            exitAnimatorSet.cancel();
        }
        if (showAnimatorSet.isRunning()) {
            return;
        }
        if (rvUnLockTip.getVisibility() == View.GONE) {
            showAnimatorSet.start();
        }
    }
}
