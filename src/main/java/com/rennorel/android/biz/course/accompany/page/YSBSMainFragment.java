/*
 * Runs an accompanied-workout screen: it plays the current course video muted and turns calorie
 * updates, motion events and skeleton data into on-screen feedback. Calorie data arrives through a
 * KcalCalculateManager listener and is re-posted to the UI thread. From there it drives the flip
 * counter, the score text, the five-star progress bar and the level wave/Lottie animations. A
 * main-looper Handler runs two self-rescheduling loops: a one-second motion countdown and a 200 ms
 * voice-wave sampler. EventBus registration in onCreate is paired with teardown in onDestroy,
 * which also clears the loops, the shimmer executor, the video and the calorie listener. onCreate
 * must run before onCreateView, because views are looked up before calorie init touches them.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.constant.AccompanyEvents;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.FlipNumberView;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.RoundRectBreatheView;
import com.rennorel.android.biz.course.view.SimpleProgressBar;
import com.rennorel.android.biz.course.view.SkeletonViewV2;
import com.rennorel.android.biz.course.view.YSBSCourseContainerView;
import com.rennorel.android.biz.course.view.multiwave.MultiWaveHeader;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RuleEffectPlayer;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.MediaProgressListener;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.VideoViewManager;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.core.view.FullScreenVideoView;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.xfans.lib.voicewaveview.VoiceWaveView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Must be hosted by a YSBSCourseActivity, since initData casts getActivity() to it without a
 * check.
 */
public class YSBSMainFragment extends Fragment {
    private static final String TAG = "YSBSMainFragment";
    /**
     * The five stage thresholds are fractions of the star score. They are public and mutable, and
     * showStarByPercent reads them on every call, so the default bands 0.1/0.3/0.5/0.7/0.9 can be
     * replaced at runtime.
     */
    private static final float DEF_STAGE_ONE = 0.1f;
    private static final float DEF_STAGE_TWO = 0.3f;
    private static final float DEF_STAGE_THREE = 0.5f;
    private static final float DEF_STAGE_FOUR = 0.7f;
    private static final float DEF_STAGE_FIVE = 0.9f;
    //消耗卡路里快
    private static final float CONSUME_FAST = 1 / 3f;
    //消耗卡路里慢
    private static final float CONSUME_SLOW = 1 / 6f;
    /**
     * The voice-wave loop reschedules itself after DEF_REFRESH_INTERVAL * 100 ms, which gives a
     * 200 ms sampling period.
     */
    private static final int DEF_REFRESH_INTERVAL = 2;

    public YSBSCourseContainerView coureseEffectView;
    public LinearLayout llKcalValue;
    private View rootView;
    private FullScreenVideoView videoView;
    private RoundRectBreatheView rrbvKcalStatus;
    private FlipNumberView fnvKcalValue;
    /**
     * Set false when a motion guide starts and true on a locate-success event; showKcalStatus does
     * nothing while it is false.
     */
    private boolean canShowKcalStatusAnim = false;
    public FrameLayout flVideoviewContainer;

    public MultiWaveHeader mwhKcalStatus;
    public LottieAnimationView lavStageComplete;
    public SkeletonViewV2 skeletonView;

    public TextView tvKcalMagicScore;
    public BizMediaPlayer levelMediaPlayer;
    public BizMediaPlayer starMediaPlayer;

    private VoiceWaveView vwvKcalStatus;
    /**
     * Rate-limit state shared by the rule and too-fast/too-slow handlers: at most three notices
     * per motion, at least 7 s apart. Both fields are reset on each MotionDidLoad.
     */
    private int mMotionNoticeTriggerRulesCount = 0;
    private long mMotionLastNoticeTriggerRulesMS = 0;
    /**
     * The last level whose sound and animation were played. It starts at 1, so an onLevel call
     * reporting level 1 only updates the wave header.
     */
    public int mCurLevel = 1;
    private TextView tvMotionName;
    private TextView tvMotionDuration;
    /**
     * Countdown state for the current motion: total seconds and seconds already ticked, read by
     * the MSG_START_TIMER branch of the handler.
     */
    private int curMotionWholeTimeSecond = 0;
    private int curMotionConsumedTimeSecond;
    private View vKcal;
    private View vScoreProgress;
    private View vStars;
    /**
     * Each star uses its view tag as a lit flag: a null tag means its animation has not yet been
     * played, and setTag(true) makes later calls skip it.
     */
    private LottieAnimationView star1,star2,star3,star4,star5;

    private final static int MSG_START_TIMER = 1001;
    private static final int MSG_KCAL_INTEERVAL = 1002;
    /**
     * Minimum gap between two progress log lines from the video callback, in milliseconds.
     */
    private static final long LOG_INTERVAL = 3000;
    private VideoViewManager videoViewManager;
    private long lastLogTimestamp;
    private ImageView ivLight;
    private Random random;
    /**
     * Total kcal is multiplied by this factor and rounded to give the score text; for example, 2.0
     * kcal gives round(123.22438) = 123.
     */
    private static final double MAGIC_NUMBER = 61.61219;

    /**
     * Baseline total for the wave loop; each tick measures the gain since this value and then
     * overwrites it.
     */
    private double mTotalKcalReal;
    /**
     * The integer currently shown on the flip counter. It only ever rises, so the counter never
     * animates downwards.
     */
    private int mTotalKcalShow;
    private YSBSCourseActivity ysbsCourseActivity;

    public float stageOne = DEF_STAGE_ONE;
    public float stageTwo = DEF_STAGE_TWO;
    public float stageThree = DEF_STAGE_THREE;
    public float stageFour = DEF_STAGE_FOUR;
    public float stageFive = DEF_STAGE_FIVE;
    /**
     * Guards initKcalAndShow, which is called from both onCreateView and onViewCreated, so the
     * listener is registered and the wave loop started only once. It stays false if no course was
     * available, which allows the later call to retry.
     */
    public boolean isKcalInitSuccess = false;
    /**
     * Single-thread scheduler for the progress shimmer; it is shut down in onDestroy so no further
     * posts reach the views.
     */
    private ScheduledExecutorService progressLightImageExecutorService = Executors.newScheduledThreadPool(1);


    /**
     * Takes no arguments; all data comes from the course service singleton and the host activity.
     */
    public static YSBSMainFragment newInstance() {
        YSBSMainFragment instance = new YSBSMainFragment();
        return instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * Runs from onCreate, where the fragment is already attached, so getActivity() is set.
     * Registering with EventBus here pairs with the unregister in onDestroy.
     */
    public void initData() {
        ysbsCourseActivity = (YSBSCourseActivity) getActivity();
        ysbsCourseActivity.hideStatusBarMode();
        EventBusManager.register(this);
        levelMediaPlayer = new BizMediaPlayer();
        starMediaPlayer = new BizMediaPlayer();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        commonInit(rootView);
        // First attempt at calorie init. It needs fnvKcalValue, so it must follow commonInit.
        initKcalAndShow(onKcalCalculateListener);
        return rootView;
    }

    /**
     * initView must run first, because the wave, Lottie and shimmer setup use the views it finds.
     */
    public void commonInit(View rootView) {
        initView(rootView);
        initMultiWaveView();
        initLottieView();
        showIntervalLight();
        random = new Random();
    }

    private void initView(View rootView) {
        rrbvKcalStatus = rootView.findViewById(R.id.rbv_motion_kcal_status);
        fnvKcalValue = rootView.findViewById(R.id.fnv_motion_kcal_value);
        coureseEffectView = rootView.findViewById(R.id.view_course_effect_container);
        flVideoviewContainer = rootView.findViewById(R.id.fl_videoview_container);
        videoView = rootView.findViewById(R.id.fullScreenVideoView);
        mwhKcalStatus = rootView.findViewById(R.id.mwh_motion_kcal_status);
        lavStageComplete = rootView.findViewById(R.id.lav_stage_complete);
        vwvKcalStatus = rootView.findViewById(R.id.vwv_kcal_status);
        tvMotionName = rootView.findViewById(R.id.tv_motion_name);
        tvMotionDuration = rootView.findViewById(R.id.tv_motion_duration);
        tvKcalMagicScore = rootView.findViewById(R.id.tv_rating_score);
        skeletonView = rootView.findViewById(R.id.skeletonView);
        llKcalValue = rootView.findViewById(R.id.ll_kcal_value);
        ivLight = rootView.findViewById(R.id.iv_light);

        vKcal = rootView.findViewById(R.id.rl_motion_kcal);
        vScoreProgress = rootView.findViewById(R.id.v_score_progress);
        vStars = rootView.findViewById(R.id.ll_stars);


        // The typeface is loaded from assets on every view creation and applied only to the score
        // text.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        tvKcalMagicScore.setTypeface(typeface);

        ViewHelper.resize2BestLandscapeFullScreen(flVideoviewContainer,videoView);

        star1 = rootView.findViewById(R.id.lottie_star1);
        star2 = rootView.findViewById(R.id.lottie_star2);
        star3 = rootView.findViewById(R.id.lottie_star3);
        star4 = rootView.findViewById(R.id.lottie_star4);
        star5 = rootView.findViewById(R.id.lottie_star5);
        // Parks each star animation on frame 1 so it holds still until showStarByPercent plays it.
        star1.setFrame(1);
        star2.setFrame(1);
        star3.setFrame(1);
        star4.setFrame(1);
        star5.setFrame(1);

    }

    /**
     * After a 2 s delay and then every 4 s, this posts a 500 ms animation that slides ivLight from
     * 10 dp to 160 + 35 − 10 = 185 dp (in pixels) while fading it from 1 to 0. The post to
     * UIHandler is needed because the executor thread may not touch views.
     */
    private void showIntervalLight () {
        final int lightWidth = DisplayUtils.dp2px(getActivity(), 70);
        final int progressWidth = DisplayUtils.dp2px(getActivity(), 160);
        final int offset = DisplayUtils.dp2px(getActivity(), 10);
        progressLightImageExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(ivLight, "translationX", new float[]{offset, progressWidth + lightWidth / 2 - offset});
                        ObjectAnimator animatorOfAlpha = ObjectAnimator.ofFloat(ivLight, "Alpha", new float[]{1.0f, 0.0f});
                        animator.setDuration(500);
                        animatorOfAlpha.setDuration(500);
                        AnimatorSet animatorSet = new AnimatorSet(); // 组合动画
                        animatorSet.playTogether(animator, animatorOfAlpha);
                        animatorSet.start();
                    }
                });
            }
        }, 2000, 4000, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the course target on the calculator, registers the listener and takes the current total
     * as the wave baseline. It then starts the wave loop and shows the floor of the total, so a
     * total of 12.7 displays "12". If there is no current course it returns with the flag still
     * false, so a later call can try again.
     */
    public void initKcalAndShow(KcalCalculateManager.OnKcalCalculateListener onKcalCalculateListener){
        //已经初始化过热量了，不再初始化
        if(isKcalInitSuccess){
            return;
        }
        CourseModel model = YSBSCourseService.getInstance().currentCourse();
        if(model == null){
            isKcalInitSuccess = false;
            return;
        }
        isKcalInitSuccess = true;
        KcalCalculateManager.getInstance().setCurCourseTargetKcal(model.consumedCalories);
        KcalCalculateManager.getInstance().addKcalCalculateListener(onKcalCalculateListener);
        mTotalKcalReal = KcalCalculateManager.getInstance().getTotalKcal();
        // The wave loop is started after mTotalKcalReal is set, so its first tick measures the
        // gain from this baseline rather than from zero.
        startVoiceWaveInterval();
        mTotalKcalShow = (int) Math.floor(mTotalKcalReal);
        fnvKcalValue.setTargetNumber(String.valueOf(mTotalKcalShow),"SELF_INCREASE");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This call is a no-op if onCreateView already initialised; otherwise it retries in case
        // the course has become available.
        initKcalAndShow(onKcalCalculateListener);
        initSimpleProgressBar(view);
        initEffectViewOnClick();
        // The video is started only when isJustDance() returns false.
        if(!YSBSCourseService.getInstance().isJustDance()){
            initVideoManager();
        }
    }

    /**
     * Builds the course progress bar in code and adds it to the layout. Each call adds a new bar,
     * so this is meant to run once per view.
     */
    public void initSimpleProgressBar(View view){
        if(view != null){
            RelativeLayout rl = view.findViewById(R.id.rl);
            SimpleProgressBar progressBar = new SimpleProgressBar(getContext());
            progressBar.setCourseModel(YSBSCourseService.getInstance().currentCourse());
            rl.addView(progressBar);
        }
    }

    /**
     * A tap on the effect container pauses the motion through the course service. Only the exit
     * choice acts here, by showing the exit alert with argument 3; next and continue are only
     * logged.
     */
    public void initEffectViewOnClick(){
        if(coureseEffectView != null){
            coureseEffectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AliLogManager.loge(TAG, "more onClick");
                    YSBSCourseService.getInstance().pauseMotion(getActivity(), new MoreDialog.MoreListener() {
                        @Override
                        public void onNext() {
                            AliLogManager.loge(TAG, "more onNext");
                        }

                        @Override
                        public void onContinue() {
                            AliLogManager.loge(TAG, "more onContinue");
                        }

                        @Override
                        public void onExit() {
                            AliLogManager.loge(TAG, "more onExit");
                            YSBSExitCourseAlert.show((BaseActivity) getActivity(), 3);
                        }
                    });
                }
            });
        }
    }

    /**
     * Idempotent through the null check. videoViewManager is assigned before startWithMute runs,
     * so later calls return early even if that start threw. Any exception, including one from a
     * null current course, is logged and swallowed.
     */
    public void initVideoManager(){
        if(videoViewManager != null){
            return;
        }
        boolean voicePhonePlay = YSBSCourseService.getInstance().getVoicePhonePlay();
        LogHelper.i("isClick","videoViewManager" + voicePhonePlay);
        try {
            videoViewManager = new VideoViewManager();
            videoViewManager.startWithMute(getContext(), videoView, CommonFactory.getUriFromVideoModel(YSBSCourseService.getInstance().currentCourse().courseVideo), new MediaProgressListener() {
                @Override
                public void onProgress(long current, long total) {
                    // Every progress callback is forwarded to the course service; only the log
                    // line is throttled.
                    handleTimeline(current, total);
                    long currentLogTimestamp = System.currentTimeMillis();
                    if (currentLogTimestamp - lastLogTimestamp > LOG_INTERVAL) {
                        AliLogManager.loge(TAG, "startWithMute onProgress current " + current + " total " + total);
                        lastLogTimestamp = currentLogTimestamp;
                    }
                }

                @Override
                public void onCompletion() {
                    AliLogManager.loge(TAG, "startWithMute onCompletion");
                    // When the video completes, the course service is told first and then the
                    // activity is closed.
                    YSBSCourseService.getInstance().videoComplete();
                    getActivity().finish();
                }
            }, voicePhonePlay);
            // When voice does not play on the phone, the video file's PCM data is started on the
            // cast-screen manager instead.
            if (!voicePhonePlay) {
                LeboManager.getInstance().startPCMData(CommonFactory.getPathFromVideoModel(YSBSCourseService.getInstance().currentCourse().courseVideo));
            }
        } catch (Exception e) {
            AliLogManager.loge(TAG, "startWithMute Exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Passes the video position and duration on so the course service can time motions against the
     * video.
     */
    public void handleTimeline(long current, long total) {
        YSBSCourseService.getInstance().videoSeekTiming(current, total);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoViewManager != null) {
            // Keeps the video in step with the fragment lifecycle; resume mirrors this.
            videoViewManager.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoViewManager != null) {
            videoViewManager.resume();
        }
    }

    /**
     * Teardown stops the shimmer and removes every handler message, which ends both
     * self-rescheduling loops so they stop touching views. It then stops the video, removes the
     * calorie listener and unregisters from EventBus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressLightImageExecutorService != null) {
            try {
                progressLightImageExecutorService.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(videoViewManager != null){
            videoViewManager.stop();
        }
        KcalCalculateManager.getInstance().removeKcalCalculateListener(onKcalCalculateListener);
        EventBusManager.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionDidLoad event) {

        if (event == null) return;
        // Resetting the counter gives each new motion its own budget of three notices; a zero
        // timestamp lets the first notice pass the 7 s check at once.
        mMotionNoticeTriggerRulesCount = 0;
        mMotionLastNoticeTriggerRulesMS = 0;
        if (YSBSCourseService.getInstance().is2ndMotion()) {
            // On the second motion the calorie, star and progress panels are revealed by scaling
            // them from 0 to 1 over 800 ms. The status view switches to normal when the calorie
            // scale ends. Posting to vKcal runs this on the UI thread after pending layout.
            vKcal.post(new Runnable() {
                           @Override
                           public void run() {
                               vKcal.setVisibility(View.VISIBLE);
                               vStars.setVisibility(View.VISIBLE);
                               vScoreProgress.setVisibility(View.VISIBLE);

                               doStarScale(vKcal, 0f, 1f, new StarScaleListener() {
                                   @Override
                                   public void onAnimationEnd() {
                                       rrbvKcalStatus.showNormal();
                                   }
                               });
                               doStarScale(vStars, 0f, 1f, null);
                               doStarScale(vScoreProgress, 0f, 1f, null);
                           }
                       }
            );
        }
        if (event.motionModel != null) {
            // The duration is truncated to whole seconds; for example, start 30.0 and finish 75.5
            // give 45.
            int curMotionWholeTimeSecond = (int) (event.motionModel.motionFinishTime - event.motionModel.motionStartTime);
            tvMotionName.setVisibility(View.VISIBLE);
            tvMotionName.setText(event.motionModel.motionName);
            //开始计时
            startCurMotionTimeCount(curMotionWholeTimeSecond);
        }
    }

    /**
     * Scales X and Y together over 800 ms. The optional listener runs from onAnimationEnd, which
     * Android also calls after a cancel.
     */
    public void doStarScale(View targetV, float startScale, float endScale,StarScaleListener starScaleListener){
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(targetV, "scaleX", startScale, endScale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(targetV, "scaleY", startScale, endScale);
        AnimatorSet animatorSet = new AnimatorSet(); //组合动画
        animatorSet.playTogether(scaleX, scaleY); //设置动画
        animatorSet.setDuration(800);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if(starScaleListener != null){
                    starScaleListener.onAnimationEnd();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Lets callers of doStarScale chain work after a scale animation finishes; passing null is
     * allowed.
     */
    public interface StarScaleListener{
        void onAnimationEnd();
    }

    /***
     * 记录每个动作的时间
     * @param curMotionWholeTimeSecond
     */
    private void startCurMotionTimeCount(int curMotionWholeTimeSecond) {
        if (handler != null) {
            this.curMotionWholeTimeSecond = curMotionWholeTimeSecond;
            this.curMotionConsumedTimeSecond = 0;
            tvMotionDuration.setVisibility(View.VISIBLE);
            handler.removeMessages(MSG_START_TIMER);
            Message msg = handler.obtainMessage(MSG_START_TIMER);
            handler.sendMessage(msg);
        }
    }

    /**
     * Removing a pending tick first keeps the wave loop to a single chain.
     */
    private void startVoiceWaveInterval(){
        if (handler != null) {
            handler.removeMessages(MSG_KCAL_INTEERVAL);
            Message msg = handler.obtainMessage(MSG_KCAL_INTEERVAL);
            handler.sendMessage(msg);
        }
    }

    /**
     * Bound to the main looper, so both loops update views on the UI thread. It is created at
     * construction, which makes the null checks that use it always pass.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_TIMER:
                    // The counter is incremented before display, so with a total of 45 the first
                    // tick shows 00:44 at once and the display reaches 00:00 at 45. Tick 46 hides
                    // the name and timer and sends no further message.
                    curMotionConsumedTimeSecond++;
                    if (curMotionConsumedTimeSecond <= curMotionWholeTimeSecond) {
                        int leftTime = curMotionWholeTimeSecond - curMotionConsumedTimeSecond;
                        // leftTime is in seconds; it is turned into milliseconds and formatted as
                        // minutes and seconds.
                        Date date = new Date(leftTime * 1000);
                        SimpleDateFormat format = new SimpleDateFormat("mm:ss",Locale.CHINA);
                        String formatTime = format.format(date);
                        tvMotionDuration.setText(formatTime);
                        Message msgStartTimer = handler.obtainMessage(MSG_START_TIMER);
                        handler.sendMessageDelayed(msgStartTimer, 1000);
                    } else {
                        tvMotionName.setVisibility(View.INVISIBLE);
                        tvMotionDuration.setVisibility(View.INVISIBLE);
                    }
                    break;
                case MSG_KCAL_INTEERVAL:
                    double realCurTotalKcal = KcalCalculateManager.getInstance().getTotalKcal();

                    // The gain since the last 200 ms sample is scaled so that a gain of 0.132 maps
                    // to 100; for example, a gain of 0.066 gives 50.
                    int curWave = (int) Math.round(((realCurTotalKcal - mTotalKcalReal) / 0.132f) * 100);
                    //0-90 过渡 随机跳动
                    if (curWave > 90) curWave = random.nextInt(10) + 1 + 90;
                    if (curWave > 100) curWave = 100;
                    vwvKcalStatus.addBodyDynamic(curWave, 10);
                    // The baseline moves to the latest total, so each tick shows only the most
                    // recent gain.
                    mTotalKcalReal = realCurTotalKcal;
                    Message msgStartTimer = handler.obtainMessage(MSG_KCAL_INTEERVAL);
                    handler.sendMessageDelayed(msgStartTimer, DEF_REFRESH_INTERVAL * 100);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Sets the text and fades the motion name in over one second; hideMotionName fades it back
     * out.
     */
    private void showMotionName(String name) {
        if (tvMotionName != null) {
            tvMotionName.setText(name);
            ObjectAnimator animator = ObjectAnimator.ofFloat(tvMotionName, "alpha", new float[]{0.0f, 1.0f});
            animator.setDuration(1000);
            animator.start();
        }
    }

    private void hideMotionName() {
        if (tvMotionName != null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(tvMotionName, "alpha", new float[]{1.0f, 0.0f});
            animator.setDuration(1000);
            animator.start();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.TriggerRuleOccuredEvent event) {
        LogHelper.i(TAG, "TriggerRuleOccuredEvent");
        MotionModel.PoseRuleModel ruleModel = event.ruleModel;
        if (ruleModel == null) return;
        //避免连续播报多个音频
        if (mMotionNoticeTriggerRulesCount < 3 && System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7 * 1000) {
            // The fault sound plays for every rule that passes the gate, before any rule-specific
            // audio.
            RuleEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_fault);
            if (ruleModel.ruleAudio != null) {
                // Audio type 3 is played from a stored file id; any other type is resolved to a
                // raw resource by its file name.
                if (ruleModel.ruleAudio.audioType == 3) {
                    MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), ruleModel.ruleAudio.ossFileId);
                } else {
                    MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), CommonFactory.getRawId(BizApplication.getInstance(), ruleModel.ruleAudio.audioFileName));
                }
            }
            if (!TextUtils.isEmpty(ruleModel.ruleTTS)) {
                showBubble(ruleModel.ruleTTS);
            }
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
            mMotionNoticeTriggerRulesCount++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.NoticeTooFastOrTooSlowEvent event) {
        MotionModel motionModel = event.motionModel;
        if (motionModel == null) return;
        if (mMotionNoticeTriggerRulesCount < 3 && System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7 * 1000) {
            // Type 1 plays the too-fast audio and message, and type 2 the too-slow ones. Any other
            // type still uses one of the three slots and resets the 7 s window without playing
            // anything.
            if (event.type == 1) {
                if (motionModel.tooFastAudio != null) {
                    if (motionModel.tooFastAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), motionModel.tooFastAudio.ossFileId);
                    } else {
                        MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooFastAudio.audioFileName));
                    }
                }
                //弹幕
                if (!TextUtils.isEmpty(motionModel.tooFastDanmaku)) {
                    showBubble(motionModel.tooFastDanmaku);
                }
            } else if (event.type == 2) {
                if (motionModel.tooSlowAudio != null) {
                    if (motionModel.tooSlowAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance().startByFile(BizApplication.getInstance(), motionModel.tooSlowAudio.ossFileId);
                    } else {
                        MediaPlayerHelper.getInstance().startByRaw(BizApplication.getInstance(), CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooSlowAudio.audioFileName));
                    }
                }
                //弹幕
                if (!TextUtils.isEmpty(motionModel.tooSlowDanmaku)) {
                    showBubble(motionModel.tooSlowDanmaku);
                }
            }
            mMotionNoticeTriggerRulesCount++;
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
        }
    }

    /***
     * 播放气泡动画
     */
    private void showBubble(String content) {
        //普通弹幕动画
        ImageModel imageModel = new ImageModel();
        // The bubble shows the coach image when the login controller has one, and otherwise gets
        // an empty URL.
        if (!TextUtils.isEmpty(LoginController.getCoachImageUrl())) {
            imageModel.url = LoginController.getCoachImageUrl();
        } else {
            imageModel.url = "";
        }
        coureseEffectView.drawBubbleV2(getActivity(), content, imageModel);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionGuideDidStartEvent event) {
        // Stops the status animation during a motion guide and blocks showKcalStatus until the
        // next locate-success event.
        canShowKcalStatusAnim = false;
        rrbvKcalStatus.stopAnim();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionExerciseStateLocateSuccessEvent event) {
        if (!canShowKcalStatusAnim) {
            canShowKcalStatusAnim = true;
        }
    }

    /***
     * 卡路里状态频率显示
     */
    KcalCalculateManager.OnKcalCalculateListener onKcalCalculateListener = new KcalCalculateManager.OnKcalCalculateListener() {
        @Override
        public void onCalculate(double curKcal, double totalKcal) {
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    showKcalStatus(curKcal);
                    showKcalIncrease(totalKcal);
                    showScoreStar(totalKcal);
                    // The score text is the running total times MAGIC_NUMBER, rounded to a long.
                    long scoreMagic = Math.round(totalKcal * MAGIC_NUMBER);
                    tvKcalMagicScore.setText(String.valueOf(scoreMagic));
                }
            });
        }

        @Override
        public void onLevel(final int curLevel, float progressInCurLevel) {
            //主线程 切换进度条容器级别和下标
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Sound and animation fire only when the level changes. Level 3 plays its own
                    // sound, any level above 3 plays the completion sound, and every other level
                    // plays the generic level-up sound.
                    if (mCurLevel != curLevel) {
                        if (curLevel == 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_2_3);
                        } else if (curLevel > 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_complete);
                        } else {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up);
                        }
                        if (lavStageComplete.getVisibility() != View.VISIBLE)
                            lavStageComplete.setVisibility(View.VISIBLE);
                        // From level 4 on, the calorie number is hidden and the max animation
                        // loops; lower levels play the rocket animation once.
                        if (curLevel >= 4) {
                            llKcalValue.setVisibility(View.INVISIBLE);
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_max.json");
                            lavStageComplete.loop(true);
                        } else {
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_rocket.json");
                        }
                        lavStageComplete.playAnimation();
                        mCurLevel = curLevel;
                    }
                    // The wave header is updated on every callback, including those that do not
                    // change the level.
                    mwhKcalStatus.setGradientStatus(curLevel);
                    mwhKcalStatus.setProgress(progressInCurLevel);
                }
            });
        }
    };

    /**
     * The curKcal argument is ignored; the status view is only switched to normal, and only once
     * locate success has enabled it.
     */
    public void showKcalStatus(double curKcal) {
        if (!canShowKcalStatusAnim) return;
        rrbvKcalStatus.showNormal();
    }

    private static final int KCAL_STATUS_INTERVAL = 1 * 1000;
    private long lastKcalStatusTime;

    private static final int KCAL_ANIMATION_NORMAL = 0;
    private static final int KCAL_ANIMATION_FAST = 1;
    private static final int KCAL_ANIMATION_SLOW = 2;
    private int currentKcalAnimationStatus;

    /**
     * Floors the total and updates the counter only when it rises; for example, 12.9 leaves "12"
     * in place, while 13.1 flips it to "13".
     */
    public void showKcalIncrease(double totalKcal) {
        int totalKcalInt = (int) Math.floor(totalKcal);
        if (totalKcalInt > mTotalKcalShow) {
            fnvKcalValue.setTargetNumber(String.valueOf(totalKcalInt),"SELF_INCREASE");
            mTotalKcalShow = totalKcalInt;
        }
    }

    /***
     * 达标值*1.5 后计算命中率
     * @param totalKcal
     */
    private void showScoreStar(double totalKcal){
        // The score is the total as a fraction of 1.5 times the course target; for example, a
        // target of 200 and a total of 90 give 90 / 300 = 0.3. With a target of 0, a positive
        // total gives +Infinity and lands in the fifth-star branch, while a zero total gives NaN,
        // matches no band and sets the bar to 0.
        float score = (float) (totalKcal/(KcalCalculateManager.getInstance().getCurCourseTargetKcal()*1.5));
        showStarByPercent(score,true);
    }

    /**
     * Maps the score to a bar value and lights the star for the band the score is in. Below
     * stageOne the value is doubled; inside each middle band 0.1 is added; from stageFive up it
     * becomes 1. Both sides of a boundary meet: 0.0999 gives about 0.2 and 0.1 gives 0.2. A score
     * of 0.3 becomes 0.4 and plays star 2 once.
     */
    public void showStarByPercent(float value,boolean needClearProgress) {
        if(value < stageOne){
            value = value * 2;
        } else if (value >= stageOne && value < stageTwo) {
            value += 0.1f;
            if(star1.getTag() == null){
                star1.playAnimation();
                star1.setTag(true);
                starMediaPlayer.startByRaw(getContext(),R.raw.ysca_score_star);

            }
        } else if (value >= stageTwo && value < stageThree) {
            value += 0.1f;
            if(star2.getTag() == null){
                star2.playAnimation();
                star2.setTag(true);
                starMediaPlayer.startByRaw(getContext(),R.raw.ysca_score_star);

            }
        } else if (value >= stageThree && value < stageFour) {
            value += 0.1f;
            if(star3.getTag() == null){
                star3.playAnimation();
                star3.setTag(true);
                starMediaPlayer.startByRaw(getContext(),R.raw.ysca_score_star);

            }
        } else if (value >= stageFour && value < stageFive) {
            value += 0.1f;
            if(star4.getTag() == null){
                star4.playAnimation();
                star4.setTag(true);
                starMediaPlayer.startByRaw(getContext(),R.raw.ysca_score_star);

            }
        } else if (value >= stageFive) {
            // Reaching the top band plays the completion sound. After 1.5 s all five stars shrink,
            // switch to the looping completion animation and grow back. The tag stops this
            // sequence from starting again.
            value = 1f;
            if(star5.getTag() == null){
                star5.playAnimation();
                star5.setTag(true);
                starMediaPlayer.startByRaw(getContext(),R.raw.ysca_score_complete);
                star5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStarScale(star1, 1f, 0f,null);
                        doStarScale(star2, 1f, 0f,null);
                        doStarScale(star3, 1f, 0f,null);
                        doStarScale(star4, 1f, 0f,null);
                        doStarScale(star5, 1f, 0f,new StarScaleListener() {
                            @Override
                            public void onAnimationEnd() {
                                star1.setAnimation("lottie/json/lottie_ysbs_star_complete.json");
                                star2.setAnimation("lottie/json/lottie_ysbs_star_complete.json");
                                star3.setAnimation("lottie/json/lottie_ysbs_star_complete.json");
                                star4.setAnimation("lottie/json/lottie_ysbs_star_complete.json");
                                star5.setAnimation("lottie/json/lottie_ysbs_star_complete.json");
                                star1.setImageAssetsFolder("lottie/images");
                                star2.setImageAssetsFolder("lottie/images");
                                star3.setImageAssetsFolder("lottie/images");
                                star4.setImageAssetsFolder("lottie/images");
                                star5.setImageAssetsFolder("lottie/images");
                                star1.setRepeatCount(LottieDrawable.INFINITE);
                                star2.setRepeatCount(LottieDrawable.INFINITE);
                                star3.setRepeatCount(LottieDrawable.INFINITE);
                                star4.setRepeatCount(LottieDrawable.INFINITE);
                                star5.setRepeatCount(LottieDrawable.INFINITE);
                                star1.playAnimation();
                                star2.playAnimation();
                                star3.playAnimation();
                                star4.playAnimation();
                                star5.playAnimation();
                                doStarScale(star1,0f,1f,null);
                                doStarScale(star2,0f,1f,null);
                                doStarScale(star3,0f,1f,null);
                                doStarScale(star4,0f,1f,null);
                                doStarScale(star5,0f,1f, null);
                            }
                        });
                    }
                },1500);
            }
        }


        // The bar is looked up from rootView on every call. Its progress is the adjusted value
        // times 100, truncated; for example, 0.4 gives 40.
        if(needClearProgress){
            ProgressBar kcalPb = rootView.findViewById(R.id.kcal_score_pb);
            kcalPb.setProgress((int) (value*100));
            kcalPb.setMax(100);
        }
    }

    private void initMultiWaveView() {
        // The wave configuration string is passed through unchanged. The header then starts at
        // gradient level 1 with empty progress, which matches mCurLevel's starting value.
        String waves = "0,0,1,1,25\n90,0,1,1,25";
        mwhKcalStatus.setWaves(waves);
        mwhKcalStatus.setGradientStatus(1);
        mwhKcalStatus.setProgress(0f);
    }

    private void initLottieView() {
        // Calorie number and level animation take turns. When an animation starts, the number is
        // hidden; when it ends, the number returns below level 4, and at level 4 or above the wave
        // header is hidden instead. A cancel only hides the animation view.
        lavStageComplete.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (lavStageComplete.getVisibility() != View.VISIBLE)
                    lavStageComplete.setVisibility(View.VISIBLE);
                if (llKcalValue.getVisibility() == View.VISIBLE) {
                    llKcalValue.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogHelper.i(TAG, "onAnimationEnd mCurLevel " + mCurLevel);
                if (mCurLevel < 4) {
                    if (llKcalValue.getVisibility() != View.VISIBLE) {
                        llKcalValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mwhKcalStatus.getVisibility() == View.VISIBLE)
                        mwhKcalStatus.setVisibility(View.INVISIBLE);
                }
                if (lavStageComplete.getVisibility() == View.VISIBLE)
                    lavStageComplete.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (lavStageComplete.getVisibility() == View.VISIBLE) lavStageComplete.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        // Each skeleton model is passed to the skeleton view as it arrives; events with a null
        // model are ignored.
        if (event.model == null) return;
        if (skeletonView != null) {
            skeletonView.update(event.model);
        }
    }


    /**
     * Layout used by onCreateView. It is public and non-final, so a subclass can supply a
     * different layout with the same view ids.
     */
    public int getLayoutId() {
        return R.layout.fragment_accompany_main;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionDuration event) {
        if (event == null) return;
    }
}
