/*
 * A bottom sheet for choosing between two mirror modes (mode 1 from the TV-labelled option, mode 2
 * from the phone-labelled one), with a dimmed background that closes it when tapped. init inflates
 * the layout, finds the views and wires the click handlers; a tap on an option saves the choice
 * and redraws through onModeSelected. show and hide fade the background alpha between 0 and 102
 * while sliding the choose region by its height over 300 ms. The listener hears of selections,
 * finished show or hide animations, and explain taps, and mSelectMode and mIsShowing carry state
 * between these paths.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONObject;

/**
 * 描述：选择镜像模式控件
 */
public class YSJDSelectModeView extends RelativeLayout {
    private static final String TAG = YSJDSelectModeView.class.getSimpleName();
    //背景
    private RelativeLayout rlBg;
    //电视元素控件
    private RoundedImageView rivModeTV;
    //手机元素控件
    private RoundedImageView rivModePhone;
    //推荐标识
    private ImageView ivRecommendChooseTv;
    private ImageView ivRecommendChoosePhone;
    //文字
    private TextView tvChooseTv;
    private TextView tvChoosePhone;
    //选择区域
    private RelativeLayout rlChooseRegion;

    /**
     * Optional; every callback is guarded by a null check, so the view works without a listener
     * but then show never re-saves the mode.
     */
    private OnSelectModeClick mListener;

    /**
     * Sent as the "scene" property of the show tracking event; left null until setScene is called.
     */
    private String mScene;

    /**
     * 0 means nothing chosen yet; 1 and 2 match the values the TV and phone options store.
     */
    private int mSelectMode = 0;
    //控件显示的高度
    private int chooseRegionHeight = -1;

    /**
     * Set true only once the show fade ends and false once the hide slide ends or is cancelled, so
     * it reads false while the show animation is still running.
     */
    private boolean mIsShowing = false;

    public YSJDSelectModeView(Context context) {
        this(context, null);
    }

    public YSJDSelectModeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YSJDSelectModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // At a density of 2, 402 dp gives 804 px, the distance show and hide slide the choose
        // region.
        chooseRegionHeight = DisplayUtils.dp2px(context, 402);
        LayoutInflater.from(context).inflate(R.layout.layout_ysjd_select_mode, this);
        rlBg = findViewById(R.id.rl_ysjd_select_mode_bg);
        rlBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rivModeTV = findViewById(R.id.iv_choose_tv);
        rivModePhone = findViewById(R.id.iv_choose_phone);
        rlChooseRegion = findViewById(R.id.rl_choose_region);
        RelativeLayout rvExplainProjection = findViewById(R.id.rv_explain_projection);
        rvExplainProjection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onExplainClick();
                }
            }
        });
        tvChooseTv = findViewById(R.id.tv_choose_tv_text);
        tvChoosePhone = findViewById(R.id.tv_choose_phone_text);
        ivRecommendChoosePhone = findViewById(R.id.iv_recommend_choose_phone);
        ivRecommendChooseTv = findViewById(R.id.iv_recommend_choose_tv);

        DisplayUtils.dp2px(context, 12);
        rivModePhone.setCornerRadius(39.0F);
        rivModePhone.setBorderWidth(4.0F);
        rivModeTV.setCornerRadius(39.0F);
        rivModeTV.setBorderWidth(4.0F);


        // The fast double-click check is keyed by this view's id, so a repeated tap is ignored
        // without blocking the phone option. The choice is persisted before the UI and listener
        // are updated.
        rivModeTV.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(rivModeTV.getId())) {
                return;
            }
            SPManager.getInstance().putInt(BizApplication.getInstance(), "just_dance_user_select_mirror_mode", 1);
            onModeSelected(1, true);
        });
        rivModePhone.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(rivModePhone.getId())) {
                return;
            }
            SPManager.getInstance().putInt(BizApplication.getInstance(), "just_dance_user_select_mirror_mode", 2);
            onModeSelected(2, true);
        });
    }

    /**
     * 设置默认选择模式
     *
     * @param mode
     */
    public void setSelectMode(int mode, boolean needNotify) {
        // Stored here and again inside onModeSelected, so the value is kept even if onModeSelected
        // returns early on a missing view.
        mSelectMode = mode;
        onModeSelected(mSelectMode, needNotify);
    }

    /**
     * 从哪里跳进去的镜像模式
     * @param scene
     */
    public void setScene(String scene) {
        mScene = scene;
    }

    /**
     * 选中模式
     *
     * @param mode
     */
    private void onModeSelected(int mode, boolean needNotify) {
        // Returns before touching mSelectMode or the listener when any of these views was not
        // found in the inflated layout.
        if (null == rivModePhone || null == tvChooseTv || null == tvChoosePhone || null == rivModeTV) {
            return;
        }
        this.mSelectMode = mode;
        // The listener is told before the visuals change, and even for mode values the switch does
        // not handle.
        if (needNotify && null != mListener) {
            mListener.onModeSelect(mode);
        }
        // Modes 1 and 2 swap the highlight colour, border and image between the two options, and a
        // border colour of 0 (fully transparent) clears the unselected border. Mode 0 only
        // refreshes the recommend badges and leaves the previous highlight in place. Any other
        // value changes nothing on screen.
        switch (mode) {
            case 1:
                setRecommendMode();
                rivModeTV.setBorderColor(Color.parseColor("#ff2b59"));
                rivModeTV.setImageResource(R.drawable.img_dance_with_tv_select);
                tvChooseTv.setTextColor(Color.parseColor("#ff2b59"));
                tvChoosePhone.setTextColor(Color.parseColor("#000000"));
                rivModePhone.setBorderColor(0);
                rivModePhone.setImageResource(R.drawable.img_dance_with_phone_unselect);
                AliLogManager.loge(TAG, "YSJDMirrorMode.MODE_TV");
                break;
            case 2:
                setRecommendMode();
                rivModePhone.setBorderColor(Color.parseColor("#ff2b59"));
                rivModePhone.setImageResource(R.drawable.img_dance_with_phone_select);
                tvChooseTv.setTextColor(Color.parseColor("#000000"));
                tvChoosePhone.setTextColor(Color.parseColor("#ff2b59"));
                rivModeTV.setBorderColor(0);
                rivModeTV.setImageResource(R.drawable.img_dance_with_tv_unselect);
                AliLogManager.loge(TAG, "YSJDMirrorMode.MODE_PHONE");
                break;
            case 0:
                setRecommendMode();
                AliLogManager.loge(TAG, "YSJDMirrorMode.MODE_EMPTY");
                break;
        }
    }

    private void setRecommendMode() {
        // Reads the default mode twice. A value of 1 shows the badge on the TV option and 2 on the
        // phone option, and any other value leaves both badges as they were.
        if (RobustParser.getInstance().getJustDanceDefaultMode() == 1) {
            AliLogManager.loge(TAG, "getJustDanceDefaultMode() == YSJDMirrorMode.MODE_TV");
            ivRecommendChooseTv.setVisibility(VISIBLE);
            ivRecommendChoosePhone.setVisibility(INVISIBLE);
        } else if (RobustParser.getInstance().getJustDanceDefaultMode() == 2) {
            AliLogManager.loge(TAG, "getJustDanceDefaultMode() == YSJDMirrorMode.MODE_PHONE");
            ivRecommendChooseTv.setVisibility(INVISIBLE);
            ivRecommendChoosePhone.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置选择模式监听
     *
     * @param listener
     */
    public void setOnSelectModeClick(OnSelectModeClick listener) {
        this.mListener = listener;
    }

    public void show(String courseName, String menuName) {
        // Same guard as hide, so nothing runs when init has not set the height or a view is
        // missing.
        if (chooseRegionHeight < 0 || null == rlChooseRegion || null == rlBg) {
            return;
        }
        // Showing only proceeds from INVISIBLE or GONE, so a second call while already visible
        // sends no tracking event and starts no animation.
        if (getVisibility() == VISIBLE) {
            return;
        }
        // With org.json, putting a null value removes the key, so "scene" is left out when
        // setScene was never called. Any failure here is only printed, so tracking cannot stop the
        // sheet from opening.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", courseName);
            jsonObject.put("danceMenu", menuName);
            jsonObject.put("scene", mScene);
            GIOManager.track("client_dancedetailpage_choosingpattern_sw", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(getVisibility() == GONE) {
            setVisibility(VISIBLE);
        }
        // The alpha runs from 0 to 102 of 255, so the black background ends about 40% opaque.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 102);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rlBg.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 0, 0, 0));
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The flag and callback come from this fade's end rather than the slide's. Both
                // run for 300 ms, and this animation has no cancel handling.
                mIsShowing = true;
                if (null != mListener) {
                    mListener.onViewShowOrHide(true, mSelectMode);
                    // Re-saves the current selection each time the sheet finishes opening, but
                    // only when a listener is set and a mode other than 0 is chosen.
                    if (mSelectMode != 0) {
                        SPManager.getInstance().putInt(BizApplication.getInstance(), "just_dance_user_select_mirror_mode", mSelectMode);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();

        // With a single value, the slide goes from the region's current translation to minus its
        // height. Example: from 804 px it reaches -804 px.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rlChooseRegion, "translationY", -chooseRegionHeight);
        animator.setDuration(300);
        animator.start();
    }

    public void hide() {
        if (chooseRegionHeight < 0 || null == rlChooseRegion || null == rlBg) {
            return;
        }
        // Unlike show, only GONE is rejected, so an INVISIBLE view still runs the hide animation
        // and ends up GONE.
        if (getVisibility() == GONE) {
            return;
        }
        // Reverses the show fade, from 102 back to 0. Visibility is changed only by the slide
        // listener below.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(102, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rlBg.setBackgroundColor(Color.argb((int) animation.getAnimatedValue(), 0, 0, 0));
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();

        // Slides from the current translation to plus the height, the reverse of show.
        ObjectAnimator animator = ObjectAnimator.ofFloat(rlChooseRegion, "translationY", chooseRegionHeight);
        animator.setDuration(300);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setVisibility(View.GONE);
                mIsShowing = false;
                if (null != mListener) {
                    mListener.onViewShowOrHide(false, mSelectMode);
                }
            }

            // Cancel does the same as a normal end, so the view still becomes GONE and the
            // listener is told it closed if the slide is interrupted.
            @Override
            public void onAnimationCancel(Animator animator) {
                setVisibility(View.GONE);
                mIsShowing = false;
                if (null != mListener) {
                    mListener.onViewShowOrHide(false, mSelectMode);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    /**
     * Returns the flag described at its field, not the view's visibility.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    /**************************************************************************************
     * 监听器
     *************************************************************************************/

    public interface OnSelectModeClick {

        /**
         * Called from onModeSelected only when needNotify is true, which is always the case for
         * taps on the two options.
         */
        void onModeSelect(int mode);

        /**
         * Reports true after the show fade ends and false after the hide slide ends or is
         * cancelled, together with the current mSelectMode.
         */
        void onViewShowOrHide(boolean isShow, int selectMode);

        void onExplainClick();
    }
}
