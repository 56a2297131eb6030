/*
 * Runs one course motion screen. It inflates the layout, places the demo video, progress bar and
 * counter box for portrait or landscape, and reacts to EventBus events. Counter events refresh the
 * large number with a colour and scale pulse, and at fixed values they call release() and then ask
 * CourseService for the next motion. Rule and tempo events play audio notices, throttled by a
 * count and a timestamp that the two handlers share. For motion index 7 it also hosts a kcal
 * component that grows at start, shrinks at 3 kcal and ends the course at 10. motionModel and
 * floaterView are inherited, and showContent depends on motionModel having been set in
 * onActivityCreated.
 */
package com.rennorel.android.biz.course.page.motion;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.kcal.KcalComponent;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.biz.course.view.RuleCheckView;
import com.rennorel.android.biz.course.view.SkeletonView;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.FloaterEffectPlayer;
import com.rennorel.android.common.RuleEffectPlayer;
import com.rennorel.android.common.SoundEffectPlayer;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.VideoViewManager;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.otaliastudios.cameraview.CameraLogger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSWKMotionFragment extends BaseMotionFragment {

    private static final String TAG = YSWKMotionFragment.class.getSimpleName();
    private ProgressBar progressBar;
    private TextView tvCompleted;
    private SkeletonView skeletonView;
    private VideoView vvMotion;
    private View vCompleted;
    private View parentView;

    /**
     * Shared by the TriggerRuleOccuredEvent and NoticeTooFastOrTooSlowEvent handlers: together
     * they allow at most 3 notices, at least 7000 ms apart. release() puts both fields back to
     * zero.
     */
    private int mMotionNoticeTriggerRulesCount = 0; // 骨骼绑定规则提示次数
    private long mMotionLastNoticeTriggerRulesMS = 0; // 最后一次提示骨骼绑定时

    // debug
    private RuleCheckView ruleCheckView;

    /**
     * Built in showContent from the non-illegal entries of motionModel.floaterList, then handed to
     * floaterView after a 500 ms delay.
     */
    private List<RangeModel> rangeList;

    /**
     * An empty Bundle is attached so getArguments() returns a non-null value for this fragment.
     */
    public static YSWKMotionFragment newInstance() {
        YSWKMotionFragment fragment = new YSWKMotionFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A "motion shown" event is always tracked. Indices 3, 5 and 7 each add a start event, and
        // release() sends the matching finish event for the same index.
        GIOManager.track("client_rookie_motion_sw");
        if (CourseService.getInstance().getCurrentMotionIndex() == 3){
            GIOManager.track("client_rookie_startquietsquat");
        }else if (CourseService.getInstance().getCurrentMotionIndex() == 5){
            GIOManager.track("client_rookie_startjab");
        }else if (CourseService.getInstance().getCurrentMotionIndex() == 7){
            GIOManager.track("client_rookie_startjumping");
        }
    }

    @Override
    public int getRootLayout() {
        // This class inflates its own layout in onCreateView instead of returning a layout id
        // here.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by this inflate call.
        parentView = inflater.inflate(R.layout.fragment_yswk_motion, container, false);
        vvMotion = parentView.findViewById(R.id.vv_motion);
        progressBar = parentView.findViewById(R.id.pb_motion);
        tvCompleted = parentView.findViewById(R.id.tv_motion_completed);
        floaterView = parentView.findViewById(R.id.v_floater);
        vCompleted = parentView.findViewById(R.id.ll_motion_completed);
        skeletonView = parentView.findViewById(R.id.skeletonView);
        // Hidden here. showContent later sets its layout params and max, but never its visibility.
        progressBar.setVisibility(View.GONE);

        // ruleCheckView is only looked up and created in debug mode. onDestroy checks it for null
        // for that reason.
        if (DebugToolsManager.isOpenDebug(getContext())) {
            ruleCheckView = parentView.findViewById(R.id.ruleCheckView);
            ruleCheckView.onCreate();
        }
        CameraLogger.setLogLevel(0);

        // Loaded from assets each time the view is created, and used only for the completed
        // counter text.
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "DIN_Alternate_Bold.ttf");
        tvCompleted.setTypeface(fontFace);

        return parentView;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        // 动作切换定制kcal动画，同时切换动作时加载kcal组件
        if (CourseService.getInstance().getCurrentMotionIndex() == 7) {
            ViewGroup vKcalContainer = view.findViewById(R.id.v_kcal_container);
            // The component is added as a child fragment, inside the container that the animations
            // below move and scale.
            new KcalComponent().add(getChildFragmentManager(), R.id.v_kcal_container);

            // 初始化
            KcalCalculateManager.getInstance().reset();
            KcalCalculateManager.getInstance().setCurCourseTargetKcal(100);
            KcalCalculateManager.getInstance().setStaticMotion(false);
            // onLevel is ignored. onCalculate logs the values, then posts the view changes and the
            // course exit through UIHandler.
            KcalCalculateManager.getInstance().addKcalCalculateListener(new KcalCalculateManager.OnKcalCalculateListener() {
                @Override
                public void onLevel(int lastMaxLevel, float levelProgress) {
                }

                @Override
                public void onCalculate(double curKcal, double totalKcal) {
                    LogHelper.i(TAG, "onCalculate curKcal " + curKcal + " totalKcal " + totalKcal);
                    UIHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The exit check runs first. Tracing totals of 2.5, 3.2 and 10.4:
                            // nothing happens at 2.5, the shrink runs once at 3.2, and the exit
                            // runs once at 10.4. A jump from below 3 straight to 10 exits without
                            // shrinking. The two flags stop repeats, since onCalculate keeps
                            // firing.
                            if (totalKcal >= 10 && !isExitCourse) {
                                isExitCourse = true;
                                KcalCalculateManager.getInstance().skip2MaxLevel();
                                // release() sends the finish tracking event and resets the notice
                                // throttle before the course exits.
                                release();
                                CourseService.getInstance().exitCourse(true);
                            } else if (totalKcal >= 3 && !kcalShrink) {
                                kcalShrink = true;
                                AutoTransition autoTransition = new AutoTransition();
                                autoTransition.setDuration(1000);
                                // The transition must begin before the layout params change, so
                                // the move from centre to bottom animates over 1000 ms. The 3→1
                                // scale undoes the enlargement made when the view was posted.
                                TransitionManager.beginDelayedTransition(vKcalContainer, autoTransition);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vKcalContainer.getLayoutParams();
                                layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                vKcalContainer.setLayoutParams(layoutParams);
                                ObjectAnimator scaleX = ObjectAnimator.ofFloat(vKcalContainer, "scaleX", 3f, 1f);
                                ObjectAnimator scaleY = ObjectAnimator.ofFloat(vKcalContainer, "scaleY", 3f, 1f);
                                AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                                animatorSet.playTogether(scaleX, scaleY); //设置动画
                                animatorSet.setDuration(1000);
                                animatorSet.start(); //启动

                            }

                        }
                    });
                }
            });
            // Posted to the container so it runs once the view is attached. It moves the container
            // from bottom to centre and scales it 1→3, the reverse of the shrink at 3 kcal.
            vKcalContainer.post(new Runnable() {
                @Override
                public void run() {
                    AutoTransition autoTransition = new AutoTransition();
                    autoTransition.setDuration(1000);
                    TransitionManager.beginDelayedTransition(vKcalContainer, autoTransition);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vKcalContainer.getLayoutParams();
                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    vKcalContainer.setLayoutParams(layoutParams);
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(vKcalContainer, "scaleX", 1f, 3f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(vKcalContainer, "scaleY", 1f, 3f);
                    AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                    animatorSet.playTogether(scaleX, scaleY); //设置动画
                    animatorSet.setDuration(1000);
                    animatorSet.start(); //启动

                }
            });
        }
    }

    /**
     * One-way flags for the 3 kcal shrink and the 10 kcal exit. The shown code only ever sets them
     * to true, so each step fires at most once per fragment instance.
     */
    private boolean kcalShrink;
    private boolean isExitCourse;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the views are bound in onCreateView, so skeletonView is already non-null
        // here.
        ViewHelper.resize2BestViewIn916(skeletonView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // motionModel must be assigned before showContent runs. showContent returns at once if it
        // is illegal, and then leaves layout, video and progress max untouched.
        motionModel = CourseService.getInstance().currentMotion();
        showContent();
    }

    public void showContent() {
        int width;
        if (ObjectHelper.isIllegal(motionModel)) {
            return;
        }
        // Illegal floater entries are skipped, so rangeList can end up shorter than floaterList.
        if (!ObjectHelper.isIllegal(motionModel.floaterList)) {
            rangeList = new ArrayList<>();
            for (MotionModel.FloaterModel floaterModel : motionModel.floaterList) {
                if (ObjectHelper.isIllegal(floaterModel)) {
                    continue;
                }
                rangeList.add(floaterModel.positionRange);

            }
            // After 500 ms the width is read from floaterView as it is at that moment. If the
            // fragment has lost its activity by then, the update is skipped.
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            floaterView.setList(rangeList,floaterView.getWidth());
                        }
                    });
                }
            }, 500);
        }
        // The demo video starts only when the model has a video with a non-empty ossFileId.
        // Otherwise vvMotion keeps its layout defaults.
        if (motionModel.video != null && !TextUtils.isEmpty(motionModel.video.ossFileId)) {
            VideoViewManager.start(getActivity(), vvMotion, motionModel.video.ossFileId, true);
        }
        // 横屏
        if (!CourseService.getInstance().isCurrentMotionPortrait()) {
            width = CourseService.getInstance().getLandscapeBlank();
            LogHelper.i(TAG, "width:" + width);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(getActivity(), 10));
            layoutParams.setMargins(width, 0, width, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBar.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
                    DisplayUtils.dp2px(getActivity(), 160),
                    DisplayUtils.dp2px(getActivity(), 90));
            videoParams.setMargins(0, DisplayUtils.dp2px(getActivity(), 30), width, 0);
            videoParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            vvMotion.setLayoutParams(videoParams);

            RelativeLayout.LayoutParams ll_layoutParams = new RelativeLayout.LayoutParams(
                    DisplayUtils.dp2px(getActivity(), 80),
                    DisplayUtils.dp2px(getActivity(), 80));
            ll_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ll_layoutParams.setMargins(DisplayUtils.dp2px(getActivity(), 10), DisplayUtils.dp2px(getActivity(), 10), 0, 0);
            vCompleted.setLayoutParams(ll_layoutParams);

        } else {
            // In portrait the blank is used only as the progress bar's bottom margin. The video
            // params are not changed in this branch.
            width = CourseService.getInstance().getPortraitBlank();
            LogHelper.i(TAG, "blank:" + width);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.dp2px(getActivity(), 10));
            layoutParams.setMargins(0, 0, 0, width);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBar.setLayoutParams(layoutParams);

            // In both orientations the counter box is 80x80 dp at the top-left, offset by 10 dp.
            RelativeLayout.LayoutParams ll_layoutParams = new RelativeLayout.LayoutParams(
                    DisplayUtils.dp2px(getActivity(), 80),
                    DisplayUtils.dp2px(getActivity(), 80));
            ll_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ll_layoutParams.setMargins(DisplayUtils.dp2px(getActivity(), 10), DisplayUtils.dp2px(getActivity(), 10), 0, 0);
            vCompleted.setLayoutParams(ll_layoutParams);

        }

        // 动作倒计时
        long totalMS = (long) (motionModel.motionCountdown * 1000);
        // The max is in milliseconds. For example, a countdown of 30 becomes 30000. The cast to
        // int holds for any countdown under about 24.8 days.
        progressBar.setMax((int) totalMS);
    }

    @Override
    public void release() {
        mMotionNoticeTriggerRulesCount = 0;
        mMotionLastNoticeTriggerRulesMS = 0;
        if (CourseService.getInstance().getCurrentMotionIndex() == 3){
            GIOManager.track("client_rookie_finishquietsquat");
        }else if (CourseService.getInstance().getCurrentMotionIndex() == 5){
            GIOManager.track("client_rookie_finishjab");
        }else if (CourseService.getInstance().getCurrentMotionIndex() == 7){
            GIOManager.track("client_rookie_finishjumping");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Non-null only when debug mode was open in onCreateView.
        if (ruleCheckView != null) {
            ruleCheckView.onDestroy();
        }
    }

    /**
     * The colour pulse acts on the text passed in, but the scale pulse always acts on tvCompleted.
     * The two match only because the callers pass tvCompleted. Both animations last 500 ms and
     * start together.
     */
    public void countAnimation(final TextView text) {
        AnimatorSet animatorSet = new AnimatorSet();//组合动画
        // The values have no alpha byte, so ArgbEvaluator interpolates with alpha 0. getRGB drops
        // alpha and rebuilds an opaque colour, which keeps the text visible while it fades from
        // yellow-green to white.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0xdeff24, 0xffffff);
        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //具体要执行的UI操作
                text.setTextColor(getRGB((Integer) valueAnimator.getAnimatedValue()));
            }
        });
        valueAnimator.setDuration(500).start();
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(tvCompleted, "scaleX", 1.2f, 1f);
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(tvCompleted, "scaleY", 1.2f, 1f);
        animatorSet.playTogether(oa1, oa2);
        animatorSet.setDuration(500).start();
    }

    // FloaterTouchCountChangedEvent
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.FloaterTouchCountChangedEvent event) {
        LogHelper.i(TAG, "FloaterTouchCountChangedEvent roundTimes == " + event.roundTimes);
        tvCompleted.setTextSize(60.0f);
        tvCompleted.setText(String.valueOf(event.roundTimes));
        // 文字动画
        countAnimation(tvCompleted);
        if (CourseService.getInstance().getCurrentMotionIndex() == 5
                && event.roundTimes == 20) {
            release();
            CourseService.getInstance().enterNextMotion();
        }
    }

    // HoldingTimeChangedEvent
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.HoldingTimeChangedEvent event) {
        LogHelper.i(TAG, "HoldingTimeChangedEvent holdingTime == " + event.holdingTime);
        tvCompleted.setTextSize(60.0f);
        tvCompleted.setText(String.valueOf(event.holdingTime));
        // 文字动画
        countAnimation(tvCompleted);
        SoundEffectPlayer.getInstance().forceStartByRaw(getActivity(), R.raw.ysca_audio_dashboard);
        if (event.holdingTime == 10) {
            release();
            CourseService.getInstance().enterNextMotion();
        }
    }

    // FloaterTouchedEvent
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.FloaterTouchedEvent event) {
        // A ding plays, then floaterView is told which range was touched, by rangeId.
        LogHelper.i(TAG, "FloaterTouchedEvent");
        FloaterEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_ding);
        floaterView.touchFloater(event.model.positionRange.rangeId);
    }

    @Subscribe
    public void onEvent(EventBusEvents.ContinueEvent event) {

    }

    @Subscribe
    public void onEvent(EventBusEvents.MotionPauseEvent event) {

    }

    @Subscribe
    public void onEvent(EventBusEvents.MotionResumeEvent event) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.TriggerRuleOccuredEvent event) {
        LogHelper.i(TAG, "TriggerRuleOccuredEvent");
        MotionModel.PoseRuleModel ruleModel = event.ruleModel;
        if (ruleModel == null) {
            return;
        }
        if (mMotionNoticeTriggerRulesCount < 3
                && System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7000) {
            RuleEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_fault);
            if (ruleModel.ruleAudio != null) {
                // 3: audio is a downloaded OSS file, otherwise a bundled raw resource
                if (ruleModel.ruleAudio.audioType == 3) {
                    MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), ruleModel.ruleAudio.ossFileId);
                } else {
                    // The raw resource id is looked up by audioFileName at playback time.
                    int audioId = CommonFactory.getRawId(BizApplication.getInstance(), ruleModel.ruleAudio.audioFileName);
                    MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), audioId);
                }
            }
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
            mMotionNoticeTriggerRulesCount++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.NoticeTooFastOrTooSlowEvent event) {
        MotionModel motionModel = event.motionModel;
        if (motionModel == null) {
            return;
        }
        if (mMotionNoticeTriggerRulesCount < 3
                && System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7000) {
            // 1: too fast, 2: too slow
            if (event.type == 1) {
                if (motionModel.tooFastAudio != null) {
                    if (motionModel.tooFastAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), motionModel.tooFastAudio.ossFileId);
                    } else {
                        int audioId = CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooFastAudio.audioFileName);
                        MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), audioId);
                    }
                }
            } else if (event.type == 2) {
                if (motionModel.tooSlowAudio != null) {
                    if (motionModel.tooSlowAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), motionModel.tooSlowAudio.ossFileId);
                    } else {
                        int audioId = CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooSlowAudio.audioFileName);
                        MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), audioId);
                    }
                }
            }
            // The count and timestamp advance even when type is neither 1 nor 2, or when the
            // chosen audio is null, so such events still use up the notice budget.
            mMotionNoticeTriggerRulesCount++;
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
        }
    }

    /**
     * Keeps only the low 24 bits, discarding alpha. For example, 0xdeff24 splits into red 222,
     * green 255 and blue 36, and Color.rgb returns that colour fully opaque.
     */
    private int getRGB(int rgb) {
        int red = (rgb & 0xff0000) >> 16;
        int green = (rgb & 0x00ff00) >> 8;
        int blue = (rgb & 0x0000ff);
        return Color.rgb(red, green, blue);
    }
}
