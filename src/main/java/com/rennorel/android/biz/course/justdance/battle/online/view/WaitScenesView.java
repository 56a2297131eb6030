/*
 * Centres an inflated waiting layout in this view and loops its Lottie animation while the view is
 * shown. show makes the view and animation visible and starts playback only when it is not already
 * running. hide makes both gone, and detaching clears any view animation and hides everything.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.rennorel.android.R;
import com.growingio.android.sdk.autoburry.VdsAgent;

/**
 * 等待场景游戏中VIEW
 */

public class WaitScenesView extends RelativeLayout {

    private View vUser;

    private LottieAnimationView lavInterlude;

    public WaitScenesView(Context context) {
        super(context);
        init(context);
    }

    public WaitScenesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaitScenesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflated with no parent, so the layout parameters set below decide its wrapped size and
        // centred place.
        vUser = LayoutInflater.from(context).inflate(R.layout.layout_wait_scenes, null);

        lavInterlude = (LottieAnimationView) vUser.findViewById(R.id.lav_wait_anim);
        // Loops without end, so show only has to start playback once.
        lavInterlude.setRepeatCount(LottieDrawable.INFINITE);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        vUser.setLayoutParams(layoutParams);

        this.addView(vUser);
    }

    public void show() {
        setVisibility(VISIBLE);
        VdsAgent.onSetViewVisibility(this, VISIBLE);
        if (lavInterlude != null) {
            lavInterlude.setVisibility(VISIBLE);
            // The isAnimating check keeps a repeated show from calling playAnimation on an
            // animation that is already running.
            if (!lavInterlude.isAnimating()) {
                lavInterlude.playAnimation();
            }
        }
    }

    public void hide() {
        setVisibility(GONE);
        VdsAgent.onSetViewVisibility(this, GONE);
        if (lavInterlude != null) {
            lavInterlude.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // lavInterlude is assigned in init by every constructor, so it is used here without a null
        // check.
        if (lavInterlude.getAnimation() != null) {
            lavInterlude.clearAnimation();
        }

        lavInterlude.setVisibility(GONE);
        this.setVisibility(GONE);
        VdsAgent.onSetViewVisibility(this, GONE);
    }
}
