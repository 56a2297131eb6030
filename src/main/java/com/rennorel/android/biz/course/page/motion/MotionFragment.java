/*
 * Runs one exercise motion of a course on screen: it loops the motion's demo video in a small
 * corner window, places the progress bar, completed-count badge and calorie panel around the blank
 * margins that CourseService reports, and counts down the motion's duration. Each countdown tick
 * moves the progress bar and writes the seconds left back to the current motion. When the
 * countdown ends, release() stops the countdown and video and finishes the activity, and
 * CourseService then moves to the next motion. EventBus events pause and resume the countdown and
 * video, animate the count, light touched floaters and play rule or tempo audio hints. The two
 * hint handlers share one limit: at most three hints per motion, at least seven seconds apart. An
 * orientation sensor listener is registered in onResume and removed in onPause and onStop; in
 * debug builds it shows the device angle.
 */
package com.rennorel.android.biz.course.page.motion;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.kcal.KcalComponent;
import com.rennorel.android.biz.course.discipline.CourseService;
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
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.CountDownHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.VideoManager;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.otaliastudios.cameraview.CameraLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MotionFragment extends BaseMotionFragment implements SensorEventListener {
    private static final String TAG = "MotionFragment";

    private View parentView;
    private CountDownHelper countDownHelper;
    private ProgressBar progressBar;
    private TextView tvCompleted;
    private VideoManager videoManager;
    private TextureView vvMotion;
    private View vCompleted;
    private SkeletonView skeletonView;
    private TextView tvAngle;
    private SensorManager manager;
    private Sensor sensor;
    private RuleCheckView ruleCheckView;
    /**
     * Audio hints already played for this motion. Both hint handlers share it and stop playing at
     * 3; release() resets it to 0.
     */
    private int mMotionNoticeTriggerRulesCount = 0;
    /**
     * Wall-clock time in ms of the last hint. Its start value of 0 makes the first seven-second
     * gap check pass, because currentTimeMillis() minus 0 is far above 7000.
     */
    private long mMotionLastNoticeTriggerRulesMS = 0;
    /**
     * Set by MotionPauseEvent and cleared by MotionResumeEvent, so that onResume does not restart
     * a countdown the course deliberately paused.
     */
    private boolean motionPausedByEvent = false;
    /**
     * Position ranges of the motion's floaters, built in showContent and handed to floaterView
     * after the delay.
     */
    private List<RangeModel> rangeList;
    private RelativeLayout rvKcal;
    private FrameLayout flVideoContainer;

    /**
     * The arguments bundle is empty; this fragment reads its motion from CourseService, not from
     * arguments.
     */
    public static MotionFragment newInstance() {
        MotionFragment motionFragment = new MotionFragment();
        Bundle bundle = new Bundle();
        motionFragment.setArguments(bundle);
        return motionFragment;
    }

    @Override
    public int getRootLayout() {
        // onCreateView below inflates fragment_motion itself and does not call the superclass
        // version.
        return 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics event sent once for each creation of the fragment, not on each view
        // re-creation.
        GIOManager.track("client_maincourse_motion_sw");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_motion, container, false);
        vvMotion = parentView.findViewById(R.id.vv_motion);
        progressBar = parentView.findViewById(R.id.pb_motion);
        tvCompleted = parentView.findViewById(R.id.tv_motion_completed);
        // floaterView is an inherited field; it is assigned here so that showContent and the
        // floater-touch handler can reach it.
        floaterView = parentView.findViewById(R.id.v_floater);
        vCompleted = parentView.findViewById(R.id.ll_motion_completed);
        skeletonView = parentView.findViewById(R.id.skeletonView);
        tvAngle = parentView.findViewById(R.id.tv_motion_angle);
        rvKcal = parentView.findViewById(R.id.v_kcal_container);
        flVideoContainer = parentView.findViewById(R.id.v_motion_video_container);

        // The angle text and rule-check view are only set up in debug mode; otherwise
        // ruleCheckView stays null, which onDestroy checks for.
        if (DebugToolsManager.isOpenDebug(getContext())) {
            tvAngle.setVisibility(View.VISIBLE);
            ruleCheckView = parentView.findViewById(R.id.ruleCheckView);
            ruleCheckView.onCreate();
        }

        CameraLogger.setLogLevel(0);

        String fontPath = "DIN_Alternate_Bold.ttf";
        // The font is loaded from assets each time the view is created and is applied only to the
        // count text.
        Typeface typeFace =Typeface.createFromAsset(getContext().getAssets(),fontPath);
        tvCompleted.setTypeface(typeFace);

        // The sensor manager and orientation sensor are looked up once per fragment instance and
        // kept across view re-creation; onResume registers with them.
        if (manager == null) {
            manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensor == null) {
                sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
        }
        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewHelper.resize2BestViewIn916(skeletonView);

        //卡路里
        new KcalComponent().add(getChildFragmentManager(), R.id.v_kcal_container);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The motion must be read before showContent, which returns early when it is missing.
        motionModel = CourseService.getInstance().currentMotion();

        showContent();
    }

    public void showContent() {
        // With no motion nothing is started: no video, no layout changes, no countdown, so the
        // activity is never finished by this fragment.
        if (ObjectHelper.isIllegal(motionModel)) {
            return;
        }

        // Null floater entries are skipped, so rangeList may be shorter than floaterList.
        if (!ObjectHelper.isIllegal(motionModel.floaterList)) {
            rangeList = new ArrayList<>();
            for (MotionModel.FloaterModel floaterModel : motionModel.floaterList) {
                if (ObjectHelper.isIllegal(floaterModel)) {
                    continue;
                }
                rangeList.add(floaterModel.positionRange);
            }
            // The 500 ms delay gives layout time to run, so floaterView.getWidth() returns a
            // measured width rather than 0. The activity check covers a fragment detached before
            // the delay ends.
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            floaterView.setList(rangeList, floaterView.getWidth());
                        }
                    });
                }
            }, 500);
        }

        if (motionModel != null && motionModel.video != null) {
            // The video loops until release() stops it when the countdown finishes.
            videoManager = new VideoManager.Builder(getActivity())
                    .setTextureView(vvMotion)
                    .setUri(CommonFactory.getUriFromVideoModel(motionModel.video))
                    .setLoop(true)
                    .create();
            videoManager.startWithTextureView();
        }
        android.widget.RelativeLayout.LayoutParams params;
        // In landscape the blank is the side margin. For a blank of 100 px, the progress bar gets
        // 100 px margins on the left and right, and the badge's left margin is dp2px(10) + 100.
        if (!CourseService.getInstance().isCurrentMotionPortrait()) {
            int landscapeBlank = CourseService.getInstance().getLandscapeBlank();
            LogHelper.i(TAG, "width:" + landscapeBlank);
            //进度条
            params = new  android.widget.RelativeLayout.LayoutParams(-1,  DisplayUtils.dp2px(getActivity(), 10));
            params.setMargins(landscapeBlank, 0, landscapeBlank, 0);
            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBar.setLayoutParams(params);

            //完成动作数量
            params = new  android.widget.RelativeLayout.LayoutParams( DisplayUtils.dp2px(getActivity(), 80),  DisplayUtils.dp2px(getActivity(), 80));
            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins( DisplayUtils.dp2px(getActivity(), 10) + landscapeBlank,  DisplayUtils.dp2px(getActivity(), 10), 0, 0);
            vCompleted.setLayoutParams(params);

            //卡路里
            params = new  android.widget.RelativeLayout.LayoutParams( DisplayUtils.dp2px(getActivity(), 75),  DisplayUtils.dp2px(getActivity(), 120));

            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The negative bottom margin pushes the calorie panel 15 dp below the parent's bottom
            // edge. This is the same in both orientations.
            params.setMargins( 0,  0, 0, DisplayUtils.dp2px(getActivity(),  -15));
            rvKcal.setLayoutParams(params);

        } else {
            // In portrait the blank is vertical: it lifts the progress bar off the bottom and is
            // added to the badge's top margin.
            int blank = CourseService.getInstance().getPortraitBlank();
            LogHelper.i(TAG, "blank:" + blank);
            //进度条
            params = new  android.widget.RelativeLayout.LayoutParams(-1,  DisplayUtils.dp2px(getActivity(), 10));
            params.setMargins(0, 0, 0, blank);
            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
            progressBar.setLayoutParams(params);

            //完成动作数量
            params = new  android.widget.RelativeLayout.LayoutParams( DisplayUtils.dp2px(getActivity(), 80),  DisplayUtils.dp2px(getActivity(), 80));
            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_TOP);
            params.setMargins( DisplayUtils.dp2px(getActivity(), 10),  DisplayUtils.dp2px(getActivity(), 10) + blank, 0, 0);
            vCompleted.setLayoutParams(params);

            //卡路里
            params = new  android.widget.RelativeLayout.LayoutParams( DisplayUtils.dp2px(getActivity(), 75),  DisplayUtils.dp2px(getActivity(), 120));

            params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins( 0,  0, 0, DisplayUtils.dp2px(getActivity(),  -15));
            rvKcal.setLayoutParams(params);
        }

        // Stays 0 in portrait, where resizeTexture ignores the blank.
        int landscapeWidth = 0;
        if(!CourseService.getInstance().isCurrentMotionPortrait()){
            // 竖屏视频，横屏播放，只需要设置一个空白宽度
            landscapeWidth =  CourseService.getInstance().getLandscapeBlank();
        }
        resizeTexture(CourseService.getInstance().isCurrentMotionPortrait(),vvMotion, flVideoContainer, landscapeWidth);

        // Seconds are converted to ms, e.g. a motionCountdown of 30.5 gives 30500. The same value
        // is the progress maximum and the countdown length, so a full bar means time is up.
        final long max = (long) (motionModel.motionCountdown * 1000);
        progressBar.setMax((int) max);
        countDownHelper = new CountDownHelper();
        countDownHelper.start(max, 1, new CountDownHelper.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Progress is elapsed ms. countdownLeft keeps whole seconds left, e.g. 12750 ms
                // left stores 12.
                progressBar.setProgress((int) (max - millisUntilFinished));
                if (CourseService.getInstance().currentMotion() != null) {
                    CourseService.getInstance().currentMotion().countdownLeft = millisUntilFinished / 1000;
                }
            }

            @Override
            public void onFinish() {
                LogHelper.i(TAG, "countDownHelper onFinish");
                LogHelper.i("main process: MotionActivity countDownHelper onFinish");
                // release() stops the countdown and video and finishes the activity before
                // countdownLeft is zeroed and the next motion is entered.
                release();
                if (CourseService.getInstance().currentMotion() != null) {
                    CourseService.getInstance().currentMotion().countdownLeft = 0;
                }
                CourseService.getInstance().enterNextMotion();
            }
        });
    }

    /**
     * Subscribed so the event is received, but it triggers nothing here.
     */
    @Subscribe
    public void onEvent(EventBusEvents.ContinueEvent event) {

    }

    @Subscribe
    public void onEvent(EventBusEvents.MotionPauseEvent event) {
        // The flag is set before pausing, so a later onResume leaves the countdown paused.
        motionPausedByEvent = true;
        if (countDownHelper != null) {
            countDownHelper.pause();
        }
        if (videoManager != null) {
            videoManager.pause();
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.MotionResumeEvent event) {
        motionPausedByEvent = false;
        if (countDownHelper != null) {
            countDownHelper.resume();
        }
        if (videoManager != null) {
            videoManager.resume();
        }
    }

    /**
     * Nulls countDownHelper, so later pause and resume events and onResume skip it. It also resets
     * the hint limit for the next motion and finishes the host activity.
     */
    @Override
    public void release() {
        if (countDownHelper != null) {
            countDownHelper.stop();
            countDownHelper = null;
        }
        mMotionNoticeTriggerRulesCount = 0;
        mMotionLastNoticeTriggerRulesMS = 0;
        if (videoManager != null) {
            videoManager.stop();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed whenever the fragment leaves the foreground; onResume registers
        // it again.
        manager.unregisterListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming the countdown here restarts it whenever the fragment comes back to the
        // foreground, unless it is still paused by MotionPauseEvent.
        if (countDownHelper != null && !motionPausedByEvent) {
            countDownHelper.resume();
        }
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // ruleCheckView exists only when debug mode set it up in onCreateView.
        if (ruleCheckView != null) {
            ruleCheckView.onDestroy();
        }
    }

    //数字滚动动画
    public void countAnimation(final TextView textView) {
        // The color fades from 0xdeff24 to 0xffffff over 500 ms. The ints carry no alpha byte, so
        // getRGB rebuilds an opaque color from each animated value.
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator colorAnimator = ValueAnimator.ofInt(0xdeff24,
                0xffffff);

        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setTextColor(getRGB((int) animation.getAnimatedValue()));
            }
        });
        colorAnimator.setDuration(500).start();


        // Both axes shrink from 1.2 to 1 over 500 ms, running alongside the color fade, which
        // gives a short pop on each new count.
        ObjectAnimator scaleXOne = ObjectAnimator.ofFloat(tvCompleted, "scaleX", 1.2f, 1f);
        ObjectAnimator scaleXTwo = ObjectAnimator.ofFloat(tvCompleted, "scaleY", 1.2f, 1f);
        animatorSet
                .playTogether(scaleXOne, scaleXTwo);
        animatorSet.setDuration(500).start();
    }

@Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.FloaterTouchCountChangedEvent event) {

        LogHelper.i(TAG, "FloaterTouchCountChangedEvent roundTimes == " + event.roundTimes);
        // setTextSize(float) is in sp. The count is enlarged to 60 each time before the animation
        // runs.
        tvCompleted.setTextSize(60);
        tvCompleted.setText(String.valueOf(event.roundTimes));
        countAnimation(tvCompleted);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.HoldingTimeChangedEvent event) {
        LogHelper.i(TAG, "HoldingTimeChangedEvent holdingTime == " + event.holdingTime);
        tvCompleted.setTextSize(60);
        tvCompleted.setText(String.valueOf(event.holdingTime));
        countAnimation(tvCompleted);
        // Unlike the floater count, each holding-time change also plays the dashboard sound,
        // forced even if another sound is playing.
        SoundEffectPlayer.getInstance().forceStartByRaw(getActivity(), R.raw.ysca_audio_dashboard);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.FloaterTouchedEvent event) {
        LogHelper.i(TAG, "FloaterTouchedEvent");
        FloaterEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_ding);
        // The rangeId matches one of the ranges passed to floaterView.setList in showContent.
        floaterView.touchFloater(event.model.positionRange.rangeId);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.TriggerRuleOccuredEvent event) {
        LogHelper.i(TAG, "TriggerRuleOccuredEvent");
        MotionModel.PoseRuleModel ruleModel = event.ruleModel;
        if (ruleModel == null) {
            return;
        }
        // Hints are played only while fewer than 3 have played and at least 7000 ms have passed
        // since the last one. With a hint at t=0 s, a rule at t=5 s is dropped and one at t=8 s
        // plays. After the third hint everything is dropped until release().
        if (mMotionNoticeTriggerRulesCount < 3 && System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7 * 1000) {
            // The fault sound plays even when the rule has no spoken audio.
            RuleEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_fault);
            if (ruleModel.ruleAudio != null) {
                // audioType 3 plays a downloaded file by its id; any other type looks up a raw
                // resource by file name.
                if (ruleModel.ruleAudio.audioType == 3) {
                    MediaPlayerHelper.getInstance()
                            .startByFile(BizApplication.getInstance(), ruleModel.ruleAudio.ossFileId);
                } else {
                    MediaPlayerHelper.getInstance()
                            .startByRaw(BizApplication.getInstance(),
                                    CommonFactory.getRawId(BizApplication.getInstance(), ruleModel.ruleAudio.audioFileName));
                }
            }
            // Timestamp and count are updated only when a hint actually passed the gate.
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
            mMotionNoticeTriggerRulesCount++;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.NoticeTooFastOrTooSlowEvent event) {
        // The local model comes from the event and hides the motionModel field inside this
        // handler.
        MotionModel motionModel = event.motionModel;
        if (motionModel == null) {
            return;
        }
        if (mMotionNoticeTriggerRulesCount < 3 &&
                System.currentTimeMillis() - mMotionLastNoticeTriggerRulesMS >= 7 * 1000) {
            // 1: too fast, 2: too slow
            if (event.type == 1) {
                if (motionModel.tooFastAudio != null) {
                    if (motionModel.tooFastAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance()
                                .startByFile(BizApplication.getInstance(), motionModel.tooFastAudio.ossFileId);
                    } else {
                        MediaPlayerHelper.getInstance()
                                .startByRaw(BizApplication.getInstance(),
                                        CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooFastAudio.audioFileName));
                    }
                }
            } else if (event.type == 2) {
                if (motionModel.tooSlowAudio != null) {
                    if (motionModel.tooSlowAudio.audioType == 3) {
                        MediaPlayerHelper.getInstance()
                                .startByFile(BizApplication.getInstance(), motionModel.tooSlowAudio.ossFileId);
                    } else {
                        MediaPlayerHelper.getInstance()
                                .startByRaw(BizApplication.getInstance(),
                                        CommonFactory.getRawId(BizApplication.getInstance(), motionModel.tooSlowAudio.audioFileName));
                    }
                }
            }
            mMotionNoticeTriggerRulesCount++;
            mMotionLastNoticeTriggerRulesMS = System.currentTimeMillis();
        }
    }

    /**
     * Keeps only the low 24 bits and returns an opaque color, e.g. 0xffffff gives Color.rgb(255,
     * 255, 255), solid white.
     */
    private int getRGB(int value) {
        int rValue = (value & 0xff0000) >> 16;
        int gValue = (value & 0x00ff00) >> 8;
        int bValue = (value & 0x0000ff);
        return Color.rgb(rValue,gValue,bValue);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only debug builds show the angle. Orientation-sensor values[1] is pitch and values[2] is
        // roll. Screen orientation 0 shows roll, any other value shows pitch.
        if (AppManager.isDebug()) {
            float[] values = event.values;
            LogHelper.i("MotionFragment", "" + values[1]);
            if (tvAngle == null) {
                return;
            }
            if (CourseService.getInstance().getScreenOrientation() == 0) {
                tvAngle.setText("当前手机摆放的方向传感器角度是： " + (int) values[2]);
            } else {
                tvAngle.setText("当前手机摆放的方向传感器角度是： " + (int) values[1]);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }


    /**
     * The container is fixed at 90x160 dp in portrait or 160x90 dp in landscape and pinned
     * top-end. The video's real size is read from the downloaded file, whose name comes from the
     * video URL; it returns early when the URL yields no file info.
     */
    private void resizeTexture(boolean isPortrait, TextureView textureView, FrameLayout container, int blank) {
        if (motionModel == null || motionModel.video == null) {
            return;
        }
        CloudBasisModel cloudBasisModel = AnalyzeUtils.analyzeUrl(motionModel.video.url);
        if (cloudBasisModel == null) {
            return;
        }
        String filename = cloudBasisModel.filename;
        String filepath = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + filename;

        int itemWidth = DisplayUtils.dp2px(BizApplication.getInstance(), isPortrait? 90:160);
        int itemHeight = DisplayUtils.dp2px(BizApplication.getInstance(), isPortrait? 160:90);

        int width = itemWidth;
        int height = itemHeight;

        int[] sizes = ViewHelper.getVideoSize(filepath);
        boolean needAdjustVideoSizePortrait = false;
        // When sizes[0] exceeds sizes[1] on a portrait page, the texture keeps the container
        // height and is widened to 16:9. At a density of 2, the height is 320 px and the width
        // round(320*16/9f) = 569, against a container 180 px wide.
        if(isPortrait && sizes[0] > sizes[1]){
            // 竖屏界面横屏视频，视频要16：9的横放
            width = Math.round(height*16/9f);
            needAdjustVideoSizePortrait = true;
        }

        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)container.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;
        params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_END);
        params.addRule( android.widget.RelativeLayout.ALIGN_PARENT_TOP);
        // Only in landscape does the blank become a right margin, keeping the video clear of the
        // side blank.
        if (!isPortrait) {
            params.setMargins(0,0, blank,0);
        }
        container.setLayoutParams(params);

        FrameLayout.LayoutParams textureLp = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        textureLp.width = width;
        textureLp.height = height;
        if(needAdjustVideoSizePortrait){
            textureLp.gravity = 8;
        }
        textureView.setLayoutParams(textureLp);
        if(needAdjustVideoSizePortrait){
            // The texture shifts left by half its overflow, e.g. -(569-180)/2f = -194.5 px, so the
            // wider video is centered in the container.
            textureView.setTranslationX(-(width-itemWidth)/2f);
        }
    }
}
