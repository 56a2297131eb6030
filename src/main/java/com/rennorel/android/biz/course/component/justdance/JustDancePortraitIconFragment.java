/*
 * Builds the portrait dance overlay: icons slide in from the right edge to reach a fixed target
 * point on time with playback, and score feedback videos and combo digits appear on each score
 * event. A threshold-triggered full-width effect follows, then four looping border animations.
 * initData reads the groove list and totalCombo, and it must run before handleTimeline or score
 * events do anything useful. The caller feeds handleTimeline the playback position to spawn icons.
 * EventBus score events drive feedback, and player state events pause or resume the slide
 * animators kept in animatorList. currentGrooveIndex ensures each groove spawns exactly one icon.
 */
package com.rennorel.android.biz.course.component.justdance;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.tencent.qgame.animplayer.AnimView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class JustDancePortraitIconFragment extends BaseFragment {
    private static final String TAG = "JustDancePortraitIconFragment";

    /**
     * Slide length in ms; an icon is spawned this long (plus 200 ms) before its groove's
     * captureTime, so its slide ends just before that moment.
     */
    private static final int ICON_ANIM_DURATION = 4000;

    /**
     * Used twice per icon, as the wait after the slide ends and as the length of the burst that
     * follows.
     */
    private static final int HANDLE_FRAME_DURATION = 400;

    private RelativeLayout vIconContainer;
    private RelativeLayout vPerformContainer;
    private RelativeLayout dancerRl;
    private RelativeLayout vWLQKContainer;

    private ImageView ivCombo;
    private ImageView ivComboTen;
    private ImageView ivComboHundred;
    private ImageView ivComboOne;
    private LottieAnimationView vPMDLeft;
    private LottieAnimationView vPMDTop;
    private LottieAnimationView vPMDRight;
    private LottieAnimationView vPMDBottom;

    private LinearLayout vComboContainer;

    private TextView tvDebugScoreEvent;

    private int smallIconWidth;
    private int centerIconWidth;
    private int screenWidth;
    private int iconMarginStart;
    /**
     * Index of the last groove whose icon was spawned; -1 means none. It only grows, so each
     * groove is handled once.
     */
    private int currentGrooveIndex = -1;
    private boolean mIsYSLNMode = false;

    /**
     * Combo count the full-width effect is measured against; stays 0 if initData finds no course
     * or groove list.
     */
    private int totalCombo;
    private List<YSJDGrooveModel> grooveModels;
    /**
     * Slide animators still running: added when started, removed on end, so player pause/resume
     * only touches live slides.
     */
    private List<ObjectAnimator> animatorList = new ArrayList<>();
    //是否展示完瑶骨全开动画
    private boolean isShowWLQK;
    /**
     * False for the first 5 s after showPMD; a status-3 score event hides the borders only once
     * this is true.
     */
    private boolean canHidePMD;

    /**
     * The flag picks which course service supplies the course and skips the tracking event in
     * onCreate when true.
     */
    public JustDancePortraitIconFragment(boolean isYSLNMode) {
        mIsYSLNMode = isYSLNMode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; both event handlers depend on this
        // registration.
        EventBusManager.register(this);
        if (!mIsYSLNMode) {
            try {
                JSONObject gioArgs = new JSONObject();
                gioArgs.put("courseName", YSBSCourseService.getInstance().currentCourseName()); //课程名称
                gioArgs.put("usingPattern", GIOManager.getUsingPattern());
                gioArgs.put("isContinuous", GIOManager.getIsContinuousMode()); //是否开启连续跟练
                gioArgs.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
                // Scene chosen from the entrance code: 1, then 2 split by whether the course was
                // started from a dance menu, then 3, otherwise unknown.
                if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 1) {
                    gioArgs.put("scene", "舞单详情页"); //舞单详情页
                } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2 &&
                        !YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                    gioArgs.put("scene", "舞蹈详情页-即刻舞动"); //即刻舞动
                } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2 &&
                        YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                    gioArgs.put("scene", "舞蹈详情页-单跳这支舞"); //单跳这支舞
                } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 3) {
                    gioArgs.put("scene", "新手引导流程"); //新手引导
                } else {
                    gioArgs.put("scene", "未知"); //未知入口
                }
                GIOManager.track("client_justdance_motion_sw", gioArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_justdance_portrait_icon;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getRootLayout(), container, false);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        vIconContainer = view.findViewById(R.id.v_icon_container);
        tvDebugScoreEvent = view.findViewById(R.id.tv_ysjd_score_event);
        vPerformContainer = view.findViewById(R.id.v_perform_container);

        vPMDLeft = view.findViewById(R.id.pmd_left);
        vPMDTop = view.findViewById(R.id.pmd_top);
        vPMDRight = view.findViewById(R.id.pmd_right);
        vPMDBottom = view.findViewById(R.id.pmd_bottom);

        ivCombo = view.findViewById(R.id.iv_combo);
        ivComboOne = view.findViewById(R.id.iv_combo_one);
        ivComboTen = view.findViewById(R.id.iv_combo_ten);
        ivComboHundred = view.findViewById(R.id.iv_combo_hundred);

        vComboContainer = view.findViewById(R.id.v_combo_container);

        dancerRl = view.findViewById(R.id.v_dancer_container);

        // Pixel sizes computed once here and read by handleTimeline for the icon size and the
        // slide end point.
        smallIconWidth = DisplayUtils.dp2px(BizApplication.getInstance(), 36);
        centerIconWidth = DisplayUtils.dp2px(BizApplication.getInstance(), 60);
        screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());

        iconMarginStart = DisplayUtils.dp2px(BizApplication.getInstance(), 20);

        vWLQKContainer = view.findViewById(R.id.v_wlqk_container);


        ImageView ivCenterHorizontal = (ImageView) view.findViewById(R.id.iv_center_horizontal);
        // Decorative spinner: one full turn every 10 s, linear, restarting forever. It is not in
        // animatorList, so it keeps turning when playback pauses.
        ObjectAnimator anitor = ObjectAnimator.ofFloat(ivCenterHorizontal, "rotation", 0, 360f);
        anitor.setDuration(10 * 1000);
        anitor.setInterpolator(new LinearInterpolator());
        anitor.setRepeatCount(ObjectAnimator.INFINITE);
        anitor.setRepeatMode(ObjectAnimator.RESTART);
        anitor.start();
    }

    @Override
    public void initData() {
        super.initData();
        CourseModel courseModel;
        if (mIsYSLNMode) {
            courseModel = YSLNCourseService.getInstance().currentCourse();
        } else {
            courseModel = YSBSCourseService.getInstance().currentCourse();
        }
        if (courseModel != null) {
            grooveModels = courseModel.danceGroove;
            if (grooveModels != null) {
                int dancerCount = 0;
                YSJDGrooveModel grooveModel;
                for (int i = 0; i < grooveModels.size(); i++) {
                    grooveModel = grooveModels.get(i);
                    if (grooveModel != null && grooveModel.isDancer) {
                        dancerCount++;
                    }
                }

                // 每个舞者节点额外计 9 次连击
                totalCombo = grooveModels.size() + dancerCount * 9;
                LogHelper.i(TAG, "totalCombo " + totalCombo + " dancerCount " + dancerCount);
            }
        }
    }

    /**
     * timeline is in ms, compared with captureTime × 1000. The loop stops at the first groove not
     * yet due, so a later groove in the list waits until every earlier one has been spawned.
     */
    public void handleTimeline(long timeline, long duration) {
        // Returns early before initData has found grooves or once the fragment is detached from a
        // context.
        if (grooveModels == null || getContext() == null) {
            return;
        }
        for (int i = 0; i < grooveModels.size(); i++) {
            final YSJDGrooveModel grooveModel = grooveModels.get(i);
            // Null entries are skipped without moving currentGrooveIndex, but a later spawn moves
            // past them, so they are never revisited.
            if (grooveModel != null && currentGrooveIndex < i) {
                // Example: captureTime 5.0 s gives 5000 − 4000 − 200 = 800, so the icon spawns
                // once timeline reaches 800. captureTime 3.0 s gives −1200, which takes the
                // catch-up branch below.
                long startTime = (long) (grooveModel.captureTime * 1000) - ICON_ANIM_DURATION - 200;
                if (timeline < startTime) {
                    break;
                }

                LogHelper.i(TAG, "handleOnProgress captureTime " + grooveModel.captureTime);
                // Set before posting, so a repeated call made before the posted work runs does not
                // spawn the same groove twice.
                currentGrooveIndex = i;
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final ImageView icon = new ImageView(getContext());
                        // Only vertical centering is set, so the icon sits at the container's left
                        // edge and translationX alone places it horizontally.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(smallIconWidth, smallIconWidth);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        icon.setLayoutParams(params);

                        if (grooveModel.isDancer) {
                            icon.setImageResource(R.drawable.ysjd_icon_dancer);
                        } else {
                            icon.setImageResource(R.drawable.ysjd_icon_normal);
                        }
                        vIconContainer.addView(icon);
                        // Measures with unspecified constraints so the icon has a size before its
                        // first layout pass.
                        icon.measure(0, 0);

                        long duration = ICON_ANIM_DURATION;
                        float startX = screenWidth;
                        float scale = 0.0F;
                        // Centers the small icon inside a centerIconWidth slot that begins
                        // iconMarginStart from the left. At density 1: (60 − 36) / 2 + 20 = 32 px.
                        float endX = (centerIconWidth - smallIconWidth) / 2.0F + iconMarginStart;

                        // 如果开始时间是负值
                        if (startTime < 0) {
                            // 根据负值占总时间的比例,计算出 startX 开始位置
                            scale = Math.min(1.0F, Math.abs(startTime * 1.0F) / ICON_ANIM_DURATION);
                            // Example: startTime −1200 gives scale 0.3. With screenWidth 1080 and
                            // endX 32, startX = 1080 − 1048 × 0.3 = 765.6 and duration = 2800 ms.
                            // Scale depends only on how far startTime is below zero, not on the
                            // current timeline. It is capped at 1, where the icon starts at endX
                            // with zero duration.
                            startX = startX - (screenWidth - endX) * scale;
                            // 动画的持续时间要缩短
                            duration = (long) (ICON_ANIM_DURATION * (1.0F - scale));
                            LogHelper.i(TAG, "scale " + scale + " startX " + startX + " duration " + duration);
                        }

                        final ObjectAnimator anim = ObjectAnimator.ofFloat(icon, "translationX", startX, endX);
                        anim.setDuration(duration);
                        anim.setInterpolator(new LinearInterpolator());
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Removes the finished slide so later pause/resume events skip it.
                                animatorList.remove(anim);
                                // After a HANDLE_FRAME_DURATION pause, the icon doubles in size
                                // while fading out over the same duration, then is removed from
                                // the container.
                                icon.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimatorSet animatorSet = new AnimatorSet();
                                        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(icon, "scaleX", 1.0f, 2f);
                                        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(icon, "scaleY", 1.0f, 2f);
                                        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(icon, "Alpha", 1.0f, 0.0f);
                                        animatorSet.setDuration(HANDLE_FRAME_DURATION);
                                        animatorSet.playTogether(animatorScaleX, animatorScaleY, animatorAlpha);
                                        animatorSet.start();
                                        animatorSet.addListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                vIconContainer.removeView(icon);
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {

                                            }
                                        });
                                    }
                                }, HANDLE_FRAME_DURATION);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();
                        // Tracked only after starting, so a pause event received before this point
                        // does not reach it.
                        animatorList.add(anim);

                        // Announces each spawned icon. scale is 0 when the icon spawned with its
                        // full slide, else the fraction skipped.
                        EventBusEvents.RecordIconEvent event = new EventBusEvents.RecordIconEvent();
                        event.isDancer = grooveModel.isDancer;
                        event.scale = scale;
                        EventBusManager.post(event);
                    }
                });
            }
        }
    }

    /**
     * No thread mode is given, so the work is posted through UIHandler. Status 1 plays perfect, 2
     * plays good and any other value plays miss.
     */
    @Subscribe
    public void onEvent(final EventBusEvents.YSJDScoreEvent event) {

        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // 连击数达到总连击数的该比例时展示舞力全开动画,调试模式下可配置
                float currentRate = 0.4f;
                // The debug setting replaces the 0.4 rate. A value that is not a float makes
                // Float.parseFloat throw inside this runnable.
                if (DebugToolsManager.isOpenDebug(BizApplication.getInstance()) && !TextUtils.isEmpty(DebugToolsManager.getDanceWLQK(BizApplication.getInstance()))) {
                    currentRate = Float.parseFloat(DebugToolsManager.getDanceWLQK(getContext()));
                }

                // Example: totalCombo 28 at rate 0.4 gives 11.2, so a combo of 12 triggers the
                // effect. showWLQK ignores repeat calls until hidePMD resets it.
                if (event.comboCount >= totalCombo * currentRate) {
                    showWLQK();
                }
                showCombo(event.comboCount);

                // Status 3 hides the borders only once their 5 s minimum display has passed.
                if (event.status == 3 && canHidePMD) {
                    hidePMD();
                }

                // A fresh full-size video view is added for every score event and removed 3 s
                // later.
                if (getContext() != null) {
                    final AnimView animViewPerform = new AnimView(getContext());
                    animViewPerform.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    vPerformContainer.addView(animViewPerform);
                    if (event.status == 1) {
                        animViewPerform.startPlay(getResources().getAssets(), "perfect.mp4");
                    } else if (event.status == 2) {
                        animViewPerform.startPlay(getResources().getAssets(), "good.mp4");
                    } else {
                        animViewPerform.startPlay(getResources().getAssets(), "miss.mp4");
                    }
                    vPerformContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vPerformContainer.removeView(animViewPerform);
                        }
                    }, 3000);

                    // The dancer video plays only for dancer grooves scored perfect or good,
                    // centered in a 400 dp square.
                    if (event.isDancer && (event.status == 1 || event.status == 2)) {
                        final AnimView animViewDancer = new AnimView(getContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplayUtils.dp2px(getContext(), 400),
                                DisplayUtils.dp2px(getContext(),400));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        animViewDancer.setLayoutParams(params);
                        dancerRl.addView(animViewDancer);

                        animViewDancer.startPlay(getResources().getAssets(), "dancer.mp4");
                    }
                }
            }
        });

    }

    /**
     * Plays the full-width effect once and starts the looping borders 2 s later. isShowWLQK is
     * cleared only by hidePMD, so the effect can play again after the borders are hidden.
     */
    private void showWLQK() {

        if (isShowWLQK) {
            return;
        }

        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        isShowWLQK = true;
        AnimView animView = new AnimView(getContext());
        // 16:9 box at full screen width; for 1080 px the height is 1080 × 9 / 16 = 607 with
        // integer division.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 9 / 16);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        animView.setLayoutParams(params);
        vWLQKContainer.addView(animView);
        animView.startPlay(getResources().getAssets(), "wlqk.mp4");

        vWLQKContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPMD();
            }
        }, 2000);

    }

    private void showPMD() {
        vPMDLeft.setVisibility(View.VISIBLE);
        vPMDRight.setVisibility(View.VISIBLE);
        vPMDTop.setVisibility(View.VISIBLE);
        vPMDBottom.setVisibility(View.VISIBLE);

        vPMDLeft.setRepeatCount(LottieDrawable.INFINITE);
        vPMDRight.setRepeatCount(LottieDrawable.INFINITE);
        vPMDTop.setRepeatCount(LottieDrawable.INFINITE);
        vPMDBottom.setRepeatCount(LottieDrawable.INFINITE);

        vPMDLeft.playAnimation();
        vPMDRight.playAnimation();
        vPMDTop.playAnimation();
        vPMDBottom.playAnimation();

        // Posted before the flag is cleared, so hiding stays blocked for 5 s from this call.
        vPMDLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                canHidePMD = true;
            }
        }, 5000);
        canHidePMD = false;
    }


    private void hidePMD() {
        // The left border's visibility stands in for all four; if it is already GONE, nothing is
        // cancelled.
        if (vPMDLeft.getVisibility() == View.GONE) {
            return;
        }
        vPMDLeft.cancelAnimation();
        vPMDRight.cancelAnimation();
        vPMDTop.cancelAnimation();
        vPMDBottom.cancelAnimation();

        vPMDLeft.setVisibility(View.GONE);
        vPMDRight.setVisibility(View.GONE);
        vPMDTop.setVisibility(View.GONE);
        vPMDBottom.setVisibility(View.GONE);

        // Cleared so a later score event at or above the threshold can play the effect and borders
        // again.
        isShowWLQK = false;
    }


    private void showCombo(int comboCount) {
        // Combos of 0 or 1 hide the whole combo display.
        if (comboCount <= 1) {
            ivComboOne.setVisibility(View.GONE);
            ivComboTen.setVisibility(View.GONE);
            ivComboHundred.setVisibility(View.GONE);
            ivCombo.setVisibility(View.GONE);
            return;
        }

        String comboStr = String.valueOf(comboCount);

        ivCombo.setVisibility(View.VISIBLE);
        if (comboStr.length() == 1) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.GONE);
            ivComboHundred.setVisibility(View.GONE);

            ivComboOne.setImageResource(getComboResId(comboStr));

        } else if (comboStr.length() == 2) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.VISIBLE);
            ivComboHundred.setVisibility(View.GONE);

            // Digits are read by position in the decimal string. Example: 57 shows "5" in the tens
            // view and "7" in the ones view.
            String oneStr = comboStr.substring(1, 2);
            String tenStr = comboStr.substring(0, 1);
            ivComboOne.setImageResource(getComboResId(oneStr));
            ivComboTen.setImageResource(getComboResId(tenStr));

        } else if (comboStr.length() == 3) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.VISIBLE);
            ivComboHundred.setVisibility(View.VISIBLE);

            String oneStr = comboStr.substring(2, 3);
            String tenStr = comboStr.substring(1, 2);
            String hundredStr = comboStr.substring(0, 1);

            ivComboOne.setImageResource(getComboResId(oneStr));
            ivComboTen.setImageResource(getComboResId(tenStr));
            ivComboHundred.setImageResource(getComboResId(hundredStr));
        }

        // Pulses the container from 1.0 to 1.2 over 100 ms. It stays at 1.2 until the next call
        // restarts the pulse at 1.0.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(vComboContainer, "scaleX", 1.0f, 1.2f);
        ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(vComboContainer, "scaleY", 1.0f, 1.2f);
        animatorSet.setDuration(100);
        animatorSet.playTogether(animatorScaleX, animatorScaleY);
        animatorSet.start();
    }

    /**
     * Resolves a drawable named "combo" plus the digit in the app package. It returns 0 for empty
     * input, and getIdentifier also returns 0 when no such drawable exists.
     */
    private int getComboResId(String comboNumber) {
        if (TextUtils.isEmpty(comboNumber)) {
            return 0;
        }

        return getResources().getIdentifier("combo" + comboNumber, "drawable", BizApplication.getInstance().getApplicationContext().getPackageName());
    }


    /**
     * Runs on the main thread. Status 3 pauses every live slide; status 2 resumes only the ones
     * that are paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.VideoPlayerStateEvent event) {
        for (ObjectAnimator animator : animatorList) {
            if (event.status == 3) {
                animator.pause();
            } else if (event.status == 2 && animator.isPaused()) {
                animator.resume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }
}
