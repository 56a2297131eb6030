/*
 * A title bar widget that inflates a fixed layout with a back icon, a centered title, right-hand
 * text, a right-hand icon and a shadow strip, then exposes setters for their content, color, alpha
 * and visibility. Construction runs init, which looks up the child views and computes once the
 * width available to the centered title. The title setters use that width to choose between a
 * scrolling marquee and end ellipsis. The right-side click setter only reaches views that are
 * already visible, so setRightText or setRightImage must be called before it. GradientBuilder
 * fills a GradientParams holder with a scroll view, this bar and sizing values, and create returns
 * that holder.
 */
package com.rennorel.android.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.R;
import com.rennorel.android.core.ScreenUtils;

public class TitleBarView extends RelativeLayout {

    private View mVRoot;
    private TextView mTvCenter;
    private TextView mTvRight;
    private ImageView mIvLeft;
    private ImageView mIvRight;
    private ImageView mIvShadow;
    /**
     * Pixel width left for the centered title: screen width minus 42dp on each side. For example,
     * if 42dp converts to 126px, a 1080px screen leaves 1080 - 252 = 828px.
     */
    private int mCenTextViewWidth;

    public TitleBarView(Context context) {
        super(context);
        init(context);
    }

    public TitleBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_titlebar, this);
        // Only set here, so a later change in screen width does not update the marquee threshold.
        mCenTextViewWidth = ScreenUtils.getScreenWidth(context) - 2 * DisplayUtils.dp2px(context, 42);
        mVRoot = findViewById(R.id.v_title_bar_root);
        mTvCenter = (TextView) findViewById(R.id.tv_title_bar_center);
        mTvRight = (TextView) findViewById(R.id.tv_title_bar_right);
        mIvLeft = (ImageView) findViewById(R.id.iv_title_bar_left);
        mIvRight = (ImageView) findViewById(R.id.iv_title_bar_right);
        mIvShadow = (ImageView) findViewById(R.id.tv_title_bar_shadow);
        // The default back action finishes the host only when the context is an Activity; with any
        // other context a tap does nothing. setOnBackClickListener replaces this listener.
        mIvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    Activity ac = (Activity) getContext();
                    ac.finish();
                }
            }
        });
    }

    public void showTitleBarShadow(boolean enable) {
        mIvShadow.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setCenterAlpha(float alpha) {
        mTvCenter.setAlpha(alpha);
    }

    /**
     * Equal text skips all work, while null always passes the check and clears the title. Styling
     * runs only for non-empty text, so the marquee check measures the new title.
     */
    public void setCenterText(String title) {
        if (title == null || !title.equals(mTvCenter.getText().toString())) {
            mTvCenter.setText(title);
            if (!TextUtils.isEmpty(title)) {
                setTextStyle(mTvCenter);
            }
            mTvCenter.setVisibility(VISIBLE);
        }
    }


    /**
     * Unlike the String overload, this always restyles and shows the title, with no equality
     * check.
     */
    public void setCenterText(int resId) {
        mTvCenter.setText(resId);
        setTextStyle(mTvCenter);
        mTvCenter.setVisibility(VISIBLE);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as an
     * empty or malformed value.
     */
    public void setRightTextColor(String color) {
        mTvRight.setTextColor(Color.parseColor(color));
    }

    /**
     * TextView.setTextSize with a single number treats it as scaled pixels (sp).
     */
    public void setRightTextSize(int size) {
        mTvRight.setTextSize(size);
    }

    public void setRightText(String string) {
        mTvRight.setText(string);
        mTvRight.setVisibility(VISIBLE);
    }

    public void setRightText(int resId) {
        mTvRight.setText(resId);
        mTvRight.setVisibility(VISIBLE);
    }

    public void setRightImage(int resId) {
        mIvRight.setImageResource(resId);
        mIvRight.setVisibility(VISIBLE);
    }

    public void setLeftImage(int resId) {
        mIvLeft.setImageResource(resId);
    }

    public void setOnCenterClickListener(@NonNull OnClickListener listener) {
        mTvCenter.setOnClickListener(listener);

    }

    /**
     * Each right-hand view gets the listener only if it is visible at this moment. One shown later
     * gets no listener, and when both are visible they share it.
     */
    public void setOnRightClickListener(@NonNull OnClickListener listener) {
        if (mTvRight.getVisibility() == VISIBLE) {
            mTvRight.setOnClickListener(listener);
        }
        if (mIvRight.getVisibility() == VISIBLE) {
            mIvRight.setOnClickListener(listener);
        }
    }

    public void setOnBackClickListener(@NonNull OnClickListener listener) {
        mIvLeft.setOnClickListener(listener);
    }

    public void hideBack() {
        mIvLeft.setVisibility(GONE);
    }

    public void showBack() {
        mIvLeft.setVisibility(VISIBLE);
    }

    /**
     * Paired with setBackgroundWhite: the shadow is hidden here through alpha 0, not visibility,
     * and showTitleBarShadow controls visibility separately.
     */
    public void setTransparent() {
        mVRoot.setBackgroundColor(Color.TRANSPARENT);
        mIvShadow.setAlpha(0f);
    }

    /**
     * MULTIPLY scales each pixel by the color, so a white icon takes the color fully while black
     * pixels stay black.
     */
    public void setLeftButtonColor(int color) {
        mIvLeft.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setCenterTextColor(int color) {
        mTvCenter.setTextColor(color);
        mTvCenter.setVisibility(VISIBLE);
    }

    public void setLeftButtonWhite() {
        setLeftImage(R.drawable.titlebar_back_white);
    }

    public void setLeftButtonBlack() {
        setLeftImage(R.drawable.titlebar_back);
    }

    public void setLeftButtonAlpha(float alpha) {
        mIvLeft.setAlpha(alpha);
    }

    public void setRightButtonAlpha(float alpha) {
        mIvRight.setAlpha(alpha);
    }

    public void setBackgroundWhite() {
        mVRoot.setBackgroundColor(Color.WHITE);
        mIvShadow.setAlpha(1f);
    }

    /**
     * Alpha is applied to the whole root view, not only to its background color.
     */
    public void setBackgroundAlpha(float alpha) {
        mVRoot.setAlpha(alpha);
    }

    public void setTitleBarShadowAlpha(float alpha) {
        mIvShadow.setAlpha(alpha);
    }

    /**
     * Measures the current center text with the view's own paint, so a text size change should
     * come before the title is set. For example, 900px of text against a 828px limit returns true.
     */
    private boolean checkCanMarquee() {
        float textWidth = mTvCenter.getPaint().measureText(mTvCenter.getText().toString());
        if (textWidth > mCenTextViewWidth) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * setSelected(true) is needed for MARQUEE to scroll, and a repeat limit of -1 loops without
     * end. The ellipsis branch does not undo the single-line and focus settings left by an earlier
     * marquee title.
     */
    private void setTextStyle(TextView tv) {
        if (tv != null) {
            //这里边进行判断是否要设置跑马灯效果
            if (checkCanMarquee()) {
                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);// 跑马灯
                tv.setMarqueeRepeatLimit(-1);// 无限循环
                tv.setSingleLine(true);
                tv.setSelected(true);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
            } else {
                //单行显示，超出部分省略，文字居中
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setMaxLines(1);
                tv.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Every setter mutates one shared params object, and create returns that same instance, so
     * setter calls made after create still change the returned params.
     */
    public static class GradientBuilder {
        public GradientParams params;

        public GradientBuilder(Context context, NestedScrollView nestedScrollView, TitleBarView titleBarView) {
            params = new GradientParams(context, nestedScrollView, titleBarView);
        }

        public GradientBuilder setTitleText(String title) {
            params.titleText = title;
            return this;
        }

        public GradientBuilder setNameMarginTop(int nameMarginTop) {
            params.tvNameMarginTop = nameMarginTop;
            return this;
        }

        public GradientBuilder setTitleHeight(int titleHeight) {
            params.titleHeight = titleHeight;
            return this;
        }

        public GradientBuilder setNameMarginTitle(int nameMarginTitle) {
            params.nameMarginTitle = nameMarginTitle;
            return this;
        }

        public GradientBuilder setIsShowName(boolean isShowName) {
            params.isShowName = isShowName;
            return this;
        }

        public GradientBuilder setIsShowShare(boolean isShowShare) {
            params.isShowShare = isShowShare;
            return this;
        }

        public GradientBuilder setIsShowShareTip(boolean isShowShareTip) {
            params.isShowShareTip = isShowShareTip;
            return this;
        }

        public GradientBuilder setShareTip(TextView shareTip) {
            params.tvShareTip = shareTip;
            return this;
        }

        public GradientParams create() {
            return params;
        }
    }

    public static class GradientParams {

        public TextView tvShareTip;
        public int titleHeight;
        public int tvNameMarginTop;
        public String titleText;
        public NestedScrollView nestedScrollView;
        public TitleBarView titleBarView;
        public int nameMarginTitle;

        public boolean isShowName = false;

        public boolean isShowShare = false;

        public boolean isShowShareTip = false;

        /**
         * Defaults are a 49dp title height and an 80dp name top margin, with nameMarginTitle as
         * their pixel difference. The setters do not recompute it, so changing titleHeight or
         * tvNameMarginTop later keeps the old nameMarginTitle unless setNameMarginTitle is also
         * called.
         */
        public GradientParams(Context context, NestedScrollView view, TitleBarView title) {
            nestedScrollView = view;
            titleBarView = title;
            titleHeight = DisplayUtils.dp2px(context, 49);
            tvNameMarginTop = DisplayUtils.dp2px(context, 80);
            nameMarginTitle = tvNameMarginTop - titleHeight;
        }
    }
}
