/*
 * Runs a dance course page. It shows a loading or retry state until the course media has
 * downloaded, then plays the course video through GSYManager. Forward-only playback positions go
 * to the inherited timeline handling and to the dance icon fragment. Score events fill a progress
 * bar and the star display, and calorie callbacks drive level sounds and animations. The download
 * status can come from the service at view creation, from a sticky DownLoadEvent, or from
 * downloadListenerNew after a refresh, and each of these calls initVideoManager once it reaches
 * status 2. In skip-put mode the first playing callback pauses the video, runs a ready-text
 * animation and then a countdown, and only then resumes playback.
 */
package com.rennorel.android.biz.course.accompany.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.component.justdance.JustDanceIconComponent;
import com.rennorel.android.biz.course.component.justdance.JustDanceIconFragment;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.view.LoadingVideoView;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.SimpleCountDownV2;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.thirdparty.gsy.BizGSYVideoPlayer;
import com.rennorel.android.thirdparty.gsy.GSYManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Relies on views and fields inherited from YSBSMainFragment, such as skeletonView,
 * tvKcalMagicScore, lavStageComplete and the stage thresholds.
 */
public class YSJDMainFragment extends YSBSMainFragment {

    static final String TAG = "YSJDMainFragment";

    /**
     * Stage thresholds are fractions from 0.1 to 0.8, copied into the inherited stageOne to
     * stageFive fields in onCreateView.
     */
    private static final float DEF_STAGE_TWO = 0.2f;
    /**
     * The progress bar counts as full at 85% of full marks. For example, 10 groove entries give
     * 1000 full marks and a 850-point full bar.
     */
    private static final float DEF_FULL_PROGRESS_PERCENT = 0.85f;
    private static final float DEF_STAGE_THREE = 0.4f;
    private static final float DEF_STAGE_FOUR = 0.6f;
    private static final float DEF_STAGE_ONE = 0.1f;
    private static final float DEF_STAGE_FIVE = 0.8f;

    /**
     * Replaced by 100 points per danceGroove entry in onViewCreated, and keeps 100 when the course
     * or its groove list is null.
     */
    private float fullMarksScore = 100;
    /**
     * Sum of every YSJDScoreEvent score received, kept as a float and rounded only for display.
     */
    private float curScore = 0;

    private BizGSYVideoPlayer bizGSYVideoPlayer;

    // iconFragment组件
    private JustDanceIconComponent justDanceIconComponent;
    private ProgressBar progressBar;
    /**
     * Stays 0 when the current course or its groove list is null, because it is only set next to
     * fullMarksScore.
     */
    private float fullProgressScore;


    /**
     * Cleared in onViewCreated when the download had not finished at view creation.
     */
    private boolean mCanStartScreenRecord = true;

    private GSYManager gsyManager; // gsy manager

    /**
     * Last playback position passed on to handleTimeline, used to drop repeated or backward
     * positions.
     */
    private long lastCurrentPos = 0;
    /**
     * Set once in onComplete, and stops any further progress handling.
     */
    private boolean isVideoCompleted = false;

    private ImageView bgLoading;
    private LoadingVideoView loadingView;
    View rootView;
    /**
     * Stays true until the skip-put countdown finishes, so onPlaying pauses the video for the
     * countdown only before then. onDestroy sets it back to true.
     */
    private boolean isStopPlay = true;
    /**
     * Makes the saved mirror setting apply only on the first onPlaying callback.
     */
    private boolean hasMirrorWhenInit = false;

    private ImageView ivCoverImage; // 封面图
    private View vCountDown;
    private boolean isAnimRunning = false; // 动画是否在进行
    /**
     * Kept so the more dialog can pause and resume the ready-text animation.
     */
    private AnimatorSet allAnim;
    private SimpleCountDownV2 simpleCountDownV2;


    /**
     * Status codes follow setLoadingStatus: 0 not downloaded, 1 downloading, 2 done, 3 failed.
     */
    int mDownloadStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AliLogManager.loge(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment returns the view itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        commonInit(rootView);
        // The same listener is passed again in onViewCreated, and onDestroy removes it from
        // KcalCalculateManager.
        initKcalAndShow(onKcalCalculateListener);


        bizGSYVideoPlayer = rootView.findViewById(R.id.bizGSYVideoPlayer);


        // Overrides the inherited stage thresholds with this page's fixed fractions before any
        // timeline handling can read them.
        stageOne = DEF_STAGE_ONE;
        stageTwo = DEF_STAGE_TWO;
        stageThree = DEF_STAGE_THREE;
        stageFour = DEF_STAGE_FOUR;
        stageFive = DEF_STAGE_FIVE;


        // In page mode 1 the skeleton view is shrunk to 32 x 19 dp.
        if (YSBSCourseService.getInstance().getFragmentPageMode() == 1) {
            if (skeletonView != null) {
                resetSkeletonSizeWhenWithoutTV();
            }
        }

        bgLoading = rootView.findViewById(R.id.iv_jd_loading_bg);

        // Blurred background shown behind the loading view until the download completes.
        ImageManager.loadBlur(getActivity(), R.drawable.bg_jd_loading_video, bgLoading);

        loadingView = rootView.findViewById(R.id.view_loading_video);
        // Starts from the service's current status so a download already running or finished shows
        // correctly. Later changes arrive through DownLoadEvent or downloadListenerNew.
        mDownloadStatus = YSBSCourseService.getInstance().getJustDanceDownloadStatus();

        // Only the status is known at this point, so the percent shown is 0.
        setLoadingStatus(mDownloadStatus, 0);

        simpleCountDownV2 = rootView.findViewById(R.id.cdv);
        ivCoverImage = rootView.findViewById(R.id.iv_cover_image);


        vCountDown = rootView.findViewById(R.id.v_count_down_cover);

        return rootView;
    }


    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // Repeats the calorie setup from onCreateView with the same listener.
        initKcalAndShow(onKcalCalculateListener);
        initEffectViewOnClick();

        // The component's fragment is later cast to JustDanceIconFragment in handleTimeline.
        justDanceIconComponent = new JustDanceIconComponent();
        justDanceIconComponent.add(getChildFragmentManager(), R.id.v_justdance_icon_container);

        progressBar = rootView.findViewById(R.id.kcal_score_pb);

        final CourseModel currentCourse = YSBSCourseService.getInstance().currentCourse();
        if (currentCourse != null) {
            if (currentCourse.danceGroove != null) {
                // 开始进行策略计算
                fullMarksScore = currentCourse.danceGroove.size() * 100;

                fullProgressScore = fullMarksScore * DEF_FULL_PROGRESS_PERCENT;

                // Refresh restarts the download with downloadListenerNew, whose callbacks update
                // the loading view and start video setup on completion.
                loadingView.setOnRefreshListener(() -> {
                    YSBSCourseService.getInstance().startJustDanceDownloadManager(currentCourse, downloadListenerNew);
                });

                if (getActivity() != null) {
                    // Cover image shown over the paused video during the skip-put countdown.
                    ImageManager.load(getActivity(), currentCourse.image.url, ivCoverImage);
                }

            }
        }

        // The bar works in whole percent. The score handler computes and clamps the value to
        // 0..100.
        progressBar.setMax(100);

        // 2: 下载完成
        if (mDownloadStatus == 2) {

            // 是否为跳过摆动模式
            if (!(YSBSCourseService.getInstance().isJustDanceSkipPutPattern())) {
                // In skip-put mode the progress bar is set up later, in the countdown's onFinish,
                // instead of here.
                initSimpleProgressBar(this.rootView);
            }

            // Only a finished download starts video setup here. Otherwise DownLoadEvent or
            // downloadListenerNew calls initVideoManager once status 2 arrives.
            initVideoManager();
        } else {
            mCanStartScreenRecord = false;
        }
    }

    /**
     * Refreshed from getVoicePhonePlay on every initVideoManager call. When true, startPlay gets
     * false as its last argument and PCM data is never started.
     */
    private boolean isClickSkip = false;

    @Override
    public void initVideoManager() {
        // A detached fragment has no activity, so setup is skipped.
        if (getActivity() == null) {
            return;
        }

        isClickSkip = YSBSCourseService.getInstance().getVoicePhonePlay();

        LogHelper.i("isClick", "videoViewManager" + isClickSkip);

        // The mirror preference is read once here and applied 500 ms after the first playing
        // callback.
        final boolean wasOpenMirror = SPManager.getInstance().getBoolean(getActivity(),
                "mirror_video_whether_open", false);

        // Any exception during setup, including a null current course, is logged and the method
        // returns without retrying.
        try {
            // 按横屏全屏的最佳尺寸设置宽高
            ViewHelper.resize2BestLandscapeFullScreen(flVideoviewContainer, bizGSYVideoPlayer);

            String pathFromVideoModel = CommonFactory.getPathFromVideoModel(YSBSCourseService.getInstance().currentCourse().courseVideo);

            // A new manager is created on every call, and this call can come from view creation, a
            // sticky event or the download listener.
            gsyManager = new GSYManager();

            gsyManager.setGSYListener(new GSYManager.GSYListener() {

                @Override
                public void onProgress(long l, long l1, String s) {

                    // Progress with an unknown duration of 0, or any progress after completion, is
                    // ignored.
                    if (l1 == 0L || isVideoCompleted) {
                        return;
                    }

                    // The first report always passes, and after that only strictly larger
                    // positions do. For example, 5000 after 5200 is dropped. A first position of 0
                    // leaves lastCurrentPos at 0, so the next report is treated as first again.
                    if (lastCurrentPos == 0) {
                        // 首次
                        handleTimeline(l, l1);
                        lastCurrentPos = l;
                    } else {
                        // 过滤
                        if (l > lastCurrentPos) {
                            handleTimeline(l, l1);
                            lastCurrentPos = l;
                        }
                    }
                }

                @Override
                public void onComplete(boolean isUrl) {
                    // Runs once: it reports completion to the service, releases the player and
                    // finishes the activity.
                    if (!isVideoCompleted) {
                        isVideoCompleted = true;
                        AliLogManager.loge(TAG, "onCompletion");
                        YSBSCourseService.getInstance().videoComplete();

                        gsyManager.release();
                        getActivity().finish();
                    }
                }

                @Override
                public void onPlaying(BizGSYVideoPlayer player) {
                    AliLogManager.loge(BizRecordManager.TAG, "onPlaying");
                    // The flag is set right away while the mirror call waits 500 ms, so later
                    // onPlaying calls schedule nothing more.
                    if (hasMirrorWhenInit == false) {
                        // 延迟500ms设置镜像
                        UIHandler.postDelayed(500L, new Runnable() {
                            @Override
                            public void run() {
                                player.mirror(wasOpenMirror);
                            }
                        });
                        hasMirrorWhenInit = true;
                    }

                    // Player states go out as sticky events so late subscribers see the latest
                    // one: 2 playing, 3 buffering, 5 paused, 7 error.
                    EventBusEvents.VideoPlayerStateEvent event = new EventBusEvents.VideoPlayerStateEvent();
                    event.status = 2;
                    EventBusManager.postSticky(event);

                    // In skip-put mode, before the countdown has finished, playback is halted. A
                    // non-sticky status 3 is posted, the cover and countdown background are shown,
                    // and the ready text starts, which leads into the countdown.
                    if (YSBSCourseService.getInstance().isJustDanceSkipPutPattern() && isStopPlay) {

                        EventBusEvents.VideoPlayerStateEvent stateEvent = new EventBusEvents.VideoPlayerStateEvent();
                        stateEvent.status = 3;
                        EventBusManager.post(stateEvent);


                        // 展示封面图
                        ivCoverImage.setVisibility(View.VISIBLE);

                        // 暂停音视频
                        player.onVideoPause();

                        // 展示背景图进行倒计时
                        vCountDown.setVisibility(View.VISIBLE);

                        // 设置动画在进行的标识 - 点击更多后暂停用
                        isAnimRunning = true;

                        // 播放text动画
                        playReadyText();
                    }
                }

                @Override
                public void onBuffering() {
                    AliLogManager.loge(BizRecordManager.TAG, "onBuffering");
                    EventBusEvents.VideoPlayerStateEvent event = new EventBusEvents.VideoPlayerStateEvent();
                    event.status = 3;
                    EventBusManager.postSticky(event);
                }

                @Override
                public void onPause() {
                    AliLogManager.loge(BizRecordManager.TAG, "onPause");
                    EventBusEvents.VideoPlayerStateEvent event = new EventBusEvents.VideoPlayerStateEvent();
                    event.status = 5;
                    EventBusManager.postSticky(event);
                }

                @Override
                public void onError() {
                    AliLogManager.loge(BizRecordManager.TAG, "onError");
                    EventBusEvents.VideoPlayerStateEvent event = new EventBusEvents.VideoPlayerStateEvent();
                    event.status = 7;
                    EventBusManager.postSticky(event);
                }
            });

            // The last argument is the inverse of isClickSkip.
            gsyManager.startPlay(bizGSYVideoPlayer, pathFromVideoModel, false, !isClickSkip);

            // In skip-put mode the PCM data starts in the countdown's onFinish instead, and never
            // when isClickSkip is set.
            if (!isClickSkip && !YSBSCourseService.getInstance().isJustDanceSkipPutPattern()) {
                // 跳过摆动模式下并不立刻开始播放视频
                LeboManager.getInstance().startPCMData(CommonFactory.getPathFromVideoModel(YSBSCourseService.getInstance().currentCourse().courseVideo));
            }
        } catch (Exception e) {
            AliLogManager.loge(TAG, "startWithMute Exception " + e.getMessage());
            e.printStackTrace();
        }

    }

    // 获取视频的进度的地方
    @Override
    public void handleTimeline(long current, long duration) {
        //正课视频进度
        super.handleTimeline(current, duration);
        LogHelper.i(TAG, "handleTimeline : " + current);

        // Forwards the same filtered positions to the icon fragment, relying on the component
        // holding a JustDanceIconFragment.
        if (justDanceIconComponent != null) {
            JustDanceIconFragment justDanceIconFragment = (JustDanceIconFragment) justDanceIconComponent.getFragment();
            justDanceIconFragment.handleTimeline(current, duration);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        // Scores only add up here, and nothing in this class resets the total.
        curScore += event.score;
        final int curScoreInt = Math.round(curScore);
        tvKcalMagicScore.setText(String.valueOf(curScoreInt));

        // Percent of the 85% target. For example, with full marks 1000 (target 850), a score of
        // 425 gives 50, and 900 gives 105, clamped to 100.
        int percent = (int) (curScore * 100 / fullProgressScore);

        if (percent > 100) {
            percent = 100;
        }
        progressBar.setProgress(percent);

        // Stars use the full marks instead: 425 of 1000 gives 0.425, capped at 1.0.
        float starPercent = curScore / fullMarksScore;

        if (starPercent > 1.0f) {
            starPercent = 1.0f;
        }

        showStarByPercent(starPercent, false);

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.DownLoadEvent event) {
        if (event != null) {
            // Applied only when the status advances or a non-zero percent arrives. For example,
            // status 1 at 40% updates the view, while status 1 at 0% after status 1 is ignored.
            if (event.status > mDownloadStatus || event.percent != 0) {
                setLoadingStatus(event.status, event.percent);
                mDownloadStatus = event.status;

                // 2: 下载完成
                if (mDownloadStatus == 2) {

                    // 是否为跳过摆动模式
                    if (!(YSBSCourseService.getInstance().isJustDanceSkipPutPattern())) {
                        initSimpleProgressBar(rootView);
                    }

                    initVideoManager();
                }
            }
        }
        // Removed even when ignored, so the same sticky event is not delivered again on a later
        // registration.
        EventBusManager.removeSticky(event);
    }

    /**
     * Used by the refresh listener. Each callback that changes views or mDownloadStatus posts that
     * work through UIHandler.
     */
    private DownloadManager.DownloadListener downloadListenerNew = new DownloadManager.DownloadListener() {
        @Override
        public void pending(String filePath) {
            // ignore
        }

        @Override
        public void connected() {
            // Connecting shows the downloading state at 0%.
            final int percent = 0;
            UIHandler.post(() -> {
                setLoadingStatus(1, percent);
                mDownloadStatus = 1;
            });
        }

        @Override
        public void progress(int percent) {
            UIHandler.post(() -> {
                setLoadingStatus(1, percent);
                mDownloadStatus = 1;
            });
        }

        @Override
        public void completed(String filePath, int fileSize) {
            // Completion hides the loading views and repeats the same setup as onViewCreated's
            // status 2 branch.
            final int percent = 0;

            UIHandler.post(() -> {
                setLoadingStatus(2, percent);
                mDownloadStatus = 2;

                // 是否为跳过摆动模式
                if (!(YSBSCourseService.getInstance().isJustDanceSkipPutPattern())) {
                    initSimpleProgressBar(YSJDMainFragment.this.rootView);
                }

                initVideoManager();
            });
        }

        @Override
        public void retry(int retryTimes) {
            //ignore
        }

        @Override
        public void error(String filePath, int fileSize, Throwable error) {
            final int percent = 0;

            // Failure logs the error and shows the failed state. The loading view's refresh
            // listener is the way to download again.
            AliLogManager.loge(TAG, "FileDownloader Exception " + error.toString());
            UIHandler.post(() -> {
                setLoadingStatus(3, percent);
                mDownloadStatus = 3;
            });
        }
    };

    /**
     * Calorie callbacks post their view updates through UIHandler before touching any views.
     */
    private KcalCalculateManager.OnKcalCalculateListener onKcalCalculateListener = new KcalCalculateManager.OnKcalCalculateListener() {
        @Override
        public void onCalculate(double cal, double total) {

            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    //修改实际消耗卡路里的文案
                    showKcalStatus(cal);
                    // 额外消耗差值展示
                    showKcalIncrease(total);
                }
            });
        }

        @Override
        public void onLevel(int curLevel, float progressInCurLevel) {

            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Sound and animation play only when the level changes. Level 3 uses the
                    // 2-to-3 sound, levels above 3 use the complete sound, and all others use the
                    // plain level-up sound.
                    if (mCurLevel != curLevel) {
                        // 播放升级音效
                        if (curLevel == 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_2_3);
                        } else if (curLevel > 3) {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up_complete);
                        } else {
                            levelMediaPlayer.startByRaw(getActivity(), R.raw.ysca_kcal_level_up);
                        }

                        if (lavStageComplete.getVisibility() != View.VISIBLE) {
                            lavStageComplete.setVisibility(View.VISIBLE);
                        }

                        // 播放动画
                        if (curLevel >= 4) {
                            // From level 4 the calorie value is hidden and the max animation
                            // loops. Lower levels play the rocket animation.
                            llKcalValue.setVisibility(View.INVISIBLE);
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_max.json");
                            lavStageComplete.loop(true);
                        } else {
                            lavStageComplete.setAnimation("lottie/json/lottie_ysbs_kcal_rocket.json");
                        }
                        lavStageComplete.playAnimation();

                        mCurLevel = curLevel;
                    }
                    // The gradient and in-level progress update on every callback, even when the
                    // level is unchanged.
                    mwhKcalStatus.setGradientStatus(curLevel);
                    mwhKcalStatus.setProgress(progressInCurLevel);
                }
            });
        }
    };

    private void resetSkeletonSizeWhenWithoutTV() {
        if (getActivity() == null) {
            return;
        }
        // Fixed 32 x 19 dp skeleton size for page mode 1.
        ViewGroup.LayoutParams lp = skeletonView.getLayoutParams();
        lp.width = DisplayUtils.dp2px(getActivity(), 32);
        lp.height = DisplayUtils.dp2px(getActivity(), 19);
        skeletonView.setLayoutParams(lp);
    }

    final void setLoadingStatus(int status, int percent) {
        // Returns early until onCreateView has bound both views, so an early status update changes
        // nothing on screen.
        if (bgLoading == null || loadingView == null)
            return;
        switch (status) {
            // 下载失败
            case 3:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                // Failure shows the loading view in its state 1 with 0 percent.
                loadingView.setStatus(1, 0);
                break;
            // 下载中 / 未下载
            case 1:
            case 0:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                // Not downloaded and downloading share the loading view's state 0 with the given
                // percent.
                loadingView.setStatus(0, percent);

                break;
            // 下载完成
            case 2:
                // Completion hides both the blurred background and the loading view.
                bgLoading.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);

                break;
            // Unknown status codes leave the views as they are.
            default:
                break;
        }
    }

    @Override
    public void initEffectViewOnClick() {
        if (coureseEffectView != null) {
            coureseEffectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AliLogManager.loge(TAG, "more onClick");

                    // 当前动画有进行
                    if (isAnimRunning) {

                        if (allAnim != null) {
                            allAnim.pause();
                        }

                        if (simpleCountDownV2 != null && simpleCountDownV2.isRunning()) {
                            simpleCountDownV2.cancelCountdown();
                        }
                    }

                    YSBSCourseService.getInstance().pauseMotion(getActivity(), new MoreDialog.MoreListener() {

                        @Override
                        public void onNext() {
                            AliLogManager.loge(TAG, "more onNext");
                        }

                        @Override
                        public void onContinue() {

                            // 当前动画有进行
                            if (isAnimRunning) {

                                if (allAnim != null) {
                                    allAnim.resume();
                                }

                                if (!(simpleCountDownV2.isRunning())) {
                                    simpleCountDownV2.continueCountDown();
                                }
                            }

                            AliLogManager.loge(TAG, "more onContinue");
                        }

                        @Override
                        public void onExit() {
                            AliLogManager.loge(TAG, "more onExit");
                            // Exit shows the course exit alert with mode value 3 and the hosting
                            // activity.
                            YSBSExitCourseAlert.show((BaseActivity) getActivity(), 3);
                        }
                    });
                }
            });
        }
    }


    /**
     * 播放初始文字动画
     */
    private void playReadyText() {
        // 准备一个textview
        boolean byTV = YSBSCourseService.getInstance().isJustDanceByTV();
        // 1.获取根布局
        RelativeLayout rl = rootView.findViewById(R.id.rl);

        // 2.textview
        final TextView textView = new TextView(getActivity());
        // Landscape text by default, with the TV variant chosen when the course plays through a
        // TV.
        String textStr = (getResources().getString(R.string.ysjd_course_start_ready_text_land));
        textStr = byTV ? (getResources().getString(R.string.ysjd_course_start_ready_text)) : textStr;
        textView.setText(textStr);
        textView.setTextSize(36);
        textView.setTextColor(Color.WHITE);

        // Stored in allAnim so the more dialog can pause and resume it.
        allAnim = new AnimatorSet();

        // 设置动画
        ViewHelper.setTextAnimator(allAnim, textView, new AnimatorListenerAdapter() {
            // When the text animation ends, the text is hidden and the countdown starts.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 隐藏text
                textView.setVisibility(View.GONE);
                playCountDown();
            }
        });

        // 将textview加入进去
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // 居中
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // On TV the text is rotated -90 degrees to match the TV orientation used by the countdown.
        if (byTV)
            textView.setRotation(-90);
        // A new TextView is added on each call and is only hidden afterwards, never removed.
        rl.addView(textView, layoutParams);
    }


    /**
     * 播放倒计时动画
     */
    private void playCountDown() {
        if (YSBSCourseService.getInstance().isJustDanceByTV()) {
            // On TV the countdown gets the same -90 degree rotation as the ready text.
            simpleCountDownV2.setRotation(-90);
        }
        simpleCountDownV2.setVisibility(View.VISIBLE);

        // A countdown that is already running is left alone instead of being restarted.
        if (!simpleCountDownV2.isRunning()) {
            // The countdown length comes from the RobustParser setting for skip-put mode.
            simpleCountDownV2.setWholeTimeSecond(RobustParser.getInstance().getSkipPutPatternCountDown());
            simpleCountDownV2.setCountDownListener(new SimpleCountDownV2.OnCountDownListener() {
                @Override
                public void onTick(int second) {
                }

                @Override
                public void onFinish() {
                    // Clearing isStopPlay stops later onPlaying calls from pausing the video
                    // again, and then playback resumes.
                    isStopPlay = false;
                    bizGSYVideoPlayer.onVideoResume(false);
                    simpleCountDownV2.cancelCountdown();

                    ivCoverImage.setVisibility(View.INVISIBLE);

                    // 播放动画结束的标识
                    isAnimRunning = false;

                    vCountDown.setVisibility(View.GONE);

                    // PCM data starts here in skip-put mode, under the same isClickSkip rule as
                    // initVideoManager.
                    if (!isClickSkip) {
                        LeboManager.getInstance().startPCMData(CommonFactory.getPathFromVideoModel(YSBSCourseService.getInstance().currentCourse().courseVideo));
                    }

                    // In skip-put mode the progress bar is initialized only after the countdown
                    // ends.
                    initSimpleProgressBar(rootView);
                }
            });

            simpleCountDownV2.startCountDown();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_ysjd_main;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player follows the fragment lifecycle: paused here and resumed in onResume.
        if (bizGSYVideoPlayer != null) {
            bizGSYVideoPlayer.onVideoPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bizGSYVideoPlayer != null) {
            bizGSYVideoPlayer.onVideoResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped after release so no later callback reaches this fragment.
        if (gsyManager != null) {
            gsyManager.release();
            gsyManager.setGSYListener(null);
            gsyManager = null;
        }

        // The countdown is hidden and cancelled on destroy.
        if (simpleCountDownV2 != null) {
            simpleCountDownV2.setVisibility(View.GONE);
            simpleCountDownV2.cancelCountdown();
        }

        KcalCalculateManager.getInstance().removeKcalCalculateListener(onKcalCalculateListener);

        // 释放
        isAnimRunning = false;
        isStopPlay = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.MirrorVideoEvent event) {
        // Mirror changes apply immediately, independent of the one-time delayed mirror in
        // onPlaying.
        if (bizGSYVideoPlayer != null) {
            bizGSYVideoPlayer.mirror(event.isMirror);
        }
    }
}
